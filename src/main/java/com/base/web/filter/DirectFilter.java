/*
 * Handles requests whose servlet path itself carries the call. The text after PATH_MARKER is split
 * into key/value pairs, and the module, service and method pairs must form a signature listed in
 * msmList. The named service class is then created, given the request, session and response, and
 * its method invoked with the pairs. A failure writes a status map as the response and is
 * rethrown, so AppFilter still rolls back.
 */
package com.base.web.filter;

import com.base.service.BaseService;
import com.base.utils.CharsetUtils;
import com.base.utils.DateUtils;
import com.base.utils.ParaMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectFilter extends BaseFilter {
	
	/**
	 * check() accepts only signatures present here, so while the list is empty every direct call
	 * is refused.
	 */
	public static List<String> msmList = new ArrayList<String>();

	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse res,
			FilterChain chain) throws Exception {
		try {
			res.setContentType(new String(CONTENT_TYPE_PREFIX)+CharsetUtils.utf);
			res.setCharacterEncoding(CharsetUtils.utf);
			req.setCharacterEncoding(CharsetUtils.utf);
			String servletPath = req.getServletPath();
			// The start index skips the marker plus one more character. If the marker is absent,
			// lastIndexOf gives -1 and parsing starts at the marker's length, and a shorter path
			// throws StringIndexOutOfBoundsException.
			String substring = servletPath.substring(servletPath.lastIndexOf(new String(PATH_MARKER))
					+new String(PATH_MARKER).length()+1);
			String[] split = substring.split(new String(PAIR_SEPARATOR));
			ParaMap paraMap = new ParaMap();
			for (String string : split) {
				// A piece with exactly one VALUE_SEPARATOR yields a key and a value. A bare key, a
				// piece with several separators, or one like k= (split drops the trailing empty
				// part) is stored with a null value.
				String[] split2 = string.split(new String(VALUE_SEPARATOR));
				String key = split2[0];
				if (split2.length == 2) {
					String value = split2[1];
					paraMap.put(key, value);
				} else {
					paraMap.put(key, null);
				}
			}
			// The check runs before any class is loaded, so a refused call never instantiates a
			// service.
			check(paraMap);
			String className = new String(PACKAGE_PREFIX) + paraMap.getString(new String(PACKAGE_KEY)) + new String(PACKAGE_SEGMENT)
					+ paraMap.getString(new String(CLASS_KEY)) + new String(CLASS_SUFFIX);
			// Unlike BaseFilter.getServiceInstance, this creates a fresh instance per request
			// without caching, so the request, session and response set next belong to this call
			// alone.
			BaseService instance = (BaseService) Class.forName(className).newInstance();
			instance.setRequest(req);
			// getSession() creates a session when the request has none.
			instance.setSession(req.getSession());
			instance.setResponse(res);
			// Only a public method taking one ParaMap matches; otherwise NoSuchMethodException is
			// caught below like any other failure.
			Method method = instance.getClass().getMethod(paraMap.getString(new String(METHOD_KEY)), ParaMap.class);
			method.invoke(instance, paraMap);
		} catch (Exception e) {
			try {
				ParaMap paraMap = new ParaMap();
				// The error payload holds the fixed value 3 under CODE_KEY, the current time under
				// TIME_KEY and the failure message under MESSAGE_KEY.
				paraMap.put(new String(CODE_KEY), 3);
				paraMap.put(new String(TIME_KEY), DateUtils.nowTime());
				String string = null;
				// Method.invoke wraps exceptions thrown inside the service method, so unwrapping
				// reports the service's own message instead of the wrapper's, which is typically
				// null.
				if (e instanceof InvocationTargetException) {
					Throwable targetException = ((InvocationTargetException) e).getTargetException();
					string = targetException.getMessage();
				} else {
					string = e.getMessage();
				}
				paraMap.put(new String(MESSAGE_KEY), string);
				String toMd5String = paraMap.toMd5String();
				// getBytes() uses the platform default charset, not the utf encoding set on the
				// response.
				write(req, res, toMd5String.getBytes());
			} finally {
				// Throwing from finally makes e propagate even when writing the error response
				// fails, replacing that failure.
				throw e;
			}
		}
	}
	
	/**
	 * The signature joins module, service and method with PAIR_SEPARATOR. A missing parameter
	 * appears as the text null, so an incomplete path is refused unless such a signature is
	 * listed.
	 */
	public static void check(ParaMap paraMap) throws Exception {
		String signature = paraMap.getString(new String(PACKAGE_KEY)) + new String(PAIR_SEPARATOR) + 
				paraMap.getString(new String(CLASS_KEY)) + new String(PAIR_SEPARATOR) + paraMap.getString(new String(METHOD_KEY));
		boolean contains = msmList.contains(signature);
		if (!contains) {
			throw new Exception(signature+new String(DENIED_SUFFIX));
		}
	}
	
	/**
	 * Only SAMPLE_PATH_B is parsed, because it overwrites A. Unlike doFilter, pieces are split on
	 * SAMPLE_SEPARATOR and then PAIR_SEPARATOR, and each piece must contain PAIR_SEPARATOR or
	 * split2[1] throws.
	 */
	public static void main(String[] args) {
		String samplePath = new String(SAMPLE_PATH_A);
		samplePath = new String(SAMPLE_PATH_B);
		String substring = samplePath.substring(samplePath.lastIndexOf(new String(SAMPLE_MARKER))
				+new String(SAMPLE_MARKER).length()+1);
		String[] split = substring.split(new String(SAMPLE_SEPARATOR));
		for (String string : split) {
			String[] split2 = string.split(new String(PAIR_SEPARATOR));
			String key = split2[0];
			String value = split2[1];
			System.out.println(key+new String(OUTPUT_SEPARATOR)+value);
		}
	}
	
	/**
	 * Each byte array becomes a string with the platform default charset at its point of use.
	 */
	private static final byte[] CONTENT_TYPE_PREFIX = {116,101,120,116,47,104,116,109,108,59,99,104,97,114,115,101,116,61};
	private static final byte[] PATH_MARKER = {47,100,105,114,101,99,116};
	private static final byte[] PAIR_SEPARATOR = {95};
	private static final byte[] VALUE_SEPARATOR = {61};
	private static final byte[] PACKAGE_PREFIX = {99,111,109,46};
	private static final byte[] PACKAGE_KEY = {109,111,100,117,108,101};
	private static final byte[] PACKAGE_SEGMENT = {46,115,101,114,118,105,99,101,46};
	private static final byte[] CLASS_KEY = {115,101,114,118,105,99,101};
	private static final byte[] CLASS_SUFFIX = {83,101,114,118,105,99,101};
	private static final byte[] METHOD_KEY = {109,101,116,104,111,100};
	private static final byte[] CODE_KEY = {115,116,97,116,101};
	private static final byte[] TIME_KEY = {116,115};
	private static final byte[] MESSAGE_KEY = {109,115,103};
	private static final byte[] DENIED_SUFFIX = {0x20,110,111,116,32,103,114,97,110,116,32,114,105,103,104,116,32,116,111,32,97,99,99,101,115,115,33};
	private static final byte[] SAMPLE_PATH_A = {47,100,101,109,111,47,114,101,100,105,114,101,99,116,45,109,111,100,117,108,101,95,97,108,105,112,97,121,95,95,115,101,114,118,105,99,101,95,78,111,116,105,102,121,95,95,109,101,116,104,111,100,95,110,111,116,105,102,121,76,105,115,116,101,110,101,114};
	private static final byte[] SAMPLE_PATH_B = {114,101,100,105,114,101,99,116,45,109,111,100,117,108,101,95,99,111,109,112,95,95,115,101,114,118,105,99,101,95,67,111,111,112,101,114,97,116,101,76,111,103,105,110,95,95,109,101,116,104,111,100,95,103,101,116,67,111,109,112,105,100,66,121,67,111,109,110,97,109,101,95,95,99,111,109,110,97,109,101,95,115,106,104,121,95,48,95,95,115,105,103,110,95,66,48,65,67,68,69,50,55,56,55,69,65,48,50,55,48,56,50,51,67,65,70,48,51,56,48,57,65,55,68,56,57};
	private static final byte[] SAMPLE_MARKER = {47,114,101,100,105,114,101,99,116};
	private static final byte[] SAMPLE_SEPARATOR = {95,95};
	private static final byte[] OUTPUT_SEPARATOR = {58};

}
