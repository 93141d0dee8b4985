/*
 * Shows one news ticker item in an embedded HTML5 web view, with the item's creation time as the
 * action bar title. The News model arrives as a parcelable extra, both at creation and through
 * onNewIntent, and handleIntent loads its URL. While resumed, the activity is registered on the
 * event bus and shows incoming notification messages as croutons. It also marks itself in the app
 * as being in the foreground between onResume and onPause.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

public class TickerDetailActivity extends SherlockActivity {

  /**
   * fields
   */

  public static final String INTENT_EXTRA_NEWS_DATA = "INTENT_EXTRA_NEWS_DATA";

  private RelativeLayout m_rlTickerDetailContainer;
  private HTML5WebView m_html5WebView;
  private News m_news;

  /**
   * methods - Activity Overrides
   */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.enter();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ticker_details);

    m_rlTickerDetailContainer = (RelativeLayout) findViewById(R.id.rlTickerDetailContainer);

    // Initialize WebView
    m_html5WebView = new HTML5WebView(this);
    // The frame layout returned by the web view, rather than the web view itself, is what gets
    // added to the container.
    m_rlTickerDetailContainer.addView(m_html5WebView.getBrowserFrameLayout());

    m_rlTickerDetailContainer.setBackgroundColor(Color.WHITE);

    getSupportActionBar().setHomeButtonEnabled(true);

    // android.R.id.home is looked up only on API 11 and later, where the native action bar
    // provides it; there the home icon gets extra padding.
    if (Build.VERSION.SDK_INT >= 11) {
      android.widget.ImageView home = (android.widget.ImageView) findViewById(android.R.id.home);
      home.setPadding(15, 10, 10, 10);

    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (getIntent() != null) {
      handleIntent(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Logger.enter();
    // Reuses this activity for a new item; getIntent still returns the original intent, because
    // setIntent is not called.
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    Logger.enter();
    super.onResume();
    // register the activity to the event bus
    EventBus.getInstance().register(this);
    // Set here and cleared in onPause, so it is true only while this activity is resumed.
    SlitteApp.setIsActivityInForground(true);

    EasyTracker.getInstance().setContext(this);

  }

  @Override
  protected void onStart() {
    Logger.enter();
    super.onStart();

    AnalyticsHelper.getTracker().sendView("TickerDetail");

  }

  @Override
  protected void onStop() {
    Logger.enter();
    super.onStop();
    // unregister the activity from the event bus
    EventBus.getInstance().unregister(this);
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
      // Up in the action bar acts like Back and finishes the activity; super is still called
      // afterwards.
      case android.R.id.home:
        onBackPressed();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * methods - custom
   */

  /**
   * Checks the passed intent for extras and uses them for initialization
   * 
   * @param _intent
   */
  private void handleIntent(Intent _intent) {
    Logger.enter();
    if (_intent.hasExtra(INTENT_EXTRA_NEWS_DATA)) {
      // Das News Model aus dem Intent holen.
      m_news = _intent.getParcelableExtra(INTENT_EXTRA_NEWS_DATA);
      // The title is the creation timestamp formatted as UTC by StaticMethods; the five flags
      // select its format.
      getSupportActionBar().setTitle(
          StaticMethods.getTimeStringUTC(m_news.getCreationTimestamp(), true, false, true, false,
              false));
      m_html5WebView.loadUrl(m_news.getUrl());
    }
  }

  /**
   * EventBus receiver OnShowNotificationEvent. Displays a Crouton Notification view in the current
   * running activity.
   * 
   * @param _event
   */
  @Subscribe
  public void onShowNotification(final OnShowNotificationEvent _event) {
    Logger.enter();
    // Posted to the UI thread so the crouton is always shown there, whatever thread delivers the
    // event.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        NotificationManager.getInstace().showCrouton(
            TickerDetailActivity.this, _event.getMessage());
      }
    });
  }

  @Override
  public void onBackPressed() {
    Logger.enter();
    // Finishes directly instead of calling the superclass implementation.
    finish();
  }

}
