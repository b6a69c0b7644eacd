/*
 * Adds typed getters over a HashMap, row access for column-and-row results, and request signing.
 * md5 sorts the entries by key, joins them as key=value& pairs without the SIGN_KEY entry, appends
 * the secret key from ApiUtils and hashes the text. toMd5String puts that hash into a copy of the
 * map and renders the copy as JSON.
 */
package com.base.utils;

import com.alibaba.fastjson.JSON;
import com.base.security.ApiUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The parameter and result map passed between filters, services and DAOs. A result of
 * BaseDao.convert holds the column names under fs and the rows under rs.
 */
public class ParaMap extends java.util.HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	private static final byte[] SIGN_KEY = {115, 105, 103, 110};
	private static final byte[] FIELDS_KEY = {102, 115};
	private static final byte[] ROWS_KEY = {114, 115};
	private static final byte[] NAME_KEY = {110, 97, 109, 101};

	public String getString(Object key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(Object key) {
		Object value = get(key);
		// A Number is narrowed directly; anything else is parsed from its trimmed text, so null
		// becomes the text null and throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	public byte[] getBytes(Object key) {
		Object value = get(key);
		// Text values are turned into bytes with the platform default charset.
		return value instanceof byte[] ? (byte[]) value : value == null ? null : String.valueOf(value).getBytes();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(Object key) {
		// Unchecked cast: a value that is not a List throws ClassCastException here, and the
		// element type is never checked.
		return (List<T>) get(key);
	}

	public int getRecordCount() {
		List<Object> rows = getList(new String(ROWS_KEY));
		return rows == null ? 0 : rows.size();
	}

	public String getRecordString(int row, String name) {
		List<Object> fields = getList(new String(FIELDS_KEY));
		// Columns are matched by position, and a column entry may be the name itself or a map
		// holding the name under NAME_KEY. If the name is in the third column, row r yields the
		// third cell of row r.
		for (int i = 0; i < fields.size(); i++) {
			Object field = fields.get(i);
			if (field instanceof Map) {
				field = ((Map<?, ?>) field).get(new String(NAME_KEY));
			}
			if (name.equals(field)) {
				Object value = ((List<?>) getList(new String(ROWS_KEY)).get(row)).get(i);
				return value == null ? null : String.valueOf(value);
			}
		}
		// null is returned both for an unknown column and for an empty cell.
		return null;
	}

	/** MD5 of the entries sorted by key, sign left out, followed by the request's secret key. */
	public String md5() {
		StringBuilder sb = new StringBuilder();
		// Keys are compared as text, so two distinct keys with the same text collapse into one
		// entry.
		for (Map.Entry<String, Object> entry : sorted().entrySet()) {
			if (!entry.getKey().equals(new String(SIGN_KEY))) {
				sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
		}
		String secretKey = ApiUtils.getSecretKey();
		// For {b=2, a=1} the text is a=1&b=2& followed by the secret key, or by nothing when there
		// is no key.
		sb.append(secretKey == null ? "" : secretKey);
		return DigestUtils.md5Hex(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toUpperCase();
	}

	public String toMd5String() {
		ParaMap signed = new ParaMap();
		// Signing a copy leaves this map unchanged, and any SIGN_KEY entry already present is
		// skipped by md5.
		signed.putAll(this);
		signed.put(new String(SIGN_KEY), md5());
		return signed.toString();
	}

	private TreeMap<String, Object> sorted() {
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<Object, Object> entry : entrySet()) {
			sorted.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return sorted;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
