/*
 * Contract for types that rebuild an instance from JSON text and write themselves back to a
 * string.
 */
package com.lanralin.instavoip.android.softphone.objects;

public interface PersistableObject<T> {
    public T newInstance(String jsonString);
    public String serialize();
}
