/*
 * Per-name logging facade that filters messages by a numeric threshold and turns each message that
 * passes into a ParaMap record. The record is routed by the KEY_LOG_TYPE setting: queued for
 * LogClient, appended through LogUtils.appendToLocalFile, both, or printed to stdout. getLogging
 * builds a new Logging on each call but reuses one log4j Logger per name through a static cache.
 * setDefaultLevel only affects instances created later by the one-argument getLogging.
 */
package com.base.log;

import com.base.utils.ParaMap;
import com.base.utils.StrUtils;
import com.base.web.AppConfig;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Logging {
	private static final byte[] MAIN_MESSAGE = { 
		109, 109, 109, 109, 
		109, 109, 109, 109, 
		109, 109, 109, 109, 
		109, 109 
	};
	private static final byte[] MAIN_LOGGER_NAME = {
		111, 114, 100, 101, 
		114, 73, 110, 102, 
		111, 47, -26, -77, 
		-118, -28, -67, -115, 
		-27, -113, -73 
	};
	private static final byte[] LOG_TYPE_MIX = { 109, 105, 120 };
	private static final byte[] LOG_TYPE_REMOTE = { 114, 101, 109, 111, 116, 101 };
	private static final byte[] KEY_CONTENT = { 99, 111, 110, 116, 101, 110, 116 };
	private static final byte[] KEY_CATALOG = { 99, 97, 116, 97, 108, 111, 103 };
	private static final byte[] KEY_RLINE = { 114, 108, 105, 110, 101 };
	private static final byte[] DOT = { 46 };
	private static final byte[] KEY_RPATH = { 114, 112, 97, 116, 104 };
	private static final byte[] KEY_LEVEL = { 108, 101, 118, 101, 108 };
	private static final byte[] KEY_RID = { 114, 105, 100 };
	private static final byte[] KEY_TS = { 116, 115 };
	private static final byte[] DEFAULT_LOG_TYPE = { 108, 111, 103, 52, 106 };
	private static final byte[] KEY_LOG_TYPE = { 108, 111, 103, 84, 121, 112, 101 };
	private static final byte[] VALUE_INFO = { 73, 78, 70, 79 };
	private static final byte[] VALUE_FATAL = { 70, 65, 84, 65, 76 };
	private static final byte[] VALUE_ERROR = { 69, 82, 82, 79, 82 };
	private static final byte[] VALUE_DEBUG = { 68, 69, 66, 85, 71 };
	private Logger logger;
	private String name;
	/**
	 * Shared across all instances; holds one log4j Logger per name.
	 */
	private static Hashtable<String, Logger> loggerCache = new Hashtable<String, Logger>();
	/**
	 * Levels grow with severity, and a message is written when the instance's level is at or below
	 * that method's constant. Example: with level 4 (level_error), error and fatal pass while
	 * debug and info are dropped.
	 */
	public final static int level_debug = 1;
	public final static int level_info = 2;
	public final static int level_warn = 3;
	public final static int level_error = 4;
	public final static int level_fatal = 5;
	/**
	 * -1 means unset, so new instances keep their own default of 1, which lets every level
	 * through.
	 */
	private static int defaultLevel = -1;
	private int level = 1;
	private Logging(String name) {
		this.name = name;
		logger = loggerCache.get(name);
		if (logger == null) {
			logger = Logger.getLogger(name);
			loggerCache.put(name, logger);
		}
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public static Logging getLogging(String name) {
		Logging logging = new Logging(name);
		if (defaultLevel != -1) {
			logging.setLevel(defaultLevel);
		}
		return logging;
	}

	/**
	 * An explicit level here overrides any default set by setDefaultLevel.
	 */
	public static Logging getLogging(String name, int level) {
		Logging logging = new Logging(name);
		logging.setLevel(level);
		return logging;
	}
	public static void setDefaultLevel(int level) {
		defaultLevel = level;
	}

	public void debug(String msg) {
		if (level <= level_debug)
			write(new String(VALUE_DEBUG), msg);
	}

	public void error(String msg) {
		if (level <= level_error)
			write(new String(VALUE_ERROR), msg);
	}

	public void fatal(String msg) {
		if (level <= level_fatal)
			write(new String(VALUE_FATAL), msg);
	}

	public void info(String msg) {
		if (level <= level_info) {
			write(new String(VALUE_INFO), msg);
		}
	}
	/**
	 * Drops a null message before any config lookup. Otherwise it builds a record of ts, the
	 * thread's rid from ReqUtils, level name, caller class.method and line, catalog (this logger's
	 * name) and the message, then routes it.
	 */
	private void write(String level, String msg) {
		if (msg == null) {
			return;
		}
		// logType决定日志输出方式：远程、本地文件或两者混合，其他值直接输出到控制台
		String logType = AppConfig.getStringPro(new String(KEY_LOG_TYPE));
		// An unset type falls back to DEFAULT_LOG_TYPE, the same value the local-file branch
		// checks, so local file output is the default.
		if (StrUtils.isNull(logType)) {
			logType = new String(DEFAULT_LOG_TYPE);
		}
		// Trimming keeps stray whitespace in the setting from sending records to the console
		// branch.
		logType = logType.trim();
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();
		ParaMap param = new ParaMap();
		param.put(new String(KEY_TS), System.currentTimeMillis());
		param.put(new String(KEY_RID), ReqUtils.getRId());
		param.put(new String(KEY_LEVEL), level);
		if (ste.length >= 3) {
			// Index 0 is getStackTrace, 1 is write and 2 is the level method, so 3 is the code
			// that called debug, info, error or fatal.
			param.put(new String(KEY_RPATH), ste[3].getClassName() + new String(DOT) + ste[3].getMethodName());
			param.put(new String(KEY_RLINE), ste[3].getLineNumber());
		}
		param.put(new String(KEY_CATALOG), name);
		param.put(new String(KEY_CONTENT), msg);
		
		if (new String(LOG_TYPE_REMOTE).equals(logType)) {
			LogClient.addLog(param);
		} else if (new String(DEFAULT_LOG_TYPE).equals(logType)) {
			try {
				// The record may still be skipped by enableWrite. Exceptions are printed and
				// swallowed so that logging never throws to the caller.
				LogUtils.appendToLocalFile(param.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (new String(LOG_TYPE_MIX).equals(logType)) {
			// In mix mode the record is queued first, so a failing local write still leaves it
			// queued for remote sending.
			try {
				LogClient.addLog(param);
				LogUtils.appendToLocalFile(param.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Any other type prints only the message, with no level or metadata.
			System.out.println(msg);
		}
	}
	/**
	 * Manual run: logs one fatal message, starts the drain timer, then sleeps so the timer thread
	 * has time to send.
	 */
	public static void main(String[] args) throws Exception {
		Logging log = getLogging(new String(MAIN_LOGGER_NAME));
		log.fatal(new String(MAIN_MESSAGE));
		LogClient.start();
		Thread.sleep(Integer.MAX_VALUE);
	}
}
