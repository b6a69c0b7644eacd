package com.base.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/** Charset names and the repair of request values that were decoded as ISO-8859-1. */
public class CharsetUtils {

	public static final String utf = new String(new byte[] {85, 84, 70, 45, 56});

	public static final String iso = new String(new byte[] {73, 83, 79, 45, 56, 56, 53, 57, 45, 49});

	private static final byte[] GBK = {71, 66, 75};

	/** iso when the text holds only single-byte characters, some of them past ASCII; else utf. */
	public static String getEncoding(String str) {
		boolean high = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c > 0xff) {
				return utf;
			}
			high |= c > 0x7f;
		}
		return high ? iso : utf;
	}

	/** Decodes the ISO-8859-1 bytes of the text as UTF-8, or as GBK where they are no UTF-8. */
	public static String getString(String str) throws Exception {
		byte[] bytes = str.getBytes(iso);
		try {
			return Charset.forName(utf).newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, new String(GBK));
		}
	}
}
