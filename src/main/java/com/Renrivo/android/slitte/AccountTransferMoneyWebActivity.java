/*
 * Shows a server-hosted money-transfer page in a pull-to-refresh HTML5 web view after making sure
 * a Facebook session is active. onCreate builds the view and its web client and restores or
 * creates the Facebook session. It then adds a PayByApp flag to both URL templates when the
 * launching intent carries that extra. Finally it picks the test or live template by the
 * PREF_DEBUG_TEST_SERVICE preference, fills in its placeholders and loads it. The lifecycle
 * callbacks forward to the Facebook UiLifecycleHelper, pause or resume the web view, and register
 * the activity on two event buses so notification events show as croutons.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class AccountTransferMoneyWebActivity extends SherlockActivity  implements PullToRefreshBase.OnRefreshListener<WebView>
{
	/**
	 * Intent extra key; only its presence matters, and its value is never read.
	 */
	public static String INTENT_EXTRA_PAYBYAPP = "PAYBYAPP";
	private HTML5WebView m_html5WebView;
	/**
	 * Live URL template, including a SiteID placeholder. onCreate stores the filled-in URL back
	 * here when the live service is chosen.
	 */
	private String m_url = "https://club.example/login/ClubApp/UeberweisungIndex.aspx?ColorScheme=##colorscheme##&AccessToken=##fbtoken##&FBUserID=##facebookid##&OS=##os##&version=##version##&PersonID=##personid##&SiteID=##siteid##";
	/**
	 * Test-service counterpart of m_url, used while PREF_DEBUG_TEST_SERVICE is true.
	 */
	private String m_urlDebug = "https://club.example/login/ClubAppDev/UeberweisungIndex.aspx?ColorScheme=##colorscheme##&AccessToken=##fbtoken##&FBUserID=##facebookid##&OS=##os##&version=##version##&PersonID=##personid##&SiteID=##siteid##";
	/**
	 * Account data read from ActiveCardResManager when the activity is created.
	 */
	private AccountData m_accountData;
	private SlitteWebViewClient m_SlitteWebViewClient;
	private ActionBar m_actionBar;

	/**
	 * Receives each lifecycle callback below so the Facebook SDK keeps its session state in step
	 * with this activity.
	 */
	private UiLifecycleHelper m_uiHelper;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	Logger.enter();
    	super.onCreate(savedInstanceState);
    	
    	// set webview
		m_html5WebView = new HTML5WebView(this);
		View vPage = m_html5WebView.getBrowserFrameLayout();
		ProgressBar pbURLTabLoading = (ProgressBar) vPage.findViewById(R.id.pbURLTabLoading);
    	ProgressBar pbWaitCursor = (ProgressBar) vPage.findViewById(R.id.pbWaitCursor);
		// The client's progress bars and background image come from the frame layout just built,
		// so the view must exist first.
		m_SlitteWebViewClient = new SlitteWebViewClient(m_html5WebView, pbURLTabLoading, this, (ImageView) vPage.findViewById(R.id.ivUrlTabBackground), pbWaitCursor, null);
		m_html5WebView.setWebViewClient(m_SlitteWebViewClient);
		m_html5WebView.setOnRefreshListener(this);

		setContentView(vPage);
		
		// Created after setContentView and given savedInstanceState so the Facebook helper can
		// restore its state.
		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		m_uiHelper.onCreate(savedInstanceState);

		// navigate up in actionbar
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//show action bar
		m_accountData = ActiveCardResManager.getInstance().getAccountData();
		// The title set below joins the stored first and last names; with neither stored it reads
		// "Konto ".
		m_actionBar = getSupportActionBar();
		m_actionBar.setHomeButtonEnabled(true);
		//home - caret
		if (android.os.Build.VERSION.SDK_INT >= 11)	((ImageView) findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
		//back - caret
		m_actionBar.setDisplayHomeAsUpEnabled(true); 
		//user name
		m_actionBar.setTitle(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "Konto") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", ""));
		
		// Runs only when no session is active. It restores a session from the saved state, or
		// creates a new one, and lets FacebookManager reuse a stored token. It then makes the
		// session active and opens it for reading if the SDK loaded a cached token.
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
	    
	    if(getIntent() != null)
	    {
	    	// Any value under the key, even false, appends "&PayByApp=1" to both templates before
	    	// their placeholders are filled in.
	    	if(getIntent().hasExtra(INTENT_EXTRA_PAYBYAPP))
	    	{	    		
	    		m_url += "&PayByApp=1";
	    		m_urlDebug += "&PayByApp=1";
	    	}
	    }

	    // Only the chosen template is filled in and written back; the other keeps its
	    // placeholders.
	    if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false))
		{
	    	m_urlDebug = SlitteURLHelper.replaceURLParams(m_urlDebug);
			m_html5WebView.loadUrl(m_urlDebug);
		}
		else
		{
			m_url = SlitteURLHelper.replaceURLParams(m_url);
			m_html5WebView.loadUrl(m_url);
		}
	}
    
    /**
     * Only logs; the new intent is not stored, so a PayByApp extra in it does not change the
     * loaded page.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    	Logger.enter();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	Logger.enter();
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so results of activities started by the Facebook SDK reach its session.
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
	protected void onResume()
	{
    	Logger.enter();
    	// WebView.onResume exists from API 11 on, hence the version check.
    	if(m_html5WebView != null && android.os.Build.VERSION.SDK_INT >= 11) m_html5WebView.onResume();
		super.onResume();
		m_uiHelper.onResume();
		
		// Registered on every resume; the main bus is unregistered in onStop and the notification
		// bus in onPause.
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
	    
		// Sends the "GeldUebertragen" screen view each time the activity becomes visible.
		AnalyticsHelper.getTracker().sendView("GeldUebertragen");
	}
    
    @Override
	protected void onStop()
	{
    	Logger.enter();
    	// Pauses the web view on API 11 and up, mirroring onResume.
    	if(m_html5WebView != null && android.os.Build.VERSION.SDK_INT >= 11) m_html5WebView.onPause();
		super.onStop();
		// Otto's unregister throws for an object that is not registered; the error is logged
		// instead of propagating.
		try
		{
			EventBus.getInstance().unregister(this);	
		}
		catch(Exception err)
		{
			err.printStackTrace();
			Logger.e(err.getMessage());
		}
	}
	
    @Override
    protected void onPause()
    {
    	Logger.enter();
        super.onPause();
        m_uiHelper.onPause();
        
        // Stops notification events once the activity leaves the foreground, and clears the global
        // foreground flag set in onResume.
        EventBus.getNotificationInstance().unregister(this);
        SlitteApp.setIsActivityInForground(false);
    }

    @Override
	protected void onDestroy()
    {
    	Logger.enter();
    	m_uiHelper.onDestroy();
    	// Destroys the inner WebView after the Facebook helper has been torn down.
    	if (m_html5WebView != null) m_html5WebView.getRefreshableView().destroy();
    	super.onDestroy();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState)
    {
    	Logger.enter();
		super.onSaveInstanceState(outState);
		// The saved session lands in the bundle that onCreate later passes to restoreSession.
		m_uiHelper.onSaveInstanceState(outState);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    Logger.enter();
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	// The up caret reuses the back handling, then the item is still passed to super.
	        	onBackPressed();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
    
    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event)
    {
    	Logger.enter();
    	// The crouton must be shown on the UI thread, whichever thread posted the event.
    	AccountTransferMoneyWebActivity.this.runOnUiThread(new Runnable()
    	{
			@Override
			public void run() 
			{
				NotificationManager.getInstace().showCrouton(AccountTransferMoneyWebActivity.this, _event.getMessage());				
			}
		});
    }
    
    @Override
    public void onBackPressed()
    {
    	Logger.enter();
    	// Back closes a fullscreen custom view first, then unwinds the web history, and only then
    	// leaves the activity.
    	if(m_html5WebView.isShowingCustomView())
		{
			m_html5WebView.getWebChromeClient().onHideCustomView();
		}
		else if(m_html5WebView.canGoBack())
		{
			m_html5WebView.goBack();
		}
		else 
		{
			// On API 11 and up the WebView is paused before the activity finishes.
			if (android.os.Build.VERSION.SDK_INT >= 11) m_html5WebView.getRefreshableView().onPause();
			finish();
		}
    }

	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView)
	{
		Logger.enter();
		// With no tag on the inner WebView, the refresh indicator is closed at once.
		if(m_html5WebView.getRefreshableView().getTag() == null)
		{
			m_html5WebView.onRefreshComplete(true);
		}

		// Without a network nothing reloads, but the client is still told to clear the history.
		if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false))
			{
				// The field chosen in onCreate already holds the filled-in URL; the other still
				// has placeholders, which are filled in here if the preference has changed since.
				m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(m_urlDebug), false);
			}
			else
			{
				m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(m_url), false);
			}
		}
		m_SlitteWebViewClient.setToClearHistory();
	}
}
