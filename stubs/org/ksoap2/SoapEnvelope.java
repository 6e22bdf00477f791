/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: a small working
 * replacement holding only what the app calls. The SOAP 1.1 envelope: the request body that is
 * sent and the answer body that is read.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
