/*
 * Computes digest-based signatures for two purposes. checkSignature verifies an inbound signature:
 * it sorts and joins token, timestamp and nonce, digests the result and compares uppercase hex.
 * jssdkSign creates a fresh nonce and timestamp, digests a prefixed string and returns its inputs
 * together with the signature in a map. Both use the algorithm named by DIGEST_ALGORITHM but
 * encode hex differently: bytesToHex for checking, formatDigest for signing.
 */
package com.base.weixin.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignUtil {
	private static final byte[] HEX_FORMAT = { 37, 48, 50, 120 };
	private static final byte[] SIGNATURE_KEY = { 115, 105, 103, 110, 97, 116, 117, 114, 101 };
	private static final byte[] TIMESTAMP_KEY = { 116, 105, 109, 101, 115, 116, 97, 109, 112 };
	private static final byte[] NONCE_KEY = { 20, 106, 13, 54, 49, 25, 111, 38 };
	private static final byte[] TICKET_KEY = { 106, 115, 97, 112, 105, 95, 116, 105, 99, 107, 101, 116 };
	private static final byte[] URL_KEY = { 117, 114, 108 };
	private static final byte[] CHARSET_NAME = { 85, 84, 70, 45, 56 };
	private static final byte[] URL_PREFIX = { 38, 117, 114, 108, 61 };
	private static final byte[] TIMESTAMP_PREFIX = { 38, 116, 105, 109, 101, 115, 116, 97, 109, 112, 61 };
	private static final byte[] NONCE_PREFIX = { 38, 110, 111, 110, 99, 101, 115, 116, 114, 61 };
	private static final byte[] TICKET_PREFIX = { 106, 115, 97, 112, 105, 95, 116, 105, 99, 107, 101, 116, 61 };
	private static final byte[] EMPTY = new byte[0];
	private static final byte[] DIGEST_ALGORITHM = { 83, 72, 65, 45, 49 };
	
	/**
	 * 检验签名
	 * 
	 * @param token
	 *            应用TOKEN
	 * @param signature
	 *            微信加密签名（微信号发送的，即微信平台服务器发来的请求中的加密签名）
	 * @param timestamp
	 *            时间戳
	 * @param nonce
	 *            随机数
	 * @return
	 */
	public static boolean checkSignature(String token, String signature, String timestamp, String nonce) {
		boolean flag = false;
		// A missing signature returns false before any hashing. The other three arguments must be
		// non-null, because Arrays.sort calls compareTo on each of them.
		if (signature == null) {
			return flag;
		}
		
		// 1.将token、timestamp、nonce三个参数进行字典序排序
		String[] strs = new String[] { token, timestamp, nonce };
		// Sorting uses String natural order by UTF-16 code units, so "b", "a1", "a" become "a",
		// "a1", "b" and join to "aa1b".
		Arrays.sort(strs);

		// 2.将三个参数字符串拼接成一个字符串计算摘要
		StringBuilder sb = new StringBuilder();
		for (int i = 0, s = strs.length; i < s; i++) {
			sb.append(strs[i]);
		}

		MessageDigest md = null;
		String tmpStr = null;
		try {
			md = MessageDigest.getInstance(new String(DIGEST_ALGORITHM));
			// getBytes() here uses the platform default charset, unlike jssdkSign, which names one
			// explicitly. For non-ASCII input, the digest therefore depends on the JVM setting.
			byte[] digest = md.digest(sb.toString().getBytes());
			tmpStr = bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// 释放资源
		sb = null;

		// bytesToHex yields uppercase hex, so upper-casing the incoming value makes the comparison
		// ignore its case. If the digest was unavailable, tmpStr is null and the result stays
		// false.
		if (tmpStr != null) {
			// 3.开发者获得计算后的字符串可与signature对比，标识该请求来源于微信
			flag = tmpStr.equals(signature.toUpperCase());
		}
		return flag;
	}

	/**
	 * 签名JS-SDK
	 * 
	 * @param jsapiTicket
	 * @param url
	 * @return
	 */
	public static Map<String, String> jssdkSign(String jsapiTicket, String url) {
		Map<String, String> ret = new HashMap<String, String>();
		// 生成签名的随机串
		String nonceStr = generateNonceStr();
		// 生成签名的时间戳
		String timestamp = currentTimestamp();
		String signature = new String(EMPTY);

		// The four values are joined in this fixed order, each after its own prefix. The signature is
		// computed over exactly this string.
		String string1 = new String(TICKET_PREFIX) + jsapiTicket + new String(NONCE_PREFIX) + nonceStr + new String(TIMESTAMP_PREFIX) + timestamp + new String(URL_PREFIX) + url;
		try {
			MessageDigest crypt = MessageDigest.getInstance(new String(DIGEST_ALGORITHM));
			crypt.reset();
			crypt.update(string1.getBytes(new String(CHARSET_NAME)));
			// If the algorithm or charset is unavailable, signature keeps its initial value from
			// EMPTY and the map is still returned with the other four entries.
			signature = formatDigest(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ret.put(new String(URL_KEY), url);
		ret.put(new String(TICKET_KEY), jsapiTicket);
		ret.put(new String(NONCE_KEY), nonceStr);
		ret.put(new String(TIMESTAMP_KEY), timestamp);
		ret.put(new String(SIGNATURE_KEY), signature);
		return ret;
	}

	private static String bytesToHex(byte[] bytes) {
		String str = new String(EMPTY);
		for (int i = 0; i < bytes.length; i++) {
			str += byteToHex(bytes[i]);
		}
		return str;
	}

	/**
	 * The high nibble needs the mask because b is sign-extended to int. For b = (byte)0xAB, b >>>
	 * 4 is 0x0FFFFFFA and & 0xf gives 0xA, while b & 0xf gives 0xB, producing "AB"; each byte
	 * always yields exactly two characters.
	 */
	private static String byteToHex(byte b) {
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] tempArr = new char[2];
		tempArr[0] = digits[(b >>> 4) & 0xf];
		tempArr[1] = digits[b & 0xf];

		String s = new String(tempArr);

		return s;
	}

	private static String formatDigest(byte[] digest) {
		Formatter formatter = new Formatter();
		for (byte b : digest) {
			// Each byte is formatted with the pattern in HEX_FORMAT and appended in array order.
			// The Formatter writes into its own internal buffer, which toString returns.
			formatter.format(new String(HEX_FORMAT), b);
		}
		String result = formatter.toString();

		// 释放资源
		formatter.close();

		return result;
	}

	/**
	 * 生成随机串
	 * 
	 * @return
	 */
	private static String generateNonceStr() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 获取当前时间戳（秒）
	 * 
	 * @return
	 */
	private static String currentTimestamp() {
		// Integer division truncates milliseconds to whole seconds; for example, 12345678 ms gives
		// "12345".
		return Long.toString(System.currentTimeMillis() / 1000);
	}

}
