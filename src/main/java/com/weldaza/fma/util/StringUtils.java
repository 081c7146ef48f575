/*
 * Null-tolerant string check; a string of only spaces counts as not empty.
 */
package com.weldaza.fma.util;

public class StringUtils {

	/**
	 * True for null or the empty string.
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.isEmpty();
	}
}
