/*
 * Holds the counters and per-document records gathered while an import folder is crawled. It has
 * three long counters for imported, updated and failed documents, plus two lists: one of history
 * entries for imports and one of import-folder history entries for errors.
 */
package com.belrorel.importfolder;

import com.belrorel.core.document.DocumentHistory;

import java.util.ArrayList;
import java.util.List;

public class CrawlStats {
	private long imported = 0;

	private long updated = 0;

	private long errors = 0;

	/**
	 * Both lists start empty and the getters return the live list, so callers can add entries
	 * directly, while the setters replace the reference.
	 */
	private List<DocumentHistory> importFolderImports = new ArrayList<>();

	private List<ImportFolderHistory> importFolderErrors = new ArrayList<>();

	public CrawlStats() {
	}

	/**
	 * Only the counters are set here; both lists stay empty.
	 */
	public CrawlStats(long imported, long updated, long errors) {
		this.imported = imported;
		this.updated = updated;
		this.errors = errors;
	}

	public long getImported() {
		return imported;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/**
	 * Errors are left out, so imported 3 and updated 2 with 4 errors gives 5.
	 */
	public long getTotalCreated() {
		return imported + updated;
	}

	public long getErrors() {
		return errors;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public List<DocumentHistory> getImportFolderImports() {
		return importFolderImports;
	}

	public void setImportFolderImports(List<DocumentHistory> importFolderImports) {
		this.importFolderImports = importFolderImports;
	}

	public List<ImportFolderHistory> getImportFolderErrors() {
		return importFolderErrors;
	}

	public void setImportFolderErrors(List<ImportFolderHistory> importFolderErrors) {
		this.importFolderErrors = importFolderErrors;
	}
}
