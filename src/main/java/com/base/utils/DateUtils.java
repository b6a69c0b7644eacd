package com.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	private static final byte[] DATE_TIME_PATTERN = {121, 121, 121, 121, 45, 77, 77, 45, 100, 100, 32, 72, 72, 58, 109, 109, 58, 115, 115};
	private static final byte[] COMPACT_PATTERN = {121, 121, 121, 121, 77, 77, 100, 100, 72, 72, 109, 109, 115, 115, 83, 83, 83};

	public static long nowTime() {
		return System.currentTimeMillis();
	}

	public static Date now() {
		return new Date();
	}

	public static String getStr(Date date) {
		return new SimpleDateFormat(new String(DATE_TIME_PATTERN)).format(date);
	}

	public static String nowStrYYYYMMddHHmmssSSS() {
		return new SimpleDateFormat(new String(COMPACT_PATTERN)).format(now());
	}
}
