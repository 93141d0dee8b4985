/*
 * Runs the app's main screen: a ViewPager of tab fragments, a PagerSlidingTabStrip and a left
 * SlidingMenu list that all show one sorted Tab list, plus action bar items for account balance,
 * audio stream, intercom, pro card, a per-page web button and Facebook login. Tab lists come from
 * getPreparedTabs at start and on an empty resume, and onSlitteDataDownloadComplete rebuilds them
 * on a worker thread and swaps them into both adapters on the UI thread. Fragments, services and
 * broadcast receivers reach this activity through Otto subscriptions on EventBus, and many
 * handlers run on background threads that post UI work back with runOnUiThread. Menu item fields
 * stay null until onCreateOptionsMenu runs, so most handlers check them before use. Lifecycle
 * order matters: onCreate registers receivers and the bus, onResume and onPause switch NFC
 * foreground dispatch and the notification bus, and onDestroy unregisters and clears shared
 * caches.
 */
package com.Renrivo.android.slitte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.C2DMLibrary.C2DMessaging;
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.Slitte6379809199.Manifest;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.TickerDataProvider;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.ClientVersionChecker;
import com.Renrivo.android.helpers.Device;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.dialog.DialogKioskModePassword;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.events.OnCheckFBForTickerEvent;
import com.Renrivo.android.slitte.events.OnFBActionEvent;
import com.Renrivo.android.slitte.events.OnFileChooserEvent;
import com.Renrivo.android.slitte.events.OnHideInterComMenuBtnEvent;
import com.Renrivo.android.slitte.events.OnLinkedAccountsEvent;
import com.Renrivo.android.slitte.events.OnMainFacebookConnectEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnProgressBarActiveEvent;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSendOrderCompleteEvent;
import com.Renrivo.android.slitte.events.OnShowExtraTickerItemEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.fragments.OrderFragment;
import com.Renrivo.android.slitte.fragments.ProActiveCardFragment;
import com.Renrivo.android.slitte.fragments.TickerFragment;
import com.Renrivo.android.slitte.fragments.URLFragement;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.HockeyAppManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.service.AppStartAudioService;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Activity that also serves as the left menu's item click listener, the receiver of
 * ClientVersionChecker results, and both connection listeners for the Play Services LocationClient
 * created in onCreate.
 */
