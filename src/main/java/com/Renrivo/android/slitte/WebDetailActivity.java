/*
 * Shows the web page of a News or Event item passed in by intent, inside an HTML5WebView that
 * supports pull-to-refresh. handleIntent reads whichever extra is present and sets the action bar
 * title from the item's time. It also stores the raw URL as the inner WebView's tag, loads that
 * URL with added parameters when the network is up, and prepares a plain-text share intent.
 * onRefresh later reloads from that tag, and onCreateOptionsMenu rebuilds the share intent from
 * the stored item. Facebook session state is driven through UiLifecycleHelper in the lifecycle
 * callbacks. While in front, the activity listens on event buses to show notifications and open
 * images full screen.
 */
package com.Renrivo.android.slitte;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowImageEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.slitte.web.SlitteWebViewClient;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.otto.Subscribe;

public class WebDetailActivity extends SherlockActivity implements PullToRefreshBase.OnRefreshListener<WebView>
{
	/**
	 * Intent extra key for a parcelable News; handleIntent checks it before the event key, so it
	 * wins if an intent carries both.
	 */
	public static final String	INTENT_EXTRA_NEWS_DATA			= "INTENT_EXTRA_NEWS_DATA";
	public static final String	INTENT_EXTRA_EVENT_DATA			= "INTENT_EXTRA_EVENT_DATA";

	/**
	 * Set only in onCreateOptionsMenu, so it is null until the menu exists; setShareIntent checks
	 * for that.
	 */
	private ShareActionProvider	m_shareActionProvider;
	/**
	 * Last item received by handleIntent; stays null if no intent carried the matching extra.
	 */
	private News				m_news									= null;
	private Event				m_event									= null;
	/**
	 * Kept so onRefresh can call setToClearHistory on the same client that was given to the web
	 * view.
	 */
	private SlitteWebViewClient	m_SlitteWebViewClient;
	private HTML5WebView		m_html5WebView;

