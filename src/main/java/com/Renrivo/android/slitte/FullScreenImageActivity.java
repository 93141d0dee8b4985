/*
 * Full-screen image viewer that opens the image URL passed as an intent extra. Without that extra
 * it finishes right away. Otherwise it puts a GestureImageView into the shared frame container
 * under a translucent overlay action bar and asks ImageLoader to load the URL into it. While
 * running, it shows notification events as croutons and reports a screen view to analytics on
 * start.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.polites.android.GestureImageView;
import com.squareup.otto.Subscribe;

public class FullScreenImageActivity extends SherlockActivity
{

	/**
	 * Callers must put the image URL under this key; onCreate finishes without it.
	 */
	public static final String	  INTENT_EXTRA_URL	= "INTENT_EXTRA_URL";
	private GestureImageView	m_imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// action bar overlays the content
		requestWindowFeature(9L);
		setContentView(R.layout.universal_frame_container);

		// finish() does not end onCreate, so the return keeps the rest from running without a URL.
		if (getIntent() == null || !getIntent().hasExtra(INTENT_EXTRA_URL))
		{
			finish();
			return;
		}
		getSupportActionBar().setHomeButtonEnabled(true);
		if (Build.VERSION.SDK_INT >= 11)
		{
			((ImageView) findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Translucent backgrounds keep the image visible behind the overlaid action bar; the
		// stacked bar uses a more opaque value.
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#33000000")));
		getSupportActionBar().setStackedBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#55000000")));

		// The view is built in code and added to the layout's frame container rather than declared
		// in XML.
		m_imageView = new GestureImageView(this);
		FrameLayout fl = (FrameLayout) findViewById(R.id.flUniversalContainer);
		fl.addView(m_imageView);

		// The image is loaded under the NewsImage image type.
		ImageLoader.getInstance().load(getIntent().getStringExtra(INTENT_EXTRA_URL), m_imageView,
				FileManager.eImageTypes.NewsImage);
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
		// The main bus subscription set up here ends in onStop, while the notification bus
		// subscription ends in onPause.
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
		AnalyticsHelper.getTracker().sendView("Vollbild");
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up button behaves like back, closing the viewer, and then every item still
				// falls through to the superclass result.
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
		runOnUiThread(new Runnable()
		{

			public void run()
			{
				NotificationManager.getInstace().showCrouton(FullScreenImageActivity.this,
						_event.getMessage());
			}
		});
	}
}
