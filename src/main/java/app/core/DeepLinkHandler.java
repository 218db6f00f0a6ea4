/*
 * Turns an incoming app link into a stock lookup and then into a screen request for the listener.
 * handleLink picks a link configuration keyed by host plus path, then parses and completes the
 * query parameters. It then starts a lookup request, and onCounterResponse turns the reply into
 * openBuySell, openCounterInfo or an error code. The fields currentUri, params and linkConfig are
 * shared between these steps, so a new handleLink before a reply arrives changes what that reply
 * is matched against. The retry link and the reporting flag are static and shared by all
 * instances.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.TreeMap;

import org.json.JSONObject;

public class DeepLinkHandler {

    /**
     * Set to the current link when the lookup fails with server error 1090 or 1091, and kept until
     * setRetryUri replaces it.
     */
    private static Uri retryUri = null;
    /**
     * Static, so the value applies to every instance; the constructor resets it to false.
     */
    private static Boolean reportDeviceInfo;
    private Uri currentUri;
    private TreeMap<String, String> params;
    private TreeMap<String, String> linkConfig;
    /**
     * Keys compare without regard to case, so links differing only in letter case share one entry.
     * Empty configurations are cached as well, so an unknown link reads the settings store only
     * once until clearConfigCache.
     */
    private TreeMap<String, TreeMap> configCache = new TreeMap<String, TreeMap>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Must be set before handleLink, because every outcome reports through it.
     */
    public Listener listener;

    /**
     * Resetting the static flag here turns reporting off for all instances until setReportEnabled
     * is called again.
     */
    public DeepLinkHandler() {
        reportDeviceInfo = false;
    }

    public interface Listener {
        void receiveErrorCode(String errorCode);
        void openCounterInfo(StockCounter counter);

        void openBuySell(StockCounter counter, Trading.TradeSide side, String priceString, String quantityString);
    }

    public static Uri getRetryUri() {
        return retryUri;
    }

    public static void setReportEnabled(Boolean enabled) {
        reportDeviceInfo = enabled;
    }

    public static void setRetryUri(Uri uri) {
        retryUri = uri;
    }

    /**
     * Returns null when stockcode is missing or empty, which handleLink reports as
     * INVALID_REQUEST. Otherwise it completes the caller's map in place and returns it. A missing
     * exchange code is taken from the configuration. For the BS action, absent price and quantity
     * become "0" and an absent action becomes "buy". For example, ?stockcode=ABC under a BS
     * configuration yields exchangecode from the configuration, price 0, quantity 0 and action
     * buy. The configuration must contain an action value.
     */
    public TreeMap<String,String> normalizeParams(TreeMap<String,String> params, TreeMap<String, String> linkConfig){;

        if(params.get("stockcode") == null || params.get("stockcode").equals("")){
            return null;
        }else{
            if(params.get("exchangecode") == null || params.get("exchangecode").equals("")){
                params.put("exchangecode", linkConfig.get("exchangecode"));
            }
            if(linkConfig.get("action").equalsIgnoreCase("BS")){
                if(params.get("price") == null) params.put("price", "0");
                if(params.get("quantity") == null) params.put("quantity", "0");
                if(params.get("action") == null) params.put("action","buy");
            }
            return params;
        }
    }

    public void onCounterResponse(String httpResponse) {

        ServerError error = ServerError.parseAndShow(httpResponse, false);

        if (error != null){
            // Any server error ends with an empty error code; only codes 1090 and 1091 also keep
            // the link for a retry.
            if (error.getErrorCode().equals("1090") || error.getErrorCode().equals("1091")) retryUri = currentUri;
            listener.receiveErrorCode("");
            return;
        }

        try {
            JSONObject json = new JSONObject(httpResponse);
            // Only status "0" is treated as a found mapping; any other status gives
            // INVALID_REQUEST.
            if (json.getString("status").equals("0")) {
                StockCounter counter = new StockCounter();
                counter.setStockCode(json.getString("code"));
                counter.setExchCode(json.getString("exchange"));
                counter.setStockName(WatchListItem.getInstance().getCounterName(json.getString("code"), json.getString("exchange")));

                // Counters not known to the local settings store end with COUNTER_NOT_FOUND.
                if (LocalSettingsStore.getInstance().counterExists(counter)) {

                    counter.setStockName(WatchListItem.getInstance().getCounterName(counter.getStockCode(), counter.getExchCode()));

                    // For configuration actions other than BS and CI, no listener method is called
                    // at all.
                    if (linkConfig.get("action").equalsIgnoreCase("BS")) {

                        // The link's action maps case-insensitively to buy, sell or shortsell. Any
                        // other value leaves None, which is still passed on. For BS,
                        // normalizeParams guarantees an action value is present.
                        Trading.TradeSide side = Trading.TradeSide.None;

                        if (params.get("action").equalsIgnoreCase("buy")) side = Trading.TradeSide.Buy;
                        else if (params.get("action").equalsIgnoreCase("sell")) side = Trading.TradeSide.Sell;
                        else if (params.get("action").equalsIgnoreCase("shortsell")) side = Trading.TradeSide.ShortSell;

                        // The buy/sell screen opens only when isCounterBlocked returns true;
                        // otherwise SEARCHING_INDEX_BUYSELL is reported. Price and quantity are
                        // passed on as the raw strings from the link.
                        if (WatchListItem.getInstance().isCounterBlocked(counter.getStockCode(), counter.getExchCode())){
                            listener.openBuySell(counter, side, params.get("price"), params.get("quantity"));
                        }else{
                            listener.receiveErrorCode("SEARCHING_INDEX_BUYSELL");
                        }
                    }else if (linkConfig.get("action").equalsIgnoreCase("CI")) {
                        listener.openCounterInfo(counter);
                    }
                }
                else {
                    listener.receiveErrorCode("COUNTER_NOT_FOUND");
                }
            }
            else {
                listener.receiveErrorCode("INVALID_REQUEST");
            }
        }
        catch (Exception ex) {
            // This also catches missing JSON fields and exceptions thrown from the listener calls
            // above, reporting both as INVALID_REQUEST.
            listener.receiveErrorCode("INVALID_REQUEST");
        }

    }


    /**
     * Splits the query on & and then on =, keeping only pieces with exactly one =. Keys compare
     * without regard to case, and a later duplicate overwrites an earlier one. For example,
     * "stockcode=ABC&price=&x=1=2" yields only stockcode=ABC. Because getQuery returns the decoded
     * query, an encoded & or = inside a value also splits it.
     */
    public TreeMap<String, String> parseQuery(Uri uri) {

        String query = uri.getQuery();
        TreeMap<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // A link without a query yields no parameters
        if (query == null) return parameters;

        String[] split = query.split("&");

        for (String s : split) {
            if (s.split("=").length == 2)
                parameters.put(s.split("=")[0], s.split("=")[1]);
        }

        return parameters;

    }

    /**
     * Depends on params and linkConfig set by handleLink. A failed request ends the lookup with an
     * empty error code.
     */
    public void requestStockLookup(){
        // The lookup sends the link's stock and exchange codes plus the configuration's logic
        // value.
        TreeMap<String, String> requestParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        requestParams.put("stock", params.get("stockcode"));
        requestParams.put("exchange", params.get("exchangecode"));
        requestParams.put("logic", linkConfig.get("logic"));

        // On success the reply goes to onCounterResponse. The response callbacks run through
        // WatchListItem's main handler.
        HttpController.getInstance().sendRequest(Trading.codeMappingUrl, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
               onCounterResponse(httpResponse);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
                listener.receiveErrorCode("");
            }
        }, requestParams, null, WatchListItem.getMainHandler());
    }

    /**
     * Sends device and app details plus the current link to the log endpoint. Both callbacks
     * ignore the result. It reads currentUri, so it is only safe to call after handleLink has
     * assigned it.
     */
    public void reportDeviceInfo() {

        // Used as the version when the package lookup fails.
        String versionName = "2.0";
        try {
            Context context = WatchListItem.getInstance().getAppContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfE) {}

        TreeMap<String, String> requestParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // When the device_name setting is absent, brand and model are used instead. For example,
        // brand "foo" with model "Bar 5" gives "FOO-Bar 5".
        String deviceName = Settings.System.getString(WatchListItem.getInstance().getAppContext().getContentResolver(), "device_name");

        if (deviceName == null){
            deviceName = Build.BRAND.toUpperCase() + "-" + Build.MODEL;
        }

        // Base64.DEFAULT ends its output with a line break; the trim removes it before the value
        // is sent.
        requestParams.put("dn", Base64.encodeToString(deviceName.getBytes(), Base64.DEFAULT).trim());
        requestParams.put("dt", Build.BRAND.toUpperCase() + "-" + Build.MODEL);
        requestParams.put("ov", Integer.toString(Build.VERSION.SDK_INT));
        requestParams.put("vn", versionName);
        requestParams.put("cv", SLEnvironment.getInstance().getAppName());
        requestParams.put("url", currentUri.toString());

        HttpController.getInstance().sendRequest(Trading.interAppLogUrl, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
            }
        }, requestParams, null, WatchListItem.getMainHandler());

    }

    /**
     * Stores the link first, because reporting and the later lookup reply both read currentUri. A
     * link without a host ends with INVALID_REQUEST.
     */
    public void handleLink(Uri uri) {

        currentUri = uri;

        if (reportDeviceInfo) {
            reportDeviceInfo();
        }

        String exchangeLogicKey;
        if (uri.getHost() != null)
        {
            if (uri.getPath() != null) {
                // Host and path are joined directly, so host "trade" with path "/bs" gives the key
                // "trade/bs".
                exchangeLogicKey = uri.getHost() + uri.getPath();
            } else {
                exchangeLogicKey = uri.getHost();
            }

            linkConfig = configCache.get(exchangeLogicKey);

            if (linkConfig == null) {
                linkConfig = LocalSettingsStore.getInstance().getExchangeLogicMap(exchangeLogicKey);
                configCache.put(exchangeLogicKey, linkConfig);
            }

            // An empty configuration means the store has no entry for this link.
            if (!linkConfig.isEmpty()) {
                    // This comparison is case-sensitive, unlike the BS and CI checks. A DL link
                    // ends with an empty error code and no lookup.
                    if (linkConfig.get("action").equals("DL")) {
                        listener.receiveErrorCode("");
                    }else{
                        params = parseQuery(uri);
                        params = normalizeParams(params, linkConfig);
                        if (params == null){
                            listener.receiveErrorCode("INVALID_REQUEST");
                        }else{
                            requestStockLookup();
                        }
                    }
            }else{
                listener.receiveErrorCode("INVALID_REQUEST");
            }
        }else{
           listener.receiveErrorCode("INVALID_REQUEST");
        }
    }

    /**
     * Forces the next handleLink for each key to read its configuration from the settings store
     * again.
     */
    public void clearConfigCache(){
        configCache.clear();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }


}
