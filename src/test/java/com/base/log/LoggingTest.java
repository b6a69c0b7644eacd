/*
 * Checks where log lines go for each logType setting: local writes to a per-catalog file, remote
 * posts to the log server, mix does both, and console prints the message. Each test builds its
 * catalog name from System.nanoTime, so it starts with no file and no records. Every setting a
 * test changes is restored in finally. The class also covers the layout's context prefix,
 * per-thread request ids, and the client-ip and log-file helpers in com.base.web.LogUtils.
 */
package com.base.log;

import static com.base.TestSupport.map;
import static com.base.TestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.TestSupport;
import com.base.TestSupport.Recorder;
import com.base.utils.ParaMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** Logging by logType, the layout, request ids and the web LogUtils helpers. */
public class LoggingTest {

	/**
	 * Reads the catalog's log file, or returns an empty list when nothing has written to it yet.
	 */
	static List<String> lines(String catalog) throws Exception {
		File file = new File(LogUtils.getFilePath(catalog));
		return file.exists() ? FileUtils.readLines(file, "UTF-8") : java.util.Collections.<String>emptyList();
	}

	@Test
	public void localLogsGoToTheCatalogFileAndFrameworkOnlyWhenEnabled() throws Exception {
		String catalog = "local" + System.nanoTime();
		// The request id taken from _rid appears in each line after the timestamp, followed by the
		// calling class, method and line number. The logger made with level_error drops the info
		// message, so only one line is written.
		ReqUtils.initRId(TestSupport.para("_rid", "R42"));
		Logging.getLogging(catalog).info("hello");
		Logging.getLogging(catalog, Logging.level_error).info("dropped by level");
		assertTrue(LogUtils.getFilePath(catalog).startsWith("/tmp/base-files/logs/"));
		List<String> lines = lines(catalog);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} R42 \\[com\\.base\\.log\\.LoggingTest\\.localLogs\\w+:\\d+\\] INFO hello"));
		// A catalog named framework... is skipped unless frameworkLogEnable is TRUE.
		String framework = "framework" + System.nanoTime();
		Logging.getLogging(framework).info("skipped");
		assertEquals(0, lines(framework).size());
		String enable = TestSupport.setting("frameworkLogEnable", "TRUE");
		try {
			Logging.getLogging(framework).error("kept");
			assertTrue(lines(framework).get(0).endsWith(" ERROR kept"));
		} finally {
			TestSupport.setting("frameworkLogEnable", enable);
		}
	}

	@Test
	public void remoteAndMixedLogsArePostedToTheLogServer() throws Exception {
		try (Recorder server = new Recorder()) {
			server.replies.put("/upClient", "{}".getBytes());
			String logUrl = TestSupport.setting("logUrl", server.url());
			String logType = TestSupport.setting("logType", "remote");
			String catalog = "remote" + System.nanoTime();
			try {
				Logging.getLogging(catalog).info("sent");
				TestSupport.setting("logType", "mix");
				Logging.getLogging(catalog).info("both");
				assertEquals("remote logs are not written here", 1, lines(catalog).size());
				// The server sees both posts, from the remote and the mix calls, only after
				// LogClient.start, so the loop waits up to about five seconds. The first body is
				// JSON carrying the content and the catalog.
				LogClient.start();
				for (int i = 0; i < 100 && server.requests.size() < 2; i++) {
					Thread.sleep(50);
				}
				assertEquals(2, server.requests.size());
				assertEquals("/upClient?module=base&service=LogServer&method=write", server.requests.get(0).get("uri"));
				JSONObject record = JSON.parseObject(new String((byte[]) server.requests.get(0).get("body"), "UTF-8"));
				assertEquals("sent", record.getString("content"));
				assertEquals(catalog, record.getString("catalog"));
				// With console, only the message text reaches System.out. System.out is swapped
				// for a buffer here and restored in finally.
				TestSupport.setting("logType", "console");
				PrintStream out = System.out;
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				System.setOut(new PrintStream(printed, true));
				try {
					Logging.getLogging(catalog).info("printed");
				} finally {
					System.setOut(out);
				}
				assertEquals("printed", printed.toString().trim());
			} finally {
				TestSupport.setting("logUrl", logUrl);
				TestSupport.setting("logType", logType);
			}
		}
	}

	@Test
	public void layoutPrefixesTheContextAndRequestIdsAreKeptPerThread() {
		// When contextPath is set, the layout puts it and two dashes before the formatted text.
		// contextPath is static, so it is cleared again afterwards.
		ExPatternLayout layout = new ExPatternLayout();
		layout.setConversionPattern("%m");
		ExPatternLayout.contextPath = "/app";
		LoggingEvent event = new LoggingEvent("x", Logger.getLogger("x"), Level.INFO, "msg", null);
		assertEquals("/app--msg", layout.format(event));
		ExPatternLayout.contextPath = "";
		// Without _rid, initRId creates an id made of R and twenty digits, and a new id on each
		// call.
		ReqUtils.initRId(new ParaMap());
		String generated = ReqUtils.getRId();
		assertTrue(generated, generated.matches("R\\d{20}"));
		ReqUtils.initRId(new ParaMap());
		assertNotEquals(generated, ReqUtils.getRId());
	}

	@Test
	public void webLogUtilsFindsTheClientIpAndTheLogFile() {
		// getClientIp returns null when the request has no headers and no remote address.
		// Otherwise it skips an "unknown" x-forwarded-for, takes the last entry of a
		// comma-separated Proxy-Client-IP, and falls back to getRemoteAddr.
		HttpServletRequest proxied = stub(HttpServletRequest.class, map());
		assertEquals(null, com.base.web.LogUtils.getClientIp(proxied));
		HttpServletRequest forwarded = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
					if (m.getName().equals("getHeader")) {
						return "x-forwarded-for".equals(a[0]) ? "unknown" : "Proxy-Client-IP".equals(a[0]) ? "1.1.1.1, 2.2.2.2" : null;
					}
					return m.getName().equals("getRemoteAddr") ? "9.9.9.9" : null;
				});
		assertEquals("2.2.2.2", com.base.web.LogUtils.getClientIp(forwarded));
		HttpServletRequest direct = stub(HttpServletRequest.class, map("getRemoteAddr", "127.0.0.1"));
		assertEquals("127.0.0.1", com.base.web.LogUtils.getClientIp(direct));
		// After getLogFile, the root logger has an appender named file.
		com.base.web.LogUtils.getLogFile();
		assertFalse(Logger.getRootLogger().getAppender("file") == null);
	}
}
