package com.lanralin.snapmobileandroid.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.engine.EngineControl;

/**
 * The main screen after a login, with the host's part Robolectric leaves out: the manifest's
 * content provider made at process start, and IVService created for the screen's start and bind.
 */
public abstract class MainScreenTestBase extends PortalTestBase {
    private ServiceController<IVService> softphone;

    protected MainActivityTabbed openMainScreen() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        grantPermissions();
        Intent next = logIn(openLogin(), USER, PASSWORD);
        EngineControl.reset();
        Intent start = new Intent(app, IVService.class);
        softphone = Robolectric.buildService(IVService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class), softphone.get().onBind(start));
        MainActivityTabbed main = Robolectric.buildActivity(MainActivityTabbed.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @After
    public void stopSoftphone() {
        if (softphone != null) {
            softphone.destroy();
            EngineControl.reset();
        }
    }
}
