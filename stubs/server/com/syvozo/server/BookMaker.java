/*
 * Part of the server stand-in (see StandInServer): builds a catalog book as an EPUB archive
 * (mimetype, META-INF/container.xml, an OPF with manifest and spine, an NCX and one XHTML file per
 * chapter), encrypts the whole archive with the book's 32-byte key (AES-256 in CTR mode, zero IV),
 * and draws the plain one-colour PNG covers.
 */
package com.syvozo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BookMaker {

	/** Fixed entry times keep an unchanged book byte-identical, so its versioned name stays. */
	private static final long ENTRY_TIME = 1420070400000L;

	private BookMaker() {
	}

	/** chapters holds {title, text} pairs; paragraphs in text are separated by blank lines. */
	static byte[] epub(long bookId, String title, String authors, List<String[]> chapters) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry first = new ZipEntry("mimetype");
			first.setMethod(ZipEntry.STORED);
			first.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			first.setCrc(crc.getValue());
			put(zip, first, mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>\n");
			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			for (int i = 1; i <= chapters.size(); i++) {
				String[] chapter = chapters.get(i - 1);
				manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
				nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
						.append(esc(chapter[0])).append("</text></navLabel><content src=\"chapter").append(i)
						.append(".xhtml\"/></navPoint>");
				StringBuilder body = new StringBuilder();
				for (String paragraph : chapter[1].split("\n\n"))
					body.append("<p>").append(esc(paragraph.trim()).replace("\n", "<br/>")).append("</p>\n");
				put(zip, "OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(chapter[0])
						+ "</title></head><body><h2>" + esc(chapter[0]) + "</h2>\n" + body + "</body></html>\n");
			}
			String uid = "urn:stand-in:book:" + bookId;
			// The internal subset declares the item ids as XML IDs, so DOM getElementById finds the NCX item.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE package [<!ATTLIST item id ID #REQUIRED>]>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + esc(title) + "</dc:title>"
					+ "<dc:creator>" + esc(authors) + "</dc:creator><dc:language>en</dc:language>"
					+ "<dc:identifier id=\"bookid\">" + uid + "</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
					+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
					+ "<meta name=\"dtb:uid\" content=\"" + uid + "\"/></head><docTitle><text>" + esc(title)
					+ "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n");
		}
		return bytes.toByteArray();
	}

	/** The book's 32-byte key, derived from its id and title so it stays the same across runs. */
	static byte[] key(long bookId, String title) {
		return sha256(("stand-in book key " + bookId + " " + title).getBytes(StandardCharsets.UTF_8));
	}

	/** AES-256 CTR over the whole file, IV of 16 zero bytes. */
	static byte[] encrypt(byte[] plain, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(plain);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A cover: one filled rectangle of the book's colour, as an RGB PNG. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw, new Deflater(9))) {
			byte[] row = new byte[1 + width * 3];
			for (int x = 0; x < width; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < height; y++)
				deflate.write(row);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		put(zip, new ZipEntry(name), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void put(ZipOutputStream zip, ZipEntry entry, byte[] data) throws IOException {
		entry.setTime(ENTRY_TIME);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	static String esc(Object o) {
		String s = o == null ? "" : o.toString();
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
