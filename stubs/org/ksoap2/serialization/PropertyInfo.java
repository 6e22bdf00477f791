/*
 * Stand-in for the ksoap2 library (org.ksoap2): a small working replacement. A named property of
 * a SoapObject: a String for a leaf element, a SoapObject for an element with children.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	private String name;
	private Object value;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	void set(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
