/*
 * Loads web resources and files as strings or bytes and caches them by path in concurrent maps.
 * Caching is skipped when the versionMode setting is "debug", so in that mode every call reads the
 * resource again. getModified gives a resource's last-modified time rounded down to whole seconds.
 */
package com.base.web;

import com.base.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class ResourceUtils {
	private static final byte[] TEST_FILE_PATH = { 'D', ':', '/', 'f', 'i',
			'l', 'e', 'r', 'o', 'o', 't', '/', 't', 'e', 's', 't', '.', 'j',
			'p', 'g' };

	/**
	 * Shared by both getBytes overloads and keyed only by path, so the same string used as a
	 * servlet path and as a file path hits the same entry.
	 */
	public static ConcurrentHashMap<String, byte[]> resByteMap = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<String, String> resStringMap = new ConcurrentHashMap<>();

	private static final byte[] MODE_DEBUG = { 'd', 'e', 'b', 'u', 'g' };

	private static final byte[] KEY_VERSION_MODE = { 'v', 'e', 'r', 's', 'i',
			'o', 'n', 'M', 'o', 'd', 'e' };

	public static String getString(ServletContext servletContext, String path)
			throws Exception {
		String mode = AppConfig.getStringPro(new String(KEY_VERSION_MODE));
		String r = resStringMap.get(path);
		if (r == null) {
			InputStream is = servletContext.getResourceAsStream(path);
			try {
				r = StreamUtils.InputStreamToString(is);
				// The mode is read on every call, so switching to debug stops new entries but
				// keeps those already cached.
				if (!new String(MODE_DEBUG).equals(mode)) {
					resStringMap.put(path, r);
				}
			} finally {
				is.close();
			}
		}
		return r;
	}

	public static byte[] getBytes(ServletContext servletContext, String path)
			throws Exception {
		String mode = AppConfig.getStringPro(new String(KEY_VERSION_MODE));
		byte[] r = resByteMap.get(path);
		if (r == null) {
			InputStream is = servletContext.getResourceAsStream(path);
			try {
				r = StreamUtils.InputStreamToByte(is);
				if (!new String(MODE_DEBUG).equals(mode)) {
					resByteMap.put(path, r);
				}
			} finally {
				is.close();
			}
		}
		return r;
	}

	public static byte[] getBytes(String path) throws Exception {
		String mode = AppConfig.getStringPro(new String(KEY_VERSION_MODE));
		byte[] r = resByteMap.get(path);
		if (r == null) {
			FileInputStream is = new FileInputStream(path);
			try {
				r = StreamUtils.InputStreamToByte(is);
				if (!new String(MODE_DEBUG).equals(mode)) {
					resByteMap.put(path, r);
				}
			} finally {
				is.close();
			}
		}
		return r;
	}

	public static long getModified(ServletContext servletContext, String path) {
		long modified = 0L;
		try {
			String p = servletContext.getRealPath(path);
			modified = new File(p).lastModified();
			// truncate to whole seconds
			modified = modified / 1000L * 1000L;
		} catch (Exception e) {
		}
		return modified;
	}

	public static void main(String[] args) throws IOException {
		File f = new File(new String(TEST_FILE_PATH));
		System.out.println(f.lastModified());
	}
}
