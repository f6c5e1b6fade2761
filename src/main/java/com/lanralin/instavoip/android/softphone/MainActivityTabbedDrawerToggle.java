/*
 * Drawer toggle that keeps MainActivityTabbed.drawerOpen in step with the drawer, which
 * onBackPressed reads to close the drawer before anything else. Each time the drawer opens it also
 * logs a nav menu screen view to the owner's tracker. Slide offsets are always passed to the base
 * class as 0, and onDrawerOpened resets the offset after the base call. As a result the toolbar
 * icon keeps its closed-state form while dragging and while open.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.HitBuilders;

class MainActivityTabbedDrawerToggle extends ActionBarDrawerToggle {

    final MainActivityTabbed owner;

    MainActivityTabbedDrawerToggle(MainActivityTabbed owner, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int open, int close) {
        super(activity, drawerLayout, toolbar, open, close);
        this.owner = owner;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        owner.drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        super.onDrawerSlide(drawerView, 0);
        owner.drawerOpen = true;
        Log.i("MainActivityTabbed", "Setting screen name: Nav Menu");
        owner.mTracker.setScreenName("Nav Menu Screen");
        owner.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, 0);
    }
}
