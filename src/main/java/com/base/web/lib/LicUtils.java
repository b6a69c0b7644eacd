/*
 * Loads a license JSON file named after the machine id, verifies it through the native TC binding,
 * and ends the process once the license time has passed. The static fields mid and map are shared
 * state that fixes the call order. LibUtils.loadLib must run first, then initMid to fill mid, then
 * init to load and check map. crcStr reads map, and info returns text only after init has filled
 * it. When the license is still valid, init schedules a SystemExit task for the moment the license
 * time arrives.
 */
package com.base.web.lib;

import com.base.task.TaskManager;
import com.base.utils.DateUtils;
import com.base.utils.JsonUtils;
import com.base.utils.ParaMap;
import com.base.web.filter.InfoFilter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;

public class LicUtils
{
	private static final byte[] EXPIRY_DATE_TEXT = { '2', '0', '1', '7', '-', '0', '5', '-', '0', '9', ' ', '1', '5', ':', '0', '5', ':', '0', '0' };
	
	private static final byte[] INFO_FOOTER = { '\n', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '\n' };
	
	private static final byte[] INFO_CRC_LABEL = { '\n', 'c', 'r', 'c', ':' };
	
	private static final byte[] INFO_LIC_LABEL = { '\n', 'l', 'i', 'c', ':' };
	
	private static final byte[] INFO_MID_LABEL = { '\n', 'm', 'i', 'd', ':' };
	
	private static final byte[] INFO_PROJECT_LABEL = { '\n', 'p', 'r', 'o', 'j', 'e', 'c', 't', ':' };
	
	private static final byte[] INFO_TIME_LABEL = { '\n', 't', 'i', 'm', 'e', ':' };
	
	private static final byte[] INFO_NAME_LABEL = { '\n', 'n', 'a', 'm', 'e', ':' };
	
	private static final byte[] INFO_HEADER = { '\n', '*', '*', '*', '*', '*', '*', (byte)0xe8, (byte)0xaf, (byte)0x81, (byte)0xe4, (byte)0xb9, (byte)0xa6, (byte)0xe5, (byte)0x86, (byte)0x85, (byte)0xe5, (byte)0xae, (byte)0xb9, '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*' };
	
	private static final byte[] EXPIRED_MSG_SUFFIX = { ' ', (byte)0xe8, (byte)0xbf, (byte)0x87, (byte)0xe6, (byte)0x9c, (byte)0x9f, (byte)0xe5, (byte)0x90, (byte)0xaf, (byte)0xe5, (byte)0x8a, (byte)0xa8, '.', '.', '.' };
	
	private static final byte[] DATE_TIME_PATTERN = { 'y', 'y', 'y', 'y', '-', 'M', 'M', '-', 'd', 'd', ' ', 'H', 'H', ':', 'm', 'm', ':', 's', 's' };
	
	private static final byte[] DATE_PATTERN = { 'y', 'y', 'y', 'y', '-', 'M', 'M', '-', 'd', 'd' };
	
