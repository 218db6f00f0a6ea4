/*
 * Runs the second-factor OTP screen, whose behaviour follows the mode held in SLEnvironment: in S
 * or E it requests an OTP from the server at once and offers a resend link, in F it waits for a
 * token code with resend hidden. The entered code is hashed with CryptoUtils and posted to the
 * verify URL. Success, logout and a session-timeout broadcast each cancel both timers, remove the
 * fragment and broadcast the otplogin intent with a list holding true or false. Two
 * java.util.Timer instances share the waitTime field: timeLeft counts it down each second for the
 * wait message, and timer re-enables resend. The switch button flips the shared mode between F and
 * S.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.utils.SLOTPEditText;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.user.SLEnvironment;

import app.security.CryptoUtils;
import app.ui.table.BaseFragment;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.core.OrientationLock;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLD2FAOTPViewController extends BaseFragment {

    private static String TAG = "SecureTokenOTPVC";

    private Button buttonLogout, buttonSubmit, buttonSwitchOTP;
    private SLOTPEditText editTextOTP;
    private TextView textViewMessage, txtResend, txtRetrieveOTP, txtWaitMsg;
    /**
     * Set true only when the screen opens in mode F; after a switch to S, loadSwitchButtonText
     * then keeps the switch button visible.
     */
    private boolean haveDualTokens = false;
    /**
     * Seconds left before resend; written by the send-OTP response handler, decremented by the
     * timeLeft task on its timer thread and read on the UI thread in updateMsgFromTimer.
     */
    private Integer waitTime = 0;
    /**
     * Text put into the resend description; set from the mode in onCreateView and set to the phone
     * when switching to S.
     */
    private String otpDest;
    /**
     * Both timers are replaced on each OTP request and cancelled on logout, success, a switch to F
     * and destruction.
     */
    private Timer timer;
    private Timer timeLeft;

    /**
     * Called as each OTP request is sent, so the link cannot be tapped again until a timer task
     * re-enables it.
     */
    private void disableResendButton() {
        txtResend.setEnabled(false);
        txtResend.setTextColor(getResources().getColor(R.color.colorLightGrayResendOTP));
    }

    private void enableResendButton() {
        // Runs on a timer thread, so the view changes are posted to the UI thread; purge drops
        // cancelled tasks from the timer's queue.
        timer.purge();
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtResend.setEnabled(true);
                txtResend.setTextColor(getResources().getColor(R.color.colorHyperlink));
                txtResend.setPaintFlags(txtResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                updateMsgDescription();
            }
        });
    }

    /**
     * Mode F shows the switch-to-SMS label; S or E shows the token label only when haveDualTokens
     * is set, and the button is hidden otherwise and for any other mode. Example: opened in S,
     * haveDualTokens is false, so the button is gone.
     */
    private void loadSwitchButtonText() {
        if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("F")) {
            buttonSwitchOTP.setText(getResources().getString(R.string.switchOTP_SMS));
        } else if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("S") ||
                SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("E")) {
            if (haveDualTokens) {
                buttonSwitchOTP.setText(getResources().getString(R.string.switchOTP_DT));
            } else {
                buttonSwitchOTP.setVisibility(View.GONE);
            }
        } else {
            buttonSwitchOTP.setVisibility(View.GONE);
        }
    }

    /**
     * Timers are cancelled first so no task fires after the fragment is removed, then a list
     * holding false is broadcast to the otplogin listener.
     */
    private void onLogout() {
        if(timer != null) {
            timer.cancel();
        }
        if(timeLeft != null) {
            timeLeft.cancel();
        }
        removeFromFragment();
        Intent i = new Intent("com.gartador.stocktrader.d2fa.otplogin");
        ArrayList<Boolean> list = new ArrayList<Boolean>();
        list.add(false);
        i.putExtra("data", list);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    private void queryForOTPSubmission() {
        // Loading...
        LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_OTP_CHECK"));

        Map<String, String> queryMap = new HashMap<>();

        // Mode F sends isDigToken Y, mode S sends N, and mode E sends neither.
        if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("F")) {
            queryMap.put("isDigToken", "Y");
        } else if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("S")) {
            queryMap.put("isDigToken", "N");
        }

        // The code is hashed with sha256TokenSalt, so the raw OTP is not put in the query.
        queryMap.put("otp", CryptoUtils.sha256TokenSalt(editTextOTP.getText().toString()));

        HttpController.getInstance().sendRequest(Trading.d2faVerifyOtpUrl, new ResponseCallback() {
            @Override
            protected void run(String responseString) {
                LoadSpinnerDialog.getInstance().dismiss();
                // Both start empty, so a response without errCode, or one that fails to parse,
                // falls to the failure branch.
                String errCode = "", msg = "";
                try {
                    JSONObject jresp = new JSONObject(responseString);

                    if (jresp.has("errCode")) {
                        errCode = jresp.getString("errCode");
                    }

                    if (jresp.has("msg")) {
                        msg = jresp.getString("msg");
                    }
                } catch (JSONException e) {
                    AlertViewDialog.getInstance().showCenterButton(
                            WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                            getResources().getString(R.string.button_ok), null, null);
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "OTP Verification exception - " + e.getMessage());
                    }
                }

                // errCode 0 means success: both timers are cancelled, the fragment removed and a
                // list holding true broadcast.
                if (errCode.equalsIgnoreCase("0")) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (timeLeft != null) {
                        timeLeft.cancel();
                    }
                    removeFromFragment();
                    Intent i = new Intent("com.gartador.stocktrader.d2fa.otplogin");
                    ArrayList<Boolean> list = new ArrayList<Boolean>();
                    list.add(true);
                    i.putExtra("data", list);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                } else {
                    // Any other code clears the entered OTP and shows the server's msg in an
                    // alert.
                    resetView();
                    showMessage(msg);
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseString) {
                // On a failed request only the spinner is dismissed; the entered code stays.
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, queryMap, WatchListItem.getInstance().getActivity(), null);
    }

    private void requestForOTP() {
        Map<String, String> queryMap = new HashMap<>();

        disableResendButton();
        queryMap.put("isDigToken", "N");

        HttpController.getInstance().sendRequest(Trading.sendOtpUrl, new ResponseCallback() {
            @Override
            protected void run(String responseString) {
                try {
                    // Any server error is shown in an alert before the JSON is read; a response
                    // without waitTime or msg then throws JSONException into the catch below.
                    ServerError serverMessage = ServerError.parseAndShow(responseString, Boolean.FALSE);
                    if (serverMessage != null) {
                        AlertViewDialog.getInstance().showCenterButton(serverMessage.getErrorMessage(), "OK", null, null);
                    }
                    JSONObject jresp = new JSONObject(responseString);

                    String waitTimeString = jresp.getString("waitTime");
                    String message = jresp.getString("msg");

                    //Cancel Timers if exists
                    if(timer != null) {
                        timer.cancel();
                    }
                    if(timeLeft != null) {
                        timeLeft.cancel();
                    }

                    // Create 2 timers one for countdown and another to enable resend button
                    timer = new Timer();
                    timeLeft = new Timer();

                    // An unparsable waitTime falls back to 30 seconds.
                    try {
                        waitTime = Integer.parseInt(waitTimeString);
                    }catch (NumberFormatException e) {
                        Log.e(TAG, "Unable to parse wait time");
                        waitTime = 30;
                    }

                    // If waitTime is not 0, create a timer task to display the number of seconds left
                    if(!waitTimeString.equalsIgnoreCase("0")) {
                        timeLeft.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                waitTime = waitTime-1;
                                updateMsgFromTimer();
                                if (waitTime==0)
                                timeLeft.cancel();
                            }
                        }, 1000, 1000);

                        // Schedule a timer task to enable resend button when the number of seconds are over
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                enableResendButton();
                            }
                        }, waitTime*1000);
                    }else  {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                enableResendButton();
                            }
                        }, waitTime*1000);
                    }
                } catch (JSONException jre) {
                    // A fresh timer is made here because a cancelled java.util.Timer throws
                    // IllegalStateException on schedule, and the scheduling below needs a live
                    // one.
                    Log.e(TAG, "Exception while passing SendOTP - " + jre.getMessage());
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    AlertViewDialog.getInstance().showCenterButton(
                            WatchListItem.getInstance().lookupMessage("OTP_RECEIVE_ERROR"),
                            getResources().getString(R.string.button_ok), null, null);
                }
                // Runs after either branch, adding another re-enable after the environment's
                // configured OTP wait time, in seconds.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        enableResendButton();
                    }
                }, SLEnvironment.getInstance().getD2FAOTPWaitTime() * 1000);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseString) {
                // On a failed request only a log entry is written; the resend link stays disabled.
                Log.e(TAG, "Error Sending OTP");
            }
        }, queryMap, getActivity(), null);
    }

    private void resetView() {
        editTextOTP.setText("");
    }

    /**
     * Dismisses any spinner before showing the alert.
     */
    private void showMessage(String msg) {
        LoadSpinnerDialog.getInstance().dismiss();
        // Show Error Message Dialog
        AlertViewDialog.getInstance().showCenterButton(
                msg,
                "OK", null, null);
    }

    /**
     * With resend hidden (mode F) a fixed retrieve text is shown; otherwise the <xxx> placeholder
     * is replaced by otpDest, a space and the D2FA info, for example mobile phone number followed
     * by that info.
     */
    private void updateMsgDescription() {
        String text = txtResend.getVisibility() != View.VISIBLE ?
                getResources().getString(R.string.D2FA_RETRIEVE_OTP) :
                getResources().getString(R.string.S_D2FA_OTP_DUAL_DES)
                    .replace("<xxx>",
                            String.format("%s %s", otpDest,
                                    SLEnvironment.getInstance().getD2FAInfo()));
        txtRetrieveOTP.setText(text);
    }

    /**
     * Called from the countdown task's thread, so the text change is posted to the UI thread.
     */
    private void updateMsgFromTimer() {
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If waitTime is not 0, display the number of seconds left, else clear the text
                if(waitTime != 0) {
                    String waitTimeText = WatchListItem.getInstance().lookupMessage("OTP_REQ_WAIT").replace("<xxx>", String.valueOf(waitTime));
                    txtWaitMsg.setText(waitTimeText);
                }else {
                    txtWaitMsg.setText("");
                }
            }
        });
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set before the base onCreateView so the view it returns holds the OTP ids looked up
        // below.
        layoutID 	= R.layout.fragment_d2fa_otpview;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        OrientationLock.resetAndLock();

        editTextOTP = view.findViewById(R.id.et_otp);

        textViewMessage = view.findViewById(R.id.textViewMessage_optview);

        txtResend = view.findViewById(R.id.txt_resend);
        txtResend.setPaintFlags(txtResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtRetrieveOTP = view.findViewById(R.id.txt_retrieve_otp);

        txtWaitMsg = view.findViewById(R.id.txt_wait_msg);

        buttonLogout = view.findViewById(R.id.button_otpview_logout);
        buttonSubmit = view.findViewById(R.id.button_otpview_submit);

        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input and input under six characters get separate alerts; only six or more
                // characters are submitted. Example: 12345 brings up the digit-check message.
                if(editTextOTP.getText().toString().length() == 0) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_FILL"),
                            "OK", null, null);
                } else if(editTextOTP.getText().toString().length() < 6) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_CHECK_DIGIT"),
                            "OK", null, null);
                } else {
                    queryForOTPSubmission();
                }
            }
        });

        // Resend starts disabled in every mode; only a timer task after an OTP request enables it.
        disableResendButton();

        txtResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestForOTP();
            }
        });

        // In S or E the first OTP is requested at once; in F resend is hidden and dual tokens are
        // assumed.
        if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("S") || SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("E")) {
                requestForOTP();
                txtResend.setVisibility(View.VISIBLE);
        } else if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("F")) {
            haveDualTokens = true;
            txtResend.setVisibility(View.GONE);
        }

        // Set up after the mode branch because loadSwitchButtonText reads haveDualTokens, which
        // that branch may set.
        buttonSwitchOTP = view.findViewById(R.id.button_switchotp);

        loadSwitchButtonText();

        buttonSwitchOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // F to S: the destination becomes the phone, the label updates and an OTP is
                // requested. S to F: pending timers are cancelled and resend is hidden. In mode E
                // neither branch runs.
                if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("F")) {
                    SLEnvironment.getInstance().setD2FAMode("S");
                    otpDest = "mobile phone number";
                    loadSwitchButtonText();
                    requestForOTP();
                    txtResend.setVisibility(View.VISIBLE);
                } else if (SLEnvironment.getInstance().getD2FAMode().equalsIgnoreCase("S")) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (timeLeft != null) {
                        timeLeft.cancel();
                    }
                    SLEnvironment.getInstance().setD2FAMode("F");
                    loadSwitchButtonText();
                    txtResend.setVisibility(View.GONE);
                }
                updateMsgDescription();
                // The wait message follows the resend link's visibility, so it is hidden in mode
                // F.
                txtWaitMsg.setVisibility(txtResend.getVisibility());
            }
        });

        // Only mode S uses the phone; F and E both show the email address.
        otpDest = "S".equals(
                        SLEnvironment.getInstance().getD2FAMode()) ?
                        "mobile phone number" : "email address";

        updateMsgDescription();

        // Registered with the application context and unregistered with the same context in
        // onDestroy; a session-timeout broadcast goes through onLogout.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(receiveSessionTimeoutNotifReceiver,
                new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.timeout.session"));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focuses the OTP field each time the fragment starts.
        editTextOTP.requestFocus();
    }

    private BroadcastReceiver receiveSessionTimeoutNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogout();
        }
    };

    @Override
    public void onDestroy() {
        // Both timers are cancelled so no task posts view updates after destruction.
        if (timer != null) {
            timer.cancel();
        }
        if (timeLeft != null) {
            timeLeft.cancel();
        }
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveSessionTimeoutNotifReceiver);
        super.onDestroy();
    }
}
