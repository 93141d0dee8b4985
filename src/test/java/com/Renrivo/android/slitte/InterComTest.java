/*
 * Tests InterCom from a plain user's side and holds the static helpers that InterComAdminTest
 * imports. Each test begins with freshApp, drives the chat screen through send, waits with
 * runUntil, and reads the screen with messages, texts and shown. It then compares the result with
 * the server's threads for the device's UDID, or with the local DBInterComManager store. The
 * venue's side is played by answer, which posts on the server, and by push, which delivers a push
 * intent to the app's own service. The push test calls them in that order, so the posted answer is
 * already on the server when the push makes the app reload.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.InterComManager;
import com.Renrivo.android.slitte.network.InterComConnector;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import venueserver.VenueServer;

/**
 * InterCom for a user of the app: the chat with the venue, its push, its failures.
 */
@RunWith(AppTestRunner.class)
public class InterComTest
{
	/**
	 * Application of the current test, set in setUp and used for intents, services and
	 * preferences.
	 */
	private Application	m_app;

	@Before
	public void setUp() throws Exception
	{
		m_app = freshApp();
	}

	@After
	public void tearDown()
	{
		// Runs after each test, as in OrderTest.
		AppHost.letFirstStartUpdateRun();
	}

	/** The app's singletons outlive a test's app: they are pointed at this test's one. */
	static Application freshApp() throws Exception
	{
		// The server is started before anything in the app can reach it.
		VenueServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Clears the local store, so that threads kept by an earlier test do not show in this one.
		DBInterComManager.getInstance().clearInstance();
		Session.setActiveSession(null);
		// Both fields are private, one of them static, so reflection reads the connector held by
		// InterComManager and sets its context to this test's application. If either field is
		// renamed, setup fails with NoSuchFieldException.
		Field connector = InterComManager.class.getDeclaredField("CONNECTOR");
		Field context = InterComConnector.class.getDeclaredField("m_appContext");
		connector.setAccessible(true);
		context.setAccessible(true);
		context.set(connector.get(null), app);
		return app;
	}

	@Test
	public void userChatsWithTheVenue() throws Exception
	{
		// Launches the main screen, allowing 60000 ms for the launch.
		AppHost.launch(SlitteMainActivity.class, 60000);
		// as a web tab's slitte://selectintercom does
		EventBus.getInstance().post(new OnSelectTapEvent("intercom", null));
		Activity chat = open(null, InterComFragmentActivity.class);
		// With no name known yet, the chat shows the login container with the name field.
		runUntil(() -> shown(chat, R.id.rlInterComLoginContainer));

		// A name without a message sends nothing: after a second the server still has no thread
		// for the device.
		send(chat, "", "Erika");
		AppHost.run(1000);
		assertEquals(0, threads().length());

		// The first message with a name creates the thread and hides the login container. The next
		// send works with an empty name, because the name is then known.
		send(chat, "Habt ihr heute offen?", "Erika");
		runUntil(() -> messages(chat).equals(List.of("Habt ihr heute offen?")));
		assertFalse(shown(chat, R.id.rlInterComLoginContainer));
		send(chat, "Und morgen?", "");
		runUntil(() -> messages(chat).equals(List.of("Habt ihr heute offen?", "Und morgen?")));

		// optJSONObject returns null instead of throwing while the list is still empty, so the
		// condition stays false until exactly one thread exists and it is marked read.
		runUntil(() -> threads().length() == 1 && threads().optJSONObject(0).optBoolean("ReadFlag"));
		JSONObject thread = threads().getJSONObject(0);
		assertEquals("Erika", thread.getString("Name"));
		assertEquals(2, thread.getJSONArray("Messages").length());
		// The local store is looked up with the lower-cased UID from the server.
		assertNotNull(DBInterComManager.getInstance().getThreadWithMessagesByThreadUID(thread.getString("ThreadUID").toLowerCase()));
	}

