package com.belrorel.impex.application;

import com.belrorel.core.document.Version;
import com.belrorel.impex.IndexHandler;
import com.belrorel.impex.IndexVersion;

import java.util.List;

/**
 * Index handler that loads each document read from the index into the {@link Database}, where
 * the viewer browses and searches them. The documents are not kept in the archive's entries, so a
 * large index does not stay in memory.
 */
public class DatabaseHandler extends IndexHandler {

	@Override
	protected void endDocumentElement() {
		Database.getInstance().insert(List.<Version> of((IndexVersion) currentDocument));
	}
}
