package com.syvozo.android.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the navMap of an NCX document into the table of contents of a {@link BookStructure}:
 * one nav point per navPoint, in document order, with depth 0 for the top level and one more per
 * nesting level. Sources are made relative to the OPF folder, like the manifest hrefs.
 */
public class NcxParser {

	private final BookStructure structure;

	// the navPoint being read; it is added when its first child navPoint starts, or when it ends
	private int depth = -1;
	private String label = null;
	private String src = null;
	private boolean added = true;

	public NcxParser(BookStructure structure) {
		this.structure = structure;
	}

	/**
	 * Does not close the stream. Malformed XML is reported as a SAXException.
	 */
	public void parse(InputStream in) throws SAXException, IOException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);

			boolean inNavMap = false;
			boolean inNavLabel = false;
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				String tagName = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if ("navMap".equals(tagName)) {
						inNavMap = true;
					} else if (!inNavMap) {
						continue;
					} else if ("navPoint".equals(tagName)) {
						addPending();
						depth++;
						label = null;
						src = null;
						added = false;
					} else if ("navLabel".equals(tagName)) {
						inNavLabel = true;
					} else if ("text".equals(tagName) && inNavLabel && label == null) {
						label = xpp.nextText().trim();
					} else if ("content".equals(tagName) && src == null) {
						src = xpp.getAttributeValue(null, "src");
					}
				} else if (eventType == XmlPullParser.END_TAG && inNavMap) {
					if ("navMap".equals(tagName)) {
						inNavMap = false;
					} else if ("navLabel".equals(tagName)) {
						inNavLabel = false;
					} else if ("navPoint".equals(tagName)) {
						addPending();
						depth--;
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new SAXException(e);
		}
	}

	private void addPending() {
		if (!added && src != null) {
			structure.addNavPoint(depth, label == null ? "" : label, relativeToOpf(src));
		}
		added = true;
	}

	/**
	 * NCX sources are relative to the NCX file; an NCX in a sub folder of the OPF folder gets its
	 * folder put in front and "." and ".." resolved.
	 */
	private String relativeToOpf(String src) {
		String ncxPath = structure.getNcxPath();
		String baseUrl = structure.getBaseUrl();
		if (ncxPath == null || baseUrl == null || !ncxPath.startsWith(baseUrl)) {
			return src;
		}
		String ncxFolder = ncxPath.substring(baseUrl.length(), ncxPath.lastIndexOf('/') + 1);
		if (ncxFolder.isEmpty()) {
			return src;
		}
		LinkedList<String> segments = new LinkedList<String>();
		for (String segment : (ncxFolder + src).split("/")) {
			if (segment.equals("..") && !segments.isEmpty() && !segments.getLast().equals("..")) {
				segments.removeLast();
			} else if (!segment.equals(".") && !segment.isEmpty()) {
				segments.add(segment);
			}
		}
		StringBuilder path = new StringBuilder();
		for (String segment : segments) {
			path.append(path.length() == 0 ? "" : "/").append(segment);
		}
		return path.toString();
	}
}
