/*
 * Lets the user pick where a one-time code is sent (email or mobile) and then opens the code entry
 * screen. onCreateView hides both choices and calls queryAuthSelection, which asks the server for
 * the channels and shows a radio button only for each channel that has a value. Choosing a button
 * stores its tag in selectedMode. The action button then calls secureTokenStage2, which sends that
 * mode to the server. On success this fragment is hidden and SLSecureTokenOTPVC is added in the
 * same container, with the chosen address and the isMigrate and fromD2FA values passed in a
 * bundle. If the server returns no channel, the same button becomes a logout that returns to
 * Login.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Provide fragment to select type of OTP.
 *
 */

public class SLSecureTokenAuthSelection extends Fragment {

    /**
     * Both radio buttons sit in this group, and its listener records which one is checked.
     */
    private RadioGroup rbGroup;
    private RadioButton rbMobile, rbEmail;
    private Button btnAction;
    /**
     * Filled from the server reply and used only to build the label for the next screen.
     */
    private String mobile, email;
    private static String TAG = "SecureTokenAuthSelection";

    View view;
    private TextView txtFootNote;
    /**
     * Stays null until a successful reply sets it, so the click handler must treat null like
     * false.
     */
    private Boolean isLogout;
    /**
     * Tag of the checked radio button; it is sent as the "token" parameter, and the value "E"
     * picks the email label.
     */
    private String selectedMode;
    /**
     * Defaults to false, and is set in onCreateView only from a string argument.
     */
    private Boolean isMigrate = false;

