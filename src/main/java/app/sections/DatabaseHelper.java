package app.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.contacts.FontSettingsPanel;

import app.session.AuthStore;
import app.session.SessionManager;

import app.apps.FavoriteStore;

import app.text.TextUtils2;
import app.text.UrlParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.ui.AppLog;
import app.ui.PrefsCache;

import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * SQLite helper singleton with static query helpers
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /** version */
    private static final int DATABASE_VERSION = 61;

    /** internal instance for helper (singleton) */
    private static DatabaseHelper instance = null;

    /** debug flag */
    private static boolean debugEnabled = false;

    /** application context */
    protected Context context = null;

    /**
     * Return database name
     * @return
     */
    private static String databaseName()
    {
        return String.format("%s%s", "rvsdb", "portal");
    }

    /**
     * Construct
     *
     * @param context Context
     */
    private DatabaseHelper(Context context)
    {
        // The file name is fixed. Changing it opens a different, empty database file, and raising
        // DATABASE_VERSION runs onUpgrade with the old version number.
        super(context, databaseName(), null, DATABASE_VERSION);
        this.context = context;
    }
    /** List of table scripts*/
    private static final String TABLE_SCRIPT_NAMES[] = {
        "contacts",
        "catalog",
        "common",
        "msg",
        "notes",
        "forum",
        "pdo",
    };
    /**create all base tables */
    private void createTables(SQLiteDatabase db)
    {
        executeScripts(db, TABLE_SCRIPT_NAMES);
    }
    private void executeScripts(SQLiteDatabase db, String... scriptList)
    {
        AppLog.info("SQLite", "recreate: started");
        for (int scriptIndex = 0; scriptIndex < scriptList.length; scriptIndex++)
        {
            // An IOException skips only the current script and the loop moves on. An SQLException
            // from execSQL is not caught and stops the whole run.
            try (InputStream stream = SqlScriptReader.open(this.context, scriptList[scriptIndex]);
            ) {
                SqlScriptReader reader = new SqlScriptReader(stream);
                while (reader.hasNext()) {
                    String query = reader.next();
                    Log.d("SQLite", "recreate: " +query);
                    db.execSQL(query);
                }
            }
            catch (IOException e)
            {
                AppLog.error("SQLite", "recreate:E ", e);
            }
        }
        AppLog.info("SQLite", "recreated");
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        AppLog.info("SQLite", "onCreate:");
        createTables(db);
    }
    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppLog.info("SQLite", "onDowngrade: WARNING!!!!!CHECK ERRORS!!!!!");
    }
    /** database being upgraded: the upgrade steps' statements run on it (the helper is not open yet) */
    private static SQLiteDatabase upgradingDb = null;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppLog.info("SQLite", "onUpgrade:");
        // The static getReadableDb and getWritableDb return this handle while the upgrade runs.
        // Asking the helper for a database from inside onUpgrade would be a recursive open, which
        // SQLiteOpenHelper rejects. The handle must be set before any step that goes through those
        // static accessors.
        upgradingDb = db;
        if (oldVersion <= 53)
        {
            // Each step has its own try, so a failing step never skips the later ones. Failures
            // here are logged, and the steps below swallow theirs silently.
            try
            {
                // The index is zero-based among the MSGS columns, and -1 means the table, the
                // column or the lookup is missing. The table is dropped only when the column
                // exists at a position other than 9. A missing column or table leaves MSGS as it
                // is.
                int opIncrementIndex = columnIndex(db, "MSGS", "OPERATION_INCREMENT_ID");
                if (opIncrementIndex >= 0 && opIncrementIndex != 9)
                {
                    db.execSQL("DROP TABLE IF EXISTS [MSGS];");
                }
            }
            catch(Exception e2)
            {
                AppLog.warn("SQLite", String.format("delete MSGS table %s", e2.getMessage()));
            }
        }
        if (oldVersion <= 57)
        {//isolated try block
            try
            {
                db.execSQL(TableSchema.Upgrade.createStatement());
            }
            catch(Exception e)
            {}
        }
        if (oldVersion <= 60)
        {//isolated try block
            try
            {
                FavoriteStore.Storage.prepare();
            }
            catch(Exception e)
            {}
        }
        // onUpgrade only runs when oldVersion is below DATABASE_VERSION (61). So this step runs on
        // every upgrade, after the steps above.
        if (oldVersion <= 61)
        {//isolated try block
            try
            {
                FavoriteStore.upgrade();
            }
            catch(Exception e)
            {}
        }
        // All table scripts run again after the upgrade steps, so they have to tolerate tables
        // that already exist.
        createTables(db);
        // The static accessors fall back to the helper only after this is cleared. An exception
        // that escapes createTables leaves the handle set.
        upgradingDb = null;
    }
    /**
     *  Static getInstance method
     *
     * @return
     */
    public static DatabaseHelper getInstance()
    {
        return instance;
    }
    /*
     * Clears all tables and the related caches
     * if the saved database owner differs from the current user
     */
    public static void resetIfOwnerChanged()
    {
        int ownerId = SessionManager.getUserId();
        int ownerInnerOrgId;
        if(SectionSeeder.isInnerOrgMode() || SectionSeeder.isOrgMode())
            ownerInnerOrgId = SessionManager.getInnerOrgId();
        else
            ownerInnerOrgId = SessionManager.getOrgId();
        // A user id of 0 skips the check entirely, so nothing is cleared before a user is known.
        if (DatabaseHelper.hasInstance() && ownerId != 0)
        {
            if(!getInstance().isOwnerMatch(ownerId, ownerInnerOrgId))
            {
                // PARAMS is cleared too, so the saved owner ids and DB_DEBUG are gone until they
                // are written again, for example by saveOwnerIds.
                getInstance().clearTables();
                PrefsCache.clear();
                FontSettingsPanel.resetCache();
            }
        }
    }
    /**
     * check if given owner id matches last used ownerid
     * @param ownerId - current app owner id
     * @param innerOrgId - current inner organization id
     * @return true if app owner has already exist and matches current value
     */
    public boolean isOwnerMatch(int ownerId, int innerOrgId)
    {
        // Three points are needed for a match. Example: saved user 5, current user 5 and no org
        // mode gives 1 + 2 = 3, a match. In org mode with no saved inner org id the total is 2, so
        // there is no match.
        int matchResult = 0;
        int prevUserId = Params.getInt("DB_OWNER_USER_ID", -1);
        int prevInnerOrgId = Params.getInt("DB_OWNER_INNER_ORG_ID", -1);
        // if user id is saved
        if(prevUserId >= 0)
        {
            // the saved user id must match
            if(prevUserId == ownerId)
                matchResult++;
            // if inner org support enabled
            if(SectionSeeder.isInnerOrgMode() || SectionSeeder.isOrgMode())
            {
                matchResult++;
                // the inner org id must be saved and match
                if(prevInnerOrgId >= 0 && prevInnerOrgId == innerOrgId)
                    matchResult++;
            }
            else
                matchResult += 2;
        }
        // if no saved id then check that no stored user object has a different SO_ID
        else{
            // With no saved user id, the owner counts as matching only when no SEROBJ row with
            // SO_BASE_TYPE 3 carries another SO_ID. A failed query yields the default 0, which
            // also counts as a match.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s!=%d",
                    "SEROBJ",
                    "SO_BASE_TYPE",
                    String.valueOf(3),
                    "SO_ID",
                    ownerId
            );
            matchResult = getOneInt(sql, 0) == 0 ? 3 : 0;
        }
        return matchResult == 3;
    }
    /**
     * delete all rows from every table of the database except the sqlite system tables
     */
    public void clearTables()
    {
        Cursor cur = null;
        try
        {
            cur = DatabaseHelper.rawQuery("select * from sqlite_master where type = \'table\'");
            if (cur != null && cur.getCount() > 0)
            {
                if (cur.moveToFirst())
                {
                    do
                    {
                        // Column 1 of sqlite_master is the table name. Internal sqlite_ tables are
                        // skipped, and rows are deleted while the tables stay.
                        String tolineNumber = cur.getString(1);
                        if (tolineNumber != null && !tolineNumber.startsWith("sqlite_"))
                        {
                            // Each DELETE goes through safeExec, so one failing table does not
                            // stop the rest.
                            safeExec("DELETE FROM " + tolineNumber);
                        }
                    } while (cur.moveToNext());
                }
            }
        }
        finally
        {
            if(cur != null)
                cur.close();
        }
    }
    /**
     * Safe execSQL method (for exceptions handling and {@link SQLiteOpenHelper} instance)
     * @param sql - statement
     * @return {@link Boolean}
     */
    public static synchronized boolean safeExec(String sql)
    {
        //remove zero chars from query
        sql = removeZeroChars(sql);
        if(debugEnabled)
            AppLog.debug("SQLite", "safeExec: " + TextUtils2.truncate(sql, 200));
        boolean rc = true;
        try
        {
            // Any exception is logged and reported as false instead of being thrown.
            getWritableDb().execSQL(sql);
        }
        catch(Exception e)
        {
            rc = false;
            AppLog.error("SQLite", "safeExec:E ", e);
        }
        return rc;
    }
    /**
     * execSQL method, exceptions are passed to the caller
     * @param sql - statement
     * @throws SQLException
     */
    public static synchronized void exec(String sql)
    {
        //remove zero chars from query
        sql = removeZeroChars(sql);
        if(debugEnabled)
            AppLog.debug("SQLite", "exec: " + TextUtils2.truncate(sql, 200));
        // Exceptions, including a null database from getWritableDb, reach the caller.
        getWritableDb().execSQL(sql);
    }
    /**
     * Save owner ids
     */
    public static void saveOwnerIds()
    {
        int ownerId = SessionManager.getUserId();
        // Only positive ids are stored. Otherwise the previously saved owner stays in place.
        if(ownerId > 0)
        {
            Params.setInt("DB_OWNER_USER_ID", ownerId);
        }
        if(SectionSeeder.isInnerOrgMode() || SectionSeeder.isOrgMode())
        {
            int ownerInnerOrgId = SessionManager.getInnerOrgId();
            if(ownerInnerOrgId > 0)
            {
                Params.setInt("DB_OWNER_INNER_ORG_ID", ownerInnerOrgId);
            }
        }
    }
    /**
     * Insert or Update method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param aNullColumnHack
     * @param values
     * @return ID of the row
     */
    public static synchronized long replaceToDb(final String aTable, final String aNullColumnHack,
                                                final ContentValues values)
    {
        // The return codes are -2 when no helper instance exists yet, 0 for a constraint failure,
        // -1 for another SQLException and -10 for any other exception. The platform call itself
        // can also return -1 on error.
        long rc = -2;
        // getInstance stays null until a getReadableDb or getWritableDb call creates the helper.
        // Until then nothing is written and -2 is returned.
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                rc = mSqLiteDb.replace(aTable, aNullColumnHack, values);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", String.format("makeReplaceToDB failed %s %s === %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.warn("SQLite", String.format("Error makeReplaceToDB %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.warn("SQLite", String.format("Error makeReplaceToDB -10 %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
        }
        return rc;
    }
    /**
     * Delete method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param whereClause
     * @param whereArgs
     * @return Number of affected rows
     */
    public static synchronized int deleteFromDb(final String aTable, final String whereClause,
                                                final String[] whereArgs)
    {
        if(debugEnabled)
            AppLog.debug("SQLite", "makeDeleteToDB:" + aTable);
        int rc = -2;
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                rc = mSqLiteDb.delete(aTable, whereClause, whereArgs);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", String.format("makeDeleteToDB failed %s %s === %s", aTable, whereClause, exc.getMessage()));
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.warn("SQLite", String.format("Error makeDeleteToDB %s %s %s", aTable, whereClause, exc.getMessage()));
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.warn("SQLite", String.format("Error makeDeleteToDB -10 %s %s %s", aTable, whereClause, exc.getMessage()));
            }
        }
        return rc;
    }
    /**
     * Insert method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param aNullColumnHack
     * @param values
     * @return ID of inserted values
     */
    public static synchronized long insertToDb(final String aTable, final String aNullColumnHack,
                                               final ContentValues values)
    {
        if(debugEnabled)
            AppLog.debug("SQLite", "makeInsertToDB:" + aTable);
        long rc = -2;
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                rc = mSqLiteDb.insert(aTable, aNullColumnHack, values);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", String.format("makeInsertToDB failed %s %s === %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.warn("SQLite", String.format("Error makeInsertToDB %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.warn("SQLite", String.format("Error makeInsertToDB -10 %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
        }
        return rc;
    }
    /**
     * Insert or Ignore method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param aNullColumnHack
     * @param values
     * @return ID of inserted values
     */
    public static synchronized long insertIgnoreToDb(final String aTable, final String aNullColumnHack,
                                                     final ContentValues values)
    {
        long rc = -2;
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                // With CONFLICT_IGNORE, a row skipped because of a conflict comes back as -1 from
                // the platform, not as an exception.
                rc = mSqLiteDb.insertWithOnConflict(aTable, aNullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", "Inserting failed " + values + "===" + exc.getMessage());
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.error("SQLite", "Error inserting " + values, exc);
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.error("SQLite", "Error inserting -10 " + values, exc);
            }
        }
        return rc;
    }
    /**
     * Insert Or Replace method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param aNullColumnHack
     * @param values
     * @return ID of inserted values
     */
    public static synchronized long insertOrReplaceToDb(final String aTable, final String aNullColumnHack,
                                                        final ContentValues values)
    {
        long rc = -2;
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                rc = mSqLiteDb.insertWithOnConflict(aTable, aNullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", "Inserting failed " + values + "===" + exc.getMessage());
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.error("SQLite", "Error inserting " + values, exc);
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.error("SQLite", "Error inserting -10 " + values, exc);
            }
        }
        return rc;
    }
    /**
     * Update method (for null {@link SQLiteOpenHelper} instance)
     * @param aTable Table name
     * @param values
     * @param whereClause
     * @param whereArgs
     * @return Number of affected rows
     */
    public static synchronized int updateInDb(final String aTable, final ContentValues values,
                                              final String whereClause, final String[] whereArgs)
    {
        int rc = -2;
        if(getInstance() != null)
        {
            SQLiteDatabase mSqLiteDb = getWritableDb();
            try
            {
                rc = mSqLiteDb.update(aTable, values, whereClause, whereArgs);
            }
            catch(SQLiteConstraintException exc)
            {
                rc = 0;
                AppLog.warn("SQLite", String.format("makeUpdateToDB failed %s %s === %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(SQLException exc)
            {
                rc = -1;
                AppLog.warn("SQLite", String.format("Error makeUpdateToDB %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
            catch(Exception exc)
            {
                rc = -10;
                AppLog.warn("SQLite", String.format("Error makeUpdateToDB -10 %s %s %s", aTable, values.toString(), exc.getMessage()));
            }
        }
        return rc;
    }
    /**
     * Raw query method (for null {@link SQLiteOpenHelper} instance)
     * @param sql Standart statement
     * @return {@link Cursor}
     */
    public static synchronized Cursor rawQuery(String sql)
    {
        if(debugEnabled)
            AppLog.debug("SQLite", "raw: " + sql);
        Cursor c;
        {
            // Exceptions are not caught here, and the caller owns the cursor and must close it.
            c = getReadableDb().rawQuery(sql, null);
        }
        return c;
    }
    /**
     * Return one integer value
     * @param sql - statement
     * @param defaultValue - default value
     * @return
     */
    public static int getOneInt(String sql, int defaultValue)
    {
        if(debugEnabled)
            AppLog.debug("SQLite", "getOneInt:"+ sql);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try
        {
            // defaultValue is kept when the query fails or returns no row.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
                defaultValue =  cursor.getInt(0);
        }
        catch(Exception e)
        {
            AppLog.warn("SQLite", String.format("getOneInt: %s %s", sql, e.getMessage()));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return defaultValue;
    }
    /**
     * Return dump of database state
     * @return
     */
    public static String dumpState()
    {
        StringBuilder sb = new StringBuilder("DB.state:");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        boolean hasDb = dbHelper != null;
        sb.append(String.format(" db_exists=%s",
                String.valueOf(hasDb)));
        if(hasDb)
        {
            if(dbHelper.context != null)
            {
                String dbName = databaseName();
                File f = dbHelper.context.getDatabasePath(dbName);
                String filePart;
                if(f != null)
                {
                    // Example: a 2048-byte file reports 2.0 kb. A missing file has length 0.
                    float sizeKb = (f.length() * 1.0f) / 1024.0f;
                    filePart = String.format(" dbpath=%s size=%s kb", f.getAbsolutePath(), String.valueOf(sizeKb));
                    sb.append(filePart);
                }
                // Reports whether the helper holds the application context or some other context.
                filePart = String.format(" context exists, equals_app=%s", String.valueOf(dbHelper.context == ApplicationCustom.getAppContext()));
                sb.append(filePart);
            }
            else
                sb.append(" no context");
        }
        return sb.toString();
    }
    /**
     * Return one string value
     * @param sql - statement
     * @param defaultValue - default value
     * @return
     */
    public synchronized static String getOneString(String sql, String defaultValue)
    {
        if(debugEnabled)
            AppLog.debug("SQLite", "getOneString:" + sql);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
                defaultValue = cursor.getString(0);
        }
        catch(Exception e)
        {
            AppLog.warn("SQLite", String.format("getOneString: %s %s", sql, e.getMessage()));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return defaultValue;
    }
    /**
     * Check table existence
     * @param table - table name
     * @return true if exist
     */
    public synchronized static boolean tableExists(String table)
    {
        boolean exists = false;
        // An empty name returns false without querying.
        if(table.length() != 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = rawQuery(String.format("pragma table_info(%s)", table));
                // has columns
                if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                    exists = true;
            }
            catch(Exception e)
            {
                AppLog.warn("SQLite", String.format("tableExists: table=\'%s\' %s",table , e.getMessage()));
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        return exists;
    }
    /**
     * Find in column in table
     * @param table - table name
     * @param column - columt name
     * @return true if exists
     */
    public static boolean columnExists(String table, String column)
    {
        boolean exists = false;
        if(table.length() != 0 && column.length() != 0)
        {
            String lowerColumn = column.toLowerCase();
            Cursor cursor = null;
            try
            {
                cursor = rawQuery(String.format("pragma table_info(%s)", table));
                // Returning inside try still closes the cursor in finally.
                if(cursor == null || cursor.getCount() <= 0)
                    return false;
                if(cursor.moveToFirst())
                {
                    do
                    {
                        // Column 1 of table_info is the column name, and the comparison ignores
                        // case.
                        String col = cursor.getString(1);
                        if (col.toLowerCase().equals(lowerColumn))
                        {
                            exists = true;
                            break;
                        }
                    }while (cursor.moveToNext());
                }
            }
            catch(Exception e)
            {
                AppLog.warn("SQLite", String.format("columnExists: table=\'%s\' column=\'%s\' %s",table, column, e.getMessage()));
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        return exists;
    }
    /*
     * check if column exists in given table, create new column if not (see {@link #columnExists(String, String)})
     * @param table - table name
     * @param column - columt name
     * @param columnType - column type
     */
    public synchronized static boolean addColumnToTable(String table, String column, String columnType)
    {
        // An existing column counts as success. columnExists also returns false on a failed
        // lookup, in which case the ALTER is still attempted.
        if(!columnExists(table, column))
        {
            try
            {
                exec(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, columnType));
            }
            catch(Exception e)
            {
                AppLog.warn("SQLite", String.format("addColumnToTable: table=\'%s\' column=\'%s\' type=\'%s\' %s",table, column, columnType, e.getMessage()));
                return false;
            }
        }
        return true;
    }
    /**
     *
     * Return index of column in table
     *
     * @param db SqLiteDatabase
     * @param table Table name
     * @param column Column name
     *
     * @return
     */
    public static int columnIndex(SQLiteDatabase db, String table, String column)
    {
        // This works on the given database rather than the singleton, so it can be used inside
        // onUpgrade with the db passed in.
        try
        {
            column                  = column.toLowerCase();
            String query            = String.format("pragma table_info(%s)", table);
            Cursor cursor           = db.rawQuery(query, null);
            int result              = 0;
            if (cursor == null || cursor.getCount() <= 0)
            {
                return -1;
            }

            if (cursor.moveToFirst())
            {
                do
                {
                    String columnName = cursor.getString(1);
                    if (columnName.toLowerCase().equals(column))
                    {
                        return result;
                    }
                    result++;
                } while (cursor.moveToNext());
            }
        }
        catch(Exception e){}
        return -1;
    }

    /**
     * Run a raw query and return its result together with a status message
     * @param query - statement
     * @return list of two cursors: the query result (may be null) and the status message
     */
    public synchronized ArrayList<Cursor> getData(String query)
    {
        SQLiteDatabase db = getWritableDb();
        String[] columns = new String[] { "mesage" };
        // The list always holds two entries. Entry 0 is the result cursor, or null when the query
        // failed or returned no rows. Entry 1 is a one-column status cursor.
        ArrayList<Cursor> result = new ArrayList<Cursor>(2);
        MatrixCursor statusCursor = new MatrixCursor(columns);
        result.add(null);
        result.add(null);
        try
        {
            Cursor cursor = db.rawQuery(query, null);
            statusCursor.addRow(new Object[] { "Success" });
            result.set(1, statusCursor);
            if (cursor != null && cursor.getCount() > 0)
            {
                // The returned cursor stays open and is positioned on its first row. The caller
                // must close it.
                result.set(0, cursor);
                cursor.moveToFirst();
            }
            return result;
        }
        catch(SQLException e)
        {
            Log.d("printing exception", e.getMessage());
            statusCursor.addRow(new Object[] { "" + e.getMessage() });
            result.set(1, statusCursor);
            return result;
        }
        catch(Exception e)
        {
            Log.d("printing exception", e.getMessage());
            statusCursor.addRow(new Object[] { "" + e.getMessage() });
            result.set(1, statusCursor);
            return result;
        }
    }

    /**
     * method for isolate work with params table
     */
    public static class Params
    {
        /**
         * Ensure for existing for table
         */
        public static boolean tableCreated = false;
        /**
         * Check params table existence
         */
        public static void ensureTable()
        {
            // The flag is per process. clearInstance resets it so the table is checked again on a
            // reopened database.
            if(!tableCreated)
            {
                // NAME is the primary key, so insertOrReplaceToDb in setString overwrites an
                // existing value instead of adding a row.
                DatabaseHelper.getWritableDb().execSQL("CREATE TABLE IF NOT EXISTS [PARAMS] ([NAME] VARCHAR(255) NOT NULL, [VALUE] TEXT,   "
                        + "CONSTRAINT PARAMS_KEY PRIMARY KEY (NAME) "
                        + ")");
                tableCreated = true;
            }
        }
        /**
         * Set parameter value
         * @param name - parameter name
         * @param value - string value
         */
        public static void setString(String name, String value)
        {
            ensureTable();
            ContentValues val = new ContentValues();
            val.put("NAME", DatabaseHelper.removeZeroChars(name));
            val.put("VALUE", DatabaseHelper.removeZeroChars(value));
            insertOrReplaceToDb("PARAMS", null, val);
        }

        /**
         * Set parameter value
         * @param name parameter name
         * @param value parameter value
         */
        public static void setBoolean(String name, boolean value)
        {
            // False is stored as an empty string. getBoolean treats any non-empty value as true,
            // so a stored "0" reads back as true.
            setString(name, value ? "1" : "");
        }

        /**
         * Set parameter value
         * @param name - parameter name
         * @param value - string value
         */
        public static void setInt(String name, int value)
        {
            setString(name, String.valueOf(value));
        }
        /**
         * Get parameter value
         * @param name - parameter name
         * @param defaultValue - default value
         * @return
         */
        public static String getString(String name, String defaultValue)
        {
            ensureTable();
            return getOneString(String.format("SELECT VALUE FROM PARAMS WHERE NAME=\"%s\"", name), defaultValue);
        }

        /**
         * Return param value
         * @param key
         * @param defaultValue
         * @return
         */
        public static int getInt(String key, int defaultValue)
        {
            String res = getString(key, null);
            // A missing row, or a failed query, returns defaultValue.
            if(res == null)
                return defaultValue;
            else
            {
                int result;
                try
                {
                    // A stored value that is not a number, such as "" from setBoolean(false),
                    // yields defaultValue.
                    result = Integer.parseInt(res);
                }
                catch (NumberFormatException e)
                {
                    result = defaultValue;
                }
                return result;
            }
        }
        /**
         * Get parameter boolean value
         * @param name parameter name
         * @param defaultValue default value
         * @return
         */
        public static boolean getBoolean(String name, boolean defaultValue)
        {
            String res = getString(name, null);
            if(res == null)
                return defaultValue;
            else
                return res.length() > 0;
        }
    }
    /**
     *
     * Return database readable instance
     *
     * @return
     */
    public static SQLiteDatabase getReadableDb()
    {
        // During onUpgrade the upgrade handle is returned, so no helper is created or opened.
        if (upgradingDb != null)
            return upgradingDb;
        try
        {
            boolean isInited = false;
            // The helper is created lazily with the application context on first use.
            if (instance == null)
            {
                AppLog.logError("SQLite", "getReadable ALARM null instance!");
                instance = new DatabaseHelper(ApplicationCustom.getAppContext());
                isInited = true;
            }
            if (instance.getReadableDatabase() == null)
            {
                AppLog.logError("SQLite", "getReadable ALARM null ReadableDatabase!");
                // An existing instance that yields no open database is dropped, so the next call
                // builds a new one. A freshly created one is kept.
                if (isInited == false)
                {
                    instance = null;
                    AppLog.logError("SQLite", "getReadable ALARM null ReadableDatabase instance -> null !");
                }
                return null;
            }
            if (instance.getReadableDatabase().isOpen() == false)
            {
                AppLog.logError("SQLite", "getReadable ALARM not opened ReadableDatabase!");
                if (isInited == false)
                {
                    instance = null;
                    AppLog.logError("SQLite", "getReadable ALARM not opened ReadableDatabase instance -> null !");
                }
                return null;
            }
        }
        catch(Exception e){
            AppLog.error("SQLite", "getReadable ALARM ", e);
        }
        // After a logged exception this call runs again, so it can still throw to the caller.
        return instance.getReadableDatabase();
    }
    /**
     *
     * Return database writable instance
     *
     * @return
     */
    public static SQLiteDatabase getWritableDb()
    {
        if (upgradingDb != null)
            return upgradingDb;
        try
        {
            boolean isInited = false;
            if (instance == null)
            {
                AppLog.logError("SQLite", "getWritable ALARM null instance!");
                instance = new DatabaseHelper(ApplicationCustom.getAppContext());
                isInited = true;
            }
            // getWritableDatabase opens the database on first call, which is when onCreate or
            // onUpgrade run.
            if (instance.getWritableDatabase() == null)
            {
                AppLog.logError("SQLite", "getWritable ALARM null WritableDatabase!");
                if (isInited == false)
                {
                    instance = null;
                    AppLog.logError("SQLite", "getWritable ALARM null WritableDatabase instance -> null !");
                }
                return null;
            }
            if (instance.getWritableDatabase().isOpen() == false)
            {
                AppLog.logError("SQLite", "getWritable ALARM not opened WritableDatabase!");
                if (isInited == false)
                {
                    instance = null;
                    AppLog.logError("SQLite", "getWritable ALARM not opened WritableDatabase instance -> null !");
                }
                return null;
            }
        }
        catch(Exception e){
            AppLog.error("SQLite", "getWritable ALARM ", e);
        }
        return instance.getWritableDatabase();
    }
    /**
     * Return true if the database instance exists
     * @return
     */
    public static boolean hasInstance()
    {
        // A helper that exists does not mean the database is open.
        return getInstance() != null;
    }
    /**
     * Return is database available for write
     * @return
     */
    public static boolean isWritable()
    {
        // Checking for the PARAMS table opens the writable database, creating the helper if
        // needed.
        Params.ensureTable();
        return getWritableDb() != null;
    }
    /**
     * Return element content by Name
     * @param name element Name
     * @return
     */
    public static String getElementContent(String name)
    {
        QueryBuilder builder = new QueryBuilder("ELEMENTS");
        builder.conditions.put("EL_CAT_ID", 7);
        // The name is wrapped as ">name<" before it is matched against EL_CONTENT. Only rows with
        // EL_CAT_ID 7 and EL_STATE 0 are considered.
        builder.where("EL_CONTENT", ">" + name + "<", true);
        builder.conditions.put("EL_STATE", 0);
        // Returns an empty string when no element matches.
        return getOneString(builder.selectSql("EL_CONTENT"), "");
    }
    /**
     * Return element date by Name
     * @param name element Name
     * @return
     */
    public static int getElementDate(String name)
    {
        QueryBuilder builder = new QueryBuilder("ELEMENTS");
        builder.conditions.put("EL_CAT_ID", 7);
        builder.where("EL_CONTENT", ">" + name + "<", true);
        builder.conditions.put("EL_STATE", 0);

        // Returns -1 when no element matches.
        return getOneInt(builder.selectSql("EL_DATE"), -1);
    }
    /**
     * Return element value parameter
     * @param name
     * @param paramName
     * @param defaultValue
     * @return
     */
    public static String extractParam(String name, String paramName, String defaultValue)
    {
        // The element content is parsed for paramName, and defaultValue is used when the element
        // or the parameter is absent.
        return UrlParams.extract(getElementContent(name), paramName, defaultValue);
    }
    /*
    * return input string with zero chars replaced by '?' (otherwise it may raise SQLException)
    */
    public static String removeZeroChars(String inputString)
    {
        if (inputString == null || inputString.length() == 0)
            return inputString;
        int zeroPos = inputString.indexOf(0);
        if(zeroPos >= 0)
        {
            AppLog.warn("DB", String.format("!!!ZERO_SYMBOL_DETECTED pos=%d str=%s", zeroPos, inputString));
            inputString = inputString.replace((char)0, '?');
        }
        return inputString;
    }
    /**
     * rewrite url function, replaces regular links intended to pass through the unified redirect address
     * @param url - url adress
     * @return
     */
    public static String rewriteUrl(String url)
    {
        //special pattern if current redirect pattern selected domain usually subdomain that must not be redirected
        String domainPattern  = extractParam("REALTY_URLS","bizonpattern", "portal.example");
        String redirectUrl    = extractParam("REALTY_URLS","bizonurl", "https://link.portal.example/registry/?module=redirect&user_id=__ID__&session_id=__SESSION_ID__&area=portal");
        String ignoreFilePattern = extractParam("REALTY_URLS","ignore_file_talvovan_pattern", "cdn.communicator.portal.example");
        // если фалй на ignore_file есть то не редиректим
        if(ignoreFilePattern.length() > 0 && url.contains(ignoreFilePattern))
        {
            return url;
        }
        if (domainPattern.length() > 0 && redirectUrl.length() > 0 &&
                (url.contains("." + domainPattern) | url.contains("/" + domainPattern)))
        {
            try
            {
                // If encoding fails, the original URL is appended as href without encoding.
                url = URLEncoder.encode(url, "utf-8");
            }
            catch (Exception e){};
            // Placeholders are filled in after the target has been appended. A placeholder that is
            // missing from the redirect template is simply not replaced.
            url = String.format("%s&action=fullurl&href=%s", redirectUrl, url);
            int sessionId = SessionManager.getCurrent().getSessionId();
            url = url.replace("__ID__", String.valueOf(SessionManager.getUserId()));
            url = url.replace("__SESSION_ID__", String.valueOf(sessionId));
            url = url.replace("__AUTH_TOKEN__", AuthStore.getToken());
            url = url.replace("__APP_NAME__", SectionSeeder.getAppName());
        }
        return url;
    }

    /** background writer for statements that need not block the caller */
    private static final java.util.concurrent.ExecutorService writeQueue =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Return true once the helper instance exists
     * @return
     */
    public static boolean isInitialized()
    {
        return instance != null;
    }

    /**
     * Create the missing tables of all scripts (scripts use IF NOT EXISTS)
     */
    public static synchronized void initTables()
    {
        // When the database cannot be opened, nothing is created.
        SQLiteDatabase db = getWritableDb();
        if (db != null)
        {
            // The scripts are re-run on an existing database, and the PARAMS table is ensured
            // afterwards.
            instance.createTables(db);
            Params.ensureTable();
        }
    }

    /**
     * Load the cached settings of the helper
     */
    public static void initCaches()
    {
        Params.ensureTable();
        // Debug logging is off until this runs, and it follows the DB_DEBUG parameter.
        debugEnabled = Params.getBoolean("DB_DEBUG", false);
    }

    /**
     * Close the database and drop the singleton (it is reopened on next use)
     */
    public static synchronized void clearInstance()
    {
        if (instance != null)
        {
            instance.close();
            instance = null;
        }
        // The reopened database will be checked for PARAMS again on next use.
        Params.tableCreated = false;
    }

    /**
     * Raw query (alias of {@link #rawQuery(String)})
     */
    public static Cursor query(String sql)
    {
        return rawQuery(sql);
    }

    /**
     * Return one integer value (alias of {@link #getOneInt(String, int)})
     */
    public static int queryInt(String sql, int defaultValue)
    {
        return getOneInt(sql, defaultValue);
    }

    /**
     * Execute statement (alias of {@link #exec(String)})
     */
    public static void execSql(String sql)
    {
        exec(sql);
    }

    /**
     * Execute statement later on the background writer thread
     */
    public static void enqueue(final String sql)
    {
        // Returns at once. The caller gets no result, and failures are only logged by safeExec.
        writeQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                safeExec(sql);
            }
        });
    }
}
