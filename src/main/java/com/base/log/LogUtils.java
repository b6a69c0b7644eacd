/*
 * Writes log records, given as JSON text, as one formatted line each to a per-catalog text file
 * inside a directory named for the current date. appendToLocalFile first asks enableWrite, so
 * catalogs starting with FRAMEWORK_PREFIX are dropped unless KEY_FRAMEWORK_LOG_ENABLE is true.
 * appendToRemoteFile writes without that check. Both resolve the path with getFilePath, create the
 * file if it is absent, then append the line built by formatContent.
 */
package com.base.log;

import com.alibaba.fastjson.JSONObject;
import com.base.utils.StrUtils;
import com.base.web.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class LogUtils {
	
	private static final byte[] FILE_EXTENSION = { 46, 116, 120, 116 };
	private static final byte[] PATH_SEPARATOR = { 47 };
	private static final byte[] LOGS_DIR_SEGMENT = {
		47, 108, 111, 103,  
		115, 47 
	};
	private static final byte[] DATE_DIR_PATTERN = { 
		121, 121, 121, 121, 
		77, 77, 100, 100 
	};
	private static final byte[] DEFAULT_LOG_ROOT = {
		47, 97, 112, 112, 
		47, 102, 105, 108, 
		101, 82, 111, 111, 
		116, 47, 108, 111, 
		103,  
		115 
	};
	private static final byte[] KEY_FILE_ROOT = {
		102, 105, 108, 101, 
		82, 111, 111, 116 
	};
	private static final byte[] KEY_CONTENT = { 99, 111, 110, 116, 101, 110, 116 };
	private static final byte[] KEY_LEVEL = { 108, 101, 118, 101, 108 };
	private static final byte[] CLOSE_BRACKET = { 93 };
	private static final byte[] KEY_RLINE = { 114, 108, 105, 110, 101 };
	private static final byte[] COLON = { 58 };
	private static final byte[] KEY_RPATH = { 114, 112, 97, 116, 104 };
	private static final byte[] OPEN_BRACKET_PREFIX = { 32, 91 };
	private static final byte[] KEY_RID = { 114, 105, 100 };
	private static final byte[] SPACE = { 32 };
	private static final byte[] KEY_TS = { 116, 115 };
	private static final byte[] TIMESTAMP_PATTERN = {
		121, 121, 121, 121, 
		45, 77, 77, 45, 
		100, 100, 32, 72, 
		72, 58, 109, 109, 
		58, 115, 115, 44, 
		83, 83, 83 
	};
	private static final byte[] NEWLINE = { 10 };
	private static final byte[] EMPTY = new byte[] {  };
	private static final byte[] KEY_CATALOG = { 99, 97, 116, 97, 108, 111, 103 };
	private static final byte[] TRUE_VALUE = { 116, 114, 117, 101 };
	private static final byte[] FRAMEWORK_PREFIX = {
		102, 114, 97, 109,  
		101, 119, 111, 114, 
		107 
	};
	private static final byte[] FALSE_VALUE = { 102, 97, 108, 115, 101 };
	private static final byte[] KEY_FRAMEWORK_LOG_ENABLE = {
		102, 114, 97, 109, 
		101, 119, 111, 114, 
		107, 76, 111, 103, 
		69, 110, 97, 98, 
		108, 101 
	};
	/**
	 * Returns false only when the catalog starts with FRAMEWORK_PREFIX and the setting, which
	 * defaults to FALSE_VALUE and is lowercased, is not TRUE_VALUE; any other catalog is allowed.
	 * A null catalog throws NullPointerException.
	 */
	public static boolean enableWrite(String catalog) {
		String enable = AppConfig.getStringPro(new String(KEY_FRAMEWORK_LOG_ENABLE), new String(FALSE_VALUE));
		boolean out = true;
		if (catalog.startsWith(new String(FRAMEWORK_PREFIX)) 
				&& !new String(TRUE_VALUE).equals(enable.toLowerCase())) {
			out = false;
		}
		return out;
	}
	public static void appendToRemoteFile(String json) throws Exception {
		JSONObject jobj = JSONObject.parseObject(json);
		String catalog = jobj.getString(new String(KEY_CATALOG));
		String filePath = getFilePath(catalog);
		File file = new File(filePath);
		// Writing an empty string first makes FileUtils create any missing parent directories,
		// such as a new date folder, which FileWriter alone would not do.
		if (!file.exists()) {
			FileUtils.writeStringToFile(file, new String(EMPTY));
		}
		// The true flag opens the file in append mode, so earlier lines for the same day and
		// catalog are kept.
		FileWriter fw = new FileWriter(filePath, true);
		try {
			fw.write(formatContent(jobj) + new String(NEWLINE));
		} finally {
			fw.close();
		}
	}
	/**
	 * Synchronized on the class so that concurrent callers do not interleave their
	 * create-and-append steps.
	 */
	public synchronized static void appendToLocalFile(String json) throws Exception {
		JSONObject jobj = JSONObject.parseObject(json);
		String catalog = jobj.getString(new String(KEY_CATALOG));
		boolean flag = enableWrite(catalog);
		// Disabled catalogs return silently, with no file created.
		if (!flag) {
			return;
		}
		String filePath = getFilePath(catalog);
		File file = new File(filePath);
		if (!file.exists()) {
			FileUtils.writeStringToFile(file, new String(EMPTY));
		}
		FileWriter fw = new FileWriter(filePath, true);
		try {
			fw.write(formatContent(jobj) + new String(NEWLINE));
		} finally {
			fw.close();
		}
	}

	/**
	 * Builds the line as timestamp, SPACE, rid, then rpath:rline in brackets, then level and
	 * content, each after a SPACE. The timestamp is read as epoch milliseconds, so a missing
	 * KEY_TS fails when the Long is unboxed; other missing fields appear as the text null.
	 */
	public static String formatContent(JSONObject jobj) {
		StringBuffer sb = new StringBuffer();
		// SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
		// across threads.
		DateFormat df = new SimpleDateFormat(new String(TIMESTAMP_PATTERN));
		sb.append(df.format(new Date(jobj.getLong(new String(KEY_TS)))));
		sb.append(new String(SPACE) + jobj.getString(new String(KEY_RID)));
		sb.append(new String(OPEN_BRACKET_PREFIX) + 
				jobj.getString(new String(KEY_RPATH)) + 
				new String(COLON) + 
				jobj.getString(new String(KEY_RLINE)) + 
				new String(CLOSE_BRACKET));
		sb.append(new String(SPACE) + jobj.getString(new String(KEY_LEVEL)));
		sb.append(new String(SPACE) + jobj.getString(new String(KEY_CONTENT)));
		return sb.toString();
	}
	/**
	 * Joins root, LOGS_DIR_SEGMENT, today's date in DATE_DIR_PATTERN, PATH_SEPARATOR, catalog and
	 * FILE_EXTENSION. Root falls back to DEFAULT_LOG_ROOT when StrUtils.isNull reports the
	 * KEY_FILE_ROOT setting unset. The date comes from the current clock, not the record's ts, so
	 * the target directory changes when the day rolls over.
	 */
	public static String getFilePath(String catalog) {
		String root = AppConfig.getStringPro(new String(KEY_FILE_ROOT));
		if (StrUtils.isNull(root)) {
			root = new String(DEFAULT_LOG_ROOT);
		}
		DateFormat df = new SimpleDateFormat(new String(DATE_DIR_PATTERN));
		String date = df.format(new Date());
		String out = root + new String(LOGS_DIR_SEGMENT) + date + new String(PATH_SEPARATOR) + catalog + new String(FILE_EXTENSION);
		return out;
	}
	
	
	
}
