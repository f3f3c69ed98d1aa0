package com.belrorel.core.communication;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/**
 * Stand-in for the document server's recipient of a {@link Message}: a name, an address (an
 * e-mail address, or the username for a system message), the kind of delivery and whether it has
 * been read (1) or not (0). Two recipients are equal when they have the same address and type.
 */
@Embeddable
public class Recipient implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of delivery, stored as its ordinal: SYSTEM is a system message to a user, EMAIL an
	 * e-mail
	 */
	public enum Type {
		SYSTEM, EMAIL
	}

	@Column(name = "ld_name", length = 255)
	private String name;

	@Column(name = "ld_address", length = 255)
	private String address;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_type", nullable = false)
	private Type type = Type.EMAIL;

	@Column(name = "ld_read", nullable = false)
	private int read = 0;

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setRead(int read) {
		this.read = read;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Recipient other))
			return false;
		return Objects.equals(address, other.address) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, type);
	}

	@Override
	public String toString() {
		return address;
	}
}
