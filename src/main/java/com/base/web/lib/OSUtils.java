/*
 * Reads os.name to decide whether the platform is Windows. libPath and licPath both return the
 * same directory: "/lic" normally, or "C:/lic" when the lowercased OS name contains "win".
 */
package com.base.web.lib;

public class OSUtils
{
	private static final byte[] OS_NAME_PROPERTY = { 'o', 's', '.', 'n', 'a', 'm', 'e' };
	
	private static final byte[] LIB_DEFAULT_PATH = { '/', 'l', 'i', 'c' };
	
	private static final byte[] LIC_WIN_PATH = { 'C', ':', '/', 'l', 'i', 'c' };
	
	private static final byte[] WIN_MARKER = { 'w', 'i', 'n' };
	
	public static String os()
	{
		String osName = System.getProperty(new String(OS_NAME_PROPERTY));
		// Lowercasing lets "Windows" match the lowercase marker used in isWin and in LibUtils.
		return osName.toLowerCase();
	}
	
	public static String libPath()
	{
		String libPath = new String(LIB_DEFAULT_PATH);
		if (isWin()) libPath = new String(LIC_WIN_PATH);
		return libPath;
	}
	
	public static String licPath()
	{
		String libPath = new String(LIB_DEFAULT_PATH);
		if (isWin()) libPath = new String(LIC_WIN_PATH);
		return libPath;
	}
	
	public static boolean isWin()
	{
		String osName = os();
		if (osName.indexOf(new String(WIN_MARKER)) >= 0) return true;
		return false;
	}
}