	@Test
	public void connectingWithFacebookLoadsTheUsersChat() throws Exception
	{
		// Started directly rather than through the main screen, so no Facebook session or name
		// exists yet.
		Activity chat = AppHost.start(new Intent(m_app, InterComFragmentActivity.class));
		runUntil(() -> shown(chat, R.id.rlInterComLoginContainer));

		// Connecting with Facebook loads the user's existing chat of two messages; index 1 is the
		// venue's answer.
		chat.findViewById(R.id.ibtnInterComFBConnect).performClick();
		runUntil(() -> messages(chat).size() == 2);
		assertEquals("Gerne, euer Tisch ist für 19 Uhr reserviert.", messages(chat).get(1));
		assertFalse(shown(chat, R.id.rlInterComLoginContainer));
	}

	@Test
	public void pushFetchesTheThreadsReloadsTheScreenAndIsClearedOnOpening() throws Exception
	{
		// Built through a controller so that the test can later pause and stop the screen itself.
		ActivityController<InterComFragmentActivity> controller = Robolectric.buildActivity(InterComFragmentActivity.class,
				new Intent(m_app, InterComFragmentActivity.class)).setup();
		Activity chat = controller.get();
		send(chat, "Ist noch ein Tisch frei?", "Max");
		// Waits until the message shows locally and has reached the server before the thread's UID
		// is read.
		runUntil(() -> messages(chat).size() == 1 && threads().length() == 1);
		String strThread = threads().getJSONObject(0).getString("ThreadUID");

		answer(strThread, "Ja, komm vorbei.");
		// While the screen is resumed, the push makes it reload the chat in place.
		push("Ja, komm vorbei.");
		runUntil(() -> messages(chat).equals(List.of("Ist noch ein Tisch frei?", "Ja, komm vorbei.")));

		// Once the screen is paused and stopped, the next push is shown as a notification instead.
		controller.pause().stop();
		answer(strThread, "Bis gleich!");
		push("Bis gleich!");
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		runUntil(() -> shadowOf(nm).getNotification(14210) != null);
		Notification notification = shadowOf(nm).getNotification(14210);
		assertEquals("InterCom: Bis gleich!", notification.extras.getString(Notification.EXTRA_TEXT));

		// Opening the notification's intent removes the notification and the stored preference of
		// pending messages, and the reloaded chat then shows all three messages.
		Activity opened = open(shadowOf(notification.contentIntent).getSavedIntent(), InterComFragmentActivity.class);
		assertNull(shadowOf(nm).getNotification(14210));
		assertFalse(Preferences.exists(m_app, "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES"));
		runUntil(() -> messages(opened).size() == 3);
	}

	@Test
	public void offlineTheStoredChatShowsAndASendTellsTheUser() throws Exception
	{
		// Sent while online, so that the chat and the user's UID are stored locally before the
		// network is removed.
		Activity chat = AppHost.start(new Intent(m_app, InterComFragmentActivity.class));
		send(chat, "Gibt es Parkplätze?", "");
		runUntil(() -> messages(chat).size() == 1);
		runUntil(() -> DBInterComManager.getInstance().getInterComUserUID() != null);

		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = AppHost.start(new Intent(m_app, InterComFragmentActivity.class));
		runUntil(() -> messages(offline).equals(List.of("Gibt es Parkplätze?")));

		send(offline, "Hallo?", "");
		// The no-connection text appears somewhere in the window. Neither the shown list nor the
		// server's single message changes.
		runUntil(() -> texts(offline.getWindow().getDecorView()).contains(m_app.getString(R.string.no_connection_dialog_text)));
		assertEquals(List.of("Gibt es Parkplätze?"), messages(offline));
		assertEquals(1, threads().getJSONObject(0).getJSONArray("Messages").length());
	}

	/** Types the texts and taps send. */
	static void send(Activity _chat, String _strMessage, String _strName)
	{
		((EditText) _chat.findViewById(R.id.etInterComNewMessage)).setText(_strMessage);
		((EditText) _chat.findViewById(R.id.etInterComNameInput)).setText(_strName);
		// Both fields are set before the tap; an empty string clears a field, which is how the
		// tests send without a name or without a message.
		_chat.findViewById(R.id.btnInterComSendMessage).performClick();
	}

