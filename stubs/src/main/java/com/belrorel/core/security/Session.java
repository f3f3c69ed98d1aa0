package com.belrorel.core.security;

import java.util.Date;
import java.util.UUID;

import com.belrorel.core.security.user.User;

/**
 * Stand-in for the document server's user session: a random id bound to the user and his tenant
 */
public class Session {

	private final String sid = UUID.randomUUID().toString();

	private final User user;

	private final Tenant tenant;

	private final Date creation = new Date();

	public Session(User user, Tenant tenant) {
		this.user = user;
		this.tenant = tenant;
	}

	public String getSid() {
		return sid;
	}

	public User getUser() {
		return user;
	}

	public long getUserId() {
		return user.getId();
	}

	public long getTenantId() {
		return tenant.getId();
	}

	public String getTenantName() {
		return tenant.getName();
	}

	public Date getCreation() {
		return creation;
	}
}
