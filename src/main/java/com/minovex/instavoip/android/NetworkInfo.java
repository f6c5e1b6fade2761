/*
 * Registered through Network.registerNetworkExtension, replaces Network's local IP lookup; each
 * method receives the matching getSystemIpAddress overload.
 */
package com.minovex.instavoip.android;

import java.net.SocketAddress;

public interface NetworkInfo {
	public String getSystemIpAddress();
	public String getSystemIpAddress(Network.InterfaceHint.Use hintType);
	public String getSystemIpAddress(Network.InterfaceHint.Use hintType, SocketAddress remoteAddr);
}
