/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a device service: a plain stand-in.
 * There is no positioning hardware here, so it makes no fix of its own; it only keeps whether it
 * was started.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
