/*
 * Stand-in for the WeChat API that com.base.weixin.utils.WeiXinUtil calls; the real service
 * can't be had here. Not WeChat: a small loopback server (HTTPS, and HTTP for the media download
 * address) that answers each path WeiXinUtil calls with a reply of the form the code reads, made
 * from the request. It issues the token "token-<appid>" and refuses any other token with an
 * errcode, keeps uploaded media and hands them back on download, stores one menu, and answers
 * sends with errcode 0. Tests resolve the API host names to 127.0.0.1 (stubs/wechat-hosts).
 */
package com.base.stubs;

import com.alibaba.fastjson.JSONObject;
import com.base.utils.StreamUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests from both servers go through one handler that logs method, path, query and body into
 * the two public lists in arrival order, then picks a reply by how the path ends, so a path
 * matching no branch gets errcode 40066.
 */
public class WeChatApi {

	/** Each request as "METHOD path?query", with its body under the same index in bodies. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();

	private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger seq = new AtomicInteger();
	private volatile String menu;
	private final HttpsServer https;
	private final HttpServer http;

	public WeChatApi(String keyStore, String password, int httpsPort, int httpPort) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			byte[] body = StreamUtils.InputStreamToByte(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			bodies.add(body);
			Map<String, String> params = params(query);
			Object reply = reply(path, params, body, exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private Object reply(String path, Map<String, String> params, byte[] body, String contentType) {
		if (path.endsWith("/token")) {
			// Any appid is accepted with any secret except "bad", unlike WeChat, which checks the
			// secret against the appid.
			if (params.get("appid") == null || "bad".equals(params.get("secret"))) {
				return error(40125, "invalid appsecret");
			}
			return json("access_token", "token-" + params.get("appid"), "expires_in", 7200);
		}
		if (path.endsWith("/oauth2/access_token")) {
			// Any code, even a missing one, yields a token here, whereas WeChat refuses codes that
			// are invalid or already used.
			return json("access_token", "web-" + params.get("code"), "openid", "openid-" + params.get("code"), "expires_in", 7200);
		}
		String token = params.get("access_token");
		// Any token with either prefix passes, whichever appid it came from, while WeChat accepts
		// only a current token it issued.
		if (token == null || !(token.startsWith("token-") || token.startsWith("web-"))) {
			return error(40001, "invalid credential");
		}
		if (path.endsWith("/getticket")) {
			return json("errcode", 0, "errmsg", "ok", "ticket", "ticket-" + token, "expires_in", 7200);
		}
		if (path.endsWith("/media/upload") || path.endsWith("/media/uploadimg")) {
			String id = "media-" + seq.incrementAndGet();
			media.put(id, filePart(body, contentType));
			return path.endsWith("img") ? json("url", "http://file.api.weixin.qq.com/cgi-bin/media/get?media_id=" + id)
					: json("type", params.get("type"), "media_id", id, "created_at", System.currentTimeMillis() / 1000);
		}
		if (path.endsWith("/media/get")) {
			byte[] data = media.get(params.get("media_id"));
			return data == null ? error(40007, "invalid media_id") : data;
		}
		if (path.endsWith("/media/uploadnews")) {
			JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
			return json("type", "news", "media_id", "news-" + seq.incrementAndGet(), "created_at", System.currentTimeMillis() / 1000);
		}
		if (path.endsWith("/menu/create")) {
			menu = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)).toJSONString();
			return error(0, "ok");
		}
		if (path.endsWith("/menu/get")) {
			return menu == null ? error(46003, "menu no exist") : "{\"menu\":" + menu + "}";
		}
		if (path.endsWith("/menu/delete")) {
			menu = null;
			return error(0, "ok");
		}
		if (path.endsWith("/qrcode/create")) {
			JSONObject request = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
			String ticket = "qr-" + seq.incrementAndGet();
			return json("ticket", ticket, "expire_seconds", request.getIntValue("expire_seconds"), "url", "http://weixin.qq.com/q/" + ticket);
		}
		if (path.endsWith("/user/info") || path.endsWith("/sns/userinfo")) {
			return json("subscribe", 1, "openid", params.get("openid"), "nickname", "nick-" + params.get("openid"));
		}
		if (path.contains("/message/")) {
			JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
			return json("errcode", 0, "errmsg", "ok", "msg_id", seq.incrementAndGet());
		}
		return error(40066, "invalid url");
	}

	private static String error(int code, String message) {
		return json("errcode", code, "errmsg", message);
	}

	private static String json(Object... keysAndValues) {
		JSONObject json = new JSONObject(true);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return json.toJSONString();
	}

	/** The content of the multipart part that carries a filename. */
	private static byte[] filePart(byte[] body, String contentType) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (part.contains("filename=") && start >= 0) {
				String content = part.substring(start + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return new byte[0];
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
