package com.Renrivo.android.slitte;

import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.slitte.web.SlitteWebViewClient;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A webview with the paypal logo in action bar that shows the paypal site
 * pass two params to it:
 *  - INTENT_EXTRA_AMOUNT String = amount
 *  - INTENT_EXTRA_PERSON_ID String = id of person to which the money will be paied
 *
 */
public class PayPalWebDialogActivity extends SherlockActivity {

	/**
	 * Intent string constants
	 */
	public static final String INTENT_EXTRA_AMOUNT = "INTENT_EXTRA_AMOUNT";
	public static final String INTENT_EXTRA_PERSON_ID = "INTENT_EXTRA_PERSON_ID";

	private static String SERVICE_URL_DEBUG = "https://club.example/paypal/loadCardMobile.asp?Amount=%s&PersonID=%s&Sandbox=1&siteid=%s";
	private static String SERVICE_URL = "https://club.example/paypal/loadCardMobile.asp?Amount=%s&PersonID=%s&siteid=%s";

	/**
	 * Our WebView
	 */
	private HTML5WebView m_html5WebView;

	/**
	 * The WebViewClient
	 */
	private SlitteWebViewClient m_SlitteWebViewClient;

	/**
	 * The result is set to OK up front and is replaced by CANCELED only when a required extra is
	 * missing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();

		super.onCreate(savedInstanceState);

		// Set result as ok
		setResult(RESULT_OK);

		m_html5WebView = new HTML5WebView(this);
		setContentView(m_html5WebView.getBrowserFrameLayout());
		// disable pull 2 refresh
		m_html5WebView.setMode(PullToRefreshBase.Mode.DISABLED);

		// get reference to wait cursor -> needed for custom web clients
		ProgressBar pbWaitCursor = (ProgressBar) m_html5WebView
				.getBrowserFrameLayout().findViewById(R.id.pbWaitCursor);

		// create own webclient
		m_SlitteWebViewClient = new SlitteWebViewClient(m_html5WebView,
				(ProgressBar) m_html5WebView.getBrowserFrameLayout()
						.findViewById(R.id.pbURLTabLoading), this, null,
				pbWaitCursor);

		// Set before loadUrl below, so the first page load already goes through this client.
		m_html5WebView.setWebViewClient(m_SlitteWebViewClient);

		/**
		 * activity should have an icon in the action bar, so the user can go back
		 */
		getSupportActionBar().setHomeButtonEnabled(true);
		// Padding on Icon
		if (Build.VERSION.SDK_INT >= 11) {
			ImageView test = (ImageView) findViewById(android.R.id.home);
			test.setPadding(15, 10, 10, 10);
		}
		// add a little arrow so the user knows that it is possible to go back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The title is emptied so the logo alone identifies the screen.
		getSupportActionBar().setTitle("");
		getSupportActionBar().setLogo(R.drawable.paypal_logo);

		// Both the amount and the person id are required. Without them nothing loads and the
		// caller gets RESULT_CANCELED.
		if (getIntent() != null && getIntent().hasExtra(INTENT_EXTRA_AMOUNT)
				&& getIntent().hasExtra(INTENT_EXTRA_PERSON_ID)) {
			// get amount and persopn id
			String strAmount = getIntent().getStringExtra(INTENT_EXTRA_AMOUNT);
			String strPersonID = getIntent().getStringExtra(
					INTENT_EXTRA_PERSON_ID);

			/*
			 * format sandboxurl with personid, amount and siteid
			 */
			if (SlitteApp.m_bUseSandboxPayPalURL) {
				// The sandbox URL differs only by the Sandbox=1 parameter and is chosen by the
				// SlitteApp flag. The site id joins two string resources with "-", so "a" and "b"
				// give "a-b".
				m_html5WebView
						.loadUrl(SlitteURLHelper
								.addURLParams(String.format(SERVICE_URL_DEBUG,
										strAmount, strPersonID,
										getString(R.string.site_id1) + "-"
												+ getString(R.string.site_id2))));
			} else {
				m_html5WebView
						.loadUrl(SlitteURLHelper.addURLParams(String.format(
								SERVICE_URL, strAmount, strPersonID,
								getString(R.string.site_id1) + "-"
										+ getString(R.string.site_id2))));
			}

		} else {
			// Overrides the RESULT_OK set at the start of onCreate.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onResume() {
		Logger.enter();
		super.onResume();
		// Set in onResume and cleared in onPause.
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("PayPal");
	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.enter();
		switch (item.getItemId()) {
			case android.R.id.home:
				// finish current activity
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
