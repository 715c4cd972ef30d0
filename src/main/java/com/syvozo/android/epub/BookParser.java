/*
 * Reads a book archive opened through TbxZipInputStream with a path and a key, and fills a
 * BookStructure with its OPF path, base URL, NCX path, spine, layout type and table of contents.
 * parse owns the stream and closes it. extractStructure runs the steps in a fixed order because
 * later steps read values stored by earlier ones, and each read first selects an archive entry
 * with setCurrentFileName. Checked I/O and XML errors are rethrown as EbookException.
 */
package com.syvozo.android.epub;

import com.syvozo.android.jni.TbxZipInputStream;
import com.syvozo.android.utils.Logger;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Opens a new Epub archive and treat is as a Bulk File.
 * Then the index and other components can be accessed
 * via a ZipInputStream.
 * 
 */
public class BookParser {
	
	private static final String TAG = "->BookParser";

	
	public static BookStructure parse(Long contentId, String tbxPath, byte[] tbxKey) {
		BookStructure bookStructure = new BookStructure(contentId);
		TbxZipInputStream tbxStream = null;
		try {
			tbxStream = new TbxZipInputStream(tbxPath, tbxKey);
			extractStructure(tbxStream, bookStructure);
		} finally {
			// Close errors are only logged; errors from opening or extraction still reach the
			// caller.
			if (tbxStream != null)
				try {
					tbxStream.close();
				} catch (IOException e) {
					Logger.e(TAG, "Failed tp close stream", e);
				}
		}
		return bookStructure;
	}

	
	private static void extractStructure(TbxZipInputStream tbxStream, BookStructure bookStructure) {

		try {
			
			// ------ extract path to OPF ---------
			String opfPath = findOpfPath(tbxStream);
			bookStructure.setOpfPath(opfPath);
			Logger.d(TAG, "opfPath: "+opfPath);
	
			// ------ extract "base URL" - this is the directory in which the OPF is found ---------
			String baseUrl = opfPath.substring(0, opfPath.lastIndexOf("/")+1);
			bookStructure.setBaseUrl(baseUrl);
			Logger.d(TAG, "baseUrl: "+baseUrl);
			
			// ------ extract NCX (table of contents) path from OPF ---------
			String ncxPath = findNcxPath(tbxStream, opfPath, baseUrl);
			bookStructure.setNcxPath(ncxPath);
			Logger.d(TAG, "ncxPath: "+ncxPath);
			
			//---- extract book spine ---------
			parseOPF(tbxStream, bookStructure);
			
			//----- extract book layout type-----------------------------	
			boolean isFixedLayout = checkIsFixedLayout(tbxStream, bookStructure);
			bookStructure.setIsFixedLayout(isFixedLayout);
			
			// A book whose spine has no toc reference still loads, just without a table of
			// contents.
			if (ncxPath != null) parseTOC(tbxStream, bookStructure);
			
		} catch (IOException e) {
			// Only these checked exceptions are converted; runtime ones, including the
			// EbookException from findOpfPath, pass through unchanged.
			Logger.e(TAG, "Failed tp parse TOC/OPF stream", e);
			throw new EbookException(e.getMessage());
		} catch (XmlPullParserException e) {
			Logger.e(TAG, "Failed tp parse TOC/OPF stream", e);
			throw new EbookException(e.getMessage());
		} catch (ParserConfigurationException e) {
			Logger.e(TAG, "Failed tp parse TOC/OPF stream", e);
			throw new EbookException(e.getMessage());
		} catch (SAXException e) {
			Logger.e(TAG, "Failed tp parse TOC/OPF stream", e);
			throw new EbookException(e.getMessage());
		}
	}


