/*
 * A change-password screen that checks the old, new and confirmation entries on the device, then
 * fetches encryption parameters and sends a change request built from them. Tapping Update runs
 * the local checks in order. Only if all of them pass does it call queryForE2ENumber, whose
 * success callback builds the request fields and calls changePassword. Each request shows
 * LoadSpinnerDialog and dismisses it in both of its callbacks. isLoginChangePassword selects one
 * of two modes. The login mode shows the header and Cancel, posts to the login change URL and
 * reports the outcome by local broadcast. The other mode posts to the plain change URL and shows
 * the result in an alert.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;
import app.core.Trading;
import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLChangePasswordViewController extends BaseFragment {
    private RelativeLayout headerLayout;
    private EditText textFieldOldPassword;
    private EditText textFieldNewPassword;
    private EditText textFieldConfirmPassword;
    private Button buttonCancel;

    /**
     * Read from the arguments in onCreateView, or set earlier through setLoginChangePassword when
     * no arguments bundle exists. It decides the visible layout, the URL used and how the result
     * is reported.
     */
    private boolean isLoginChangePassword;

    public SLChangePasswordViewController() {
        super();
        TAG = "ChangePassword";
    }

    /**
     * Adds the user id to the given fields and posts them. In both modes the reply is split on
     * "><", each piece is parsed as a name/value pair, and the scan stops at the first pair it
     * acts on.
     */
    private void changePassword(Map<String, String> params) {
        params.put("id", SLEnvironment.getInstance().getUserSettings().getUserId());

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));

        if (isLoginChangePassword) {
            // This value is sent as the version when the package lookup throws.
            String version = "2.0";

            try {
                version = WatchListItem.getInstance().getAppContext().getPackageManager().getPackageInfo(WatchListItem.getInstance().getAppContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}

            params.put("vn", version);
            params.put("cv", SLEnvironment.getInstance().getAppName());

            if (SLEnvironment.getInstance().isTouchIDLogin()) {
                params.put("tid", "Y");
            }

            HttpController.getInstance().sendRequest(Trading.loginChangePinUrl, new ResponseCallback() {

                @Override
                protected void run(String result) {
                    LoadSpinnerDialog.getInstance().dismiss();
                    ServerError serverError = ServerError.parse(result);
                    // An error reply ends handling here; the spinner has already been dismissed
                    // above.
                    if (serverError != null) {
                        return;
                    }

                    String returnData = (result == null)? "":result;
                    // Only a reply containing the <P> marker is scanned. A cpin of 0 counts as
                    // success and is broadcast. Any other cpin value is translated and shown. A
                    // MSG pair, in any letter case, is shown as it is.
                    if(returnData.contains("<P>")){
                        String[] resultList = returnData.split("><");
                        for(String tmp: resultList)
                        {
                            NameValue nameValue = NameValue.parse(tmp);
                            if(nameValue.name.equals("cpin")){
                                if(nameValue.value.equals("0")) {

                                    // Listeners for this action read "data" as a two-item list: a
                                    // success flag, followed by the raw server reply on success or
                                    // null when the user cancelled.
                                    Intent intent = new Intent("com.gartador.stocktrader.changepassword");
                                    ArrayList datalist = new ArrayList();
                                    datalist.add(true);
                                    datalist.add(result);
                                    intent.putExtra("data", datalist);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                } else {
                                    showMessage(LanguageManager.getInstance().translate(nameValue.value));
                                }
                                break;
                            }else if(nameValue.name
                                .toUpperCase().equals("MSG")){

                                showMessage(nameValue.value);
                                break;
                            }
                        }
                    }

                }
            }, new ResponseCallback() {

                @Override
                protected void run(String error) {
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }, params, this.getActivity(), null);

        } else {
            HttpController.getInstance().sendRequest(Trading.changePinUrl, new ResponseCallback() {

                @Override
                protected void run(String result) {
                    LoadSpinnerDialog.getInstance().dismiss();
                    ServerError serverError = ServerError.parse(result);
                    if (serverError != null) {
                        return;
                    }

                    String returnData = (result == null)? "":result;
                    String message = "";
                    // Maps the CP code to a translation key: 0 to CP0, 403 to INVALID_CURRENT_PSWD
                    // and -1 to PSWD_CHANGE_FAIL. Any other value is passed to translate
                    // unchanged. The fields are cleared whatever the code.
                    if(returnData.contains("<D>"))
                    {
                        String[] resultList = returnData.split("><");
                        for(String tmp: resultList)
                        {
                            NameValue nameValue = NameValue.parse(tmp);
                            if(nameValue.name.equalsIgnoreCase("CP")){

                                if(nameValue.value.equals("0")){
                                    message = "CP0";
                                }else if(nameValue.value.equals("403")){
                                    message = "INVALID_CURRENT_PSWD";
                                }else if(nameValue.value.equals("-1")){
                                    message = "PSWD_CHANGE_FAIL";
                                }else{
                                    message = nameValue.value;
                                }

                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(message), getResources().getString(R.string.button_ok), null, null);
                                resetView();
                                break;
                            }
                        }
                    }

                }
            }, new ResponseCallback() {

                @Override
                protected void run(String error) {
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }, params, this.getActivity(), null);

        }
    }

    /**
     * Fetches the encryption parameters for the change request, using the main handler and no
     * activity. On success it passes the built fields to changePassword. A failed request or a
     * reply that is not valid JSON shows E2E_FAILED instead.
     */
    private void queryForE2ENumber() {
        // Query for E2E parameters
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_E2E"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "");
        HttpController.getInstance().sendRequest(Trading.e2eDataUrl, new ResponseCallback() {
            @Override
            protected void run(String result) {
                LoadSpinnerDialog.getInstance().dismiss();

                ServerError serverError = ServerError.parse(result);
                if (serverError != null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // The plain payload goes in first. If the reply has a non-null CD, PK, RN, HA
                    // or SID, the fields from E2eeRequestBuilder are merged on top and replace any
                    // keys the two share.
                    Map<String, String> param = new HashMap<String, String>();
                    param.putAll(E2EPayloads.buildPlainPinChangePayload(textFieldOldPassword.getText().toString(), textFieldNewPassword.getText().toString(), jsonObject));

                    if (jsonObject.has("CD") && !jsonObject.isNull("CD") || jsonObject.has("PK") && !jsonObject.isNull("PK")
                            || jsonObject.has("RN") && !jsonObject.isNull("RN") || jsonObject.has("HA") && !jsonObject.isNull("HA")
                            || jsonObject.has("SID") && !jsonObject.isNull("SID")) {

                        param.putAll(E2eeRequestBuilder.buildChangePinParams(
                            textFieldOldPassword.getText().toString(),
                            textFieldNewPassword.getText().toString(),
                            jsonObject));

                    } else if (jsonObject.has("dE2EPP") && !jsonObject.isNull("dE2EPP") ||
                            jsonObject.has("dE2EPK") && !jsonObject.isNull("dE2EPK")) {
                        param.put("npin", "");
                        param.put("opin", "");
                    }

                    changePassword(param);
                } catch (JSONException e) {
                    showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
                }
            }


        }, new ResponseCallback() {

            @Override
            protected void run(String error) {
                LoadSpinnerDialog.getInstance().dismiss();
                showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    /**
     * The header and Cancel appear only in login mode, so the plain mode shows just the fields and
     * Update.
     */
    private void refreshView() {
        if(this.isLoginChangePassword){
            headerLayout.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
        }else{
            headerLayout.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears all three fields and hides the soft keyboard. It runs after a plain-mode reply, on
     * Cancel and in onStop, so typed passwords are not left on screen.
     */
    private void resetView(){
        textFieldOldPassword.setText("");
        textFieldNewPassword.setText("");
        textFieldConfirmPassword.setText("");
        textFieldConfirmPassword.clearFocus();
        InputMethodManager inputManager =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

    }

    /**
     * A bare "-1" is shown as the translated E2E_FAILED text. Any other string is shown as given,
     * so callers translate keys before passing them in.
     */
    private void showMessage(String message){

        if (message.equals("-1")){
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
        }else{
            AlertViewDialog.getInstance().showCenterButton(message, getResources().getString(R.string.button_ok), null, null);
        }
    }

    /**
     * Returns 0 when Utility accepts the input and 4 otherwise; the caller turns a non-zero code
     * into the key PWD_VALIDATE_ERR_4.
     */
    private int validatePwd(String password){
        int validate = 0;

        if (!Utility.getInstance().isValidInput(password)) {
            validate = 4;
        }

        return validate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layoutID = R.layout.activity_changepassword;

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        headerLayout = (RelativeLayout)rootView.findViewById(R.id.cpHeader);
        this.textFieldOldPassword = (EditText)rootView.findViewById(R.id.txtOldPassword);
        this.textFieldNewPassword = (EditText)rootView.findViewById(R.id.txtNewPassword);
        this.textFieldConfirmPassword = (EditText)rootView.findViewById(R.id.txtConfirmPassword);
        Button buttonUpdate = (Button)rootView.findViewById(R.id.btnCPUpdate);
        this.buttonCancel = (Button)rootView.findViewById(R.id.btnCPCancel);
        // Pans the window instead of resizing it, so the focused field stays visible above the
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        buttonUpdate.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: every field filled, new
                // equal to confirmation, new different from old, length limits, not the user id,
                // then validatePwd.
                if(textFieldOldPassword.getText().length() == 0 ||
                        textFieldNewPassword.getText().length() == 0 ||
                        textFieldConfirmPassword.getText().length() == 0){

                    showMessage(LanguageManager.getInstance().translate("PASSWORD_CHANGE_EMPTY"));
                    return;
                }

                if(!textFieldNewPassword.getText().toString().equals(textFieldConfirmPassword.getText().toString())){
                    showMessage(LanguageManager.getInstance().translate("PASSWORD_NEW_CONF_SAME"));
                    return;
                }

                if(textFieldOldPassword.getText().toString().equals(textFieldNewPassword.getText().toString())){
                    showMessage(LanguageManager.getInstance().translate("PASSWORD_NEW_OLD_SAME"));
                    return;
                }

                //min length
                if(SLEnvironment.getInstance().getMinUserPwd() !=0){
                    if(SLEnvironment.getInstance().getMinUserPwd() > textFieldNewPassword.getText().toString().length()){
                        showMessage(LanguageManager.getInstance().translate("PASSWORD_MIN_1") + " " +
                                SLEnvironment.getInstance().getMinUserPwd().toString() + " " + LanguageManager.getInstance().translate("PASSWORD_MIN_2"));
                        return;
                    }
                }

                //max length
                if(SLEnvironment.getInstance().getMaxUserPwd() != 0){
                    if(SLEnvironment.getInstance().getMaxUserPwd() < textFieldNewPassword.getText().toString().length()){
                        showMessage(LanguageManager.getInstance().translate("PASSWORD_MAX_1") + " " +
                                SLEnvironment.getInstance().getMaxUserPwd().toString() + " " + LanguageManager.getInstance().translate("PASSWORD_MAX_2"));
                        return;
                    }
                }

                // User ID check
                if(SLEnvironment.getInstance().getUserSettings().getUserId().toUpperCase().equals(
                        textFieldNewPassword.getText().toString().toUpperCase())){
                    showMessage(LanguageManager.getInstance().translate("PASSWORD_NEW_ID_SAME"));
                    return;
                }

                // Validate the new password
                int response = validatePwd(textFieldNewPassword.getText().toString());
                // Only a fully valid password starts the network requests; any non-zero code stops
                // here with a message.
                if (response != 0) {
                    showMessage(LanguageManager.getInstance().translate("PWD_VALIDATE_ERR_"+String.valueOf(response)));

                } else {
                    queryForE2ENumber();
                }
            }

        });

        this.buttonCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                resetView();
                // Only the login mode reports the cancel to listeners, sending [false, null].
                if(isLoginChangePassword){

                    Intent intent = new Intent("com.gartador.stocktrader.changepassword");
                    ArrayList datalist = new ArrayList();
                    datalist.add(false);
                    datalist.add(null);
                    intent.putExtra("data", datalist);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

        });

        // Without arguments the flag keeps whatever setLoginChangePassword set earlier.
        // refreshView has to run after this so the header and Cancel match the final mode.
        Bundle bundle = getArguments();

        if(bundle != null){
            this.isLoginChangePassword = bundle.getBoolean("loginChangePassword", false);
        }

        this.refreshView();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the fields when the screen stops means a returning user never sees passwords
        // typed earlier.
        resetView();
    }

    public void setLoginChangePassword(boolean isLoginChangePassword) {
        this.isLoginChangePassword = isLoginChangePassword;
    }
}
