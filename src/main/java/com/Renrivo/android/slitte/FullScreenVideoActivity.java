/*
 * Full-screen video player for the URL passed as an intent extra; it finishes at once if the extra
 * is missing. The VideoView gets a MediaController and this activity as its prepared listener
 * before the URI is set, so playback starts as soon as preparation finishes. Starting playback and
 * every touch on the container or the video each schedule a HideTask, which hides the status and
 * navigation bars a little later. While running, it shows notification events as croutons and
 * reports a screen view to analytics on start.
 */
package com.Renrivo.android.slitte;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

public class FullScreenVideoActivity extends SherlockActivity implements MediaPlayer.OnPreparedListener
{

	public static final String	INTENT_EXTRA_URL	= "INTENT_EXTRA_URL";
	/**
	 * Delay in milliseconds between a touch and hiding the system bars again.
	 */
	private static final int	TIME_OUT			= 5000;
	private VideoView			m_videoView;
	private MediaController		m_mediaController;
	private RelativeLayout		m_rlContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// action bar overlays the content
		requestWindowFeature(9L);
		setContentView(R.layout.activity_fullscreen_video);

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
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#33000000")));
		getSupportActionBar().setStackedBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#55000000")));

		m_mediaController = new MediaController(this);
		m_rlContainer = (RelativeLayout) findViewById(R.id.rlFullScreenVideoContainer);
		// Returning false lets the touch continue to its normal handling, so the bars are only
		// hidden 5000 ms after the touch rather than at once.
		m_rlContainer.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Each touch posts its own HideTask, so several quick touches queue several hides.
				v.postDelayed(new HideTask(), TIME_OUT);
				return false;
			}
		});

		m_videoView = (VideoView) findViewById(R.id.vvFullscreenVideo);
		// The listeners are attached before setVideoURI, so they are in place when preparation of
		// the new URI starts.
		m_videoView.setMediaController(m_mediaController);
		m_videoView.setOnPreparedListener(this);
		// Keeps the display awake while the video view is shown.
		m_videoView.setKeepScreenOn(true);
		m_videoView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				v.postDelayed(new HideTask(), TIME_OUT);
				return false;
			}
		});
		m_videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(INTENT_EXTRA_URL)));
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
		AnalyticsHelper.getTracker().sendView("VollbildVideo");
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
				NotificationManager.getInstace().showCrouton(FullScreenVideoActivity.this,
						_event.getMessage());
			}
		});
	}

	/**
	 * Hides the status bar and navigation bar by setting system UI visibility flags on the
	 * window's decor view.
	 */
	private class HideTask implements Runnable
	{
		@TargetApi(16)
		@Override
		public void run()
		{
			if (Build.VERSION.SDK_INT >= 11)
			{
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer _mp)
	{
		Logger.enter();
		if (_mp != null && !_mp.isPlaying())
		{
			_mp.start();
			m_videoView.postDelayed(new HideTask(), 2000);
		}
	}
}
