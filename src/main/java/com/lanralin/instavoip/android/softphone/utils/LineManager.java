/*
 * Keeps per-line state for the softphone: a LineStatus per line id, cached Call objects per line,
 * the foreground line id and a CallStack ordering line ids by recency. Foregrounding a line tells
 * the InstaVoIP line to go to the foreground, moves its id to the top of the stack, holds the
 * calls of every other stacked line, takes its own calls off hold and posts a
 * ForegroundLineChangeEvent. Reject, hangup and merge remove line ids from the stack and then
 * foreground a line. setLineStatus records status events and drops a line's cached calls when its
 * call ends.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.util.SparseArray;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.exception.LineNotFoundException;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * Exposes info about Lines and Calls available for any UI components and
 * keeps track of what's going on with each line the client has.
 * 
 */
public class LineManager {

    public final static String TAG = "LineManager";

    /**
     * Line id to its status. setIdle keeps the key but stores null, so lookups treat such a line
     * like an unknown one.
     */
    private SparseArray<LineStatus> mLineStatus = new SparseArray<LineStatus>();
    /**
     * Line id to the calls on it. After a merge, one line can hold several calls.
     */
    private SparseArray<List<Call>> mCallCache = new SparseArray<List<Call>>();

    /**
     * Id of the line last passed to foregroundLine. It starts at 0 before any line is
     * foregrounded.
     */
    private Integer mForegroundLineIndex = 0;

    /**
     * CallStack moves a re-pushed id to the top instead of duplicating it. The top is therefore
     * the most recently foregrounded line.
     */
    private CallStack mCallStack = new CallStack();

    private InstaVoIP instavoip = null;
    
    public LineManager(InstaVoIP instavoip) {
        this.instavoip = instavoip;
    }

    /**
     * Register a status entry for the given line
     */
    public void addLine(Line line) {
        // Replaces any existing status for this id with a fresh one.
        LineStatus lineStatus = new LineStatus(line.id());
        mLineStatus.put(line.id(), lineStatus);
    }

    public void addLine(int newLineID, Call call) {
        LineStatus lineStatus = new LineStatus(newLineID);
        mLineStatus.put(newLineID, lineStatus);
        if(call != null) {
            addCallToLine(newLineID, call);
        }
    }

    public void addLine(int newLineID) {
        addLine(newLineID, null);
    }

    public void addCallToLine(int newLineId, Call call) {

        call.getCallmgrCall();

        // Creates the list on the first call for a line. Adding the same call twice stores it
        // twice.
        List<Call> cc = mCallCache.get(newLineId);
        if (cc == null) {
            mCallCache.put(newLineId, (cc = new ArrayList<Call>()));
        }
        cc.add(call);
    }
    
    /**
     * Plural since a single line can have multiple calls on hold
     */
    public List<Call> getCallOnLine(int lineId) {

        return mCallCache.get(lineId);
    }

    /**
     * Get foreground line index. Note - this index is not necessarily the same as line.id
     */
    private int getLastActiveForegroundLineIndex(){
        // Returns -1 when the stack is empty.
        int result = -1;
        try {
            result = mCallStack.peek();
        }
        catch(EmptyStackException e){
        }

        return result;
    }

    /**
     * Reject the call on a specific line
     */
    public void rejectCallOnLine(int lineId) {
        // Removing the boxed Integer removes the element by value. remove(int) would remove by
        // position.
        instavoip.phoneLineManager().line(lineId).reject();
        mCallStack.remove(Integer.valueOf(lineId));
        foregroundLine();
    }

    /**
     * Invoke call message hangup for a call on a specific line
     */
    public void hangupLine(int lineId) {
        instavoip.phoneLineManager().line(lineId).hangup();
        mCallStack.remove(Integer.valueOf(lineId));
        foregroundLine();
        
        // The cache is dropped after foregrounding, and this line is already off the stack, so its
        // calls are not touched by the hold pass.
        mCallCache.remove(lineId);
    }

    /**
     * Invoke call message hangup for a call on a foreground line
     */
    public void hangupForegroundLine() {
        getForegroundLine().hangup();
        // Pops the top id, which is the foreground line whenever foregroundLine was the last to
        // push. Needs a non-empty stack; pop throws EmptyStackException otherwise.
        mCallStack.pop();
        int newForegroundLineIndex = getLastActiveForegroundLineIndex();
        // If nothing remains, mForegroundLineIndex keeps pointing at the line just hung up.
        if (newForegroundLineIndex > -1) {
            foregroundLine(newForegroundLineIndex);
        }
    }

