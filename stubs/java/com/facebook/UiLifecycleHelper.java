/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in service, not available here): follows
 * an activity's lifecycle for the active Session. While the activity is resumed its callback is
 * added to the active session, also to one that becomes active meanwhile; its saved state keeps
 * the session's token for Session.restoreSession.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UiLifecycleHelper
{
	/** the helpers of the resumed activities */
	private static final ArrayList<UiLifecycleHelper>	s_alResumed	= new ArrayList<UiLifecycleHelper>();

	private final Session.StatusCallback				m_callback;

	/**
	 * @param _callback told of the active session's changes while the activity is resumed
	 */
	public UiLifecycleHelper(Activity _activity, Session.StatusCallback _callback)
	{
		m_callback = _callback;
	}

	/**
	 * Nothing to do: the activities restore their session themselves (Session.restoreSession).
	 */
	public void onCreate(Bundle _savedInstanceState)
	{
	}

	public void onResume()
	{
		synchronized (s_alResumed)
		{
			s_alResumed.add(this);
		}
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.addCallback(m_callback);
		}
	}

	public void onPause()
	{
		synchronized (s_alResumed)
		{
			s_alResumed.remove(this);
		}
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.removeCallback(m_callback);
		}
	}

	/**
	 * A session has become the active one: the resumed activities' callbacks are added to it.
	 */
	static void onActiveSessionSet(Session _session)
	{
		synchronized (s_alResumed)
		{
			for (UiLifecycleHelper helper : s_alResumed)
			{
				_session.addCallback(helper.m_callback);
			}
		}
	}

	/**
	 * Nothing to do: the stand-in signs in without a login activity, so no result comes back.
	 */
	public void onActivityResult(int _iRequestCode, int _iResultCode, Intent _data)
	{
	}

	public void onSaveInstanceState(Bundle _outState)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.saveTo(_outState);
		}
	}

	/**
	 * Nothing to do: the callback was already taken off the session in onPause.
	 */
	public void onDestroy()
	{
	}
}
