/*
 * Tests the WeChat helpers in three ways. SignUtil and MessageUtil run purely locally.
 * WeiXinUtil's API calls go to a WeChatApi server, started once for the class on ports 443 and 80
 * with a keystore under target/wechat, and the URL and file-name helpers are checked without any
 * server. The server records each request line and body in its requests and bodies lists, which
 * lastRequest and lastBody read to check what was sent. Each API call is tried with the token the
 * server issued and again with stale, which the server answers with errors.
 */
package com.base.weixin;

import static com.base.TestSupport.para;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.base.TestSupport;
import com.base.stubs.WeChatApi;
import com.base.utils.ParaMap;
import com.base.weixin.utils.MessageUtil;
import com.base.weixin.utils.SignUtil;
import com.base.weixin.utils.WeiXinUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signatures, message XML and the WeChat API calls against the stand-in in stubs/. */
public class WeChatTest {

	/**
	 * Started in start and stopped in stop, and shared by every test in the class.
	 */
	static WeChatApi api;

	@BeforeClass
	public static void start() throws Exception {
		api = new WeChatApi("target/wechat/server.p12", "changeit", 443, 80);
	}

	@AfterClass
	public static void stop() {
		api.stop();
	}

	/**
	 * Computes the lowercase hex SHA-1 of the UTF-8 text independently, so that SignUtil's results
	 * have something to be compared with.
	 */
	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void signaturesMatchTheWeChatRules() throws Exception {
		// The expected signature hashes token, timestamp and nonce in sorted order: "123" < "Z" <
		// "abc" by char code, so swapping the last two arguments gives the same result.
		String signature = sha1("123" + "Z" + "abc");
		assertTrue(SignUtil.checkSignature("abc", signature, "Z", "123"));
		// An uppercase signature is also accepted, while a null signature is refused rather than
		// throwing.
		assertTrue(SignUtil.checkSignature("abc", signature.toUpperCase(), "123", "Z"));
		assertFalse(SignUtil.checkSignature("abd", signature, "Z", "123"));
		assertFalse(SignUtil.checkSignature("abc", null, "Z", "123"));
		Map<String, String> sign = SignUtil.jssdkSign("TICKET", "http://a/b?c=1");
		assertEquals(5, sign.size());
		String nonce = null;
		String timestamp = null;
		// The map's keys are not named here, so the nonce is found as a 36-character UUID-like
		// value and the timestamp as ten digits.
		for (String value : sign.values()) {
			if (value.matches("[0-9a-f-]{36}")) {
				nonce = value;
			} else if (value.matches("\\d{10}")) {
				timestamp = value;
			}
		}
		assertTrue(sign.containsValue("TICKET"));
		assertTrue(sign.containsValue("http://a/b?c=1"));
		// The expected signature is SHA-1 over the four fields in alphabetical key order, joined
		// as a query string.
		assertTrue(sign.containsValue(sha1("jsapi_ticket=TICKET&noncestr=" + nonce + "&timestamp=" + timestamp + "&url=http://a/b?c=1")));
	}

	/** A reply parameter map that answers every key with one value, so no key needs naming. */
	static class AnyKey extends ParaMap {
		private static final long serialVersionUID = 1L;
		/**
		 * Returned for every getString, so each field of a reply built from this map holds this
		 * text, including the message type that picks the builder.
		 */
		final String value;
		/**
		 * Returned for every getList, supplying the articles of a news reply; it is null for the
		 * other types.
		 */
		final List<ParaMap> entries;

		AnyKey(String value, List<ParaMap> entries) {
			this.value = value;
			this.entries = entries;
		}

		@Override
		public String getString(Object key) {
			return value;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> List<T> getList(Object key) {
			return (List<T>) entries;
		}
	}

	/**
	 * Parses reply text as XML, so a malformed reply fails the test.
	 */
	static Element xml(String text) throws Exception {
		Document document = new SAXReader().read(new StringReader(text));
		return document.getRootElement();
	}

