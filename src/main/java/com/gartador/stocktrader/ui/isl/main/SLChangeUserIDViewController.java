/*
 * Lets the user change their user ID. The button handler validates the three fields, then two
 * requests run in sequence. The first fetches encryption data from Trading.e2eDataUrl, and its
 * reply becomes a parameter map that carries the password under the key "pin". The second request
 * adds the new ID twice to that map and posts it to Trading.changeUserIdUrl. A loading spinner is
 * shown before each request and dismissed in every callback, every outcome is reported through one
 * alert dialog, and resetView clears the form after a success and whenever the fragment stops.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.core.Trading;
import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLChangeUserIDViewController extends BaseFragment {
    /**
     * Bound in onCreateView. The ID field and its confirmation must match, and the password text
     * is what is sent as the "pin" value.
     */
    EditText textFieldUserID;
    EditText textFieldCUserID;
    EditText textFieldPassword;
    Button   btnUpdateUserID;

    public SLChangeUserIDViewController() {
        super();
        TAG = "Change User ID";
    }

    /**
     * Returns true only when every check passes. The three blank checks are joined with &&, so
     * only the first blank field is reported. The range, match and letter-digit checks then run
     * whatever the blank checks returned; because they form an else-if chain, at most one of them
     * shows an alert and clears valid.
     */
    private boolean checkAllTextFieldValidity() {

        boolean valid = checkUserID() && checkCUserID() && checkPassword();

        // A bound of 0 switches the minimum check off. Example: with a minimum of 6, the ID
        // "ab12c" (length 5) shows the minimum alert with 6 placed between the two translated
        // phrases.
        if (SLEnvironment.getInstance().getMinUserID() != 0 &&
                SLEnvironment.getInstance().getMinUserID() > textFieldUserID.getText().toString().length()) {

            String alertMsg = LanguageManager.getInstance().translate("USERID_MIN_5") + " " + SLEnvironment.getInstance().getMinUserID().toString() + " " + LanguageManager.getInstance().translate("PASSWORD_MIN_2");
            showMessage(alertMsg);
            valid &= false;

        } else if (SLEnvironment.getInstance().getMaxUserID() != 0 &&
                SLEnvironment.getInstance().getMaxUserID() < textFieldUserID.getText().toString().length()) {

            // The maximum check has the same shape and is also skipped when 0. With a maximum of
            // 25, a 26-character ID fails here.
            String alertMsg = LanguageManager.getInstance().translate("USERID_MAX_25") + " " + SLEnvironment.getInstance().getMaxUserID().toString() + " " + LanguageManager.getInstance().translate("PASSWORD_MAX_2");
            showMessage(alertMsg);
            valid &= false;

        } else if (!textFieldUserID.getText().toString().equals(textFieldCUserID.getText().toString())) {

            showMessage(LanguageManager.getInstance().translate("USERID_MISMATCH"));
            valid &= false;

        } else if (!Utility.getInstance().hasDigitAndLetter(textFieldCUserID.getText().toString())) {

            // This branch is reached only when both fields match, so testing the confirmation
            // field tests the new ID itself.
            showMessage(LanguageManager.getInstance().translate("USERID_VALIDATION"));
            valid &= false;
        }

        return valid;
    }

    private boolean checkCUserID() {

        if ((textFieldCUserID.getText().length() == 0) ||
                (textFieldCUserID.toString().isEmpty())) {

            showMessage(LanguageManager.getInstance().translate("BLANK_CUSER_ID"));
            return false;
        } else {
            return true;
        }
    }

    private boolean checkPassword() {

        if ((textFieldPassword.getText().length() == 0) ||
                (textFieldPassword.toString().isEmpty())) {

            showMessage(LanguageManager.getInstance().translate("BLANK_PASSWORD"));
            return false;
        } else {
            return true;
        }
    }

    private boolean checkUserID() {

        if ((textFieldUserID.getText().length() == 0) ||
                (textFieldUserID.getText().toString().isEmpty())) {

            showMessage(LanguageManager.getInstance().translate("BLANK_LOGIN_ID"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * First step of the update. The request carries an empty "uid". When ServerError.parse returns
     * an error for the reply, the callback stops after closing the spinner, and the update request
     * is never sent.
     */
    private void queryForE2ENumber(){
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_E2E"));

        Map<String, String> e2eParams = new HashMap<>();
        e2eParams.put("uid", "");

        HttpController.getInstance().sendRequest(Trading.e2eDataUrl, new ResponseCallback() {
            @Override
            protected void run(String result) {
                LoadSpinnerDialog.getInstance().dismiss();

                ServerError error = ServerError.parse(result);
                if (error != null) return;

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    Map<String, String> params = new HashMap<>();
                    // The plain payload goes in first. Any key that buildLoginParams also returns
                    // is then overwritten, whenever one of CD, PK, RN, HA or SID is present and
                    // non-null.
                    params.putAll(E2EPayloads.buildPlainPayload(
                            textFieldPassword.getText().toString(),
                            "pin",
                            jsonObject));

                    if ((jsonObject.has("CD") && !jsonObject.isNull("CD"))   ||
                            (jsonObject.has("PK") && !jsonObject.isNull("PK")) ||
                            (jsonObject.has("RN") && !jsonObject.isNull("RN")) ||
                            (jsonObject.has("HA") && !jsonObject.isNull("HA")) ||
                            (jsonObject.has("SID") && !jsonObject.isNull("SID"))) {

                        params.putAll(E2eeRequestBuilder.buildLoginParams(
                                textFieldPassword.getText().toString(),
                                "pin",
                                jsonObject));
                    } else if ((jsonObject.has("dE2EPP") && !jsonObject.isNull("dE2EPP")) ||
                            (jsonObject.has("dE2EPK") && !jsonObject.isNull("dE2EPK"))) {
                        // Used only when none of those five fields is usable but dE2EPP or dE2EPK
                        // is; "pin" is then sent empty. If neither group is present, the map holds
                        // only the plain payload.
                        params.put("pin", "");
                    }

                    queryForUpdateUserID(params);

                } catch (JSONException e) {
                    // A reply that is not valid JSON shows the failure alert and stops before the
                    // update request.
                    showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String result) {
                LoadSpinnerDialog.getInstance().dismiss();
                // A transport failure shows the same alert, and nothing further is sent.
                showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
            }
        }, e2eParams, null, WatchListItem.getMainHandler());
    }

    /**
     * Second step. It adds the new ID as "nid" and the confirmation as "ncid", both trimmed, to
     * the map built by queryForE2ENumber. The map is changed in place before it is posted.
     */
    private void queryForUpdateUserID(final Map<String, String> otherParams){

        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));
        otherParams.put("nid", textFieldUserID.getText().toString().trim());
        otherParams.put("ncid", textFieldCUserID.getText().toString().trim());

        HttpController.getInstance().sendRequest(Trading.changeUserIdUrl, new ResponseCallback() {
            @Override
            protected void run(String result) {
                LoadSpinnerDialog.getInstance().dismiss();

                ServerError error = ServerError.parse(result);
                // A screen left meanwhile has no resources to show the answer with.
                if (error != null || !isAdded()) return;

                try {
                    JSONObject response = new JSONObject(result);
                    // A "code" of "0" counts as success and also clears the form; any other code
                    // only shows the server's "msg". A missing "code" or "msg" throws
                    // JSONException, which shows the generic failure alert instead.
                    if(response.getString("code").equals("0")) {
                        AlertViewDialog.getInstance().showCenterButton(response.getString("msg"), getResources().getString(R.string.button_ok), null, null);
                        resetView();
                    } else {
                        AlertViewDialog.getInstance().showCenterButton(response.getString("msg"), getResources().getString(R.string.button_ok), null, null);
                    }
                } catch (JSONException e) {
                    showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String result) {
                LoadSpinnerDialog.getInstance().dismiss();
                if (isAdded()) showMessage(LanguageManager.getInstance().translate("E2E_FAILED"));
            }
        }, otherParams, null, WatchListItem.getMainHandler());
    }

    /**
     * Empties all three fields and hides the soft keyboard using the decor view's window token. It
     * dereferences getActivity(), so the fragment must still be attached.
     */
    private void resetView() {
        textFieldUserID.setText("");
        textFieldCUserID.setText("");
        textFieldPassword.setText("");
        textFieldPassword.clearFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Every message goes through one alert with a single centered button. The literal "-1" is
     * first replaced by the translated E2E failure text.
     */
    private void showMessage(String message) {

        if(message.equals("-1")) {
            message = LanguageManager.getInstance().translate("E2E_FAILED");
            AlertViewDialog.getInstance().showCenterButton(message, getResources().getString(R.string.button_ok), null, null);
        } else {
            AlertViewDialog.getInstance().showCenterButton(message, getResources().getString(R.string.button_ok), null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutID is set before super.onCreateView is called, and the views below are looked up
        // in the root view that call returns.
        layoutID = R.layout.fragment_change_userid;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        textFieldUserID = (EditText) rootView.findViewById(R.id.txtUserID);
        textFieldCUserID = (EditText) rootView.findViewById(R.id.txtReTypeUserID);
        textFieldPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        btnUpdateUserID = (Button) rootView.findViewById(R.id.btnUpdateUserID);
        btnUpdateUserID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests start only when validation passes. The E2E query then chains into the
                // update request.
                if (checkAllTextFieldValidity() == true) {
                    queryForE2ENumber();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        // Clearing on stop means the password and the typed IDs are not still filled in when the
        // screen comes back.
        super.onStop();
        resetView();
    }
}
