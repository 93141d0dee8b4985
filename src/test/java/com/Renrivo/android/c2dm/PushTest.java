/*
 * Tests the app's push handling end to end. Before each test the app is launched to its main
 * screen and the test subscribes to the event bus, so that data loads ending afterwards are
 * recorded. Pushes are delivered as broadcasts to the app's own package; message() builds them as
 * JSON with a type under "T" and an alert and sound under "aps". Background tests call leave()
 * first, then read what is posted under 6515 (text()) or 14210 (InterCom messages). The venue
 * server's device record shows what the app reported. close() lets the first-start update finish,
 * unregisters, and closes every opened activity.
 */
package com.Renrivo.android.c2dm;

import static com.Renrivo.android.slitte.SettingsTest.device;
import static com.Renrivo.android.slitte.SettingsTest.runUntil;
import static com.Renrivo.android.slitte.SettingsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver.eC2DMRegStati;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.InterComFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SettingsTest;
import com.Renrivo.android.slitte.SlitteMainActivity;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import venueserver.VenueServer;

/**
 * Push: the registration that the main screen asks for and the messages, delivered to the push
 * receiver as Android delivers them from Google's push service; the server takes the
 * registration and asks for the test push.
 */
@RunWith(AppTestRunner.class)
public class PushTest
{
	/**
	 * Action of the registration answers; their extras are registration_id, unregistered or error.
	 */
	private static final String				REGISTRATION	= "com.google.android.c2dm.intent.REGISTRATION";

	private Application						m_app;
	private NotificationManager				m_nm;
	/** the activities opened, the first main screen first */
	private final List<Activity>			m_alOpened		= new ArrayList<Activity>();
	/** the kinds of data that the app has loaded */
	private final List<Globals.eDataTypes>	m_alUpdated		= new CopyOnWriteArrayList<Globals.eDataTypes>();

	@Before
	public void launch() throws Exception
	{
		// The news manager outlives the previous test's app; clearing it makes it open this app's
		// database.
		DBNewsManager.getInstance().clearInstance();
		VenueServer.start();
		m_app = RuntimeEnvironment.getApplication();
		m_nm = (NotificationManager) m_app.getSystemService(Activity.NOTIFICATION_SERVICE);
		// The first entry is the first main screen, which shows() and leave() use.
		m_alOpened.add(AppHost.launch(SlitteMainActivity.class, 60000));
		// Registered only after the launch returns, so m_alUpdated holds only loads that end
		// later, such as those a message starts.
		EventBus.getInstance().register(this);
	}

	@After
	public void close()
	{
		// Runs while still subscribed, so the main screen's first-start update ends in this test,
		// not in the next test's app.
		AppHost.letFirstStartUpdateRun();
		EventBus.getInstance().unregister(this);
		SettingsTest.close(m_alOpened);
	}

	@Subscribe
	public void onUpdateComplete(OnUpdateCompleteEvent _event)
	{
		// The list is a CopyOnWriteArrayList, so runUntil can read it while adds come in.
		m_alUpdated.add(_event.getDataType());
	}

