/*
 * Maps a row of field_visibility, which records for a settings field, named by its label, whether
 * it is editable, view-only or hidden, along with a default value. The visibility is stored as one
 * of three int constants defined here.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "field_visibility")
public class SettingsFieldVisibility {

    public static final String FIELD_NAME_ID = "_id";
    public static final String FIELD_NAME_FIELD_LABEL = "field_label";
    public static final String FIELD_NAME_VISIBILITY = "field_visibility";
    public static final String FIELD_NAME_DEFAULT_VALUE = "default_value";

    /**
     * Only these three values are named, but the setter accepts any int, so callers have to keep
     * to 0, 1 or 2.
     */
    public static final int VISIBILITY_EDITABLE = 0;
    public static final int VISIBILITY_VIEW_ONLY = 1;
    public static final int VISIBILITY_HIDDEN = 2;

    @DatabaseField(columnName = FIELD_NAME_ID, canBeNull = false, index = true, unique = true, generatedId = true)
    private Integer _id;

    /**
     * No uniqueness is declared on the label, so two rows can carry the same label.
     */
    @DatabaseField(columnName = FIELD_NAME_FIELD_LABEL)
    private String fieldLabel;

    /**
     * New rows are editable unless the visibility is set otherwise.
     */
    @DatabaseField(columnName = FIELD_NAME_VISIBILITY)
    private int fieldVisibility = VISIBILITY_EDITABLE;

    @DatabaseField(columnName = FIELD_NAME_DEFAULT_VALUE)
    private String defaultValue;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public int getFieldVisibility() {
        return fieldVisibility;
    }

    public void setFieldVisibility(int fieldVisibility) {
        this.fieldVisibility = fieldVisibility;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

}
