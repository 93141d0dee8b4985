package com.Renrivo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app under Robolectric: launches it through the manifest's launcher
 * intent, and starts each activity and service that the app asks for, the way the system would.
 */
public final class AppHost
{
	private static int s_iStartId = 0;

	private AppHost()
	{
	}

	/**
	 * Launches the app and lets it run until an activity of the given class is in front, or the
	 * time is up; returns the activity in front
	 */
	public static Activity launch(Class<? extends Activity> _untilActivity, long _lTimeoutMs)
	{
		Application app = RuntimeEnvironment.getApplication();
		Activity current = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		long lEnd = System.currentTimeMillis() + _lTimeoutMs;

		while (!_untilActivity.isInstance(current) && System.currentTimeMillis() < lEnd)
		{
			run(100);

			Intent next = shadowOf(app).getNextStartedActivity();

			if (next != null)
			{
				current = start(next);
			}
		}

		return current;
	}

	/**
	 * Starts the activity that the intent names
	 */
	public static Activity start(Intent _intent)
	{
		return Robolectric.buildActivity(classOf(_intent, Activity.class), _intent).setup().get();
	}

	/**
	 * Runs the main looper for the given time, in steps that leave the app's own threads room to
	 * post back, and starts the services that the app asks for
	 */
	public static void run(long _lMs)
	{
		Application app = RuntimeEnvironment.getApplication();

		for (long lDone = 0; lDone < _lMs; lDone += 100)
		{
			Intent service;

			while ((service = shadowOf(app).getNextStartedService()) != null)
			{
				if (service.getComponent() == null)
				{
					ResolveInfo info = app.getPackageManager().resolveService(service, 0);
					service.setClassName(app, info.serviceInfo.name);
				}

				Robolectric.buildService(classOf(service, Service.class), service).create().startCommand(0, ++s_iStartId);
			}

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private static <T> Class<? extends T> classOf(Intent _intent, Class<T> _type)
	{
		try
		{
			return Class.forName(_intent.getComponent().getClassName()).asSubclass(_type);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
