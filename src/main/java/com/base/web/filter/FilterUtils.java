/*
 * Maps request paths to BaseFilter instances held in the static filterMap. Three filters are
 * registered when the class initializes. The eight named by the parallel filterNames and
 * filterValues arrays are added by jinit, which instantiates them from the classpath, or by cinit,
 * which builds them from licence-decoded resource bytes; both also add alias keys. getFilter
 * resolves a path by cutting it at its first separator and looking that prefix up, so those eight
 * can only be found after an init method has run.
 */
package com.base.web.filter;

import com.base.utils.AppLoader;
import com.base.utils.StreamUtils;
import com.base.web.lib.LibUtils;
import com.base.web.lib.LicUtils;

import java.io.InputStream;
import java.util.HashMap;

public class FilterUtils {
	
	
	private static final byte[] SAMPLE_PATH_HTML = {47, 114, 101, 100, 105, 114, 101, 99, 116, 95, 109, 111, 100, 117, 108, 101, 95, 115, 121, 115, 95, 95, 115, 101, 114, 118, 105, 99, 101, 95, 70, 105, 108, 101, 95, 95, 109, 101, 116, 104, 111, 100, 95, 104, 116, 109, 108, 95, 95, 102, 105, 108, 101, 78, 97, 109, 101, 95, 57, 57, 68, 53, 54, 55, 53, 49, 53, 66, 54, 69, 52, 53, 65, 49, 50, 54, 65, 69, 66, 48, 54, 53, 70, 52, 68, 69, 57, 54, 50, 68, 46, 104, 116, 109, 108};
	private static final byte[] SAMPLE_PATH_PAY = {47, 114, 101, 100, 105, 114, 101, 99, 116, 45, 109, 111, 100, 117, 108, 101, 95, 112, 97, 121, 95, 95, 115, 101, 114, 118, 105, 99, 101, 95, 84, 114, 97, 100, 101, 95, 95, 109, 101, 116, 104, 111, 100, 95, 114, 101, 99, 104, 97, 114, 103, 101, 63, 46, 46, 46};
	private static final byte[] UNDERSCORE = {95};
	private static final byte[] DASH = {45};
	private static final byte[] LIC_ERROR_SUFFIX = {-26, -114, -120, -26, -99, -125, -28, -72, -115, -26, -83, -93, -25, -95, -82, 33};
	private static final byte[] MID_PREFIX = {109, 105, 100, 58};
	private static final byte[] LIC_KEY = {108, 105, 99};
	private static final byte[] RESOURCE_EXT = {46, 105, 109, 103};
	private static final byte[] FILTER_PACKAGE_PATH = {47, 99, 111, 109, 47, 98, 97, 115, 101, 47, 119, 101, 98, 47, 102, 105, 108, 116, 101, 114, 115, 47};
	private static final byte[] FILTER_PACKAGE = {99, 111, 109, 46, 98, 97, 115, 101, 46, 119, 101, 98, 46, 102, 105, 108, 116, 101, 114, 115, 46};
	private static final byte[] IMAGE_DIR = {47, 105, 109, 97, 103, 101, 47};
	private static final byte[] UPCLIENT_DIR = {47, 117, 112, 67, 108, 105, 101, 110, 116, 47};
	private static final byte[] DATA_DIR = {47, 100, 97, 116, 97, 47};
	private static final byte[] UP_CLIENT_FILTER_NAME = {85, 112, 67, 108, 105, 101, 110, 116, 70, 105, 108, 116, 101, 114};
	private static final byte[] D_CLIENT_FILTER_NAME = {68, 67, 108, 105, 101, 110, 116, 70, 105, 108, 116, 101, 114};
	private static final byte[] DOWN_CLIENT_FILTER_NAME = {68, 111, 119, 110, 67, 108, 105, 101, 110, 116, 70, 105, 108, 116, 101, 114};
	private static final byte[] IMAGE_FILTER_NAME = {73, 109, 97, 103, 101, 70, 105, 108, 116, 101, 114};
	private static final byte[] WEIXIN_FILTER_NAME = {87, 101, 105, 120, 105, 110, 70, 105, 108, 116, 101, 114};
	private static final byte[] JS_FILTER_NAME = {74, 115, 70, 105, 108, 116, 101, 114};
	private static final byte[] RESOURCE_FILTER_NAME = {82, 101, 115, 111, 117, 114, 99, 101, 70, 105, 108, 116, 101, 114};
	private static final byte[] DATA_FILTER_NAME = {68, 97, 116, 97, 70, 105, 108, 116, 101, 114};
	private static final byte[] UPCLIENT_PATH = {47, 117, 112, 67, 108, 105, 101, 110, 116};
	private static final byte[] DCLIENT_PATH = {47, 100, 67, 108, 105, 101, 110, 116};
	private static final byte[] DOWNCLIENT_PATH = {47, 100, 111, 119, 110, 67, 108, 105, 101, 110, 116};
	private static final byte[] IMAGE_PATH = {47, 105, 109, 97, 103, 101};
	private static final byte[] WEIXIN_PATH = {47, 119, 101, 105, 120, 105, 110};
	private static final byte[] JS_EXT = {46, 106, 115};
	private static final byte[] BASE_PATH = {47, 98, 97, 115, 101, 47};
	private static final byte[] DATA_PATH = {47, 100, 97, 116, 97};
	private static final byte[] REDIRECT_PATH = {47, 114, 101, 100, 105, 114, 101, 99, 116};
	private static final byte[] DIRECT_PATH = {47, 100, 105, 114, 101, 99, 116};
	private static final byte[] INFO_PATH = {47, 105, 110, 102, 111};
	
