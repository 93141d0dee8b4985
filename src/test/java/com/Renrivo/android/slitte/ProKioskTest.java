/*
 * Exercises the staff and kiosk screens of the app against a local venue server that each test
 * starts fresh in setUp. Cards are presented by delivering NFC tag intents carrying a card id, and
 * the tests then wait for the resulting dialogs, tabs or server records. Test data lives on the
 * server: the person records fetched in setUp are edited directly, and later assertions read their
 * balances back to check what payments and charges did. Launching, relaunching, starting
 * activities and tearing down go through an AccountTest instance, whose statically imported
 * helpers answer dialogs, wait for conditions and read visible text.
 */
package com.Renrivo.android.slitte;

import static com.Renrivo.android.slitte.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.Renrivo.android.*;
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import venueserver.VenueServer;

/**
 * The staff ("pro") app at the bar and the kiosk mode, against the venue's server: the staff card
 * of Tom Theke, the guest cards of Erika Beispiel (coupon card with an open booking) and Max
 * Mustermann (account card).
 */
@RunWith(AppTestRunner.class)
public class ProKioskTest
{
	/**
	 * Card id sent as the NFC EXTRA_ID when the staff card is scanned.
	 */
	private static final byte[]	TOM		= { 0x04, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6 };
	/**
	 * Card id that the server resolves to person 123-45679, as the scan in scanGuestCard shows.
	 */
	private static final byte[]	ERIKA	= { 0x04, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5 };
	/**
	 * Card id that the server resolves to person 123-45678, the account card whose balance is paid
	 * out and charged.
	 */
	private static final byte[]	MAX		= { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 };

	/**
	 * Supplies launch, start, relaunch and tearDown for every test, so app setup and cleanup are
	 * shared with AccountTest.
	 */
	private final AccountTest	m_host	= new AccountTest();
	/**
	 * Server record of person 123-45679; payAndChargeCard reads its Balance to see that the open
	 * booking was paid.
	 */
	private JSONObject			m_jsonErika;
	/**
	 * Server record of person 123-45678; tests set its Balance before acting and read it back
	 * afterwards.
	 */
	private JSONObject			m_jsonMax;

	@Before
	public void setUp() throws Exception
	{
		VenueServer.start();
		// Balance is in cents, so -1240 shows as "-12.40 €" in the active card list; put returns
		// the same object, which is then kept.
		m_jsonErika = VenueServer.site().person("123-45679").put("Balance", -1240);
		// Marks the first booking open, so the card appears among active cards with one open
		// booking to pay.
		m_jsonErika.getJSONArray("Bookings").getJSONObject(0).put("Open", true);
		m_jsonMax = VenueServer.site().person("123-45678").put("Balance", 2500);
		// Clears static app state that a previous test could have left, such as a scanned person
		// or a cached list of active cards.
		SlitteApp.setPersonData(null);
		ActiveCardResManager.getInstance().setListCards(null);
	}

	@After
	public void tearDown()
	{
		// Only the host is torn down here; the server is started anew in the next setUp.
		m_host.tearDown();
	}

