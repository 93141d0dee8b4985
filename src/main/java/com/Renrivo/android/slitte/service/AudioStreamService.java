/*
 * Plays an internet audio stream in the background, driven by intents sent to onStartCommand. A
 * play request resolves a playlist on a worker thread, then builds and asynchronously prepares a
 * MediaPlayer on the main thread. Extra playlist entries wait in a queue that onError uses to
 * retry with the next address. A stop request, or a connectivity change while the Wi-Fi-only
 * preference is set, stops playback. Once preparation succeeds, a delayed StatusTask puts the
 * service in the foreground, and every state change goes out on the EventBus as an
 * OnAudioStreamStatusChangedEvent.
 */
package com.Renrivo.android.slitte.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteMainActivity;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Produce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class AudioStreamService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	public static final String ACTION_PLAY = "com.Renrivo.android.slitte.START_STREAM";
	public static final String ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM";
	public static final String INTENT_EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL";

	/**
	 * Used by startForeground; stopForeground(true) removes that same notification.
	 */
	private static final int NOTIFICATION_ID = 771177;

	private MediaPlayer m_mediaPlayer = null;
	private WifiManager.WifiLock m_wifiLock = null;
	/**
	 * True from the moment a play request is accepted, not only while sound plays; it blocks
	 * duplicate play requests and is the value reported in status events.
	 */
	private boolean m_bIsPlaying = false;
	private String m_strStreamURL = null;
	/**
	 * Remaining playlist addresses. parsePlaylist fills it, onError consumes it, and a stop
	 * request clears it.
	 */
	private Queue<String> m_streamURLQueue = null;
	private StatusTask m_statusTask = null;
	private Handler m_handler = null;

	public AudioStreamService() {
		super();
		Logger.enter();
		m_streamURLQueue = new LinkedList<String>();
		// The service's own context is not attached yet during construction, so the main looper
		// comes from the application context.
		m_handler = new Handler(SlitteApp.getAppContext().getMainLooper());
		try {
			// Registering here lets the @Produce method hand the current state to each new
			// subscriber; onDestroy unregisters.
			EventBus.getInstance().register(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.enter();
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Logger.enter();
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			// Play requests are ignored while m_bIsPlaying. It is set before the playlist fetch, so
			// repeated requests do not create a second player.
			if (intent.getAction().equals(ACTION_PLAY)
					&& intent.hasExtra(INTENT_EXTRA_STREAM_URL) && !m_bIsPlaying) {
				m_bIsPlaying = true;
				TaskExecutor.executeAsynchronous(new Runnable() {
					@Override
					public void run() {
						Logger.enter();
						// parsePlaylist does network I/O, so it runs on the executor; the result
						// is then handed back to the main thread, where the player is created.
						m_strStreamURL = parsePlaylist(intent
								.getStringExtra(INTENT_EXTRA_STREAM_URL));
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A null address means the playlist gave no usable line or could
								// not be downloaded; clearing the flag lets a later play request
								// through.
								if (m_strStreamURL == null) {
									m_bIsPlaying = false;
									return;
								}
								try {
									init(m_strStreamURL);
								} catch (IllegalArgumentException e) {
									m_bIsPlaying = false;
									e.printStackTrace();
									Logger.e(e.getMessage());
								} catch (SecurityException e) {
									m_bIsPlaying = false;
									e.printStackTrace();
									Logger.e(e.getMessage());
								} catch (IllegalStateException e) {
									m_bIsPlaying = false;
									e.printStackTrace();
									Logger.e(e.getMessage());
								} catch (IOException e) {
									m_bIsPlaying = false;
									e.printStackTrace();
									Logger.e(e.getMessage());
								}
							}
						});
					}
				});
			} else if (intent.getAction().equals(ACTION_STOP)) {
				// The queue is cleared even when no player exists, so a later onError cannot start
				// the next playlist entry after a stop.
				if (m_mediaPlayer != null) {
					m_mediaPlayer.stop();
					stopForeground(true);
					m_bIsPlaying = false;
					EventBus.getInstance().post(getCurrentStatus());
				}
				if (m_streamURLQueue != null)
					m_streamURLQueue.clear();

				if (m_wifiLock != null) {
					try {
						m_wifiLock.release();
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)
					&& intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)
					&& Preferences.getPreference(getApplicationContext(),
							"PREF_AUDIO_ONLY_ON_WIFI", false)) {
				NetworkInfo info = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Example: a mobile-data network stops playback, and so does a Wi-Fi network that
				// is not connected; a connected Wi-Fi network lets playback continue. Unlike
				// ACTION_STOP, this path leaves the queue intact.
				if (info.getType() != ConnectivityManager.TYPE_WIFI
						|| (info.getType() == ConnectivityManager.TYPE_WIFI && !info
								.isConnected())) {

					if (m_mediaPlayer != null) {
						m_mediaPlayer.stop();
						stopForeground(true);
						m_bIsPlaying = false;
						EventBus.getInstance().post(getCurrentStatus());
					}

					if (m_wifiLock != null) {
						try {
							m_wifiLock.release();
						} catch (Exception e) {
							e.printStackTrace();
							Logger.e(e.getMessage());
						}
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces any earlier player, keeps the CPU and Wi-Fi awake for streaming, and starts
	 * asynchronous preparation; the outcome arrives in onPrepared or onError. Callers catch the
	 * exceptions and reset m_bIsPlaying.
	 */
	private void init(String _strStreamURL) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		Logger.enter();

		m_bIsPlaying = true;

		if (m_mediaPlayer != null)
			m_mediaPlayer.release();
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_mediaPlayer.setDataSource(_strStreamURL);
		m_mediaPlayer.setOnPreparedListener(this);
		m_mediaPlayer.setOnErrorListener(this);
		m_mediaPlayer.setOnInfoListener(this);
		m_mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);

		// Releasing the old lock before creating a new one keeps repeated calls (for example
		// retries from onError) from leaving earlier locks held.
		if (m_wifiLock != null && m_wifiLock.isHeld())
			m_wifiLock.release();
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"wifiLock");
		m_wifiLock.acquire();

		m_mediaPlayer.prepareAsync();
	}

	/**
	 * Otto calls this producer when a subscriber registers, so new screens learn the current play
	 * state without waiting for a change.
	 */
	@Produce
	public OnAudioStreamStatusChangedEvent getCurrentStatus() {
		return new OnAudioStreamStatusChangedEvent(m_bIsPlaying);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.enter();
		mp.start();
		if (m_statusTask != null) {
			m_handler.removeCallbacks(m_statusTask);
			m_statusTask = null;
		}
		m_statusTask = new StatusTask();
		m_handler.postDelayed(m_statusTask, 500);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.enter();

		if (m_statusTask != null)
			m_handler.removeCallbacks(m_statusTask);

		m_bIsPlaying = false;
		stopForeground(true);

		mp.reset();

		if (m_streamURLQueue.size() > 0) {
			try {
				// init releases this reset player and builds a fresh one for the queued address.
				init(m_streamURLQueue.poll());
			} catch (IllegalArgumentException e) {
				m_bIsPlaying = false;
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (SecurityException e) {
				m_bIsPlaying = false;
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IllegalStateException e) {
				m_bIsPlaying = false;
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				m_bIsPlaying = false;
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		} else
			EventBus.getInstance().post(getCurrentStatus());

		return false;
	}

	@Override
	public void onDestroy() {
		Logger.enter();
		super.onDestroy();
		m_bIsPlaying = false;
		EventBus.getInstance().post(getCurrentStatus());
		try {
			EventBus.getInstance().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		if (m_wifiLock != null && m_wifiLock.isHeld())
			m_wifiLock.release();
	}

	/**
	 * Builds an ongoing notification: tapping it opens the main activity, and its Stop action
	 * sends ACTION_STOP back to this service. It then promotes the service to the foreground and
	 * confirms the playing state on the bus.
	 */
	private class StatusTask implements Runnable {
		@Override
		public void run() {
			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(
							getApplicationContext(),
							SlitteMainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);

			Intent stoptIntent = new Intent(AudioStreamService.this,
					AudioStreamService.class);
			stoptIntent.setAction(ACTION_STOP);
			PendingIntent pendingStopIntent = PendingIntent.getService(
					getApplicationContext(), 0, stoptIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
					AudioStreamService.this);
			notiBuilder.setTicker(getResources().getString(
					R.string.location_name));
			notiBuilder.setSmallIcon(R.drawable.ic_stat_play_stream);
			notiBuilder.setOngoing(true);
			notiBuilder.setContentTitle(getString(R.string.location_name));

			notiBuilder.setContentText("Stream wird abgespielt");
			notiBuilder.setContentIntent(pi);
			notiBuilder.addAction(R.drawable.ic_action_stop_stream, "Stop",
					pendingStopIntent);
			startForeground(NOTIFICATION_ID, notiBuilder.build());

			m_bIsPlaying = true;
			EventBus.getInstance().post(getCurrentStatus());
		}
	}

	/**
	 * Only addresses containing ".m3u" or ".pls" are downloaded; anything else is returned
	 * unchanged as a direct stream. Each line containing "http" is cut to start at its first
	 * "http", so a .pls entry written as "File1=" plus an address keeps only the address. The
	 * first address found is returned and the rest stay queued for onError.
	 */
	private String parsePlaylist(String _strURLString) {
		if (_strURLString.contains(".m3u") || _strURLString.contains(".pls")) {
			// Entries from an earlier playlist are discarded before the new one is read.
			m_streamURLQueue.clear();
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			BufferedReader bufferedReader = null;
			try {
				URL urlPage = new URL(_strURLString);
				connection = (HttpURLConnection) urlPage
						.openConnection();
				inputStream = connection.getInputStream();
				bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				String ligne;
				StringBuffer stringBuffer = new StringBuffer();
				while ((ligne = bufferedReader.readLine()) != null) {
					if (ligne.contains("http")) {
						ligne = ligne.substring(ligne.indexOf("http"),
								ligne.length());
						m_streamURLQueue.offer(ligne);
					}
					stringBuffer.append(ligne);
				}
				connection.disconnect();
				bufferedReader.close();
				inputStream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (bufferedReader != null)
						bufferedReader.close();
					else if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null)
					connection.disconnect();
			}

			// Null when the download failed or no line contained "http"; onStartCommand treats
			// that as nothing to play.
			_strURLString = m_streamURLQueue.size() > 0 ? m_streamURLQueue
					.poll() : null;
		}

		return _strURLString;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.enter();
		if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE)
			Logger.e("META DATA VERFUEGBAR!!!");

		return false;
	}

}
