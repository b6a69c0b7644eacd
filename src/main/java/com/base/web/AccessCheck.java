/*
 * Guards service calls by checking a per-user token and version kept in a cache. login issues a
 * token and a GUID version for the user, writes both into the parameters and caches them under the
 * keys from getT and getV, and logout removes both; checks only pass after login has filled the
 * cache. checkUV compares the version, while checkUTV first compares the request's md5 with its
 * sign and then picks a token or version check for calls that carry a user. A failed check throws
 * an Exception carrying one of the msg strings. Outside release mode the checks and addToken do
 * nothing.
 */
package com.base.web;

import com.base.utils.CacheUtils;
import com.base.utils.DateUtils;
import com.base.utils.IDGenerator;
import com.base.utils.ParaMap;
import com.base.utils.StrUtils;
import com.base.utils.TokenUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccessCheck {

	/**
	 * Cache key prefixes; getT and getV put them in front of the user name, so user "bob" has its
	 * token under "T-bob" and its version under "V-bob".
	 */
	private static final byte[] PREFIX_VERSION = { 'V', '-' };
	private static final byte[] PREFIX_TOKEN = { 'T', '-' };

	/**
	 * Parameter names read from and written to the ParaMap.
	 */
	private static final byte[] KEY_TOKEN = { 't' };
	private static final byte[] KEY_SIGN = { 's', 'i', 'g', 'n' };
	private static final byte[] KEY_VERSION = { 'v' };
	private static final byte[] KEY_USER = { 'u' };
	private static final byte[] SEPARATOR = { '_' };
	private static final byte[] KEY_METHOD = { 'm', 'e', 't', 'h', 'o', 'd' };
	private static final byte[] KEY_SERVICE = { 's', 'e', 'r', 'v', 'i', 'c',
			'e' };
	private static final byte[] KEY_MODULE = { 'm', 'o', 'd', 'u', 'l', 'e' };

	private static final byte[] MSG6_BYTES = { 0x30, 0x78, 0x30, 0x36, 0x20,
			(byte) 0xe9, (byte) 0x87, (byte) 0x8d, (byte) 0xe5, (byte) 0xa4,
			(byte) 0x8d, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, (byte) 0xe4, (byte) 0xbb, (byte) 0xa4,
			(byte) 0xe7, (byte) 0x89, (byte) 0x8c, 0x74 };

	private static final byte[] MSG5_BYTES = { 0x30, 0x78, 0x30, 0x35, 0x20,
			(byte) 0xe9, (byte) 0x9d, (byte) 0x9e, (byte) 0xe6, (byte) 0xb3,
			(byte) 0x95, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, (byte) 0xe6, (byte) 0xb2, (byte) 0xa1,
			(byte) 0xe6, (byte) 0x9c, (byte) 0x89, (byte) 0xe4, (byte) 0xbb,
			(byte) 0xa4, (byte) 0xe7, (byte) 0x89, (byte) 0x8c, 0x74,
			(byte) 0xe6, (byte) 0x88, (byte) 0x96, (byte) 0x76 };

	private static final byte[] MSG4_BYTES = { 0x30, 0x78, 0x30, 0x34, 0x20,
			(byte) 0xe9, (byte) 0x9d, (byte) 0x9e, (byte) 0xe6, (byte) 0xb3,
			(byte) 0x95, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, (byte) 0xe4, (byte) 0xbb, (byte) 0xa4,
			(byte) 0xe7, (byte) 0x89, (byte) 0x8c, 0x76, (byte) 0xe4, (byte) 0xbf,
			(byte) 0xa1, (byte) 0xe6, (byte) 0x81, (byte) 0xaf, (byte) 0xe9,
			(byte) 0x94, (byte) 0x99, (byte) 0xe8, (byte) 0xaf, (byte) 0xaf };

	private static final byte[] MSG3_BYTES = { 0x30, 0x78, 0x30, 0x32, 0x20,
			(byte) 0xe9, (byte) 0x9d, (byte) 0x9e, (byte) 0xe6, (byte) 0xb3,
			(byte) 0x95, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, (byte) 0xe4, (byte) 0xbb, (byte) 0xa4,
			(byte) 0xe7, (byte) 0x89, (byte) 0x8c, 0x74, (byte) 0xe4,
			(byte) 0xbf, (byte) 0xa1, (byte) 0xe6, (byte) 0x81, (byte) 0xaf,
			(byte) 0xe9, (byte) 0x94, (byte) 0x99, (byte) 0xe8, (byte) 0xaf,
			(byte) 0xaf };

	private static final byte[] MSG2_BYTES = { 0x30, 0x78, 0x30, 0x33, 0x20,
			(byte) 0xe9, (byte) 0x9d, (byte) 0x9e, (byte) 0xe6, (byte) 0xb3,
			(byte) 0x95, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, 0x55, 0x52, 0x4c, (byte) 0xe7,
			(byte) 0x9a, (byte) 0x84, 0x4d, 0x44, 0x35, (byte) 0xe9, (byte) 0x94,
			(byte) 0x99, (byte) 0xe8, (byte) 0xaf, (byte) 0xaf };

	private static final byte[] MSG1_BYTES = { 0x30, 0x78, 0x30, 0x31, 0x20,
			(byte) 0xe9, (byte) 0x9d, (byte) 0x9e, (byte) 0xe6, (byte) 0xb3,
			(byte) 0x95, (byte) 0xe8, (byte) 0xae, (byte) 0xbf, (byte) 0xe9,
			(byte) 0x97, (byte) 0xae, 0x3a, (byte) 0xe7, (byte) 0x94, (byte) 0xa8,
			(byte) 0xe6, (byte) 0x88, (byte) 0xb7, (byte) 0xe4, (byte) 0xbf,
			(byte) 0xa1, (byte) 0xe6, (byte) 0x81, (byte) 0xaf, (byte) 0xe4,
			(byte) 0xb8, (byte) 0xba, (byte) 0xe7, (byte) 0xa9, (byte) 0xba };

	static Logger log = Logger.getLogger(AccessCheck.class);

	/**
	 * Rejection messages, built from the byte arrays above with the platform default charset.
	 */
	public static String msg1 = new String(MSG1_BYTES);
	public static String msg2 = new String(MSG2_BYTES);
	public static String msg3 = new String(MSG3_BYTES);
	public static String msg4 = new String(MSG4_BYTES);
	public static String msg5 = new String(MSG5_BYTES);
	public static String msg6 = new String(MSG6_BYTES);

	// module_service_method, matched against synList
	private static String buildKey(ParaMap p) {
		// A missing part shows up as "null" through string concatenation, so module "a", service
		// "b" and no method give "a_b_null".
		String m = p.getString(new String(KEY_MODULE));
		String s = p.getString(new String(KEY_SERVICE));
		String f = p.getString(new String(KEY_METHOD));
		String r = m + new String(SEPARATOR) + s + new String(SEPARATOR) + f;
		return r;
	}

	/**
	 * Checks only the version: a missing user throws msg1, and a missing version or one that
	 * differs from the value cached under "V-" plus the user throws msg4.
	 */
	public static void checkUV(ParaMap p) throws Exception {
		if (AppConfig.release()) {
			String u = p.getString(new String(KEY_USER));
			String v = p.getString(new String(KEY_VERSION));
			if (StrUtils.isNull(u))
				throw new Exception(msg1);
			if (StrUtils.isNull(v))
				throw new Exception(msg4);
			String vCache = CacheUtils.get(getV(u));
			if (!vCache.equals(v))
				throw new Exception(msg4);
		}
	}

	public static void checkUTV(ParaMap p) throws Exception {
		if (AppConfig.release()) {
			String md5 = p.md5();
			String sign = p.getString(new String(KEY_SIGN));
			// The signature is checked before anything else, so a bad sign throws msg2 even for
			// calls without a user.
			if (!md5.equals(sign))
				throw new Exception(msg2);
			String key = buildKey(p);
			String user = p.getString(new String(KEY_USER));
			String token = p.getString(new String(KEY_TOKEN));
			String v = p.getString(new String(KEY_VERSION));
			// Calls without a user pass once the signature matches.
			if (StrUtils.isNotNull(user)) {
				// At least one of token and version must be present, otherwise msg5.
				if (StrUtils.isNull(token) && StrUtils.isNull(v))
					throw new Exception(msg5);
				// The token path runs when the key is listed in synList or a token was sent; the
				// version path runs only when neither holds. So key "a_b_c" in synList with only v
				// sent still goes through the token path.
				if ((synList.contains(key)) || (StrUtils.isNotNull(token))) {
					String tCache = CacheUtils.get(getT(user));
					if (!tCache.equals(token)) {
						// On a mismatch TokenUtils.checkToken only picks the message: true throws
						// msg6, false throws msg3, and both reject.
						boolean b = TokenUtils.checkToken(user, tCache, token);
						if (b) {
							throw new Exception(msg6);
						} else {
							throw new Exception(msg3);
						}
					}
				} else if (StrUtils.isNotNull(v)) {
					String vCache = CacheUtils.get(getV(user));
					if (!vCache.equals(v))
						throw new Exception(msg4);
				}
			}
		}
	}

	public static String getT(String user) {
		return new String(PREFIX_TOKEN) + user;
	}

	public static String getV(String user) {
		return new String(PREFIX_VERSION) + user;
	}

	/**
	 * Not gated by release mode. Any client-supplied t and v are removed first, so the map ends up
	 * with only freshly issued values, or with neither when no user is given.
	 */
	public static void login(ParaMap loginPara) throws Exception {
		loginPara.remove(new String(KEY_TOKEN));
		loginPara.remove(new String(KEY_VERSION));
		String user = loginPara.getString(new String(KEY_USER));
		if (StrUtils.isNotNull(user)) {
			String line = DateUtils.nowStrYYYYMMddHHmmssSSS()
					+ DateUtils.nowStrYYYYMMddHHmmssSSS();
			String token = TokenUtils.getToken(user, line);
			String v = IDGenerator.newGUID();
			loginPara.put(new String(KEY_TOKEN), token);
			loginPara.put(new String(KEY_VERSION), v);
			// Overwrites the user's previous token and version, so values from an earlier login
			// stop matching.
			CacheUtils.set(getT(user), token);
			CacheUtils.set(getV(user), v);
		}
	}

	public static void logout(String user) {
		CacheUtils.remove(getT(user));
		CacheUtils.remove(getV(user));
	}

	/**
	 * Returns null and leaves outP unchanged outside release mode or when the user or incoming
	 * token is missing. Otherwise it derives a token from both and puts it into outP under t.
	 */
	public static String addToken(ParaMap inP, ParaMap outP) throws Exception {
		String token = null;
		if (AppConfig.release()) {
			String user = inP.getString(new String(KEY_USER));
			String keys = inP.getString(new String(KEY_TOKEN));
			if ((StrUtils.isNotNull(user)) && (StrUtils.isNotNull(keys))) {
				token = TokenUtils.getToken(user, keys);
				outP.put(new String(KEY_TOKEN), token);
			}
		}
		return token;
	}

	/**
	 * Keys in module_service_method form, as built by buildKey, that force the token check in
	 * checkUTV.
	 */
	public static List<String> synList = new ArrayList<>();

	public static void main(String[] args) {
		try {
			throw new Exception(msg6);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return;
		}
	}
}
