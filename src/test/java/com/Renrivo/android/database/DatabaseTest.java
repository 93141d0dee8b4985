/*
 * Runs the database managers under Robolectric and checks what they give back after a given
 * sequence of adds, resends and deletes. The tests cover news, albums, events, article data, tabs
 * and InterCom threads, each written and read through its own manager. One test reads ticker news
 * through a content resolver query instead. Several tests depend on call order, such as reading
 * tabs or albums before a later sync round, or saving a thread before its messages.
 */
package com.Renrivo.android.database;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DB managers store and give back what the app feeds them, in the order the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	/**
	 * Parses the lenient literals the tests use, with unquoted keys and single-quoted strings,
	 * which org.json accepts; a malformed literal throws and fails the test.
	 */
	private static JSONObject json(String _strJson) throws Exception
	{
		return new JSONObject(_strJson);
	}

	/** Each test has a new app and database file; the managers are singletons bound to the old one. */
	@Before
	public void newManagers()
	{
		// Has to run before any getInstance call in a test, so counts such as the single news
		// expected below see only that test's rows.
		AppHost.clearDatabase();
	}

	@Test
	public void tickerNewsWithImagesComeBack() throws Exception
	{
		DBNewsManager news = DBNewsManager.getInstance();
		// The false argument stores the news as unread, which the isRead check confirms; the call
		// reports success with true.
		assertTrue(news.addNews(json("{ID:7, Type:1, CreationTimeStamp:1400000000, Name:'Slitte', Message:'Live-Musik', URL:'http://x/7',"
				+ " Images:[{URL:'http://x/7a.jpg', Width:640, Height:480}, {URL:'http://x/7b.jpg'}]}"), false));

		News stored = news.getNews(7L);
		assertEquals("Live-Musik", stored.getMessage());
		assertFalse(stored.isRead());
		assertEquals(2, stored.getImageUrls().size());
		// No image position is sent, so the stored position is expected to be TOP's ordinal.
		assertEquals(News.eImagePosition.TOP.ordinal(), stored.getImagePosition());
		// getNews(null, 0) lists news not bound to a tab, and the one news added above is the only
		// row.
		assertEquals(1, news.getNews(null, 0).size());
	}

	@Test
	public void resentNewsReplacesItsRowAndImages() throws Exception
	{
		DBNewsManager news = DBNewsManager.getInstance();
		news.addNews(json("{ID:7, Type:1, Message:'alt', Images:[{URL:'http://x/a.jpg'}, {URL:'http://x/b.jpg'}]}"), false);
		// ID 7 is sent again, this time with read true. The row and both old images are replaced
		// rather than appended, so there is one row, one image, the new message and the read
		// state.
		news.addNews(json("{ID:7, Type:1, Message:'neu', Images:[{URL:'http://x/c.jpg', Width:300, Height:400}]}"), true);

		ArrayList<News> alNews = news.getNews(null, 0);
		assertEquals(1, alNews.size());
		assertEquals("neu", alNews.get(0).getMessage());
		assertTrue(alNews.get(0).isRead());
		assertEquals("http://x/c.jpg", alNews.get(0).getImageUrls().get(0).getURL());
		assertEquals(1, alNews.get(0).getImageUrls().size());
	}

	@Test
	public void orderNewsComeFirstWithTheirOrder() throws Exception
	{
		DBNewsManager news = DBNewsManager.getInstance();
		news.addNews(json("{ID:1, Type:1, CreationTimeStamp:2000}"), false);
		// Type 3 news carries order fields in a nested Data object, and a null PickupTime is
		// expected back as null.
		news.addNews(json("{ID:2, Type:3, CreationTimeStamp:1000, Name:'Bestellung 17',"
				+ " Data:{OrderID:40, OrderNo:17, PickupTime:null, ExpirationTimeStamp:5000}}"), false);

		// The order news has CreationTimeStamp 1000, older than the ticker news at 2000, yet it is
		// expected at index 0, so order news sort ahead of the rest.
		News order = news.getNews(null, 0).get(0);
		assertEquals(17, order.getOrderNo());
		assertEquals(40, order.getOrderId());
		assertNull(order.getPickupTime());
		assertEquals(5000, order.getExpirationTimestamp());
	}

	@Test
	public void rssNewsStayInTheirTabAndRaiseItsTimestamp() throws Exception
	{
		// The tab has to exist before the RSS news that names it, because adding that news raises
		// the tab's timestamp from 100 to the news TimeStamp of 500.
		DBTabsManager.getInstance().addTab(new Tab(json("{Name:'Tapp1001', Display:1, TimeStamp:100, TappTypeID:6}")));
		Tab tab = DBTabsManager.getInstance().getTab("Tapp1001");

		DBNewsManager.getInstance().addNews(json("{ID:101, Type:50, TappName:'Tapp1001', TimeStamp:500, Name:'RSS'}"), false, tab);

		assertEquals(1, DBNewsManager.getInstance().getNews("Tapp1001", 0).size());
		// The type 50 news is listed only under its tab name, not with the tab-less news.
		assertTrue(DBNewsManager.getInstance().getNews(null, 0).isEmpty());
		assertEquals(500, DBTabsManager.getInstance().getTab("Tapp1001").getTimestamp());
	}

	@Test
	public void pushNewsIsStoredAsUnreadTickerNewsUnlessKnown() throws Exception
	{
		DBNewsManager news = DBNewsManager.getInstance();
		// Stored as read from the server first, so the later push with the same ID must not
		// overwrite it.
		news.addNews(json("{ID:124, Type:1, Message:'vom Server'}"), true);

		// The part of T after the semicolon is the news ID, which getNews(123L) finds below. ID
		// 123 is unknown, so a new unread news is made from the alert text.
		news.addNews(new JsonPushBaseModel(json("{aps:{alert:'Heute Happy Hour'}, T:'1;123'}")));
		// ID 124 already exists, so this push is expected to leave the server's message and read
		// state alone.
		news.addNews(new JsonPushBaseModel(json("{aps:{alert:'schon da'}, T:'1;124'}")));

		News pushed = news.getNews(123L);
		assertEquals("Heute Happy Hour", pushed.getMessage());
		assertEquals(News.TYPE_NEWS, pushed.getType());
		assertFalse(pushed.isRead());
		assertEquals("vom Server", news.getNews(124L).getMessage());
		assertTrue(news.getNews(124L).isRead());
	}

	@Test
	public void tickerProviderAnswersTheTickerNewsNewestFirst() throws Exception
	{
		DBNewsManager.getInstance().addNews(json("{ID:1, Type:1, CreationTimeStamp:1000, Message:'alt'}"), true);
		DBNewsManager.getInstance().addNews(json("{ID:2, Type:1, CreationTimeStamp:2000, Message:'neu'}"), false);
		DBNewsManager.getInstance().addNews(json("{ID:3, Type:50, TappName:'Tapp1001', CreationTimeStamp:3000}"), false);

		// Queries the app's ticker content provider instead of the manager. Of the three news,
		// only IDs 1 and 2 are expected, since ID 3 is type 50 and bound to a tab.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.Renrivo.android.Slitte6379809199.tickerdataprovider/news"), null, null, null, null);
		assertEquals(2, cursor.getCount());
		// The first row is 'neu' at 2000, ahead of 'alt' at 1000, so rows come newest first. Its
		// read column is 0 because it was added with false.
		cursor.moveToFirst();
		assertEquals("neu", cursor.getString(cursor.getColumnIndex("message")));
		assertEquals(0, cursor.getInt(cursor.getColumnIndex("read")));
		assertNotNull(cursor.getString(cursor.getColumnIndex("formatedtime")));
		cursor.close();
	}

	@Test
	public void albumsComeBackWithTheirImages() throws Exception
	{
		DBAlbumsManager albums = DBAlbumsManager.getInstance();
		// Returns null, not an empty list, while no album is stored.
		assertNull(albums.getAlbums());
		albums.addAlbum(json("{AlbumID:3, Name:'Sommerfest', CreatedTimestamp:1400000000, Images:["
				+ "{AlbumImageID:31, Position:2, Source:'http://x/31.jpg', Thumbnail:'http://x/31_t.jpg'},"
				+ "{AlbumImageID:30, Position:1, Source:'http://x/30.jpg', Thumbnail:'http://x/30_t.jpg'}]}"), true);

		Album album = albums.getAlbums().get(0);
		assertEquals("Sommerfest", album.getName());
		assertEquals(2, album.getImageCount());
		// The thumbnail comes from image 30, which has the lowest Position, although image 31 is
		// listed first in the JSON.
		assertEquals("http://x/30_t.jpg", album.getThumbnail());
		ArrayList<AlbumImage> alImages = albums.getAlbumImages(3);
		// Images come back in Position order, 30 then 31.
		assertEquals("http://x/30.jpg", alImages.get(0).getSource());
		assertEquals("http://x/31.jpg", alImages.get(1).getSource());
	}

	@Test
	public void albumImagesDeletedOnTheServerAndDroppedAlbumsGo() throws Exception
	{
		DBAlbumsManager albums = DBAlbumsManager.getInstance();
		// Each round reads the albums first, as a sync round does, before its adds.
		albums.getAlbums();
		albums.addAlbum(json("{AlbumID:3, Images:[{AlbumImageID:30, Source:'http://x/30.jpg'}, {AlbumImageID:31, Source:'http://x/31.jpg'}]}"), true);
		albums.addAlbum(json("{AlbumID:4, Images:[{AlbumImageID:40, Source:'http://x/40.jpg'}]}"), true);

		albums.getAlbums();
		// Only image 31 is sent, marked Deleted:1, so it goes away. Image 30 is not mentioned and
		// stays, leaving album 3 with one image.
		albums.addAlbum(json("{AlbumID:3, Images:[{AlbumImageID:31, Deleted:1, Source:'http://x/31.jpg'}]}"), false);
		// Album 4 is dropped with two calls, one for its row and one for its images, and the
		// asserts below check that neither is left.
		albums.deleteAlbum(4);
		albums.deleteImages(4);

		assertEquals(1, albums.getAlbums().size());
		assertEquals(1, albums.getAlbumImages(3).size());
		assertTrue(albums.getAlbumImages(4).isEmpty());
	}

	/**
	 * Builds an in-memory event with only the fields the event tests check. The int start time
	 * orders the lists.
	 */
	private static Event event(long _lId, int _iStart, int _iIsEvent, int _iIsETicket)
	{
		Event event = new Event();
		event.setId(_lId);
		event.setName("Event " + _lId);
		event.setStartTimeInt(_iStart);
		event.setIsEvent(_iIsEvent);
		event.setIsETicket(_iIsETicket);
		return event;
	}

	@Test
	public void eventsAndETicketsAreListedByTheirFlags()
	{
		DBEventsManager events = DBEventsManager.getInstance();
		// Clears both lists so the three events below are the only rows.
		events.deleteAllEvents();
		events.deleteAllETickets();
		// Event 1 is only an event, event 2 is both an event and an e-ticket, and event 3 is only
		// an e-ticket.
		events.addEvent(event(1, 3000, 1, 0));
		events.addEvent(event(2, 1000, 1, 1));
		events.addEvent(event(3, 2000, 0, 1));

		// Rows with the event flag come back by start time: 2 at 1000, then 1 at 3000. Event 3 is
		// not in the list.
		ArrayList<Event> alEvents = events.getEvents(false);
		assertEquals(2, alEvents.get(0).getId());
		assertEquals(1, alEvents.get(1).getId());
		// E-tickets come back by start time: 2 at 1000, then 3 at 2000.
		ArrayList<Event> alTickets = events.getEvents(true);
		assertEquals(2, alTickets.get(0).getId());
		assertEquals(3, alTickets.get(1).getId());
		assertEquals(1, alTickets.get(0).getIsEvent());
	}

	@Test
	public void nextSyncClearsEventsAndTicketsWithBothFlags()
	{
		DBEventsManager events = DBEventsManager.getInstance();
		events.addEvent(event(1, 3000, 1, 0));
		events.addEvent(event(2, 1000, 1, 1));
		events.addEvent(event(3, 2000, 0, 1));

		// Deleting events keeps the rows that are e-tickets, including the combined event 2. Two
		// tickets remain, and the event list is null rather than empty.
		events.deleteAllEvents();
		assertEquals(2, events.getEvents(true).size());
		assertNull(events.getEvents(false));
		events.deleteAllETickets();
		assertNull(events.getEvents(true));
	}

	@Test
	public void articleAreaWithGroupsArticlesAndOptionGroups() throws Exception
	{
		DBArticleManager articles = DBArticleManager.getInstance();
		// Area 1 owns groups 11 and 12. Group 30 has area 0, which places it beside the areas on
		// the start list.
		assertTrue(articles.addArticleArea(json("{ID:1, Name:'Getraenke', SortID:1, ImageID:9}")));
		articles.addArticleGroup(new ArticleGroup(json("{ArticleGroupID:11, ArticleGroupName:'Bier', SortID:2, ArticleAreaID:1}")));
		articles.addArticleGroup(new ArticleGroup(json("{ArticleGroupID:12, ArticleGroupName:'Leer', SortID:1, ArticleAreaID:1}")));
		articles.addArticleGroup(new ArticleGroup(json("{ArticleGroupID:30, ArticleGroupName:'Kaffee', SortID:3, ArticleAreaID:0}")));
		articles.addArticleOptionGroup(new ArticleOptionGroup(json("{ArticleOptionGroupID:100, ArticleOptionGroupName:'Groesse', OptionType:1,"
				+ " MandatoryFlag:1, Options:[{ArticleOptionID:1001, ArticleOptionName:'0,3 l', PriceBrutto:0, Checked:1},"
				+ " {ArticleOptionID:1002, ArticleOptionName:'0,5 l', PriceBrutto:0.8}]}")));
		articles.addArticle(new Article(json("{ArticleID:3, ArticleName:'Pils', PriceBrutto:3.2, ArticleGroupID:11, SortID:1, ArticleOptionGroups:[100]}")));
		articles.addArticle(new Article(json("{ArticleID:8, ArticleName:'Espresso', PriceBrutto:2.1, ArticleGroupID:30}")));

		// The start list mixes areas and groups that have no area. Area 'Getraenke' comes back as
		// an ArticleGroup with area ID -1, followed by group 30 'Kaffee'.
		ArrayList<ArticleGroup> alStart = articles.getArticleAreasAndArticleGroupsWithoutArticleArea();
		assertEquals(2, alStart.size());
		assertEquals("Getraenke", alStart.get(0).getName());
		assertEquals(-1, alStart.get(0).getArticleAreaId());
		assertEquals("Kaffee", alStart.get(1).getName());

		// Group 12 has no articles and is expected to be left out, so only group 11 comes back.
		ArrayList<ArticleGroup> alGroups = articles.getArticleGroups(1, false);
		assertEquals(1, alGroups.size());
		Article pils = articles.getArticles(alGroups.get(0), 0).get(0);
		// Prices are held in hundredths: 3.2 reads back as 320 and option price 0.8 as 80.
		assertEquals(320, pils.getPriceBrutto());
		assertEquals(2, pils.getArticleOptions().size());
		assertEquals(80, pils.getArticleOptions().get(1).getPriceBrutto());
		// The first of two options gets the top background. A lone option gets bg_full, as the
		// next test shows.
		assertEquals(R.drawable.bg_top, pils.getArticleOptions().get(0).getListViewBackgroundId());
		assertEquals("Groesse", pils.getArticleOptions().get(0).getArticleOptionGroup().getArticleOptionGroupName());

		ArticleOptionGroup optionGroup = articles.getOptionGroup(100);
		// OptionType 1 maps to the combobox type, and MandatoryFlag 1 maps to true.
		assertEquals(ArticleOptionGroup.OptionGroupType.OptionGroupTypeCombobox, optionGroup.getOptionGroupType());
		assertTrue(optionGroup.getMandatoryFlag());
	}

	@Test
	public void resentOptionGroupDropsOptionsNoLongerSent() throws Exception
	{
		DBArticleManager articles = DBArticleManager.getInstance();
		articles.addArticleGroup(new ArticleGroup(json("{ArticleGroupID:11, ArticleAreaID:1}")));
		articles.addArticleOptionGroup(new ArticleOptionGroup(json("{ArticleOptionGroupID:100, OptionType:2,"
				+ " Options:[{ArticleOptionID:1001}, {ArticleOptionID:1002}]}")));
		articles.addArticle(new Article(json("{ArticleID:3, ArticleGroupID:11, ArticleOptionGroups:[100]}")));
		// Option group 100 is resent with only option 1002, so option 1001 must disappear from
		// article 3. The remaining option becomes the only one and gets the full background.
		articles.addArticleOptionGroup(new ArticleOptionGroup(json("{ArticleOptionGroupID:100, OptionType:2, Options:[{ArticleOptionID:1002}]}")));

		Article article = articles.getArticle(3);
		assertEquals(1, article.getArticleOptions().size());
		assertEquals(1002, article.getArticleOptions().get(0).getArticleOptionId());
		assertEquals(R.drawable.bg_full, article.getArticleOptions().get(0).getListViewBackgroundId());
	}

	@Test
	public void defaultTabsOnFirstStartThenServerTabs() throws Exception
	{
		DBTabsManager tabs = DBTabsManager.getInstance();
		// The first getTabs on an empty store fills in default tabs, including 'Ticker', and
		// writes a tab order preference that starts with it.
		HashMap<String, Tab> hmDefaults = tabs.getTabs();
		assertTrue(hmDefaults.containsKey("Ticker"));
		assertTrue(Preferences.getPreference(RuntimeEnvironment.getApplication(), "last_tab_order", "").startsWith("Ticker"));

		// A sync round reads tabs, deletes them, then adds the server's tabs.
		tabs.getTabs(true);
		tabs.deleteAll();
		tabs.addTab(new Tab(json("{Name:'Tapp1001', Display:1, SortID:5, Text:'News', TappTypeID:6, ShowRSSDate:1}")), true);
		tabs.addTab(new Tab(json("{Name:'Tapp2000', Display:1, SortID:6, Text:'Web', URL:'http://x/', TappTypeID:1}")), true);
		// A tab with Display 0 is added, and getTabs is expected not to list it.
		tabs.addTab(new Tab(json("{Name:'Tapp2001', Display:0, TappTypeID:1}")), true);

		HashMap<String, Tab> hmTabs = tabs.getTabs();
		assertTrue(hmTabs.containsKey("Ticker"));
		assertFalse(hmTabs.containsKey("Tapp2001"));
		assertEquals("http://x/", hmTabs.get("Tapp2000").getUrl());
		// getTabs(true) returns a single tab here, a narrower set than getTabs().
		assertEquals(1, tabs.getTabs(true).size());
		assertTrue(tabs.getTab("Tapp1001").getShowRSSDate());
	}

	@Test
	public void nextTabSyncKeepsDefaultAndRssTabsOnly() throws Exception
	{
		DBTabsManager tabs = DBTabsManager.getInstance();
		tabs.getTabs();
		tabs.addTab(new Tab(json("{Name:'Tapp1001', Display:1, TappTypeID:6}")));
		tabs.addTab(new Tab(json("{Name:'Tapp2000', Display:1, TappTypeID:1}")));

		// deleteAll keeps the default 'Ticker' tab and the type 6 tab and removes the type 1 tab.
		tabs.deleteAll();

		assertNull(tabs.getTab("Tapp2000"));
		assertNotNull(tabs.getTab("Tapp1001"));
		assertNotNull(tabs.getTab("Ticker"));
	}

	@Test
	public void interComThreadWithMessagesFromTheServer() throws Exception
	{
		// Messages arrive newest first (ID 2, then ID 1). Read back by thread, they are ordered
		// oldest first by date.
		JsonInterComThreadModel thread = new JsonInterComThreadModel(json("{ThreadUID:'T1', Subject:'Reservierung', LastDate:1400000000,"
				+ " ReadFlag:false, UserUID:'U1', Messages:[{MessageID:2, Message:'Gern', Date:1400000100},"
				+ " {MessageID:1, Message:'Tisch fuer 4?', Date:1400000000}]}"));
		DBInterComManager intercom = DBInterComManager.getInstance();
		// The thread row is saved before its messages, and both calls report success.
		assertTrue(intercom.updateOrAddInterComThread(thread));
		assertTrue(intercom.addAllInterComMessagesFromThread(thread));

		assertEquals(1, intercom.getUnreadInterComThreadsCount());
		assertEquals("U1", intercom.getInterComUserUID());
		JsonInterComThreadModel stored = intercom.getAllInterComThreads().get(0);
		assertEquals("Reservierung", stored.getSubject());
		assertEquals(1400000000, stored.getLastDate());
		// LastDate is in seconds, and the last timestamp is in milliseconds: 1400000000 × 1000 =
		// 1400000000000.
		assertEquals(1400000000000L, intercom.getLastInterComTimeStamp());
		ArrayList<JsonInterComMessageModel> alMessages = intercom.getAllMessagesByThreadUID(thread.getThreadUID());
		assertEquals("Tisch fuer 4?", alMessages.get(0).getMessage());
		assertEquals(1400000100, alMessages.get(1).getDate());
	}

	@Test
	public void readThreadSentAgainIsUpdatedNotDoubled() throws Exception
	{
		DBInterComManager intercom = DBInterComManager.getInstance();
		intercom.updateOrAddInterComThread(new JsonInterComThreadModel(json("{ThreadUID:'T1', ReadFlag:false, Messages:[]}")));
		// The same ThreadUID with ReadFlag true updates the one row instead of adding a second, so
		// the unread count drops to 0.
		intercom.updateOrAddInterComThread(new JsonInterComThreadModel(json("{ThreadUID:'T1', ReadFlag:true, Messages:[]}")));

		assertEquals(1, intercom.getAllInterComThreads().size());
		assertEquals(0, intercom.getUnreadInterComThreadsCount());
		assertTrue(intercom.getAllInterComThreads().get(0).isReadFlag());

		// a new thread saved by two workers at once (InterComManager's saveThread and sendReadFlag)
		ExecutorService workers = Executors.newFixedThreadPool(2);
		// Runs 100 rounds, each saving one new thread from two workers at once. Both calls must
		// return true, and each UID must end up as a single row.
		for (int i = 0; i < 100; i++)
		{
			JsonInterComThreadModel thread = new JsonInterComThreadModel(json("{ThreadUID:'N" + i + "', Messages:[]}"));
			Future<Boolean> first = workers.submit(() -> intercom.updateOrAddInterComThread(thread));
			Future<Boolean> second = workers.submit(() -> intercom.updateOrAddInterComThread(thread));
			assertTrue(first.get() && second.get());
		}
		workers.shutdown();
		// 101 is thread T1 plus one row for each of N0 to N99, so a doubled insert from the race
		// would raise the count.
		assertEquals(101, intercom.getAllInterComThreads().size());
	}
}
