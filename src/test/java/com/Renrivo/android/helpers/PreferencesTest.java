/*
 * Checks under Robolectric that settings parsed from server JSON are stored and read back by the
 * no-argument Settings constructor. It also checks favorite orders, which Preferences keeps as
 * JSON arrays in a SortedMap whose first key is the newest save. Favorites are capped at 20 and
 * are removed by article. Each save pauses briefly so that saves keep their order.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.*;

import android.content.Context;

import com.Renrivo.android.slitte.data.model.Settings;

import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings JSON kept in the preferences, and the favorite orders (JSON arrays) that ordering
 * offers again.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();

	/** Saves an order of one article the way a sent order is saved, a moment after the last. */
	private void orderArticle(long _lArticleId) throws Exception
	{
		// The pause keeps consecutive saves apart in time, which the newest-first assertions rely
		// on.
		Thread.sleep(2);
		JSONArray jsonOrder = new JSONArray().put(new JSONObject().put("ArticleID", _lArticleId).put("Amount", 1).put("AreaID", 1));
		Preferences.setFavoriteOrder(m_context, jsonOrder, -1);
	}

	private static long firstArticle(JSONArray _jsonOrder) throws Exception
	{
		return _jsonOrder.getJSONObject(0).getLong("ArticleID");
	}

	@Test
	public void settingsFromTheServerAreThereAtTheNextStart() throws Exception
	{
		// Constructing Settings from JSON is what stores it. The object is discarded, and the
		// no-argument constructor reads the values back.
		new Settings(new JSONObject("{Abholdienst:1, PushNews:1, OrderTypeID:2, OrderModeID:2}"));

		Settings settingsAtStart = new Settings();
		assertEquals(1, settingsAtStart.getAbholdienst());
		assertEquals(1, settingsAtStart.getPushNews());
		assertEquals(2, settingsAtStart.getOrderTypeId());
		assertEquals(2, settingsAtStart.getOrderModeId());
	}

	@Test
	public void favoriteOrdersComeBackNewestFirst() throws Exception
	{
		// Returns null, not an empty map, before any order is saved.
		assertNull(Preferences.getFavoriteOrders(m_context));
		orderArticle(1);
		orderArticle(2);

		SortedMap<Long, JSONArray> smOrders = Preferences.getFavoriteOrders(m_context);
		assertEquals(2, smOrders.size());
		assertEquals(2, firstArticle(smOrders.get(smOrders.firstKey())));
		assertEquals(1, firstArticle(smOrders.get(smOrders.lastKey())));
	}

	@Test
	public void theTwentyFirstFavoriteDropsTheOldest() throws Exception
	{
		for (int i = 1; i <= 21; i++)
		{
			orderArticle(i);
		}

		SortedMap<Long, JSONArray> smOrders = Preferences.getFavoriteOrders(m_context);
		// After 21 saves, 20 remain. Article 1, the oldest, is dropped, so article 2 is now the
		// oldest kept.
		assertEquals(20, smOrders.size());
		assertEquals(21, firstArticle(smOrders.get(smOrders.firstKey())));
		assertEquals(2, firstArticle(smOrders.get(smOrders.lastKey())));
	}

	@Test
	public void deletingAnArticleRemovesOnlyTheOrderWithThatArticle() throws Exception
	{
		orderArticle(55);
		orderArticle(5);
		orderArticle(7);

		// Only the order holding article 5 is removed. The order with article 55 stays, although
		// 55 contains the digit 5.
		Preferences.deleteArticleFromFavoriteOrder(5);

		SortedMap<Long, JSONArray> smOrders = Preferences.getFavoriteOrders(m_context);
		assertEquals(2, smOrders.size());
		assertEquals(7, firstArticle(smOrders.get(smOrders.firstKey())));
		assertEquals(55, firstArticle(smOrders.get(smOrders.lastKey())));
	}
}
