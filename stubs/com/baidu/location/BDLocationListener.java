/*
 * Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in. Receives fixes.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
