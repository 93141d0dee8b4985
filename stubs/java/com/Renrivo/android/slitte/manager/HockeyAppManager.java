package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.Renrivo.android.helpers.Logger;

/**
 * STAND-IN for the crash-report and update service (HockeyApp) that this manager hands on to in
 * the app: that service can't be had here. Both checks only log that they were asked for; no
 * crash report is sent and no update is offered.
 */
public class HockeyAppManager
{
	/**
	 * Would send the crash reports left by an earlier run; the stand-in sends nothing.
	 */
	public static void checkForCrashes(Activity _activity)
	{
		Logger.enter();
		Logger.i("HockeyAppManager stand-in: no crash-report service, nothing sent");
	}

	/**
	 * Would look for a newer build of the app; the stand-in offers none.
	 */
	public static void checkForUpdates(Activity _activity)
	{
		Logger.enter();
		Logger.i("HockeyAppManager stand-in: no update service, no update offered");
	}
}
