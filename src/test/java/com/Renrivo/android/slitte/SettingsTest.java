/*
 * Tests the settings screens, the Facebook link and check-in, the branding images, the start
 * sound, the radio stream, the version check, ActivityStartService and the web tab's calls, each
 * through the UI under Robolectric against the VenueServer. Before each test, launch starts the
 * server, registers this instance on the EventBus, hooks media player creation and opens the main
 * screen with its start notice closed. After each test, close unregisters the instance and
 * destroys every activity in m_alOpened, so that none of them receives events from the next test.
 * next, back and launchMain keep that list up to date as activities open and close. The public
 * static helpers at the end (menu presses, dialog text, view search, runUntil, leave and close)
 * are used by PushTest too.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnFBActionEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.fragments.URLFragement;
import com.Renrivo.android.slitte.service.ActivityStartService;
import com.facebook.Session;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import venueserver.VenueServer;

/**
 * The settings, Facebook, the radio stream, the start sound, the version check and the smaller
 * jobs of the main screen, from the app's start (or the intent Android delivers) against the
 * server. Its helpers serve PushTest too.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest
{
	/**
	 * Base of the radio URLs: the playlist live.pls and the streams main.mp3 and backup.mp3 below
	 * it.
	 */
	private static final String		RADIO		= "http://portal.example/radio/";
	/** the activities that the user has left */
	private static final Set<Activity>	s_setLeft	= new HashSet<Activity>();

	private Application				m_app;
	private Activity				m_main;
	/**
	 * Every activity the test has started; close in the teardown destroys all of them.
	 */
	private final List<Activity>	m_alOpened	= new ArrayList<Activity>();
	/**
	 * Every MediaPlayer created since launch, in order of creation, collected by the shadow's
	 * create listener.
	 */
	private final List<MediaPlayer>	m_alPlayers	= new ArrayList<MediaPlayer>();
	/**
	 * Counts OnWebViewDebuggingChanged events, so a test can check that exactly one event arrived.
	 */
	private int						m_iDebuggingChanged;

	@Before
	public void launch() throws Exception
	{
		// The server is started and the bus subscription made before the app launches, so events
		// sent during the start are already counted.
		VenueServer.start();
		m_app = RuntimeEnvironment.getApplication();
		EventBus.getInstance().register(this);
		ShadowMediaPlayer.setCreateListener((_player, _shadow) -> m_alPlayers.add(_player));
		// Gives the start sound a 500 ms length, so the shadow player can prepare it and play it
		// to PLAYBACK_COMPLETED.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound("appstart")), new MediaInfo(500, 0));
		launchMain();
	}

	@After
	public void close()
	{
		AppHost.letFirstStartUpdateRun();
		// Unregistered before the activities are destroyed, so this instance counts no more
		// events.
		EventBus.getInstance().unregister(this);
		close(m_alOpened);
	}

	@Subscribe
	public void onWebViewDebuggingChanged(OnWebViewDebuggingChanged _event)
	{
		m_iDebuggingChanged++;
	}

	@Test
	public void settingsSwitchPushForTheServerShowBuildInfoAndOpenSourceAndResetTheData() throws Exception
	{
		// as at any start after the first: no data load after the start, whose settings would come in between
		Preferences.setPreference(m_app, "first_start", false);
		PreferenceActivity settings = openSettings();
		assertNull(find(settings, R.string.title_ipradio));
		assertTrue(find(settings, R.string.app_start_audio_enabled) instanceof CheckBoxPreference);

		clickPref(settings, R.string.c2dm_name);
		PreferenceActivity push = (PreferenceActivity) next();
		clickPref(push, R.string.push_category_news);
		// The push category's choices show in a dialog; its list is found by searching the
		// dialog's view tree.
		ListView lvEntries = (ListView) findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), _view -> _view instanceof ListView);
		// vibration off, then news off altogether, which takes its sound along
		lvEntries.performItemClick(null, 2, 2);
		assertFalse(Preferences.getPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE, true));
		assertTrue(Preferences.getPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_NEWS_SOUND, false));
		lvEntries.performItemClick(null, 0, 0);
		assertFalse(Preferences.getPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_NEWS, true));
		assertFalse(Preferences.getPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_NEWS_SOUND, true));
		closeDialog();
		back(push);

		clickPref(settings, R.string.title_build_version);
		clickPref(settings, R.string.title_build_version);
		// Two clicks on the build version aren't enough to show the ID. String.valueOf turns a
		// missing dialog into "null", so startsWith can't fail on null.
		assertFalse(String.valueOf(dialogText()).startsWith("Android ID: "));
		clickPref(settings, R.string.title_build_version);
		assertTrue(dialogText().startsWith("Android ID: " + DeviceIdentifier.getDeviceIdentifier(m_app)));
		closeDialog();
		clickPref(settings, R.string.title_opensourcelicence);
		assertEquals(OpenSourceInfoActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());

		// leaving sends the push settings that changed
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(settings);
		runUntil(() -> device().optJSONObject("PushSettings") != null && Preferences.getPreference(m_app, "push_news", -1) == 0);
		assertEquals(0, device().getJSONObject("PushSettings").getInt("PushNews"));
		assertEquals(1, device().getJSONObject("PushSettings").getInt("PushEvents"));

		clickPref(settings, R.string.db_reset);
		// The negative button is the one that confirms the reset. The reset then asks for the
		// splash screen with FLAG_ACTIVITY_CLEAR_TASK set, closes the settings and empties the
		// news.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		Intent restart = shadowOf(m_app).getNextStartedActivity();
		assertEquals(SlitteSplashScreenActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(settings.isFinishing() && DBNewsManager.getInstance().getNews(null, 0).isEmpty());

		// the restart loads all of the site anew
		m_main = AppHost.launch(SlitteMainActivity.class, 60000);
		m_alOpened.add(m_main);
		// Waits until news, events, albums and article 3 are all back in the database.
		runUntil(() -> !DBNewsManager.getInstance().getNews(null, 0).isEmpty() && !DBEventsManager.getInstance().getEvents(false).isEmpty()
				&& !DBAlbumsManager.getInstance().getAlbums().isEmpty() && DBArticleManager.getInstance().getArticle(3) != null);
	}

	@Test
	public void facebookLoginLinksTheCardAndChecksInNearTheVenueAskingForPermissionOnce() throws Exception
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.9605);
		location.setLongitude(7.6205);
		// The GPS fix near the venue carries the current time and is set as the last known
		// location, for the check-in to use.
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) m_app.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		// not logged in: the ticker offers to connect with Facebook
		runUntil(() -> shows(m_main, m_app.getString(R.string.facebook_ticker_text)));
		PreferenceActivity settings = openSettings();
		// The WebView debugging setting doesn't show before the login.
		assertNull(find(settings, R.string.webview_debugging));
		CheckBoxPreference cbpFacebook = (CheckBoxPreference) find(settings, R.string.facebook_connect);
		assertFalse(cbpFacebook.isChecked());
		clickPref(settings, R.string.facebook_connect);
		// Logging in ticks the box and links card 123-45678 with the Facebook ID.
		runUntil(() -> cbpFacebook.isChecked() && "123-45678".equals(Preferences.getPreference(m_app, "person_id", (String) null)));
		assertEquals("100000000000001", Preferences.getPreference(m_app, "facebook_id", (String) null));
		// the day's check-in notice, and the ticker's Facebook row
		runUntil(() -> "Sch\u00f6n, dass du da bist!".equals(dialogText()) && shows(m_main, m_app.getString(R.string.facebook_ticker_check_in)));
		back(settings);

		// The negative button of the check-in notice leads to a successful check-in with the
		// publish_stream permission, and the time of the last check-in is stored.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		runUntil(() -> shows(m_main, m_app.getString(R.string.checkin_succeed)));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		assertTrue(Preferences.getPreference(m_app, "PREFERENCES_LAST_CHECKIN_TIMESTAMP", 0L) > 0);

		// the user is a developer: the WebView debugging setting shows, and its switch tells the web tabs
		settings = openSettings();
		// The count is read before the click, so the check below expects exactly one new event
		// from this one click.
		int iChanged = m_iDebuggingChanged;
		clickPref(settings, R.string.webview_debugging);
		assertTrue(Preferences.getPreference(m_app, "PREF_WEBVIEW_DEBUGGING", false) && m_iDebuggingChanged == iChanged + 1);
		// Clicking again logs out: the box is unticked, the Facebook ID is removed and the ticker
		// offers to connect again.
		clickPref(settings, R.string.facebook_connect);
		assertFalse(((CheckBoxPreference) find(settings, R.string.facebook_connect)).isChecked());
		assertNull(Preferences.getPreference(m_app, "facebook_id", (String) null));
		back(settings);
		runUntil(() -> shows(m_main, m_app.getString(R.string.facebook_ticker_text)));
		// the ticker row tapped without a session
		EventBus.getInstance().post(new OnFBActionEvent(Globals.eFBAction.CHECKIN));
		// Without a session, the check-in fails with a dialog.
		runUntil(() -> m_app.getString(R.string.checkin_failed).equals(dialogText()));
	}

	@Test
	public void serverBrandingsShowOnTheSplashAndTurnOnTheTickerAnimationWhichFollowsItsSetting() throws Exception
	{
		// the start saved the ticker's branding cut to its cover values (640x160 from y 20 to 120 high)
		View vAnimated = m_main.findViewById(R.id.cvFragmentTickerHeader);
		View vStatic = m_main.findViewById(R.id.ivFragmentTickerHeader);
		runUntil(() -> vAnimated.getVisibility() == View.VISIBLE && vStatic.getVisibility() == View.GONE);
		Bitmap bmpCut = BitmapFactory.decodeFile(FileManager.getImagePath(m_app, FileManager.eImageTypes.BackgroundBranding, FileManager.CUT_BACKGROUND_IMAGE_BRANDING_NAME));
		// The stored cut of the ticker branding is 640x120.
		assertEquals("640x120", bmpCut.getWidth() + "x" + bmpCut.getHeight());

		PreferenceActivity settings = openSettings();
		assertTrue(((CheckBoxPreference) find(settings, R.string.ticker_image_animation)).isChecked());
		// Unticking the animation swaps the views: the static header shows and the animated one is
		// gone.
		clickPref(settings, R.string.ticker_image_animation);
		back(settings);
		runUntil(() -> vAnimated.getVisibility() == View.GONE && vStatic.getVisibility() == View.VISIBLE);

		// the next start's splash shows its branding
		Activity splash = AppHost.launch(SlitteSplashScreenActivity.class, 0);
		m_alOpened.add(splash);
		Bitmap bmpSplash = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.ivSplashBrandingImage)).getDrawable()).getBitmap();
		// The splash's branding image decodes to 400x120.
		assertEquals("400x120", bmpSplash.getWidth() + "x" + bmpSplash.getHeight());
	}

	@Test
	public void startSoundPlaysOnceAtTheStart() throws Exception
	{
		// Exactly one player was created, and it has finished.
		runUntil(() -> m_alPlayers.size() == 1 && !m_alPlayers.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(sound("appstart")), shadowOf(m_alPlayers.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(m_alPlayers.get(0)).getState());
	}

	@Test
	public void radioPlaysWithFallbackAndStopsFromMenuNotificationWiFiLossAndBackground() throws Exception
	{
		MediaInfo failing = new MediaInfo(600000, 0);
		// The main stream fails after 100 ms, so the playlist's backup stream has to take over.
		failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO + "main.mp3"), failing);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO + "backup.mp3"), new MediaInfo(600000, 0));
		VenueServer.site().settings().put("RadioStreamURL", RADIO + "live.pls");
		// Launches again so that the app reads the new stream URL. The players list is then
		// cleared, so that get(0) below is the first radio player and not the start sound.
		launchMain();
		m_alPlayers.clear();

		// the playlist's first stream fails, its second plays
		pressMenu(m_main, R.id.menu_slitte_play_audio);
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Activity.NOTIFICATION_SERVICE);
		runUntil(() -> playing() && nm.getActiveNotifications().length > 0 && SlitteApp.isPlayStream());
		assertEquals(DataSource.toDataSource(RADIO + "main.mp3"), shadowOf(m_alPlayers.get(0)).getDataSource());
		Notification stream = nm.getActiveNotifications()[0].getNotification();
		// The stream's notification is ongoing, and its first action stops the stream.
		assertTrue((stream.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		stream.actions[0].actionIntent.send();
		runUntil(() -> !playing() && !SlitteApp.isPlayStream());
		pressMenu(m_main, R.id.menu_slitte_play_audio);
		runUntil(() -> playing() && SlitteApp.isPlayStream());
		// Pressing the same menu item a second time stops the stream.
		pressMenu(m_main, R.id.menu_slitte_play_audio);
		runUntil(() -> !playing());

		// WiFi only: a change to the mobile network stops it
		Preferences.setPreference(m_app, "PREF_AUDIO_ONLY_ON_WIFI", true);
		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// WiFi is set as connected before playing. A broadcast then announces the mobile network,
		// which stops the stream while the WiFi-only setting is on.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		pressMenu(m_main, R.id.menu_slitte_play_audio);
		runUntil(this::playing);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
		runUntil(() -> !playing() && !SlitteApp.isPlayStream());

		// in the background only where allowed
		Preferences.setPreference(m_app, "PREF_AUDIO_ONLY_ON_WIFI", false);
		pressMenu(m_main, R.id.menu_slitte_play_audio);
		runUntil(this::playing);
		// Marks the app's process as running in the background, with background play not allowed,
		// so leaving the main screen stops the stream.
		RunningAppProcessInfo process = new RunningAppProcessInfo(m_app.getPackageName(), 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) m_app.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		Preferences.setPreference(m_app, "PREF_AUDIO_PLAY_IN_BACKGROUND", false);
		leave(m_main);
		runUntil(() -> !playing());
		// Sets the site's stream URL back to empty once the test is done.
		VenueServer.site().settings().put("RadioStreamURL", "");
	}

	@Test
	public void versionCheckWarnsOrEndsTheApp() throws Exception
	{
		JSONObject jsonStoreData = VenueServer.site().settings().getJSONObject("StoreData");
		// A higher Version than the app's only warns, and the app keeps running.
		jsonStoreData.put("Version", 2);
		launchAfterTheNotice();
		runUntil(() -> "Eine neue Version der App ist da.".equals(dialogText()));
		closeDialog();
		assertFalse(m_main.isFinishing());

		// A MinVersion above the app's asks for an update, and the negative button ends the app.
		jsonStoreData.put("MinVersion", 2);
		launchAfterTheNotice();
		runUntil(() -> "Bitte aktualisiere die App.".equals(dialogText()));
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(m_main.isFinishing());
		// Sets the site's Version and MinVersion back once the test is done.
		jsonStoreData.put("Version", 1).put("MinVersion", 0);
	}

	@Test
	public void activityStartServiceReopensTheSplashOnlyInKioskMode() throws Exception
	{
		// Start requests left over from earlier launches are cleared first, so only those from the
		// service are read.
		shadowOf(m_app).clearNextStartedActivities();
		for (boolean bKiosk : new boolean[] { false, true })
		{
			Preferences.setPreference(m_app, "PREFERENCES_KIOSK_MODE_IS_ACTIVE", bKiosk);
			m_app.startService(new Intent(m_app, ActivityStartService.class));
			AppHost.run(300);
			Intent started = shadowOf(m_app).getNextStartedActivity();
			// With kiosk mode off, the service starts nothing; with kiosk mode on, it starts the
			// splash.
			assertEquals(bKiosk ? SlitteSplashScreenActivity.class.getName() : null, started != null ? started.getComponent().getClassName() : null);
		}
	}

	@Test
	public void webPageSetsTheActionBarButtonAndGetsFilesAndCameraPictures() throws Exception
	{
		// the menu's web tab, once the server's tabs are in
		ViewPager vpTabs = (ViewPager) m_main.findViewById(R.id.main_view_pager);
		// The server's tabs arrive after the launch, so the test waits until Tapp1002 is among
		// them.
		runUntil(() -> tab(vpTabs, "Tapp1002") >= 0);
		((ViewGroup) ((ViewGroup) m_main.findViewById(R.id.main_pager_title_strip)).getChildAt(0)).getChildAt(tab(vpTabs, "Tapp1002")).performClick();
		AppHost.run(500);
		// The web view belongs to the URLFragement of the current page; getRefreshableView gives
		// the WebView inside it.
		WebView webView = ((URLFragement) ((SectionPagerAdapter) vpTabs.getAdapter()).getFragments().get(vpTabs.getCurrentItem())).getWebView().getRefreshableView();

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "slitte://ShowCaptionButton=Speichern,save()");
		AppHost.run(300);
		MenuItem miButton = menu(m_main).findItem(R.id.menu_item_web_button);
		assertTrue(miButton.isVisible() && "Speichern".contentEquals(miButton.getTitle()));
		pressMenu(m_main, R.id.menu_item_web_button);
		assertEquals("javascript:save()", shadowOf(webView).getLastLoadedUrl());

		// a file input: the user picks a picture
		final Uri[][] uaChosen = new Uri[1][];
		// The callback keeps the chosen URIs. The picked picture comes back as the result of the
		// activity the app started for a result.
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, _uaUris -> uaChosen[0] = _uaUris, null);
		Uri uriPicture = Uri.parse("content://media/external/images/media/7");
		shadowOf(m_main).receiveResult(shadowOf(m_main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uriPicture));
		assertEquals(uriPicture, uaChosen[0][0]);

		// the page's camera call: the camera writes the picture, which goes to the server, its URL to the page
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "chayns://chaynsCall(21,'onPicture')");
		Intent chooser = shadowOf(m_main).getNextStartedActivityForResult().intent;
		// The camera's target file is the EXTRA_OUTPUT of the chooser's first initial intent. The
		// test writes four bytes there, as the camera would, before returning RESULT_OK with no
		// data.
		Uri uriOutput = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(uriOutput.getPath()).toPath(), new byte[] { 1, 2, 3, 4 });
		shadowOf(m_main).receiveResult(chooser, Activity.RESULT_OK, null);
		runUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:onPicture('http://portal.example/uploads/"));
		// Keeps only the file name between /uploads/ and the closing "')", so "…/uploads/a.jpg')"
		// gives "a.jpg".
		String strName = shadowOf(webView).getLastLoadedUrl().replaceAll(".*/uploads/([^']*)'\\)$", "$1");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, VenueServer.site().getUpload(strName));
	}

	/*
	 * What the user and Android do
	 */

	private void launchMain()
	{
		m_main = AppHost.launch(SlitteMainActivity.class, 60000);
		m_alOpened.add(m_main);
		// Gives the start half a second to show its notice before it is closed.
		AppHost.run(500);
		// the start's notice, which the user closes first
		closeDialog();
	}

	/**
	 * Starts the app again and closes the start's notice before the version check's answer comes
	 * in (the server answers once the lock on its site is free).
	 */
	private void launchAfterTheNotice()
	{
		Preferences.setPreference(m_app, "first_start", false);
		m_alOpened.add(AppHost.launch(SlitteSplashScreenActivity.class, 0));
		// Polls for at most 300 × 100 ms = 30 s until the splash asks for the main screen.
		for (int i = 0; i < 300 && shadowOf(m_app).peekNextStartedActivity() == null; i++)
		{
			AppHost.run(100);
		}
		// Holding the site's monitor while the main screen starts and the notice closes keeps the
		// version answer from arriving before that.
		synchronized (VenueServer.site())
		{
			m_main = AppHost.start(shadowOf(m_app).getNextStartedActivity());
			m_alOpened.add(m_main);
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	private PreferenceActivity openSettings()
	{
		pressMenu(m_main, R.id.menu_item_settings);
		return (PreferenceActivity) next();
	}

	/** Starts the activity that the app asked for last. */
	private Activity next()
	{
		// Adds the activity to m_alOpened, so that the teardown destroys it, and gives it 300 ms
		// to settle.
		Activity activity = AppHost.start(shadowOf(m_app).getNextStartedActivity());
		m_alOpened.add(activity);
		AppHost.run(300);
		return activity;
	}

	/** Leaves the activity with the back key, back to the main screen. */
	private void back(Activity _activity)
	{
		_activity.onBackPressed();
		// The activity is destroyed and taken out of m_alOpened, so the teardown doesn't destroy
		// it a second time. The main screen is resumed by hand because nothing else resumes it
		// here.
		close(Arrays.asList(_activity));
		m_alOpened.remove(_activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(m_main);
		AppHost.run(300);
	}

	/** The list position of the setting with the title, -1 if none shows */
	private int position(PreferenceActivity _activity, int _iTitleId)
	{
		ListAdapter adapter = _activity.getListView().getAdapter();
		// Only Preference items count, and the first whose title equals the text of the resource
		// wins. contentEquals is used because a title is a CharSequence.
		return IntStream.range(0, adapter.getCount()).filter(i -> adapter.getItem(i) instanceof Preference
				&& m_app.getString(_iTitleId).contentEquals(((Preference) adapter.getItem(i)).getTitle())).findFirst().orElse(-1);
	}

	private Preference find(PreferenceActivity _activity, int _iTitleId)
	{
		int i = position(_activity, _iTitleId);
		return i >= 0 ? (Preference) _activity.getListView().getAdapter().getItem(i) : null;
	}

	private void clickPref(PreferenceActivity _activity, int _iTitleId)
	{
		ListView lv = _activity.getListView();
		int i = position(_activity, _iTitleId);
		// Builds the row's view through the adapter and clicks it at the setting's position and
		// ID, then lets the app run for 300 ms.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		AppHost.run(300);
	}

	private static int tab(ViewPager _vpTabs, String _strName)
	{
		List<Tab> alTabs = ((SectionPagerAdapter) _vpTabs.getAdapter()).getTabs();
		// Index of the first tab with that name in the pager adapter's list, or -1 if there is
		// none.
		return IntStream.range(0, alTabs.size()).filter(i -> _strName.equals(alTabs.get(i).getName())).findFirst().orElse(-1);
	}

	/** Whether the radio's second stream plays */
	private boolean playing()
	{
		// Only players on the backup stream count, so the failing main stream never counts as
		// playing.
		return m_alPlayers.stream().anyMatch(_player -> DataSource.toDataSource(RADIO + "backup.mp3").equals(shadowOf(_player).getDataSource()) && _player.isPlaying());
	}

	private String sound(String _strName)
	{
		// Builds an android.resource URI from the package and the raw resource's numeric ID, not
		// from its name.
		return "android.resource://" + m_app.getPackageName() + "/" + m_app.getResources().getIdentifier(_strName, "raw", m_app.getPackageName());
	}

	/** What the server knows of this device */
	public static JSONObject device()
	{
		JSONObject jsonDevice = VenueServer.site().device(DeviceIdentifier.getDeviceIdentifier(RuntimeEnvironment.getApplication()));
		// Returns an empty object if the server has no record of this device, so callers can use
		// optJSONObject without a null check.
		return jsonDevice != null ? jsonDevice : new JSONObject();
	}

	/*
	 * Helpers for both test classes
	 */

	/** The user leaves the activity for the home screen. */
	public static void leave(Activity _activity)
	{
		// Pauses, then stops, and records the activity, so that close doesn't pause and stop it
		// again.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(_activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(_activity);
		s_setLeft.add(_activity);
	}

	/** Closes the activities, so that they hear no events of the next test. */
	public static void close(List<Activity> _alActivities)
	{
		// Croutons and the latest dialog go first. Each activity is then stopped, unless it was
		// already left, and destroyed. The set of left activities is cleared for the next test.
		Crouton.cancelAllCroutons();
		closeDialog();
		for (Activity activity : _alActivities)
		{
			if (!s_setLeft.contains(activity))
			{
				leave(activity);
			}
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		}
		s_setLeft.clear();
	}

	public static void pressMenu(Activity _activity, int _iId)
	{
		// Runs the item's action as if it had been picked, then lets the app run for 300 ms.
		menu(_activity).performIdentifierAction(_iId, 0);
		AppHost.run(300);
	}

	private static Menu menu(Activity _activity)
	{
		// The menu of the first ActionMenuView in the window, which holds the action bar's items.
		return ((ActionMenuView) findView(_activity.getWindow().getDecorView(), _view -> _view instanceof ActionMenuView)).getMenu();
	}

	/** Whether the activity shows the text (a crouton's, say) */
	public static boolean shows(Activity _activity, String _strText)
	{
		// Only the view's own visibility is checked, not that of its parents, and the text has to
		// match in full.
		return findView(_activity.getWindow().getDecorView(), _view -> _view.getVisibility() == View.VISIBLE && _view instanceof TextView
				&& _strText.contentEquals(((TextView) _view).getText())) != null;
	}

	/** The first view in the tree (its root included) that meets the condition, null if none */
	private static View findView(View _view, Predicate<View> _condition)
	{
		// Searches depth-first, the parent before its children, and stops at the first match.
		View found = _condition.test(_view) ? _view : null;
		for (int i = 0; found == null && _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			found = findView(((ViewGroup) _view).getChildAt(i), _condition);
		}
		return found;
	}

	/** The message of the dialog in front, null if none shows */
	public static String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts. A null message comes back as the string "null".
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	private static void clickButton(int _iWhich)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(_iWhich).performClick();
		AppHost.run(300);
	}

	private static void closeDialog()
	{
		if (ShadowDialog.getLatestDialog() != null)
		{
			// Dismisses the latest dialog even if it was closed already.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	/** Runs the app until the condition holds, for 20 s at most. */
	public static void runUntil(BooleanSupplier _condition)
	{
		// Checks before each 200 ms run, so a condition that already holds returns at once. At
		// most 100 runs gives the 20 s limit, and the final assert fails the test if the condition
		// still doesn't hold.
		for (int i = 0; i < 100 && !_condition.getAsBoolean(); i++)
		{
			AppHost.run(200);
		}
		assertTrue(_condition.getAsBoolean());
	}
}
