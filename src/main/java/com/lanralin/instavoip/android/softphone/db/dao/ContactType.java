/*
 * Lists the kinds of contact that a Favorite row records, NATIVE or INTERNAL.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

public enum ContactType {

    NATIVE, INTERNAL

}