	/**
	 * Forwards lifecycle calls to the Facebook SDK; each callback below keeps calling it next to
	 * its super call.
	 */
	private UiLifecycleHelper	m_uiHelper;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);

		// The web view must exist before handleIntent runs, because handleIntent tags it and loads
		// into it.
		m_html5WebView = new HTML5WebView(this);
		setContentView(m_html5WebView.getBrowserFrameLayout());
		m_html5WebView.setOnRefreshListener(this);


		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		// Gets savedInstanceState so the helper can restore what it saved in onSaveInstanceState.
		m_uiHelper.onCreate(savedInstanceState);

		final ProgressBar pbWaitCursor = (ProgressBar) m_html5WebView.getBrowserFrameLayout().findViewById(
				R.id.pbWaitCursor);

		// The client gets two progress bars from the same frame: the page-loading bar and the wait
		// cursor.
		m_SlitteWebViewClient = new SlitteWebViewClient(m_html5WebView, (ProgressBar) m_html5WebView
				.getBrowserFrameLayout().findViewById(R.id.pbURLTabLoading), this, null, pbWaitCursor);

		m_html5WebView.setWebViewClient(m_SlitteWebViewClient);

		getSupportActionBar().setHomeButtonEnabled(true);

		// Build.VERSION_CODES.HONEYCOMB -> 11
		if (Build.VERSION.SDK_INT >= 11)
		{
			// The home icon is looked up only from API 11 on, and it may not be found, hence the
			// null check before padding it.
			final ImageView view = (ImageView) findViewById(android.R.id.home);

			if (view != null)
				view.setPadding(15, 10, 10, 10);
		}


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null)
		{
			// Runs after the web view and client are set up, since it loads into them.
			handleIntent(getIntent());
		}


		// Only when no session is active: restore one from saved state, otherwise create a new
		// one. Any stored token is then reused, and a session whose cached token was loaded is
		// opened for reading with the default callback.
		Session session = Session.getActiveSession();
		if (session == null)
		{
			if (savedInstanceState != null)
			{
				session = Session.restoreSession(this, null, FacebookManager.DEFAULT_CALLBACK, savedInstanceState);
			}
			if (session == null)
			{
				session = new Session(this);
			}

			FacebookManager.reuseOldAccessToken(session, FacebookManager.DEFAULT_CALLBACK);

			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				session.openForRead(new Session.OpenRequest(this).setCallback(FacebookManager.DEFAULT_CALLBACK));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Logger.enter();

		handleIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.enter();

		super.onActivityResult(requestCode, resultCode, data);
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		Logger.enter();

		// WebView.onResume exists only from Honeycomb on, hence the guard; the matching onPause is
		// called in onStop.
		if (m_html5WebView != null && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
			m_html5WebView.onResume();

		super.onResume();

		m_uiHelper.onResume();

		// Registering here lets onShowNotification and onShowImage receive events. The
		// notification bus is left again in onPause and the main bus in onStop.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart()
	{
		Logger.enter();

		super.onStart();
		AnalyticsHelper.getTracker().sendView("WebDetail");
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStop()
	{
		Logger.enter();

		if (m_html5WebView != null && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
			m_html5WebView.onPause();

		super.onStop();
		try
		{
			// Unregistering may throw; the error is only logged so that onStop still completes.
			EventBus.getInstance().unregister(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	@Override
	protected void onPause()
	{
		Logger.enter();

		super.onPause();

		m_uiHelper.onPause();
		EventBus.getNotificationInstance().unregister(this);
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	protected void onDestroy()
	{
		Logger.enter();

		m_uiHelper.onDestroy();

		// Destroys the inner WebView; it must not be used after this.
		if (m_html5WebView != null)
			m_html5WebView.getRefreshableView().destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.enter();

		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share provider only exists after inflation, so a share intent built in handleIntent
		// during onCreate finds no provider and is dropped. It is rebuilt here from the stored
		// item.
		getSupportMenuInflater().inflate(R.menu.menu_ticker_detail, menu);

		MenuItem item = menu.findItem(R.id.menu_item_ticker_share);
		m_shareActionProvider = (ShareActionProvider) item.getActionProvider();

		if (m_news != null)
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, m_news.getUrl());
			shareIntent.setType("text/plain");
			setShareIntent(shareIntent);
		}
		else if (m_event != null)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, m_event.getURL());
			sendIntent.setType("text/plain");
			setShareIntent(sendIntent);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();

		switch (item.getItemId())
		{
			// Home behaves like Back: it first closes a custom view and walks back through the
			// page history before finishing.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Call to update the share intent
	private void setShareIntent(Intent shareIntent)
	{
		// Does nothing while the menu has not been built yet.
		if (m_shareActionProvider != null)
		{
			m_shareActionProvider.setShareIntent(shareIntent);
		}
	}

	private void handleIntent(Intent _intent)
	{
		Logger.enter();

		// Only one extra is handled per intent; a News extra takes precedence over an Event extra.
		if (_intent.hasExtra(INTENT_EXTRA_NEWS_DATA) == true)
		{

			m_news = _intent.getParcelableExtra(INTENT_EXTRA_NEWS_DATA);
			// The title is set for any news type other than 80; for type 80 the previous title
			// stays.
			if (m_news.getType() != 80)
			{
				getSupportActionBar().setTitle(
						StaticMethods.getTimeStringUTC(m_news.getCreationTimestamp(), false, true, true, true, false));
			}
			// The URL without added parameters is kept as tag, so onRefresh adds the parameters
			// afresh on each reload.
			m_html5WebView.getRefreshableView().setTag(m_news.getUrl());

			// Without a network nothing is loaded, but the title, tag and share intent are still
			// set.
			if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
			{
				m_html5WebView.loadUrl(SlitteURLHelper.addURLParams(m_news.getUrl()), false);
			}


			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, m_news.getUrl());
			shareIntent.setType("text/plain");
			setShareIntent(shareIntent);
		}
		else if (_intent.hasExtra(INTENT_EXTRA_EVENT_DATA) == true)
		{

			m_event = _intent.getParcelableExtra(INTENT_EXTRA_EVENT_DATA);
			getSupportActionBar().setTitle(
					StaticMethods.getTimeStringUTC(m_event.getStartTimeInt(), false, true, true, true, false));

			m_html5WebView.getRefreshableView().setTag(m_event.getURL());

			if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
			{
				m_html5WebView.loadUrl(SlitteURLHelper.addURLParams(m_event.getURL()), false);
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, m_event.getURL());
			sendIntent.setType("text/plain");
			setShareIntent(sendIntent);
		}
	}

	/**
	 * Listener für <code>OnShowNotificationEvent</code>. Zeigt eine Meldung
	 * 
	 * @param _event
	 *            das ccurierte <code>OnShowNotificationEvent</code>
	 */
	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event)
	{
		Logger.enter();

		// Bus events may be posted from a background thread, so the crouton is shown on the UI
		// thread.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				NotificationManager.getInstace().showCrouton(WebDetailActivity.this, _event.getMessage());
			}
		});
	}

	/**
	 * Listener für {@link OnShowImageEvent}. Startet die Activity um das Bild
	 * anzuzeigen
	 * 
	 * @param _event
	 *            Event das empfangen wurde
	 */
	@Subscribe
	public void onShowImage(OnShowImageEvent _event)
	{
		Logger.enter();

		// FullScreenImageActivity receives the image URL under the key "INTENT_EXTRA_URL".
		Intent intent = new Intent(this, FullScreenImageActivity.class);
		intent.putExtra("INTENT_EXTRA_URL", _event.getImageURL());
		startActivity(intent);
	}

	@Override
	public void onBackPressed()
	{
		Logger.enter();

		// Back first closes a full-screen custom view, then goes back in the page history, and
		// only then finishes.
		if (m_html5WebView.isShowingCustomView())
		{
			m_html5WebView.getWebChromeClient().onHideCustomView();
		}
		else if (m_html5WebView.canGoBack())
		{
			m_html5WebView.goBack();
		}
		else
		{
			// Pauses the inner WebView (API 11 and up) before the activity finishes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				m_html5WebView.getRefreshableView().onPause();
			finish();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView)
	{
		Logger.enter();
		// With no tagged URL, the pull-to-refresh indicator is completed right away.
		if (m_html5WebView.getRefreshableView().getTag() == null)
		{
			m_html5WebView.onRefreshComplete(true);
		}
		if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			m_html5WebView.loadUrl(
					SlitteURLHelper.addURLParams((String) m_html5WebView.getRefreshableView().getTag()), false);
		}

		// Called after every refresh, whether or not a load was started.
		m_SlitteWebViewClient.setToClearHistory();
	}
}
