/*
 * Runs the app's connectors against a local venue server and checks what they leave behind in the
 * database, preferences, singleton managers and SlitteApp. setUp clears that client-side state
 * before each test and rereads the site JSON file. Expected tab names, IDs, counts and versions
 * are taken from that file wherever possible. Tests that need an account go through
 * loginAndLoadSite, which first loads all site data and then validates the card login, and order
 * tests fill the basket with putInBasket. The service test collects bus events in a locked list
 * and polls it through within and resultCount.
 */
package com.Renrivo.android.slitte.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.OrderItem;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.squareup.otto.Subscribe;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import venueserver.VenueServer;

/**
 * The network layer's jobs through the connectors, called as the app calls them, against the
 * venue's server stand-in: site data, orders, account data and bookings, vouchers, and the error
 * paths (no network, an error status, a stopped data transfer). The server keeps its state for the
 * whole class, so each test reads the state it starts from.
 */
@RunWith(AppTestRunner.class)
public class NetworkTest
{
	/** A zone off UTC, so that a server time given in the wrong reading shows */
	private static final TimeZone	ZONE	= TimeZone.getTimeZone("Asia/Kolkata");

	/**
	 * Reread in setUp for each test; assertions compare against its arrays and objects instead of
	 * fixed values.
	 */
	private JSONObject				m_jsonSite;

