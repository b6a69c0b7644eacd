/*
 * Servlet filter that runs every request inside a transaction. doFilter hands the request to the
 * BaseFilter that FilterUtils maps to its servlet path, or to the chain when there is none. It
 * then commits, or rolls back on any exception, and in both cases closes the connection. init
 * prepares libraries and an optional AppInit hook before requests arrive, and destroy releases
 * libraries and message-queue receivers.
 */
package com.base.web.filter;

import com.base.ds.ConnectionUtils;
import com.base.ds.DataSourceManager;
import com.base.log.Logging;
import com.base.mq.MQReceUtils;
import com.base.utils.CharsetUtils;
import com.base.utils.StrUtils;
import com.base.web.AppConfig;
import com.base.web.AppInit;
import com.base.web.lib.LibUtils;
import com.base.web.lib.LicUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppFilter implements Filter {
	
	/**
	 * These byte arrays become strings through new String(bytes), which decodes them with the
	 * platform default charset.
	 */
	private static final byte[] INIT_CLASS_PROPERTY = {97,112,112,73,110,105,116};
	private static final byte[] DESTROY_LOG_TEXT = {100,101,115,116,114,111,121,46,46,46};
	private static final byte[] LOG_SEPARATOR = {0x20};
	private static final byte[] RESPONSE_HEADER_NAME = {65,99,99,101,115,115,45,67,111,110,116,114,111,108,45,65,108,108,111,119,45,79,114,105,103,105,110};
	private static final byte[] RESPONSE_HEADER_VALUE = {42};
	private static final byte[] LOGGER_NAME = {102,114,97,109,101,119,111,114,107,45,101,120,99,101,112,116,105,111,110};
	
	static Logging log = Logging.getLogging(new String(LOGGER_NAME));
	
	/**
	 * init assigns this only when the INIT_CLASS_PROPERTY setting names a class; otherwise it
	 * stays null.
	 */
	public static AppInit app;
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		// The header is set before dispatch, so error responses carry it as well.
		res.setHeader(new String(RESPONSE_HEADER_NAME), new String(RESPONSE_HEADER_VALUE));
		// Encodings are fixed before any parameter is read, because a request encoding set after
		// parameters are parsed has no effect.
		req.setCharacterEncoding(CharsetUtils.utf);
		res.setCharacterEncoding(CharsetUtils.utf);
		String urlStr = req.getServletPath();
		try {
			// A null result means no BaseFilter handles this path, and the request continues down
			// the chain unchanged.
			BaseFilter filter = FilterUtils.getFilter(urlStr);
			if (filter != null) {
				filter.doFilter(req, res, chain);
			}else {
				chain.doFilter(req, res);
			}
			// Commit runs only when dispatch returns normally; if commit itself throws, the catch
			// below rolls back instead.
			DataSourceManager.commit();
		} catch (Exception e) {
			log.info(urlStr+new String(LOG_SEPARATOR)+e.getMessage());
			e.printStackTrace();
			DataSourceManager.rollback();
			// Wrapping lets the container see the failure after the rollback has already run.
			throw new ServletException(e);
		}finally {
			// This runs after commit or rollback, so the connection is released only once the
			// transaction is settled.
			ConnectionUtils.close();
			DataSourceManager.printState();
		}
	}

	/**
	 * Errors are printed and swallowed so shutdown continues; if delLib throws,
	 * MQReceUtils.destroy is skipped.
	 */
	public void destroy() {
		try {
			log.info(new String(DESTROY_LOG_TEXT));
			LibUtils.delLib();
			MQReceUtils.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			// selfLoad chooses between two start-up paths; the other path loads the library before
			// the LicUtils calls and deletes it again after cinit.
			boolean flag = FilterUtils.selfLoad();
			if (flag) {
				FilterUtils.jinit();
			}else {
				LibUtils.initLibPath();
				LibUtils.loadLib();
				LicUtils.initMid();
				LicUtils.init();
				FilterUtils.cinit();
				LibUtils.delLib();
			}
			String appInitClassName = AppConfig.getStringPro(new String(INIT_CLASS_PROPERTY));
			if (StrUtils.isNotNull(appInitClassName)) {
				// The named class needs a public no-argument constructor and must implement
				// AppInit, or the cast fails.
				app = (AppInit) Class.forName(appInitClassName).newInstance();
				app.init();
			}
		} catch (Exception e) {
			// Any init failure is only printed, so the filter still starts and app may remain
			// null.
			e.printStackTrace();
		}
	}
}
