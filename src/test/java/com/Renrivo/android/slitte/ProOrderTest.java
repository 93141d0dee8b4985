/*
 * Tests the staff mode's payment screens through the UI under Robolectric, against the VenueServer
 * started in the process. Each test turns staff mode on before the launch through launchPro. Each
 * then drives the app's screens with OrderTest's helpers: opening lists, clicking rows and dialog
 * buttons, and waiting until a condition holds. The tag read of a card is simulated by scan, which
 * hands a tag intent only to the activity's own controller. The tests check what shows on screen
 * and what the server then records, so each step depends on the one before it.
 */
package com.Renrivo.android.slitte;

import static com.Renrivo.android.slitte.OrderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.helpers.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import venueserver.VenueServer;

/**
 * The staff (pro) app: settling unpaid orders and the scanned card in the article screen, against
 * the server stand-in.
 */
@RunWith(AppTestRunner.class)
public class ProOrderTest
{
	/**
	 * Runs after each test, in the same order as SettingsTest's teardown:
	 * AppHost.letFirstStartUpdateRun first, then OrderTest's leave for the activities the test
	 * started.
	 */
	@After
	public void tearDown()
	{
		AppHost.letFirstStartUpdateRun();
		leave();
	}

	/** Starts the app as the staff's app (the switch of the debug screen) on the tab */
	static void launchPro(String _strTab) throws Exception
	{
		// Written before the launch so that the app already sees it while it starts.
		Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_DEBUG_PRO_MODUS", true);
		launch(_strTab);
	}