	/**
	 * Shared by every lookup; keys must match exactly, and a later put under the same key replaces
	 * the earlier filter.
	 */
	static HashMap<String, BaseFilter> filterMap = new HashMap<String, BaseFilter>();
	static {
	filterMap.put(new String(FilterUtils.INFO_PATH), new InfoFilter());
	filterMap.put(new String(FilterUtils.DIRECT_PATH), new DirectFilter());
	filterMap.put(new String(FilterUtils.REDIRECT_PATH), new ReDirectFilter());
	}
	/**
	 * filterNames[i] is the map key for the class named filterValues[i]; both arrays must keep the
	 * same order and length, since the init loops index filterValues with the bound of
	 * filterNames.
	 */
	static String[] filterNames = new String[] { "/data", "/base/", ".js",
		"/weixin", "/image", "/downClient", "/dClient",
		"/upClient" };
	static String[] filterValues = new String[] { "DataFilter", "ResourceFilter", "JsFilter",
		"WeixinFilter", "ImageFilter", "DownClientFilter", "DClientFilter", "UpClientFilter" };
	
	// Some filters are also reachable under a second path key.
	private static void registerAlias(String name, BaseFilter filter) {
		// Only these three names get a second key; any other name leaves the map unchanged.
		if (name.equals(new String(FilterUtils.DATA_PATH)))
			filterMap.put(new String(DATA_DIR), filter);
		else if (name.equals(new String(FilterUtils.UPCLIENT_PATH))) 
			filterMap.put(new String(UPCLIENT_DIR), filter);
		else if (name.equals(new String(FilterUtils.IMAGE_PATH))) 
			filterMap.put(new String(IMAGE_DIR), filter);
	}

	public static void jinit() throws Exception {
		for (int i = 0; i < filterNames.length; i++) {
			String name = filterNames[i];
			String filterValue = filterValues[i];
			// The class name is FILTER_PACKAGE plus the simple name, and newInstance needs an
			// accessible no-argument constructor; a missing class throws and stops the loop,
			// leaving filters from earlier passes registered.
			Class clazz = Class.forName(new String(FILTER_PACKAGE) + filterValue);
			BaseFilter filter = (BaseFilter) clazz.newInstance();
			filterMap.put(name, filter);
			registerAlias(name, filter);
		}
	}

	// Loads the filter classes from encoded resources, decoded with the licence key.
	public static void cinit() throws Exception {
		// One loader instance is used for all eight classes.
		AppLoader loader = new AppLoader();
		for (int i = 0; i < filterNames.length; i++) {
			String name = filterNames[i];
			String filterValue = filterValues[i];
			String path = new String(FILTER_PACKAGE_PATH) + filterValue + new String(RESOURCE_EXT);
			InputStream stream = FilterUtils.class.getResourceAsStream(path);
			byte[] bytes = StreamUtils.InputStreamToByte(stream);
			int len = bytes.length;
			// loaded is given the same length as the encoded bytes and, once code returns 0, is
			// passed whole to loadObject.
			byte[] loaded = new byte[len];
			byte[] buffer = new byte[100];
			String key = LicUtils.map.getString(new String(LIC_KEY));
			int code = LibUtils.tc.code(key, bytes, loaded, buffer);
			// A nonzero code aborts loading: the message goes to InfoFilter.addMsg, so the info
			// page can show it, and is then thrown.
			if (code != 0) {
				String mid = LicUtils.mid;
				String msg = new String(MID_PREFIX) + mid + new String(LIC_ERROR_SUFFIX);
				InfoFilter.addMsg(msg);
				throw new Exception(msg);
			} 
			BaseFilter filter = (BaseFilter) loader.loadObject(loaded);
			filterMap.put(name, filter);
			registerAlias(name, filter);
		} 
	}

	/**
	 * The key is the prefix before the first DASH, or failing that the first UNDERSCORE; a
	 * separator at index 0 is ignored, and a path with neither is looked up whole. A path starting
	 * with "/data" directly followed by DASH gives index 5 and key "/data". An unregistered key
	 * returns null.
	 */
	public static BaseFilter getFilter(String requestPath) {
		String name = requestPath;
		int index = requestPath.indexOf(new String(DASH));
		if (index > 0)
			name = requestPath.substring(0, index);
		else {
			index = requestPath.indexOf(new String(UNDERSCORE));
			if (index > 0)
				name = requestPath.substring(0, index);

		}
		if (filterMap.containsKey(name))
			return filterMap.get(name);
		return null;
	}

	/**
	 * Class.forName also initializes the class; any Exception, such as ClassNotFoundException,
	 * yields false, but an Error from its static initializer is not caught.
	 */
	public static boolean selfLoad() throws Exception {
		boolean result = false;
		try {
			Class.forName(new String(FILTER_PACKAGE) + filterValues[0]);
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	

	/**
	 * Neither init method runs here, so the lookup sees only the three static-block entries and
	 * prints null for any other key.
	 */
	public static void main(String[] args) throws Exception {
		String path = new String(FilterUtils.SAMPLE_PATH_PAY);
		path = new String(FilterUtils.SAMPLE_PATH_HTML);
		BaseFilter filter = FilterUtils.getFilter(path);
		System.out.println(filter);
	}

}