@SuppressLint({"InlinedApi", "SdCardPath"})
public class SlitteMainActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
        IClientVersionChecker,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener
{

    private ActionBar                  m_actionBar                   = null;

    // Sliding left menu that holds m_lvLeftMenu; onPageSelected switches its touch mode so only
    // page 0 opens it with a full-screen swipe.
    private SlidingMenu                m_smSlidenMenuManager         = null;

    // Pager adapter whose getFragments() SparseArray, keyed by page position, is used for every
    // fragment lookup here; onResume replaces it when the tab list is found empty.
    private SectionPagerAdapter        m_spaViewPagerAdapter         = null;

    private ListView                   m_lvLeftMenu                  = null;

    // Left menu adapter holding the same sorted tabs as the pager, so its getItem(position) is
    // read as the tab of the pager page at that position.
    private TabListAdapter             m_tlaListedTabs               = null;

    // First-press flag for exit(): a back press on page 0 sets it, and a handler clears it 500 ms
    // later, so only a second press inside that window quits.
    private boolean                    m_bHasClickedBack             = false;

    // One toast created in onCreate and reused, so exit() can cancel the same instance that the
    // first back press showed.
    private Toast                      m_toast                       = null;

    private SlitteBroadcastReceiver    m_slitteBroadcastReceiver     = null;

    private InterComBroadcastReceiver  m_intercomBroadcastReceiver   = null;

    // Singleton connector used for account data, card bookings, person lookups by RFID and card
    // removal.
    private PayBitSystemConnector      m_pbscDataConnector           = null;

    private MenuItem                   m_miProMoney                  = null;

    private MenuItem                   m_miRemoveCard                = null;

    private MenuItem                   m_miUnchardCard               = null;

    private MenuItem                   m_miBookings                  = null;

    // Action bar web button whose visibility and title follow ActionBarWebButtonManager entries
    // stored per page index by onSaveWebButton.
    private MenuItem                   m_miWebButton                 = null;

    private MenuItem                   m_miAccountMoney              = null;

    // Dummy items are toggled in pairs with their main items (account and intercom) wherever
    // visibility changes.
    private MenuItem                   m_miAccountMoneyDummy         = null;

    private MenuItem                   m_miInterCom                  = null;

    private MenuItem                   m_miInterComDummy             = null;

    private MenuItem                   m_miPlayStream                = null;

    private MenuItem                   m_miProModusLogout            = null;

    private MenuItem                   m_miFBLogin                   = null;

    // Handler bound to the main looper, used for the delayed menu bounce and the back-press reset,
    // so those runnables may touch views.
    private Handler                    m_handler                     = null;

    private ViewPager                  m_vpMainViewPager             = null;

    private PagerSlidingTabStrip       m_ptsTabNameStrip             = null;

    // File chooser callback handed over by OnFileChooserEvent; onActivityResult answers it and
    // then sets it to null.
    private ValueCallback<Uri>         m_uploadMessage               = null;

    // Camera output Uri used as the chooser result when the returning intent is null (a capture
    // that wrote to this Uri).
    private Uri                        m_uploadImageUri              = null;

    // Guard shared by the two 25-second screenshot timers so the timer in scheduleUpdate takes
    // screenshots only if the other path has not done so.
    private boolean                    m_bHasTookImage               = false;

    // Page index that was shown before the current onPageSelected call; it is updated at the end
    // of that method and otherwise serves as the current page for onResume, facebookConnect, NFC
    // and tab rebuilds.
    private int                        m_iLastSelectedPage           = 0;

    // Facebook SDK helper that must receive each lifecycle call (create, resume, pause, destroy,
    // activity result, save state) to keep the session in step.
    private UiLifecycleHelper          m_uiHelper                    = null;

    // Connected in onStart and disconnected in onStop; checkPlacesCheckinVisibilty reads the last
    // location only while it is connected.
    private LocationClient             m_locationClient              = null;

    // Staff login dialog; while it is non-null, onProCard treats a scanned card as a staff login
    // instead of a customer card.
    private Dialog                     m_dlgProModus                 = null;

    // Non-staff notice from staffLogin; together with m_dlgProModus it tells the tab rebuild
    // whether a staff login is still in progress.
    private Dialog                     m_dlgProModusOk               = null;

    // Open order count seen at the last check; starting at -1 means the first comparison with a
    // non-negative count differs and triggers a full data request.
    private int                        m_iOpenUserOrdersCount        = -1;

    // Set just before AccountOverviewActivity starts; onStop then skips pausing the current web
    // view once and clears it.
    private boolean                    m_accountViewOpened           = false;

    // Action bar icon that the menu open and close listeners slide 10 px left and back.
    private ImageView                  m_ivActionBarIcon             = null;

    private RelativeLayout             m_rlActionBarContainer        = null;

    //####################### OVERRIDES ##########################

    @SuppressLint({"ShowToast"})
    @Override
    protected void onCreate(Bundle _args)
    {
        Logger.enter();
        super.onCreate(_args);

        // The helper is created before any session work and gets the saved bundle, so the Facebook
        // SDK can restore pending authorization state.
        m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
        m_uiHelper.onCreate(_args);

        // Session setup only runs when no session is active: it restores one from the saved
        // bundle, else creates a new one, reuses a stored access token, makes it active, and opens
        // it for reading only when the state is CREATED_TOKEN_LOADED (a cached token was found),
        // which needs no login UI.
        Session session = Session.getActiveSession();
        if(session == null)
        {
            if(_args != null)
            {
                session = Session.restoreSession(this, null, FacebookManager.DEFAULT_CALLBACK, _args);
            }
            if(session == null)
            {
                session = new Session(this);
            }

            FacebookManager.reuseOldAccessToken(session, FacebookManager.DEFAULT_CALLBACK);

            Session.setActiveSession(session);
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                session.openForRead(new Session.OpenRequest(this).setCallback(FacebookManager.DEFAULT_CALLBACK));
            }
        }

        // This activity is both the connection and failure listener; the client is connected only
        // in onStart, after a Play Services check.
        m_locationClient = new LocationClient(this, this, this);

        // Registers this activity with the app as its GPS manager.
        SlitteApp.setGPSManager(this);

        setContentView(R.layout.activity_main);

        m_vpMainViewPager = (ViewPager)findViewById(R.id.main_view_pager);
        m_ptsTabNameStrip = (PagerSlidingTabStrip)findViewById(R.id.main_pager_title_strip);

        // Set some spare space between the pager an actual page
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        // 4 dp is converted to pixels for the current density; for example, at density 2.0 the
        // margin is 8 px.
        m_vpMainViewPager.setPageMargin(pageMargin);

        m_pbscDataConnector = PayBitSystemConnector.getInstance();

        // The integer color scheme resource picks the tab strip colors: schemes 1, 7, 8 and 10 get
        // black text, indicator and underline, and every other value gets white.
        int iColorId = getResources().getInteger(R.integer.colorsheme);

        m_ptsTabNameStrip.setDividerColor(getResources().getColor(R.color.list_separator));

        if(iColorId == 1 || iColorId == 8 || iColorId == 7 || iColorId == 10)
        {
            m_ptsTabNameStrip.setTextColor(Color.BLACK);
            m_ptsTabNameStrip.setIndicatorColor(Color.BLACK);
            m_ptsTabNameStrip.setUnderlineColor(Color.BLACK);
        }
        else
        {
            m_ptsTabNameStrip.setTextColor(Color.WHITE);
            m_ptsTabNameStrip.setIndicatorColor(Color.WHITE);
            m_ptsTabNameStrip.setUnderlineColor(Color.WHITE);
        }

        // Underline height 2 is the normal value; onProgessBarActive sets it to 0 while a progress
        // bar is shown, and onPageSelected puts it back to 2.
        m_ptsTabNameStrip.setUnderlineHeight(2);

        m_handler = new Handler(getMainLooper());

        Device.initialize(SlitteApp.getAppContext());
        Device.getInstance();

        // Facebook connect setting 0 deletes the stored token, id and names so no earlier login
        // shows; setting 2 starts a login at once; any other value leaves stored data alone.
        if(SlitteApp.getSettings().getFacebookConnect() == 0)
        {
            Preferences.removePreference(SlitteApp.getAppContext(), "facebook_access_token");
            Preferences.removePreference(SlitteApp.getAppContext(), "facebook_id");
            Preferences.removePreference(SlitteApp.getAppContext(), "facebook_firstname");
            Preferences.removePreference(SlitteApp.getAppContext(), "facebook_lastname");
        }
        else if(SlitteApp.getSettings().getFacebookConnect() == 2)
        {
            FacebookManager.login(this, null);
        }

        m_toast = Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT);

        // Init the Layout:
        m_spaViewPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), m_vpMainViewPager);
        // Tabs come from the first-start map (or app values when it is null) with the pro and
        // kiosk filtering of getPreparedTabs, and are sorted by Tab's natural ordering so the
        // pager and the left menu show the same order.
        HashMap<String, Tab> hmAllTabsFromRes = getPreparedTabs(false);

        ArrayList<Tab> alAllTabs = new ArrayList<Tab>();
        alAllTabs.addAll(hmAllTabsFromRes.values());

        Collections.sort(alAllTabs);

        // The first-start map is cleared after use, so later calls to getPreparedTabs(false) fall
        // back to the app values.
        SlitteApp.setFirstStartTabs(null);

        m_spaViewPagerAdapter.updateAllTabs(alAllTabs);

        m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);

        m_ptsTabNameStrip.setViewPager(m_vpMainViewPager);

        // Create the ListView
        m_tlaListedTabs = new TabListAdapter(this, 0, alAllTabs);

        // The menu sits behind the content (SLIDING_CONTENT), leaves the behind offset visible,
        // and by default opens by swiping anywhere; onPageSelected narrows this on pages other
        // than 0.
        m_smSlidenMenuManager = new SlidingMenu(this);
        m_smSlidenMenuManager.setMenu(R.layout.left_menu_view);
        m_smSlidenMenuManager.setShadowWidthRes(R.dimen.shadow_width);
        m_smSlidenMenuManager.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        m_smSlidenMenuManager.setMode(SlidingMenu.LEFT);
        m_smSlidenMenuManager.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        m_smSlidenMenuManager.setFadeDegree(0.35f);
        m_smSlidenMenuManager.setShadowDrawable(R.drawable.shadow_left);
        m_smSlidenMenuManager.setBehindScrollScale(0.35f);
        m_smSlidenMenuManager.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        // Divider height 0 hides the separator drawable set on the next line, and the cache and
        // selector color #555555 keeps list scrolling and selection the same gray.
        m_lvLeftMenu = (ListView)m_smSlidenMenuManager.getMenu().findViewById(R.id.lvLeftMenu);
        m_lvLeftMenu.setAdapter(m_tlaListedTabs);
        m_lvLeftMenu.setDivider(new ColorDrawable(getResources().getColor(R.color.list_separator)));
        m_lvLeftMenu.setDividerHeight(0);
        m_lvLeftMenu.setOnItemClickListener(this);
        m_lvLeftMenu.setDrawingCacheBackgroundColor(Color.parseColor("#555555"));

        // Over-scroll mode and a ColorDrawable selector are applied only on API 11 and above.
        if(Build.VERSION.SDK_INT >= 11)
        {
            m_lvLeftMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        if(Build.VERSION.SDK_INT >= 11)
        {
            m_lvLeftMenu.setSelector(new ColorDrawable(Color.parseColor("#555555")));
        }

        // On opening, the action bar icon slides 10 px left and stays there (fillAfter), and the
        // list selects the current pager page; the close listener below runs the reverse animation
        // from -10 back to 0.
        m_smSlidenMenuManager.setOnOpenListener(new SlidingMenu.OnOpenListener()
        {
           @Override
            public void onOpen()
            {
               
               Logger.enter();
               
                  TranslateAnimation moveToLeft = new TranslateAnimation(0, -10, 0, 0);
                  
                  moveToLeft.setDuration(300);
                  moveToLeft.setFillAfter(true);
                  
                  m_ivActionBarIcon.startAnimation(moveToLeft);
                  
                  m_lvLeftMenu.setSelection(m_vpMainViewPager.getCurrentItem());
            }});

        // Init the actionbar
        m_actionBar = getSupportActionBar();
        // Only the custom view is shown, so the title, icon and menu toggle come from the inflated
        // actionbar_title layout.
        m_actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = (LayoutInflater)SlitteApp.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View vActionBarView = inflater.inflate(R.layout.actionbar_title, null);

       m_ivActionBarIcon = (ImageView)vActionBarView.findViewById(R.id.ivActionBarIcon);
       m_rlActionBarContainer = (RelativeLayout)vActionBarView.findViewById(R.id.rlActionBarContainer);
       
       final TextView tvActionBarTitle = (TextView)vActionBarView.findViewById(R.id.tvActionBarTitle);      
       tvActionBarTitle.setText(getResources().getText(R.string.location_name));
       
       // Tapping anywhere on the custom title container toggles the sliding menu, the same as the
       // home item in onOptionsItemSelected.
       m_rlActionBarContainer.setOnClickListener(new View.OnClickListener()
       {
           
            @Override
            public void onClick(View v)
            {
                m_smSlidenMenuManager.toggle(true);           
            }
       });

        // Set tab as custom View
        m_actionBar.setCustomView(vActionBarView);

        m_smSlidenMenuManager.setOnCloseListener(new SlidingMenu.OnCloseListener()
        {
            
            @Override
            public void onClose()
            {
                
                TranslateAnimation moveToRight = new TranslateAnimation(-10, 0, 0, 0);
                
                moveToRight.setDuration(300);
                moveToRight.setFillAfter(true);
                
                m_ivActionBarIcon.startAnimation(moveToRight);
                  
            }
        });

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {


            }

            // Runs on each page change; it updates the web button, sends focus calls between web
            // pages, reloads the new page's fragment as its type needs, sets the menu's touch
            // mode, may recheck open orders, and records the page last, because every step before
            // reads m_iLastSelectedPage as the page being left.
            public void onPageSelected(int position)
            {
                m_ptsTabNameStrip.setUnderlineHeight(2);

                // The button is hidden first and shown with its stored text only if the new
                // position has a web button entry.
                if(m_miWebButton != null)
                {
                    m_miWebButton.setVisible(false);
                    if(ActionBarWebButtonManager.getInstance().getItem(position) != null)
                    {
                        m_miWebButton.setVisible(true);
                        m_miWebButton.setTitle(ActionBarWebButtonManager.getInstance().getItem(position).strButtonText);
                    }
                }

                // Both lookups go through the fragments SparseArray by position; a position with
                // no fragment yields null and fails every instanceof test below.
                final Fragment currentFragment = m_spaViewPagerAdapter.getFragments().get(position);
                final Fragment lastFragment = m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage);

                m_spaViewPagerAdapter.setSelectedView(position);

                // The page being left gets the no-argument invokeJSMethode call, and the page
                // entered is reloaded without force and gets its "onFocus" JavaScript call.
                if(lastFragment instanceof URLFragement)
                {
                    if(((URLFragement)lastFragment).getWebView() != null)
                    {
                        ((URLFragement)lastFragment).getWebView().invokeJSMethode();
                    }
                }

                if(currentFragment instanceof URLFragement)
                {
                    ((URLFragement)currentFragment).reload(false);

                    if(((URLFragement)currentFragment).getWebView() != null)
                    {
                        ((URLFragement)currentFragment).getWebView().invokeJSMethode("onFocus");
                    }
                }

                if(currentFragment instanceof ProActiveCardFragment)
                {
                    ((ProActiveCardFragment)currentFragment).reload();
                }

                if(currentFragment instanceof TickerFragment)
                {
                    ((TickerFragment)currentFragment).showNextAd();
                }

                if(currentFragment instanceof OrderFragment)
                {
                    ((OrderFragment)currentFragment).kioskModeOpenArticleActivity();
                }

                // Page 0 keeps full-screen swiping for the menu; on other pages only an edge swipe
                // (TOUCHMODE_MARGIN) opens it, so horizontal swipes move the pager.
                switch(position)
                {
                    case 0:
                        m_smSlidenMenuManager.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;

                    default:
                        m_smSlidenMenuManager.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;
                }

                // The tab looked up is the one at the previous page index, so the check below acts
                // when leaving "Tapps4451"; if the lookup throws, the method returns and skips
                // analytics, the index update and list marking.
                Tab tab = null;
                try
                {
                    tab = (Tab)m_tlaListedTabs.getItem(m_iLastSelectedPage);
                }
                catch(Exception e1)
                {
                    e1.printStackTrace();
                    return;
                }

                if(tab.getName().equalsIgnoreCase("Tapps4451"))
                {
                    final Tab tmpTab = tab;

                    TaskExecutor.executeAsynchronous(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // On a worker thread: the open-order visibility check uses the tab URL
                            // after replaceURLParams, and a changed open-order count starts a full
                            // data request and stores the new count.
                            PayBitSystemConnector paybitConnector = PayBitSystemConnector.getInstance();
                            String url = SlitteURLHelper.replaceURLParams(tmpTab.getUrl());
                            final boolean bVisible = paybitConnector.checkVisibilityOfOpenOrders(url);

                            if(m_iOpenUserOrdersCount != OrderArticleResManager.getInstance()
                                    .getOpenUserOrdersCount())
                            {
                                Logger.e("OpenOrders holen");
                                startService(SlitteDataService.DataIntentFactory
                                        .createDataRequestIntent(Globals.eDataTypes.All));
                                m_iOpenUserOrdersCount = OrderArticleResManager.getInstance()
                                        .getOpenUserOrdersCount();
                            }

                            // When open orders are not visible and the "Tapps4451" tab is still
                            // displayed, it is marked hidden and the tab list is rebuilt by
                            // calling the download-complete handler directly with a successful
                            // Tabs event.
                            if(!bVisible)
                            {
                                Tab openBookings = DBTabsManager.getInstance().getTab("Tapps4451");

                                if((openBookings != null) && openBookings.isDisplayed())
                                {
                                    openBookings.setDisplayed(false);
                                    onSlitteDataDownloadComplete(new OnUpdateCompleteEvent(Globals.eDataTypes.Tabs,
                                            true));
                                }
                            }
                        }
                    });
                }

                // Sends an analytics view named with the text of the new page's tab.
                AnalyticsHelper.getTracker().sendView(m_tlaListedTabs.getItem(position).getText());
                
                // Updated only after all the steps above; the list then marks the new page.
                m_iLastSelectedPage = position;

                m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage);
                
            }

            public void onPageScrollStateChanged(int state)
            {

            }
        };

        // The listener goes to the strip, which becomes the pager's own listener in setViewPager
        // and forwards page events to this delegate.
        m_ptsTabNameStrip.setIndicatorHeight(7);
        m_ptsTabNameStrip.setOnPageChangeListener(onPageChangeListener);

        try
        {
            // Errors from setting the strip typeface and style are caught and printed so the
            // layout still loads.
            m_ptsTabNameStrip.setTypeface(Typeface.DEFAULT, R.style.PagerSlidingTabStripStyle);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // On API 11 and above up to 20 pages on each side stay alive, so fragments kept in
        // getFragments() remain available to lookups by position; older versions keep 1.
        if(Build.VERSION.SDK_INT >= 11)
        {
            m_vpMainViewPager.setOffscreenPageLimit(20);
        }
        else // Pre 3.0
        {
            m_vpMainViewPager.setOffscreenPageLimit(1);
        }

        // Both receivers need senders holding the app's C2D_MESSAGE permission;
        // SlitteBroadcastReceiver handles push and registration requests,
        // InterComBroadcastReceiver updates the intercom icon, and both are unregistered in
        // onDestroy.
        m_slitteBroadcastReceiver = new SlitteBroadcastReceiver();
        m_intercomBroadcastReceiver = new InterComBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.Renrivo.android.slitte.broadcast_input_intent");

        registerReceiver(m_slitteBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);

        registerReceiver(m_intercomBroadcastReceiver, new IntentFilter("com.Renrivo.android.slitte.broadcast_intercom"), Manifest.permission.C2D_MESSAGE, null);

        usePush();

        versionCheck();

        try
        {
            // Bus registration is also done in onResume and onRestart; any exception is logged and
            // startup goes on.
            EventBus.getInstance().register(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        // Foreground NFC dispatch is turned on only in pro mode on NFC-capable devices; onPause
        // turns it off and onResume turns it on again.
        if(SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
        {
            enableNFC();
        }

        // On API levels above 19 a cancelable dialog shows the os_not_supported text.
        if(android.os.Build.VERSION.SDK_INT > 19)
        {
            DialogManager.showOkDialog(this, getString(R.string.os_not_supported), null, true);
        }

        // In staff mode (isSlitteProInt 2) the staff login opens unless
        // PREF_PROMODUS_STAFF_RESTART is set; that flag, set by a tab rebuild with no login dialog
        // open, lets one recreation skip login, and it is cleared here.
        if(SlitteApp.isSlitteProInt() == 2)
        {
            if(!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false))
            {
                staffLogin();
            }
            else
            {
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false);
            }
        }

        // The first list item and page 0 are marked, since onPageSelected does not run for the
        // start page.
        m_tlaListedTabs.selectListItemAndMarkIt(0);
        m_spaViewPagerAdapter.setSelectedView(0);
        
        // Writes push preference defaults only for keys that do not exist yet.
        createPushPreferences();

        HockeyAppManager.checkForUpdates(this);
    }

    // Five seconds after attach, a full data request starts if the first_start preference is true
    // (its default when unset), and the flag is then cleared, so this runs once until that
    // preference is removed again.
    private void scheduleUpdate()
    {
        Logger.enter();

        Timer timer = new Timer();

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {

                if(Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true))
                {
                    // Starten des Service!
                    startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));
                    Preferences.setPreference(SlitteApp.getAppContext(), "first_start", false);
                }
            }

        }, 5000);

        // Screenshot checker
        String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

        // On the two listed device identifiers only, screenshots are taken once after 25 seconds,
        // unless prepareProductSettings has already set m_bHasTookImage.
        if((strDeviceIdentifier != null) && (strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c") || strDeviceIdentifier.equalsIgnoreCase("a1a563130bc30aff")))
        {
            Timer timer2 = new Timer();
            timer2.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if(!m_bHasTookImage)
                    {
                        m_bHasTookImage = true;
                        takeScreenshots(null);
                    }
                }
            }, 25000);
        }
    }

    // Runs when the window attaches: schedules the first-start data request and, if enabled, the
    // menu bounce hint.
    @Override
    public void onAttachedToWindow()
    {
        Logger.enter();
        super.onAttachedToWindow();

        scheduleUpdate();

        String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

        // The bounce hint runs 4 s after attach when PREF_KEY_SLIDING_MENU_BOUNCER is set,
        // PREF_APP_START_COUNT is below 4 (starts 0 to 3), and the device is not one of the two
        // screenshot identifiers; it is skipped if the menu is already open.
        if((strDeviceIdentifier != null) && !strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c") && !strDeviceIdentifier.equalsIgnoreCase("a1a563130bc30aff") && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_KEY_SLIDING_MENU_BOUNCER", false) && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_START_COUNT", 0) < 4)
        {
            m_handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if(!m_smSlidenMenuManager.isMenuShowing())
                    {
                        m_smSlidenMenuManager.scrollWithBounceInterpolator();
                    }
                }
            }, 4000);
        }
    }

    // Re-syncs the screen after returning to the foreground: rebuilds tabs if the list is empty,
    // refreshes menu state, re-registers bus listeners and NFC, and handles a notification intent.
    @Override
    protected void onResume()
    {
        Logger.enter();

        super.onResume();
        m_uiHelper.onResume();

        // An empty left menu means the tabs were lost, so image and ticker caches are cleared and
        // the pager and list adapters are rebuilt from the database; getPreparedTabs(true) also
        // starts a full data request in the background.
        if(m_tlaListedTabs != null)
        {
            if(m_tlaListedTabs.getCount() == 0)
            {
                ImageLoader.getInstance().clearCache();
                ImageLoader.getInstance().clearInstance();
                TickerResManager.getInstance().clearCache();

                HashMap<String, Tab> hmAllTabsFromRes = getPreparedTabs(true);

                ArrayList<Tab> alAllTabs = new ArrayList<Tab>();
                alAllTabs.addAll(hmAllTabsFromRes.values());
                Collections.sort(alAllTabs);
                m_spaViewPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), m_vpMainViewPager);
                m_spaViewPagerAdapter.updateAllTabs(alAllTabs);
                m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
                m_spaViewPagerAdapter.notifyDataSetChanged();
                m_ptsTabNameStrip.setViewPager(m_vpMainViewPager);
                m_tlaListedTabs = new TabListAdapter(this, 0, alAllTabs);
                m_lvLeftMenu.setAdapter(m_tlaListedTabs);
                m_tlaListedTabs.notifyDataSetChanged();
            }
        }

        // Saves the last known location whenever the activity resumes; onConnected does the same
        // once the client connects.
        StaticMethods.saveLastKownLocation(m_locationClient);

        try
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Cancels the app's notification posted under id 6515; failures to get or use the
            // manager are only logged.
            notificationManager.cancel(6515);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        try
        {
            EventBus.getInstance().register(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        if(SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
        {
            enableNFC();
        }

        // The notification bus is registered here and unregistered in onPause, so croutons from
        // OnShowNotificationEvent appear only while this activity is in the foreground.
        EventBus.getNotificationInstance().register(this);

        // The foreground flag is read by the check-in timer in onSlitteDataDownloadComplete.
        SlitteApp.setIsActivityInForground(true);

        // Calling onProCard with null refreshes the pro card menu items from the current person
        // data.
        onProCard(null);

        checkAccountButtonState();

        checkAudioButtonState();

        try
        {
            // If the page at m_iLastSelectedPage is a web page it reloads its Facebook state; on
            // API 19 and above a page admin also gets OnWebViewDebuggingChanged posted.
            if((m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage) instanceof URLFragement)
                    && ((URLFragement)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage)) != null)
            {
                ((URLFragement)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage)).facebookReload();
            }

            if(android.os.Build.VERSION.SDK_INT >= 19)
            {
                if(Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_USER_IS_PAGE_ADMIN",
                        false))
                    EventBus.getInstance().post(new OnWebViewDebuggingChanged());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        // InterCom
        if(DBInterComManager.getInstance().getUnreadInterComThreadsCount() > 0)
        {
            if(m_miInterCom != null)
            {
                m_miInterCom.setVisible(true);
                m_miInterCom.setIcon(R.drawable.ic_action_intercom_message);
            }
        }
        else
        {
            // With no unread intercom threads the item is hidden for non-admins and given the
            // plain icon; with unread threads it is shown with the message icon.
            if(!Preferences.getPreference(SlitteApp.getAppContext(),
                    "PREFERENCES_USER_IS_PAGE_ADMIN",
                    false))
            {
                if(m_miInterCom != null)
                {
                    m_miInterCom.setVisible(false);
                    m_miInterComDummy.setVisible(false);
                }
            }

            if(m_miInterCom != null)
                m_miInterCom.setIcon(R.drawable.ic_action_intercom);
        }
        // InterCom

        HockeyAppManager.checkForCrashes(this);
        HockeyAppManager.checkForUpdates(this);

        EasyTracker.getInstance().setContext(this);

        // Push handling
        Logger.e("Push Handling");
        // Notification intents from the splash screen carry the action checked here; "type"
        // IntercomNoti opens the intercom screen, and the extra is removed so a later resume with
        // the same intent does not open it again.
        if((getIntent() != null) && (getIntent().getAction() != null) && getIntent().getAction().equals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"))
        {
            if(getIntent().hasExtra("type") && getIntent().getStringExtra("type").equalsIgnoreCase("IntercomNoti"))
            {
                Intent intent = new Intent(this, InterComFragmentActivity.class);
                startActivity(intent);
                getIntent().removeExtra("type");
            }
            else
            {
                // Other notifications need both "id" and "type"; "1" selects the tab named Ticker
                // and "rss-" types drop that prefix, so "rss-Tapp12" selects Tapp12, posted 200 ms
                // later so the pager can settle first.
                if(getIntent().hasExtra("id") && getIntent().hasExtra("type"))
                {
                    String tappName = getIntent().getStringExtra("type");

                    if((tappName != null) && (tappName.equalsIgnoreCase("1") || tappName.contains("rss-")))
                    {
                        if(tappName.equalsIgnoreCase("1"))
                            tappName = "Ticker";

                        final String tmpTappName = tappName.replace("rss-", "");

                        m_vpMainViewPager.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                EventBus.getInstance().post(new OnSelectTapEvent(tmpTappName, null));
                            }
                        }, 200);
                    }
                }
            }
        }

    }

    @Override
    protected void onStart()
    {
        Logger.enter();
        super.onStart();

        // The location client connects only if Play Services check out, and a test push is handled
        // when settings ask for one.
        if(StaticMethods.checkPlayServices(this))
        {
            m_locationClient.connect();
        }

        if(SlitteApp.getSettings().getSendTestPush() == 1)
        {
            SlitteApp.getTestpushManager().handleTestpush();
        }
    }

    // Fetches account data on a worker thread; the callback calls setAccountIcon, which posts its
    // own UI work, so the icon is updated on the UI thread.
    private void checkAccountButtonState()
    {
        Logger.enter();
        TaskExecutor.executeAsynchronous(new Runnable()
        {

            @Override
            public void run()
            {
                m_pbscDataConnector.getAccountData(0, 0, false, new ICallback()
                {
                    @Override
                    public void callback()
                    {
                        setAccountIcon();
                    }
                });
            }
        });
    }

    // Account link updates: when not linked and no linked flag is stored, the account item shows a
    // progress spinner; when linked, the spinner is removed and the balance is fetched.
    @Subscribe
    public void onAccountEvent(final OnLinkedAccountsEvent _event)
    {
        Logger.enter();

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_miAccountMoney != null)
                {
                    if(!_event.isLinked())
                    {
                        if(!Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false))
                        {
                            m_miAccountMoney.setActionView(R.layout.actionbar_progress_icon);
                        }
                    }
                    else
                    {
                        m_miAccountMoney.setActionView(null);

                        checkAccountButtonState();
                    }
                }
            }
        });

        // This fetch runs for every event, so a linked event requests account data twice.
        checkAccountButtonState();
    }

    @Override
    protected void onRestart()
    {
        Logger.enter();
        super.onRestart();

        try
        {
            EventBus.getInstance().register(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        // The current web page gets "onFocus" and, on API 11 and above, its WebView and JavaScript
        // timers resume; onStop paused them.
        int iItem = m_vpMainViewPager.getCurrentItem();

        if(m_spaViewPagerAdapter.getFragments().get(iItem) instanceof URLFragement)
        {
            HTML5WebView webView = ((URLFragement)m_spaViewPagerAdapter.getFragments().get(iItem)).getWebView();

            if(webView != null)
            {
                webView.invokeJSMethode("onFocus");

                if(Build.VERSION.SDK_INT >= 11)
                {
                    webView.onResume();
                    webView.getRefreshableView().resumeTimers();
                }
            }
        }

        // The reload flag set by onWentToBackground shows the next ticker ad and starts a full
        // data request unless the splash screen already fetched data; both flags are then cleared.
        if(SlitteApp.isReloadOnForground())
        {
            if(m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage) instanceof TickerFragment)
            {
                ((TickerFragment)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage)).showNextAd();
            }

            if(!SlitteApp.IsSplashscreenGetSlitteData())
            {
                startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));
            }
            
                        
            SlitteApp.setIsSplashscreenGetSlitteData(false);
            SlitteApp.setReloadOnForground(false);
        }
    }

    @Override
    protected void onPause()
    {
        Logger.enter();
        // Foreground dispatch is disabled before super.onPause, while the activity is still
        // resumed, as NfcAdapter requires.
        if(SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
        {
            disableNFC();
        }
        super.onPause();
        m_uiHelper.onPause();

        // Paired with the registration in onResume; the foreground flag is cleared for the
        // check-in timer.
        EventBus.getNotificationInstance().unregister(this);

        SlitteApp.setIsActivityInForground(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.enter();
        super.onConfigurationChanged(newConfig);
    }

    // Decides on a worker thread whether the app left the foreground: if any process named like
    // this package has foreground importance it returns, otherwise it sets the reload flag that
    // onRestart acts on; a null process list sets nothing.
    private void onWentToBackground()
    {
        Logger.enter();
        TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Logger.enter();

                ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if(appProcesses == null)
                {
                    return null;
                }
                final String packageName = getPackageName();
                for(RunningAppProcessInfo appProcess : appProcesses)
                {
                    if((appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            && appProcess.processName.equals(packageName))
                    {
                        return null;
                    }
                }

                SlitteApp.setReloadOnForground(true);

                return null;
            }
        });
    }

    @Override
    protected void onStop()
    {
        Logger.enter();
        super.onStop();

        // Location updates stop while hidden; onStart reconnects.
        m_locationClient.disconnect();

        onWentToBackground();

        // The current page is looked up only when the SparseArray holds more entries than the page
        // index; a web page there gets the no-argument invokeJSMethode call and, on API 11 and
        // above, its WebView and timers are paused unless the account overview was just opened.
        int iItem = m_vpMainViewPager.getCurrentItem();

        SparseArray<Fragment> tempArray = m_spaViewPagerAdapter.getFragments();
        if((tempArray != null) && (tempArray.size() > iItem))
        {            
            if(tempArray.get(iItem) instanceof URLFragement)
            {
                HTML5WebView webView = ((URLFragement)tempArray.get(iItem)).getWebView();
            
                if(webView != null)
                {
                    webView.invokeJSMethode();
    
                    if((Build.VERSION.SDK_INT >= 11) && !m_accountViewOpened)
                    {
                        webView.onPause();
                        webView.getRefreshableView().pauseTimers();
                    }
                }
                
            }
        }

        // The account-view exception lasts for one stop only.
        m_accountViewOpened = false;
        
        // Posted so basket listeners update their article state when the activity stops.
        EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());

        // On a worker thread the audio stream is stopped when the app is really in the background:
        // with no process list it acts at once, with this package still in the foreground it does
        // nothing, and otherwise it sends STOP_STREAM unless PREF_AUDIO_PLAY_IN_BACKGROUND is set
        // and stops AppStartAudioService.
        TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Logger.enter();

                Intent intent = new Intent(SlitteMainActivity.this, AudioStreamService.class);
                intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");

                ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if(appProcesses == null)
                {
                    if(!Preferences.getPreference(SlitteApp.getAppContext(),
                            "PREF_AUDIO_PLAY_IN_BACKGROUND",
                            false))
                    {
                        startService(intent);
                    }
                    stopService(new Intent(SlitteApp.getAppContext(), AppStartAudioService.class));
                    return null;
                }
                final String packageName = getPackageName();
                for(RunningAppProcessInfo appProcess : appProcesses)
                {
                    if((appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            && appProcess.processName.equals(packageName))
                    {
                        return null;
                    }
                }

                if(!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", false))
                {
                    startService(intent);
                }
                stopService(new Intent(SlitteApp.getAppContext(), AppStartAudioService.class));

                return null;
            }
        });
    }

    // Tears down in order: Facebook helper, web view timers, receivers, bus, content provider
    // notice, staff logout, stream stop, and cache clearing.
    @Override
    protected void onDestroy()
    {
        Logger.enter();
        super.onDestroy();
        m_uiHelper.onDestroy();

        int iItem = m_vpMainViewPager.getCurrentItem();

        // WebView timers are process-wide, so the current page resumes them before the activity
        // goes away, in case onStop paused them.
        if(m_spaViewPagerAdapter.getFragments().get(iItem) instanceof URLFragement)
        {
            HTML5WebView webView = ((URLFragement)m_spaViewPagerAdapter.getFragments().get(iItem)).getWebView();

            if(webView != null)
            {
                webView.invokeJSMethode("onFocus");

                if(Build.VERSION.SDK_INT >= 11)
                {
                    webView.onResume();
                    webView.getRefreshableView().resumeTimers();
                }
            }
        }

        // Each unregister is wrapped separately so a failure for one receiver does not skip the
        // other.
        if(m_slitteBroadcastReceiver != null)
        {
            try
            {
                unregisterReceiver(m_slitteBroadcastReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        if(m_intercomBroadcastReceiver != null)
        {
            try
            {
                unregisterReceiver(m_intercomBroadcastReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Pending data transfers are told to stop before this activity leaves the bus.
        try
        {
            EventBus.getInstance().post(new OnStopDataTransferEvent());
            EventBus.getInstance().unregister(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        TickerDataProvider.notifyContentProviderUpdateData();

        // In staff mode the staff is logged out, unless staffLogout sees the restart flag set by a
        // tab rebuild.
        if(SlitteApp.isSlitteProInt() == 2)
        {
            staffLogout();
        }

        // STOP_STREAM is sent here without checking the play-in-background preference.
        Intent intent = new Intent(this, AudioStreamService.class);

        intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
        startService(intent);

        // Order and ticker resources and the image loader are cleared on a worker thread, then the
        // tab database manager is closed on this thread.
        TaskExecutor.executeAsynchronous(new Runnable()

        {
            @Override
            public void run()
            {
                OrderArticleResManager.getInstance().resetResources();
                TickerResManager.getInstance().clearCache();
                ImageLoader.getInstance().clearInstance();
                ImageLoader.getInstance().clearCache();
            }
        });

        DBTabsManager.getInstance().close();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Logger.enter();
        // Every result goes to the Facebook helper first so login and permission flows can finish.
        m_uiHelper.onActivityResult(requestCode, resultCode, data);

        // For request code 8247 the picture path comes from the returned content Uri, or, with no
        // data, from the cached camera file cache.jpg; a lookup exception leaves it null, and the
        // upload runs on a worker thread either way.
        if(requestCode == 8247)
        {
            TaskExecutor.executeAsynchronous(new Runnable()
            {
                @Override
                public void run()
                {
                    String path = null;
                    try
                    {
                        if((data != null) && (data.getData() != null))
                        {
                            path = getPath(data.getData());
                        }
                        else
                        {
                            path = FileManager.getImagePath(SlitteApp.getAppContext(),
                                    FileManager.eImageTypes.CameraPicture, "cache.jpg");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    SlitteDataConnector slitteDataService = new SlitteDataConnector();
                    slitteDataService.sendTakenPicture(path);
                }
            });
        }

        // When the kiosk order activity returns RESULT_OK and the current page is still an order
        // page, the article activity opens again.
        if(requestCode == OrderFragment.INTENT_ORDER_KIOSK_MODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                Fragment currentFragment = m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage);

                if(currentFragment instanceof OrderFragment)
                {
                    ((OrderFragment)currentFragment).kioskModeOpenArticleActivity();
                }
            }
        }

        // Request 4 answers the file chooser: a null intent means the camera Uri, a non-OK result
        // means null, and the callback is cleared after one answer.
        if(requestCode == 4)
        {
            if(null == m_uploadMessage)
            {
                return;
            }

            Uri result = data == null ? m_uploadImageUri : data.getData();

            result = resultCode != Activity.RESULT_OK ? null : result;

            m_uploadMessage.onReceiveValue(result);

            m_uploadMessage = null;
        }
        else if(m_uploadMessage != null)
        {
            // Any other result while a chooser callback is pending answers it with null, so the
            // chooser request is not left open.
            m_uploadMessage.onReceiveValue(null);
            m_uploadMessage = null;
            return;
        }
    }

    // Resolves a content uri to a file path, falls back to the uri path
    public String getPath(Uri uri)
    {
        String strPath = null;

        if(uri != null)
        {
            String[] projection = new String[]
            {
                    "_data"
            };
            // The content resolver is asked for the "_data" column; for a media Uri the first row
            // holds the file path, and a null cursor (for example for a file Uri) falls back to
            // uri.getPath(); a null uri returns null.
            Cursor cursor = SlitteApp.getAppContext().getContentResolver().query(uri, projection, null, null, null);

            if(cursor != null)
            {
                try
                {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                    // "_data" column; finally still closes the cursor.
                    int iColumnIndex = cursor.getColumnIndexOrThrow("_data");
                    cursor.moveToFirst();
                    strPath = cursor.getString(iColumnIndex);
                }
                finally
                {
                    cursor.close();
                }
            }
            else
            {
                strPath = uri.getPath();
            }
        }

        return strPath;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.enter();
        // The Facebook helper saves its state here, so onCreate can restore the session from the
        // bundle.
        super.onSaveInstanceState(outState);
        m_uiHelper.onSaveInstanceState(outState);

    }

    // Screenshot checker
    private void prepareProductSettings()
    {
        Logger.enter();
        // Runs from every onCreateOptionsMenu, and only on the two listed device identifiers: it
        // moves to the tab whose text is "aktuell" in any letter case, if that page has a
        // fragment.
        String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

        if((strDeviceIdentifier != null) && (strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c") || strDeviceIdentifier.equalsIgnoreCase("a1a563130bc30aff")))
        {
            boolean bFound = false;

            for(int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++)
            {
                if(m_spaViewPagerAdapter.getTabs().get(i).getText().toLowerCase().equals("aktuell"))
                {
                    if(m_spaViewPagerAdapter.getFragments().size() > i)
                    {
                        m_vpMainViewPager.setCurrentItem(i);
                        bFound = true;
                    }

                    break;
                }
            }

            // If that tab or its fragment is missing, screenshots are taken after 25 s, and
            // m_bHasTookImage is set so the timer in scheduleUpdate skips its own pass.
            if(!bFound)
            {
                Timer timer = new Timer();

                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        m_bHasTookImage = true;

                        takeScreenshots(null);
                    }
                }, 25000);
            }
        }
    }

    // Builds the menu and sets starting visibility; this is where all menu item fields get their
    // values, so the handlers that check them for null do nothing before this runs.
    @Override
    public boolean onCreateOptionsMenu(Menu menu1)
    {
        Logger.enter();

        prepareProductSettings();

        this.getSupportMenuInflater().inflate(R.menu.menu_main, menu1);

        m_miWebButton = menu1.findItem(R.id.menu_item_web_button);

        m_miProMoney = menu1.findItem(R.id.menu_slitte_pro_money_text);
        m_miRemoveCard = menu1.findItem(R.id.menu_item_slittepro_removecard);
        m_miBookings = menu1.findItem(R.id.menu_item_slittepro_bookings);
        m_miInterCom = menu1.findItem(R.id.menu_item_intercom);
        m_miInterComDummy = menu1.findItem(R.id.menu_item_intercom_dummy);

        // Intercom, pro logout and account items start hidden; the rules below and later events
        // decide whether they show.
        m_miInterCom.setVisible(false);
        m_miInterComDummy.setVisible(false);

        m_miPlayStream = menu1.findItem(R.id.menu_slitte_play_audio);
        m_miUnchardCard = menu1.findItem(R.id.menu_item_slittepro_uncharge_card);

        m_miAccountMoney = menu1.findItem(R.id.menu_slitte_account);
        m_miAccountMoneyDummy = menu1.findItem(R.id.menu_slitte_account_dummy);

        m_miProModusLogout = menu1.findItem(R.id.menu_item_promodus_logout);
        m_miFBLogin = menu1.findItem(R.id.menu_slitte_fb_login);

        m_miProModusLogout.setVisible(false);

        m_miAccountMoney.setVisible(false);
        m_miAccountMoneyDummy.setVisible(false);

        if(SlitteApp.isSlitteProInt() == 2)
        {
            m_miFBLogin.setVisible(false);
        }

        menu1.findItem(R.id.menu_item_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The Facebook login item shows only if no facebook_id is stored, the connect setting is
        // not 0, the app is not pro, staff mode is off, and PREF_FB_LOGIN_BUTTON is true; a stored
        // id or staff mode hides it.
        if(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null) == null)
        {
            if((SlitteApp.getSettings().getFacebookConnect() != 0) && !SlitteApp.isSlittePro())
            {
                if(SlitteApp.isSlitteProInt() != 2)
                {
                    if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_BUTTON", false))
                    {
                        m_miFBLogin.setVisible(true);
                    }
                }
                else
                {
                    m_miFBLogin.setVisible(false);
                }
            }
        }
        else
        {
            m_miFBLogin.setVisible(false);
        }

        setAccountIcon();

        // With a stream URL and no pro mode the play item shows, the audio service starts without
        // an action, and playback starts at once if PREF_AUDIO_PLAY_ON_START is set.
        if((SlitteApp.getSettings() != null) && !TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())
                && !SlitteApp.isSlittePro())
        {
            m_miPlayStream.setVisible(true);

            Intent intent = new Intent(this, AudioStreamService.class);

            startService(intent);

            if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_ON_START", false))
            {
                handleAudioStream();
            }
        }

        if(SlitteApp.isSlitteProInt() == 2)
        {
            m_miProModusLogout.setVisible(true);
        }

        // checkAudioButtonState can hide the play item again when wifi-only playback is set and
        // wifi is down; the icon then follows the current play flag.
        checkAudioButtonState();

        if(SlitteApp.isPlayStream())
        {
            m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
        }
        else
        {
            m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
        }

        if(SlitteApp.isKioskMode())
        {
            menu1.findItem(R.id.menu_item_settings).setTitle("KioskMode");
        }

        // Pro mode, a disabled intercom setting or a non-admin user hide intercom, but the unread
        // check below comes last and wins, so a pro user with 2 unread threads still sees the
        // item.
        if(SlitteApp.isSlittePro() || (SlitteApp.getSettings().getDisableIntercom() != 0))
        {
            m_miInterCom.setVisible(false);
            m_miInterComDummy.setVisible(false);
        }

        if(!Preferences.getPreference(SlitteApp.getAppContext(),
                "PREFERENCES_USER_IS_PAGE_ADMIN",
                false))
        {
            m_miInterCom.setVisible(false);
            m_miInterComDummy.setVisible(false);
        }

        // InterCom
        if(DBInterComManager.getInstance().getUnreadInterComThreadsCount() > 0)
        {
            // Unread threads show the intercom item with the message icon even when the rules
            // above hid it.
            m_miInterCom.setVisible(true);
            m_miInterCom.setIcon(R.drawable.ic_action_intercom_message);
        }
        else
        {
            if(!Preferences.getPreference(SlitteApp.getAppContext(),
                    "PREFERENCES_USER_IS_PAGE_ADMIN",
                    false))
            {
                m_miInterCom.setVisible(false);
                m_miInterComDummy.setVisible(false);
            }
            m_miInterCom.setIcon(R.drawable.ic_action_intercom);
        }
        // InterCom

        return super.onCreateOptionsMenu(menu1);
    }

    // Posted from elsewhere to hide intercom; runs on the UI thread and hides it only for users
    // who are not page admins.
    @Subscribe
    public void onHideInterComMenuBtn(OnHideInterComMenuBtnEvent _event)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_USER_IS_PAGE_ADMIN",
                        false))
                {
                    if(m_miInterCom != null)
                        m_miInterCom.setVisible(false);
                    if(m_miInterComDummy != null)
                        m_miInterComDummy.setVisible(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.enter();

        // Opening intercom also hides its items for non-admins, since their items show only while
        // threads are unread.
        if((item.getItemId() == R.id.menu_item_intercom)
                || (item.getItemId() == R.id.menu_item_intercom_dummy))
        {
            // InterCom
            if(!Preferences.getPreference(SlitteApp.getAppContext(),
                    "PREFERENCES_USER_IS_PAGE_ADMIN",
                    false))
            {
                if(m_miInterCom != null)
                    m_miInterCom.setVisible(false);
                if(m_miInterComDummy != null)
                    m_miInterComDummy.setVisible(false);
            }

            Intent intent = new Intent(this, InterComFragmentActivity.class);
            startActivity(intent);
            // InterCom
        }
        else if(item.getItemId() == R.id.menu_slitte_play_audio)
        {
            // A spinner replaces the play icon only when starting a stream;
            // onAudioStreamStatusChange removes it when the service reports back.
            if(!SlitteApp.isPlayStream())
            {
                item.setActionView(R.layout.actionbar_progress_icon);
            }
            handleAudioStream();
        }
        else if((item.getItemId() == R.id.menu_slitte_account)
                || (item.getItemId() == R.id.menu_slitte_account_dummy))
        {
            openAccountView();
        }
        else if(item.getItemId() == R.id.menu_item_web_button)
        {
            // Calls the JavaScript method stored for the current page by onSaveWebButton.
            ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).loadJSMethod();            
        }
        else if(item.getItemId() == android.R.id.home)
        {
            m_smSlidenMenuManager.toggle(true);
        }
        else if(item.getItemId() == R.id.menu_item_slittepro_removecard)
        {
            // Removing the card also hides all four pro card items at once, without waiting for an
            // event.
            m_pbscDataConnector.slitteProRemoveCard();
            m_miProMoney.setVisible(false);
            m_miRemoveCard.setVisible(false);
            m_miBookings.setVisible(false);
            m_miUnchardCard.setVisible(false);
        }
        else if(item.getItemId() == R.id.menu_item_slittepro_uncharge_card)
        {
            // The balance is in cents and uncharging is offered only when it is positive; for
            // example 1250 is shown as 12.50 (decimal separator from the default locale) followed
            // by a no-break space and the euro sign.
            final int iAccountBalance = SlitteApp.getPersonData().getAccountBalance();

            if(iAccountBalance > 0)
            {
                final String strPriceTotal = String.format("%1.2f", (float)iAccountBalance / 100) + "\u00a0\u20ac";

                DialogInterface.OnClickListener oclUncharge = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        TaskExecutor.executeAsynchronous(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Logger.enter();

                                // The confirmed uncharge books the negated balance (1250 becomes
                                // -1250), reloads person data by the card's RFID, and posts
                                // OnProCardEvent so the menu shows the new amount.
                                m_pbscDataConnector.slitteProAccountBooking(SlitteApp.getPersonData(),
                                        iAccountBalance * -1,
                                        SlitteMainActivity.this);
                                SlitteApp.setPersonData(m_pbscDataConnector.getPersonData(SlitteApp.getPersonData()
                                        .getRfid(), true));
                                EventBus.getInstance().post(new OnProCardEvent());
                            }
                        });
                    }
                };

                DialogManager.show(this,
                        getString(R.string.card_uncharge_title),
                        String.format(getResources()
                                .getString(R.string.slitte_pro_uncharge_text), strPriceTotal),
                        getString(R.string.uncharge),
                        oclUncharge,
                        getString(R.string.cancel),
                        null,
                        true);
            }
        }
        else if((item.getItemId() == R.id.menu_slitte_pro_money_text)
                || (item.getItemId() == R.id.menu_item_slittepro_bookings))
        {
            Intent intent = new Intent(this, OpenCardBookingsActivity.class);
            startActivity(intent);
        }
        else if(item.getItemId() == R.id.menu_item_settings)
        {
            // Check if kiosk password is set
            if(SlitteApp.isKioskMode())
            {
                // In kiosk mode the settings item asks for the stored kiosk password in a reused
                // login dialog layout with its second field hidden.
                final String strKioskPassword = Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_KIOSK_MODE_PASSWORD", "");

                final Dialog dialog = new Dialog(this, R.style.DialogStyle);
                dialog.setContentView(R.layout.dialog_tobit_card);

                TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
                final EditText etEnterPassword = (EditText)dialog.findViewById(R.id.etEnterAccountDataLoginName);
                final EditText etRepeatPassword = (EditText)dialog.findViewById(R.id.etEnterAccountDataPassword);

                tvText.setText(SlitteApp.getAppContext().getString(R.string.type_password));

                etEnterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etRepeatPassword.setVisibility(View.GONE);

                etEnterPassword.setHint(SlitteApp.getAppContext().getString(R.string.kiosk_mode_password));

                // A long press on the dialog text opens DialogKioskModePassword; when its runnable
                // runs, kiosk mode is switched off, stored, and the app restarts through reinit.
                tvText.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        Logger.enter();
                        DialogKioskModePassword passwordDialog = new DialogKioskModePassword(SlitteMainActivity.this);
                        passwordDialog.show(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        SlitteApp.setIsKioskMode(false);

                                        Preferences.setPreference(SlitteApp.getAppContext(),
                                                "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());

                                        dialog.dismiss();
                                        reinit(null);
                                    }
                                });

                            }
                        });

                        return false;
                    }
                });

                Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Empty input asks for the password again; otherwise the text must equal
                        // the stored password to leave kiosk mode, store the new state and
                        // restart.
                        if(etEnterPassword.getText().length() > 0)
                        {
                            if(TextUtils.equals(etEnterPassword.getText().toString(), strKioskPassword))
                            {
                                SlitteApp.setIsKioskMode(false);
                                Preferences.setPreference(SlitteApp.getAppContext(),
                                        "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());
                                dialog.dismiss();
                                reinit(null);
                            }
                            else
                            {
                                Toast.makeText(SlitteMainActivity.this,
                                        SlitteApp.getAppContext().getString(R.string.wrong_password), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(SlitteMainActivity.this,
                                    SlitteApp.getAppContext().getString(R.string.type_password_again), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

                Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
            else
            {
                startActivity(new Intent(this, SlittePreferenceActivity.class));
            }

        }
        else if(item.getItemId() == R.id.menu_item_promodus_logout)
        {
            // The staff logout item logs out and immediately opens the staff login dialog again.
            staffLogout();
            staffLogin();
        }
        else if(item.getItemId() == R.id.menu_slitte_fb_login)
        {
            // If PREF_FB_LOGIN_TEXT is stored it is shown first and the login starts only on OK;
            // without it the login item hides and the connect event posts at once.
            if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_TEXT", null) != null)
            {
                DialogManager
                        .show(this,
                                null,
                                Preferences.getPreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_TEXT", null),
                                SlitteApp.getAppContext().getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        m_miFBLogin.setVisible(false);
                                        EventBus.getInstance().post(
                                                new OnFBActionEvent(Globals.eFBAction.CONNECT));
                                    }
                                },
                                SlitteApp.getAppContext().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                }, false);
            }
            else
            {
                m_miFBLogin.setVisible(false);
                EventBus.getInstance().post(
                        new OnFBActionEvent(Globals.eFBAction.CONNECT));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Opens the account overview when a Facebook session is open and the account is linked, asks
    // to link a card when it is not, and starts the Facebook connect flow when there is no open
    // session.
    private void openAccountView()
    {
        Logger.enter();
        Session session = Session.getActiveSession();

        if(session.isOpened())
        {
            // Because && binds tighter than ||, the account counts as linked when the stored flag
            // is set, or when account data exists with a non-null person id; either case stores
            // the flag.
            if(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false) || (ActiveCardResManager.getInstance().getAccountData() != null)
                    && (ActiveCardResManager.getInstance().getAccountData().getPersonId() != null))
            {
                Preferences.setPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", true);

                // With a non-empty person id the overview opens at once; otherwise account data is
                // fetched on a worker thread first, and the overview opens after that call
                // returns.
                if((ActiveCardResManager.getInstance().getAccountData() != null)
                        && !TextUtils.isEmpty(ActiveCardResManager.getInstance().getAccountData().getPersonId()))
                {
                    m_accountViewOpened = true;
                    Intent intent = new Intent(this, AccountOverviewActivity.class);
                    startActivity(intent);
                }
                else
                {
                    TaskExecutor.executeAsynchronous(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_pbscDataConnector.getAccountData(0, 0, false, null);
                            m_accountViewOpened = true;
                            Intent intent = new Intent(SlitteMainActivity.this, AccountOverviewActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
            else
            {
                // Unlinked accounts get the card-link dialog, and its callback reloads the account
                // state.
                DialogManager.showTobitCardDialog(this, R.string.link_tobit_card_to_facebook_account_text, new ICallback()
                {
                    @Override
                    public void callback()
                    {
                        checkAccountButtonState();
                    }
                });
            }
        }
        else
        {
            // Without an open session the user is asked to connect; on success account data is
            // fetched and the account icon is refreshed on the UI thread.
            facebookConnect(new OnMainFacebookConnectEvent(getString(R.string.facebook_connect_dialog_text), new ICallback()
            {
                @Override
                public void callback()
                {
                    TaskExecutor.executeAsynchronous(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_pbscDataConnector.getAccountData(0, 0, false, new ICallback()
                            {
                                @Override
                                public void callback()
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            setAccountIcon();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }, null, true));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId)
    {
        Logger.enter();
        
        // Closes the menu (toggle from open), moves the pager with animation, and marks the
        // clicked row and page as selected.
        m_smSlidenMenuManager.toggle(true);

        m_vpMainViewPager.setCurrentItem(_iPosition, true);

        m_tlaListedTabs.selectListItemAndMarkIt(_iPosition);
        
        m_spaViewPagerAdapter.setSelectedView(_iPosition);
    }

    @Subscribe
    public void selectAlbumEvent(OnSelectAlbumEvent _event)
    {
        Logger.enter();

        String strAlbum = _event.getSelectedAlbum();
        Intent showAlbumIntent = new Intent(this, PhotoAlbumImagesBigActivity.class);
        Album album = null;

        // An all-digit string is read as an album id, so "42" loads album 42 and "Summer" is
        // looked up by name; digits beyond the long range make parseLong throw, and an unknown
        // album opens nothing.
        if(strAlbum.matches("\\d+"))
            album = DBAlbumsManager.getInstance().getAlbum(Long.parseLong(strAlbum));
        else
            album = DBAlbumsManager.getInstance().getAlbum(strAlbum);

        if(album != null)
        {
            showAlbumIntent.putExtra("INTENT_EXTRA_ALBUM_DATA", album);
            showAlbumIntent.putExtra("INTENT_EXTRA_POSITION_DATA", 0);
            startActivity(showAlbumIntent);
        }
    }

    @Subscribe
    public void onSelectTabEvent(OnSelectTapEvent _event)
    {
        Logger.enter();
        String strTab = _event.getSelectedTabString();

        // "[0-9]" matches exactly one digit, so "3" selects page 3 if that many fragments exist,
        // while "12" goes on to the name lookup below.
        if(strTab.matches("[0-9]"))
        {
            try
            {
                int iIndex = Integer.valueOf(strTab).intValue();

                if(iIndex < m_spaViewPagerAdapter.getFragments().size())
                    m_vpMainViewPager.setCurrentItem(iIndex);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.e(e.getMessage());
            }
        }
        else
        {
            // The names intercom, einstellungen and konto open the intercom screen, the settings
            // screen or the account view instead of a page.
            if(strTab.equalsIgnoreCase("intercom"))
            {
                Intent intent = new Intent(this, InterComFragmentActivity.class);
                startActivity(intent);
            }
            else if(strTab.equalsIgnoreCase("einstellungen"))
            {
                Intent intent = new Intent(this, SlittePreferenceActivity.class);
                startActivity(intent);
            }
            else if(strTab.equalsIgnoreCase("konto"))
            {
                openAccountView();
            }
            else
            {
                // Tabs are matched first by internal name; a match passes URL parameters to a web
                // page and forces its next load to reload.
                boolean bFound = false;
                for(int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++)
                {
                    if(m_spaViewPagerAdapter.getTabs().get(i).getName().equalsIgnoreCase(strTab))
                    {
                        if(m_spaViewPagerAdapter.getFragments().size() > i)
                        {
                            if(!TextUtils.isEmpty(_event.getUrlParams())
                                    && m_spaViewPagerAdapter.getFragments().get(i) instanceof URLFragement)
                            {
                                ((URLFragement)m_spaViewPagerAdapter.getFragments().get(i))
                                        .setAdditionalParams(_event.getUrlParams());
                                ((URLFragement)m_spaViewPagerAdapter.getFragments().get(i))
                                        .setForceReloadOnNextLoad(true);                                
                            }  
                            
                            m_vpMainViewPager.setCurrentItem(i);
                        }
                        
                        // A name match counts as found even when its fragment does not exist yet,
                        // so the text search below is then skipped.
                        bFound = true;
                        break;
                    }
                }
                
                // Fallback match on the displayed tab text; it passes parameters but does not
                // force a reload.
                if(!bFound)
                {
                    for(int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++)
                    {
                        if(m_spaViewPagerAdapter.getTabs().get(i).getText().equalsIgnoreCase(strTab))
                        {
                            if(m_spaViewPagerAdapter.getFragments().size() > i)
                            {
                                if(!TextUtils.isEmpty(_event.getUrlParams())
                                        && m_spaViewPagerAdapter.getFragments().get(i) instanceof URLFragement)
                                {
                                    ((URLFragement)m_spaViewPagerAdapter.getFragments().get(i))
                                            .setAdditionalParams(_event.getUrlParams());
                                }
                                
                                m_vpMainViewPager.setCurrentItem(i);
                            }
                                
                            
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        Logger.enter();
        Fragment f = m_spaViewPagerAdapter.getFragments().get(m_vpMainViewPager.getCurrentItem());
        // Back steps through web history first, then returns to page 0, and only on page 0 calls
        // exit().
        if((f instanceof URLFragement) && ((URLFragement)f).canNavigateBack())
        {
            ((URLFragement)f).navigateBack();
        }
        else if(m_vpMainViewPager.getCurrentItem() != 0)
        {
            m_vpMainViewPager.setCurrentItem(0, true);
        }
        else
        {
            exit();
        }
    }

    public void exit()
    {
        Logger.enter();
        // A second back press within 500 ms of the first cancels the hint toast, stops data
        // transfers, finishes, and stops a playing stream.
        if(m_bHasClickedBack)
        {
            m_toast.cancel();
            EventBus.getInstance().post(new OnStopDataTransferEvent());
            finish();

            if(SlitteApp.isPlayStream())
            {
                Intent intent = new Intent(this, AudioStreamService.class);
                intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                intent.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
                startService(intent);
            }

            // The process is killed one second after finish(), giving the stop-stream intent that
            // time.
            Timer timer = new Timer();

            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);
        }
        else
        {
            // The first press only shows the hint and arms the flag, which the main-thread handler
            // clears after 500 ms.
            m_toast.show();

            m_bHasClickedBack = true;
            m_handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Logger.enter();
                    m_bHasClickedBack = false;
                }
            }, 500);
        }
    }

    // Decides which extra ticker item to show: without an open session, a Facebook connect item
    // when Facebook is enabled and not pro; with a session, a check-in item only when
    // checkPlacesCheckinVisibilty passes under the same settings; otherwise an event with no item
    // and false.
    public OnShowExtraTickerItemEvent showTickerExtraItem()
    {
        Logger.enter();

        OnShowExtraTickerItemEvent event;

        Session session = Session.getActiveSession();

        if(!session.isOpened())
        {
            if((SlitteApp.getSettings().getFacebookConnect() != 0) && !SlitteApp.isSlittePro())
            {
                event = new OnShowExtraTickerItemEvent(TickerFragment.eListItemTag.FB_CONNECT, true);
            }
            else
            {
                event = new OnShowExtraTickerItemEvent(null, false);
            }
        }
        else
        {
            if(checkPlacesCheckinVisibilty())
            {
                if((SlitteApp.getSettings().getFacebookConnect() != 0) && !SlitteApp.isSlittePro())
                {
                    event = new OnShowExtraTickerItemEvent(TickerFragment.eListItemTag.FB_CHECKIN, true);
                }
                else
                {
                    event = new OnShowExtraTickerItemEvent(null, false);
                }
            }
            else
            {
                event = new OnShowExtraTickerItemEvent(null, false);
            }
        }

        return event;
    }

    // Answers a ticker fragment's request by posting the event built by showTickerExtraItem.
    @Subscribe
    public void onCheckFBForTicker(OnCheckFBForTickerEvent _event)
    {
        Logger.enter();
        EventBus.getInstance().post(showTickerExtraItem());
    }

    @Subscribe
    public void onFBAction(final OnFBActionEvent _event)
    {
        switch(_event.getAction())
        {
            case CHECKIN:
            {
                TaskExecutor.executeAsynchronous(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // The check-in call runs on a worker thread with the location's Facebook
                        // id and coordinates, and its result is handled on the UI thread.
                        final FacebookManager.eRequestRespone eResponse = FacebookManager.checkIn(SlitteApp.getLocation()
                                .getFaceBookId(), "", SlitteApp.getLocationData().getLatitude(), SlitteApp.getLocationData().getLongitude());

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // ERROR shows a dialog; NEED_PERMISSONS asks for publish_stream
                                // and, once granted, calls this handler again with CHECKIN to
                                // retry; OK goes on below.
                                switch(eResponse)
                                {
                                    case ERROR:
                                    {
                                        Logger.i("Checkin nicht m\u00f6glich");

                                        DialogManager.show(SlitteMainActivity.this,
                                                SlitteApp.getAppContext().getString(R.string.error),
                                                SlitteApp.getAppContext().getString(R.string.checkin_failed),
                                                SlitteApp.getAppContext().getString(R.string.ok),
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        Logger.enter();

                                                        dialog.dismiss();
                                                    }
                                                },
                                                false);
                                        break;
                                    }
                                    case NEED_PERMISSONS:
                                    {
                                        Logger.i("Checkin benoetigt Berechtigungen");

                                        try
                                        {

                                            FacebookManager.requestPermissions(SlitteMainActivity.this,
                                                    Session.getActiveSession(), new ICallback()
                                                    {

                                                        @Override
                                                        public void callback()
                                                        {
                                                            onFBAction(new OnFBActionEvent(Globals.eFBAction.CHECKIN));
                                                        }
                                                    }, "publish_stream");
                                        }
                                        catch(Throwable t)
                                        {
                                            AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
                                        }
                                        break;
                                    }
                                    case OK:
                                    {

                                        // The check-in time is stored so
                                        // checkPlacesCheckinVisibilty hides check-in until the
                                        // next 06:00 cutoff; a confirmation crouton shows and the
                                        // ticker extra item is hidden.
                                        Preferences.setPreference(SlitteApp.getAppContext(),
                                                "PREFERENCES_LAST_CHECKIN_TIMESTAMP",
                                                System.currentTimeMillis());

                                        com.Renrivo.android.slitte.manager.NotificationManager.getInstace()
                                                .showCrouton(SlitteMainActivity.this, SlitteApp.getAppContext()
                                                        .getString(R.string.checkin_succeed), Style.CONFIRM);

                                        EventBus.getInstance().post(new OnShowExtraTickerItemEvent(null, false));

                                        if(SlitteApp.getSettings() != null)
                                        {
                                            // When the location accepts the card (setting 1), the
                                            // server check-in runs on a worker thread; status 8
                                            // with a message shows that message, and the account
                                            // data and icon are refreshed afterwards.
                                            if(SlitteApp.getSettings().getAcceptsTobitCard() == 1)
                                            {
                                                TaskExecutor.executeAsynchronous(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        final ResponseStatus result = new SlitteDataConnector().checkInUser();

                                                        if((result != null) && (result.getStatusCode() == 8)
                                                                && (result.getStatusMessage() != null)
                                                                && !TextUtils.isEmpty(result.getStatusMessage()))
                                                        {
                                                            runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    DialogManager.showOkDialog(SlitteMainActivity.this,
                                                                            result.getStatusMessage(),
                                                                            null,
                                                                            true);
                                                                }
                                                            });
                                                        }

                                                        m_pbscDataConnector.getAccountData(0,
                                                                0,
                                                                false,
                                                                new ICallback()
                                                                {
                                                                    @Override
                                                                    public void callback()
                                                                    {
                                                                        runOnUiThread(new Runnable()
                                                                        {
                                                                            @Override
                                                                            public void run()
                                                                            {
                                                                                setAccountIcon();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;

                                }
                            }
                        });
                    }
                });
                break;
            }
            case CONNECT:
                // CONNECT starts a Facebook login with no follow-up callback.
                FacebookManager.login(this, null);
                break;
            default:
                break;
        }
    }

    // Shows the message as a crouton on the UI thread, since the event may be posted from a
    // background thread.
    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event)
    {
        Logger.enter();
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                com.Renrivo.android.slitte.manager.NotificationManager.getInstace().showCrouton(SlitteMainActivity.this, _event.getMessage());
            };
        });
    }

    // Refreshes pro card menu items after a card scan or booking, and acts only in pro mode and
    // once all four items exist.
    @Subscribe
    public void onProCard(OnProCardEvent _event)
    {
        Logger.enter();

        if(SlitteApp.isSlittePro())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if((m_miProMoney != null) && (m_miRemoveCard != null) && (m_miBookings != null)
                            && (m_miUnchardCard != null))
                    {
                        // While the staff login dialog is open, a scanned card whose person data
                        // loaded is used as the staff login instead of a customer card.
                        if(m_dlgProModus != null)
                        {
                            if(SlitteApp.getPersonData() != null)
                            {
                                SlitteDataConnector connector = new SlitteDataConnector();
                                m_dlgProModus.dismiss();
                                m_dlgProModus = null;
                                // A non-staff person gets a notice that reopens the staff login; a
                                // staff member starts the inactivity check, whose timeout logs out
                                // and reopens login.
                                connector.isUserStaff(SlitteApp.getPersonData().getPersonId(), new IValueCallback<Boolean>()
                                {
                                    @Override
                                    public void callback(Boolean _result)
                                    {
                                        if(!_result)
                                        {
                                            DialogManager.showOkDialog(SlitteMainActivity.this,
                                                    SlitteApp.getAppContext()
                                                            .getString(R.string.slitte_pro_login_nostaff),
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                            staffLogin();
                                                        }
                                                    }, false);
                                        }
                                        else
                                        {
                                            SlitteApp.startUserInactivityCheck(new ICallback()
                                            {
                                                @Override
                                                public void callback()
                                                {
                                                    staffLogout();
                                                    staffLogin();
                                                }
                                            });
                                        }
                                    }
                                });

                                // The staff card is removed straight away so its balance is not
                                // shown as a customer card.
                                PayBitSystemConnector.getInstance().slitteProRemoveCard();

                                m_miProMoney.setVisible(false);
                                m_miRemoveCard.setVisible(false);
                                m_miUnchardCard.setVisible(false);
                            }
                        }
                        else
                        {
                            if(SlitteApp.getPersonData() != null)
                            {
                                // The available amount is in cents; for example 350 becomes 3.50
                                // plus the euro sign, with the decimal separator from the default
                                // locale.
                                m_miProMoney.setTitle(String.format("%1.2f",
                                        SlitteApp.getPersonData().getAmountAvailable() / 100f)
                                        + " \u20ac");
                                m_miProMoney.setVisible(true);
                                m_miRemoveCard.setVisible(true);
                                m_miBookings.setVisible(true);

                                // Uncharging is offered only for a positive account balance; with
                                // no person data all four items hide.
                                if(SlitteApp.getPersonData().getAccountBalance() > 0)
                                    m_miUnchardCard.setVisible(true);
                                else
                                    m_miUnchardCard.setVisible(false);
                            }
                            else
                            {
                                m_miProMoney.setVisible(false);
                                m_miRemoveCard.setVisible(false);
                                m_miBookings.setVisible(false);
                                m_miUnchardCard.setVisible(false);
                            }
                        }
                    }
                };
            });
        }
    }

    // Registers for push messages on API 8 and above unless the stored status says registration is
    // done or push is off.
    private void usePush()
    {
        Logger.enter();
        if(Build.VERSION.SDK_INT >= 8)
        {

            // A missing stored status reads as FIRST_START, which leads to registration;
            // onSlitteDataDownloadComplete later stores DONE or C2DM_REG_TRY_AGAIN.
            C2DMBaseReceiver.eC2DMRegStati eC2DMRegStatus = StaticMethods.getC2DMStatusFromPrefs(SlitteApp.getAppContext(),
                    C2DMBaseReceiver.eC2DMRegStati.FIRST_START);

            Logger.d("Push Status: " + eC2DMRegStatus.name());

            // Registration is passed the sender id string and the default shared preferences.
            if((eC2DMRegStatus != C2DMBaseReceiver.eC2DMRegStati.DONE) && (eC2DMRegStatus != C2DMBaseReceiver.eC2DMRegStati.NO_PUSH))
            {
                C2DMessaging.registerDeviceForC2DM(SlitteApp.getAppContext(),
                        "YOUR_PUSH_SENDER_ID",
                        PreferenceManager.getDefaultSharedPreferences(SlitteApp.getAppContext()));
            }
        }
    }

    // Runs when a data download ends (and directly after tab edits here): updates intercom
    // visibility, stores the push registration status, then rebuilds the tab list on a worker
    // thread and swaps it in on the UI thread only if it changed.
    @Subscribe
    public void onSlitteDataDownloadComplete(OnUpdateCompleteEvent _event)
    {
        Logger.enter();

        // Page admins always see both intercom items here; for others both are hidden on the UI
        // thread.
        if((m_miInterComDummy != null) && (m_miInterCom != null)
                && Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_USER_IS_PAGE_ADMIN",
                        false))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_miInterCom.setVisible(true);
                    m_miInterComDummy.setVisible(true);
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(m_miInterCom != null)
                        m_miInterCom.setVisible(false);

                    if((m_miInterComDummy != null) && m_miInterComDummy.isVisible())
                        m_miInterComDummy.setVisible(false);
                }
            });
        }

        // All and PushRegistration record the registration result; Tabs goes straight on; any
        // other data type returns here, so only these three types rebuild tabs.
        switch(_event.getDataType())
        {
            case All:
            case PushRegistration:
            {
                if(_event.isSuccess())
                {
                    StaticMethods.setC2DMStatusInPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.DONE);
                }
                else
                {
                    StaticMethods.setC2DMStatusInPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.C2DM_REG_TRY_AGAIN);
                }

            }
            break;
            case Tabs:
            {}
            break;
            default:
                return;
        }

        TaskExecutor.executeAsynchronous(new Runnable()
        {

            @Override
            public void run()
            {
                // Tabs come from the database, or from the app values when the database returns
                // null.
                HashMap<String, Tab> hmAllTabsFromRes = DBTabsManager.getInstance().getTabs();
                if(hmAllTabsFromRes == null)
                {
                    hmAllTabsFromRes = TabManager.getTabsFromAppValues(true);
                }

                // KioskMode stays only in pro mode outside kiosk mode; Config and Account are
                // always removed, the same filtering as getPreparedTabs.
                if((hmAllTabsFromRes.get("KioskMode") != null)
                        && (!SlitteApp.isSlittePro() || SlitteApp.isKioskMode()))
                {
                    hmAllTabsFromRes.remove("KioskMode");
                }
                hmAllTabsFromRes.remove("Config");
                hmAllTabsFromRes.remove("Account");

                // setAccountIcon posts its own UI work, so it is safe to call here from the worker
                // thread.
                setAccountIcon();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-applies the Facebook login item rule from onCreateOptionsMenu, since
                        // the settings and stored id may have changed with the download.
                        if(m_miFBLogin != null)
                        {
                            if(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null) == null)
                            {
                                if((SlitteApp.getSettings().getFacebookConnect() != 0) && !SlitteApp.isSlittePro())
                                {
                                    if(SlitteApp.isSlitteProInt() != 2)
                                    {
                                        if(Preferences.getPreference(SlitteApp.getAppContext(),
                                                "PREF_FB_LOGIN_BUTTON",
                                                false))
                                        {
                                            m_miFBLogin.setVisible(true);
                                        }
                                    }
                                    else
                                    {
                                        m_miFBLogin.setVisible(false);
                                    }
                                }
                            }
                            else
                            {
                                m_miFBLogin.setVisible(false);
                            }
                        }
                    }
                });

                // Hide ActiveCards and OpenBookings
                if(SlitteApp.isSlittePro())
                {
                    // Pro mode adds ActiveCards (sort 20) unless it is a delivery or isTKWY setup,
                    // always adds OpenBookings (sort 30), and removes Albums and Scheduler;
                    // otherwise both pro tabs are removed.
                    if(SlitteApp.isDeliverService() || SlitteApp.isTKWY())
                    {

                        hmAllTabsFromRes.remove("ActiveCards");
                    }
                    else
                    {
                        Tab t2 = new Tab("ActiveCards", getString(R.string.active_cards_text));
                        t2.setIcon("activecards");
                        t2.setSortId(20);
                        hmAllTabsFromRes.put("ActiveCards", t2);
                    }

                    Tab t = new Tab("OpenBookings", getString(R.string.open_bookings_text));
                    t.setIcon("offenebestellungen");
                    t.setSortId(30);
                    hmAllTabsFromRes.put("OpenBookings", t);

                    hmAllTabsFromRes.remove("Albums");
                    hmAllTabsFromRes.remove("Scheduler");
                }
                else
                {
                    hmAllTabsFromRes.remove("ActiveCards");
                    hmAllTabsFromRes.remove("OpenBookings");
                }

                final ArrayList<Tab> alAllTabs = new ArrayList<Tab>();
                alAllTabs.addAll(hmAllTabsFromRes.values());
                // The adapter compares the new tabs with its current ones, and only a change
                // rebuilds the UI, so repeated downloads with the same tabs leave the pager alone.
                boolean tappChange = m_spaViewPagerAdapter.checkIfUpdatedNeeded(alAllTabs);
                if(tappChange)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String strTabName;
                            String strUrlParam;
                            Tab t = null;
                            
                            // The current tab's name and URL are kept before the rebuild; with no
                            // valid tab "0" is used, which onSelectTabEvent reads as page index 0.
                            if((m_tlaListedTabs != null)
                                    && (m_tlaListedTabs.getCount() > 0)
                                    && (((m_tlaListedTabs.getCount() - 1) >= m_iLastSelectedPage) && (m_iLastSelectedPage >= 0)))
                            {
                                t = (Tab)m_tlaListedTabs.getItem(m_iLastSelectedPage);
                            }
                            
                            strTabName = (t != null) ? t.getName() : "0";
                            strUrlParam = (t != null) ? t.getUrl() : "0";

                            // The list adapter is refilled with addAll on API 11 and above and one
                            // add per tab on older versions, and the pager adapter gets the same
                            // sorted list.
                            Collections.sort(alAllTabs);

                            m_tlaListedTabs.clear();
                            if(Build.VERSION.SDK_INT >= 11)
                            {
                                m_tlaListedTabs.addAll(alAllTabs);
                            }
                            else
                            {
                                for(Tab tab : alAllTabs)
                                    m_tlaListedTabs.add(tab);
                            }

                            m_tlaListedTabs.notifyDataSetChanged();
                            m_spaViewPagerAdapter.updateAllTabs(alAllTabs);

                            // Setting the adapter again forces the pager and strip to rebuild
                            // their pages; errors here are printed and the views are invalidated
                            // anyway.
                            try
                            {
                                m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
                                m_ptsTabNameStrip.setViewPager(m_vpMainViewPager);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            m_ptsTabNameStrip.notifyDataSetChanged();
                            m_smSlidenMenuManager.invalidate();
                            m_vpMainViewPager.invalidate();

                            // In staff mode with no login dialog open the restart flag is set, so
                            // if the activity is recreated onCreate skips the login and
                            // staffLogout keeps the staff logged in.
                            if(SlitteApp.isSlitteProInt() == 2)
                            {
                                if((m_dlgProModusOk == null) && (m_dlgProModus == null))
                                {
                                    Preferences
                                            .setPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", true);
                                }
                            }

                            final String strTabNameCopy = strTabName;
                            final String strUrlParamCopy = strUrlParam;

                            // The tab that was shown before is selected again 200 ms later, after
                            // the pager has its new pages.
                            m_vpMainViewPager.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    EventBus.getInstance().post(new OnSelectTapEvent(strTabNameCopy, strUrlParamCopy));
                                }
                            }, 200);
                        }
                    });
                }

                // These two timers start after every accepted download, changed tabs or not: the
                // ticker extra item updates after 5 s, and the check-in dialog is checked after
                // 200 ms if the activity is in the foreground.
                Timer checkFBForTicker = new Timer();

                checkFBForTicker.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        EventBus.getInstance().post(showTickerExtraItem());
                    }
                }, 5000);

                Timer showCheckin = new Timer();
                showCheckin.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(SlitteApp.isActivityInForground())
                                {
                                    showCheckinDialog();
                                }
                            };
                        });
                    }
                }, 200);
            }
        });
    }

    // Hides all four pro card items on the UI thread after a card is removed elsewhere.
    @Subscribe
    public void onRemoveCard(OnRemoveCardEvent _event)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.enter();

                m_miProMoney.setVisible(false);
                m_miRemoveCard.setVisible(false);
                m_miBookings.setVisible(false);
                m_miUnchardCard.setVisible(false);
            }
        });
    }

    // Offers check-in at most once per day (with a 06:00 cutoff) when the location accepts the
    // card (setting 1) and has a non-empty check-in notice.
    private void showCheckinDialog()
    {
        if(SlitteApp.getSettings() != null)
        {
            if(SlitteApp.getSettings().getAcceptsTobitCard() == 1)
            {
                long lTimeStamp = Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW",
                        0l);

                Time tStamp = new Time();
                tStamp.set(lTimeStamp);

                Time tNow = new Time();
                tNow.set(System.currentTimeMillis());

                // reset time, because next day switch will be at 06:00 am
                tNow.hour = 6;
                // The cutoff is today's date at 06:00 with the other fields kept; for example, at
                // 14:00 a dialog last shown yesterday at 20:00 is before the cutoff and shows
                // again, while one shown today at 07:00 does not.
                tNow.normalize(true);

                // Ask every day one time, if checkin notifier is not equal null
                if(tStamp.before(tNow) && (SlitteApp.getLocationData() != null)
                        && (SlitteApp.getLocationData().getCheckInNotice() != null)
                        && !TextUtils.isEmpty(SlitteApp.getLocationData().getCheckInNotice())
                        && checkPlacesCheckinVisibilty())
                {
                    // The show time is stored before the dialog opens, so a dialog dismissed with
                    // cancel still counts for the day; CheckIn posts the CHECKIN action.
                    Preferences.setPreference(SlitteApp.getAppContext(),
                            "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW",
                            System.currentTimeMillis());

                    DialogManager.show(this,
                            null,
                            SlitteApp.getLocationData().getCheckInNotice(),
                            "CheckIn",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    EventBus.getInstance().post(new OnFBActionEvent(Globals.eFBAction.CHECKIN));
                                    dialog.dismiss();
                                }
                            },
                            SlitteApp.getAppContext().getString(R.string.cancel),
                            null,
                            false);
                }
            }
        }
    }

    // Returns true only when the location client is connected, a Facebook token is stored, there
    // was no check-in since today's 06:00 cutoff, the location has a positive maximum distance, a
    // last location exists, and that location is within the distance.
    private boolean checkPlacesCheckinVisibilty()
    {
        Logger.enter();
        boolean bResult = false;

        if(m_locationClient.isConnected())
        {
            if(!TextUtils.isEmpty(Preferences.getPreference(SlitteApp.getAppContext(),
                    "facebook_access_token",
                    null)))
            {
                // Check MaxCheckindistance and if already checked heute
                long lTimeStamp = Preferences.getPreference(SlitteApp.getAppContext(),
                        "PREFERENCES_LAST_CHECKIN_TIMESTAMP",
                        0l);

                Time tStamp = new Time();
                tStamp.set(lTimeStamp);

                Time tNow = new Time();
                tNow.set(System.currentTimeMillis());

                // reset time, because next day switch will be at 06:00 am
                tNow.hour = 6;
                // Same 06:00 cutoff as showCheckinDialog, applied to the last check-in time stored
                // by onFBAction.
                tNow.normalize(true);

                // Didn't checkin today and location has a maxcheckindistance
                // > 0
                if(tStamp.before(tNow) && (SlitteApp.getLocationData() != null)
                        && (SlitteApp.getLocationData().getMaxCheckindistance() > 0))
                {
                    // The place's latitude and longitude go into a Location so the platform's
                    // distanceTo gives meters.
                    Location placeLocation = new Location("passive");
                    placeLocation.setLatitude(SlitteApp.getLocationData().getLatitude());
                    placeLocation.setLongitude(SlitteApp.getLocationData().getLongitude());

                    Location currentLocation = m_locationClient.getLastLocation();

                    if(currentLocation == null)
                    {
                        Logger.i("Keine Location verfügbar");
                    }
                    else
                    {
                        double dDistance = currentLocation.distanceTo(placeLocation);

                        Logger.i("Distance in m: "
                                + dDistance
                                + " Maxcheckindistance: "
                                + SlitteApp.getLocationData().getMaxCheckindistance());

                        // Checkin is valid
                        if(dDistance <= SlitteApp.getLocationData().getMaxCheckindistance())
                        {
                            // With a maximum of 100 m, a distance of 80 m allows check-in and 150
                            // m does not; a missing location is only logged and returns false.
                            bResult = true;
                        }
                    }
                }
            }
        }

        return bResult;
    }

    private void versionCheck()
    {
        Logger.enter();

        // The version check runs only with a network connection, on a worker thread; the result
        // comes back in callbackClientVersionCheckResult.
        if(StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            TaskExecutor.executeAsynchronous(new Runnable()
            {
                @Override
                public void run()
                {
                    ClientVersionChecker clientVersionChecker = new ClientVersionChecker(SlitteMainActivity.this);
                    clientVersionChecker.checkVersion(SlitteApp.getAppContext());
                }
            });
        }
    }

    @Override
    public void callbackClientVersionCheckResult(ClientVersionChecker.eVersionCheckStati _eVersionCheckStatus, final String _strMessage)
    {
        Logger.enter();

        // WARNING shows a cancelable notice; STOP shows a non-cancelable dialog whose OK finishes
        // the activity; OK does nothing.
        if(_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.WARNING)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogManager.showOkDialog(SlitteMainActivity.this, _strMessage, null, true);
                }
            });
        }
        else if(_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.STOP)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogManager.showOkDialog(SlitteMainActivity.this, _strMessage, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    }, false);
                }
            });
        }
        else if(_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.OK)
        {
            // Do nothing
        }
    }

    @Subscribe
    public void reinit(OnReinitEvent _event)
    {
        Logger.enter();

        Intent intent = new Intent(SlitteApp.getAppContext(), SlitteSplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK removes this task's activities and starts the splash screen
        // fresh, which reloads tabs and settings; finish ends this instance right away.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    // Stores or removes the web button that a fragment reports, under that fragment's page key,
    // then refreshes the button for the current page.
    @Subscribe
    public void onSaveWebButton(OnSaveWebButtonMethodEvent _event)
    {
        Logger.enter();

        SparseArray<Fragment> spaAllFragments = m_spaViewPagerAdapter.getFragments();

        // The fragment is matched by equals through keyAt, so the stored key is the page position
        // that ActionBarWebButtonManager.getItem uses.
        for(int i = 0; i < m_spaViewPagerAdapter.getFragments().size(); i++)
        {
            if(spaAllFragments.get(spaAllFragments.keyAt(i)).equals(_event.getFragment()))
            {
                if(_event.getWebButtonDataHolder() != null)
                {

                    ActionBarWebButtonManager.getInstance().putItem(spaAllFragments.keyAt(i),
                            _event.getWebButtonDataHolder());
                }
                else
                {
                    ActionBarWebButtonManager.getInstance().removeItem(spaAllFragments.keyAt(i));
                }

                break;
            }
        }

        // Whether or not a match was found, the button is re-evaluated for the current page on the
        // UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_miWebButton != null)
                {
                    m_miWebButton.setVisible(false);
                    if(ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()) != null)
                    {
                        m_miWebButton.setVisible(true);
                        m_miWebButton.setTitle(ActionBarWebButtonManager.getInstance()
                                .getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
                    }
                }
            }
        });
    }

    @Subscribe
    public void facebookConnect(final OnMainFacebookConnectEvent _event)
    {
        Logger.enter();
        // The whole connect flow is skipped in pro mode, and none of the event's callbacks run
        // then.
        if(!SlitteApp.isSlittePro())
        {

            Session session = Session.getActiveSession();
            if(!session.isOpened())
            {
                // Without an open session the user first gets a dialog; its first button (cancel)
                // runs the error callback, and OK starts the login.
                final DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        FacebookManager.login(SlitteMainActivity.this, new IFacebookAction()
                        {
                            @Override
                            public void onSuccess()
                            {
                                if(_event.getCallbackOk() != null)
                                {
                                    _event.getCallbackOk().callback();

                                    // After a successful login the OK callback runs and the
                                    // current web page reloads its Facebook state; with no OK
                                    // callback neither happens.
                                    if((m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage) instanceof URLFragement)
                                            && ((URLFragement)m_spaViewPagerAdapter.getFragments()
                                                    .get(m_iLastSelectedPage)) != null)
                                    {
                                        ((URLFragement)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage))
                                                .facebookReload();
                                    }
                                }
                            }

                            @Override
                            public void onError()
                            {
                                if(_event.getCallbackError() != null)
                                    _event.getCallbackError().callback();
                            }
                        });
                    }
                };

                final DialogInterface.OnClickListener oclNo = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        if(_event.getCallbackError() != null)
                            _event.getCallbackError().callback();
                    }
                };

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Shown through runOnUiThread because the event may come from a background
                        // thread.
                        DialogManager.show(SlitteMainActivity.this,
                                SlitteMainActivity.this.getString(R.string.hint),
                                _event.getTextName(),
                                SlitteMainActivity.this.getString(R.string.cancel),
                                oclNo,
                                SlitteMainActivity.this.getString(R.string.ok),
                                oclYes, false);
                    }
                });

            }
            else
            {
                // With an open session the login call runs directly, with the same success and
                // error handling as after the dialog.
                FacebookManager.login(this, new IFacebookAction()
                {
                    @Override
                    public void onSuccess()
                    {
                        if(_event.getCallbackOk() != null)
                        {
                            _event.getCallbackOk().callback();

                            if((m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage) instanceof URLFragement)
                                    && ((URLFragement)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage)) != null)
                            {
                                ((URLFragement)m_spaViewPagerAdapter.getFragments().get(m_iLastSelectedPage))
                                        .facebookReload();
                            }
                        }
                    }

                    @Override
                    public void onError()
                    {
                        if(_event.getCallbackError() != null)
                            _event.getCallbackError().callback();
                    }
                });
            }
        }
    }

    // NFC
    public void enableNFC()
    {
        Logger.enter();
        try
        {
            // Foreground dispatch catches tag-discovered (default category) and tech-discovered
            // intents, limited to MifareUltralight for the tech list.
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            tag.addCategory(Intent.CATEGORY_DEFAULT);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] intentFiltersArray = new IntentFilter[]
            {
                    tag, tech
            };
            // The PendingIntent reopens this same activity with SINGLE_TOP, so a scanned tag
            // arrives in onNewIntent instead of starting a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            String[][] techList = new String[][]
            {
                    new String[]
                    {
                            MifareUltralight.class.getName()
                    }
            };
            // A missing adapter or a call outside the resumed state throws, which is caught and
            // logged.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    public void disableNFC()
    {
        Logger.enter();
        // Unlike enableNFC this call is not wrapped, so it relies on callers checking NFC support
        // first, as onPause does.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.disableForegroundDispatch(this);
    }

    // Reads a scanned card from an NFC intent and loads its person data; callers run it on worker
    // threads because the lookup uses the network, and it returns true only when an NFC tag action
    // was handled.
    private boolean checkIntentAndInitNewCard(Intent _intent)
    {
        Logger.enter();
        boolean bResult = false;

        if(_intent != null)
        {
            // Cards are read in pro mode, or when the current web page has NFC turned on.
            final Fragment lastFragment = m_spaViewPagerAdapter.getFragments(this).get(m_iLastSelectedPage);

            if(SlitteApp.isSlittePro()
                    || ((lastFragment instanceof URLFragement) && ((URLFragement)lastFragment).isNFCEnabled()))
            {
                String strIntentAction = _intent.getAction();
                if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
                        || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction))
                {
                    Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibration pattern in milliseconds: wait 0, buzz 150, pause 100, buzz 150,
                    // pause 100; repeat index -1 plays it once.
                    long[] pattern = new long[]
                    {
                            0, 150, 100, 150, 100
                    };
                    v.vibrate(pattern, -1);
                    NFCReader nfcReader = new NFCReader();
                    final String strRfId = nfcReader.getDataFromIntent(_intent);

                    Logger.e("NFC ID:" + strRfId);

                    // The person data is stored even when null, which clears an earlier card; the
                    // UI then shows found or not-found and posts OnProCardEvent either way.
                    final PersonData personData = m_pbscDataConnector.getPersonData(strRfId, false);

                    SlitteApp.setPersonData(personData);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(personData == null)
                            {

                                EventBus.getNotificationInstance()
                                        .post(new OnShowNotificationEvent(SlitteApp.getAppContext()
                                                .getString(R.string.no_account_with_this_card_found)));

                                EventBus.getInstance().post(new OnProCardEvent());
                            }
                            else
                            {
                                EventBus.getNotificationInstance()
                                        .post(new OnShowNotificationEvent(String.format(SlitteApp.getAppContext()
                                                .getString(R.string.this_card_with_is_reconized), "" + personData.getPersonId())));

                                EventBus.getInstance().post(new OnProCardEvent());
                            }
                        }
                    });

                    bResult = true;
                }
            }
        }

        return bResult;
    }

    @Subscribe
    public void onNFCReceivedFromService(final OnNFCReceivedFromSystemIntentEvent _event)
    {
        TaskExecutor.executeAsynchronous(new Runnable()
        {
            @Override
            public void run()
            {
                // Cards delivered by the system intent are skipped while an NFC intent from the
                // account screen is being handled; otherwise the card is read on a worker thread.
                if(!SlitteApp.getNfcIntentFromAccount() && !checkIntentAndInitNewCard(_event.getIntent()))
                {
                    // Ohne PersonData
                }
            }
        });
    }

    @Override
    public void onNewIntent(final Intent _intent)
    {
        Logger.enter();

        // setIntent comes first so getIntent() returns the new intent in this method and in later
        // onResume calls.
        setIntent(_intent);
        super.onNewIntent(_intent);
        if(_intent != null)
        {
            // Push handling
            if((getIntent() != null) && (getIntent().getAction() != null)
                    && getIntent().getAction().equals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")
                    && getIntent().hasExtra("type")
                    && getIntent().getStringExtra("type").equalsIgnoreCase("IntercomNoti"))
            {

                Intent intent = new Intent(this, InterComFragmentActivity.class);
                startActivity(intent);
                getIntent().removeExtra("type");

            }
            else
            {
                // Any other new intent is tried as an NFC card on a worker thread.
                TaskExecutor.executeAsynchronous(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!checkIntentAndInitNewCard(_intent))
                        {
                            // Ohne PersonData
                        }
                    }
                });
            }
        }
    }

    // On the two listed device identifiers only, takes screenshot 1 after 1 s, opens the menu, and
    // takes screenshot 2 with the menu open 3 s later before running the callback; on other
    // devices the callback runs at once.
    public void takeScreenshots(final ICallback _callback)
    {
        Logger.enter();
        String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

        if((strDeviceIdentifier != null) && (strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c") || strDeviceIdentifier.equalsIgnoreCase("a1a563130bc30aff")))
        {
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Start Screenshot

                    takeScreenshot(1);

                    m_smSlidenMenuManager.showMenu();

                    Timer timer = new Timer("Wait-For-Unloaded-Images-Thread");

                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The timer runs on its own thread, so the second screenshot is posted
                            // back to the UI thread that owns the views.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    takeScreenshot(2);

                                    if(_callback != null)
                                    {
                                        _callback.callback();
                                    }
                                }
                            });
                        }
                    }, 3000);
                }
            }, 1000);
        }
        else
        {
            if(_callback != null)
            {
                _callback.callback();
            }
        }
    }

    // Saves the root view's drawing cache as a PNG on external storage and asks the media scanner
    // to index it.
    public void takeScreenshot(int _iPictureCounter)
    {
        Logger.enter();
        View view = m_vpMainViewPager.getRootView();

        // A black background fills transparent areas so the saved image has no see-through
        // regions.
        view.setBackgroundColor(Color.BLACK);

        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        
        String strLocationName = SlitteApp.getAppContext().getString(R.string.location_name);
        strLocationName = StaticMethods.removeInvalidCharsForScreenshots(strLocationName);
        
        // The file is named after the location name with characters invalid in screenshots
        // removed, plus the counter, for example name-1.png and name-2.png.
        File file = new File("/sdcard/" + strLocationName + "-" + _iPictureCounter + ".png");

        try
        {
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            try
            {
                // PNG compression is lossless, so the quality value 100 does not change the
                // result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            }
            finally
            {
                ostream.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The drawing cache is turned off after saving so it does not keep the bitmap in memory.
        view.setDrawingCacheEnabled(false);

        MediaScannerConnection.scanFile(SlitteApp.getAppContext(),
                new String[]
                {
                        file.toString()
                },
                null,
                new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(String path, Uri uri)
                    {
                        Logger.i("ExternalStorage", "Scanned " + path + ":");
                        Logger.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    // Stores the play state reported by the audio service and, once the menu exists, removes the
    // spinner and sets the stop or play icon on the UI thread.
    @Subscribe
    public void onAudioStreamStatusChange(final OnAudioStreamStatusChangedEvent _event)
    {

        SlitteApp.setIsPlayStream(_event.isIsPlaying());

        if(m_miPlayStream != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.enter();

                    m_miPlayStream.setActionView(null);

                    if(_event.isIsPlaying())
                    {
                        m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
                    }
                    else
                    {
                        m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
                    }
                    checkAudioButtonState();
                }
            });
        }
    }

    // Keeps the chooser callback and camera Uri until onActivityResult gets request code 4.
    @Subscribe
    public void OnFileChooserEvent(OnFileChooserEvent _event)
    {
        Logger.enter();
        m_uploadMessage = _event.getUploadMessage();
        m_uploadImageUri = _event.getImageUri();
    }

    // Runs on the main thread (no handler given at registration), so it may change the intercom
    // item directly; it sets the message icon and shows the item for unread threads, and only
    // switches the icon otherwise.
    private class InterComBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.enter();

            if(intent != null)
            {
                if(intent.getAction().equals("com.Renrivo.android.slitte.broadcast_intercom"))
                {
                    if(m_miInterCom != null)
                    {
                        if(DBInterComManager.getInstance().getUnreadInterComThreadsCount() > 0)
                        {
                            m_miInterCom.setVisible(true);
                            m_miInterCom.setIcon(R.drawable.ic_action_intercom_message);
                        }
                        else
                        {
                            m_miInterCom.setIcon(R.drawable.ic_action_intercom);
                        }
                    }
                }
            }
        }
    }

    // Handles push broadcasts; all work runs on a worker thread and starts data requests or posts
    // notifications.
    public class SlitteBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Logger.enter();
            TaskExecutor.executeAsynchronous(new Runnable()
            {

                @Override
                public void run()
                {

                    if(intent.getAction().equals("com.Renrivo.android.slitte.broadcast_input_intent"))
                    {

                        // The request code is an enum ordinal; a value outside the enum range,
                        // such as 99, maps to Unknown.
                        int iRequestCode = intent.getIntExtra("requestcode",
                                Globals.eRequestCodes.Unknown.ordinal());
                        Globals.eRequestCodes[] aRequestCodes = Globals.eRequestCodes.values();
                        Globals.eRequestCodes eRequestCode = ((iRequestCode >= 0) && (iRequestCode < aRequestCodes.length))
                                ? aRequestCodes[iRequestCode]
                                : Globals.eRequestCodes.Unknown;
                        Logger.i("Broadcast-Request: " + eRequestCode.name());

                        if(eRequestCode == Globals.eRequestCodes.PushMessage)
                        {
                            String strMessage = intent.getStringExtra("message");
                            final String strType = intent.getStringExtra("type");

                            if((strMessage != null) && (strType != null))
                            {
                                // The type is split on ';' and the first part decides the action;
                                // "PaymentNotification;3" yields the parts PaymentNotification and
                                // 3.
                                final String[] straType = strType.split(";");
                                // Order, ticker ("1"), rss, event ("2") and goal messages show the
                                // text as a crouton after 1.5 s; type "3" refreshes the ticker
                                // without a notification.
                                if(straType[0].contains("OrderNotification") || straType[0].equals("1")
                                        || straType[0].contains("rss-Tapp") || straType[0].equals("2")
                                        || straType[0].equals("GoalNoti"))
                                {
                                    final String message = strMessage;
                                    Timer notifyEvent = new Timer();
                                    notifyEvent.schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(
                                                    message));
                                        }
                                    }, 1500);
                                }

                                if(straType[0].equals("1") || straType[0].contains("rss-Tapp"))
                                {
                                    startService(SlitteDataService.DataIntentFactory
                                            .createDataRequestIntent(Globals.eDataTypes.Ticker));
                                }
                                else if(straType[0].equals("2"))
                                {
                                    startService(SlitteDataService.DataIntentFactory
                                            .createDataRequestIntent(Globals.eDataTypes.Events));
                                }
                                else if(straType[0].equals("3"))
                                {
                                    startService(SlitteDataService.DataIntentFactory
                                            .createDataRequestIntent(Globals.eDataTypes.Ticker));
                                }
                                else if(straType[0].equals("PaymentNotification"))
                                {
                                    try
                                    {
                                        // The open booking count must be the second part;
                                        // "PaymentNotification;x" throws NumberFormatException,
                                        // which is caught so nothing is shown, and a type with one
                                        // part does nothing.
                                        if(straType.length >= 2)
                                        {
                                            final int iOpenBookingCount = Integer.parseInt(straType[1]);
                                            TaskExecutor.executeAsynchronous(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if(iOpenBookingCount != 0)
                                                    {

                                                    }
                                                }
                                            });

                                            // A valid payment notice shows a sent-order
                                            // notification and the ORDER ticker item.
                                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent("Bestellung Abgeschickt."));
                                            EventBus.getInstance().post(new OnShowExtraTickerItemEvent(TickerFragment.eListItemTag.ORDER, true));
                                        }
                                    }
                                    catch(NumberFormatException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else if(eRequestCode == Globals.eRequestCodes.PushRegistration)
                        {
                            // A push registration broadcast starts the registration data request,
                            // whose result is stored in onSlitteDataDownloadComplete.
                            startService(SlitteDataService.DataIntentFactory
                                    .createDataRequestIntent(Globals.eDataTypes.PushRegistration));
                        }
                        else if(eRequestCode == Globals.eRequestCodes.InterComNoti)
                        {
                            String strMessage = intent.getStringExtra("message");
                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(strMessage));
                        }
                    }
                }
            });
        }
    }

    // Toggles the stream: it sends STOP_STREAM when playing and START_STREAM otherwise, with the
    // stream URL, and only when checkAudioButtonState allows playback.
    private void handleAudioStream()
    {
        Logger.enter();

        if(m_miPlayStream != null)
        {
            m_miPlayStream.setVisible(true);
        }

        if((SlitteApp.getSettings() != null) && checkAudioButtonState())
        {
            String strUrl = SlitteApp.getSettings().getStreamURL();

            if(!TextUtils.isEmpty(strUrl))
            {
                Intent intent = new Intent(this, AudioStreamService.class);
                if(SlitteApp.isPlayStream())
                {
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                }
                else
                {
                    intent.setAction("com.Renrivo.android.slitte.START_STREAM");
                }
                intent.putExtra("INTENT_EXTRA_STREAM_URL", strUrl);
                startService(intent);
            }
        }
    }

    // Returns true when a stream URL exists, the app is not pro, and wifi-only playback is off or
    // wifi is connected; it also sets the play item's visibility to match.
    private boolean checkAudioButtonState()
    {
        boolean bResult = false;

        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if((SlitteApp.getSettings() != null) && !TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())
                && !SlitteApp.isSlittePro())
        {
            // PREF_AUDIO_ONLY_ON_WIFI
            if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_ONLY_ON_WIFI", false)
                    && !wifi.isConnected())
            {
                if(m_miPlayStream != null)
                {
                    m_miPlayStream.setVisible(false);
                }

                // Off wifi with wifi-only playback set, a stop intent is sent on each call,
                // including the one in onResume.
                Intent intent = new Intent(this, AudioStreamService.class);

                intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                startService(intent);
            }
            else
            {
                if(m_miPlayStream != null)
                {
                    m_miPlayStream.setVisible(true);
                }
                bResult = true;
            }
        }
        else
        {
            if(m_miPlayStream != null)
            {
                m_miPlayStream.setVisible(false);
            }
        }

        return bResult;
    }

    // Lets other components switch foreground NFC dispatch on or off.
    @Subscribe
    public void onNFCEvent(OnNFCEvent _event)
    {
        if(_event.isActivate())
        {
            enableNFC();
        }
        else
        {
            disableNFC();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult _connectionResult)
    {
        Logger.enter();
        Logger.e("GooglePlayServices Error: " + _connectionResult.getErrorCode());

        // The Play Services error dialog uses request code 913 and appears only when the library
        // supplies one for the error code.
        Dialog dialog = GooglePlayServicesUtil
                .getErrorDialog(_connectionResult.getErrorCode(), this, 913);

        if(dialog != null)
        {
            dialog.show();
        }
    }

    @Override
    public void onConnected(Bundle _dataBundle)
    {
        Logger.enter();

        // Saves the last known location once the client connects, since the save in onResume can
        // happen before the connection is ready.
        StaticMethods.saveLastKownLocation(m_locationClient);
    }

    @Override
    public void onDisconnected()
    {
        Logger.enter();
    }

    // Asks staff to log in with Facebook, after clearing stored staff data; cancelling or a failed
    // login finishes the activity.
    private void staffLogin()
    {
        Logger.enter();

        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");

        m_dlgProModus = null;
        // The dialog is kept in m_dlgProModus so onProCard can also accept a scanned card as the
        // login while it is open.
        m_dlgProModus = DialogManager.show(this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_headline), SlitteApp
                .getAppContext()
                .getString(R.string.slitte_pro_login_text), SlitteApp
                .getAppContext()
                .getString(R.string.SettingsFacebookConnectText), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FacebookManager.login(SlitteMainActivity.this, new IFacebookAction()
                {

                    @Override
                    public void onSuccess()
                    {
                        final SlitteDataConnector connector = new SlitteDataConnector();
                        m_dlgProModus.dismiss();
                        m_dlgProModus = null;

                        // The logged-in Facebook id is checked for staff status; a non-staff user
                        // is logged out and sees a notice whose OK reopens this login.
                        connector.isUserStaff(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null),
                                new IValueCallback<Boolean>()
                        {
                            @Override
                            public void callback(Boolean _result)
                            {
                                if(!_result)
                                {
                                    FacebookManager.logout();

                                    m_dlgProModusOk = DialogManager.showOkDialog(SlitteMainActivity.this,
                                            SlitteApp.getAppContext()
                                                    .getString(R.string.slitte_pro_login_nostaff_fb),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                    staffLogin();
                                                    m_dlgProModusOk = null;
                                                }
                                            }, false);
                                }
                                else
                                {
                                    // For staff the inactivity check starts; on timeout it logs
                                    // out and reopens login, and onUserInteraction resets the
                                    // timer.
                                    SlitteApp.startUserInactivityCheck(new ICallback()
                                    {
                                        @Override
                                        public void callback()
                                        {
                                            staffLogout();
                                            staffLogin();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onError()
                    {
                        Logger.enter();
                        finish();
                    }
                });
            }
        }, SlitteApp.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        }, false);
    }

    // Logs out Facebook and clears stored staff data and the restart flag, except while the
    // restart flag is set, so a recreation after a tab rebuild keeps the staff logged in.
    private void staffLogout()
    {
        Logger.enter();
        if(!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false))
        {
            FacebookManager.logout();
            Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
            Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
            Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");
            Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART");
        }
    }

    // In staff mode each touch or key event resets the inactivity time used by the check started
    // after staff login.
    @Override
    public void onUserInteraction()
    {
        Logger.enter();
        if(SlitteApp.isSlitteProInt() == 2)
        {
            SlitteApp.setUserInActiveTime();
        }
    }

    // The strip underline is hidden while a progress bar is active and set back to its height of 2
    // afterwards.
    @Subscribe
    public void onProgessBarActive(OnProgressBarActiveEvent _event)
    {
        Logger.enter();
        if(_event.getActive())
        {
            m_ptsTabNameStrip.setUnderlineHeight(0);
        }
        else
        {
            m_ptsTabNameStrip.setUnderlineHeight(2);
        }
    }
    
    // Fills in push preference defaults only for keys that do not exist, so user choices stay;
    // goal text-to-speech defaults to false and every other key here to true.
    private void createPushPreferences()
    {
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH", false);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", true);
        }
        
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE"))
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", true);
        }
    }
    
    // After an order is sent, the "Tapps4451" tab is made visible and saved if it was hidden, the
    // tabs are rebuilt, and that tab is selected 800 ms later.
    @Subscribe
    public void onSendOrderComplete(OnSendOrderCompleteEvent _event)
    {
        Logger.enter();
        Tab openBookings = DBTabsManager.getInstance().getTab("Tapps4451");

        if((openBookings != null) && !openBookings.isDisplayed())
        {
            openBookings.setDisplayed(true);
            DBTabsManager.getInstance().addTab(openBookings, false);
            onSlitteDataDownloadComplete(new OnUpdateCompleteEvent(Globals.eDataTypes.Tabs, true));
        }
        
        Timer openOrdersDelay = new Timer();
        openOrdersDelay.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                SlitteMainActivity.this.runOnUiThread(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        EventBus.getInstance().post(new OnSelectTapEvent("Tapps4451", null));
                    }
                });
                
            }
        }, 800);
    }

    // Builds the tab map for the pager and menu: first-start tabs, or the database when _fromDB is
    // true (which also starts a full data request in the background), falling back to app values,
    // then filtered for pro and kiosk mode.
    private HashMap<String, Tab> getPreparedTabs(boolean _fromDB)
    {
        HashMap<String, Tab> hmAllTabsFromRes = SlitteApp.getFirstStartTabs();
        
        if(_fromDB)
        {
            hmAllTabsFromRes = DBTabsManager.getInstance().getTabs();
            
            TaskExecutor.executeAsynchronous(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All);
                    startService(intent);
                }
            });
        }
        
        // When the chosen source returns null the app values are used.
        if(hmAllTabsFromRes == null)
        {
            hmAllTabsFromRes = TabManager.getTabsFromAppValues(true);
        }
        
        // Entries are removed from the returned map itself, not from a copy made here; KioskMode
        // stays only in pro mode outside kiosk mode, and Config and Account are always removed.
        if((hmAllTabsFromRes.get("KioskMode") != null)
                && (!SlitteApp.isSlittePro() || SlitteApp.isKioskMode()))
        {
            hmAllTabsFromRes.remove("KioskMode");
        }
        hmAllTabsFromRes.remove("Config");
        hmAllTabsFromRes.remove("Account");

        // Hide ActiveCards and OpenBookings
        if(SlitteApp.isSlittePro())
        {
            // In pro mode ActiveCards is added with sort id 20 unless this is a delivery or isTKWY
            // setup, OpenBookings is added with sort id 30, and Albums and Scheduler are removed.
            if(SlitteApp.isDeliverService() || SlitteApp.isTKWY())
            {

                hmAllTabsFromRes.remove("ActiveCards");
            }
            else
            {
                Tab t2 = new Tab("ActiveCards", getString(R.string.active_cards_text));
                t2.setIcon("activecards");
                t2.setSortId(20);
                hmAllTabsFromRes.put("ActiveCards", t2);
            }

            Tab t = new Tab("OpenBookings", getString(R.string.open_bookings_text));
            t.setIcon("offenebestellungen");
            t.setSortId(30);
            hmAllTabsFromRes.put("OpenBookings", t);

            hmAllTabsFromRes.remove("Albums");
            hmAllTabsFromRes.remove("Scheduler");
        }
        else
        {
            // Outside pro mode both pro tabs are removed, even if the source supplied them.
            hmAllTabsFromRes.remove("ActiveCards");
            hmAllTabsFromRes.remove("OpenBookings");
        }
        
        return hmAllTabsFromRes;
    }

    // Sets the account item on the UI thread, so it can be called from worker threads; the item is
    // hidden first and shown with the formatted available amount only when the rule below holds.
    private void setAccountIcon()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_miAccountMoney != null)
                {
                    m_miAccountMoney.setVisible(false);
                    
                    if(!SlitteApp.isSlittePro() && (SlitteApp.getSettings() != null))
                    {
                        if(ActiveCardResManager.getInstance().getAccountData() != null)
                        {
                            final float accountAmount = (float)ActiveCardResManager.getInstance().getAccountData()
                                    .getVerfuegbar();
                            
                            // The item shows when the card setting is not negative and either
                            // accepts the card or the amount is positive; for example setting 0
                            // with 5.0 shows it, setting 0 with 0.0 hides it, and setting -1
                            // always hides it.
                            if((SlitteApp.getSettings().getAcceptsTobitCard() >= 0) 
                                            && ((SlitteApp.getSettings().getAcceptsTobitCard() > 0) 
                                                    || (accountAmount > 0.0f)))
                            {
                                m_miAccountMoney.setActionView(null);
                                m_miAccountMoney.setIcon(null);
                                m_miAccountMoney.setVisible(true);
                                m_miAccountMoney.setTitle(StaticMethods.createPriceString(ActiveCardResManager.getInstance()
                                        .getAccountData()
                                        .getVerfuegbar(), true));
                            }
                            
                        }
                    }
                }
            }
        });
    }
}
