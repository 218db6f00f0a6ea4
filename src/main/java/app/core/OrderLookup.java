/*
 * Answers order-ticket lookup questions for the trading screens. The field initializers read six
 * JSON resources once, when the instance is built: validity and order-type detail objects keyed by
 * code, plus arrays of condition types, sessions, trigger price types and trade statuses. Methods
 * turn codes into labels and labels back into codes, query the cache database for tick sizes, lot
 * sizes and reserved tables, and build selector lists for accounts, currencies, settlement and AON
 * choices. Most selector methods return a two-element List<Object> holding the option list and
 * then the index to preselect. The class is abstract; getInstance takes the concrete object from
 * MarketListProvider.getInstance, and the subclass supplies accounts, payment methods and the
 * per-market restriction checks that the concrete methods here call.
 */
package app.core;

import android.database.Cursor;

import app.core.db.DBController;

import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserFlags;
import com.gartador.stocktrader.user.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public abstract class OrderLookup {
    /**
     * Shared object, set on the first getInstance call and returned unchanged after that.
     */
    private static OrderLookup instance;
    /**
     * Each resource is read in a field initializer, so the read happens once per instance. The two
     * objects are keyed by code; entries in the arrays are matched by their "id" field.
     */
    private JSONObject orderValidity = Utility.getInstance().readJsonObjectResource("ordervalidity");
    private JSONObject orderTypeDetail = Utility.getInstance().readJsonObjectResource("ordertype_detail");
    private JSONArray orderCompTypes = Utility.getInstance().readJsonArrayResource("ordercomptype");
    private JSONArray orderSessions = Utility.getInstance().readJsonArrayResource("ordersession");
    private JSONArray orderTrigPriceTypes = Utility.getInstance().readJsonArrayResource("ordertrigpricetype");
    private JSONArray tradesStatus = Utility.getInstance().readJsonArrayResource("tradesstatus");

    /**
     * Synchronized, so concurrent first calls create only one instance; the value stored is
     * whatever MarketListProvider.getInstance returns.
     */
    public static synchronized OrderLookup getInstance() {
        if (instance == null) {
            instance = MarketListProvider.getInstance();
        }

        return instance;
    }

    /**
     * Serializes and reparses the array, so a caller can edit its copy without changing the shared
     * field. A failure gives an empty array instead of an exception.
     */
    public JSONArray getOrderSessions() {
        JSONArray mOrderSessionsCopy;
        try {
            mOrderSessionsCopy = new JSONArray(orderSessions.toString());
        } catch (Exception ex) {
            mOrderSessionsCopy = new JSONArray();
        }

        return mOrderSessionsCopy;
    }

    /**
     * Returns a copy of the trade status list, made by the same serialize-and-reparse step as
     * getOrderSessions.
     */
    public JSONArray getTradesStatus() {
        JSONArray tradesStatusCopy;
        try {
            tradesStatusCopy = new JSONArray(tradesStatus.toString());
        } catch (Exception ex) {
            tradesStatusCopy = new JSONArray();
        }

        return tradesStatusCopy;
    }

    /**
     * Builds condition text. A compType of "10" looks id up among the sessions. Otherwise, with
     * useCompDescription "Y", it looks id up among the condition types and, when fid is non-empty,
     * prefixes the matching trigger-price-type name. Any other useCompDescription maps ids "1" to
     * "6" to fixed phrases. An unmatched id leaves "--". compType, useCompDescription and fid are
     * dereferenced, so none of them may be null.
     */
    public String getConditionDescription(String compType, String id, String useCompDescription, String fid) {
        String result = "--";
        if (!compType.equalsIgnoreCase("10")) {
            if (useCompDescription.equalsIgnoreCase("Y")) {
                try {
                    JSONObject orderCompTypeJObject;
                    for (int i = 0; i < this.orderCompTypes.length(); ++i) {
                        orderCompTypeJObject = this.orderCompTypes.getJSONObject(i);
                        if (orderCompTypeJObject.getString("id").equalsIgnoreCase(id)) {
                            // unescapeHtml4 turns HTML entities in the resource text into plain
                            // characters before display.
                            result = StringEscapeUtils.unescapeHtml4(orderCompTypeJObject.getString("name"));
                            break;
                        }
                    }

                    // The trigger prefix is added even when no condition type matched, which gives
                    // text such as "Name --".
                    if (fid.length() != 0) {
                        JSONObject orderTrigPriceJObject;
                        for (int i = 0; i < this.orderTrigPriceTypes.length(); ++i) {
                            orderTrigPriceJObject = this.orderTrigPriceTypes.getJSONObject(i);
                            // fid may equal either the entry's "fid" field or its "id" field. The
                            // first entry that matches is used.
                            if (orderTrigPriceJObject.getString("fid").equalsIgnoreCase(fid) || orderTrigPriceJObject.getString("id").equalsIgnoreCase(fid)) {
                                // Example: condition name "above" and trigger name "Last" give
                                // "Last above".
                                result = orderTrigPriceJObject.getString("name") + " " + result;
                                break;
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            } else {
                // Case-sensitive equals is used here, unlike the equalsIgnoreCase lookups in the
                // other branches. An id outside "1" to "6" keeps "--".
                if (id.equals("1")) {
                    result = StringEscapeUtils.unescapeHtml4("Best Bid greater or equal;");
                } else if (id.equals("2")) {
                    result = StringEscapeUtils.unescapeHtml4("Best Bid less or equal;");
                } else if (id.equals("3")) {
                    result = StringEscapeUtils.unescapeHtml4("Best Ask greater or equal;");
                } else if (id.equals("4")) {
                    result = StringEscapeUtils.unescapeHtml4("Best Ask less or equal;");
                } else if (id.equals("5")) {
                    result = StringEscapeUtils.unescapeHtml4("LDP greater or equal;");
                } else if (id.equals("6")) {
                    result = StringEscapeUtils.unescapeHtml4("LDP less or equal;");
                }
            }
        } else {
            try {
                JSONObject orderSessionJObject;
                // Returns the name of the first session whose id matches, ignoring case.
                for (int i = 0; i < this.orderSessions.length(); ++i) {
                    orderSessionJObject = this.orderSessions.getJSONObject(i);
                    if (orderSessionJObject.getString("id").equalsIgnoreCase(id)) {
                        result = orderSessionJObject.getString("name");
                        break;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Always works on a reparsed copy. With ldpOnly, the result is narrowed to the first entry
     * whose id is exactly "LDP".
     */
    public JSONArray getTrigPriceTypes(boolean ldpOnly) {
        JSONArray results;
        try {
            JSONArray trigPriceTypesCopy = new JSONArray(this.orderTrigPriceTypes.toString());
            results = trigPriceTypesCopy;
            if (ldpOnly) {
                // Falls back to the full list when no LDP entry exists
                JSONArray filteredTrigPriceTypes = new JSONArray();
                for (int i = 0; i < trigPriceTypesCopy.length(); ++i) {
                    JSONObject filteredJObject = trigPriceTypesCopy.getJSONObject(i);
                    if (filteredJObject.getString("id").equals("LDP")) {
                        filteredTrigPriceTypes.put(filteredJObject);
                        // The break stops after the first match, so the filtered array never holds
                        // more than one entry.
                        results = filteredTrigPriceTypes;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a failure while making the copy, returns an empty array and
            // not the full list.
            results = new JSONArray();
        }

        return results;
    }

    /**
     * Reads orderValidity[id][key] and translates it. A missing id, a missing key or a non-string
     * value gives "". Unlike getValidityOptions, the "short" form is translated here too.
     */
    public String getValidityValue(String id, String key) {
        String result = "";
        try {
            if (orderValidity.has(id)) {
                JSONObject itemJObject = orderValidity.getJSONObject(id);
                if (itemJObject.has(key)) {
                    result = LanguageManager.getInstance().translate(itemJObject.getString(key));
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Reverse lookup: returns the first validity key whose translated "official" or "long" text,
     * or whose untranslated "short" text, equals name exactly. If two entries share a label, the
     * key returned depends on the JSONObject's key iteration order. An entry that lacks one of
     * these fields throws, and the method returns "".
     */
    public String getValidityCodeByName(String name) {
        String result = "";
        try {
            JSONObject jobject;
            for (Iterator<?> keys = orderValidity.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();
                jobject = orderValidity.getJSONObject(key);
                if (LanguageManager.getInstance().translate(jobject.getString("official")).equals(name) || LanguageManager.getInstance().translate(jobject.getString("long")).equals(name) || jobject.getString("short").equals(name)) {
                    result = key;
                    break;
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Builds an array of {id, name} pairs. Filter "B" accepts every entry; any other filter must
     * match the entry's "filter" field, ignoring case. lang names the field to show: "short" is
     * used as stored, other fields are translated.
     */
    public JSONArray getValidityOptions(String lang, String filter) {
        JSONArray orderValidityList;
        try {
            List<String> keys = new ArrayList<>();
            for (Iterator<?> i = orderValidity.keys(); i.hasNext(); ) {
                keys.add((String) i.next());
            }
            // The sort is a plain string sort, so key "10" comes before "2".
            Collections.sort(keys);
            orderValidityList = new JSONArray();
            for (int i = 0; i < keys.size(); ++i) {
                String key = keys.get(i);
                JSONObject itemJObject = orderValidity.getJSONObject(key);
                if (filter.equalsIgnoreCase("B") || itemJObject.getString("filter").equalsIgnoreCase(filter)) {
                    JSONObject orderValidityJObject = new JSONObject();
                    orderValidityJObject.put("id", key);
                    String langString = !"short".equals(lang) ? LanguageManager.getInstance().translate(itemJObject.getString(lang)) : itemJObject.getString(lang);
                    orderValidityJObject.put("name", langString);
                    orderValidityList.put(orderValidityJObject);
                }
            }
        } catch (Exception ex) {
            // An error on any entry drops the entries already built and returns an empty array.
            orderValidityList = new JSONArray();
        }
        return orderValidityList;
    }

    /**
     * Exact, case-sensitive match on "LSE" or "TSX"; a null code gives false. getTickSize uses
     * this check.
     */
    public boolean isLseOrTsxExchange(String exchangeCounter) {
        List<String> supportedExchangeList = new ArrayList<>(Arrays.asList("LSE", "TSX"));
        return supportedExchangeList.contains(exchangeCounter);
    }

    public boolean isStopOrderAllowed(Trading.ConditionalOrderTab OTserialID, String market, String fullCloseFlag) {
        // All three conditions must hold: the tab is STOP, the market is in the user's native-stop
        // exchanges, and fullCloseFlag is exactly "0". A null fullCloseFlag gives false.
        return OTserialID == Trading.ConditionalOrderTab.STOP && SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(market) && "0".equals(fullCloseFlag);
    }

    public boolean isUsExchange(String exchangeCode) {
        // Exact match against the four codes. getTickSize uses this check to force fixed tick
        // sizes.
        List<String> supportedUsExchange = new ArrayList<>(Arrays.asList("ASE", "NMS", "NYS", "ARCA"));
        if (supportedUsExchange.contains(exchangeCode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns [accounts, index]. For any tab other than Basic, it first removes accounts that may
     * not trade the stock's exchange. Then it picks the index. With result null, it takes the
     * first account whose getSuspended is true. With an earlier list, it finds that list's
     * selected account in the new list by user id. The list from getAccounts is changed in place
     * by removeAll, so it must be modifiable.
     */
    public List<Object> getAccountsAndIndex(List<UserInfo> result, int currentIndex, StockCounter data, Trading.ConditionalOrderTab OTserialID) {
        List<UserInfo> accounts = getAccounts();
        if (OTserialID != Trading.ConditionalOrderTab.Basic) {
            List<UserInfo> restrictedList = new ArrayList<>();
            for (UserInfo item : accounts) {
                // An account with no order-map entry for the exchange is always removed.
                if (item.getOrderMap().get(data.getExchCode()) == null) {
                    restrictedList.add(item);
                } else if (((ArrayList) item.getOrderMap().get(data.getExchCode())).size() == 1 && ((ArrayList) item.getOrderMap().get(data.getExchCode())).contains("0") && OTserialID != Trading.ConditionalOrderTab.TIF) {
                    restrictedList.add(item);
                } else {
                    // An account stays only when its hook returns true. A false return removes it,
                    // and so does a missing market-access entry on TIF or a missing portfolio
                    // entry on STOP. Tabs without a case here keep the account.
                    switch (OTserialID) {
                        case TIF:
                            if (item.getMarketAccess().get(data.getExchCode()) == null || !isTifRestricted(data.getExchCode(), item)) {
                                restrictedList.add(item);
                            }
                            break;

                        case COND:
                            if (item.getOrderMap().get(data.getExchCode()) == null || !isConditionRestricted(data.getExchCode(), item)) {
                                restrictedList.add(item);
                            }
                            break;

                        case STOP:
                            if (item.getPortfolioMap().get(data.getExchCode()) == null || !isStopRestricted(data.getExchCode(), item)) {
                                restrictedList.add(item);
                            }
                            break;
                    }
                }
            }

            // The same list instance is returned, so the caller's index refers to this filtered
            // list.
            accounts.removeAll(restrictedList);
        }

        if (result == null) {
            // Example: [A, B(suspended), C] gives index 1. If no account is suspended, the
            // incoming currentIndex is returned as it was, even if it is past the end of the
            // filtered list.
            for (UserInfo item : accounts) {
                if (item.getSuspended()) {
                    currentIndex = accounts.indexOf(item);
                    break;
                }
            }
        } else {
            // currentIndex must be a valid position in result, or get throws.
            UserInfo acc = result.get(currentIndex);
            int index = -1;
            for (UserInfo item : accounts) {
                // Matching is by user id because positions change after filtering. Example: result
                // [A, B, C] with currentIndex 2 (C), filtered to [A, C], gives index 1.
                if (item.getUserId().equals(acc.getUserId())) {
                    index = accounts.indexOf(item);
                    break;
                }
            }

            if (index == -1) {
                // The alert is only shown; the method carries on and returns index 0.
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ORDER_TICKET_ACCOUNT_NOT_FOUND"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                currentIndex = 0;
            } else {
                currentIndex = index;
            }
        }

        List<Object> retStuff = new ArrayList<>();
        retStuff.add(accounts);
        retStuff.add(currentIndex);
        return retStuff;
    }

    /**
     * Returns [currencies, index] for the stock's exchange. The market must be present in the
     * market info map, since both lookups are dereferenced. The list holds the exchange's account
     * flags that pass the side filter, plus the stock's currency at the front and, for visible
     * markets, the local currency at the end when they are missing. The index comes from
     * preselectedCurrencyID, then from the session preference list, then falls back to 0.
     */
    public List<Object> getCurrencyAccounts(StockCounter stock, String preselectedCurrencyID, Trading.TradeSide side) {
        List<UserFlags> currencies = null;
        MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stock.getExchCode());
        Map<String, UserFlags> accounts1 = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stock.getExchCode()).getAccounts();
        // A null or empty map leaves currencies null, and the next step turns it into an empty
        // list.
        if (accounts1 != null && accounts1.size() != 0) {
            currencies = new ArrayList<>(accounts1.values());
        }

        if (currencies == null) {
            currencies = new ArrayList<>();
        }

        if (currencies.size() > 0) {
            List<UserFlags> removedCurrencies = new ArrayList<>();
            for (UserFlags account : currencies) {
                // Buy keeps entries with getEnabled true; every other side keeps entries with
                // getLocked true.
                if ((side == Trading.TradeSide.Buy && !account.getEnabled()) || (side != Trading.TradeSide.Buy && !account.getLocked())) {
                    removedCurrencies.add(account);
                }
            }

            currencies.removeAll(removedCurrencies);
        }

        boolean foundCounterDefCcy = false;
        // An empty or "--" stock currency skips this step and leaves foundCounterDefCcy false,
        // which later disables preference "1".
        if (stock.getCcy().length() != 0 && !stock.getCcy().equals("--")) {
            for (UserFlags currency : currencies) {
                if (stock.getCcy().equals(currency.getUserId())) {
                    foundCounterDefCcy = true;
                    break;
                }
            }

            if (!foundCounterDefCcy) {
                // The added entry is enabled and locked, so it would pass either side's filter.
                // Pending and verified are false, so preference "0" never selects it.
                UserFlags account = new UserFlags(stock.getCcy());
                account.setEnabled(true);
                account.setPending(false);
                account.setLocked(true);
                account.setVerified(false);
                currencies.add(0, account);
                foundCounterDefCcy = true;
            }
        }

        if (marketInfo.getVisible()) {
            boolean found = false;
            for (UserFlags currency : currencies) {
                // The local currency is compared ignoring case. When it is missing, it is appended
                // and becomes the last entry.
                if (currency.getUserId().equalsIgnoreCase(SLEnvironment.getInstance().getLocalCcy())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                UserFlags account = new UserFlags(SLEnvironment.getInstance().getLocalCcy());
                account.setEnabled(true);
                account.setLocked(true);
                account.setPending(false);
                account.setVerified(false);
                currencies.add(account);
            }
        }

        // A preselected id that matches, ignoring case, wins before any preference is checked.
        if (preselectedCurrencyID != null) {
            for (int i = 0; i < currencies.size(); ++i) {
                if (currencies.get(i).getUserId().equalsIgnoreCase(preselectedCurrencyID)) {
                    List<Object> retStuff = new ArrayList<>();
                    retStuff.add(currencies);
                    retStuff.add(i);
                    return retStuff;
                }
            }
        }

        // The preferences come from the session JSON array under the exchange code, or else under
        // "DEFAULT", or else the built-in ["0","1","2"]. They are tried in order. "0" picks the
        // first pending currency on Buy, or the first verified currency on other sides. "1" picks
        // the stock's currency and "2" picks the local currency.
        JSONObject defaultCurrency = null;
        JSONArray object = null;
        try {
            defaultCurrency = SLEnvironment.getInstance().getUserSettings().getSessionJson();
            if (defaultCurrency != null) {
                if (defaultCurrency.has(stock.getExchCode())) {
                    object = defaultCurrency.getJSONArray(stock.getExchCode());
                } else if (defaultCurrency.has("DEFAULT")) {
                    object = defaultCurrency.getJSONArray("DEFAULT");
                }
            }

            if (object == null) {
                object = new JSONArray();
                object.put("0");
                object.put("1");
                object.put("2");
            }

            for (int i = 0; i < object.length(); ++i) {
                String prefAccVal = object.getString(i);
                // Example: on Buy with no pending entry, "0" finds nothing; "1" then finds the
                // stock currency at index 0 when it was added at the front, and the result is
                // [list, 0].
                if (prefAccVal.equalsIgnoreCase("0")) {
                    for (int j = 0; j < currencies.size(); ++j) {
                        UserFlags currencySetting = currencies.get(j);
                        boolean condition = (side == Trading.TradeSide.Buy && currencySetting.getPending()) || (side != Trading.TradeSide.Buy && currencySetting.getVerified());
                        if (condition) {
                            List<Object> retStuff = new ArrayList<>();
                            retStuff.add(currencies);
                            retStuff.add(j);
                            return retStuff;
                        }
                    }
                } else if ((prefAccVal.equalsIgnoreCase("1") || prefAccVal.equalsIgnoreCase("2")) && (!prefAccVal.equalsIgnoreCase("1") || foundCounterDefCcy)) {
                    String defCcy = prefAccVal.equalsIgnoreCase("1") ? stock.getCcy() : SLEnvironment.getInstance().getLocalCcy();
                    for (int j = 0; j < currencies.size(); ++j) {
                        if (currencies.get(j).getUserId().equalsIgnoreCase(defCcy)) {
                            List<Object> retStuff = new ArrayList<>();
                            retStuff.add(currencies);
                            retStuff.add(j);
                            return retStuff;
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
        }

        // Index 0 is returned even when the list is empty.
        List<Object> retStuff = new ArrayList<>();
        retStuff.add(currencies);
        retStuff.add(0);
        return retStuff;
    }

    /**
     * Wraps getReservedTable in a one-element list and returns [[table], 0].
     */
    public List<Object> getReservedTableWithIndex() {
        List<HashMap<String, Object>> reservedTableWIndex = new ArrayList<>();
        HashMap<String, Object> reservedTable = getReservedTable();
        reservedTableWIndex.add(reservedTable);
        int curReservedIndex = 0;
        List<Object> retStuff = new ArrayList<>();
        if (reservedTableWIndex.size() > 0) {
            retStuff.add(reservedTableWIndex);
        } else {
            retStuff.add(reservedTable);
        }

        retStuff.add(curReservedIndex);
        return retStuff;
    }

    /**
     * Options are "ANY", plus "AON" when the market JSON has "aon" equal to "Y". The index is
     * always 0. A missing "aon" field throws JSONException, which is ignored and leaves only
     * "ANY".
     */
    public List<Object> getAonOptions(Trading.ConditionalOrderTab OTserialID, String market) {
        List<String> minQnyList = new ArrayList<>();
        minQnyList.add("ANY");
        try {
            JSONObject marketJSON = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(market).getMarketJson();

            if (marketJSON.getString("aon").equals("Y")) {
                minQnyList.add("AON");
            }
        } catch (JSONException ignored) {
        }

        int curMinQnyIndex = 0;
        List<Object> retStuff = new ArrayList<>();
        retStuff.add(minQnyList);
        retStuff.add(curMinQnyIndex);
        return retStuff;
    }

    /**
     * Returns [list, index]. For sides other than ShortSell, it keeps the codes in the named
     * account's history that are in the market's tradable codes. Each kept code is valued with
     * getUserSettingValue(code). The index is the first entry whose value equals
     * defaultSettlement, which is user setting "2" when null. If that list is null or empty, the
     * getPaymentMethods list is returned instead.
     */
    public List<Object> getSettlementOptions(String market, String userid, String defaultSettlement, Trading.TradeSide side) {
        List<SLMap> settlementList = getPaymentMethods();
        int settlementIndex = 0;
        List<SLMap> localSettlementList = null;
        if (side != Trading.TradeSide.ShortSell) {
            try {
                if (defaultSettlement == null) {
                    defaultSettlement = getUserSettingValue("2");
                }

                MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(market);
                List<String> accountHistory = null;
                // Goes through getInstance, so the accounts come from the shared instance.
                List<UserInfo> userAccounts = getInstance().getAccounts();

                for (UserInfo userInfo : userAccounts) {
                    if (userInfo.getUserId().equals(userid)) {
                        accountHistory = userInfo.getHistory();
                        break;
                    }
                }

                List<?> company = marketInfo.getTradableCodes();
                localSettlementList = new ArrayList<>();
                // When no account matches userid, accountHistory stays null and this loop throws.
                // The catch then leaves localSettlementList empty, so the fallback list is used
                // with index 0.
                for (String acctId : accountHistory) {
                    if (company.contains(acctId)) {
                        SLMap item = new SLMap(acctId);
                        item.setValue(getUserSettingValue(acctId));
                        localSettlementList.add(item);
                    }
                }

                for (int i = 0; i < localSettlementList.size(); ++i) {
                    // getUserSettingValue returns "" for an unknown code, so such entries match
                    // only an empty default.
                    if (localSettlementList.get(i).getValue().equals(defaultSettlement)) {
                        settlementIndex = i;
                        break;
                    }
                }

            } catch (Exception e) {
                // Exceptions are printed only when debugging is enabled; otherwise they are
                // dropped silently.
                if (Trading.debugEnabled) {
                    e.printStackTrace();
                }
            }
        } else {
            // Short sell keeps only the "Cash" entries. The list from getPaymentMethods is changed
            // in place, and the index stays 0.
            List<SLMap> shortSellSettlement = new ArrayList<>();
            for (SLMap item : settlementList) {
                if (!item.getValue().equals("Cash")) {
                    shortSellSettlement.add(item);
                }
            }
            settlementList.removeAll(shortSellSettlement);
        }

        List<Object> retStuff = new ArrayList<>();

        // When no local list was built (short sell, or an empty or failed build), the
        // payment-method list is returned.
        if (localSettlementList == null || localSettlementList.size() <= 0) {
            retStuff.add(settlementList);
        } else {
            retStuff.add(localSettlementList);
        }
        retStuff.add(settlementIndex);
        return retStuff;
    }

    public boolean isTradable(String market) {
        // Checks tradability with no account, passing null to the subclass hook.
        return isTradableWith(market, null);
    }

    public boolean isAmendAllowed(String market) {
        MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(market);
        return marketInfo.getHidden();
    }

    public boolean isWithdrawAllowed(String market) {
        MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(market);
        return marketInfo.getClosed();
    }

    /**
     * Returns true for flags "A" or "B", ignoring case. "W" and any other value give false. The
     * flag must not be null.
     */
    public boolean canAmendOrder(OrderDetail data) {
        boolean result = false;
        if (data.getAmendWithdrawFlag().equalsIgnoreCase("B") || data.getAmendWithdrawFlag().equalsIgnoreCase("A") || data.getAmendWithdrawFlag().equalsIgnoreCase("W")) {
            if (data.getAmendWithdrawFlag().equalsIgnoreCase("W")) {
                result = false;
            } else if (data.getAmendWithdrawFlag().equalsIgnoreCase("B") || data.getAmendWithdrawFlag().equalsIgnoreCase("A")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true for flags "B" or "W", ignoring case. "A" and any other value give false.
     */
    public boolean canWithdrawOrder(OrderDetail data) {
        boolean result = false;
        if (data.getAmendWithdrawFlag().equalsIgnoreCase("B") || data.getAmendWithdrawFlag().equalsIgnoreCase("A") || data.getAmendWithdrawFlag().equalsIgnoreCase("W")) {
            if (data.getAmendWithdrawFlag().equalsIgnoreCase("A")) {
                result = false;
            } else if (data.getAmendWithdrawFlag().equalsIgnoreCase("B") || data.getAmendWithdrawFlag().equalsIgnoreCase("W")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Finds the tick size for a price. A bid type is chosen, rows from bid_table for that exchange
     * and type are loaded as range→value, the ranges are sorted numerically, and the value of the
     * first range at or above the price is returned. Example: ranges "0.2"→"0.001" and "1"→"0.005"
     * with price "0.5" give 0.005. If nothing matches, the result is -1, unless the exchange
     * override at the end applies.
     */
    public double getTickSize(String stockCode, String exchCode, String stockPrice, String detailCurrency) {
        Map<String, String> bidTable = new HashMap<>();
        String bidType = detailCurrency;
        // Exchange codes containing "SGX" use the counter's mbs_type from the cache database.
        // Other exchanges use the watch-list currency code, unless it is null or "--", in which
        // case detailCurrency is kept.
        if (exchCode.contains("SGX")) {
            Cursor counterCursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT mbs_type FROM counter WHERE counter_code=? AND exchange_code=?", new String[]{
                    stockCode, exchCode
            });
            if (counterCursor != null && counterCursor.getCount() > 0) {
                counterCursor.moveToFirst();
                bidType = counterCursor.getString(counterCursor.getColumnIndex("mbs_type"));
            } else {
                // When no counter row exists, bidType is null, the table lookup is skipped, and
                // the result is -1.
                bidType = null;
            }

            if (counterCursor != null) {
                counterCursor.close();
            }
        } else {
            String currencyCode = WatchListItem.getInstance().getCurrencyCode(stockCode, exchCode);
            if (currencyCode != null && !"--".equals(currencyCode)) {
                bidType = currencyCode;
            }
        }

        if (bidType != null) {
            Cursor bidTableCursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT * FROM bid_table WHERE exchange_code=? AND mbs_type=?", new String[]{
                    exchCode, bidType
            });
            if (bidTableCursor != null && bidTableCursor.getCount() > 0) {
                bidTableCursor.moveToFirst();
                do {
                    String mapKey = bidTableCursor.getString(bidTableCursor.getColumnIndex("bid_range"));
                    String bidValue = bidTableCursor.getString(bidTableCursor.getColumnIndex("bid_value"));
                    // If two rows share a bid_range, the later row overwrites the earlier one in
                    // the map.
                    bidTable.put(mapKey, bidValue);
                } while (bidTableCursor.moveToNext());
            }

            if (bidTableCursor != null) {
                bidTableCursor.close();
            }
        }

        double bidValue = -1;

        if (bidTable.size() != 0) {
            List<String> mapKeys = new ArrayList<>(bidTable.keySet());
            // Ranges are sorted by numeric value, not as strings. A range that does not parse
            // counts as 0.0 and sorts first.
            Collections.sort(mapKeys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {

                    Double lhsVal;

                    try {
                        lhsVal = Double.parseDouble(lhs);
                    } catch (NumberFormatException ignored) {
                        lhsVal = 0.0;
                    }

                    Double rhsVal;

                    try {
                        rhsVal = Double.parseDouble(rhs);
                    } catch (NumberFormatException ignored) {
                        rhsVal = 0.0;
                    }

                    return lhsVal.compareTo(rhsVal);
                }
            });

            for (String mapKey : mapKeys) {
                double stockPriceVal = 0;
                double mapKeyVal = 0;

                try {
                    // A price that does not parse stays 0, so it matches the first range at or
                    // above 0.
                    stockPriceVal = Double.parseDouble(stockPrice);
                } catch (NumberFormatException ignored) {
                }

                try {
                    mapKeyVal = Double.parseDouble(mapKey);
                } catch (NumberFormatException ignored) {
                }

                // Each range is an inclusive upper bound. A bid_value that does not parse is
                // skipped, and the next range is tried.
                if (stockPriceVal <= mapKeyVal) {
                    try {
                        bidValue = Double.parseDouble(bidTable.get(mapKey));
                        break;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        // For US, LSE and TSX exchanges, the table result is replaced. Example: "0.5" gives 0.001
        // and "12" gives 0.01, whatever the table held.
        if (isUsExchange(exchCode) || isLseOrTsxExchange(exchCode)) {
            if (Utility.getInstance().parseAbbreviatedNumber(stockPrice) < 1) {
                bidValue = 0.001;
            } else if (Utility.getInstance().parseAbbreviatedNumber(stockPrice) >= 1 || bidValue == -1 || bidValue < 0.01) {
                bidValue = 0.01;
            }
        }
        return bidValue;
    }

    /**
     * Lists every condition type as SLMap(id, unescaped name), in resource order. A malformed
     * entry stops the list there and keeps the earlier entries.
     */
    public List<SLMap> getConditionTypes() {
        List<SLMap> results = new ArrayList<>();
        try {
            for (int i = 0; i < this.orderCompTypes.length(); ++i) {
                JSONObject orderCompTypeJObject = this.orderCompTypes.getJSONObject(i);
                SLMap compType = new SLMap(orderCompTypeJObject.getString("id"), StringEscapeUtils.unescapeHtml4(orderCompTypeJObject.getString("name")));
                results.add(compType);
            }
        } catch (JSONException ignored) {
        }
        return results;
    }

    /**
     * Returns col_3 of the first reserved_table_2 row matching exchid and ccy. With no row, or a
     * null cursor, the default literal is returned.
     */
    public String getReservedValue(String exchid, String ccy) {
        String value = "EXBROKER";
        Cursor crsr = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_3 FROM reserved_table_2 WHERE col_1=? AND col_2=?", new String[]{
                exchid, ccy
        });
        if (crsr != null) {
            if (crsr.getCount() > 0) {
                crsr.moveToFirst();
                value = crsr.getString(crsr.getColumnIndex("col_3"));
            }
            crsr.close();
        }
        return value;
    }

    /**
     * Builds a map. "value" holds a JSONArray of {code, desc} maps, one per reserved_table_8 row;
     * the other two keys hold the column headers. An empty table still gives the headers and an
     * empty array.
     */
    public HashMap<String, Object> getReservedTable() {
        HashMap<String, Object> reservedTable = new HashMap<>();

        Cursor reservedCursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_1,col_2 FROM reserved_table_8", new String[]{});

        JSONArray reservedArray = new JSONArray();

        if (reservedCursor != null) {
            if (reservedCursor.getCount() > 0) {
                reservedCursor.moveToFirst();
                do {
                    Map<String, String> item = new HashMap<>();
                    item.put("code", reservedCursor.getString(reservedCursor.getColumnIndex("col_1")));
                    item.put("desc", reservedCursor.getString(reservedCursor.getColumnIndex("col_2")));
                    reservedArray.put(item);
                } while (reservedCursor.moveToNext());
            }
            reservedCursor.close();
        }
        reservedTable.put("value", reservedArray);
        reservedTable.put("header_col1", "Code");
        reservedTable.put("header_col2", "Desc");

        return reservedTable;
    }

    public Trading.ConditionalOrderTab getOrderTypeByName(String name) {
        // Delegates to the enum's fromLabel, so unknown names behave as fromLabel decides.
        return Trading.ConditionalOrderTab.fromLabel(name);
    }

    /**
     * getSettlementOptions removes entries from the returned list for short sells, so the list
     * must be modifiable.
     */
    public abstract List<SLMap> getPaymentMethods();

    public abstract List<String> getExchangeCurrencies(String exchCode);

    public List<String> getCurrencyList() {
        // Returns a new copy of the user settings' exchange codes, so callers may change it.
        List<String> currencyList = new ArrayList<>(SLEnvironment.getInstance().getUserSettings().getExchangeCodes());
        return currencyList;
    }

    public List<String> getLocalizedList() {
        List<String> languageList;

        // For language "zh_CN", copies the tradable symbols; for any other language, copies the
        // watch symbols.
        if (SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN")) {
            languageList = new ArrayList<>(SLEnvironment.getInstance().getUserSettings().getTradableSymbols());
        } else {
            languageList = new ArrayList<>(SLEnvironment.getInstance().getUserSettings().getWatchSymbols());
        }
        return languageList;
    }

    /**
     * Reads the counter's lot_size from the cache database. It returns -1 when there is no row,
     * the value does not parse (a null value included), or the value is 0. Example: "100" gives
     * 100 and "0" gives -1.
     */
    public int getLotSize(String stockCode, String exchCode) {
        Cursor counterCursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT lot_size FROM counter WHERE exchange_code=? AND counter_code=?", new String[]{exchCode, stockCode});
        int intLotSize = -1;
        if (counterCursor != null) {
            if (counterCursor.getCount() > 0) {
                counterCursor.moveToFirst();
                try {
                    String stringLotSize = counterCursor.getString(counterCursor.getColumnIndex("lot_size"));
                    intLotSize = Integer.parseInt(stringLotSize);
                    if (intLotSize == 0) {
                        intLotSize = -1;
                    }
                } catch (NumberFormatException e) {
                    /* Do nothing */
                }
            }
            counterCursor.close();
        }
        return intLotSize;
    }

    public String getOrderTypeValue(String orderType, String orderSideCode, String key) {
        String result = "";
        String orderTypeCopy = orderType;
        // Appends "_" and the side code unless the side is empty, "--" or "3". Example: type "2"
        // with side "1" reads key "2_1"; with side "3" it reads "2".
        if (orderSideCode.length() != 0 && !orderSideCode.equals("--") && !orderSideCode.equalsIgnoreCase("3")) {
            orderTypeCopy += "_" + orderSideCode;
        }
        try {
            // The presence check uses the plain type, but the read uses the suffixed key. When the
            // suffixed key is absent, getJSONObject throws and the catch returns "". The "short"
            // field is returned untranslated.
            if (orderTypeDetail.has(orderType)) {
                JSONObject orderTypeDetailCopy = orderTypeDetail.getJSONObject(orderTypeCopy);
                if (orderTypeDetailCopy.has(key)) {
                    result = !"short".equals(key) ? LanguageManager.getInstance().translate(orderTypeDetailCopy.getString(key)) : orderTypeDetailCopy.getString(key);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Uses the same reverse lookup as getValidityCodeByName, applied to the order-type details. It
     * returns the first matching key, or "" on no match or a malformed entry.
     */
    public String getOrderTypeCodeByName(String name) {
        String result = "";
        try {
            JSONObject jobject;
            for (Iterator<?> keys = orderTypeDetail.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();
                jobject = orderTypeDetail.getJSONObject(key);
                if (LanguageManager.getInstance().translate(jobject.getString("official")).equals(name) || LanguageManager.getInstance().translate(jobject.getString("long")).equals(name) || jobject.getString("short").equals(name)) {
                    result = key;
                    break;
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Works like getValidityOptions, but the name is the raw field named by key and is never
     * translated.
     */
    public JSONArray getOrderTypes(String key, String filter) {
        JSONArray orderTypeList;
        try {
            List<String> keys = new ArrayList<>();
            for (Iterator<?> i = orderTypeDetail.keys(); i.hasNext(); ) {
                keys.add((String) i.next());
            }
            Collections.sort(keys);
            orderTypeList = new JSONArray();
            for (int i = 0; i < keys.size(); ++i) {
                String orderType = keys.get(i);
                JSONObject itemJObject = orderTypeDetail.getJSONObject(orderType);
                if (filter.equalsIgnoreCase("B") || itemJObject.getString("filter").equalsIgnoreCase(filter)) {
                    JSONObject orderTypeJObject = new JSONObject();
                    orderTypeJObject.put("id", orderType);
                    orderTypeJObject.put("name", itemJObject.getString(key));
                    orderTypeList.put(orderTypeJObject);
                }
            }
        } catch (Exception ex) {
            orderTypeList = new JSONArray();
        }
        return orderTypeList;
    }

    /**
     * The ids come from the market's order list when present, used as given without sorting.
     * Otherwise they are all order-type keys, sorted as strings. Names are always translated,
     * "short" included.
     */
    public JSONArray getFilteredOrderTypes(String lang, String filter, String exchCode) {
        JSONArray orderTypeList;
        List<String> keys = new ArrayList<>();
        MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchCode);
        if (marketInfo != null && marketInfo.getOrders()!= null) {
            keys = marketInfo.getOrders();
        } else {
            for (Iterator<?> i = orderTypeDetail.keys(); i.hasNext(); ) {
                keys.add((String) i.next());
            }
            Collections.sort(keys);
        }
        try {
            orderTypeList = new JSONArray();

            for (int i = 0; i < keys.size(); ++i) {
                String orderType = keys.get(i);
                // An id that has no entry in orderTypeDetail throws, and the catch returns an
                // empty array instead of skipping that id.
                JSONObject itemJObject = orderTypeDetail.getJSONObject(orderType);
                if (filter.equalsIgnoreCase("B") || itemJObject.getString("filter").equalsIgnoreCase(filter)) {
                    JSONObject orderTypeJObject = new JSONObject();
                    orderTypeJObject.put("id", orderType);
                    orderTypeJObject.put("name", LanguageManager.getInstance().translate(itemJObject.getString(lang)));
                    orderTypeList.put(orderTypeJObject);
                }
            }
        } catch (Exception ex) {
            orderTypeList = new JSONArray();
        }
        return orderTypeList;
    }

    /**
     * Returns the value of the first user-setting entry whose id equals key, or "" when none does.
     * The value is cast to String, so it must be one. getSettlementOptions uses this for the
     * default ("2") and for each account code.
     */
    public String getUserSettingValue(String key) {
        String orderValidity = "";
        for (SLMap item : SLEnvironment.getInstance().getUserSettings().getMapList()) {
            if (item.getId().equals(key)) {
                orderValidity = (String) item.getValue();
                break;
            }
        }
        return orderValidity;
    }

    /**
     * Subclass check for a market, optionally for one account; isTradable passes a null account.
     */
    public abstract boolean isTradableWith(String market, String acct);

    /**
     * getAccountsAndIndex filters this list in place when the tab is not Basic.
     */
    public abstract List<UserInfo> getAccounts();

    /**
     * Called on the COND tab; returning true keeps the account in getAccountsAndIndex.
     */
    protected abstract boolean isConditionRestricted(String market, UserInfo account);

    /**
     * Called on the STOP tab once a portfolio entry exists; returning true keeps the account.
     */
    protected abstract boolean isStopRestricted(String market, UserInfo account);

    /**
     * Called on the TIF tab once a market-access entry exists; returning true keeps the account.
     */
    protected abstract boolean isTifRestricted(String market, UserInfo account);

    public abstract List<Object> createOrderOptions(List<String> orderOptionsList, int curOrderOptionsIndex, Trading.ConditionalOrderTab OTserialID, String market, UserInfo account, Trading.TradeSide buySell);

    public abstract List<Object> createOrderOptionsForSelection(Trading.ConditionalOrderTab orderType, String orderRemark, UserInfo
            account, String currency, Integer position);

}
