/*
 * Maps a row of the contact table: a generated id, two further id fields, a unique name, a number,
 * a checked flag and an optional favorite position. The FIELD_NAME constants give the column names
 * for queries, so callers need not repeat the strings.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact")
public class Contact {

    public static final String FIELD_NAME_ID = "_id";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_NUMBER = "number";
    public static final String FIELD_NAME_CHECKED = "checked";
    public static final String FIELD_NAME_FAVORITE_POSITION = "favorite_position";

    /**
     * generatedId means the database assigns the value on insert, so a new object holds 0 until it
     * is saved.
     */
    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true, canBeNull = false, index = true, unique = true)
    protected int _id;

    @DatabaseField
    protected String c_id;

    @DatabaseField
    protected int o_id;

    /**
     * unique = true makes a second insert with the same name fail with a constraint error instead
     * of adding a duplicate row.
     */
    @DatabaseField(columnName = FIELD_NAME_NAME, unique = true)
    String name;

    @DatabaseField(columnName = FIELD_NAME_NUMBER)
    String number;

    @DatabaseField(columnName = FIELD_NAME_CHECKED)
    boolean checked;

    /**
     * This is Integer, so null can mean no favorite position, unlike the primitive fields, which
     * default to 0 or false.
     */
    @DatabaseField(columnName = FIELD_NAME_FAVORITE_POSITION)
    Integer favoritePosition;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getC_id() {
        return c_id;
    }

    public void setC_id(String c_id) {
        this.c_id = c_id;
    }

    public int getO_id() {
        return o_id;
    }

    public void setO_id(int o_id) {
        this.o_id = o_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Integer getFavoritePosition() {
        return favoritePosition;
    }

    public void setFavoritePosition(Integer favoritePosition) {
        this.favoritePosition = favoritePosition;
    }
}
