/*
 * Receives call-manager events: account status changes keyed by a short account id, and per-line
 * hangup, outgoing ringback, active and failure notices.
 */
package com.lanralin.instavoip.android.softphone.listeners;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;

public interface ServiceEventListener {
    void onAccountStatusChange(short accountId, Account.Status status);
    void onCallHangup(Line line, String reason);
    void onCallOutgoingRingback(Line line);
    void onCallActive(Line line);
    void onCallFailed(Line line, Call.Error error);
}
