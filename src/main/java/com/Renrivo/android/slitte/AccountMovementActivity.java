/*
 * Shows an account screen: the available balance, the bookings grouped by day and time, and, when
 * stack bookings exist, a two-page pager with bookings and stack. onCreate takes the AccountData
 * held by ActiveCardResManager, copies its booking and stack lists into two collections, wires the
 * views and then calls init, which builds the adapters and picks either the plain list or the
 * pager. Tapping the last row of a bookings list, the load-more footer, runs loadMore; it fetches
 * the next month in the background, appends its lists and calls init again to rebuild everything.
 * The pager pages read the activity's adapters, footer and flags directly, so init must have run
 * before they attach.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerTabStrip;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.adapters.AccountCardAdapter;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.MonthlistItem;
import com.Renrivo.android.slitte.data.model.OrderAtSameDayItem;
import com.Renrivo.android.slitte.data.model.OrderAtSameTimeItem;
import com.Renrivo.android.slitte.data.model.OrderItem;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.network.AccountDataConnector;
import com.Renrivo.android.slitte.widgets.JazzyViewPager;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Implements OnItemClickListener so that taps on the load-more footer, in either the plain list or
 * the bookings page, arrive in onItemClick.
 */
public class AccountMovementActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    private ListView                              m_lvAccountBookings;
    private TextView                              m_tvTotalMoney;
    private TextView                              m_tvAccountInfoText;
    private RelativeLayout                        m_rlAccountListStackContainer;
    private RelativeLayout                        m_rlAccountInfoText;
    private AccountCardAdapter                    m_acaBookings;
    private AccountCardAdapter                    m_acaStack;
    private View                                  m_vFooterLoadMore;
    /**
     * Set by init: true when the stack collection has at least one list, which makes init use the
     * pager instead of the plain list.
     */
    private boolean                               m_bHasStack           = false;
    private AccountData                           m_accountData;
    /**
     * True while a further month item exists after m_iMonthItemIndex; with 3 month items it is
     * true at index 0 and 1 and false at index 2. Read by init and by AccountListFragment.
     */
    private boolean                               m_bShowFooter         = true;
    /**
     * Index into getMonthlistItems of the newest month shown; it starts at 0 as already shown, and
     * loadMore advances it before fetching.
     */
    private int                                   m_iMonthItemIndex     = 0;

    private PagerTabStrip                         m_ptsTabNameStrip;
    private JazzyViewPager                        m_vpListAndStack;

    /**
     * One entry per value of the AccountData maps; loadMore only appends to these, so they hold
     * every month loaded so far and init regroups all of them each time.
     */
    private Collection<ArrayList<OrderItem>>      m_listBookings        = null;
    private Collection<ArrayList<OrderItem>>      m_listStack           = null;

    private ActionBar                             m_actionBar           = null;
    private AccountDataConnector                  m_adc;
    private String                                m_strPersonId         = null;
    private View                                  m_vAnimatedView       = null;

    /** Set True, while we are loading the other AccountData. */
    private boolean                               m_bIsLoadMore         = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_account_movement);

        // Without AccountData there is nothing to show, so the activity finishes before any view
        // is touched.
        if (ActiveCardResManager.getInstance().getAccountData() == null) {
            Logger.e("AccountData waren null");
            finish();
            return;
        }

        m_accountData = ActiveCardResManager.getInstance().getAccountData();
        m_strPersonId = m_accountData.getPersonId();

        if (TextUtils.isEmpty(m_strPersonId)) {
            Logger.e("PersonId war null");
            finish();
        }

        m_listBookings = new ArrayList<ArrayList<OrderItem>>();
        m_listStack = new ArrayList<ArrayList<OrderItem>>();

        // Both collections take the map values, each an ArrayList of OrderItem, and the order
        // follows the maps' iteration; the grouping step sorts the days afterwards.
        m_listBookings.addAll(m_accountData.getHashMap().values());
        m_listStack.addAll(m_accountData.getStackBookingsHashMap().values());

        m_adc = new AccountDataConnector();

        m_actionBar = getSupportActionBar();
        m_actionBar.setHomeButtonEnabled(true);

        if (Build.VERSION.SDK_INT >= 11) {
            ((ImageView) findViewById(android.R.id.home)).setPadding(15, 10, 10, 10); // we
                                                                                      // need
                                                                                      // this
                                                                                      // padding
                                                                                      // to
                                                                                      // position
                                                                                      // back
                                                                                      // the
                                                                                      // arrow
                                                                                      // correct
        }

        m_actionBar.setDisplayHomeAsUpEnabled(true);
        // The title joins the stored first and last name with a space, falling back to "Konto" and
        // an empty string when they are not set.
        m_actionBar.setTitle(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "Konto") + " " +
                             Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", ""));

        // Inflated once and reused; the plain list and the bookings page both attach this same
        // view, and they check the footer count first so it is added at most once per list.
        m_vFooterLoadMore = LayoutInflater.from(this).inflate(R.layout.item_account_load_more, null);

        m_ptsTabNameStrip = (PagerTabStrip) findViewById(R.id.ptsAccountListAndStack);

        int iColorId = getResources().getInteger(R.integer.colorsheme);

        // Scheme values 1, 7, 8 and 10 get black tab text and indicator; every other value gets
        // white.
        if (iColorId == 1 || iColorId == 8 || iColorId == 7 || iColorId == 10) {
            m_ptsTabNameStrip.setTextColor(Color.BLACK);
            m_ptsTabNameStrip.setTabIndicatorColor(Color.BLACK);
        } else {
            m_ptsTabNameStrip.setTextColor(Color.WHITE);
            m_ptsTabNameStrip.setTabIndicatorColor(Color.WHITE);
        }

        m_lvAccountBookings = (ListView) findViewById(R.id.lvAccountStack);
        m_rlAccountListStackContainer = (RelativeLayout) findViewById(R.id.rlAccountListStackContainer);
        m_vpListAndStack = (JazzyViewPager) findViewById(R.id.vpAccountListAndStack);
        m_tvTotalMoney = (TextView) findViewById(R.id.tvAccountTotalMoney);
        m_rlAccountInfoText = (RelativeLayout) findViewById(R.id.rlAccountInfoText);
        m_tvAccountInfoText = (TextView) findViewById(R.id.tvAccountInfoText);

        m_rlAccountInfoText.setBackgroundColor(getResources().getColor(R.color.list_separator));

        // The info bar is hidden only when the black card is not allowed and the app does not
        // force the text; otherwise it shows the order text, and a tap opens
        // BlackCardWebViewActivity through InfoTextOCL.
        if (!m_accountData.isBlackCardAllowed() && !SlitteApp.isAlwaysShowBlackCardInfoText()) {
            m_rlAccountInfoText.setVisibility(View.GONE);
        } else {
            m_rlAccountInfoText.setVisibility(View.VISIBLE);
            m_tvAccountInfoText.setText(m_accountData.getTextOrderBlackCard());
        }

        m_rlAccountInfoText.setOnClickListener(new InfoTextOCL());

        m_vpListAndStack.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);

        // init comes last because it reads all the views found above.
        init();
    }

    @Override
    protected void onResume() {
        Logger.enter();
        super.onResume();

        // register at Eventbus
        EventBus.getInstance().register(this);
        // The main bus is registered here and unregistered in onStop; the notification bus is
        // registered here and unregistered in onPause.
        EventBus.getNotificationInstance().register(this);
        // The foreground flag stays true between onResume and onPause.
        SlitteApp.setIsActivityInForground(true);
        EasyTracker.getInstance().setContext(this);
    }

    @Override
    protected void onStart() {
        Logger.enter();
        super.onStart();

        AnalyticsHelper.getTracker().sendView("Konto");

    }

    @Override
    protected void onStop() {
        Logger.enter();
        super.onStop();

        // unregister from Eventbus
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        Logger.enter();
        super.onPause();
        // unregister from Eventbus
        EventBus.getNotificationInstance().unregister(this);
        SlitteApp.setIsActivityInForground(false);
    }

    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event) {
        Logger.enter();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NotificationManager.getInstace().showCrouton(AccountMovementActivity.this, _event.getMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.enter();
        switch (item.getItemId()) {
        // The home arrow acts like the back key; the call still falls through to the superclass
        // and returns its result.
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Recomputes the whole screen from the current collections, so it serves both the first build
     * in onCreate and each rebuild after loadMore; adapters are made anew each call rather than
     * updated.
     */
    private void init() {

        if (m_listStack != null && m_listStack.size() > 0) {
            m_bHasStack = true;
        } else {
            m_bHasStack = false;
        }

        // Shows the available amount as a formatted price.
        m_tvTotalMoney.setText(StaticMethods.createPriceString(m_accountData.getVerfuegbar(), true));

        // With 2 month items and index 0, 0 + 1 < 2 keeps the footer; after one load the index is
        // 1 and the footer goes away.
        if (m_iMonthItemIndex + 1 < m_accountData.getMonthlistItems().size()) {
            m_bShowFooter = true;
        } else {
            m_bShowFooter = false;
        }

        m_acaBookings = new AccountCardAdapter(this, reorderHashMapToOrderAtSameDayItem(m_listBookings));

        // Pager branch: a fresh StackViewPagerAdapter is set on each call, and its pages take
        // m_acaBookings and m_acaStack in onActivityCreated, so both adapters must exist before
        // setAdapter.
        if (m_bHasStack) {
            m_vAnimatedView = m_vpListAndStack;
            m_vpListAndStack.setVisibility(View.VISIBLE);
            m_lvAccountBookings.setVisibility(View.GONE);
            m_acaStack = new AccountCardAdapter(this, reorderHashMapToOrderAtSameDayItem(m_listStack));
            m_vpListAndStack.setAdapter(new StackViewPagerAdapter(getSupportFragmentManager()));
            m_vpListAndStack.getAdapter().notifyDataSetChanged();
        } else {
            m_vAnimatedView = m_lvAccountBookings;
            m_vpListAndStack.setVisibility(View.GONE);
            m_lvAccountBookings.setVisibility(View.VISIBLE);
            m_lvAccountBookings.setDividerHeight(0);
            // The footer is added only when none is present, and the click listener is set
            // together with it; when no month is left the footer is removed again.
            if (m_bShowFooter) {
                if (m_lvAccountBookings.getFooterViewsCount() == 0) {
                    m_lvAccountBookings.addFooterView(m_vFooterLoadMore);
                    m_lvAccountBookings.setOnItemClickListener(this);
                }
            } else {
                if (m_lvAccountBookings.getFooterViewsCount() > 0) {
                    m_lvAccountBookings.removeFooterView(m_vFooterLoadMore);
                }
            }
            // Footer changes come before setAdapter because on older platform versions a ListView
            // accepts a footer only before its adapter is set.
            m_lvAccountBookings.setAdapter(m_acaBookings);
        }

        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void loadMore() {
        Logger.enter();
        // Only one load runs at a time; a tap while m_bIsLoadMore is true does nothing.
        if (!m_bIsLoadMore) {
            m_bIsLoadMore = true;
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... arg0) {
                    Logger.enter();
                    // The index moves first and is then checked, so index 0 becomes 1 and month
                    // item 1 is fetched; once it passes the last item the task cancels itself.
                    m_iMonthItemIndex++;

                    AccountData newAccountData;
                    if (m_iMonthItemIndex < m_accountData.getMonthlistItems().size()) {
                        MonthlistItem monthItem = (MonthlistItem) m_accountData.getMonthlistItems().get(m_iMonthItemIndex);
                        newAccountData = m_adc.loadAccountDataForDate(monthItem.getMonth(), monthItem.getYear());
                        // The new month's lists are appended only when the result and both of its
                        // maps are present; otherwise the task still returns true, and init reruns
                        // with the same lists but the advanced index.
                        if (newAccountData != null && newAccountData.getHashMap() != null && newAccountData.getStackBookingsHashMap() != null) {
                            m_listBookings.addAll(newAccountData.getHashMap().values());
                            m_listStack.addAll(newAccountData.getStackBookingsHashMap().values());
                        }
                    } else {
                        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so init
                        // is not rerun and only the flag is reset.
                        cancel(true);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    Logger.enter();
                    // Runs on the UI thread after the background step, rebuilding adapters from
                    // the grown collections before the guard is released.
                    init();
                    m_bIsLoadMore = false;
                }

                @Override
                protected void onCancelled() {
                    Logger.enter();
                    m_bIsLoadMore = false;
                }
            }, new Void[0]);
        }
    }

    /**
     * Groups every OrderItem first by calendar day and then by exact order timestamp. A day
     * matches when day of month, month and year are equal; inside that day a time group matches
     * when the timestamps are equal, otherwise a new time group is added to that day. When no day
     * matches, a new day with one time group is added. Example: items at 10:00, 10:00 and 14:00 on
     * one day and 09:00 on the next give two days, the first with groups 10:00 (two items) and
     * 14:00.
     */
    private ArrayList<OrderAtSameDayItem> reorderHashMapToOrderAtSameDayItem(Collection<ArrayList<OrderItem>> _listAllItems) {
        Logger.enter();
        ArrayList<OrderAtSameDayItem> allOrders = new ArrayList<OrderAtSameDayItem>();
        for (ArrayList<OrderItem> list : _listAllItems) {
            for (OrderItem orderItem : list) {
                // The first item always opens the first day; this builds the same structure as the
                // bNeedNewDay branch below.
                if (allOrders.isEmpty()) {
                    OrderAtSameDayItem orderDay = new OrderAtSameDayItem(orderItem.getOrderDate());
                    OrderAtSameTimeItem orderTime = new OrderAtSameTimeItem(orderItem.getOrderDate());
                    orderTime.getAllOrders().add(orderItem);
                    orderDay.getAllOrdersOfTheDay().add(orderTime);
                    allOrders.add(orderDay);
                } else {
                    boolean bFound = false;
                    boolean bNeedNewDay = true;
                    for (OrderAtSameDayItem orderAtDate : allOrders) {
                        // Stops scanning further days once the item has been placed in an existing
                        // time group.
                        if (bFound) {
                            break;
                        }
                        if (orderItem.getOrderDate().getDate() == orderAtDate.getOrderTime().getDate() &&
                            orderItem.getOrderDate().getMonth() == orderAtDate.getOrderTime().getMonth() &&
                            orderItem.getOrderDate().getYear() == orderAtDate.getOrderTime().getYear()) {
                            for (OrderAtSameTimeItem orderAtTime : orderAtDate.getAllOrdersOfTheDay()) {
                                if (orderItem.getOrderDate().equals(orderAtTime.getOrderTime())) {
                                    orderAtTime.getAllOrders().add(orderItem);
                                    bNeedNewDay = false;
                                    bFound = true;
                                    break;
                                }
                            }
                            // Same day but no equal timestamp: a new time group is added to this
                            // day, and the break ends the day scan.
                            if (!bFound) {
                                OrderAtSameTimeItem orderTime = new OrderAtSameTimeItem(orderItem.getOrderDate());
                                orderTime.getAllOrders().add(orderItem);
                                orderAtDate.getAllOrdersOfTheDay().add(orderTime);
                                bNeedNewDay = false;
                                break;
                            }
                        }
                    }
                    if (bNeedNewDay) {
                        OrderAtSameDayItem orderDay = new OrderAtSameDayItem(orderItem.getOrderDate());
                        OrderAtSameTimeItem orderTime = new OrderAtSameTimeItem(orderItem.getOrderDate());
                        orderTime.getAllOrders().add(orderItem);
                        orderDay.getAllOrdersOfTheDay().add(orderTime);
                        allOrders.add(orderDay);
                    }
                }
            }
        }

        // Days are sorted by OrderAtSameDayItem's natural ordering, and each day's time groups are
        // then reversed, so in the example above the first day lists 14:00 before 10:00.
        Collections.sort(allOrders);
        for (OrderAtSameDayItem orderAtSameDayItem : allOrders) {
            Collections.reverse(orderAtSameDayItem.getAllOrdersOfTheDay());
        }

        return allOrders;
    }

    /**
     * Supplies the two pager pages: position 0 is the bookings page and position 1 the stack page,
     * with titles from the movements and stack strings.
     */
    private class StackViewPagerAdapter extends FragmentPagerAdapter {
        private String[] m_arFragmentNames = { SlitteApp.getAppContext().getString(R.string.movements), SlitteApp.getAppContext().getString(R.string.stack) };

        public StackViewPagerAdapter(FragmentManager _fragmentManager) {
            super(_fragmentManager);
            Logger.enter();
        }

        @Override
        public int getCount() {
            // Always 2, one page per title.
            return m_arFragmentNames.length;
        }

        @Override
        public CharSequence getPageTitle(int _iPosition) {
            return m_arFragmentNames[_iPosition];
        }

        @Override
        public Fragment getItem(int _iPosition) {
            Logger.enter();
            AccountListFragment f;
            if (_iPosition == 0) {
                f = new AccountListFragment(false);
            } else {
                f = new AccountListFragment(true);
            }
            // Each new page fragment is registered with the JazzyViewPager under its position.
            m_vpListAndStack.setObjectForPosition(f, _iPosition);
            return f;
        }
    }

    /**
     * A page of the pager. The non-stack page shows the bookings together with the load-more
     * footer; the stack page shows only the stack adapter. Public and static, so that Android can
     * make it anew when it restores the activity; the page kind stays in its arguments.
     */
    public static class AccountListFragment extends ListFragment {
        private boolean m_bIsStack;

        public AccountListFragment() {
            Logger.enter();
        }

        public AccountListFragment(boolean _bIsStack) {
            Logger.enter();
            Bundle args = new Bundle();
            args.putBoolean("is_stack", _bIsStack);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Logger.enter();
            super.onCreate(savedInstanceState);
            // Reads the page kind from the arguments, which the one-argument constructor sets and
            // which survive re-creation; without the key, getBoolean gives false, the bookings
            // page.
            m_bIsStack = getArguments().getBoolean("is_stack");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Logger.enter();
            super.onActivityCreated(savedInstanceState);
            // The host is cast to AccountMovementActivity, and its fields are read directly, so
            // this fragment works only inside that activity and after init has built the adapters.
            AccountMovementActivity activity = (AccountMovementActivity) getActivity();
            if (getListView() != null) {
                getListView().setDividerHeight(0);
                if (!m_bIsStack) {
                    // Same footer rule as init: added once, with the activity as click listener,
                    // while another month remains, and removed otherwise.
                    if (activity.m_bShowFooter) {
                        if (getListView().getFooterViewsCount() == 0) {
                            getListView().addFooterView(activity.m_vFooterLoadMore);
                            getListView().setOnItemClickListener(activity);
                        }
                    } else {
                        if (getListView().getFooterViewsCount() > 0) {
                            getListView().removeFooterView(activity.m_vFooterLoadMore);
                        }
                    }

                    setListAdapter(activity.m_acaBookings);
                } else {
                    setListAdapter(activity.m_acaStack);
                }
            }
        }
    }

    /**
     * Opens BlackCardWebViewActivity when the info bar is tapped.
     */
    private class InfoTextOCL implements View.OnClickListener {

        @Override
        public void onClick(View _v) {
            Logger.enter();
            AccountMovementActivity.this.startActivity(new Intent(AccountMovementActivity.this, BlackCardWebViewActivity.class));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.enter();
        if (position == (parent.getCount() - 1)) {
            Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), R.anim.ticker_item_click_anim);
            view.startAnimation(anim1);
            loadMore();
        }
    }

}
