/*
 * Started with no binding, it brings up the splash screen when kiosk mode is active or the system
 * UI is hidden, and then stops itself at once.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;

public class ActivityStartService extends Service {

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		Logger.enter();

		// The defaults (kiosk off, UI visible) mean that with no stored preferences the condition
		// below is false and no activity starts.
		boolean bKioskModeActive = Preferences.getPreference(
				getApplicationContext(),
				"PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);
		boolean bIsSystemUIVisible = Preferences.getPreference(
				getApplicationContext(),
				"PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", true);

		if (bKioskModeActive || !bIsSystemUIVisible) {
			Intent intent = new Intent(this, SlitteSplashScreenActivity.class);
			// A service has no activity task of its own, so starting an activity from it needs
			// NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		// The service does one check per start request and does not stay running.
		stopSelf();

		return super.onStartCommand(_intent, _flags, _startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.enter();
		return null;
	}
}
