/*
 * Bridges Android's expandable CursorTreeAdapter to ORMLite entities. Each group or child row is
 * wrapped in AndroidDatabaseResults, turned into a T by the prepared query's mapRow, and handed to
 * the abstract typed bind method that subclasses implement. One query maps both levels, so group
 * and child cursors must carry T's columns, and setQuery swaps that query for later binds.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorTreeAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public abstract class OrmliteCursorTreeAdapter<T> extends CursorTreeAdapter {
    PreparedQuery<T> mQuery;

    public OrmliteCursorTreeAdapter(Context context, Cursor cursor,
                                    PreparedQuery<T> query) {
        // The third argument turns on auto-requery of the group cursor when its data changes.
        super(cursor, context, true);
        mQuery = query;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group cursor is not shared with the children, as closing them on collapse would
        // close it too; a group's children are handed in later through setChildrenCursor.
        return null;
    }

    @Override
    public void bindGroupView(View view, Context context, Cursor cursor,
                              boolean isExpanded) {
        AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, null);
        T item;
        try {
            // A mapping error is printed and the view is left unbound for this row.
            item = mQuery.mapRow(results);
            bindGroupView(view, context, item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    abstract public void bindGroupView(View view, Context context, T item);

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor,
                                 boolean isLastChild) {
        AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, null);
        T item;
        try {
            item = mQuery.mapRow(results);
            bindChildView(view, context, item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    abstract public void bindChildView(View view, Context context, T item);

    public void setQuery(PreparedQuery<T> preparedQuery) {
        mQuery = preparedQuery;
    }
}
