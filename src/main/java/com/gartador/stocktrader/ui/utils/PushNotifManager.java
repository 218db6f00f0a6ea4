/*
 * Manages push notification registration with the trading backend through one shared instance that
 * is created on first use. startListening registers tokenReceiver, then asks Firebase Messaging
 * for the device token, stores it in SLEnvironment and broadcasts locally; the receiver compares
 * the current and stored tokens with the user's profile list and either sends an update or clears
 * the stored token. Each request sends form parameters whose token values are AES-encrypted with a
 * fresh key and salt, which are in turn RSA-encrypted with the environment's public key, and
 * replies to the request callback go to handleRegistrationResponse. The last saved token lives in
 * the system_profile table under the key token_id.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.Utility;
import app.security.CryptoUtils;
import app.core.db.DBController;
import app.network.HttpController;
import app.network.ResponseCallback;

import com.Ostermiller.util.Base64;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifManager
{
    /*
     * Constructors and init
     */
    private PushNotifManager()
    {
        // setup has an empty body, so construction has no side effects.
        setup();
    }

    /*
     * Singleton instance
     */
    public static synchronized PushNotifManager getInstance() {

        if (instance == null) {
            instance = new PushNotifManager();
        }
        return instance;
    }

    // Resets the singleton instance
    public static void resetInstance() {
        // Not synchronized; the next getInstance builds a new manager with its own tokenReceiver.
        instance = null;
    }

    // Sends the SMS request when a contact is given
    public boolean sendSmsIfContact(com.gartador.stocktrader.user.ProfileInfo contact, String message){
        // Returns false and sends nothing when contact is null.
        if(contact!=null){
            sendSms(contact, message);
            return true;
        }
        return false;
    }

    public void sendSms(com.gartador.stocktrader.user.ProfileInfo contact, String message){
        Map<String, String> params = new HashMap<String, String>();
        // The contact's address goes in contactType, and its account number is the single
        // encrypted token.
        params.put("contactType",contact.getAddress());
        params.put("mode","UNR");
        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put(TOKEN_1, contact.getAccountNo());
        // With one entry, buildTokenParams yields hdnToken plus the RSA-wrapped key and salt,
        // which are merged below into the plain parameters.
        tokens = buildTokenParams(tokens, 1);
        for(String key:tokens.keySet()){
            params.put(key, tokens.get(key));
        }
        params.put("sms",message);
        HttpController.getInstance().sendRequest(Trading.pushNotifRegUrl, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                handleRegistrationResponse(responseText);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                // The second callback only closes the loading spinner.
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    /*
     * Public methods
     */

    public boolean areNotificationsEnabled2(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(WatchListItem.getInstance().getAppContext());

        return notificationManagerCompat.areNotificationsEnabled();
    }

    public boolean registerWithSettings(){
        // Sends the user's stored SMS subscription setting as the sms parameter.
        return registerToken(SLEnvironment.getInstance().getUserSettings().getSmsSubscribed());
    }

    public boolean registerToken(String SMS) {
        // A true result means a REG request was sent, not that registration succeeded; the outcome
        // arrives later in handleRegistrationResponse.
        if (SLEnvironment.getInstance().getPushNotif_tokenID() != null && SLEnvironment.getInstance().getPushNotif_tokenID().length() > 0) {
            register(SMS);
            return true;
        }
        return false;
    }

    public void register(String SMS)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("contactType","G");
        params.put("mode","REG");
        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put(TOKEN_1, SLEnvironment.getInstance().getPushNotif_tokenID());
        tokens = buildTokenParams(tokens, 1);
        for(String key:tokens.keySet()){
            params.put(key, tokens.get(key));
        }
        params.put("at",SLEnvironment.getInstance().getAppName());
        params.put("sms",SMS);
        // Uses the user-visible device name from system settings, falling back to the upper-cased
        // brand when that name is missing or empty.
        String mobileDeviceName = Settings.System.getString(WatchListItem.getInstance().getAppContext().getContentResolver(), "device_name");
        if(mobileDeviceName==null||mobileDeviceName.length()==0) {
            mobileDeviceName = Build.BRAND.toUpperCase();
        }
        // Base64.DEFAULT ends its output with a newline, which trim removes before the value is
        // sent.
        params.put("dn",android.util.Base64.encodeToString(mobileDeviceName.getBytes(), android.util.Base64.DEFAULT).trim());
        // The device type is the upper-cased brand, a dash and the model; for example, brand "abc"
        // and model "Z9" give "ABC-Z9".
        params.put("dt",Build.BRAND.toUpperCase()+"-"+Build.MODEL);
        HttpController.getInstance().sendRequest(Trading.pushNotifRegUrl, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                handleRegistrationResponse(responseText);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, params, null, WatchListItem.getMainHandler());

    }

    public void handleRegistrationResponse(String responseText) {
        LoadSpinnerDialog.getInstance().dismiss();
        // Goes on only when ServerError.parse returns null for the reply; the spinner has already
        // been dismissed either way.
        if (com.gartador.stocktrader.error.ServerError.parse(responseText) == null) {

            // A reply without an rc key makes get throw JSONException, which lands in the catch
            // below.
            String rc = PUSHNOTIF_REG_FAILED_ERROR;
            String msg = "";
            try {

                JSONObject jObject = new JSONObject(responseText);
                if (jObject.get("rc") != null)
                    rc = jObject.get("rc").toString();

                int msgLength = 0;
                if (!jObject.isNull("msg"))
                    msg = jObject.get("msg").toString();

                msgLength = msg.length();

                if (jObject.has("user_alert_preference")) {
                    try {
                        // The preference list arrives as a JSON string inside the reply and is
                        // parsed a second time; a malformed list is logged only when
                        // Trading.isFeatureDisabled is set, and rc handling still goes on.
                        JSONObject j = new JSONObject((String)jObject.get("user_alert_preference"));
                        SLEnvironment.getInstance().getUserSettings().setAlertPreferences(j);
                    } catch (JSONException e) {
                        if (Trading.isFeatureDisabled) {
                            Log.e("SLPushNotifManager", "Exception while getting User Alert Preference List - " + e.getMessage());
                        }
                    }
                }

                // REG_DONE marks the user registered, inserts the token row and broadcasts
                // isRegistered. UNREG_DONE clears the flag only for a local deregistration and
                // broadcasts isUnRegistered. UPD_DONE marks the user registered, rewrites the
                // token row and broadcasts the update action. DEL_DONE does nothing.
                if (rc.equals(PUSHNOTIF_REG_DONE)) {
                    SLEnvironment.getInstance().setPushNotifRegistered(true);
                    saveProfileValue(SLEnvironment.getInstance().getPushNotif_tokenID(), PUSHNOTIF_TOKEN);

                    Intent regIntent = new Intent(PUSHNOTIF_REG_ACTION_STRING);
                    regIntent.putExtra("isRegistered", true);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(regIntent);
                } else if (rc.equals(PUSHNOTIF_UNREG_DONE)) {
                    if (SLEnvironment.getInstance().islocalDeregister()) {
                        SLEnvironment.getInstance().setPushNotifRegistered(false);
                    }

                    Intent regIntent = new Intent(PUSHNOTIF_REG_ACTION_STRING);
                    regIntent.putExtra("isUnRegistered", true);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(regIntent);
                } else if (rc.equals(PUSHNOTIF_UPD_DONE)) {
                    SLEnvironment.getInstance().setPushNotifRegistered(true);
                    updateProfileValue(SLEnvironment.getInstance().getPushNotif_tokenID(), PUSHNOTIF_TOKEN);

                    Intent updIntent = new Intent(PUSHNOTIF_UPD_ACTION_STRING);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(updIntent);
                } else if (rc.equals(PUSHNOTIF_DEL_DONE)) {

                } else {
                    // Any other code, including the failure default, is translated and shown in an
                    // alert with a single OK button.
                    AlertViewDialog.getInstance().showCenterButton(app.core.LanguageManager.getInstance().translate(rc), "OK", null, null);
                }
            } catch (JSONException e) {
                if (Trading.isFeatureDisabled) {
                    Log.e("SLPushNotifManager", "Exception in receivePushNotifRegistration = " + e.toString());
                }
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }
    }
    
    private void setup() {
    }


    public void saveTokenAndUpdate() {
        // The current token is inserted before updateToken runs, and updateToken reads the stored
        // token back as token1.
        saveProfileValue(SLEnvironment.getInstance().getPushNotif_tokenID(), PUSHNOTIF_TOKEN);
        updateToken();
    }

    public void saveProfileValue(String value, String key) {
        // Inserts a new row on each call; an existing value is changed through updateProfileValue.
        String query = "INSERT INTO system_profile (key, value) VALUES (?, ?)";
        DBController.getInstance().execUpdateWithArgs(query, new String [] {key, value});
    }

    public boolean needsRegistration(){
        // Returns false only when a non-empty current token matches a profile's account number;
        // every other case also clears the registered flag.
        if (SLEnvironment.getInstance().getPushNotif_tokenID() != null && SLEnvironment.getInstance().getPushNotif_tokenID().length() > 0) {
            if(isTokenListed(SLEnvironment.getInstance().getPushNotif_tokenID())){
                return false;
            }else{
                SLEnvironment.getInstance().setPushNotifRegistered(false);
                return true;
            }
        }else{
            SLEnvironment.getInstance().setPushNotifRegistered(false);
            return true;
        }
    }

    public boolean isTokenListed(String tokenID){

        boolean foundContact = false;
        // Scans every profile without stopping early; the result is true if any account number
        // equals tokenID.
        if (SLEnvironment.getInstance().getUserSettings().getProfiles().size() > 0) {

            for (com.gartador.stocktrader.user.ProfileInfo contact : SLEnvironment.getInstance().getUserSettings().getProfiles()) {
                if (contact.getAccountNo().equals(tokenID)) {
                    foundContact = true;
                }
            }
        }
        return foundContact;
    }

    public void startListening(){
        IntentFilter filter = new IntentFilter(PUSHNOTIF_TOKEN_ACTION_STRING);
        // The receiver is registered before the token request, so the broadcast sent when the
        // request completes is not missed.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(tokenReceiver ,filter);

        // [Push Notif] Request registration token here

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token request ends quietly: no token is stored and no broadcast
                        // is sent, so tokenReceiver stays registered.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new registration token
                        String token = task.getResult();
                        SLEnvironment.getInstance().setPushNotif_tokenID(token);

                        //Broadcasting to receivers from BroadcastReceiver
                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent(PUSHNOTIF_TOKEN_ACTION_STRING));
                    }
                });

    }

    public String getStoredToken(){
        // Yields a value only when exactly one row has the token_id key; zero rows or several rows
        // give an empty string, never null.
        Cursor c = DBController.getInstance().rawQueryWithArgs("SELECT value FROM system_profile where key=?", new String[]{PUSHNOTIF_TOKEN});

        String tokenID = "";
        if(c!=null) {
            if(c.getCount()==1) {
                c.moveToFirst();
                try {
                    tokenID = c.getString(c.getColumnIndex("value"));
                } catch (NumberFormatException e) {
                    if (Trading.isFeatureDisabled) {
                        Log.e("SLPushNotifManager", "Exception while getting token_id from sqlite");
                    }
                }
            }
        }
        // The cursor is closed whether or not a value was read.
        if(c!=null) {
            c.close();
            c = null;
        }
        return tokenID;
    }

    public void updateProfileValue(String value, String key) {
        String query = "UPDATE system_profile set value = ? WHERE key = ?";
        // Arguments follow the placeholder order, value first and key second, which is the reverse
        // of saveProfileValue.
        DBController.getInstance().execUpdateWithArgs(query, new String [] {value, key});
    }

    public void deleteStoredToken(String token){
        String query = "DELETE from system_profile WHERE key = ? ";
        // The argument is the key of the row to delete, such as token_id, not a token value.
        DBController.getInstance().execUpdateWithArgs(query, new String [] {token});
    }

    public void updateToken(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("contactType","G");
        params.put("mode","UPD");
        // n tells the server that two tokens follow: hdnToken1 is the stored token and hdnToken2
        // is the current one.
        params.put("n","2");

        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put(TOKEN_1,getStoredToken());
        tokens.put(TOKEN_2, SLEnvironment.getInstance().getPushNotif_tokenID());
        tokens = buildTokenParams(tokens, 2);

        for(String key:tokens.keySet()){
            params.put(key, tokens.get(key));
        }

        HttpController.getInstance().sendRequest(Trading.pushNotifRegUrl, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                handleRegistrationResponse(responseText);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseText) {
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, params, null, WatchListItem.getMainHandler());

    }


    public Map<String, String> buildEncryptedParams(String tokenID) {

        // Assemble the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("hdnToken", tokenID);

        // AES key
        String aesKey, salt;
        try {
            // keyLength is 32 bytes (256 / 8), so the key and the salt are each 32 random bytes,
            // Base64-encoded to 44 characters.
            byte[] key = Utility.randomBytes(keyLength);
            aesKey = new String(Base64.encode(key), "UTF-8");

            byte[] saltBytes = Utility.randomBytes(keyLength);
            salt = new String(Base64.encode(saltBytes), "UTF-8");
        } catch (Exception e) {
            // Any failure while making the key or salt returns null instead of a parameter map.
            return null;
        }
        Map<String, String> encryptedParams = new HashMap<String, String>();
        for (String keyVal : params.keySet()) {
            // Each value is AES-encrypted with the shared key and salt; the key and salt are then
            // RSA-encrypted with the environment's public key and sent as hdnAES and hdnSLT.
            encryptedParams.put(keyVal, CryptoUtils.encryptAesWithSalt(params.get(keyVal), aesKey, salt));
        }
        encryptedParams.put("hdnAES", CryptoUtils.encryptRsa(aesKey, SLEnvironment.getInstance().getPublicKey()));
        encryptedParams.put("hdnSLT", CryptoUtils.encryptRsa(salt, SLEnvironment.getInstance().getPublicKey()));

        return encryptedParams;
    }

    public Map<String, String> buildTokenParams(Map<String, String> tokenList, int tokenNum) {


        // Assemble the params
        Map<String, String> params = new HashMap<String, String>();
        // A list with at most one entry goes through buildEncryptedParams using token1, giving
        // hdnToken, hdnAES and hdnSLT.
        if(tokenList!=null&&tokenList.size()<=1){
            params = buildEncryptedParams(tokenList.get(TOKEN_1));
        }else if(tokenList.size()>0&&tokenList.size()==tokenNum){
            // AES key
            String aesKey, salt;
            try {
                byte[] key = Utility.randomBytes(keyLength);
                aesKey = new String(Base64.encode(key), "UTF-8");

                byte[] saltBytes = Utility.randomBytes(keyLength);
                salt = new String(Base64.encode(saltBytes), "UTF-8");
            } catch (Exception e) {
                return null;
            }
            Map<String, String> encryptedParams = new HashMap<String, String>();
            int i=0;
            // The key set only fixes the loop count, and values are read by rebuilt names: for two
            // tokens, i=1 gives hdnToken1 from token1 and i=2 gives hdnToken2 from token2,
            // whatever order the map iterates in.
            for (String keyVal : tokenList.keySet()) {
                i++;
                String hdn = "hdnToken"+String.valueOf(i);
                params.put(hdn, tokenList.get(TOKEN_+String.valueOf(i)));
                encryptedParams.put(hdn, CryptoUtils.encryptAesWithSalt(params.get(hdn), aesKey, salt));
            }
            encryptedParams.put("hdnAES", CryptoUtils.encryptRsa(aesKey, SLEnvironment.getInstance().getPublicKey()));
            encryptedParams.put("hdnSLT", CryptoUtils.encryptRsa(salt, SLEnvironment.getInstance().getPublicKey()));
            // The encrypted map replaces the plain values; if the entry count differs from
            // tokenNum, the empty map is returned.
            params = encryptedParams;
        }
        return params;
    }


    /*
     * Member variables
     */
    /**
     * Private Constants
     */

    private static int keyLength = 256 / 8;

    //Broadcast activity name to reg, update push notif
    private static final String PUSHNOTIF_REG_ACTION_STRING = "sg.com.sollab.mobile.push.notif.reg";
    private static final String PUSHNOTIF_UPD_ACTION_STRING = "sg.com.sollab.mobile.push.notif.update";

    /**
     * Reply codes that handleRegistrationResponse compares against rc; the failure code is also
     * rc's starting value.
     */
    private static final String PUSHNOTIF_REG_DONE = "<E_PUSHNOTIF_REG_DONE>";
    private static final String PUSHNOTIF_REG_FAILED_ERROR = "<E_PUSHNOTIF_REG_FAILED>";
    private static final String PUSHNOTIF_UNREG_DONE = "<E_PUSHNOTIF_UNREG_DONE>";
    private static final String PUSHNOTIF_UPD_DONE = "<E_PUSHNOTIF_UPD_DONE>";
    private static final String PUSHNOTIF_DEL_DONE = "<E_PUSHNOTIF_DEL_DONE>";

    private static final String PUSHNOTIF_TOKEN_ACTION_STRING = "sg.com.sollab.mobile.push.notif.token";
    /**
     * Key of the system_profile row that holds the last saved device token.
     */
    private static final String PUSHNOTIF_TOKEN = "token_id";

    private static final String TOKEN_ = "token";
    private static final String TOKEN_1 = "token1";
    private static final String TOKEN_2 = "token2";


    // Singleton instance
    private static PushNotifManager instance;

    /**
     * Handles one token broadcast for each startListening call: after setting the registered flag
     * it unregisters itself.
     */
    public BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When there is a current token and a public key, an update is sent if the current or
            // the stored token matches a profile; otherwise the stored row is deleted and the user
            // is marked unregistered.
            if(SLEnvironment.getInstance().getPushNotif_tokenID()!=null && SLEnvironment.getInstance().getPushNotif_tokenID().length()>0 && SLEnvironment.getInstance().getPublicKey().length()>0){
                if (isTokenListed(SLEnvironment.getInstance().getPushNotif_tokenID())) {
                    updateToken();
                    SLEnvironment.getInstance().setPushNotifRegistered(true);
                } else if (getStoredToken() != null && getStoredToken().length()>0 && isTokenListed(getStoredToken())) {
                    updateToken();
                    SLEnvironment.getInstance().setPushNotifRegistered(true);
                } else {
                    deleteStoredToken(PUSHNOTIF_TOKEN);
                    SLEnvironment.getInstance().setPushNotifRegistered(false);
                }
            }else{
                // Without them no request is sent, and the flag only reflects whether the stored
                // token matches a profile.
                String storedToken = getStoredToken();
                if (storedToken != null && storedToken.length()>0 && isTokenListed(storedToken)) {
                    SLEnvironment.getInstance().setPushNotifRegistered(true);
                } else {
                    deleteStoredToken(PUSHNOTIF_TOKEN);
                    SLEnvironment.getInstance().setPushNotifRegistered(false);
                }
            }
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(tokenReceiver);
        }
    };

}
