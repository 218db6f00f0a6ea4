/*
 * Collects a one-time password of at least six characters, lets the user ask for a new one by SMS
 * after a configured wait, and submits the code to link this device as a secure token.
 * onCreateView wires the views, reads the token, isMigrate and msg arguments, and starts a
 * one-shot timer that re-enables the resend link. Each successful resend restarts that timer.
 * verifyOTP sends the device UUID, user id and processed code; when the response code is "0" it
 * stores link data in the "Login" preferences and then shows the result fragment over this one,
 * and otherwise it shows an alert and re-enables verify.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.SLOTPEditText;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.SecureStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.security.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLSecureTokenOTPVC extends Fragment {

    private static String TAG = "SLSecureTokenOTPVC";

    private SLOTPEditText editTextOTP;
    private TextView textViewMessage;
    private TextView txtResendOTP;

    private Button buttonVerifyOTP;
    private TextView textViewDescription;

    /**
     * When null, the SMS request sends isDigToken=N instead, and verification sends an empty
     * token.
     */
    private String token;
    /**
     * Stays false unless the "isMigrate" argument equals "true" ignoring case; when true,
     * verifyOTP sends takeover parameters.
     */
    private Boolean isMigrate;

    /**
     * Supplies the device UUID sent as extDeviceId or newExtDeviceId and saved as apiDeviceID, and
     * encrypts the linked user id.
     */
    private SecureStore keyStoreHandler;

    /**
     * After a successful link these preferences receive linkedStatus, ivLinkedPid, linkedPid and
     * apiDeviceID.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * One-shot timer whose task re-enables resend; a cancelled Timer cannot schedule again, so a
     * new one is created after each successful resend.
     */
    private Timer timer;
    private Timer timeLeft;



    /**
     * Called on the UI thread, from onCreateView and at the start of each resend request, so the
     * link cannot be tapped twice while a request is pending.
     */
    private void disableResendButton() {
        txtResendOTP.setEnabled(false);
        txtResendOTP.setTextColor(getResources().getColor(R.color.colorLightGray));
    }

    private void enableResendButton() {
        // Runs on the timer's background thread, so the view changes are posted through
        // runOnUiThread; purge only drops cancelled tasks from the queue.
        timer.purge();
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtResendOTP.setEnabled(true);
                txtResendOTP.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorBlack));
                // Add underline
                txtResendOTP.setPaintFlags(txtResendOTP.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Overrides the black set above, so the enabled link ends up blue and underlined.
                txtResendOTP.setTextColor(Color.BLUE);
            }
        });
    }

    /**
     * Used after a failed verification so the user can submit again; the shared spinner is
     * dismissed only if it is showing.
     */
    private void enableVerify() {
        if (LoadSpinnerDialog.getInstance().isShowing()) {
            LoadSpinnerDialog.getInstance().dismiss();
        }
        buttonVerifyOTP.setEnabled(true);
    }

    private void hideKeyBoard() {
        // Uses the decor view's window token so the keyboard hides whichever view holds focus.
        InputMethodManager lInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        lInputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_securetoken_otp, container, false);
        isMigrate = false;
        editTextOTP = view.findViewById(R.id.et_otp);
        textViewMessage = view.findViewById(R.id.txt_resend_desc);
        textViewDescription = view.findViewById(R.id.txt_description);

        buttonVerifyOTP = view.findViewById(R.id.securetoken_button_verifyOTP);

        buttonVerifyOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry shows OTP_FILL, and a short one such as "1234" shows
                // OTP_CHECK_DIGIT. With six or more characters the button is disabled before the
                // request, so repeated taps cannot send a second request until enableVerify runs.
                if (editTextOTP.getText().toString().length() == 0)
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_FILL"), "OK", null, null);
                else if (editTextOTP.getText().toString().length() < 6)
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_CHECK_DIGIT"), "OK", null, null);
                else {
                    if (editTextOTP.hasFocus()) {
                        editTextOTP.clearFocus();
                    }
                    buttonVerifyOTP.setEnabled(false);
                    verifyOTP();
                }
            }
        });
        txtResendOTP = view.findViewById(R.id.txt_resend);
        txtResendOTP.setVisibility(View.VISIBLE);
        // Keep resend disabled until the OTP wait time has elapsed
        disableResendButton();


        txtResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestForSMSOTP();
            }
        });
        keyStoreHandler = new SecureStore(getContext());
        sharedPreferences = getContext().getSharedPreferences("Login", getContext().MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        if (getArguments() != null)
        {
            if (getArguments().containsKey("token")){
                token = getArguments().getString("token");
            }
            if (getArguments().containsKey("isMigrate")){
                isMigrate = "true".equalsIgnoreCase(getArguments().getString("isMigrate"));
            }
            if (getArguments().containsKey("msg")){
                // Replaces the placeholder "xxx" in the layout's description with the msg
                // argument; for example "Code sent to xxx" with msg "9123" becomes "Code sent to
                // 9123". An empty description is left unchanged.
                textViewDescription.setText(textViewDescription != null && textViewDescription.length() > 0 ?
                        textViewDescription.getText().toString().replace("xxx", getArguments().getString("msg")) :
                        textViewDescription.getText().toString());
            }
        }


        timer = new Timer();
        timeLeft = new Timer();
        // The wait time is read in seconds and multiplied by 1000 for milliseconds, so a value of
        // 60 schedules the task after 60000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                enableResendButton();
            }
        }, SLEnvironment.getInstance().getD2FAOTPWaitTime()*1000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps the pending task from touching views after they are destroyed.
        timer.cancel();
        timeLeft.cancel();
    }

    private void requestForSMSOTP() {
        disableResendButton();

        final Map<String, String> params = new HashMap<>();
        // The server gets either the registration token or the isDigToken=N flag, never both.
        if (token != null) {
            params.put("token", token);
        } else {
            params.put("isDigToken", "N");
        }
        HttpController.getInstance().sendRequest(Trading.sendOtpUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                try {
                    // Passing false appears to leave the alert to the code below. Processing then
                    // continues, so a missing "msg" field throws JSONException and shows the
                    // generic failure alert instead of restarting the timer.
                    ServerError error = ServerError.parseAndShow(data, false);
                    if (error != null) {
                        AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(),
                                "OK", null, null);
                    }
                    JSONObject jSONObject = new JSONObject(data);
                    String responseMsg = jSONObject.getString("msg");

                    // Both timers are replaced because cancelled ones cannot be reused; the wait
                    // for the next resend starts from this response.
                    timer.cancel();
                    timeLeft.cancel();
                    timer = new Timer();
                    timeLeft = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            enableResendButton();
                        }
                    }, SLEnvironment.getInstance().getD2FAOTPWaitTime()*1000);

                } catch (JSONException exception) {
                    Log.e(TAG, "Exception while passing SendOTP - " + exception.getMessage());
                    AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                            getResources().getString(R.string.button_ok), null, null);
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                // On transport failure resend is re-enabled at once so the user can retry; any
                // earlier timer task still fires later and enables it again.
                Log.e(TAG, "Error Sending OTP");
                enableResendButton();
            }
        }, params, getActivity(), null);
    }

    /**
     * This fragment is hidden rather than replaced, and the result fragment receives
     * result=success in securetoken_frameLayout.
     */
    private void secureTokenStage3() {
        hideKeyBoard();
        Fragment fragment = new SLSecureTokenAuthResult();
        Bundle bundle = new Bundle();
        bundle.putString("result", "success");
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        transaction.hide(SLSecureTokenOTPVC.this);
        transaction.add(R.id.securetoken_frameLayout, fragment);
        transaction.commit();
    }

    private void verifyOTP() {
        // When migrating, send newExtDeviceId and takeover=1 instead of extDeviceId and token
        Map<String, String> parameters = new HashMap<>();
        if (isMigrate) {
            parameters.put("takeover", "1");
            parameters.put("newExtDeviceId", keyStoreHandler.loadUuid());
        } else {
            parameters.put("extDeviceId", keyStoreHandler.loadUuid());
            parameters.put("token", token != null ? token : "");
        }

        parameters.put("peopleId", SLEnvironment.getInstance().getUserSettings().getUserId());
        // Only the value returned by CryptoUtils.sha256TokenSalt leaves the device, never the
        // typed code.
        parameters.put("otp", CryptoUtils.sha256TokenSalt(editTextOTP.getText().toString()));

        HttpController.getInstance().sendRequest(Trading.linkSecureDeviceUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                try {
                    System.out.println(data);
                    ServerError serverError = ServerError.parse(data);
                    String responseCode = null;
                    String responseMsg = null;

                    // The code starts as the ServerError code, or "FAIL" when nothing was parsed.
                    // If the error gave no message, the JSON "rc" and "msg" fields override both,
                    // and the message then falls back to the code. For example, with no parsed
                    // error and a body of {"rc":"0"}, the code and message both become "0" and the
                    // success path runs.
                    if (serverError != null){
                        responseCode = serverError.getErrorCode();
                    } else {
                        responseCode = "FAIL";
                    }

                    if (serverError != null){
                        responseMsg = serverError.getErrorMessage();
                    }
                    if (responseMsg == null){
                        try {
                            JSONObject jSONObject = new JSONObject(data);
                            if (jSONObject.has("rc")) {
                                responseCode = jSONObject.getString("rc");
                            }
                            if (jSONObject.has("msg")) {
                                responseMsg = jSONObject.getString("msg");
                            }
                        } catch (JSONException exception) {
                            Log.d(TAG, exception.toString());
                        }
                    }

                    if (responseMsg == null){
                        responseMsg = responseCode;
                    }

                    // responseCode is always assigned above, so this comparison cannot see null.
                    if (responseCode.equals("0")) {
                        String peopleId = SLEnvironment.getInstance().getUserSettings().getUserId();
                        String deviceId = keyStoreHandler.loadUuid();
                        // Only staged here; it is written by the commit after encryption or by the
                        // later one.
                        sharedPreferencesEditor.putBoolean("linkedStatus", true);

                        keyStoreHandler.saveGeneratorSecret(peopleId);

                        try {
                            // The UTF-8 bytes of the user id are encrypted, and the returned "iv"
                            // and "data" entries are Base64-encoded into separate preferences. If
                            // the encoding throws, linkedPid is not stored, but the later commit
                            // still saves linkedStatus and apiDeviceID.
                            byte[] plaintext = peopleId.getBytes("UTF-8");
                            HashMap<String, byte[]> encryptionResult = keyStoreHandler.encrypt(plaintext);
                            String encodedIv = Base64.encodeToString(encryptionResult.get("iv"), Base64.DEFAULT);
                            String encodedData = Base64.encodeToString(encryptionResult.get("data"), Base64.DEFAULT);
                            sharedPreferencesEditor.putString("ivLinkedPid", encodedIv);
                            sharedPreferencesEditor.putString("linkedPid", encodedData);
                            sharedPreferencesEditor.commit();
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error linking device secure token");
                            e.printStackTrace();
                        }

                        sharedPreferencesEditor.putString("apiDeviceID", deviceId);
                        // The second commit writes apiDeviceID, and linkedStatus too if the block
                        // above failed before its own commit.
                        sharedPreferencesEditor.commit();
                        SLEnvironment.getInstance().getUserSettings().setRegionCode("Y");
                        WatchListItem.getInstance().setRefreshing(true);

                        // The fragment transaction is posted to the main handler, and the data
                        // argument of this callback is ignored.
                        WatchListItem.getMainHandler().post(new ResponseCallback() {
                            @Override
                            protected void run(String data) {
                                secureTokenStage3();
                            }
                        });
                    } else {
                        // A rejected code is cleared from the field and verify is re-enabled for
                        // another attempt.
                        AlertViewDialog.getInstance().showCenterButton(responseMsg, "OK", null, null);
                        editTextOTP.setText("");
                        enableVerify();
                    }
                } catch (Exception exception) {
                    // Any exception in handling the response, including from encryption or
                    // storage, ends here with verify re-enabled and the generic failure alert.
                    Log.e(TAG, "Exception while verifying OTP - " + exception.getMessage());
                    enableVerify();
                    AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                            getResources().getString(R.string.button_ok), null, null);
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                // Transport failure takes the same recovery path as an exception in handling the
                // response.
                Log.e(TAG, "Error Linking Device");
                enableVerify();
                AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok), null, null);
            }
        }, parameters, getActivity(), null);
    }
}
