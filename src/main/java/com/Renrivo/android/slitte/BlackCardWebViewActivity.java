/*
 * Shows the active card holder's account data page in an HTML5 web view. onCreate joins two string
 * resources into a site id and formats it with the person id from ActiveCardResManager into the
 * page URL. It then sets the action bar title and subtitle, tags the web view with a Tab, attaches
 * a SlitteWebViewClient and loads the page. The resume, pause and stop callbacks register and
 * unregister the activity on two event buses so notification events show as croutons. Back and the
 * up caret unwind the web view before the activity finishes.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.slitte.web.SlitteWebViewClient;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

public class BlackCardWebViewActivity extends SherlockActivity 
{
	/**
	 * Created in onCreate and read by the back handling to close custom views or step back through
	 * history.
	 */
	private HTML5WebView m_html5WebView;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	Logger.enter();
    	super.onCreate(savedInstanceState);

		m_html5WebView = new HTML5WebView(this);
		setContentView(m_html5WebView.getBrowserFrameLayout());

		AccountData accountData = ActiveCardResManager.getInstance().getAccountData();
		
		// String resources holding 12 and 34 would give the site id "12-34", used as the SiteID
		// query value.
		String strSiteId = getString(R.string.site_id1) + "-" + getString(R.string.site_id2);
		
		// The person id fills the URL here and is shown again as the action bar subtitle.
		String strUrl = String.format("https://portal.example/Slitte/AccountData.aspx?SiteID=%s&PersonID=%s", strSiteId, accountData.getPersonId());
		
		// navigate up in actionbar
		getSupportActionBar().setHomeButtonEnabled(true);
		//home - caret
		if (android.os.Build.VERSION.SDK_INT >= 11)	((ImageView) findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
		//back - caret
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		//user name
		getSupportActionBar().setTitle(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "Konto") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", ""));
		getSupportActionBar().setSubtitle(accountData.getPersonId());
		
		// Tab object attached as the tag of the inner WebView, with "activecards" as its icon
		// name.
		Tab tab = new Tab("BlackCard", "BlackCard");
		tab.setIcon("activecards");
		m_html5WebView.getRefreshableView().setTag(tab);
		

		 ProgressBar pbWaitCursor = (ProgressBar) m_html5WebView.getBrowserFrameLayout().findViewById(R.id.pbWaitCursor);
		 // The client is attached before loadUrl so it handles the first page load, with the
		 // progress bars and background image taken from the browser frame layout.
		 m_html5WebView.setWebViewClient(new SlitteWebViewClient(m_html5WebView, (ProgressBar) m_html5WebView.getBrowserFrameLayout().findViewById(R.id.pbURLTabLoading), this, (ImageView) m_html5WebView.getBrowserFrameLayout().findViewById(R.id.ivUrlTabBackground), pbWaitCursor));
		
		m_html5WebView.loadUrl(strUrl);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	Logger.enter();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
	protected void onResume()
	{
    	Logger.enter();
		super.onResume();
		// Registered on each resume; the main bus is unregistered in onStop and the notification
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
	    
		// Sends the "Blackcard" screen view each time the activity becomes visible.
		AnalyticsHelper.getTracker().sendView("Blackcard");
	}
    
    @Override
	protected void onStop()
	{
    	Logger.enter();
		super.onStop();
		EventBus.getInstance().unregister(this);
	}
	
    @Override
    protected void onPause()
    {
    	Logger.enter();
        super.onPause();
        // After this the activity stops receiving notification events, and the global foreground
        // flag set in onResume is cleared.
        EventBus.getNotificationInstance().unregister(this);
        SlitteApp.setIsActivityInForground(false);
    }

    @Override
	protected void onDestroy()
    {
    	Logger.enter();
    	super.onDestroy();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState)
    {
    	Logger.enter();
		super.onSaveInstanceState(outState);
	}
    
    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event)
    {
    	Logger.enter();
    	// Events may be posted from another thread, so the crouton is shown through runOnUiThread.
    	BlackCardWebViewActivity.this.runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
				NotificationManager.getInstace().showCrouton(BlackCardWebViewActivity.this, _event.getMessage());
			}
		});
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    Logger.enter();
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	// The up caret follows the same back order, then the item is still passed to
	        	// super.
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
    	
		// Back closes a fullscreen custom view first, then unwinds the web history, and only then
		// finishes.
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
}
