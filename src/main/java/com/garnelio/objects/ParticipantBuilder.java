package com.garnelio.objects;

import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.objects.SipURI;

public class ParticipantBuilder {
    /**
     * A null URI throws NullPointerException.
     */
    public static Participant buildParticipant(final SipURI theURI) {

        //Specify custom behaviour on how to parse a participant object here...
        return new Participant(theURI.getUser(), theURI.getDisplayName());
    }
}
