/*
 * Registers biometric login for a user who types an id and password and accepts the terms. doLogin
 * fetches pre-login settings, builds the password payload and posts the login. getLoginData parses
 * the reply off the UI thread and branches on its return code and on OTP and 2FA state, sometimes
 * adding an OTP or change-password fragment that reports back through a one-shot local broadcast.
 * A successful path ends in queryForTouchIDE2EData, which builds a token, runs the biometric
 * prompt and posts a registration that receiveTouchIDRegistration settles. The flags
 * regDupDetected, isFromOTPScreen and isNoToken carry state between these asynchronous steps, and
 * most UI goes through shared singleton dialogs.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLD2FAOTPViewController;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLOTPViewController;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLSecureTokenContainer;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.WebPopupView;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserSettings;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.security.CryptoUtils;
import app.core.Trading;
import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrientationLock;
import app.core.SecureStore;
import app.core.Utility;
import app.secure.TouchIdManagerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLTouchIDDataEntryVC extends FragmentActivity {
    /**
     * Log tag for the two error logs, both written only when Trading.debugEnabled is set.
     */
    private static String TAG = "TouchIDLogin";

    /**
     * Set by changeLoginPassword and removed from the layout when the change-password broadcast
     * arrives; null until a password change has been started.
     */
    private SLChangePasswordViewController changePasswordController;
    private Button buttonLogin;
    /**
     * Terms acceptance toggle; doLogin stops with an alert unless it is checked.
     */
    private ToggleButton buttonCheck;
    private EditText textFieldUsername;
    private EditText textFieldPwd;
    private RelativeLayout layoutMain;
    /**
     * The "Login" preferences file, read here only to test whether an "ivLinkedPid" entry exists.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Supplies the stored linked id that the region "Y" path compares with the logged-in user id.
     */
    private SecureStore keyStoreHandler;
    /**
     * Holds the login response of a 414 result so the "No" button of the expiry prompt can
     * continue with login(tempData) after the dialog returns.
     */
    private String tempData;

    /**
     * Latest map delivered by encryptRequest. It is kept in a field because the registration
     * runnable reads it only after the biometric prompt finishes.
     */
    private Map<String, String> e2eDict;
    /**
     * Set when the server answers a registration with the duplicate code. While set, the next E2E
     * pass skips the biometric prompt and sends act=Y. It is cleared when that registration
     * request is built, when E2E data can't be fetched, and in cancelRegistration.
     */
    private boolean regDupDetected = false;
    /**
     * True between onResume and onPause.
     */
    private boolean isForeground;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Becomes true when an OTP screen broadcasts its result. Later passes through login and
     * getLoginData then go straight to queryForTouchIDE2EData instead of adding another OTP
     * fragment, and a 414 result skips the expiry prompt.
     */
    private boolean isFromOTPScreen = false;
    /**
     * One-shot flag set when an OTP screen hands back the same response it was given. The next
     * getLoginData reads it, clears it and skips parsing, so the parse result is taken as 0.
     */
    private boolean isNoToken = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing null instead of the saved bundle makes the activity start fresh each time, so
        // fragments such as an OTP screen are not restored after the process or activity is
        // recreated.
        super.onCreate(null);
        setContentView(R.layout.activity_touch_id_data_entry);

        // Keeps the entry form in portrait, following the sensor between the two portrait
        // directions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // The dialog singletons are released before WatchListItem points at this activity and
        // fetched again after it. New instances are therefore created while this activity is
        // current, so keep this order.
        AlertViewDialog.release();
        LoadSpinnerDialog.release();
        WatchListItem.getInstance().setActivity(this);
        AlertViewDialog.getInstance();
        LoadSpinnerDialog.getInstance();

        // Toggle read by doLogin; the user must check it before a request is sent.
        buttonCheck = findViewById(R.id.touchid_button_check_mark);

        // Register terms & conditions label
        String fullText = getResources().getString(R.string.touchid_label_accept);
        // Built from the whole label so spans can be set on part of it below.
        SpannableString str = new SpannableString(fullText);

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The popup is added to whatever activity WatchListItem holds as current, which is
                // not necessarily this one.
                WebPopupView webPopupView = new WebPopupView(Trading.touchIdPageUrl);
                webPopupView.setTitle(getResources().getString(R.string.touchid_term_condition_title));
                ViewGroup layout = WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                layout.addView(webPopupView);
            }

            // ClickableSpan underlines its text by default. Turning that off leaves the colour
            // span below as the only mark of the link.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Matched against the lower-cased label, so the hyperlink text must be lower case itself
        // to be found.
        String tnc = getResources().getString(R.string.terms_and_conditions_hyperlink);
        // Example: if the lower-cased label is 30 characters long and the link text starts at
        // index 18, termsPos is 18 and characters 18 to 29 become the link.
        int termsPos = fullText.toLowerCase().indexOf(tnc);
        // When the link text is not in the label, the label is shown with no link and no colour.
        if (termsPos != -1) {
            // Hyperlink for terms & conditions
            str.setSpan(clickSpan, termsPos, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorMenuTitleHeader)), termsPos, str.length(), 0);
        }

        TextView t = findViewById(R.id.touchid_label_accept);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the link would
        // not respond.
        t.setText(str);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the background highlight that LinkMovementMethod would paint over the tapped span.
        t.setHighlightColor(Color.TRANSPARENT);

        OrientationLock.resetAndLock();

        buttonLogin = findViewById(R.id.touchid_button_login);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is cleared from whichever field holds it before the request starts, so the
                // form no longer has an active field while the login runs.
                if (textFieldPwd.hasFocus()) {
                    textFieldPwd.clearFocus();
                } else if (textFieldUsername.hasFocus()) {
                    textFieldUsername.clearFocus();
                }

                // Disabled to prevent a second submit; each exit path of the login flow calls
                // enableLogin to turn it back on, including all three early returns in doLogin.
                buttonLogin.setEnabled(false);
                doLogin();
            }
        });

        layoutMain = findViewById(R.id.layout_main);
        textFieldUsername = findViewById(R.id.touchid_textFieldUsername);
        textFieldPwd = findViewById(R.id.touchid_textFieldPassword);
        // Private preferences file, used only for the linked-id check in getLoginData.
        sharedPreferences = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
        keyStoreHandler = new SecureStore(this);

        // Registered on the application-wide LocalBroadcastManager and removed in onDestroy; a
        // session timeout sends the user back to Login.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(receiveSessionTimeoutNotifReceiver,
                new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.timeout.session"));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveSessionTimeoutNotifReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is false while the activity is leaving the
        // foreground.
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        // The refreshing flag is reset first, so this block runs once per time it is set. With no
        // token, the spinner is shown and the biometric E2E fetch starts. With a token, an OTP
        // link of "A" also goes to the E2E fetch, and any other link state passes the token to
        // getLoginData as the login response to parse.
        if (WatchListItem.getInstance().getRefreshing()) {
            WatchListItem.getInstance().setRefreshing(false);
            if (WatchListItem.getInstance().getToken() == null || WatchListItem.getInstance().getToken().equalsIgnoreCase("")) {
                LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                queryForTouchIDE2EData();
            } else {
                if (SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("A")) {
                    queryForTouchIDE2EData();
                } else {
                    getLoginData(WatchListItem.getInstance().getToken());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Another activity may have taken over WatchListItem while this one was stopped, so the
        // dialogs and orientation lock are rebound to this one.
        if (!WatchListItem.getInstance().getActivity().equals(this)) {
            AlertViewDialog.release();
            LoadSpinnerDialog.release();
            WatchListItem.getInstance().setActivity(this);
            OrientationLock.resetAndLock();
        }
    }

    /**
     * Only defers to the base class.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing Login in the task is brought forward and the
     * activities above it, this one included, are finished. Nothing here calls finish directly.
     */
    private void goBack() {
        Intent intent = new Intent(getApplicationContext(), Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void close() {
        // The keyboard is hidden before Login starts, so it does not stay open over the next
        // screen.
        Utility.getInstance().hideKeyboard();
        goBack();
    }

    /**
     * Fires on the session-timeout action registered in onCreate and returns to Login in the same
     * way as the back button.
     */
    private BroadcastReceiver receiveSessionTimeoutNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            close();
        }
    };

    /**
     * Shorthand that also dismisses the spinner.
     */
    private void enableLogin() {
        enableLogin(true);
    }

    /**
     * Callers pass false when another step, such as an OTP screen, is about to take over and the
     * spinner should stay up. The login button is re-enabled either way.
     */
    private void enableLogin(boolean dismissSpinner) {
        if (dismissSpinner && LoadSpinnerDialog.getInstance().isShowing())
            LoadSpinnerDialog.getInstance().dismiss();
        buttonLogin.setEnabled(true);
    }

    /**
     * Used for direct login responses, where the spinner is dismissed before parsing starts.
     */
    private void getLoginData(String response) {
        getLoginData(response, true);
    }

    /**
     * Validates in order: network, non-empty id and password, then terms. Each failed check shows
     * a translated alert and re-enables the button. Only then does it show the spinner, reset the
     * user settings and request the pre-login data.
     */
    private void doLogin() {
        if (!Utility.isNetworkAvailable()) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E_NO_NETWORK"), getResources().getText(R.string.button_ok).toString(), null, null);
            enableLogin();
            return;
        }

        if (textFieldPwd.length() == 0 || textFieldUsername.length() == 0) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EMPTY_USERID_PASSWORD"), getResources().getText(R.string.button_ok).toString(), null, null);
            enableLogin();
            return;
        }

        if (!buttonCheck.isChecked()) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ERROR_TC_ACCEPT"), getResources().getText(R.string.button_ok).toString(), null, null);
            enableLogin();
            return;
        }

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));
        // A fresh UserSettings replaces the previous one, so values from an earlier login do not
        // reach this attempt.
        SLEnvironment.getInstance().setUserSettings(new UserSettings());

        // Local map, not the field of the same name. It is sent as the pre-login parameters with
        // tid=N, then the same map object receives the password payload and is reused as the login
        // parameters.
        final HashMap e2eDict = new HashMap<String, String>();
        e2eDict.put("tid", "N");

        HttpController.getInstance().sendRequest(Trading.preLoginInfoUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                try{
                    // A server error here only re-enables the button; this code shows no alert of
                    // its own.
                    ServerError serverError = ServerError.parse(response);
                    if (serverError != null) {
                        enableLogin();
                    } else {

                        JSONObject jObject = new JSONObject(response);
                        // Defaults used if a numeric field fails to parse. The fields are read in
                        // order, so a failure keeps the values parsed before it: with pwd_min_size
                        // "8" and pwd_max_size "abc", the minimum is 8 and the remaining lengths
                        // stay 0.
                        Integer pwdMinLength = 0, pwdMaxLength = 0;
                        Integer userMinLength = 0, userMaxLength = 0;
                        String optCode = null, optCodePwd = null;
                        Integer waitLimit = 0;

                        // A missing key makes getString throw JSONException, which skips the inner
                        // catch and reaches the outer one, so the login fails with
                        // LOGIN_FAILED_UNKNOWN. Only number-format errors are absorbed here.
                        try {
                            pwdMinLength = Integer.parseInt(jObject.getString("pwd_min_size"));
                            pwdMaxLength = Integer.parseInt(jObject.getString("pwd_max_size"));
                            userMinLength = Integer.parseInt(jObject.getString("userid_min_size"));
                            userMaxLength = Integer.parseInt(jObject.getString("userid_max_size"));
                            optCode = jObject.getString("d2FAOTPSalt");
                            optCodePwd = jObject.getString("d2FAOTPSaltPwd");
                            waitLimit = Integer.parseInt(jObject.getString("d2FAOTPWaitTime"));
                            // The public key is optional; when it is absent or null, the one
                            // already held by SLEnvironment is left in place.
                            if (jObject.has("pK") && !jObject.isNull("pK")) {
                                SLEnvironment.getInstance().setPublicKey(jObject.getString("pK"));
                            }
                        } catch (NumberFormatException e) {
                            if (Trading.debugEnabled)
                                Log.e(TAG, "Exception while getting min/max password length - " + e.getMessage());
                        }

                        SLEnvironment.getInstance().setMinUserPwd(pwdMinLength);
                        SLEnvironment.getInstance().setMaxUserPwd(pwdMaxLength);
                        SLEnvironment.getInstance().setMinUserID(userMinLength);
                        SLEnvironment.getInstance().setMaxUserID(userMaxLength);

                        // The token salt is decrypted from the two pre-login values before any
                        // payload is built.
                        SLEnvironment.getInstance().setTokenSalt(CryptoUtils.decryptAes(optCode, optCodePwd));
                        SLEnvironment.getInstance().setD2FAOTPWaitTime(waitLimit);

                        int res = 1;
                        Map<String, String> dict = new HashMap<String, String>();
                        // The plain payload is always added first. Either branch below then
                        // overwrites its entries, since putAll and put replace values under
                        // existing keys.
                        dict.putAll(E2EPayloads.buildPlainPayload(textFieldPwd.getText().toString(),
                                "password", jObject));
                        // Any one of the five end-to-end fields being present and non-null selects
                        // the encrypted login parameters. The dE2EPP/dE2EPK check runs only when
                        // none of the five is present, and it blanks the password entry.
                        if ((jObject.has("CD") && !jObject.isNull("CD")) ||
                                (jObject.has("PK") && !jObject.isNull("PK")) ||
                                (jObject.has("RN") && !jObject.isNull("RN")) ||
                                (jObject.has("HA") && !jObject.isNull("HA")) ||
                                (jObject.has("SID") && !jObject.isNull("SID"))) {

                            dict.putAll(E2eeRequestBuilder.buildLoginParams(
                                    textFieldPwd.getText().toString(),
                                    "password", jObject));

                        } else if ((jObject.has("dE2EPP") && !jObject.isNull("dE2EPP")) ||
                                (jObject.has("dE2EPK") && !jObject.isNull("dE2EPK"))){
                            dict.put("password", "");
                        }
                        // The payload is copied into the map that was sent as pre-login
                        // parameters, which then becomes the login request.
                        e2eDict.putAll(dict);
                        res = (dict == null) ? -1 : res;
                        if (res == -1) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
                            enableLogin();
                        } else {
                            queryForLoginStatusWithE2EParam(e2eDict);
                        }
                    }
                } catch (JSONException e){
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"), getResources().getString(R.string.button_ok), null, null);
                    enableLogin();
                    if (Trading.debugEnabled)
                        Log.e(TAG, "Exception while parsing pre-login info - " + e.getMessage());
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                enableLogin();
            }
        }, e2eDict, WatchListItem.getInstance().getActivity(), null);
    }

    /**
     * Common login parameters go in first and the trimmed user id last, so the typed id replaces
     * any "id" from the common set. A reply goes to getLoginData, which dismisses the spinner and
     * re-enables the button before parsing; a failure only re-enables the button.
     */
    private void queryForLoginStatusWithE2EParam(HashMap<String, String> dict) {
        dict.putAll(Login.prepareCommonLoginParams());
        dict.put("id", textFieldUsername.getText().toString().trim());
        HttpController.getInstance().sendRequest(Trading.mobileLoginUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                getLoginData(response);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                enableLogin();
            }
        }, dict, this, null);
    }

    private void queryForTouchIDE2EData() {
        // Shown on each pass, including retries after a duplicate registration and calls from the
        // OTP receivers.
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_E2E"));
        HttpController.getInstance().sendRequest(Trading.touchIdE2eDataUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                // Received e2e data
                ServerError serverError = ServerError.parse(response);
                if (serverError != null) {
                    // Failed to get E2E data
                    LoadSpinnerDialog.getInstance().dismiss();
                    // Cleared so a failed retry after a duplicate prompt does not make the next
                    // attempt skip the biometric prompt.
                    regDupDetected = false;
                } else {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // The token is made from the length (touchid_len) and the user id in the
                        // current UserSettings. encryptRequest reports the resulting map, or null on
                        // failure, through the callback.
                        String sc = TouchIdManagerProvider.getInstance().getManager().generateToken(SLEnvironment.getInstance().getUserSettings().getTimeoutSeconds(), SLEnvironment.getInstance().getUserSettings().getUserId());

                        // The callback receives null on failure, which shows E2E_FAILED and
                        // dismisses the spinner; otherwise it receives the request map.
                        TouchIdManagerProvider.getInstance().getManager().encryptRequest(sc, jObject, new Callback() {
                            @Override
                            public Object doCallback(Object data) {
                                if (data == null) {
                                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                                    LoadSpinnerDialog.getInstance().dismiss();
                                } else {
                                    e2eDict = (Map<String, String>) data;
                                    // The user has already confirmed replacing a duplicate, so
                                    // registration starts at once without running authenticateIfNeeded
                                    // again.
                                    if (regDupDetected) {
                                        queryForTouchIDRegistration(e2eDict);
                                    } else {
                                        // The first runnable only dismisses the spinner and the
                                        // third starts registration with the stored map. A
                                        // non-null return is a message key, shown at once as an
                                        // alert, and the spinner is dismissed.
                                        String result = TouchIdManagerProvider.getInstance().getManager().authenticateIfNeeded(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadSpinnerDialog.getInstance().dismiss();
                                            }
                                        }, null, new Runnable() {
                                            @Override
                                            public void run() {
                                                queryForTouchIDRegistration(e2eDict);
                                            }
                                        }, null, false);
                                        if (result != null) {
                                            // Failed to perform TouchID
                                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(result), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                                            LoadSpinnerDialog.getInstance().dismiss();
                                        }
                                    }
                                }
                                return null;
                            }
                        });
                    } catch (JSONException e) {
                        // Failed to parse E2E data
                        LoadSpinnerDialog.getInstance().dismiss();
                    }
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                // Failed to get E2E data
                LoadSpinnerDialog.getInstance().dismiss();
                regDupDetected = false;
            }
        }, null, this, null);
    }

    /**
     * Adds the registration fields to the map built by encryptRequest: mode R, the app name, a
     * device type such as "BRAND-MODEL" with the brand upper-cased, a device name and the
     * duplicate flag.
     */
    private void queryForTouchIDRegistration(Map<String, String> e2eDict) {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));

        e2eDict.put("mode", "R");
        e2eDict.put("at", SLEnvironment.getInstance().getAppName());
        e2eDict.put("dt", Build.BRAND.toUpperCase() + "-" + Build.MODEL);
        // When the system has no device name, the same brand-model string is used instead.
        String deviceName = Settings.System.getString(getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        if (deviceName == null)
            deviceName = Build.BRAND.toUpperCase() + "-" + Build.MODEL;

        // Base64.DEFAULT ends the output with a newline, which trim removes. Example: a 7-byte
        // name encodes to 12 characters plus the newline, and 12 characters are sent.
        e2eDict.put("dn", Base64.encodeToString(deviceName.getBytes(), Base64.DEFAULT).trim());
        // "Y" tells the server the user agreed to replace the existing registration.
        e2eDict.put("act", regDupDetected ? "Y" : "N");

        // Cleared once read, so a later pass starts with the biometric prompt again.
        regDupDetected = false;

        HttpController.getInstance().sendRequest(Trading.touchIdRegUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                receiveTouchIDRegistration(response);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, e2eDict, this, null);
    }

    /**
     * Starts from the registration-failed code. A server error supplies its code and message. If
     * no message came from it, rc and msg are read from the JSON body, and parse errors leave the
     * current values. With no message at all, the code doubles as the message key. Example: a body
     * of {"rc":"<E_TOUCHID_REG_DUP>"} gives rc and msg both equal to that code.
     */
    private void receiveTouchIDRegistration(String response) {
        // Received Touch ID reg data
        ServerError serverError = ServerError.parse(response);
        String rc = "<E_TOUCHID_REG_FAILED>";
        String msg = null;
        if (serverError != null) {
            rc = serverError.getErrorCode();
            msg = serverError.getErrorMessage();
        }
        if (msg == null) {
            try {
                JSONObject jObject = new JSONObject(response);

                if (jObject.has("rc")) {
                    rc = jObject.getString("rc");
                }

                if (jObject.has("msg")) {
                    msg = jObject.getString("msg");
                }
            } catch (JSONException e) {
            }
        }
        if (msg == null)
            msg = rc;
        // Success requires the registration-done code and a token that saveToken manages to store;
        // otherwise the failure alert is shown and the user stays on this screen.
        if (rc.equals("<E_TOUCHID_REG_DONE>")) {
            // finishingRegistration always returns true, so only saveToken decides whether
            // registration counts as done.
            if (TouchIdManagerProvider.getInstance().getManager().saveToken() && finishingRegistration()) {
                // Touch ID registered & activated
                WatchListItem.getInstance().setLoaded(true);
                // The registration is recorded in WatchListItem and the user settings before
                // returning to Login.
                SLEnvironment.getInstance().getUserSettings().setLoginHint("Y");
                goBack();
            } else {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("<E_TOUCHID_REG_FAILED>"), getResources().getString(R.string.button_ok), null, null);
            }
        } else if (rc.equals("<E_TOUCHID_REG_DUP>")) {
            // The flag is set before the prompt. "Yes" fetches fresh E2E data, and that pass
            // registers at once with act=Y; "No" clears the flag through cancelRegistration and
            // returns to Login.
            regDupDetected = true;

            AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate(msg), getResources().getString(R.string.button_no), new Runnable() {
                @Override
                public void run() {
                    AlertViewDialog.getInstance().dismissOnUiThread();
                    cancelRegistration();
                }
            }, null, getResources().getString(R.string.button_yes), new Runnable() {
                @Override
                public void run() {
                    AlertViewDialog.getInstance().dismissOnUiThread();
                    queryForTouchIDE2EData();
                }
            }, null);

        } else {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(msg), getResources().getString(R.string.button_ok), null, null);
        }

        // Runs after every branch, so the spinner is gone whichever dialog is now shown.
        LoadSpinnerDialog.getInstance().dismiss();
    }

    /**
     * Continues the login after the expiry prompt's "No". When OTP is enabled and linked and no
     * OTP screen has reported yet, the OTP fragment is shown with the response; in every other
     * case the E2E fetch starts directly.
     */
    private void login(String response) {
        if (AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().dismissOnUiThread();

        if (SLEnvironment.getInstance().isOTPEnabled() &&
                SLEnvironment.getInstance().getOtpLinked() != null &&
                SLEnvironment.getInstance().getOtpLinked().length() > 0) {
            if (!isFromOTPScreen) {
                // One-shot receiver: it unregisters itself on the first broadcast. Index 0 of the
                // "data" list is the Boolean status; index 1 is the login response on success or a
                // ServerError on failure.
                BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        isFromOTPScreen = true;
                        Boolean status = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);
                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                        if (status) {
                            String loginResponse = ((ArrayList) intent.getExtras().get("data")).get(1).toString();
                            // false keeps the spinner up. Because isFromOTPScreen is now set,
                            // getLoginData will not show an OTP screen again.
                            getLoginData(loginResponse, false);
                        } else {
                            // With a ServerError, its message, or the translated code when the
                            // message is empty, is shown and OK cancels registration. A null entry
                            // shows nothing and does not cancel. A list with only the status
                            // cancels at once.
                            if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                                ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);
                                if (serverError != null) {
                                    AlertViewDialog.getInstance().showCenterButton(
                                            ((serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0)
                                                    ? serverError.getErrorMessage()
                                                    : LanguageManager.getInstance().translate(serverError.getErrorCode())),
                                            getResources().getString(R.string.button_ok), new ResponseCallback() {
                                                @Override
                                                protected void run(String response) {
                                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                                    cancelRegistration();
                                                }
                                            }, null);
                                }
                            } else {
                                cancelRegistration();
                            }
                        }
                    }
                };
                // Registered before the fragment is added, so a broadcast sent by the fragment
                // finds the receiver already in place.
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                        .registerReceiver(broadCastReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
                Fragment verifyCon = new SLOTPViewController();
                Bundle data = new Bundle();
                data.putString("dataForDeviceNotLinked", response);
                verifyCon.setArguments(data);
                LoadSpinnerDialog.getInstance().dismiss();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_main, verifyCon).commit();
            } else {
                queryForTouchIDE2EData();
            }
        } else {
            queryForTouchIDE2EData();
        }
    }

    /**
     * Snapshots and clears isNoToken so the skip applies to this call only. A server error is
     * shown as an alert and stops here. Otherwise the response is parsed on a background thread,
     * and onPostExecute acts on the integer code on the UI thread.
     */
    private void getLoginData(String response, boolean dismissSpinner) {
        enableLogin(dismissSpinner);
        final boolean skipParse = isNoToken;
        isNoToken = false;
        ServerError serverError = ServerError.parseAndShow(response, false);
        if (serverError != null) {
            AlertViewDialog.getInstance().showCenterButton(serverError.getErrorMessage(), getResources().getString(R.string.button_ok), null, null);
        } else {
            new AsyncTask<String, Integer, Integer>() {
                @Override
                protected Integer doInBackground(String... strings) {
                    Integer res = 0;
                    // When parsing is skipped the result stays 0 and the success branches run on
                    // the state left by the earlier parse.
                    if (!skipParse)
                        res = Login.parseLoginData(strings[0]);
                    return res;
                }

                @Override
                protected void onPostExecute(Integer returnValue) {
                    super.onPostExecute(returnValue);
                    // Code 0 branches: a user already logged in gets the new-client message and
                    // the flow is cancelled; with global 2FA off the E2E fetch starts. With 2FA
                    // on, the branch depends on the OTP link state and the region code.
                    if (returnValue == 0) {
                        if (SLEnvironment.getInstance().getUserSettings().isLoggedIn()) {
                            AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.E_TOUCHID_NEW_CLIENT), getResources().getString(R.string.button_ok), new Runnable() {
                                @Override
                                public void run() {
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                    cancelRegistration();
                                }
                            }, null);
                        } else if (!SLEnvironment.getInstance().isGlobal2FAEnabled()){
                            queryForTouchIDE2EData();
                        } else {
                            // OTP link "A" outside region "Y" forces token registration. The
                            // alert's button opens SLSecureTokenContainer from whichever activity
                            // WatchListItem holds, and this flow does not continue here.
                            if (SLEnvironment.getInstance().getOtpLinked() != null &&
                                    SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("A") &&
                                    !SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {

                                AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("D2FA_FORCE_REGISTER"), getResources().getString(R.string.button_register), new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertViewDialog.getInstance().dismissOnUiThread();
                                        Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLSecureTokenContainer.class);
                                        intent.putExtra("from D2FA", true);
                                        WatchListItem.getInstance().getActivity().startActivity(intent);
                                    }
                                }, WatchListItem.getMainHandler());

                            } else if (SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {

                                // The preference entry is used only as a presence check; the value
                                // compared with the user id comes from keyStoreHandler.
                                String pID = sharedPreferences.getString("ivLinkedPid", null);
                                String decryptedPID = null;
                                if (pID != null) {
                                    decryptedPID = keyStoreHandler.loadLinkedPid();
                                }
                                // If the stored id is null or differs from the user id (ignoring
                                // case), the D2FA OTP fragment is shown instead of fetching E2E
                                // data.
                                if (pID != null && SLEnvironment.getInstance().getUserSettings().getUserId().equalsIgnoreCase(decryptedPID)) {
                                    queryForTouchIDE2EData();
                                } else {
                                    // This receiver unregisters itself on the first broadcast.
                                    BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            Boolean status = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);
                                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                                            if (status) {
                                                // The spinner is shown again because it was
                                                // dismissed before the OTP fragment was added.
                                                LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                                                queryForTouchIDE2EData();
                                            } else {
                                                if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                                                    ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);
                                                    if (serverError != null) {
                                                        String errorMessage = "Error";
                                                        if (serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0) {
                                                            errorMessage = serverError.getErrorMessage();
                                                        } else {
                                                            errorMessage = WatchListItem.getInstance().lookupMessage(serverError.getErrorCode());
                                                        }
                                                        // OK cancels registration, and the return keeps the
                                                        // final cancelRegistration from also running. A null
                                                        // ServerError, or a list with only the status, falls
                                                        // through to cancel at once.
                                                        AlertViewDialog.getInstance().showCenterButton(errorMessage, "OK", new ResponseCallback() {
                                                            @Override
                                                            protected void run(String response) {
                                                                cancelRegistration();
                                                            }
                                                        }, null);
                                                        return;
                                                    }
                                                }
                                                cancelRegistration();
                                            }
                                        }
                                    };
                                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                                            .registerReceiver(broadCastReceiver, new IntentFilter("com.gartador.stocktrader.d2fa.otplogin"));
                                    SLD2FAOTPViewController verifyCon = new SLD2FAOTPViewController();
                                    LoadSpinnerDialog.getInstance().dismiss();
                                    // The "D2FAOTP" tag is passed with the fragment, so it can be
                                    // found in the fragment manager under that name.
                                    getSupportFragmentManager().beginTransaction().add(R.id.layout_main, verifyCon, "D2FAOTP").commit();
                                }
                            } else {
                                // Same OTP condition as in login. Once an OTP screen has reported,
                                // or when OTP is not enabled or not linked, the E2E fetch starts
                                // directly.
                                if (SLEnvironment.getInstance().isOTPEnabled() && SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().length() > 0) {
                                    if (!isFromOTPScreen) {
                                        BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
                                            @Override
                                            public void onReceive(Context context, Intent intent) {
                                                isFromOTPScreen = true;
                                                ArrayList data = (ArrayList) intent.getExtras().get("data");
                                                Boolean status = (Boolean) data.get(0);
                                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                                                if (status) {
                                                    // A third list entry of "tokenReg" sends the user to
                                                    // token registration, flagged as coming from the
                                                    // biometric flow, instead of continuing the login.
                                                    if (data.size() > 2 && data.get(2).toString().equalsIgnoreCase("tokenReg")) {
                                                        Intent tokenIntent = new Intent(WatchListItem.getInstance().getActivity(), SLSecureTokenContainer.class);
                                                        tokenIntent.putExtra("from D2FA", true);
                                                        tokenIntent.putExtra("isFromTouchIDReg", true);
                                                        WatchListItem.getInstance().getActivity().startActivity(tokenIntent);
                                                    } else {
                                                        String loginResponse = data.get(1).toString();
                                                        // Compares with the response that was handed to the
                                                        // OTP screen. If they match, the next getLoginData
                                                        // skips reparsing and takes code 0; with
                                                        // isFromOTPScreen now true, that run reaches
                                                        // queryForTouchIDE2EData without another OTP screen.
                                                        isNoToken = loginResponse.equals(response);
                                                        getLoginData(loginResponse, false);
                                                    }
                                                } else {
                                                    if (data.size() > 1) {
                                                        ServerError serverError = (ServerError) data.get(1);
                                                        if (serverError != null) {
                                                            AlertViewDialog.getInstance().showCenterButton(
                                                                    ((serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0)
                                                                            ? serverError.getErrorMessage()
                                                                            : LanguageManager.getInstance().translate(serverError.getErrorCode())),
                                                                    getResources().getString(R.string.button_ok), new ResponseCallback() {
                                                                        @Override
                                                                        protected void run(String response) {
                                                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                                                            cancelRegistration();
                                                                        }
                                                                    }, null);
                                                        }
                                                    } else {
                                                        cancelRegistration();
                                                    }
                                                }
                                            }
                                        };
                                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadCastReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
                                        Fragment verifyCon = new SLOTPViewController();
                                        Bundle data = new Bundle();
                                        data.putString("dataForDeviceNotLinked", response);
                                        // Tells the OTP screen it was opened from biometric
                                        // registration.
                                        data.putBoolean("isFromTouchIDReg", true);
                                        verifyCon.setArguments(data);
                                        LoadSpinnerDialog.getInstance().dismiss();
                                        getSupportFragmentManager().beginTransaction().add(R.id.layout_main, verifyCon).commit();
                                    } else
                                        queryForTouchIDE2EData();
                                } else {
                                    queryForTouchIDE2EData();
                                }
                            }
                        }
                    } else if (SLEnvironment.getInstance().getUserSettings().isLoggedIn()) {
                        AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.E_TOUCHID_NEW_CLIENT), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                cancelRegistration();
                            }
                        }, null);
                    } else if (returnValue == 404 || returnValue == 999) {
                        // Codes 404 and 999 share the password-expired prompt; OK opens the
                        // change-password fragment.
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PWD_EXPIRED_PROMPT"),
                                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), new Runnable() {
                                    @Override
                                    public void run() {
                                        changeLoginPassword();
                                    }
                                }, null);
                    } else if (returnValue == 414) {
                        // The response is saved so the "No" button can pass it to login later.
                        tempData = response;
                        if (isFromOTPScreen) {
                            queryForTouchIDE2EData();
                        } else {
                            // Example: a trading day value of "1" gives "1 day" and "5" gives "5
                            // days". A null value leaves the text empty, so <xxx> is replaced with
                            // nothing.
                            String daysUntilExpiry = "";
                            if (SLEnvironment.getInstance().getUserSettings().getTradingDay() != null) {
                                if (Integer.parseInt(SLEnvironment.getInstance().getUserSettings().getTradingDay()) <= 1) {
                                    daysUntilExpiry = String.format("%s day", SLEnvironment.getInstance().getUserSettings().getTradingDay());
                                } else {
                                    daysUntilExpiry = String.format("%s days", SLEnvironment.getInstance().getUserSettings().getTradingDay());
                                }
                            }

                            // "No" carries on with the login despite the coming expiry; "Yes"
                            // opens the change-password fragment.
                            AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("PWD_EXPIRY_PROMPT_BIOMETRIC").replace("<xxx>", daysUntilExpiry),
                                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            login(tempData);
                                        }
                                    }, null,
                                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
                                        @Override
                                        public void run() {
                                            changeLoginPassword();
                                        }
                                    }, null);

                        }
                    } else if (returnValue == -1) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"), getResources().getString(R.string.button_ok), null, null);
                    } else if (returnValue == 555) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WRONG_APP"), getResources().getString(R.string.button_ok), null, null);
                    } else if (returnValue == 408) {
                        // The code itself, "408", is the translation key. OK opens the app's store
                        // listing on the main handler.
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(returnValue.toString()), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                goToPlayStore();
                            }
                        }, WatchListItem.getMainHandler());
                    } else if (returnValue == 996 || returnValue == 997 || returnValue == 998) {
                        // Codes 996 to 998 share one message and then cancel registration.
                        AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SPECIAL_JOURNEY"), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                cancelRegistration();
                            }
                        }, WatchListItem.getMainHandler());
                    } else {
                        // Any other code is shown as the translated key of its decimal text; 123,
                        // for example, looks up "123".
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(Integer.toString(returnValue)), getResources().getString(R.string.button_ok), null, null);
                    }
                }
            }.execute(response);
        }
    }

    /**
     * Opens the app's store details page through ACTION_VIEW, for a fixed package id and with
     * English as the page language.
     */
    public void goToPlayStore() {
        final String appPackageName = "sg.com.utrade.androidapp";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en")));
    }

    /**
     * Dismisses any alert, re-enables the login button and adds the change-password fragment to
     * the main layout. A one-shot receiver for the change-password broadcast removes that fragment
     * and clears the password field, so the user must type the new password before trying again.
     */
    private void changeLoginPassword() {
        if (AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().dismissOnUiThread();
        BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                // Posted to the main handler so the fragment removal and the field clear run on
                // the UI thread after the receiver returns.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (changePasswordController != null) {
                            changePasswordController.removeFromFragment();
                        }
                        textFieldPwd.getText().clear();
                    }
                });
            }
        };
        // Dismisses the spinner and re-enables the button before the fragment covers the form.
        enableLogin();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                .registerReceiver(broadCastReceiver, new IntentFilter("com.gartador.stocktrader.changepassword"));
        changePasswordController = new SLChangePasswordViewController();
        Bundle params = new Bundle();
        // Tells the fragment it was opened from the login flow.
        params.putBoolean("loginChangePassword", true);

        changePasswordController.setArguments(params);
        getSupportFragmentManager().beginTransaction().add(R.id.layout_main, changePasswordController).commit();

    }

    /**
     * Clears the duplicate flag so a later attempt starts with the biometric prompt, then returns
     * to Login.
     */
    private void cancelRegistration() {
        regDupDetected = false;
        goBack();
    }

    private boolean finishingRegistration() {
        return true;
    }
}
