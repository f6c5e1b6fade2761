/*
 * Names two lines for a merge: the inherited line ID and a second line ID. The constructor always
 * overwrites the -1 default.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallMergeCallUIEvent extends LineIDEvent {
    private int lineID2 = -1;

    public CallMergeCallUIEvent(int lineID, int lineID2) {
        super(lineID);
        this.lineID2 = lineID2;
    }

    public int getLineID2() {
        return lineID2;
    }
}