	@Before
	public void setUp() throws Exception
	{
		// The default zone is set before any server time is parsed, so the timestamp check on news
		// 1 works against the same zone's offset.
		TimeZone.setDefault(ZONE);
		VenueServer.start();
		// The path comes from the system property venue.site, with stubs/server/site.json relative
		// to the working directory as the default; the bytes are decoded as UTF-8.
		m_jsonSite = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("venue.site", "stubs/server/site.json"))), "UTF-8"));
		// Clears the database, the basket (clearOrder with -1), the active card's account data and
		// the signed-in person, so no test sees another test's client state.
		AppHost.clearDatabase();
		OrderArticleResManager.getInstance().clearOrder(-1);
		ActiveCardResManager.getInstance().setAccountData(null);
		SlitteApp.setPersonData(null);
	}

	@Test
	public void siteDataLoadsIntoTheDatabaseByType() throws Exception
	{
		SlitteDataConnector connector = new SlitteDataConnector();

		// Loading only Tabs must store just the tabs whose Display is 1 and set the location; news
		// and events must stay unloaded.
		assertTrue(connector.getSlitteData(Globals.eDataTypes.Tabs));
		Set<String> setTabs = new HashSet<String>();
		for (JSONObject jsonTab : objects(m_jsonSite.getJSONArray("Tabs")))
		{
			if (jsonTab.getInt("Display") == 1)
			{
				setTabs.add(jsonTab.getString("Name"));
			}
		}
		assertEquals(setTabs, DBTabsManager.getInstance().getTabs().keySet());
		assertEquals(m_jsonSite.getJSONObject("Location").getInt("LocationID"), SlitteApp.getLocation().getLocationId());
		// The test expects null from getEvents when no events were loaded, but an empty list from
		// getNews.
		assertTrue("tabs only", DBNewsManager.getInstance().getNews(null, 0).isEmpty() && DBEventsManager.getInstance().getEvents(false) == null);

		assertTrue(connector.getSlitteData(Globals.eDataTypes.Ticker));
		for (JSONObject jsonNews : objects(m_jsonSite.getJSONArray("News")))
		{
			News news = DBNewsManager.getInstance().getNews(jsonNews.getLong("ID"));
			assertNotNull("news " + jsonNews.getLong("ID"), news);
			assertEquals(jsonNews.optString("Message", null), news.getMessage());
		}
		// News read under the name Tapp1001 must count exactly the entries of RSS.Tapp1001 in the
		// site file.
		assertEquals(m_jsonSite.getJSONObject("RSS").getJSONArray("Tapp1001").length(), DBNewsManager.getInstance().getNews("Tapp1001", 0).size());
		// server times are local wall-clock seconds: news 1 was written an hour before the server started
		long lWallClock = (System.currentTimeMillis() + ZONE.getOffset(System.currentTimeMillis())) / 1000;
		long lCreated = DBNewsManager.getInstance().getNews(1L).getCreationTimestamp();
		// The window is (wall clock − 4200, wall clock − 3600]: with a local wall clock of
		// 1,000,000 s, any value from 995,801 to 996,400 passes. The 600 s allow for the time
		// since the server started, and a time read in the wrong zone shifts by the full zone
		// offset and falls outside.
		assertTrue("news 1 at " + lCreated + ", wall clock " + lWallClock, lCreated <= lWallClock - 3600 && lCreated > lWallClock - 3600 - 600);

		assertTrue(connector.getSlitteData(Globals.eDataTypes.Events));
		// Plain events and e-tickets are kept apart. They are compared as ID sets, so neither
		// order nor duplicates matter.
		assertEquals(ids(m_jsonSite.getJSONArray("Events")), eventIds(DBEventsManager.getInstance().getEvents(false)));
		assertEquals(ids(m_jsonSite.getJSONArray("ETickets")), eventIds(DBEventsManager.getInstance().getEvents(true)));
		assertEquals(501, DBEventsManager.getInstance().getNextEvent().getId());

		assertTrue(connector.getSlitteData(Globals.eDataTypes.Album));
		assertEquals(m_jsonSite.getJSONArray("Albums").length(), DBAlbumsManager.getInstance().getAlbums().size());
		// Album 1 is taken to be the first entry of Albums, whose Images count its stored images
		// must match.
		assertEquals(m_jsonSite.getJSONArray("Albums").getJSONObject(0).getJSONArray("Images").length(), DBAlbumsManager.getInstance().getAlbumImages(1).size());

		assertTrue(connector.getSlitteData(Globals.eDataTypes.Articles));
		assertEquals("Cola", DBArticleManager.getInstance().getArticle(1).getArticleName());
		assertNull("deleted on the server", DBArticleManager.getInstance().getArticle(9));

		assertTrue(connector.getSlitteData(Globals.eDataTypes.PushRegistration));
		assertTrue(connector.getSlitteData(Globals.eDataTypes.All));
		// Loading All stores the article data version in the preference dbversion_articles, which
		// must equal Versions.Articles.
		assertEquals(m_jsonSite.getJSONObject("Versions").getInt("Articles"), Preferences.getPreference(SlitteApp.getAppContext(), "dbversion_articles", 0));

		// an admin deletes a ticker entry: it stays deleted on the server, also for a fresh load
		Preferences.setPreference(SlitteApp.getAppContext(), "facebook_id", m_jsonSite.getJSONArray("Admins").getString(0));
		// The facebook_id is taken from the site's Admins list, so this preference pair makes the
		// delete request come from an admin.
		Preferences.setPreference(SlitteApp.getAppContext(), "facebook_access_token", "token");
		assertTrue(connector.deleteTickerEntry(2));
		// With the stored ticker version reset to 0, the next load fetches the ticker afresh, so
		// the check sees the server's current list.
		Preferences.setPreference(SlitteApp.getAppContext(), "dbversion_ticker", 0);
		assertTrue(connector.getSlitteData(Globals.eDataTypes.Ticker));
		assertNull(DBNewsManager.getInstance().getNews(2L));
		assertNotNull(DBNewsManager.getInstance().getNews(1L));
	}

	@Test
	public void orderIsSentAndComesBackAsOpenOrderWithTheBalanceChanged() throws Exception
	{
		PayBitSystemConnector connector = loginAndLoadSite("4711", "geheim");
		// Net payment is switched on and the person data refreshed first, so iBalance is the
		// server's balance right before ordering.
		Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
		connector.updatePersonData();
		int iBalance = SlitteApp.getPersonData().getAccountBalance();
		String strOpenOrdersUrl = null;
		for (JSONObject jsonTab : objects(m_jsonSite.getJSONArray("Tabs")))
		{
			// Keeps the URL of the tab named Tapps4451 with its parameters filled in. If several
			// tabs match, the last one wins; if none does, the URL stays null.
			strOpenOrdersUrl = jsonTab.getString("Name").equals("Tapps4451") ? SlitteURLHelper.replaceURLParams(jsonTab.getString("URL")) : strOpenOrdersUrl;
		}
		// Records the open-order count before ordering, since orders from earlier tests on the
		// shared server may already be there.
		connector.checkVisibilityOfOpenOrders(strOpenOrdersUrl);
		int iOpenOrders = OrderArticleResManager.getInstance().getOpenUserOrdersCount();

		// Two copies of article 7 at table 12. With a price of 250, a balance of 2000 must end at
		// 1500.
		Article article = putInBasket(7, 2);
		OrderArticleResManager.getInstance().setTableNumber(12, true);
		// sendOrderRequest needs a running Activity, built through Robolectric's full lifecycle
		// setup.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		connector.sendOrderRequest(activity, 0);

		assertTrue(OrderArticleResManager.getInstance().getResponseMessage(), OrderArticleResManager.getInstance().getOrderSendOk());
		connector.dismissDialog();
		assertTrue("basket emptied", OrderArticleResManager.getInstance().getOrderList().isEmpty());
		assertEquals(iBalance - 2 * article.getPriceBrutto(), SlitteApp.getPersonData().getAccountBalance());
		assertTrue(connector.checkVisibilityOfOpenOrders(strOpenOrdersUrl));
		assertEquals(iOpenOrders + 1, OrderArticleResManager.getInstance().getOpenUserOrdersCount());

		// the confirmation shows in the ticker, with the order's number from the server's answer
		assertTrue(new SlitteDataConnector().getSlitteData(Globals.eDataTypes.Ticker));
		// The order number is every digit of the server's message: "Order 42 received" gives "42".
		// Any other digit in the message would therefore break the match.
		String strOrderNo = OrderArticleResManager.getInstance().getResponseMessage().replaceAll("\\D", "");
		boolean bConfirmed = false;
		for (News news : DBNewsManager.getInstance().getNews(null, 0))
		{
			// The |= keeps a match once it is found while the loop still walks the remaining
			// entries.
			bConfirmed |= news.getType() == 3 && String.valueOf(news.getOrderNo()).equals(strOrderNo);
		}
		assertTrue("confirmation of order " + strOrderNo, bConfirmed);
	}

	@Test
	public void accountDataAndBookingsLoad() throws Exception
	{
		PayBitSystemConnector connector = loginAndLoadSite("4712", "1234");
		// The card is looked up by its UID; every call in these tests passes false as the second
		// argument.
		PersonData personData = connector.getPersonData("04B2C3D4E5", false);

		connector.getAccountData(0, 0, false, null);
		AccountData accountData = ActiveCardResManager.getInstance().getAccountData();
		assertEquals(personData.getPersonId(), accountData.getPersonId());
		// The person data holds the balance as an int in hundredths and the account data holds it
		// as a decimal. For example, 1250 must read as 12.50, within 0.001.
		assertEquals(personData.getAccountBalance() / 100.0, accountData.getKontostand(), 0.001);
		ArrayList<String> alOpenItems = new ArrayList<String>();
		// Open items are grouped in a map of lists; all texts are flattened, so Pils is found in
		// any group.
		for (ArrayList<OrderItem> alItems : accountData.getStackBookingsHashMap().values())
		{
			for (OrderItem item : alItems)
			{
				alOpenItems.add(item.getOrderText());
			}
		}
		assertTrue(alOpenItems.toString(), alOpenItems.contains("Pils"));
		assertTrue("a month without bookings", new AccountDataConnector().loadAccountDataForDate(1, 2000).getHashMap().isEmpty());

		ArrayList<Booking> alBookings = connector.slitteProGetBookings(personData, false);
		int iOpen = 0;
		for (Booking booking : alBookings)
		{
			iOpen += booking.getAmount();
		}
		// The booking amounts must add up to the balance: bookings of 500 and −200 match a balance
		// of 300.
		assertEquals(personData.getAccountBalance(), iOpen);
		// The very list returned must also be the one kept in SlitteApp, not a copy.
		assertSame(alBookings, SlitteApp.getAllProBookings());
	}

	@Test
	public void voucherRaisesTheBalanceOnce() throws Exception
	{
		PayBitSystemConnector connector = loginAndLoadSite("4711", "geheim");
		connector.getAccountData(0, 0, false, null);
		AccountData accountData = ActiveCardResManager.getInstance().getAccountData();
		// The second voucher is used because a used code stays used on the shared server; the
		// first one appears only in the no-network test, which expects -1 there.
		JSONObject jsonVoucher = m_jsonSite.getJSONArray("Vouchers").getJSONObject(1);

		AccountDataConnector accountConnector = new AccountDataConnector();
		// A status code of 0 means success; otherwise the status text serves as the assertion
		// message.
		AccountResult result = accountConnector.useVoucher(null, accountData.getPersonId(), jsonVoucher.getString("Code"));
		assertEquals(result.getStatusText(), 0, result.getStatusCode());
		// done, so a stop of the transfers does not wait for it
		assertFalse(accountConnector.isDownloading());
		// Reloading the account data rereads the balance. A voucher Amount of 500 must raise
		// Kontostand by 5.00.
		connector.getAccountData(0, 0, false, null);
		assertEquals(accountData.getKontostand() + jsonVoucher.getInt("Amount") / 100.0, ActiveCardResManager.getInstance().getAccountData().getKontostand(), 0.001);

		result = new AccountDataConnector().useVoucher(null, accountData.getPersonId(), jsonVoucher.getString("Code"));
		// Any positive code with a message counts as a refusal, unlike the -1 that the offline
		// test expects.
		assertTrue("used up", result.getStatusCode() > 0 && result.getStatusText().length() > 0);
	}

	@Test
	public void withoutNetworkOrWithAnErrorStatusNothingChanges() throws Exception
	{
		PayBitSystemConnector connector = loginAndLoadSite("4711", "geheim");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		putInBasket(7, 1);

		// the server refuses an order without table: its message is shown, the basket stays
		OrderArticleResManager.getInstance().setTableNumber(0, true);
		connector.sendOrderRequest(activity, 0);
		assertFalse(OrderArticleResManager.getInstance().getOrderSendOk());
		// The server's refusal text must come back as the response message, and the basket must
		// still hold its one entry.
		assertTrue(OrderArticleResManager.getInstance().getResponseMessage(), OrderArticleResManager.getInstance().getResponseMessage().contains("Tischnummer"));
		assertEquals(1, OrderArticleResManager.getInstance().getOrderList().size());
		// only an admin may delete a ticker entry
		assertFalse(new SlitteDataConnector().deleteTickerEntry(1));
		assertNotNull(DBNewsManager.getInstance().getNews(1L));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// From here on, Robolectric's shadow reports a disconnected Wi-Fi network. Each following
		// call is expected to fail with the no-connection text instead of reaching the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED));
		String strNoConnection = SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text);

		// The version is set to 0, and it must still be 0 after the failed load, so a failure
		// stores no version.
		Preferences.setPreference(SlitteApp.getAppContext(), "dbversion_ticker", 0);
		assertFalse(new SlitteDataConnector().getSlitteData(Globals.eDataTypes.Ticker));
		assertEquals(0, Preferences.getPreference(SlitteApp.getAppContext(), "dbversion_ticker", 0));
		OrderArticleResManager.getInstance().setTableNumber(12, true);
		connector.sendOrderRequest(activity, 0);
		assertFalse(OrderArticleResManager.getInstance().getOrderSendOk());
		assertEquals(strNoConnection, OrderArticleResManager.getInstance().getResponseMessage());
		assertEquals(1, OrderArticleResManager.getInstance().getOrderList().size());
		AccountResult result = new AccountDataConnector().useVoucher(null, "123-45678", m_jsonSite.getJSONArray("Vouchers").getJSONObject(0).getString("Code"));
		assertEquals(-1, result.getStatusCode());
		assertEquals(strNoConnection, result.getStatusText());
		// getPersonData gives null when the server can't be reached.
		assertNull(connector.getPersonData("04A1B2C3D4", false));
	}

	@Test
	public void stoppedDataTransferFailsTheDataRequestsForAWhile() throws Exception
	{
		// Filled by the bus listener and read by resultCount. Both sides lock the list so that
		// every add is seen by the size check.
		final ArrayList<OnUpdateCompleteEvent> alResults = new ArrayList<OnUpdateCompleteEvent>();
		Object listener = new Object()
		{
			@Subscribe
			public void onUpdateComplete(OnUpdateCompleteEvent _event)
			{
				synchronized (alResults)
				{
					alResults.add(_event);
				}
			}
		};
		EventBus.getInstance().register(listener);
		// The service is built with a Ticker request intent and created before the stop event is
		// posted.
		ServiceController<SlitteDataService> service = Robolectric.buildService(SlitteDataService.class,
				SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker)).create();

		// as SlitteMainActivity does when it leaves: the service stops its connector
		EventBus.getInstance().post(new OnStopDataTransferEvent());
		// Start id 1 runs under the stop; the first result must report failure and leave the news
		// empty.
		service.startCommand(0, 1);
		assertTrue(within(10000, resultCount(alResults, 1)));
		assertFalse(alResults.get(0).isSuccess());
		assertTrue(DBNewsManager.getInstance().getNews(null, 0).isEmpty());

		// a few seconds later the transfer goes on
		boolean bSuccess = false;
		// Each round passes 500 to AppHost.run, then starts command i and waits for result i at
		// index i − 1. The loop stops at the first success or after i = 29, which is 28 retries.
		for (int i = 2; !bSuccess && i < 30; i++)
		{
			AppHost.run(500);
			service.startCommand(0, i);
			assertTrue(within(10000, resultCount(alResults, i)));
			bSuccess = alResults.get(i - 1).isSuccess();
		}
		assertTrue(bSuccess);
		// Unregistered before the last checks, so later events don't land in this list.
		EventBus.getInstance().unregister(listener);
		assertEquals(Globals.eDataTypes.Ticker, alResults.get(alResults.size() - 1).getDataType());
		assertFalse(DBNewsManager.getInstance().getNews(null, 0).isEmpty());
	}

	/**
	 * Loads the site and logs the card account in as the kiosk does (card number and password)
	 */
	private PayBitSystemConnector loginAndLoadSite(String _strLoginName, String _strPassword) throws Exception
	{
		assertTrue(new SlitteDataConnector().getSlitteData(Globals.eDataTypes.All));
		// A singleton, so its state carries over from test to test.
		PayBitSystemConnector connector = PayBitSystemConnector.getInstance();
		assertTrue(connector.validateAccountData(_strLoginName, _strPassword, "1"));
		// These are stored only after validation succeeds, because a failed assertTrue ends the
		// test first.
		Preferences.setPreference(SlitteApp.getAppContext(), "user_name", _strLoginName);
		Preferences.setPreference(SlitteApp.getAppContext(), "password", _strPassword);
		return connector;
	}

	/**
	 * Puts the article into the basket as ArticleAdapter does, _iCount times
	 */
	private static Article putInBasket(long _lArticleId, int _iCount)
	{
		Article article = DBArticleManager.getInstance().getArticle(_lArticleId);
		ArrayList<Article> alArticles = new ArrayList<Article>();
		for (int i = 0; i < _iCount; i++)
		{
			// Each copy is a new Article built from the stored one, so the list's size is the
			// quantity ordered.
			alArticles.add(new Article(article));
		}
		// The basket maps the first copy's JSON text to its list. Putting the same article again
		// replaces its list instead of adding to it.
		OrderArticleResManager.getInstance().getOrderList().put(alArticles.get(0).toJSON().toString(), alArticles);
		return article;
	}

	private static Callable<Boolean> resultCount(final ArrayList<OnUpdateCompleteEvent> _alResults, final int _iCount)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				synchronized (_alResults)
				{
					// True once at least _iCount events have arrived, so later extra events don't
					// fail the wait.
					return _alResults.size() >= _iCount;
				}
			}
		};
	}

	private static boolean within(long _lMs, Callable<Boolean> _condition) throws Exception
	{
		// The deadline is in wall-clock milliseconds; the time spent inside AppHost.run counts
		// against it.
		long lEnd = System.currentTimeMillis() + _lMs;
		boolean bDone;
		// The condition is checked before the time, so it is called at least once even when _lMs
		// is 0, and a condition met on the last check still returns true.
		while (!(bDone = _condition.call()) && System.currentTimeMillis() < lEnd)
		{
			AppHost.run(500);
		}
		return bDone;
	}

	private static Set<Long> ids(JSONArray _jsonArray) throws Exception
	{
		// A set, so duplicate IDs collapse and the order of the array is ignored.
		Set<Long> setIds = new HashSet<Long>();
		for (JSONObject jsonObject : objects(_jsonArray))
		{
			setIds.add(jsonObject.getLong("ID"));
		}
		return setIds;
	}

	private static Set<Long> eventIds(ArrayList<Event> _alEvents)
	{
		Set<Long> setIds = new HashSet<Long>();
		for (Event event : _alEvents)
		{
			setIds.add(event.getId());
		}
		return setIds;
	}

	private static JSONObject[] objects(JSONArray _jsonArray) throws Exception
	{
		// Turns the JSONArray into an array usable in for-each loops; getJSONObject throws if an
		// element is not an object.
		JSONObject[] jsonaObjects = new JSONObject[_jsonArray.length()];
		for (int i = 0; i < jsonaObjects.length; i++)
		{
			jsonaObjects[i] = _jsonArray.getJSONObject(i);
		}
		return jsonaObjects;
	}
}