	/** a Facebook user or a card that is no staff is told so and asked again; staff is logged out after an idle hour. */
	@Test
	public void staffLogin() throws Exception
	{
		// Logging out of staff mode first shows the login prompt, then the Facebook user is turned
		// away with its own message.
		Activity main = m_host.launch(2);
		String strLogin = main.getString(R.string.slitte_pro_login_text);
		shadowOf(main).clickMenuItem(R.id.menu_item_promodus_logout);
		answer(strLogin);
		answer(main.getString(R.string.slitte_pro_login_nostaff_fb));
		assertEquals(strLogin, message());

		// A guest card is rejected as not staff and the login prompt comes back.
		scan(main, ERIKA);
		answer(main.getString(R.string.slitte_pro_login_nostaff));
		assertEquals(strLogin, message());

		scan(main, TOM);
		// Login succeeds once the staff name is stored in the preferences; no dialog remains and
		// no guest person is set.
		assertTrue(waitFor(() -> "Tom Theke".equals(Preferences.getPreference(main, "PREF_PROMODUS_STAFF_FBNAME", ""))));
		assertNull(message());
		assertNull(SlitteApp.getPersonData());

		// an hour without a touch
		Field field = SlitteApp.class.getDeclaredField("m_userInactiveTime");
		// The field is private and static, hence setAccessible and a null target for setLong.
		field.setAccessible(true);
		// 61 * 60 * 1000 ms puts the last touch 61 minutes back, just past the one-hour limit, so
		// the app should log staff out and prompt again.
		field.setLong(null, System.currentTimeMillis() - 61 * 60 * 1000);
		assertTrue(waitFor(() -> strLogin.equals(message())));
		// Logout also empties the stored staff PersonID.
		assertEquals("", Preferences.getPreference(main, "PREF_PROMODUS_STAFF_PersonID", ""));
	}

