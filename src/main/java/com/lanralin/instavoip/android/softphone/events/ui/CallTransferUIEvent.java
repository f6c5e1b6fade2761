/*
 * Describes a transfer from a source line either to a Participant or to another line. The three
 * Participant constructors wrap a Participant, a Contact or a raw number, and they leave
 * destinationLineID at NoLine. The line-to-line constructor leaves participant null. So
 * isUriTransfer and isLineToLineTransfer never both report true. A line-to-line event whose
 * destination is NoLine or below reports neither. Building a line-to-line transfer whose two IDs
 * match sets the shared static CallActiveFragmentBase.transferFailed flag and throws
 * InvalidTransferException.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.exception.InvalidTransferException;
import com.lanralin.instavoip.android.softphone.objects.Participant;

public class CallTransferUIEvent extends LineIDEvent {

	private static final String TAG = "CallTransferUIEvent";
	
    /**
     * Any destination at or below this value counts as "no line" in isLineToLineTransfer.
     */
    public static final int NoLine = -1;  // Invalid line sentinel

    	Participant participant = null;
    	int destinationLineID = NoLine;

    	/**
        * Construct a (blind) transfer request to the Participant
        */
    	public CallTransferUIEvent(int lineID, Participant participant) {
    		super(lineID);
    		this.participant = participant;
    		this.destinationLineID = NoLine;
    	}

        /**
        * Construct a (blind) transfer request to the Contact object
        */
        public CallTransferUIEvent(int lineID, Contact contact) {

        	super(lineID);
        	this.participant = new Participant(contact);
        	this.destinationLineID = NoLine;
        }

    	/**
    	 * Construct a (blind) transfer request to an entity that is not in our known Contact database.
    	 */
    	public CallTransferUIEvent(int lineID, String apiNumber) {
    		super(lineID);
    		// The number becomes the Participant's number, with an empty string as the second
    		// argument.
    		this.participant = new Participant(apiNumber, "");
    		this.destinationLineID = NoLine;
    	}

    	public CallTransferUIEvent(int lineID, int destinationLineID) {
    		super(lineID);
            participant = null;
    		this.destinationLineID = destinationLineID;

    		// The static flag is set before throwing, so it stays set even though no event object
    		// escapes. For example, lineID 2 with destinationLineID 2 sets the flag and throws.
    		if (lineID == destinationLineID){
                CallActiveFragmentBase.transferFailed = true;
    			throw new InvalidTransferException("Source and destination line IDs match");
            }
    	}

    	public boolean isLineToLineTransfer(){
            // The comparison is strict: destination 0 counts as a line, while -1 does not.
            return destinationLineID > NoLine;
        }

        public boolean isUriTransfer(){
            return participant != null;
        }
    	
    	public Participant getParticipant() {
    		return participant;
    	}


    	 public int getSourceLineID() {
    		// Returns the same inherited lineID that getLineID returns.
    		return lineID;
    	}


        public int getDestinationLineID() {
            return destinationLineID;
        }
}
