/*
 * Checks the email, mobile, phone and password checks of ValidateUtils, each with accepted and
 * refused input.
 */
package com.ikan.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateUtilsTest {
	@Test
	public void acceptsWellFormedInputAndRefusesTheRest() {
		assertTrue(ValidateUtils.isEmail("li.lei@example.com"));
		assertFalse(ValidateUtils.isEmail("li.lei@example"));
		assertTrue(ValidateUtils.isMobileNumber("13800000001"));
		assertFalse(ValidateUtils.isMobile("2380000000"));
		assertTrue(ValidateUtils.isPhoneNumber("010-62345678"));
		assertFalse(ValidateUtils.isPhone("12ab"));
		assertTrue(ValidateUtils.isValidPassword("secret1", 6));
		// Five characters fall under the minimum of 6.
		assertFalse(ValidateUtils.isValidPassword("abc12", 6));
		// The space makes this refused although it has enough characters.
		assertFalse(ValidateUtils.isValidPassword("sec ret1", 6));
	}
}
