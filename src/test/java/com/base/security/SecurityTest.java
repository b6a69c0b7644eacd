/*
 * Tests the API key registry in ApiUtils, the login, version and token checks in AccessCheck, and
 * token derivation in TokenUtils. ApiUtils keeps the keys loaded through notify, and initSecretKey
 * then selects one of them by appId. AccessCheck.login stores a token and a version in CacheUtils
 * under the keys from getT and getV, and the check methods compare requests against those entries.
 * Signed requests carry a sign that is the md5 of the ParaMap taken before sign is put in. Static
 * state in ApiUtils and CacheUtils carries from one step to the next, so the order of steps in
 * each method matters.
 */
package com.base.security;

import static com.base.TestSupport.para;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.base.TestSupport;
import com.base.utils.CacheUtils;
import com.base.utils.ParaMap;
import com.base.utils.TokenUtils;
import com.base.web.AccessCheck;

import java.util.Arrays;

import org.junit.Test;

/** API keys, access checks and tokens. */
public class SecurityTest {

	/**
	 * Builds the map shape that notify reads: "fs" holds the column names and "rs" holds one list
	 * per row in the same order, so the fourth value of each row is the appid and the fifth is the
	 * secret key. With no rows, rs is an empty list.
	 */
	static ParaMap keyList(Object[]... rows) {
		ParaMap list = new ParaMap();
		list.put("fs", Arrays.asList("id", "comid", "clienttype", "appid", "secretkey", "sourceip", "memo", "creator"));
		java.util.List<Object> rs = new java.util.ArrayList<Object>();
		for (Object[] row : rows) {
			rs.add(Arrays.asList(row));
		}
		list.put("rs", rs);
		return list;
	}

