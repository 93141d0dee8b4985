/*
 * Holds two process-wide Otto buses, one for general events and one for notifications. Both accept
 * posts from any thread, and the class cannot be instantiated.
 */
package com.Renrivo.android.slitte.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class EventBus {
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY, "Event-Bus");
	private static final Bus NOTI_BUS = new Bus(ThreadEnforcer.ANY,
			"Notification-Bus");

	private EventBus() {
		// No instances.
	}

	public static Bus getInstance() {
		return BUS;
	}

	public static Bus getNotificationInstance() {
		return NOTI_BUS;
	}
}
