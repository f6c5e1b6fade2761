/*
 * Gesture listener that ignores taps, long presses and scrolls, and uses a fling only to ask the
 * tabbed main activity to dismiss its more menu; onCreate must hand over that activity before any
 * fling arrives.
 */
package com.lanralin.snapmobileandroid.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

public class MySimpleGestureDetector extends
        GestureDetector.SimpleOnGestureListener {

    MainActivityTabbed mainActivityTabbed;

    public void onCreate(MainActivityTabbed mainActivityTabbed) {
        this.mainActivityTabbed = mainActivityTabbed;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        // Returning false leaves single taps unconsumed.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX,
                           float velocityY) {
        try {
            // The fling counts as consumed only when dismissMoreMenu says so; any exception,
            // including a null activity when onCreate was never called, is printed and the fling
            // reported as unhandled.
            return mainActivityTabbed.dismissMoreMenu();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
