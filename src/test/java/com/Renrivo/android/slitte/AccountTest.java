package com.Renrivo.android.slitte;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.*;
import android.nfc.NfcAdapter;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.Renrivo.android.*;
import com.Renrivo.android.database.manager.*;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.facebook.Session;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import venueserver.VenueServer;

/**
 * The club card account from "konto" of the main screen, against the venue's server: Max
 * Mustermann (card 4711), whom the Facebook stand-in signs in. Its helpers serve ProKioskTest too.
 */
@RunWith(AppTestRunner.class)
public class AccountTest
{
	private static final String		MAX				= "123-45678";
	private static NetworkInfo			s_network		= null;

	/** The test's activities (and the test): they leave the buses after it */
	private final ArrayList<Object>		m_alSubscribers	= new ArrayList<Object>();
	private Activity					m_main;
	private JSONObject					m_jsonMax;
	/** Data updates the app completed after its first start's full update began (each reloads an open account screen) */
	private volatile int				m_iUpdates		= 0;

	@Before
	public void setUp() throws Exception
	{
		VenueServer.start();
		m_jsonMax = VenueServer.site().person(MAX).put("FacebookIDs", new JSONArray().put("100000000000001")).put("HasSetupDebit", true);
		m_jsonMax.remove("BlackCardAllowed");
		VenueServer.site().settings().put("AcceptPayPal", 1);
		ActiveCardResManager.getInstance().setAccountData(null);
		EventBus.getInstance().register(this);
		m_alSubscribers.add(this);
		m_main = launch(0);
	}

