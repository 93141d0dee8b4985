package com.Renrivo.android.slitte;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.KioskModeFragment;
import com.Renrivo.android.slitte.fragments.OrderFragment;
import com.Renrivo.android.slitte.fragments.PhotosFragment;
import com.Renrivo.android.slitte.fragments.ProActiveCardFragment;
import com.Renrivo.android.slitte.fragments.ProOpenBookingFragment;
import com.Renrivo.android.slitte.fragments.RSSFeedFragment;
import com.Renrivo.android.slitte.fragments.SchedulerFragment;
import com.Renrivo.android.slitte.fragments.TickerFragment;
import com.Renrivo.android.slitte.fragments.URLFragement;
import com.slidingmenu.lib.SlidingMenu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import venueserver.VenueServer;

/**
 * The start: from the launcher intent through the splash screen and the data request to the main
 * screen with the server's tabs in the pager, the title strip and the sliding menu; the back key.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	/** The tabs that the server shows, in their order (its hidden one left out) */
	private static final List<String>	SERVER_TABS	= Arrays.asList("AKTUELL", "TERMINE", "FOTOS", "BESTELLEN", "INFO", "TICKETS", "NEUIGKEITEN",
															"SPEISEKARTE");

	private Application					m_app;

	private Activity					m_main		= null;

	/** Each test has a new app and database; the managers are singletons bound to the old ones. */
	@Before
	public void freshApp() throws Exception
	{
		VenueServer.start();
		m_app = RuntimeEnvironment.getApplication();
		AppHost.clearDatabase();
		// Robolectric's native graphics look up their JNI classes on first use; doing that here, on
		// the main thread, keeps it from an app thread with an exception pending (which aborts the JVM)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/** Ends the main screen as Android does, so that it and its tabs leave the app's event bus. */
	@After
	public void endApp()
	{
		AppHost.letFirstStartUpdateRun();
		if (m_main != null)
		{
			Instrumentation instrumentation = ReflectionHelpers.getField(m_main, "mInstrumentation");
			instrumentation.callActivityOnPause(m_main);
			instrumentation.callActivityOnStop(m_main);
			instrumentation.callActivityOnDestroy(m_main);
			m_main = null;
		}
	}

	@Test
	public void appStartsFromTheLauncherToTheMainScreenWithTheServersTabs()
	{
		Activity splash = AppHost.start(m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName()));
		assertTrue(splash instanceof SlitteSplashScreenActivity);
		assertNotNull(((ImageView) splash.findViewById(R.id.ivSplashImage)).getDrawable());

		Activity main = m_main = startNext();
		// the splash moved on once the data was in: its bar showed the service's progress
		assertTrue(main instanceof SlitteMainActivity);
		assertEquals(80, ((ProgressBar) splash.findViewById(R.id.pbStartscreenLoading)).getProgress());
		assertTrue(splash.isFinishing());

		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		// the first start shows the app's own tabs, the update that follows the server's
		runUntil(() -> pager.getAdapter().getCount() == SERVER_TABS.size());
		AppHost.run(1000);

		assertEquals(SERVER_TABS, texts((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_pager_title_strip)).getChildAt(0)));
		assertEquals(SERVER_TABS, texts((ListView) main.findViewById(R.id.lvLeftMenu)));
		assertEquals(0, pager.getCurrentItem());

		// the first tab: the news and, behind them, the server's cover image
		View ticker = fragments(pager).get(0).getView();
		runUntil(() -> texts((ViewGroup) ticker).contains("Heute Abend Live-Musik ab 20 Uhr!"));
		ImageView ivHeader = (ImageView) ticker.findViewById(R.id.ivFragmentTickerHeader);
		runUntil(() -> ivHeader.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ivHeader.getDrawable()).getBitmap() != null);

		// the action bar's menu, as the window asks for it
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(menu.findItem(R.id.menu_item_settings).isVisible());
		assertFalse(menu.findItem(R.id.menu_item_promodus_logout).isVisible());
	}

	@Test
	public void laterStartShowsTheServersSplashImageAndTabsAtOnce()
	{
		launchWithServerTabs();
		// the first start ends with the update that follows it
		runUntil(() -> !Preferences.getPreference(m_app, "first_start", true));
		endApp();

		Activity splash = AppHost.start(m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName()));
		Drawable splashImage = ((ImageView) splash.findViewById(R.id.ivSplashImage)).getDrawable();
		assertEquals(480, ((BitmapDrawable) splashImage).getBitmap().getWidth());

		Activity main = m_main = startNext();
		assertTrue(main instanceof SlitteMainActivity);
		assertEquals(SERVER_TABS, texts((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_pager_title_strip)).getChildAt(0)));
	}

	@Test
	public void withoutNetworkTheSplashStillMovesOn()
	{
		shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Activity main = m_main = AppHost.launch(SlitteMainActivity.class, 30000);
		assertTrue(main instanceof SlitteMainActivity);

		// nothing came from the server: the app's own tabs
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		assertEquals(Arrays.asList("AKTUELL", "TERMINE", "FOTOS", "BESTELLEN", "INFO"),
				texts((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_pager_title_strip)).getChildAt(0)));
		assertEquals(5, pager.getAdapter().getCount());
	}

	@Test
	public void tabPagerCreatesEachTabKindsFragment()
	{
		Activity main = launchWithServerTabs();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		SectionPagerAdapter adapter = (SectionPagerAdapter) pager.getAdapter();

		// the pro mode's tabs too, as the activity adds them, in the pager as a tab update puts them
		ArrayList<Tab> alTabs = new ArrayList<Tab>(adapter.getTabs());
		int iSortId = 20;
		for (String strName : new String[] { "KioskMode", "OpenBookings", "ActiveCards" })
		{
			Tab tab = new Tab(strName, strName);
			tab.setSortId(iSortId++);
			alTabs.add(tab);
		}
		adapter.updateAllTabs(alTabs);
		pager.setAdapter(adapter);
		AppHost.run(2000);

		Class<?>[] expected = { TickerFragment.class, SchedulerFragment.class, PhotosFragment.class, OrderFragment.class, URLFragement.class,
				SchedulerFragment.class, RSSFeedFragment.class, URLFragement.class, KioskModeFragment.class, ProOpenBookingFragment.class,
				ProActiveCardFragment.class };
		List<Fragment> fragments = fragments(pager);
		assertEquals(expected.length, fragments.size());
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(alTabs.get(i).getName(), expected[i], fragments.get(i).getClass());
			assertNotNull(alTabs.get(i).getName(), fragments.get(i).getView());
		}

		// the info tab gets its page for this site
		Tab info = (Tab) fragments.get(4).getArguments().getParcelable("TAB_ARGS_PARCEL");
		assertTrue(info.getUrl(), info.getUrl().startsWith("http://infotab.example/slitte/InfoTab.aspx?SiteID=" + main.getString(R.string.site_id1) + "-"
				+ main.getString(R.string.site_id2) + "&"));
		assertTrue(info.getUrl(), info.getUrl().contains("&KioskMode=0"));
	}

	@Test
	public void slidingMenuOpensOnTheTitleAndSelectsATab()
	{
		Activity main = launchWithServerTabs();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		SlidingMenu menu = slidingMenu(main.findViewById(android.R.id.content));
		ListView lvMenu = (ListView) main.findViewById(R.id.lvLeftMenu);

		main.findViewById(R.id.rlActionBarContainer).performClick();
		runUntil(menu::isMenuShowing);
		assertTrue(lvMenu.isShown());

		lvMenu.performItemClick(lvMenu.getChildAt(2), 2, lvMenu.getItemIdAtPosition(2));
		runUntil(() -> !menu.isMenuShowing());
		assertEquals(2, pager.getCurrentItem());
		assertTrue(((Tab) lvMenu.getItemAtPosition(2)).isSelected());
		assertFalse(((Tab) lvMenu.getItemAtPosition(0)).isSelected());
	}

	@Test
	public void backStepsBackToTheFirstTabThenASecondBackWithin500msEnds()
	{
		Activity main = launchWithServerTabs();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		pager.setCurrentItem(3);

		main.onBackPressed();
		assertEquals(0, pager.getCurrentItem());

		// on the first tab: a notice, and a second back in time ends
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		AppHost.run(600);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private Activity launchWithServerTabs()
	{
		Activity main = m_main = AppHost.launch(SlitteMainActivity.class, 30000);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
		runUntil(() -> pager.getAdapter().getCount() == SERVER_TABS.size());
		AppHost.run(1000);
		return main;
	}

	/** Runs the app until it starts an activity, and starts that */
	private Activity startNext()
	{
		Intent next = null;
		long lEnd = System.currentTimeMillis() + 30000;
		while (next == null)
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			AppHost.run(100);
			next = shadowOf(m_app).getNextStartedActivity();
		}
		return AppHost.start(next);
	}

	/** The pager's fragments by position */
	private static List<Fragment> fragments(ViewPager _pager)
	{
		List<Fragment> list = new ArrayList<Fragment>();
		for (int i = 0; i < _pager.getAdapter().getCount(); i++)
		{
			list.add(((SectionPagerAdapter) _pager.getAdapter()).getFragments().get(i));
		}
		return list;
	}

	private static SlidingMenu slidingMenu(View _view)
	{
		if (_view instanceof SlidingMenu)
		{
			return (SlidingMenu) _view;
		}
		for (int i = 0; _view instanceof ViewGroup && i < ((ViewGroup) _view).getChildCount(); i++)
		{
			SlidingMenu menu = slidingMenu(((ViewGroup) _view).getChildAt(i));
			if (menu != null)
			{
				return menu;
			}
		}
		return null;
	}

	/** The texts shown in the view group, in order */
	private static List<String> texts(ViewGroup _vg)
	{
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < _vg.getChildCount(); i++)
		{
			View v = _vg.getChildAt(i);
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			{
				list.add(((TextView) v).getText().toString());
			}
			else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			{
				list.addAll(texts((ViewGroup) v));
			}
		}
		return list;
	}

	private static void runUntil(BooleanSupplier _condition)
	{
		long lEnd = System.currentTimeMillis() + 20000;
		while (!_condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			AppHost.run(100);
		}
	}
}
