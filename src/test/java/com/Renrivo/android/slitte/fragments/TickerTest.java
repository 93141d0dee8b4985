/*
 * Drives the main screen through AppHost against VenueServer, selects tabs by tapping their titles
 * in the pager's title strip, and checks the rows, dialogs and started intents of the ticker, RSS,
 * scheduler and eTickets lists. The shared static helpers wait by running AppHost in small slices
 * of app time until a condition holds or a wall-clock limit fails the test. Managers are cleared
 * before each test while VenueServer keeps its data, so tests change the database directly and
 * then post an update event or send a push broadcast to make the lists reload. Dialogs left open
 * are dismissed after each test.
 */
package com.Renrivo.android.slitte.fragments;

import static com.Renrivo.android.slitte.OrderTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteMainActivity;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowExtraTickerItemEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import venueserver.VenueServer;

/**
 * The ticker, RSS and events tabs and the screens their rows open, from the main screen against
 * the server stand-in. The server keeps its state across the tests of this class: the admin test
 * deletes entries and so runs last (names in order).
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TickerTest
{
	private Activity	m_main;
	/**
	 * Found once by launch; the ticker method looks the list up again for waits that must see the
	 * list the screen holds at that moment.
	 */
	private ListView	m_lvTicker;

	@Before
	public void newManagers() throws Exception
	{
		VenueServer.start();
		// The managers are singletons; clearing them makes each test start with no entries left
		// over from the one before.
		DBNewsManager.getInstance().clearInstance();
		DBTabsManager.getInstance().clearInstance();
		DBEventsManager.getInstance().clearInstance();
		DBArticleManager.getInstance().clearInstance();
	}

	private void launch() throws Exception
	{
		m_main = launchMain();
		m_lvTicker = (ListView) m_main.findViewById(R.id.lvFragmentTickerList);
	}

	/**
	 * Starts the app up to the main screen with the server's tabs and their screens (they replace
	 * those of the first start) and closes the note that the app shows on this Android version
	 */
	public static Activity launchMain() throws Exception
	{
		// The first wait is for SPEISEKARTE, a title only the server's tabs have, so it shows that
		// they have replaced those of the first start.
		final Activity main = AppHost.launch(SlitteMainActivity.class, 60000);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		waitFor(() -> hasTab(pager, "SPEISEKARTE"));
		AppHost.run(500);
		// A count above 2 is taken as the news having arrived; the list view is found anew on each
		// check because the tab screens are replaced along with the tabs.
		waitFor(() -> ((ListView) main.findViewById(R.id.lvFragmentTickerList)).getAdapter() != null
				&& ((ListView) main.findViewById(R.id.lvFragmentTickerList)).getAdapter().getCount() > 2);
		// dialogText returns an empty string when no dialog shows, so then nothing is clicked.
		if (dialogText().contains(main.getString(R.string.os_not_supported)))
		{
			clickDialogButton("OK");
		}
		return main;
	}

	static boolean hasTab(ViewPager _pager, String _strTitle)
	{
		// Titles are compared with equals, so case counts here, unlike in selectTab; it returns
		// false when no title matches.
		for (int i = 0; i < _pager.getAdapter().getCount(); i++)
		{
			if (_pager.getAdapter().getPageTitle(i).equals(_strTitle))
			{
				return true;
			}
		}
		return false;
	}

	/** The dialogs of a test go with it: one still showing would keep the next test's from showing */
	@After
	public void closeDialogs()
	{
		AppHost.letFirstStartUpdateRun();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			dialog.dismiss();
		}
	}

	static View row(ListView _lv, int _iPosition)
	{
		// Asks the adapter for a new row view with no view to reuse, so the row is built from the
		// current data even when it is not on screen.
		return _lv.getAdapter().getView(_iPosition, null, _lv);
	}

	static String rows(ListView _lv)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _lv.getAdapter().getCount(); i++)
		{
			// One line per row, each holding the row's bracketed texts, so tests can match a regex
			// row by row.
			sb.append(texts(row(_lv, i))).append('\n');
		}
		return sb.toString();
	}

	static void tap(ListView _lv, int _iPosition)
	{
		// Calls the list's item click listener with a row built by row, then 300 ms of app time
		// lets the handler start an activity or show a dialog.
		_lv.performItemClick(row(_lv, _iPosition), _iPosition, _lv.getItemIdAtPosition(_iPosition));
		AppHost.run(300);
	}

	static void waitFor(Callable<Boolean> _condition) throws Exception
	{
		// Polls every 200 ms of app time for up to 40 s of wall time; a condition that throws
		// fails the test with that exception.
		long lEnd = System.currentTimeMillis() + 40000;
		while (!_condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			AppHost.run(200);
		}
	}

	/** Clicks the button with the text in the dialog in front */
	static void clickDialogButton(String _strText)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the negative and positive buttons are searched, so a neutral button is never
		// matched and the test fails.
		for (int i : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE })
		{
			Button button = dialog.getButton(i);
			if (button != null && _strText.contentEquals(button.getText()))
			{
				button.performClick();
				AppHost.run(300);
				return;
			}
		}
		fail("no button " + _strText);
	}

	static String dialogText()
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog may already be closed; isShowing keeps its text out, and the empty
		// string lets callers use contains without a null check.
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	static Intent nextActivity()
	{
		// getNextStartedActivity takes the intent off the queue it returns, so each call sees the
		// next one and null when none is left; tests use that null to show a tap started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** What the push receiver broadcasts for a push of the type */
	static void push(String _strType)
	{
		// Sends the broadcast with the request code the app's receiver takes for a push; the type
		// chooses what reloads, as with "rss-Tapp1001" for that RSS tab and "2" in the scheduler
		// test.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.Renrivo.android.slitte.broadcast_input_intent")
				.putExtra("requestcode", Globals.eRequestCodes.PushMessage.ordinal()).putExtra("message", "Neu").putExtra("type", _strType));
	}

	/** Selects the tab by tapping its title and returns its list */
	private ListView selectTab(String _strTitle, String _strTab) throws Exception
	{
		// The cast holds only for tabs whose screen is a ListFragment.
		final ListView lv = ((ListFragment) selectTab(m_main, _strTitle, _strTab)).getListView();
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	/** Selects the tab by tapping its title and returns its screen */
	static Fragment selectTab(Activity _main, String _strTitle, String _strTab) throws Exception
	{
		ViewPager pager = (ViewPager) _main.findViewById(R.id.main_view_pager);
		ViewGroup vgTitles = (ViewGroup) ((ViewGroup) _main.findViewById(R.id.main_pager_title_strip)).getChildAt(0);
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
		{
			// Case is ignored, so "Neuigkeiten" finds the title "NEUIGKEITEN"; every matching
			// title is clicked.
			if (pager.getAdapter().getPageTitle(i).toString().equalsIgnoreCase(_strTitle))
			{
				vgTitles.getChildAt(i).performClick();
			}
		}
		AppHost.run(500);
		for (Fragment fragment : ((FragmentActivity) _main).getSupportFragmentManager().getFragments())
		{
			// Fragments with no view are skipped; among the rest the first whose Tab arguments
			// carry the given name is returned, so each fragment with a view must have those
			// arguments.
			if (fragment != null && fragment.getView() != null && ((Tab) fragment.getArguments().getParcelable("TAB_ARGS_PARCEL")).getName().equals(_strTab))
			{
				return fragment;
			}
		}
		throw new AssertionError("no tab " + _strTitle);
	}

	/** The page of a detail screen */
	static HTML5WebView detailPage(Activity _detail)
	{
		// Follows the detail screen's layout: the HTML5WebView is the first child of the content
		// view's first child.
		return (HTML5WebView) ((ViewGroup) ((ViewGroup) _detail.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Pulls the view down with a finger; the events go as the parent passes them on while the page
	 * takes the touch (Robolectric's WebView takes none)
	 */
	static void pull(PullToRefreshBase<?> _view)
	{
		// All events share one timestamp, and the moves go 20 px apart from y 20 to 800.
		long lTime = SystemClock.uptimeMillis();
		_view.onInterceptTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 100, 10, 0));
		boolean bDragging = false;
		for (int y = 20; y <= 800; y += 20)
		{
			MotionEvent move = MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_MOVE, 100, y, 0);
			// Until onInterceptTouchEvent returns true the moves go there, as a parent sees them
			// before its child; from then on they go to onTouchEvent, as for a gesture the parent
			// has taken.
			bDragging = bDragging ? _view.onTouchEvent(move) : _view.onInterceptTouchEvent(move);
		}
		// The up event at y 800 ends the gesture at the full pull distance.
		_view.onTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	@Test
	public void albumNewsOpensTheAlbumWhileTheAlbumsTabIsShown() throws Exception
	{
		launch();
		// The album news is the last row of the ticker.
		int iAlbumRow = m_lvTicker.getAdapter().getCount() - 1;
		assertTrue(texts(row(m_lvTicker, iAlbumRow)).startsWith("[Sommerfest]"));
		tap(m_lvTicker, iAlbumRow);
		Intent intent = nextActivity();
		assertEquals(PhotoAlbumImagesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((Album) intent.getParcelableExtra("INTENT_EXTRA_ALBUM_DATA")).getId());

		// Hiding the Albums tab and storing it makes the same row open the news detail page
		// instead of the album.
		Tab albums = DBTabsManager.getInstance().getTab("Albums");
		albums.setDisplayed(false);
		DBTabsManager.getInstance().addTab(albums, false);
		tap(m_lvTicker, iAlbumRow);
		intent = nextActivity();
		assertEquals(WebDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, ((News) intent.getParcelableExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA)).getId());
		// Starting the detail intent and reading the WebView's last URL shows the page loads the
		// ticker view for news 4.
		assertTrue(shadowOf(detailPage(AppHost.start(intent)).getRefreshableView()).getLastLoadedUrl()
				.startsWith("http://news.example/ticker/TickerView.aspx?tickerid=4&"));
	}

	@Test
	public void facebookRowStandsOnceUnderTheBannerWhenTheListIsRebuiltBeforeItShows() throws Exception
	{
		launch();
		// the show event and a rebuild of the list come from worker threads; the looper runs both later
		DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "_id=2");
		Thread worker = new Thread(() -> {
			EventBus.getInstance().post(new OnShowExtraTickerItemEvent(TickerFragment.eListItemTag.FB_CONNECT, true));
			EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
		});
		worker.start();
		worker.join();
		AppHost.run(500);
		ArrayList<Integer> alTypes = new ArrayList<Integer>();
		// Types are read from position 1 on; the first two must be 80 then 10, and types 10 and 20
		// together may stand only once in the list.
		for (int i = 1; i < m_lvTicker.getAdapter().getCount(); i++)
		{
			alTypes.add(((News) m_lvTicker.getAdapter().getItem(i)).getType());
		}
		assertEquals(Arrays.asList(80, 10), alTypes.subList(0, 2));
		assertEquals(alTypes.toString(), 1, alTypes.stream().filter(iType -> iType == 10 || iType == 20).count());
	}

	@Test
	public void newsRowOpensItsPageInTheDetailScreen() throws Exception
	{
		launch();
		// Row 2 is the first news card; row 1 holds the banner.
		tap(m_lvTicker, 2);
		Intent intent = nextActivity();
		assertEquals(WebDetailActivity.class.getName(), intent.getComponent().getClassName());
		WebDetailActivity detail = (WebDetailActivity) AppHost.start(intent);
		AppHost.run(300);
		HTML5WebView html5WebView = detailPage(detail);
		WebView webView = html5WebView.getRefreshableView();
		String strUrl = "http://news.example/ticker/TickerView.aspx?tickerid=1";
		// sysname=Android must follow the row's URL directly as the next parameter.
		assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(strUrl + "&sysname=Android"));
		// The title is a word, a comma and a date in the form dd.MM.yyyy.
		assertTrue(detail.getSupportActionBar().getTitle().toString().matches("\\w+, \\d\\d\\.\\d\\d\\.\\d{4}.*"));
		// the share action offers the apps that take text and sends them the row's URL
		ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Send";
		// Registers one app for text/plain ACTION_SEND, so the share submenu has exactly one entry
		// to check and invoke.
		shadowOf(m_main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		MenuBuilder menu = new MenuBuilder(detail);
		detail.onCreateOptionsMenu(menu);
		SubMenu apps = menu.addSubMenu("share");
		// onPrepareSubMenu fills the submenu as the action bar does when it opens.
		menu.findItem(R.id.menu_item_ticker_share).getActionProvider().onPrepareSubMenu(apps);
		assertEquals("Mail", apps.getItem(0).getTitle().toString());
		((MenuItemImpl) apps.getItem(0)).invoke();
		Intent share = nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.example.mail.Send", share.getComponent().getClassName());
		assertEquals(strUrl, share.getStringExtra(Intent.EXTRA_TEXT));
		// pull to refresh loads the page again
		webView.loadUrl("about:blank");
		pull(html5WebView);
		AppHost.run(300);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(strUrl));
		// the page's picture link shows the picture full screen
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "slitte://picture=http://news.example/images/band_640x360.png");
		assertEquals("http://news.example/images/band_640x360.png", nextActivity().getStringExtra("INTENT_EXTRA_URL"));
		// back goes through the page history, then closes
		shadowOf(webView).pushEntryToHistory(strUrl);
		shadowOf(webView).pushEntryToHistory("http://news.example/ticker/more.html");
		// Two history entries give one step back: the first back goes back once and keeps the
		// screen, the second finishes it.
		detail.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(detail.isFinishing());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		// the banner links into the app: the bridge selects its tab
		tap(m_lvTicker, 1);
		ViewPager pager = (ViewPager) m_main.findViewById(R.id.main_view_pager);
		// The pager's current title shows the tab chosen, and a null next intent shows no screen
		// was opened for the tap.
		assertEquals("SPEISEKARTE", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		assertNull(nextActivity());
		// without network taps do nothing and the detail screen loads nothing
		shadowOf((ConnectivityManager) m_main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(m_lvTicker, 2);
		assertNull(nextActivity());
		// The same intent as before starts a new detail screen, and without network no URL reaches
		// its page.
		detail = (WebDetailActivity) AppHost.start(intent);
		assertNull(shadowOf(detailPage(detail).getRefreshableView()).getLastLoadedUrl());
	}

	@Test
	public void orderRowCancelsTheOrderAndGoesAtItsExpiry() throws Exception
	{
		launch();
		// an order, then the ticker update that the order screen asks for
		OrderArticleResManager.getInstance().getOrderList().put("7", new ArrayList<Article>(Arrays.asList(DBArticleManager.getInstance().getArticle(7))));
		OrderArticleResManager.getInstance().setTableNumber(5, false);
		PayBitSystemConnector.getInstance().sendOrderRequest(m_main, 0);
		PayBitSystemConnector.getInstance().dismissDialog();
		// A data request for the ticker brings the order's news row from the server.
		m_main.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
		waitFor(() -> rowOf(ticker(), "Deine Bestellung Nr.") >= 0);
		ListView lv = ticker();
		int iRow = rowOf(lv, "Deine Bestellung Nr.");
		News order = (News) lv.getItemAtPosition(iRow);

		tap(lv, iRow);
		// The confirmation's texts in order: title, message with the order number, then the two
		// buttons.
		assertEquals("[Bestellung stornieren][Möchtest du die Bestellung " + order.getOrderNo() + " stornieren?][Ja][Nein]", dialogText());
		clickDialogButton("Ja");
		// Waits for the result dialog saying the order was cancelled; then the news must be gone
		// from the database and, after a wait, from the list.
		waitFor(() -> dialogText().contains("storniert"));
		assertNull(DBNewsManager.getInstance().getNews(order.getId()));
		waitFor(() -> rowOf(ticker(), "Deine Bestellung Nr.") < 0);
		// an order entry goes from the list and the database at its expiry time
		long lExpiry = System.currentTimeMillis() / 1000 + 2;
		DBNewsManager.getInstance().addNews(new JSONObject("{ID:901, Type:3, CreationTimeStamp:" + lExpiry + ", Message:'Bestellung 99 ist abholbereit.',"
				+ " Data:{OrderID:99, OrderNo:99, ExpirationTimeStamp:" + lExpiry + "}}"), false);
		// The update event makes the list reload from the database, which now holds news 901 added
		// directly.
		EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
		waitFor(() -> rowOf(ticker(), "Bestellung 99") >= 0);
		waitFor(() -> rowOf(ticker(), "Bestellung 99") < 0);
		assertNull(DBNewsManager.getInstance().getNews(901L));
	}

	private ListView ticker()
	{
		return (ListView) m_main.findViewById(R.id.lvFragmentTickerList);
	}

	/** The first row that shows the text, -1 if none */
	static int rowOf(ListView _lv, String _strText)
	{
		// The null checks let waitFor call this while the list or its adapter is not there yet; it
		// returns -1 then too.
		for (int i = 0; _lv != null && _lv.getAdapter() != null && i < _lv.getAdapter().getCount(); i++)
		{
			if (texts(row(_lv, i)).contains(_strText))
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void rssTabShowsItsItemsInItsDisplayType() throws Exception
	{
		launch();
		// The title finds the tab in the strip; the tab name Tapp1001 finds its screen by its Tab
		// arguments.
		ListView lv = selectTab("Neuigkeiten", "Tapp1001");
		String strRows = rows(lv);
		// (?s) lets .* cross line ends; each of the two rows ends in a date that starts with a
		// digit.
		assertTrue(strRows, strRows.matches("(?s)\\[Stadtnachrichten\\]\\[Die Hauptstraße ist ab Montag wieder frei.\\]\\[\\d.*\n"
				+ "\\[Stadtnachrichten\\]\\[Der Wochenmarkt .*\\]\\[\\d.*\n"));
		// the server changes the tab: short rows, a hint, no dates
		Tab tab = DBTabsManager.getInstance().getTab("Tapp1001");
		// The changes are stored with addTab and then announced by the RSS push, the way a change
		// from the server arrives.
		tab.setRssDisplayType(2);
		tab.setHintText("Neues aus der Stadt");
		tab.setShowRSSDate(false);
		DBTabsManager.getInstance().addTab(tab, false);
		push("rss-Tapp1001");
		// The list had two rows; any other count shows it was rebuilt in the new display type.
		waitFor(() -> lv.getAdapter().getCount() != 2);
		assertEquals("[Neues aus der Stadt]\n[Stadtnachrichten]\n[Stadtnachrichten]\n", rows(lv));

		// With the hint as row 0, row 2 is the second news, id 101.
		tap(lv, 2);
		Intent intent = nextActivity();
		assertEquals(101, ((News) intent.getParcelableExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA)).getId());

		// the server takes the hint back; news that come later show
		tab.setHintText(null);
		DBTabsManager.getInstance().addTab(tab, false);
		push("rss-Tapp1001");
		// The 2 s let the hint's removal take effect before the new news goes in.
		AppHost.run(2000);
		// News 103 is added under the tab with the current time, so it is the newest, and a push
		// reloads the list.
		DBNewsManager.getInstance().addNews(new JSONObject("{ID:103, Type:50, TappName:'Tapp1001', TimeStamp:" + System.currentTimeMillis() / 1000
				+ ", CreationTimeStamp:" + System.currentTimeMillis() / 1000 + ", Caption:'Marktplatz', Message:'Neu'}"), false, tab);
		push("rss-Tapp1001");
		waitFor(() -> rows(lv).contains("[Marktplatz]"));
	}

	@Test
	public void schedulerShowsTheEventsAndOpensTheOneTapped() throws Exception
	{
		launch();
		ListView lv = selectTab("Termine", "Scheduler");
		String strRows = rows(lv);
		// The rows must show Live-Musik then Quiz-Abend, each after a number and a word.
		assertTrue(strRows, strRows.matches("(?s)\\[\\d+\\]\\[\\w+\\]\\[Live-Musik\\].*\n\\[\\d+\\]\\[\\w+\\]\\[Quiz-Abend\\].*\n"));

		tap(lv, 0);
		Intent intent = nextActivity();
		assertEquals("Live-Musik", ((Event) intent.getParcelableExtra(WebDetailActivity.INTENT_EXTRA_EVENT_DATA)).getName());
		WebDetailActivity detail = (WebDetailActivity) AppHost.start(intent);
		assertTrue(shadowOf(detailPage(detail).getRefreshableView()).getLastLoadedUrl()
				.startsWith("http://app.example/tapps/events.html?sysname=Android"));
		// a picture of the page shows in full, at its address as it is
		WebView page = detailPage(detail).getRefreshableView();
		// The address keeps its upper-case path and .PNG exactly as given.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "slitte://picture=http://portal.example/Images/Burger.PNG");
		AppHost.run(300);
		assertEquals("http://portal.example/Images/Burger.PNG", nextActivity().getStringExtra("INTENT_EXTRA_URL"));
		// long press offers the calendar; the click that follows it is swallowed
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 1, 1);
		tap(lv, 1);
		intent = nextActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals("Quiz-Abend", intent.getStringExtra(CalendarContract.Events.TITLE));
		assertNull(nextActivity());
		// an update brings a new event and an ended one: the ended one goes, and the row tapped
		// is the row shown
		long lNow = System.currentTimeMillis() / 1000;
		DBEventsManager.getInstance().addEvent(event(601, "Frühschoppen", lNow + 3600, lNow + 7200));
		DBEventsManager.getInstance().addEvent(event(602, "Vorbei", lNow - 7200, lNow - 3600));
		push("2");
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertTrue(texts(row(lv, 0)).contains("[Frühschoppen]"));
		// The tap must open Frühschoppen, the item the rebuilt list shows in row 0.
		tap(lv, 0);
		assertEquals("Frühschoppen", ((Event) nextActivity().getParcelableExtra(WebDetailActivity.INTENT_EXTRA_EVENT_DATA)).getName());
		assertNull(DBEventsManager.getInstance().getEvent(602));
		// the list goes by the minute: one that ends within this minute goes, and the list is
		// reloaded, when the next minute begins (its timer fires at once as the looper's clock moves on)
		waitFor(() -> System.currentTimeMillis() % 60000 < 50000);
		// The last second of the current minute: at 12:34:20 this is the seconds value of
		// 12:34:59.
		long lMinuteEnd = System.currentTimeMillis() / 60000 * 60 + 59;
		DBEventsManager.getInstance().addEvent(event(603, "Gleich vorbei", lNow - 3600, lMinuteEnd));
		push("2");
		waitFor(() -> rowOf(lv, "Gleich vorbei") >= 0);
		// Wall time must pass lMinuteEnd, as the event's end is compared with the real clock;
		// idleFor then moves the looper's clock two minutes on so the minute timer fires.
		while (System.currentTimeMillis() / 1000 <= lMinuteEnd)
		{
			Thread.sleep(200);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> rowOf(lv, "Gleich vorbei") < 0);
		assertNull(DBEventsManager.getInstance().getEvent(603));
		assertTrue(rowOf(lv, "Frühschoppen") >= 0);
		// the etickets tab: its hint above its tickets
		ListView lvTickets = selectTab("Tickets", "eTickets");
		strRows = rows(lvTickets);
		assertTrue(strRows, strRows.matches("(?s)\\[Zeig dein Ticket am Einlass vor.\\]\n.*\\[Quiz-Abend\\].*\n.*\\[Silvesterparty\\].*\n"));
	}

	private static Event event(long _lId, String _strName, long _lStart, long _lEnd)
	{
		Event event = new Event();
		event.setId(_lId);
		event.setName(_strName);
		// The setters take int seconds, so the long times are cast.
		event.setStartTimeInt((int) _lStart);
		event.setEndTimeInt((int) _lEnd);
		event.setURL("http://app.example/tapps/events.html");
		event.setIsEvent(1);
		return event;
	}

	@Test
	public void tickerShowsTheNewsAsCardsUnderHeaderAndBanner() throws Exception
	{
		launch();
		assertTrue(((ImageView) m_main.findViewById(R.id.ivFragmentTickerHeader)).getDrawable() instanceof BitmapDrawable);
		// Row 1 is the banner with its image, row 2 the first news card with its date as
		// dd.MM.yyyy HH:mm and an image on top, row 3 the next news.
		assertTrue(((ImageView) row(m_lvTicker, 1).findViewById(R.id.ivItemAdBannerImage)).getDrawable() instanceof BitmapDrawable);
		assertTrue(texts(row(m_lvTicker, 2)).matches("\\[Heute Abend Live-Musik ab 20 Uhr!\\]\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\\]"));
		assertTrue(((ImageView) row(m_lvTicker, 2).findViewById(R.id.ivTickerCardImageTop)).getDrawable() instanceof BitmapDrawable);
		assertTrue(texts(row(m_lvTicker, 3)).startsWith("[Ab sofort gibt es unsere Burger auch vegetarisch.]"));
		// an update that drops a news rebuilds the list where it was scrolled to
		m_lvTicker.setSelectionFromTop(3, 0);
		AppHost.run(300);
		ListAdapter adapter = m_lvTicker.getAdapter();
		DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "_id=2");
		EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
		// A different adapter object is how the rebuild shows.
		waitFor(() -> m_lvTicker.getAdapter() != adapter);
		AppHost.run(300);
		assertEquals(3, m_lvTicker.getFirstVisiblePosition());
		assertEquals(-1, rowOf(m_lvTicker, "Burger"));
		// an empty ticker shows an empty list
		DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "tappname=''");
		EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
		waitFor(() -> m_lvTicker.getAdapter().getCount() == 1);
	}

	@Test
	public void tickerDataProviderServesTheNewsAndTellsOfUpdates() throws Exception
	{
		launch();
		// The observer takes descendants, so a change sent for this URI or one below it reaches
		// onChange.
		Uri uri = Uri.parse("content://com.Renrivo.android.Slitte6379809199.tickerdataprovider/news");
		// An array so the anonymous observer can set the flag; with no Handler, onChange runs on
		// the thread that sends the change.
		final boolean[] baChanged = { false };
		m_main.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean _bSelfChange)
			{
				baChanged[0] = true;
			}
		});
		assertTrue(messages(uri).contains("Heute Abend Live-Musik ab 20 Uhr!"));
		// the ticker changes: the provider tells, and serves the new state
		DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "_id=1");
		EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
		// The update event makes the provider send a change; the queries after it must show the
		// new state.
		waitFor(() -> baChanged[0]);
		assertFalse(messages(uri).contains("Heute Abend Live-Musik ab 20 Uhr!"));
		assertTrue(messages(uri).contains("Ab sofort gibt es unsere Burger auch vegetarisch."));
	}

	private ArrayList<String> messages(Uri _uri)
	{
		ArrayList<String> alMessages = new ArrayList<String>();
		// Each call queries the provider through the ContentResolver and reads the message column
		// by name.
		Cursor cursor = m_main.getContentResolver().query(_uri, null, null, null, null);
		while (cursor.moveToNext())
		{
			alMessages.add(cursor.getString(cursor.getColumnIndex("message")));
		}
		cursor.close();
		return alMessages;
	}

	@Test
	public void updateRowOpensTheStoreWhenTheServerHasANewerVersion() throws Exception
	{
		// A version code of 0 makes any version the server reports newer, so row 1 becomes the
		// update row.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
		launch();
		assertEquals("[" + m_main.getString(R.string.news_new_version) + "]", texts(row(m_lvTicker, 1)));
		tap(m_lvTicker, 1);
		Intent intent = nextActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The view intent must point to the store's app details page.
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
	}

	@Test
	public void whenAdminDeletesAnEntryInEachListStyleItIsGone() throws Exception
	{
		launch();
		// The wait for the Administratoren group shows the login's answer has put this user in it;
		// the delete icons checked below show only then.
		FacebookManager.login(m_main, null);
		waitFor(() -> SlitteApp.isInUACGroup("Administratoren"));
		// the ticker's cards
		View vRow = deleteAsAdmin(m_lvTicker, rowOf(m_lvTicker, "Unser neuer Cocktail"), R.id.ivTickerCardShortDeleteIcon);
		waitFor(() -> rowOf(ticker(), "Unser neuer Cocktail") < 0);
		assertNull(DBNewsManager.getInstance().getNews(3L));
		// a stale row: the server has it no more
		vRow.findViewById(R.id.ivTickerCardShortDeleteIcon).performClick();
		clickDialogButton("Ja");
		waitFor(() -> dialogText().contains(m_main.getString(R.string.ticker_delete_entry_failure_text)));
		clickDialogButton("OK");
		// the RSS tab's compact rows, then its short rows
		for (final int iDisplayType : new int[] { 1, 2 })
		{
			Tab tab = DBTabsManager.getInstance().getTab("Tapp1001");
			tab.setRssDisplayType(iDisplayType);
			DBTabsManager.getInstance().addTab(tab, false);
			push("rss-Tapp1001");
			final ListView lv = selectTab("Neuigkeiten", "Tapp1001");
			// 3 - type rows before and one fewer after: 2 then 1 for type 1, 1 then 0 for type 2.
			waitFor(() -> lv.getAdapter().getCount() == 3 - iDisplayType);
			AppHost.run(300);
			// The id is read before the delete, to check the database after it.
			final long lId = ((News) lv.getItemAtPosition(0)).getId();
			// Compact rows carry the full delete icon, short rows the short one.
			deleteAsAdmin(lv, 0, iDisplayType == 1 ? R.id.ivTickerCardDeleteIcon : R.id.ivTickerCardShortDeleteIcon);
			waitFor(() -> lv.getAdapter().getCount() == 2 - iDisplayType);
			assertNull(DBNewsManager.getInstance().getNews(lId));
		}
	}

	/** Taps the delete icon of the row as the list shows it to an admin, and confirms */
	private static View deleteAsAdmin(ListView _lv, int _iPosition, int _iIconId)
	{
		View vRow = row(_lv, _iPosition);
		// The icon must be visible, which a row shows only to an admin.
		assertEquals(View.VISIBLE, vRow.findViewById(_iIconId).getVisibility());
		vRow.findViewById(_iIconId).performClick();
		assertTrue(dialogText().contains("Möchtest du diesen Eintrag löschen?"));
		clickDialogButton("Ja");
		return vRow;
	}
}
