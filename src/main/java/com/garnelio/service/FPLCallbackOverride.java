/*
 * Provides static hooks for account, call, line and call-manager interface events, each of which
 * returns a boolean. Every hook shown ignores its arguments and returns false, so the class has no
 * effect of its own.
 */
package com.garnelio.service;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;

public class FPLCallbackOverride {

    public static boolean accountError(final short theAccountId, Account.Error errInfo) {
        return false;
    }

    public static boolean accountStatus(final short theAccountId,
                                        Account.Status acctStatus) {
        return false;
    }

    public static boolean callActive(final Line theLine, final Call theCall,
                                     final short theCallId) {
        return false;
    }

    /**
     * Two different Call types meet here: the error type is nested in the callmgr Call class,
     * while theCall is the phonelinemgr Call.
     */
    public static boolean callFailed(final Line theLine, com.minovex.instavoip.callmgr.Call.Error theType,
                                     final Call theCall, final short theCallId) {
        return false;
    }

    public static boolean callHangup(final Line theLine, final Call theCall,
                                     final short theCallId) {
        return false;
    }

    public static boolean callIncomingRinging(final Line theLine, final Call theCall,
                                              final short theCallId) {
        return false;
    }

    /**
     * Unlike the other call hooks, this hook and callOutgoing receive no call id, only the line
     * and the call.
     */
    public static boolean callOutgoingRingback(final Line theLine, final Call theCall) {
        return false;
    }

    public static boolean callOutgoing(final Line theLine, final Call theCall) {
        return false;
    }

    public static boolean lineAllCallsHungup(final Line theLine) {
        return false;
    }

    // Hook for extra processing of call manager interface events
    public static boolean callmgrInterfaceEventExtraProcessing (Interface.Event event) {
        // Gets the raw call-manager interface event and returns false without examining it.
        return false;
    }

}
