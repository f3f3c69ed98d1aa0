package com.belrorel.core.metadata;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

/**
 * Stand-in for the document server's extended attribute: the definition of an attribute in a
 * template and, on a document or a version, its value. It is stored as a row of the owner's
 * attributes table (ld_document_ext, ld_version_ext, ld_template_ext) keyed by the attribute name.
 * The type tells which of the value fields holds the value: {@link #TYPE_STRING} the string,
 * {@link #TYPE_INT} and {@link #TYPE_BOOLEAN} the integer (1 is true), {@link #TYPE_DOUBLE} the
 * double, {@link #TYPE_DATE} the date, while {@link #TYPE_USER}, {@link #TYPE_FOLDER} and
 * {@link #TYPE_DOCUMENT} keep the id of the referenced object in the integer and its name in the
 * string.
 */
@Embeddable
public class Attribute implements Serializable, Comparable<Attribute> {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_STRING = 0;

	public static final int TYPE_INT = 1;

	public static final int TYPE_DOUBLE = 2;

	public static final int TYPE_DATE = 3;

	public static final int TYPE_USER = 4;

	public static final int TYPE_BOOLEAN = 5;

	public static final int TYPE_FOLDER = 6;

	public static final int TYPE_DOCUMENT = 7;

	/**
	 * The name is the key of the owner's map; it is not a column of its own and the owner fills it
	 * in when the map is read
	 */
	@Transient
	private String name;

	@Column(name = "ld_type", nullable = false)
	private int type = TYPE_STRING;

	@Column(name = "ld_label", length = 255)
	private String label;

	@Column(name = "ld_mandatory", nullable = false)
	private int mandatory = 0;

	@Column(name = "ld_hidden", nullable = false)
	private int hidden = 0;

	@Column(name = "ld_readonly", nullable = false)
	private int readonly = 0;

	@Column(name = "ld_multiple", nullable = false)
	private int multiple = 0;

	@Column(name = "ld_position", nullable = false)
	private int position = 0;

	@Column(name = "ld_editor", nullable = false)
	private int editor = 0;

	/**
	 * Name of the attribute this one is a value of, for the values of a multiple attribute
	 */
	@Column(name = "ld_parent", length = 255)
	private String parent;

	@Column(name = "ld_setid")
	private Long setId;

	@Column(name = "ld_validation", length = 4000)
	private String validation;

	@Column(name = "ld_initialization", length = 4000)
	private String initialization;

	@Column(name = "ld_stringvalue", length = 4000)
	private String stringValue;

	@Column(name = "ld_intvalue")
	private Long intValue;

	@Column(name = "ld_doublevalue")
	private Double doubleValue;

	@Column(name = "ld_datevalue")
	private Date dateValue;

	public Attribute() {
	}

	/**
	 * Copies the definition and the value of another attribute
	 */
	public Attribute(Attribute source) {
		this.name = source.name;
		this.type = source.type;
		this.label = source.label;
		this.mandatory = source.mandatory;
		this.hidden = source.hidden;
		this.readonly = source.readonly;
		this.multiple = source.multiple;
		this.position = source.position;
		this.editor = source.editor;
		this.parent = source.parent;
		this.setId = source.setId;
		this.validation = source.validation;
		this.initialization = source.initialization;
		this.stringValue = source.stringValue;
		this.intValue = source.intValue;
		this.doubleValue = source.doubleValue;
		this.dateValue = source.dateValue != null ? new Date(source.dateValue.getTime()) : null;
	}

	/**
	 * The value in the field the type reads: a String for a string, a Long for an integer, a
	 * Double, a Date, a Boolean, and the id (Long) of the referenced user, folder or document
	 */
	public Object getValue() {
		return switch (type) {
		case TYPE_INT, TYPE_USER, TYPE_FOLDER, TYPE_DOCUMENT -> intValue;
		case TYPE_DOUBLE -> doubleValue;
		case TYPE_DATE -> dateValue;
		case TYPE_BOOLEAN -> getBooleanValue();
		default -> stringValue;
		};
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isMandatory() {
		return mandatory == 1;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory ? 1 : 0;
	}

	public boolean isHidden() {
		return hidden == 1;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden ? 1 : 0;
	}

	public boolean isReadonly() {
		return readonly == 1;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly ? 1 : 0;
	}

	public boolean isMultiple() {
		return multiple == 1;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple ? 1 : 0;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getEditor() {
		return editor;
	}

	public void setEditor(int editor) {
		this.editor = editor;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public Long getSetId() {
		return setId;
	}

	public void setSetId(Long setId) {
		this.setId = setId;
	}

	public String getValidation() {
		return validation;
	}

	public void setValidation(String validation) {
		this.validation = validation;
	}

	public String getInitialization() {
		return initialization;
	}

	public void setInitialization(String initialization) {
		this.initialization = initialization;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Long getIntValue() {
		return intValue;
	}

	public void setIntValue(Long intValue) {
		this.intValue = intValue;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	/**
	 * A boolean is kept in the integer value: 1 for true, 0 for false
	 */
	public Boolean getBooleanValue() {
		return intValue != null ? Boolean.valueOf(intValue.longValue() == 1L) : null;
	}

	public void setBooleanValue(Boolean booleanValue) {
		this.intValue = booleanValue != null ? Long.valueOf(booleanValue.booleanValue() ? 1L : 0L) : null;
	}

	/**
	 * Attributes sort by position, then by name
	 */
	@Override
	public int compareTo(Attribute other) {
		int compare = Integer.compare(position, other.position);
		if (compare != 0)
			return compare;
		String thisName = name != null ? name : "";
		String otherName = other.name != null ? other.name : "";
		return thisName.compareTo(otherName);
	}

	@Override
	public String toString() {
		Object value = getValue();
		return value != null ? value.toString() : "";
	}
}