	@Test
	public void registersAtStartAndHandsTheIdToTheServer() throws Exception
	{
		Intent register = null;
		for (Intent intent : shadowOf(m_app).getAllStartedServices())
		{
			// Keeps the last REGISTER intent among all started services; if there is none,
			// register stays null and the next line throws.
			register = "com.google.android.c2dm.intent.REGISTER".equals(intent.getAction()) ? intent : register;
		}
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("YOUR_PUSH_SENDER_ID", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		// Without this, the start's data load would register a second time.
		noDataLoadAfterStart();

		deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-4711"));
		// Waits until the server's device record holds the id under Registration.regid and the
		// stored status is DONE.
		runUntil(() -> "reg-4711".equals(device().optJSONObject("Registration").optString("regid")) && status() == eC2DMRegStati.DONE);
		assertEquals("Android", device().getJSONObject("Registration").getString("os"));
	}

	@Test
	public void registrationAnswersSetTheStatusAndShowTheErrors() throws Exception
	{
		noDataLoadAfterStart();
		// the data loads of the start end first: a load that ends sets the status itself
		AppHost.run(6000);
		// An empty registration_id gives C2DM_REG_TRY_AGAIN.
		deliver(new Intent(REGISTRATION).putExtra("registration_id", ""));
		runUntil(() -> status() == eC2DMRegStati.C2DM_REG_TRY_AGAIN);
		// An unregistered answer naming this package gives NO_PUSH and leaves an empty stored id.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", m_app.getPackageName()));
		runUntil(() -> status() == eC2DMRegStati.NO_PUSH);
		assertEquals("", StaticMethods.getC2DMRegistrationIDFromPrefs(m_app));
		deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		// ACCOUNT_MISSING also shows the no-account text on the first main screen.
		runUntil(() -> status() == eC2DMRegStati.C2DM_REG_TRY_AGAIN && shows(m_alOpened.get(0), m_app.getString(R.string.no_google_acc_found)));
		deliver(new Intent(REGISTRATION).putExtra("error", "PHONE_REGISTRATION_ERROR"));
		runUntil(() -> status() == eC2DMRegStati.NO_PUSH);
	}

	@Test
	public void messageInTheForegroundShowsACroutonAndRefreshesItsData() throws Exception
	{
		// Type "2;7" arriving while the main screen is in front shows a crouton and triggers an
		// Events load; nothing is posted under 6515.
		deliver(message("2;7", "Konzert am Freitag", "a.caf"));
		runUntil(() -> shows(m_alOpened.get(0), "Konzert am Freitag") && m_alUpdated.contains(Globals.eDataTypes.Events));
		assertNull(shadowOf(m_nm).getNotification(6515));

		// one without a type is passed over, one without a sound shows as well
		List<Throwable> alUncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Catches what other threads throw while the message without a type is handled; the
		// previous handler is put back after the wait.
		Thread.setDefaultUncaughtExceptionHandler((_thread, _throwable) -> alUncaught.add(_throwable));
		deliver(message(null, "Ohne Typ", "a.caf"));
		deliver(message("2;8", "Lesung am Samstag", null));
		runUntil(() -> shows(m_alOpened.get(0), "Lesung am Samstag"));
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// Comparing against an empty list puts any caught throwables into the failure message.
		assertEquals(new ArrayList<Throwable>(), alUncaught);
	}

	@Test
	public void broadcastOfAnotherAppShowsNothing() throws Exception
	{
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installs the package so that createPackageContext can return a context whose broadcast
		// comes from another app.
		shadowOf(m_app.getPackageManager()).installPackage(other);
		m_app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.Renrivo.android.slitte.broadcast_input_intent")
				.putExtra("requestcode", Globals.eRequestCodes.PushMessage.ordinal()).putExtra("message", "Du hast gewonnen!").putExtra("type", "2"));
		// There is no condition to wait for, so it runs a fixed 3 s before checking that the text
		// is absent.
		AppHost.run(3000);
		assertFalse(shows(m_alOpened.get(0), "Du hast gewonnen!"));
	}

	@Test
	public void messagesInTheBackgroundArePostedWithTheirSettingsAndSteppedThrough() throws Exception
	{
		// With speech on and event vibration off, the type 1 message is spoken and vibrates; the
		// type 2 message has no vibration pattern.
		Preferences.setPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH, true);
		Preferences.setPreference(m_app, Globals.PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE, false);
		// With the main screen in the background, messages are posted as notifications instead of
		// croutons.
		leave();

		deliver(message("1;5", "Tor fuer uns!", "x.caf"));
		runUntil(() -> "Tor fuer uns!".equals(text()));
		Notification first = shadowOf(m_nm).getNotification(6515);
		assertEquals(sound(R.raw.tor), first.sound);
		assertEquals(100, first.vibrate[1]);
		// A single stored message gets no step actions.
		assertNull(first.actions);
		// the speech engine has started meanwhile
		TextToSpeech tts = ReflectionHelpers.getField(TextToSpeechManager.getInstance(m_app), "m_textToSpeech");
		// The shadow engine doesn't call onInit by itself; reporting SUCCESS lets the manager
		// speak the queued text.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Tor fuer uns!", shadowOf(tts).getLastSpokenText());

