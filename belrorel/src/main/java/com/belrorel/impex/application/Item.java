package com.belrorel.impex.application;

/**
 * A choice of the combo boxes: the value the search uses (a field, an operator, a template, a
 * language...) and the label shown to the user. Two items are equal when their values are.
 */
public class Item {

	private String value;

	private String label;

	public Item(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The label, as the combo boxes show it
	 */
	@Override
	public String toString() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Item item && (value == null ? item.value == null : value.equals(item.value));
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
