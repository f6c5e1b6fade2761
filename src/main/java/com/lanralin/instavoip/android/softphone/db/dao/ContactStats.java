/*
 * Maps a row of the contact_stats table, which holds per-contact counts of IMs, calls and SMS plus
 * separate total counts for IMs and calls. The row refers to its contact only through a plain
 * Integer column, not an ORMLite foreign link, so reading a row never loads the contact object
 * itself.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact_stats")
public class ContactStats {

    public static final String FIELD_NAME_CONTACT_ID = "contact_id";
    public static final String FIELD_NAME_IM_COUNT = "im_count";
    public static final String FIELD_NAME_CALL_COUNT = "call_count";
    public static final String FIELD_NAME_SMS_COUNT = "sms_count";
    public static final String FIELD_NAME_TOTAL_IM_COUNT = "total_im_count";
    public static final String FIELD_NAME_TOTAL_CALL_COUNT = "total_call_count";

    /**
     * With no columnName set, ORMLite names the column after the field, _id, and the database
     * assigns its value on insert.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    protected int _id;

    /**
     * This is a plain value with no foreign-key constraint, so nothing in the mapping keeps it
     * matched to an existing contact id.
     */
    @DatabaseField(columnName = FIELD_NAME_CONTACT_ID)
    protected Integer contactID;

    /**
     * The counters are Integer, so a newly built row holds null rather than 0 in each of them;
     * unboxing one before it is set throws NullPointerException.
     */
    @DatabaseField(columnName = FIELD_NAME_IM_COUNT)
    protected Integer imCount;

    @DatabaseField(columnName = FIELD_NAME_CALL_COUNT)
    protected Integer callCount;

    @DatabaseField(columnName = FIELD_NAME_SMS_COUNT)
    protected Integer smsCount;

    @DatabaseField(columnName = FIELD_NAME_TOTAL_IM_COUNT)
    protected Integer totalImCount;

    @DatabaseField(columnName = FIELD_NAME_TOTAL_CALL_COUNT)
    protected Integer totalCallCount;


    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public Integer getContactID() {
        return contactID;
    }

    public void setContactID(Integer contactID) {
        this.contactID = contactID;
    }

    public Integer getImCount() {
        return imCount;
    }

    public void setImCount(Integer imCount) {
        this.imCount = imCount;
    }

    public Integer getCallCount() {
        return callCount;
    }

    public void setCallCount(Integer callCount) {
        this.callCount = callCount;
    }

    public Integer getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(Integer smsCount) {
        this.smsCount = smsCount;
    }

    public Integer getTotalImCount() {
        return totalImCount;
    }

    public void setTotalImCount(Integer totalImCount) {
        this.totalImCount = totalImCount;
    }

    public Integer getTotalCallCount() {
        return totalCallCount;
    }

    public void setTotalCallCount(Integer totalCallCount) {
        this.totalCallCount = totalCallCount;
    }
}
