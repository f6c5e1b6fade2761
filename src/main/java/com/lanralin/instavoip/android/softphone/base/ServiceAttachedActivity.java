package com.lanralin.instavoip.android.softphone.base;

import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;

/**
 * accessor interface for activities
 * that are attached to the service
 */
public interface ServiceAttachedActivity {
    /**
     * Callers must handle IVServiceNotConnectedException while no service is connected.
     */
    public IVService getService() throws IVServiceNotConnectedException;
}