	/** a card the system hands over (NFCIntentReceiver) or the app reads: its account, or that there is none; the card menu. */
	@Test
	public void scanGuestCard() throws Exception
	{
		Activity main = m_host.launch(1);
		// A four-byte id unknown to the server, sent through the system's tag intent rather than
		// scan.
		Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x01, 0x02, 0x03, 0x04 });
		// Targets whichever activity the package manager resolves for ACTION_TAG_DISCOVERED, so
		// the test follows the manifest's choice.
		tag.setClassName(main, main.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
		// The receiving activity finishes at once and hands the card on; the main screen then
		// reports that no account was found.
		assertTrue(m_host.start(tag).isFinishing());
		assertTrue(waitFor(() -> shows(main, main.getString(R.string.no_account_with_this_card_found))));
		assertNull(SlitteApp.getPersonData());

		scan(main, ERIKA);
		assertTrue(waitFor(() -> shows(main, "Karte 123-45679 erkannt.") && shows(main, "37.60 \u20ac")));
		// Removing the card clears the person and its balance from the screen.
		shadowOf(main).clickMenuItem(R.id.menu_item_slittepro_removecard);
		assertNull(SlitteApp.getPersonData());
		assertFalse(shows(main, "37.60 \u20ac"));

		// an account card's balance is paid out
		scan(main, MAX);
		// Balance 2500 cents shows as "25.00 €".
		assertTrue(waitFor(() -> shows(main, "25.00 \u20ac")));
		shadowOf(main).clickMenuItem(R.id.menu_item_slittepro_uncharge_card);
		// The prompt joins the amount and the euro sign with a no-break space (U+00A0).
		answer("25.00\u00a0\u20ac von der Karte abbuchen?");
		assertTrue(waitFor(() -> shows(main, "0.00 \u20ac")));
		// After payout the server record holds 0.
		assertEquals(0, m_jsonMax.getInt("Balance"));
	}

	/** the server's active cards, fetched again when the tab is selected; a failed fetch keeps the list. */
	@Test
	public void activeCards() throws Exception
	{
		Activity main = m_host.launch(1);
		ListView lvCards = selectTab(main, main.getString(R.string.active_cards_text)).findViewById(R.id.lvSlitteProActiveCardList);
		// Only the card of 123-45679 is active at first; each row's texts are joined with "|".
		assertTrue(waitFor(() -> "-12.40 \u20ac|123-45679|".equals(listText(lvCards))));
		// Online, Max's balance is set to -300 and a refetch must list him with "-3.00 €".
		// Offline, the balance is reset to 2500, but the fetch fails, so the previous list, still
		// showing "-3.00 €", must remain.
		for (boolean bOnline : new boolean[] { true, false })
		{
			m_jsonMax.put("Balance", bOnline ? -300 : 2500);
			online(bOnline);
			// Switching away and back makes the tab fetch again.
			selectTab(main, "Aktuell");
			selectTab(main, main.getString(R.string.active_cards_text));
			assertTrue(waitFor(() -> listText(lvCards).contains("-3.00 \u20ac|123-45678|")));
		}
		// Network is restored so the shared online state is not left off.
		online(true);
	}

	/** an active card's open bookings are paid by coupon; a scanned account card is charged; a failed booking stays. */
	@Test
	public void payAndChargeCard() throws Exception
	{
		Activity main = m_host.launch(1);
		ListView lvCards = selectTab(main, main.getString(R.string.active_cards_text)).findViewById(R.id.lvSlitteProActiveCardList);
		assertTrue(waitFor(() -> lvCards.getCount() == 1));
		// Clicks row 0 with a freshly built row view, which should start the bookings screen for
		// that card.
		lvCards.performItemClick(lvCards.getAdapter().getView(0, null, lvCards), 0, 0);
		Activity bookings = m_host.start(next(OpenCardBookingsActivity.class));
		// The open booking of -1240 cents shows as one row, and the total field shows 12.40.
		assertEquals("-12.40 \u20ac|Bestellung|", listText((ListView) bookings.findViewById(R.id.lvSlitteProBookingList)));
		assertEquals("12.40", ((TextView) bookings.findViewById(R.id.etSlitteProPriceTotal)).getText().toString());
		assertTrue(shows(bookings, "37.60 \u20ac"));
		// without network the user is told so and the screen stays; then it is paid
		for (boolean bOnline : new boolean[] { false, true })
		{
			online(bOnline);
			bookings.findViewById(R.id.btnSlitteProPayButton).performClick();
			answer("12.40 bezahlen?");
			assertTrue(waitFor(() -> bOnline ? bookings.isFinishing() : main.getString(R.string.no_connection_dialog_text).equals(message())));
			if (!bOnline)
			{
				answer(AlertDialog.BUTTON_NEGATIVE);
				assertFalse(bookings.isFinishing());
			}
		}
		// A paid card is cleared from the app, and the server balance goes from -1240 to 0.
		assertNull(SlitteApp.getPersonData());
		assertEquals(0, m_jsonErika.getInt("Balance"));

		// Charging the account card, offline first, then online.
		for (boolean bOnline : new boolean[] { false, true })
		{
			scan(main, MAX);
			assertTrue(waitFor(() -> SlitteApp.getPersonData() != null));
			shadowOf(main).clickMenuItem(R.id.menu_item_slittepro_bookings);
			Activity charge = m_host.start(next(OpenCardBookingsActivity.class));
			Button btnCharge = charge.findViewById(R.id.btnSlitteProPayButton);
			// For an account card the button is labelled with the charging text instead of paying.
			assertTrue(waitFor(() -> main.getString(R.string.charging).equals(btnCharge.getText().toString())));
			if (bOnline)
			{
				// without an amount nothing is booked and the screen stays
				((EditText) charge.findViewById(R.id.etSlitteProPriceTotal)).setText("");
				btnCharge.performClick();
				// With an empty amount the prompt has nothing before the no-break space;
				// confirming books nothing.
				answer("\u00a0\u20ac auf die Karte laden?");
				AppHost.run(500);
				assertFalse(charge.isFinishing());
				assertNotNull(SlitteApp.getPersonData());
			}
			((EditText) charge.findViewById(R.id.etSlitteProPriceTotal)).setText("5,50");
			online(bOnline);
			btnCharge.performClick();
			answer("5,50\u00a0\u20ac auf die Karte laden?");
			assertTrue(waitFor(() -> bOnline ? charge.isFinishing() : main.getString(R.string.no_connection_dialog_text).equals(message())));
			online(true);
			assertEquals(bOnline ? 3050 : 2500, m_jsonMax.getInt("Balance"));
			// A successful charge clears the scanned person; a failed one keeps it.
			assertEquals(bOnline, SlitteApp.getPersonData() == null);
			if (!bOnline)
			{
				answer(AlertDialog.BUTTON_NEGATIVE);
				assertFalse(charge.isFinishing());
			}
		}
	}

	/** the kiosk tab: card account for kiosk payment (checked, then stored or cleared), table, area, payments, the device
	 * name sent; kiosk mode on with password and repeat (both checked), off by the settings menu or by the long-press code. */
	@Test
	public void kioskMode() throws Exception
	{
		// a payment kept active from before shows so, and a tap turns it off
		Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", true);
		Activity main = m_host.launch(1);
		View vKiosk = selectTab(main, "Kiosk-Modus");
		assertEquals(View.GONE, vKiosk.findViewById(R.id.rlKioskModeHideSystemUI).getVisibility());
		// First the right password stores person, user name and net payment; then a wrong one must
		// clear all three.
		for (String strPassword : new String[] { "1234", "falsch" })
		{
			((EditText) vKiosk.findViewById(R.id.etKioskModeAccountLoginName)).setText("4712");
			((EditText) vKiosk.findViewById(R.id.etKioskModeAccountPassword)).setText(strPassword);
			// If net payment is still on from the previous round, one tap turns it off, so the
			// next tap activates it again and runs the check.
			if (Preferences.getPreference(main, "net_payment_activated_for_kiosk_mode", false))
			{
				vKiosk.findViewById(R.id.rlKioskModeAccountActivateNET).performClick();
			}
			vKiosk.findViewById(R.id.rlKioskModeAccountActivateNET).performClick();
			assertTrue(waitFor(() -> vKiosk.findViewById(R.id.pbKioskModeCheckAccountData).getVisibility() != View.VISIBLE));
			assertEquals(strPassword.equals("1234") ? "123-45679" : "", Preferences.getPreference(main, "person_id", ""));
			assertEquals(strPassword.equals("1234") ? "4712" : "", Preferences.getPreference(main, "user_name", ""));
			assertEquals(strPassword.equals("1234"), Preferences.getPreference(main, "net_payment_activated", false));
		}
		// Dismisses the dialog left by the failed check with the wrong password.
		answer(main.getString(R.string.wrong_data));

		((EditText) vKiosk.findViewById(R.id.etKioskModeDefaultTablet)).setText("12");
		((EditText) vKiosk.findViewById(R.id.etKioskModeDeviceNameInput)).setText("Theke links");
		vKiosk.findViewById(R.id.rlKioskModeCashPayment).performClick();
		// Cash and charge were off and become on; discharge was stored as on before launch, so
		// this tap turns it off.
		vKiosk.findViewById(R.id.rlKioskModeChargeCard).performClick();
		vKiosk.findViewById(R.id.rlKioskModeDischargeCard).performClick();
		((Spinner) vKiosk.findViewById(R.id.spDefaultAreaSpinner)).setSelection(2);
		AppHost.run(300);
		assertEquals("12", Preferences.getPreference(main, "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", ""));
		assertEquals(2L, Preferences.getPreference(main, "PREFERENCES_KIOSK_MODE_AREA", 0L));
		assertTrue(Preferences.getPreference(main, "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", false));
		assertTrue(Preferences.getPreference(main, "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", false));
		assertFalse(Preferences.getPreference(main, "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", false));

		// leaving the screen sends the device name
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pausing the activity sends the device name; the server record for this device identifier
		// is then polled.
		instrumentation.callActivityOnPause(main);
		String strUdid = DeviceIdentifier.getDeviceIdentifier(main);
		assertTrue(waitFor(() -> VenueServer.site().device(strUdid) != null
				&& "Theke links".equals(VenueServer.site().device(strUdid).optJSONObject("DeviceData").optString("DeviceName"))));
		instrumentation.callActivityOnResume(main);

		// Each input pair goes with the answer at the same index: both empty asks for both
		// passwords, a mismatch is a wrong password, and a match activates kiosk mode.
		String[][] straInputs = { { "", "" }, { "1234", "4321" }, { "1234", "1234" } };
		int[] iaAnswers = { R.string.hint_type_in_all_the_two_passwords, R.string.wrong_password, R.string.hint_password_try_not_to_forget };
		for (int i = 0; i < straInputs.length; i++)
		{
			((EditText) vKiosk.findViewById(R.id.etKioskModePasswordInput)).setText(straInputs[i][0]);
			((EditText) vKiosk.findViewById(R.id.etKioskModePasswordInputRepeat)).setText(straInputs[i][1]);
			vKiosk.findViewById(R.id.rlKioskModeActivation).performClick();
			answer(main.getString(iaAnswers[i]));
		}
		assertTrue(SlitteApp.isKioskMode());
		// Activating kiosk mode restarts the app through the splash screen.
		next(SlitteSplashScreenActivity.class);

		// the app starts anew, without the kiosk tab; the settings menu asks for the password
		Activity kiosk = m_host.relaunch();
		assertFalse(shows(kiosk, "KIOSK-MODUS"));
		// The wrong password shows a toast and keeps kiosk mode; the right one, 1234, leaves it.
		for (String strPassword : new String[] { "4321", "1234" })
		{
			shadowOf(kiosk).clickMenuItem(R.id.menu_item_settings);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.etEnterAccountDataLoginName)).setText(strPassword);
			dialog.findViewById(R.id.btnOk).performClick();
		}
		assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(SlitteApp.isKioskMode());
		next(SlitteSplashScreenActivity.class);

		SlitteApp.setIsKioskMode(true);
		kiosk = m_host.relaunch();
		shadowOf(kiosk).clickMenuItem(R.id.menu_item_settings);
		// A long press on the dialog text opens the code dialog, whose title lists numbers.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvText).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Drops brackets and spaces and splits on commas; for a title "[1, 2, 3, 4, 5, 6]" this
		// gives six parts.
		String[] straCode = ((TextView) dialog.findViewById(R.id.tvKMDialogTitleText)).getText().toString().replaceAll("[\\[\\] ]", "").split(",");
		((EditText) dialog.findViewById(R.id.etKMDialogPassword)).setText(straCode[5] + straCode[4] + straCode[3] + "42" + straCode[0] + straCode[1] + straCode[2]);
		dialog.findViewById(R.id.btnKMDialogOk).performClick();
		assertTrue(waitFor(() -> !SlitteApp.isKioskMode()));
		next(SlitteSplashScreenActivity.class);
	}

	/**
	 * Passes the tag intent straight to the running main activity, as a card read while the app is
	 * in front.
	 */
	private static void scan(Activity _main, byte[] _baCardId)
	{
		((SlitteMainActivity) _main).onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, _baCardId));
	}

	/** Taps the tab of that title in the tab strip; returns the tab's page */
	private static View selectTab(Activity _main, String _strTitle)
	{
		// On failure the message is all the text of the strip; titles are matched in upper case as
		// shown.
		assertTrue(allText(_main.findViewById(R.id.main_pager_title_strip)), waitFor(() -> shows(_main, _strTitle.toUpperCase())));
		// The strip's first child holds one TextView per tab, matched case-insensitively.
		ViewGroup vgTabs = (ViewGroup) ((ViewGroup) _main.findViewById(R.id.main_pager_title_strip)).getChildAt(0);
		for (int i = 0; i < vgTabs.getChildCount(); i++)
		{
			if (((TextView) vgTabs.getChildAt(i)).getText().toString().equalsIgnoreCase(_strTitle))
			{
				vgTabs.getChildAt(i).performClick();
			}
		}
		// Lets the page change settle before the current page is read.
		AppHost.run(300);
		ViewPager pager = (ViewPager) _main.findViewById(R.id.main_view_pager);
		// The page is the view of the adapter's fragment at the pager's current item.
		return ((SectionPagerAdapter) pager.getAdapter()).getFragments().get(pager.getCurrentItem()).getView();
	}
}
