/*
 * Runs data requests for the app one at a time on the IntentService worker thread. The extras on
 * each intent select one of four operations, checked in a fixed order: load a data type, save push
 * settings, send device data, or fetch linked accounts silently. Every request goes through one
 * shared SlitteDataConnector. While the service is alive, a stop event on the bus is passed on to
 * that connector.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.squareup.otto.Subscribe;

public class SlitteDataService extends IntentService {

	/**
	 * The enum is stored as its ordinal, and onHandleIntent turns it back into a constant by
	 * indexing values().
	 */
	public static class DataIntentFactory {
		public static Intent createDataRequestIntent(Globals.eDataTypes _eDataType) {
			Logger.enter();
			Intent intent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
			intent.putExtra(SLITTE_DATA_TYPE, _eDataType.ordinal());
			return intent;
		}
	}

	public static final String SLITTE_DATA_TYPE = "SLITTE_DATA_TYPE";
	public static final String SLITTE_SETTING = "SLITTE_SETTING";
	public static final String SLITTE_SAVE_DEVICE_NAME = "SLITTE_SAVE_DEVICE_NAME";
	public static final String SLITTE_LINKED_ACCOUNTS_SILENT = "SLITTE_LINKED_ACCOUNTS_SILENT";

	private SlitteDataConnector m_sdcDataService;

	public SlitteDataService() {
		super("SlitteDataService");
		Logger.enter();
		m_sdcDataService = new SlitteDataConnector();
	}

	@Override
	public void onCreate() {
		Logger.enter();
		super.onCreate();
		// Registering only for the service's lifetime means stop events reach the connector only
		// while requests may be running.
		EventBus.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		Logger.enter();
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		Logger.enter();

		// The checks are chained with else-if, so an intent carrying several of these extras runs
		// only the first match.
		if (_intent.hasExtra(SLITTE_DATA_TYPE)) {
			// The default of 0 is never used, since hasExtra was checked first.
			Globals.eDataTypes eType = Globals.eDataTypes.values()[_intent.getIntExtra(SLITTE_DATA_TYPE, 0)];

			boolean bSuccess = false;
			try {
				bSuccess = m_sdcDataService.getSlitteData(eType);

			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}

			// These events are posted even after an exception, with bSuccess false, so listeners
			// always get a completion and the splash progress reaches 100.
			EventBus.getInstance().post(new OnUpdateCompleteEvent(eType, bSuccess));
			EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(100));

		} else if (_intent.hasExtra(SLITTE_SETTING)) {
			// Settings are sent only when hasPushChanged reports a difference from a newly built
			// Settings object. Local preferences are written only after the save succeeds, so a
			// failed save leaves them unchanged.
			Settings oldSettings = new Settings();
			Settings newSettings = _intent.getParcelableExtra(SLITTE_SETTING);
			if (oldSettings != null && newSettings != null && oldSettings.hasPushChanged(newSettings)) {
				boolean bSucces = m_sdcDataService.saveSettings(newSettings);
				Logger.d("SLITTE_SETTING: " + bSucces);
				if (bSucces) {
					Preferences.setPreference(SlitteApp.getAppContext(), "push_news", newSettings.getPushNews());
					Preferences.setPreference(SlitteApp.getAppContext(), "push_events", newSettings.getUsePushEvents());
					Preferences.setPreference(SlitteApp.getAppContext(), "push_confirm", newSettings.getPushConfirm());
					Preferences.setPreference(SlitteApp.getAppContext(), "push_intercom", newSettings.getPushInterCom());
				}
			}
		} else if (_intent.hasExtra(SLITTE_SAVE_DEVICE_NAME)) {
			m_sdcDataService.sendDeviceData();
		} else if (_intent.hasExtra(SLITTE_LINKED_ACCOUNTS_SILENT)) {
			m_sdcDataService.getLinkedAccountsSilent();
		}
	}

	@Subscribe
	public void onStopTransfer(OnStopDataTransferEvent _event) {
		Logger.enter();
		m_sdcDataService.stopDataTransfer();
	}

}
