/*
 * Loads the classpath properties file named by CONFIG_FILE as UTF-8 when the class initialises.
 * Every getter reads that one Properties object. If the file is missing the settings stay empty,
 * and a read failure is only printed.
 */
package com.base.web;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/** Settings read once from config.properties on the classpath. */
public class AppConfig {

	private static final byte[] CONFIG_FILE = {99, 111, 110, 102, 105, 103, 46, 112, 114, 111, 112, 101, 114, 116, 105, 101, 115};
	private static final byte[] FILE_ROOT_KEY = {102, 105, 108, 101, 82, 111, 111, 116};
	private static final byte[] RELEASE_KEY = {114, 101, 108, 101, 97, 115, 101};
	private static final byte[] TRUE_VALUE = {116, 114, 117, 101};

	private static final Properties props = new Properties();

	static {
		try {
			InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(new String(CONFIG_FILE));
			if (in != null) {
				props.load(new java.io.InputStreamReader(in, "UTF-8"));
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getStringPro(String key) {
		return props.getProperty(key);
	}

	public static String getStringPro(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public static int getIntPro(String key) {
		// Throws NullPointerException when the key is absent and NumberFormatException when the
		// value is not an integer.
		return Integer.parseInt(props.getProperty(key).trim());
	}

	public static boolean release() {
		// True only when the setting matches TRUE_VALUE, ignoring case; an absent setting gives
		// false.
		return new String(TRUE_VALUE).equalsIgnoreCase(getStringPro(new String(RELEASE_KEY)));
	}

	public static File getFile(String name) {
		// With no file-root setting the parent is null, so the name resolves against the working
		// directory.
		return new File(getStringPro(new String(FILE_ROOT_KEY)), name);
	}
}
