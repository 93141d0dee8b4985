/*
 * Clears a stored notification counter when a notification is dismissed: the InterCom one when
 * USE_INTERCOM is true, otherwise the general one.
 */
package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;

	/**
	 * The Class ClearNotificationCounterBroadcastReceiver.
	 */
	public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver {

		public static final String USE_INTERCOM = "use_intercom";

		@Override
		public void onReceive(Context _context, Intent _intent) {
			Logger.enter();
			Logger.d("Loesche Notification Counter");

			// A missing extra reads as false, so the general counter is cleared.
			boolean bUseIntercom = _intent.getBooleanExtra(USE_INTERCOM, false);
			if (bUseIntercom) {
				Preferences.removePreference(_context, "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES");
			}
			else {
				Preferences.removePreference(_context, "PREFERENCES_NOTIFICATION_MESSAGES");
			}
		}
	}
