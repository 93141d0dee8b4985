/*
 * Hosts the intercom screens and switches between a conversation view and a thread overview.
 * onCreate restores or creates the Facebook session, reads the page-admin preference and adds one
 * fragment: the message fragment for regular users, or the thread overview for admins. The
 * fragments call back through the IInterComAction methods to switch views, show progress, log in
 * to Facebook and queue tasks. While the activity is resumed, an intercom broadcast reloads
 * whichever fragment is visible, and event-bus events show croutons on the UI thread. Lifecycle
 * calls are forwarded to the Facebook UiLifecycleHelper so the session keeps its state.
 */
package com.Renrivo.android.slitte;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.Renrivo.android.Slitte6379809199.Manifest;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.interfaces.IInterComAction;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnFBWorkingEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.fragments.InterComMessageFragment;
import com.Renrivo.android.slitte.fragments.InterComThreadOverviewFragment;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.InterComManager;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

/**
 * Activity which houses the fragments for the intercom functionality
 * 
 */
public class InterComFragmentActivity extends SherlockFragmentActivity implements IInterComAction
{
	public static final String	PREF_HAS_LOAD_WITH_FB	= "PREF_HAS_LOAD_WITH_FB";
	private ActionBar			m_actionBar				= null;

	/**
	 * Created in onCreate, registered in onResume and unregistered in onStop.
	 */
	private OnInterComIntentBroadcastReceiver	m_interComBroadcastReceiver	= null;
	private InterComMessageFragment				m_interComMessageFragment	= null;
	private InterComThreadOverviewFragment		m_interComThreadOverviewFragment = null;
	private FragmentManager						m_fragmentManager			= null;

	/**
	 * Holds whether the Facebook session was open at creation; facebookConnect sets it to true
	 * after a successful login. It is always passed to the message fragment together with the
	 * admin flag.
	 */
	private boolean							m_bFBConnect				= false;
	/**
	 * Read once from the "PREFERENCES_USER_IS_PAGE_ADMIN" preference; it decides the first
	 * fragment and what the back button does.
	 */
	private boolean							m_bFBAdmin					= false;

	/**
	 * Stays null until onCreateOptionsMenu runs, so showLoading must check it before use.
	 */
	private MenuItem						m_miShowLoading				= null;

	/**
	 * To use Facebook functionality a SessionStatusCallback is needed
	 */
	private UiLifecycleHelper				m_uiHelper					= null;

	/**
	 * Filled by addCallback; the list is created in onCreate, so addCallback must not be called
	 * before that.
	 */
	private ArrayList<Runnable>				m_alAllCallbackTasks		= null;

	private InterComManager					m_interComManager			= null;

	@Override
	protected void onCreate(Bundle _saveInstanteState)
	{
		Logger.enter();
		super.onCreate(_saveInstanteState);
		setContentView(R.layout.activity_intercom_container);

		m_alAllCallbackTasks = new ArrayList<Runnable>();

		m_fragmentManager = getSupportFragmentManager();

		// To use Facebook functionality a SessionStatusCallback is needed
		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		// The helper needs the saved state before the session code below runs, so the session can
		// rebuild its info.
		m_uiHelper.onCreate(_saveInstanteState); // Must be present for the
		// session to know its info.

		if (m_interComManager == null)
		{
			m_interComManager = InterComManager.INSTANCE;
		}

		// If there is no active session, restore or create one
		Session facebookSession = Session.getActiveSession();
		// An already active session is kept as it is; the restore-or-create path runs only when
		// there is none.
		if (facebookSession == null)
		{
			if (_saveInstanteState != null)
			{
				// A session can only be restored from saved state, so a first start skips this
				// step.
				facebookSession = Session.restoreSession(this, null, FacebookManager.DEFAULT_CALLBACK, _saveInstanteState);
			}
			if (facebookSession == null)
			{
				facebookSession = new Session(this);
			}

			// Holt sich ggf eine vorhandene Session
			FacebookManager.reuseOldAccessToken(facebookSession, FacebookManager.DEFAULT_CALLBACK);
			// Making it active lets later Session.getActiveSession calls, here and elsewhere, see
			// the same session.
			Session.setActiveSession(facebookSession);

			// Opening for read happens only when a cached token was loaded; in any other state the
			// session stays closed here.
			if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				facebookSession.openForRead(new Session.OpenRequest(this).setCallback(FacebookManager.DEFAULT_CALLBACK));
			}
		}

		// Get the ActionBar
		m_actionBar = getSupportActionBar();
		m_actionBar.setHomeButtonEnabled(true);

		// The home view is looked up by android.R.id.home only on API 11 and later; the padding
		// values are in pixels.
		if (Build.VERSION.SDK_INT >= 11)
		{
			ImageView viewActionBarHome = (ImageView) findViewById(android.R.id.home);
			viewActionBarHome.setPadding(15, 10, 10, 10);
		}

		m_actionBar.setDisplayHomeAsUpEnabled(true);
		
