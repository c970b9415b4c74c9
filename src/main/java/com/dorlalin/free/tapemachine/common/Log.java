/*
 * Debug logging that forwards to the platform log only when enabled, and keeps that switch across
 * restarts through a flag file. Class load reads the flag, and setEnabled rewrites it and informs
 * the native side.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.IOException;

public class Log
{
	private static boolean enabled;
	
	static
	{
		try
		{
			// A SecurityException leaves logging off.
			enabled = Config.LOG_FLAG.exists();
		}
		catch (SecurityException e)
		{
		}
	}
	
	public static int debug(String tag, String msg)
	{
		// Returns the platform log's result, or 0 when nothing was logged.
		return enabled ? android.util.Log.d(tag,	msg) : 0;
	}
	
	public static int debugWithThrowable(String tag, String msg, Throwable e)
	{
		return enabled ? android.util.Log.d(tag,	msg, e) : 0;
	}

	public static int warning(String tag, String msg, Throwable t)
	{
		return enabled ? android.util.Log.w(tag,	msg, t) : 0;
	}

	public static void setEnabled(boolean value)
	{
		// The native library must be loaded before nativeSetEnabled; flag file errors are ignored,
		// so the setting may not survive a restart.
		NativeLibraryLoader.loadNative();
		enabled = value;
		nativeSetEnabled(value);
		if (value)
		{
			try
			{
				if (!Config.LOG_FLAG.exists())
				{
					Config.LOG_FLAG.createNewFile();
				}
			}
			catch (IOException e)
			{}
	        catch (SecurityException e)
	        {}
		}
		else
		{
			if (Config.LOG_FLAG.exists())
			{
				Config.LOG_FLAG.delete();
			}
		}
	}
	
	private native static void nativeSetEnabled(boolean value);
}
