/*
 * Calls ApiAgent's private static getAdvancedHeaders by reflection and checks the headers it
 * builds the way the receiving side would: the HMAC header holds a timestamp and a Base64
 * signature separated by a comma, and the signature recomputes from that timestamp and the
 * Content-Md5 value only with the same user key.
 */
package com.syvozo.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvozo.common.DigestUtils;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiAgentSigningTest {

	/**
	 * Returns the value of the first header with exactly this name, or null when none has it.
	 */
	private static String header(Header[] headers, String name) {
		for (Header h : headers) {
			if (h.getName().equals(name))
				return h.getValue();
		}
		return null;
	}

	/** What the server does: recompute the HMAC over "ts" and the Content-Md5 value with a key. */
	private static boolean verifies(Header[] headers, String key) {
		// A limit of 2 splits at the first comma only, giving the timestamp and the signature.
		String[] tsSig = header(headers, "HMAC").split(",", 2);
		byte[] expected = DigestUtils.calculateHMAC(key, tsSig[0].getBytes(), header(headers, "Content-Md5").getBytes());
		return Base64.encodeToString(expected, Base64.NO_WRAP).equals(tsSig[1]);
	}

	@Test
	public void signedHeadersVerifyWithTheUserKeyOnly() throws Exception {
		// Looked up by its (String, String) parameters and opened with setAccessible because it is
		// private; invoking it with a null receiver works because it is static.
		Method getAdvancedHeaders = ApiAgent.class.getDeclaredMethod("getAdvancedHeaders", String.class, String.class);
		getAdvancedHeaders.setAccessible(true);
		String body = "{\"user_id\":7,\"nick_name\":\"reader\"}";

		Header[] headers = (Header[]) getAdvancedHeaders.invoke(null, "user-key-7", body);

		// Pins the Content-Md5 computed for an empty body to a fixed Base64 value.
		assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", header((Header[]) getAdvancedHeaders.invoke(null, "k", ""), "Content-Md5"));
		assertTrue(verifies(headers, "user-key-7"));
		// A different key must fail, so the signature depends on the key and not only on the body.
		assertFalse(verifies(headers, "user-key-8"));
		// without a user key the HMAC header is sent empty
		assertEquals("", header((Header[]) getAdvancedHeaders.invoke(null, null, body), "HMAC"));
	}
}
