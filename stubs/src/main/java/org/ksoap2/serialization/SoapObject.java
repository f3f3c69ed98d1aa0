package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the ksoap2 library (not served by Maven Central): an XML element with a
 * namespace, a name and its child properties in order. A property's value is a String or a
 * nested SoapObject.
 */
public class SoapObject {

	String namespace;

	String name;

	final List<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = properties.get(index).name;
		info.value = properties.get(index).value;
	}
}
