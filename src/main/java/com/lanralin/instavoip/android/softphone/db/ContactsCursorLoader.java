/*
 * Loads a contacts cursor on the loader's background thread by passing the filter string saved at
 * construction to the DatabaseManager singleton's getContactsCursor.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

public class ContactsCursorLoader extends CursorLoader {

    protected String mFilterString;

    public ContactsCursorLoader(Context appContext, String filterString) {
        super(appContext);
        mFilterString = filterString;
    }

    @Override
    public Cursor loadInBackground() {
        // The filter, even null, is passed unchanged; this loader builds no query itself.
        Cursor result = DatabaseManager.getInstance().getContactsCursor(mFilterString);
        return result;
    }

}
