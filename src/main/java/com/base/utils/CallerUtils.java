package com.base.utils;

public class CallerUtils {

	/** The calling thread's stack, one frame a line, without this method. */
	public static String getCallStack() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < stack.length; i++) {
			sb.append(stack[i]).append('\n');
		}
		return sb.toString();
	}
}
