/*
 * Thin helpers over the system clock. The string forms come from StrUtils.dateToString, and the
 * compact form uses the pattern held in COMPACT_PATTERN.
 */
package com.base.utils;

import java.util.Date;

public class DateUtils {

	private static final byte[] COMPACT_PATTERN = {121, 121, 121, 121, 77, 77, 100, 100, 72, 72, 109, 109, 115, 115, 83, 83, 83};

	public static long nowTime() {
		return System.currentTimeMillis();
	}

	public static Date now() {
		return new Date();
	}

	public static String getStr(Date date) {
		return StrUtils.dateToString(date);
	}

	public static String nowStrYYYYMMddHHmmssSSS() {
		return StrUtils.dateToString(now(), new String(COMPACT_PATTERN));
	}
}
