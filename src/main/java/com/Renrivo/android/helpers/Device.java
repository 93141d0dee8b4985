package com.Renrivo.android.helpers;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Root features of the device for the kiosk mode: whether the device is rooted and showing or
 * hiding the system bar (the SystemUI process) with root rights
 */
public class Device
{
	/** Package of the process that draws the system bar */
	private static final String		SYSTEM_UI_PACKAGE	= "com.android.systemui";

	/** Places of the su binary on rooted devices */
	private static final String[]	SU_PATHS			=
														{ "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su" };

	private static Device			INSTANCE			= null;

	private Device()
	{
	}

	/**
	 * Creates the instance once
	 */
	public static void initialize(Context _context)
	{
		Logger.enter();

		if (INSTANCE == null)
		{
			INSTANCE = new Device();
		}
	}

	/**
	 * Returns the instance; initialize must have been called before
	 */
	public static Device getInstance()
	{
		Logger.enter();

		return INSTANCE;
	}

	/**
	 * Checks whether the device is rooted: a test-keys build or an su binary
	 */
	public boolean isRooted()
	{
		Logger.enter();

		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
		{
			return true;
		}

		for (String strPath : SU_PATHS)
		{
			if (new File(strPath).exists())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the system bar is shown, i.e. whether the SystemUI process runs
	 */
	public boolean isSystembarVisible()
	{
		Logger.enter();

		BufferedReader reader = null;

		try
		{
			Process process = Runtime.getRuntime().exec("ps");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String strLine;

			while ((strLine = reader.readLine()) != null)
			{
				if (strLine.endsWith(SYSTEM_UI_PACKAGE))
				{
					return true;
				}
			}

			return false;
		}
		catch (IOException e)
		{
			Logger.e(e.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					Logger.e(e.getMessage());
				}
			}
		}

		// Without a process list the bar is taken as visible, as it is on every normal start
		return true;
	}

	/**
	 * Shows (starts the SystemUI service) or hides (stops the SystemUI process) the system bar with
	 * root rights
	 */
	public void showSystembar(boolean _bVisible)
	{
		Logger.enter();

		String strCommand;

		if (_bVisible)
		{
			strCommand = "am startservice -n " + SYSTEM_UI_PACKAGE + "/.SystemUIService";
		}
		else
		{
			strCommand = "service call activity 42 s16 " + SYSTEM_UI_PACKAGE;
		}

		try
		{
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());

			os.writeBytes(strCommand + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			process.waitFor();
		}
		catch (IOException e)
		{
			Logger.e(e.getMessage());
		}
		catch (InterruptedException e)
		{
			Logger.e(e.getMessage());
		}
	}
}
