/*
 * Signs the user in with ID and password, then routes them into secure-token registration. A click
 * runs doLogin, which fetches pre-login settings, builds the password payload from that reply and
 * sends the login request. getLoginData parses the reply on a background thread and branches on
 * its result code. A successful login leads to an OTP screen that reports back through a local
 * broadcast, to a channel selection screen, or to a token check that may ask to replace an
 * existing token before an OTP is requested. Expiry codes open a change-password screen, and dead
 * ends return to the Login activity.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.SLChangePasswordViewController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserSettings;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.security.CryptoUtils;
import app.core.WatchListItem;
import app.core.SecureStore;
import app.core.Trading;
import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * The views, the key store and isMigrate are only set in onCreateView, so every other method
 * assumes the view has already been created.
 */
public class SLSecureTokenLoginVC extends Fragment {

    private ToggleButton buttonCheck;
    private EditText textFieldUsername;
    private EditText textFieldPassword;
    private Button buttonLogin;
    private SLChangePasswordViewController changePasswordController;
    /**
     * Supplies the locally stored UUID that queryForSecureTokenData compares with the token ID the
     * server reports.
     */
    private SecureStore keyStoreHandler;
    /**
     * Turns TRUE only when the user agrees to replace a differing registered token;
     * secureTokenStage2 passes it on as the text "true" or "false".
     */
    private Boolean isMigrate;
    View view;
    private static String TAG = "SecureTokenLogin";
    /**
     * Both OTP broadcast receivers set this to true just before they feed the returned login reply
     * back into getLoginData. Nothing in this class sets it back to false. Later passes therefore
     * skip the channel branch on result 0 and go straight to the token check on result 414.
     */
    private boolean isFromOTPScreen = false;
    /**
     * Records whether the login reply returned by the OTP screen is the same text that was handed
     * to it.
     */
    private boolean isNoToken = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click listener is attached before the text fields are looked up; it only reads them
        // when clicked, and by then onCreateView has returned and every field is set.
        view = inflater.inflate(R.layout.fragment_securetoken_login, container, false);
        buttonLogin = (Button) view.findViewById(R.id.securetoken_button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textFieldPassword.hasFocus()) {
                    textFieldPassword.clearFocus();
                } else if (textFieldUsername.hasFocus()) {
                    textFieldUsername.clearFocus();
                }
                // Disabling the button blocks a second login while one is in flight. Every early
                // return, every request failure and the start of getLoginData call enableLogin to
                // turn it back on.
                buttonLogin.setEnabled(false);
                doLogin();
            }
        });
        textFieldUsername = (EditText) view.findViewById(R.id.securetoken_textFieldUsername);
        textFieldPassword = (EditText) view.findViewById(R.id.securetoken_textFieldPassword);
        buttonCheck = (ToggleButton) view.findViewById(R.id.securetoken_button_check_mark);
        // Reset each time the view is created, so a migration choice from an earlier view does not
        // carry over.
        isMigrate = false;
        keyStoreHandler = new SecureStore(SLSecureTokenLoginVC.this.getContext());
        return view;
    }

    private void enableLogin() {
        enableLogin(true);
    }

    /**
     * The spinner is dismissed only when asked to and only if it is currently showing. The button
     * is always re-enabled either way.
     */
    private void enableLogin(boolean hideSpinner) {
        if (hideSpinner && LoadSpinnerDialog.getInstance().isShowing()) {
            LoadSpinnerDialog.getInstance().dismiss();
        }
        buttonLogin.setEnabled(true);
    }

    /**
     * Sends the user back to the Login activity. FLAG_ACTIVITY_CLEAR_TOP means that if a Login
     * activity already sits in the task, the activities above it are finished rather than a second
     * Login being stacked on top.
     */
    private void cancelRegistration() {
        Intent intent = new Intent(SLSecureTokenLoginVC.this.getContext(), Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The network and empty-field checks run before the spinner is shown, so each early return
     * only needs to re-enable the button.
     */
    private void doLogin() {
        if (!Utility.isNetworkAvailable()) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E_NO_NETWORK"), getResources().getText(R.string.button_ok).toString(), null, null);
            enableLogin();
            return;
        }

        // The lengths are not trimmed here. A username of only spaces passes this check, but
        // queryForLoginStatusWithE2EParam sends it trimmed to an empty ID.
        if (textFieldPassword.length() == 0 || textFieldUsername.length() == 0) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EMPTY_USERID_PASSWORD"), getResources().getText(R.string.button_ok).toString(), null, null);
            enableLogin();
            return;
        }

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));

        // A fresh UserSettings is installed before any request, so values from an earlier attempt
        // cannot leak into this attempt's parse or its isLoggedIn checks.
        SLEnvironment.getInstance().setUserSettings(new UserSettings());
        // This one map is sent with the pre-login request, then filled with the password fields
        // and handed on to queryForLoginStatusWithE2EParam. The login request therefore also
        // carries tid set to "N".
        final HashMap<String, String> paramsWithE2E = new HashMap<>();
        paramsWithE2E.put("tid", "N");
        HttpController.getInstance().sendRequest(Trading.preLoginInfoUrl, new ResponseCallback() {
            @Override
            protected void run(String data) { // pre-login
                try {
                    // A server error in the pre-login reply only re-enables the button; no alert
                    // is shown on this path.
                    ServerError error = ServerError.parse(data);
                    if (error != null) {
                        enableLogin();
                        return;
                    }
                    JSONObject js = new JSONObject(data);
                    Integer minUsrPwd = 0, maxUsrPwd = 0;
                    int tokenExpiryTime = 0;
                    String salt = null;
                    String encPwd = null;
                    // A missing key here throws JSONException, which the outer catch turns into
                    // the LOGIN_FAILED_UNKNOWN alert. A NumberFormatException instead stops the
                    // rest of this block. For example, if pwd_max_size is "abc", maxUsrPwd stays 0
                    // and the salt, its companion value, the wait time and both keys are never
                    // read, so decryptAes receives null values.
                    try {
                        minUsrPwd = Integer.parseInt(js.getString("pwd_min_size"));
                        maxUsrPwd = Integer.parseInt(js.getString("pwd_max_size"));
                        salt = js.getString("d2FAOTPSalt");
                        encPwd = js.getString("d2FAOTPSaltPwd");
                        tokenExpiryTime = Integer.parseInt(js.getString("d2FAOTPWaitTime"));
                        // "pK" here and "PK" in the check further down are different keys, because
                        // org.json keys are case-sensitive.
                        if (js.has("pK") && !js.isNull("pK")) {
                            SLEnvironment.getInstance().setPublicKey(js.getString("pK"));
                        }
                        if (js.has("dE2EPK") && !js.isNull("dE2EPK")) {
                            SLEnvironment.getInstance().setdE2ePublicKey(js.getString("dE2EPK"));
                        }
                    } catch (NumberFormatException e) {
                        // The parse failure is logged only while Trading.isFeatureDisabled is
                        // true; otherwise it is dropped silently.
                        if (Trading.isFeatureDisabled) {
                            Log.e(TAG, "Exception while getting min/max password length - " + e.getMessage());
                        }
                    }
                    // These are stored even after a parse failure, in which case the minimum,
                    // maximum and wait time are all 0.
                    SLEnvironment.getInstance().setMinUserPwd(minUsrPwd);
                    SLEnvironment.getInstance().setMaxUserPwd(maxUsrPwd);
                    // The result of CryptoUtils.decryptAes over the salt and its companion value
                    // is what SLEnvironment keeps as the token salt.
                    String decTokenSalt = CryptoUtils.decryptAes(salt, encPwd);
                    SLEnvironment.getInstance().setTokenSalt(decTokenSalt);
                    SLEnvironment.getInstance().setD2FAOTPWaitTime(tokenExpiryTime);

                    boolean success;
                    HashMap<String, String> paramsMap = new HashMap<>();
                    // The plain payload is always added first. When the E2EE branch below runs,
                    // its entries are merged over these, so any key that both builders return
                    // takes the E2EE value.
                    paramsMap.putAll(E2EPayloads.buildPlainPayload(textFieldPassword.getText().toString(), "password", js));

                    // A field counts as present only if the key exists and its value is not JSON
                    // null. Any one of these five fields is enough to pick the E2EE builder.
                    if (
                        (js.has("CD") && !js.isNull("CD")) ||
                        (js.has("PK") && !js.isNull("PK")) ||
                        (js.has("RN") && !js.isNull("RN")) ||
                        (js.has("HA") && !js.isNull("HA")) ||
                        (js.has("SID") && !js.isNull("SID"))) {
                        paramsMap.putAll(E2eeRequestBuilder.buildLoginParams(textFieldPassword.getText().toString(), "password", js));
                    } else if (
                        (js.has("dE2EPP") && !js.isNull("dE2EPP")) || (js.has("dE2EPK") && !js.isNull("dE2EPK"))) {
                        // This branch runs only when none of the five fields above is present but
                        // a dE2E field is. The password entry is blanked, and the other
                        // plain-payload entries stay.
                        paramsMap.put("password", "");
                    }

                    // The password fields are merged into the outer map, which still holds tid
                    // from the pre-login request.
                    paramsWithE2E.putAll(paramsMap);

                    success = paramsMap != null;

                    if (!success) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
                        enableLogin();
                        return;
                    }
                    // Second request of the chain; its reply ends up in getLoginData.
                    queryForLoginStatusWithE2EParam(paramsWithE2E);
                } catch (JSONException e) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"), getResources().getString(R.string.button_ok), null, null);
                    enableLogin();
                    if (Trading.isFeatureDisabled) {
                        Log.e(TAG, "Exception while parsing pre-login info - " + e.getMessage());
                    }
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                // hides the spinner and re-enables the login button
                enableLogin();
            }
        }, paramsWithE2E, WatchListItem.getInstance().getActivity(), null);
    }

    /**
     * Convenience overload that lets getLoginData hide the spinner.
     */
    private void getLoginData(String tempData) {
        getLoginData(tempData, true);
    }

    /**
     * enableLogin runs first, so the button is usable again before any dialog or navigation,
     * whatever the outcome.
     */
    private void getLoginData(final String data, final boolean dismissMLoadSpinner) {
        enableLogin(dismissMLoadSpinner);
        // parseAndShow is called with false, and this method then shows the error message in its
        // own alert and stops before any parsing.
        ServerError error = ServerError.parseAndShow(data, false);
        if (error != null) {
            AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), getResources().getString(R.string.button_ok), null, null);
            return;
        }
        // Login.parseLoginData runs off the main thread. onPostExecute runs on the main thread,
        // where the dialogs and fragment transactions below are issued. The integer it returns
        // selects the branch: 0 means success, and any other value is handled as an error code.
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... param) {
                return Login.parseLoginData(param[0]);
            }

            @Override
            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result == 0) {
                    // The isLoggedIn check comes first in both halves. It therefore takes
                    // precedence over success and over every error code, and its OK button always
                    // leads back to the Login activity.
                    if (SLEnvironment.getInstance().getUserSettings().isLoggedIn()) {
                        AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.E_TOUCHID_NEW_CLIENT), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                cancelRegistration();
                            }
                        }, null);
                    }
                    // Once the OTP screen has reported back, its receiver goes on to the channel
                    // selection, so the login reply it returns is only parsed here.
                    else if (!isFromOTPScreen)
                    {
                        // With D2FA disabled, the alert's OK returns to Login, and the return
                        // keeps the routing below from running.
                        if (!SLEnvironment.getInstance().isD2FAEnabled()) {
                            AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.SECURE_TOKEN_DISABLED), getResources().getString(R.string.button_ok), new Runnable() {
                                @Override
                                public void run() {
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                    cancelRegistration();
                                }
                            }, null);
                            return;
                        }

                        // The linked-OTP path needs OTP enabled and otpLinked equal to "Y"
                        // ignoring case. So "y" also passes, while null, "" or "N" fall through to
                        // the region check.
                        if (SLEnvironment.getInstance().isOTPEnabled() && SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().length() > 0 && SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("Y")) {
                            // One-shot receiver for the OTP screen's reply. The extras hold an
                            // ArrayList under "data". Index 0 is a Boolean success flag. On
                            // success, index 1 is the login reply text; on failure, index 1, if
                            // present, is a ServerError.
                            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    isFromOTPScreen = true;
                                    //Getting data from OTP fragment
                                    Boolean success = (Boolean) ((ArrayList) (intent.getExtras().get("data"))).get(0);
                                    // The receiver unregisters itself on the first broadcast, so a
                                    // repeated broadcast cannot run this handling twice.
                                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                                    if (success) {
                                        String loginData = ((ArrayList) (intent.getExtras().get("data"))).get(1).toString();
                                        isNoToken = loginData.equals(data);
                                        // Because isFromOTPScreen is already true, this nested
                                        // pass does not open another OTP or selection screen on
                                        // result 0. The receiver adds the selection screen itself
                                        // right after.
                                        getLoginData(loginData);
                                        // this is to be done after OTP Confirmation
                                        Fragment mFragment = new SLSecureTokenAuthSelection();
                                        Bundle mBundle = new Bundle();
                                        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                        mFragment.setArguments(mBundle);
                                        mFragmentTransaction.hide(SLSecureTokenLoginVC.this);
                                        mFragmentTransaction.add(R.id.securetoken_frameLayout, mFragment);
                                        mFragmentTransaction.commit();
                                        return;
                                    } else {
                                        // The ServerError is only read when the list has a second
                                        // element.
                                        if (((ArrayList) (intent.getExtras().get("data"))).size() > 1) {
                                            ServerError error = (ServerError) ((ArrayList) (intent.getExtras().get("data"))).get(1);
                                            if (error != null) {
                                                // The message falls back to the translated error
                                                // code when the server message is null or empty. The
                                                // alert's callback returns to Login, and so does the
                                                // call just after it.
                                                AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage() != null && error.getErrorMessage().length() != 0 ? error.getErrorMessage() : LanguageManager.getInstance().translate(error.getErrorCode()), "OK", new ResponseCallback() {
                                                    @Override
                                                    protected void run(String data) {
                                                        cancelRegistration();
                                                    }
                                                }, null);
                                            }
                                        }
                                        // Runs whether or not an alert was shown, so a failed OTP
                                        // always ends at the Login activity.
                                        cancelRegistration();
                                    }
                                }
                            };
                            // Registered before the OTP fragment is committed, so the fragment's
                            // reply cannot arrive while nothing is listening.
                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
                            Fragment mFragment = new SLOTPViewController();
                            Bundle mBundle = new Bundle();
                            // The raw login reply is passed along; the receiver compares what
                            // comes back against it to set isNoToken.
                            mBundle.putString("dataForDeviceNotLinked", data);
                            mBundle.putBoolean("isFromSecureTokenLogin", true);
                            mFragment.setArguments(mBundle);
                            FragmentManager mFragmentManager = SLSecureTokenLoginVC.this.getActivity().getSupportFragmentManager();
                            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                            // The spinner is dismissed, and the OTP fragment is added to the outer
                            // container without hiding this fragment. The selection and token-OTP
                            // screens instead hide this fragment and go into the inner frame
                            // layout.
                            LoadSpinnerDialog.getInstance().dismiss();
                            mFragmentTransaction.add(R.id.securetokencontainer_layoutmain, mFragment);
                            mFragmentTransaction.commit();
                        } else if (!SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {
                            Fragment mFragment = new SLSecureTokenAuthSelection();
                            Bundle mBundle = new Bundle();
                            FragmentManager mFragmentManager = SLSecureTokenLoginVC.this.getActivity().getSupportFragmentManager();
                            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragment.setArguments(mBundle);
                            mFragmentTransaction.hide(SLSecureTokenLoginVC.this);
                            mFragmentTransaction.add(R.id.securetoken_frameLayout, mFragment);
                            mFragmentTransaction.commit();
                        } else {
                            queryForSecureTokenData();
                        }
                    }
                } else {
                    if (SLEnvironment.getInstance().getUserSettings().isLoggedIn()) {
                        AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.E_TOUCHID_NEW_CLIENT), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                cancelRegistration();
                            }
                        }, null);
                    } else if (result == 404 || result == 999) {
                        // Results 404 and 999 share one prompt whose OK opens the change-password
                        // screen.
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PWD_EXPIRED_PROMPT"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                                changeLoginPassword();
                            }
                        }, null);
                    } else if (result == 414) {
                        // After the OTP screen has reported back, a 414 skips the expiry prompt
                        // and goes directly to the token check.
                        if (isFromOTPScreen) {
                            queryForSecureTokenData();
                            return;
                        }
                        // Worked example: a trading day of "1" gives "1 day", "0" also gives "0
                        // day" because t <= 1, and "5" gives "5 days". The text replaces <xxx> in
                        // the prompt. When the trading day is null, the placeholder is replaced by
                        // an empty string.
                        String tradingDays = "";
                        if (SLEnvironment.getInstance().getUserSettings().getTradingDay() != null) {
                            int t = Integer.parseInt(SLEnvironment.getInstance().getUserSettings().getTradingDay());
                            if (t <= 1) {
                                tradingDays = String.format("%s day", SLEnvironment.getInstance().getUserSettings().getTradingDay());
                            } else {
                                tradingDays = String.format("%s days", SLEnvironment.getInstance().getUserSettings().getTradingDay());
                            }
                        }
                        // "No" carries on with the same login reply through login(data); "Yes"
                        // opens the change-password screen instead.
                        AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("PWD_EXPIRY_PROMPT_BIOMETRIC").replace("<xxx>", tradingDays),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
                            new Runnable() {
                                @Override
                                public void run() {
                                    login(data);
                                }
                            }, null,
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    changeLoginPassword();
                                }
                            }, null);
                    } else if (result == -1) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"), getResources().getString(R.string.button_ok), null, null);
                    } else if (result == 555) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WRONG_APP"), getResources().getString(R.string.button_ok), null, null);
                    } else if (result == 408) {
                        // The code's own text "408" is used as the translation key. The OK action
                        // is empty and is run through the main handler.
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(result.toString()), getResources().getString(R.string.button_ok), new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, WatchListItem.getMainHandler());
                    } else {
                        // Any other code uses its decimal text as the translation key. For
                        // example, result 401 looks up "401".
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(Integer.toString(result)), getResources().getString(R.string.button_ok), null, null);
                    }
                }
            }
        }.execute(data);
    }

    /**
     * Adds the common login parameters and the trimmed username as "id" to the map built in
     * doLogin, then sends the login request. A reply goes to getLoginData, and a failure only
     * re-enables the button.
     */
    private void queryForLoginStatusWithE2EParam(HashMap<String, String> paramsMap) {
        paramsMap.putAll(Login.prepareCommonLoginParams());
        paramsMap.put("id", textFieldUsername.getText().toString().trim());
        HttpController.getInstance().sendRequest(Trading.mobileLoginUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                getLoginData(data);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                enableLogin();
                return;
            }
        }, paramsMap, getActivity(), null);
    }

    /**
     * Asks the server which token is registered against the trimmed username, then either asks
     * about replacing it or moves on to requesting an OTP.
     */
    private void queryForSecureTokenData() {
        final HashMap<String, String> tokenIdval = new HashMap<String, String>();
        tokenIdval.put("userid", textFieldUsername.getText().toString().trim());

        HttpController.getInstance().sendRequest(Trading.d2faCheckTokenUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                // A server error ends this step with no alert and no navigation, leaving the user
                // on the current screen.
                ServerError error = ServerError.parse(data);
                if (error != null) {
                    return;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Only the first element of the "data" array is examined. An empty array
                    // throws JSONException, which is only printed.
                    JSONObject dataObject = jsonArray.getJSONObject(0);
                    String currentTokenId = null;
                    // Without a tokenid there is nothing to conflict with, so the flow goes
                    // straight to secureTokenStage2.
                    if (dataObject.has("tokenid")) {
                        currentTokenId = dataObject.getString("tokenid");
                    } else {
                        Log.e(TAG, "No Current TokenId");
                    }
                    // a different registered token means this device would replace it
                    if (currentTokenId != null && !currentTokenId.equals(keyStoreHandler.loadUuid())) {
                        // "No" returns to Login. "Yes" records the migration in isMigrate before
                        // continuing, so the OTP screen receives "true".
                        AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("SECURE_TOKEN_REG_DUP"),
                            getResources().getString(R.string.button_no),
                            new Runnable() {
                                @Override
                                public void run() {
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                    cancelRegistration();
                                }
                            }, null,
                            getResources().getString(R.string.button_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    isMigrate = Boolean.TRUE;
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                    secureTokenStage2();
                                }
                            }, null);

                    } else {
                        secureTokenStage2();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("DEFAULTUnknown"), getResources().getString(R.string.button_ok), null, null);
            }
        }, tokenIdval, getActivity(), null);
    }

    /**
     * Requests an OTP with isDigToken set to "N", then opens SLSecureTokenOTPVC with a destination
     * label, the server's wait time and the migration flag, hiding this fragment.
     */
    private void secureTokenStage2() {
        Map<String, String> v = new HashMap<>();
        v.put("isDigToken", "N");
        HttpController.getInstance().sendRequest(Trading.sendOtpUrl, new ResponseCallback() {
           @Override
            protected void run(String data) {
               try {
                   // A server error shows its message and keeps the user on this screen.
                   ServerError error = ServerError.parseAndShow(data, false);
                   if (error != null) {
                       AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), "OK", null, null);
                       return;
                   }
                   JSONObject jsonObject = new JSONObject(data);
                   Fragment mFragment = new SLSecureTokenOTPVC();
                   Bundle mBundle = new Bundle();
                   String d2FAIHash = "";
                   // "E".equals is null-safe. Mode "E" yields the email label, and any other mode,
                   // including null, yields the mobile label. The D2FA info is appended in
                   // parentheses, giving label + " (" + info + ")".
                   if ("E".equals(SLEnvironment.getInstance().getD2FAMode())) {
                       d2FAIHash = getResources().getString(R.string.secure_token_email) + " (" + SLEnvironment.getInstance().getD2FAInfo() + ")";
                   } else {
                       d2FAIHash = getResources().getString(R.string.secure_token_mobile) + " (" + SLEnvironment.getInstance().getD2FAInfo() + ")";
                   }
                   mBundle.putString("msg", d2FAIHash);
                   // The reply must carry waitTime. If it is missing, JSONException leads to the
                   // OTP_RECEIVE_ERROR alert and no navigation.
                   mBundle.putString("waitTime", jsonObject.getString("waitTime"));
                   // String.valueOf on the Boolean produces "true" or "false" as text.
                   mBundle.putString("isMigrate", String.valueOf(isMigrate));
                   FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                   FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                   mFragment.setArguments(mBundle);
                   mFragmentTransaction.hide(SLSecureTokenLoginVC.this);
                   mFragmentTransaction.add(R.id.securetoken_frameLayout, mFragment);
                   mFragmentTransaction.commit();
               } catch (JSONException e) {
                   Log.e(TAG,"Exception while passing SendOTP - " + e.getMessage());
                   AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_RECEIVE_ERROR"), getResources().getString(R.string.button_ok),null,null);
               }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                // Failure to send the OTP returns the user to the Login activity.
                Log.e(TAG,"Error Sending OTP");
                cancelRegistration();
            }
        }, v, getActivity(), null);

    }
    /**
     * Opens the change-password screen over the login form and waits for the broadcast that says
     * it has finished.
     */
    private void changeLoginPassword() {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }
        // One-shot receiver. On the broadcast it posts its UI work to the main handler, which
        // removes the change-password fragment if one was created and clears the password field so
        // the new password must be typed. It then unregisters itself.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (changePasswordController != null) {
                            changePasswordController.removeFromFragment();
                        }
                        textFieldPassword.getText().clear();
                    }
                });
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);

            }
        };
        // The button is re-enabled so the form is usable once the change-password screen goes
        // away.
        enableLogin();
        // Registered before the fragment is added, so a completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.gartador.stocktrader.changepassword"));
        // Kept in a field so the receiver above can remove this exact fragment.
        changePasswordController = new SLChangePasswordViewController();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("loginChangePassword", true);
        changePasswordController.setArguments(mBundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.securetokencontainer_layoutmain, changePasswordController).commit();
    }

    /**
     * Continues with an already parsed successful login reply when the user declines to change an
     * expiring password. It closes the open alert, then makes the same OTP, selection or
     * token-check choice as the success branch of getLoginData, but skips the D2FA-enabled check.
     */
    private void login(final String data) {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }
        // Same linked-OTP test as in getLoginData: OTP enabled and otpLinked equal to "Y" ignoring
        // case.
        if (SLEnvironment.getInstance().isOTPEnabled() && SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().length() > 0 && SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("Y")) {
            // Same one-shot receiver as in getLoginData, except that isNoToken is compared against
            // the reply passed to this method.
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    isFromOTPScreen = true;
                    //Getting data from OTP fragment
                    Boolean success = (Boolean) ((ArrayList) (intent.getExtras().get("data"))).get(0);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                    if (success) {
                        String loginData = ((ArrayList) (intent.getExtras().get("data"))).get(1).toString();
                        isNoToken = loginData.equals(data);
                        // isFromOTPScreen is already true here, so this getLoginData pass skips
                        // the channel branch on result 0 and goes straight to the token check on
                        // result 414.
                        getLoginData(loginData);
                        // this is to be done after OTP Confirmation
                        Fragment mFragment = new SLSecureTokenAuthSelection();
                        Bundle mBundle = new Bundle();
                        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        mFragment.setArguments(mBundle);
                        mFragmentTransaction.hide(SLSecureTokenLoginVC.this);
                        mFragmentTransaction.add(R.id.securetoken_frameLayout, mFragment);
                        mFragmentTransaction.commit();
                        return;
                    } else {
                        if (((ArrayList) (intent.getExtras().get("data"))).size() > 1) {
                            ServerError error = (ServerError) ((ArrayList) (intent.getExtras().get("data"))).get(1);
                            if (error != null) {
                                AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage() != null && error.getErrorMessage().length() != 0 ? error.getErrorMessage() : LanguageManager.getInstance().translate(error.getErrorCode()), "OK", new ResponseCallback() {
                                    @Override
                                    protected void run(String data) {
                                        cancelRegistration();
                                    }
                                }, null);
                            }
                        }
                        // Runs whether or not an alert was shown, so a failed OTP always ends at
                        // the Login activity.
                        cancelRegistration();
                    }
                }
            };
            // Registered before the OTP fragment is committed, so its reply is always caught.
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
            Fragment mFragment = new SLOTPViewController();
            Bundle mBundle = new Bundle();
            mBundle.putString("dataForDeviceNotLinked", data);
            mBundle.putBoolean("isFromSecureTokenLogin", true);
            mFragment.setArguments(mBundle);
            FragmentManager mFragmentManager = SLSecureTokenLoginVC.this.getActivity().getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            // The spinner is closed, and the OTP fragment is layered into the outer container
            // while this fragment stays visible.
            LoadSpinnerDialog.getInstance().dismiss();
            mFragmentTransaction.add(R.id.securetokencontainer_layoutmain, mFragment);
            mFragmentTransaction.commit();
        } else if (!SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {
            // A region code other than "Y" goes to channel selection, which hides this fragment
            // inside the inner frame layout.
            Fragment mFragment = new SLSecureTokenAuthSelection();
            Bundle mBundle = new Bundle();
            FragmentManager mFragmentManager = SLSecureTokenLoginVC.this.getActivity().getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragment.setArguments(mBundle);
            mFragmentTransaction.hide(SLSecureTokenLoginVC.this);
            mFragmentTransaction.add(R.id.securetoken_frameLayout, mFragment);
            mFragmentTransaction.commit();
        } else {
            // A region code of "Y" checks the registered token on the server before any OTP is
            // requested.
            queryForSecureTokenData();

        }
    }

}
