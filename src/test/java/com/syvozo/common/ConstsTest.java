/*
 * Checks that a Califa code counts as a Califa library type, that the Wyoming code does not, and
 * that null gives false rather than an error.
 */
package com.syvozo.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstsTest {

	@Test
	public void califaCodesAreLibraryCodesAndAnUnsetTypeIsNone() {
		assertTrue(Consts.isCalifaLibraryAuthenticationType(Consts.AUTHENTICATION_TYPE_CALIFA_SAUSALITO));
		assertFalse(Consts.isCalifaLibraryAuthenticationType(Consts.AUTHENTICATION_TYPE_WYOMING));
		assertFalse(Consts.isCalifaLibraryAuthenticationType(null));
	}
}
