package com.minovex.instavoip.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.minovex.instavoip.InstaVoIP;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * Static helpers for picking the local IP address to advertise, checking reachability and doing
 * SRV lookups. The interface hints list is shared by all callers, and its insertion order is the
 * order in which hints are tried.
 */
public class Network
{
	private static final String INFO_ACCOUNT_PROXY_STRING = "voip.accounts[0].sip.proxy.address";
	private static final String INFO_ACCOUNT_PROXY_PORT_STRING = "voip.accounts[0].sip.proxy.port";
	private static final String INFO_ACCOUNT_DOMAIN_STRING = "voip.accounts[0].sip.domain";
	private static final int DEFAULT_SERVER_PORT = 5060;

	private static NetworkInfo networkInfoExtension = null;
	private static ArrayList<InterfaceHint> interfaceHints = new ArrayList<InterfaceHint>();
	/**
	 * Only needed for the connectivity manager step. While it is null that step is skipped and the
	 * interfaces are enumerated instead.
	 */
	private static Context context = null;

	protected Network()
	{
		// hide constructor for utility methods only
	}

	public static void setContext(Context context)
	{
		Network.context = context;
	}

	/**
	 * While an extension is set, every getSystemIpAddress overload delegates to it.
	 */
	public static void registerNetworkExtension(NetworkInfo networkInfoExtension)
	{
		Network.networkInfoExtension = networkInfoExtension;
	}

	public static void unregisterNetworkExtension()
	{
		Network.networkInfoExtension = null;
	}

	/**
	 * Convert int IP address into String.
	 * 
	 * @param   ipAddress   The int IP address to convert
	 * @return  The String representation of an IP address
	 */
	public static String ipAddrToString(int ipAddress)
	{
		int ip = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress;
		// Gives C0 A8 01 05 for the example above. A zero first octet yields fewer than four
		// bytes, which getByAddress rejects.
		byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
		String ipString = null;
		try
		{
			InetAddress address = InetAddress.getByAddress(ipByteArray);
			ipString = address.getHostAddress();
		} catch (UnknownHostException ex)
		{
		}
		// This is null whenever getByAddress throws.
		return ipString;
	}

	/**
	 * Get this Functions current IP (I.E. this machine's IP)
	 * @return	String.  Current IP address.
	 */
	public static String getSystemIpAddress()
	{
		if (networkInfoExtension != null)
			return networkInfoExtension.getSystemIpAddress();
		else
			return getSystemIpAddressDefault();
	}

	/**
	 * This does not bypass a registered extension, because it calls the dispatching overload with
	 * the configured server address.
	 */
	public static String getSystemIpAddressDefault()
	{
		String result = getSystemIpAddress(InterfaceHint.Use.YES, getServerAddress());
		return result;
	}

	/**
	 * Get this Functions current IP (I.E. this machine's IP)
	 * @return	String.  Current IP address.
	 */
	public static String getSystemIpAddress(InterfaceHint.Use useHints)
	{
		if (networkInfoExtension != null)
			return networkInfoExtension.getSystemIpAddress(useHints);
		else
			return getSystemIpAddressDefault(useHints, getServerAddress());
	}

	public static String getSystemIpAddressDefault(InterfaceHint.Use useHints)
	{
		// This also dispatches to a registered extension.
		return getSystemIpAddress(useHints);
	}

	/**
	 * Get this Functions current IP (I.E. this machine's IP)
	 * @param remoteSockAddr	Remote device's address.
	 * @return	String.  Current IP address.
	 */
	public static String getSystemIpAddress(InterfaceHint.Use useHints, SocketAddress remoteSockAddr)
	{
		if (networkInfoExtension != null)
			return networkInfoExtension.getSystemIpAddress(useHints, remoteSockAddr);
		else
			return getSystemIpAddressDefault(useHints, remoteSockAddr);
	}

