/*
 * Gathers diagnostic messages in a static buffer and serves them as a UTF HTML page, headed by the
 * local host name and followed by the licence info text with each NEWLINE replaced by
 * LINE_BREAK_TAG.
 */
package com.base.web.filter;

import com.base.log.Logging;
import com.base.utils.CharsetUtils;
import com.base.utils.StrUtils;
import com.base.web.lib.LicUtils;

import java.net.InetAddress;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InfoFilter extends BaseFilter {
	
	private static final byte[] LINE_BREAK_TAG = {60, 98, 114, 47, 62};
	private static final byte[] HOST_PREFIX = {-26, -100, -70, -27, -103, -88, -27, -112, -115, 58};
	private static final byte[] CONTENT_TYPE_PREFIX = {116, 101, 120, 116, 47, 104, 116, 109, 108, 59, 99, 104, 97, 114, 115, 101, 116, 61};
	private static final byte[] NEWLINE = {10};
	private static final byte[] LOGGER_NAME = {102, 114, 97, 109, 101, 119, 111, 114, 107};
	static Logging log = Logging.getLogging(new String(LOGGER_NAME));
	
	/**
	 * Shared by all requests and threads; StringBuffer synchronizes appends, and nothing here
	 * clears it, so messages accumulate for the life of the class.
	 */
	static StringBuffer sb = new StringBuffer();
	
	public static void addMsg(String msg) {
		sb.append(msg + new String(NEWLINE));
	}
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws Exception {
		StringBuffer buf = new StringBuffer();
		try {
			response.setContentType(new String(CONTENT_TYPE_PREFIX) + CharsetUtils.utf);
			response.setCharacterEncoding(CharsetUtils.utf);
			request.setCharacterEncoding(CharsetUtils.utf);
			// If the host lookup throws, buf is still empty and the finally block writes an empty
			// body.
			InetAddress addr = InetAddress.getLocalHost();
			String host = addr.getHostName();
			buf.append(new String(HOST_PREFIX) + host + new String(LINE_BREAK_TAG));
			buf.append(sb.toString()  + new String(LINE_BREAK_TAG));
			String info = LicUtils.info();
			if (StrUtils.isNotNull(info)) {
				info = info.replaceAll(new String(NEWLINE), new String(LINE_BREAK_TAG));
				buf.append(info);
			}
		} catch (Exception e) {
			// whatever was collected so far is still written below
			return;
		} finally {
			write(request, response, buf.toString().getBytes(CharsetUtils.utf));
		}
	}
	


}