	/**
	 * Wraps the text as a request whose getInputStream reads its UTF-8 bytes. isFinished turns
	 * true once every byte has been read.
	 */
	static HttpServletRequest body(String text) throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
		final ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		return TestSupport.stub(HttpServletRequest.class, TestSupport.map("getInputStream", stream));
	}

	@Test
	public void messagesAreParsedAndRepliesBuiltByType() throws Exception {
		// CDATA content is unwrapped, and the five child elements give five entries.
		Map<String, String> message = MessageUtil.parseXml(body("<xml><ToUserName><![CDATA[gh_1]]></ToUserName><FromUserName>o1</FromUserName>"
				+ "<MsgType>text</MsgType><Content>hi 你好</Content><MsgId>7</MsgId></xml>"));
		assertEquals("hi 你好", message.get("Content"));
		assertEquals("gh_1", message.get("ToUserName"));
		assertEquals(5, message.size());
		try {
			// A document whose DOCTYPE declares an external entity must throw instead of reading
			// the entity.
			MessageUtil.parseXml(body("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><xml><a>&e;</a></xml>"));
			fail("a DOCTYPE is refused");
		} catch (Exception expected) {
		}

		// A linked map keeps the types in a fixed order, each paired with the builder that
		// replyWeiXinMessage should choose for it.
		Map<String, java.util.function.Function<ParaMap, String>> builders = new java.util.LinkedHashMap<String, java.util.function.Function<ParaMap, String>>();
		builders.put(MessageUtil.TEXT, MessageUtil::replyTextMessage);
		builders.put(MessageUtil.IMAGE, MessageUtil::replyImageMessage);
		builders.put(MessageUtil.VOICE, MessageUtil::replyVoiceMessage);
		builders.put(MessageUtil.VIDEO, MessageUtil::replyVideoMessage);
		builders.put(MessageUtil.MUSIC, MessageUtil::replyMusicMessage);
		for (Map.Entry<String, java.util.function.Function<ParaMap, String>> builder : builders.entrySet()) {
			// Every field of this map is the type name, which steers replyWeiXinMessage to that
			// type. The reply must be well-formed XML with at least four child elements.
			String reply = MessageUtil.replyWeiXinMessage(new AnyKey(builder.getKey(), null));
			assertTrue(reply, xml(reply).elements().size() >= 4);
			// Any 13-digit run is masked as T, so two replies built in different milliseconds
			// still compare equal.
			assertEquals(builder.getValue().apply(new AnyKey(builder.getKey(), null)).replaceAll("\\d{13}", "T"), reply.replaceAll("\\d{13}", "T"));
		}
		List<ParaMap> entries = new ArrayList<ParaMap>();
		entries.add(new AnyKey("first-entry", null));
		entries.add(new AnyKey("second-entry", null));
		// A news reply lists its articles in the given order and states the count 2. With an empty
		// list it still parses and states 0.
		String news = MessageUtil.replyWeiXinMessage(new AnyKey("news", entries));
		xml(news);
		assertTrue(news, news.indexOf("first-entry") > 0 && news.indexOf("first-entry") < news.indexOf("second-entry"));
		assertTrue(news, news.contains(">2<"));
		assertTrue(xml(MessageUtil.replyNewsMessage(new AnyKey("news", new ArrayList<ParaMap>()))).asXML().contains(">0<"));
		// An unhandled type such as location gives null rather than a reply.
		assertNull(MessageUtil.replyWeiXinMessage(new AnyKey("location", null)));
	}

	/**
	 * Returns the last request line the server recorded; at least one call must have been made
	 * first.
	 */
	static String lastRequest() {
		return api.requests.get(api.requests.size() - 1);
	}

	static String lastBody() throws Exception {
		return new String(api.bodies.get(api.bodies.size() - 1), "UTF-8");
	}

