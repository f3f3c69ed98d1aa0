package com.belrorel.webservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document server's web service bean of a template: a named set of attribute
 * definitions.
 */
public class WSTemplate {

	private long id;

	private String name;

	private String description;

	private List<WSAttribute> attributes = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<WSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<WSAttribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(WSAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * The names of the attributes, in their order
	 */
	public List<String> listAttributeNames() {
		return attributes.stream().map(WSAttribute::getName).toList();
	}
}
