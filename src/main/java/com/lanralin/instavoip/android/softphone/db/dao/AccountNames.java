/*
 * Maps rows of the account table to an id column, a display label and an enabled flag.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "account")
public class AccountNames {

    @DatabaseField
    private Integer _id;

    @DatabaseField(columnName = "account_label")
    private String accountLabel;

    @DatabaseField(columnName = "account_enabled")
    private boolean accountEnabled;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    public void setAccountLabel(String accountName) {
        this.accountLabel = accountName;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    /**
     * The text form is the label alone, so it is null when no label was set.
     */
    @Override
    public String toString() {
        return accountLabel;
    }

}
