/*
 * Tests the price, time and colour texts with the default locale set to Germany and the time zone
 * to Berlin, restoring both after every test so later tests see the JVM's own defaults. Each test
 * builds its model from a small JSON object or from the news helper, then compares the app's
 * finished strings or ARGB ints with fixed expectations. The German locale shows up as the decimal
 * comma and the non-breaking space before the euro sign.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.*;

import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.UnpaidOrder;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Price, time and colour texts as the app shows them, on a German device in Berlin.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticMethodsTest
{
	/** Tuesday, 13 May 2014, 16:53:20 UTC */
	private static final long	TIMESTAMP	= 1400000000L;

	private Locale				m_locale;
	private TimeZone			m_timeZone;

	@Before
	public void germanDeviceInBerlin()
	{
		m_locale = Locale.getDefault();
		m_timeZone = TimeZone.getDefault();
		Locale.setDefault(Locale.GERMANY);
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void restore()
	{
		Locale.setDefault(m_locale);
		TimeZone.setDefault(m_timeZone);
	}

	/**
	 * Sets both the creation and the event start time to the same instant, so every news type
	 * formats the same moment; an album count of 1 checks the singular "1 Foto".
	 */
	private static News news(int _iType)
	{
		News news = new News();
		news.setType(_iType);
		news.setCreationTimeStamp(TIMESTAMP);
		news.setEventStartTime(TIMESTAMP);
		news.setAlbumCount(1);
		return news;
	}

	@Test
	public void unpaidOrderTotalWithOptionsAsPrice() throws Exception
	{
		UnpaidOrder order = new UnpaidOrder(new JSONObject("{OrderID:1, Articles:[{ArticleID:1, Price:3.2,"
				+ " Options:[{ArticleOptionID:11, PriceBrutto:0.8}]}, {ArticleID:2, Price:8.5}]}"));

		// Prices add up with their options: 3.2 + 0.8 + 8.5 = 12.5, shown as "12,50" plus a
		// non-breaking space and the euro sign.
		assertEquals("12,50\u00a0\u20ac", order.getTotalPriceText());
	}

	@Test
	public void tickerTimeTextsAreTheTimestampsInUtc()
	{
		// 16:53 is the UTC time; Berlin on that day is UTC+2 (18:53), so these texts show the
		// formatting ignores the Berlin default zone.
		assertEquals("13.05.2014 16:53", news(News.TYPE_NEWS).getFormatedTime());
		assertEquals("Dienstag, 13.05.2014 16:53 Uhr", news(News.TYPE_EVENT).getFormatedTime());
		assertEquals("13. Mai 2014, 1 Foto", news(News.TYPE_ALBUM).getFormatedTime());
		assertEquals("13", StaticMethods.getUTCDay(TIMESTAMP));
	}

	@Test
	public void tickerColoursFromTheSettingsColourStrings() throws Exception
	{
		Settings settings = new Settings(new JSONObject("{Tickercolor:'#333333', TickerHeadColor:' 00ff00', TickerVisitedColor:'#80888888'}"));

		// Six hex digits get an opaque 0xFF alpha, a leading space works in place of "#", and
		// eight digits keep their own alpha (0x80).
		assertEquals(0xFF333333, settings.getTickerTextColor());
		assertEquals(0xFF00FF00, settings.getTickerHeaderTextColor());
		assertEquals(0x80888888, settings.getTickerTextColorRead());
	}
}
