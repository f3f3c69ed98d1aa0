package org.ksoap2.serialization;

/**
 * Replacement for the ksoap2 library (not served by Maven Central): name and value of one property
 * of a {@link SoapObject}.
 */
public class PropertyInfo {

	String name;

	Object value;

	public String getName() {
		return name;
	}
}
