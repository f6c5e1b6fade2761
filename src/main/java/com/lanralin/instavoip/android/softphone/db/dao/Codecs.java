/*
 * Holds the columns shared by every codec row: an id set by the caller, a codec name, a position
 * and a link to the owning Preferences row. It is abstract and has no table annotation, so rows
 * are stored only through subclasses that each name their own table. The FIELD_NAME constants let
 * query code name columns without repeating strings.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;

public abstract class Codecs {

    public static final String FIELD_NAME_CODEC_ID = "_id";
    public static final String FIELD_NAME_CODEC_NAME = "name";
    public static final String FIELD_NAME_CODEC_POSITION = "position";

    /**
     * generatedId is false, so each row's id must be assigned before it is inserted.
     */
    @DatabaseField(columnName = FIELD_NAME_CODEC_ID, id = true, generatedId = false, canBeNull = false, index = true, unique = true)
    private Integer _id;

    @DatabaseField(columnName = FIELD_NAME_CODEC_NAME)
    String name;

    @DatabaseField(columnName = FIELD_NAME_CODEC_POSITION)
    Integer position;

    @DatabaseField(foreign = true)
    Preferences preferences;

    public Preferences getPreference() {
        return preferences;
    }

    public void setPreference(Preferences preferences) {
        this.preferences = preferences;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    /**
     * Reads and writes the same field as getPreference and setPreference.
     */
    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences prefs) {
        this.preferences = prefs;
    }
}
