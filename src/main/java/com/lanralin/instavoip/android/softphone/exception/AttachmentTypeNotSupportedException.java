/*
 * Checked exception with only the implicit default constructor and no message.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class AttachmentTypeNotSupportedException extends Exception {
}
