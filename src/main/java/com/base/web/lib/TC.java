package com.base.web.lib;

/** Native bindings, provided by the library loaded in LibUtils.loadLib(). */
public class TC
{
	public native int crc(String src, long crc);
	
	public native int code(String cmp, byte[] src, byte[] offset, byte[] mod);
	
	public native int mid(byte[] mid);
}
