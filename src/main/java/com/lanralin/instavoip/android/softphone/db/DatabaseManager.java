/*
 * Wraps ORMLite DAOs from one shared DatabaseHelper behind a process-wide singleton. It offers
 * generic create, read and delete by entity class, plus queries for accounts, the default account,
 * SIP mappings, call history, favorites, contacts and settings fields. init must run once with a
 * Context before getInstance returns anything but null, and the constructor stores the helper in a
 * static field that every method and the static nested CustomCursor read. Most methods catch
 * SQLException and report it as null, false, 0, -1 or an empty list, while insertItem, deleteItem,
 * deleteItemByID and getAccount let it reach the caller. The default account is a single row in
 * the DefaultAccount table, which getDefaultAccount rebuilds whenever that row is missing,
 * duplicated or has no account.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the gateway to the database
 *
 */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager";

    /**
     * Set by the first init call and never cleared, so later init calls keep the first instance.
     */
    private static DatabaseManager instance;
    /**
     * Static so the static getHelper and the nested CustomCursor can reach it; only the
     * constructor assigns it, so it stays null until init has run.
     */
    private static DatabaseHelper helper;

    /**
     * This call has be be made before a NEW instance can be fetched from here
     *
     * @param context
     */
    public static void init(Context context) {

        AppLog.d(TAG, "DatabaseManager.init()");
        // Only the first call builds the manager; the Context passed to any later call is ignored.
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    public static final int STATUS_FAILED = 0;
    public static final int STATUS_CREATED = 1;
    public static final int STATUS_UPDATED = 2;

    public static DatabaseManager getInstance() {
        // Returns null if init w/the context hasn't been called yet
        return instance;
    }

    private DatabaseManager(Context context) {
        AppLog.d(TAG, "DatabaseManager constructor");
        helper = new DatabaseHelper(context);
        // Asking for a writable database here makes the helper open the database during init
        // rather than on the first query.
        helper.getWritableDatabase();
    }

    /**
     * Gives raw SQLite access for callers that need to bypass the DAOs.
     */
    public SQLiteDatabase getDatabase(){
        return this.getHelper().getReadableDatabase();
    }

    private static DatabaseHelper getHelper() {
        return helper;
    }

    // Convenience method so callers don't have to deal with DatabaseHelper directly.
    public <T> Dao<T, Integer> getDaoForClass(Class<T> className) {
        return getHelper().getDaoForClass(className);
    }

    /**
     * Reads only the first Preferences row, so the table is treated as a single-row store; null
     * when the table is empty or the query fails.
     */
    public Preferences getPreferences() {
        Preferences result = null;

        try {
            Dao<Preferences, ?> dao = getHelper().getDaoForClass(Preferences.class);
            QueryBuilder<Preferences, ?> qb = dao.queryBuilder();
            result = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Works for any entity class that has an _id column: true when a row with that id exists,
     * false when none does or the query throws.
     */
    public <T> boolean codecExists(Class<T> className, Integer id) {
        boolean result = false;

        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(className);
            QueryBuilder<T, Integer> qb = dao.queryBuilder();
            qb.where().eq("_id", id);
            T codec = qb.queryForFirst();
            result = (codec == null) ? false : true;
        } catch (SQLException e) {
            AppLog.e(TAG, "Exception caught in codecExists", e);
        }
        return result;
    }

    /**
     * Counts with SQL COUNT rather than loading rows; a failure gives 0, which callers can't tell
     * apart from an empty table.
     */
    public long getAccountCount() {
        long result = 0;

        Dao<Account, ?> dao = getHelper().getDaoForClass(Account.class);
        QueryBuilder<Account, ?> qb = dao.queryBuilder();

        try {
            long rowCount = qb.countOf();
            result = rowCount;
        } catch (SQLException e) {
            AppLog.e(TAG, "Exception caught in getAccountCount()", e);
        }
        return result;
    }

    /**
     * @return true if at least one account is enabled
     */
    public boolean haveActiveAccount() {
        boolean result = false;
        try {
            Dao<Account, ?> accountDao = getHelper().getDaoForClass(Account.class);
            QueryBuilder<Account, ?> qb = accountDao.queryBuilder();
            // Any count of rows with account_enabled true above zero gives true, and a query
            // failure gives false.
            qb.where().eq("account_enabled", true);

            long rowsWithEnabledFlag = qb.countOf();

            if (rowsWithEnabledFlag > 0) {
                result = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Resolves the default account first, which may store a new default, then maps its id to a SIP
     * mapping id; -1 when no default account could be obtained, and the checked exceptions of both
     * steps pass through to the caller.
     */
    public int getSipIDForDefaultAccount() throws
            NoAccountsConfiguredException, AccountNotEnabledException, NoSipAccountException {
        Account defaultAccount = getDefaultAccount();
        if (defaultAccount == null) {
            return -1;
        }
        return getSipIDForAccountID(defaultAccount.get_id());
    }

    /**
     * Returns the _id of the first SipAccountMapping row whose account_id matches, not the account
     * id itself. No mapping throws NoSipAccountException, while a database error returns -1, so
     * callers must handle both outcomes.
     */
    public int getSipIDForAccountID(Integer account_id) throws NoSipAccountException {
        int result = -1;

        try {
            Dao<SipAccountMapping, ?> sipMapDao = getHelper().getDaoForClass(SipAccountMapping.class);
            QueryBuilder<SipAccountMapping, ?> builder = sipMapDao.queryBuilder();
            builder.where().eq("account_id", account_id);
            SipAccountMapping match = builder.queryForFirst();
            if (match != null) {
                result = match.get_id();
            } else {
                throw new NoSipAccountException();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * An unknown id does nothing, and a disabled account throws before the table is touched, so
     * the old default survives. Otherwise the old row is deleted before the new one is stored,
     * keeping the table at the single row that getDefaultAccount expects; with more rows it would
     * discard them all and pick again.
     */
    public void setDefaultAccount(Integer account_id) throws AccountNotEnabledException {
        try {
            Dao<Account, Integer> accountDao = getHelper().getDaoForClass(Account.class);
            Account account = accountDao.queryForId(account_id);

            if (account != null) {

                if (!(account.isAccountEnabled())) {
                    throw new AccountNotEnabledException();
                }

                //Remove existing default account
                deleteAll(DefaultAccount.class);

                // And re-set it to the new one.
                DefaultAccount defaultAccount = new DefaultAccount();
                defaultAccount.setAccount(account);
                insertItem(DefaultAccount.class, defaultAccount);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the default account row from the default account table if the account ID passed in matches.
     * <p>
     * calls getDefaultAccount() if it did remove the default account to force creation of a new default account.
     *
     * @param account_id
     */
    public void unsetDefaultAccount(int account_id) {
        Account defaultAcct = null;
        try {
            // This first call may itself store a default when none is valid, so the comparison
            // below sees either a stored account or null.
            defaultAcct = getDefaultAccount();
            // Only a match with the current default triggers the reset; any other id leaves the
            // default in place.
            if (defaultAcct != null && defaultAcct.get_id() == account_id) {
                deleteAll(DefaultAccount.class);
                // getDefaultAccount picks and stores a new default account when none is set.
                defaultAcct = getDefaultAccount();
            }
        } catch (AccountNotEnabledException e) {
            AppLog.w(TAG, "No enabled accounts after unsetDefaultAccount()");
        } catch (NoAccountsConfiguredException e) {
            AppLog.w(TAG, "No accounts configured after unsetDefaultAccount()");
        }
    }

    /**
     * Has the side effect of storing the first enabled account as the default account if no valid default is set
     *
     * @return
     */
    public Account getDefaultAccount()
            throws NoAccountsConfiguredException, AccountNotEnabledException {

        Account result = null;
        // Set when the stored state can't be used: zero rows, more than one row, or a single row
        // whose account is null.
        boolean defaultAccountInvalid = false;


        try {
            // Make sure there's only one row
            List<DefaultAccount> defaults = getHelper().getDaoForClass(DefaultAccount.class).queryForAll();

            // Example: with two rows, both are discarded below and replaced by one row pointing at
            // the first enabled account.
            if (defaults.size() > 1) {
                AppLog.e(TAG, "Internal Error, Default account has more than one row");
                defaultAccountInvalid = true;
            } else if (defaults.size() == 1) {
                DefaultAccount defaultAccount = defaults.get(0);
                // A usable single row is returned as is, without checking that its account is
                // still enabled.
                result = defaultAccount.getAccount();

                if (result == null) {
                    defaultAccountInvalid = true;
                }
            } else {
                defaultAccountInvalid = true;
            }

            if (defaultAccountInvalid) { // No default account or more than 1.
                Dao<Account, ?> dao = getHelper().getDaoForClass(Account.class);
                QueryBuilder<Account, ?> qb = dao.queryBuilder();
                qb.where().eq("account_enabled", true);
                List<Account> enabledAccountList = qb.query();
                // With no enabled account, the total count tells the two failures apart: 0
                // accounts gives NoAccountsConfiguredException, and any other count gives
                // AccountNotEnabledException.
                if (enabledAccountList.size() == 0) {
                    long accountCount = getHelper().getDaoForClass(Account.class).queryBuilder().countOf();
                    if (accountCount == 0) {
                        AppLog.w(TAG, "Unable to set default account, no accounts configured");
                        throw new NoAccountsConfiguredException();
                    } else {
                        AppLog.w(TAG, "Unable to set default account, none are set to enabled");
                        throw new AccountNotEnabledException();
                    }
                } else {
                    // The first enabled account in query order becomes the new default; the query
                    // sets no ordering, so the database decides which one wins.
                    result = enabledAccountList.get(0);
                    if (result != null) {
                        // Clearing first keeps the table at one row even when it held several.
                        deleteAll(DefaultAccount.class);
                        DefaultAccount newDefaultAccount = new DefaultAccount();
                        newDefaultAccount.setAccount(result);
                        getHelper().getDaoForClass(DefaultAccount.class).createOrUpdate(newDefaultAccount);
                    } else {
                        AppLog.e(TAG, "Unknown error fetching default account");
                    }
                }
            }

        } catch (SQLException e) {
            // A database error is dropped and whatever result was reached so far is returned,
            // possibly null.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each account is written with its own saveItem call, so a failure partway leaves some
     * accounts changed and others not; a null list from getItems means the read failed and nothing
     * is changed.
     */
    public void disableAllSipAccountsExcept(int account_id) {

        //Disable all non-p2p accounts except the given one, enable the rest
        List<Account> accounts = DatabaseManager.getInstance().getItems(Account.class);
        if (accounts == null) {
            return;
        }
        for (Account account : accounts) {
            if (!account.isPeerToPeer() && account.get_id() != account_id) {
                account.setAccountEnabled(false);
            } else {
                account.setAccountEnabled(true);
            }
            DatabaseManager.getInstance().saveItem(Account.class, account);
        }
    }

    /**
     * Looks up by primary key; null both for a missing row and for a database error, since the
     * exception is dropped.
     */
    public <T> T getItemByID(Class<T> type, Integer id) {

        T result = null;

        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            result = dao.queryForId(id);
        } catch (SQLException e) {
            // Errors are reported as a null result
        }

        return result;
    }

    /**
     * Unlike most readers here, a failure yields null rather than an empty list, so callers must
     * check for null; an empty table gives an empty list.
     */
    public <T> List<T> getItems(Class<T> type) {
        List<T> result = new ArrayList<>();
        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            result = dao.queryForAll();
        } catch (SQLException e) {
            AppLog.e(TAG, "SQLException caught in getItems(Class<T>)", e);
            result = null;
        }

        return result;
    }

    /**
     * Use for large number of updates
     */
    public <T> void saveItems(Class<T> type, List<T> items) {
        // Each item is saved on its own with no transaction; a failing item is logged and the loop
        // goes on with the next one.
        Dao<T, Integer> dao = getHelper().getDaoForClass(type);
        for (T item : items) {
            try {
                dao.createOrUpdate(item);
            } catch (SQLException e) {
                AppLog.e(TAG, "Error in generic saveItems", e);
            }
        }
    }

    /**
     * Use for single updates.
     */
    public <T> DBReturnStatus<T> saveItem(Class<T> type, T item) {

        // Stays null when the save fails; otherwise the status carries the item and whether
        // createOrUpdate inserted a new row or updated an existing one.
        DBReturnStatus<T> result = null;

        Dao<T, Integer> dao = getHelper().getDaoForClass(type);

        try {
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
            result = new DBReturnStatus<>(item, status.isCreated(), status.isUpdated());
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown calling dao.creatorUpdate() in saveItem()", e);
        }

        return result;
    }

    /**
     * Counts by loading every row and taking the list size, so the cost grows with the table; 0 on
     * error.
     */
    public <T> int getRowCount(Class<T> type) {
        int result = 0;

        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            result = dao.queryForAll().size();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getRowCount()", e);
        }
        return result;
    }

    /**
     * The returned iterator holds an open cursor that the caller must close; null when the query
     * can't be prepared or run.
     */
    public <T> CloseableIterator<T> getObjectIterator(Class<T> className) {
        try {
            PreparedQuery<T> query = getHelper().getDaoForClass(className).queryBuilder().prepare();
            CloseableIterator<T> itr = getHelper().getDao(className).iterator(query);
            return itr;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getObjectIterator() ", e);
        }

        return null;

    }

    /**
     * Saves with createOrUpdate, so an item whose id already exists is updated in place; an
     * SQLException goes to the caller, and the returned boolean is false in every case, so failure
     * shows only as the exception.
     */
    public <T> boolean insertItem(Class<T> type, T item) throws SQLException {
        Dao<T, Integer> dao = getHelper().getDaoForClass(type);
        dao.createOrUpdate(item);
        return false;
    }

    /**
     * A delete with no where clause, so every row of the class's table is removed; errors are only
     * logged.
     */
    public <T> void deleteAll(Class<T> type) {
        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in generic deleteAll() ", e);
        }
    }


    /**
     * Deletes by the item's id; an error is logged and rethrown as a new SQLException whose
     * message names the entity class.
     */
    public <T> boolean deleteItem(Class<T> type, T item) throws SQLException {
        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            dao.delete(item);
            return true;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in generic deleteItem() ", e);
            throw new SQLException("Exception in deleteItem(" + type.getName() + ")");
        }
    }

    /**
     * A missing id is not an error, so true is returned whether or not a row was removed; database
     * errors are logged and rethrown with the class name.
     */
    public <T> boolean deleteItemByID(Class<T> type, Integer id) throws SQLException {
        try {
            Dao<T, Integer> dao = getHelper().getDaoForClass(type);
            dao.deleteById(id);
            return true;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in generic deleteItemByID() ", e);
            throw new SQLException("Exception in deleteItemByID(" + type.getName() + ")");
        }
    }

    /**
     * The no-match exception is caught by the same handler as database errors, so callers get one
     * SQLException for both cases, with the id in its text.
     */
    public Account getAccount(Integer _id) throws SQLException {

        Dao<Account, Integer> accDao = getHelper().getDaoForClass(Account.class);

        try {
            // An empty match list is reported as an SQLException.
            List<Account> matches = accDao.queryForEq("_id", _id);
            if (matches.isEmpty()) {
                throw new SQLException("No account with ID: " + _id);
            }
            Account result = matches.get(0);
            return result;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getAccount() with Account ID:  " + _id, e);
            throw new SQLException("DatabaseManager", "Exception fetching account by ID: " + _id);
        }

    }

    /**
     * Returns an account only when exactly one row has the label; zero or several matches log an
     * error and give null.
     */
    public Account getAccountByAccountLabel(String accountLabel) {

        Account result = null;

        try {
            Dao<Account, Integer> accDao = getHelper().getDaoForClass(Account.class);
            List<Account> list = accDao.queryForEq("account_label", accountLabel);

            if (list.size() == 1) {
                result = list.get(0);
            } else {
                AppLog.e(TAG, "Error in getAccountByAccountLabel() with label, multiple accounts with same label:  " + accountLabel);
            }

        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getAccountByAccountLabel() with label:  " + accountLabel, e);
            result = null;
        }

        return result;
    }

    /**
     * Returns the first account with that domain_name, or null when none matches or the query
     * fails; several matches aren't detected.
     */
    public Account getAccountByDomain(String domainName) {
        Account result = null;

        try {
            Dao<Account, Integer> accDao = getHelper().getDaoForClass(Account.class);
            QueryBuilder<Account, Integer> queryBuilder = accDao.queryBuilder();
            queryBuilder.where().eq("domain_name", domainName);
            result = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getAccount() with domainName:  " + domainName, e);
            result = null;
        }
        return result;

    }

    /**
     * Newest calls come first through a descending callStartDate; with showOnlyMissed, only rows
     * whose callType is INBOUND_MISSED are kept. An error returns an empty list.
     */
    public List<History> getHistory(boolean showOnlyMissed) {
        List<History> result = new ArrayList<>();

        Dao<History, Integer> dao = getHelper().getDaoForClass(History.class);
        QueryBuilder<History, Integer> qb = dao.queryBuilder();
        try {
            qb.orderBy("callStartDate", false);

            if (showOnlyMissed) {
                qb.where().eq("callType", CallTypes.INBOUND_MISSED);
            }
            result = qb.query();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in getHistory", e);
        }

        return result;
    }

    /**
     * Removes every favorite row with that contactID, so any duplicates go together.
     */
    public void deleteFavorite(String contactID) {

        try {
            Dao<Favorite, Integer> dao = getHelper().getDaoForClass(Favorite.class);
            DeleteBuilder<Favorite, Integer> delete = dao.deleteBuilder();
            delete.where().eq("contactID", contactID);
            delete.delete();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error deleting favorite", e);
        }
    }

    /**
     * The new position is the number of favorites that already have one. Example: with positions
     * 0, 1 and 2 stored, the count is 3 and the new row gets position 3, after the others.
     */
    public void insertFavorite(String contactID) {

        long count = getFavoriteCount();

        Favorite favorite = new Favorite();

        favorite.setContactID(contactID);
        favorite.setPosition((int) count);

        try {
            insertItem(Favorite.class, favorite);
        } catch (SQLException e) {
            AppLog.e(TAG, "Error inserting favorite", e);
        }
    }

    /**
     * True sets position to the current count of positioned favorites, placing the row last; false
     * sets it to null, which drops the row from getFavoriteCount and from later position
     * numbering. The row is matched by its id column through idEq.
     */
    public void updateFavorite(Integer contactID, boolean isFavorite) {

        Dao<Favorite, Integer> dao = getHelper().getDaoForClass(Favorite.class);
        UpdateBuilder<Favorite, Integer> updateBuilder = dao.updateBuilder();

        try {
            Long arg = null;
            if (isFavorite) {
                arg = getFavoriteCount();
            }

            updateBuilder.updateColumnValue("position", arg);
            updateBuilder.where().idEq(contactID);
            updateBuilder.update();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in updateFavorite", e);
        }
    }

    /**
     * Sorted by ascending position; an error returns an empty list.
     */
    public List<Favorite> getFavorites() {
        List<Favorite> result = new ArrayList<>();

        try {
            Dao<Favorite, Integer> dao = getHelper().getDaoForClass(Favorite.class);
            QueryBuilder<Favorite, Integer> qb = dao.queryBuilder();
            qb.orderBy("position", true);

            result = qb.query();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in getFavorites()", e);
        }

        return result;
    }

    /**
     * True unless the delete throws, including when no row had that id.
     */
    public boolean deleteFromHistory(Integer id) {
        boolean result = true;

        try {
            Dao<History, Integer> dao = getHelper().getDaoForClass(History.class);
            dao.deleteById(id);
        } catch (SQLException e) {
            AppLog.e(TAG, "Error thrown in deleteFromHistory() for ID: " + id, e);
            result = false;
        }

        return result;
    }

    /**
     * Counts only rows with a non-null position, since updateFavorite with false nulls it;
     * insertFavorite and updateFavorite use this count as the next position.
     */
    public long getFavoriteCount() {
        long result = 0;
        try {
            Dao<Favorite, Integer> dao = getHelper().getDaoForClass(Favorite.class);
            QueryBuilder<Favorite, Integer> qb = dao.queryBuilder();
            qb.where().isNotNull("position");
            result = qb.countOf();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in getFavoriteCount()", e);
        }

        return result;
    }

    /**
     * True when at least one account has use_mobile_data set to false; false on error.
     */
    public boolean haveNetworkSensitiveAccounts() {
        boolean result = false;

        try {
            Dao<Account, Integer> dao = getHelper().getDaoForClass(Account.class);
            QueryBuilder<Account, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("use_mobile_data", false);

            long count = queryBuilder.countOf();
            result = count > 0;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in haveNetworkSensitiveAccounts()", e);
        }

        return result;
    }

    /**
     * Matches on contactID alone, so a row whose position was nulled by updateFavorite still
     * counts as a favorite.
     */
    public boolean isFavorite(String contactId) {
        boolean result = false;

        try {
            Dao<Favorite, Integer> dao = getHelper().getDaoForClass(Favorite.class);
            QueryBuilder<Favorite, Integer> qb = dao.queryBuilder();
            qb.where().eq("contactID", contactId);
            result = qb.countOf() > 0;
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in isFavorite()", e);
        }

        return result;
    }

    /**
     * First contact whose name matches exactly; null when none matches or the query fails.
     */
    public Contact getContactByName(String contactname) {
        Contact result = null;

        try {
            Dao<Contact, Integer> dao = getHelper().getDaoForClass(Contact.class);
            QueryBuilder<Contact, Integer> qb = dao.queryBuilder();
            qb.where().eq("name", contactname);
            result = qb.queryForFirst();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in getContactByName()", e);
        }

        return result;
    }

    /**
     * Keyed by getC_id, so two contacts with the same key keep only the last one read; a query
     * error returns an empty map.
     */
    public Map<String, Contact> getContactsAsMap() {
        Map<String, Contact> result = new HashMap<>();

        try {
            Dao<Contact, Integer> dao = getHelper().getDaoForClass(Contact.class);
            QueryBuilder<Contact, Integer> qb = dao.queryBuilder();
            List<Contact> contactList = qb.query();

            for (Contact c : contactList) {
                result.put(c.getC_id(), c);
            }
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in getContactsAsMap", e);
        }

        return result;
    }

    /**
     * The cursor comes from the iterator's raw results, and the iterator is not closed here, so
     * the cursor stays open until the caller closes it; null when the iterator can't be created.
     */
    public <T> Cursor getCursorForClassAndQuery(Class<T> cls, PreparedQuery<T> query) {
        Dao<T, ?> dao = getHelper().getDaoForClass(cls);
        Cursor tempCursor = null;
        try {
            CloseableIterator<T> itr = dao.iterator(query);

            // When using the android database driver, you have to get the raw results
            AndroidDatabaseResults results = (AndroidDatabaseResults) itr.getRawResults();
            tempCursor = results.getRawCursor();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tempCursor;
    }

    public Cursor getContactsCursor(String filter) {
        if (filter == null) {
            filter = "";
        }

        if (!filter.contains("%")) {
            filter = "%" + filter + "%";
        }

        Cursor tempCursor = null;
        try {
            Dao<Contact, ?> dao = getHelper().getDaoForClass(Contact.class);
            QueryBuilder<Contact, ?> qb = dao.queryBuilder();

            // A null filter becomes %%, whose length of 2 skips the where clause and lists every
            // contact; "ab" becomes %ab% (length 4) and is matched with LIKE on name. A filter
            // that already holds a %, such as "a%", is used as is, and at length 2 it also lists
            // every contact.
            if (filter.length() > 2) {
                qb.where().like("name", filter);
            }
            qb.orderBy("name", true);

            PreparedQuery<Contact> query = qb.prepare();

            CloseableIterator<Contact> itr = dao.iterator(query);

            // When using the android database driver, you have to get the raw results
            AndroidDatabaseResults results = (AndroidDatabaseResults) itr.getRawResults();
            tempCursor = results.getRawCursor();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempCursor;
    }

    /**
     * Maps field_label to visibility; a duplicate label keeps the last row read, and an error
     * returns an empty map.
     */
    public Map<String, Integer> getSettingsVisibilityAsMap() {
        Map<String, Integer> result = new HashMap<>();

        try {
            Dao<SettingsFieldVisibility, Integer> dao = getHelper().getDaoForClass(SettingsFieldVisibility.class);
            QueryBuilder<SettingsFieldVisibility, Integer> qb = dao.queryBuilder();
            List<SettingsFieldVisibility> list = qb.query();

            for (SettingsFieldVisibility v : list) {
                result.put(v.getFieldLabel(), v.getFieldVisibility());
            }
        } catch (SQLException e) {
            AppLog.e(TAG, "Error caught in getContactsAsMap", e);
        }

        return result;
    }

    /**
     * Gets a settings field by field_label
     *
     * @param fieldLabel
     * @return String representing default value
     * @see SettingsFieldVisibility
     */
    public String getFieldDefaultValue(String fieldLabel) {
        String result = null;

        try {
            Dao<SettingsFieldVisibility, ?> dao = getHelper().getDaoForClass(SettingsFieldVisibility.class);
            // When several rows share the label, the first one returned gives the value.
            List<SettingsFieldVisibility> list = dao.queryForEq("field_label", fieldLabel);

            // An unknown label gives an empty list and a null result.
            if (!list.isEmpty()) {
                SettingsFieldVisibility obj = list.get(0);
                result = obj.getDefaultValue();
            }
        } catch (SQLException e) {
            result = null;
            AppLog.e(TAG, "Unable to find settings field with name:  " + fieldLabel, e);
        }

        return result;
    }

    /**
     * The name follows ORMLite's table rules for the class: the table annotation's name, or one
     * derived from the class name.
     */
    public <T> String getTableNameForClass(Class<T> className) {
        return DatabaseTableConfig.extractTableName(className);
    }

    /**
     * Holds a prepared query over all rows of a class and an iterator whose raw cursor can be handed out.
     *
     * @param <T>
     */
    public static class CustomCursor<T> {

        /**
         * Both fields are set by createCursor and stay null if it fails.
         */
        protected PreparedQuery<T> preparedQuery;
        protected CloseableIterator<T> iterator;

        public void createCursor(Class<T> className) {

            try {
                preparedQuery = getHelper().getDaoForClass(className).queryBuilder().prepare();
                iterator = getHelper().getDao(className).iterator(preparedQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Needs a successful createCursor first; the cursor belongs to the iterator, which this
         * class never closes.
         */
        public Cursor getCursor() {
            return ((AndroidDatabaseResults) iterator.getRawResults()).getRawCursor();
        }

        public PreparedQuery<T> getPreparedQuery() {
            return preparedQuery;
        }
    }
}
