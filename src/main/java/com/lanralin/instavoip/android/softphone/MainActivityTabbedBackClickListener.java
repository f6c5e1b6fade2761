/*
 * Click listener that sends every click to its MainActivityTabbed owner's onBackPressed, so the
 * view acts like back.
 */
package com.lanralin.instavoip.android.softphone;

import android.view.View;

class MainActivityTabbedBackClickListener implements View.OnClickListener {

    final MainActivityTabbed owner;

    MainActivityTabbedBackClickListener(MainActivityTabbed mainActivityTabbed) {
        owner = mainActivityTabbed;
    }

    @Override
    public void onClick(View v) {
        owner.onBackPressed();
    }
}
