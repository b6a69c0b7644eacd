/*
 * A static map of strings with get, set and remove and no expiry, so entries stay until they are
 * removed.
 */
package com.base.utils;

import java.util.concurrent.ConcurrentHashMap;

/** An in-process string cache shared by all threads. */
public class CacheUtils {

	/**
	 * ConcurrentHashMap rejects null keys and values, so calling set with a null throws.
	 */
	private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();

	public static String get(String key) {
		return cache.get(key);
	}

	public static void set(String key, String value) {
		cache.put(key, value);
	}

	public static void remove(String key) {
		cache.remove(key);
	}
}
