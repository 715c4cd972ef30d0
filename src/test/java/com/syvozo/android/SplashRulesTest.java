/*
 * Checks three start-up rules, reaching private code of SplashActivity through reflection and
 * ClientSettings through its public API. The email validator and the book-id extractor are opened
 * with setAccessible and called directly. ClientSettings is built three ways: from JSON bytes,
 * from its built-in defaults, and from what saveToPreferences stored. Robolectric gives each test
 * a fresh application, so the built-in defaults show until this test stores its own.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvozo.api.ClientSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the account jobs rest on: email check, deep-link book id, client settings. */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

	@Test
	public void emailValidatorWantsANameAndADottedDomain() throws Exception {
		// EmailValidator is a nested class whose no-argument constructor must be opened up before
		// newInstance can call it.
		Constructor<?> make = Class.forName("com.syvozo.android.SplashActivity$EmailValidator").getDeclaredConstructor();
		make.setAccessible(true);
		Object validator = make.newInstance();
		Method validate = validator.getClass().getDeclaredMethod("validate", String.class);
		validate.setAccessible(true);

		// Both accepted addresses have a dot in their domain; the two rejected ones below do not.
		assertTrue((Boolean) validate.invoke(validator, "reader@example.com"));
		assertTrue((Boolean) validate.invoke(validator, "jane.doe@mail.example.org"));
		assertFalse((Boolean) validate.invoke(validator, "user@localhost"));
		assertFalse((Boolean) validate.invoke(validator, "reader@example"));
	}

	@Test
	public void bookIdComesFromTheQueryOrTheBookPath() throws Exception {
		// extractBookIdFromUrl is an instance method, so a bare SplashActivity is created only to
		// call it on.
		Method extract = SplashActivity.class.getDeclaredMethod("extractBookIdFromUrl", String.class);
		extract.setAccessible(true);
		SplashActivity splash = new SplashActivity();

		assertEquals("123", extract.invoke(splash, "https://www.example.com/app?book_id=123&ref=x"));
		assertEquals("77", extract.invoke(splash, "https://www.example.com/app?book_id=77"));
		// With no book_id parameter, the id is the digits ending the book path segment:
		// "some-title-456" gives 456, and the query after it is left out.
		assertEquals("456", extract.invoke(splash, "https://www.example.com/book/some-title-456?ref=a"));
		// A URL with neither form gives an empty string, not null.
		assertEquals("", extract.invoke(splash, "https://www.example.com/home"));
	}

	@Test
	public void settingsJsonNeedsEveryFieldButTheLoginDisplay() {
		// The %s marks where the balance_block_level field goes, so one template yields both the
		// complete and the incomplete JSON.
		String json = "{\"static_content_url\":\"http://s.example\",\"facebook_share_url\":\"http://f.example/#\","
				+ "\"charge_start_time_in_millisec\":5000,\"balance_notice_level\":2,\"balance_warn_level\":1,%s"
				+ "\"libraries\":[{\"name\":\"North\",\"code\":\"7\"},{\"name\":\"South\",\"code\":\"8\",\"loginDisplay\":\"EMAILPASSWORD\"}]}";

		ClientSettings settings = ClientSettings.fromJson(String.format(json, "\"balance_block_level\":0.5,").getBytes());
		assertEquals(5000, settings.charge_start_time_in_millisec);
		assertEquals(0.5f, settings.balance_block_level, 0f);
		// Library codes arrive as strings and getLibCode returns them as numbers: "8" gives 8.
		assertEquals(8, settings.getLibCode(1));
		// The first library has no loginDisplay, so it reads as LD_CARDNUMBERPIN; the second keeps
		// its own value.
		assertEquals(ClientSettings.LD_CARDNUMBERPIN, settings.getlibLoginDisplay(0));
		assertEquals("EMAILPASSWORD", settings.getlibLoginDisplay(1));

		// Leaving out balance_block_level, like passing bytes that are not JSON, yields null
		// rather than a partial object.
		assertNull(ClientSettings.fromJson(String.format(json, "").getBytes()));
		assertNull(ClientSettings.fromJson("not json".getBytes()));
	}

	@Test
	public void defaultSettingsPreferWhatWasStored() {
		ClientSettings builtIn = ClientSettings.defaultSettings();
		assertEquals(6000, builtIn.charge_start_time_in_millisec);
		assertEquals(3, builtIn.getLibCode(0));
		assertEquals("Sample Branch", builtIn.getLibName(0));

		// Names, codes and login displays are parallel arrays, one entry per library.
		new ClientSettings(9000, 2f, 1f, 0.5f, "http://s.example", "http://f.example/#", new String[] {"North", "South"},
				new String[] {"7", "8"}, new String[] {"CARDNUMBERPIN", "EMAILPASSWORD"}).saveToPreferences();
		ClientSettings stored = ClientSettings.defaultSettings();
		assertEquals(9000, stored.charge_start_time_in_millisec);
		// libCodeToIndex("8") finds index 1, whose name is South.
		assertEquals("South", stored.getLibName(stored.libCodeToIndex("8")));
		assertEquals("EMAILPASSWORD", stored.getlibLoginDisplay(1));
	}
}
