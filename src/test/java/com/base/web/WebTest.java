/*
 * Runs the webapp from src/main/webapp in an embedded Jetty server on a free port and sends real
 * HTTP requests through TestSupport. FilterUtils picks the info, direct or redirect filter by the
 * first part of the path. direct and redirect run only those service methods whose
 * module_service_method key has been added to their static msmList, and each test adds the keys it
 * needs. The web_log table created at start lets one test see whether a failing request's insert
 * was kept.
 */
package com.base.web;

import static com.base.TestSupport.get;
import static com.base.TestSupport.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.TestSupport;
import com.base.TestSupport.Response;
import com.base.utils.StreamUtils;
import com.base.web.filter.DirectFilter;
import com.base.web.filter.FilterUtils;
import com.base.web.filter.InfoFilter;
import com.base.web.filter.ReDirectFilter;
import com.base.web.lib.LicUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AppFilter in Jetty with the web.xml as shipped. */
public class WebTest {

	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Recreates web_log so that row counts start from zero on each run.
		TestSupport.sql("drop table if exists web_log", "create table web_log(name varchar(20))");
		// Port 0 lets Jetty pick a free port, which is read back from the first connector to form
		// base.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// With parent loader priority, the webapp uses the test's copies of classes such as
		// DirectFilter, so the msmList entries added by the tests reach the running server.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// After stop, no .so file may remain in /lic.
		File[] libs = new File("/lic").listFiles((dir, name) -> name.endsWith(".so"));
		assertEquals("destroy deletes the library copy", 0, libs.length);
	}

	@Test
	public void infoShowsTheMissingLicenceWithThisMachinesMid() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		// With no licence, mid is the host name. The info page shows it together with the expected
		// licence path /lic/<host>.json.
		assertEquals(host, LicUtils.mid);
		Response response = get(base + "/info");
		assertEquals("*", response.header("Access-Control-Allow-Origin"));
		String page = response.text();
		assertTrue(page, page.contains(host + "<br/>"));
		assertTrue(page, page.contains("/lic/" + host + ".json"));
		assertTrue(page, page.contains("Mid:" + host));
		assertNull("no licence, so no licensed filter", FilterUtils.getFilter("/data"));
	}

	@Test
	public void writeGzipsWhenTheClientAcceptsIt() throws Exception {
		// The plain body is fetched first for comparison with the unzipped one. Content-Length
		// must equal the compressed size.
		byte[] plain = get(base + "/info").body;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip");
		Response zipped = http("GET", base + "/info", headers, null);
		assertEquals("gzip", zipped.header("Content-Encoding"));
		assertEquals(String.valueOf(zipped.body.length), zipped.header("Content-Length"));
		assertArrayEquals(plain, StreamUtils.InputStreamToByte(new GZIPInputStream(new ByteArrayInputStream(zipped.body))));
	}

	@Test
	public void directRunsListedMethodsAndRefusesOthers() throws Exception {
		DirectFilter.msmList.add("base_Sample_echo");
		DirectFilter.msmList.add("base_Test_t1");
		// The direct path carries name=value pairs joined by underscores after direct_. echo
		// returns the parsed map, so module appears in it alongside x.
		JSONObject echo = JSON.parseObject(get(base + "/direct_module=base_service=Sample_method=echo_x=1").text());
		assertEquals("1", echo.getString("x"));
		assertEquals("base", echo.getString("module"));
		Response t1 = get(base + "/direct_module=base_service=Test_method=t1");
		assertEquals(200, t1.status);
		// t1 writes nothing itself, so a 200 with an empty body is the success case.
		assertEquals("t1 ran without error", 0, t1.body.length);
		// t2 is not in msmList, so the filter answers with state 3, a message that starts with the
		// key, and a sign.
		JSONObject refused = JSON.parseObject(get(base + "/direct_module=base_service=Test_method=t2").text());
		assertEquals(3, refused.getIntValue("state"));
		assertTrue(refused.getString("msg").startsWith("base_Test_t2 "));
		assertTrue(refused.containsKey("sign"));
	}

	@Test
	public void redirectRunsListedMethodsAndRefusesOthers() throws Exception {
		ReDirectFilter.msmList.add("base_Sample_echo");
		// redirect paths carry name_value pairs separated by double underscores after redirect-.
		JSONObject echo = JSON.parseObject(get(base + "/redirect-module_base__service_Sample__method_echo__x_5").text());
		assertEquals("5", echo.getString("x"));
		assertEquals("Sample", echo.getString("service"));
		ReDirectFilter.msmList.remove("base_Sample_echo");
		Response refused = get(base + "/redirect-module_base__service_Sample__method_echo__x_5");
		// After the key is removed, the same request fails with status 500.
		assertEquals("the refusal reaches the client", 500, refused.status);
	}

	@Test
	public void everyRequestCommitsOrRollsBackItsConnection() throws Exception {
		// The first insert is committed. The second carries a bare fail segment, so insert throws
		// after writing its row and the row must be rolled back.
		DirectFilter.msmList.add("base_Sample_insert");
		get(base + "/direct_module=base_service=Sample_method=insert_name=kept");
		get(base + "/direct_module=base_service=Sample_method=insert_name=dropped_fail");
		assertEquals(1, TestSupport.count("select count(*) from web_log where name='kept'"));
		assertEquals(0, TestSupport.count("select count(*) from web_log where name='dropped'"));
	}

	@Test
	public void parseRequestPureDecodesQueryParameters() throws Exception {
		ReDirectFilter.msmList.add("base_Sample_pure");
		// Percent-escapes are decoded once, so %2B gives + rather than a space and %25 gives %.
		// Multibyte escapes are read as UTF-8.
		JSONObject pure = JSON.parseObject(get(base + "/redirect-module_base__service_Sample__method_pure?name=%E4%B8%AD&n=1%2B1&p=50%25").text());
		assertEquals("中", pure.getString("name"));
		assertEquals("1+1", pure.getString("n"));
		assertEquals("50%", pure.getString("p"));
	}

	@Test
	public void parseRequestPartReadsMultipartAndRawBodies() throws Exception {
		ReDirectFilter.msmList.add("base_Sample_part");
		String boundary = "XyZ";
		// The body has two parts, a field f and a file up. The file comes back as text because
		// part converts byte arrays, and q from the query string is merged into the same map.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfield\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello file\r\n"
				+ "--XyZ--\r\n";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
		String url = base + "/redirect-module_base__service_Sample__method_part?q=1";
		JSONObject part = JSON.parseObject(http("POST", url, headers, body.getBytes("UTF-8")).text());
		assertEquals("field", part.getString("f"));
		assertEquals("hello file", part.getString("up"));
		assertEquals("1", part.getString("q"));
		// A body that is not multipart is returned whole under content.
		headers.put("Content-Type", "application/octet-stream");
		JSONObject raw = JSON.parseObject(http("POST", url, headers, "raw body".getBytes("UTF-8")).text());
		assertEquals("raw body", raw.getString("content"));
	}

	@Test
	public void filterKeyIsTheTextBeforeTheFirstDashOrUnderscore() throws Exception {
		// The text before the first dash or underscore picks the filter, so /info and /info_x
		// share one instance.
		assertSame(FilterUtils.getFilter("/info"), FilterUtils.getFilter("/info_x"));
		assertTrue(FilterUtils.getFilter("/info") instanceof InfoFilter);
		assertTrue(FilterUtils.getFilter("/direct_module=a") instanceof DirectFilter);
		assertTrue(FilterUtils.getFilter("/redirect-module_a") instanceof ReDirectFilter);
		// In /direct_a-b the dash ends the key at direct_a, which matches no filter.
		assertNull("a dash wins over an earlier underscore", FilterUtils.getFilter("/direct_a-b"));
		assertNull(FilterUtils.getFilter("/other"));
		assertFalse(FilterUtils.selfLoad());
	}
}
