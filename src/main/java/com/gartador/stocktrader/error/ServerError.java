/*
 * Turns a server reply string into a ServerError with a code and a message, and alerts the user.
 * parseAndShow picks a parser by the reply's shape: ERR or ERROR tag blocks, then VD or RC
 * attribute tags, then a JSON object read through fromMap. It then strips an echoed code from the
 * message and falls back to LanguageManager's translation. Session-ending codes set
 * SLEnvironment's session-expired flag and show an alert whose OK action broadcasts a local
 * timeout intent.
 */
package com.gartador.stocktrader.error;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class ServerError {

    private static String logTag = "SLError";

    /**
     * Both start empty, not null, because parseAndShow calls indexOf and equalsIgnoreCase on them
     * directly.
     */
    private String errorCode = "";
    private String errorMessage = "";

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }


    /**
     * Runs from the session-expired alert's OK action.
     */
    static void notifySessionExpired() {
        broadcastTimeout();
    }

    /**
     * Non-session errors are always shown as a popup; returns null when the reply holds no
     * recognisable error.
     */
    public static ServerError parse(String errorString) {

        return parseAndShow(errorString, true);
    }

    /**
     * Formats are tested in fixed order, so a reply with both ERR and RC tags is read as ERR;
     * errorString must not be null.
     */
    public static ServerError parseAndShow(String errorString, Boolean showPopup) {

        ServerError error = null;

        if ((errorString.toUpperCase().indexOf("<ERR>") != -1) || (errorString.toUpperCase().indexOf("<ERROR>") != -1)) {
            error = parseErrorTags(errorString);
        } else if (errorString.toUpperCase().indexOf("<VD V=") != -1) {

            error = parseTagged(errorString, "<VD V=");

        } else if (errorString.toUpperCase().indexOf("<RC V=") != -1) {

            error = parseTagged(errorString, "<RC V=");

        } else if (isJson(errorString)) {
            // json format
            try {

                // Values are read as strings into a flat map so fromMap can look up errCode and
                // errMsg.
                JSONObject jsonObj = new JSONObject(errorString);
                HashMap<String, String> payload = new HashMap<String, String>();
                Iterator<String> it = jsonObj.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    payload.put(key, jsonObj.getString(key));
                }

                // parse for error object
                error = ServerError.fromMap(payload);

            } catch (JSONException e) {

                // On a parse failure, error stays null and nothing is shown.
                if(Trading.isFeatureDisabled){
                    Log.e(logTag, "Exception while parsing error into Hashmap- " + e.getMessage());
                }

            }

        }


        if (error != null) {

            // Example: code 1091 with message '1091 - Session expired' becomes ' - Session
            // expired', and the regex then strips the leading dash and spaces, leaving 'Session
            // expired'.
            if(error.errorMessage.indexOf(error.errorCode) !=-1){

                error.setErrorMessage(error.errorMessage.replace(error.errorCode,""));

                if(error.errorMessage.length()!=0) {
                    error.setErrorMessage(error.errorMessage.replaceFirst("^[\\s]*[-][\\s]*", ""));
                }

                if(error.errorMessage.length()==0) {

                    error.errorMessage=LanguageManager.getInstance().translate(error.errorCode);

                }

            }

            // Only the QG-AUT-ER check is case-sensitive; these alerts appear even when showPopup
            // is false.
            if (
                    error.errorCode.equalsIgnoreCase("1091") ||
                            error.errorCode.equalsIgnoreCase("1092") ||
                            error.errorCode.equalsIgnoreCase("-IR-1") ||
                            error.errorCode.equalsIgnoreCase("1090") ||
                            error.errorCode.equalsIgnoreCase("1099") ||
                            error.errorCode.indexOf("QG-AUT-ER") != -1
                    ) {

                //ALERT
                SLEnvironment.getInstance().setIsSessionExpired(true);

                // Show Alert:
                AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(), new Runnable() {
                    @Override
                    public void run() {


                        // Runs on WatchListItem's main handler after the user taps OK, so logout
                        // follows acknowledgement.
                        notifySessionExpired();
                    }
                }, WatchListItem.getMainHandler());


            } else {

                if (showPopup)
                    AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(), null, null);

            }
        }

        return error;
    }

    /**
     * Returns null without an errCode key; a missing errMsg falls back to the translated code,
     * while an empty one is kept.
     */
    public static ServerError fromMap(HashMap<String, String> map) {

        ServerError error = null;
        String errorCode = map.get("errCode");

        if (errorCode != null) {

            error = new ServerError();

            error.errorCode = errorCode;

            String errorMessage = map.get("errMsg");

            if (errorMessage == null) {

                error.setErrorMessage(LanguageManager.getInstance().translate(error.errorCode));

            } else {

                error.setErrorMessage(errorMessage);
            }
        }

        return error;
    }

    /**
     * Reads the value after tailorCode up to the next '>', so '<VD V=123>' gives code 123 with its
     * translated text; only an RC value of 0 counts as success and yields null.
     */
    private static ServerError parseTagged(String packedMsg, String tailorCode) {

        ServerError error = null;

        if (packedMsg == null) {
            return null;
        }

        int beg = packedMsg.toUpperCase().indexOf(tailorCode.toUpperCase());

        if (beg != -1) {

            String remaining = packedMsg.substring(beg + tailorCode.length());

            int end = remaining.indexOf(">");

            if (end != -1) {

                String code = remaining.substring(0, end);

                boolean isSuccessReply = tailorCode.equalsIgnoreCase("<RC V=") && code.equalsIgnoreCase("0");

                if (isSuccessReply) {
                    error = null;
                } else {

                    error = new ServerError();
                    error.setErrorCode(code);
                    error.setErrorMessage(LanguageManager.getInstance().translate(error.getErrorCode()));
                }

            }
        }

        // Searched over the whole reply; 6 is the length of 'MSG V='. The text ends at the first
        // '><', so '<VD V=123><MSG V=Bad order><X>' gives 'Bad order', replacing the translated
        // text only if an error was built.
        beg = packedMsg.toUpperCase().indexOf("MSG V=");

        if (beg != -1) {

            beg = beg + 6;

            String remaining = packedMsg.substring(beg);

            int end = remaining.indexOf("><");

            if (end != -1) {

                String message = remaining.substring(0, end);

                if (error != null) {
                    error.setErrorMessage(message);
                }
            }
        }

        return error;

    }

    /**
     * Missing inner tags leave the literal 'ERROR' as code or message.
     */
    private static ServerError parseErrorTags(String omString) {

        ServerError omERROR = null;

        if (omString.toUpperCase().contains("<ERR>") || omString.toUpperCase().contains("<ERROR>")) {

            omERROR = new ServerError();
            omERROR.setErrorCode(extractCode(omString));
            omERROR.setErrorMessage(extractMessage(omString));

        }

        return omERROR;
    }

    private static String extractCode(String packedMsg) {

        int beg = packedMsg.toUpperCase().indexOf("<ERR_CODE>");

        if (beg != -1) {

            // 10 is the length of '<ERR_CODE>'; with no closing tag, the whole rest of the string
            // becomes the code.
            beg = beg + 10;

            String remaining = packedMsg.substring(beg);
            String[] values = remaining.split("(?i)</ERR_CODE>");

            if (values.length != 0) {

                return values[0];
            }
        }

        return "ERROR";
    }

    private static String extractMessage(String packedMsg) {

        String tag = "<ERR_MESSAGE>";

        // Prefers ERR_MESSAGE, then ERR_MSG, then MSG; the closing pattern is built from the
        // chosen tag.
        if (packedMsg.toUpperCase().indexOf(tag) == -1) {

            if (packedMsg.toUpperCase().indexOf("<ERR_MSG>") != -1) {

                tag = "<ERR_MSG>";

            } else {

                tag = "<MSG>";
            }
        }

        int beg = packedMsg.toUpperCase().indexOf(tag);

        if (beg != -1) {

            beg = beg + tag.length();

            String remaining = packedMsg.substring(beg);
            String[] values = remaining.split("(?i)</" + tag.substring(1));

            if (values.length != 0) {

                return values[0];
            }
        }

        return "ERROR";
    }

    /**
     * Uses exact, case-sensitive equality, so 'Timeout' does not match.
     */
    public static boolean isTimeoutCode(String errorCode) {

        String[] timeoutCodes = {"timeout", "408", "504", "599", "Connection reset", "17002", "Software caused connection abort", "10053"};

        return new ArrayList<>(Arrays.asList(timeoutCodes)).contains(errorCode);
    }

    /**
     * True only when the text parses as a JSON object; arrays and malformed text give false.
     */
    public static boolean isJson(String Json) {


        boolean valid = false;
        try {
            final JSONObject obj = new JSONObject(Json);
            valid = true;

        } catch (JSONException ex) {

        }

        return valid;
    }

    private static void broadcastTimeout() {

        AlertViewDialog.getInstance().dismissOnUiThread();

        String logoutBroadcast="com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.timeout.session";
        // LocalBroadcastManager delivers this only to receivers registered in this app for this
        // exact action.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent(logoutBroadcast));

    }

}
