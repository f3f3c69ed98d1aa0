package com.belrorel.core.metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.MappedSuperclass;

/**
 * Stand-in for the document server's base of the objects that carry extended attributes: a map
 * from the attribute name to the {@link Attribute}. Each entity names its own attributes table
 * with an {@code @AssociationOverride} of "attributes" (for example ld_document_ext joined by
 * ld_docid); the name is the column ld_name. The map is loaded eagerly, so detached objects keep
 * their attributes.
 */
@MappedSuperclass
public abstract class ExtensibleObject extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn(name = "ld_name", length = 255)
	private Map<String, Attribute> attributes = new HashMap<>();

	/**
	 * The attributes by name; each attribute gets its name from its key
	 */
	public Map<String, Attribute> getAttributes() {
		if (attributes == null)
			attributes = new HashMap<>();
		for (Map.Entry<String, Attribute> entry : attributes.entrySet())
			if (entry.getValue() != null)
				entry.getValue().setName(entry.getKey());
		return attributes;
	}

	public void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * The names of the attributes, ordered by position and then by name
	 */
	public List<String> getAttributeNames() {
		List<Attribute> sorted = new ArrayList<>();
		for (Attribute attribute : getAttributes().values())
			if (attribute != null)
				sorted.add(attribute);
		sorted.sort(Comparator.naturalOrder());
		List<String> names = new ArrayList<>();
		for (Attribute attribute : sorted)
			names.add(attribute.getName());
		return names;
	}

	/**
	 * The attribute of the given name, or null
	 */
	public Attribute getAttribute(String name) {
		return getAttributes().get(name);
	}

	/**
	 * Puts the attribute under the given name, replacing the one with that name
	 */
	public void setAttribute(String name, Attribute attribute) {
		if (attribute != null)
			attribute.setName(name);
		getAttributes().put(name, attribute);
	}
}
