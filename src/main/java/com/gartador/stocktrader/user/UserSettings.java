/*
 * Stores session, account, market and server settings and turns server JSON into them. The
 * constructor sets defaults, and the apply methods then fill in state. applySettingsMap copies
 * key/value pairs with upper-cased keys and parses a fixed set of them into typed fields.
 * applyMarketJson builds a MarketInfo per market, with flags taken from the marketInfos array.
 * applyQuoteArray appends ProfileInfo records and applyMapListJson appends SLMap pairs.
 * getServiceAccess reads the same marketInfos array to decide a QuoteAccessState, which
 * getServiceMessageKey turns into a message key. setMarketInfos must therefore run before
 * applyMarketJson, and before getServiceAccess can report any market's access.
 */
package com.gartador.stocktrader.user;

import android.util.Log;

import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.entity.SLMap;

import app.core.Trading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session, account and market settings. Many collections are created empty, while the JSON fields,
 * snapshotMarkets, selectedCodes and several lists stay null until set.
 */
public class UserSettings {

    private boolean loggedIn;
    private boolean demoMode;
    private boolean skipCache;
    /**
     * isEnabled unboxes enabled, so it has to stay non-null. The constructor sets it false and
     * setEnabled takes a primitive, which keeps it non-null.
     */
    private Boolean enabled;
    private Boolean ready;
    /**
     * Boxed, but it starts true and is only set from a primitive, so isLocalClientSearch can
     * always unbox it.
     */
    private Boolean localClientSearch;
    private String customerId;
    private ArrayList<Client> clientList;
    private ArrayList<Client> linkedClients;
    private HashMap<String, String> preferences;
    private String serverId;
    private String regionCode;
    private String sessionId;
    private String sessionKey;
    private String touchIdSetting;
    private String userId;
    private String pinCode;
    private String accountName;
    private String accountNumber;
    private String languageCode;
    private String locale;
    private String loginHint;

    /**
     * The constructor assigns userKey, accountType, maxWatchListCounters and retryTimeout again
     * after these initializers run, so the constructor's values are the ones that hold.
     */
    private String userKey = "";
    private boolean refreshing = false;

    private String tradingDay;
    private String tradeDate;
    private String languageID;
    private ArrayList<String> selectedCodes = null;

    private String groupCode;
    private String orderMode;
    private String orderRef;

    private JSONObject sessionJson = null;
    private JSONObject newsCountries = null;
    private JSONObject alertPreferences = null;
    private JSONObject menuSettings = null;
    private JSONObject mrdTrdVisible = null;
    private String earliestDate;
    private String sourceKey;

    private String statusCode;
    private Integer errorCode;

    /**
     * Array of JSON objects, each mapping market codes to per-market objects that hold service
     * values and a Flags array. It is read by findMarketInfo, getServiceAccess and the checkFor
     * helpers.
     */
    private JSONArray marketInfos;
    private JSONArray menuSequence;
    private String smsSubscribed;
    private String accountType = "CL";
    private String marketGroup;
    private Integer pollSeconds;
    private Integer timeoutSeconds;
    private Integer maxWatchListCounters = 50;
    private Integer maxRetries;
    private Integer maxAlertCount;
    private Integer retryTimeout = 30;
    private Integer orderLimit;

    /**
     * Market codes in the order applyMarketJson added them; the markets field maps each code to
     * its MarketInfo.
     */
    private ArrayList<String> marketCodes;
    private ArrayList<String> symbolCodes;

    private ArrayList<String> tradableSymbols;
    private ArrayList<String> watchSymbols;

    /**
     * applySettingsMap stores keys here upper-cased; getExchangeMap returns this map.
     */
    private HashMap<String, String> settingsMap;
    /**
     * Created empty and returned by getAcceptedTerms; nothing in this class fills it.
     */
    private Map<String, Boolean> featureFlags;

    private ArrayList<String> nativeStopExchanges;
    private ArrayList<String> favourites;
    private JSONObject tradingRules = null;
    private ArrayList<SLMap> mapList;
    private ArrayList<String> exchangeCodes;
    private Map<String,MarketInfo> markets;
    private ArrayList<ClientAccount> accounts;
    /**
     * applyQuoteArray appends to this list, and nothing here clears it.
     */
    private ArrayList<ProfileInfo> profiles;
    private HashMap<String, JSONObject> snapshotMarkets = null;
    private ArrayList<UserInfo> users;
    /**
     * No defaults, so getCanTrade returns null until setCanTrade runs.
     */
    private Boolean hasAgreed;
    private Boolean canTrade;

