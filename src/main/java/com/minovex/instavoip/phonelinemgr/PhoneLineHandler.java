/*
 * Base handler for phone-line events. It provides a default for each event except
 * getAnalogChannel, which subclasses must supply. Most defaults do nothing. The ringing and
 * ringback events play the ringback tone on the line, and the active, hangup and failed events
 * stop the tone when the channel id is 0 or less.
 */
package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.ve.AnalogChannel;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip") @Name("IPhoneLineManager::IPhoneLineHandler")
@Platform(include = "ive_api_phone_line_manager.h")
public abstract class PhoneLineHandler extends Pointer {

    public abstract AnalogChannel getAnalogChannel(short analogChannel);

    public void startAnalogDriver() throws RuntimeException {}
    public void stopAnalogDriver() throws RuntimeException {}

    public void accountStatus(short analogChannel, Account.Status status) {}
    public void accountError(short analogChannel, Account.Error error) {}

    public void callIncomingRinging(Line line, Call call, short analogChannel) {
        // Incoming ringing plays RINGBACK on the line, the same tone used for outgoing ringback.
        line.playTone(VoiceEngine.Tone.RINGBACK);
    }
    public void callOutgoing(Line line, Call call) {

    }
    public void callOutgoingRingback(Line line, Call call) {
        line.playTone(VoiceEngine.Tone.RINGBACK);
    }
    public void callActive(Line line, Call call, short analogChannel) {
        // Channel ids from the JNI helper are 0 to 255, so this test matches only 0; with channel
        // 3, for example, the tone keeps playing.
        if(analogChannel<=0) {
            line.stopTone();
        }
    }
    public void callHangup(Line line, Call call, short analogChannel) {
        if(analogChannel<=0) {
            line.stopTone();
        }
    }
    public void callFailed(Line line, com.minovex.instavoip.callmgr.Call.Error error, Call call, short analogChannel) {
        if(analogChannel<=0) {
            line.stopTone();
        }
    }
    public void callmgrInterfaceEventExtraProcessing(Interface.Event event) {}

    public void callDtmfStarted(Line line, Call call, char keyReceived) {}

    public void callDtmfStopped(Line line, Call call) {}

    public void lineAllCallsHungup(Line line) {}
}