	private static final byte[] CRC_FAIL_MSG = { (byte)0xe9, (byte)0x81, (byte)0xad, (byte)0xe7, (byte)0xaf, (byte)0xa1, (byte)0xe6, (byte)0x94, (byte)0xb9, ',', (byte)0xe8, (byte)0xaf, (byte)0xb7, (byte)0xe9, (byte)0x87, (byte)0x8d, (byte)0xe6, (byte)0x96, (byte)0xb0, (byte)0xe5, (byte)0x90, (byte)0x91, 'l', 'i', 'c', 'e', 'n', 's', 'e', '@', 'v', 'e', 'n', 'd', 'o', 'r', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', ' ', (byte)0xe8, (byte)0x8e, (byte)0xb7, (byte)0xe5, (byte)0x8f, (byte)0x96, (byte)0xe8, (byte)0xae, (byte)0xb8, (byte)0xe5, (byte)0x8f, (byte)0xaf, (byte)0xe6, (byte)0x96, (byte)0x87, (byte)0xe4, (byte)0xbb, (byte)0xb6, '!' };
	
	private static final byte[] CRC_KEY = { 'c', 'r', 'c' };
	
	private static final byte[] CHARSET = { 'U', 'T', 'F', '-', '8' };
	
	private static final byte[] MISSING_LIC_MSG = { '<', 'b', 'r', '/', '>', (byte)0xe8, (byte)0xaf, (byte)0xb7, (byte)0xe6, (byte)0x8a, (byte)0x8a, (byte)0xe4, (byte)0xbd, (byte)0xa0, (byte)0xe7, (byte)0x9a, (byte)0x84, 'M', 'i', 'd', ',', (byte)0xe5, (byte)0xa7, (byte)0x93, (byte)0xe5, (byte)0x90, (byte)0x8d, ',', (byte)0xe9, (byte)0xa1, (byte)0xb9, (byte)0xe7, (byte)0x9b, (byte)0xae, (byte)0xe5, (byte)0x90, (byte)0x8d, (byte)0xe7, (byte)0xa7, (byte)0xb0, (byte)0xe5, (byte)0x8f, (byte)0x91, (byte)0xe7, (byte)0xbb, (byte)0x99, ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', '@', 'v', 'e', 'n', 'd', 'o', 'r', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', ' ', (byte)0xe8, (byte)0x8e, (byte)0xb7, (byte)0xe5, (byte)0x8f, (byte)0x96, (byte)0xe8, (byte)0xae, (byte)0xb8, (byte)0xe5, (byte)0x8f, (byte)0xaf, (byte)0xe6, (byte)0x96, (byte)0x87, (byte)0xe4, (byte)0xbb, (byte)0xb6, '!' };
	
	private static final byte[] MID_LABEL_HTML = { '<', 'b', 'r', '/', '>', 'M', 'i', 'd', ':' };
	
	private static final byte[] MISSING_LIC_PREFIX_SUFFIX = { (byte)0xe4, (byte)0xb8, (byte)0x8d, (byte)0xe5, (byte)0xad, (byte)0x98, (byte)0xe5, (byte)0x9c, (byte)0xa8, '!' };
	
	private static final byte[] MISSING_PREFIX = { (byte)0xe8, (byte)0xaf, (byte)0x81, (byte)0xe4, (byte)0xb9, (byte)0xa6, (byte)0xe6, (byte)0x96, (byte)0x87, (byte)0xe4, (byte)0xbb, (byte)0xb6, (byte)0xef, (byte)0xbc, (byte)0x9a };
	
	private static final byte[] JSON_EXT = { '.', 'j', 's', 'o', 'n' };
	
	private static final byte[] SEPARATOR = { '/' };
	
	private static final byte[] LIC_NAME = { 'l', 'i', 'c' };
	
	private static final byte[] MID_KEY = { 'm', 'i', 'd' };
	
	private static final byte[] PROJECT_KEY = { 'p', 'r', 'o', 'j', 'e', 'c', 't' };
	
	private static final byte[] TIME_KEY = { 't', 'i', 'm', 'e' };
	
	private static final byte[] UNDERSCORE = { '_' };
	
	private static final byte[] NAME_KEY = { 'n', 'a', 'm', 'e' };
	
	private static final byte[] BRACKET_CLOSE = { ']' };
	
	private static final byte[] BRACKET_CLOSE_COLON_OPEN = { ']', ':', '[' };
	
	private static final byte[] MID_OPEN = { '\n', 'M', 'I', 'D', '[' };
	
	private static final byte[] DEFAULT_MID = { '0', '0', '0', '0', '-', '0', '0', '0', '0' };
	
	/**
	 * Stays null until init loads it. init's null check makes the load happen once, and info
	 * returns an empty string while it is null.
	 */
	public static ParaMap map = null;
	
	/**
	 * Placeholder until initMid runs; init puts this value in the license file name, so calling
	 * init before initMid looks for the default-named file.
	 */
	public static String mid = new String(DEFAULT_MID);
	
	public static void initMid()
	{
		// The native call fills a 100-byte buffer. Unused zero bytes decode to NUL characters,
		// which trim strips because they are below space.
		byte[] bytes = new byte[100];
		LibUtils.tc.mid(bytes);
		mid = new String(bytes).trim();
		// Logs the id as MID[length]:[id], for example MID[9]:[0000-0000] for the default value.
		System.out.println(new String(MID_OPEN) + mid.length() + new String(BRACKET_CLOSE_COLON_OPEN) + mid + new String(BRACKET_CLOSE));
	}
	
	public static String crcStr()
	{
		StringBuffer sb = new StringBuffer();
		// Joins name, time, project, mid and lic with underscores in that fixed order, for example
		// "n_t_p_m_l". The native CRC is checked against this exact string, so the order must not
		// change.
		sb.append(map.getString(new String(NAME_KEY)) + new String(UNDERSCORE));
		sb.append(map.getString(new String(TIME_KEY)) + new String(UNDERSCORE));
		sb.append(map.getString(new String(PROJECT_KEY)) + new String(UNDERSCORE));
		sb.append(map.getString(new String(MID_KEY)) + new String(UNDERSCORE));
		sb.append(map.getString(new String(LIC_NAME)));
		return sb.toString();
	}
	
	public static void init() throws Exception
	{
		if (map == null)
		{
			// With the default id on Linux this becomes "/lic/0000-0000.json".
			String licPath = OSUtils.licPath() + new String(SEPARATOR) + mid + new String(JSON_EXT);
			File file = new File(licPath);
			if (!file.exists())
			{
				// The message goes to InfoFilter and into the thrown exception. map stays null, so
				// a later call to init tries again.
				String msg = new String(MISSING_PREFIX) + licPath + new String(MISSING_LIC_PREFIX_SUFFIX);
				msg += new String(MID_LABEL_HTML) + mid;
				msg += new String(MISSING_LIC_MSG);
				InfoFilter.addMsg(msg);
				throw new Exception(msg);
			}
			String str = FileUtils.readFileToString(file, new String(CHARSET)).trim();
			// map is set before any check below, so if a later step throws, later calls to init
			// return at once without checking again.
			map = JsonUtils.strToMap(str);
			
			String info = info();
			System.out.println(info);
			// The CRC check runs only when the file has a crc entry.
			if (map.containsKey(new String(CRC_KEY)))
			{
				long crc = map.getLong(new String(CRC_KEY));
				String crcStr = crcStr();
				// The native call is treated as a match only when it returns 0; any other value
				// prints a message and ends the JVM with status 0.
				int result = LibUtils.tc.crc(crcStr, crc);
				if (result != 0)
				{
					System.out.println(new String(MISSING_PREFIX) + licPath + new String(CRC_FAIL_MSG));
					System.exit(0);
				}
			}
			
			String timeStr = map.getString(new String(TIME_KEY));
			DateFormat sdf = new SimpleDateFormat(new String(DATE_PATTERN));
			// A time string of at most 10 characters is parsed as date only, which means midnight
			// of that day. A longer one uses the full date-time pattern. A string that fits
			// neither throws a ParseException out of init.
			if (timeStr.length() > 10) sdf = new SimpleDateFormat(new String(DATE_TIME_PATTERN));
			long now = DateUtils.nowTime();
			long expiry = sdf.parse(timeStr).getTime();
			// A time equal to now counts as unexpired. In that case the same parsed instant is
			// handed to TaskManager, so SystemExit fires at expiry.
			if (now > expiry)
			{
				System.out.println(timeStr + new String(EXPIRED_MSG_SUFFIX));
				System.exit(0);
			}
			else
				TaskManager.add(new SystemExit(timeStr), sdf.parse(timeStr));
		}
	}
	
	/**
	 * Returns an empty string when map is null. Otherwise it returns a header, six labelled lines
	 * (name, time, project, mid, lic, crc) and a footer, using whatever getString returns for each
	 * key.
	 */
	public static String info()
	{
		StringBuffer sb = new StringBuffer();
		if (map != null)
		{
			sb.append(new String(INFO_HEADER));
			sb.append(new String(INFO_NAME_LABEL) + map.getString(new String(NAME_KEY)));
			sb.append(new String(INFO_TIME_LABEL) + map.getString(new String(TIME_KEY)));
			sb.append(new String(INFO_PROJECT_LABEL) + map.getString(new String(PROJECT_KEY)));
			sb.append(new String(INFO_MID_LABEL) + map.getString(new String(MID_KEY)));
			sb.append(new String(INFO_LIC_LABEL) + map.getString(new String(LIC_NAME)));
			sb.append(new String(INFO_CRC_LABEL) + map.getString(new String(CRC_KEY)));
			sb.append(new String(INFO_FOOTER));
		}
		return sb.toString();
	}
	
	public static void main(String[] args) throws Exception
	{
		// Runs the expiry branch with a fixed date-time text. The long sleep keeps the main thread
		// alive so a scheduled SystemExit task has time to fire.
		String timeStr = new String(EXPIRY_DATE_TEXT);
		DateFormat sdf = new SimpleDateFormat(new String(DATE_TIME_PATTERN));
		long now = DateUtils.nowTime();
		long expiry = sdf.parse(timeStr).getTime();
		if (now > expiry) System.exit(0);
		else
			TaskManager.add(new SystemExit(timeStr), sdf.parse(timeStr));
		Thread.sleep(Long.MAX_VALUE);
	}
}