	/** Holds the card to the device while the activity is in front: the system hands the tag to it */
	static void scan(Activity _activity, String _strRfid)
	{
		// Each pair of hex digits becomes one byte, so "0A0B" gives the bytes 10 and 11; an odd
		// trailing digit is dropped because the length is halved with integer division.
		byte[] baId = new byte[_strRfid.length() / 2];
		for (int i = 0; i < baId.length; i++)
		{
			baId[i] = (byte) Integer.parseInt(_strRfid.substring(2 * i, 2 * i + 2), 16);
		}
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, baId);
		// The intent goes only to the controller whose activity is the one given. An activity that
		// s_alStarted doesn't hold gets no intent, and only the wait below runs.
		for (ActivityController<? extends Activity> controller : s_alStarted)
		{
			if (controller.get() == _activity)
			{
				controller.newIntent(intent);
			}
		}
		// Gives the app a second to handle the tag before the caller checks the result.
		run(1000);
	}

	@Test
	public void unpaidOrderIsSettledInCashAndByCard() throws Exception
	{
		VenueServer.start();
		JSONObject jsonPils = new JSONObject().put("ArticleID", 3).put("OrderArticleOptions", new JSONArray().put(new JSONObject().put("ArticleOptionID", 1001)));
		JSONObject jsonBigPils = new JSONObject().put("ArticleID", 3).put("OrderArticleOptions", new JSONArray().put(new JSONObject().put("ArticleOptionID", 1002)));
		// One guest order at table 5: article 3 twice, with options 1001 and 1002, plus article 7.
		// That is why the list shows 3 articles for 3.20 + 4.00 + 3.50 = 10.70 €.
		VenueServer.site().call("SendOrder", new JSONObject().put("TableNumber", 5).put("UDID", "guest")
				.put("OrderArticles", new JSONArray().put(jsonPils).put(jsonBigPils).put(new JSONObject().put("ArticleID", 7))));
		launchPro("OFFENE BUCHUNGEN");
		ListView lvOrders = list(s_main, R.id.lvSlitteProUnpaidOrderList);
		// The order list fills after a load, so the test waits for a first row before reading it.
		waitFor(() -> lvOrders.getChildCount() > 0);
		// No-break spaces are turned into plain spaces and the order time is masked, so the text
		// doesn't depend on the clock.
		assertEquals("[10.70 €][Tisch 5 (um hh:mm Uhr)][3 Artikel][Pils, Pils, Pommes]", texts(lvOrders).replace('\u00a0', ' ').replaceAll("\\d\\d:\\d\\d", "hh:mm"));
		click(row(lvOrders, "Pils, Pils, Pommes"));
		Activity order = next();
		ListView lvArticles = list(order, R.id.lvSlitteProUnpaidArticlesList);
		TextView tvTotal = (TextView) order.findViewById(R.id.tvSlitteProUnpaidArticlesPriceTotal);
		// each line at its price with its options (0,5 l: +0.80 €); nothing ticked, nothing to pay
		assertEquals("[3.20 €][Pils][0,3 l][4.00 €][Pils][0,5 l][3.50 €][Pommes]", texts(lvArticles));
		assertEquals("0.00 €", tvTotal.getText().toString());
		// With nothing ticked the total is 0.00 € and paying is disabled.
		assertFalse(order.findViewById(R.id.btnSlitteProUnpaidArticlesPayButton).isEnabled());

		// without a card: in cash
		click(row(lvArticles, "Pommes"));
		// Ticking the Pommes row alone makes the total its 3.50 €.
		assertEquals("3.50 €", tvTotal.getText().toString());
		click(order.findViewById(R.id.btnSlitteProUnpaidArticlesPayButton));
		// No card has been scanned yet, so paying first asks about cash.
		assertEquals(order.getString(R.string.slitte_pro_no_card), dialogText());
		clickDialogButton("Barzahlung");
		assertEquals("3.50 € bezahlen?", dialogText());
		clickDialogButton("Ja");
		// The paid Pommes line drops out of the list once the server has taken the payment,
		// leaving the two Pils lines unticked again.
		waitFor(() -> texts(list(order, R.id.lvSlitteProUnpaidArticlesList)).equals("[3.20 €][Pils][0,3 l][4.00 €][Pils][0,5 l]"));
		assertEquals("0.00 €", tvTotal.getText().toString());
		assertFalse(order.findViewById(R.id.btnSlitteProUnpaidArticlesPayButton).isEnabled());

		// an unknown card is not taken; a known one pays the rest
		click(order.findViewById(R.id.ivSlitteProUnpaidArticleSelectAll));
		// Select-all ticks the two lines that are left: 3.20 + 4.00 = 7.20 €.
		assertEquals("7.20 €", tvTotal.getText().toString());
		scan(order, "0102030405");
		// An unknown card sets no person.
		assertNull(SlitteApp.getPersonData());
		waitFor(() -> find(order.getWindow().getDecorView(), order.getString(R.string.no_account_with_this_card_found)) != null);
		// declining the booking takes the card back
		scan(order, "04B2C3D4E5");
		// The second card is known, so paying asks to book the amount on it.
		click(order.findViewById(R.id.btnSlitteProUnpaidArticlesPayButton));
		waitFor(() -> dialogText() != null);
		clickDialogButton("Nein");
		// Answering Nein also drops the card, so it has to be scanned again before the next try.
		assertNull(SlitteApp.getPersonData());
		scan(order, "04B2C3D4E5");
		click(order.findViewById(R.id.btnSlitteProUnpaidArticlesPayButton));
		waitFor(() -> dialogText() != null);
		// The question names the card's number and the ticked total.
		assertEquals("7.20 € auf die Karte 123-45679 buchen?", dialogText());
		clickDialogButton("Ja");
		// The screen closes once the booking is done.
		waitFor(() -> order.isFinishing());
		assertEquals(-1960, balance("123-45679"));
		// With every line paid, the main list of unpaid orders empties and its empty-state text
		// shows.
		waitFor(() -> list(s_main, R.id.lvSlitteProUnpaidOrderList).getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, s_main.findViewById(R.id.tvSlitteProUnpaidOrderNoOrderText).getVisibility());
	}

	@Test
	public void cashSaleWithoutACardGoesOnTheVenuesCashAccount() throws Exception
	{
		launchPro("BESTELLEN");
		// Opens the Getränke group in the order tab, then its Softdrinks article list.
		Activity softdrinks = open(open(s_main, R.id.lvOrderArticleGroups, "Getränke"), R.id.lvOrderArticles, "Softdrinks");
		add(softdrinks, "Cola", 1);
		// Adding without a card asks first; choosing cash sets the venue's default card as the
		// person.
		clickDialogButton("Barzahlung");
		waitFor(() -> SlitteApp.getPersonData() != null);
		assertEquals(Globals.DEFAULT_PERSONDATA_RFID, SlitteApp.getPersonData().getRfid());
		// With that card set, the second Cola is added without the question.
		add(softdrinks, "Cola", 1);
		pressMenu(softdrinks, R.id.menu_item_order_basket);
		Activity sale = next();
		type(sale, R.id.etOrderInput, "12");
		click(sale.findViewById(R.id.btnOrder));
		waitFor(() -> sale.isFinishing());
		// stored as paid
		JSONArray jsonOrders = VenueServer.site().callWbs("GetUnpaidOrders", new JSONObject().put("OnlyOpen", false)).getJSONArray("Orders");
		JSONObject jsonCola = jsonOrders.getJSONObject(jsonOrders.length() - 1).getJSONArray("Articles").getJSONObject(0);
		// The last stored order's first article counts as fully paid: PaidAmount equals Amount.
		assertEquals("Cola 1/1", jsonCola.getString("ArticleName") + " " + jsonCola.getInt("PaidAmount") + "/" + jsonCola.getInt("Amount"));
	}

	@Test
	public void cardScannedInTheArticleScreenShowsItsBalanceAndIsUnloadedAndRemoved() throws Exception
	{
		launchPro("BESTELLEN");
		Activity softdrinks = open(open(s_main, R.id.lvOrderArticleGroups, "Getränke"), R.id.lvOrderArticles, "Softdrinks");
		// no article without a card; cash only where the kiosk allows it
		for (boolean bCash : new boolean[] { true, false })
		{
			// The kiosk's cash setting decides only whether the dialog's cash button (the positive
			// one) shows. Without a card, adding asks in both cases, and Abbrechen closes the
			// dialog.
			Preferences.setPreference(s_main, "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", bCash);
			add(softdrinks, "Cola", 1);
			assertEquals(softdrinks.getString(R.string.slitte_pro_no_card), dialogText());
			assertEquals(bCash, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
			clickDialogButton("Abbrechen");
		}
		// The balance menu item stays hidden until a card is scanned.
		assertFalse(menu(softdrinks).findItem(R.id.menu_slitte_pro_money_text).isVisible());

		scan(softdrinks, "04A1B2C3D4");
		waitFor(() -> find(softdrinks.getWindow().getDecorView(), "Karte 123-45678 erkannt.") != null);
		// The card's balance shows as the title of the menu item.
		assertEquals("25.00 €", menu(softdrinks).findItem(R.id.menu_slitte_pro_money_text).getTitle().toString());
		assertTrue(menu(softdrinks).findItem(R.id.menu_item_slittepro_removecard).isVisible());
		pressMenu(softdrinks, R.id.menu_item_slittepro_uncharge_card);
		// The amount here keeps its no-break space before the euro sign, because this text isn't
		// normalised.
		assertEquals("25.00\u00a0€ von der Karte abbuchen?", dialogText());
		clickDialogButton("Abbuchen");
		// contentEquals is used because a menu title is a CharSequence.
		waitFor(() -> "0.00 €".contentEquals(menu(softdrinks).findItem(R.id.menu_slitte_pro_money_text).getTitle()));
		assertEquals(0, balance("123-45678"));
		// At a zero balance the unload item is hidden.
		assertFalse(menu(softdrinks).findItem(R.id.menu_item_slittepro_uncharge_card).isVisible());

		// Pressing the balance item asks for OpenCardBookingsActivity.
		pressMenu(softdrinks, R.id.menu_slitte_pro_money_text);
		assertEquals(OpenCardBookingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Removing the card clears the person and hides the balance item again.
		pressMenu(softdrinks, R.id.menu_item_slittepro_removecard);
		assertNull(SlitteApp.getPersonData());
		assertFalse(menu(softdrinks).findItem(R.id.menu_slitte_pro_money_text).isVisible());
	}
}