	/** The texts of the message rows that show, the user's and the venue's side alike. */
	static List<String> messages(Activity _chat)
	{
		List<String> alTexts = new ArrayList<String>();
		ListView lvMessages = (ListView) _chat.findViewById(R.id.lvInterComAllMessages);
		// Returns an empty list when the message list is missing or any of its containers is
		// hidden.
		if (lvMessages != null && shown(_chat, R.id.rlInterComAllMessages))
		{
			for (int i = 0; i < lvMessages.getChildCount(); i++)
			{
				// For each row the user's side is read before the admin's side. texts skips a
				// hidden side entirely, so each row adds only the texts of the side that shows.
				for (int iSide : new int[] { R.id.rlInterComMessageUser, R.id.rlInterComMessageAdmin })
				{
					alTexts.addAll(texts(lvMessages.getChildAt(i).findViewById(iSide)));
				}
			}
		}
		return alTexts;
	}

	/** The texts that a view shows. */
	static List<String> texts(View _view)
	{
		List<String> alTexts = new ArrayList<String>();
		// A hidden view hides its whole subtree, so nothing under it is collected.
		if (_view.getVisibility() != View.VISIBLE)
		{
			return alTexts;
		}
		// Empty texts are left out; the order is depth-first, a parent's own text before its
		// children.
		if (_view instanceof TextView && ((TextView) _view).getText().length() > 0)
		{
			alTexts.add(((TextView) _view).getText().toString());
		}
		if (_view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
			{
				alTexts.addAll(texts(((ViewGroup) _view).getChildAt(i)));
			}
		}
		return alTexts;
	}

	/** Whether the view and all its parents are visible. */
	static boolean shown(Activity _activity, int _iId)
	{
		View view = _activity.findViewById(_iId);
		// Walks up through the parents while each one is visible. Reaching a view whose parent is
		// not a View means the root was passed visibly, so the result is true. A missing view or
		// any hidden ancestor ends the loop with false; for example, a visible field inside a GONE
		// container is not shown.
		for (; view != null && view.getVisibility() == View.VISIBLE; view = view.getParent() instanceof View ? (View) view.getParent() : null)
		{
			if (!(view.getParent() instanceof View))
			{
				return true;
			}
		}
		return false;
	}

	/** Starts the activities that the app starts, from the given intent on, until one of the class. */
	static Activity open(Intent _intent, Class<? extends Activity> _class)
	{
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = _intent != null ? AppHost.start(_intent) : null;
		// At most 300 rounds of 100 ms of app time. Each round starts the next activity the app
		// asked for, so chains such as main screen to InterCom are followed. If the given intent
		// already yields the class, the loop does not run at all.
		for (int i = 0; i < 300 && !_class.isInstance(activity); i++)
		{
			AppHost.run(100);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
			{
				activity = AppHost.start(next);
			}
		}
		assertTrue(_class.isInstance(activity));
		return activity;
	}

	static void runUntil(BooleanSupplier _condition)
	{
		// Checks up to 100 times, with 200 ms of app time between checks. The last assert
		// evaluates the condition once more, so it fails only if the condition is still false
		// then.
		for (int i = 0; i < 100 && !_condition.getAsBoolean(); i++)
		{
			AppHost.run(200);
		}
		assertTrue(_condition.getAsBoolean());
	}

	/** The threads of this device on the server. */
	private JSONArray threads()
	{
		try
		{
			// Loads the threads by the device's UDID, which are the threads of this user.
			return VenueServer.site().call("InterCom_LoadThreads", new JSONObject().put("UDID", DeviceIdentifier.getDeviceIdentifier(m_app)))
					.getJSONArray("Threads");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The venue answers in the thread. */
	private static void answer(String _strThreadUID, String _strMessage) throws Exception
	{
		// Posts as the venue: the message is typed ANSWER and carries the venue's display name.
		VenueServer.site().call("InterCom_PostMessage", new JSONObject().put("ThreadUID", _strThreadUID).put("Message", _strMessage)
				.put("MessageType", "ANSWER").put("Name", "Slitte"));
	}

	/** An InterCom push, as Google's push service delivers it. */
	private void push(String _strAlert) throws Exception
	{
		// The payload's T field marks the push as InterCom, and aps holds the alert text and a
		// sound. The intent is limited to the app's own package and is delivered by starting a
		// service with the push RECEIVE action.
		JSONObject jsonPayload = new JSONObject().put("T", "IntercomNoti").put("aps", new JSONObject().put("alert", _strAlert).put("sound", "i.caf"));
		m_app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(m_app.getPackageName()).putExtra("payload", jsonPayload.toString()));
	}
}
