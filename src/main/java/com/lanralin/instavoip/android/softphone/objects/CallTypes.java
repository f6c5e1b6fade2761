/*
 * Call direction combined with outcome: answered, rejected, missed, connected or unanswered.
 */
package com.lanralin.instavoip.android.softphone.objects;

public enum CallTypes {
    INBOUND,
    INBOUND_ANSWERED,
    INBOUND_REJECTED,
    INBOUND_MISSED,
    OUTBOUND,
    OUTBOUND_CONNECTED,
    OUTBOUND_NOT_ANSWERED
}
