/*
 * Maps a row of sip_account_mapping, which ties an integer id supplied by the caller to an Account
 * row.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sip_account_mapping")
public class SipAccountMapping {

    public static final String FIELD_NAME_ACCOUNT_ID = "account_id";

    /**
     * id = true without generatedId, so the id must be set before the row is saved.
     */
    @DatabaseField(id = true, canBeNull = false, index = true, unique = true)
    private Integer _id;

    /**
     * Stored in column account_id; foreignAutoRefresh loads the whole Account when this row is
     * read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_NAME_ACCOUNT_ID)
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
