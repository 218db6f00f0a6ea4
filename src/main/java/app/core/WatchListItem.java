/*
 * Holds process-wide app state behind one lazily created instance: the current activity, status
 * flags, a token and language, per-counter caches, and lookup tables. The tables are read from XML
 * or JSON resources through Utility on first use and kept afterwards. Other lookups query the
 * cache database or the user's exchange map, returning a placeholder or the input key when nothing
 * matches. Two static handlers, one on the main looper and one on a single background thread, run
 * Runnables delivered as message objects. They survive reset, which clears only the instance
 * reference.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import app.core.db.DBController;
import app.core.db.LocalSettingsStore;

import com.gartador.stocktrader.ui.entity.Manufacturer;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchListItem {
    /* Global Settings */
    private Activity activity;
    /**
     * Only getInstance recreates this after reset sets it to null. A fresh instance starts with
     * every lazy map unloaded and every flag at its default.
     */
    private static WatchListItem instance = null;
    private static Handler mainHandler;
    private static Handler workerHandler;
    private static String logTag = "Global";
    /* Cached static JSON Data */
    private Map<String, String> fidMap = null;
    /**
     * These maps are null until their lookup method first reads them from resources, and they are
     * then kept for this instance's lifetime.
     */
    private Map<String, String> messageMap = null;
    private Map<String, String> decodeQueueMap = null;
    private Map<String, String> depthColors = null;
    /**
     * Set by setSectorData, or loaded from LocalSettingsStore the first time getSector finds it
     * null.
     */
    private JSONObject sectorData = null;
    /* Internal Variables */
    private boolean initialized = false;
    private Boolean enabled;
    private String token;
    private String language = "";
    /**
     * Maps a counter code to a sequential id string. Entries are never removed, so size() + 1
     * always gives an unused id.
     */
    private Map<String, String> counterIds = new HashMap<String, String>();
    /**
     * The getters return these maps directly, so callers read and change them in place.
     */
    private Map<String, SparseArray<Object>> primaryCache = new HashMap<String, SparseArray<Object>>();
    private Map<String, SparseArray<Object>> secondaryCache = new HashMap<String, SparseArray<Object>>();
    private boolean connected, active, refreshing, loaded;
    private boolean busy = false;
    /* Class Registry */
    private ArrayList registeredClasses = new ArrayList();
    private Map<String, String> deviceModelMap = null;
    /* Internal Variables */
    // No-op lock; only used as a monitor for the synchronized blocks below
    private Lock registryLock = new Lock() {
        @Override public boolean tryLock() { return false; }
        @Override public boolean tryLock(long time, TimeUnit unit) { return false; }
        @Override public void unlock() {}
        @Override public Condition newCondition() { return null; }
        @Override public void lock() { }
        @Override public void lockInterruptibly() { }
    };

    /* Singleton */
    private WatchListItem() {
        // Starts disabled. The field is a boxed Boolean, so setEnabled can also store null.
        this.enabled = false;
    }
    /**
     * The static handlers and their background thread stay in place.
     */
    public static synchronized void reset() {
        WatchListItem.instance = null;
    }
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                // Handler.dispatchMessage runs a message's own callback when it has one. This
                // method therefore only sees sent messages, whose obj must be a Runnable or the
                // cast throws; the worker handler below follows the same rule.
                @Override public void handleMessage(Message message) {
                    ((Runnable)message.obj).run();
                }
            };
        }
        return mainHandler;
    }
    public static synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            // A single background thread serves every caller, so work sent here runs one task at a
            // time, in arrival order.
            HandlerThread handlerThread = new HandlerThread("Handler Worker");
            handlerThread.start();
            workerHandler = new Handler(handlerThread.getLooper()) {
                @Override public void handleMessage(Message message) {
                    ((Runnable)message.obj).run();
                }
            };
        }
        return workerHandler;
    }
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized WatchListItem getInstance() {
        if (WatchListItem.instance == null) {
            WatchListItem.instance = new WatchListItem();
        }
        return WatchListItem.instance;
    }

    /* Status */
    public boolean getInitialized() {
        return this.initialized;
    }
    public boolean getConnected() {
        return this.connected;
    }
    public boolean getActive() {
        return this.active;
    }
    public boolean getRefreshing() {
        return this.refreshing;
    }
    public boolean getBusy() { return this.busy; }
    public boolean getLoaded() { return this.loaded; }

    /* Class Registration */
    public boolean registerClass(Object o) {
        synchronized (this.registryLock) {
            // Returns false and leaves the list unchanged when a class with the same name is
            // already registered.
            if (this.registeredClasses.contains(o.getClass().getName())) return false;
            this.registeredClasses.add(o.getClass().getName());
            return true;
        }
    }

    /* Setters */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    public void setSectorData(JSONObject data) {
        this.sectorData = data;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public void setBusy(boolean busy) { this.busy = busy; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public void setLanguage(String language) {
        this.language = language;
    }

    public void unregisterClass(Object o) {
        synchronized (this.registryLock) {
            // Removes the name whichever instance registered it; a name that is absent is ignored.
            this.registeredClasses.remove(o.getClass().getName());
        }
    }

    /**
     * Treats the argument as a key into the user's exchange map. It falls back to the key itself
     * when the map is missing or the value is null or empty.
     */
    public String getUserSetting(String setting) {
        if(SLEnvironment.getInstance().getUserSettings().getExchangeMap() == null){
            return setting;
        }
        String settingValue = (String) SLEnvironment.getInstance().getUserSettings().getExchangeMap().get(setting);
        if ((settingValue == null) || (settingValue.length() <= 0)) {
            return setting;
        }
        return settingValue;
    }

    public String getCurrencyCode(String counter, String exchange) {
        String currency = "--";
        // Only the first matching row is read. No row, or an empty col_3, leaves the "--"
        // placeholder.
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_3 FROM counter WHERE counter_code=? AND exchange_code=?", new String[]{counter, exchange});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            String res = cursor.getString(cursor.getColumnIndex("col_3"));
            if ((res != null) && (res.length() != 0)) {
                currency = res;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return currency;
    }

    public String getCounterId(String counter) {
        if (this.counterIds.get(counter) == null) {
            // Ids follow first-request order starting at 1: asking for "A", then "B", then "A"
            // again yields "1", "2", "1".
            this.counterIds.put(counter, Integer.toString(this.counterIds.size() + 1));
        }
        return this.counterIds.get(counter);
    }

    public ArrayList<String> listCurrencies(String exchange) {
        ArrayList<String> currencies = new ArrayList<String>();
        // DISTINCT with ORDER BY gives each currency once, sorted. Null and empty values are
        // dropped in the loop below.
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT DISTINCT col_3 FROM counter WHERE exchange_code=? ORDER BY col_3", new String[]{exchange});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                String currency = cursor.getString(cursor.getColumnIndex("col_3"));
                if ((currency != null) && (currency.length() != 0)) {
                    currencies.add(currency);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // When the exchange has no usable rows, the list falls back to a single "SGD" entry.
        if (currencies.size() == 0) {
            currencies.add("SGD");
        }
        return currencies;
    }

    public Map<String, SparseArray<Object>> getPrimaryCache() {
        return this.primaryCache;
    }

    public Map<String, SparseArray<Object>> getSecondaryCache() {
        return this.secondaryCache;
    }

    public Context getAppContext() {
        // setActivity must have been called with a non-null activity first, or this dereference
        // throws.
        return this.activity.getApplicationContext();
    }

    public String getCounterName(String counter, String exchange) {
        String name = "";
        // Returns "" when no row matches; a matching row whose counter_name is null returns null.
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT counter_name FROM counter WHERE counter_code=? AND exchange_code=?", new String[]{counter, exchange});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("counter_name"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public Map<String, String> getDecodeQueueMap() {
        // The resource is read once per instance; later calls reuse the cached map.
        if (this.decodeQueueMap == null) {
            this.decodeQueueMap = Utility.getInstance().readXmlMap("decode_queue_map");
        }
        return this.decodeQueueMap;
    }

    /**
     * An unreadable resource gives an empty map. An entry without a name or an id is skipped.
     */
    public Map<String, String> buildDeviceModelMap() {
        Map<String, String> deviceModelMap = null;
        JSONArray mapData;
        try {
            mapData = Utility.getInstance().readJsonArrayResource("devicemodelmap");
        } catch (Exception e) {
            mapData = new JSONArray();
        }
        // A later entry with the same name overwrites an earlier one. The result is a new map each
        // call and does not touch the deviceModelMap field; resolveDeviceModel stores it there.
        deviceModelMap = new HashMap<String, String>();
        for (int i = 0; i < mapData.length(); i++) {
            try {
                deviceModelMap.put(mapData.getJSONObject(i).getString("name"), mapData.getJSONObject(i).getString("id"));
            } catch (Exception e) {
                // the other entries still load
            }
        }
        return deviceModelMap;
    }

    public String resolveDeviceModel(String modelName) {
        if (this.deviceModelMap == null) {
            this.deviceModelMap = buildDeviceModelMap();
        }
        if (this.deviceModelMap.containsKey(modelName)) {
            return this.deviceModelMap.get(modelName);
        }
        // Unmapped names pass through unchanged.
        return modelName;
    }

    public String lookupMessage(String key) {
        if (this.messageMap == null) {
            this.messageMap = Utility.getInstance().readXmlMap("messages");
        }
        String value = this.messageMap.get(key);
        // As in getUserSetting, a missing entry falls back to the key, whereas lookupFid below
        // returns null.
        if (value == null) {
            return key;
        }
        return value;
    }

    public String lookupFid(String fid_name) {
        if (this.fidMap == null) {
            this.fidMap = Utility.getInstance().readXmlMap("fidmap");
        }
        return this.fidMap.get(fid_name);
    }

    public Map<String, String> getDepthColors() {
        if (this.depthColors == null) {
            this.depthColors = Utility.getInstance().readXmlMap("market_depth_level_color");
        }
        return this.depthColors;
    }

    public Activity getActivity() {
        // Both getters cast, so the activity given to setActivity must be a FragmentActivity or
        // null.
        return (FragmentActivity) this.activity;
    }

    public FragmentActivity getFragmentActivity() {
        return (FragmentActivity) this.activity;
    }

    public Manufacturer getManufacturer(String manufacturer) {
        Manufacturer manufacturerItem = null;
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT * FROM reserved_table_4 WHERE col_1=?", new String[]{ manufacturer });
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            // Each row builds a new object, so when several rows match the last one is returned.
            // Null means no row matched.
            do {
                manufacturerItem = new Manufacturer();
                manufacturerItem.setManufacturer(manufacturer);
                manufacturerItem.setExtraSet(cursor.getString(cursor.getColumnIndex("col_2")));
                manufacturerItem.setComponentPackage(cursor.getString(cursor.getColumnIndex("col_3")));
                manufacturerItem.setComponentClass(cursor.getString(cursor.getColumnIndex("col_4")));
                manufacturerItem.setMessage(cursor.getString(cursor.getColumnIndex("col_5")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return manufacturerItem;
    }

    /* Getters and Simple Methods */
    public String getSector(String counter, String exchange) {
        String value = null;
        if(this.sectorData == null){
            // Loaded only when setSectorData has supplied nothing, and the result is kept for
            // later calls.
            this.sectorData = LocalSettingsStore.getInstance().getNestedSettings();
        }
        try {
            // A missing exchange or counter throws JSONException. That is logged only when
            // debugging is enabled and ends as "--".
            value = this.sectorData.getJSONObject(exchange).getString(counter);
        } catch (JSONException e) {
            if(Trading.debugEnabled){
                Log.e(logTag,"Exception while getting sector " + counter + " for " + exchange + " - " + e.getMessage());
            }
            value = null;
        }
        if ((value == null)) {
            value = "--";
        }
        return value;
    }
    public Boolean getEnabled() { return enabled; }
    public String getToken() { return token; }
    public String getLanguage() { return this.language; }
    public boolean isCounterBlocked(String counter, String exchange) {
        // An exchange found among the exchange map's values is never blocked, and the database is
        // not queried.
        if(this.containsUserSettingValue(exchange)){
            return false;
        } else {
            boolean out = true;
            Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_1 FROM counter WHERE counter_code=? AND exchange_code=?", new String[]{counter, exchange});
            if ((cursor != null) && (cursor.getCount() != 0)) {
                cursor.moveToFirst();
                // A counter counts as blocked when it has no row, or when col_1 equals "0"
                // ignoring case. For example, col_1 "1" gives false and "0" gives true.
                out = cursor.getString(cursor.getColumnIndex("col_1")).equalsIgnoreCase("0");
            }
            if (cursor != null) {
                cursor.close();
            }
            return out;
        }
    }

    /**
     * Checks the map's values, not its keys, so this answers whether some setting maps to this
     * string.
     */
    public Boolean containsUserSettingValue(String value) {
        if(SLEnvironment.getInstance().getUserSettings().getExchangeMap() == null){
            return false;
        }
        return SLEnvironment.getInstance().getUserSettings().getExchangeMap().containsValue(value);
    }
}
