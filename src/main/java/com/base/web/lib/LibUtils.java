/*
 * Copies a native library bundled as a classpath resource to a file with a freshly generated name,
 * loads it into the JVM, and creates the TC instance whose native methods LicUtils calls.
 * initLibPath must run before loadLib, because loadLib writes to whatever libPath holds. delLib
 * clears every file with the platform's library extension from that file's directory. The
 * extension is dll when the lowercased OS name contains "win", and so otherwise.
 */
package com.base.web.lib;

import com.base.utils.IDGenerator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.lf5.util.StreamUtils;

public class LibUtils
{
	private static final byte[] JAVA_LIB_PATH_PROPERTY = { 'j', 'a', 'v', 'a', '.', 'l', 'i', 'b', 'r', 'a', 'r', 'y', '.', 'p', 'a', 't', 'h' };
	
	private static final byte[] DEL_LOG_PREFIX = { 'd', 'e', 'l', 'L', 'i', 'b', '>', '>', '>' };
	
	private static final byte[] LOAD_LOG_PREFIX = { 'l', 'o', 'a', 'd', 'L', 'i', 'b', '>', '>', '>' };
	
	private static final byte[] RESOURCE_SLASH = { '/' };
	
	private static final byte[] DOT = { '.' };
	
	private static final byte[] ID_TYPE = { 'L' };
	
	private static final byte[] LIB_PACKAGE_PREFIX = { 't', 't', '.' };
	
	private static final byte[] OS_FALLBACK_NAME = { 's', 'o' };
	
	private static final byte[] WIN_LIB_NAME = { 'd', 'l', 'l' };
	
	private static final byte[] WIN_OS_MARKER = { 'w', 'i', 'n' };
	
	private static final byte[] EMPTY = new byte[0];
	
	/**
	 * Stays empty until initLibPath runs; that method's length check means the path is fixed after
	 * its first call.
	 */
	static String libPath = new String(EMPTY);
	
	/**
	 * Assigned only by loadLib, so LicUtils.initMid and LicUtils.init need loadLib to have run
	 * first.
	 */
	public static TC tc;
	
	private static String osLibSuffix()
	{
		String osName = OSUtils.os();
		// For example, an os.name of "Windows 10" becomes "windows 10", which contains the marker
		// and gives dll.
		if (osName.indexOf(new String(WIN_OS_MARKER)) >= 0) return new String(WIN_LIB_NAME);
		return new String(OS_FALLBACK_NAME);
	}
	
	private static String libResourceName()
	{
		// Gives "tt.dll" on Windows and "tt.so" elsewhere.
		String resourceName = new String(LIB_PACKAGE_PREFIX) + osLibSuffix();
		return resourceName;
	}
	
	public static void initLibPath()
	{
		// On Linux this becomes "/lic", the separator, the number returned by IDGenerator.newNo
		// for type "L", then ".so".
		if (libPath.length() == 0) libPath = OSUtils.libPath() + File.separator + IDGenerator.newNo(new String(ID_TYPE)) + new String(DOT) + osLibSuffix();
	}
	
	public static void loadLib() throws IOException
	{
		File libFile = new File(libPath);
		// The leading slash makes the lookup start at the classpath root rather than at this
		// class's package.
		InputStream stream = LibUtils.class.getResourceAsStream(new String(RESOURCE_SLASH) + libResourceName());
		byte[] bytes = StreamUtils.getBytes(stream);
		FileUtils.writeByteArrayToFile(libFile, bytes);
		// System.load needs an absolute path, and libPath is built from an absolute directory on
		// both platforms.
		System.load(libFile.getPath());
		System.out.println(new String(LOAD_LOG_PREFIX) + libPath);
		// TC is created only after the load, so its native methods can bind to the library just
		// loaded.
		tc = new TC();
	}
	
	public static void delLib() throws IOException
	{
		File libFile = new File(libPath);
		File[] files = libFile.getParentFile().listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// The match is on extension alone, so copies from earlier runs, each with a
				// different generated name, are removed as well.
				if (name.endsWith(new String(DOT) + osLibSuffix())) return true;
				return false;
			}
		});
		for (int i = 0; i < files.length; i++)
		try
		{
			// The try sits inside the loop, so an exception on one file does not stop the
			// remaining files.
			files[i].delete();
			System.out.println(new String(DEL_LOG_PREFIX) + files[i].getAbsolutePath());
		}
		catch (Exception e)
		{}			
	}
	
	public static void main(String[] args) throws Exception
	{
		// Prints the java.library.path property twice, once from the local variable and once from
		// a direct lookup.
		String libPath = System.getProperty(new String(JAVA_LIB_PATH_PROPERTY));
		System.out.println(System.getProperty(new String(JAVA_LIB_PATH_PROPERTY)));
		System.out.println(libPath);
	}
}
