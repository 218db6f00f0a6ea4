/*
 * Keeps a local SQLite cache of exchange counters, lookup tables and watch lists in step with the
 * server, through one lazily created instance. fetchCounterCaches reads each exchange's last
 * update stamp from counter_update, puts exchanges already loaded into one main request and queues
 * never-loaded ones as single-exchange batches in pendingBatches. fetchCounterData applies each
 * response inside a cache-database transaction, either replacing an exchange's counters or
 * applying delete/insert deltas, and then records the new stamp. The caller can later drain the
 * queued batches through reloadAll, which walks them one by one with a shared retry count.
 * loadAllCaches chains counters, lookup tables, watch lists and, for some accounts, the client
 * list, and reports one Boolean through Callback.doCallback.
 */
package app.core;

import android.database.Cursor;
import android.util.Log;

import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;

import com.gartador.stocktrader.error.SLException;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields carry sync state between requests, so an instance built after reset starts
 * with empty maps and rereads its stamps from counter_update.
 */
public class CounterCache {
  /**
   * Created on first use by getInstance and set back to null by reset.
   */
  private static CounterCache instance;
   /**
    * Parameter maps for follow-up counter requests, replaced by a new list on each
    * fetchCounterCaches call; fetchNextBatch takes maps from its end and the error callback of a
    * follow-up request appends failed maps back.
    */
   private ArrayList<Map<String, String>> pendingBatches;
   private static String logTag = "DICacheCenter";
   /**
    * Consecutive failures of follow-up batch requests: fetchNextBatch resets it to 0 after a
    * completed response and adds one after a failure, and the error callback re-queues a batch
    * only while it is below 2.
    */
   private int retryCount = 0;
      /**
       * Per exchange, the local time at which its latest counter response was being applied.
       */
      private Map<String, Date> lastFetchTimes = new HashMap<>();

  /**
   * Parameters of the main counter request, as pairs nE<i> (exchange code) and start_dt<i> (stamp
   * sent to the server), with i counted from 1.
   */
  private Map<String, String> currentBatch;
  /**
   * Set to the current time whenever a full, non-search client list is parsed.
   */
  private Date clientListDate;
  /**
   * Per exchange, the last update stamp as a string, where the text "null" marks an exchange never
   * loaded; it is filled from counter_update on the first fetchCounterCaches call, overwritten by
   * the server's LUpdDT on each response, and persisted by saveLastUpdate.
   */
  private Map<String, String> lastUpdateDates = new HashMap<>();

   /**
    * Per exchange, the server's TimeToNxRld value, stored as received.
    */
   private Map<String, String> timeToNextReloads = new HashMap<>();

   private void updateCounters(JSONObject object, String exchangeCode) {
      // counters listed under "D" are removed
      try {
         JSONArray arrayCTR = object.getJSONObject("D").getJSONArray("COUNTERS");
         // An empty list issues no SQL at all.
         if (arrayCTR.length() != 0) {
            deleteCounters(arrayCTR, exchangeCode);
         }
      } catch (JSONException e) {
         if (Trading.debugEnabled) {
            Log.e(logTag, "Exception while updating (D) counter in " + exchangeCode + " - " + e.getMessage());
         }
      }

      // counters listed under "I" are inserted
      try {
         JSONArray arrayCTR = object.getJSONObject("I").getJSONArray("COUNTERS");
         if (arrayCTR.length() != 0) {
            insertCounters(arrayCTR, exchangeCode);
         }
      } catch (JSONException e) {
         if (Trading.debugEnabled) {
            Log.e(logTag, "Exception while updating (I) counter in " + exchangeCode + " - " + e.getMessage());
         }
      }
   }
   /**
    * Copies the in-memory stamp of the exchange into its counter_update row. The row has to exist
    * already, because an UPDATE that matches no row changes nothing; fetchCounterCaches inserts a
    * "null" row for each configured exchange that lacks one.
    */
   private void saveLastUpdate(String exchangeCode) {
      String last_update = (String) this.lastUpdateDates.get(exchangeCode);
      DBController.getInstance().getCacheDatabase().execSQL("UPDATE counter_update SET last_update_dt=? WHERE exchange_code=?", new String[]{last_update, exchangeCode});
   }


      /**
       * Removes every cached counter of the exchange, so a full list from the server can be
       * inserted in its place.
       */
      private void deleteExchangeCounters(String exchangeCode) {
      DBController.getInstance().getCacheDatabase().execSQL("DELETE FROM counter WHERE exchange_code=?", new String[]{exchangeCode});
   }


      /**
       * The method is synchronized so that two threads calling it for the first time still share a
       * single instance.
       */
      public static synchronized CounterCache getInstance() {
      if (instance == null) {
         instance = new CounterCache();
      }
      return instance;
   }


