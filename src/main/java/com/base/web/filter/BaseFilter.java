/*
 * Base for path-specific filters, supplying the request plumbing they share. Two parsers turn
 * request parameters into a ParaMap; the part variant also takes multipart fields or the raw body.
 * Service objects and their methods are found by reflection from the module, service and method
 * parameters. write() sends a byte body, gzipped when the client accepts it. Service instances and
 * Method objects are cached in static tables shared by all subclasses, and those lookups are
 * synchronized.
 */
package com.base.web.filter;

import com.base.log.ReqUtils;
import com.base.security.ApiUtils;
import com.base.service.BaseService;
import com.base.utils.CharsetUtils;
import com.base.utils.ParaMap;
import com.base.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public abstract class BaseFilter {
	
	/**
	 * Each byte array is turned into a string with the platform default charset wherever it is
	 * used.
	 */
	private static final byte[] SIZE_HEADER = {67,111,110,116,101,110,116,45,76,101,110,103,116,104};
	private static final byte[] COMPRESSION_HEADER = {67,111,110,116,101,110,116,45,69,110,99,111,100,105,110,103};
	private static final byte[] COMPRESSION_TOKEN = {103,122,105,112};
	private static final byte[] REQUEST_HEADER_NAME = {97,99,99,101,112,116,45,101,110,99,111,100,105,110,103};
	private static final byte[] EMPTY = new byte[0];
	private static final byte[] BODY_KEY = {99,111,110,116,101,110,116};
	private static final byte[] DECODE_CHARSET = {85,84,70,45,56};
	private static final byte[] ESCAPE_REPLACEMENT_2 = {37,50,66};
	private static final byte[] ESCAPE_PATTERN_2 = {92,43};
	private static final byte[] ESCAPE_REPLACEMENT_1 = {37,50,53};
	private static final byte[] ESCAPE_PATTERN_1 = {37};
	private static final byte[] MODE_PARAM = {111,117,116,101,114};
	private static final byte[] MODE_VALUE = {116,114,117,101};
	private static final byte[] KEY_SEPARATOR = {95};
	private static final byte[] METHOD_KEY = {109,101,116,104,111,100};
	private static final byte[] CLASS_SUFFIX = {83,101,114,118,105,99,101};
	private static final byte[] CLASS_KEY = {115,101,114,118,105,99,101};
	private static final byte[] PACKAGE_SEGMENT = {46,115,101,114,118,105,99,101,46};
	private static final byte[] PACKAGE_KEY = {109,111,100,117,108,101};
	private static final byte[] PACKAGE_PREFIX = {99,111,109,46};
	private static final byte[] JSON_STR_VALUE = {106,115,111,110,83,116,114};
	private static final byte[] SAMPLE_INPUT = {104,116,116,112,37,51,65,37,50,70,37,50,70,105,116,117,110,101,115,46,97,112,112,108,101,46,99,111,109,37,50,70,99,110,37,50,70,97,112,112,37,50,70,106,101,108,108,105,101,115,37,50,49,37,50,70,105,100,56,53,51,48,56,55,57,56,50,37,51,70,109,116,37,51,68,56};
	
	/**
	 * AppFilter commits after this returns and rolls back if it throws.
	 */
	public abstract void doFilter(HttpServletRequest req, HttpServletResponse res,
			FilterChain chain) throws Exception;
	
	public static List<String> mainHtmlList = new ArrayList<String>();
	
	public static List<String> passHtmlList = new ArrayList<String>();
	
	/**
	 * Keyed by full class name, this holds one instance per service class that every request
	 * reuses, so per-request state kept in a service would be seen by concurrent requests.
	 */
	public static Hashtable<String, BaseService> serviceMap = new Hashtable<String, BaseService>();

	/**
	 * Keyed by module, service and method joined with KEY_SEPARATOR, the same key getMethodStr
	 * builds.
	 */
	public static Hashtable<String, Method> methodMap = new Hashtable<String, Method>();
	
	public static String jsonStr = new String(JSON_STR_VALUE);
	
	/**
	 * For module m and service s the name is PACKAGE_PREFIX + m + PACKAGE_SEGMENT + s +
	 * CLASS_SUFFIX. The class is loaded through this class's loader without being initialized, and
	 * newInstance then initializes it, which needs a public no-arg constructor. asSubclass throws
	 * ClassCastException for a class that is not a BaseService. Synchronization keeps two threads
	 * from each creating an instance.
	 */
	public static synchronized BaseService getServiceInstance(ParaMap paraMap) throws Exception {
		String className = new String(PACKAGE_PREFIX) + paraMap.getString(new String(PACKAGE_KEY)) + new String(PACKAGE_SEGMENT)
			+ paraMap.getString(new String(CLASS_KEY)) + new String(CLASS_SUFFIX);
		boolean isContainsKey = serviceMap.containsKey(className);
		if (!isContainsKey) {
			Class<? extends BaseService> serviceClass = Class.forName(className, false, BaseFilter.class.getClassLoader())
				.asSubclass(BaseService.class);
			BaseService service = serviceClass.newInstance();
			serviceMap.put(className, service);
		}
		return serviceMap.get(className);
	}
	
	/**
	 * On a cache miss this goes through getServiceInstance, so a method lookup also creates and
	 * caches the service. Only a public method taking exactly one ParaMap is found; otherwise
	 * NoSuchMethodException propagates and nothing is cached.
	 */
	public static synchronized Method getMethod(ParaMap paraMap) throws Exception {
		String module = paraMap.getString(new String(PACKAGE_KEY));
		String service = paraMap.getString(new String(CLASS_KEY));
		String method = paraMap.getString(new String(METHOD_KEY));
		// A missing parameter enters the key as the text null rather than failing here.
		String methodStr = module + new String(KEY_SEPARATOR) + service + new String(KEY_SEPARATOR) + method;
		boolean isContainsKey = methodMap.containsKey(methodStr);
		if (!isContainsKey) {
			BaseService baseService = getServiceInstance(paraMap);
			Class<?> serviceClass = baseService.getClass();
			Method serviceMethod = serviceClass.getMethod(paraMap.getString(new String(METHOD_KEY)), ParaMap.class);
			methodMap.put(methodStr, serviceMethod);
		}
		return methodMap.get(methodStr);
	}
	
	/**
	 * Builds the same key as getMethod without touching either cache.
	 */
	public static synchronized String getMethodStr(ParaMap paraMap) {
		String module = paraMap.getString(new String(PACKAGE_KEY));
		String service = paraMap.getString(new String(CLASS_KEY));
		String method = paraMap.getString(new String(METHOD_KEY));
		String methodStr = module + new String(KEY_SEPARATOR) + service + new String(KEY_SEPARATOR) + method;
		return methodStr;
	}
	
	/**
	 * Only the first value of a repeated parameter is kept, since getParameter returns one value.
	 * After every value is fixed up and URL-decoded, ApiUtils and ReqUtils add their own entries
	 * to the map.
	 */
	public static ParaMap parseRequestPure(HttpServletRequest req) throws Exception {
		ParaMap paraMap = new ParaMap();
		Enumeration<?> enumeration = req.getParameterNames();
		// The MODE_PARAM parameter equal to MODE_VALUE selects CharsetUtils.getString for
		// re-encoding; otherwise the value's iso bytes are reread as utf.
		boolean flag = new String(MODE_VALUE).equals(req.getParameter(new String(MODE_PARAM)));
		while (enumeration.hasMoreElements()) {
			Object nextElement = enumeration.nextElement();
			String key = String.valueOf(nextElement);
			String value = req.getParameter(key);
			if (CharsetUtils.getEncoding(value).equals(CharsetUtils.iso)) {
				if (flag) {
					value = CharsetUtils.getString(value);
				}else {
					value = new String(value.getBytes(CharsetUtils.iso), CharsetUtils.utf);
				}
			}
			// replaceAll treats the patterns as regular expressions. Both replacements run before
			// decoding, so URLDecoder sees their output, and the second's output is never
			// rewritten by the first.
			value = value.replaceAll(new String(ESCAPE_PATTERN_1), new String(ESCAPE_REPLACEMENT_1));
			value = value.replaceAll(new String(ESCAPE_PATTERN_2), new String(ESCAPE_REPLACEMENT_2));
			// A malformed escape makes decode throw IllegalArgumentException, which reaches
			// AppFilter and causes a rollback.
			value = URLDecoder.decode(value, new String(DECODE_CHARSET));
			paraMap.put(key, value);
		}
		ApiUtils.initSecretKey(paraMap);
		ReqUtils.initRId(paraMap);
		return paraMap;
	}
	
	@SuppressWarnings("unchecked")
	public static ParaMap parseRequestPart(HttpServletRequest req) throws Exception {
		ParaMap paraMap = new ParaMap();
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		if (isMultipart) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload fileUpload = new ServletFileUpload(factory);
			List<FileItem> parseRequest = fileUpload.parseRequest(req);
			for (int i = 0; i < parseRequest.size(); i++) {
				FileItem fileItem = parseRequest.get(i);
				if (!fileItem.isFormField()) {
					// get() returns the item's entire content as one array, so large uploads are
					// held fully in memory here.
					paraMap.put(fileItem.getFieldName(), fileItem.get());
				}else {
					paraMap.put(fileItem.getFieldName(), fileItem.getString());
				}
			}
		}else {
			// Reading the input stream consumes the body, so form data posted in it is no longer
			// available through getParameter.
			InputStream stream = req.getInputStream();
			byte[] bytes = StreamUtils.InputStreamToByte(stream);
			paraMap.put(new String(BODY_KEY), bytes);
		}
		Enumeration<?> enumeration = req.getParameterNames();
		boolean flag = new String(MODE_VALUE).equals(req.getParameter(new String(MODE_PARAM)));
		while (enumeration.hasMoreElements()) {
			Object nextElement = enumeration.nextElement();
			String key = String.valueOf(nextElement);
			String value = req.getParameter(key);
			if (CharsetUtils.getEncoding(value).equals(CharsetUtils.iso)) {
				if (flag) {
					value = CharsetUtils.getString(value);
				}else {
					value = new String(value.getBytes(CharsetUtils.iso), CharsetUtils.utf);
				}
			}
			// Unlike parseRequestPure, only the first replacement runs before decoding.
			value = value.replaceAll(new String(ESCAPE_PATTERN_1), new String(ESCAPE_REPLACEMENT_1));
			value = URLDecoder.decode(value, new String(DECODE_CHARSET));
			paraMap.put(key, value);
		}
		ApiUtils.initSecretKey(paraMap);
		ReqUtils.initRId(paraMap);
		return paraMap;
	}
	
	/**
	 * The compressed path buffers the whole gzip output so the length header can be set before any
	 * byte is written. The gzip stream must be closed before toByteArray because close writes the
	 * trailer.
	 */
	public static void write(HttpServletRequest req, HttpServletResponse res, byte[] buffer) throws Exception {
		String acceptEncoding = req.getHeader(new String(REQUEST_HEADER_NAME));
		ServletOutputStream outputStream = res.getOutputStream();
		if (acceptEncoding != null && acceptEncoding.indexOf(new String(COMPRESSION_TOKEN)) >= 0) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			res.setHeader(new String(COMPRESSION_HEADER), new String(COMPRESSION_TOKEN));
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			gzipOutputStream.write(buffer);
			gzipOutputStream.close();
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			// The header value is the byte count as decimal text; for example, 1024 compressed
			// bytes give the value 1024.
			res.setHeader(new String(SIZE_HEADER), byteArray.length+new String(EMPTY));
			outputStream.write(byteArray);
		}else {
			res.setHeader(new String(SIZE_HEADER), buffer.length+new String(EMPTY));
			outputStream.write(buffer);
		}
		outputStream.flush();
		// Closing commits the response, so nothing more can be written by callers after write
		// returns.
		outputStream.close();
	}
	
	/**
	 * Decodes SAMPLE_INPUT with the one-argument URLDecoder.decode, which uses the platform
	 * default charset, and prints the result.
	 */
	public static void main(String[] args) throws Exception {
		String string = new String(SAMPLE_INPUT);
		string = URLDecoder.decode(string);
		System.out.println(string);
	}

}
