/*
 * Holds a static hook for configuring RTP audio interception. Its body is empty, so calling it has
 * no effect.
 */
package com.garnelio.service;

public class IVCustomUtils {

    public static void configureRtpAudioIntercept() {
    }
}