    /**
     * Defaults: poll 5 s, timeout 15 s, max items 50, retry timeout 30, account type "CL", order
     * mode and status "N". maxRetries, maxAlertCount and orderLimit stay null until the settings
     * supply them.
     */
    public UserSettings() {
        enabled = ready = false;
        userKey = "";
        accountType = "CL";
        retryTimeout = 30;
        users = new ArrayList<>();
        featureFlags = new HashMap<>();
        mapList = new ArrayList<>();
        exchangeCodes = new ArrayList<>();
        tradableSymbols = new ArrayList<>();
        watchSymbols = new ArrayList<>();
        markets = new HashMap<>();
        accounts = new ArrayList<>();
        marketCodes = new ArrayList<>();
        favourites = new ArrayList<>();
        settingsMap = new HashMap<>();
        maxWatchListCounters = 50;
        pollSeconds = 5;
        sessionJson = null;
        tradingRules = null;
        snapshotMarkets = null;
        symbolCodes = new ArrayList<>();
        profiles = new ArrayList<>();
        smsSubscribed = "";
        timeoutSeconds = 15;
        localClientSearch = true;
        languageCode = "";
        groupCode = "";
        orderMode = "N";
        statusCode = "N";
        nativeStopExchanges = new ArrayList<>();
    }

    /**
     * marketInfos is an array of objects keyed by market code, and the first object that has the
     * code wins. marketInfos must be set before this is called; getServiceAccess checks for null
     * first. A JSON error stops the scan and returns null, the same as not found.
     */
    private JSONObject findMarketInfo(String marketCode) {
        try {
            for (int i = 0; i < marketInfos.length(); i++) {
                JSONObject json = marketInfos.getJSONObject(i);
                // Example: with [{"SG":{...}},{"HK":{...}}], findMarketInfo("HK") skips the first
                // object and returns the inner object of the second. A code present in none of
                // them returns null.
                if (json.has(marketCode)) {
                    return json.getJSONObject(marketCode);
                }
            }
        } catch (JSONException e) {
            // Logged only when Trading.debugEnabled is set; otherwise a malformed entry just
            // yields null.
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while getting market info " + e.getMessage()); }
        }
        return null;
    }

    // SETTERS

    public void setStatusCode(String st) {
        statusCode = st;


    }
    public void setLocalClientSearch(boolean al) {
        localClientSearch = al;

    }
    public void setGroupCode(String code) {
        groupCode = code;

    }
    public void setLanguageCode(String code) {
        languageCode = code;

    }
    public void setOrderMode(String mode) {
        orderMode = mode;

    }

    public void setCanTrade(Boolean b) {
        canTrade = b;

    }
    public void setHasAgreed(Boolean b) {
        hasAgreed = b;
    }

