/*
 * Contract for reloading, saving, returning and deleting the database-layer Account an implementer
 * holds.
 */
package com.lanralin.instavoip.android.softphone.listeners;

import com.lanralin.instavoip.android.softphone.db.dao.Account;

public interface AccountSettingsDataListener {
    void reloadAccount();
    void saveAccount();
    Account getAccount();
    void deleteAccount();
}
