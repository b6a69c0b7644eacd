/*
 * Maps file extensions to MIME type strings for responses. The table is filled once by the static
 * initializer from byte-array constants. getContentType lowercases the given extension and looks
 * it up, so case is ignored and an unlisted extension yields null.
 */
package com.base.web;

import java.util.HashMap;

public class ContentTypes {

	/**
	 * Written only by the static block below; later it is only read through getContentType.
	 */
	static HashMap<String,String> typeMap = new HashMap<>();
	
	/**
	 * Each MIME constant pairs with the extension constant that follows it. MIME_EXCEL and
	 * MIME_WORD are each used for two extensions, and MIME_ZIP_APP pairs with EXT_ZIP.
	 */
	private static final byte[] MIME_CSS_TEXT = { 't', 'e', 'x', 't', '/',
			'c', 's', 's' };
	private static final byte[] EXT_CSS = { 'c', 's', 's' };

	private static final byte[] MIME_JS_TEXT = { 't', 'e', 'x', 't', '/', 'j',
			'a', 'v', 'a', 's', 'c', 'r', 'i', 'p', 't' };
	private static final byte[] EXT_JS = { 'j', 's' };

	/**
	 * lic files are served as generic binary data.
	 */
	private static final byte[] MIME_OCTET_STREAM = { 'a', 'p', 'p', 'l', 'i',
			'c', 'a', 't', 'i', 'o', 'n', '/', 'o', 'c', 't', 'e', 't', '-',
			's', 't', 'r', 'e', 'a', 'm' };
	private static final byte[] EXT_LIC = { 'l', 'i', 'c' };

	private static final byte[] MIME_PLAIN_TEXT = { 't', 'e', 'x', 't', '/',
			'p', 'l', 'a', 'i', 'n' };
	private static final byte[] EXT_TXT = { 't', 'x', 't' };

	private static final byte[] MIME_ZIP_APP = { 'a', 'p', 'p', 'l', 'i', 'c',
			'a', 't', 'i', 'o', 'n', '/', 'z', 'i', 'p' };

	private static final byte[] EXT_ZIP = { 'z', 'i', 'p' };

	private static final byte[] EXT_XLSX = { 'x', 'l', 's', 'x' };

	private static final byte[] MIME_EXCEL = { 'a', 'p', 'p', 'l', 'i', 'c',
			'a', 't', 'i', 'o', 'n', '/', 'v', 'n', 'd', '.', 'm', 's', '-',
			'e', 'x', 'c', 'e', 'l' };
	private static final byte[] EXT_XLS = { 'x', 'l', 's' };

	private static final byte[] EXT_DOCX = { 'd', 'o', 'c', 'x' };

	private static final byte[] MIME_WORD = { 'a', 'p', 'p', 'l', 'i', 'c',
			'a', 't', 'i', 'o', 'n', '/', 'm', 's', 'w', 'o', 'r', 'd' };
	private static final byte[] EXT_DOC = { 'd', 'o', 'c' };

	private static final byte[] MIME_PDF = { 'a', 'p', 'p', 'l', 'i', 'c',
			'a', 't', 'i', 'o', 'n', '/', 'p', 'd', 'f' };
	private static final byte[] EXT_PDF = { 'p', 'd', 'f' };

	private static final byte[] MIME_POWERPOINT = { 'a', 'p', 'p', 'l', 'i',
			'c', 'a', 't', 'i', 'o', 'n', '/', 'm', 's', 'p', 'o', 'w', 'e',
			'r', 'p', 'o', 'i', 'n', 't' };
	private static final byte[] EXT_PPT = { 'p', 'p', 't' };

	private static final byte[] MIME_FLASH = { 'a', 'p', 'p', 'l', 'i', 'c',
			'a', 't', 'i', 'o', 'n', '/', 'x', '-', 's', 'h', 'o', 'c', 'k',
			'w', 'a', 'v', 'e', '-', 'f', 'l', 'a', 's', 'h' };
	private static final byte[] EXT_SWF = { 's', 'w', 'f' };

	private static final byte[] MIME_PNG = { 'i', 'm', 'a', 'g', 'e', '/', 'p',
			'n', 'g' };
	private static final byte[] EXT_PNG = { 'p', 'n', 'g' };

	private static final byte[] MIME_JPEG = { 'i', 'm', 'a', 'g', 'e', '/',
			'j', 'p', 'e', 'g' };
	private static final byte[] EXT_JPG = { 'j', 'p', 'g' };

	private static final byte[] MIME_GIF = { 'i', 'm', 'a', 'g', 'e', '/',
			'g', 'i', 'f' };
	private static final byte[] EXT_GIF = { 'g', 'i', 'f' };

	private static final byte[] MIME_BMP = { 'i', 'm', 'a', 'g', 'e', '/',
			'b', 'm', 'p' };
	private static final byte[] EXT_BMP = { 'b', 'm', 'p' };

	static {
		// Keys are all distinct and lowercase, so the order of these puts does not matter, and
		// lowercase keys are what lets getContentType match after lowercasing.
		typeMap.put(new String(EXT_BMP), new String(MIME_BMP));
		typeMap.put(new String(EXT_GIF), new String(MIME_GIF));
		typeMap.put(new String(EXT_JPG), new String(MIME_JPEG));
		typeMap.put(new String(EXT_PNG), new String(MIME_PNG));
		typeMap.put(new String(EXT_SWF), new String(MIME_FLASH));
		typeMap.put(new String(EXT_PPT), new String(MIME_POWERPOINT));
		typeMap.put(new String(EXT_PDF), new String(MIME_PDF));
		// doc and docx share the Word type, and xls and xlsx share the Excel type.
		typeMap.put(new String(EXT_DOC), new String(MIME_WORD));
		typeMap.put(new String(EXT_DOCX), new String(MIME_WORD));
		typeMap.put(new String(EXT_XLS), new String(MIME_EXCEL));
		typeMap.put(new String(EXT_XLSX), new String(MIME_EXCEL));
		typeMap.put(new String(EXT_ZIP), new String(MIME_ZIP_APP));
		typeMap.put(new String(EXT_TXT), new String(MIME_PLAIN_TEXT));
		typeMap.put(new String(EXT_LIC), new String(MIME_OCTET_STREAM));
		typeMap.put(new String(EXT_JS), new String(MIME_JS_TEXT));
		typeMap.put(new String(EXT_CSS), new String(MIME_CSS_TEXT));
	}
	
	public static String getContentType(String ext){
		// Expects the extension without a dot: "PNG" becomes "png" and maps to "image/png", ".png"
		// gives null, and a null argument throws NullPointerException.
		return typeMap.get(ext.toLowerCase());
	}
}
