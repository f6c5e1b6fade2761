/*
 * Carries an account reconfiguration request and whether the account was deleted. The no-argument
 * constructor leaves that flag false.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class AccountReconfigureUIEvent {
    private boolean accountDeleted = false;

    public AccountReconfigureUIEvent() {
    }

    public AccountReconfigureUIEvent(boolean accountDeleted) {
        this.accountDeleted = accountDeleted;
    }

    public boolean isAccountDeleted() {
        return accountDeleted;
    }
}
