/*
 * Shows the post-login OTP screen in one of three layouts picked from the environment's OTP-link
 * flag. It then either hands control back to the login flow by local broadcast or sends the user
 * on to secure token registration. onCreateView binds the widgets, wires the buttons and reads the
 * fragment arguments, and onStart calls resetView so the layout follows the current flag each time
 * the screen starts. Submit posts the trimmed OTP, plus encrypted touch-ID token parameters when a
 * public key is set, to the two-factor URL. The reply's errCode and the user's region code then
 * decide between broadcasting the result, offering secure token activation and forcing
 * registration. Resend posts mode S to the same URL to ask for an SMS code.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;
import app.secure.TouchIdManager;
import app.secure.TouchIdManagerProvider;
import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

/**
 * Screen for entering a two-factor OTP after login. It reports its outcome by local broadcast
 * "com.gartador.stocktrader.otplogin" with an ArrayList extra "data". Element 0 is a Boolean
 * (TRUE to proceed with login, FALSE to abandon it), element 1 is the login payload string, and an
 * optional element 2, "tokenReg", asks for token registration.
 */
public class SLOTPViewController extends BaseFragment
{


    /**
     * layoutID is set before super.onCreateView is called, and the view that call returns is
     * searched for every widget below. Listeners are attached before the arguments are read, but
     * no click can arrive until the view is returned, so the argument fields are set by the time
     * any handler runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layoutID = R.layout.fragment_otpview;

        View myInflatedView = super.onCreateView(inflater,container,savedInstanceState);

        textFieldOTP = (EditText) myInflatedView.findViewById(R.id.otpview_otptextfield);
        textViewMessage = (TextView) myInflatedView.findViewById(R.id.textViewMessage_optview);
        buttonLogout = (Button) myInflatedView.findViewById(R.id.button_otpview_logout);
        buttonSubmit = (Button) myInflatedView.findViewById(R.id.button_otpview_submit);
        buttonContinue = (Button) myInflatedView.findViewById(R.id.button_otpview_continue);
        buttonResend = (Button) myInflatedView.findViewById(R.id.button_otpview_resend);
        buttonRegister = (Button) myInflatedView.findViewById(R.id.button_otpview_register);

        otpview_enabled = (LinearLayout) myInflatedView.findViewById(R.id.otpview_enabled);
        otpview_disabled = (LinearLayout) myInflatedView.findViewById(R.id.otpview_disabled);
        otpview_qr = (ImageView) myInflatedView.findViewById(R.id.otpview_qr);

        txt_terms_of_use = (TextView) myInflatedView.findViewById(R.id.txt_terms_of_use);
        txt_token_app = (TextView) myInflatedView.findViewById(R.id.txt_token_app);
        txt_learn_more = (TextView) myInflatedView.findViewById(R.id.txt_learn_more);
        txt_retrieve_otp_token_app = (TextView) myInflatedView.findViewById(R.id.txt_retrieve_otp_token);
        txt_retrieve_otp_learn_more = (TextView) myInflatedView.findViewById(R.id.txt_retrieve_otp_learnmore);

        // Logout removes the screen and broadcasts a one-element list holding only FALSE, with no
        // payload string, so a listener reading element 1 must check the size first.
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeFromFragment();
                Intent intent = new Intent("com.gartador.stocktrader.otplogin");
                ArrayList<Object> data = new ArrayList<>();
                data.add(Boolean.FALSE);
                intent.putExtra("data", data);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input is trimmed before both checks. An empty field shows OTP_FILL, and fewer
                // than 6 characters shows OTP_CHECK_DIGIT: for example " 12345 " trims to 5
                // characters and is rejected. Longer input, or input with non-digits, is not
                // checked here and goes to the server as it is.
                if(textFieldOTP.getText().toString().trim().length() == 0)
                {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_FILL"), "OK", null, null);
                    return;
                }
                else if(textFieldOTP.getText().toString().trim().length() < 6)
                {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("OTP_CHECK_DIGIT"), "OK", null, null);
                    return;
                }

                queryForOTPSubmission();
            }
        });

        // Continue proceeds with login using the dataForDeviceNotLinked argument as the payload,
        // not a server reply. It is null when there were no arguments, and an empty string when
        // there was a bundle without that key.
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeFromFragment();
                Intent intent = new Intent("com.gartador.stocktrader.otplogin");
                ArrayList<Object> data = new ArrayList<>();
                data.add(Boolean.TRUE);
                data.add(dataForDeviceNotLinked);
                intent.putExtra("data", data);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);


            }
        });

        buttonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryForNewOTP();
            }
        });

        // Register sends the same TRUE-plus-payload broadcast as Continue, with "tokenReg" added
        // as a third element.
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeFromFragment();
                Intent intent = new Intent("com.gartador.stocktrader.otplogin");
                ArrayList<Object> data = new ArrayList<>();
                data.add(Boolean.TRUE);
                data.add(dataForDeviceNotLinked);
                data.add("tokenReg");
                intent.putExtra("data", data);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        // Fires an ACTION_VIEW intent with a market: URI. Every branch of resetView hides this
        // image, so it is clickable only when the OTP-link flag matches none of those branches and
        // the layout file shows it.
        otpview_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hk.com.ayers.token.prod"));
                startActivity(intent);
            }
        });

        // Without a bundle the payload and both flags stay null. getString falls back to "" only
        // when a bundle exists but lacks the key.
        Bundle bundle = getArguments();
        if(bundle != null) {
            dataForDeviceNotLinked =  bundle.getString("dataForDeviceNotLinked", "");
            isFromSecureTokenLogin = bundle.getBoolean("isFromSecureTokenLogin", false);
            isFromTouchIDReg = bundle.getBoolean("isFromTouchIDReg", false);

        }


        return myInflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * resetView runs on every start, not only after creation, so a change to the OTP-link flag
     * since the last visit is shown. It relies on the widgets that onCreateView bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        resetView();

        textFieldOTP.requestFocus();
    }

    /**
     * Success path shared by the N0 branch and the Later button. A visible alert is dismissed
     * first, because the Later path arrives here from inside an alert that is still showing. The
     * fragment is then removed and TRUE is broadcast with the given payload, which here is the raw
     * server reply.
     */
    private void beginLogin(String dataForDeviceNotLinked)
    {
        if (AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().dismissOnUiThread();
        removeFromFragment();
        Intent intent = new Intent("com.gartador.stocktrader.otplogin");
        ArrayList<Object> data = new ArrayList<>();
        data.add(Boolean.TRUE);
        data.add(dataForDeviceNotLinked);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    /**
     * Requests a new code by SMS. The spinner is shown while mode S is posted, both callbacks
     * dismiss it, and the callbacks run on the main handler.
     */
    private void queryForNewOTP()
    {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_OTP_SMS"));

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("mode", "S");

        HttpController.getInstance().sendRequest(Trading.twoFaOtpUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String result) {

                        LoadSpinnerDialog.getInstance().dismiss();

                        // When ServerError.parse yields an error object, the callback returns
                        // without changing the layout or showing a message.
                        ServerError serverError = ServerError.parse(result);
                        if(serverError != null)
                            return;

                        // errCode and msg start empty, so a reply that lacks either field compares
                        // as "".
                        String errCode = "";
                        String msg = "";
                        if (result == null)
                            result = "";

                        // Replies without <P> are dropped silently. The body is split on "><" and
                        // each fragment is parsed by NameValue. errCode must match case for case,
                        // while MSG matches in any case, and a later fragment with the same name
                        // overwrites an earlier one.
                        if (result.contains("<P>")) {
                            String[] array = result.split("><");
                            for(int i = 0; i < array.length; i++)
                            {
                                String string = array[i];
                                NameValue nameValue = NameValue.parse(string);
                                if(nameValue.name.equals("errCode"))
                                    errCode = nameValue.value;
								else if(nameValue.name.toUpperCase().equals("MSG"))
                                    msg = nameValue.value;
							}

                            // SMSSUCCESS shows the translated OTP_SENT text. Any other code resets
                            // the layout and shows that code translated, unless MSG is
                            // WS_2FA_SMSSUCCESS, in which case only the reset happens.
                            if(errCode.equals("SMSSUCCESS"))
                            {
                                resetView();
                                showMessage(LanguageManager.getInstance().translate("OTP_SENT"));
                            }
                            else
                            {
                                resetView();

                                if(!msg.equals("WS_2FA_SMSSUCCESS"))
                                    showMessage(LanguageManager.getInstance().translate(errCode));
                            }


                        }
                    }
                },
                new ResponseCallback() {
                    // Failure callback: it only dismisses the spinner and shows no message.
                    @Override
                    protected void run(String result) {

                        LoadSpinnerDialog.getInstance().dismiss();
                    }

                },
                postParams,
                null,
                WatchListItem.getMainHandler()
        );



    }
    /**
     * Builds the verification POST in this order: tid (Y when touch-ID login is active, otherwise
     * N), the encrypted token entries when a public key exists, then textOTP, an empty mode and
     * vn. Entries added later with the same key overwrite the encrypted ones.
     */
    private void queryForOTPSubmission()
    {

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_OTP_CHECK"));

        Map<String, String> postParams = new HashMap<String, String>();

        if(SLEnvironment.getInstance().isTouchIDLogin())
        {
            postParams.put("tid","Y");
        }
        else
        {
            postParams.put("tid","N");
        }

        // With a public key, the stored touch-ID token is encrypted against it, or the string "0"
        // when no token is stored, and the returned entries are merged into the parameters. A null
        // map aborts before any request: the spinner is dismissed and E2E_FAILED is shown with an
        // OK button that only closes the alert.
        if(SLEnvironment.getInstance().getPublicKey() != null)
        {

            TouchIdManager touchIdManager = TouchIdManagerProvider.getInstance().getManager();
            String token ="0";
            if(touchIdManager.hasStoredToken())
            {
                token = touchIdManager.loadStoredToken();
            }

            Map<String, String> paramsE2E = touchIdManager.encryptParams(token, null, SLEnvironment.getInstance().getPublicKey(), new Callback() {
                @Override
                public Object doCallback(Object result) {
                    return null;
                }
            });
            if(paramsE2E != null) {
                postParams.putAll(paramsE2E);
            }else
            {
                LoadSpinnerDialog.getInstance().dismiss();
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        AlertViewDialog.getInstance().dismissOnUiThread();
                    }
                }, null);
                return;
            }
        }

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_OTP_CHECK"));
        // textOTP carries the same trimmed text the Submit button checked. mode is sent empty
        // here, unlike the S used for resend, and the same URL tells the two requests apart by it.
        postParams.put("textOTP", textFieldOTP.getText().toString().trim());
        postParams.put("mode", "");
        postParams.put("vn", "2.21");

        // Unlike the resend request, this one passes the current activity and no handler to
        // sendRequest.
        HttpController.getInstance().sendRequest(Trading.twoFaOtpUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String result) {

                        LoadSpinnerDialog.getInstance().dismiss();

                        // As in resend, a ServerError reply ends processing here, leaving the
                        // entered OTP and the layout unchanged.
                        ServerError serverError = ServerError.parse(result);
                        if(serverError != null)
                            return;

                        String errCode = "";
                        String msg = "";
                        if (result == null)
                            result = "";

                        if (result.contains("<P>")) {
                            String[] array = result.split("><");
                            for(int i = 0; i < array.length; i++)
                            {
                                String string = array[i];
                                NameValue nameValue = NameValue.parse(string);
                                if(nameValue.name.equals("errCode"))
                                    errCode = nameValue.value;
                                else if(nameValue.name.toUpperCase().equals("MSG"))
                                    msg = nameValue.value;

                            }

                            // 0000 means the OTP was accepted, and the branches below route on
                            // isFromSecureTokenLogin and the region code. A user who came from
                            // secure-token login, or whose region is N1, takes the outer else
                            // branch and gets a direct TRUE broadcast with the reply as the
                            // payload.
                            if(errCode.equals("0000")) // submission ok
                            {
                                if(!isFromSecureTokenLogin && !SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("N1")) // not login from Secure Token
                                {
                                    // Region Y ends here with nothing sent: no broadcast and no
                                    // alert, and the fragment stays on screen.
                                    if(SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y") || SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("N1"))
                                    {
                                        // no further action
                                    }
                                    else
                                    {
                                        LoadSpinnerDialog.getInstance().dismiss();
                                        // F2 stores the reply as the token and shows an alert
                                        // whose only button is Register. From that alert the user
                                        // cannot continue login, only register.
                                        if(SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("F2"))
                                        {
                                            WatchListItem.getInstance().setToken(result);

                                            AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("D2FA_FORCE_REGISTER"),
                                                    getResources().getString(R.string.button_register),
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertViewDialog.getInstance().dismissOnUiThread();

                                                            // The fragment is removed before the container
                                                            // activity starts. isFromTouchIDReg is put on the
                                                            // intent only when true, so otherwise the extra is
                                                            // absent rather than false.
                                                            removeFromFragment();
                                                            Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLSecureTokenContainer.class);
                                                            intent.putExtra("from D2FA",true);
                                                            if(isFromTouchIDReg) {
                                                                intent.putExtra("isFromTouchIDReg", true);
                                                            }
                                                            WatchListItem.getInstance().getActivity().startActivity(intent);
                                                        }
                                                    }, WatchListItem.getMainHandler());

                                        }
                                        else
                                        {
                                            // N0 proceeds to login at once, with the server reply
                                            // as the payload.
                                            if(SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("N0"))
                                            {
                                                beginLogin(result);
                                            }
                                            else
                                            {
                                                // Every other region stores the token and offers a
                                                // choice, with xxx in MSG_UPDATE_D2FA replaced by
                                                // the cut-off date. result was reassigned above, so
                                                // it is not effectively final and cannot be captured
                                                // by the anonymous class, which is why str holds it
                                                // instead.
                                                WatchListItem.getInstance().setToken(result);

                                                String str = result;
                                                AlertViewDialog.getInstance().showTwoButtons(WatchListItem.getInstance().lookupMessage("MSG_UPDATE_D2FA").replace("xxx", SLEnvironment.getInstance().getD2FACutOffDate()),
                                                        getResources().getString(R.string.button_later),
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Later continues login with the same reply as an
                                                                // immediate N0 login would send.
                                                                beginLogin(str);
                                                            }
                                                        }, WatchListItem.getMainHandler(),

                                                        getResources().getString(R.string.S_B_D2FA_ACTIVATE),
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // D2FA availability is checked again at click time.
                                                                // When it is disabled, only an alert is shown and
                                                                // the OTP screen stays, with no broadcast.
                                                                if (!SLEnvironment.getInstance().isD2FAEnabled())
                                                                {
                                                                    AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.SECURE_TOKEN_DISABLED), getResources().getString(R.string.button_ok), new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                                                        }
                                                                    }, null);
                                                                } else {

                                                                    removeFromFragment();
                                                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                                                    Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLSecureTokenContainer.class);
                                                                    intent.putExtra("from D2FA", true);
                                                                    if (isFromTouchIDReg) {
                                                                        intent.putExtra("isFromTouchIDReg", true);
                                                                    }
                                                                    WatchListItem.getInstance().getActivity().startActivity(intent);
                                                                }

                                                            }
                                                        },
                                                        WatchListItem.getMainHandler());
                                            }

                                        }

                                    }
                                }
                                else
                                {
                                    removeFromFragment();
                                    Intent intent = new Intent("com.gartador.stocktrader.otplogin");
                                    ArrayList<Object> data = new ArrayList<>();
                                    data.add(Boolean.TRUE);
                                    data.add(result);
                                    intent.putExtra("data", data);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }
                            else
                            {
                                // Any other errCode resets the layout and shows the server's MSG
                                // when present, otherwise the translated errCode. For example, an
                                // empty MSG with errCode X shows translate(X).
                                resetView();
                                showMessage(msg.length() == 0 ? LanguageManager.getInstance().translate(errCode) : msg);
                            }


                        }
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String result) {

                        LoadSpinnerDialog.getInstance().dismiss();
                    }

                },
                postParams,
                WatchListItem.getInstance().getActivity(),
                null);
    }

    /**
     * Picks the layout from getOtpLinked, compared without regard to case. Y shows OTP entry with
     * Submit and Logout, while B and A show the not-linked panel. Any other value leaves every
     * visibility as it was, and buttonResend is hidden in each of the three branches.
     */
    private void resetView()
    {

        if(SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("Y"))
        {
            otpview_enabled.setVisibility(View.VISIBLE);
            otpview_disabled.setVisibility(View.GONE);
            otpview_qr.setVisibility(View.GONE);
            buttonSubmit.setVisibility(View.VISIBLE);
            buttonContinue.setVisibility(View.GONE);
            buttonResend.setVisibility(View.GONE);
            buttonRegister.setVisibility(View.GONE);
            buttonLogout.setVisibility(View.VISIBLE);

            // LinkMovementMethod makes the links in these texts clickable. Each branch sets it
            // only on the texts of the panel it shows.
            txt_terms_of_use.setMovementMethod(LinkMovementMethod.getInstance());
            txt_retrieve_otp_token_app.setMovementMethod(LinkMovementMethod.getInstance());
            txt_retrieve_otp_learn_more.setMovementMethod(LinkMovementMethod.getInstance());

        }
        else if(SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("B"))
        {

            // In state B, region N1 keeps Logout, hides Register and gives Continue the buy
            // drawable. Other regions hide Logout, show Register only when D2FA is enabled, and
            // give Continue the sell drawable.
            if(SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("N1"))
            {
                buttonRegister.setVisibility(View.GONE);
                buttonLogout.setVisibility(View.VISIBLE);
                buttonContinue.setBackground(getResources().getDrawable(R.drawable.btn_buy));
            }
            else
            {
                buttonRegister.setVisibility(SLEnvironment.getInstance().isD2FAEnabled() ? View.VISIBLE : View.GONE);
                buttonLogout.setVisibility(View.GONE);
                buttonContinue.setBackground(getResources().getDrawable(R.drawable.btn_sell));
            }

            otpview_enabled.setVisibility(View.GONE);
            otpview_disabled.setVisibility(View.VISIBLE);
            otpview_qr.setVisibility(View.GONE);
            buttonSubmit.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.VISIBLE);
            buttonResend.setVisibility(View.GONE);

            txt_learn_more.setMovementMethod(LinkMovementMethod.getInstance());
            txt_token_app.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if(SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("A"))
        {

            // State A shows neither Submit nor Continue, so the user can only register, when D2FA
            // is enabled, or log out.
            otpview_enabled.setVisibility(View.GONE);
            otpview_disabled.setVisibility(View.VISIBLE);
            otpview_qr.setVisibility(View.GONE);
            buttonSubmit.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.GONE);
            buttonResend.setVisibility(View.GONE);
            buttonRegister.setVisibility(SLEnvironment.getInstance().isD2FAEnabled() ? View.VISIBLE : View.GONE);
            buttonLogout.setVisibility(View.VISIBLE);

            txt_learn_more.setMovementMethod(LinkMovementMethod.getInstance());
            txt_token_app.setMovementMethod(LinkMovementMethod.getInstance());

        }

    }

    /**
     * Dismisses the spinner before showing msg with an OK button and no action. The response
     * callbacks have already dismissed it, so the call matters only for callers that have not.
     */
    private void showMessage(String msg)
    {
        LoadSpinnerDialog.getInstance().dismiss();
        AlertViewDialog.getInstance().showCenterButton(msg, "OK", null, null);
    }


    /**
     * Bound in onCreateView and read by resetView from onStart, so they are null until the view
     * has been created.
     */
    private EditText textFieldOTP;
    private TextView textViewMessage;
    private Button buttonSubmit;
    private Button buttonContinue;
    private Button buttonResend;
    private Button buttonRegister;
    private Button buttonLogout;

    private LinearLayout otpview_enabled;
    private LinearLayout otpview_disabled;
    private ImageView otpview_qr;

    private TextView txt_terms_of_use;
    private TextView txt_token_app;
    private TextView txt_learn_more;
    private TextView txt_retrieve_otp_token_app;
    private TextView txt_retrieve_otp_learn_more;


    /**
     * Filled from the fragment arguments. dataForDeviceNotLinked is the payload for Continue and
     * Register. isFromSecureTokenLogin steers the 0000 branch, and isFromTouchIDReg is copied onto
     * the secure-token intents.
     */
    private String dataForDeviceNotLinked;
    private Boolean isFromSecureTokenLogin;
    private Boolean isFromTouchIDReg;
}
