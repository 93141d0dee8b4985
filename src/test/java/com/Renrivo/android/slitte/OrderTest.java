/*
 * Drives ordering end to end: the menu of areas and groups, the basket, and orders at a table, to
 * an order location, by the delivery service and by TKWY, all checked against the server's unpaid
 * orders and balances. launch resets the app's singletons, starts the server with order type 1,
 * launches the main screen and opens a tab. The helpers then act as a user: open and next start
 * the activities that the app requests, click and pressMenu tap, and dialogText and
 * clickDialogButton handle dialogs. run stands in for the system by destroying finished
 * activities, and leave tears everything down after each test. orderType switches the venue's type
 * and makes the app reload it before a test orders.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.*;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.squareup.otto.Bus;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import venueserver.VenueServer;

/**
 * Ordering from the Articles tab against the server stand-in: the menu, the basket, and orders at
 * the table, to an order location, by the delivery service and by TKWY.
 */
@RunWith(AppTestRunner.class)
public class OrderTest
{
	/**
	 * Main screen of the current test, static so that the static helpers reach it.
	 */
	static Activity												s_main;
	/** The activities started after the main screen, as the system keeps them */
	static final List<ActivityController<? extends Activity>>	s_alStarted	= new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void launch() throws Exception
	{
		// Every test starts on the BESTELLEN tab with its menu loaded.
		launch("BESTELLEN");
	}

	@After
	public void tearDown()
	{
		AppHost.letFirstStartUpdateRun();
		// Called after letFirstStartUpdateRun, so that no screen of this test stays registered for
		// the next test's events.
		leave();
	}

