package com.belrorel.core.store;

import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Version;

/**
 * Stand-in for the document server's reference to a file in the {@link Store}: the file of a
 * document at a file version. Built with {@link #builder()}, like
 * {@code StoreResource.builder().document(version).build()}.
 */
public class StoreResource {

	private final long docId;

	private final String fileVersion;

	private StoreResource(long docId, String fileVersion) {
		this.docId = docId;
		this.fileVersion = fileVersion;
	}

	public static Builder builder() {
		return new Builder();
	}

	public long getDocId() {
		return docId;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	@Override
	public String toString() {
		return "%d/%s".formatted(docId, fileVersion);
	}

	/**
	 * Builder of a {@link StoreResource}
	 */
	public static class Builder {

		private long docId;

		private String fileVersion;

		private Builder() {
		}

		public Builder docId(long docId) {
			this.docId = docId;
			return this;
		}

		public Builder fileVersion(String fileVersion) {
			this.fileVersion = fileVersion;
			return this;
		}

		/**
		 * Takes the document id and the file version of a document or a version (whose document
		 * id is that of its document)
		 */
		public Builder document(AbstractDocument document) {
			this.docId = document instanceof Version version ? version.getDocId() : document.getId();
			this.fileVersion = document.getFileVersion();
			return this;
		}

		/**
		 * @throws IllegalStateException when the document or the file version is missing, or the
		 *         file version is not a plain name
		 */
		public StoreResource build() {
			if (docId == 0)
				throw new IllegalStateException("No document for the store resource");
			if (fileVersion == null || fileVersion.isBlank())
				throw new IllegalStateException("No file version for the store resource of document %d".formatted(docId));
			if (fileVersion.contains("/") || fileVersion.contains("\\") || fileVersion.contains(".."))
				throw new IllegalStateException("Invalid file version %s for the store resource of document %d"
						.formatted(fileVersion, docId));
			return new StoreResource(docId, fileVersion);
		}
	}
}