    /**
     * Set the most recently active line to the foreground
     */
    public void foregroundLine() {
        int currentActiveLineIndex = 0;
        try {
            currentActiveLineIndex = mCallStack.peek();
        }
        catch(EmptyStackException e){
            AppLog.d(TAG, "Calling foregroundLine() when there are no active calls");
        }
        foregroundLine(currentActiveLineIndex);
    }

    public void foregroundLine(int newLineID) {
        AppLog.d(TAG, "foregroundLine: "+ newLineID);
        mForegroundLineIndex = newLineID;

        instavoip.phoneLineManager().line(newLineID).goForeground(0);


        // Put foreground line index in stack
        mCallStack.push(mForegroundLineIndex);

        // Holding the background lines before unholding this line's calls leaves only the
        // foreground calls active.
        holdBackgroundLines();
        List<Call> cc = mCallCache.get(mForegroundLineIndex);
        if (null != cc) {
            for (Call c : cc) {
                c.getCallmgrCall().offHold();
            }
        }

        AppLog.d(TAG, "posting ForegroundLineChangeEvent for line: " + newLineID);
        EventBus.getDefault().post(new ForegroundLineChangeEvent(newLineID));
    }

    public void holdBackgroundLines() {
        // Walks every stacked id except the foreground one and holds its cached calls. Lines with
        // no cached calls are skipped.
        for (int i = (mCallStack.size()-1); i >= 0; i--) {
            int lineId = mCallStack.get(i);
            if (lineId != mForegroundLineIndex) {
                List<Call> cc = mCallCache.get(lineId, null);
                if (null != cc) {
                    for (Call c : cc) {
                        c.getCallmgrCall().onHold();
                    }
                }
            }
        }
    }

    public void foregroundLine(Line line) throws LineNotFoundException {
        foregroundLine(line.id());
    }

    public Line getForegroundLine() {
        return instavoip.phoneLineManager().line(mForegroundLineIndex);
    }
    
    public int getForegroundLineId() { return mForegroundLineIndex; }

    public void setLineStatus(CallStatusEvent event) {
        // These three statuses mean the line's call has ended, so its cached calls are discarded
        // before the status is recorded.
        if(event.getCallStatus() == CallStatus.IDLE || event.getCallStatus() == CallStatus.HANGUP || event.getCallStatus() == CallStatus.FAILED ){
            mCallCache.delete(event.getLineID());
        }
        
        LineStatus lineStatus = mLineStatus.get(event.getLineID());
        // Events for lines never added, or set idle, are ignored.
        if (null != lineStatus) {
            lineStatus.updateStatus(event.getCallStatus(), event.getURI());
        }
    }

    /**
     * Get the last status for the given line if it exists. The default return is
     * idle.
     */
    public CallStatusEvent.CallStatus getLastStatusForLine(int lineID) {
        LineStatus status = mLineStatus.get(lineID);
        if (null != status) {
            return status.getCallStatus();
        }
        return CallStatus.IDLE;
    }

    /**
     * Get the last status of the line that is currently in focus. The default
     * return is idle.
     */

    public CallStatusEvent.CallStatus getLastStatusOfForegroundLine() {
        return getLastStatusForLine(mForegroundLineIndex);
    }

