/*
 * Extends log4j's PatternLayout so that each formatted event starts with the shared static
 * contextPath and a fixed SEPARATOR, followed by the normal pattern output.
 */
package com.base.log;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 为日志添加固定前缀的扩展
 * */
public class ExPatternLayout extends PatternLayout {
	private static final byte[] SEPARATOR = {45, 45};//固定分隔符
	private static final byte[] EMPTY = new byte[] {};//空字节数组
	public static String contextPath = new String(EMPTY);//应用上下文路径
	@Override
	 public String format(LoggingEvent loggingEvent) {
		String out = super.format(loggingEvent);
		out = contextPath + new String(SEPARATOR) + out;
		return out;
	}
}