	/**
	 * Returns null for a null remote address. Otherwise it returns the first address found or an
	 * empty string. Order of tries: hints (unless NO), then the active network, then every
	 * interface. With ONLY and a non-empty hint list, the later steps are skipped.
	 */
	public static String getSystemIpAddressDefault(InterfaceHint.Use useHints, SocketAddress remoteSockAddr)
	{
		String address = "";

		if (remoteSockAddr == null)
		{
			Log.e("InstaVoIP", "Remote Address is null!");
			return null;
		}

		// let's try using the hints to find the correct network interface
		if (!interfaceHints.isEmpty() && useHints != InterfaceHint.Use.NO)
		{
			// Hints are tried in list order, and the first one giving an address wins.
			for (InterfaceHint iFaceHint : interfaceHints)
			{
				address = getAddressForHint(iFaceHint, remoteSockAddr);
				if (address.length() > 0)
					return address;
			}
		}

		// if only using hints, keep the empty address
		if (interfaceHints.isEmpty() || useHints != InterfaceHint.Use.ONLY)
		{
			// next, let's try to use the android connectivity manager to find the network interface
			if (context != null)
			{
				// getActiveNetworkInfo can return null when there is no active network. That case,
				// like any type other than Ethernet or WIFI, falls through to enumeration.
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo controllerNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (controllerNetworkInfo != null && controllerNetworkInfo.isAvailable() && controllerNetworkInfo.isConnected())
				{
					String interfaceName = controllerNetworkInfo.getTypeName();
					int type = controllerNetworkInfo.getType();
					// if Ethernet, go with eth* interface
					if (type == ConnectivityManager.TYPE_ETHERNET)
					{
						String detailedStatus = controllerNetworkInfo.getDetailedState().name();
						address = getAddressForHint(new InterfaceHint("eth", InterfaceHint.Type.BEGINS_WITH), remoteSockAddr);
					}
					// Otherwise, we really don't care, just get the address
					else if (interfaceName.equalsIgnoreCase("WIFI"))
					{
						WifiManager wifiMan = (WifiManager) Network.context.getSystemService(Context.WIFI_SERVICE);
						// The int from getIpAddress goes through the byte-order conversion in
						// ipAddrToString.
						WifiInfo wifiInfo = wifiMan.getConnectionInfo();
						if (wifiInfo != null)
							address = ipAddrToString(wifiInfo.getIpAddress());
						if (address == null)
							address = "";
					}
				}
			}

			// still haven't found anything, we will have to iterate through each interface
			if (address.length() == 0)
			{
				try
				{
					// Interfaces are taken in platform order. The first up interface with a usable
					// IPv4 address decides.
					Enumeration<NetworkInterface> networkEnumerator = NetworkInterface.getNetworkInterfaces();
					NetworkInterface interFace = null;
					while (networkEnumerator.hasMoreElements())
					{
						interFace = networkEnumerator.nextElement();
						address = getValidInterfaceAddress(interFace, remoteSockAddr);
						if (!address.isEmpty())
							return address;
					}
				} catch (SocketException excp)
				{
					Log.e("IVE-Network", "Error obtaining network address from interface");
					excp.printStackTrace();
				}
			}
		}

		Log.d("IVE-Network", "returning preferred address:  " + address);

		return address;
	}

	/**
	 * Get the proxy (registrar) server address from the InfoSystem for the main account,
	 * falling back to the domain if no proxy is configured
	 * @return	SocketAddress.  The server address, or null if none is configured.
	 */
	private static SocketAddress getServerAddress()
	{
		// The proxy takes precedence, and the domain is used only when no proxy is set.
		String rAddr = InstaVoIP.instance().infoSubsystem().getChildString(INFO_ACCOUNT_PROXY_STRING);
		int port = DEFAULT_SERVER_PORT;
		if (rAddr != null && !rAddr.isEmpty())
		{
			int proxyPort = InstaVoIP.instance().infoSubsystem().getChildNumber(INFO_ACCOUNT_PROXY_PORT_STRING, DEFAULT_SERVER_PORT);
			// A stored port of 0 is treated as unset and keeps 5060. The domain fallback always
			// uses 5060.
			if (proxyPort != 0)
				port = proxyPort;
		}
		else
		{
			rAddr = InstaVoIP.instance().infoSubsystem().getChildString(INFO_ACCOUNT_DOMAIN_STRING);
		}
		if (rAddr == null)
		{
			Log.e("IVE-Network", "No address (proxy or domain) configured for main account.");
			return null;
		}
		// The InetSocketAddress constructor tries to resolve the host name and throws for a port
		// outside 0–65535.
		return new InetSocketAddress(rAddr, port);
	}

