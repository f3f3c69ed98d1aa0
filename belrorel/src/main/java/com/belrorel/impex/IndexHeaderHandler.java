package com.belrorel.impex;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that reads only the header of an archive index, the attributes of the
 * &lt;impex&gt; element: the documents count, the size, the versions and the archive's
 * identifier, name, description, creator and closer. The documents are skipped, so reading the
 * header of a large index keeps nothing of its documents in memory.<br>
 * Typical use: <code>new Index(bytes, new IndexHeaderHandler()).getCount()</code>.
 */
public class IndexHeaderHandler extends IndexHandler {

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// The same match as IndexHandler's, but only the header element is read.
		if (localname.equalsIgnoreCase("impex"))
			super.startElement(uri, localname, tagName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// No document is built, so there is nothing to complete.
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The text of the elements is not needed.
	}
}