	/** Starts the app (its singletons and the croutons' queue reset for the new app of the test) and selects the tab */
	static void launch(String _strTab) throws Exception
	{
		// All of this state outlives a test's application, so it is reset before the server and
		// the app start again.
		AppHost.clearDatabase();
		OrderArticleResManager.getInstance().resetResources();
		SlitteApp.setPersonData(null);
		Crouton.cancelAllCroutons();
		s_alStarted.clear();
		VenueServer.start();
		// The order type is set before the launch, because the app reads the venue's settings as
		// it starts.
		VenueServer.site().settings().put("OrderTypeID", 1);
		s_main = AppHost.launch(SlitteMainActivity.class, 60000);
		// One second of app time gives the start's notice the chance to appear before dialogText
		// checks for it.
		AppHost.run(1000);
		if (dialogText() != null)
		{
			// the start's notice, which the user closes first
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		waitFor(() -> find(s_main.findViewById(R.id.main_pager_title_strip), _strTab) != null);
		click(find(s_main.findViewById(R.id.main_pager_title_strip), _strTab));
		// Only for the BESTELLEN tab does it wait until the article list has more than two
		// children, meaning the menu has loaded; any other tab passes at once.
		waitFor(() -> !"BESTELLEN".equals(_strTab) || list(s_main, R.id.lvOrderArticleGroups).getChildCount() > 2);
	}

	/** The screens of the test leave, so that none of them takes the events of the next test */
	static void leave()
	{
		// The main screen was not built through a controller, so its lifecycle is driven through
		// its own Instrumentation, read by reflection from the field mInstrumentation.
		Instrumentation instrumentation = ReflectionHelpers.getField(s_main, "mInstrumentation");
		instrumentation.callActivityOnPause(s_main);
		instrumentation.callActivityOnStop(s_main);
		instrumentation.callActivityOnDestroy(s_main);
		for (ActivityController<? extends Activity> controller : s_alStarted)
		{
			// Screens that are already destroyed are skipped, since run may have destroyed them.
			if (!controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
			// one that never leaves a bus (UnpaidOrderActivity) would show the next test's notices
			for (Bus bus : new Bus[] { EventBus.getInstance(), EventBus.getNotificationInstance() })
			{
				try
				{
					// Each screen is removed from both buses. Otto's unregister throws
					// IllegalArgumentException for an object that is not registered, which is
					// ignored here.
					bus.unregister(controller.get());
				}
				catch (IllegalArgumentException e)
				{
					// it left the bus itself
				}
			}
		}
	}

	/*
	 * What a user sees and does
	 */

	static void waitFor(Callable<Boolean> _condition) throws Exception
	{
		// Unlike runUntil in the InterCom tests, this uses a 20-second wall-clock limit. The
		// condition may throw, and each wait runs 100 ms through run, so finished screens are
		// destroyed while waiting.
		long lEnd = System.currentTimeMillis() + 20000;
		while (!_condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			run(100);
		}
	}

	/** Runs the app for the time; the activities that finished meanwhile are destroyed, as the system does */
	static void run(long _lMs)
	{
		AppHost.run(_lMs);
		// Iterates over a copy of the list and destroys each screen that has finished but was not
		// destroyed yet.
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(s_alStarted))
		{
			if (controller.get().isFinishing() && !controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
	}

	/** Starts the activity that the app asked for last, as the system does */
	static Activity next() throws Exception
	{
		// Takes the newest intent that the app started and builds its activity by the component's
		// class name. setup then creates, starts and resumes it, as the system would.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		// Recorded so that run and leave can destroy it later.
		s_alStarted.add(controller);
		run(500);
		return controller.get();
	}

	/** Hands the result of the finished activity to the one that started it, as the system does */
	static void returnTo(Activity _parent, Activity _child)
	{
		// The child's own intent, its result code and its result intent go to the parent's
		// onActivityResult. The parent may finish in turn, which the 300 ms run then lets happen.
		shadowOf(_parent).receiveResult(_child.getIntent(), shadowOf(_child).getResultCode(), shadowOf(_child).getResultIntent());
		run(300);
	}

	/** The first view of the type under the view (itself included) that passes the test */
	static <T extends View> T first(View _view, Class<T> _type, Predicate<T> _test)
	{
		// Pre-order depth-first search; the loop stops as soon as a child's subtree returns a
		// match.
		if (_type.isInstance(_view) && _test.test(_type.cast(_view)))
		{
			return _type.cast(_view);
		}
		T found = null;
		for (int i = 0; found == null && _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			found = first(((ViewGroup) _view).getChildAt(i), _type, _test);
		}
		return found;
	}

	/** The visible view that shows the text */
	static TextView find(View _view, String _strText)
	{
		// contentEquals compares the text's characters whatever its CharSequence type. Only the
		// view's own visibility is checked, not its parents'.
		return first(_view, TextView.class, tv -> _strText.contentEquals(tv.getText()) && tv.getVisibility() == View.VISIBLE);
	}

	/** The texts that a view shows, in order, each in [] */
	public static String texts(View _view)
	{
		// For a row whose visible TextViews show "Cola" and "2.80 €" the result is "[Cola][2.80
		// €]". Empty texts are skipped, and a hidden group drops its whole subtree.
		StringBuilder sb = new StringBuilder();
		if (_view.getVisibility() == View.VISIBLE)
		{
			if (_view instanceof TextView && ((TextView) _view).getText().length() > 0)
			{
				sb.append('[').append(((TextView) _view).getText()).append(']');
			}
			for (int i = 0; _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
			{
				sb.append(texts(((ViewGroup) _view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	static String text(Activity _activity, int _iId)
	{
		return ((TextView) _activity.findViewById(_iId)).getText().toString();
	}

	static void type(Activity _activity, int _iId, String _strText)
	{
		((EditText) _activity.findViewById(_iId)).setText(_strText);
	}

	static ListView list(Activity _activity, int _iId)
	{
		return (ListView) _activity.findViewById(_iId);
	}

	/** The row of the list that shows the text */
	static View row(ListView _lv, String _strText) throws Exception
	{
		// Waits until the text shows in the list, then climbs from the text's view up to the
		// list's direct child, which is the row.
		waitFor(() -> find(_lv, _strText) != null);
		View view = find(_lv, _strText);
		while (view.getParent() != _lv)
		{
			view = (View) view.getParent();
		}
		return view;
	}

	static void click(View _view)
	{
		// Asserts that the view is enabled first, so a tap on a disabled control fails the test
		// instead of doing nothing.
		assertTrue(_view.isEnabled());
		_view.performClick();
		run(300);
	}

	/** Opens a card of the menu (area or group) */
	static Activity open(Activity _activity, int _iList, String _strName) throws Exception
	{
		// The parent of the name's TextView is the card that takes the click; next then picks up
		// the screen that the click started.
		click((View) find(row(list(_activity, _iList), _strName), _strName).getParent());
		return next();
	}

	/** Adds the article in the article screen _iCount times, opening its row first */
	static View add(Activity _articles, String _strName, int _iCount) throws Exception
	{
		View vRow = row(list(_articles, R.id.lvOrderArticles), _strName);
		// The row is expanded only when its child part is hidden, because a click on an expanded
		// row collapses it again.
		if (vRow.findViewById(R.id.rlArticleChild).getVisibility() != View.VISIBLE)
		{
			click(vRow);
		}
		for (int i = 0; i < _iCount; i++)
		{
			click(vRow.findViewById(R.id.btnPlus));
		}
		return vRow;
	}

	/** Fills the basket with a Cola and opens the order screen */
	static Activity basket() throws Exception
	{
		// Path: area Getränke, group Softdrinks, one Cola, then the basket's menu item, which
		// opens the order screen.
		Activity softdrinks = open(open(s_main, R.id.lvOrderArticleGroups, "Getränke"), R.id.lvOrderArticles, "Softdrinks");
		add(softdrinks, "Cola", 1);
		pressMenu(softdrinks, R.id.menu_item_order_basket);
		return next();
	}

	/** The action bar menu of the activity */
	static Menu menu(Activity _activity)
	{
		// The menu of the first ActionMenuView found in the window.
		return first(_activity.getWindow().getDecorView(), ActionMenuView.class, v -> true).getMenu();
	}

	static void pressMenu(Activity _activity, int _iId)
	{
		// The item must be visible and enabled before it is triggered, so a hidden item fails the
		// test.
		assertTrue(menu(_activity).findItem(_iId).isVisible() && menu(_activity).findItem(_iId).isEnabled());
		menu(_activity).performIdentifierAction(_iId, 0);
		run(300);
	}

	/** The message of the dialog in front, null if none shows */
	static String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog that still shows counts; its message comes from the shadow as a
		// String.
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	static void clickDialogButton(String _strText)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the negative and the positive buttons are searched; no other button is matched.
		for (int i : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE })
		{
			Button button = dialog.getButton(i);
			if (_strText.contentEquals(button.getText()))
			{
				click(button);
				return;
			}
		}
		fail("no button " + _strText);
	}

	/** Chooses a time of the times shown (the send button shows then); returns it */
	static long chooseTime(Activity _sale, int _iGroup, int _iIndex) throws Exception
	{
		// Waits until the time group has more than two children, and checks that the send item
		// stays hidden until a time is chosen. The returned time is read from the TKWYTime in the
		// button's tag.
		waitFor(() -> _sale.findViewById(_iGroup) != null && ((ViewGroup) _sale.findViewById(_iGroup)).getChildCount() > 2);
		assertFalse(menu(_sale).findItem(R.id.menu_btn_ok_order_send).isVisible());
		View rbTime = ((ViewGroup) _sale.findViewById(_iGroup)).getChildAt(_iIndex);
		click(rbTime);
		return ((TKWYTime) rbTime.getTag()).getTime();
	}

	/*
	 * What the venue does and keeps
	 */

	/** The venue switches its order type; the app takes it with its next reload, started as the app starts it */
	static void orderType(int _iType) throws Exception
	{
		VenueServer.site().settings().put("OrderTypeID", _iType);
		// Asks the app's data service to reload everything, as it does when it starts, then waits
		// until the app's settings show the new type.
		s_main.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));
		waitFor(() -> SlitteApp.getSettings().getOrderTypeId() == _iType);
		// Clears first_order, so that the first order's notice does not come up in later steps.
		Preferences.setPreference(s_main, "first_order", false);
	}

	static JSONObject lastServerOrder() throws Exception
	{
		JSONArray jsonOrders = VenueServer.site().callWbs("GetUnpaidOrders", new JSONObject()).getJSONArray("Orders");
		// The last entry of the server's unpaid orders is the order sent most recently.
		return jsonOrders.getJSONObject(jsonOrders.length() - 1);
	}

	/** The balance of the account in cents */
	static int balance(String _strPersonId) throws Exception
	{
		return VenueServer.site().callWbs("GetPersonData", new JSONObject().put("PersonID", _strPersonId)).getJSONObject("PersonData").getInt("AccountBalance");
	}

	/** The open orders that the tab in front shows, as the server gives them; null if it is another tab */
	static String openOrders() throws Exception
	{
		android.support.v4.view.ViewPager vpTabs = (android.support.v4.view.ViewPager) s_main.findViewById(R.id.main_view_pager);
		// The title of the front tab is the child, at the pager's current index, of the strip's
		// first child.
		View vTab = ((ViewGroup) ((ViewGroup) s_main.findViewById(R.id.main_pager_title_strip)).getChildAt(0)).getChildAt(vpTabs.getCurrentItem());
		// A WebView counts as the open orders page when its last loaded URL contains
		// /OpenOrders.aspx.
		WebView wvPage = first(vpTabs, WebView.class, wv -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).contains("/OpenOrders.aspx"));
		if (!"OFFENE BESTELLUNGEN".contentEquals(((TextView) vTab).getText()) || wvPage == null)
		{
			return null;
		}
		android.net.Uri uri = android.net.Uri.parse(shadowOf(wvPage).getLastLoadedUrl());
		// The server renders the page for the PersonID and UDID taken from that URL's query, so
		// the check sees what the server keeps.
		return VenueServer.site().openOrdersPage(uri.getQueryParameter("PersonID"), uri.getQueryParameter("UDID"));
	}

	/*
	 * Jobs
	 */

	@Test
	public void menuShowsAreasAndGroupsWithCountsAndOpensTheirArticles() throws Exception
	{
		ListView lvMenu = list(s_main, R.id.lvOrderArticleGroups);
		// A row of this list shows two areas side by side. Getränke's count of 4 articles in 2
		// groups is Softdrinks with 2 plus Bier with 2, as the groups screen below shows.
		assertEquals("[Getränke][4 Artikel in 2 Gruppen][Essen][3 Artikel in 2 Gruppen]", texts(row(lvMenu, "Getränke")));
		assertEquals("[Snacks][1 Artikel in 1 Gruppe][Kaffee][1 Artikel]", texts(row(lvMenu, "Kaffee")));
		Activity groups = open(s_main, R.id.lvOrderArticleGroups, "Getränke");
		assertEquals("[Softdrinks][2 Artikel][Bier][2 Artikel]", texts(list(groups, R.id.lvOrderArticles)));
		Activity articles = open(groups, R.id.lvOrderArticles, "Bier");
		assertEquals("Bier", ((ArticleActivity) articles).getSupportActionBar().getTitle());
		// Each article shows its price and the range of tables where it can be ordered.
		assertEquals("[Pils][3.20 €][Nur an Tisch: 1-40][Weizen][3.80 €][Nur an Tisch: 30-40]", texts(list(articles, R.id.lvOrderArticles)));
		// an area of one group and a group without area show their articles at once
		assertEquals("[Vanilleeis][3.00 €]", texts(list(open(s_main, R.id.lvOrderArticleGroups, "Snacks"), R.id.lvOrderArticles)));
		assertEquals("[Cappuccino][2.90 €]", texts(list(open(s_main, R.id.lvOrderArticleGroups, "Kaffee"), R.id.lvOrderArticles)));

		// a kiosk shows the groups of its area
		Preferences.setPreference(s_main, "PREFERENCES_KIOSK_MODE_AREA", 2L);
		s_main.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));
		waitFor(() -> find(list(s_main, R.id.lvOrderArticleGroups), "Burger") != null);
		assertEquals("[Burger][2 Artikel][Beilagen][1 Artikel][Kaffee][1 Artikel]", texts(list(s_main, R.id.lvOrderArticleGroups)));
	}

	@Test
	public void basketTakesArticlesWithOptionsAndChecksThem() throws Exception
	{
		Activity articles = open(open(s_main, R.id.lvOrderArticleGroups, "Getränke"), R.id.lvOrderArticles, "Softdrinks");
		assertFalse(menu(articles).findItem(R.id.menu_item_order_basket).isVisible());
		View vCola = row(list(articles, R.id.lvOrderArticles), "Cola");
		click(vCola);
		// An expanded row shows the options; the 0,5 l size adds 0.80 € to the price.
		assertEquals("[Cola][2.80 €][Nur an Tisch: 1-40][Eiskalt][0,3 l][0,5 l (+0.80 €)][-][+]", texts(vCola));
		// a mandatory option unset
		click((View) find(vCola, "0,3 l").getParent().getParent());
		// After the click on the 0,3 l choice, plus is refused with the message that not all
		// options are set.
		click(vCola.findViewById(R.id.btnPlus));
		assertEquals(articles.getString(R.string.not_all_options_selected), dialogText());
		clickDialogButton("OK");
		click((View) find(vCola, "0,5 l (+0.80 €)").getParent().getParent());
		add(articles, "Cola", 2);
		click(vCola.findViewById(R.id.btnMinus));
		// Two are added and one removed, which leaves 1.
		assertEquals("1x gewählt", ((TextView) vCola.findViewById(R.id.tvExpandCount)).getText().toString());
		click(vCola);
		// Once collapsed, the row shows the count label in place of its options.
		assertEquals("[1x gewählt][Cola][2.80 €][Nur an Tisch: 1-40]", texts(vCola));
		// Hidden while the basket was empty, the basket item shows once the basket has an article.
		assertTrue(menu(articles).findItem(R.id.menu_item_order_basket).isVisible());

		// an article of another area asks to clear the basket
		Activity food = open(open(s_main, R.id.lvOrderArticleGroups, "Essen"), R.id.lvOrderArticles, "Beilagen");
		add(food, "Pommes", 1);
		// Pommes comes from another area, so the app asks to clear the basket, and Ja replaces
		// Cola with Pommes.
		assertEquals(food.getString(R.string.area_text), dialogText());
		clickDialogButton("Ja");
		assertEquals("[Pommes][3.50 €][Mit Mayo oder Ketchup][-][1x gewählt][+]", texts(row(list(food, R.id.lvOrderArticles), "Pommes")));
		// an order screen emptied by its minus leaves
		pressMenu(food, R.id.menu_item_order_basket);
		Activity sale = next();
		assertEquals("[1x][3.50 €][Pommes]", texts(list(sale, R.id.lvOrderOrder)));
		click(row(list(sale, R.id.lvOrderOrder), "Pommes"));
		click(sale.findViewById(R.id.btnMinus));
		// Minus on the last line empties the basket, which closes the order screen.
		assertTrue(sale.isFinishing());
		assertTrue(OrderArticleResManager.getInstance().getOrderList().isEmpty());
	}

	@Test
	public void tableOrderIsSentAndTheScreensCloseToTheOpenOrders() throws Exception
	{
		Activity groups = open(s_main, R.id.lvOrderArticleGroups, "Getränke");
		add(open(groups, R.id.lvOrderArticles, "Softdrinks"), "Cola", 1);
		Activity beer = open(groups, R.id.lvOrderArticles, "Bier");
		add(beer, "Weizen", 1);
		pressMenu(beer, R.id.menu_item_order_basket);
		Activity sale = next();
		ListView lvLines = list(sale, R.id.lvOrderOrder);
		click(row(lvLines, "Cola"));
		click(row(lvLines, "Cola").findViewById(R.id.btnPlus));
		// Cola was added once and raised by plus to 2, Weizen once: 2 × 2.80 + 3.80 gives the
		// total of 9.40 €.
		assertEquals("[2x][2.80 €][Cola][0,3 l][-][2x gewählt][+][1x][3.80 €][Weizen]", texts(lvLines));
		assertEquals("9.40\u00a0€", text(sale, R.id.tvOrderTotal));

		// Order waits for a table number; Weizen is not served at table 12
		type(sale, R.id.etOrderInput, "a");
		// A table number that is not a number keeps the order button disabled.
		assertFalse(sale.findViewById(R.id.btnOrder).isEnabled());
		type(sale, R.id.etOrderInput, "1a");
		click(sale.findViewById(R.id.btnOrder));
		assertTrue(sale.findViewById(R.id.btnOrder).isEnabled());
		type(sale, R.id.etOrderInput, "12");
		click(sale.findViewById(R.id.btnOrder));
		// Weizen can only be ordered at tables 30-40, so table 12 is refused and its line turns
		// grey. Table 35 lies in both Weizen's and Cola's range (1-40).
		assertEquals("1x Weizen ist an diesem Tisch nicht bestellbar.", dialogText());
		clickDialogButton("OK");
		assertEquals(sale.getColor(R.color.article_grey_invalid_table), ((android.graphics.drawable.ColorDrawable) row(lvLines, "Weizen").getBackground()).getColor());
		type(sale, R.id.etOrderInput, "35");
		click(sale.findViewById(R.id.btnOrder));
		assertEquals(sale.getString(R.string.first_order_notification_text), dialogText());
		clickDialogButton("OK");
		// After the first order's notice is confirmed the order goes out and the screen finishes.
		waitFor(() -> sale.isFinishing());

		// the screens close back to the tab, which shows the open orders as the server keeps them
		returnTo(beer, sale);
		returnTo(groups, beer);
		assertTrue(groups.isFinishing());
		waitFor(() -> openOrders() != null);
		assertTrue(openOrders(), openOrders().matches("(?s).*<li>Bestellung \\d+: 9,40 € \\(offen\\)</li>.*"));
	}

	@Test
	public void lastOrderAndFavoritesComeFromTheOrderSent() throws Exception
	{
		Activity groups = open(s_main, R.id.lvOrderArticleGroups, "Getränke");
		add(open(groups, R.id.lvOrderArticles, "Softdrinks"), "Cola", 1);
		Activity beer = open(groups, R.id.lvOrderArticles, "Bier");
		add(beer, "Pils", 3);
		pressMenu(beer, R.id.menu_item_order_basket);
		Activity sale = next();
		type(sale, R.id.etOrderInput, "12");
		click(sale.findViewById(R.id.btnOrder));
		clickDialogButton("OK");
		// After the order, the menu starts with the rows for the last order and the favourites.
		waitFor(() -> texts(list(s_main, R.id.lvOrderArticleGroups)).startsWith("[Letzte Bestellung wiederholen][Favoriten][Getränke]"));

		click(s_main.findViewById(R.id.rlHeaderArticlegroupLastOrders));
		Activity again = next();
		// One Cola and three Pils: 2.80 + 3 × 3.20 gives 12.40 €.
		assertEquals("[1x][2.80 €][Cola][0,3 l][3x][3.20 €][Pils][0,3 l]", texts(list(again, R.id.lvOrderOrder)));
		assertEquals("12.40\u00a0€", text(again, R.id.tvOrderTotal));
		again.onBackPressed();
		click(s_main.findViewById(R.id.rlHeaderArticlegroupFavorites));
		Activity favorites = next();
		assertEquals("Favoriten", ((ArticleActivity) favorites).getSupportActionBar().getTitle());
		// Favourites are listed by count, so Pils with 3 comes before Cola with 1.
		assertEquals("[3x gewählt][Pils][3.20 €][Nur an Tisch: 1-40][1x gewählt][Cola][2.80 €][Nur an Tisch: 1-40]", texts(list(favorites, R.id.lvOrderArticles)));
	}

	@Test
	public void commentGoesWithTheOrderAtTheKioskTableAndIsOfferedAgain() throws Exception
	{
		// The kiosk's default table 7 fills the field and locks it, and first_order is cleared so
		// that no notice interrupts.
		Preferences.setPreference(s_main, "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", "7");
		Preferences.setPreference(s_main, "first_order", false);
		// The first round sends an order with a comment; the second, with null, opens the comment
		// history and takes that comment back.
		for (String strComment : new String[] { "Ohne Eis", null })
		{
			Activity coffee = open(s_main, R.id.lvOrderArticleGroups, "Kaffee");
			add(coffee, "Cappuccino", 1);
			pressMenu(coffee, R.id.menu_item_order_basket);
			Activity sale = next();
			assertEquals("7", text(sale, R.id.etOrderInput));
			assertFalse(sale.findViewById(R.id.etOrderInput).isEnabled());
			click(sale.findViewById(R.id.btnOrderComment));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (strComment != null)
			{
				((EditText) dialog.findViewById(R.id.OrderCommentDialogInput)).setText(strComment);
				click(dialog.findViewById(R.id.OrderCommentDialogOkButton));
				assertEquals("Kommentar: Ohne Eis", text(sale, R.id.fftvOrderCommentContent));
				click(sale.findViewById(R.id.btnOrder));
				waitFor(() -> sale.isFinishing());
				assertEquals("Ohne Eis", lastServerOrder().getString("Comment"));
				assertEquals("7", lastServerOrder().getString("TableNumber"));
			}
			else
			{
				// the comments sent before are offered
				click(dialog.findViewById(R.id.ivShowCommentHistory));
				click(row((ListView) dialog.findViewById(R.id.lvOrderComments), "Ohne Eis"));
				assertEquals("Ohne Eis", ((EditText) dialog.findViewById(R.id.OrderCommentDialogInput)).getText().toString());
			}
		}
	}

	@Test
	public void netPaymentLinksTheCardThroughFacebookAndPaysWhileTheBalanceLasts() throws Exception
	{
		Preferences.setPreference(s_main, "first_order", false);
		// A negative booking on the card lowers its balance before the order; the amount is in
		// cents.
		VenueServer.site().callWbs("AccountBooking", new JSONObject().put("CardID", "04A1B2C3D4").put("Amount", -2400));
		Activity softdrinks = open(open(s_main, R.id.lvOrderArticleGroups, "Getränke"), R.id.lvOrderArticles, "Softdrinks");
		View vCola = add(softdrinks, "Cola", 1);
		pressMenu(softdrinks, R.id.menu_item_order_basket);
		Activity sale = next();
		// Activating net payment asks to connect Facebook first; OK links the card and sets the
		// preference awaited below.
		click(sale.findViewById(R.id.llOrderActivateNET));
		assertEquals(sale.getString(R.string.facebook_connect_dialog_text), dialogText());
		clickDialogButton("OK");
		waitFor(() -> Preferences.getPreference(sale, "net_payment_activated", false));
		type(sale, R.id.etOrderInput, "12");
		click(sale.findViewById(R.id.btnOrder));
		assertEquals("Dein Guthaben reicht fuer diese Bestellung nicht aus.", dialogText());
		clickDialogButton("OK");
		// the basket's plus checks the balance too
		ListView lvLines = list(sale, R.id.lvOrderOrder);
		click(row(lvLines, "Cola"));
		click(row(lvLines, "Cola").findViewById(R.id.btnPlus));
		assertTrue(String.valueOf(dialogText()), String.valueOf(dialogText()).startsWith("Nicht genug Guthaben."));
		clickDialogButton("OK");
		// The refused plus leaves Cola's count at 1.
		assertTrue(texts(lvLines), texts(lvLines).contains("[1x gewählt]"));
		sale.onBackPressed();

		// the card's balance is checked as articles are added, once more after a reload
		add(softdrinks, "Cola", 1);
		assertEquals("Nicht genug Guthaben. Es fehlen 1.80\u00a0€.", dialogText());
		clickDialogButton("OK");
		assertEquals("1x gewählt", ((TextView) vCola.findViewById(R.id.tvExpandCount)).getText().toString());
		// After the balance is raised, the same plus is accepted, making two Colas, and the order
		// is paid from the card.
		VenueServer.site().callWbs("AccountBooking", new JSONObject().put("CardID", "04A1B2C3D4").put("Amount", 2400));
		add(softdrinks, "Cola", 1);
		assertEquals("2x gewählt", ((TextView) vCola.findViewById(R.id.tvExpandCount)).getText().toString());
		pressMenu(softdrinks, R.id.menu_item_order_basket);
		Activity paid = next();
		click(paid.findViewById(R.id.btnOrder));
		waitFor(() -> paid.isFinishing());
		// The card's balance in cents after the payment.
		assertEquals(1940, balance("123-45678"));
	}

	@Test
	public void orderLocationAsksForTheAddressAndKeepsIt() throws Exception
	{
		orderType(4);
		for (boolean bFirst : new boolean[] { true, false })
		{
			Activity sale = basket();
			// For an order location the table input is hidden, and the order button opens an
			// address form whose send item is titled OK.
			assertEquals(View.GONE, sale.findViewById(R.id.rlOrderInputTabelLayout).getVisibility());
			click(sale.findViewById(R.id.btnOrder));
			assertEquals("OK", menu(sale).findItem(R.id.menu_btn_ok_order_send).getTitle().toString());
			if (bFirst)
			{
				type(sale, R.id.etOrderTKWYAddressName, "Max");
				type(sale, R.id.etOrderTKWYAddressCity, "12345 Exampletown");
				pressMenu(sale, R.id.menu_btn_ok_order_send);
				// Name and city alone are refused as an incomplete address until the street is
				// typed.
				assertEquals(sale.getString(R.string.tkwy_incomplete_address_text), dialogText());
				clickDialogButton("OK");
				type(sale, R.id.etOrderTKWYAddressStreet, "Hauptstraße 1");
			}
			// the address of the last order is offered, without a remark
			assertEquals("[Max][Hauptstraße 1][12345 Exampletown][Adresse per GPS ermitteln]",
					texts((View) sale.findViewById(R.id.etOrderTKWYAddressName).getParent().getParent()));
			pressMenu(sale, R.id.menu_btn_ok_order_send);
			waitFor(() -> sale.isFinishing());
			// The address reaches the server with exactly the three fields typed.
			assertEquals("{\"Name\":\"Max\",\"City\":\"12345 Exampletown\",\"Street\":\"Hauptstraße 1\"}", lastServerOrder().getJSONObject("Address").toString());
		}
	}

	@Test
	public void deliveryServiceOrderIsPickedUpOrDeliveredToACheckedAddress() throws Exception
	{
		// Order type 3 offers a choice between pickup and delivery.
		orderType(3);
		Activity sale = basket();
		assertEquals("[1x][2.80 €][Cola][0,3 l][2.80\u00a0€][Abholung][Lieferung]", texts(sale.findViewById(R.id.rlOrderSaleContainer)));
		type(sale, R.id.etOrderSaleServiceName, "Max");
		click(sale.findViewById(R.id.btnOrderSaleServicePickup));
		// The second offered time is chosen, and the server's PickUpTime must equal it.
		long lTime = chooseTime(sale, R.id.rgOrderTimes, 1);
		assertTrue(texts(sale.findViewById(R.id.rlOrderSaleContainer)).startsWith("[Abholung an der Theke ab "));
		// the first order's notice, cancelled, leaves the order to be sent
		Preferences.setPreference(s_main, "first_order", true);
		pressMenu(sale, R.id.menu_btn_ok_order_send);
		assertEquals(sale.getString(R.string.first_order_notification_text), dialogText());
		// Cancelling the notice keeps the screen open; with first_order cleared, the next send
		// goes through.
		clickDialogButton("Abbrechen");
		Preferences.setPreference(s_main, "first_order", false);
		pressMenu(sale, R.id.menu_btn_ok_order_send);
		waitFor(() -> sale.isFinishing());
		assertEquals(lTime, lastServerOrder().getLong("PickUpTime"));

		// delivered: name, street and city needed, the address checked by the server
		Activity delivered = basket();
		type(delivered, R.id.etOrderSaleServiceName, "");
		click(delivered.findViewById(R.id.btnOrderSaleServiceDelivery));
		// For delivery the send item reads Weiter until the address has passed.
		assertEquals("Weiter", menu(delivered).findItem(R.id.menu_btn_ok_order_send).getTitle().toString());
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		assertEquals(delivered.getString(R.string.tkwy_no_name_text), dialogText());
		clickDialogButton("OK");
		type(delivered, R.id.etOrderTKWYAddressName, "Max");
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		assertEquals(delivered.getString(R.string.tkwy_incomplete_address_text), dialogText());
		clickDialogButton("OK");
		type(delivered, R.id.etOrderTKWYAddressStreet, "Ringweg 3");
		type(delivered, R.id.etOrderTKWYAddressCity, "Nachbarort");
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		waitFor(() -> dialogText() != null);
		// The server refuses this city; back returns to the choice, and the name typed before is
		// kept.
		assertEquals("An diese Adresse liefern wir leider nicht.", dialogText());
		clickDialogButton("OK");
		delivered.onBackPressed();
		run(300);
		click(delivered.findViewById(R.id.btnOrderSaleServiceDelivery));
		assertEquals("Max", text(delivered, R.id.etOrderTKWYAddressName));
		type(delivered, R.id.etOrderTKWYAddressStreet, "Bahnhofstraße");
		type(delivered, R.id.etOrderTKWYAddressCity, "Exampletown");
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		chooseTime(delivered, R.id.rgOrderTimes, 0);
		assertTrue(texts(delivered.findViewById(R.id.rlOrderSaleContainer)).startsWith("[Lieferung ab "));
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		waitFor(() -> delivered.isFinishing());
		// The server's order also holds a house number and a zip code that were not typed, as the
		// server keeps them for this address.
		assertEquals("{\"Name\":\"Max\",\"HouseNumber\":\"12\",\"ZipCode\":\"12345\",\"City\":\"Exampletown\",\"Street\":\"Bahnhofstraße\"}",
				lastServerOrder().getJSONObject("Address").toString());
	}

	@Test
	public void tkwyOrderIsServedAtAPlaceOrDeliveredToTheAddressFoundByGps() throws Exception
	{
		orderType(2);
		Activity sale = basket();
		// Times shown as HH:MM Uhr change with the clock, so the regex strips them before
		// comparing.
		assertEquals("[1x][2.80 €][Cola][0,3 l][2.80\u00a0€][Abholung][Lieferung][Service]",
				texts(sale.findViewById(R.id.rlOrderSaleContainer)).replaceAll("\\[\\d\\d:\\d\\d Uhr\\]", ""));
		long lTime = chooseTime(sale, R.id.rgOrderSaleServiceTimes, 2);
		click(sale.findViewById(R.id.btnOrderSaleServiceService));
		ListView lvPlaces = (ListView) sale.findViewById(android.R.id.list);
		// Service places come with their surcharges, plus an entry for pickup at the counter.
		assertEquals("[Terrasse][0,50 €][Lounge][1,00 €][Abholung an der Theke]", texts(lvPlaces));
		click(row(lvPlaces, "Terrasse"));
		assertEquals("Terrasse", text(sale, R.id.tvOrderSaleServiceInfo));
		// a name is needed unless the order is picked up
		pressMenu(sale, R.id.menu_btn_ok_order_send);
		assertEquals(sale.getString(R.string.tkwy_no_name_text), dialogText());
		clickDialogButton("OK");
		type(sale, R.id.etOrderSaleServiceName, "Max");
		pressMenu(sale, R.id.menu_btn_ok_order_send);
		waitFor(() -> sale.isFinishing());
		// Served at Terrasse, the order carries PlaceID 1 and the chosen time.
		assertEquals(1, lastServerOrder().getInt("PlaceID"));
		assertEquals(lTime, lastServerOrder().getLong("PickUpTime"));

		// delivered where the device is
		LocationManager locationManager = (LocationManager) s_main.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled with a last known position, which the GPS button turns into a street
		// address from the server.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.9551);
		location.setLongitude(7.6349);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Activity delivered = basket();
		click(delivered.findViewById(R.id.btnOrderSaleServiceDelivery));
		click(delivered.findViewById(R.id.btnTKWYAdressOverGPS));
		waitFor(() -> text(delivered, R.id.etOrderTKWYAdressesStreet).length() > 0);
		assertEquals("Bahnhofstraße 12, 12345 Exampletown", text(delivered, R.id.etOrderTKWYAdressesStreet));
		click(delivered.findViewById(R.id.btnTKWYAdressAssume));
		chooseTime(delivered, R.id.rgOrderSaleServiceTimes, 0);
		pressMenu(delivered, R.id.menu_btn_ok_order_send);
		waitFor(() -> delivered.isFinishing());
		// A delivered order carries PlaceID -1.
		assertEquals(-1, lastServerOrder().getInt("PlaceID"));
		assertEquals("Bahnhofstraße", lastServerOrder().getJSONObject("Address").getString("Address"));
	}

	@Test
	public void tkwyReservationIsCancelledByBackAndAfterTheBlockTime() throws Exception
	{
		orderType(2);
		// Round one blocks for 600 and is left by back; round two blocks for only 2 and has to
		// close by itself when the block runs out. Either way the server must no longer know the
		// reservation, so CancelOrder reports that the order does not exist.
		for (int iBlockTime : new int[] { 600, 2 })
		{
			VenueServer.site().tkwy().put("BlockTime", iBlockTime);
			Activity sale = basket();
			waitFor(() -> OrderArticleResManager.getInstance().getTKWYData() != null);
			String strOrderId = OrderArticleResManager.getInstance().getTKWYData().getOrderId();
			if (iBlockTime > 2)
			{
				sale.onBackPressed();
			}
			waitFor(() -> sale.isFinishing());
			run(500);
			assertEquals("Diese Bestellung gibt es nicht.", VenueServer.site().call("CancelOrder", new JSONObject().put("OrderID", strOrderId))
					.getJSONObject("ResponseStatus").getString("StatusMessage"));
		}
		// The block time is set back to the first round's value.
		VenueServer.site().tkwy().put("BlockTime", 600);
	}
}
