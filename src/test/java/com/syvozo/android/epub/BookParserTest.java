/*
 * Builds a small EPUB in a temporary folder and checks what BookParser.parse reads from it with no
 * key. The book has a container pointing to an OPF, an NCX with one nested entry, and three
 * chapters. The test checks the NCX path, the spine hrefs, the table of contents flattened with
 * depths, and the fixed-layout flag.
 */
package com.syvozo.android.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookParserTest {

	/**
	 * BookParser finds the NCX with Document.getElementById, which Android's own DOM answers for
	 * an "id" attribute and the host JDK's DOM does not: use Android's DOM, as on a device.
	 */
	@BeforeClass
	public static void useAndroidDom() {
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Manifest items are listed in a different order from the spine, so the test shows the spine
	 * follows itemref order; the spine's toc attribute names the NCX item.
	 */
	private static final String OPF = "<?xml version=\"1.0\"?>\n"
			+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest>"
			+ "<item id=\"c3\" href=\"Text/ch3.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
			+ "<item id=\"c1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"c2\" href=\"Text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>";

	/**
	 * Chapter 2 is nested inside Part One, its source carries a fragment, and Part One's label is
	 * padded with spaces.
	 */
	private static final String NCX = "<?xml version=\"1.0\"?>\n"
			+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><docTitle><text>Book</text></docTitle><navMap>"
			+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text> Part One </text></navLabel><content src=\"Text/ch1.xhtml\"/>"
			+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter 2</text></navLabel><content src=\"Text/ch2.xhtml#s1\"/></navPoint>"
			+ "</navPoint>"
			+ "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>Chapter 3</text></navLabel><content src=\"Text/ch3.xhtml\"/></navPoint>"
			+ "</navMap></ncx>";

	/**
	 * The container entry points to OEBPS/content.opf, so every href in the OPF and NCX is
	 * relative to OEBPS.
	 */
	private File epub() throws Exception {
		File file = tmp.newFile("book.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		String[][] entries = {
				{ "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
				{ "OEBPS/content.opf", OPF },
				{ "OEBPS/toc.ncx", NCX },
				{ "OEBPS/Text/ch1.xhtml", "<html><body><p>one</p></body></html>" },
				{ "OEBPS/Text/ch2.xhtml", "<html><body><p id=\"s1\">two</p></body></html>" },
				{ "OEBPS/Text/ch3.xhtml", "<html><body><p>three</p></body></html>" } };
		// Each pair is written as its own entry, holding the UTF-8 bytes of its text.
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	@Test
	public void readsSpineAndTableOfContentsInOrder() throws Exception {
		// A null key reads the file as a plain ZIP.
		BookStructure book = BookParser.parse(1L, epub().getAbsolutePath(), null);

		List<String> spine = new ArrayList<String>();
		for (BookStructure.ManifestItem item : book.getSpine())
			spine.add(item.href);
		List<String> toc = new ArrayList<String>();
		for (BookStructure.NavPoint np : book.getTOC())
			toc.add(np.depth + " " + np.label + " " + np.src);

		// The NCX path is given from the archive root, while the spine hrefs stay relative to the
		// OPF.
		assertEquals("OEBPS/toc.ncx", book.getNcxPath());
		assertEquals("[Text/ch1.xhtml, Text/ch2.xhtml, Text/ch3.xhtml]", spine.toString());
		// Chapter 2 sits at depth 1 after its parent, its label is trimmed, and its fragment #s1
		// is kept.
		assertEquals("[0 Part One Text/ch1.xhtml, 1 Chapter 2 Text/ch2.xhtml#s1, 0 Chapter 3 Text/ch3.xhtml]", toc.toString());
		assertFalse(book.getIsFixedLayout());
	}
}
