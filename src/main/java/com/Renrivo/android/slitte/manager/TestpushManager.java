/*
 * Sends a test push request once for each new app version and reports to the server whether the
 * push arrived in time. handleTestpush compares the saved version code with the current one. When
 * the current one is newer, it starts a daemon timer and sends the request on a background task.
 * onTestpushReceived cancels the timer and reports success; if the timer fires first, Timeout
 * reports failure. The context, success flag and timer are static and shared, and only the first
 * context passed to getInstance is kept.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.Timer;
import java.util.TimerTask;

public class TestpushManager {

	/**
	 * 240 * 1000 ms = four minutes to wait for the push.
	 */
	private static final long TIMEOUT = 240 * 1000;
	
	private static final TestpushManager INSTANCE = new TestpushManager();
	private static Context m_context;
	private static boolean m_bSuccess = false;
	private static Timer m_timer;
	
	private SlitteDataConnector m_sdc;
	
	private TestpushManager()
	{
		Logger.enter();
		m_sdc = new SlitteDataConnector();
	}
	
	public static TestpushManager getInstance(Context _context)
	{
		if(m_context == null)
		{
			m_context = _context;
		}
		
		return INSTANCE;
	}
	
	public void handleTestpush()
	{
		final int iLastVersion = Preferences.getPreference(m_context, "PREF_TESTPUSH_LAST_VERSION", 0);
		final int iCurrentVersion = StaticMethods.getVersionCode(m_context);
		
		if(iLastVersion < iCurrentVersion )
		{
			sendTestpushRequest();
			// The version is saved right after the request goes out, so a push that never arrives
			// does not cause another request for the same version.
			Preferences.setPreference(m_context, "PREF_TESTPUSH_LAST_VERSION", iCurrentVersion);
		}
	}
	
	private void sendTestpushRequest()
	{
		Logger.enter();
		if(m_timer != null)
		{
			StaticMethods.stopTimer(m_timer);
			m_timer = null;
		}
		m_timer = TestpushTimerFactory.createTimer();
		m_timer.schedule(new Timeout(), TIMEOUT);
		
		TaskExecutor.executeAsynchronous(new Runnable() {
			
			@Override
			public void run() {
				m_sdc.sendTestpush();				
			}
		});
	}

	public void onTestpushReceived()
	{
		Logger.enter();
		if(m_timer != null)
		{
			StaticMethods.stopTimer(m_timer);
			m_timer = null;
		}
		
		m_bSuccess = true;
		sendTestpushFeedback();
	}
	
	private void sendTestpushFeedback() 
	{
		Logger.enter();
		m_sdc.sendTestpushFeedback(m_bSuccess);
		// Reset so that the next report defaults to failure.
		m_bSuccess = false;
	}
	
	private static class TestpushTimerFactory
	{
		public static Timer createTimer()
		{
			return new Timer("TestpushTimer",true);
		}
	}
	
	private class Timeout extends TimerTask
	{

		@Override
		public void run() {
			sendTestpushFeedback();
			if(m_timer != null)
			{
				StaticMethods.stopTimer(m_timer);
				m_timer = null;
			}
		}
		
	}
	
}