	@Subscribe
	public void onUpdate(OnUpdateCompleteEvent _event)
	{
		m_iUpdates += Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true) ? 0 : 1;
	}

	/** Launches the app anew (pro: 0 no, 1 pro app, 2 with staff login), past the notice that Android is newer than the app knows */
	Activity launch(int _iPro) throws Exception
	{
		for (Object manager : new Object[] { DBAlbumsManager.getInstance(), DBArticleManager.getInstance(), DBEventsManager.getInstance(),
				DBImageManager.getInstance(), DBInterComManager.getInstance(), DBNewsManager.getInstance(), DBTabsManager.getInstance() })
		{
			manager.getClass().getMethod("clearInstance").invoke(manager);
		}
		Session.setActiveSession(null);
		SlitteApp.setIsSlittePro(_iPro);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return relaunch();
	}

	/** Starts the app again, as after its restart (reinit) */
	Activity relaunch()
	{
		Activity main = AppHost.launch(SlitteMainActivity.class, 60000);
		m_alSubscribers.add(main);
		answer(main.getString(R.string.os_not_supported));
		return main;
	}

	/** The activities leave the buses as their onDestroy would (Robolectric never calls it) */
	@After
	public void tearDown()
	{
		AppHost.letFirstStartUpdateRun();
		for (Object subscriber : m_alSubscribers)
		{
			for (Bus bus : new Bus[] { EventBus.getInstance(), EventBus.getNotificationInstance() })
			{
				try
				{
					bus.unregister(subscriber);
				}
				catch (RuntimeException e)
				{
				}
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			dialog.dismiss();
		}
	}

	/** signed in with Facebook, the card is linked by number and password (a wrong one is refused); the balance shows. */
	@Test
	public void openAndLinkAccount() throws Exception
	{
		m_jsonMax.put("FacebookIDs", new JSONArray());
		signIn();
		assertTrue(waitFor(() -> Preferences.exists(m_main, "facebook_account_is_linked")));
		EventBus.getInstance().post(new OnSelectTapEvent("konto", null));
		for (String strPassword : new String[] { "falsch", "geheim" })
		{
			AppHost.run(200);
			Dialog link = ShadowDialog.getLatestDialog();
			assertEquals(m_main.getString(R.string.link_tobit_card_to_facebook_account_text), ((TextView) link.findViewById(R.id.tvText)).getText());
			((EditText) link.findViewById(R.id.etEnterAccountDataLoginName)).setText("4711");
			((EditText) link.findViewById(R.id.etEnterAccountDataPassword)).setText(strPassword);
			link.findViewById(R.id.btnOk).performClick();
			if (strPassword.equals("falsch"))
			{
				answer("Kartennummer oder Passwort falsch.");
			}
		}
		Activity account = openAccount();
		assertEquals("100000000000001", m_jsonMax.getJSONArray("FacebookIDs").getString(0));
		assertEquals("Max Mustermann", ((com.actionbarsherlock.app.SherlockActivity) account).getSupportActionBar().getTitle());

		// without account data the screen closes at once
		ActiveCardResManager.getInstance().setAccountData(null);
		assertTrue(start(new Intent(m_main, AccountOverviewActivity.class)).isFinishing());
	}

	/** a voucher raises the balance and clears the field; a used one shows the server's text; offline: no connection. */
	@Test
	public void redeemVoucher() throws Exception
	{
		Activity account = openAccount();
		int iBalance = m_jsonMax.getInt("Balance");
		EditText etCode = (EditText) account.findViewById(R.id.etAccountCouponCodeInput);
		String[] straAnswers = { null, "Dieser Gutschein ist ungueltig.", m_main.getString(R.string.no_connection_dialog_text) };
		for (int i = 0; i < straAnswers.length; i++)
		{
			etCode.setText("WILLKOMMEN5");
			online(i < 2);
			account.findViewById(R.id.btnAccountSendCoupnCode).performClick();
			String strAnswer = straAnswers[i];
			assertTrue(waitFor(() -> strAnswer == null ? price(iBalance + 500).equals(balance(account)) : strAnswer.equals(message())));
			assertEquals(strAnswer == null ? "" : "WILLKOMMEN5", etCode.getText().toString());
			online(true);
			if (strAnswer != null)
			{
				answer(AlertDialog.BUTTON_NEGATIVE);
			}
		}
		assertEquals(iBalance + 500, m_jsonMax.getInt("Balance"));
	}

	/** direct debit when set up, else its setup page; PayPal; each web page with its values filled; a reload on return. */
	@Test
	public void topUp() throws Exception
	{
		// from 0,00 the balance gains a digit
		m_jsonMax.put("BlackCardAllowed", true).put("TextOrderBlackCard", "Jetzt die Black Card bestellen").put("Balance", 0);
		Activity account = openAccount();
		int iBalance = m_jsonMax.getInt("Balance");
		account.findViewById(R.id.btnAccountDebit25Euros).performClick();
		answer("Charge 25 \u20ac to your account by direct debit from Sparkasse Exampletown?");
		assertTrue(waitFor(() -> price(iBalance + 2500).equals(balance(account))));
		answer("25,00 \u20ac werden per Lastschrift aufgeladen.");

		String strLogin = "AccessToken=stand-in-access-token-100000000000001&FBUserID=100000000000001&OS=Android";
		assertTrue(webPage(account, R.id.btnAccountSendCashCode, AccountCashCodeChargeActivity.class).contains("personid=" + MAX + "&siteid=63798-09199"));
		assertTrue(webPage(account, R.id.btnAccountTransferMoney, AccountTransferMoneyWebActivity.class).contains(strLogin));
		assertTrue(webPage(account, R.id.btnAccountPayByApp, AccountTransferMoneyWebActivity.class).endsWith("PersonID=" + MAX + "&SiteID=63798-09199&PayByApp=1"));
		assertTrue(webPage(account, R.id.rlAccountInfoText, BlackCardWebViewActivity.class).endsWith("AccountData.aspx?SiteID=63798-09199&PersonID=" + MAX));

		// the transfer page booked 1 euro and returns: the screen reloads, now without direct debit
		m_jsonMax.put("Balance", m_jsonMax.getInt("Balance") + 100).put("HasSetupDebit", false);
		shadowOf(account).receiveResult(new Intent(account, AccountTransferMoneyWebActivity.class), Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> price(iBalance + 2600).equals(balance(account))));
		String strUrl = webPage(account, R.id.btnAccountDebit10Euros, AccountSetupDebitActivity.class);
		assertTrue(strUrl, strUrl.contains(strLogin) && strUrl.endsWith("PersonID=" + MAX + "&amount=1000"));
		strUrl = webPage(account, R.id.btnAccountPayPal50Euros, PayPalWebDialogActivity.class);
		assertTrue(strUrl, strUrl.contains("loadCardMobile.asp?Amount=50&PersonID=" + MAX + "&siteid=63798-09199"));
	}

	/** one card per day, newest first; "load more" adds the month before; a month that fails is skipped. */
	@Test
	public void bookingHistory() throws Exception
	{
		Activity account = openAccount();
		int iBalance = m_jsonMax.getInt("Balance");
		account.findViewById(R.id.btnAccountDebit10Euros).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(waitFor(() -> price(iBalance + 1000).equals(balance(account))));
		account.findViewById(R.id.rlAccountMovement).performClick();
		ListView lvDays = (ListView) start(next(AccountMovementActivity.class)).findViewById(R.id.lvAccountStack);
		assertTrue(allText(lvDays.getAdapter().getView(0, null, lvDays)).contains("Lastschrift|10.00"));

		// without the login the next month fails: the list stays, that month is skipped; then on to the oldest
		String strDays = listText(lvDays);
		String strToken = Preferences.getPreference(m_main, "facebook_access_token", "");
		Preferences.setPreference(m_main, "facebook_access_token", "");
		loadMore(lvDays);
		assertEquals(strDays, listText(lvDays));
		Preferences.setPreference(m_main, "facebook_access_token", strToken);
		while (lvDays.getFooterViewsCount() > 0)
		{
			loadMore(lvDays);
		}
		assertTrue(listText(lvDays).contains("Kartenausgabe"));
	}

	/** with an open order the bookings and the open orders show on two pages, which stay when the device turns. */
	@Test
	public void openOrderPagesStayWhenTheDeviceTurns() throws Exception
	{
		JSONObject jsonOrder = m_jsonMax.getJSONArray("Bookings").getJSONObject(3).put("Open", true);
		try
		{
			Activity account = openAccount();
			account.findViewById(R.id.rlAccountMovement).performClick();
			ActivityController<AccountMovementActivity> movement = Robolectric.buildActivity(AccountMovementActivity.class, next(AccountMovementActivity.class)).setup();
			AppHost.run(300);
			String strPages = allText(movement.get().findViewById(R.id.vpAccountListAndStack));
			assertTrue(strPages, strPages.contains("Cola") && strPages.contains("Aufladung"));
			movement.recreate();
			m_alSubscribers.add(movement.get());
			AppHost.run(300);
			assertEquals(strPages, allText(movement.get().findViewById(R.id.vpAccountListAndStack)));
		}
		finally
		{
			jsonOrder.put("Open", false);
		}
	}

	/** block the card, assign a new one by NFC; block it, assign one by number and password (a wrong one refused). */
	@Test
	public void assignAndBlockCard() throws Exception
	{
		shadowOf(NfcAdapter.getDefaultAdapter(m_main)).setEnabled(true);
		Activity account = openAccount();
		blockCard(account);
		account.findViewById(R.id.btnAccountAssignCard).performClick();
		assertEquals(account.getString(R.string.account_assign_card_dialog_holdcard), message());
		assertSame(account, shadowOf(NfcAdapter.getDefaultAdapter(m_main)).getEnabledActivity());
		byte[] baCard = { 0x04, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 0x07, 0x18 };
		((AccountOverviewActivity) account).onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, baCard));
		answer(account.getString(R.string.account_assing_card_confirm_dialog_text));
		answer("Die Karte ist jetzt deinem Konto zugeordnet.");
		assertEquals("04D4E5F60718", m_jsonMax.getString("RFID"));

		blockCard(account);
		for (String strPassword : new String[] { "5555", "6666" })
		{
			account.findViewById(R.id.btnAccountAssignCardEnterData).performClick();
			AppHost.run(200);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.etEnterAccountDataLoginName)).setText("04E5F6071829");
			((EditText) dialog.findViewById(R.id.etEnterAccountDataPassword)).setText(strPassword);
			dialog.findViewById(R.id.btnOk).performClick();
			answer(strPassword.equals("6666") ? "Die Karte ist jetzt deinem Konto zugeordnet." : "Diese Karte ist unbekannt oder schon vergeben.");
		}
		assertEquals("04E5F6071829", m_jsonMax.getString("RFID"));
		assertTrue(waitFor(() -> account.findViewById(R.id.AccountOptionBlockCardContainer).getVisibility() == View.VISIBLE));
	}

	private void blockCard(Activity _account)
	{
		assertTrue(waitFor(() -> _account.findViewById(R.id.AccountOptionBlockCardContainer).getVisibility() == View.VISIBLE));
		_account.findViewById(R.id.btnAccountBlockCard).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		answer("Deine Karte wurde gesperrt.");
		assertTrue(waitFor(() -> _account.findViewById(R.id.AccountOptionAssignCardContainer).getVisibility() == View.VISIBLE));
	}

	/** "konto" while signed out: the app asks to sign in with Facebook */
	private void signIn()
	{
		EventBus.getInstance().post(new OnSelectTapEvent("konto", null));
		assertTrue(waitFor(() -> m_main.getString(R.string.facebook_connect_dialog_text).equals(message())));
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the account from the menu, signed in with Facebook ("konto"), once the updates of the start and sign-in are done (their reloads race) */
	private Activity openAccount()
	{
		assertTrue(waitFor(() -> m_iUpdates > 0));
		if (!Session.getActiveSession().isOpened())
		{
			int iUpdates = m_iUpdates;
			signIn();
			assertTrue(waitFor(() -> m_iUpdates > iUpdates));
		}
		assertTrue(waitFor(() -> ActiveCardResManager.getInstance().getAccountData() != null));
		shadowOf(m_main).clickMenuItem(R.id.menu_slitte_account);
		Activity account = start(next(AccountOverviewActivity.class));
		// the balance turns to its value before the user acts (a new one while it turns mixes the digits)
		assertTrue(waitFor(() -> price(m_jsonMax.optInt("Balance")).equals(balance(account))));
		return account;
	}

	/** Clicks the view that opens a web page; returns the URL that the page loads, its ##values## filled */
	private String webPage(Activity _account, int _iViewId, Class<?> _class)
	{
		_account.findViewById(_iViewId).performClick();
		String strUrl = shadowOf(webView(start(next(_class)).getWindow().getDecorView())).getLastLoadedUrl();
		assertFalse(strUrl, strUrl.contains("##"));
		return strUrl;
	}

	/** The animated balance, its characters as far as they have turned */
	private static String balance(Activity _account)
	{
		return allText(_account.findViewById(R.id.customTextSwitcherContent)).replace("|", "");
	}

	private static String price(int _iCents)
	{
		return String.format("%1.2f", _iCents / 100.0) + "\u00a0\u20ac";
	}

	/** Taps "load more" and waits until the list is built again */
	private static void loadMore(ListView _lv)
	{
		ListAdapter adapter = _lv.getAdapter();
		_lv.performItemClick(adapter.getView(_lv.getCount() - 1, null, _lv), _lv.getCount() - 1, 0);
		assertTrue(waitFor(() -> _lv.getAdapter() != adapter));
	}

	/*
	 * Helpers, also for ProKioskTest
	 */

	Activity start(Intent _intent)
	{
		Activity activity = AppHost.start(_intent);
		m_alSubscribers.add(activity);
		return activity;
	}

	/** The next activity of that class that the app starts (others are passed by) */
	static Intent next(Class<?> _class)
	{
		Intent intent = null;
		for (int i = 0; i < 100 && (intent == null || !intent.getComponent().getClassName().equals(_class.getName())); i++)
		{
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			AppHost.run(intent == null ? 100 : 0);
		}
		assertEquals(_class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static boolean waitFor(BooleanSupplier _condition)
	{
		for (int i = 0; i < 150 && !_condition.getAsBoolean(); i++)
		{
			AppHost.run(100);
		}
		return _condition.getAsBoolean();
	}

	/** Takes the device off the network or back on */
	static void online(boolean _bOnline)
	{
		ConnectivityManager cm = (ConnectivityManager) SlitteApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		s_network = s_network != null ? s_network : cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(_bOnline ? s_network : null);
	}

	/** Taps a button of the dialog in front; the dialog closes on the next turn of the main loop */
	static void answer(int _iButton)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(_iButton).performClick();
		AppHost.run(100);
	}

	/** Waits for the alert with this message and taps its first button (yes, OK) */
	static void answer(String _strMessage)
	{
		assertTrue(_strMessage + " / " + message(), waitFor(() -> _strMessage.equals(message())));
		answer(AlertDialog.BUTTON_NEGATIVE);
	}

	/** The message of the alert in front, null if none is shown */
	static String message()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	/** Whether the activity shows this text (a crouton, a menu title, a tab) */
	static boolean shows(Activity _activity, String _strText)
	{
		return ("|" + allText(_activity.getWindow().getDecorView())).contains("|" + _strText + "|");
	}

	static String listText(ListView _lv)
	{
		String str = "";
		for (int i = 0; i < _lv.getCount() - _lv.getFooterViewsCount(); i++)
		{
			str += allText(_lv.getAdapter().getView(i, null, _lv));
		}
		return str;
	}

	/** The texts of the shown views, each followed by "|" */
	static String allText(View _view)
	{
		String str = _view.getVisibility() == View.VISIBLE && _view instanceof TextView ? ((TextView) _view).getText() + "|" : "";
		for (int i = 0; _view.getVisibility() == View.VISIBLE && _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			str += allText(((ViewGroup) _view).getChildAt(i));
		}
		return str;
	}

	/** The web view in the activity's views */
	static WebView webView(View _view)
	{
		WebView found = _view instanceof WebView ? (WebView) _view : null;
		for (int i = 0; found == null && _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			found = webView(((ViewGroup) _view).getChildAt(i));
		}
		return found;
	}
}