	private static String findOpfPath(TbxZipInputStream tbxStream) throws XmlPullParserException, IOException {
		String opfPath;

		tbxStream.setCurrentFileName("META-INF/container.xml");
		
		XmlPullParserFactory containerFactory = XmlPullParserFactory.newInstance();
		containerFactory.setNamespaceAware(true);
		XmlPullParser xpp = containerFactory.newPullParser();
		xpp.setInput(tbxStream, null);
		
		opfPath = null;
		// Only the first rootfile start tag counts; the loop breaks as soon as it is found.
		for( int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next() ) {

			if ( eventType == XmlPullParser.START_TAG ) {
				String tagName = xpp.getName();
				if ("rootfile".equalsIgnoreCase(tagName)) {
					opfPath = xpp.getAttributeValue(null, "full-path");
					break;
				}
			}
		}
		// Without a full-path there is no OPF to open, so parsing stops here.
		if (opfPath == null || opfPath.isEmpty()) {
			throw new EbookException("Illegal "+tbxStream.getCurrentFileName()+" in "+tbxStream.getTbxFilename());
		}
		
		return opfPath;
	}
	
	private static String findNcxPath(TbxZipInputStream tbxStream, String opfPath,
			String baseUrl) throws ParserConfigurationException, SAXException, IOException {
		tbxStream.setCurrentFileName(opfPath);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// book content is untrusted: keep external entities out where the parser allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			Logger.w(TAG, "XML parser does not support disabling external entities");
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(tbxStream);
		Element root = doc.getDocumentElement();
		// Only direct children of the root element are scanned, and the search ends at the first
		// spine element even if it has no toc attribute.
		NodeList nl = root.getChildNodes();
		String ncxId = null;
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node elem = nl.item(i);
				if (elem.getNodeName().equalsIgnoreCase("spine")) {
					Node namedItem = elem.getAttributes().getNamedItem("toc");
					if (namedItem != null) {				
						ncxId = namedItem.getTextContent();
					}
					break;
				}
			}
		}
		
		String ncxPath;
		if (ncxId == null || ncxId.isEmpty()) {
			Logger.e(TAG, "No TOC found in book spine. Skipping TOC.");
			ncxPath = null;
		} else {
			// The toc value is matched against element ids and the found href is joined to the OPF
			// directory, e.g. toc.ncx under OEBPS/ gives OEBPS/toc.ncx.
			Element elmtNcx = doc.getElementById(ncxId);
			ncxPath = baseUrl + elmtNcx.getAttribute("href");			
		}
		
		return ncxPath;
	}
	
	
	private static void parseOPF(TbxZipInputStream tbxStream, BookStructure bookStructure) throws ParserConfigurationException, SAXException, IOException {
		
		// simplified method for accessing zip inputstream entry
		tbxStream.setCurrentFileName(bookStructure.getOpfPath());
		
		OpfParser bookContentsParser = new OpfParser(bookStructure);
		bookContentsParser.parse(tbxStream);
	}
	
	/**
	 * Public, but it needs a stream and a structure whose base URL and spine are already set.
	 */
	public static boolean checkIsFixedLayout(
			TbxZipInputStream tbxStream,
			BookStructure bookStructure) {
		
		// check if first chapter has a meta tag containing 'viewport' identifier
		// indicating fixed layout ebook
		String pathToFirstChapter = bookStructure.getBaseUrl() + 
				bookStructure.getSpine().get(0).href;
		
		boolean isFixed;
		try {
			byte[] chapterOneByteArray = tbxStream.readEntireFile(pathToFirstChapter);
			// The chapter bytes are decoded with the platform charset and searched for the word
			// viewport in double quotes, e.g. name="viewport" matches but name='viewport' does
			// not.
			isFixed = new String(chapterOneByteArray).contains("\"viewport\"");
		} catch (Exception e) {
			// A failed read is treated as a reflowable layout, not as an error.
			Logger.e(TAG, "in checkIsFixedLayout(): Failed to read chapter one");
			e.printStackTrace();
			isFixed = false;
		}
		return isFixed;
	}
	

	private static void parseTOC(TbxZipInputStream tbxStream, BookStructure bookStructure) throws ParserConfigurationException, SAXException, IOException {
		
		// simplified method for accessing zip inputstream entry
		tbxStream.setCurrentFileName(bookStructure.getNcxPath());
		
		NcxParser bookTocParser = new NcxParser(bookStructure);
		bookTocParser.parse(tbxStream);
	}
	
}
