package com.syvozo.android.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an OPF package document into a {@link BookStructure}: every manifest item, then the spine
 * in document order. Elements are matched by local name, so a prefix such as "opf:" is fine.
 */
public class OpfParser {

	private final BookStructure structure;

	public OpfParser(BookStructure structure) {
		this.structure = structure;
	}

	/**
	 * Does not close the stream. Malformed XML is reported as a SAXException.
	 */
	public void parse(InputStream in) throws SAXException, IOException {
		// spine idrefs are added after the whole manifest, which addSpineItem needs
		List<String> spineIdrefs = new ArrayList<String>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);

			String section = null;
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if ("manifest".equals(tagName) || "spine".equals(tagName)) {
						section = tagName;
					} else if ("item".equals(tagName) && "manifest".equals(section)) {
						structure.addManifestItem(xpp.getAttributeValue(null, "id"),
								xpp.getAttributeValue(null, "href"), xpp.getAttributeValue(null, "media-type"));
					} else if ("itemref".equals(tagName) && "spine".equals(section)) {
						spineIdrefs.add(xpp.getAttributeValue(null, "idref"));
					}
				} else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(section)) {
					section = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new SAXException(e);
		}

		for (String idref : spineIdrefs) {
			structure.addSpineItem(idref);
		}
	}
}
