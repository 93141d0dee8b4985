/*
 * Shows one tab's news as a list in one of three adapter layouts picked by the tab's RSS display
 * type (0 default, 1 compact, 2 short), with an optional header holding the tab's hint text.
 * initListView reads the news on a background thread, then binds the adapter, header and click
 * listener on the UI thread. A successful ticker or all-data update event prunes old entries and
 * then either re-initializes the list, updates the header, or a second later lets reInitList swap
 * adapters if the news ids changed, keeping per-item state and scroll position. Clicking a row
 * animates its card and opens WebDetailActivity.
 */
package com.Renrivo.android.slitte.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterCompact;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterShort;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnCheckFBForTickerEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles the ticker list data
 * 
 */
@SuppressLint("InlinedApi")
public class RSSFeedFragment extends ListFragment implements AdapterView.OnItemClickListener
{
   private ArrayList<News>          m_alAllNews           = null;
   /**
    * Display type copied from the tab: 0 picks the default adapter, 1 compact and 2 short; any
    * other value binds no adapter and starts no click animation.
    */
   private int                      m_TickerListType      = 0;
   /**
    * Only the adapter matching m_TickerListType is built and bound; the other two keep whatever
    * was built for an earlier type.
    */
   private TickerListAdapterDefault m_listAdapterDefault  = null;
   private TickerListAdapterShort   m_listAdapterShort    = null;
   private TickerListAdapterCompact m_listAdapterCompact  = null;
   private Activity                 m_activity            = null;
   /**
    * Starts as a default tab, is replaced by the argument parcel, then by the database copy with
    * the same name when one exists.
    */
   private Tab                      m_tab                 = null;
   /**
    * Once true, initListView only rebinds on the UI thread instead of reading news again. It is
    * reset when the display type changes or the activity is recreated.
    */
   private boolean                  m_AdapterInitialized  = false;
   /**
    * Header view carrying the hint text; it is attached to the list only while m_bAddHeader is
    * false.
    */
   private View                     m_headerView          = null;
   /**
    * Last hint text applied; the update handler compares it, ignoring case, with the tab's current
    * hint to decide whether the header needs redrawing.
    */
   private String                   m_hintText            = null;
   /**
    * Together with m_iTopPix, the first visible position and that row's top offset in pixels,
    * saved before reInitList swaps adapters and passed to setSelectionFromTop afterwards; a fifth
    * row scrolled up by 40 px is stored as 5 and -40.
    */
   private int                      m_iListIndex          = 0;
   private int                      m_iTopPix             = 0;
   /**
    * The header is added at most once per list view. While it is present it occupies list position 0.
    */
   private boolean                  m_bAddHeader          = false;

   /**
    * The constructor
    */
   public RSSFeedFragment()
   {
      Logger.enter();
   }

   @Override
   public void onCreate(Bundle _savedInstanceState)
   {
      Logger.enter();
      super.onCreate(_savedInstanceState);

      // Starts empty so that reInitList can always copy this list, even before initListView has
      // read anything.
      m_alAllNews = new ArrayList<News>();

      // The retained instance survives configuration changes, so onCreate runs once. m_activity is
      // captured here and refreshed in onActivityCreated.
      setRetainInstance(true);
      m_activity = getActivity();

      m_tab = new Tab("", "");

      Bundle bundleArgs = getArguments();
      if (bundleArgs != null)
      {
         try
         {
            // try to get the tab data
            m_tab = bundleArgs.getParcelable("TAB_ARGS_PARCEL");
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Logger.e(e.getMessage());
         }
      }

      // get the list display type
      if (m_tab != null)
      {
         // check if the current tab is still available
         Tab newTab = DBTabsManager.getInstance().getTab(m_tab.getName());
         if (newTab != null)
         {
            m_tab = newTab;
         }

         m_TickerListType = m_tab.getRssDisplayType();
      }

      // register for slitte data changes
      EventBus.getInstance().register(this);
   }

