/*
 * Collects the addresses of every network interface and chooses a host for the web server URL. The
 * first qualifying IPv4 address wins and is returned as a host name. Otherwise the first
 * qualifying IPv6 address is returned as a literal, and if there is none the result is an empty
 * string.
 */
package com.quabelor.installer.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the address of this computer's network interface, if possible. Works with IPv4 and IPv6
 * addresses.
 */
public class NetAddressFinder {
	public static String getHostName() throws SocketException {
		final List<InetAddress> inetAddresses = new ArrayList<InetAddress>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			inetAddresses.addAll(Collections.list(networkInterface.getInetAddresses()));
		}

		return extractBestHost(inetAddresses);
	}

	static String extractBestHost(List<InetAddress> networkList) {
		Inet4Address inet4Address = null;
		Inet6Address inet6Address = null;
		for (InetAddress inetAddress : networkList) {
			// Only the first qualifying address of each family is kept. An IPv6 address listed
			// before an IPv4 one still loses to the IPv4 address.
			if (inet4Address == null && (inetAddress instanceof Inet4Address) && isQualifiedAddress(inetAddress)) {
				inet4Address = (Inet4Address) inetAddress;
			} else if (inet6Address == null && (inetAddress instanceof Inet6Address) && isQualifiedAddress(inetAddress)) {
				inet6Address = (Inet6Address) inetAddress;
			}
		}

		if (inet4Address != null) {
			// getHostName may perform a reverse lookup. The IPv6 branch below returns only the
			// textual address.
			return inet4Address.getHostName();
		} else {
			return inet6Address != null ? inet6Address.getHostAddress() : "";
		}
	}

	private static boolean isQualifiedAddress(InetAddress inetAddress) {
		return !inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && !inetAddress.isMulticastAddress();
	}
}
