package com.belrorel.enterprise.search;

/**
 * Stand-in for the document server's search criterion: one condition of a search, a field compared
 * through an operator with a value. The field is a document field (like fileName) or an extended
 * attribute written as its name followed by its type, like "amount type:2". The value is kept as
 * typed, with its parsed number beside it; the composition (and, or) joins the criterion to the
 * ones before it.
 */
public class Criterion {

	private static final String TYPE_MARK = " type:";

	private String field = "";

	private int type = 0;

	private String operator;

	private String composition = "and";

	private String stringValue;

	private Long longValue;

	private Double doubleValue;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	/**
	 * The field without the type of an extended attribute, e.g. amount for "amount type:2"
	 */
	public String getFieldName() {
		return isExtendedAttribute() ? field.substring(0, field.lastIndexOf(TYPE_MARK)) : field;
	}

	public boolean isExtendedAttribute() {
		return field.contains(TYPE_MARK);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getComposition() {
		return composition;
	}

	public void setComposition(String composition) {
		this.composition = composition;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}
}
