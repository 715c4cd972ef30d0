/*
 * Checks the reading of plain and AES/CTR-encrypted EPUB archives through BookParser and through
 * TbxZipInputStream with its TbxPool. One set of entries, kept in insertion order, is written out
 * as a ZIP and, when a key is given, encrypted whole. The tests read every entry back through the
 * pool, read two streams in turns, and check that the old stream API returns the shared semaphore
 * permit exactly once. They also check that a wrong key, a missing key or a missing entry fails
 * without spoiling the pool.
 */
package com.syvozo.android.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvozo.android.epub.BookParser;
import com.syvozo.android.epub.BookStructure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TbxZipInputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fixed 32-byte key, so AES runs with a 256-bit key.
	 */
	private static final byte[] KEY = new byte[32];
	static {
		for (int i = 0; i < 32; i++)
			KEY[i] = (byte) (i * 7 + 1);
	}

	/**
	 * Insertion order is kept so mimetype is written as the archive's first entry.
	 */
	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	public TbxZipInputStreamTest() {
		StringBuilder chapter = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=600\"/></head><body>");
		// long and hard to compress, so it spans several 16 KB native buffers
		for (int i = 0; i < 6000; i++)
			chapter.append("<p>").append(Integer.toHexString(i * 0x9E3779B1)).append("</p>");
		put("mimetype", "application/epub+zip");
		put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		put("OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
				+ "<item id=\"c1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"Text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		// The viewport meta in this chapter is present in the book that the fixed-layout check
		// below expects.
		put("OEBPS/Text/ch1.xhtml", chapter.append("</body></html>").toString());
		put("OEBPS/Text/ch2.xhtml", "<html><body><p>Two</p></body></html>");
		// A zero-length entry, to check that reading an empty file gives an empty array.
		put("OEBPS/Images/empty.png", "");
	}

	private void put(String name, String text) {
		entries.put(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the book as the server stand-in does: a ZIP, with a key encrypted whole in AES/CTR. */
	private String writeBook(byte[] key) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream refuses it.
				if (e.getKey().equals("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(e.getValue());
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(e.getValue().length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		byte[] data = bytes.toByteArray();
		if (key != null) {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			// CTR needs no padding, so the encrypted file is exactly as long as the ZIP.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			data = cipher.doFinal(data);
		}
		// The file name depends on whether a key is given.
		File file = tmp.newFile(key == null ? "book.epub" : "book.tbx");
		Files.write(file.toPath(), data);
		return file.getAbsolutePath();
	}

	@Test
	public void opensPlainAndEncryptedBooks() throws Exception {
		// The same checks run once on the plain archive and once on the encrypted one.
		for (byte[] key : new byte[][] { null, KEY }) {
			String path = writeBook(key);

			BookStructure book = BookParser.parse(1L, path, key);
			assertEquals("OEBPS/content.opf", book.getOpfPath());
			assertEquals(2, book.getSpine().size());
			assertTrue(book.getIsFixedLayout());

			// every entry back whole in one read, the way TbxPool.getMedia reads images
			TbxZipInputStream.TbxPool pool = new TbxZipInputStream.TbxPool(path, key);
			for (Map.Entry<String, byte[]> e : entries.entrySet())
				assertArrayEquals(e.getKey(), e.getValue(), pool.getMedia(e.getKey()));

			// two streams open at once, each on its own archive handle, read in small turns
			TbxZipInputStream ch1 = pool.getStream("OEBPS/Text/ch1.xhtml", null);
			TbxZipInputStream ch2 = pool.getStream("OEBPS/Text/ch2.xhtml", null);
			ByteArrayOutputStream out1 = new ByteArrayOutputStream(), out2 = new ByteArrayOutputStream();
			byte[] buf = new byte[1000];
			int n1 = 0, n2 = 0;
			// Loops until both streams return -1; ch2 reads 7 bytes at a time while ch1 reads up
			// to 1000, so the two are interleaved across many reads.
			while (n1 >= 0 || n2 >= 0) {
				if ((n1 = ch1.read(buf)) > 0)
					out1.write(buf, 0, n1);
				if ((n2 = ch2.read(buf, 0, 7)) > 0)
					out2.write(buf, 0, n2);
			}
			assertTrue(ch1.isEOF());
			// A finished stream keeps returning -1.
			assertEquals(-1, ch1.read());
			assertArrayEquals(entries.get("OEBPS/Text/ch1.xhtml"), out1.toByteArray());
			assertArrayEquals(entries.get("OEBPS/Text/ch2.xhtml"), out2.toByteArray());
			// Each stream and the pool's media stream close their own archive handle.
			ch1.closeTbxZip();
			ch2.closeTbxZip();
			pool.streamForMedia.closeTbxZip();
		}
	}

	@Test
	public void oldGetStreamGivesItsPermitBackOnce() throws Exception {
		// mutex is a static semaphore, so the permit count checked here is shared by every pool.
		TbxZipInputStream.TbxPool pool = new TbxZipInputStream.TbxPool(writeBook(KEY), KEY);
		// closed before its end, as after a parse error: the next call must not wait forever
		TbxZipInputStream ch1 = pool.oldGetStream("OEBPS/Text/ch1.xhtml", null);
		// Reads one byte, then closes long before the end.
		ch1.read();
		ch1.close();
		assertEquals(1, TbxZipInputStream.TbxPool.mutex.availablePermits());
		// read past its end, then after closing: still one permit
		TbxZipInputStream ch2 = pool.oldGetStream("OEBPS/Text/ch2.xhtml", null);
		// Reads to the end, reads once more past it, closes, and reads again after closing, yet
		// only one permit comes back.
		while (ch2.read() >= 0)
			;
		ch2.read();
		ch2.close();
		ch2.read();
		assertEquals(1, TbxZipInputStream.TbxPool.mutex.availablePermits());
		ch1.closeTbxZip();
		ch2.closeTbxZip();
		pool.streamForMedia.closeTbxZip();
	}

	@Test
	public void wrongKeyOrMissingEntryThrows() throws Exception {
		String path = writeBook(KEY);
		byte[] wrongKey = Arrays.copyOf(KEY, 32);
		// Flipping one bit of the first byte gives a key that must fail.
		wrongKey[0] ^= 1;
		try {
			BookParser.parse(1L, path, wrongKey);
			fail("opened with a wrong key");
		} catch (RuntimeException expected) {
		}
		try {
			// Opening the encrypted file with no key must throw too.
			new TbxZipInputStream(path, null);
			fail("opened an encrypted book without its key");
		} catch (RuntimeException expected) {
		}

		TbxZipInputStream.TbxPool pool = new TbxZipInputStream.TbxPool(path, KEY);
		// A missing entry gives null from getStream but an exception from getMedia.
		assertNull(pool.getStream("OEBPS/Text/missing.xhtml", null));
		try {
			pool.getMedia("OEBPS/Images/missing.png");
			fail("read a missing entry");
		} catch (RuntimeException expected) {
		}
		// the archive stays usable after a failed open
		assertArrayEquals(entries.get("OEBPS/Text/ch2.xhtml"), pool.getMedia("OEBPS/Text/ch2.xhtml"));
	}
}
