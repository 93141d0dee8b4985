/*
 * Exercises the venue admin's side of InterCom. Setup stores a Facebook id and token, launches the
 * main activity, waits until the app has marked the user as page admin and shows the InterCom menu
 * item, then taps that item. Each test reaches InterComFragmentActivity through InterComTest.open
 * and reads the screen with the shared helpers rows, messages and runUntil. It checks the server
 * through thread, which loads one thread by its UID with the admin's id and token. freshApp must
 * run before the launch, so that the app's singletons already point at this test's application
 * when it starts.
 */
package com.Renrivo.android.slitte;

import static com.Renrivo.android.slitte.InterComTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import venueserver.VenueServer;

/**
 * InterCom for the venue's page admin (the Facebook stand-in user): the overview of the unread
 * threads, the answers, a message that calls into the app.
 */
@RunWith(AppTestRunner.class)
public class InterComAdminTest
{
	/**
	 * Main activity from setup; kept so that a test can still read its ViewPager after the
	 * InterCom screen has finished.
	 */
	private Activity	m_main;

	/** The admin has signed in with Facebook before; the app starts and opens InterCom from its menu. */
	@Before
	public void openInterCom() throws Exception
	{
		// Starts the server, clears the local InterCom store and the Facebook session, and
		// repoints the connector before any preference is written.
		Application app = freshApp();
		Preferences.setPreference(app, "facebook_id", "100000000000001");
		Preferences.setPreference(app, "facebook_access_token", "stand-in-access-token-100000000000001");
		m_main = AppHost.launch(SlitteMainActivity.class, 60000);
		// Both conditions must hold: the admin flag that the app sets, and a visible menu item.
		// find skips hidden views, so an item that exists but is not yet shown keeps the loop
		// waiting.
		runUntil(() -> Preferences.getPreference(app, "PREFERENCES_USER_IS_PAGE_ADMIN", false) && find(m_main.getWindow().getDecorView(), R.id.menu_item_intercom) != null);
		find(m_main.getWindow().getDecorView(), R.id.menu_item_intercom).performClick();
	}

	@Test
	public void adminAnswersAThreadOfTheOverview() throws Exception
	{
		// A null intent makes open follow the activities that the app itself starts from the menu
		// click until the InterCom activity appears.
		Activity intercom = open(null, InterComFragmentActivity.class);
		ListView lvThreads = (ListView) intercom.findViewById(R.id.lvInterComThreadOverview);
		// The expected order of rows fixes which thread row 0 is: the click below opens the thread
		// that is checked later as T2.
		runUntil(() -> rows(lvThreads).equals(List.of("Erika Beispiel Er ist rot.", "Max Mustermann Gerne, euer Tisch ist für 19 Uhr reserviert.")));

		lvThreads.performItemClick(lvThreads.getChildAt(0), 0, 0);
		runUntil(() -> messages(intercom).equals(List.of("Ich habe gestern meinen Schal liegen lassen.")));
		send(intercom, "Wir haben ihn, hol ihn gern ab.", "");
		runUntil(() -> messages(intercom).equals(List.of("Ich habe gestern meinen Schal liegen lassen.", "Wir haben ihn, hol ihn gern ab.")));
		// The server sets ReadFlag on T2 only after the admin's answer has gone through.
		runUntil(() -> thread("T2").optBoolean("ReadFlag"));
		// the answer is kept on the device too
		runUntil(() -> {
			List<JsonInterComMessageModel> alStored = DBInterComManager.getInstance().getAllMessagesByThreadUID("T2");
			for (int i = 0; alStored != null && i < alStored.size(); i++)
			{
				if (alStored.get(i).getMessage().equals("Wir haben ihn, hol ihn gern ab."))
				{
					return true;
				}
			}
			return false;
		});
		// Index 1 is the answer, after the user's first message, and the server must have typed it
		// as an ANSWER.
		assertEquals("ANSWER", thread("T2").getJSONArray("Messages").getJSONObject(1).getString("MessageType"));

		// Back from a thread returns to the overview inside the same activity: the thread list
		// shows again, the message list is gone, and the activity does not finish.
		intercom.onBackPressed();
		runUntil(() -> intercom.findViewById(R.id.lvInterComThreadOverview) != null && intercom.findViewById(R.id.lvInterComAllMessages) == null);
		assertFalse(intercom.isFinishing());
	}

	@Test
	public void aMessageWithACallRunsItAndClosesTheScreen() throws Exception
	{
		Activity intercom = open(null, InterComFragmentActivity.class);
		ListView lvThreads = (ListView) intercom.findViewById(R.id.lvInterComThreadOverview);
		runUntil(() -> rows(lvThreads).size() == 2);

		// Row 1 is the second thread, whose second message carries a call into the app.
		lvThreads.performItemClick(lvThreads.getChildAt(1), 1, 1);
		runUntil(() -> messages(intercom).size() == 2);
		ListView lvMessages = (ListView) intercom.findViewById(R.id.lvInterComAllMessages);
		// Tapping that message row runs its call. The activity finishes at once, which is why
		// finishing is asserted without running the loop first.
		lvMessages.getChildAt(1).performClick();

		assertTrue(intercom.isFinishing());
		ViewPager vpTabs = (ViewPager) m_main.findViewById(R.id.main_view_pager);
		// The call switches the main screen's pager to page 2.
		runUntil(() -> vpTabs.getCurrentItem() == 2);
	}

	/** The overview's rows: name and last message. */
	private static List<String> rows(ListView _lvThreads)
	{
		List<String> alRows = new ArrayList<String>();
		// Only the children that are laid out are read, so rows scrolled out of view do not
		// appear; each entry joins the name and the last text with one space.
		for (int i = 0; i < _lvThreads.getChildCount(); i++)
		{
			View vRow = _lvThreads.getChildAt(i);
			alRows.add(((TextView) vRow.findViewById(R.id.tvInterComThreadItemUserName)).getText() + " "
					+ ((TextView) vRow.findViewById(R.id.tvInterComThreadItemText)).getText());
		}
		return alRows;
	}

	/** The visible view of the id. */
	private static View find(View _view, int _iId)
	{
		// The view itself matches only when it has the id and is visible. Children are searched
		// depth-first in any case, and the first match wins.
		if (_view.getId() == _iId && _view.getVisibility() == View.VISIBLE)
		{
			return _view;
		}
		for (int i = 0; _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) _view).getChildAt(i), _iId);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The thread on the server. */
	private static JSONObject thread(String _strThreadUID)
	{
		try
		{
			// Asks InterCom_LoadThreads for the one thread with the admin's credentials and
			// returns the first element of Threads. Checked exceptions are wrapped so that the
			// method can be called inside the BooleanSupplier lambdas of runUntil.
			return VenueServer.site().call("InterCom_LoadThreads", new JSONObject().put("ThreadUID", _strThreadUID).put("FBUserID", "100000000000001")
					.put("AccessToken", "stand-in-access-token-100000000000001")).getJSONArray("Threads").getJSONObject(0);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
