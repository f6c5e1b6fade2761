/*
 * Declares onBackPressed, a no-argument callback the base fragment classes implement.
 */
package com.lanralin.instavoip.android.softphone.base;

public interface BackPressed {
    public void onBackPressed();
}
