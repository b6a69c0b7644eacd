package com.base;

import com.base.utils.StreamUtils;
import com.base.web.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers shared by the tests: plain HTTP calls, interface stand-ins and direct SQL. */
public class TestSupport {

	public static class Response {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String text() throws Exception {
			return new String(body, "UTF-8");
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(0);
		}
	}

	public static Response http(String method, String url, Map<String, String> headers, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		Response response = new Response();
		response.status = conn.getResponseCode();
		response.headers = conn.getHeaderFields();
		InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		response.body = in == null ? new byte[0] : StreamUtils.InputStreamToByte(in);
		return response;
	}

	public static Response get(String url) throws Exception {
		return http("GET", url, null, null);
	}

	/** An interface implemented by a map from method name to return value; setAttribute-style calls are stored. */
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, final Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getName().startsWith("set") && args != null && args.length == 2) {
				values.put(String.valueOf(args[0]), args[1]);
				return null;
			}
			if (method.getName().equals("getAttribute")) {
				return values.get(String.valueOf(args[0]));
			}
			return values.get(method.getName());
		});
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	public static Connection connect(String prefix) throws Exception {
		return DriverManager.getConnection(AppConfig.getStringPro(prefix + "url"), AppConfig.getStringPro(prefix + "user"),
				AppConfig.getStringPro(prefix + "password"));
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = connect(""); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	public static long count(String query) throws Exception {
		try (Connection conn = connect(""); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
