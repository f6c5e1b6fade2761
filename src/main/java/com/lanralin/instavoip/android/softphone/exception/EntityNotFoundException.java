/*
 * Checked exception whose only constructor requires a detail message.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class EntityNotFoundException extends Exception {
    public EntityNotFoundException(String detail) {
        super(detail);
    }
}
