/*
 * Answers true as soon as it finds a non-loopback interface that is up, and false otherwise or
 * when listing fails.
 */
package com.garvalix.tajwidmp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is up. It takes no Context, so it asks the network interfaces instead
 * of ConnectivityManager: any interface that is up and not the loopback counts.
 */
public class NetworkChecker {
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as having no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Being up is enough; nothing checks that the link actually reaches anything.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list interfaces is logged and reported as no network.
			e.printStackTrace();
		}
		return false;
	}
}