	/**
	 * Given an Interface hint, get the valid IP address for that interface
	 * @param ifaceHint		Interface hint to use in determining which address to return
	 * @param remoteSockAddr		The remote address
	 * @return		String representation of the IP address for the interface
	 */
	private static String getAddressForHint(InterfaceHint ifaceHint, SocketAddress remoteSockAddr)
	{
		String info = "";
		ArrayList<NetworkInterface> interfaces = findInterfaces(ifaceHint);

		for (NetworkInterface iFace : interfaces)
		{
			if (!interfaces.isEmpty())
			{
				for (NetworkInterface iFace2 : interfaces)
				{
					info = getValidInterfaceAddress(iFace2, remoteSockAddr);
					if (!info.isEmpty())
						return info;
				}
			}
		}
		return info;
	}

	/**
	 * Given the hint, get the matching interfaces.
	 * @param hint	Hint to match
	 * @return	Matching interfaces, one entry for an exact hint
	 */
	private static ArrayList<NetworkInterface> findInterfaces(InterfaceHint hint)
	{
		ArrayList<NetworkInterface> iFaces = new ArrayList<NetworkInterface>();
		try
		{
			// getByName returns null when no interface has this name. The null entry is tolerated
			// by getValidInterfaceAddress.
			if (hint.getType() == InterfaceHint.Type.EXACT)
				iFaces.add(NetworkInterface.getByName(hint.getName()));
			else
			{
				Enumeration<NetworkInterface> enumIFaces = NetworkInterface.getNetworkInterfaces();
				NetworkInterface nextIFace = null;
				while (enumIFaces.hasMoreElements())
				{
					nextIFace = enumIFaces.nextElement();
					// NONE matches nothing. REGEX must match the whole interface name, not a
					// substring.
					switch (hint.getType())
					{
						case CONTAINS:
							if (nextIFace.getName().contains(hint.getName()))
								iFaces.add(nextIFace);
							break;
						case ENDS_WITH:
							if (nextIFace.getName().endsWith(hint.getName()))
								iFaces.add(nextIFace);
							break;
						case BEGINS_WITH:
							if (nextIFace.getName().startsWith(hint.getName()))
								iFaces.add(nextIFace);
							break;
						case REGEX:
							if (nextIFace.getName().matches(hint.getName()))
								iFaces.add(nextIFace);
							break;
					}
				}
			}
		} catch (SocketException e)
		{
			// Interfaces matched before the exception are still returned.
			Log.e("IVE-Network", "Error obtaining Network Interfaces.");
			e.printStackTrace();
		}
		return iFaces;
	}

	/**
	 * Given an interface and destination address return a validated address.
	 * @param iFace	IFace to use as source for address
	 * @param remoteSockAddr	The destination address for the interface.
	 * @return	String representation of the first IPv4 address that is neither loopback nor link-local.
	 */
	@SuppressLint("NewApi")
	private static String getValidInterfaceAddress(NetworkInterface iFace, SocketAddress remoteSockAddr)
	{
		Boolean up = false;
		try
		{
			// isUp needs API level 9. Below that, up stays false and no address is returned.
			if(Build.VERSION.SDK_INT >= 9 && iFace != null)
					up = iFace.isUp();
		} catch (SocketException excp)
		{
			// up should still be false at this point
			excp.printStackTrace();
		}

		// only test up connections
		if(up)
		{
			Enumeration<InetAddress> addresses = iFace.getInetAddresses();
			InetAddress inetAddr;
			while (addresses.hasMoreElements())
			{
				inetAddr = addresses.nextElement();
				// Only IPv4 addresses are accepted, excluding loopback and link-local
				// (169.254.x.x).
				if (!(inetAddr.isLoopbackAddress() || inetAddr instanceof Inet6Address || inetAddr.isLinkLocalAddress()))
				{
					return inetAddr.getHostAddress().toString();
				}
			}

		}
		return "";
	}

