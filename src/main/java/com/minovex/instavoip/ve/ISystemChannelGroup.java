package com.minovex.instavoip.ve;

/**
 * The device-side audio group: a main analog channel, optional others, and the driver that
 * moves their audio to and from the device. Implemented by the JNI and the OpenSL ES drivers.
 */
public interface ISystemChannelGroup {
	void start() throws Exception;
	void stop() throws Exception;
	boolean isStarted();

	AnalogChannel getMainChannel() throws Exception;
	AnalogChannel getOtherChannel(int id) throws Exception;

	/**
	 * Destination bit flags (DEST_FRONT_LEFT...), OR-combined.
	 */
	void setMainChannelDestination(int dest);
	void setOtherChannelDestination(int id, int dest) throws Exception;
}
