/*
 * Names two lines for a split: the inherited line ID plus a second one, both set at construction.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSplitCallUIEvent extends LineIDEvent {
    private int lineID2 = -1;

    public CallSplitCallUIEvent(int lineID, int lineID2) {
        super(lineID);
        this.lineID2 = lineID2;
    }

    public int getLineID2() {
        return lineID2;
    }
}
