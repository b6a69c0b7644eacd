package com.base.utils;

import java.lang.reflect.Field;

public class ClazzUtils {

	/** The value of a static field, private ones included. */
	public static Object getClassField(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
