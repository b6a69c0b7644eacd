package com.base.utils;

/** Per-thread timing printed to the console. */
public class DebugUtils {

	private static final ThreadLocal<long[]> start = new ThreadLocal<long[]>();

	public static void thread_init() {
		long now = System.currentTimeMillis();
		start.set(new long[] {now, now});
	}

	/** Prints the text with the time since thread_init. */
	public static void thread_elapse(String text) {
		long[] times = times();
		System.out.println(text + " " + (System.currentTimeMillis() - times[0]) + "ms");
	}

	/** Prints the text with the time since the last thread_elapse2, or since thread_init. */
	public static void thread_elapse2(String text) {
		long[] times = times();
		long now = System.currentTimeMillis();
		System.out.println(text + " " + (now - times[1]) + "ms");
		times[1] = now;
	}

	private static long[] times() {
		if (start.get() == null) {
			thread_init();
		}
		return start.get();
	}
}
