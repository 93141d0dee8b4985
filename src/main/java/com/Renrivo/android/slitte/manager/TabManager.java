/*
 * Turns the tab setup stored as JSON in a string resource into Tab objects, and picks the fragment
 * that shows each tab. getTabsFromAppValues parses the resource into a map keyed by tab name.
 * createViewFragment then takes one Tab, gives the Info tab a generated URL, and instantiates a
 * fragment class chosen by name or type, passing the Tab as a parcelable argument. Both methods
 * are static and the enum constant holds no state.
 */
package com.Renrivo.android.slitte.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum TabManager
{
	INSTANCE;

	/**
	 * Parse the Tabs from Tab String in Strings Resource
	 * 
	 * @return HashMap with the parsed Tabs, or null if none are defined
	 */
	public static HashMap<String, Tab> getTabsFromAppValues(boolean _bOnlyIsDisplayed)
	{
		Logger.enter();
		// Stays null when the JSON has no "Tab" entry or cannot be parsed. If parsing fails
		// partway through the array, the tabs read so far are returned.
		HashMap<String, Tab> hmTabs = null;
		// The resource holds the JSON with &quot; entities; they are turned back into quotes
		// before parsing.
		String strTabs = SlitteApp.getAppContext().getString(R.string.taborder).replace("&quot;", "\"");
		Logger.i(strTabs);
		JSONArray jsonArrayTabs;
		JSONObject jsonTabs;
		try
		{
			jsonTabs = new JSONObject(strTabs);
			if (!jsonTabs.isNull("Tab")){
				hmTabs = new HashMap<String, Tab>();
				jsonArrayTabs = jsonTabs.getJSONArray("Tab");
				for (int i = 0; i < jsonArrayTabs.length(); i++)
				{
					Tab tab = new Tab(jsonArrayTabs.getJSONObject(i));
					// With _bOnlyIsDisplayed false, every tab is kept. Tabs sharing a name
					// overwrite each other, so the last one wins, and HashMap keeps no order.
					if (!_bOnlyIsDisplayed || tab.isDisplayed())
						hmTabs.put(tab.getName(), tab);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return hmTabs;
	}

	public static Fragment createViewFragment(Tab _tab)
	{
		Logger.enter();

		Fragment returnFragment;
		Bundle bundleFragmentArgs = new Bundle();
		// the info tab gets a generated URL
		if (_tab.getName().equalsIgnoreCase("Info"))
		{
			// The kiosk state goes into the URL as 1 or 0.
			String strKioskMode = "&KioskMode=" + (SlitteApp.isKioskMode() ? "1" : "0");
			String strUrl = "http://infotab.example/slitte/InfoTab.aspx?SiteID=" + SlitteApp.getAppContext().getString(R.string.site_id1)
					+ "-" 
					+ SlitteApp.getAppContext().getString(R.string.site_id2) 
					+ "&AppName=slitte&SysName=Android&Version="
					+ StaticMethods.getVersionCode(SlitteApp.getAppContext())
					+ strKioskMode
					+ "##norefresh##";
			// The URL is set on the passed Tab before it is put into the bundle, so the fragment
			// receives it and the caller's Tab changes too.
			_tab.setUrl(strUrl);

		}

		bundleFragmentArgs.putParcelable("TAB_ARGS_PARCEL", _tab);

		// Names are compared ignoring case, and name checks run before the type check. A tab named
		// "Ticker" with type ID 6 therefore gets TickerFragment, not RSSFeedFragment.
		if (_tab.getName().equalsIgnoreCase("ActiveCards"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), ProActiveCardFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("Albums"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), PhotosFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("Articles"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), OrderFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("KioskMode"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), KioskModeFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("OpenBookings"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), ProOpenBookingFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("Scheduler") || _tab.getName().equalsIgnoreCase("etickets"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), SchedulerFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getName().equalsIgnoreCase("Ticker"))
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), TickerFragment.class.getName(), bundleFragmentArgs);
		}
		else if (_tab.getTappTypeID() == 6)
		{
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), RSSFeedFragment.class.getName(), bundleFragmentArgs);
		}
		else
		{
			// Any other tab falls back to the URL fragment.
			returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), URLFragement.class.getName(), bundleFragmentArgs);
		}
		return returnFragment;
	}
}