   @Override
   public void onActivityCreated(Bundle _savedInstanceState)
   {
      Logger.enter();
      super.onActivityCreated(_savedInstanceState);

      // set the divider height to zero
      getListView().setDividerHeight(0);

      // setLayerType needs API 11, hence the check; the InlinedApi suppression on the class covers
      // the newer constants used here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         // disable the overscroll
         getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
         // use a software layer
         getListView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }

      // disable the scroll bars
      getListView().setHorizontalScrollBarEnabled(false);
      getListView().setVerticalScrollBarEnabled(false);

      // The activity and list view are new after a recreation, so adapters and header are set up again.
      m_activity = getActivity();
      m_bAddHeader = false;
      m_AdapterInitialized = false;

      // With both flags reset, this call always takes the full path that reads the news again and
      // rebuilds the header.
      initListView(true);
   }

   @Override
   public void onResume()
   {
      Logger.enter();
      super.onResume();

      // Second registration beside the one in onCreate; the only unregister is in onDestroy.
      EventBus.getInstance().register(this);
   }

   @Override
   public void onDestroy()
   {
      Logger.enter();
      Logger.e("Ticker wird zerstoert!");
      super.onDestroy();

      try
      {
         EventBus.getInstance().unregister(this);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.e(e.getMessage());
      }
   }

   /**
    * This method receive the bus event for the updating the slitte data
    * 
    * @param _event
    *           the message bus event
    */
   @Subscribe
   public void onSlitteDataDownloadComplete(OnUpdateCompleteEvent _event)
   {
      Logger.enter();

      if (_event.isSuccess()
            && (_event.getDataType() == Globals.eDataTypes.Ticker || _event.getDataType() == Globals.eDataTypes.All))
      {
         // check if the current tab is still available
         Tab newTab = DBTabsManager.getInstance().getTab(m_tab.getName());
         if (newTab != null)
         {
            m_tab = newTab;
         }

         // This list only feeds the cleanup below; the displayed list is rebuilt elsewhere.
         ArrayList<News> tempList = new ArrayList<News>();
         // read all news from the database
         ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(m_tab.getName(), 0);
         if (tmpNews != null)
         {
            tempList.addAll(tmpNews);
         }

         try
         {
            if (tempList != null && tempList.size() > 0)
            {
               // The creation timestamp of the last news read is passed as the bound for this
               // tab's cleanup; a tab with no news skips the call.
               DBNewsManager.getInstance().cleanUpOldRssFeedEntries(m_tab.getName(),
                     tempList.get(tempList.size() - 1).getCreationTimestamp());
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Logger.e(e.getMessage());
         }

         // check if the display type has changed
         if (m_tab.getRssDisplayType() != m_TickerListType)
         {
            m_TickerListType = m_tab.getRssDisplayType();

            // Clearing the flag sends initListView down its full path, which builds an adapter of
            // the new type; exceptions from the call are ignored.
            m_AdapterInitialized = false;

            try
            {
               initListView(true);
            }
            catch (Exception e)
            {
            }
         }
         // check if the hint text has changed
         else if ((m_tab.getHintText() == null && m_hintText != null)
               || (m_tab.getHintText() != null && m_hintText == null)
               || (m_tab.getHintText() != null && !m_tab.getHintText().equalsIgnoreCase(m_hintText)))
         {
            try
            {
               // false keeps the bound adapter when the list is already initialized; only the
               // header and m_hintText are updated, and a null hint just stores null without
               // removing the header.
               initListView(false);
            }
            catch (Exception e)
            {
            }
         }
         else
         {
            // A new Timer runs reInitList on its own thread one second later, which is why
            // reInitList does its UI work through runOnUiThread.
            new Timer().schedule(new TimerTask() {
               public void run()
               {
                  reInitList();
               }
            }, 1000);
         }
      }
   }

   /**
    * This method is called if an item was clicked
    * 
    * @param _parent
    *           the parent adapterview
    * @param _view
    *           the inner view
    * @param _iPosition
    *           the click position
    * @param _id
    *           the id
    */
   @Override
   public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _id)
   {
      Logger.enter();

      // While the header is attached it sits at position 0, so clicks on it are ignored.
      if (m_bAddHeader && _iPosition == 0){}
      else
      {
         // Start a WebView Activity and Show the Content
         News news = (News) getListView().getItemAtPosition(_iPosition);
         Intent intent = new Intent(_view.getContext(), WebDetailActivity.class);
         intent.putExtra("INTENT_EXTRA_NEWS_DATA", news);

         // set the ticker item click animation
         Animation anim = AnimationUtils.loadAnimation(_view.getContext(), R.anim.ticker_item_click_anim);
         // Each layout has its own card view id, so the id to animate follows the display type: 0
         // default, 2 short, 1 compact.
         if (m_TickerListType == 0)
         {
            _view.findViewById(R.id.rlTickerCard).startAnimation(anim);
         }
         else if (m_TickerListType == 2)
         {
            _view.findViewById(R.id.rlTickerCardShort).startAnimation(anim);
         }
         else if (m_TickerListType == 1)
         {
            _view.findViewById(R.id.rlTickerCardCompact).startAnimation(anim);
         }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
         {
            // The new activity scales up from the clicked row's bounds; ActivityOptions with this
            // bundle needs API 16, so older devices start it plainly.
            Bundle bndlAnimation = ActivityOptions.makeScaleUpAnimation(_view, 0, 0, _view.getWidth(), _view.getHeight())
                  .toBundle();
            _view.getContext().startActivity(intent, bndlAnimation);
         }
         else
         {
            _view.getContext().startActivity(intent);
         }
      }
   }

   /**
    * Save the current list scroll position
    */
   private void saveScrollPosition()
   {
      Logger.enter();

      try
      {
         // Only saves while rows are laid out; otherwise the previously saved index and offset are
         // kept.
         if (getListView() != null && getListView().getChildCount() > 0)
         {
            m_iListIndex = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            // The first child's top is negative when that row is partly scrolled off screen.
            m_iTopPix = (v == null) ? 0 : v.getTop();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.e(e.getMessage());
      }
   }

   /**
    * Restore the list scroll position
    */
   private void restoreScrollPosition()
   {
      Logger.enter();

      try
      {
         if (getListView() != null)
         {
            // Restores the saved row and pixel offset after the adapter swap has reset the scroll.
            getListView().setSelectionFromTop(m_iListIndex, m_iTopPix);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.e(e.getMessage());
      }
   }

   /**
    * Initialize the ticker list and set the default item click listener
    * 
    * @param _setAdapter
    *           set the adapter true or false
    */
   private void initListView(final boolean _setAdapter)
   {
      // check if the adapter already initialized
      if (!m_AdapterInitialized)
      {
         TaskExecutor.executeAsynchronous(new Runnable() {
            @Override
            public void run()
            {
               Logger.enter();

               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
               {
                  // Both SDK branches do the same: they switch the first-ticker-load preference to
                  // false if it is still true.
                  if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD",
                        true))
                  {
                     Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD",
                           false);
                  }
               }
               else
               {
                  if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD"
                        , true))
                  {
                     Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", false);
                  }
               }

               // read all news from the database

               synchronized (RSSFeedFragment.this)
               {
                  // a new list: a changed display type initializes again while the old adapter shows the old one
                  m_alAllNews = new ArrayList<News>();
                  // This block holds the fragment's monitor, the same one the synchronized
                  // reInitList takes, so this read does not interleave with reInitList replacing
                  // the list.
                  ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(m_tab.getName(), 0);
                  if (tmpNews != null)
                  {
                     m_alAllNews.addAll(tmpNews);
                  }
               }

               if (m_TickerListType == 0)
               {
                  // Adapters are built off the UI thread with m_activity as the context and the
                  // freshly read list.
                  m_listAdapterDefault = new TickerListAdapterDefault(m_activity, m_alAllNews);
                  m_listAdapterDefault.setShowRSSDate(m_tab.getShowRSSDate());
               }
               else if (m_TickerListType == 2)
               {
                  m_listAdapterShort = new TickerListAdapterShort(m_activity, m_alAllNews);
                  m_listAdapterShort.setShowRSSDate(m_tab.getShowRSSDate());
               }
               else if (m_TickerListType == 1)
               {
                  m_listAdapterCompact = new TickerListAdapterCompact(m_activity, m_alAllNews);
                  m_listAdapterCompact.setShowRSSDate(m_tab.getShowRSSDate());
               }

               // Set before the UI work is posted, so a call arriving in between takes the rebind
               // path instead of reading again.
               m_AdapterInitialized = true;

               m_activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run()
                  {
                     if (m_tab.getHintText() != null && !TextUtils.isEmpty(m_tab.getHintText()))
                     {
                        // This path inflates a new header on each run with a hint; it is attached
                        // only if no header has been added yet.
                        m_headerView = LayoutInflater.from(m_activity).inflate(R.layout.item_eticket_infotext,
                              null);
                        m_headerView.setBackgroundResource(R.color.list_expend_color);
                        TextView tvInfoText = (TextView) m_headerView.findViewById(R.id.tvText);
                        tvInfoText.setText(m_tab.getHintText());
                        m_hintText = m_tab.getHintText();
                        if (!m_bAddHeader)
                        {
                           try
                           {
                              // Added before setListAdapter below; older ListView versions reject
                              // addHeaderView once an adapter is set, which the catch absorbs.
                              getListView().addHeaderView(m_headerView);
                              m_bAddHeader = true;
                           }
                           catch (Exception e)
                           {
                              e.printStackTrace();
                           }
                        }
                     }
                     // set the adapter to the list
                     if (m_TickerListType == 0)
                     {
                        setListAdapter(m_listAdapterDefault);
                     }
                     else if (m_TickerListType == 2)
                     {
                        setListAdapter(m_listAdapterShort);
                     }
                     else if (m_TickerListType == 1)
                     {
                        setListAdapter(m_listAdapterCompact);
                     }
                     try
                     {
                        getListView().setOnItemClickListener(RSSFeedFragment.this);
                        // The list is made visible 300 ms after binding; the delayed runnable
                        // catches its own failure.
                        getListView().postDelayed(new Runnable() {
                           @Override
                           public void run()
                           {
                              Logger.enter();
                              try
                              {
                                 getListView().setVisibility(View.VISIBLE);
                              }
                              catch (Exception e)
                              {
                                 e.printStackTrace();
                              }
                           }
                        }, 300);
                     }
                     catch (Exception e)
                     {
                        e.printStackTrace();
                        Logger.e(e.getMessage());
                     }
                  }
               });
            }
         });
      }
      else
      {
         m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               // false keeps the bound adapter, as used when only the hint text changed.
               if (_setAdapter)
               {
                  // set the adapter to the list
                  if (m_TickerListType == 0)
                  {
                     setListAdapter(m_listAdapterDefault);
                  }
                  else if (m_TickerListType == 2)
                  {
                     setListAdapter(m_listAdapterShort);
                  }
                  else if (m_TickerListType == 1)
                  {
                     setListAdapter(m_listAdapterCompact);
                  }
               }

               // Stored even when null, so the update handler treats a cleared hint as already
               // handled next time.
               m_hintText = m_tab.getHintText();
               if (m_tab.getHintText() != null && !TextUtils.isEmpty(m_tab.getHintText()))
               {
                  // This path reuses the existing header and only refreshes its text.
                  if (m_headerView == null)
                  {
                     m_headerView = LayoutInflater.from(m_activity).inflate(R.layout.item_eticket_infotext, null);
                     m_headerView.setBackgroundResource(R.color.list_expend_color);
                  }
                  TextView tvInfoText = (TextView) m_headerView.findViewById(R.id.tvText);
                  tvInfoText.setText(m_tab.getHintText());
                  m_hintText = m_tab.getHintText();
                  if (!m_bAddHeader)
                  {
                     try
                     {
                        // Here an adapter may already be set; if addHeaderView throws, the catch
                        // leaves m_bAddHeader false.
                        getListView().addHeaderView(m_headerView);
                        m_bAddHeader = true;
                     }
                     catch (Exception e)
                     {
                        e.printStackTrace();
                     }
                  }
               }

               try
               {
                  getListView().setOnItemClickListener(RSSFeedFragment.this);
                  getListView().postDelayed(new Runnable() {
                     @Override
                     public void run()
                     {
                        Logger.enter();
                        try
                        {
                           getListView().setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                        }
                     }
                  }, 300);
               }
               catch (Exception e)
               {
               }
            }
         });
      }
   }

   /**
    * Reinit the list adapter after changing the ticker news
    */
   private synchronized void reInitList()
   {
      Logger.enter();

      // Runs on the timer thread; being synchronized, it cannot interleave with the list read in
      // initListView.
      ArrayList<News> newList = new ArrayList<News>();
      // read all news from the database
      ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(m_tab.getName(), 0);
      if (tmpNews != null)
      {
         newList.addAll(tmpNews);
      }

      // Snapshot of the displayed list, compared by id with the fresh database read.
      ArrayList<News> tempList = new ArrayList<News>(m_alAllNews);

      boolean bFound = false;
      boolean bHasAdded = false;

      // check if the lists has new items
      if (newList.size() != tempList.size())
      {
         bHasAdded = true;
      }

      // check if any item is new and keep the state of the known items
      for (News newsNew : newList)
      {
         // Each fresh item is matched by id against every shown item; old ids {1,2,3} against new
         // {2,3,4} have equal counts, but id 4 finds no match and marks a change.
         for (News newsOld : tempList)
         {
            if (newsNew.getId() == newsOld.getId())
            {
               // Copies the old item's animation flag and event start time onto the fresh object,
               // so the new adapter sees them unchanged.
               newsNew.setHasAnimated(newsOld.isHasAnimated());
               newsNew.setEventStartTime(newsOld.getEventStartTime());
               bFound = true;
            }
         }
         if (!bFound)
         {
            bHasAdded = true;
         }
         // Reset for the next fresh item, otherwise one match would hide a later unmatched id.
         bFound = false;
      }

      // Without a change the fresh list and its copied state are dropped and the current adapter
      // stays bound.
      if (bHasAdded)
      {
         // Replaced on the timer thread inside this synchronized method; the UI runnable below
         // builds the adapter from this new list.
         m_alAllNews = newList;
         m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               // save the current list index position
               saveScrollPosition();

               if (m_TickerListType == 0)
               {
                  m_listAdapterDefault = new TickerListAdapterDefault(m_activity, m_alAllNews);
                  m_listAdapterDefault.setShowRSSDate(m_tab.getShowRSSDate());
                  setListAdapter(m_listAdapterDefault);
               }
               else if (m_TickerListType == 2)
               {
                  m_listAdapterShort = new TickerListAdapterShort(m_activity, m_alAllNews);
                  m_listAdapterShort.setShowRSSDate(m_tab.getShowRSSDate());
                  setListAdapter(m_listAdapterShort);
               }
               else if (m_TickerListType == 1)
               {
                  m_listAdapterCompact = new TickerListAdapterCompact(m_activity, m_alAllNews);
                  m_listAdapterCompact.setShowRSSDate(m_tab.getShowRSSDate());
                  setListAdapter(m_listAdapterCompact);
               }
               // OnCheckFBForTickerEvent is posted after each adapter swap, never when nothing
               // changed.
               EventBus.getInstance().post(new OnCheckFBForTickerEvent());

               // restore the list index position
               restoreScrollPosition();
            }
         });
      }
   }
}
