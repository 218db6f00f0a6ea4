/*
 * Holds process-wide app settings in a lazily built singleton and keeps some of them in step with
 * the key/value system_profile tables of the user and cache databases. Construction reads the app
 * name and order source (both decrypted), the currency, the exchange code and the language from
 * the user profile, and the latest version from the cache profile. readDBVersion and
 * getProfileInfo are separate calls that load database versions, per-table cache versions and
 * display settings. Several setters write their value back through updateSystemProfile, while the
 * rest only keep it in memory. Language changes flow through reloadLanguageResources, which
 * updates the default locale and the resources of the WatchListItem activity and the application.
 * getValue and setValue reach getters and setters by name through reflection.
 */
package com.gartador.stocktrader.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralmeto.sdk.trainer.CounterInfo;
import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.entity.StockCounter;

import app.auth.token.TokenGenerator;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.security.Credentials;
import app.security.SecondaryCredentials;
import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLEnvironment {

    /**
     * Created on the first getInstance call and cleared by resetInstance. All state below lives on
     * this instance, so a reset drops every in-memory value, userSettings included.
     */
    private static SLEnvironment ourInstance = null;
    private static final String TAG = "Environment";

    private UserSettings userSettings;
    /**
     * init fills userDBLatestVersion and cacheDBLatestVersion from the db_version row of each
     * database's system_profile. readDBVersion fills userDBVersion and cacheDBVersion from the
     * same rows. Each stays 0 until read and becomes 1 when the stored text is not a number.
     */
    private double cacheDBLatestVersion, cacheDBVersion, userDBLatestVersion, userDBVersion;
    private String appName, currentLanguageID, localCcy, localExchangeCode, initViewID, orderSource, counterSearchAction, publicKey,
            tableSelectionStyle, tokenSalt;
    /**
     * Only d2FAOTPWaitTime gets a starting value (0). The other three stay null until their
     * setters run, so unboxing them before that throws.
     */
    private Integer unreadAlert, unreadAlertCount, refreshOrderInterval, d2FAOTPWaitTime;
    private boolean isTwoLineTable, isTradeThruMD, isSessionExpired, isTouchIDLogin, isFromMailbox, showMailboxFromToast, isBrokerQueueEnabled;
    private double textFlashingDuration;
    private Client currentSelectedClient;

    private String pushNotif_tokenID;
    /**
     * Starts false in init. It becomes true only when the profile's showRWS_ForeignMarket value
     * equals "YES" exactly, with case mattering.
     */
    private Boolean showRWS_ForeignMarket;
    /**
     * cacheTableLatestVersion starts null and changes only through setCacheTableLatestVersion.
     */
    private JSONObject pushNotifMsg, cacheTableLatestVersion;
    /**
     * Keyed by the local table_name from table_cache_info. Each value map holds "version" and
     * "table_name", where "table_name" is the server table name.
     */
    private Map<String, Map<String, String>> cacheTableVersion;
    /**
     * isOTPEnabled starts false; the other two stay null until set.
     */
    private Boolean isD2FAEnabled, isGlobal2FAEnabled, isOTPEnabled;
    private String d2FACutOffDate, d2FAMode, d2FAInfo, otpType; //otp info
    private Boolean isLGCompressed;
    /**
     * Null until setIsEnabledQtyInputFormatting runs, so reading it as a boolean before then
     * throws.
     */
    private Boolean isEnabledQtyInputFormatting;

    private String pastOrderPeriod;
    /**
     * All four start at 0 in init and change only through their setters.
     */
    private Integer  minUserID, maxUserID, minUserPwd, maxUserPwd;
    private String  otpLinked;

    /**
     * Starts at 60 in init.
     */
    private Integer hbInterval;
    private boolean isPushNotifRegistered, islocalDeregister;
    private String dE2ePublicKey;

    private String help_mainview, help_chart, help_buysell, help_setting, help_search, help_counterinfo;

    /**
     * Synchronized so that concurrent first calls build only one instance. The constructor runs
     * init, which queries both databases and can reach the WatchListItem activity, so the first
     * call must come after those are ready.
     */
    public static synchronized SLEnvironment getInstance() {
        if(ourInstance == null) {
            ourInstance = new SLEnvironment();
        }

        return ourInstance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SLEnvironment() {
        init();
    }

    /**
     * Loads settings from the user database's system_profile first, then the cache database's.
     * Keys match case-insensitively and unknown keys are ignored. Because default_LID triggers
     * reloadLanguageResources, the WatchListItem activity must already exist when the singleton is
     * first built.
     */
    private void init() {
        Cursor protfileCursor;

        // Defaults are set before the profiles are read. Keys found in the profile override them,
        // and missing keys leave them as set here.
        hbInterval = 60;

        isLGCompressed = true;

        minUserPwd = maxUserPwd = minUserID = maxUserID = 0;

        isOTPEnabled = false;

        cacheTableLatestVersion = null;
        cacheTableVersion = new HashMap<>();

        showRWS_ForeignMarket = false;

        isSessionExpired = isTouchIDLogin = isFromMailbox = false;

        pastOrderPeriod = null;

        isBrokerQueueEnabled = false;

        d2FAOTPWaitTime = 0;

        // User database profile. Every row is visited and matched case-insensitively by key below.
        protfileCursor = DBController.getInstance().rawQuery("SELECT key, value FROM system_profile");
        // A null or empty result skips the loop. appName, orderSource, localCcy, localExchangeCode
        // and currentLanguageID then stay null, and userDBLatestVersion stays 0.
        if (protfileCursor != null && protfileCursor.getCount() > 0) {

            protfileCursor.moveToFirst();
            // The value column index is looked up once and reused for every row.
            int i = protfileCursor.getColumnIndex("value");

            do{
                String key = protfileCursor.getString(protfileCursor.getColumnIndex("key"));

                if(key.equalsIgnoreCase("app_name")) {
                    // The decryption key is the secondary credential's key followed by the
                    // primary's. The same concatenation is used for order_src below.
                    appName = Utility.getInstance().decryptString(protfileCursor.getString(i),
                            SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD());
                } else if (key.equalsIgnoreCase("order_src")) {
                    orderSource = Utility.getInstance().decryptString(protfileCursor.getString(i),
                            SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD());
                } else if (key.equalsIgnoreCase("db_version")) {
                    try {
                        userDBLatestVersion = Double.parseDouble(protfileCursor.getString(i));
                    } catch (NumberFormatException e) {
                        if(Trading.debugEnabled)
                            Log.e(TAG, "Exception while getting latest DB version - " + e.getMessage());

                        // A non-numeric version falls back to 1.
                        userDBLatestVersion = 1;
                    }
                } else if (key.equalsIgnoreCase("localCcy")) {
                    localCcy = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("localExchangeCode")) {
                    localExchangeCode = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("showRWS_ForeignMarket")) {
                    // Unlike the YES flags in getProfileInfo, this comparison is case-sensitive,
                    // so "yes" gives false.
                    showRWS_ForeignMarket = protfileCursor.getString(i).equals("YES");
                } else if (key.equalsIgnoreCase("default_LID")) {
                    SharedPreferences settings = WatchListItem.getInstance().getAppContext().getSharedPreferences("APP_PREF",
                            Context.MODE_PRIVATE);

                    // The stored preference is used whenever present. With no stored value the
                    // profile's default_LID value is used.
                    if(settings.getString("default_LID", null) != null) {
                        // The "en_US" default cannot apply here, because the null check above
                        // already found a value.
                        currentLanguageID = settings.getString("default_LID", "en_US").toString();
                    } else {
                        currentLanguageID = protfileCursor.getString(i);
                    }
                    // Runs for each default_LID row as it is met, so the locale is already applied
                    // before construction finishes.
                    reloadLanguageResources();
                }

            } while(protfileCursor.moveToNext());
        }

        // Closed after the loop whether or not any rows were found.
        if (protfileCursor != null) {
            protfileCursor.close();
        }

        // Second pass over the cache database profile. Only db_version is read there; other keys
        // are skipped.
        protfileCursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT key, value FROM system_profile", null);
        if (protfileCursor != null && protfileCursor.getCount() > 0) {

            protfileCursor.moveToFirst();
            int i = protfileCursor.getColumnIndex("value");

            do{
                String key = protfileCursor.getString(protfileCursor.getColumnIndex("key"));

                if (key.equalsIgnoreCase("db_version")) {
                    try {
                        cacheDBLatestVersion = Double.parseDouble(protfileCursor.getString(i));
                    } catch (NumberFormatException e) {
                        if(Trading.debugEnabled)
                            Log.e(TAG, "Exception while getting latest cached DB version - " + e.getMessage());

                        cacheDBLatestVersion = 1;
                    }

                }
            } while(protfileCursor.moveToNext());
        }

        if(protfileCursor != null) {
            protfileCursor.close();
        }
    }

    public static void resetInstance() {
        ourInstance = null;
    }


    /**
     * Each database version is set only when its query returns exactly one row; otherwise the
     * previous value stays. Text that does not parse gives 1. The method then merges every
     * table_cache_info row into cacheTableVersion.
     */
    public void readDBVersion() {
        Cursor cursor;

        cursor = DBController.getInstance().rawQueryWithArgs("SELECT value FROM system_profile WHERE key=?", new String[]{"db_version"});
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            try {
                userDBVersion = Double.parseDouble(cursor.getString(cursor.getColumnIndex("value")));
            } catch (NumberFormatException e) {
                if(Trading.debugEnabled)
                    Log.e(TAG, "Exception while getting user DB version");

                userDBVersion = 1;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT value FROM system_profile WHERE key=?", new String[]{"db_version"});

        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            try {
                cacheDBVersion = Double.parseDouble(cursor.getString(cursor.getColumnIndex("value")));
            } catch (NumberFormatException e) {
                if(Trading.debugEnabled)
                    Log.e(TAG, "Exception while getting cache DB version");

                cacheDBVersion = 1;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // Rows are merged into the map created in init. Repeated calls overwrite entries with the
        // same table_name and never remove entries whose rows are gone.
        cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT * FROM table_cache_info", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do{
                Map<String,String> valMap = new HashMap<String,String>();
                valMap.put("version",cursor.getString(cursor.getColumnIndex("table_version")));
                valMap.put("table_name",cursor.getString(cursor.getColumnIndex("server_table_name")));
                // A duplicate table_name keeps the last row's values.
                cacheTableVersion.put(cursor.getString(cursor.getColumnIndex("table_name")),valMap);

            } while(cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs an UPDATE only, so a key with no existing row is not inserted and its value then lives
     * only in memory. The value comes first to match the placeholder order.
     */
    private void updateSystemProfile(String value, String key) {
        DBController.getInstance().execUpdateWithArgs("UPDATE system_profile SET value=? WHERE key=?", new String[] { value, key });
    }


    /**
     * Returns false when there are no users. Otherwise it decides from the first user alone:
     * trading true with read-only true gives false, and any other pair, such as trading true with
     * read-only false, gives true.
     */
    public Boolean checkAddContracts() {
        ArrayList<UserInfo> users = userSettings.getUsers();
        Boolean result = false;

        if (users.size() == 0) {
            result = false;
        } else {
            // For now, only check if first user has contracts
            for (UserInfo ui : users) {
                UserInfo userInfo = ui;

                if (userInfo.getTrading() && userInfo.getReadOnly()) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            }

        }
        return result;
    }

    /**
     * Always returns true.
     */
    public Boolean checkMarginValuation() {
        boolean enable = true;
        return enable;
    }

    public String getAppName() {
        return appName;
    }

    public double getCacheDBLatestVersion() {
        return cacheDBLatestVersion;
    }

    public double getCacheDBVersion() {
        return cacheDBVersion;
    }

    public JSONObject getCacheTableLatestVersion() {
        return cacheTableLatestVersion;
    }

    public Map<String, Map<String, String>> getCacheTableVersion() {
        return cacheTableVersion;
    }

    public String getCounterSearchAction() {
        return counterSearchAction;
    }

    /**
     * Scans the languageavailable JSON resource for the entry whose id equals currentLanguageID
     * and returns its api_id. No match or a JSON error returns "".
     */
    public String getCurrentLanguageApiID() {
        String apiID = "";

        JSONArray langauageInfo = Utility.getInstance().readJsonArrayResource("languageavailable");

        try {
            for (int i = 0; i < langauageInfo.length(); i++) {
                JSONObject aLanguage = langauageInfo.getJSONObject(i);
                if (aLanguage.getString("id").equals(currentLanguageID)) {
                    apiID = aLanguage.getString("api_id");
                    return apiID;
                }
            }
        } catch (JSONException e) {
        }
        return apiID;
    }
    public String getCurrentLanguageID() {
        return currentLanguageID;
    }

    public Client getCurrentSelectedClient() {
        return currentSelectedClient;
    }

    public String getD2FACutOffDate() {
        return d2FACutOffDate;
    }

    public String getD2FAInfo() {
        return d2FAInfo;
    }

    public String getD2FAMode() {
        return d2FAMode;
    }

    public Integer getD2FAOTPWaitTime() {
        return d2FAOTPWaitTime;
    }


    public Integer getHbInterval() {
        return hbInterval;
    }

    public String getHelp_buysell() {
        return help_buysell;
    }

    public String getHelp_chart() {
        return help_chart;
    }

    public String getHelp_counterinfo() {
        return help_counterinfo;
    }

    public String getHelp_mainview() {
        return help_mainview;
    }

    public String getHelp_search() {
        return help_search;
    }

    public String getHelp_setting() {
        return help_setting;
    }

    public String getInitViewID() {
        return initViewID;
    }

    /**
     * The stamp is formatted to the second as 14 digits, year first, with the default locale. The
     * token input for a given counter therefore changes every second.
     */
    public String getLabCIToken(String counterIdentifier) {
        String minuteOfDay = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        return TokenGenerator.getInstance().generateToken(counterIdentifier, minuteOfDay);
    }

    /**
     * For "techAnalyzer" it returns the dashboard address built first. For "chartGenie" it returns
     * a block of comma-separated JSON members with no enclosing braces. Any other value, null
     * included, returns "". Each address comes from the broker.baseUrl system property when set,
     * and from the built-in default otherwise.
     */
    public String getLinkConnector(String str) {

        String resultLink = System.getProperty("broker.baseUrl", "https://sg.broker.example") + "/TA/TAv2/dashboard.jsp?platform=A";
        if ("chartGenie".equals(str)) {

            resultLink = " \"brokerIdentifier\": \"BROKER SG\",\n";
            resultLink += "\"alertHostPath\": \"" + System.getProperty("broker.baseUrl", "https://sg.broker.example") + "/TA/opencg\",\n";
            resultLink += "\"dividendHostPath\": \"" + System.getProperty("broker.baseUrl", "https://eod5.chartnexus.com") + "/MobileDiv/dividendapi\",\n";

            // Only the default for webviewUrl depends on Trading.environment2; a set
            // broker.baseUrl property gives the same result in both branches.
            if (Trading.environment2 == Trading.Environment.PRODUCTION) {
                resultLink += "\"webviewUrl\": \"" + System.getProperty("broker.baseUrl", "https://sg.broker.example") + "/TA/mobile/chart/cnx_mobile.jsp?platform=A\",\n";
            } else {
                resultLink += "\"webviewUrl\": \"" + System.getProperty("broker.baseUrl", "https://sguat.broker.example") + "/TA/mobile/chart/cnx_mobile.jsp?platform=A\",\n";
            }

            resultLink += "\"features\": [\"GLOBAL_ALERT\", \"GLOBAL_DIVIDEND\", \"CHART\", \"SECTOR_INFO\",\"DIVIDEND\"],\n";
            // pollerInterval is the last member and has no trailing comma, so the block can be
            // closed directly by the caller.
            resultLink += "\"pollerInterval\": 10\n";


        } else if ("techAnalyzer".equals(str)) {
            // the dashboard link above is used as is
        } else {
            resultLink = "";
        }
        return resultLink;
    }

    public String getLocalCcy() {
        return localCcy;
    }

    public String getLocalExchangeCode() {
        return localExchangeCode;
    }

    public Integer getMaxUserID() {
        return maxUserID;
    }

    public Integer getMaxUserPwd() {
        return maxUserPwd;
    }

    public Integer getMinUserID() {
        return minUserID;
    }

    public Integer getMinUserPwd() {
        return minUserPwd;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public String getOtpLinked() {
        return otpLinked;
    }

    public String getOtpType() {
        return otpType;
    }

    public String getPastOrderPeriod() {
        return pastOrderPeriod;
    }

    /**
     * Loads display and help settings from the user profile. init does not run it, so these fields
     * stay null, false or 0 until it is called. YES flags here compare case-insensitively, and a
     * non-numeric flashing duration gives 2.
     */
    public void getProfileInfo(){
        Cursor protfileCursor;

        protfileCursor = DBController.getInstance().rawQuery("SELECT key, value FROM system_profile");
        if (protfileCursor != null && protfileCursor.getCount() > 0) {

            protfileCursor.moveToFirst();
            int i = protfileCursor.getColumnIndex("value");

            do{
                String key = protfileCursor.getString(protfileCursor.getColumnIndex("key"));
                if (key.equalsIgnoreCase("push_flashing_duration")) {
                    try {
                        textFlashingDuration = Double
                                .parseDouble(protfileCursor.getString(i));
                    } catch (NumberFormatException e) {
                        // This log is written even when Trading.debugEnabled is off. The
                        // fallback duration is 2.
                        Log.e(TAG, "Exception while getting flashing duration - "
                                + e.getMessage());

                        textFlashingDuration = 2;
                    }
                }else if (key.equalsIgnoreCase("init_view")) {
                    initViewID = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("counter_search_action")) {
                    counterSearchAction = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("table_two_lines")) {
                    isTwoLineTable = protfileCursor.getString(i).equalsIgnoreCase("YES");
                } else if (key.equalsIgnoreCase("table_selection_style")) {
                    tableSelectionStyle = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("trade_thru_mdepth")) {
                    isTradeThruMD = protfileCursor.getString(i).equalsIgnoreCase("YES");
                } else if (key.equalsIgnoreCase("help_buysell")) {
                    help_buysell = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("help_chart")) {
                    help_chart = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("help_mainview")) {
                    help_mainview = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("help_search")) {
                    help_search = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("help_setting")) {
                    help_setting = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("help_counterinfo")) {
                    help_counterinfo = protfileCursor.getString(i);
                } else if (key.equalsIgnoreCase("show_mailbox_from_toast")) {
                    // The same case-insensitive YES test applies to table_two_lines and
                    // trade_thru_mdepth above.
                    showMailboxFromToast = protfileCursor.getString(i).equalsIgnoreCase("YES");

                } else if (key.equalsIgnoreCase("default_LID")) {
                    SharedPreferences settings = WatchListItem.getInstance().getAppContext().getSharedPreferences("APP_PREF",
                            Context.MODE_PRIVATE);

                   // Same rule as in init: a missing preference gives the profile value.
                   if(settings.getString("default_LID", null) != null) {
                        currentLanguageID = settings.getString("default_LID", "en_US").toString();
                    } else {
                        currentLanguageID = protfileCursor.getString(i);
                    }

                    // As in init, each default_LID row reloads the language resources, which needs
                    // the WatchListItem activity to exist.
                    reloadLanguageResources();
                }
            } while(protfileCursor.moveToNext());
        }

        if (protfileCursor != null) {
            protfileCursor.close();
        }
    }

    public String getPublicKey() {
        return publicKey;
    }

    public JSONObject getPushNotifMsg() {
        return pushNotifMsg;
    }

    public String getPushNotif_tokenID() {
        return pushNotif_tokenID;
    }

    public Integer getRefreshOrderInterval() {
        return refreshOrderInterval;
    }

    /**
     * "KLS" and "KLSS" both read the "KLS" market entry and add " FTSE" or " Sectorial"; other
     * codes read their own entry and add no suffix. With zh_CN the market name is used, otherwise
     * the market code, so "KLSS" under en_US gives the KLS code plus " Sectorial". userSettings,
     * currentLanguageID and the looked-up entry must be non-null.
     */
    public String getSectorialExchangeName(String exchCode) {
        if ("KLS".equals(exchCode)) {
            MarketInfo marketInfo = (MarketInfo) getInstance().getUserSettings().getMarketInfoMap().get("KLS");
            if(getInstance().getCurrentLanguageID().equals("zh_CN")){
                return marketInfo.getMarketName()+" FTSE";
            }else {
                return marketInfo.getMarketCode()+" FTSE";
            }

        }
        else if ("KLSS".equals(exchCode)) {
            MarketInfo marketInfo = (MarketInfo) getInstance().getUserSettings().getMarketInfoMap().get("KLS");
            if(getInstance().getCurrentLanguageID().equals("zh_CN")){
                return marketInfo.getMarketName()+" Sectorial";
            }else {
                return marketInfo.getMarketCode()+" Sectorial";
            }
        }
        else {
            MarketInfo marketInfo = (MarketInfo) getInstance().getUserSettings().getMarketInfoMap().get(exchCode);
            if(getInstance().getCurrentLanguageID().equals("zh_CN")){
                return marketInfo.getMarketName();
            }else {
                return marketInfo.getMarketCode();
            }
        }
    }

    public Boolean getShowRWS_ForeignMarket() {
        return showRWS_ForeignMarket;
    }

    public String getTableSelectionStyle() {
        return tableSelectionStyle;
    }

    public double getTextFlashingDuration() {
        return textFlashingDuration;
    }

    public String getTokenSalt() {
        return tokenSalt;
    }

    public Integer getUnreadAlert() {
        return unreadAlert;
    }

    public Integer getUnreadAlertCount() {
        return unreadAlertCount;
    }

    public double getUserDBLatestVersion() {
        return userDBLatestVersion;
    }

    public double getUserDBVersion() {
        return userDBVersion;
    }

    /**
     * Builds "v,d,v,d…" over the user's exchange codes in getExchangeCodes order. Here v is
     * Trading.Exchange.valueForCode(code), and d is that code's delay from reserved_table_3 (col_1
     * holds the code, col_2 the delay) or "0" when no row matches. For two codes mapping to 1 and
     * 3, where only the first has delay "15", the result is "1,15,3,0".
     */
    public String getUserExchDelayList(){
        JSONObject exchange_delay_list = new JSONObject();

        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_1, col_2 FROM " + "reserved_table_3", new String[0]);

        // moveToFirst is false for an empty table, so the map stays empty and every code gets "0".
        if (cursor.moveToFirst()) {
            do {
                String exchangeCode = cursor.getString(cursor.getColumnIndex("col_1"));
                String delay = cursor.getString(cursor.getColumnIndex("col_2"));

                try {
                    exchange_delay_list.put(exchangeCode, delay);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        String exchList = "";
        String delayString = "";

        for (String symbol : SLEnvironment.getInstance().getUserSettings().getExchangeCodes()) {
            try {
                if(exchange_delay_list.has(symbol)) {
                    delayString = exchange_delay_list.getString(symbol);
                } else {
                    delayString = "0";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Codes that map to -1 add nothing to the list, not even their delay.
            if (Trading.Exchange.valueForCode(symbol) != -1) {
                if(exchList.length() == 0)
                    exchList = exchList.concat(Trading.Exchange.valueForCode(symbol).toString()).concat(",").concat(delayString);
                else
                    exchList = exchList.concat(",").concat(Trading.Exchange.valueForCode(symbol).toString()).concat(",").concat(delayString);

            }
        }

        return exchList;
    }

    /**
     * The same list as getUserExchDelayList without the delays, such as "1,3". It is "" when no
     * code maps to a value other than -1.
     */
    public String getUserExchList(){
        String exchList = "";

        for (String symbol : SLEnvironment.getInstance().getUserSettings().getExchangeCodes()) {
            if (Trading.Exchange.valueForCode(symbol) != -1) {
                if(exchList.length() == 0)
                    exchList = exchList.concat(Trading.Exchange.valueForCode(symbol).toString());
                else
                    exchList = exchList.concat(",").concat(Trading.Exchange.valueForCode(symbol).toString());

            }
        }

        return exchList;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * First tries a no-argument method named "get" plus propName with its first letter
     * upper-cased, so "appName" reaches getAppName. It then tries a method named exactly propName,
     * such as "isTwoLineTable". Only methods declared in this class are found. An exception in any
     * lookup or call leaves the result null.
     */
    public Object getValue(String propName) {
        Object value = null;
        Method getMethod = null;

        try {
            getMethod = getClass().getDeclaredMethod("get" + propName.substring(0, 1).toUpperCase() + propName.substring(1));

            value = getMethod.invoke(this);
        } catch (Exception e) {
            getMethod = null;
        }

        try {
            if (getMethod == null) {
                getMethod = getClass().getDeclaredMethod(propName);

                value = getMethod.invoke(this);
            }
        } catch (Exception e) {
        }

        return value;
    }


    /**
     * Returns the account keys in the order getAccounts returns the accounts; userSettings must be
     * set.
     */
    public ArrayList<String> getWatchListId() {
        ArrayList<ClientAccount> aList = getInstance().getUserSettings().getAccounts();

        ArrayList<String> aList2 = new ArrayList<>();
        for(ClientAccount clientAcc : aList) {
            aList2.add(clientAcc.getAccountKey());
        }

        return aList2;
    }

    /**
     * One entry per stored counter, in store order. Each exchange code is converted with
     * Trading.Exchange.valueForCode.
     */
    public ArrayList<CounterInfo> getWatchlistCounters(String watchListID) {

        List<StockCounter> aList = LocalSettingsStore.getInstance().getWatchListCounters(watchListID);

        ArrayList<CounterInfo> aList2 = new ArrayList<CounterInfo>();

        for(StockCounter aStock : aList) {
            CounterInfo aNCounter = new CounterInfo(Trading.Exchange.valueForCode(aStock.getExchCode()), aStock.getStockCode(), aStock.getStockName());
            aList2.add(aNCounter);
        }

        return aList2;
    }


    public String getdE2ePublicKey() {
        return dE2ePublicKey;
    }

    public boolean isBrokerQueueEnabled() {
        return isBrokerQueueEnabled;
    }

    public Boolean isD2FAEnabled() {
        return isD2FAEnabled;
    }

    public Boolean isEnabledQtyInputFormatting() {
        return isEnabledQtyInputFormatting;
    }

    public boolean isFromMailbox() {
        return isFromMailbox;
    }

    public Boolean isGlobal2FAEnabled() {
        return isGlobal2FAEnabled;
    }

    public Boolean isLGCompressed() {
        return isLGCompressed;
    }

    /**
     * Only the counter is upper-cased, so localExchangeCode matches only if it is stored in upper
     * case. It must be non-null, which needs the localExchangeCode profile row.
     */
    public Boolean isLocalExchangeCode(String counter) {
        return counter.toUpperCase().startsWith(localExchangeCode);
    }

    public Boolean isOTPEnabled() {
        return isOTPEnabled;
    }

    public boolean isPushNotifRegistered() {
        return isPushNotifRegistered;
    }

    public boolean isSessionExpired() {
        return isSessionExpired;
    }

    public boolean isShowMailboxFromToast() {
        return showMailboxFromToast;
    }

    public boolean isTouchIDLogin() {
        return isTouchIDLogin;
    }

    public boolean isTradeThruMD() {
        return isTradeThruMD;
    }

    public boolean isTwoLineTable() {
        return isTwoLineTable;
    }

    public boolean islocalDeregister() {
        return islocalDeregister;
    }

    /**
     * Splits the language ID on "_" and uses at most the first two parts: "zh_CN" gives
     * Locale("zh", "CN"), "en" gives Locale("en"). currentLanguageID and the WatchListItem activity
     * must be non-null. The process default locale and both the activity's base context and the
     * application context are updated.
     */
    public void reloadLanguageResources() {
        String language = null;
        String country = null;

        if(currentLanguageID.contains("_")) {
            language = currentLanguageID.split("_")[0];
            country = currentLanguageID.split("_")[1];
        } else {
            language = currentLanguageID;
        }

        Locale locale;

        if(country == null) {
            locale = new Locale(language);
        } else {
            locale = new Locale(language, country);
        }

        // Changes the default locale for the whole process, so any later formatting that uses the
        // default Locale follows the new language.
        Locale.setDefault(locale);
        Configuration config = WatchListItem.getInstance().getActivity().getBaseContext().getResources().getConfiguration();
        config.locale = locale;

        WatchListItem.getInstance().getActivity().getBaseContext().getResources().updateConfiguration(config, WatchListItem.getInstance().getActivity().getBaseContext().getResources().getDisplayMetrics());

        Configuration config2 = WatchListItem.getInstance().getActivity().getApplicationContext().getResources().getConfiguration();
        config2.locale = locale;

        // The application context's resources are updated with the display metrics of the
        // activity's base context.
        WatchListItem.getInstance().getActivity().getApplicationContext().getResources().updateConfiguration(config2, WatchListItem.getInstance().getActivity().getBaseContext().getResources().getDisplayMetrics());

        // Posted to the main handler so the WebView is built on the main thread whatever thread
        // called this method.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                WebView view = new WebView(WatchListItem.getInstance().getAppContext()); // do not get activity context, use app context instead
                view.destroy();
            }
        });

    }


    public void setBrokerQueueEnabled(boolean brokerQEnabled) {
        isBrokerQueueEnabled = brokerQEnabled;
    }

    public void setCacheTableLatestVersion(JSONObject jsonObj) {
        cacheTableLatestVersion = jsonObj;
    }

    /**
     * Kept in memory and written to system_profile; getProfileInfo reads the same key back.
     */
    public void setCounterSearchAction(String action) {
        counterSearchAction = action;
        updateSystemProfile(action, "counter_search_action");
    }

    /**
     * The ID is written to system_profile only once userSettings is set. The reload always runs,
     * so lang must be non-null. A value saved in APP_PREF by setLanguageID still takes priority
     * when the profile is read again.
     */
    public void setCurrentLanguageID (String lang) {
        currentLanguageID = lang;
        if (userSettings != null) {
            updateSystemProfile(lang, "default_LID");
        }
        reloadLanguageResources();
    }

    /**
     * The field is updated before the broadcast is sent, so receivers read the new client.
     */
    public void setCurrentSelectedClient(Client client) {
        currentSelectedClient = client;

        // Local event Broadcast
        Intent intent = new Intent("");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
    }

    public void setD2FACutOffDate(String d2FACutOffDate) {
        this.d2FACutOffDate = d2FACutOffDate;
    }

    public void setD2FAEnabled(Boolean isD2FAEnabled) {
        this.isD2FAEnabled = isD2FAEnabled;
    }

    public void setD2FAInfo(String d2FAInfo) {
        this.d2FAInfo = d2FAInfo;
    }

    public void setD2FAMode(String d2FAMode) {
        this.d2FAMode = d2FAMode;
    }

    public void setD2FAOTPWaitTime(Integer d2FAOTPWaitTime) {
        this.d2FAOTPWaitTime = d2FAOTPWaitTime;
    }

    public void setGlobal2FAEnabled(Boolean isGlobal2FAEnabled) {
        this.isGlobal2FAEnabled = isGlobal2FAEnabled;
    }

    public void setHbInterval(Integer hbInterval) {
        this.hbInterval = hbInterval;
    }

    /**
     * The new value is written to system_profile only when a previous value is loaded, such as
     * after getProfileInfo; before that only memory changes. The other help setters below follow
     * the same rule.
     */
    public void setHelp_buysell(String help) {
        if (help_buysell != null) {
            updateSystemProfile(help, "help_buysell");
        }
        help_buysell = help;
    }

    public void setHelp_chart(String help) {
        if (help_chart != null) {
            updateSystemProfile(help, "help_chart");
        }
        help_chart = help;
    }

    public void setHelp_counterinfo(String help) {
        if (help_counterinfo != null) {
            updateSystemProfile(help, "help_counterinfo");
        }
        help_counterinfo = help;
    }

    public void setHelp_mainview(String help) {
        if (help_mainview != null) {
            updateSystemProfile(help, "help_mainview");
        }
        help_mainview = help;
    }

    public void setHelp_search(String help) {
        if (help_search != null) {
            updateSystemProfile(help, "help_search");
        }
        help_search = help;
    }

    public void setHelp_setting(String help) {
        if (help_setting != null) {
            updateSystemProfile(help, "help_setting");
        }
        help_setting = help;
    }

    /**
     * Written through to the init_view row that getProfileInfo reads.
     */
    public void setInitViewID(String initViewID) {
        this.initViewID = initViewID;
        updateSystemProfile(initViewID, "init_view");
    }

    /**
     * Stored as "YES" or "NO". The argument must be non-null because it is unboxed for the choice.
     */
    public void setIsEnabledQtyInputFormatting(Boolean isEnabledQtyInputFormatting) {
        this.isEnabledQtyInputFormatting = isEnabledQtyInputFormatting;
        updateSystemProfile(isEnabledQtyInputFormatting ? "YES" : "NO", "enable_qty_input_formatting");
    }

    public void setIsFromMailbox(boolean isFromMailbox) {
        this.isFromMailbox = isFromMailbox;
    }

    public void setIsLGCompressed(Boolean isLGCompressed) {
        this.isLGCompressed = isLGCompressed;
    }

    public void setIsOTPEnabled(Boolean isOTPEnabled) {
        this.isOTPEnabled = isOTPEnabled;
    }

    public void setIsSessionExpired(boolean isSessionExpired) {
        this.isSessionExpired = isSessionExpired;
    }

    public void setIsTouchIDLogin(boolean isTouchIDLogin) {
        this.isTouchIDLogin = isTouchIDLogin;
    }

    public void setIslocalDeregister(boolean isDeregister) {
        this.islocalDeregister = isDeregister;
    }

    /**
     * Saves the ID to APP_PREF under default_LID only when LanguageManager accepts the switch;
     * commit writes synchronously. currentLanguageID is not changed here. init and getProfileInfo
     * pick up the saved value the next time they read default_LID.
     */
    public void setLanguageID(String languageID) {
        if(LanguageManager.getInstance().switchLanguage(languageID)){
            SharedPreferences settings = WatchListItem.getInstance().getAppContext().getSharedPreferences("APP_PREF",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("default_LID", languageID);
            editor.commit();
        }
    }

    public void setMaxUserID(Integer maxID) {
        this.maxUserID = maxID;
    }

    public void setMaxUserPwd(Integer maxPwd) {
        this.maxUserPwd = maxPwd;
    }

    public void setMinUserID(Integer minID) {
        this.minUserID = minID;
    }

    public void setMinUserPwd(Integer minPwd) {
        this.minUserPwd = minPwd;
    }

    public void setOtpLinked(String otpLinked) {
        this.otpLinked = otpLinked;
    }

    public void setOtpType(String otpType) {
        this.otpType = otpType;
    }

    public void setPastOrderPeriod(String period) {
        this.pastOrderPeriod = period;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPushNotifMsg(JSONObject pushNotifMsg) {
        this.pushNotifMsg = pushNotifMsg;
    }

    public void setPushNotifRegistered(boolean isPushNotifRegistered) {
        this.isPushNotifRegistered = isPushNotifRegistered;
    }

    public void setPushNotif_tokenID(String pushNotif_tokenID) {
        this.pushNotif_tokenID = pushNotif_tokenID;
    }

    public void setRefreshOrderInterval(Integer refreshOrderInterval) {
        this.refreshOrderInterval = refreshOrderInterval;
    }

    /**
     * Written through to the table_selection_style row that getProfileInfo reads.
     */
    public void setTableSelectionStyle(String tableSelectionStyle) {
        this.tableSelectionStyle = tableSelectionStyle;
        updateSystemProfile(tableSelectionStyle, "table_selection_style");
    }

    public void setTokenSalt(String tokenSalt) {
        this.tokenSalt = tokenSalt;
    }

    /**
     * Stored as "YES" or "NO", which getProfileInfo reads back case-insensitively. setTwoLineTable
     * below works the same way.
     */
    public void setTradeThruMD(boolean tradeThruMD) {
        this.isTradeThruMD = tradeThruMD;
        updateSystemProfile(tradeThruMD ? "YES" : "NO", "trade_thru_mdepth");
    }

    public void setTwoLineTable(boolean isTwoLines) {
        this.isTwoLineTable = isTwoLines;
        updateSystemProfile(isTwoLines ? "YES" : "NO", "table_two_lines");
    }

    public void setUnreadAlert(Integer unreadAlert) {
        this.unreadAlert = unreadAlert;
    }

    public void setUnreadAlertCount(Integer unreadAlertCount) {
        this.unreadAlertCount = unreadAlertCount;
    }

    /**
     * Must be set before any call that reads users, markets, exchange codes or accounts. It must
     * also be set before setCurrentLanguageID persists the language.
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Looks for a setter named "set" plus the capitalized propName that takes exactly one String.
     * Setters taking boolean, Integer or Boolean are never reached: "otpType" reaches setOtpType,
     * but "hbInterval" does not. A missing method, an empty name or a non-String value is silently
     * ignored.
     */
    public void setValue(String propName, Object value) {
        if (propName == null)
            return;

        try {
            Method getMethod = getClass().getDeclaredMethod("set" + propName.substring(0, 1).toUpperCase() + propName.substring(1), String.class);

            getMethod.invoke(this, value);
        } catch (Exception e) {
        }
    }

    public void setdE2ePublicKey(String dE2ePublicKey) {
        this.dE2ePublicKey = dE2ePublicKey;
    }


}
