/*
 * Reports whether any network interface is up and is not loopback, by walking the list
 * NetworkInterface gives; it checks no actual connection.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** True when a network interface other than loopback is up. */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
			while (interfaces!=null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface=interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached when no interface qualifies, when the list is null or empty, or after a
		// SocketException.
		return false;
	}
}
