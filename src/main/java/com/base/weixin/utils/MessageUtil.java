/*
 * Parses an incoming XML request body into a flat map of names to text, and builds XML reply
 * strings for six reply types from a ParaMap of values. parseXml handles inbound data.
 * replyWeiXinMessage reads a type value from the map and passes the map to one of the six
 * builders. Each builder joins fixed fragments from the PART_ byte arrays with values looked up in
 * the map and a time from DateUtils.nowTime(). All builders share the same leading run of
 * fragments and end with PART_26; only the type-specific middle differs. The class holds no
 * mutable state, and every String is rebuilt from its byte array at each use.
 */
package com.base.weixin.utils;

import com.base.utils.DateUtils;
import com.base.utils.ParaMap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MessageUtil {

	/**
	 * These are the fragments and lookup keys for the reply builders. Each use goes through new
	 * String(byte[]), which decodes with the platform default charset and allocates a new String
	 * on every call. Many fragments are shared, so editing one changes every builder that
	 * concatenates it.
	 */
	private static final byte[] PART_71 = { 109, 115, 103, 84, 121, 112, 101 };
	private static final byte[] PART_70 = { 60, 47, 65, 114, 116, 105, 99, 108, 101, 115, 62 };
	private static final byte[] PART_69 = { 60, 65, 114, 116, 105, 99, 108, 101, 115, 62 };
	private static final byte[] PART_68 = { 60, 47, 65, 114, 116, 105, 99, 108, 101, 67, 111, 117, 110, 116, 62 };
	private static final byte[] PART_67 = { 60, 65, 114, 116, 105, 99, 108, 101, 67, 111, 117, 110, 116, 62 };
	private static final byte[] PART_66 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 110, 101, 119, 115, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_65 = { 60, 47, 105, 116, 101, 109, 62 };
	private static final byte[] PART_64 = { 93, 93, 62, 60, 47, 85, 114, 108, 62 };
	private static final byte[] PART_63 = { 117, 114, 108 };
	private static final byte[] PART_62 = { 60, 85, 114, 108, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_61 = { 93, 93, 62, 60, 47, 80, 105, 99, 85, 114, 108, 62 };
	private static final byte[] PART_60 = { 112, 105, 99, 85, 114, 108 };
	private static final byte[] PART_59 = { 60, 80, 105, 99, 85, 114, 108, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_58 = { 60, 105, 116, 101, 109, 62 };
	private static final byte[] PART_57 = { 97, 114, 116, 105, 99, 108, 101, 115 };
	private static final byte[] PART_56 = { 60, 47, 77, 117, 115, 105, 99, 62 };
	private static final byte[] PART_55 = { 93, 93, 62, 60, 47, 84, 104, 117, 109, 98, 77, 101, 100, 105, 97, 73, 100, 62 };
	private static final byte[] PART_54 = { 116, 104, 117, 109, 98, 77, 101, 100, 105, 97, 73, 100 };
	private static final byte[] PART_53 = { 60, 84, 104, 117, 109, 98, 77, 101, 100, 105, 97, 73, 100, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_52 = { 93, 93, 62, 60, 47, 72, 81, 77, 117, 115, 105, 99, 85, 114, 108, 62 };
	private static final byte[] PART_51 = { 104, 113, 77, 117, 115, 105, 99, 85, 114, 108 };
	private static final byte[] PART_50 = { 60, 72, 81, 77, 117, 115, 105, 99, 85, 114, 108, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_49 = { 93, 93, 62, 60, 47, 77, 117, 115, 105, 99, 85, 114, 108, 62 };
	private static final byte[] PART_48 = { 109, 117, 115, 105, 99, 85, 82, 76 };
	private static final byte[] PART_47 = { 60, 77, 117, 115, 105, 99, 85, 114, 108, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_46 = { 60, 77, 117, 115, 105, 99, 62 };
	private static final byte[] PART_45 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 109, 117, 115, 105, 99, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_44 = { 60, 47, 86, 105, 100, 101, 111, 62, 32 };
	private static final byte[] PART_43 = { 93, 93, 62, 60, 47, 68, 101, 115, 99, 114, 105, 112, 116, 105, 111, 110, 62 };
	private static final byte[] PART_42 = { 100, 101, 115, 99, 114, 105, 112, 116, 105, 111, 110 };
	private static final byte[] PART_41 = { 60, 68, 101, 115, 99, 114, 105, 112, 116, 105, 111, 110, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_40 = { 93, 93, 62, 60, 47, 84, 105, 116, 108, 101, 62 };
	private static final byte[] PART_39 = { 116, 105, 116, 108, 101 };
	private static final byte[] PART_38 = { 60, 84, 105, 116, 108, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_37 = { 60, 86, 105, 100, 101, 111, 62 };
	private static final byte[] PART_36 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 118, 105, 100, 101, 111, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_35 = { 60, 47, 86, 111, 105, 99, 101, 62 };
	private static final byte[] PART_34 = { 60, 86, 111, 105, 99, 101, 62 };
	private static final byte[] PART_33 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 118, 111, 105, 99, 101, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_32 = { 60, 47, 73, 109, 97, 103, 101, 62 };
	private static final byte[] PART_31 = { 93, 93, 62, 60, 47, 77, 101, 100, 105, 97, 73, 100, 62 };
	private static final byte[] PART_30 = { 109, 101, 100, 105, 97, 73, 100 };
	private static final byte[] PART_29 = { 60, 77, 101, 100, 105, 97, 73, 100, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_28 = { 60, 73, 109, 97, 103, 101, 62 };
	private static final byte[] PART_27 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 105, 109, 97, 103, 101, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_26 = { 60, 47, 120, 109, 108, 62 };
	private static final byte[] PART_25 = { 93, 93, 62, 60, 47, 67, 111, 110, 116, 101, 110, 116, 62 };
	private static final byte[] PART_24 = { 99, 111, 110, 116, 101, 110, 116 };
	private static final byte[] PART_23 = { 60, 67, 111, 110, 116, 101, 110, 116, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_22 = { 60, 77, 115, 103, 84, 121, 112, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91, 116, 101, 120, 116, 93, 93, 62, 60, 47, 77, 115, 103, 84, 121, 112, 101, 62 };
	private static final byte[] PART_21 = { 60, 47, 67, 114, 101, 97, 116, 101, 84, 105, 109, 101, 62 };
	private static final byte[] PART_20 = { 60, 67, 114, 101, 97, 116, 101, 84, 105, 109, 101, 62 };
	private static final byte[] PART_19 = { 93, 93, 62, 60, 47, 70, 114, 111, 109, 85, 115, 101, 114, 78, 97, 109, 101, 62 };
	private static final byte[] PART_18 = { 116, 111, 85, 115, 101, 114, 78, 97, 109, 101 };
	private static final byte[] PART_17 = { 60, 70, 114, 111, 109, 85, 115, 101, 114, 78, 97, 109, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_16 = { 93, 93, 62, 60, 47, 84, 111, 85, 115, 101, 114, 78, 97, 109, 101, 62 };
	private static final byte[] PART_15 = { 102, 114, 111, 109, 85, 115, 101, 114, 78, 97, 109, 101 };
	private static final byte[] PART_14 = { 60, 84, 111, 85, 115, 101, 114, 78, 97, 109, 101, 62, 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	private static final byte[] PART_13 = { 60, 120, 109, 108, 62 };

	private static final byte[] PART_12 = { 86, 73, 69, 87 };
	private static final byte[] PART_11 = { 67, 76, 73, 67, 75 };
	private static final byte[] PART_10 = { 117, 110, 115, 117, 98, 115, 99, 114, 105, 98, 101 };
	private static final byte[] PART_9 = { 115, 117, 98, 115, 99, 114, 105, 98, 101 };
	private static final byte[] PART_8 = { 101, 118, 101, 110, 116 };
	private static final byte[] PART_7 = { 118, 105, 100, 101, 111 };
	private static final byte[] PART_6 = { 118, 111, 105, 99, 101 };
	private static final byte[] PART_5 = { 108, 111, 99, 97, 116, 105, 111, 110 };
	private static final byte[] PART_4 = { 108, 105, 110, 107 };
	private static final byte[] PART_3 = { 105, 109, 97, 103, 101 };
	private static final byte[] PART_2 = { 110, 101, 119, 115 };
	private static final byte[] PART_1 = { 109, 117, 115, 105, 99 };
	private static final byte[] PART_0 = { 116, 101, 120, 116 };
	
	/**
	 * These public type and event names are decoded once, at class load, with the default charset.
	 * The switch in replyWeiXinMessage compares against its own string literals rather than these
	 * fields, so changing a field here does not change dispatch.
	 */
	public static final String TEXT = new String(PART_0);
	public static final String MUSIC = new String(PART_1);
	public static final String NEWS = new String(PART_2);
	public static final String IMAGE = new String(PART_3);
	public static final String LINK = new String(PART_4);
	public static final String LOCATION = new String(PART_5);
	public static final String VOICE = new String(PART_6);
	public static final String VIDEO = new String(PART_7);
	public static final String EVENT = new String(PART_8);
	public static final String SUBSCRIBE = new String(PART_9);
	public static final String UNSUBSCRIBE = new String(PART_10);
	public static final String CLICK = new String(PART_11);
	public static final String VIEW = new String(PART_12);

	/**
	 * 解析微信发来的请求（XML）
	 * 
	 * @param request
	 * @return Map<String, String>
	 * @throws Exception
	 */
	public static Map<String, String> parseXml(HttpServletRequest request) throws Exception {
		// 将解析结果存储在HashMap中
		Map<String, String> map = new HashMap<String, String>();
		// 从request中取得输入流
		InputStream inputStream = request.getInputStream();
		// 读取输入流
		SAXReader saxReader = new SAXReader();// SAXReader与DOMParser、SAXParser同样的作用,用于解析 XML 文档
		// 禁止DOCTYPE声明，防止外部实体注入
		saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Because of the feature set above, a body containing a DOCTYPE declaration fails here.
		// Any parse error propagates out of parseXml as an exception.
		Document document = saxReader.read(inputStream);
		// 得到xml根元素
		Element root = document.getRootElement();
		// 得到根元素的所有子节点
		List<Element> elements = root.elements();

		// 遍历所有子节点
		for (Element e : elements) {
			// Only direct children of the root are read, and getText returns an element's own
			// text, so nested elements add nothing beyond their top-level text. Duplicate child
			// names keep the last value: for children a=1, b=2, a=3 the map holds a=3 and b=2.
			// Empty elements map to an empty string.
			map.put(e.getName(), e.getText());
		}
		// 释放资源
		inputStream.close();
		inputStream = null;
		// The result is a new HashMap on each call, so its iteration order does not follow
		// document order.
		return map;
	}

	/**
	 * 文本消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyTextMessage(ParaMap pt) {
		// The pieces from PART_13 through PART_21 form the header that every builder repeats word
		// for word: two map values and DateUtils.nowTime() sit between the fixed fragments. The
		// value placed after PART_14 is looked up with key PART_15, and the one after PART_17 with
		// key PART_18. Map values are concatenated exactly as getString returns them.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_22) + new String(PART_23) + pt.getString(new String(PART_24)) + new String(PART_25) + new String(PART_26);
		return message;
	}

	/**
	 * 图片消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyImageMessage(ParaMap pt) {
		// After the shared header, the image reply adds PART_27 and PART_28, then one value under
		// key PART_30 wrapped by PART_29 and PART_31, and closes with PART_32 and PART_26.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_27) + new String(PART_28) + new String(PART_29) + pt.getString(new String(PART_30)) + new String(PART_31) + new String(PART_32) + new String(PART_26);
		return message;
	}

	/**
	 * 语音消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyVoiceMessage(ParaMap pt) {
		// This has the same shape as replyImageMessage and uses the same PART_30 lookup with
		// PART_29/PART_31 wrapping. Only the opening pair PART_33/PART_34 and the closing PART_35
		// differ, so an edit to the shared wrapping fragments affects both builders.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_33) + new String(PART_34) + new String(PART_29) + pt.getString(new String(PART_30)) + new String(PART_31) + new String(PART_35) + new String(PART_26);
		return message;
	}

	/**
	 * 视频消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyVideoMessage(ParaMap pt) {
		// This extends the image and voice layout with two more wrapped values: key PART_39 inside
		// PART_38/PART_40, and key PART_42 inside PART_41/PART_43. The same two wrapped lookups
		// are reused by replyMusicMessage and by each news entry.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_36) + new String(PART_37) + new String(PART_29) + pt.getString(new String(PART_30)) + new String(PART_31) + new String(PART_38) + pt.getString(new String(PART_39)) + new String(PART_40) + new String(PART_41) + pt.getString(new String(PART_42)) + new String(PART_43) + new String(PART_44) + new String(PART_26);
		return message;
	}

	/**
	 * 音乐消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyMusicMessage(ParaMap pt) {
		// After the shared header, the music reply carries five wrapped values in a fixed order:
		// keys PART_39, PART_42, PART_48, PART_51 and PART_54, each between its own opening and
		// closing fragment. All five sit inside PART_46 and PART_56. Every one of these keys is
		// read, so the ParaMap should supply all five.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_45) + new String(PART_46) + new String(PART_38) + pt.getString(new String(PART_39)) + new String(PART_40) + new String(PART_41) + pt.getString(new String(PART_42)) + new String(PART_43) + new String(PART_47) + pt.getString(new String(PART_48)) + new String(PART_49) + new String(PART_50) + pt.getString(new String(PART_51)) + new String(PART_52) + new String(PART_53) + pt.getString(new String(PART_54)) + new String(PART_55) + new String(PART_56) + new String(PART_26);
		return message;
	}

	/**
	 * 图文消息
	 * 
	 * @param pt 回复参数
	 * @return 回复消息
	 */
	public static String replyNewsMessage(ParaMap pt) {
		// The list is read under key PART_57 and must not be null, because isEmpty is called on it
		// directly. Each element is itself a ParaMap describing one entry.
		List<ParaMap> entries = pt.getList(new String(PART_57));
		StringBuilder entryBuilder = new StringBuilder();
		int entryCount = 0;
		// For an empty list the loop is skipped and entryCount stays 0. The section between
		// PART_69 and PART_70 is then empty, but the message is still produced.
		if (!entries.isEmpty()) {
			ParaMap entry;
			for (int i = 0, s = entries.size(); i < s; i++) {
				entry = entries.get(i);
				// Each entry becomes one block wrapped by PART_58 and PART_65. The block holds
				// four values read from the entry, not from pt: keys PART_39, PART_42, PART_60 and
				// PART_63. With three entries, the builder holds three consecutive blocks.
				entryBuilder.append(new String(PART_58) + new String(PART_38) + entry.getString(new String(PART_39)) + new String(PART_40) + new String(PART_41) + entry.getString(new String(PART_42)) + new String(PART_43) + new String(PART_59) + entry.getString(new String(PART_60)) + new String(PART_61) + new String(PART_62) + entry.getString(new String(PART_63)) + new String(PART_64) + new String(PART_65));
			}
			// The count comes from the list size, so it matches the number of blocks appended
			// above; for three entries it is 3.
			entryCount = entries.size();
		}
		// entryCount is concatenated as decimal text between PART_67 and PART_68. The accumulated
		// entry blocks go between PART_69 and PART_70.
		String message = new String(PART_13) + new String(PART_14) + pt.getString(new String(PART_15)) + new String(PART_16) + new String(PART_17) + pt.getString(new String(PART_18)) + new String(PART_19) + new String(PART_20) + DateUtils.nowTime() + new String(PART_21) + new String(PART_66) + new String(PART_67) + entryCount + new String(PART_68) + new String(PART_69) + entryBuilder.toString() + new String(PART_70) + new String(PART_26);
		return message;
	}

	/**
	 * 微信回复消息，按消息类型选择回复方法
	 * 
	 * @param pt 回复参数
	 * @return 回复消息，类型不支持时为null
	 */
	public static String replyWeiXinMessage(ParaMap pt) {
		String reply = null;
		// The type is read under key PART_71 and must be non-null, because a switch on a null
		// String throws NullPointerException.
		String type = pt.getString(new String(PART_71));
		// Matching is exact and case-sensitive against the literals below, so for instance "Text"
		// falls through to default.
		switch (type) {
		case "text":
			reply = replyTextMessage(pt);
			break;
		case "image":
			reply = replyImageMessage(pt);
			break;
		case "voice":
			reply = replyVoiceMessage(pt);
			break;
		case "video":
			reply = replyVideoMessage(pt);
			break;
		case "music":
			reply = replyMusicMessage(pt);
			break;
		case "news":
			reply = replyNewsMessage(pt);
			break;
		// Any other type leaves reply null, so callers must check for null before using the
		// result.
		default:
			break;
		}
		return reply;
	}

}
