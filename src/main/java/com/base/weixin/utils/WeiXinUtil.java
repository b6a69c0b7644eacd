/*
 * Builds request addresses for a remote HTTP API by replacing placeholder texts inside fixed
 * address templates with caller values, sends them through HttpRequestUtil, HttpPostUtil or a
 * hand-written multipart HttpURLConnection, and turns the JSON replies into ParaMap results, ids,
 * booleans or error codes. Every literal the class uses (addresses, JSON keys, HTTP method names,
 * header names, log messages) is kept as a private byte array and rebuilt with new String at each
 * use. Most methods take an accessToken and splice it in where the ACCESS_TOKEN_PLACEHOLDER_BYTES
 * text occurs; getAccessToken is the method that requests one from appId and appSecret. No mutable
 * state is shared apart from the public logger, and failures come back as null, false, -1 or state
 * 2.
 */
package com.base.weixin.utils;

import com.alibaba.fastjson.JSONObject;
import com.base.log.Logging;
import com.base.utils.ParaMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Static-only helper: each method opens its own connections and keeps its data in locals, so calls
 * share nothing but the logger, the address strings and the private byte arrays, which these
 * methods only read.
 */
public class WeiXinUtil {
	/**
	 * new String(byte[]) decodes with the platform default charset; ASCII-range arrays like this
	 * one read the same everywhere, while arrays holding negative values (bytes above 127) read as
	 * intended only when that default matches the charset they were written in.
	 */
	private static final byte[] LOGGER_NAME_BYTES = { 119, 101, 105, 88, 105, 110, 85, 116, 105, 108 };
	/**
	 * Public and not final, so any class can swap the logger every method here writes to; it must
	 * stay below LOGGER_NAME_BYTES because static fields initialize in text order.
	 */
	public static Logging log = Logging.getLogging(new String(WeiXinUtil.LOGGER_NAME_BYTES));

