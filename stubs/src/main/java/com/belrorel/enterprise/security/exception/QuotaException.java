package com.belrorel.enterprise.security.exception;

import com.belrorel.core.PersistenceException;

/**
 * Stand-in for the document server's error of an exceeded quota
 */
public class QuotaException extends PersistenceException {

	private static final long serialVersionUID = 1L;

	public QuotaException(String message) {
		super(message);
	}
}
