/*
 * Reads and writes menu, view layout and watch list settings in SQLite through DBController, and
 * answers counter lookups from its getCacheDatabase. Watch list counter fields, menu descriptions,
 * icons and view menu names are stored encrypted by Utility under one key, formed by joining
 * SecondaryCredentials' and Credentials' getKeyD values. Lookups on those columns compare
 * ciphertext, so they only find rows written under that same joined key. syncViewMenu keeps the
 * view menu rows in step with the accounts held by SLEnvironment, and it drops the watch list
 * counters of accounts that change or disappear. The store is a lazily created singleton with no
 * state beyond its instance.
 */
package app.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.security.Credentials;
import app.security.SecondaryCredentials;
import app.ui.table.BaseFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Stateless accessor; every method reads or writes the database directly, so two callers see each
 * other's writes at once and nothing is cached here.
 */
public class LocalSettingsStore {
    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static LocalSettingsStore instance = null;
    /**
     * Tag for the Log.e calls below.
     */
    private static String logTag = "SettingsController";

    private LocalSettingsStore() {
        super();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance.
     */
    public static synchronized LocalSettingsStore getInstance() {
        if (LocalSettingsStore.instance == null)
            LocalSettingsStore.instance = new LocalSettingsStore();

        return LocalSettingsStore.instance;
    }

    /**
     * Returns one raw map per row of reserved_table_3, with the four columns under the keys id,
     * name, file and code; values are passed through undecrypted, and an empty table gives an
     * empty list.
     */
    public List<Map> getReservedEntries() {
        List<Map> items = new ArrayList<>();

        // The query has no arguments, so the plain rawQuery form is used.
        Cursor cursor = DBController.getInstance().rawQuery("SELECT col_1, col_2, col_3, col_4 FROM reserved_table_3");
        // moveToFirst plus do-while would fail on an empty cursor, hence the count check before
        // the loop.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String col1 = cursor.getString(cursor.getColumnIndex("col_1"));
                String col2 = cursor.getString(cursor.getColumnIndex("col_2"));
                String col3 = cursor.getString(cursor.getColumnIndex("col_3"));
                String col4 = cursor.getString(cursor.getColumnIndex("col_4"));
                Map entry = new HashMap<>();
                entry.put("id", col1);
                entry.put("name", col2);
                entry.put("file", col3);
                entry.put("code", col4);
                items.add(entry);
            } while (cursor.moveToNext());
        }
        // Closed on every path, including the empty result.
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }


    public void updateSubMenuName(final String newName, final String currentName) {
        DBController.getInstance().execUpdateWithArgs("UPDATE view_menu SET sub_menu_name=? WHERE sub_menu_id=? AND sub_view_id=?", new String[]{
                Utility.getInstance().encryptString(currentName,
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                newName,"20_0"});
    }


    /**
     * Two separate statements with no transaction: all rows are cleared first, then the row with
     * the given menu_id is marked, so an unknown id leaves no sub menu selected.
     */
    public void selectSubMenu(final String id) {
        DBController.getInstance().execUpdateWithArgs("UPDATE sub_menu SET is_selected=0", new String[0]);
        DBController.getInstance().execUpdateWithArgs("UPDATE sub_menu SET is_selected=1 WHERE menu_id=?", new String[]{id});
    }

    /**
     * Copies the client type and name of the account whose key matches id, ignoring case, into
     * col_1 and col_2 of its view menu row; syncViewMenu compares against these two columns to
     * detect a changed account, so they must be filled after a sync resets them.
     */
    public void updateViewMenuColumns(String id) {
        ArrayList<ClientAccount> userAccounts = SLEnvironment.getInstance().getUserSettings().getAccounts();
        for ( ClientAccount account : userAccounts ) {
            // Only the first matching account is written; with no match nothing changes.
            if (account.getAccountKey().equalsIgnoreCase(id)) {
                DBController.getInstance().execUpdateWithArgs("UPDATE view_menu SET col_1=?, col_2=? WHERE sub_view_id=? AND sub_menu_id=?", new Object[]{
                        account.getClientType(), account.getClientName(), "20_0", account.getAccountKey()});
                break;
            }
        }
    }


    /**
     * Runs in two transactions. The first inserts or updates one view menu row per current
     * account, with sub_menu_seq set to its 1-based position in the account list. The second
     * deletes rows whose id is no longer among the accounts. It returns the keys of accounts that
     * were added or renamed, whose watch list counters are now empty.
     */
    public ArrayList<String> syncViewMenu() {
        ArrayList<String> syncedAccounts = new ArrayList<>();
        DBController.getInstance().getUserDatabase().beginTransaction();
        // Accumulates a quoted, comma-separated key list for the NOT IN clause of the second pass,
        // e.g. keys A1 and O'B give 'A1','O''B',.
        String accountsTerm = "";

        try {
            ArrayList<ClientAccount> userAccounts = SLEnvironment.getInstance().getUserSettings().getAccounts();
            for ( ClientAccount account : userAccounts ) {
                // An account's view menu row is found by its account key in sub_menu_id.
                Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT col_1, col_2, sub_menu_seq FROM view_menu WHERE sub_view_id=?" +
                        " AND sub_menu_id=?", new String[]{"20_0", account.getAccountKey()});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String accountType = null;
                    String accountName = null;
                    Integer menuSeq = 0;
                    // Each column read is guarded on its own, so a failure leaves that value at
                    // null or 0, which the test below treats as a change.
                    try {
                        accountType = cursor.getString(cursor.getColumnIndex("col_1"));
                    } catch (Exception e) {
                    }
                    try {
                        accountName = cursor.getString(cursor.getColumnIndex("col_2"));
                    } catch (Exception e) {
                    }
                    try {
                        menuSeq = cursor.getInt(cursor.getColumnIndex("sub_menu_seq"));
                    } catch (Exception e) {
                    }
                    // A row counts as stale when either stored column is null, the type or name
                    // differs ignoring case, or the stored sequence differs from the account's
                    // position; e.g. the third account with sub_menu_seq 2 is rewritten with 3.
                    if (accountType==null || accountName==null || !accountType.equalsIgnoreCase(account.getClientType())
                            || menuSeq != userAccounts.indexOf(account)+1 || !accountName.equalsIgnoreCase(account.getClientName())) {
                        // Only a missing or different name clears the counters; a type or sequence
                        // change alone rewrites the row and keeps them.
                        if (accountType==null || accountName==null || !accountName.equalsIgnoreCase(account.getClientName())) {
                            // account name changed: clear its watch list counters
                            deleteWatchListCounters(account.getAccountKey());
                            syncedAccounts.add(account.getAccountKey());
                        }
                        // col_1 and col_2 are written as null here, so until updateViewMenuColumns
                        // fills them again a later sync treats this row as changed once more.
                        DBController.getInstance().execUpdateWithArgs("UPDATE view_menu SET sub_menu_name=?, sub_menu_seq=?, col_1=?, col_2=? WHERE sub_view_id=?" +
                                        " AND sub_menu_id=?", new Object[]{
                                Utility.getInstance().encryptString(account.getBranch(),
                                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()), userAccounts.indexOf(account)+1, null, null,
                                "20_0", account.getAccountKey()
                        });
                    }
                }
                else {
                    // A missing row is inserted at the account's position and reported as synced,
                    // because it starts with no counters.
                    insertViewMenu(account, userAccounts.indexOf(account)+1);
                    syncedAccounts.add(account.getAccountKey());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // quotes are doubled so the key stays a single SQL literal
                accountsTerm += "'" + account.getAccountKey().replace("'", "''") + "',";
            }
            // Without this call endTransaction rolls back every insert, update and counter delete
            // made in the loop.
            DBController.getInstance().getUserDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            if (Trading.debugEnabled) Log.e(logTag,"Exception while updating watch list to DB - " + e.getMessage());
            // On failure the first pass is rolled back and the stale-row deletion below is skipped
            // entirely; the empty list means no account was reported.
            return new ArrayList<>();
        } finally {
            DBController.getInstance().getUserDatabase().endTransaction();
        }

        // Drops the trailing comma left by the loop, turning 'A1','B2', into 'A1','B2'.
        accountsTerm = accountsTerm.endsWith(",") ? accountsTerm.substring(0, accountsTerm.length()-1) : accountsTerm;
        // The account keys are spliced into the SQL text because an IN list cannot be bound as one
        // parameter; the quote doubling above keeps each key a single literal.
        String sql = String.format("SELECT sub_menu_id FROM view_menu WHERE sub_view_id=? AND sub_menu_id NOT IN (%s)", accountsTerm);
        DBController.getInstance().getUserDatabase().beginTransaction();
        try {
            /** get deleted watch list from DB**/
            Cursor cursor = DBController.getInstance().rawQueryWithArgs(sql, new String[]{"20_0"});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String deleteItem = cursor.getString(cursor.getColumnIndex("sub_menu_id"));
                    // deleteViewMenu also removes that key's watch list counters.
                    deleteViewMenu(deleteItem);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            DBController.getInstance().getUserDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            // A failure here rolls back the deletions but still returns the accounts synced by the
            // first pass.
            if (Trading.debugEnabled) Log.e(logTag,"Exception while getting deleted watch list - " + e.getMessage());
        } finally {
            DBController.getInstance().getUserDatabase().endTransaction();
        }
        return syncedAccounts;
    }

    /**
     * True only when watch_list_counter has no duplicate (watch_list_id, counter_code,
     * exchange_code) and view_menu has no duplicate (sub_view_id, sub_menu_id). Each check
     * compares the number of distinct key groups with the total row count; e.g. 3 rows forming 2
     * distinct pairs give 2 against 3, so false.
     */
    public boolean isViewMenuUnique() {
        // Unequal defaults make a missing result row count as not unique.
        long count1=1, count2=0;
        // The counter check runs first and short-circuits the view menu query.
        if (!isWatchListCounterConsistent()) return false;

        String sql = "SELECT (SELECT COUNT(*) FROM (SELECT sub_view_id, sub_menu_id FROM view_menu GROUP BY sub_view_id, sub_menu_id)) " +
                "AS count_1, (SELECT COUNT(*) FROM view_menu) AS count_2";
        Cursor cursor = DBController.getInstance().rawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count1 = cursor.getLong(cursor.getColumnIndex("count_1"));
            count2 = cursor.getLong(cursor.getColumnIndex("count_2"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count1==count2;
    }

    /**
     * Same distinct-group-versus-row-count test as isViewMenuUnique, applied to the counter key
     * triple; ciphertext is compared as stored, with no decryption.
     */
    private boolean isWatchListCounterConsistent() {
        long count1=1, count2=0;

        String sql = "SELECT (SELECT COUNT(*) FROM (SELECT watch_list_id, counter_code, exchange_code FROM watch_list_counter group by watch_list_id, " +
                "counter_code, exchange_code)) AS count_1, (SELECT COUNT(*) FROM watch_list_counter) AS count_2";
        Cursor cursor = DBController.getInstance().rawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count1 = cursor.getLong(cursor.getColumnIndex("count_1"));
            count2 = cursor.getLong(cursor.getColumnIndex("count_2"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count1==count2;
    }

    /**
     * Stores one counter under a watch list with every text field encrypted and valid_ind fixed to
     * the encrypted string TRUE. The record id goes unencrypted into display_seq, which
     * getWatchListCounters later parses as the sort position. col_1 is written only when a counter
     * id is present; otherwise the column is left out of the insert.
     */
    public void insertWatchListCounter(StockCounter value, String watchListID) {

        if (value.getCounterID()!=null) {
            DBController.getInstance().execUpdateWithArgs("INSERT INTO watch_list_counter (watch_list_id, counter_code, exchange_code, counter_name, valid_ind, " +
                            "display_seq, col_1) VALUES (?,?,?,?,?,?,?)", new Object[]{
                            Utility.getInstance().encryptString(watchListID,
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getStockCode(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getExchCode(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getStockName(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString("TRUE",
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            value.getRecordID(),
                            Utility.getInstance().encryptString(value.getCounterID(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD())
                    });
        }
        else {
            DBController.getInstance().execUpdateWithArgs("INSERT INTO watch_list_counter (watch_list_id, counter_code, exchange_code, counter_name, valid_ind, " +
                            "display_seq) VALUES (?,?,?,?,?,?)",
                    new Object[]{
                            Utility.getInstance().encryptString(watchListID,
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getStockCode(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getExchCode(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString(value.getStockName(),
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            Utility.getInstance().encryptString("TRUE",
                                    SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                            value.getRecordID()
                    });
        }
    }

    /**
     * Lists every watch list id that holds the given stock and exchange code. The codes are
     * encrypted before the match, so they must be given exactly as they were stored, with the same
     * case and spacing. Ids come back decrypted, and a counter held by no list gives an empty
     * list.
     */
    public List<String> getWatchListIds(StockCounter value) {
        List<String> list = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT watch_list_id FROM watch_list_counter WHERE counter_code=? AND " +
                        "exchange_code=?", new String[]{
                        Utility.getInstance().encryptString(value.getStockCode(),
                                SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                        Utility.getInstance().encryptString(value.getExchCode(),
                                SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD())
                }
        );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                list.add(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("watch_list_id")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Checks the cache database's counter table with plain, unencrypted codes; a missing cursor or
     * zero count gives false.
     */
    public boolean counterExists(StockCounter value) {
        boolean exists = false;
        SQLiteDatabase db = DBController.getInstance().getCacheDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS num FROM counter WHERE exchange_code=? AND " +
                        "counter_code=?", new String[]{
                        value.getExchCode(),
                        value.getStockCode()
                }
        );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int num = cursor.getInt(cursor.getColumnIndex("num"));
            exists = (num!=0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }


    /**
     * Adds a view menu row for an account with its branch encrypted as the name and the given
     * sequence; the type and name columns start as null and are filled by updateViewMenuColumns.
     */
    public void insertViewMenu(ClientAccount account, Integer menuSequence) {
        DBController.getInstance().execUpdateWithArgs("INSERT INTO view_menu (sub_view_id, sub_menu_id, sub_menu_name, sub_menu_seq, col_1, col_2)" +
                        " VALUES (?,?,?,?,?,?)", new Object[]{
                        "20_0",
                        account.getAccountKey(),
                        Utility.getInstance().encryptString(account.getBranch(),
                                SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                        menuSequence,
                        null, null
                }
        );
    }

    /**
     * Returns the main menus with status 1, in ascending menu_seq order, with description and both
     * icons decrypted.
     */
    public ArrayList<Menu> getMainMenus() {
        ArrayList<Menu> menus = new ArrayList<Menu>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT menu_id, description, image, submenu, image_selected, menu_seq FROM " +
                "main_menu WHERE status = 1 order by menu_seq ASC",new String[0]);
        if (cursor != null) {
            // moveToNext on a fresh cursor steps to the first row, so an empty result just skips
            // the loop without a count check.
            while (cursor.moveToNext()) {
                Menu data = new Menu(cursor.getString(cursor.getColumnIndex("menu_id")));
                data.setDescription(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("description")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                data.setMenuIcon(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("image")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                data.setHasSubMenu(cursor.getInt(cursor.getColumnIndex("submenu")));
                data.setMenuIcon_Selected(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("image_selected")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                data.setMenuOrder(cursor.getInt(cursor.getColumnIndex("menu_seq")));
                menus.add(data);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return menus;
    }

    /**
     * Collects the ids of main menus, sub menus and view menus in one list; UNION removes
     * duplicates across the three tables. The CAST makes the first column text, so a numeric main
     * menu id and the same id held as text elsewhere collapse into one entry. The result column
     * takes the name menu_id from the first SELECT.
     */
    public List<String> getAllMenuIds() {
        List<String> list = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQuery("SELECT CAST (menu_id AS TEXT) menu_id FROM main_menu UNION SELECT menu_id " +
                "FROM sub_menu UNION SELECT sub_menu_id FROM view_menu");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                list.add(cursor.getString(cursor.getColumnIndex("menu_id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Rebuilds accounts from the view menu rows in sub_menu_seq order. Only the key and the
     * decrypted branch are set, mirroring what insertViewMenu and syncViewMenu store.
     */
    public ArrayList<ClientAccount> getSubMenus() {
        ArrayList<ClientAccount> menus = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT sub_menu_id, sub_menu_name FROM view_menu WHERE sub_view_id=? ORDER BY sub_menu_seq", new String[]{"20_0"});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ClientAccount account = new ClientAccount(cursor.getString(cursor.getColumnIndex("sub_menu_id")));
                account.setBranch(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("sub_menu_name")),
                       SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                menus.add(account);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return menus;
    }

    /**
     * Loads the exchange code, action and logic for a code into a map whose keys match regardless
     * of case, so get("Logic") finds the logic entry. Only the first matching row is read. With no
     * row, an INVALID_REQUEST alert is shown and an empty map is returned.
     */
    public TreeMap<String,String> getExchangeLogicMap(String code) {
        TreeMap<String,String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_2, col_3, col_4 FROM reserved_table_6 " +
                "WHERE col_1=?", new String[]{code});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // A failed column read leaves the map partly filled instead of aborting the call.
            try {
                map.put("exchangecode", cursor.getString(cursor.getColumnIndex("col_2")));
                map.put("action", cursor.getString(cursor.getColumnIndex("col_3")));
                map.put("logic", cursor.getString(cursor.getColumnIndex("col_4")));
            } catch (Exception e) {
            }
        }
        else {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_REQUEST"),
                    WatchListItem.getInstance().getAppContext().getResources().
                            getString(R.string.button_ok), null, null);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return map;
    }

    /**
     * Returns the class name bound to a view through its class_id, taking the first row, or null
     * when no row matches or the read fails.
     */
    public String getViewClassName(String viewId) {
        String value = null;
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT class_name FROM view_class LEFT OUTER JOIN views ON view_class.class_id=views.class_id " +
                        "WHERE view_id=?",
                new String[]{
                        viewId
                }
        );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                value = cursor.getString(cursor.getColumnIndex("class_name"));
            } catch (Exception e) {
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Splits the first matching color value on semicolons, so x;y;z gives three entries in that
     * order; with no row the list is empty.
     */
    public List<String> getChartColors(String tag) {
        List<String> colorList = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT color FROM chart_color WHERE chart_class=?", new String[]{tag});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String value = cursor.getString(cursor.getColumnIndex("color"));
            for ( int x=0; x<value.split(";").length; x++ ) {
                colorList.add(value.split(";")[x]);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return colorList;
    }

    /**
     * Loads the column definitions of a grid view. The compact layout sorts by col_2 and the full
     * layout by col_id, both cast to integer so that 10 sorts after 9 rather than before 2. The
     * header name is unescaped from HTML entities on load.
     */
    public List<AbstractTableColumnProperty> getViewGridColumns(String viewID, Boolean isCompactColumn) {
        List<AbstractTableColumnProperty> list = new ArrayList<>();

        // Only one of these two fixed column names can reach the format call, so no caller text
        // enters the ORDER BY.
        String sortBy = isCompactColumn ? "col_2" : "col_id";
        String sql = String.format("SELECT view_id, col_id, main_fid, sub_fid, header_name, width, width_expand, toggle_seq, logic_code, col_1, " +
                "col_2, col_3, col_4, col_5 FROM view_grid WHERE view_id=? ORDER BY CAST(%s AS INTEGER) ASC",sortBy);
        Cursor cursor = DBController.getInstance().rawQueryWithArgs(sql,
                new String[]{
                        viewID
                }
        );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                AbstractTableColumnProperty fieldDetail =
                        new AbstractTableColumnProperty(cursor.getString(cursor.getColumnIndex("view_id")),
                                cursor.getString(cursor.getColumnIndex("col_1")),
                                cursor.getString(cursor.getColumnIndex("col_3")));
                fieldDetail.setColID(cursor.getString(cursor.getColumnIndex("col_id")));
                fieldDetail.setFidMain(cursor.getString(cursor.getColumnIndex("main_fid")));
                fieldDetail.setFidSub(cursor.getString(cursor.getColumnIndex("sub_fid")));
                fieldDetail.setHeaderName(StringEscapeUtils.unescapeHtml4(cursor.getString(cursor.getColumnIndex("header_name"))));
                fieldDetail.setWidthNormal(cursor.getString(cursor.getColumnIndex("width")));
                fieldDetail.setWidthExpand(cursor.getString(cursor.getColumnIndex("width_expand")));
                fieldDetail.setSelectOrder(cursor.getInt(cursor.getColumnIndex("toggle_seq")));
                fieldDetail.setLogicType(cursor.getInt(cursor.getColumnIndex("logic_code")));
                fieldDetail.setCol_2(cursor.getString(cursor.getColumnIndex("col_2")));
                fieldDetail.setHeaderNameDetail(cursor.getString(cursor.getColumnIndex("col_4")));
                fieldDetail.setCol_5(cursor.getString(cursor.getColumnIndex("col_5")));
                list.add(fieldDetail);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns a watch list's counters decrypted and ordered by numeric display_seq, then by stock
     * name within equal positions. Record ids are then renumbered R1, R2 and onward in that final
     * order.
     */
    public List<StockCounter> getWatchListCounters(String watchListID) {
        List<StockCounter> list = new ArrayList<>();
        Cursor cursor;
        // TreeMap keeps the display_seq groups in ascending key order for the merge below.
        Map<Integer,List<StockCounter>> map = new TreeMap<>();
        int index = 0;
        cursor = DBController.getInstance().rawQueryWithArgs("SELECT counter_code, exchange_code, counter_name, valid_ind, display_seq, col_1 FROM " +
                "watch_list_counter WHERE watch_list_id=? ORDER BY CAST (display_seq AS INTEGER), counter_name",
                new String[]{
                        Utility.getInstance().encryptString(watchListID,
                                SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD())
                }
        );
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // These first ids follow cursor order only and are overwritten by the renumbering at
            // the end.
            int recordID = 0;
            do {
                StockCounter counter = new StockCounter();
                counter.setStockCode(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("counter_code")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                counter.setExchCode(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("exchange_code")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                counter.setStockName(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("counter_name")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                counter.setIsValid(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("valid_ind")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                counter.setRecordID("R" + (++recordID));
                counter.setCounterID(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("col_1")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));

                // A display_seq that does not parse as an integer, such as R3, is placed in group
                // 9999, so it sorts after any smaller numeric position.
                Integer displaySeq;
                try {
                    displaySeq = Integer.parseInt(cursor.getString(cursor.getColumnIndex("display_seq")));
                } catch (Exception e) {
                    displaySeq = 9999;
                }
                if (map.containsKey(displaySeq)) {
                    map.get(displaySeq).add(counter);
                }
                else {
                    List<StockCounter> mappedList = new ArrayList<>();
                    mappedList.add(counter);
                    map.put(displaySeq,mappedList);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Each group is sorted by stock name and appended in key order; e.g. seqs 2, 1 and R3 give
        // the group at 1, then 2, then 9999.
        for (List<StockCounter> entryList : map.values()) {
            Collections.sort(entryList, new Comparator<StockCounter>() {
                @Override
                public int compare(StockCounter o1, StockCounter o2) {
                    return o1.getStockName().compareTo(o2.getStockName());
                }
            });
            list.addAll(entryList);
        }

        // Renumbers across the merged list, so ids match display order and begin at R1 on each
        // call.
        for ( StockCounter entry : list ) {
            entry.setRecordID("R" + (++index));
        }

        return list;
    }


    /**
     * Maps each fid to its object property for a view; a fid that appears twice keeps the property
     * of the last row read.
     */
    public Map<String,String> getFidMap(String tag) {
        Map<String,String> map = new HashMap<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT obj_property, fid FROM fid_map WHERE view_id=?", new String[]{tag});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                map.put(cursor.getString(cursor.getColumnIndex("fid")),cursor.getString(cursor.getColumnIndex("obj_property")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return map;
    }

    /**
     * Returns the detail items of an info id in col_id order as maps keyed obj_property,
     * detail_name, logic_code and ref. logic_code is read as an int, so a null stored value
     * becomes 0.
     */
    public List<Map<String,Object>> getInfoDetailItems(String infoId) {
        List<Map<String,Object>> items = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT obj_property, detail_name, logic_code, ref_obj_property FROM " +
                "info_detail_item WHERE info_id=? ORDER BY col_id", new String[]{infoId});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Map<String,Object> item = new HashMap<>();
                item.put("obj_property", cursor.getString(cursor.getColumnIndex("obj_property")));
                item.put("detail_name", cursor.getString(cursor.getColumnIndex("detail_name")));
                item.put("logic_code", cursor.getInt(cursor.getColumnIndex("logic_code")));
                item.put("ref", cursor.getString(cursor.getColumnIndex("ref_obj_property")));
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Groups reserved_table_5 rows into two levels, parent then child to data. For example, rows
     * (A,x,1), (A,y,2) and (B,x,3) give {"A":{"x":"1","y":"2"},"B":{"x":"3"}}. A repeated parent
     * and child pair keeps the last row's data.
     */
    public JSONObject getNestedSettings() {
        JSONObject json = new JSONObject();
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_1, col_2, col_3 FROM reserved_table_5", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String parent = cursor.getString(cursor.getColumnIndex("col_1"));
                String child = cursor.getString(cursor.getColumnIndex("col_2"));
                String data = cursor.getString(cursor.getColumnIndex("col_3"));
                // A row that JSONObject rejects is skipped alone, and the rows after it are still
                // read.
                try {
                    JSONObject jsonObject;
                    if (json.has(parent)) {
                        jsonObject = json.getJSONObject(parent);
                    } else {
                        jsonObject = new JSONObject();
                        json.put(parent, jsonObject);
                    }
                    jsonObject.put(child, data);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return json;
    }

    /**
     * Matches the uppercased stored codes against the arguments as given, so the counter's codes
     * must already be uppercase to find the row; with no match the result is the empty string.
     */
    public String getCounterField(StockCounter counter) {
        String value = "";
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT col_2 FROM counter WHERE UPPER(counter_code)=? AND " +
                "UPPER(exchange_code)=?", new String[]{counter.getStockCode(), counter.getExchCode()});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex("col_2"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }



    /**
     * Counts a watch list's counters by matching its encrypted id, so it agrees with
     * getWatchListCounters on which rows belong to the list.
     */
    public int countWatchListCounters(String watchListId) {
        int count = 0;
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT COUNT(*) AS COUNT FROM watch_list_counter WHERE " +
                         "watch_list_id=?",
                new String[]{
                        Utility.getInstance().encryptString(watchListId,
                                SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD())
                }
        );
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("COUNT"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the counter's security type from the cache database. A null or empty code skips the
     * query and returns the empty string, which is also the result when no row matches.
     */
    public String getSecurityType(String counterCode, String exchangeCode) {
        String securityType = "";
        if (counterCode == null || counterCode.length() == 0 || exchangeCode == null || exchangeCode.length() == 0) {
            return securityType;
        }
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery("SELECT security_type FROM counter WHERE " +
                        "exchange_code=? AND counter_code=?",
                new String[]{
                        exchangeCode,
                        counterCode
                }
        );
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            securityType = cursor.getString(cursor.getColumnIndex("security_type"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return securityType;
    }

    /**
     * Lists a view's sub menus in ascending sub_menu_seq order, with names decrypted and col_4
     * carried as the server menu id.
     */
    public ArrayList<Menu> getViewMenus(String viewId) {
        ArrayList<Menu> list = new ArrayList<Menu>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT sub_menu_id, sub_menu_name, sub_menu_seq, col_4 FROM view_menu WHERE " +
                        "sub_view_id=? ORDER BY sub_menu_seq ASC", new String[]{viewId});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Menu menu = new Menu(cursor.getString(cursor.getColumnIndex("sub_menu_id")));
                menu.setDescription(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("sub_menu_name")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                menu.setMenuOrder(cursor.getInt(cursor.getColumnIndex("sub_menu_seq")));
                menu.setServerMenuID(cursor.getString(cursor.getColumnIndex("col_4")));
                list.add(menu);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the sub menus of a main menu in view_seq order. Each is marked with hasSubMenu -1. A
     * row whose col_3 is set is kept only when that check passes.
     */
    public ArrayList<Menu> getSubMenusByMain(final String tag) {
        ArrayList<Menu> subMenuList = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT menu_id, description, view_seq, col_3 FROM sub_menu WHERE " +
                "main_menu_id=? order by view_seq", new String[]{tag});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Menu menu = new Menu(cursor.getString(cursor.getColumnIndex("menu_id")));
                menu.setHasSubMenu(-1);
                menu.setDescription(Utility.getInstance().decryptString(cursor.getString(cursor.getColumnIndex("description")),
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()));
                menu.setMenuOrder(cursor.getInt(cursor.getColumnIndex("view_seq")));
                String resTerm = null;
                try {
                    resTerm = cursor.getString(cursor.getColumnIndex("col_3"));
                } catch (Exception e) {
                }
                // A null col_3 means the menu is always shown.
                if (resTerm != null) {
                    // col_3 names a boolean SLEnvironment method deciding whether the menu is shown
                    try {
                        // getDeclaredMethod looks only at methods declared on the runtime class
                        // itself, with no parameters, so an inherited method is not found.
                        Method method = SLEnvironment.getInstance().getClass().getDeclaredMethod(resTerm);
                        // A missing method, a thrown exception, or a null or non-Boolean result
                        // all reach the catch below, which drops the menu.
                        if ((Boolean) method.invoke(SLEnvironment.getInstance())) {
                            subMenuList.add(menu);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "SLEnvironment doesn't implement " + resTerm);
                    }
                }
                else {
                    subMenuList.add(menu);
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return subMenuList;
    }


    /**
     * Builds a fragment for each view linked to the menu through menu_view_list and sets its view
     * id. Each class is loaded by appending class_name to a fixed package and must have a public
     * no-argument constructor that yields a BaseFragment.
     */
    public ArrayList<BaseFragment> getViewInstances(String tag) {
        ArrayList<BaseFragment> list = new ArrayList<>();
        Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT s.*, c.class_name FROM views v, menu_view_list m, view_settings s," +
                " view_class c WHERE m.view_id=s.view_id AND v.view_id=s.view_id AND v.class_id=c.class_id AND menu_id=?", new String[]{tag});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String className = cursor.getString(cursor.getColumnIndex("class_name"));
                try {
                    Class<?> clazz = Class.forName("com.gartador.stocktrader.ui.isl.main." + className);
                    Constructor<?> ctor = clazz.getConstructor();
                    BaseFragment instance = null;
                    instance = (BaseFragment) ctor.newInstance();
                    instance.setViewID(cursor.getString(cursor.getColumnIndex("view_id")));
                    list.add(instance);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Returns null rather than an empty list when no fragment was built, so callers must check
        // for null.
        return list.size() == 0 ? null : list;
    }

    /**
     * Rewrites all grid columns of one view, taken from the first element, in list order. A null
     * or empty list is not written; an empty list simply returns.
     */
    public void saveViewGridColumns(final List<AbstractTableColumnProperty> viewCols, final Boolean isCompactColumn) {
        if (viewCols.size() == 0) return;

        String currViewId = viewCols.get(0).getViewID();
        // The delete runs inside the transaction, so it is part of the rollback below.
        DBController.getInstance().getUserDatabase().beginTransaction();
        try {
            DBController.getInstance().execUpdateWithArgs("DELETE FROM view_grid WHERE view_id=?", new Object[]{currViewId});
            for (AbstractTableColumnProperty prop : viewCols) {
                // The full layout renumbers col_id and the compact one col_2 to each column's
                // 1-based position. For example, col_ids 3, 1 and 2 become 1, 2 and 3, and the
                // given objects are changed in place.
                if (!isCompactColumn) {
                    if (viewCols.indexOf(prop) + 1 != Integer.parseInt(prop.getColID()))
                        prop.setColID(Integer.toString(viewCols.indexOf(prop) + 1));
                } else {
                    // A non-numeric col_id or col_2 throws here, which ends the loop and, through
                    // the catch, rolls back the whole rewrite.
                    if (viewCols.indexOf(prop) + 1 != Integer.parseInt(prop.getCol_2()))
                        prop.setCol_2(Integer.toString(viewCols.indexOf(prop) + 1));
                }

                    DBController.getInstance().execUpdateWithArgs("INSERT INTO view_grid (view_id, col_id, main_fid, sub_fid, header_name, " +
                                    "width, width_expand, toggle_seq, logic_code, col_1, col_2, col_3,col_4,col_5) VALUES (?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?,?,?)",
                            new Object[]{prop.getViewID(), prop.getColID(), prop.getFidMain(), prop.getFidSub(),
                                    prop.getHeaderName(), prop.getWidthNormal(), prop.getWidthExpand(),
                                    prop.getSelectOrder(), prop.getLogicType(), prop.getCol_1(), prop.getCol_2(), prop.getCol_3(), prop.getHeaderNameDetail(),prop.getCol_5()});
            }
            // Only reached once every insert succeeds.
            DBController.getInstance().getUserDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(logTag,"Exception while moving column for table " + currViewId + " - " + e.getMessage());
        } finally {
            DBController.getInstance().getUserDatabase().endTransaction();
        }
    }


    /**
     * Removes all counters of one watch list, matching on the encrypted id; syncViewMenu passes
     * account keys here, so each account's watch list shares that account's key.
     */
    public void deleteWatchListCounters(String watchListID) {
        DBController.getInstance().execUpdateWithArgs("DELETE FROM watch_list_counter WHERE watch_list_id=?", new Object[]{
                Utility.getInstance().encryptString(watchListID,
                        SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD())});
    }

    /**
     * Counters go first, then the account's view menu row; the two deletes share no transaction of
     * their own, so they are atomic only inside a caller's transaction, as in syncViewMenu.
     */
    public void deleteViewMenu(String accountKey) {
        deleteWatchListCounters(accountKey);
        DBController.getInstance().execUpdateWithArgs("DELETE FROM view_menu WHERE sub_menu_id=?", new Object[]{accountKey});
    }

    /**
     * Empties every watch list, but deletes view menu rows only for the 20_0 view; rows of other
     * views stay.
     */
    public void clearWatchListAndViewMenu() {
        DBController.getInstance().execUpdate("DELETE FROM watch_list_counter");
        DBController.getInstance().execUpdateWithArgs("DELETE FROM view_menu WHERE sub_view_id=?", new Object[]{"20_0"});
    }

}
