package com.Renrivo.android.helpers;

import android.os.Debug;
import android.util.Log;

import com.Renrivo.android.slitte.Globals;

/**
 * Writes the app's log lines to Android's log, tagged with the calling class and method; each level
 * is switched by its flag in Globals
 */
public class Logger
{
	private static final String TAG = "Slitte";

	/**
	 * Logs the entry into the calling method
	 */
	public static void enter()
	{
		if (Globals.DEBUG_LOG_V)
		{
			Log.v(TAG, caller());
		}
	}

	/**
	 * Logs the entry into the calling method with a note
	 */
	public static void enter(String _strMessage)
	{
		if (Globals.DEBUG_LOG_V)
		{
			Log.v(TAG, caller() + ": " + _strMessage);
		}
	}

	public static void d(String _strMessage)
	{
		if (Globals.DEBUG_LOG_D)
		{
			Log.d(TAG, caller() + ": " + _strMessage);
		}
	}

	public static void i(String _strMessage)
	{
		if (Globals.DEBUG_LOG_I)
		{
			Log.i(TAG, caller() + ": " + _strMessage);
		}
	}

	public static void i(String _strTitle, String _strMessage)
	{
		if (Globals.DEBUG_LOG_I)
		{
			Log.i(TAG, caller() + ": " + _strTitle + " " + _strMessage);
		}
	}

	public static void w(String _strMessage)
	{
		if (Globals.DEBUG_LOG_W)
		{
			Log.w(TAG, caller() + ": " + _strMessage);
		}
	}

	public static void e(String _strMessage)
	{
		if (Globals.DEBUG_LOG_E)
		{
			Log.e(TAG, caller() + ": " + _strMessage);
		}
	}

	public static void e(String _strTitle, String _strMessage)
	{
		if (Globals.DEBUG_LOG_E)
		{
			Log.e(TAG, caller() + ": " + _strTitle + " " + _strMessage);
		}
	}

	public static void e(String _strMessage, Throwable _throwable)
	{
		if (Globals.DEBUG_LOG_E)
		{
			Log.e(TAG, caller() + ": " + _strMessage, _throwable);
		}
	}

	/**
	 * Marks a place whose behaviour is not written yet
	 */
	public static void toImplement()
	{
		if (Globals.DEBUG_LOG_W)
		{
			Log.w(TAG, caller() + ": not implemented");
		}
	}

	public static void toImplement(String _strMessage)
	{
		if (Globals.DEBUG_LOG_W)
		{
			Log.w(TAG, caller() + ": not implemented: " + _strMessage);
		}
	}

	/**
	 * Logs the heap in use by the VM and by native allocations
	 */
	public static void logHeap()
	{
		if (Globals.DEBUG_LOG_D)
		{
			Runtime runtime = Runtime.getRuntime();

			Log.d(TAG, caller() + ": heap " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of "
					+ runtime.maxMemory() / 1024 + " KB, native " + Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
		}
	}

	private static String caller()
	{
		StackTraceElement[] trace = new Throwable().getStackTrace();

		if (trace.length < 3)
		{
			return "";
		}

		String strClass = trace[2].getClassName();

		return strClass.substring(strClass.lastIndexOf('.') + 1) + "." + trace[2].getMethodName();
	}
}