	@Test
	public void apiCallsReachTheStandIn() throws Exception {
		// The returned map is checked by value: it must hold the token and the numbers 7200 and 1.
		// A bad secret gives a map containing 2 instead.
		ParaMap token = WeiXinUtil.getAccessToken("app1", "secret1");
		assertTrue(String.valueOf(token), token.containsValue("token-app1") && token.containsValue(7200) && token.containsValue(1));
		assertTrue(lastRequest(), lastRequest().startsWith("GET /cgi-bin/token?") && lastRequest().contains("appid=app1"));
		assertTrue(WeiXinUtil.getAccessToken("app1", "bad").containsValue(2));
		String at = "token-app1";

		// The ticket is derived from the token. A stale token gives a map containing 2.
		assertTrue(WeiXinUtil.getJSTicket(at).containsValue("ticket-token-app1"));
		assertTrue(WeiXinUtil.getJSTicket("stale").containsValue(2));

		File file = File.createTempFile("media", ".jpg");
		// The bytes include CR, LF and a zero byte, so the round trip shows that binary content
		// comes back unchanged.
		byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 13, 10, 0};
		Files.write(file.toPath(), picture);
		String mediaId = WeiXinUtil.uploadMedia(at, "image", file);
		assertTrue(lastRequest(), lastRequest().contains("type=image"));
		assertArrayEquals(picture, WeiXinUtil.downloadFile(at, mediaId));
		assertTrue(lastRequest(), lastRequest().startsWith("GET /cgi-bin/media/get?"));
		// With a stale token uploadMedia returns null. Downloading an unknown id returns the
		// server's error body containing 40007 instead of throwing.
		assertNull(WeiXinUtil.uploadMedia("stale", "image", file));
		assertTrue(new String(WeiXinUtil.downloadFile(at, "none")).contains("40007"));
		String streamed = WeiXinUtil.uploadFileByInputStream(at, "voice", "a.amr", new byte[] {9, 8, 7});
		assertArrayEquals(new byte[] {9, 8, 7}, WeiXinUtil.downloadFile(at, streamed));

		// source is the server's own media download URL, so uploadServerFile fetches the earlier
		// upload and stores it again under a new id.
		String source = "http://file.api.weixin.qq.com/cgi-bin/media/get?access_token=" + at + "&media_id=" + mediaId;
		String copied = WeiXinUtil.uploadServerFile(at, "image", source);
		assertArrayEquals(picture, WeiXinUtil.downloadFile(at, copied));
		assertNull(WeiXinUtil.uploadServerFile("stale", "image", source));
		String imageUrl = WeiXinUtil.uploadServerImage(at, source);
		assertTrue(imageUrl, imageUrl.startsWith("http://file.api.weixin.qq.com/"));
		assertNull(WeiXinUtil.uploadServerImage("stale", source));

		// The news id returned here feeds the mass send below, and lastBody confirms the article
		// JSON that was posted.
		ParaMap articles = para("articles", Arrays.asList(para("title", "T1", "thumb_media_id", mediaId)));
		String newsId = WeiXinUtil.uploadNewsMessage(at, articles);
		assertTrue(newsId, newsId.startsWith("news-"));
		assertEquals("T1", JSONObject.parseObject(lastBody()).getJSONArray("articles").getJSONObject(0).getString("title"));
		assertNull(WeiXinUtil.uploadNewsMessage("stale", articles));

		ParaMap mass = para("filter", para("is_to_all", true), "msgtype", "mpnews", "mpnews", para("media_id", newsId));
		// sendMessage and previewNewsMessage return numbers: 0 with the valid token and 40001 with
		// stale. sendTemplate and sendCustomerMessage return true or false instead.
		assertEquals(0, WeiXinUtil.sendMessage(at, mass));
		assertEquals(newsId, JSONObject.parseObject(lastBody()).getJSONObject("mpnews").getString("media_id"));
		assertEquals(40001, WeiXinUtil.sendMessage("stale", mass));
		assertEquals(0, WeiXinUtil.previewNewsMessage(at, para("touser", "o1", "msgtype", "mpnews")));
		assertEquals(40001, WeiXinUtil.previewNewsMessage("stale", para("touser", "o1")));
		assertTrue(WeiXinUtil.sendTemplate(at, para("touser", "o1", "template_id", "tpl")));
		assertEquals("tpl", JSONObject.parseObject(lastBody()).getString("template_id"));
		assertFalse(WeiXinUtil.sendTemplate("stale", para("touser", "o1")));
		assertTrue(WeiXinUtil.sendCustomerMessage(at, para("touser", "o1", "msgtype", "text")));
		assertFalse(WeiXinUtil.sendCustomerMessage("stale", para("touser", "o1")));

