package com.syvozo.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for signed requests, the same on client and server: MD5 of a body, and HMAC-SHA256
 * keyed by the user key. Results are raw bytes; callers encode them.
 */
public class DigestUtils {

	private static final String HMAC_ALGORITHM = "HmacSHA256";

	/**
	 * Returns the 16-byte MD5 digest of data.
	 */
	public static byte[] calculateMd5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the 32-byte HMAC-SHA256, keyed by the UTF-8 bytes of key, of part1 followed by part2
	 * with nothing between them.
	 */
	public static byte[] calculateHMAC(String key, byte[] part1, byte[] part2) {
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
			mac.update(part1);
			mac.update(part2);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
