package com.Renrivo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteMainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: launches it through the manifest's launcher
 * intent, and starts each activity and service that the app asks for, the way the system would.
 */
public final class AppHost
{
	private static int s_iStartId = 0;

	/** the started services that run, by class name, and the application they run in */
	private static final Map<String, ServiceController<? extends Service>>	s_mapRunning	= new HashMap<String, ServiceController<? extends Service>>();
	private static Application												s_app			= null;
	/** when the test's main screen was started, 0 if it wasn't */
	private static long														s_lMainStarted	= 0;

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
	 * Lets the database managers, which outlive an app under test, open the new app's database
	 */
	public static void clearDatabase()
	{
		DBAlbumsManager.getInstance().clearInstance();
		DBArticleManager.getInstance().clearInstance();
		DBEventsManager.getInstance().clearInstance();
		DBImageManager.getInstance().clearInstance();
		DBInterComManager.getInstance().clearInstance();
		DBNewsManager.getInstance().clearInstance();
		DBTabsManager.getInstance().clearInstance();
	}

	/**
	 * Starts the activity that the intent names
	 */
	public static Activity start(Intent _intent)
	{
		Activity activity = Robolectric.buildActivity(classOf(_intent, Activity.class), _intent).setup().get();
		if (activity instanceof SlitteMainActivity)
		{
			s_lMainStarted = System.currentTimeMillis();
		}
		return activity;
	}

	/**
	 * For the end of a test: the main screen starts its first-start update on a timer 5 s after it
	 * shows, which would reach the next test's app (the app's context is static) and leave that
	 * one's main screen without its update; it is to run within the test that showed the screen
	 */
	public static void letFirstStartUpdateRun()
	{
		while (System.currentTimeMillis() < s_lMainStarted + 6000 && Preferences.getPreference(RuntimeEnvironment.getApplication(), "first_start", true))
		{
			run(100);
		}
		s_lMainStarted = 0;
	}

	/**
	 * Runs the main looper for the given time, in steps that leave the app's own threads room to
	 * post back, and starts the services that the app asks for
	 */
	public static void run(long _lMs)
	{
		Application app = RuntimeEnvironment.getApplication();
		if (app != s_app)
		{
			// a new test: the services of the last one are gone
			s_app = app;
			s_mapRunning.clear();
		}

		for (long lDone = 0; lDone < _lMs; lDone += 100)
		{
			Intent service;

			while ((service = shadowOf(app).getNextStartedService()) != null)
			{
				if (service.getComponent() == null)
				{
					ResolveInfo info = app.getPackageManager().resolveService(service, 0);
					if (info == null)
					{
						// no service of this device takes it (e.g. Google's push service): Android drops it
						continue;
					}
					service.setClassName(app, info.serviceInfo.name);
				}

				// a started service runs on and gets the next intents itself, until it stops; each
				// intent of an IntentService gets a new one here, as that stops after its work
				ServiceController<? extends Service> controller = s_mapRunning.get(service.getComponent().getClassName());
				if (controller == null || shadowOf(controller.get()).isStoppedBySelf())
				{
					controller = Robolectric.buildService(classOf(service, Service.class), service).create();
					if (!(controller.get() instanceof IntentService))
					{
						s_mapRunning.put(service.getComponent().getClassName(), controller);
					}
				}
				controller.withIntent(service).startCommand(0, ++s_iStartId);
			}

			while ((service = shadowOf(app).getNextStoppedService()) != null)
			{
				ServiceController<? extends Service> controller = service.getComponent() != null ? s_mapRunning.remove(service.getComponent().getClassName()) : null;
				if (controller != null)
				{
					controller.destroy();
				}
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
