package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.Renrivo.android.helpers.Logger;

/**
 * Plays the app-start sound, the raw resource "appstart", once and then stops itself. Looked up by
 * name: where no such sound is packaged the service stops at once without playing anything.
 * Stopping the service ends the sound.
 */
public class AppStartAudioService extends Service
{
	private MediaPlayer	m_mediaPlayer	= null;

	@Override
	public int onStartCommand(Intent _intent, int _iFlags, int _iStartId)
	{
		Logger.enter();

		// a second start while the sound plays does not start it again
		if (m_mediaPlayer == null)
		{
			int iResId = getResources().getIdentifier("appstart", "raw", getPackageName());
			if (iResId != 0)
			{
				m_mediaPlayer = MediaPlayer.create(this, iResId);
			}

			if (m_mediaPlayer == null)
			{
				Logger.i("No app-start sound");
				stopSelf();
				return START_NOT_STICKY;
			}

			m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer _mediaPlayer)
				{
					Logger.enter();
					stopSelf();
				}
			});
			m_mediaPlayer.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Logger.enter();
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent _intent)
	{
		Logger.enter();
		return null;
	}
}
