package com.belrorel.importfolder;

import com.belrorel.enterprise.security.exception.QuotaException;

/**
 * Raised when the quotas have been overcomed in terms of number of import
 * folders
 */
public class ImportFoldersQuotaException extends QuotaException {

	private static final long serialVersionUID = 1L;

	public ImportFoldersQuotaException() {
		// "maximportfolders" is passed as the message, naming the exceeded quota.
		super("maximportfolders");
	}

	public ImportFoldersQuotaException(String message) {
		super(message);
	}

}
