package com.garnelio.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

/**
 * Empty hooks for extra setup of a new database or additional tables.
 */
public class DatabaseHelperExt {

    //Init. a new db.
    public static void initNewDBExt(final SQLiteDatabase theDB) {
    }


    //Create additional tables here...
    public static void createDBExt(final ConnectionSource theDBSource) {
    }
}
