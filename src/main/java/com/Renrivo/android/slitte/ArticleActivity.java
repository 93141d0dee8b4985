/*
 * Shows the articles of one article group, the subgroups of a container group, or a list of
 * articles passed in (favorites), and keeps a basket icon in the action bar in step with the
 * shared order list. handleIntent builds the list adapter on a background thread and attaches it
 * on the UI thread. onResume registers the activity on both event buses and onStop unregisters it;
 * basket and pro-card events then refresh the menu. In pro mode the activity also turns on NFC
 * foreground dispatch, so a tapped card comes back through onNewIntent. The card is turned into
 * person data stored on SlitteApp, which drives the balance, remove and uncharge menu items.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IArticleImageLongClickListener;
import com.Renrivo.android.interfaces.ISetArticleInBasket;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.slitte.adapters.ArticleAdapter;
import com.Renrivo.android.slitte.adapters.ArticleGroupAdapter;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.TwoColumnListObject;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleActivity extends SherlockActivity implements IArticleImageLongClickListener, ISetArticleInBasket {

    /** The extra key for article data. */
    public static final String INTENT_EXTRA_ARTICLE_DATA = "INTENT_EXTRA_ARTICLE_DATA";

    /** The extra key for articlegroup data. */
    public static final String INTENT_EXTRA_ARTICLEGROUP_DATA = "INTENT_EXTRA_ARTICLEGROUP_DATA";

    /**
     * Group received from the intent; it may be replaced by its single subgroup in handleIntent,
     * and it is the group handed to OrderSaleActivity when the basket is opened.
     */
    private ArticleGroup m_agGroup = null;
    /**
     * Article list received under INTENT_EXTRA_ARTICLE_DATA; it is only used on the favorites
     * path.
     */
    private ArrayList<Article> m_artArticle = null;
    /**
     * Null until onCreateOptionsMenu has run, which is why onUpdateArticleInBasket tests it before
     * touching the icon.
     */
    private MenuItem m_menuItemOrderBasket = null;
    /**
     * The pro-card menu items are also null before menu creation; onProCard uses them without a
     * check, so its callers here first test m_miProMoney.
     */
    private MenuItem m_miProMoney = null;
    private MenuItem m_miRemoveCard = null;
    private MenuItem m_miUnchardCard = null;
    /**
     * Only one of the two adapters is set for a given intent: the group adapter when several
     * subgroups are shown, otherwise the article adapter.
     */
    private ArticleGroupAdapter m_agaAllGroeps = null;
    private ArticleAdapter m_aaAllArticles = null;
    /**
     * Shared order list from OrderArticleResManager, keyed by string with a list of articles per
     * key; its total article count decides the basket icon.
     */
    private LinkedHashMap<String, ArrayList<Article>> m_lhmOrderlist = null;

    private PayBitSystemConnector m_pbscDataConnector = null;

    private ListView m_lvOrderArticles = null;
    /**
     * Handed to each ArticleAdapter when it is created; setSlitteProNoCardForCancel and onProCard
     * change only this field, so an adapter keeps the reference it was given.
     */
    private Dialog m_dSlitteProNoCardForCancel = null;

    /**
     * Gate against repeated basket taps: the first tap clears it, and a timer sets it back after
     * 1500 ms.
     */
    private boolean m_bAntiDendering = true;

    /**
     * Overlay that shows an enlarged article image; a long click on an article shows it and a
     * click on the overlay hides it.
     */
    private RelativeLayout m_rlBigImageContainer = null;
    private ImageView m_ivBigImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.enter();
        super.onCreate(savedInstanceState);

        // The connector singleton is cached here for card lookups, bookings and uncharging.
        m_pbscDataConnector = PayBitSystemConnector.getInstance();
        setContentView(R.layout.activity_order_article);

        m_lvOrderArticles = (ListView) findViewById(R.id.lvOrderArticles);
        m_rlBigImageContainer = (RelativeLayout) findViewById(R.id.rlArticleActivityBigArticleImageContainer);
        m_ivBigImage = (ImageView) findViewById(R.id.ivArticleActivityBigArticleImage);

        // Fetched before handleIntent, because the UI runnables that handleIntent posts call
        // onUpdateArticleInBasket, which iterates this map.
        m_lhmOrderlist = OrderArticleResManager.getInstance().getOrderList();

        // this makes the arrow clickable
        getSupportActionBar().setHomeButtonEnabled(true);

        // add some left padding for the arrow
        if (Build.VERSION.SDK_INT >= 11) {
            ((ImageView)findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
        }

        // display the arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initial content comes only from the launching intent; if it carries neither extra, the
        // list stays empty.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }

        // NFC foreground dispatch is only turned on in pro mode on NFC-capable devices; onResume
        // repeats this because onPause turns it off.
        if (SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
            enableNFC();
        }

        // Tapping anywhere on the enlarged-image overlay closes it again.
        m_rlBigImageContainer.setClickable(true);
        m_rlBigImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.enter();
                dismissBigArticleImage();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu _menu) {
        Logger.enter();
        // Menu items are looked up once here and cached in fields for the later visibility and
        // icon updates.
        getSupportMenuInflater().inflate(R.menu.menu_orderbasket, _menu);

        m_menuItemOrderBasket = _menu.findItem(R.id.menu_item_order_basket);
        m_miProMoney = _menu.findItem(R.id.menu_slitte_pro_money_text);
        m_miRemoveCard = _menu.findItem(R.id.menu_item_slittepro_removecard);
        m_miUnchardCard = _menu.findItem(R.id.menu_item_slittepro_uncharge_card);
        return super.onCreateOptionsMenu(_menu);
    }

    /**
     * Handles the intent with the needed data to init the activity.
     *
     * @param _data The sending intent with the data.
     */
    private void handleIntent(final Intent _data) {
        // When both extras are present, the group extra wins and the article list is ignored.
        if (_data.hasExtra(INTENT_EXTRA_ARTICLEGROUP_DATA)) {
            m_agGroup = _data.getParcelableExtra(INTENT_EXTRA_ARTICLEGROUP_DATA);

            getSupportActionBar().setTitle(m_agGroup.getName());

            // Database reads and adapter construction run off the UI thread; every change to the
            // ListView is posted back with runOnUiThread.
            TaskExecutor.executeAsynchronous(new Runnable() {

                @Override
                public void run() {

                    // A negative article area id marks a group that holds subgroups instead of
                    // articles, so its child groups are loaded.
                    if (m_agGroup.getArticleAreaId() < 0) {

                        final ArrayList<ArticleGroup> arrGroups = DBArticleManager.getInstance().getArticleGroups(m_agGroup.getId(), false);

                        // With more than one subgroup, the groups are shown in two columns:
                        // splitList pairs them up for the group adapter.
                        if (arrGroups != null && arrGroups.size() > 1) {

                            m_agaAllGroeps = new ArticleGroupAdapter(ArticleActivity.this, new TwoColumnListObject<ArticleGroup>().splitList(arrGroups), true);

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Group tiles get no divider, while article lists get a
                                    // one-pixel divider and a white background.
                                    m_lvOrderArticles.setDividerHeight(0);
                                    m_lvOrderArticles.setAdapter(m_agaAllGroeps);
                                    // The null arguments are ignored; the call only refreshes the
                                    // basket icon from the shared order list.
                                    onUpdateArticleInBasket(null, null);
                                    // The pro-card refresh only runs once the menu exists, since
                                    // onProCard writes to the menu items directly.
                                    if (m_miProMoney != null) {
                                        onProCard(new OnProCardEvent());
                                    }
                                }
                            });

                        } else if (arrGroups != null && arrGroups.size() > 0) {
                            
                            // A container with exactly one subgroup skips the group screen: that
                            // subgroup replaces m_agGroup and its articles are listed directly. If
                            // no subgroups come back (null or empty list), no adapter is set.
                            m_agGroup = arrGroups.get(0);

                            // Articles are loaded for the group with a second argument of 0, just
                            // as on the non-container path below.
                            m_aaAllArticles = new ArticleAdapter(m_lvOrderArticles, ArticleActivity.this, DBArticleManager.getInstance().getArticles(m_agGroup, 0), ArticleActivity.this);
                            m_aaAllArticles.setLoadDialogForCancel(m_dSlitteProNoCardForCancel);

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_lvOrderArticles.setDividerHeight(1);
                                    m_lvOrderArticles.setBackgroundColor(Color.WHITE);
                                    m_lvOrderArticles.setAdapter(m_aaAllArticles);
                                    onUpdateArticleInBasket(null, null);
                                    if (m_miProMoney != null) {
                                        onProCard(new OnProCardEvent());
                                    }
                                }
                            });
                        }

                    } else {
                        // A non-negative area id means the group holds articles itself, so they
                        // are listed without a group level.
                        m_aaAllArticles = new ArticleAdapter(m_lvOrderArticles, ArticleActivity.this, DBArticleManager.getInstance().getArticles(m_agGroup, 0), ArticleActivity.this);
                        m_aaAllArticles.setLoadDialogForCancel(m_dSlitteProNoCardForCancel);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                m_lvOrderArticles.setDividerHeight(1);
                                m_lvOrderArticles.setBackgroundColor(Color.WHITE);
                                m_lvOrderArticles.setAdapter(m_aaAllArticles);
                                onUpdateArticleInBasket(null, null);
                                if (m_miProMoney != null) {
                                    onProCard(new OnProCardEvent());
                                }
                            }
                        });
                    }
                }
            });
        } else if (_data.hasExtra(INTENT_EXTRA_ARTICLE_DATA)) {
            // Favorites path: the articles arrive as a parcelable list and the title is set to the
            // favorites text.
            m_artArticle = _data.getParcelableArrayListExtra(INTENT_EXTRA_ARTICLE_DATA);

            for (Article _art : m_artArticle) {
                // Each article's image is assigned from its own image id before the adapter is
                // built.
                _art.setArticleImage(_art.getImageId());
            }

            getSupportActionBar().setTitle(getString(R.string.favorites_text));

            TaskExecutor.executeAsynchronous(new Runnable() {

                @Override
                public void run() {
                    m_aaAllArticles = new ArticleAdapter(m_lvOrderArticles, ArticleActivity.this, m_artArticle, ArticleActivity.this);
                    m_aaAllArticles.setLoadDialogForCancel(m_dSlitteProNoCardForCancel);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_lvOrderArticles.setAdapter(m_aaAllArticles);
                            onUpdateArticleInBasket(null, null);

                            if (m_miProMoney != null) {
                                onProCard(new OnProCardEvent());
                            }
                        }
                    });
                }
            });

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.enter();

        // The up arrow behaves like the back key and closes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_item_order_basket) {

            // The basket item is disabled at once, and a timer re-enables it after 1500 ms. The
            // timer runs on its own thread, so the item change is posted to the UI thread.
            m_menuItemOrderBasket.setEnabled(false);

            Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    m_bAntiDendering = true;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_menuItemOrderBasket.setEnabled(true);
                        }
                    });
                }
            }, 1500);

            // Only the first tap within the 1500 ms window passes this gate.
            if (m_bAntiDendering) {
                m_bAntiDendering = false;
                // The shared basket-show flag is set before OrderSaleActivity starts; while it
                // stays true, this screen does not start a second one.
                if (!OrderArticleResManager.getInstance().getBasketShowMode()) {
                    OrderArticleResManager.getInstance().setBasketShowMode(true);
                    Intent i = new Intent(ArticleActivity.this, OrderSaleActivity.class);
                    i.putExtra(INTENT_EXTRA_ARTICLEGROUP_DATA, m_agGroup);
                    // Request code 1 is not checked in onActivityResult; any RESULT_OK closes this
                    // screen as well.
                    startActivityForResult(i, 1);
                }
            }
        } else if (item.getItemId() ==

        R.id.menu_item_slittepro_removecard) {

            // Removes the card through the connector and hides all three card menu items at once.
            PayBitSystemConnector.getInstance().slitteProRemoveCard();
            m_miProMoney.setVisible(false);
            m_miRemoveCard.setVisible(false);
            m_miUnchardCard.setVisible(false);

        } else if (item.getItemId() ==

        R.id.menu_item_slittepro_uncharge_card) {

            // The balance is in cents: 1250 becomes "12.50" followed by a non-breaking space and
            // the euro sign. The decimal separator follows the default locale.
            final int iAccountBalance = SlitteApp.getPersonData().getAccountBalance();

            // A zero or negative balance does nothing, which matches onProCard showing this item
            // only for a positive balance.
            if (iAccountBalance > 0) {
                final String strPriceTotal = String.format("%1.2f", (iAccountBalance / 100f)) + "\u00a0\u20ac";

                // On confirm, a booking of the negated balance runs in the background (1250 books
                // -1250). The person data is then reloaded by RFID and an OnProCardEvent refreshes
                // the menu.
                final DialogInterface.OnClickListener oclUncharge = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                Logger.enter();
                                m_pbscDataConnector.slitteProAccountBooking(SlitteApp.getPersonData(), (iAccountBalance * -1), ArticleActivity.this);
                                SlitteApp.setPersonData(m_pbscDataConnector.getPersonData(SlitteApp.getPersonData().getRfid(), true));
                                EventBus.getInstance().post(new OnProCardEvent());
                            }
                        });

                    }
                };
                // The confirmation dialog is posted to the UI thread; its cancel button has no
                // listener and just closes it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DialogManager.show(ArticleActivity.this, getString(R.string.card_uncharge_title), String.format(getResources().getString(R.string.slitte_pro_uncharge_text), strPriceTotal), getString(R.string.uncharge), oclUncharge, getString(R.string.cancel), null, true);
                    }
                });
            }

        } else if (item.getItemId() == R.id.menu_slitte_pro_money_text || item.getItemId() == R.id.menu_item_slittepro_bookings) {
            Intent intent = new Intent(this, OpenCardBookingsActivity.class);
            startActivity(intent);
        }

        // Every branch ends here, so the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the table number under "tablenumber". When asked, it also stores the current time in
     * milliseconds under "tablenumbertimestamp".
     */
    public void saveTableNumber(String _strTableNumber, boolean _bUpdateTimestamp) {
        Logger.enter();
        Preferences.setPreference(SlitteApp.getAppContext(), "tablenumber", _strTableNumber);

        if (_bUpdateTimestamp) {
            Preferences.setPreference(SlitteApp.getAppContext(), "tablenumbertimestamp", System.currentTimeMillis());
        }
    }

    public void initNewCard(String _strRFId, Dialog _SlitteProNoCardDialog) {
        Logger.enter();
        // A new card first resets the stored table number to null without touching its timestamp.
        saveTableNumber(null, false);

        // Nothing happens without terminal profile data except an error log entry.
        if (SlitteApp.getTerminalProfileData() != null) {

            if (_strRFId != null) {

                // The person is looked up with the second argument true, whereas the NFC path in
                // checkIntentAndInitNewCard passes false. The result, even null, replaces the
                // person data on SlitteApp.
                final PersonData personData = m_pbscDataConnector.getPersonData(_strRFId, true);
                SlitteApp.setPersonData(personData);

                // If the no-card dialog is open, the card only closes it, and the card views are
                // not set up.
                if (_SlitteProNoCardDialog != null && _SlitteProNoCardDialog.isShowing()) {
                    _SlitteProNoCardDialog.dismiss();
                } else {
                    final HTML5WebView nfcWebView = getNFCWebViewIfSelected();
                    if (nfcWebView != null && personData != null) {
                        TaskExecutor.executeAsynchronous(new Runnable() {

                            @Override
                            public void run() {
                                nfcWebView.loadUrl("javascript:nfcfunction(\"" + personData.getPersonId() + "\")");
                            }
                        });
                    } else if (SlitteApp.isSlittePro() && !_strRFId.equals("DUMMY_BARVK123")) {
                        initSlitteProCardViews(personData, false);
                    }
                }
            } else {
                // kein rfid gefunden
                showOkDialog(this, getString(R.string.slitte_pro_no_nfc_cardid_text), null, true);
            }

        } else {
            Logger.e("TerminalProfileData == null");
        }
    }

    /**
     * Static helper that posts an untitled OK dialog to the given activity's UI thread, so it can
     * be called from background threads.
     */
    public static void showOkDialog(final Activity _activity, final String _strText, final DialogInterface.OnClickListener _onClickListenerOk, final boolean _bIsCancelable) {
        Logger.enter();
        _activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogManager.show(_activity, null, _strText, _activity.getString(R.string.ok), _onClickListenerOk, _bIsCancelable);

            }
        });

    }

    private void initSlitteProCardViews(PersonData _personData, boolean _bIsArticlePayment) {
        Logger.enter();
        // A card type of exactly "CREDIT" is passed to the bookings request as the coupon flag;
        // other types pass false.
        if (_personData != null) {
            boolean bIsCoupon = _personData.getCardType().equals("CREDIT");
            m_pbscDataConnector.slitteProGetBookings(_personData, bIsCoupon);
        } else {
            // Without person data, the stored card login is cleared instead.
            slitteProRemoveCard();
        }

    }

    /**
     * Clears the person data on SlitteApp and removes the stored person id, user name and password
     * preferences.
     */
    public void slitteProRemoveCard() {
        Logger.enter();
        // Persondata auf null setzen
        SlitteApp.setPersonData(null);
        Preferences.removePreference(this, "person_id");
        Preferences.removePreference(this, "user_name");
        Preferences.removePreference(this, "password");
    }

    private HTML5WebView getNFCWebViewIfSelected() {
        Logger.enter();
        return null;
    }

    @Override
    protected void onResume() {
        Logger.enter();
        super.onResume();

        // Both buses deliver to this activity only between here and onStop, where it is
        // unregistered again.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
        SlitteApp.setIsActivityInForground(true);

        // The background task only hops straight back to the UI thread. There it refreshes both
        // adapters, hands this activity to the article adapter, and updates the basket and card
        // menu items.
        TaskExecutor.executeAsynchronous(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (m_aaAllArticles != null) {
                            m_aaAllArticles.notifyDataSetChanged();
                            m_aaAllArticles.setActivity(ArticleActivity.this);
                        }
                        if (m_agaAllGroeps != null) {
                            m_agaAllGroeps.notifyDataSetChanged();
                        }
                        onUpdateArticleInBasket(null, null);

                        if (m_miProMoney != null) {
                            onProCard(new OnProCardEvent());
                        }
                    }
                });
            }
        });

        if (SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
            enableNFC();
        }

        // Set new context of old activity.
        EasyTracker.getInstance().setContext(ArticleActivity.this);
    }

    @Override
    protected void onStart() {
        Logger.enter();
        super.onStart();
        // A screen view with the literal name is sent each time the activity starts.
        AnalyticsHelper.getTracker().sendView("Bestellauswahl");
    }

    @Override
    protected void onStop() {
        Logger.enter();
        super.onStop();
        try {
            // The basket update is posted while this activity is still registered, so its own
            // handler runs too. Any exception from posting or unregistering is printed and
            // ignored.
            EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());
            EventBus.getNotificationInstance().unregister(this);
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        Logger.enter();
        // Foreground dispatch must be turned off while the activity is still resumed, so this runs
        // before super.onPause().
        if (SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
            disableNFC();
        }
        super.onPause();
        // The app-wide flag tells other code that no activity of this kind is in the foreground.
        SlitteApp.setIsActivityInForground(false);
    }

    /**
     * Bus handler that shows the event's message as a crouton on the UI thread; it may be
     * delivered on the posting thread.
     */
    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event) {
        Logger.enter();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NotificationManager.getInstace().showCrouton(ArticleActivity.this, _event.getMessage());
            }
        });

    }

    @Override
    public void onBackPressed() {
        Logger.enter();
        // Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onArticleImageLongClick(View _view) {
        Logger.toImplement();

        // Only views tagged with an Article open the overlay; any other tag or no tag is ignored.
        if (_view.getTag() != null && _view.getTag() instanceof Article) {
            m_rlBigImageContainer.setVisibility(View.VISIBLE);

            Article article = (Article) _view.getTag();
            ImageLoader.getInstance().load(article, m_ivBigImage);
        }
    }

    private void dismissBigArticleImage() {
        Logger.enter();
        m_rlBigImageContainer.setVisibility(View.GONE);
    }

    public void enableNFC() {
        Logger.enter();
        try {

            /* This intent will open the activity when a tag is discovered */
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            // Tag and tech discovery are both filtered for; the tech list limits tech discovery to
            // MIFARE Ultralight tags.
            ndef.addCategory(Intent.CATEGORY_DEFAULT);

            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] intentFiltersArray = new IntentFilter[] { ndef, tech };

            // The pending intent targets this same class with FLAG_ACTIVITY_SINGLE_TOP, so a tag
            // reaches onNewIntent of the running instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            String[][] techList = new String[][] { new String[] { MifareUltralight.class.getName() } };
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Any exception here, including the one thrown when the device has no NFC adapter, is
            // only logged.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    public void disableNFC() {
        Logger.enter();

        // This method has no try block; the callers here only reach it after the pro mode and NFC
        // checks have passed.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.disableForegroundDispatch(this);

    }

    @Subscribe
    public void onProCard(final OnProCardEvent _event) {
        Logger.enter();

        // Outside pro mode the event is ignored.
        if (SlitteApp.isSlittePro()) {

            // A card was found, so the no-card dialog is closed and the field cleared; this runs
            // on whichever thread posted the event.
            if (m_dSlitteProNoCardForCancel != null && m_dSlitteProNoCardForCancel.isShowing()) {
                m_dSlitteProNoCardForCancel.dismiss();
                m_dSlitteProNoCardForCancel = null;
            }

            // Menu changes are posted to the UI thread because this event is also posted from
            // background tasks, such as after uncharging.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SlitteApp.getPersonData() != null) {
                        // Shows the available amount in cents as euros, so 500 becomes "5.00 €".
                        // The uncharge item appears only when the account balance is positive.
                        m_miProMoney.setTitle(String.format("%1.2f", (SlitteApp.getPersonData().getAmountAvailable() / 100f)) + " \u20ac");
                        m_miProMoney.setVisible(true);
                        m_miRemoveCard.setVisible(true);
                        if (SlitteApp.getPersonData().getAccountBalance() > 0) {
                            m_miUnchardCard.setVisible(true);
                        } else {
                            m_miUnchardCard.setVisible(false);
                        }
                    } else {
                        // Without person data, all three card items are hidden.
                        m_miProMoney.setVisible(false);
                        m_miRemoveCard.setVisible(false);
                        m_miUnchardCard.setVisible(false);
                    }
                }
            });

        }
    }

    public void setSlitteProNoCardForCancel(Dialog _dia) {
        // Only adapters created after this call receive the new dialog.
        m_dSlitteProNoCardForCancel = _dia;
    }

    @Override
    public void onNewIntent(final Intent _intent) {

        Logger.enter();
        // setIntent makes getIntent return this newer intent.
        setIntent(_intent);
        super.onNewIntent(_intent);

        if (_intent != null) {
            // The card lookup goes through the connector, so it runs on a background thread; the
            // boolean result is not used.
            TaskExecutor.executeAsynchronous(new Runnable() {
                @Override
                public void run() {
                    if (checkIntentAndInitNewCard(_intent)) {
                    }
                }
            });
        }
    }

    private boolean checkIntentAndInitNewCard(Intent _intent) {
        Logger.enter();
        // Returns false outside pro mode and for a null intent. Otherwise it returns true only for
        // tag or tech discovery actions, whether or not an account was found.
        if (_intent != null && SlitteApp.isSlittePro()) {
            boolean bReturn = false;
            String strIntentAction = _intent.getAction();

            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction) || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction))) {
                final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // 2 short pulses for detected card
                long[] pattern = { 0, 150, 100, 150, 100 }; // OFF/ON/OFF/ON...
                // Pattern in milliseconds: wait 0, vibrate 150, pause 100, vibrate 150, pause 100;
                // the -1 means it does not repeat.
                v.vibrate(pattern, -1);

                NFCReader nfcReader = new NFCReader();

                String strRfId = nfcReader.getDataFromIntent(_intent);
                final PersonData personData = m_pbscDataConnector.getPersonData(strRfId, false);
                // The looked-up person replaces the one on SlitteApp even when it is null, which
                // hides the card menu items on the following refresh.
                SlitteApp.setPersonData(personData);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (personData == null) {
                            // Either outcome shows a notification and then posts OnProCardEvent so
                            // the menu reflects the new person data.
                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(SlitteApp.getAppContext().getString(R.string.no_account_with_this_card_found)));
                            EventBus.getInstance().post(new OnProCardEvent());
                        } else {
                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(String.format(SlitteApp.getAppContext().getString(R.string.this_card_with_is_reconized), "" + personData.getPersonId())));
                            EventBus.getInstance().post(new OnProCardEvent());
                        }
                    }
                });

                bReturn = true;
            }
            return bReturn;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.enter();
        // Passes RESULT_OK up and closes this screen, so finishing an order also leaves the
        // article list; any other result keeps it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Bus handler that moves the basket refresh onto the UI thread; the event carries no data that
     * is used.
     */
    @Subscribe
    public void onUpdateArticleInBasket(final OnUpdateArticleInBasketEvent _event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.enter();
                onUpdateArticleInBasket(null, null);
            }
        });

    }

    @Override
    public void onUpdateArticleInBasket(String _key, Article _settedArticle) {
        Logger.enter();
        // Before the menu exists, the call does nothing; handleIntent and onResume call it again
        // later.
        if (m_menuItemOrderBasket != null) {
            int nArticleCount = 0;

            // All articles across every key are counted. For lists of sizes 1 and 2 the count is
            // 3, so the icon with three items is shown.
            if (m_lhmOrderlist.size() > 0) {
                for (Map.Entry<String, ArrayList<Article>> entry : m_lhmOrderlist.entrySet()) {
                    nArticleCount += entry.getValue().size();
                }
            }

            if (nArticleCount > 0) {
                m_menuItemOrderBasket.setVisible(true);
                m_menuItemOrderBasket.setIcon(R.drawable.ic_action_basket_one);

                // A count of exactly 2 shows the two-item icon, 3 or more the three-item icon, and
                // 1 keeps the one-item icon set just above; at 0 the basket is hidden.
                if (nArticleCount > 1 && nArticleCount < 3) {
                    m_menuItemOrderBasket.setIcon(R.drawable.ic_action_basket_two);
                } else if (nArticleCount > 2) {
                    m_menuItemOrderBasket.setIcon(R.drawable.ic_action_basket_three);
                }
            } else {
                m_menuItemOrderBasket.setVisible(false);
            }
        }

    }
}
