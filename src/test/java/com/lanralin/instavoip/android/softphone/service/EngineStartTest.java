/*
 * Checks the state a fresh start leaves behind, before any login or call. The application class
 * must be the custom one and the database must already hold preferences and Wi-Fi codecs. The
 * manager must report an engine version, a current device, the voice-call audio stream and two
 * lines with none in use. The service must also have put up its foreground notification.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.garnelio.AndroidSoftphoneCustom;
import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.devices.DeviceDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EngineStartTest extends SoftphoneTestBase {

    @Test
    public void appStartOpensTheDatabaseAndTheServiceStartsTheEngine() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndroidSoftphoneCustom);
        assertNotNull(DatabaseManager.getInstance().getPreferences());
        assertFalse(DatabaseManager.getInstance().getItems(CodecsWiFi.class).isEmpty());

        assertNotNull(manager);
        assertFalse(InstavoipManager.getInstaVoIP().version().isEmpty());
        assertNotNull(DeviceDatabase.currentDevice);
        assertEquals(AudioManager.STREAM_VOICE_CALL, manager.getDeviceProperties().getStreamType());
        // The softphone offers two lines; InCallTest relies on this count when a third call is
        // refused.
        assertEquals(2, manager.getTotalNumberOfLines());
        assertEquals(0, manager.linesInUseCount());
        // The last foreground notification id must be the service's own, so the service is running
        // in the foreground.
        assertEquals(IVService.fgServiceID, shadowOf(service.get()).getLastForegroundNotificationId());
    }
}