    /**
     * Counts lines whose last status counts as in use according to CallStatusEvent.inUse. Idle
     * entries are skipped.
     */
    public int getTotalInUse() {
        int count = 0;
        for (int i = 0; i < mLineStatus.size(); i++) {
            LineStatus status = mLineStatus.valueAt(i);
            if (null != status) {
                CallStatus lineStatus = status.getCallStatus();
                if (null != lineStatus) {
                    if (CallStatusEvent.inUse(lineStatus)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Passes the same lineId and name to every registered status, not only the status for lineId.
     */
    public void updateParticipantDisplayNameByNumber(int lineId, String displayName) {

        for (int i = 0; i < mLineStatus.size(); i++) {
            LineStatus status = mLineStatus.valueAt(i);
            if (null != status) {
                status.updateParticipantDisplayNameByNumber(lineId, displayName);
            }
        }
    }

    public void addParticipantToLine(Participant participant, int lineId) {
        LineStatus status = mLineStatus.get(lineId);

        if (status != null) {
            status.addParticipant(participant);
        }
    }

    /**
     * Keeps the key with a null value rather than deleting it. getLastStatusForLine then returns
     * IDLE, and participant lookups return empty results.
     */
    public void setIdle(int lineId) {
        int index = mLineStatus.indexOfKey(lineId);
        if (index >= 0) {
            mLineStatus.setValueAt(index, null);
        }
    }

    /**
     * When offhold is true, each call is put on hold; when false, each call is taken off hold. A
     * null list and calls without a callmgr call are skipped.
     */
    private void toggleHold(List<Call> callList, boolean offhold) {
        if(callList != null){
            for(Call call: callList){
                com.minovex.instavoip.callmgr.Call callmgrCall = call.getCallmgrCall();
                if(callmgrCall != null){
                    if(offhold) {
                        callmgrCall.onHold();
                    }
                    else {
                       callmgrCall.offHold();
                    }
                }
            }
        }
    }
    public void mergeLines(int src, int trgt) {
        // first off all remove the lines from being on hold because they'll have to share the hold call list
        toggleHold(mCallCache.get(src), false);
        
        // Needs cached call lists for both lines, since src's list is appended to and trgt's list
        // is passed to addAll.
        List<Call> callList2 = mCallCache.get(trgt);
        toggleHold(callList2, false);

        mCallCache.get(src).addAll(callList2);

        // remove line 2 from the call stack
        mCallStack.remove(Integer.valueOf(trgt));

        LineStatus lineStatus1 = mLineStatus.get(src);
        LineStatus lineStatus2 = mLineStatus.get(trgt);

        if(lineStatus1 != null && lineStatus2 != null) {
            lineStatus1.getParticipantList().addAll(lineStatus2.getParticipantList());

            if(lineStatus2.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
                // A target that is still ringing is accepted so it can join the merged call.
                instavoip.phoneLineManager().line(trgt).accept();
            }
        } else {
            AppLog.e(TAG, "Line status is null for either line1 or line2 during merge");
        }

        //Merging SIP related call objects into a separated Conference Call Object
        instavoip.phoneLineManager().line(src).mergeWithLine(instavoip.phoneLineManager().line(trgt));

        //Trgt line is merged into source line so now its free and can be settled IDLE
        setIdle(trgt);
        // Foregrounding src re-pushes it, holds the other stacked lines and takes the combined
        // call list off hold.
        foregroundLine(src);
     }

    public int getParticipantCount(int lineId) {
        // Returns 0 for unknown or idle lines, through the empty list below.
        return getParticipantList(lineId).size();
    }

    public ArrayList<Participant> getParticipantList(int lineId) {
        LineStatus lineStatus = mLineStatus.get(lineId);
        if (lineStatus != null) {
            // This is the live list held by the status, so changes to it change the line's
            // participants.
            return lineStatus.getParticipantList();
        }
        else {
            // A new list each time, so adding to it changes nothing stored.
            return new ArrayList<Participant>();
        }
    }
    public Participant getFirstParticipantOnLine(int lineId) {
        LineStatus lineStatus = mLineStatus.get(lineId);
        return lineStatus != null ? lineStatus.getFirstParticipant() : null;
    }

    public Participant getParticipantForURI(int lineId, String uri) {
        // A negative id returns null. A non-negative id must have a status, because a missing one
        // is dereferenced.
        if (lineId >= 0) {
            LineStatus lineStatus = mLineStatus.get(lineId);
            return lineStatus.getParticipantByURI(uri);
        } else {
            return null;
        }
        
    }

    public void clearParticipantList(int lineId) {
        LineStatus status = mLineStatus.get(lineId);

        if (status != null) {
            status.clearParticipantList();
        }
    }

    public void addUriToParticipant(String uri, int lineId) {
        LineStatus status = mLineStatus.get(lineId);

        if (status != null) {
            status.addUriToParticipant(uri);
        } else {
            AppLog.e(TAG, "Error attempting to add URI to Participant, line does not exist in LineManager");
        }
    }

    public CallTypes getCallType(int lineId) {
        LineStatus status = mLineStatus.get(lineId);

        if (status != null) {
            return status.getCallType();
        }

        // Unknown or idle lines report OUTBOUND.
        return CallTypes.OUTBOUND;
    }

    public void setMuteState(int lineId, boolean muteState){
        // Needs a registered, non-idle status for lineId; setMuteState and isMuted both
        // dereference it directly.
        mLineStatus.get(lineId).setMuteState(muteState);
    }

    public boolean isMuted(int lineId){
        return mLineStatus.get(lineId).isLineMuted();
    }

    /**
     * Ids are returned in the SparseArray's ascending key order. Idle entries never match.
     */
    public List<Integer> getLinesWithStatus(CallStatus status) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < mLineStatus.size(); i++) {
            LineStatus lineStatus = mLineStatus.valueAt(i);
            if (null != lineStatus) {
                if (status == lineStatus.getCallStatus()) {
                    result.add(mLineStatus.keyAt(i));
                }
            }
        }
        return result;
    }


}