		if(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false))
		{
			m_actionBar.setTitle(SlitteApp.getAppContext().getString(R.string.intercom_title));
		}
		else
		{
			m_actionBar.setTitle(SlitteApp.getAppContext().getString(R.string.intercom_title_for_user));
		}

		m_interComBroadcastReceiver = new OnInterComIntentBroadcastReceiver();

		// Both flags are read here; the connect flag is set again after a successful login made
		// on this screen.
		m_bFBConnect = facebookSession.isOpened();
		m_bFBAdmin = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false);

		if (m_bFBAdmin)
		{
			m_actionBar.setSubtitle(SlitteApp.getAppContext().getString(R.string.adminmodus_title));
		}

		// Both fragments are built up front because switchFragments later replaces one with the
		// other; only one of them is added now.
		m_interComThreadOverviewFragment = InterComThreadOverviewFragment.getInstance(this);
		m_interComMessageFragment = InterComMessageFragment.getInstance(this);
		m_interComMessageFragment.setFacebookSettings(m_bFBConnect, m_bFBAdmin);
		
		FragmentTransaction ft = m_fragmentManager.beginTransaction();

		// A regular user goes straight to the conversation, while an admin starts at the list of
		// threads.
		if(!m_bFBAdmin)
		{
			ft.add(R.id.rlInterComContainer, m_interComMessageFragment);
		}
		else
		{
			ft.add(R.id.rlInterComContainer, m_interComThreadOverviewFragment);
		}
		
		ft.commit();
		
		m_interComMessageFragment.setFacebookSettings(m_bFBConnect, m_bFBAdmin);
		

		// Opening the screen clears the intercom notification with id 14210 and its stored message
		// preference. A failure is only logged, so creation still finishes.
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(14210);
			Preferences.removePreference(this, "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES");
		}
		catch (Exception _exe)
		{
			_exe.printStackTrace();
			Logger.e(_exe.getMessage());
		}
	}

	@SuppressWarnings("javadoc")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.enter();
		// Passes login dialog results on to the Facebook helper so the session can finish opening.
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Subscribe
	public void onFBWorking(final OnFBWorkingEvent _event)
	{
		Logger.enter();

		// runOnUiThread shows the crouton on the UI thread, whichever thread posted the event.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_event.isLogedIn())
				{
					com.Renrivo.android.slitte.manager.NotificationManager.getInstace().showCrouton(InterComFragmentActivity.this,
							SlitteApp.getAppContext().getString(R.string.login_succeed), Style.CONFIRM);
					Logger.toImplement("Fragment refreshen!");
				}
			}
		});
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();

		// Facebook
		m_uiHelper.onResume();

		// Only broadcasts with the intercom action whose sender holds the C2D_MESSAGE permission
		// reach the receiver.
		registerReceiver(m_interComBroadcastReceiver, new IntentFilter("com.Renrivo.android.slitte.broadcast_intercom"), Manifest.permission.C2D_MESSAGE, null);

		// The activity is subscribed only between onResume and onPause, so events posted while it
		// is paused are not delivered here.
		EventBus.getNotificationInstance().register(this);
		SlitteApp.setIsActivityInForground(true);

		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		super.onPause();

		// Facebook
		m_uiHelper.onPause();

		EventBus.getNotificationInstance().unregister(this);
		SlitteApp.setIsActivityInForground(false);

		sendBroadcast(new Intent("com.Renrivo.android.slitte.broadcast_input_intent"));
	}

	@Override
	protected void onStart()
	{
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("InterCom");
	}

	@Override
	protected void onStop()
	{
		Logger.enter();
		super.onStop();
		// Undoes the registration made in onResume.
		unregisterReceiver(m_interComBroadcastReceiver);
	}

	@SuppressWarnings("javadoc")
	@Override
	public void onDestroy()
	{
		Logger.enter();
		super.onDestroy();

		// Facebook
		m_uiHelper.onDestroy();
	}

	@SuppressWarnings("javadoc")
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.enter();
		super.onSaveInstanceState(outState);

		// Facebook
		m_uiHelper.onSaveInstanceState(outState);
	}

	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event)
	{
		Logger.enter();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.Renrivo.android.slitte.manager.NotificationManager.getInstace().showCrouton(InterComFragmentActivity.this, _event.getMessage());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.enter();
		
		getSupportMenuInflater().inflate(R.menu.menu_settings, menu);

		// The progress item starts visible and stays so until a fragment calls showLoading(false).
		m_miShowLoading = menu.findItem(R.id.menu_item_settings_show_progress);
		m_miShowLoading.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		
		switch (item.getItemId())
		{
		// The action-bar home button behaves exactly like the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		Logger.enter();
		try
		{
			InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// When no view has focus, getCurrentFocus returns null and this throws; the catch logs
			// it, so the back handling below still runs.
			imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception _exe)
		{
			_exe.printStackTrace();
			Logger.e(_exe.getMessage());
		}

		// An admin reading a thread returns to the overview. In every other case, such as a
		// regular user on the message fragment, any overview load is cancelled and the activity
		// closes.
		if (m_bFBAdmin && m_interComMessageFragment.isAdded())
		{
			switchFragments(null);
		}
		else
		{
			if (m_interComThreadOverviewFragment != null)
			{
				m_interComThreadOverviewFragment.cancelLoad();
			}

			finish();
		}
	}

	@Override
	public void facebookConnect(final ICallback _okCallback, final ICallback _errorCallback, final boolean _bShowError)
	{
		Logger.enter();
		// On success the connect flag is updated and pushed to the message fragment before the ok
		// callback runs. A null callback is simply skipped.
		FacebookManager.login(this, new IFacebookAction()
		{
			@Override
			public void onSuccess()
			{
				Logger.enter();
				m_bFBConnect = true;
				m_interComMessageFragment.setFacebookSettings(m_bFBConnect, m_bFBAdmin);
				if (_okCallback != null)
				{
					_okCallback.callback();
				}
			}

			@Override
			public void onError()
			{
				Logger.enter();
				if (_errorCallback != null)
				{
					_errorCallback.callback();
				}
			}
		});
	}

	@Override
	public void showLoading(boolean _bIsLoading)
	{
		Logger.enter();
		// Calls made before the menu exists are ignored.
		if (m_miShowLoading != null)
		{
			m_miShowLoading.setVisible(_bIsLoading);
		}
	}

	@Override
	public void switchFragments(final JsonInterComThreadModel _jsonThread)
	{
		Logger.enter();

		try
		{
			m_interComMessageFragment.setFacebookSettings(m_bFBConnect, m_bFBAdmin);
			FragmentTransaction ft = m_fragmentManager.beginTransaction();
			// A null thread means going back to the overview. The message fragment's thread is
			// cleared so that opening it again does not show the old conversation.
			if (_jsonThread == null)
			{
				m_interComMessageFragment.setThread(null);
				ft.replace(R.id.rlInterComContainer, m_interComThreadOverviewFragment);
			}
			else
			{
				m_interComMessageFragment.setFacebookSettings(m_bFBConnect, m_bFBAdmin);
				m_interComMessageFragment.setThread(_jsonThread);
				ft.replace(R.id.rlInterComContainer, m_interComMessageFragment);
			}

			// Any exception from the transaction is caught and logged, and the fragment already
			// shown stays in place.
			ft.commit();
		}
		catch (Exception _exe)
		{
			_exe.printStackTrace();
			Logger.e(_exe.getMessage());
		}
	}

	private class OnInterComIntentBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			Logger.enter();

			// Only the intercom action is handled; other intents are ignored.
			if (_intent != null && _intent.getAction().equals("com.Renrivo.android.slitte.broadcast_intercom"))
			{
				// The refresh runs through TaskExecutor's asynchronous execution instead of inside
				// onReceive.
				TaskExecutor.executeAsynchronous(new Runnable()
				{

					@Override
					public void run()
					{
						Logger.enter();

						// Only the visible fragment is refreshed; if neither is visible, the
						// broadcast changes nothing.
						if (m_interComMessageFragment.isVisible())
						{
							String strThreadUID = null;
							if (m_interComMessageFragment.getThread() != null)
							{
								strThreadUID = m_interComMessageFragment.getThread().getThreadUID();
							}
							// The stored Facebook id is used only when no thread is open; with a
							// thread open, fbid stays null and the thread UID alone selects the
							// thread.
							String fbid = null;
							if (strThreadUID == null)
							{
								fbid = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null);
							}

							// Both callbacks pass their list to reload, so the fragment is
							// refreshed on either outcome.
							m_interComManager.getThread(fbid, strThreadUID, new IValueCallback<ArrayList<JsonInterComMessageModel>>()
							{
								@Override
								public void callback(ArrayList<JsonInterComMessageModel> _alJsonResult)
								{
									m_interComMessageFragment.reload(_alJsonResult);
								}
							}, new IValueCallback<ArrayList<JsonInterComMessageModel>>()
							{
								@Override
								public void callback(ArrayList<JsonInterComMessageModel> _alJsonResult)
								{
									m_interComMessageFragment.reload(_alJsonResult);
								}
							});
						}
						else if (m_interComThreadOverviewFragment.isVisible())
						{
							// The overview shows loading before the request; the second callback
							// clears the flag, and the first reloads the list with false as its
							// second argument.
							m_interComThreadOverviewFragment.setIsLoading(true);
							m_interComManager.getThreads(null, null, new IValueCallback<ArrayList<JsonInterComThreadModel>>()
							{
								@Override
								public void callback(ArrayList<JsonInterComThreadModel> _alJsonResult)
								{
									m_interComThreadOverviewFragment.reload(_alJsonResult, false);
								}

							}, new ICallback()
							{
								@Override
								public void callback()
								{
									m_interComThreadOverviewFragment.setIsLoading(false);
								}
							});
						}
					}
				});
			}
		}
	}

	@Override
	public void addCallback(Runnable _task)
	{
		Logger.enter();
		// The task is only stored in the list.
		m_alAllCallbackTasks.add(_task);

	}
}
