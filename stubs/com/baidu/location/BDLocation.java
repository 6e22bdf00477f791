/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a device service that no registry here
 * serves: a plain stand-in. One location fix.
 */
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;
	private String time;
	private String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
