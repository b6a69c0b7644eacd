/*
 * Keeps a per-thread request id: initRId takes it from the request parameters under ridKey or
 * generates one with ID_PREFIX, and getRId returns it for log records.
 */
package com.base.log;

import com.base.utils.IDGenerator;
import com.base.utils.ParaMap;
import com.base.utils.StrUtils;

/**
 * 获取请求唯一流水号
 * */
public class ReqUtils {
	private static final byte[] ID_PREFIX = {82};
	private static final byte[] RID_KEY_NAME = {95,114,105,100};
	private static ThreadLocal<String> ridHolder = new ThreadLocal<String>();
	public static String ridKey = new String(RID_KEY_NAME);
	public static String getRId() {
		return ridHolder.get();
	}
	public static void initRId(ParaMap param) {
		String rid = param.getString(ridKey);
		if (StrUtils.isNull(rid)) {
			rid = IDGenerator.newNo(new String(ID_PREFIX));
		}
		ridHolder.set(rid);
	}
	
}
