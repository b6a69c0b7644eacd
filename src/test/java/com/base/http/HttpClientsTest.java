package com.base.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.base.TestSupport;
import com.base.TestSupport.Recorder;
import com.base.ds.DataSourceManager;
import com.base.ds.WrapConnection;
import com.base.dt.DTBean;
import com.base.dt.DTClient;
import com.base.dt.DTDriver;
import com.base.utils.ParaMap;
import com.base.weixin.utils.HttpPostUtil;
import com.base.weixin.utils.HttpRequestUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The HTTP clients against a loopback server, checked by what arrived there. */
public class HttpClientsTest {

	Recorder server;

	@Before
	public void start() throws Exception {
		server = new Recorder();
	}

	@After
	public void stop() {
		server.close();
	}

	@SuppressWarnings("unchecked")
	static String header(Map<String, Object> request, String name) {
		return ((Map<String, List<String>>) request.get("headers")).get(name).get(0);
	}

	@Test
	public void httpManagerPostsAndReadsHeaders() throws Exception {
		server.replies.put("/api", "{\"ok\":1}".getBytes());
		assertEquals("{\"ok\":1}", HttpManager.getData(server.url() + "/api", "data=中"));
		assertEquals("POST", server.last().get("method"));
		assertEquals("data=中", server.lastBody());
		Map<String, Object> head = new HashMap<String, Object>();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("X-Token", "abc");
		head.put("headers", headers);
		assertArrayEquals("{\"ok\":1}".getBytes(), HttpManager.getDataByte(server.url() + "/api?x=1", head));
		assertEquals("abc", header(server.last(), "X-token"));
		assertEquals("/api?x=1", server.last().get("uri"));
		assertEquals("yes", ((Map<?, ?>) head.get("responseHeaders")).get("X-reply"));
		assertEquals("{\"ok\":1}", HttpManager.getDataString(server.url() + "/api"));
		try {
			HttpManager.getDataString(server.url() + "/missing");
			fail("a failed call throws");
		} catch (Exception expected) {
			assertTrue(expected.toString(), expected instanceof FileNotFoundException);
		}
	}

	@Test
	public void httpPostUtilSendsFieldsAndFiles() throws Exception {
		server.replies.put("/up", "done".getBytes());
		File file = File.createTempFile("post", ".bin");
		Files.write(file.toPath(), new byte[] {1, 2, 3, 'x'});
		HttpPostUtil poster = new HttpPostUtil(server.url() + "/up");
		poster.addParameter("name", "a b&c");
		poster.addParameter("file", file);
		assertEquals("done", poster.send());
		String body = new String((byte[]) server.last().get("body"), "ISO-8859-1");
		String boundary = header(server.last(), "Content-type").split("boundary=")[1];
		assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\na+b%26c\r\n"));
		assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\"\r\n"));
		assertTrue(body, body.contains("\r\n\r\n\u0001\u0002\u0003x\r\n"));
		assertTrue(body, body.endsWith("--" + boundary + "--\r\n\r\n"));
		poster.setUrl(server.url() + "/none");
		assertNull(poster.send());
		file.delete();
	}

	@Test
	public void httpRequestUtilSendsBytesAndReadsStreams() throws Exception {
		server.replies.put("/b", "bytes".getBytes());
		assertArrayEquals("bytes".getBytes(), HttpRequestUtil.httpRequest_byte(server.url() + "/b?a=1", "GET", "c=2".getBytes()));
		assertEquals("/b?a=1&c=2", server.last().get("uri"));
		HttpRequestUtil.httpRequest_byte(server.url() + "/b", "POST", "payload".getBytes());
		assertEquals("payload", server.lastBody());
		assertEquals(0, HttpRequestUtil.httpRequest_byte(server.url() + "/none", "GET", null).length);
		assertArrayEquals("bytes".getBytes(), HttpRequestUtil.readInputStream(HttpRequestUtil.getInputStream(server.url() + "/b")));
		assertNull(HttpRequestUtil.getInputStream(server.url() + "/none"));
	}

	@Test
	public void remoteServiceCallsAndDistributedRollbackPostToTheApiUrl() throws Exception {
		String apiUrl = TestSupport.setting("api_url", server.url());
		try {
			server.replies.put("/sys/data", "{\"sum\":5}".getBytes());
			ParaMap in = new ParaMap();
			in.putAll(TestSupport.map("system", "sys", "module", "base", "service", "Sample", "method", "add"));
			assertEquals(5, HttpUtils.getData(in).get("sum"));
			assertEquals("/sys/data?module=base&service=Sample&method=add&dt=1", server.last().get("uri"));
			assertTrue(DTClient.validDt(TestSupport.para("dt", "1")));

			DTBean bean = new DTBean();
			bean.system = "sys";
			bean.module = "base";
			bean.service = "Sample";
			bean.method = "add";
			bean.map = new ParaMap();
			DataSourceManager.getConnection();
			DTDriver.addDTBean(bean);
			DataSourceManager.rollback();
			assertEquals("/sys/data?module=base&service=Sample&method=addRollback", server.last().get("uri"));
			int calls = server.requests.size();
			DTDriver.rollback();
			assertEquals("rolled back beans are cleared", calls, server.requests.size());
			DTDriver.addDTBean(bean);
			((WrapConnection) DataSourceManager.getConnection()).realClose();
			DataSourceManager.rollback();
			assertEquals("a failed local rollback still rolls back remotely", calls + 1, server.requests.size());
		} finally {
			TestSupport.setting("api_url", apiUrl);
			DataSourceManager.closeAllConnection();
		}
	}
}
