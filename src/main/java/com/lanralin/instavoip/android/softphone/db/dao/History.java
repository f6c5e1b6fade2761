/*
 * Maps one row of the history table through OrmLite. InstavoipManager builds an instance with the
 * five-argument constructor when a call ends and inserts it. OrmLite assigns the id on insert, and
 * no setters exist, so a row is fixed once built.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;

import java.util.Date;

/**
 * One finished call: who, when, how long and how it ended.
 */
@DatabaseTable(tableName = "history")
public class History {

    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    @DatabaseField
    private String number;

    @DatabaseField
    private String name;

    /**
     * Stored as a millisecond count in a long column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date callStartDate;

    /**
     * Seconds.
     */
    @DatabaseField
    private long duration;

    /**
     * Enum column; INBOUND_MISSED is the value that also triggers a missed-call event in
     * InstavoipManager.
     */
    @DatabaseField
    private CallTypes callType;

    /**
     * Needed by OrmLite to build rows it reads back.
     */
    public History() {
    }

    public History(String number, String name, Date callStartDate, long duration, CallTypes callType) {
        this.number = number;
        this.name = name;
        this.callStartDate = callStartDate;
        this.duration = duration;
        this.callType = callType;
    }

    public Integer get_id() {
        return _id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Date getCallStartDate() {
        return callStartDate;
    }

    public long getDuration() {
        return duration;
    }

    public CallTypes getCallType() {
        return callType;
    }
}
