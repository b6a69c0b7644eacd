/*
 * Parses a JSON object text with fastjson into a new ParaMap.
 */
package com.base.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

	public static ParaMap strToMap(String str) {
		ParaMap map = new ParaMap();
		map.putAll(JSON.parseObject(str));
		return map;
	}
}
