/*
 * A timer task that prints its id followed by a fixed suffix and ends the JVM with status 0;
 * LicUtils passes the license time string as the id.
 */
package com.base.web.lib;

import com.base.task.MyTimerTask;

public class SystemExit extends MyTimerTask
{
	private static final byte[] EXIT_MSG_SUFFIX = { ' ', (byte)0xe8, (byte)0xbf, (byte)0x87, (byte)0xe6, (byte)0x9c, (byte)0x9f, (byte)0xe5, (byte)0x90, (byte)0xaf, (byte)0xe5, (byte)0x8a, (byte)0xa8, '.', '.', '.' };
	
	public SystemExit(String id)
	{
		super(id);
	}
	
	@Override
	public void execute() throws Exception
	{
		System.out.println(getId() + new String(EXIT_MSG_SUFFIX));
		System.exit(0);
	}
}
