/*
 * Request and logging helpers. They find the current log file of the root logger, resolve the
 * client address through a chain of proxy headers, and report the server address and port. log
 * reads the user and two other parameters together with these addresses, and discards any
 * exception it meets.
 */
package com.base.web;

import com.base.utils.DateUtils;
import com.base.utils.ParaMap;

import java.io.File;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;

public class LogUtils {
	private static final byte[] KEY_U = { 'u' };

	private static final byte[] KEY_LL = { 'l', 'l' };

	private static final byte[] KEY_LO = { 'l', 'o' };

	private static final byte[] COMMA = { (byte) ',' };

	private static final byte[] HEADER_HTTP_X_FORWARDED_FOR = { 'H', 'T', 'T',
			'P', '_', 'X', '_', 'F', 'O', 'R', 'W', 'A', 'R', 'D', 'E', 'D',
			'_', 'F', 'O', 'R' };

	private static final byte[] HEADER_HTTP_CLIENT_IP = { 'h', 't', 't', 'p',
			'_', 'c', 'l', 'i', 'e', 'n', 't', '_', 'i', 'p' };

	private static final byte[] HEADER_WL_PROXY_CLIENT_IP = { 'W', 'L', '-',
			'P', 'r', 'o', 'x', 'y', '-', 'C', 'l', 'i', 'e', 'n', 't', '-',
			'I', 'P' };

	private static final byte[] HEADER_PROXY_CLIENT_IP = { 'P', 'r', 'o', 'x',
			'y', '-', 'C', 'l', 'i', 'e', 'n', 't', '-', 'I', 'P' };
	private static final byte[] UNKNOWN = { 'u', 'n', 'k', 'n', 'o', 'w', 'n' };

	private static final byte[] HEADER_X_FORWARDED_FOR = { 'x', '-', 'f', 'o',
			'r', 'w', 'a', 'r', 'd', 'e', 'd', '-', 'f', 'o', 'r' };

	private static final byte[] SPACE = { ' ' };

	private static final byte[] DEBUG_PREFIX = { (byte) 0xe6, (byte) 0x97,
			(byte) 0xa5, (byte) 0xe5, (byte) 0xbf, (byte) 0x97, (byte) 0xe6,
			(byte) 0x96, (byte) 0x87, (byte) 0xe4, (byte) 0xbb, (byte) 0xb6,
			':' };

	private static final byte[] APPENDER_NAME = { 'f', 'i', 'l', 'e' };

	protected static Logger log = Logger.getLogger(LogUtils.class);

	public static void getLogFile() {
		// Assumes the root logger has an appender named "file" that is a DailyRollingFileAppender;
		// otherwise the cast or the getFile call throws.
		DailyRollingFileAppender a = ((DailyRollingFileAppender) Logger
				.getRootLogger().getAppender(
						new String(APPENDER_NAME)));
		File f = new File(a.getFile());
		// The appender's date pattern is a SimpleDateFormat pattern, so formatting the current
		// time gives the suffix used for today's rolled file.
		SimpleDateFormat sdf = new SimpleDateFormat(a.getDatePattern());
		String postFix = sdf.format(DateUtils.now());
		log.debug(new String(DEBUG_PREFIX) + f.getAbsolutePath()
				+ new String(SPACE) + postFix);
	}

	public static String getClientIp(HttpServletRequest request) {
		// Sources are tried in order: x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP, the
		// socket's remote address, http_client_ip, then HTTP_X_FORWARDED_FOR. Each later source is
		// used only while the current value is null, empty or "unknown" in any case.
		String ip = request.getHeader(new String(HEADER_X_FORWARDED_FOR));
		if ((ip == null) || (ip.length() == 0)
				|| (new String(UNKNOWN).equalsIgnoreCase(ip)))
			ip = request.getHeader(new String(HEADER_PROXY_CLIENT_IP));
		if ((ip == null) || (ip.length() == 0)
				|| (new String(UNKNOWN).equalsIgnoreCase(ip)))
			ip = request.getHeader(new String(HEADER_WL_PROXY_CLIENT_IP));
		if ((ip == null) || (ip.length() == 0)
				|| (new String(UNKNOWN).equalsIgnoreCase(ip)))
			ip = request.getRemoteAddr();
		if ((ip == null) || (ip.length() == 0)
				|| (new String(UNKNOWN).equalsIgnoreCase(ip)))
			ip = request.getHeader(new String(HEADER_HTTP_CLIENT_IP));
		if ((ip == null) || (ip.length() == 0)
				|| (new String(UNKNOWN).equalsIgnoreCase(ip)))
			ip = request.getHeader(new String(HEADER_HTTP_X_FORWARDED_FOR));
		if ((ip != null) && (ip.indexOf(new String(COMMA)) != -1))
			ip = ip.substring(ip.lastIndexOf(new String(COMMA)) + 1, ip.length())
					.trim();
		return ip;
	}

	public static String getServerIp(HttpServletRequest request) {
		// Address of the server interface that received the request.
		return request.getLocalAddr();
	}

	public static int getServerPort(HttpServletRequest request) {
		return request.getServerPort();
	}

	public static void log(HttpServletRequest request, ParaMap p) {
		// Any exception, including one raised by a null request or ParaMap, is caught and dropped.
		try {
			String lo = p.getString(new String(KEY_LO));
			String ll = p.getString(new String(KEY_LL));
			String userName = p.getString(new String(KEY_U));

			String clientIp = getClientIp(request);
			String serverIp = getServerIp(request);
			int serverPort = getServerPort(request);
		} catch (Exception e) {
		}
	}
}
