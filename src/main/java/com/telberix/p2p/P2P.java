package com.telberix.p2p;

/**
 * The app's client of the P2P server: device status queries, wake-ups and alarm frames. For now
 * it only holds the status listener type.
 */
public class P2P {

	/**
	 * Receives the P2P server's status for a device id, and the host it reported.
	 */
	public interface PushDeviceStatusListener {
		void onStatusChange(String did, int status, String host);
	}
}
