/*
 * The http helper sends a request through HttpURLConnection and collects the status, headers and
 * body. Recorder runs a loopback server that logs each request and answers from a reply table
 * keyed by path. stub builds map-backed dynamic proxies. setting rewrites AppConfig's loaded
 * properties through reflection. sql and count run statements on the database described by the
 * url, user and password settings.
 */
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
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return new String(body, "UTF-8");
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			// Only the first value is returned, and null when the header is absent.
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
		// Output is enabled only when there is a body, so a bodiless GET stays a plain GET.
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		Response response = new Response();
		response.status = conn.getResponseCode();
		response.headers = conn.getHeaderFields();
		// For statuses of 400 and above getInputStream would throw, so the body is read from the
		// error stream instead.
		InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		// getErrorStream can return null, which gives an empty body rather than an exception.
		response.body = in == null ? new byte[0] : StreamUtils.InputStreamToByte(in);
		return response;
	}

	/** A loopback HTTP server that records each request and answers with the reply for its path. */
	public static class Recorder implements AutoCloseable {
		public final com.sun.net.httpserver.HttpServer server;
		public final List<Map<String, Object>> requests = new java.util.concurrent.CopyOnWriteArrayList<Map<String, Object>>();
		public final Map<String, byte[]> replies = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

		public Recorder() throws Exception {
			// Port 0 asks the system for a free port, and url reads back the port it chose.
			server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				Map<String, Object> request = new HashMap<String, Object>();
				request.put("method", exchange.getRequestMethod());
				request.put("uri", exchange.getRequestURI().toString());
				request.put("headers", exchange.getRequestHeaders());
				request.put("body", StreamUtils.InputStreamToByte(exchange.getRequestBody()));
				requests.add(request);
				// Replies are matched on the path alone, so the query string does not count.
				byte[] reply = replies.get(exchange.getRequestURI().getPath());
				exchange.getResponseHeaders().add("X-Reply", "yes");
				// With no reply the status is 404 and the length is -1, which sends no body;
				// otherwise the status is 200 and the length is exactly that of the reply.
				exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
				if (reply != null) {
					exchange.getResponseBody().write(reply);
				}
				exchange.close();
			});
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort();
		}

		public Map<String, Object> last() {
			// Throws IndexOutOfBoundsException when no request has been recorded yet.
			return requests.get(requests.size() - 1);
		}

		public String lastBody() throws Exception {
			return new String((byte[]) last().get("body"), "UTF-8");
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	public static Response get(String url) throws Exception {
		return http("GET", url, null, null);
	}

	/** An interface implemented by a map from method name to return value; setAttribute-style calls are stored. */
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, final Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// Any two-argument method whose name starts with set stores its second argument under
			// the text of its first, so setAttribute("k", v) followed by getAttribute("k") returns
			// v.
			if (method.getName().startsWith("set") && args != null && args.length == 2) {
				values.put(String.valueOf(args[0]), args[1]);
				return null;
			}
			if (method.getName().equals("getAttribute")) {
				return values.get(String.valueOf(args[0]));
			}
			// Every other call, equals and hashCode included, returns the value stored under the
			// method name; a primitive return type with no entry makes the proxy throw
			// NullPointerException.
			return values.get(method.getName());
		});
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	/** Changes a setting of AppConfig for this test JVM and gives back the old value (null removes it). */
	public static String setting(String key, String value) throws Exception {
		// Reaches AppConfig's private props field, so a change affects every later read in this
		// JVM; pass the returned value back to restore the setting.
		java.lang.reflect.Field field = AppConfig.class.getDeclaredField("props");
		field.setAccessible(true);
		java.util.Properties props = (java.util.Properties) field.get(null);
		String old = props.getProperty(key);
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		return old;
	}

	public static com.base.utils.ParaMap para(Object... keysAndValues) {
		com.base.utils.ParaMap p = new com.base.utils.ParaMap();
		p.putAll(map(keysAndValues));
		return p;
	}

	public static Connection connect(String prefix) throws Exception {
		// prefix selects a group of settings: for prefix x the keys are xurl, xuser and xpassword,
		// and the empty prefix uses url, user and password.
		return DriverManager.getConnection(AppConfig.getStringPro(prefix + "url"), AppConfig.getStringPro(prefix + "user"),
				AppConfig.getStringPro(prefix + "password"));
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = connect(""); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				// Statements run in order, and the first failure stops the rest.
				st.execute(statement);
			}
		}
	}

	public static long count(String query) throws Exception {
		try (Connection conn = connect(""); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			// Reads the first column of the first row, so the query must return at least one row.
			rs.next();
			return rs.getLong(1);
		}
	}
}
