/*
 * Maps a row of default_account, which links to one Account row through a foreign column.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "default_account")
public class DefaultAccount {

    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Account when this row is read; otherwise
     * only the Account id would be filled in.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Account account;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
