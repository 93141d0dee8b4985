/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not available here): a session that
 * starts closed to the user (CREATED) and opens, without any login screen or network, for the one
 * local stand-in user (see Request) when the code's login path opens it. Its callbacks are told
 * of every change at once, on the caller's thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	/** The token that the stand-in user gets when a session opens without a token. */
	static final String						STAND_IN_ACCESS_TOKEN	= "stand-in-access-token-100000000000001";

	private static final String				BUNDLE_TOKEN			= "com.facebook.Session.token";
	private static final String				BUNDLE_PERMISSIONS		= "com.facebook.Session.permissions";

	private static Session					m_activeSession			= null;

	private SessionState					m_state					= SessionState.CREATED;
	private String							m_strAccessToken		= null;
	private final ArrayList<String>			m_alPermissions			= new ArrayList<String>();
	private final ArrayList<StatusCallback>	m_alCallbacks			= new ArrayList<StatusCallback>();

	/**
	 * Told of each change of a session's state.
	 */
	public interface StatusCallback
	{
		void call(Session _session, SessionState _state, Exception _exception);
	}

	/**
	 * What to open a session with: the callback to add and the permissions to ask for.
	 */
	public static class OpenRequest
	{
		private StatusCallback	m_callback		= null;
		private List<String>	m_alPermissions	= null;

		public OpenRequest(Activity _activity)
		{
		}

		public OpenRequest setCallback(StatusCallback _callback)
		{
			m_callback = _callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> _alPermissions)
		{
			m_alPermissions = _alPermissions;
			return this;
		}
	}

	/**
	 * Permissions to ask for on an open session.
	 */
	public static class NewPermissionsRequest
	{
		private final List<String>	m_alPermissions;

		public NewPermissionsRequest(Activity _activity, List<String> _alPermissions)
		{
			m_alPermissions = _alPermissions;
		}
	}

	/**
	 * Builds a new session.
	 */
	public static class Builder
	{
		private final Context	m_context;

		public Builder(Context _context)
		{
			m_context = _context;
		}

		public Session build()
		{
			return new Session(m_context);
		}
	}

	/**
	 * A new session, not opened (CREATED).
	 */
	public Session(Context _context)
	{
	}

	/**
	 * @return the session that the app works with, null until one is set
	 */
	public static synchronized Session getActiveSession()
	{
		return m_activeSession;
	}

	/**
	 * Makes the session the active one; the resumed activities' UiLifecycleHelper callbacks follow
	 * it.
	 */
	public static void setActiveSession(Session _session)
	{
		synchronized (Session.class)
		{
			m_activeSession = _session;
		}
		if (_session != null)
		{
			UiLifecycleHelper.onActiveSessionSet(_session);
		}
	}

	/**
	 * Rebuilds the session that UiLifecycleHelper.onSaveInstanceState saved into the bundle.
	 *
	 * @param _tokenCache not used by the stand-in (the callers pass null)
	 * @return the session in state CREATED_TOKEN_LOADED with the callback added, or null if the
	 *         bundle holds no session
	 */
	public static Session restoreSession(Context _context, Object _tokenCache, StatusCallback _callback, Bundle _bundle)
	{
		if (_bundle == null || _bundle.getString(BUNDLE_TOKEN) == null)
		{
			return null;
		}
		Session session = new Session(_context);
		session.m_state = SessionState.CREATED_TOKEN_LOADED;
		session.m_strAccessToken = _bundle.getString(BUNDLE_TOKEN);
		ArrayList<String> alPermissions = _bundle.getStringArrayList(BUNDLE_PERMISSIONS);
		if (alPermissions != null)
		{
			session.m_alPermissions.addAll(alPermissions);
		}
		session.addCallback(_callback);
		return session;
	}

	/**
	 * Makes a new session the active one and signs the stand-in user in on it (there is no login
	 * screen to show).
	 *
	 * @param _bAllowLoginUI false: signing in would need the login screen, so nothing is opened
	 * @return the opened session, or null if _bAllowLoginUI is false
	 */
	public static Session openActiveSession(Activity _activity, boolean _bAllowLoginUI, StatusCallback _callback)
	{
		if (!_bAllowLoginUI)
		{
			return null;
		}
		Session session = new Session(_activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(_activity).setCallback(_callback));
		return session;
	}

	public synchronized SessionState getState()
	{
		return m_state;
	}

	public synchronized boolean isOpened()
	{
		return m_state.isOpened();
	}

	public synchronized boolean isClosed()
	{
		return m_state.isClosed();
	}

	/**
	 * @return the token, null while the session is not open
	 */
	public synchronized String getAccessToken()
	{
		return m_state.isOpened() ? m_strAccessToken : null;
	}

	/**
	 * @return a copy of the granted permissions
	 */
	public synchronized List<String> getPermissions()
	{
		return new ArrayList<String>(m_alPermissions);
	}

	/**
	 * Adds a callback; one already added is not added twice.
	 */
	public synchronized void addCallback(StatusCallback _callback)
	{
		if (_callback != null && !m_alCallbacks.contains(_callback))
		{
			m_alCallbacks.add(_callback);
		}
	}

	public synchronized void removeCallback(StatusCallback _callback)
	{
		m_alCallbacks.remove(_callback);
	}

	/**
	 * Opens the session for the stand-in user with the request's read permissions.
	 *
	 * @throws IllegalStateException if the session is open or closed already
	 */
	public void openForRead(OpenRequest _request)
	{
		open(_request.m_callback, null, _request.m_alPermissions);
	}

	/**
	 * Opens the session for the stand-in user with the request's publish permissions.
	 *
	 * @throws IllegalStateException if the session is open or closed already
	 */
	public void openForPublish(OpenRequest _request)
	{
		open(_request.m_callback, null, _request.m_alPermissions);
	}

	/**
	 * Opens the session again with a token kept from an earlier sign-in.
	 *
	 * @throws IllegalStateException if the session is open or closed already
	 */
	public void open(AccessToken _accessToken, StatusCallback _callback)
	{
		open(_callback, _accessToken.getToken(), _accessToken.getPermissions());
	}

	/**
	 * Grants the read permissions on the open session (the stand-in user agrees to every request).
	 *
	 * @throws IllegalStateException if the session is not open
	 */
	public void requestNewReadPermissions(NewPermissionsRequest _request)
	{
		grant(_request.m_alPermissions);
	}

	/**
	 * Grants the publish permissions on the open session (the stand-in user agrees to every
	 * request).
	 *
	 * @throws IllegalStateException if the session is not open
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest _request)
	{
		grant(_request.m_alPermissions);
	}

	/**
	 * Closes the session and forgets its token and permissions.
	 */
	public void closeAndClearTokenInformation()
	{
		synchronized (this)
		{
			m_state = SessionState.CLOSED;
			m_strAccessToken = null;
			m_alPermissions.clear();
		}
		tellCallbacks(SessionState.CLOSED);
	}

	/**
	 * Writes the token and permissions of an open or restored session into the bundle, from
	 * which restoreSession rebuilds it.
	 */
	synchronized void saveTo(Bundle _bundle)
	{
		if (m_strAccessToken != null)
		{
			_bundle.putString(BUNDLE_TOKEN, m_strAccessToken);
			_bundle.putStringArrayList(BUNDLE_PERMISSIONS, new ArrayList<String>(m_alPermissions));
		}
	}

	/**
	 * @param _strToken the token to open with; null keeps a restored token or gives the stand-in
	 *            user's
	 */
	private void open(StatusCallback _callback, String _strToken, List<String> _alPermissions)
	{
		synchronized (this)
		{
			if (m_state.isOpened() || m_state.isClosed())
			{
				throw new IllegalStateException("Session is already " + m_state);
			}
			addCallback(_callback);
			if (_strToken != null)
			{
				m_strAccessToken = _strToken;
			}
			else if (m_strAccessToken == null)
			{
				m_strAccessToken = STAND_IN_ACCESS_TOKEN;
			}
			addPermissions(_alPermissions);
			m_state = SessionState.OPENED;
		}
		tellCallbacks(SessionState.OPENED);
	}

	private void grant(List<String> _alPermissions)
	{
		synchronized (this)
		{
			if (!m_state.isOpened())
			{
				throw new IllegalStateException("Session is not open");
			}
			addPermissions(_alPermissions);
		}
		tellCallbacks(SessionState.OPENED);
	}

	private void addPermissions(List<String> _alPermissions)
	{
		if (_alPermissions != null)
		{
			for (String strPermission : _alPermissions)
			{
				if (!m_alPermissions.contains(strPermission))
				{
					m_alPermissions.add(strPermission);
				}
			}
		}
	}

	/**
	 * Calls each callback, skipping one that an earlier callback has removed meanwhile.
	 */
	private void tellCallbacks(SessionState _state)
	{
		ArrayList<StatusCallback> alCallbacks;
		synchronized (this)
		{
			alCallbacks = new ArrayList<StatusCallback>(m_alCallbacks);
		}
		for (StatusCallback callback : alCallbacks)
		{
			boolean bStillAdded;
			synchronized (this)
			{
				bStillAdded = m_alCallbacks.contains(callback);
			}
			if (bStillAdded)
			{
				callback.call(this, _state, null);
			}
		}
	}
}