       /**
        * Requests the counters of the given watch lists and replaces their local copies in the
        * user database. When the number of ids equals the number of accounts in the user settings,
        * wId is sent as an empty string. Otherwise the ids are joined with commas, so ["3","7"]
        * becomes "3,7". The response is handled on the worker handler, and the callback receives a
        * Boolean.
        */
       private void fetchWatchListCounters(final ArrayList<String> watchListIds, final Callback callback) {
      Map params = new HashMap();
      String ids = "";
      if (watchListIds.size() == SLEnvironment.getInstance().getUserSettings().getAccounts().size()) {
         params.put("wId", ids);
      } else {
         Iterator<String> it = watchListIds.iterator();
         while (it.hasNext()) {
            ids = ids.concat(it.next() + ",");
         }
         // Drops the trailing comma left by the loop; an empty id list leaves ids as "".
         if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length() - 1);
         }
         params.put("wId", ids);
      }
      HttpController.getInstance().sendRequest(Trading.watchListCounterUrl, new ResponseCallback() {
         @Override
         protected void run(String response) {
            boolean success = false;
            final ArrayList updatedWatchLists = new ArrayList();
            // parseAndShow returns null when the response carries no server error; otherwise the
            // callback gets false and the database is not touched.
            if (ServerError.parseAndShow(response, Boolean.FALSE) == null) {
               // All watch list changes from this response share one user-database transaction, so
               // any exception rolls back every one of them.
               DBController.getInstance().getUserDatabase().beginTransaction();
               try {
                  JSONObject json = new JSONObject(response);
                  JSONArray counterRows = json.getJSONArray("WatchList_CTR");
                  JSONArray watchLists = new JSONArray();
                  if (json.has("WatchList")) {
                     watchLists = json.getJSONArray("WatchList");
                  }
                  if (counterRows == null) {
                     callback.doCallback(false);
                     return;
                  }
                  // The view menu and the account list are rebuilt only when the response carries
                  // watch list definitions; without them the existing accounts stay and only
                  // counters are refreshed.
                  if (watchLists != null && watchLists.length() > 0) {
                     LocalSettingsStore.getInstance().clearWatchListAndViewMenu();
                     ArrayList accounts = new ArrayList();
                     SLEnvironment.getInstance().getUserSettings().getAccounts().clear();
                     for (int i = 0; i < watchLists.length(); i++) {
                        JSONObject entry = watchLists.getJSONObject(i);
                        // Each entry is an object whose first key is the watch list id, mapped to
                        // that list's details.
                        String watchListId = (String) entry.keys().next();
                        JSONObject details = (JSONObject) entry.get(watchListId);
                        ClientAccount clientAccount = new ClientAccount(watchListId);
                        // The list's NAME and its two update stamps are kept in the account's
                        // branch, client type and client name fields, and anything that reads them
                        // back has to use those fields.
                        clientAccount.setBranch(details.getString("NAME"));
                        clientAccount.setClientType(details.getString("LUpdDT"));
                        clientAccount.setClientName(details.getString("LUpdDT_CTR"));
                        accounts.add(clientAccount);
                        // View menu positions start at 1 and follow the order of the response.
                        LocalSettingsStore.getInstance().insertViewMenu(clientAccount, i + 1);
                     }
                     SLEnvironment.getInstance().getUserSettings().setAccounts(accounts);
                     WatchListItem.getInstance().setEnabled(true);
                  }
                  for (int i2 = 0; i2 < counterRows.length(); i2++) {
                     JSONArray row = counterRows.getJSONArray(i2);
                     // columns: watch list id, counter id, exchange code, stock code, record id
                     if (!row.getString(2).equalsIgnoreCase("--") && !row.getString(3).equalsIgnoreCase("--")) {
                        StockCounter stockCounter = new StockCounter();
                        stockCounter.setCounterID(row.getString(1));
                        stockCounter.setExchCode(row.getString(2));
                        stockCounter.setStockCode(row.getString(3));
                        // The name comes from the counter cache by stock and exchange code, so
                        // counters should be loaded first; loadAllCaches keeps that order.
                        stockCounter.setStockName(WatchListItem.getInstance().getCounterName(stockCounter.getStockCode(), stockCounter.getExchCode()));
                        stockCounter.setRecordID(row.getString(4));
                        // The first row seen for a watch list deletes its stored counters, so each
                        // list present in the response is fully replaced, while lists absent from
                        // it keep their counters.
                        if (!updatedWatchLists.contains(row.getString(0))) {
                           LocalSettingsStore.getInstance().deleteWatchListCounters(row.getString(0));
                           updatedWatchLists.add(row.getString(0));
                        }
                        LocalSettingsStore.getInstance().insertWatchListCounter(stockCounter, row.getString(0));
                     }
                  }
                  // View menu columns are refreshed once for each watch list that received
                  // counters.
                  Iterator theIterator = updatedWatchLists.iterator();
                  while (theIterator.hasNext()) {
                     LocalSettingsStore.getInstance().updateViewMenuColumns((String) theIterator.next());
                  }
                  DBController.getInstance().getUserDatabase().setTransactionSuccessful();
                  success = true;
               } catch (JSONException e) {
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception in JSON while getting watchlist counters - " + e.getMessage());
                  }
               } catch (Exception e) {
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception while getting watch list counters - " + e.getMessage());
                  }
               } finally {
                  DBController.getInstance().getUserDatabase().endTransaction();
               }
               // Called after the transaction has ended; success is true only when the commit was
               // marked.
               callback.doCallback(success);
               return;
            }
            success = false;
            callback.doCallback(success);
         }
      }, new ResponseCallback() {
         @Override
         protected void run(String response) {
            // A network-level failure reports false.
            callback.doCallback(false);
         }
      }, params, null, WatchListItem.getWorkerHandler());
   }

   /**
    * Inserts each row as the exchange code followed by the row's first nine values, so each row
    * needs at least nine entries. A row that cannot be read is logged and skipped while the rest
    * continue, and a null array inserts nothing.
    */
   private void insertCounters(JSONArray counters, String exchangeCode) {
      if (counters != null) {
         for (int i = 0; i < counters.length(); i++) {
            try {
               JSONArray row = counters.getJSONArray(i);
               DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO counter (exchange_code, counter_code, counter_name, lot_size, mbs_type, security_type, group_id, col_1, col_2, col_3) VALUES (?,?,?,?,?,?,?,?,?,?)", new String[]{exchangeCode, row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5), row.getString(6), row.getString(7), row.getString(8)});
            } catch (JSONException e) {
               if (Trading.debugEnabled) {
                  Log.e(logTag, "Exception while inserting counter in " + exchangeCode + " - " + e.getMessage());
               }
            }
         }
      }
   }

  /**
   * Sends one counter request with map as its parameters. A main batch (mainBatch true) starts at
   * false, becomes true only after every exchange in the response has been applied and committed,
   * and then calls the callback once. A follow-up batch starts at defaultResult, which
   * fetchNextBatch passes as true, and either chains the next pending batch or reports when the
   * queue is empty. An empty map reports false at once without a request, so draining an empty
   * queue ends with false.
   */
  private void fetchCounterData(final boolean defaultResult, final Map<String, String> map, final Callback callback, final boolean mainBatch) {
      if (map.isEmpty()) {
         callback.doCallback(false);
         return;
      }
      HttpController.getInstance().sendRequest(Trading.updateCounterListUrl, new ResponseCallback() {
         @Override
         protected void run(String response) {
            // Example: a follow-up batch with defaultResult true starts at true and keeps it
            // unless parsing fails; a main batch starts at false.
            boolean result = !mainBatch && defaultResult;
            // A server error skips all database work, and the batch reports its starting result.
            if (ServerError.parseAndShow(response, Boolean.FALSE) == null) {
               DBController.getInstance().getCacheDatabase().beginTransaction();
               try {
                  JSONObject json = new JSONObject(response);
                  // An empty JSON object has no names, which counts as a failure of the whole
                  // batch.
                  if (json.names() == null) {
                     throw new SLException();
                  }
                  JSONArray names = json.names();
                  for (int i = 0; i < names.length(); i++) {
                     String exchangeCode = names.getString(i);
                     JSONObject exchangeData = json.getJSONObject(exchangeCode);
                     // Every exchange object needs both LUpdDT and TimeToNxRld; if either is
                     // missing, the throw rolls back the whole response.
                     String lastUpdate = exchangeData.getString("LUpdDT");
                     String timeToNextReload = exchangeData.getString("TimeToNxRld");
                     CounterCache.this.lastUpdateDates.put(exchangeCode, lastUpdate);
                     CounterCache.this.timeToNextReloads.put(exchangeCode, timeToNextReload);
                     CounterCache.this.lastFetchTimes.put(exchangeCode, new Date());
                     // A missing COUNTERS array is not an error here: counters stays null and the
                     // key count below picks the path.
                     JSONArray counters = null;
                     try {
                        counters = exchangeData.getJSONArray("COUNTERS");
                     } catch (JSONException e) {
                     }
                     // Example: {LUpdDT, TimeToNxRld, COUNTERS, more keys} replaces all counters
                     // of the exchange; {LUpdDT, TimeToNxRld, D, I} has four keys and no COUNTERS,
                     // so it goes to updateCounters; {LUpdDT, TimeToNxRld, COUNTERS} has only
                     // three keys, so no counter changes, only the stamp.
                     if (counters == null || exchangeData.length() <= 3) {
                        if (exchangeData.length() > 3) {
                           CounterCache.this.updateCounters(exchangeData, exchangeCode);
                        }
                     } else {
                        CounterCache.this.deleteExchangeCounters(exchangeCode);
                        CounterCache.this.insertCounters(counters, exchangeCode);
                     }
                     // The stamp is persisted for every exchange in the response, even when none
                     // of its counters changed.
                     CounterCache.this.saveLastUpdate(exchangeCode);
                  }
                  // All exchanges in one response commit together.
                  DBController.getInstance().getCacheDatabase().setTransactionSuccessful();
                  if (mainBatch) {
                     result = true;
                  }
               } catch (SLException e) {
                  result = false;
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "RETURN DATA problem in counter cache" + e.getMessage());
                  }
               } catch (JSONException e) {
                  result = false;
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception with JSON while getting Counter JSON List - " + e.getMessage());
                  }
               } catch (Exception e) {
                  result = false;
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception while getting Counter JSON List - " + e.getMessage());
                  }
               } finally {
                  DBController.getInstance().getCacheDatabase().endTransaction();
               }
            }
            if (mainBatch) {
               callback.doCallback(result);
            } else if (CounterCache.this.pendingBatches.size() == 0) {
               callback.doCallback(result);
            } else {
               // Passes true whatever result is, so any completed response resets retryCount; only
               // the result of the last follow-up batch reaches the callback.
               CounterCache.this.fetchNextBatch(true, CounterCache.this.pendingBatches, callback);
            }
         }
      }, new ResponseCallback() {
         @Override
         protected void run(String response) {
            // While retries remain, the failed batch is put back at the end, even when it was the
            // last one.
            if (!mainBatch && CounterCache.this.retryCount < 2) {
               CounterCache.this.pendingBatches.add(map);
            }
            // A failed main batch is reported directly and never retried.
            if (mainBatch) {
               callback.doCallback(false);
            } else if (CounterCache.this.pendingBatches.size() == 0) {
               callback.doCallback(false);
            } else {
               CounterCache.this.fetchNextBatch(false, CounterCache.this.pendingBatches, callback);
            }
         }
      }, map, null, WatchListItem.getWorkerHandler());
   }

  /**
   * Updates the shared retryCount and sends the next queued batch as a follow-up request. Trace
   * with retryCount 0 and batch A failing each time: the first failure re-queues A and retryCount
   * becomes 1; the second re-queues it and retryCount becomes 2; the third does not re-queue it,
   * since 2 is not below 2, and if the queue is empty the callback gets false. A is therefore sent
   * three times at most.
   */
  private void fetchNextBatch(final boolean previousSucceeded, final ArrayList<Map<String, String>> batches, final Callback callback) {
      Map<String, String> batch;
      if (previousSucceeded) {
         this.retryCount = 0;
      } else {
         this.retryCount++;
      }
      Map<String, String> emptyBatch = new HashMap();
      if (batches.size() == 0) {
         // An empty map makes fetchCounterData report false at once.
         batch = emptyBatch;
      } else {
         // a failed batch is retried up to two times before it is dropped
         // Batches are taken from the end of pendingBatches, so they run in reverse order of
         // insertion. retryCount is shared by all batches and reset by any success. While it is
         // 1 or 2, the failed batch, put back at the end by the error callback, is fetched again.
         // On the third consecutive failure it is not put back, so it is dropped.
         batch = batches.remove(batches.size() - 1);
      }
        // defaultResult true lets a follow-up batch report success unless its response fails to
        // parse.
        fetchCounterData(true, batch, callback, false);
  }

   /**
    * Deletes, for the exchange, every counter whose code is the first value of a row; a row that
    * cannot be read is logged and the loop goes on.
    */
   private void deleteCounters(JSONArray counters, String exchangeCode) {
      for (int i = 0; i < counters.length(); i++) {
         try {
            JSONArray row = counters.getJSONArray(i);
            DBController.getInstance().getCacheDatabase().execSQL("DELETE FROM counter WHERE counter_code=? AND exchange_code=?", new String[]{row.getString(0), exchangeCode});
         } catch (JSONException e) {
            if (Trading.debugEnabled) {
               Log.e(logTag, "Exception while deleting counter in " + exchangeCode + " - " + e.getMessage());
            }
         }
      }
   }
 /**
  * Looks up the table_name held for tableKey, reads that name's latest version from the server's
  * version object, and writes it to the table_cache_info row named by tableKey, so the two lookups
  * use different keys. Any failure is logged and leaves the stored version unchanged.
  */
 public void updateTableVersion(String tableKey) {
      try {
         String tableName = (String) SLEnvironment.getInstance().getCacheTableVersion().get(tableKey).get("table_name");
         String latestVersion = SLEnvironment.getInstance().getCacheTableLatestVersion().getString(tableName);
         DBController.getInstance().getCacheDatabase().execSQL("UPDATE table_cache_info SET table_version=? WHERE table_name=?", new String[]{latestVersion, tableKey});
      } catch (Exception e) {
         if (Trading.debugEnabled) {
            Log.e(logTag, "Exception while getting latest version of " + tableKey + " - " + e.getMessage());
         }
      }
   }
 /**
  * Compares the stored version with the server's latest version as doubles. An unreadable stored
  * version counts as 1.0, as does an unreadable latest version, and a missing latest-version
  * object gives false. Example: stored "1.2" with latest 1.5 gives true; both unreadable gives 1.0
  * against 1.0, which is false.
  */
 public boolean isTableOutdated(String tableKey) {
      double currentVersion;
      double latestVersion = 1.0d;
      boolean outdated = false;
      try {
         currentVersion = Double.parseDouble((String) SLEnvironment.getInstance().getCacheTableVersion().get(tableKey).get("version"));
      } catch (Exception e) {
         if (Trading.debugEnabled) {
            Log.e(logTag, "Exception while getting version of " + tableKey + " - " + e.getMessage());
         }
         currentVersion = 1.0d;
      }
      String tableName = (String) SLEnvironment.getInstance().getCacheTableVersion().get(tableKey).get("table_name");
      if (SLEnvironment.getInstance().getCacheTableLatestVersion() != null) {
         try {
            latestVersion = SLEnvironment.getInstance().getCacheTableLatestVersion().getDouble(tableName);
         } catch (Exception e) {
            if (Trading.debugEnabled) {
               Log.e(logTag, "Exception while getting latest version of " + tableKey + " - " + e.getMessage());
            }
         }
         if (latestVersion > currentVersion) {
            outdated = true;
         }
      }
      return outdated;
   }

    /**
     * Drains the batches queued by the last fetchCounterCaches call; passing true starts with
     * retryCount at 0.
     */
    public void reloadAll(final Callback callback) {
      fetchNextBatch(true, this.pendingBatches, callback);
   }
    /**
     * Builds clients from rows of ten columns, where column 7 equal to "Y" marks the account
     * active and column 9 is an array of sub-account strings. A full list (searchResult false) is
     * stored as the client list and needs a numeric NextReload; a search result is stored as
     * linked clients and needs MaxResult, which becomes the order limit. Returns true only when
     * parsing finishes, and false on a server error or any exception.
     */
    public boolean parseClientList(String response, boolean searchResult) {
      ArrayList clients = new ArrayList();
      if (ServerError.parseAndShow(response, Boolean.FALSE) == null) {
         try {
            JSONObject json = new JSONObject(response);
            JSONArray rows = json.getJSONArray("ClientList");
            clients.clear();
            for (int i = 0; i < rows.length(); i++) {
               JSONArray row = rows.getJSONArray(i);
               Client c = new Client();
               c.setLoginID(row.getString(0));
               c.setIcNo(row.getString(1));
               c.setName(row.getString(2));
               c.setUserAccount(row.getString(3));
               c.getAccount().setAccountNo(row.getString(4));
               c.getAccount().setName(row.getString(5));
               c.setPeopleID(row.getString(6));
               c.getAccount().setActive(row.getString(7).equals("Y"));
               c.getAccount().setBranchCode(row.getString(8));
               ArrayList subAccounts = new ArrayList();
               for (int i2 = 0; i2 < row.getJSONArray(9).length(); i2++) {
                  subAccounts.add(row.getJSONArray(9).getString(i2));
               }
               c.getAccount().setSubAccounts(subAccounts);
               clients.add(c);
            }
            if (!searchResult) {
               SLEnvironment.getInstance().getUserSettings().setClientList(clients);
               json.getLong("NextReload");
               this.clientListDate = Calendar.getInstance().getTime();
            } else {
               SLEnvironment.getInstance().getUserSettings().setLinkedClients(clients);
               int maxResult = json.getInt("MaxResult");
               SLEnvironment.getInstance().getUserSettings().setOrderLimit(maxResult);
            }
            return true;
         } catch (JSONException e) {
            if (Trading.debugEnabled) {
               Log.e(logTag, "Exception in JSON will getting client list - " + e.getMessage());
            }
         } catch (Exception e) {
            if (Trading.debugEnabled) {
               Log.e(logTag, "General Exception while getting client list - " + e.getMessage());
            }
         }
      }
      return false;
   }

   /**
    * Sends the request with map and parses the reply as a full client list on the main handler; a
    * network failure reports false.
    */
   public void fetchClientList(Map<String, String> map, final Callback callback) {
      HttpController.getInstance().sendRequest("", new ResponseCallback() {
         @Override
         protected void run(String response) {
            callback.doCallback(CounterCache.this.parseClientList(response, false));
         }
      }, new ResponseCallback() {
         @Override
         protected void run(String response) {
            callback.doCallback(false);
         }
      }, map, null, WatchListItem.getMainHandler());
   }

   /**
    * On the first call, while the stamp map is empty, reads each configured exchange's stamp from
    * counter_update in one transaction, adding a "null" row where none exists. It then rebuilds
    * both batch structures and sends only the main batch; the single-exchange batches wait in
    * pendingBatches for reloadAll. With fullReload, loaded exchanges send "null" as their start
    * date. If every exchange is unloaded, the main map is empty and the callback gets false
    * without a request.
    */
   public void fetchCounterCaches(final ArrayList<String> exchangeCodes, final boolean fullReload, final Callback callback) {
      String lastUpdate;
      if (this.lastUpdateDates.size() == 0) {
         DBController.getInstance().getCacheDatabase().beginTransaction();
         try {
            for (String exchangeCode : SLEnvironment.getInstance().getUserSettings().getExchangeCodes()) {
               Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT last_update_dt FROM counter_update WHERE exchange_code=?", new String[]{exchangeCode});
               if (cursor == null || cursor.getCount() <= 0) {
                  lastUpdate = null;
               } else {
                  cursor.moveToFirst();
                  String value = null;
                  // If several rows match, the value of the last one is kept.
                  while (true) {
                     value = cursor.getString(cursor.getColumnIndex("last_update_dt"));
                     if (!cursor.moveToNext()) {
                        break;
                     }
                  }
                  lastUpdate = value;
               }
               if (cursor != null) {
                  cursor.close();
               }
               if (lastUpdate == null) {
                  // The text "null" is stored rather than SQL NULL, and later checks compare it
                  // case-insensitively.
                  DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO counter_update (exchange_code, last_update_dt) VALUES (?, ?)", new String[]{exchangeCode, "null"});
                  lastUpdate = "null";
               }
               this.lastUpdateDates.put(exchangeCode, lastUpdate);
            }
            DBController.getInstance().getCacheDatabase().setTransactionSuccessful();
         } finally {
            DBController.getInstance().getCacheDatabase().endTransaction();
         }
      }
      this.pendingBatches = new ArrayList<>();
      this.currentBatch = new HashMap();
      // Example: A and C loaded and B unloaded gives main {nE1, start_dt1, nE2, start_dt2} for A
      // and C, plus one pending {nE1: B, start_dt1: "null"}; HashMap key order is unspecified, so
      // which exchange gets which number can vary.
      if (exchangeCodes == null) {
          Integer index = 0;
          for (String exchangeCode : this.lastUpdateDates.keySet()) {
            // exchanges never loaded are requested one by one in separate batches
            if (this.lastUpdateDates.get(exchangeCode).equalsIgnoreCase("null")) {
               HashMap batch = new HashMap();
               batch.put("nE1", exchangeCode);
               batch.put("start_dt1", fullReload ? "null" : this.lastUpdateDates.get(exchangeCode));
               this.pendingBatches.add(batch);
            } else {
               Map<String, String> map = this.currentBatch;
               Integer nextIndex = index + 1;
               map.put("nE" + nextIndex, exchangeCode);
               this.currentBatch.put("start_dt" + nextIndex, fullReload ? "null" : this.lastUpdateDates.get(exchangeCode));
               index = nextIndex;
            }
         }
      } else {
          for (String exchangeCode : exchangeCodes) {
            if (this.lastUpdateDates.get(exchangeCode) == null) {
               this.lastUpdateDates.put(exchangeCode, "null");
            }
            if (this.lastUpdateDates.get(exchangeCode).equalsIgnoreCase("null")) {
               HashMap batch = new HashMap();
               batch.put("nE1", exchangeCode);
               // The start date here is always "null", whatever fullReload is.
               batch.put("start_dt1", this.lastUpdateDates.get(exchangeCode));
               this.pendingBatches.add(batch);
            } else {
               // The index comes from the exchange's position in exchangeCodes, so numbers can
               // have gaps: ["X" unloaded, "Y" loaded] gives only nE2 and start_dt2. A repeated
               // code maps to its first position and overwrites the same keys.
               this.currentBatch.put("nE" + (exchangeCodes.indexOf(exchangeCode) + 1), exchangeCode);
               this.currentBatch.put("start_dt" + (exchangeCodes.indexOf(exchangeCode) + 1), fullReload ? "null" : this.lastUpdateDates.get(exchangeCode));
            }
         }
      }
      // mainBatch true makes the callback receive this request's own result and leaves
      // pendingBatches untouched.
      fetchCounterData(true, this.currentBatch, callback, true);
   }

   /**
    * Like fetchClientList, but the reply is parsed as a search result, storing linked clients and
    * MaxResult.
    */
   public void fetchClientListWithMax(Map<String, String> map, final Callback callback) {
      HttpController.getInstance().sendRequest("", new ResponseCallback() {
         @Override
         protected void run(String response) {
            callback.doCallback(CounterCache.this.parseClientList(response, true));
         }
      }, new ResponseCallback() {
         @Override
         protected void run(String response) {
            callback.doCallback(false);
         }
      }, map, null, WatchListItem.getMainHandler());
   }

   /**
    * Sends the table names as table0, table1 and so on, numbered by indexOf, so a repeated name
    * reuses one key. For each non-empty array in the reply, the first version entry whose
    * table_name matches case-insensitively has its local table emptied, refilled in that key's
    * layout, and its stored version updated. Everything runs in one cache transaction, so any
    * exception rolls back all tables and reports false.
    */
   public void loadTableCaches(ArrayList<String> tableNames, final Callback callback) {
      Map params = new HashMap();
      for (String tableName : tableNames) {
         // Example: ["a","b"] gives table0=a and table1=b.
         params.put("table" + tableNames.indexOf(tableName), tableName);
      }
      HttpController.getInstance().sendRequest(Trading.tableCacheUrl, new ResponseCallback() {
         @Override
         protected void run(String response) {
            boolean success = false;
            if (ServerError.parse(response) == null) {
               DBController.getInstance().getCacheDatabase().beginTransaction();
               try {
                  JSONObject json = new JSONObject(response);
                  JSONArray names = json.names();
                  for (int i = 0; i < names.length(); i++) {
                     String tableName = names.getString(i);
                     JSONArray rows = json.getJSONArray(tableName);
                     // An empty array leaves the local table and its version untouched.
                     if (rows.length() != 0) {
                        Iterator<String> keyIterator = SLEnvironment.getInstance().getCacheTableVersion().keySet().iterator();
                        while (true) {
                           if (!keyIterator.hasNext()) {
                              break;
                           }
                           String tableKey = keyIterator.next();
                           String keyTableName = (String) SLEnvironment.getInstance().getCacheTableVersion().get(tableKey).get("table_name");
                           if (keyTableName.equalsIgnoreCase(tableName)) {
                              // A matched key that has no branch below is emptied here and gets
                              // neither rows nor a version update.
                              DBController.getInstance().getCacheDatabase().execSQL("DELETE FROM " + tableKey);
                              if (tableKey.equalsIgnoreCase("bid_table")) {
                                 for (int i2 = 0; i2 < rows.length(); i2++) {
                                    JSONArray row = rows.getJSONArray(i2);
                                    // Rows with any length other than four are skipped without a
                                    // log entry.
                                    if (row.length() == 4) {
                                       String[] values = new String[row.length()];
                                       for (int i3 = 0; i3 < row.length(); i3++) {
                                          values[i3] = row.getString(i3);
                                       }
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO bid_table (exchange_code, bid_range, bid_value, mbs_type) VALUES (?, ?, ?, ?)", values);
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_1")) {
                                 // The first element is an object of objects, flattened into rows:
                                 // {"A":{"x":"1"}} becomes ("A","x","1").
                                 JSONObject data = rows.getJSONObject(0);
                                 Iterator<String> outerKeys = data.keys();
                                 while (outerKeys.hasNext()) {
                                    String outerKey = outerKeys.next();
                                    JSONObject inner = data.getJSONObject(outerKey);
                                    Iterator<String> innerKeys = inner.keys();
                                    while (innerKeys.hasNext()) {
                                       String innerKey = innerKeys.next();
                                       String value = inner.getString(innerKey);
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_1 (col_1, col_2, col_3) VALUES (?, ?, ?)", new String[]{outerKey, innerKey, value});
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_2")) {
                                 for (int i3 = 0; i3 < rows.length(); i3++) {
                                    JSONArray row = rows.getJSONArray(i3);
                                    if (row.length() == 3) {
                                       String[] values = new String[row.length()];
                                       for (int i4 = 0; i4 < row.length(); i4++) {
                                          values[i4] = row.getString(i4);
                                       }
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_2 (col_1, col_2, col_3) VALUES (?, ?, ?)", values);
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_3")) {
                                 // The first element is a flat object, stored as key/value pairs.
                                 JSONObject data = rows.getJSONObject(0);
                                 Iterator<String> dataKeys = data.keys();
                                 while (dataKeys.hasNext()) {
                                    String key = dataKeys.next();
                                    String value = data.getString(key);
                                    DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_3 (col_1, col_2) VALUES (?, ?)", new String[]{key, value});
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_5")) {
                                 JSONObject data = rows.getJSONObject(0);
                                 Iterator<String> outerKeys = data.keys();
                                 while (outerKeys.hasNext()) {
                                    String outerKey = outerKeys.next();
                                    JSONObject inner = data.getJSONObject(outerKey);
                                    Iterator<String> innerKeys = inner.keys();
                                    while (innerKeys.hasNext()) {
                                       String innerKey = innerKeys.next();
                                       String value = inner.getString(innerKey);
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_5 (col_1, col_2, col_3) VALUES (?, ?, ?)", new String[]{outerKey, innerKey, value});
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_6")) {
                                 JSONObject data = rows.getJSONObject(0);
                                 Iterator<String> dataKeys = data.keys();
                                 while (dataKeys.hasNext()) {
                                    String key = dataKeys.next();
                                    // Each row is the key followed by def_exg, action_code and
                                    // logic_code, in that order. getString throws when a field is
                                    // missing, which aborts and rolls back the whole load.
                                    ArrayList<String> values = new ArrayList<>(Arrays.asList(key));
                                    JSONObject inner = data.getJSONObject(key);
                                    inner.keys();
                                    if (inner.getString("def_exg") != null) {
                                       values.add(inner.getString("def_exg"));
                                    }
                                    if (inner.getString("action_code") != null) {
                                       values.add(inner.getString("action_code"));
                                    }
                                    if (inner.getString("logic_code") != null) {
                                       values.add(inner.getString("logic_code"));
                                    }
                                    if (values.size() == 4) {
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_6 (col_1, col_2, col_3, col_4) VALUES (?, ?, ?, ?)", values.toArray(new String[0]));
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_7")) {
                                 // The first element is itself an array of rows, each bound to
                                 // five columns without a length check.
                                 JSONArray nestedRows = rows.getJSONArray(0);
                                 for (int i5 = 0; i5 < nestedRows.length(); i5++) {
                                    JSONArray row = nestedRows.getJSONArray(i5);
                                    String[] values = new String[row.length()];
                                    for (int i6 = 0; i6 < row.length(); i6++) {
                                       values[i6] = row.getString(i6);
                                    }
                                    DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_7 (col_1, col_2, col_3, col_4, col_5) VALUES (?, ?, ?, ?, ?)", values);
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              } else if (tableKey.equalsIgnoreCase("reserved_table_8")) {
                                 for (int i7 = 0; i7 < rows.length(); i7++) {
                                    JSONArray row = rows.getJSONArray(i7);
                                    // Only rows of exactly two values are inserted.
                                    if (row.length() == 2) {
                                       String[] values = new String[row.length()];
                                       for (int i8 = 0; i8 < row.length(); i8++) {
                                          values[i8] = row.getString(i8);
                                       }
                                       DBController.getInstance().getCacheDatabase().execSQL("INSERT INTO reserved_table_8 (col_1, col_2) VALUES (?, ?)", values);
                                    }
                                 }
                                 CounterCache.this.updateTableVersion(tableKey);
                              }
                              // only the first matching table is refreshed
                              break;
                           }
                        }
                     }
                  }
                  DBController.getInstance().getCacheDatabase().setTransactionSuccessful();
                  success = true;
                  // Sector data and the inter-app cache are reset only after the tables were
                  // committed.
                  WatchListItem.getInstance().setSectorData(null);
                  ((Login) WatchListItem.getInstance().getActivity()).getMainController().resetInterAppManagerCache();
               } catch (JSONException e) {
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception with JSON while retrieving table cache - " + e.getMessage());
                  }
               } catch (Exception e) {
                  if (Trading.debugEnabled) {
                     Log.e(CounterCache.logTag, "Exception while retrieving table cache - " + e.getMessage());
                  }
               } finally {
                  DBController.getInstance().getCacheDatabase().endTransaction();
               }
            }
            // The callback runs after the transaction has ended, on the worker handler.
            callback.doCallback(success);
         }
      }, new ResponseCallback() {
         @Override
         protected void run(String response) {
            callback.doCallback(false);
         }
      }, params, null, WatchListItem.getWorkerHandler());
   }

   /**
    * Public entry that delegates to fetchWatchListCounters.
    */
   public void loadWatchList(ArrayList<String> watchListIds, Callback callback) {
      fetchWatchListCounters(watchListIds, callback);
   }
      /**
       * Drops the shared instance, so the next getInstance call builds one with empty maps that
       * rereads its stamps from the database.
       */
      public static synchronized void reset() {
      instance = null;
   }
      private CounterCache() {
   }

    /**
     * Runs the full load as a chain: a full counter reload of all known exchanges (main batch
     * only, without draining pendingBatches), then every table named in the version map, then the
     * watch lists of every account. For DR accounts with local client search, the client list is
     * fetched last. The first false stops the chain and is passed on to the callback.
     */
    public void loadAllCaches(final Callback callback) {
      fetchCounterCaches((ArrayList<String>) null, true, new Callback() {
         @Override
         public Object doCallback(Object result) {
            boolean booleanValue = ((Boolean) result).booleanValue();
            if (booleanValue) {
               ArrayList<String> tableNames = new ArrayList<>();
               Iterator<String> keyIterator = SLEnvironment.getInstance().getCacheTableVersion().keySet().iterator();
               while (keyIterator.hasNext()) {
                  // Table names are gathered in the key order of the version map.
                  tableNames.add((String) SLEnvironment.getInstance().getCacheTableVersion().get(keyIterator.next()).get("table_name"));
               }
               CounterCache.this.loadTableCaches(tableNames, new Callback() {
                  @Override
                  public Object doCallback(Object tablesResult) {
                     if (((Boolean) tablesResult).booleanValue()) {
                        ArrayList<ClientAccount> watchLists = SLEnvironment.getInstance().getUserSettings().getAccounts();
                        ArrayList<String> watchListIds = new ArrayList<>();
                        for (ClientAccount clientAccount : watchLists) {
                           // One id per account makes the count match the account count, so
                           // fetchWatchListCounters sends an empty wId.
                           watchListIds.add(clientAccount.getAccountKey());
                        }
                        CounterCache.this.loadWatchList(watchListIds, new Callback() {
                           @Override
                           public Object doCallback(Object watchListResult) {
                              if (((Boolean) watchListResult).booleanValue()) {
                                 // Accounts of other types, or without local client search, finish
                                 // successfully here.
                                 if (Trading.accountType == Trading.AccountType.DR && SLEnvironment.getInstance().getUserSettings().isLocalClientSearch()) {
                                    CounterCache.this.fetchClientList(null, new Callback() {
                                       @Override
                                       public Object doCallback(Object clientListResult) {
                                          if (((Boolean) clientListResult).booleanValue()) {
                                             callback.doCallback(true);
                                          } else {
                                             callback.doCallback(false);
                                          }
                                          return null;
                                       }
                                    });
                                 } else {
                                    callback.doCallback(true);
                                 }
                              } else {
                                 callback.doCallback(false);
                              }
                              return null;
                           }
                        });
                     } else {
                        callback.doCallback(false);
                     }
                     return null;
                  }
               });
            } else {
               callback.doCallback(false);
            }
            return null;
          }
      });
   }
}
