package com.talrarel.time.studio.STFramework;

import android.util.Log;

/**
 * Writes log lines tagged with the simple name of the class that logs them.
 */
public class Debug
{
	/**
	 * The tag is the class's simple name, so an anonymous class logs under an empty tag.
	 */
	public static void LogDebug(Class<?> iClass, String iMessage)
	{
		Log.d(iClass.getSimpleName(), iMessage);
	}

	public static void LogError(Class<?> iClass, String iMessage)
	{
		Log.e(iClass.getSimpleName(), iMessage);
	}
}
