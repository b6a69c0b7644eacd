/*
 * A class loader whose parent is the loader of AppLoader. Built with no folder, it only defines
 * classes from raw class bytes. Built with a folder, it also searches each file there whose name
 * ends with the JAR_EXT suffix.
 */
package com.base.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/** Defines classes from bytes, or loads them from the jars of one folder. */
public class AppLoader extends URLClassLoader {

	private static final byte[] JAR_EXT = {46, 106, 97, 114};

	public AppLoader() {
		super(new URL[0], AppLoader.class.getClassLoader());
	}

	public AppLoader(String dir) {
		super(jars(dir), AppLoader.class.getClassLoader());
	}

	private static URL[] jars(String dir) {
		File[] files = new File(dir).listFiles();
		// A folder that is missing or cannot be listed yields no URLs instead of failing.
		if (files == null) {
			return new URL[0];
		}
		java.util.List<URL> urls = new java.util.ArrayList<URL>();
		for (File file : files) {
			if (file.getName().endsWith(new String(JAR_EXT))) {
				try {
					urls.add(file.toURI().toURL());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return urls.toArray(new URL[0]);
	}

	public Object loadObject(byte[] bytes) throws Exception {
		// A null name lets the class take the name stored in its bytes, and newInstance needs an
		// accessible no-argument constructor.
		Class<?> clazz = defineClass(null, bytes, 0, bytes.length);
		return clazz.newInstance();
	}
}