    public void setUserKey(String id) {
        userKey = id;
    }
    public void setAccountType(String type) { accountType = type; }
    public void setMaxWatchListCounters(Integer count) { maxWatchListCounters = count; }
    public void setPollSeconds(Integer s) { pollSeconds = s; }
    public void setMaxRetries(Integer count) { maxRetries = count; }
    public void setMaxAlertCount(Integer count) { maxAlertCount = count; }
    public void setRetryTimeout(Integer count) { retryTimeout = count; }
    public void setTradeDate(String date) { tradeDate = date; }
    public void setSmsSubscribed(String subscribed) { smsSubscribed = subscribed; }
    public void setMarketGroup(String group) { marketGroup = group; }
    public void setSessionJson(JSONObject json) { sessionJson = json; }
    public void setNewsCountries(JSONObject json) { newsCountries = json; }
    public void setMenuSettings(JSONObject json) { menuSettings = json; }
    public void setAlertPreferences(JSONObject json) { alertPreferences = json; }
    public void setMarketInfos(JSONArray json) { marketInfos = json; }
    public void setSourceKey(String k) { sourceKey = k; }
    public void setTradingRules(JSONObject rules) { tradingRules = rules; }
    public void setSnapshotMarkets(HashMap<String, JSONObject> map) { snapshotMarkets = map; }
    public void setTradingDay(String day) { tradingDay = day; }
    public void setServerId(String id) { serverId = id; }
    public void setTimeoutSeconds(Integer timeout) { timeoutSeconds = timeout; }
    public void setSelectedCodes(ArrayList<String> codes) { selectedCodes = codes; }
    public void setErrorCode(Integer code) { errorCode = code; }
    public void setOrderLimit(Integer limit) { orderLimit = limit; }
    public void setAccounts(ArrayList<ClientAccount> values) { accounts = values; }
    public void setLoggedIn(boolean b) { loggedIn = b; }
    public void setDemoMode(boolean b) { demoMode = b; }
    public void setSkipCache(boolean b) { skipCache = b; }
    public void setRefreshing(boolean b) { refreshing = b; }
    public void setPreferences(HashMap map) { preferences = map; }
    public void setSettingsMap(HashMap<String, String> map) { settingsMap = map; }
    public void setClientList(ArrayList<Client> list) { clientList = list; }
    public void setLinkedClients(ArrayList<Client> list) { linkedClients = list; }
    public void setUserId(String id) { userId = id; }
    public void setCustomerId(String id) { customerId = id; }
    public void setSessionId(String id) { sessionId = id; }
    public void setSessionKey(String key) { sessionKey = key; }
    public void setTouchIdSetting(String code) { touchIdSetting = code; }
    public void setAccountName(String name) { accountName = name; }
    public void setAccountNumber(String number) { accountNumber = number; }
    public void setLanguageID(String id) { languageID = id; }
    public void setLocale(String l) { locale = l; }
    public void setPinCode(String code) { pinCode = code; }
    public void setOrderRef(String ref) { orderRef = ref; }
    public void setLoginHint(String hint) { loginHint = hint; }
    public void setMrdTrdVisible(JSONObject json) { mrdTrdVisible = json; }

    // GETTERS
    public String getTradingDay() { return tradingDay; }
    public String getServerId() { return serverId; }
    public Integer getTimeoutSeconds() { return timeoutSeconds; }
    public ArrayList<String> getSelectedCodes() { return selectedCodes; }
    public Integer getErrorCode() { return errorCode; }
    public Integer getOrderLimit() { return orderLimit; }
    /**
     * Returns featureFlags.
     */
    public Map<String,Boolean> getAcceptedTerms() { return featureFlags; }
    /**
     * Returns settingsMap, whose keys applySettingsMap upper-cases.
     */
    public HashMap<String, String> getExchangeMap() { return settingsMap; }
    public ArrayList<ClientAccount> getAccounts() { return accounts; }
    /**
     * Returns the raw marketInfos array, which is null until setMarketInfos runs.
     */
    public JSONArray getServiceSubscriptions() { return marketInfos; }
    public String getSourceKey() { return sourceKey; }
    /**
     * Returns tradingRules, which is null until setTradingRules runs.
     */
    public JSONObject getExchangeDefaults() { return tradingRules; }
    public HashMap<String, JSONObject> getSnapshotMarkets() { return snapshotMarkets; }
    public JSONObject getSessionJson() { return sessionJson; }
    public JSONObject getNewsCountries() { return newsCountries; }
    public JSONObject getAlertPreferences() { return alertPreferences; }
    public JSONObject getMenuSettings() { return menuSettings; }
    public String getTradeDate() { return tradeDate; }
    public String getMarketGroup() { return marketGroup; }
    /**
     * Returns accountType: "CL" by default, or whatever TRD_ACC_TYPE set in applySettingsMap.
     */
    public String getUserType() { return accountType; }
    public String getSmsSubscribed() { return smsSubscribed; }
    public Integer getPollSeconds() { return pollSeconds; }
    public Integer getMaxWatchListCounters() { return maxWatchListCounters; }
    public Integer getMaxRetries() { return maxRetries; }
    public Integer getMaxAlertCount() { return maxAlertCount; }
    public boolean isLoggedIn() { return loggedIn; }
    public boolean isDemoMode() { return demoMode; }
    public boolean isSkipCache() { return skipCache; }
    public boolean isRefreshing() { return refreshing; }
    public boolean isLocalClientSearch() { return localClientSearch; }
    public Boolean getCanTrade() { return canTrade; }
    public ArrayList<Client> getClientList() { return clientList; }
    public ArrayList<Client> getLinkedClients() { return linkedClients; }
    public String getUserId() { return userId; }
    /**
     * Returns customerId as stored by setCustomerId.
     */
    public String getLoginId() { return customerId; }
    public String getSessionId() { return sessionId; }
    public String getSessionKey() { return sessionKey; }
    public String getTouchIdSetting() { return touchIdSetting; }
    public String getAccountName() { return accountName; }
    public String getAccountNumber() { return accountNumber; }
    public String getLanguageID() { return languageID; }
    public String getLoginHint() { return loginHint; }
    /**
     * Returns locale as stored by setLocale.
     */
    public String getMarketIdPrefix() { return locale; }
    public ArrayList<String> getFavourites() { return favourites; }
    public ArrayList<String> getNativeStopExchanges() { return nativeStopExchanges; }
    public ArrayList<UserInfo> getUsers() { return users; }
    public ArrayList<ProfileInfo> getProfiles() { return profiles; }
    public ArrayList<String> getExchangeCodes() { return exchangeCodes; }
    public Map<String,MarketInfo> getMarketInfoMap() { return markets; }
    public ArrayList<String> getWatchSymbols() { return watchSymbols; }
    public ArrayList<String> getTradableSymbols() { return tradableSymbols; }
    public ArrayList<String> getMarketCodes() { return marketCodes; }
    public ArrayList<String> getSymbolCodes() { return symbolCodes; }
    public ArrayList<SLMap> getMapList() { return mapList; }

