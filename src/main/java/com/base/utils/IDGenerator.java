package com.base.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Unique numbers and GUIDs. */
public class IDGenerator {

	private static final AtomicInteger seq = new AtomicInteger();

	/** The prefix, the current time to the millisecond and a three-digit sequence. */
	public static String newNo(String prefix) {
		return prefix + DateUtils.nowStrYYYYMMddHHmmssSSS() + String.format("%03d", seq.incrementAndGet() % 1000);
	}

	public static String newGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