    /**
     * Asks the server for the delivery channels, then either fills and shows the radio buttons or
     * shows an error.
     */
    private void queryAuthSelection() {
        HttpController.getInstance().sendRequest(Trading.d2faGetChannelUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        try {
                            ServerError err = ServerError.parse(response);
                            // With no parsed ServerError the code starts as "FAIL", so only a body
                            // that carries rc "0" counts as success.
                            String rc = err != null ? err.getErrorCode() : "FAIL";
                            String desc = err != null ? err.getErrorMessage() : null;
                            // The JSON fields rc and msg are read only when ServerError gave no
                            // message; otherwise its code and message win.
                            if (desc == null) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.has("rc")) rc = json.getString("rc");
                                    if (json.has("msg")) desc = json.getString("msg");
                                } catch (JSONException e) {
                                    Log.d(TAG, e.toString());
                                }
                            }
                            // Any other rc leaves both buttons hidden and isLogout null, and the
                            // server message is shown when there is one.
                            if (rc.equals("0")) {
                                JSONObject responseJSON = new JSONObject(response);
                                JSONArray json = responseJSON.getJSONArray("data");
                                // Only the first entry of the "data" array is read; an empty array
                                // throws and ends in the generic failure alert below.
                                JSONObject value = (JSONObject) json.get(0);
                                if (value.has("email") && !value.getString("email").isEmpty()) {
                                    rbEmail.setText(getResources().getString(R.string.secure_token_email) + ": " + value.getString("email"));
                                    rbEmail.setVisibility(View.VISIBLE);
                                    email = value.getString("email");
                                } else {
                                    rbEmail.setVisibility(View.GONE);
                                }
                                if (value.has("mobile") && !value.getString("mobile").isEmpty()) {
                                    // The mobile label gets a leading newline and asterisk and a
                                    // trailing newline, unlike the email label.
                                    rbMobile.setText("\n*" + getResources().getString(R.string.secure_token_mobile) + ": " + value.getString("mobile").concat("\n"));
                                    rbMobile.setVisibility(View.VISIBLE);
                                    mobile = value.getString("mobile");
                                } else {
                                    rbMobile.setVisibility(View.GONE);
                                }
                                // The check reads the label texts, not the visibility flags set
                                // just above.
                                if (rbEmail.getText().toString().isEmpty() && rbMobile.getText().toString().isEmpty()) {
                                    AlertViewDialog.getInstance()
                                            .showCenterButton(WatchListItem.getInstance().lookupMessage("D2FA_NO_OPTION"),
                                                    getResources().getString(R.string.button_ok),
                                                    null, null);
                                    btnAction.setText(getResources().getString(R.string.button_logout));
                                    // From here on a click on btnAction logs out instead of
                                    // sending a code.
                                    isLogout = true;
                                } else {
                                    btnAction.setText(getResources().getString(R.string.button_submit));
                                    isLogout = false;

                                }

                            } else if (desc != null) {
                                AlertViewDialog.getInstance()
                                        .showCenterButton(desc,
                                                getResources().getString(R.string.button_ok),
                                                null, null);
                            }
                        } catch (Exception e) {
                            // Any failure inside the handler, including a missing "data" key, ends
                            // here with the generic failure message.
                            Log.e(TAG, "Exception while verifying OTP - " + e.getMessage());
                            AlertViewDialog.getInstance()
                                    .showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                                            getResources().getString(R.string.button_ok),
                                            null, null);
                        }
                    }
                },
                new ResponseCallback() {
                    // The failure callback does nothing, so both choices stay hidden and isLogout
                    // stays null.
                    @Override
                    protected void run(String response) {

                    }
                }, null, getActivity(), null);
    }

    /**
     * Sends the chosen channel to the server and, on success, moves on to the code entry fragment.
     */
    private void secureTokenStage2() {
        // The server-error, success, JSON-error and failure branches below each dismiss this
        // spinner.
        LoadSpinnerDialog.getInstance().showMessage("Sending OTP.....");
        Map<String, String> params = new HashMap<>();
        // selectedMode is not null here, because the click handler calls this only after a radio
        // button is checked.
        params.put("token", selectedMode);
        HttpController.getInstance().sendRequest(Trading.sendOtpUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        try {
                            System.out.println(response);
                            // A server error raises an alert and keeps this screen. Otherwise the
                            // OTP screen opens if the body parses as JSON.
                            ServerError err = ServerError.parseAndShow(response, false);
                            if (err != null) {
                                LoadSpinnerDialog.getInstance().dismiss();
                                AlertViewDialog.getInstance().showCenterButton(err.getErrorMessage(),
                                        "OK", null, null);
                                return;
                            }
                            JSONObject responseJSON = new JSONObject(response);
                            Fragment securityTokenFragment = new SLSecureTokenOTPVC();
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", "E".equals(selectedMode) ? getResources().getString(R.string.secure_token_email) + " (" + email + ")" : getResources().getString(R.string.secure_token_mobile) + " (" + mobile + ")");
                            bundle.putInt("waitTime", SLEnvironment.getInstance().getD2FAOTPWaitTime());
                            // Passed as the text "true" or "false", matching the string form read
                            // back from arguments in onCreateView.
                            bundle.putString("isMigrate", String.valueOf(isMigrate));
                            bundle.putString("token", selectedMode);
                            // fromD2FA is copied only when this fragment received it, so the next
                            // screen can tell how the flow started.
                            if (getArguments() != null && getArguments().containsKey("fromD2FA")) {
                                bundle.putBoolean("fromD2FA", getArguments().getBoolean("fromD2FA"));
                            }
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            securityTokenFragment.setArguments(bundle);
                            // Hide plus add keeps this fragment in the manager under the new one,
                            // instead of replacing it.
                            ft.hide(SLSecureTokenAuthSelection.this);
                            ft.add(R.id.securetoken_frameLayout, securityTokenFragment);
                            ft.commit();
                            LoadSpinnerDialog.getInstance().dismiss();
                        } catch (JSONException e) {
                            LoadSpinnerDialog.getInstance().dismiss();
                            Log.e(TAG, "Exception while parsing SendOTP - " + e.getMessage());
                        }
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();
                        Log.e(TAG, "Error Sending OTP");
                        AlertViewDialog.getInstance()
                                .showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_REG_FAILED_UNKNOWN"),
                                        getResources().getString(R.string.button_ok),
                                        null, null);
                    }
                }, params, getActivity(), null);
    }

    /**
     * Inflates the layout, starts the channel query, and wires the two listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflate.inflate(R.layout.fragment_securetoken_auth_selection, container, false);
        btnAction = view.findViewById(R.id.btn_action);
        rbGroup = view.findViewById(R.id.rb_group);
        rbMobile = view.findViewById(R.id.rb_mobile);
        rbEmail = view.findViewById(R.id.rb_email);
        txtFootNote = view.findViewById(R.id.txt_footnote);
        txtFootNote.setMovementMethod(LinkMovementMethod.getInstance());
        // The choices stay hidden until queryAuthSelection shows the ones the server returned.
        rbMobile.setVisibility(View.GONE);
        rbEmail.setVisibility(View.GONE);
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/PTSans-Regular.ttf");
        rbMobile.setTypeface(typeface);
        rbEmail.setTypeface(typeface);
        // The query only starts here; its reply arrives later through the callback, after the
        // listeners below are set.
        queryAuthSelection();
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLogout stays unset until the auth selection query has answered
                if (!Boolean.TRUE.equals(isLogout)) {
                    // With no choice made, the user is asked to select one and nothing is sent.
                    if (!rbEmail.isChecked() && !rbMobile.isChecked()) {
                        AlertViewDialog.getInstance()
                                .showCenterButton(LanguageManager.getInstance().translate("D2FA_SELECT_OPTION"),
                                        getResources().getString(R.string.button_ok),
                                        null, null);
                    } else {
                        secureTokenStage2();
                    }
                } else {
                    Intent logoutIntent = new Intent(getContext(), Login.class);
                    // CLEAR_TOP ends the activities above an existing Login task entry on the way
                    // back.
                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(logoutIntent);
                }

            }
        });
        rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's tag, not its id, becomes the mode string.
                RadioButton btn = view.findViewById(checkedId);
                selectedMode = btn.getTag().toString();
            }
        });
        if (getArguments() != null && getArguments().containsKey("isMigrate")) {
            // Any value other than "true", in any letter case, leaves isMigrate false.
            isMigrate = "true".equalsIgnoreCase(getArguments().getString("isMigrate"));
        }
        return view;
    }
}
