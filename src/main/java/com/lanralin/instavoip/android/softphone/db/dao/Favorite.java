/*
 * Maps a row of the favorites table: a contact reference kept as text together with its kind, a
 * cached contact name, a preferred number and a position. Because contactID is a String and
 * contactType separates NATIVE from INTERNAL, one table can refer to contacts from either source.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "favorites")
public class Favorite {

    /**
     * The constant matches the field name, so this column is named contactID in camel case, unlike
     * the snake-case columns of the other tables.
     */
    public static final String FIELD_NAME_CONTACT_ID = "contactID";
    public static final String FIELD_NAME_POSITION = "position";

    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    protected Integer _id;

    @DatabaseField(columnName = FIELD_NAME_CONTACT_ID)
    protected String contactID;

    @DatabaseField
    protected String contactName;

    @DatabaseField
    protected ContactType contactType;

    @DatabaseField
    protected String preferredContactNumber;

    /**
     * It starts at 0, so a favorite saved without a set position is stored with 0 rather than
     * null.
     */
    @DatabaseField(columnName = FIELD_NAME_POSITION)
    protected Integer position = 0;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPreferredContactNumber() {
        return preferredContactNumber;
    }

    public void setPreferredContactNumber(String preferredContactNumber) {
        this.preferredContactNumber = preferredContactNumber;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

}