    // SETTERS
    public void setEnabled(boolean b) { enabled = b; }

    // GETTERS
    public boolean isEnabled() { return enabled; }

    /**
     * Each element needs string "item" and "value" fields. The try sits inside the loop, so a bad
     * element is logged and skipped while later elements are still added. Pairs are appended, so
     * calling twice duplicates them. Example: [{"item":"A","value":"1"},{"item":"B"}] adds only
     * the A pair.
     */
    public void applyMapListJson(JSONArray arr) {
        for(int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = arr.getJSONObject(i);
                String item = json.getString("item");
                String value = json.getString("value");
                SLMap node = new SLMap(item, value);
                mapList.add(node);
            } catch (JSONException e) {
                Log.e("UserSettings", "Exception while applying map list JSON " + e.getMessage());
            }
        }
    }

    public void setEarliestDate(String code) {
        earliestDate = code;
    }

    public String getEarliestDate() { return earliestDate; }

    public void setRegionCode(String code) {
        regionCode = code;

    }

    public String getRegionCode() { return regionCode; }

    /**
     * Keeps the eStatement menu sequence array as given; it is not copied or parsed.
     */
    public void applyArrayData(JSONArray arr) { menuSequence = arr; }

    /**
     * Keys are upper-cased after the value is read, so "poll_interval" and "POLL_INTERVAL" land on
     * the same entry and the one iterated later wins. settingsMap is never cleared, so repeated
     * calls merge with earlier entries.
     */
    public void applySettingsMap(JSONObject arr) {
        final Iterator<String> iter = arr.keys();
        String key;

      // The try is inside the loop, so a value that getString rejects is logged and the remaining
      // keys are still copied.
      while(iter.hasNext()){
            try {

                key = iter.next();
                String value = arr.getString(key);
                key = key.toUpperCase();
                settingsMap.put(key, value);

            } catch (JSONException e) {
                Log.e("UserSettings" , "Exception while applying settings map " + e.getMessage());
            }
         }
        // Each numeric setting is parsed in its own try. A missing key makes parseInt(null) throw
        // NumberFormatException, as does a non-numeric value; the field then keeps its previous
        // value and later settings are still read. Example: {"poll_interval":"10"} sets
        // pollSeconds to 10 and leaves timeoutSeconds at 15.
        try {
            String s = settingsMap.get("MAX_ORDER_LIMIT");
            setOrderLimit(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s = settingsMap.get("POLL_INTERVAL");
            setPollSeconds(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s = settingsMap.get("REQ_TIMEOUT");
            setTimeoutSeconds(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s = settingsMap.get("MAX_LIST_SIZE");
            setMaxWatchListCounters(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s = settingsMap.get("MAX_RETRIES");
            setMaxRetries(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s = settingsMap.get("RETRY_TIMEOUT");
            setRetryTimeout(Integer.parseInt(s));
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        // The string settings do not throw here, so a missing key stores null in the field. If
        // TRD_ACC_TYPE is absent, the "CL" default is replaced by null.
        try {
            String s = settingsMap.get("TRD_ACC_TYPE");
            setAccountType(s);
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            // The DEFAULT_CURRENCY value is stored through setSmsSubscribed, so getSmsSubscribed
            // returns it afterwards.
            String s =  settingsMap.get("DEFAULT_CURRENCY");
            setSmsSubscribed(s);
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
        try {
            String s =  settingsMap.get("TRADING_DATE");
            setTradeDate(s);
        }catch (Exception ex) {
            Log.e("AppCore","Exception while parsing settings: " + ex.getMessage());
        }
    }

    /**
     * Four states map to fixed message keys, and any other state gives an empty string. A null
     * state throws NullPointerException from the switch.
     */
    public String getServiceMessageKey(Trading.QuoteAccessState st) {
        switch (st) {
            case NoService:
                return "IMATRIX_NO_MKT_SERVICE";
            case NoAccess:
                return "IMATRIX_NO_ACCESS";
            case SnapshotManual:
                return "IMATRIX_MANUAL_REFRESH";
            case NoServiceCounter:
                return "IMATRIX_NO_CTR_SERVICE";


            default:
                return "";
        }
    }


    /**
     * Order matters: a false counterStatus returns NoServiceCounter before marketInfos is checked.
     * counterStatus is unboxed for the comparison, so it must not be null.
     */
    public Trading.QuoteAccessState getServiceAccess(String marketCode, String service, Boolean counterStatus) {
        if (counterStatus == false) {
            return Trading.QuoteAccessState.NoServiceCounter;
        }
        if (marketInfos == null) {
            return Trading.QuoteAccessState.Undefinded;
        }
        // A market missing from marketInfos gives Undefinded, the same result as a null
        // marketInfos.
        JSONObject json = findMarketInfo(marketCode);
        if (json == null) {
            return Trading.QuoteAccessState.Undefinded;
        } else {
            try {
                // Example: {"HK":{"Quote":"10"}} with market "HK" and service "Quote" returns
                // Streaming. A service key absent from the market object throws JSONException,
                // which is logged. An unlisted value falls through all the tests. Both cases end
                // in Undefinded.
                if (json.getString(service).equals("-1")) {
                    return Trading.QuoteAccessState.NoService;
                } else if (json.get(service).equals("0")) {
                    return Trading.QuoteAccessState.NoAccess;
                } else if (json.get(service).equals("1")) {
                    return Trading.QuoteAccessState.HasAccess;
                } else if (json.get(service).equals("10")) {
                    return Trading.QuoteAccessState.Streaming;
                } else if (json.get(service).equals("11")) {
                    return Trading.QuoteAccessState.SnapshotAuto;
                } else if (json.get(service).equals("12")) {
                    return Trading.QuoteAccessState.SnapshotManual;
                }
            } catch (JSONException e) {
                if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while getting market service status - " + e.getMessage()); }
            }
        }
        return Trading.QuoteAccessState.Undefinded;
    }

    /**
     * Each element is an object whose first key, as its iterator returns it, holds the profile
     * object, so each element needs at least one key; the key itself is discarded. Only fields
     * that are present get set, so [{"A1":{"Email":"x"}}] appends one ProfileInfo with only the
     * email filled. One try wraps the whole loop, so a JSON error stops the scan and keeps the
     * profiles already appended.
     */
    public void applyQuoteArray(JSONArray array) {
        JSONObject object;
        try {
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                String key = object.keys().next();
                JSONObject json = object.getJSONObject(key);
                ProfileInfo info = new ProfileInfo();
                if (json.has("Address")) { info.setAddress(json.getString("Address")); }
                if (json.has("Email")) { info.setEmail(json.getString("Email")); }
                if (json.has("PhoneNo")) { info.setPhone(json.getString("PhoneNo")); }
                if (json.has("AccountNo")) { info.setAccountNo(json.getString("AccountNo")); }
                profiles.add(info);
            }
        } catch (JSONException e) {
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while processing quote JSON array - " + e.getMessage()); }

        }
    }

    /**
     * MarketCode is required. The checkFor helpers reach findMarketInfo, so setMarketInfos must
     * have run first. Example: a Flags array of ["Delay","Hidden"] for the code yields hasDelay
     * true, hidden true and closed false, and therefore visible false.
     */
    public void applyMarketJson(JSONObject json) {
        try {
            String id = json.getString("MarketCode");
            MarketInfo market = new MarketInfo(id);
            market.setMarketJson(json);
            market.setHasDelay(checkForHasDelay(id));
            // Cash-only is derived only for the DR account type, matching the MarketInfo
            // constructor, which leaves cashOnly null for other types.
            if (Trading.accountType == Trading.AccountType.DR) { market.setCashOnly(checkForCashOnly(id)); }
            market.setHidden(checkForHidden(id));
            market.setClosed(checkForClosed(id));
            // Computed after hidden and closed are set. Both helpers return non-null Booleans, so
            // the unboxing here does not throw.
            market.setVisible(!market.getHidden() && !market.getClosed());

            // Filters is optional; without it the market's filters stay null.
            if (json.has("Filters")) {
                JSONArray arr = json.getJSONArray("Filters");
                ArrayList<String> filters = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    filters.add(arr.getString(i));
                }
                market.setFilters(filters);
            }

            // Storing comes last, so a JSON error anywhere above leaves markets and marketCodes
            // untouched. Repeating a code replaces its map entry but appends the code to
            // marketCodes again.
            markets.put(id, market);
            marketCodes.add(id);
        } catch (JSONException e) {
            Log.e(Trading.AppId, "Exception while processing market JSON - " + e.getMessage());
        }
    }

    /**
     * Returns true only if the market's Flags array contains exactly "Delay", matched
     * case-sensitively. An unknown market gives false. A missing or malformed Flags array throws
     * JSONException, which is caught and also yields false.
     */
    private Boolean checkForHasDelay(String id) {
        try {
            JSONObject marketInfo = findMarketInfo(id);
            if (marketInfo == null) { return false; }
            JSONArray array = marketInfo.getJSONArray("Flags");
            for (int i = 0; i < array.length(); i++) {
                String flag = array.getString(i);
                if (flag.equals("Delay")) { return true; }
            }
        } catch (JSONException e) {
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while parsing has delay flag - " + e.getMessage()); }
        }
        return false;
    }

    /**
     * Same scan as checkForHasDelay, matching "Cash".
     */
    private Boolean checkForCashOnly(String id) {
        try {
            JSONObject marketInfo = findMarketInfo(id);
            if (marketInfo == null) { return false; }
            JSONArray array = marketInfo.getJSONArray("Flags");
            for (int i = 0; i < array.length(); i++) {
                String flag = array.getString(i);
                if (flag.equals("Cash")) { return true; }
            }
        } catch (JSONException e) {
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while parsing has delay flag - " + e.getMessage()); }
        }
        return false;
    }

    /**
     * Same scan, matching "Hidden"; a true result makes applyMarketJson mark the market not
     * visible.
     */
    private Boolean checkForHidden(String id) {
        try {
            JSONObject marketInfo = findMarketInfo(id);
            if (marketInfo == null) { return false; }
            JSONArray array = marketInfo.getJSONArray("Flags");
            for (int i = 0; i < array.length(); i++) {
                String flag = array.getString(i);
                if (flag.equals("Hidden")) { return true; }
            }
        } catch (JSONException e) {
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while parsing has delay flag - " + e.getMessage()); }
        }
        return false;

    }

    /**
     * Same scan, matching "Closed"; a true result also makes the market not visible.
     */
    private Boolean checkForClosed(String id) {
        try {
            JSONObject marketInfo = findMarketInfo(id);
            if (marketInfo == null) { return false; }
            JSONArray array = marketInfo.getJSONArray("Flags");
            for (int i = 0; i < array.length(); i++) {
                String flag = array.getString(i);
                if (flag.equals("Closed")) { return true; }
            }
        } catch (JSONException e) {
            if (Trading.debugEnabled) { Log.e("UserSettings", "Exception while parsing has delay flag - " + e.getMessage()); }
        }
        return false;
    }
}
