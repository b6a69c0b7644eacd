/*
 * Encodes with the basic Base64 encoder and decodes with the MIME decoder, which skips line
 * breaks.
 */
package com.base.utils;

import java.util.Base64;

public class Base64Utils {

	public static byte[] encode(byte[] bytes) {
		return Base64.getEncoder().encode(bytes);
	}

	public static byte[] decode(byte[] bytes) {
		return Base64.getMimeDecoder().decode(bytes);
	}
}
