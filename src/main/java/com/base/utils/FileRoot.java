package com.base.utils;

/** Folder names under the fileRoot setting. */
public class FileRoot {

	public static final String jars = new String(new byte[] {106, 97, 114, 115});
}
