/*
 * Each test builds a model, often through the same database manager calls the app uses, puts it
 * into an Intent or Bundle under the key a screen reads, sends it through a Parcel with parcelled
 * and checks the fields that come back. The managers are singletons, so newManagers clears them
 * before each test. The parcel helper writes the whole Bundle, rewinds, and reads it with this
 * class's loader, which the Bundle needs to find the model classes when it reads a value.
 */
package com.Renrivo.android.slitte.data.model;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBNewsManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models survive the Parcel on their way between screens, under the extras the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest
{
	/**
	 * The managers keep their state between tests; clearing them keeps entries from an earlier
	 * test out of the lists that calls such as getAlbums().get(0) read.
	 */
	@Before
	public void newManagers()
	{
		DBAlbumsManager.getInstance().clearInstance();
		DBArticleManager.getInstance().clearInstance();
		DBNewsManager.getInstance().clearInstance();
	}

	/** Writes the extras to a Parcel and reads them back, as between two activities. */
	private static Bundle parcelled(Bundle _bundle)
	{
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(_bundle);
		// writeBundle leaves the position at the end of the data; without the rewind readBundle
		// would start past everything written.
		parcel.setDataPosition(0);
		// The loader is given so that the model classes behind the extras can be found when a
		// value is read.
		Bundle bundle = parcel.readBundle(ParcelTest.class.getClassLoader());
		parcel.recycle();
		return bundle;
	}

	private static Intent parcelled(Intent _intent)
	{
		// Only the extras cross the parcel, which is all the tests read; getExtras is non-null
		// here because every caller puts at least one extra.
		return new Intent().putExtras(parcelled(_intent.getExtras()));
	}

	@Test
	public void tickerNewsWithImagesToTheDetailScreen() throws Exception
	{
		// The news goes into the manager and is read back by its id, so what crosses the parcel is
		// the stored form, with its one image of 300 by 400.
		DBNewsManager.getInstance().addNews(new JSONObject("{ID:7, Type:1, Message:'Live-Musik', URL:'http://x/7',"
				+ " Images:[{URL:'http://x/7a.jpg', Width:300, Height:400}]}"), true);
		Intent intent = new Intent().putExtra("INTENT_EXTRA_NEWS_DATA", DBNewsManager.getInstance().getNews(7L));

		News news = parcelled(intent).getParcelableExtra("INTENT_EXTRA_NEWS_DATA");
		assertEquals("Live-Musik", news.getMessage());
		assertTrue(news.isRead());
		assertEquals(new NewsImage(300, 400, "http://x/7a.jpg"), news.getImageUrls().get(0));
		// The JSON gives no image position, and the ordinal of LEFT is what must arrive after
		// parcelling.
		assertEquals(News.eImagePosition.LEFT.ordinal(), news.getImagePosition());
	}

	@Test
	public void eventToTheDetailScreen()
	{
		// Built directly, without the database, so only the fields set here are checked; the
		// latitude is compared with a delta of 0, so the double must come back exactly.
		Event event = new Event();
		event.setId(12);
		event.setName("Sommerfest");
		event.setStartTimeInt(1400000000);
		event.setLatitude(51.5);
		event.setURL("http://x/event");
		event.setIsETicket(1);

		Event back = parcelled(new Intent().putExtra("INTENT_EXTRA_EVENT_DATA", event)).getParcelableExtra("INTENT_EXTRA_EVENT_DATA");
		assertEquals("Sommerfest", back.getName());
		assertEquals(1400000000, back.getStartTimeInt());
		assertEquals(51.5, back.getLatitude(), 0);
		assertEquals("http://x/event", back.getURL());
		assertEquals(1, back.getIsETicket());
	}

	@Test
	public void albumToTheImagesScreen() throws Exception
	{
		// The managers are cleared before each test, so this album is the only one and get(0)
		// picks it; its single Images entry gives the count of 1.
		DBAlbumsManager.getInstance().addAlbum(new JSONObject("{AlbumID:3, Name:'Sommerfest', Images:[{AlbumImageID:30, Thumbnail:'http://x/30_t.jpg'}]}"), true);
		Intent intent = new Intent().putExtra("INTENT_EXTRA_ALBUM_DATA", DBAlbumsManager.getInstance().getAlbums().get(0));

		Album album = parcelled(intent).getParcelableExtra("INTENT_EXTRA_ALBUM_DATA");
		assertEquals(3, album.getId());
		assertEquals("Sommerfest", album.getName());
		assertEquals(1, album.getImageCount());
		assertEquals("http://x/30_t.jpg", album.getThumbnail());
	}

	@Test
	public void articleAreaToTheArticleScreen() throws Exception
	{
		DBArticleManager articles = DBArticleManager.getInstance();
		// An area with one group under it and an article in that group; the list read back starts
		// with the area itself, with id 1, ImageID 9 as its area image and -1 as its own area id.
		articles.addArticleArea(new JSONObject("{ID:1, Name:'Getraenke', ImageID:9}"));
		articles.addArticleGroup(new ArticleGroup(new JSONObject("{ArticleGroupID:11, ArticleAreaID:1}")));
		articles.addArticle(new Article(new JSONObject("{ArticleID:3, ArticleGroupID:11}")));
		Intent intent = new Intent().putExtra("INTENT_EXTRA_ARTICLEGROUP_DATA", articles.getArticleAreasAndArticleGroupsWithoutArticleArea().get(0));

		ArticleGroup area = parcelled(intent).getParcelableExtra("INTENT_EXTRA_ARTICLEGROUP_DATA");
		assertEquals(1, area.getId());
		assertEquals("Getraenke", area.getName());
		assertEquals(-1, area.getArticleAreaId());
		assertEquals(9, area.getAreaImageId());
	}

	@Test
	public void unpaidOrderWithItsArticlesAndOptions() throws Exception
	{
		// One article, 2 ordered and 1 paid, with one checked option of 0.8; the 400 checked below
		// matches (3.2 + 0.8) × 100, the price with its option for the one unpaid unit.
		UnpaidOrder order = new UnpaidOrder(new JSONObject("{OrderID:5, TableNumber:'12', OrderTime:1400000000, Articles:[{ArticleID:3,"
				+ " ArticleName:'Pils', Price:3.2, Amount:2, PaidAmount:1, Options:[{ArticleOptionID:1002, PriceBrutto:0.8, Checked:1}]}]}"));
		// The order and its articles go under two keys, the articles as a separate ArrayList
		// extra; both must come back from the one Bundle.
		Intent intent = new Intent().putExtra("INTENT_EXTRA_UNPAIDARTICLE_DATA", order)
				.putParcelableArrayListExtra("INTENT_EXTRA_BOOKING_DATA", order.getArticles());

		Intent back = parcelled(intent);
		UnpaidOrder orderBack = back.getParcelableExtra("INTENT_EXTRA_UNPAIDARTICLE_DATA");
		assertEquals("12", orderBack.getTablenumber());
		assertEquals(1400000000, orderBack.getTimestamp());
		ArrayList<Article> alArticles = back.getParcelableArrayListExtra("INTENT_EXTRA_BOOKING_DATA");
		assertEquals("Pils", alArticles.get(0).getArticleName());
		assertEquals(1, alArticles.get(0).getUnpaidAmount());
		assertEquals(400, alArticles.get(0).getTotalPrice(false));
	}

	@Test
	public void tabAsFragmentArguments() throws Exception
	{
		Bundle bundle = new Bundle();
		// HintText:null must arrive as Java null rather than the text "null", which assertNull
		// checks after the round trip.
		bundle.putParcelable("TAB_ARGS_PARCEL", new Tab(new JSONObject("{Name:'Tapp2000', Display:1, SortID:6, Text:'Web', URL:'http://x/', TappTypeID:1, HintText:null}")));

		Tab tab = parcelled(bundle).getParcelable("TAB_ARGS_PARCEL");
		assertEquals("Tapp2000", tab.getName());
		assertNull(tab.getHintText());
		assertEquals("http://x/", tab.getUrl());
		assertEquals(6, tab.getSortId());
		assertEquals(1, tab.getTappTypeID());
	}

	@Test
	public void settingsToTheDataService() throws Exception
	{
		Settings settings = new Settings(new JSONObject("{PushNews:1, PushEvents:1, PushInterCom:1, SplashURL:'http://x/splash.png'}"));

		Settings back = parcelled(new Intent().putExtra("SLITTE_SETTING", settings)).getParcelableExtra("SLITTE_SETTING");
		// hasPushChanged compares push settings of two Settings objects; false means the copy read
		// back matches the original as that method sees it.
		assertFalse(settings.hasPushChanged(back));
		assertEquals("http://x/splash.png", back.getSplashURL());
	}
}
