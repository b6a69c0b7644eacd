/*
 * Dispatches a request to a service method chosen by its path. parseParams turns the text after
 * REDIRECT_PATH into a ParaMap, and checkAccess rejects any module, service and method triple
 * absent from msmList. Only then is the service class loaded by name, given the request, session
 * and response, and its method invoked with the whole ParaMap. Class and method names come
 * straight from the path, so msmList is the gate on what runs.
 */
package com.base.web.filter;

import com.base.service.BaseService;
import com.base.utils.CharsetUtils;
import com.base.utils.ParaMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReDirectFilter extends BaseFilter {
	
	private static final byte[] KEY_VALUE_SEP = {58};
	private static final byte[] SAMPLE_MODULE = {114, 101, 100, 105, 114, 101, 99, 116, 95, 109, 111, 100, 117, 108, 101, 95, 115, 121, 115, 95, 95, 115, 101, 114, 118, 105, 99, 101, 95, 70, 105, 108, 101, 95, 95, 109, 101, 116, 104, 111, 100, 95, 104, 116, 109, 108, 95, 95, 102, 105, 108, 101, 78, 97, 109, 101, 95, 57, 57, 68, 53, 54, 55, 53, 49, 53, 66, 54, 69, 52, 53, 65, 49, 50, 54, 65, 69, 66, 48, 54, 53, 70, 52, 68, 69, 57, 54, 50, 68, 46, 104, 116, 109, 108};
	private static final byte[] SAMPLE_SIG = {114, 101, 100, 105, 114, 101, 99, 116, 45, 109, 111, 100, 117, 108, 101, 95, 99, 111, 109, 112, 95, 95, 115, 101, 114, 118, 105, 99, 101, 95, 67, 111, 111, 112, 101, 114, 97, 116, 101, 76, 111, 103, 105, 110, 95, 95, 109, 101, 116, 104, 111, 100, 95, 103, 101, 116, 67, 111, 109, 112, 105, 100, 66, 121, 67, 111, 109, 110, 97, 109, 101, 95, 95, 99, 111, 109, 110, 97, 109, 101, 95, 115, 106, 104, 121, 95, 48, 95, 95, 115, 105, 103, 110, 95, 66, 48, 65, 67, 68, 69, 50, 55, 56, 55, 69, 65, 48, 50, 55, 48, 56, 50, 51, 67, 65, 70, 48, 51, 56, 48, 57, 65, 55, 68, 56, 57};
	private static final byte[] SAMPLE_LISTENER_PATH = {47, 100, 101, 109, 111, 47, 114, 101, 100, 105, 114, 101, 99, 116, 45, 109, 111, 100, 117, 108, 101, 95, 97, 108, 105, 112, 97, 121, 95, 95, 115, 101, 114, 118, 105, 99, 101, 95, 78, 111, 116, 105, 102, 121, 95, 95, 109, 101, 116, 104, 111, 100, 95, 110, 111, 116, 105, 102, 121, 76, 105, 115, 116, 101, 110, 101, 114};
	private static final byte[] NO_RIGHT_SUFFIX = {32, 110, 111, 116, 32, 103, 114, 97, 110, 116, 32, 114, 105, 103, 104, 116, 32, 116, 111, 32, 97, 99, 99, 101, 115, 115, 33};
	private static final byte[] UNDERSCORE = {95};
	private static final byte[] DOUBLE_UNDERSCORE = {95, 95};
	private static final byte[] REDIRECT_PATH = {47, 114, 101, 100, 105, 114, 101, 99, 116};
	private static final byte[] METHOD_KEY = {109, 101, 116, 104, 111, 100};
	private static final byte[] SERVICE_CLASS_SUFFIX = {83, 101, 114, 118, 105, 99, 101};
	private static final byte[] SERVICE_KEY = {115, 101, 114, 118, 105, 99, 101};
	private static final byte[] SERVICE_PKG_PART = {46, 115, 101, 114, 118, 105, 99, 101, 46};
	private static final byte[] MODULE_KEY = {109, 111, 100, 117, 108, 101};
	private static final byte[] COM_PREFIX = {99, 111, 109, 46};
	private static final byte[] CONTENT_TYPE_PREFIX = {116, 101, 120, 116, 47, 104, 116, 109, 108, 59, 99, 104, 97, 114, 115, 101, 116, 61};
	/**
	 * With no entries every request is rejected; an entry must equal the joined signature exactly,
	 * since contains uses equals.
	 */
	public static List<String>  msmList = new ArrayList<String>();
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws Exception {
		response.setContentType(new String(CONTENT_TYPE_PREFIX) + CharsetUtils.utf);
		response.setCharacterEncoding(CharsetUtils.utf);
		request.setCharacterEncoding(CharsetUtils.utf);
		String path = request.getServletPath();
		ParaMap params = parseParams(path);
		// Checked before Class.forName, so an unlisted name never causes a class to be loaded or
		// initialized.
		checkAccess(params);
		// Joins COM_PREFIX, module, SERVICE_PKG_PART, service and SERVICE_CLASS_SUFFIX in that
		// order; the class needs an accessible no-argument constructor.
		String className = new String(COM_PREFIX) + params.getString(new String(MODULE_KEY)) + new String(SERVICE_PKG_PART) + params.getString(new String(SERVICE_KEY)) + new String(SERVICE_CLASS_SUFFIX);
		BaseService service =(BaseService) Class.forName(className).newInstance();
		service.setRequest(request);
		service.setSession(request.getSession());
		service.setResponse(response);
		// Only a public method taking exactly one ParaMap is found; exceptions it throws arrive
		// wrapped in InvocationTargetException, and its return value is dropped.
		Method method = service.getClass().getMethod(params.getString(new String(METHOD_KEY)), ParaMap.class);
		method.invoke(service, params);
	}
	
	// Splits the part after the redirect path into key/value pairs.
	private ParaMap parseParams(String path) {
		ParaMap params = new ParaMap();
		// Starts one character past the last REDIRECT_PATH occurrence, skipping the separator
		// after it; if REDIRECT_PATH is absent, lastIndexOf gives -1 and the start equals its
		// length.
		String sub = path.substring(path.lastIndexOf(new String(REDIRECT_PATH)) + new String(REDIRECT_PATH).length() + 1);
		// Both splits take a regular expression and drop trailing empty strings; a part without
		// UNDERSCORE gets a null value, and for x UNDERSCORE y UNDERSCORE z the key is x, the
		// value y, and z is lost.
		String[] parts = sub.split(new String(DOUBLE_UNDERSCORE));
		for (String part : parts) {
			String[] kv = part.split(new String(UNDERSCORE));
			String key = kv[0];
			String value = kv.length > 1 ? kv[1] : null;
			params.put(key, value);
		}
		return params;
	}
	
	// Only module/service/method combinations listed in msmList may be called.
	private void checkAccess(ParaMap params) throws Exception {
		// Parameters other than these three play no part in the check.
		String sig = params.getString(new String(MODULE_KEY)) + new String(UNDERSCORE) + params.getString(new String(SERVICE_KEY)) + new String(UNDERSCORE) + params.getString(new String(METHOD_KEY));
		
		boolean allowed = msmList.contains(sig);
		if (!allowed) throw new Exception(sig + new String(NO_RIGHT_SUFFIX));
	}
	
	public static void main(String[] args) {
		String path = new String(ReDirectFilter.SAMPLE_LISTENER_PATH);
		path = new String(ReDirectFilter.SAMPLE_SIG);
		path = new String(ReDirectFilter.SAMPLE_MODULE);
		// Unlike parseParams, reads kv[1] without a length check, so a part lacking UNDERSCORE
		// throws ArrayIndexOutOfBoundsException; only the last assigned path is parsed.
		String sub = path.substring(path.lastIndexOf(new String(REDIRECT_PATH)) + new String(REDIRECT_PATH).length() + 1);
		String[] parts = sub.split(new String(DOUBLE_UNDERSCORE));
		for (String part : parts) {
			String[] kv = part.split(new String(UNDERSCORE));
			String key = kv[0];
			String value = kv[1];
			System.out.println(key + new String(KEY_VALUE_SEP) + value);
		}

	}

}