	// 获取access_token的接口地址（GET）
	private static final byte[] ACCESS_TOKEN_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 116, 111,
			107, 101, 110, 63, 103, 114, 97, 110, 116, 95, 116, 121, 112, 101, 61, 99, 108, 105, 101, 110, 116, 95, 99,
			114, 101, 100, 101, 110, 116, 105, 97, 108, 38, 97, 112, 112, 105, 100, 61, 65, 80, 80, 73, 68, 38, 115,
			101, 99, 114, 101, 116, 61, 65, 80, 80, 83, 69, 67, 82, 69, 84 };
	/**
	 * Built from the array just above; static initializers run top to bottom, so moving the array
	 * below this line would hand new String a null array and fail class loading. getAccessToken
	 * fills in the APP_ID_PLACEHOLDER_BYTES and APP_SECRET_PLACEHOLDER_BYTES texts.
	 */
	public static final String access_token_url = new String(WeiXinUtil.ACCESS_TOKEN_URL_BYTES);

	// 获取jsapi_ticket的接口地址（GET）
	private static final byte[] GET_JSAPI_TICKET_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46,
			119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 116,
			105, 99, 107, 101, 116, 47, 103, 101, 116, 116, 105, 99, 107, 101, 116, 63, 97, 99, 99, 101, 115, 115, 95,
			116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78, 38, 116, 121, 112, 101, 61,
			106, 115, 97, 112, 105 };
	/**
	 * Read only by getJSTicket, which replaces the ACCESS_TOKEN_PLACEHOLDER_BYTES text with the
	 * caller's token.
	 */
	public static final String get_jsapi_ticket_url = new String(WeiXinUtil.GET_JSAPI_TICKET_URL_BYTES);

	// 上传媒体文件的接口地址（POST）
	private static final byte[] UPLOAD_MEDIA_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			100, 105, 97, 47, 117, 112, 108, 111, 97, 100, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110,
			61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78, 38, 116, 121, 112, 101, 61, 84, 89, 80, 69 };
	/**
	 * Shared by uploadMedia, uploadFileByInputStream and uploadServerFile; each replaces both the
	 * ACCESS_TOKEN_PLACEHOLDER_BYTES and TYPE_PLACEHOLDER_BYTES texts.
	 */
	public static final String upload_media_url = new String(WeiXinUtil.UPLOAD_MEDIA_URL_BYTES);

	// 下载媒体文件的接口地址（GET）
	private static final byte[] DOWNLOAD_MEDIA_URL_BYTES = { 104, 116, 116, 112, 58, 47, 47, 102, 105, 108, 101, 46, 97,
			112, 105, 46, 119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105,
			110, 47, 109, 101, 100, 105, 97, 47, 103, 101, 116, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101,
			110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78, 38, 109, 101, 100, 105, 97, 95, 105, 100, 61, 77,
			69, 68, 73, 65, 95, 73, 68 };
	/**
	 * Read only by downloadFile, which fills the ACCESS_TOKEN_PLACEHOLDER_BYTES and
	 * MEDIA_ID_PLACEHOLDER_BYTES texts.
	 */
	public static final String download_media_url = new String(WeiXinUtil.DOWNLOAD_MEDIA_URL_BYTES);

	// 上传图文消息素材的接口地址（POST）
	private static final byte[] UPLOAD_NEWS_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			100, 105, 97, 47, 117, 112, 108, 111, 97, 100, 110, 101, 119, 115, 63, 97, 99, 99, 101, 115, 115, 95, 116,
			111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by uploadNewsMessage; only the token placeholder is replaced.
	 */
	public static final String upload_news_url = new String(WeiXinUtil.UPLOAD_NEWS_URL_BYTES);

	// 群发消息的接口地址（POST）
	private static final byte[] SEND_MESSAGE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			115, 115, 97, 103, 101, 47, 109, 97, 115, 115, 47, 115, 101, 110, 100, 97, 108, 108, 63, 97, 99, 99, 101,
			115, 115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by sendMessage; only the token placeholder is replaced.
	 */
	public static final String send_message_url = new String(WeiXinUtil.SEND_MESSAGE_URL_BYTES);

	// OAuth授权链接地址
	private static final byte[] OAUTH_USER_INFO_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 111, 112, 101, 110, 46,
			119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 111, 110, 110, 101, 99, 116, 47, 111,
			97, 117, 116, 104, 50, 47, 97, 117, 116, 104, 111, 114, 105, 122, 101, 63, 97, 112, 112, 105, 100, 61, 65,
			80, 80, 73, 68, 38, 114, 101, 100, 105, 114, 101, 99, 116, 95, 117, 114, 105, 61, 82, 69, 68, 73, 82, 69,
			67, 84, 95, 85, 82, 73, 38, 114, 101, 115, 112, 111, 110, 115, 101, 95, 116, 121, 112, 101, 61, 99, 111,
			100, 101, 38, 115, 99, 111, 112, 101, 61, 83, 67, 79, 80, 69, 38, 115, 116, 97, 116, 101, 61, 83, 84, 65,
			84, 69, 35, 119, 101, 99, 104, 97, 116, 95, 114, 101, 100, 105, 114, 101, 99, 116 };
	/**
	 * Read only by createOauthUrl, which never opens a connection with it but returns the filled
	 * string for the caller to use.
	 */
	public static final String oauth_user_Info = new String(WeiXinUtil.OAUTH_USER_INFO_BYTES);

	// 通过OAuth获取用户openid的接口地址
	private static final byte[] GET_USER_OPENID_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 115, 110, 115, 47, 111, 97, 117, 116, 104, 50,
			47, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 63, 97, 112, 112, 105, 100, 61, 65, 80, 80, 73,
			68, 38, 115, 101, 99, 114, 101, 116, 61, 83, 69, 67, 82, 69, 84, 38, 99, 111, 100, 101, 61, 67, 79, 68, 69,
			38, 103, 114, 97, 110, 116, 95, 116, 121, 112, 101, 61, 97, 117, 116, 104, 111, 114, 105, 122, 97, 116, 105,
			111, 110, 95, 99, 111, 100, 101 };
	/**
	 * Read only by getUserOpenId, which replaces SECRET_PLACEHOLDER_BYTES rather than the
	 * APP_SECRET_PLACEHOLDER_BYTES used for access_token_url, so each template must stay paired
	 * with its own secret marker.
	 */
	public static final String get_user_openId = new String(WeiXinUtil.GET_USER_OPENID_BYTES);

	// 上传图文消息内的图片获取URL的接口地址（POST）
	private static final byte[] UPLOAD_IMAGE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			100, 105, 97, 47, 117, 112, 108, 111, 97, 100, 105, 109, 103, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111,
			107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by uploadServerImage, whose reply is read for URL_KEY_BYTES instead of a media id.
	 */
	public static final String upload_image_url = new String(WeiXinUtil.UPLOAD_IMAGE_URL_BYTES);

	// 预览消息接口地址（POST）
	private static final byte[] PREVIEW_MESSAGE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46,
			119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109,
			101, 115, 115, 97, 103, 101, 47, 109, 97, 115, 115, 47, 112, 114, 101, 118, 105, 101, 119, 63, 97, 99, 99,
			101, 115, 115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by previewNewsMessage; only the token placeholder is replaced.
	 */
	public static final String preview_message_url = new String(WeiXinUtil.PREVIEW_MESSAGE_URL_BYTES);

	// 模板消息发送接口地址（POST）
	private static final byte[] TEMPLATE_SEND_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			115, 115, 97, 103, 101, 47, 116, 101, 109, 112, 108, 97, 116, 101, 47, 115, 101, 110, 100, 63, 97, 99, 99,
			101, 115, 115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by sendTemplate; only the token placeholder is replaced.
	 */
	public static final String template_send_url = new String(WeiXinUtil.TEMPLATE_SEND_URL_BYTES);

	// 获取用户信息接口地址（GET）
	private static final byte[] GET_USER_INFO_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 115, 110, 115, 47, 117, 115, 101, 114, 105,
			110, 102, 111, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95,
			84, 79, 75, 69, 78, 38, 111, 112, 101, 110, 105, 100, 61, 79, 80, 69, 78, 73, 68, 38, 108, 97, 110, 103, 61,
			122, 104, 95, 67, 78 };
	/**
	 * Read only by getUserInfo, which fills the token and OPENID_PLACEHOLDER_BYTES texts.
	 */
	public static final String get_user_Info = new String(WeiXinUtil.GET_USER_INFO_BYTES);

	// 获取用户是否关注公众号接口地址（GET）
	private static final byte[] GET_ATTENTION_USER_INFO_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105,
			46, 119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47,
			117, 115, 101, 114, 47, 105, 110, 102, 111, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 61,
			65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78, 38, 111, 112, 101, 110, 105, 100, 61, 79, 80, 69, 78, 73,
			68, 38, 108, 97, 110, 103, 61, 122, 104, 95, 67, 78 };
	/**
	 * Read only by getAttentionUserInfo, filled the same way as get_user_Info.
	 */
	public static final String get_attention_user_Info = new String(WeiXinUtil.GET_ATTENTION_USER_INFO_BYTES);

	// 创建菜单接口地址（POST）
	private static final byte[] MENU_CREATE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			110, 117, 47, 99, 114, 101, 97, 116, 101, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 61,
			65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by createMenu, which posts the caller's menu text unchanged.
	 */
	public static final String menu_create_url = new String(WeiXinUtil.MENU_CREATE_URL_BYTES);

	// 查询菜单接口地址（GET）
	private static final byte[] MENU_GET_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			110, 117, 47, 103, 101, 116, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69,
			83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by getMenu.
	 */
	public static final String menu_get_url = new String(WeiXinUtil.MENU_GET_URL_BYTES);

	// 删除菜单接口地址（GET）
	private static final byte[] MENU_DELETE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			110, 117, 47, 100, 101, 108, 101, 116, 101, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110, 61,
			65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by deleteMenu, which calls it with GET.
	 */
	public static final String menu_delete_url = new String(WeiXinUtil.MENU_DELETE_URL_BYTES);

	// 发送客服消息接口地址（POST）
	private static final byte[] SEND_CUSTOMER_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 119,
			101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 109, 101,
			115, 115, 97, 103, 101, 47, 99, 117, 115, 116, 111, 109, 47, 115, 101, 110, 100, 63, 97, 99, 99, 101, 115,
			115, 95, 116, 111, 107, 101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by sendCustomerMessage.
	 */
	public static final String send_customer_url = new String(WeiXinUtil.SEND_CUSTOMER_URL_BYTES);

	// 创建二维码ticket接口地址（POST）
	private static final byte[] QRCODE_CREATE_URL_BYTES = { 104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46,
			119, 101, 105, 120, 105, 110, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 113,
			114, 99, 111, 100, 101, 47, 99, 114, 101, 97, 116, 101, 63, 97, 99, 99, 101, 115, 115, 95, 116, 111, 107,
			101, 110, 61, 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };
	/**
	 * Read only by createQrcode.
	 */
	public static final String qrcode_create_url = new String(WeiXinUtil.QRCODE_CREATE_URL_BYTES);

	// 获取access_token
	public static ParaMap getAccessToken(String appId, String appSecret) {
		// The result always carries STATE_KEY_BYTES: 1 with the token and expiry on success, 2
		// with a fixed message otherwise; callers test that value, not the presence of the token.
		ParaMap result = new ParaMap();

		// Values are inserted raw, without URL encoding, and replace rewrites every occurrence;
		// since the secret is substituted second, an appId that itself contained the
		// APP_SECRET_PLACEHOLDER_BYTES text would be rewritten too. A null appId or appSecret
		// makes replace throw NullPointerException.
		String url = access_token_url.replace(new String(WeiXinUtil.APP_ID_PLACEHOLDER_BYTES), appId).replace(
				new String(WeiXinUtil.APP_SECRET_PLACEHOLDER_BYTES), appSecret);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		// Success means the reply lacks the ERRCODE_KEY_BYTES key entirely; a reply that carries
		// that key, even with value 0, is treated as failure, unlike getJSTicket, which checks the
		// value.
		if ((null != json) && (!json.containsKey(new String(WeiXinUtil.ERRCODE_KEY_BYTES)))) {
			result.put(new String(WeiXinUtil.STATE_KEY_BYTES), 1);
			// The same key name is read from the reply and written to the result; getString yields
			// null if the reply lacks it, so state 1 can still carry a null token.
			result.put(new String(WeiXinUtil.ACCESS_TOKEN_KEY_BYTES),
					json.getString(new String(WeiXinUtil.ACCESS_TOKEN_KEY_BYTES)));
			// getIntValue yields 0 for a missing expiry, so a zero here may mean the field was
			// absent rather than already expired.
			result.put(new String(WeiXinUtil.EXPIRES_IN_KEY_BYTES),
					json.getIntValue(new String(WeiXinUtil.EXPIRES_IN_KEY_BYTES)));
		} else {
			// Covers both a null reply and an error reply; the two cases are not told apart in the
			// result.
			result.put(new String(WeiXinUtil.STATE_KEY_BYTES), 2);
			result.put(new String(WeiXinUtil.MSG_KEY_BYTES), new String(WeiXinUtil.TOKEN_FAIL_MSG_BYTES));
		}

		return result;
	}

	// 获取JSAPI_TICKET
	public static ParaMap getJSTicket(String accessToken) {
		// Same contract as getAccessToken: STATE_KEY_BYTES is 1 with ticket and expiry, or 2 with
		// TICKET_FAIL_MSG_BYTES.
		ParaMap result = new ParaMap();

		String url = get_jsapi_ticket_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		// Success is errcode equal to 0; because getIntValue returns 0 for an absent key, a reply
		// without ERRCODE_KEY_BYTES also counts as success.
		if ((null != json) && (json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES)) == 0)) {
			result.put(new String(WeiXinUtil.STATE_KEY_BYTES), 1);
			// Reads the reply's TICKET_KEY_BYTES field but stores it under JSAPI_TICKET_KEY_BYTES,
			// so callers must look it up by the second key.
			result.put(new String(WeiXinUtil.JSAPI_TICKET_KEY_BYTES),
					json.getString(new String(WeiXinUtil.TICKET_KEY_BYTES)));
			result.put(new String(WeiXinUtil.EXPIRES_IN_KEY_BYTES),
					json.getIntValue(new String(WeiXinUtil.EXPIRES_IN_KEY_BYTES)));
		} else {
			result.put(new String(WeiXinUtil.STATE_KEY_BYTES), 2);
			result.put(new String(WeiXinUtil.MSG_KEY_BYTES), new String(WeiXinUtil.TICKET_FAIL_MSG_BYTES));
		}

		return result;
	}

	// 上传文件
	public static String uploadMedia(String accessToken, String type, File file) {
		// type is inserted raw into the address; a null accessToken or type throws
		// NullPointerException here, outside the try, so it reaches the caller instead of becoming
		// a null return.
		String url = upload_media_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken)
				.replace(new String(WeiXinUtil.TYPE_PLACEHOLDER_BYTES), type);
		String mediaId = null;
		try {
			// Multipart building and sending are left to HttpPostUtil; the file goes under the
			// MEDIA_FIELD_BYTES form field name.
			HttpPostUtil post = new HttpPostUtil(url);
			post.addParameter(new String(WeiXinUtil.MEDIA_FIELD_BYTES), file);
			String body = post.send();
			// A body that is not valid JSON makes fastjson throw, which the catch below turns into
			// a null media id.
			JSONObject json = JSONObject.parseObject(body);
			if (null != json) {
				// A parsed reply without MEDIA_ID_KEY_BYTES leaves mediaId null while still
				// logging the reply, so callers see null for both a rejected upload and a network
				// failure.
				if (json.containsKey(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES))) {
					mediaId = json.getString(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES));
				}
				log.info(new String(WeiXinUtil.UPLOAD_LOG_MSG_BYTES) + json.toString());
			}
		} catch (Exception e) {
			// Catching Exception covers I/O, parse and runtime errors alike; null is the single
			// failure signal.
			mediaId = null;
			log.error(new String(WeiXinUtil.UPLOAD_FAIL_MSG_BYTES) + e.getMessage());
		}
		return mediaId;
	}

	/**
	 * 以字节数据的形式上传文件
	 */
	public static String uploadFileByInputStream(String accessToken, String type, String fileName, byte[] data) {
		// Sends data as one multipart part named by fileName, building the body by hand instead of
		// through HttpPostUtil.
		String mediaId = null;
		String url = upload_media_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken)
				.replace(new String(WeiXinUtil.TYPE_PLACEHOLDER_BYTES), type);
		// This boundary differs from the BOUNDARY_TAG_BYTES one used by the two remote-file
		// uploads; any value works as long as the header and every delimiter line in the body use
		// the same one.
		String boundary = new String(WeiXinUtil.STREAM_BOUNDARY_BYTES);
		try {
			URL connUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
			// doOutput must be true before getOutputStream, or HttpURLConnection throws
			// ProtocolException.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// Method and headers have to be set before getOutputStream, which connects; changing
			// them afterwards throws IllegalStateException.
			conn.setRequestMethod(new String(WeiXinUtil.POST_METHOD_BYTES));
			// The boundary announced in the header must match the delimiter lines written below,
			// or the server cannot find where the part starts and ends.
			conn.setRequestProperty(new String(WeiXinUtil.CONTENT_TYPE_HEADER_BYTES),
					new String(WeiXinUtil.MULTIPART_PREFIX_BYTES) + boundary);
			OutputStream out = conn.getOutputStream();
			// Opening delimiter line of the single part, built from DASHES_BYTES, the boundary and
			// CRLF_BYTES; getBytes uses the default charset.
			out.write((new String(WeiXinUtil.DASHES_BYTES) + boundary + new String(WeiXinUtil.CRLF_BYTES)).getBytes());
			// fileName is the only argument to the DISPOSITION_FORMAT_BYTES format; non-ASCII
			// names are encoded by the platform default charset, not UTF-8.
			out.write(String.format(new String(WeiXinUtil.DISPOSITION_FORMAT_BYTES), fileName).getBytes());
			// The part is always labelled with OCTET_STREAM_MIME_BYTES here, whatever the bytes
			// actually hold.
			out.write(String.format(new String(WeiXinUtil.CONTENT_TYPE_FORMAT_BYTES),
					new String(WeiXinUtil.OCTET_STREAM_MIME_BYTES)).getBytes());
			// Written in one call; a null data array throws NullPointerException, which the catch
			// turns into a null result.
			out.write(data);
			// Closing delimiter written right after the data so the part ends exactly where data
			// does.
			out.write((new String(WeiXinUtil.BOUNDARY_START_LINE_BYTES) + boundary + new String(WeiXinUtil.BOUNDARY_END_LINE_BYTES))
					.getBytes());
			// Closing the request stream flushes the full body before the reply is read.
			out.close();
			// For an HTTP error status getInputStream throws IOException, so such replies end in
			// the catch and return null.
			InputStream in = conn.getInputStream();
			// The reply is decoded with the charset named by UTF8_BYTES.
			InputStreamReader isr = new InputStreamReader(in, new String(WeiXinUtil.UTF8_BYTES));
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = null;
			// readLine drops line breaks, so the joined text has no newlines; that does not affect
			// JSON parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			isr.close();
			in.close();
			in = null;
			conn.disconnect();
			// Parsed only after the connection is released; the reply text is already held in sb.
			JSONObject json = JSONObject.parseObject(sb.toString());
			if (null != json) {
				if (json.containsKey(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES))) {
					mediaId = json.getString(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES));
				}
				log.info(new String(WeiXinUtil.UPLOAD_LOG_MSG_BYTES) + json.toString());
			}
		} catch (Exception e) {
			// Resets any partial result so every failure path returns null.
			mediaId = null;
			log.error(new String(WeiXinUtil.UPLOAD_FAIL_MSG_BYTES) + e.getMessage());
		}
		return mediaId;
	}

	// 读取远程文件并作为媒体文件上传，返回media_id
	public static String uploadServerFile(String accessToken, String type, String fileUrl) {
		// Streams a remote file into the upload without holding it all in memory, then reads the
		// media id from the reply.
		String mediaId = null;
		String url = upload_media_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken)
				.replace(new String(WeiXinUtil.TYPE_PLACEHOLDER_BYTES), type);
		// Shared with uploadServerImage; only the header and delimiter lines need to agree.
		String boundary = new String(WeiXinUtil.BOUNDARY_TAG_BYTES);
		try {
			URL connUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestMethod(new String(WeiXinUtil.POST_METHOD_BYTES));
			conn.setRequestProperty(new String(WeiXinUtil.CONTENT_TYPE_HEADER_BYTES),
					new String(WeiXinUtil.MULTIPART_PREFIX_BYTES) + boundary);

			// The upload connection is opened before the source is fetched, so it stays open while
			// the source is read.
			OutputStream out = conn.getOutputStream();

			// fileUrl must use a scheme that yields an HttpURLConnection; for any other scheme the
			// cast below throws ClassCastException and the method returns null.
			URL srcUrl = new URL(fileUrl);
			HttpURLConnection srcConn = (HttpURLConnection) srcUrl.openConnection();
			srcConn.setDoOutput(true);
			srcConn.setRequestMethod(new String(WeiXinUtil.GET_METHOD_BYTES));
			// getHeaderField connects to the source and returns null if it sends no such header.
			String contentType = srcConn.getHeaderField(new String(WeiXinUtil.CONTENT_TYPE_HEADER_BYTES));
			// The file name comes from the source address plus a suffix guessed from contentType;
			// with a null or unmatched type and no dot in the name, getFileName can return an
			// empty name.
			String fileName = getFileName(fileUrl, contentType);
			out.write((new String(WeiXinUtil.DASHES_BYTES) + boundary + new String(WeiXinUtil.CRLF_BYTES)).getBytes());
			out.write(String.format(new String(WeiXinUtil.DISPOSITION_FORMAT_BYTES), fileName)
					.getBytes());
			// Unlike uploadFileByInputStream, the part is labelled with the source's own content
			// type.
			out.write(String.format(new String(WeiXinUtil.CONTENT_TYPE_FORMAT_BYTES), contentType)
					.getBytes());

			BufferedInputStream bis = new BufferedInputStream(srcConn.getInputStream());
			// 8192-byte chunks keep memory flat regardless of file size.
			byte[] buf = new byte[8192];
			int len = 0;
			// Only len bytes are written because the last read usually fills the buffer only in
			// part.
			while ((len = bis.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.write((new String(WeiXinUtil.BOUNDARY_START_LINE_BYTES) + boundary + new String(WeiXinUtil.BOUNDARY_END_LINE_BYTES))
					.getBytes());
			// The request body is complete once the closing delimiter is written, so both streams
			// can be closed before the reply is read.
			out.close();
			bis.close();
			// Releases the source connection; only the upload connection is needed from here on.
			srcConn.disconnect();

			// Same reply handling as uploadFileByInputStream: error statuses throw and end as
			// null.
			InputStream in = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(in, new String(WeiXinUtil.UTF8_BYTES));
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			isr.close();
			in.close();
			in = null;
			conn.disconnect();
			// Malformed reply text throws inside the try and becomes a null result.
			JSONObject json = JSONObject.parseObject(sb.toString());
			if (null != json) {
				// Without MEDIA_ID_KEY_BYTES in the reply the method returns null, even though the
				// reply is logged.
				if (json.containsKey(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES))) {
					mediaId = json.getString(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES));
				}
				log.info(new String(WeiXinUtil.UPLOAD_LOG_MSG_BYTES) + json.toString());
			}
		} catch (Exception e) {
			// Any failure, in the source fetch or the upload, collapses to null.
			mediaId = null;
			log.error(new String(WeiXinUtil.UPLOAD_FAIL_MSG_BYTES) + e.getMessage());
		}
		return mediaId;
	}

	// 读取远程图片并上传，返回图片地址
	public static String uploadServerImage(String accessToken, String fileUrl) {
		// Same streaming steps as uploadServerFile, but posts to upload_image_url without a type
		// and returns the reply's URL_KEY_BYTES field instead of a media id.
		String imageUrl = null;
		// Only the token placeholder is replaced, as this address template takes no type.
		String url = upload_image_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		String boundary = new String(WeiXinUtil.BOUNDARY_TAG_BYTES);
		try {
			URL connUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestMethod(new String(WeiXinUtil.POST_METHOD_BYTES));
			conn.setRequestProperty(new String(WeiXinUtil.CONTENT_TYPE_HEADER_BYTES),
					new String(WeiXinUtil.MULTIPART_PREFIX_BYTES) + boundary);

			OutputStream out = conn.getOutputStream();

			URL srcUrl = new URL(fileUrl);
			HttpURLConnection srcConn = (HttpURLConnection) srcUrl.openConnection();
			srcConn.setDoOutput(true);
			srcConn.setRequestMethod(new String(WeiXinUtil.GET_METHOD_BYTES));
			// A missing header gives null, which getFileName handles by returning an empty name
			// when the path has no dot.
			String contentType = srcConn.getHeaderField(new String(WeiXinUtil.CONTENT_TYPE_HEADER_BYTES));
			String fileName = getFileName(fileUrl, contentType);
			out.write((new String(WeiXinUtil.DASHES_BYTES) + boundary + new String(WeiXinUtil.CRLF_BYTES)).getBytes());
			out.write(String.format(new String(WeiXinUtil.DISPOSITION_FORMAT_BYTES), fileName)
					.getBytes());
			out.write(String.format(new String(WeiXinUtil.CONTENT_TYPE_FORMAT_BYTES), contentType)
					.getBytes());

			// The source is read in 8192-byte chunks straight into the upload body.
			BufferedInputStream bis = new BufferedInputStream(srcConn.getInputStream());
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Closing delimiter must follow the last chunk directly.
			out.write((new String(WeiXinUtil.BOUNDARY_START_LINE_BYTES) + boundary + new String(WeiXinUtil.BOUNDARY_END_LINE_BYTES))
					.getBytes());
			out.close();
			bis.close();
			srcConn.disconnect();

			// An HTTP error status throws here and becomes a null image address.
			InputStream in = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(in, new String(WeiXinUtil.UTF8_BYTES));
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			isr.close();
			in.close();
			in = null;
			conn.disconnect();
			JSONObject json = JSONObject.parseObject(sb.toString());
			if (null != json) {
				// The address is taken only when URL_KEY_BYTES is present; otherwise null is
				// returned.
				if (json.containsKey(new String(WeiXinUtil.URL_KEY_BYTES))) {
					imageUrl = json.getString(new String(WeiXinUtil.URL_KEY_BYTES));
				}
				log.info(new String(WeiXinUtil.UPLOAD_LOG_MSG_BYTES) + json.toString());
			}
		} catch (Exception e) {
			// Failure of either connection returns null.
			imageUrl = null;
			log.error(new String(WeiXinUtil.UPLOAD_FAIL_MSG_BYTES) + e.getMessage());
		}
		return imageUrl;
	}

	/**
	 * 上传图文消息
	 */
	public static String uploadNewsMessage(String accessToken, ParaMap param) {
		// param is serialized whole with fastjson and posted as the JSON body; the method returns
		// the reply's media id or null.
		String url = upload_news_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		String mediaId = null;
		try {
			JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES),
					JSONObject.toJSONString(param));
			// A null reply skips logging and returns null, as does a reply without
			// MEDIA_ID_KEY_BYTES.
			if (null != json) {
				if (json.containsKey(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES))) {
					mediaId = json.getString(new String(WeiXinUtil.MEDIA_ID_KEY_BYTES));
				}
				log.info(new String(WeiXinUtil.UPLOAD_NEWS_LOG_BYTES) + json.toString());
			}
		} catch (Exception e) {
			// Any exception also yields null.
			mediaId = null;
			log.error(new String(WeiXinUtil.UPLOAD_NEWS_FAIL_MSG_BYTES) + e.getMessage());
		}
		return mediaId;
	}

	/**
	 * 群发消息，返回errcode，无响应时为-1
	 */
	public static int sendMessage(String accessToken, ParaMap param) {
		// Returns the reply's errcode, or -1 when no reply was parsed.
		String url = send_message_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		int errcode = -1;
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES),
				JSONObject.toJSONString(param));
		if (null != json) {
			log.info(new String(WeiXinUtil.SEND_LOG_BYTES) + json.toString());
			// getIntValue gives 0 for a missing key, so a reply without ERRCODE_KEY_BYTES looks
			// the same as success to the caller.
			errcode = json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES));
		}
		return errcode;
	}

	/**
	 * 预览消息
	 */
	public static int previewNewsMessage(String accessToken, ParaMap param) {
		// Same flow and return contract as sendMessage, against preview_message_url.
		String url = preview_message_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		int errcode = -1;
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES),
				JSONObject.toJSONString(param));
		if (null != json) {
			log.info(new String(WeiXinUtil.PREVIEW_LOG_BYTES) + json.toString());
			// Again 0 also covers a reply without the errcode key.
			errcode = json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES));
		}
		return errcode;
	}

	/**
	 * 构建授权URL
	 */
	public static String createOauthUrl(String redirectUri, String appId, String scope) {
		redirectUri = urlEncodeUTF8(redirectUri);
		// Pure string building; no request is made.
		return oauth_user_Info.replace(new String(WeiXinUtil.APP_ID_PLACEHOLDER_BYTES), appId)
				.replace(new String(WeiXinUtil.REDIRECT_URI_PLACEHOLDER_BYTES), redirectUri)
				.replace(new String(WeiXinUtil.SCOPE_PLACEHOLDER_BYTES), scope);
	}

	/**
	 * 获取用户openid
	 */
	public static JSONObject getUserOpenId(String code, String appId, String appSecret) {
		// code, appId and appSecret are inserted raw, and a null for any of them makes replace
		// throw NullPointerException.
		String url = get_user_openId.replace(new String(WeiXinUtil.APP_ID_PLACEHOLDER_BYTES), appId)
				.replace(new String(WeiXinUtil.SECRET_PLACEHOLDER_BYTES), appSecret)
				.replace(new String(WeiXinUtil.CODE_PLACEHOLDER_BYTES), code);
		// The reply is returned unchecked, so callers must inspect it for an error code
		// themselves.
		return HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES), null);
	}

	/**
	 * URLEncoder turns spaces into '+', not %20, and encodes everything outside letters, digits
	 * and a few marks; if the charset name is rejected, the input comes back unencoded.
	 */
	public static String urlEncodeUTF8(String text) {
		try {
			text = URLEncoder.encode(text, new String(WeiXinUtil.UTF8_BYTES));
		} catch (UnsupportedEncodingException e) {
			// The exception is only printed, so a caller cannot tell from the result whether
			// encoding happened.
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * 发送模板消息
	 */
	public static boolean sendTemplate(String accessToken, ParaMap param) {
		// Returns true only for a reply whose errcode reads 0, which includes a reply lacking the
		// key.
		String url = template_send_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES),
				JSONObject.toJSONString(param));
		// Logs the request payload after sending, whatever the outcome; param is serialized a
		// second time for this.
		log.info(new String(WeiXinUtil.TEMPLATE_SEND_LOG_BYTES) + JSONObject.toJSONString(param));
		if (null != json) {
			// Successful and failed replies are both logged at info level, with different
			// prefixes.
			if (json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES)) == 0) {
				log.info(new String(WeiXinUtil.TEMPLATE_OK_LOG_BYTES) + json.toString());
				return true;
			} else {
				log.info(new String(WeiXinUtil.TEMPLATE_FAIL_LOG_BYTES) + json.toString());
			}
		} else {
			// A null reply is logged without detail and reported as false.
			log.info(new String(WeiXinUtil.TEMPLATE_NULL_LOG_BYTES));
		}
		return false;
	}

	/**
	 * 发送客服消息
	 */
	public static boolean sendCustomerMessage(String accessToken, ParaMap param) {
		// Same flow as sendTemplate, minus the payload log.
		String url = send_customer_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES),
				JSONObject.toJSONString(param));
		if (null != json) {
			// errcode 0, or an absent key, means success.
			if (json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES)) == 0) {
				log.info(new String(WeiXinUtil.CUSTOMER_OK_LOG_BYTES) + json.toString());
				return true;
			} else {
				log.info(new String(WeiXinUtil.CUSTOMER_FAIL_LOG_BYTES) + json.toString());
			}
		} else {
			// A null reply logs a fixed message and returns false.
			log.info(new String(WeiXinUtil.CUSTOMER_FAIL_MSG_BYTES));
		}
		return false;
	}

	/**
	 * 获取用户信息
	 */
	public static JSONObject getUserInfo(String openId, String accessToken) {
		// Returns the reply as is, null when HttpRequestUtil gives none; the reply is logged
		// before returning.
		String url = get_user_Info.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken).replace(
				new String(WeiXinUtil.OPENID_PLACEHOLDER_BYTES), openId);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		if (null != json) {
			log.info(new String(WeiXinUtil.GET_USER_LOG_MSG_BYTES) + json.toString());
		}
		return json;
	}

	/**
	 * 获取用户是否关注公众号
	 */
	public static JSONObject getAttentionUserInfo(String openId, String accessToken) {
		// Same shape as getUserInfo, against get_attention_user_Info.
		String url = get_attention_user_Info.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken)
				.replace(new String(WeiXinUtil.OPENID_PLACEHOLDER_BYTES), openId);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		if (null != json) {
			log.info(new String(WeiXinUtil.GET_ATTENTION_USER_LOG_MSG_BYTES) + json.toString());
		}
		return json;
	}

	/**
	 * 下载文件
	 */
	public static byte[] downloadFile(String accessToken, String mediaId) {
		// mediaId is inserted raw after the token.
		String url = download_media_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken)
				.replace(new String(WeiXinUtil.MEDIA_ID_PLACEHOLDER_BYTES), mediaId);
		// Returns the raw bytes from HttpRequestUtil.httpRequest_byte without parsing them.
		byte[] bytes = HttpRequestUtil.httpRequest_byte(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		return bytes;
	}

	/**
	 * 创建菜单
	 */
	public static boolean createMenu(String accessToken, String menu) {
		// menu is already JSON text and is posted unchanged, unlike the ParaMap methods that
		// serialize their argument.
		String url = menu_create_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES), menu);
		if (null != json) {
			// errcode 0, or a reply without the key, counts as success.
			if (0 == json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES))) {
				return true;
			}
			// Rejections are logged at error level here, while deleteMenu logs its rejections at
			// info level.
			log.error(new String(WeiXinUtil.CREATE_MENU_FAIL_MSG_BYTES) + json.toString());
		}
		return false;
	}

	/**
	 * 获取菜单
	 */
	public static JSONObject getMenu(String accessToken) {
		// Returns the reply unchecked; null when no reply was parsed.
		String url = menu_get_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		return HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
	}

	/**
	 * 删除菜单
	 */
	public static boolean deleteMenu(String accessToken) {
		// Uses GET with no body.
		String url = menu_delete_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		JSONObject json = HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.GET_METHOD_BYTES), null);
		if (null != json) {
			// Same success test as createMenu.
			if (0 == json.getIntValue(new String(WeiXinUtil.ERRCODE_KEY_BYTES))) {
				return true;
			}
			log.info(new String(WeiXinUtil.DELETE_MENU_FAIL_MSG_BYTES) + json.toString());
		}
		return false;
	}

	/**
	 * 生成二维码
	 */
	public static JSONObject createQrcode(String accessToken, ParaMap param) {
		// param is serialized with fastjson and the raw reply returned, unchecked.
		String url = qrcode_create_url.replace(new String(WeiXinUtil.ACCESS_TOKEN_PLACEHOLDER_BYTES), accessToken);
		return HttpRequestUtil.httpRequest(url, new String(WeiXinUtil.POST_METHOD_BYTES), JSONObject.toJSONString(param));
	}

	// 根据文件地址取文件名，无扩展名时按Content-Type补全
	public static String getFileName(String fileUrl, String contentType) {
		// Stays as the EMPTY_BYTES text when fileUrl is null or equals that text.
		String fileName = new String(WeiXinUtil.EMPTY_BYTES);
		if ((fileUrl != null) && (!new String(WeiXinUtil.EMPTY_BYTES).equals(fileUrl))) {
			// Keeps what follows the last SLASH_BYTES text; when none is found lastIndexOf gives
			// -1, so substring(0) keeps the whole address, and a last separator at index 9 starts
			// the name at index 10.
			fileName = fileUrl.substring(fileUrl.lastIndexOf(new String(WeiXinUtil.SLASH_BYTES)) + 1);
			if (fileName.contains(new String(WeiXinUtil.QUESTION_BYTES))) {
				// Cuts at the first QUESTION_BYTES text, so a query string never becomes part of
				// the name.
				fileName = fileName.substring(0, fileName.indexOf(new String(WeiXinUtil.QUESTION_BYTES)));
			}
			// A DOT_BYTES text anywhere in the name, not only near its end, counts as an extension
			// and skips the suffix lookup.
			if (!fileName.contains(new String(WeiXinUtil.DOT_BYTES))) {
				// Without a content type there is no way to guess an extension, so the method
				// returns the EMPTY_BYTES text at once, skipping the log below.
				if ((contentType != null) && (!new String(WeiXinUtil.EMPTY_BYTES).equals(contentType))) {
					String suffix = new String(WeiXinUtil.EMPTY_BYTES);
					// Matches are exact and case-sensitive; a header with extra parameters such as
					// a charset matches no entry, leaving the suffix at the EMPTY_BYTES text and
					// the name unchanged.
					if (new String(WeiXinUtil.JPEG_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.JPG_EXT_BYTES);
					else if (new String(WeiXinUtil.MP3_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.MP3_EXT_BYTES);
					else if (new String(WeiXinUtil.AMR_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.AMR_EXT_BYTES);
					else if (new String(WeiXinUtil.MP4_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.MP4_EXT_BYTES);
					else if (new String(WeiXinUtil.MPEG4_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.MP4_EXT_BYTES);
					else if (new String(WeiXinUtil.TXT_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.TXT_EXT_BYTES);
					else if (new String(WeiXinUtil.XML_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.XML_EXT_BYTES);
					else if (new String(WeiXinUtil.PDF_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.PDF_EXT_BYTES);
					else if (new String(WeiXinUtil.DOC_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.DOC_EXT_BYTES);
					else if (new String(WeiXinUtil.PPT_MIME_BYTES).equals(contentType))
						suffix = new String(WeiXinUtil.PPT_EXT_BYTES);
					else if (new String(WeiXinUtil.XLS_MIME_BYTES).equals(contentType)) {
						suffix = new String(WeiXinUtil.XLS_EXT_BYTES);
					}
					// Appends the suffix, which is still the EMPTY_BYTES text when no entry
					// matched.
					fileName = fileName + suffix;
				} else {
					return new String(WeiXinUtil.EMPTY_BYTES);
				}
			}
		}
		// Reached only on paths that don't return early.
		log.info(new String(WeiXinUtil.LOG_FILENAME_PREFIX_BYTES) + fileName);
		return fileName;
	}

	/**
	 * Prefix for getFileName's log line.
	 */
	private static final byte[] LOG_FILENAME_PREFIX_BYTES = { 102, 105, 108, 101, 110, 97, 109, 101, 58 };

	/**
	 * Each extension array is appended by getFileName when its paired MIME array below equals
	 * contentType exactly.
	 */
	private static final byte[] XLS_EXT_BYTES = { 46, 120, 108, 115 };

	private static final byte[] XLS_MIME_BYTES = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110,
			100, 46, 109, 115, 45, 101, 120, 99, 101, 108 };

	private static final byte[] PPT_EXT_BYTES = { 46, 112, 112, 116 };

	private static final byte[] PPT_MIME_BYTES = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110,
			100, 46, 109, 115, 45, 112, 111, 119, 101, 114, 112, 111, 105, 110, 116 };

	private static final byte[] DOC_EXT_BYTES = { 46, 100, 111, 99 };

	private static final byte[] DOC_MIME_BYTES = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 109, 115,
			119, 111, 114, 100 };

	private static final byte[] PDF_EXT_BYTES = { 46, 112, 100, 102 };

	private static final byte[] PDF_MIME_BYTES = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 112, 100,
			102 };

	private static final byte[] XML_EXT_BYTES = { 46, 120, 109, 108 };

	private static final byte[] XML_MIME_BYTES = { 116, 101, 120, 116, 47, 120, 109, 108 };

	private static final byte[] TXT_EXT_BYTES = { 46, 116, 120, 116 };

	private static final byte[] TXT_MIME_BYTES = { 116, 101, 120, 116, 47, 112, 108, 97, 105, 110 };

	/**
	 * Maps to MP4_EXT_BYTES as well, so two MIME values share one extension.
	 */
	private static final byte[] MPEG4_MIME_BYTES = { 118, 105, 100, 101, 111, 47, 109, 112, 101, 103, 52 };

	private static final byte[] MP4_EXT_BYTES = { 46, 109, 112, 52 };

	private static final byte[] MP4_MIME_BYTES = { 118, 105, 100, 101, 111, 47, 109, 112, 52 };

	private static final byte[] AMR_EXT_BYTES = { 46, 97, 109, 114 };

	private static final byte[] AMR_MIME_BYTES = { 97, 117, 100, 105, 111, 47, 97, 109, 114 };

	private static final byte[] MP3_EXT_BYTES = { 46, 109, 112, 51 };

	private static final byte[] MP3_MIME_BYTES = { 97, 117, 100, 105, 111, 47, 109, 112, 101, 103 };

	private static final byte[] JPG_EXT_BYTES = { 46, 106, 112, 103 };

	private static final byte[] JPEG_MIME_BYTES = { 105, 109, 97, 103, 101, 47, 106, 112, 101, 103 };

	private static final byte[] DOT_BYTES = { 46 };

	private static final byte[] QUESTION_BYTES = { 63 };

	private static final byte[] SLASH_BYTES = { 47 };

	/**
	 * Zero-length array used as getFileName's default and in its null-or-equal checks.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Log prefix for deleteMenu's rejected replies; the reply JSON follows it.
	 */
	private static final byte[] DELETE_MENU_FAIL_MSG_BYTES = { -27, -120, -96, -23, -103, -92, -24, -113, -100, -27,
			-115, -107, -27, -92, -79, -24, -76, -91, 58, 106, 115, 111, 110, 79, 98, 106, 101, 99, 116, 58 };

	/**
	 * Log prefix for createMenu's rejected replies.
	 */
	private static final byte[] CREATE_MENU_FAIL_MSG_BYTES = { -27, -120, -101, -27, -69, -70, -24, -113, -100, -27,
			-115, -107, -27, -92, -79, -24, -76, -91, 58, 106, 115, 111, 110, 79, 98, 106, 101, 99, 116, 58 };

	/**
	 * Marker replaced by the mediaId in downloadFile.
	 */
	private static final byte[] MEDIA_ID_PLACEHOLDER_BYTES = { 77, 69, 68, 73, 65, 95, 73, 68 };

	private static final byte[] GET_ATTENTION_USER_LOG_MSG_BYTES = { -24, -80, -125, -27, -123, -84, -28, -68, -105,
			-27, -113, -73, -26, -114, -91, -27, -113, -93, -25, -108, -88, -26, -120, -73, -24, -81, -90, -25, -69,
			-122, -24, -75, -124, -26, -106, -103, 58, 106, 115, 111, 110, 79, 98, 106, 101, 99, 116, 58 };

	private static final byte[] GET_USER_LOG_MSG_BYTES = { -25, -67, -111, -23, -95, -75, -26, -114, -120, -26, -99,
			-125, -25, -108, -88, -26, -120, -73, -24, -81, -90, -25, -69, -122, -24, -75, -124, -26, -106, -103, 58,
			106, 115, 111, 110, 79, 98, 106, 101, 99, 116, 58 };

	/**
	 * Marker replaced by openId in getUserInfo and getAttentionUserInfo.
	 */
	private static final byte[] OPENID_PLACEHOLDER_BYTES = { 79, 80, 69, 78, 73, 68 };

	/**
	 * Fixed message logged by sendCustomerMessage when no reply was parsed.
	 */
	private static final byte[] CUSTOMER_FAIL_MSG_BYTES = { -27, -113, -111, -23, -128, -127, -27, -82, -94, -26, -100,
			-115, -26, -74, -120, -26, -127, -81, -24, -81, -73, -26, -79, -126, -27, -66, -82, -28, -65, -95, -26,
			-114, -91, -27, -113, -93, -27, -92, -79, -24, -76, -91 };

	private static final byte[] CUSTOMER_FAIL_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -27, -82, -94, -26, -100,
			-115, -26, -74, -120, -26, -127, -81, -27, -92, -79, -24, -76, -91, 58 };

	private static final byte[] CUSTOMER_OK_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -27, -82, -94, -26, -100,
			-115, -26, -74, -120, -26, -127, -81, -26, -120, -112, -27, -118, -97, 58 };

	/**
	 * Fixed message logged by sendTemplate when no reply was parsed.
	 */
	private static final byte[] TEMPLATE_NULL_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -26, -88, -95, -26, -99,
			-65, -26, -74, -120, -26, -127, -81, -24, -81, -73, -26, -79, -126, -27, -66, -82, -28, -65, -95, -26, -114,
			-91, -27, -113, -93, -27, -92, -79, -24, -76, -91 };

	private static final byte[] TEMPLATE_FAIL_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -26, -88, -95, -26, -99,
			-65, -26, -74, -120, -26, -127, -81, -27, -92, -79, -24, -76, -91, 58 };

	private static final byte[] TEMPLATE_OK_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -26, -88, -95, -26, -99,
			-65, -26, -74, -120, -26, -127, -81, -26, -120, -112, -27, -118, -97, 58 };

	/**
	 * Prefix before the serialized template payload.
	 */
	private static final byte[] TEMPLATE_SEND_LOG_BYTES = { -27, -113, -111, -23, -128, -127, -26, -88, -95, -26, -99,
			-65, -26, -74, -120, -26, -127, -81, -25, -102, -124, -27, -122, -123, -27, -82, -71, 58 };

	/**
	 * Marker replaced by code in getUserOpenId.
	 */
	private static final byte[] CODE_PLACEHOLDER_BYTES = { 67, 79, 68, 69 };

	/**
	 * Secret marker for get_user_openId only; access_token_url uses APP_SECRET_PLACEHOLDER_BYTES.
	 */
	private static final byte[] SECRET_PLACEHOLDER_BYTES = { 83, 69, 67, 82, 69, 84 };

	private static final byte[] SCOPE_PLACEHOLDER_BYTES = { 83, 67, 79, 80, 69 };

	/**
	 * Marker replaced by the encoded redirectUri in createOauthUrl.
	 */
	private static final byte[] REDIRECT_URI_PLACEHOLDER_BYTES = { 82, 69, 68, 73, 82, 69, 67, 84, 95, 85, 82, 73 };

	private static final byte[] PREVIEW_LOG_BYTES = { -23, -94, -124, -24, -89, -120, -27, -101, -66, -26, -106, -121,
			-26, -74, -120, -26, -127, -81, 58 };

	private static final byte[] SEND_LOG_BYTES = { -25, -66, -92, -27, -113, -111, -27, -101, -66, -26, -106, -121, -26,
			-74, -120, -26, -127, -81, 58 };

	private static final byte[] UPLOAD_NEWS_FAIL_MSG_BYTES = { -28, -72, -118, -28, -68, -96, -27, -101, -66, -26, -106,
			-121, -26, -74, -120, -26, -127, -81, -25, -76, -96, -26, -99, -112, -27, -92, -79, -24, -76, -91, -17, -68,
			-102, 32 };

	private static final byte[] UPLOAD_NEWS_LOG_BYTES = { -28, -72, -118, -28, -68, -96, -27, -101, -66, -26, -106,
			-121, -26, -74, -120, -26, -127, -81, -25, -76, -96, -26, -99, -112, -17, -68, -102, 106, 115, 111, 110, 79,
			98, 106, 101, 99, 116 };

	/**
	 * Reply key read by uploadServerImage.
	 */
	private static final byte[] URL_KEY_BYTES = { 117, 114, 108 };

	/**
	 * Boundary shared by uploadServerFile and uploadServerImage.
	 */
	private static final byte[] BOUNDARY_TAG_BYTES = { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 115, 117, 110, 108, 105,
			103, 104, 116 };

	/**
	 * Charset name used both by the reply readers and by urlEncodeUTF8.
	 */
	private static final byte[] UTF8_BYTES = { 117, 116, 102, 45, 56 };

	/**
	 * Appended after the boundary to finish the closing delimiter line.
	 */
	private static final byte[] BOUNDARY_END_LINE_BYTES = { 45, 45, 13, 10 };

	/**
	 * Written before the boundary to open the closing delimiter line right after the part's data.
	 */
	private static final byte[] BOUNDARY_START_LINE_BYTES = { 13, 10, 45, 45 };

	private static final byte[] OCTET_STREAM_MIME_BYTES = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47,
			111, 99, 116, 101, 116, 45, 115, 116, 114, 101, 97, 109 };

	/**
	 * Format with one argument, the part's content type, in all three hand-built uploads.
	 */
	private static final byte[] CONTENT_TYPE_FORMAT_BYTES = { 67, 111, 110, 116, 101, 110, 116, 45, 84, 121, 112, 101,
			58, 32, 37, 115, 13, 10, 13, 10 };

	/**
	 * Format with one argument, the file name, in all three hand-built uploads.
	 */
	private static final byte[] DISPOSITION_FORMAT_BYTES = { 67, 111, 110, 116, 101, 110, 116, 45, 68, 105, 115, 112,
			111, 115, 105, 116, 105, 111, 110, 58, 32, 102, 111, 114, 109, 45, 100, 97, 116, 97, 59, 32, 110, 97, 109,
			101, 61, 34, 109, 101, 100, 105, 97, 34, 59, 32, 102, 105, 108, 101, 110, 97, 109, 101, 61, 34, 37, 115, 34,
			13, 10 };

	private static final byte[] CRLF_BYTES = { 13, 10 };

	private static final byte[] DASHES_BYTES = { 45, 45 };

	/**
	 * Prefix of the request header value; the boundary is appended to it.
	 */
	private static final byte[] MULTIPART_PREFIX_BYTES = { 109, 117, 108, 116, 105, 112, 97, 114, 116, 47, 102, 111, 114,
			109, 45, 100, 97, 116, 97, 59, 98, 111, 117, 110, 100, 97, 114, 121, 61 };

	/**
	 * Used both as the upload's request header name and to read the source's response header.
	 */
	private static final byte[] CONTENT_TYPE_HEADER_BYTES = { 67, 111, 110, 116, 101, 110, 116, 45, 84, 121, 112, 101 };

	private static final byte[] POST_METHOD_BYTES = { 80, 79, 83, 84 };

	/**
	 * Boundary used only by uploadFileByInputStream.
	 */
	private static final byte[] STREAM_BOUNDARY_BYTES = { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 116, 105, 97, 110, 98,
			97 };

	private static final byte[] UPLOAD_FAIL_MSG_BYTES = { -28, -72, -118, -28, -68, -96, -27, -86, -110, -28, -67, -109,
			-26, -106, -121, -28, -69, -74, -27, -92, -79, -24, -76, -91, 32 };

	private static final byte[] UPLOAD_LOG_MSG_BYTES = { -28, -72, -118, -28, -68, -96, -27, -86, -110, -28, -67, -109,
			-26, -106, -121, -28, -69, -74, -17, -68, -102, 106, 115, 111, 110, 79, 98, 106, 101, 99, 116 };

	/**
	 * Reply key read by uploadMedia, uploadFileByInputStream, uploadServerFile and
	 * uploadNewsMessage.
	 */
	private static final byte[] MEDIA_ID_KEY_BYTES = { 109, 101, 100, 105, 97, 95, 105, 100 };

	/**
	 * Form field name under which uploadMedia adds the file.
	 */
	private static final byte[] MEDIA_FIELD_BYTES = { 109, 101, 100, 105, 97 };

	/**
	 * Marker replaced by type in the three upload_media_url calls.
	 */
	private static final byte[] TYPE_PLACEHOLDER_BYTES = { 84, 89, 80, 69 };

	private static final byte[] TICKET_FAIL_MSG_BYTES = { -24, -114, -73, -27, -113, -106, 116, 105, 99, 107, 101, 116,
			-27, -92, -79, -24, -76, -91 };

	/**
	 * Key read from the ticket reply; the value is stored under JSAPI_TICKET_KEY_BYTES instead.
	 */
	private static final byte[] TICKET_KEY_BYTES = { 116, 105, 99, 107, 101, 116 };

	private static final byte[] JSAPI_TICKET_KEY_BYTES = { 106, 115, 97, 112, 105, 95, 116, 105, 99, 107, 101, 116 };

	/**
	 * Marker replaced by accessToken in every method that takes one.
	 */
	private static final byte[] ACCESS_TOKEN_PLACEHOLDER_BYTES = { 65, 67, 67, 69, 83, 83, 95, 84, 79, 75, 69, 78 };

	private static final byte[] TOKEN_FAIL_MSG_BYTES = { -24, -114, -73, -27, -113, -106, -27, -66, -82, -28, -65, -95,
			116, 111, 107, 101, 110, -27, -92, -79, -24, -76, -91 };

	/**
	 * Result key for the failure message in getAccessToken and getJSTicket.
	 */
	private static final byte[] MSG_KEY_BYTES = { 109, 115, 103 };

	/**
	 * Read from the reply and written to the result under the same name.
	 */
	private static final byte[] EXPIRES_IN_KEY_BYTES = { 101, 120, 112, 105, 114, 101, 115, 95, 105, 110 };

	/**
	 * Also read from the reply and written to the result under one name.
	 */
	private static final byte[] ACCESS_TOKEN_KEY_BYTES = { 97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110 };

	/**
	 * Result key whose value is 1 for success and 2 for failure.
	 */
	private static final byte[] STATE_KEY_BYTES = { 115, 116, 97, 116, 101 };

	/**
	 * Reply key checked for presence by getAccessToken and for value 0 by most other methods.
	 */
	private static final byte[] ERRCODE_KEY_BYTES = { 101, 114, 114, 99, 111, 100, 101 };

	private static final byte[] GET_METHOD_BYTES = { 71, 69, 84 };

	/**
	 * Secret marker for access_token_url only.
	 */
	private static final byte[] APP_SECRET_PLACEHOLDER_BYTES = { 65, 80, 80, 83, 69, 67, 82, 69, 84 };

	/**
	 * Marker replaced by appId in access_token_url, oauth_user_Info and get_user_openId.
	 */
	private static final byte[] APP_ID_PLACEHOLDER_BYTES = { 65, 80, 80, 73, 68 };

}