	/**
	 * Check to see if the requested connection is possible with the SourceAddress as the Source and/or Destination as the Destination (or proxy using this destination). 
	 * @param src	Source of connection (likely an Interface address).
	 * @param dest	Destination or the proxy using the destination.
	 * @return	True if the socket connects and its local address is the source address. otherwise false.
	 */
	private static boolean canConnect(SocketAddress src, SocketAddress dest)
	{
		try
		{
			// Binding fails with an IOException if src is not a local address, and the result is
			// then false. Connecting a UDP socket sends no packet; it only fixes the route and
			// local address.
			DatagramSocket sock = new DatagramSocket(src);
			try
			{
				sock.connect(dest);
			} finally
			{
				if (!sock.isConnected())
					sock.close();
			}
			if (sock.isConnected())
			{
				// okay to connect and return local address
				InetAddress localIP = sock.getLocalAddress();
				sock.close();
				String ip = localIP.getHostAddress();
				String srcIp = ((InetSocketAddress) src).getAddress().getHostAddress();
				// Addresses are compared as strings, so both must use the same textual form.
				int c = srcIp.compareTo(ip);
				if (c == 0)
					return true;
			} else
				sock.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This helps you to determine if connectivity exists
	 * @param otherDeviceIp	This is the remote machine's IP
	 * @param ttl		maximum number of hops when an interface is used
	 * @param ms		time out in milliseconds
	 * @param useHints	desired behavior related to interface selection/hints
	 * @return	boolean (true if the remote machine is reachable)
	 * 
	 * @throws  IOException if the network is down
	 * @throws	UnknownHostException if the host isn't found
	 */
	public static boolean isAddressReachable(String otherDeviceIp, int ttl, int ms, InterfaceHint.Use useHints)
			throws IOException, UnknownHostException
	{
		// A host name here may trigger a DNS lookup.
		InetAddress remoteDevice = InetAddress.getByName(otherDeviceIp);
			
		if (useHints != InterfaceHint.Use.NO && !interfaceHints.isEmpty())
		{
			ArrayList<NetworkInterface> iFaces = null;
			for (InterfaceHint iFaceHint : interfaceHints)
			{
				iFaces = findInterfaces(iFaceHint);
				if (!iFaces.isEmpty())
				{
					for (NetworkInterface iFace : iFaces)
					{
						// The first interface of the first hint with any match decides the result,
						// and later hints are not tried. A null entry from an EXACT hint means the
						// test may use any interface.
						return remoteDevice.isReachable(iFace, ttl, ms);
					}
				}
			}
		}
		// Hints were not found. Try without hints
		if (!interfaceHints.isEmpty() && useHints == InterfaceHint.Use.ONLY)
			return false;

		// This runs without an interface or TTL, so the ttl argument is not used here.
		return remoteDevice.isReachable(ms);
	}

	/**
	 * Adds interfaceHint as an exact value
	 * @param hint	String hint to add (exact)
	 */
	public static void addInterfaceHint(String hint)
	{
		InterfaceHint iFaceHint = new InterfaceHint(hint);
		if (!hasInterfaceHint(iFaceHint))
			interfaceHints.add(iFaceHint);
	}

	private static boolean hasInterfaceHint(InterfaceHint hint)
	{
		for (InterfaceHint h : interfaceHints)
			if (h.getType() == hint.getType() && (h.getName() == null ? hint.getName() == null : h.getName().equals(hint.getName())))
				return true;
		return false;
	}

	/**
	 * Adds the given hint to interface hints
	 * @param hint	Hint string to add with type
	 * @param type	Type of hint (exact, regex, contains, starts, ends)
	 */
	public static void addInterfaceHint(String hint, InterfaceHint.Type type)
	{
		InterfaceHint iFaceHint = new InterfaceHint(hint, type);
		if (!hasInterfaceHint(iFaceHint))
			interfaceHints.add(iFaceHint);
	}

	/**
	 * Removes interfaceHint
	 * @param index	to remove InfaceHint string from
	 */
	public static void removeInterfaceHint(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside the list.
		interfaceHints.remove(index);
	}

	/**
	 * Removes the supplied Interface hint
	 * @param hint	InterfaceHint to remove
	 */
	public static void removeInterfaceHint(InterfaceHint hint)
	{
		// List removal uses equals, which InterfaceHint does not override, so only the very same
		// instance is removed.
		interfaceHints.remove(hint);
	}

	@Deprecated
	public static void setInterfaceHint(String hint)
	{
		// Replaces all existing hints with a single exact one.
		interfaceHints.clear();
		interfaceHints.add(new InterfaceHint(hint, InterfaceHint.Type.EXACT));
	}

	@Deprecated
	public static String getInterfaceHint()
	{
		// Throws IndexOutOfBoundsException when no hint is set. It reports only the first hint.
		return interfaceHints.get(0).getName();
	}

	public static class InterfaceHint
	{
		private Type _type = Type.EXACT;
		private String _hint = "";

		/**
		 * NO ignores hints. YES tries hints and then falls back. ONLY uses hints alone, but only
		 * when the list is non-empty; with no hints it behaves like YES.
		 */
		public enum Use
		{
			NO,
			YES,
			ONLY
		}

		/**
		 * NONE matches no interface in findInterfaces.
		 */
		public enum Type
		{
			NONE,
			EXACT,
			BEGINS_WITH,
			ENDS_WITH,
			CONTAINS,
			REGEX
		};

		public InterfaceHint(String hint)
		{
			_hint = hint;
			_type = Type.EXACT;
		}

		public InterfaceHint(String hint, Type type)
		{
			_hint = hint;
			_type = type;
		}

		public String getName()
		{
			return _hint;
		}

		public Type getType()
		{
			return _type;
		}

	};

	public static void refreshDNSDefaultResolver()
	{
		// The resolver config is refreshed first so the new default Lookup resolver is built from
		// it.
		ResolverConfig.refresh();
		Lookup.refreshDefault();
	}

	/**
	 * very manual implemtation of srv lookup, which should 
	 * be supported as a default function of dnsjava
	 * 
	 * @param _serviceToCheck
	 * @return format:  serverHostname;port;priority;weight; for each SRV record
	 */
	public static String getSrvInfo(String _serviceToCheck)
	{
		Log.d("IVA-Network","getSrvInfo running srv lookup with host: "+_serviceToCheck);
		String nameAndPorts = "";
		try
		{
			Lookup lk = new Lookup(_serviceToCheck, Type.SRV);
			lk.setResolver(Lookup.getDefaultResolver());
			lk.setCache(Lookup.getDefaultCache(DClass.IN));
			Record recs[] = lk.run();
			if (lk.getResult() == Lookup.SUCCESSFUL)
			{
				for (int i = 0; i < recs.length; i++)
				{
					if (recs[i] instanceof SRVRecord)
					{
						SRVRecord srv = (SRVRecord) recs[i];
						String sipHost = srv.getTarget().toString();
						int sipPort = srv.getPort();
						int sipPriority = srv.getPriority();
						int sipWeight = srv.getWeight();
						// this removes the trailing period of the host name
						String srvDns = sipHost.substring(0, sipHost.length() - 1);
						// For example, "sip.example.com;5060;10;20;". Records keep lookup order
						// and are not sorted by priority or weight.
						nameAndPorts += srvDns + ";" + sipPort + ";" + sipPriority + ";" + sipWeight + ";";
					}
				}
			}
		} catch (Exception localException)
		{
			// keep whatever was collected before the failure
		}
		Log.d("IVA-Network","getSrvInfo returning: "+nameAndPorts);
		return nameAndPorts;
	}

}
