package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.ContactStats;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.garnelio.db.DatabaseHelperExt;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to initialize the database, create the tables and add data when necessary.
 * <p/>
 * There is a onCreate and onUpgrade method that execute when needed on database creation/update.
 * <p/>
 * This also runs the init and update SQL statements on the database.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = "DatabaseHelper";
    private static Context context;

    /**
     * Name of the SQLite database that will be created on the device.
     */
    private static final String DATABASE_NAME = "SemoSoftphone.sqlite";

    /**
     * The database version that specifies which update scripts that will be run when the database is upgraded.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Initializes the DatabaseHelper.
     *
     * @param pContext Android context
     */
    public DatabaseHelper(Context pContext) {
        // The static context field is set here, and initNewDB and onUpgrade read it, so a helper
        // must be constructed before either runs.
        super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
        context = pContext;
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase, ConnectionSource pConnectionSource) {
        AppLog.d(TAG, "DatabaseHelper.onCreate()");

        // The tables must exist before the init SQL runs, because those statements work on them.
        // Failures are logged and not rethrown, so opening the database continues with whatever
        // was created.
        try {
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, Favorite.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, ContactStats.class);
            TableUtils.createTable(connectionSource, Preferences.class);
            TableUtils.createTable(connectionSource, CodecsData.class);
            TableUtils.createTable(connectionSource, CodecsWiFi.class);
            TableUtils.createTable(connectionSource, DefaultAccount.class);
            TableUtils.createTable(connectionSource, SipAccountMapping.class);
            TableUtils.createTable(connectionSource, SettingsFieldVisibility.class);

            DatabaseHelperExt.createDBExt(pConnectionSource);

            initNewDB(pDatabase);
            DatabaseHelperExt.initNewDBExt(pDatabase);
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", e);
        } catch (SQLException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", e);
        }
    }

    /**
     * Executes the initial SQL statements on a newly created database.
     *
     * @param pDatabase Database to work with.
     */
    public void initNewDB(SQLiteDatabase pDatabase) throws IOException {
        AppLog.d(TAG, "DatabaseManager.initNewDB()");
        // Each statement gets its own transaction. A failing statement is logged and rolled back,
        // and the remaining statements still run. Empty strings are skipped.
        final List<String> sql = InitializeUtils.getInitSQL(context.getResources());
        final Iterator<String> i = sql.iterator();
        while (i.hasNext()) {
            String stmt = i.next();
            if (stmt.length() == 0) {
                continue;
            }
            pDatabase.beginTransaction();
            try {
                AppLog.d(TAG, "Executing statement: " + stmt);
                pDatabase.execSQL(stmt);
                pDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLog.e(TAG, "Exception during SQL init", ex);
            } finally {
                pDatabase.endTransaction();
            }
        }
    }

    /**
     * onUpgrade() method Updates database.
     *
     * @param pDatabase         Database to work with.
     * @param pConnectionSource that holds connection info
     * @param pOldVersion       version of DB, which is installed now and will be updated.
     * @param pNewVersion       version to which the current DB will be updated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDatabase,
                          ConnectionSource pConnectionSource,
                          int pOldVersion,
                          int pNewVersion) {
        AppLog.i(TAG,
                 "onUpgrade, oldVersion=[" + pOldVersion + "], " +
                         "newVersion=[" + pNewVersion + "]");

        try {
            // Visits every version after the installed one up to the target, registering each one
            // handled below. For example, going from 1 to 3 registers 2 and then 3; other versions
            // register nothing.
            for (int v = pOldVersion + 1; v <= pNewVersion; ++v) {
                switch (v) {
                    case 2:
                        UpgradeUtils.addUpgrade(v);
                        break;
                    case 3:
                        UpgradeUtils.addUpgrade(v);
                        break;
                    case 7:
                        UpgradeUtils.addUpgrade(v);
                        // falls through
                    case 8:
                        UpgradeUtils.addUpgrade(v);
                        break;
                    default:
                        break;
                }
            }
            // Collects the statements for the registered versions.
            final List<String> sql = UpgradeUtils.availableUpdates(context.getResources());
            AppLog.d(TAG, "Found a total of " + sql.size() + " update statements");
            final Iterator<String> i = sql.iterator();
            // Each statement commits in its own transaction. An exception here leaves the loop and
            // is caught below, so later statements are skipped while earlier ones stay committed.
            // Empty statements are not filtered here.
            while (i.hasNext()) {
                String stmt = i.next();
                pDatabase.beginTransaction();
                try {
                    AppLog.d(TAG, "Executing statement: " + stmt);
                    pDatabase.execSQL(stmt);
                    pDatabase.setTransactionSuccessful();
                } finally {
                    pDatabase.endTransaction();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error executing sql while upgrading database", ex);
        }
    }

    /**
     * Cache of DAOs by class name, used by getDaoForClass().
     */
    private HashMap<String, Dao<Class<?>, Integer>> daoCache = new HashMap<String, Dao<Class<?>, Integer>>();

    /**
     * Returns the cached DAO for the class or creates one. On SQLException the error is printed
     * and null is returned, and nothing is cached, so the next call tries again.
     */
    public <T> Dao<T, Integer> getDaoForClass(Class<T> pObjectClass) {
        // The key is the fully qualified class name, so each class maps to one DAO.
        Dao<T, Integer> result = (Dao<T, Integer>) daoCache.get(pObjectClass.getName());

        if (result == null) {
            try {
                result = getDao(pObjectClass);
                daoCache.put(pObjectClass.getName(), (Dao<Class<?>, Integer>) result);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
