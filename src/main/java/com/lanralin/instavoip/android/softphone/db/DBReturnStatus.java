package com.lanralin.instavoip.android.softphone.db;

/**
 * The item saved by DatabaseManager.saveItem, with whether the row was created or updated.
 */
public class DBReturnStatus<T> {
    private final T item;
    private final boolean created;
    private final boolean updated;

    public DBReturnStatus(T item, boolean created, boolean updated) {
        this.item = item;
        this.created = created;
        this.updated = updated;
    }

    public T getItem() {
        return item;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isUpdated() {
        return updated;
    }
}
