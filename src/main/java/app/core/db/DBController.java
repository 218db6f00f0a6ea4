/*
 * Owns the two SQLite handles the app reads and writes, a user database and a cache database,
 * behind a lazily created singleton. It also offers static helpers that copy bundled or existing
 * database files into place and compare their stored versions. getInstance opens both files on
 * first call, and whether they open writable depends on whether WatchListItem reports an empty
 * language value. Instance methods send queries and updates to the user database, or apply JSON
 * change lists to either database inside one transaction. closeAll ends open transactions, closes
 * both handles and drops the singleton, so the next getInstance reopens them.
 */
package app.core.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gartador.stocktrader.user.SLEnvironment;

import app.security.Credentials;
import app.security.SecondaryCredentials;
import app.core.Trading;
import app.core.WatchListItem;
import app.core.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBController {

    private SQLiteDatabase userDatabase = null;
    private SQLiteDatabase cacheDatabase = null;
    private static DBController instance = null;

    /**
     * When the language value is empty, both files open read-only from the private "Org"
     * directory. Otherwise the user database is the file named by the language value in the app
     * files directory, the cache file "sl_tbc_v2" is opened there, and both are read-write. Any
     * open failure propagates out of getInstance.
     */
    private DBController() {
        if (WatchListItem.getInstance().getLanguage().length() == 0) {
            WatchListItem market = WatchListItem.getInstance();
            userDatabase = SQLiteDatabase.openDatabase(market.getAppContext().getDir("Org", 0) + File.separator
                    + "sl_v2", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cacheDatabase = SQLiteDatabase.openDatabase(market.getAppContext().getDir("Org", 0) + File.separator + "sl_tbc_v2",
                    null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } else {
            userDatabase = SQLiteDatabase.openDatabase(WatchListItem.getInstance().getAppContext().getFileStreamPath(WatchListItem.getInstance()
                    .getLanguage()).getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cacheDatabase = SQLiteDatabase.openDatabase(WatchListItem.getInstance().getAppContext()
                    .getFileStreamPath("sl_tbc_v2").getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /**
     * Reads the db_version row of system_profile from both files and returns true only when both
     * files exist, both values are non-empty and they are equal. For example "3" and "3" gives
     * true, while "3" and "" gives false. Only the two File arguments are consulted.
     */
    public static boolean isSameDbVersion(File origSrcFile, String origDestFileName, File encCopySrcFile, String encCopyExtFileName) {
        String version1 = "";
        String version2 = "";

        if (origSrcFile.exists() && encCopySrcFile.exists()) {
            SQLiteDatabase originalDb = SQLiteDatabase.openDatabase(origSrcFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            SQLiteDatabase encryptedCopyDb;
            try {
                encryptedCopyDb = SQLiteDatabase.openDatabase(encCopySrcFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (RuntimeException e) {
                if (originalDb != null) originalDb.close();
                throw e;
            }

            if (originalDb != null && originalDb.isOpen()) {
                Cursor c = originalDb.rawQuery("SELECT value FROM system_profile WHERE key=?", new String[]{"db_version"});
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        version1 = c.getString(c.getColumnIndex("value"));
                    }
                    c.close();
                }
                originalDb.close();
            }

            if (encryptedCopyDb != null && encryptedCopyDb.isOpen()) {
                Cursor c = encryptedCopyDb.rawQuery("SELECT value FROM system_profile WHERE key=?", new String[]{"db_version"});
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        version2 = c.getString(c.getColumnIndex("value"));
                    }
                    c.close();
                }
                encryptedCopyDb.close();
            }

            // Both version strings start empty and stay empty when the row is absent, so a missing
            // row on either side makes the result false.
            return version1 != null && version1.length() != 0 && version2 != null && version2.length() != 0 && version1.equals(version2);
        } else {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns zero or -1, then flushes. Both streams are closed
     * even when reading fails: output first, then input in an inner finally, so a failing close of
     * out still closes in.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        try {
            while ((bytesRead = in.read(buffer)) > 0)
                out.write(buffer, 0, bytesRead);
            out.flush();
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Replaces destFile with the raw resource looked up by name in the app package. It returns
     * destFile on success and null on any failure, after deleting the partial file. An unknown
     * name resolves to identifier 0, so openRawResource throws and the method returns null.
     */
    public static File copyRawResource(String resName, File destFile) {
        if (destFile.exists()) {
            destFile.delete();
        }
        try {
            destFile.createNewFile();
            InputStream in = WatchListItem.getInstance().getAppContext().getResources().openRawResource(WatchListItem.getInstance().getAppContext()
                    .getResources().getIdentifier(resName, "raw", WatchListItem.getInstance().getAppContext().getPackageName()));
            OutputStream out = new FileOutputStream(destFile);
            copyStream(in, out);
            return destFile;
        } catch (Exception e) {
            if (destFile.exists()) {
                destFile.delete();
            }
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while copying cache DB - " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Returns at once when the destination already exists, so an existing copy is never
     * overwritten. On failure, any partly written destination is removed and the error is only
     * logged, so callers get no success signal.
     */
    public static void copyFile(String srcFile, String destFile) {
        File destinationFile = new File(destFile);

        if (destinationFile.exists()) {
            return;
        }

        try {
            destinationFile.createNewFile();
            InputStream in = new FileInputStream(srcFile);
            OutputStream out = new FileOutputStream(destinationFile);
            copyStream(in, out);
        } catch (Exception e) {
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while copying cache DB - " + e.getMessage());
            }
        }
    }

    /**
     * Delegates to copyFile with origSrcFile as source and encCopySrcFile as destination, and
     * returns true in every case, since copyFile reports failures only through the log.
     */
    public static boolean copyDatabase(String origSrcFile, String origDestFileName, String encCopySrcFile, String encCopyExtFileName) {
        copyFile(origSrcFile, encCopySrcFile);
        return true;
    }

    /**
     * Returns -1 when the per-user copy already exists, 1 once copyDatabase returns true, and 0
     * otherwise with any partial destination removed. The destination name is the user id
     * encrypted with the two concatenated F keys plus the suffix "_sl_v2", resolved in the app
     * files directory. Because copyDatabase always returns true, 0 is reached only through an
     * exception.
     */
    public static Integer copyUserDatabase() {
        String destDB = Utility.getInstance().encryptString(SLEnvironment.getInstance().getUserSettings().getUserId(), SecondaryCredentials.getInstance().getKeyF()
                + Credentials.getInstance().getKeyF()) + "_sl_v2";
        File destFile = WatchListItem.getInstance().getAppContext().getFileStreamPath(destDB);
        if (destFile.exists()) return -1;

        try {
            if (copyDatabase(WatchListItem.getInstance().getAppContext().getDir("Org", 0).getAbsolutePath()
                            + File.separator + "sl_v2",
                    Utility.getInstance().encryptString(SecondaryCredentials.getInstance().getKeyA() + Credentials.getInstance().getKeyA(),
                            SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD()),
                    WatchListItem.getInstance().getAppContext().getFileStreamPath(destDB).getAbsolutePath(),
                    Utility.getInstance().encryptString(SLEnvironment.getInstance().getUserSettings().getUserId() + SecondaryCredentials.getInstance().getKeyB()
                                    + Credentials.getInstance().getKeyB(),
                            SecondaryCredentials.getInstance().getKeyE() + Credentials.getInstance().getKeyE()))) {
                return 1;
            }
        } catch (Exception e) {
            if (destFile.exists()) {
            destFile.delete();
            }
            if (Trading.debugEnabled) {
                Log.e("DBController", "Unable to create user DB - " + e.getMessage());
            }
        }
        if (destFile.exists()) {
            destFile.delete();
        }
        return 0;
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete cannot
     * remove a non-empty directory. A missing file returns immediately.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and open the files only
     * once.
     */
    public static synchronized DBController getInstance() {
        if (instance == null) {
            instance = new DBController();
        }
        return instance;
    }

    /**
     * A pending transaction is ended without being marked successful, so its changes roll back
     * before the handle closes. Clearing instance lets a later getInstance open fresh handles.
     */
    public static synchronized void closeAll() {
        if (instance != null && instance.userDatabase.isOpen()) {
            if (instance.userDatabase.inTransaction()) {
                instance.userDatabase.endTransaction();
            }
            instance.userDatabase.close();
        }
        if (instance != null && instance.cacheDatabase.isOpen()) {
            if (instance.cacheDatabase.inTransaction()) {
                instance.cacheDatabase.endTransaction();
            }
            instance.cacheDatabase.close();
        }
        instance = null;
    }

    /**
     * Both query helpers read only the user database, and callers must close the returned Cursor.
     */
    public Cursor rawQuery(String sqlStmt) {
        return userDatabase.rawQuery(sqlStmt, null);
    }

    public Cursor rawQueryWithArgs(String sqlStmt, String[] sqlArgs) {
        return userDatabase.rawQuery(sqlStmt, sqlArgs);
    }

    /**
     * Reports SQL errors by returning false instead of throwing, and the message is logged only
     * when debug logging is on.
     */
    public boolean execUpdate(String sqlStmt) {
        try {
            userDatabase.execSQL(sqlStmt);
            return true;
        } catch (SQLException se) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while executing SQL update - " + se.getMessage());
            }
            return false;
        }
    }

    public boolean execUpdateWithArgs(String sqlStmt, Object[] args) {
        try {
            userDatabase.execSQL(sqlStmt, args);
            return true;
        } catch (SQLException se) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while executing SQL update - " + se.getMessage());
            }
            return false;
        }
    }

    /**
     * Runs, in list order, every statement of each "dbcachechangelist" entry whose version is
     * greater than the stored cache DB version, all inside one transaction. With a stored version
     * of 2.0, entries 1.5 and 2.0 are skipped while 2.5 and 3.0 run. Any JSON or SQL failure skips
     * setTransactionSuccessful, so endTransaction rolls back every statement from this call. The
     * stored version itself is not changed here.
     */
    public void applyCacheDbChanges() {
        JSONArray dbChangeArr = Utility.getInstance().readDbChangeList("dbcachechangelist");
        cacheDatabase.beginTransaction();
        try {
            for (int i = 0; i < dbChangeArr.length(); i++) {
                JSONObject jsonObj = dbChangeArr.getJSONObject(i);
                if (jsonObj.getDouble("version") > SLEnvironment.getInstance().getCacheDBVersion()) {
                    JSONArray dbChanges = jsonObj.getJSONArray("list");
                    for (int j = 0; j < dbChanges.length(); j++) {
                        String item = dbChanges.getString(j);
                        cacheDatabase.execSQL(item);
                    }
                }
            }

            cacheDatabase.setTransactionSuccessful();
        } catch (JSONException je) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception with JSON while updating cache DB - " + je.getMessage());
            }
        } catch (Exception e) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while updating cache DB - " + e.getMessage());
            }
        } finally {
            cacheDatabase.endTransaction();
        }
    }

    /**
     * Same procedure as applyCacheDbChanges, applied to the user database with "dbchangelist" and
     * the user DB version.
     */
    public void applyUserDbChanges() {
        JSONArray dbChangeArr = Utility.getInstance().readDbChangeList("dbchangelist");
        userDatabase.beginTransaction();
        try {
            for (int i = 0; i < dbChangeArr.length(); i++) {
                JSONObject jsonObj = dbChangeArr.getJSONObject(i);
                if (jsonObj.getDouble("version") > SLEnvironment.getInstance().getUserDBVersion()) {
                    JSONArray dbChanges = jsonObj.getJSONArray("list");
                    for (int j = 0; j < dbChanges.length(); j++) {
                        String item = dbChanges.getString(j);
                        userDatabase.execSQL(item);
                    }
                }
            }

            userDatabase.setTransactionSuccessful();
        } catch (JSONException je) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception with JSON while updating user DB - " + je.getMessage());
            }
        } catch (Exception e) {
            if (Trading.debugEnabled) {
                Log.e("DBController", "Exception while updating user DB - " + e.getMessage());
            }
        } finally {
            userDatabase.endTransaction();
        }
    }

    public SQLiteDatabase getUserDatabase() {
        return userDatabase;
    }

    public SQLiteDatabase getCacheDatabase() {
        return cacheDatabase;
    }

    /**
     * Checks the cache database, unlike hasViews, and returns true when system_profile has at
     * least one row.
     */
    public boolean hasSystemProfile() {
        Cursor systemProfileCursor = cacheDatabase.rawQuery("SELECT * from system_profile", null);
        boolean result = systemProfileCursor != null && systemProfileCursor.getCount() > 0;
        if (systemProfileCursor != null) systemProfileCursor.close();
        return result;
    }

    /**
     * Goes through rawQuery, so it checks the user database, and returns true when views has at
     * least one row.
     */
    public boolean hasViews() {
        boolean result = false;
        Cursor viewsCursor = rawQuery("SELECT * FROM views");
        if (viewsCursor != null && viewsCursor.getCount() > 0) {
            result = true;
        }
        if (viewsCursor != null) viewsCursor.close();
        return result;
    }

}