		deliver(message("2;6", "Konzert am Freitag", "b.caf"));
		runUntil(() -> "Konzert am Freitag".equals(text()));
		Notification second = shadowOf(m_nm).getNotification(6515);
		assertEquals(sound(R.raw.buchung), second.sound);
		assertNull(second.vibrate);

		// "next" of the newest stays on it
		assertEquals(1, shadowOf(second.actions[1].actionIntent).getSavedIntent().getIntExtra("intent_extra_notification_id", -1));
		// actions[0] steps back to the older message, which is reposted under the same id;
		// actions[1] then steps forward again.
		second.actions[0].actionIntent.send();
		runUntil(() -> "Tor fuer uns!".equals(text()));
		shadowOf(m_nm).getNotification(6515).actions[1].actionIntent.send();
		runUntil(() -> "Konzert am Freitag".equals(text()));
		// The delete intent of a swipe clears every stored news message.
		shadowOf(m_nm).getNotification(6515).deleteIntent.send();
		runUntil(() -> C2DMMessageManager.getInstance().getAllNotifications().isEmpty());

		// The first InterCom message has no actions; a second one adds them, and its next action
		// points at index 1.
		deliver(message("IntercomNoti", "Hallo", "i.caf"));
		runUntil(() -> shadowOf(m_nm).getNotification(14210) != null);
		deliver(message("IntercomNoti", "Noch da?", "i.caf"));
		runUntil(() -> shadowOf(m_nm).getNotification(14210).actions != null);
		assertEquals(1, shadowOf(shadowOf(m_nm).getNotification(14210).actions[1].actionIntent).getSavedIntent().getIntExtra("intent_extra_notification_id", -1));
	}

	@Test
	public void newsWithinASecondAreAllKept() throws Exception
	{
		leave();
		deliver(message("1;5", "Tor fuer uns!", "x.caf"));
		// 300 ms apart, so both arrive within one second; the count of 2 shows the second doesn't
		// replace the first.
		AppHost.run(300);
		deliver(message("1;6", "Halbzeit", "n.caf"));
		runUntil(() -> "Halbzeit".equals(text()));
		assertEquals(2, C2DMMessageManager.getInstance().getAllNotifications().size());
	}

	@Test
	public void paymentRefreshesTheTickerAndOrderIsPosted() throws Exception
	{
		leave();
		// A payment message refreshes the ticker but posts nothing; an order message is posted
		// with the new_notification sound.
		deliver(message("PaymentNotification;2", "Bezahlt", "b.caf"));
		runUntil(() -> m_alUpdated.contains(Globals.eDataTypes.Ticker));
		assertNull(shadowOf(m_nm).getNotification(6515));

		deliver(message("OrderNotification;12", "Deine Bestellung ist fertig", "o.caf"));
		runUntil(() -> text() != null);
		assertEquals(sound(R.raw.new_notification), shadowOf(m_nm).getNotification(6515).sound);
	}

	@Test
	public void tapOnANotificationOpensItsTabOrInterCom() throws Exception
	{
		postNewsAndInterComInTheBackground();

		// The tab is named after the "rss-Tapp1001" part of the message's type.
		ViewPager vpTabs = (ViewPager) open(shadowOf(m_nm).getNotification(6515).contentIntent).findViewById(R.id.main_view_pager);
		runUntil(() -> "Tapp1001".equals(((SectionPagerAdapter) vpTabs.getAdapter()).getTabs().get(vpTabs.getCurrentItem()).getName()));

		open(shadowOf(m_nm).getNotification(14210).contentIntent);
		assertEquals(InterComFragmentActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swipingANotificationAwayClearsItsOwnMessagesOnly() throws Exception
	{
		postNewsAndInterComInTheBackground();

		// Swiping the InterCom notification away clears the InterCom messages only; the news
		// messages stay.
		shadowOf(m_nm).getNotification(14210).deleteIntent.send();
		runUntil(() -> C2DMMessageManager.getInstance().getAllInterComNotifications().isEmpty());
		assertFalse(C2DMMessageManager.getInstance().getAllNotifications().isEmpty());
		shadowOf(m_nm).getNotification(6515).deleteIntent.send();
		runUntil(() -> C2DMMessageManager.getInstance().getAllNotifications().isEmpty());
	}

	@Test
	public void testPushIsSentOncePerVersionAndReported() throws Exception
	{
		// Makes the next launch ask the server for a test push; it is set back to 0 at the end for
		// the tests that follow.
		VenueServer.site().settings().put("SendTestpush", 1);
		m_alOpened.add(AppHost.launch(SlitteMainActivity.class, 60000));
		runUntil(() -> device().has("TestpushRequested"));
		deliver(message("testpush", "", ""));
		runUntil(() -> device().optBoolean("TestpushReceived"));

		// the next start of the same version asks for none
		device().remove("TestpushRequested");
		// The flag was removed first, so its return here would show a second request by the same
		// version.
		m_alOpened.add(AppHost.launch(SlitteMainActivity.class, 60000));
		AppHost.run(2000);
		assertFalse(device().has("TestpushRequested"));
		VenueServer.site().settings().put("SendTestpush", 0);
	}

	/**
	 * As at any start after the first: no data load after the start, which would register too.
	 */
	private void noDataLoadAfterStart()
	{
		Preferences.setPreference(m_app, "first_start", false);
	}

	/** A news and an InterCom message come while the app is in the background: both are posted. */
	private void postNewsAndInterComInTheBackground() throws Exception
	{
		leave();
		deliver(message("rss-Tapp1001;3", "Neues aus der Stadt", "n.caf"));
		deliver(message("IntercomNoti", "Hallo", "i.caf"));
		// Both notifications must be posted before the tests use them.
		runUntil(() -> text() != null && shadowOf(m_nm).getNotification(14210) != null);
	}

	private void leave()
	{
		SettingsTest.leave(m_alOpened.get(0));
	}

	/**
	 * Taps the notification: starts the activity it opens and the ones after, up to the main screen.
	 */
	private Activity open(android.app.PendingIntent _pendingIntent)
	{
		// The saved intent is the one the pending intent was built from; starting it stands for
		// the tap.
		Activity current = AppHost.start(shadowOf(_pendingIntent).getSavedIntent());
		m_alOpened.add(current);
		// At most 300 steps of 100 ms, about 30 s, starting each activity the app asks for until a
		// main screen is in front.
		for (int i = 0; i < 300 && !(current instanceof SlitteMainActivity); i++)
		{
			AppHost.run(100);
			Intent next = shadowOf(m_app).getNextStartedActivity();
			if (next != null)
			{
				current = AppHost.start(next);
				m_alOpened.add(current);
			}
		}
		return current;
	}

	/** Sends the intent to the app as Google's push service does: a broadcast to the app's package. */
	private void deliver(Intent _intent)
	{
		// Category and package both name the app's package, which is how the push service
		// addresses the app.
		m_app.sendBroadcast(_intent.addCategory(m_app.getPackageName()).setPackage(m_app.getPackageName()));
	}

	private static Intent message(String _strType, String _strAlert, String _strSound) throws Exception
	{
		// In org.json, put with a null value stores no key, so a null type or sound leaves "T" or
		// "sound" out of the payload.
		JSONObject jsonPayload = new JSONObject().put("T", _strType).put("aps", new JSONObject().put("alert", _strAlert).put("sound", _strSound));
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", jsonPayload.toString());
	}

	private eC2DMRegStati status()
	{
		// FIRST_START is returned when no status is stored.
		return StaticMethods.getC2DMStatusFromPrefs(m_app, eC2DMRegStati.FIRST_START);
	}

	private Uri sound(int _iRawId)
	{
		// The android.resource URI with the numeric raw id, the form the posted sound is compared
		// with.
		return Uri.parse("android.resource://" + m_app.getPackageName() + "/" + _iRawId);
	}

	/** The text of the push notification, null if none is posted */
	private String text()
	{
		Notification notification = shadowOf(m_nm).getNotification(6515);
		return notification != null ? notification.extras.getString(Notification.EXTRA_TEXT) : null;
	}
}