	/**
	 * Passes only when the call throws an Exception whose message equals message exactly. A call
	 * that returns normally reaches fail, whose AssertionError is an Error rather than an
	 * Exception, so it escapes the catch and fails the test.
	 */
	static void refused(String message, ThrowingRunnable call) {
		try {
			call.run();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Lets the lambdas in the access test throw checked exceptions, which Runnable does not allow.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void apiKeysGiveEachAppItsSecretKey() throws Exception {
		// Before any notify, selecting an app must throw.
		try {
			ApiUtils.initSecretKey(para("appId", "app1"));
			fail("no keys loaded yet");
		} catch (Exception expected) {
		}
		// The second row has null source ip, memo and creator, so notify must accept missing
		// values.
		ApiUtils.notify(keyList(new Object[] {"1", "c1", "web", "app1", "s1", "10.0.0.5", "m", "bob"},
				new Object[] {"2", "c2", "app", "app2", "s2", null, null, null}));
		ApiUtils.initSecretKey(para("appId", "app2"));
		assertEquals("s2", ApiUtils.getSecretKey());
		ApiKeyBean bean = ApiUtils.find("app1");
		assertEquals("10.0.0.5", bean.sourceIp);
		assertEquals("c1", bean.comId);
		assertEquals("web", bean.clientType);
		assertNull(ApiUtils.find("app3"));
		try {
			ApiUtils.initSecretKey(para("appId", "app3"));
			fail("unknown app");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("[app3]"));
		}
		ApiUtils.notify(keyList());
		assertNotNull("an empty list keeps the keys", ApiUtils.find("app1"));
		// With no appId, initSecretKey falls back to the default key.
		ApiUtils.initSecretKey(para());
		assertEquals("base-md5-key", ApiUtils.getSecretKey());
		// The value returned by setting is put back in the finally block, so later tests see
		// release as it was even if the assertion fails.
		String release = TestSupport.setting("release", "false");
		try {
			ApiUtils.initSecretKey(para("appId", "app1"));
			assertEquals("without release the key is left as it was", "base-md5-key", ApiUtils.getSecretKey());
		} finally {
			TestSupport.setting("release", release);
		}
	}

	@Test
	public void accessChecksAcceptTheLoginAndRefuseWrongValues() throws Exception {
		// login replaces the t passed in and adds v, so the token and version are read back from
		// this same map afterwards.
		ParaMap login = para("u", "ann", "t", "old");
		AccessCheck.login(login);
		String token = login.getString("t");
		String version = login.getString("v");
		assertEquals(token, CacheUtils.get(AccessCheck.getT("ann")));
		assertEquals(version, CacheUtils.get(AccessCheck.getV("ann")));
		// checkUV passes with a matching user and version; without u it fails with msg1, and with
		// a wrong v it fails with msg4.
		AccessCheck.checkUV(para("u", "ann", "v", version));
		refused(AccessCheck.msg1, () -> AccessCheck.checkUV(para("v", version)));
		refused(AccessCheck.msg4, () -> AccessCheck.checkUV(para("u", "ann", "v", "x")));
		ApiUtils.initSecretKey(para());
		ParaMap request = para("module", "m", "service", "s", "method", "f", "u", "ann", "t", token);
		// sign is put in after md5 is taken, so the signed content never includes the sign itself.
		request.put("sign", request.md5());
		AccessCheck.checkUTV(request);
		ParaMap byVersion = para("u", "ann", "v", version);
		byVersion.put("sign", byVersion.md5());
		AccessCheck.checkUTV(byVersion);
		// A sign that does not match gives msg2, while a correctly signed request with an unknown
		// token gives msg3.
		refused(AccessCheck.msg2, () -> AccessCheck.checkUTV(para("u", "ann", "t", token, "sign", "bad")));
		ParaMap wrongToken = para("u", "ann", "t", "123");
		wrongToken.put("sign", wrongToken.md5());
		refused(AccessCheck.msg3, () -> AccessCheck.checkUTV(wrongToken));
		// A token derived from the current one through getToken is refused with msg6, and a signed
		// request with neither t nor v is refused with msg5.
		ParaMap repeated = para("u", "ann", "t", TokenUtils.getToken("ann", token));
		repeated.put("sign", repeated.md5());
		refused(AccessCheck.msg6, () -> AccessCheck.checkUTV(repeated));
		ParaMap bare = para("u", "ann");
		bare.put("sign", bare.md5());
		refused(AccessCheck.msg5, () -> AccessCheck.checkUTV(bare));
		// The entry m_s_g joins module, service and method with underscores. Once it is listed, a
		// request for m, s, g that carries only v fails with msg3, whereas byVersion passed above.
		AccessCheck.synList.add("m_s_g");
		ParaMap listed = para("module", "m", "service", "s", "method", "g", "u", "ann", "v", version);
		listed.put("sign", listed.md5());
		refused(AccessCheck.msg3, () -> AccessCheck.checkUTV(listed));
		ParaMap out = new ParaMap();
		// addToken writes a new token into out and also returns it; checkToken then confirms that
		// it was derived from the token sent.
		String added = AccessCheck.addToken(para("u", "ann", "t", token), out);
		assertEquals(added, out.get("t"));
		assertTrue("a new token is made from the last one", TokenUtils.checkToken("ann", token, added));
		AccessCheck.logout("ann");
		assertNull(CacheUtils.get(AccessCheck.getT("ann")));
	}

	@Test
	public void tokensCheckAgainstTheirKeyAndSource() {
		// Here getToken turns a 40-digit source into a 22-character token, and that token then
		// serves as the source for a second token.
		String source = TokenUtils.getToken("first", "2024010112000000012320240101120000000123");
		assertEquals(22, source.length());
		String token = TokenUtils.getToken("key", source);
		assertTrue(TokenUtils.checkToken("key", source, token));
		assertFalse(TokenUtils.checkToken("other", source, token));
		// Replaces the last character with a different one ('9' becomes '8', anything else becomes
		// '9'), so the changed source always differs from the original in exactly one place.
		String changed = source.substring(0, 21) + (source.charAt(21) == '9' ? '8' : '9');
		assertFalse(TokenUtils.checkToken("key", changed, token));
		// A token of the wrong length is refused rather than throwing.
		assertFalse(TokenUtils.checkToken("key", source, "short"));
	}
}
