/*
 * Transport protocol choices for an account: TCP, UDP or TLS.
 */
package com.lanralin.instavoip.android.softphone.objects;

public enum TransportType {
    TCP,
    UDP,
    TLS
}