		// getUserOpenId exchanges code c9, and the access_token it returns feeds getUserInfo.
		JSONObject openId = WeiXinUtil.getUserOpenId("c9", "app1", "secret1");
		assertEquals("openid-c9", openId.getString("openid"));
		assertTrue(lastRequest(), lastRequest().contains("code=c9"));
		assertEquals("nick-o1", WeiXinUtil.getUserInfo("o1", openId.getString("access_token")).getString("nickname"));
		assertEquals(40001, WeiXinUtil.getUserInfo("o1", "stale").getIntValue("errcode"));
		assertEquals(1, WeiXinUtil.getAttentionUserInfo("o1", at).getIntValue("subscribe"));
		assertEquals(40001, WeiXinUtil.getAttentionUserInfo("o1", "stale").getIntValue("errcode"));

		String menu = "{\"button\":[{\"type\":\"click\",\"name\":\"Go\",\"key\":\"K1\"}]}";
		assertTrue(WeiXinUtil.createMenu(at, menu));
		assertFalse(WeiXinUtil.createMenu("stale", menu));
		assertEquals("K1", WeiXinUtil.getMenu(at).getJSONObject("menu").getJSONArray("button").getJSONObject(0).getString("key"));
		// Once deleteMenu succeeds, getMenu returns errcode 46003.
		assertTrue(WeiXinUtil.deleteMenu(at));
		assertFalse(WeiXinUtil.deleteMenu("stale"));
		assertEquals(46003, WeiXinUtil.getMenu(at).getIntValue("errcode"));

		// createQrcode echoes expire_seconds back and returns a ticket that starts with qr-.
		JSONObject qrcode = WeiXinUtil.createQrcode(at, para("expire_seconds", 60, "action_name", "QR_SCENE"));
		assertEquals(60, qrcode.getIntValue("expire_seconds"));
		assertTrue(qrcode.getString("ticket").startsWith("qr-"));
		assertEquals(40001, WeiXinUtil.createQrcode("stale", para()).getIntValue("errcode"));
		file.delete();
	}

	@Test
	public void urlsAndFileNamesAreBuiltLocally() {
		// The callback URL is percent-encoded inside the OAuth URL.
		String url = WeiXinUtil.createOauthUrl("http://a.com/cb?x=1", "app1", "snsapi_base");
		assertTrue(url, url.contains("app1") && url.contains("snsapi_base") && url.contains("http%3A%2F%2Fa.com%2Fcb%3Fx%3D1"));
		// urlEncodeUTF8 writes a space as + and other characters as UTF-8 percent escapes.
		assertEquals("a+b%2F%E4%B8%AD", WeiXinUtil.urlEncodeUTF8("a b/中"));
		// When the URL path has no extension, the content type supplies one: image/jpeg gives .jpg
		// and the query is dropped. With neither an extension nor a type, or with a null URL, the
		// name is empty.
		assertEquals("pic.jpg", WeiXinUtil.getFileName("http://x/a/pic?x=1", "image/jpeg"));
		assertEquals("b.png", WeiXinUtil.getFileName("http://x/a/b.png", null));
		assertEquals("", WeiXinUtil.getFileName("http://x/a/noext", null));
		assertEquals("", WeiXinUtil.getFileName(null, "image/jpeg"));
	}
}
