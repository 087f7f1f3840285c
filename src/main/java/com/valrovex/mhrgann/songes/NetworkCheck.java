/*
 * Returns true at the first network interface that is up and not loopback. This says only that an
 * interface is up, not that any host can be reached.
 */
package com.valrovex.mhrgann.songes;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/* Class NetworkCheck
 * Description:
 *    Tells whether a network other than loopback is up, without contacting any address
 */

public final class NetworkCheck {

	public static boolean isOnline() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so none counts as up
		}
		return false;
	}

}
