/*
 * Shows the account cash-code charge page in a pull-to-refresh HTML5 web view. onCreate builds the
 * view and its client and prepares a Facebook session when none is active. That means restoring
 * it, reusing a stored token, and opening it for reading if a token was loaded. It then fills the
 * URL placeholders and loads the page. Lifecycle calls are forwarded to the Facebook
 * UiLifecycleHelper, and on API 11+ the web view is paused and resumed. onResume registers with
 * two event buses; onStop unregisters the main one and onPause the notification one, so
 * notification croutons appear only while the screen is in front.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.slitte.web.SlitteWebViewClient;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.otto.Subscribe;

public class AccountCashCodeChargeActivity extends SherlockActivity implements PullToRefreshBase.OnRefreshListener<WebView>{
	private AccountData m_accountData;

	private HTML5WebView m_html5WebView;

	private SlitteWebViewClient m_SlitteWebViewClient;

	private UiLifecycleHelper m_uiHelper;

	private ActionBar m_actionBar;

	/**
	 * Template whose ##...## placeholders are filled once in onCreate. The filled value is written
	 * back, so onRefresh reloads the completed URL.
	 */
	private String m_url = "https://app.example/CashBox/tapp?personid=##personid##&siteid=##siteid##&OS=##os##&AppVersion=##version##&ColorScheme=##colorscheme##";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);

		m_html5WebView = new HTML5WebView(this);
		// The content view is the web view's frame layout, so both progress bars below are looked
		// up inside it.
		setContentView(m_html5WebView.getBrowserFrameLayout());

		m_html5WebView.setOnRefreshListener(this);

		// The helper must receive every lifecycle callback below. It is created before the session
		// code that relies on it.
		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		m_uiHelper.onCreate(savedInstanceState);

		ProgressBar pbWaitCursor = (ProgressBar) m_html5WebView.getBrowserFrameLayout().findViewById(R.id.pbWaitCursor);

		m_SlitteWebViewClient = new SlitteWebViewClient(m_html5WebView,(ProgressBar) m_html5WebView.getBrowserFrameLayout().findViewById(R.id.pbURLTabLoading), this, null ,pbWaitCursor);

		m_html5WebView.setWebViewClient(m_SlitteWebViewClient);

		m_accountData = ActiveCardResManager.getInstance().getAccountData();

		m_actionBar = getSupportActionBar();
		m_actionBar.setHomeButtonEnabled(true);

		// android.R.id.home only exists from API 11. The padding values are pixels.
		if (android.os.Build.VERSION.SDK_INT>=11) {
			ImageView view = ((ImageView) this.findViewById(android.R.id.home));
			view.setPadding(15, 10, 10, 10);
		}

		m_actionBar.setDisplayHomeAsUpEnabled(true);
		// With no stored name the title becomes "Konto " (the fallback first name plus a space and
		// an empty last name).
		m_actionBar.setTitle(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "Konto") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", ""));

		Session session = Session.getActiveSession();

		// An already active session is used as is; only without one is it restored, created and
		// possibly opened.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, FacebookManager.DEFAULT_CALLBACK, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			FacebookManager.reuseOldAccessToken(session, FacebookManager.DEFAULT_CALLBACK);
			Session.setActiveSession(session);
			// The session is opened for reading only when a cached token was loaded. Otherwise it
			// stays set as active but unopened.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(FacebookManager.DEFAULT_CALLBACK));
			}
		}

		m_url = SlitteURLHelper.replaceURLParams(m_url);
		m_html5WebView.loadUrl(m_url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.enter();
		super.onActivityResult(requestCode, resultCode, data);
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		Logger.enter();
		// WebView.onResume/onPause exist from API 11, hence the guard here, in onStop and in
		// onBackPressed.
		if(m_html5WebView!=null&&android.os.Build.VERSION.SDK_INT>=11){
			m_html5WebView.onResume();
		}

		super.onResume();

		m_uiHelper.onResume();

		// Registration happens on every resume. The main bus is unregistered in onStop and the
		// notification bus in onPause, so notifications stop earlier than other events.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);

		// Set true here and false in onPause, so it tracks whether this screen is in front.
		SlitteApp.setIsActivityInForground(true);

		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart(){
		Logger.enter();
		super.onStart();
		// Records the "WebDetail" view every time the activity starts, including returns from the
		// background.
		AnalyticsHelper.getTracker().sendView("WebDetail");
	}

	@Override
	protected void onStop(){
		Logger.enter();
		if(m_html5WebView!=null&&android.os.Build.VERSION.SDK_INT>=11){
			m_html5WebView.onPause();
		}

		super.onStop();

		try {
			// Any exception from unregistering is logged and swallowed so onStop always completes.
			EventBus.getInstance().unregister(this);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();

		m_uiHelper.onPause();

		EventBus.getNotificationInstance().unregister(this);

		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	protected void onDestroy() {
		Logger.enter();
		m_uiHelper.onDestroy();

		if (m_html5WebView != null) {
			// Destroys the inner WebView held by the pull-to-refresh wrapper. This runs after the
			// helper so the session is torn down first.
			m_html5WebView.getRefreshableView().destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.enter();
		super.onSaveInstanceState(outState);
		// Lets the helper put the Facebook session state into outState for the next onCreate.
		m_uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.enter();
		switch (item.getItemId()) {
		// The home button behaves exactly like Back, then falls through to the superclass result.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event) {
		Logger.enter();
		// Posting through runOnUiThread lets the event be delivered on any thread while the
		// crouton is always shown on the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationManager.getInstace().showCrouton(AccountCashCodeChargeActivity.this, _event.getMessage());
			}
		});
	}

	@Override
	public void onBackPressed() {
		Logger.enter();
		// Back first closes a fullscreen custom view, then walks web history, and only then
		// finishes.
		if (m_html5WebView.isShowingCustomView()) {
			m_html5WebView.getWebChromeClient().onHideCustomView();
		} else if (m_html5WebView.canGoBack()) {
			m_html5WebView.goBack();
		} else {
			if(android.os.Build.VERSION.SDK_INT>=11){
				// The inner WebView is paused before finishing so it stops work while the activity
				// is torn down.
				m_html5WebView.getRefreshableView().onPause();
			}
			this.finish();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView) {
		Logger.enter();
		// Without a tag on the inner WebView, the refresh spinner is closed at once. With a tag it
		// is left running.
		if(m_html5WebView.getRefreshableView().getTag()==null){
			m_html5WebView.onRefreshComplete(true);
		}

		// The page is reloaded only when a network connection exists. Otherwise the pull just
		// ends.
		if(StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())){
			m_html5WebView.loadUrl(m_url, false);
		}

		// The client is told to clear history even when no reload was started.
		m_SlitteWebViewClient.setToClearHistory();
	}
}
