/*
 * Shows a list of scheduled events, or of e-ticket events when the tab argument is named
 * "etickets", and opens a detail screen on tap or a calendar-insert screen on long press. Data
 * comes from DBEventsManager: update() loads and prunes it on a background task, then swaps it
 * into the shared lists and a new adapter on the main thread. onUpdateComplete bus events trigger
 * that reload. While pruning, deleteOldEntrys deletes events whose end time has passed and posts a
 * delayed UpdateForRemoveTask for the next event to expire, so the list refreshes itself when that
 * event ends.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment for the Event Scheduler 
 */
public class SchedulerFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Replaced by a new adapter on every update(); while it is null, onActivityCreated starts the
     * first load instead of reattaching.
     */
    private TickerListAdapterDefault m_eventAdapter;
    private Activity m_activity = null;
    private boolean m_bIsETicketTab = false;
    /**
     * The single pending expiry refresh; deleteOldEntrys cancels any earlier one before posting a
     * new one, so at most one is queued.
     */
    private UpdateForRemoveTask m_updateTask = null;
    /**
     * Bound to the main looper, so UpdateForRemoveTask runs on the UI thread.
     */
    private Handler m_handler = null;
    /**
     * First visible list position and its pixel offset from the top, saved before the adapter swap
     * and restored after it.
     */
    private int m_iListIndex = 0;
    private int m_iTopPix = 0;
    /**
     * Set by a long press so that the click delivered after it is skipped.
     */
    private boolean m_bLongClick = false;

    /**
     * Holds the events in the same order as the adapter rows, so a row position minus the header
     * count indexes into it.
     */
    private ArrayList<Event> m_alAllEvents;
    private ArrayList<News> m_alAllEventsAsNews;
    /**
     * The list object handed to the adapter; its contents are replaced in place and the previous
     * contents are used to carry animation flags across reloads.
     */
    private ArrayList<News> m_alAdapterDataSource;

    public SchedulerFragment() {
        Logger.enter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter();

        super.onCreate(savedInstanceState);
        // Retained across configuration changes, which keeps the lists, adapter and pending
        // refresh alive and lets onActivityCreated reuse m_eventAdapter.
        setRetainInstance(true);
        m_alAllEvents = new ArrayList<>();
        m_alAllEventsAsNews = new ArrayList<>();
        m_alAdapterDataSource = new ArrayList<>();
        EventBus.getInstance().register(this);
        m_activity = getActivity();
        // getActivity() must already be non-null here, because the handler needs the activity's
        // main looper.
        m_handler = new Handler(m_activity.getMainLooper());

        if (getArguments() != null && getArguments().containsKey("TAB_ARGS_PARCEL")) {

            Tab tab = getArguments().getParcelable("TAB_ARGS_PARCEL");

            // The tab name decides which set is loaded: true is passed to getEvents for the
            // e-ticket tab and false for all other tabs.
            if (tab.getName().equalsIgnoreCase("etickets")) {
                m_bIsETicketTab = true;
            } else {
                m_bIsETicketTab = false;
            }

        }

    }

    @Override
    public void onResume() {
        Logger.enter();

        super.onResume();
        // Registration is repeated here because onStop unregisters; without it no update events
        // would arrive after the fragment comes back from the stopped state.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        Logger.enter();

        super.onStop();

        try {
            // Any exception from unregistering is only logged, so onStop always completes.
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {

            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Logger.enter();

        super.onDestroy();
        if (m_updateTask != null) {
            // Drops the queued expiry refresh so update() does not run for a destroyed fragment.
            m_handler.removeCallbacks(m_updateTask);
            m_updateTask = null;
        }
    }

    @Subscribe
    public void onUpdateComplete(OnUpdateCompleteEvent _event) {
        Logger.enter();

        // Only successful updates of event data or all data reload the lists. update() then
        // rebuilds the adapter list m_alAdapterDataSource, so the rows shown are the rows clicked.
        if (_event.isSuccess() && (_event.getDataType() == Globals.eDataTypes.Events || _event.getDataType() == Globals.eDataTypes.All)) {

            // These synchronous steps run on the calling thread; update() below repeats the same
            // load and prune in the background and overwrites these lists in onPostExecute.
            m_alAllEvents.clear();

            if (m_bIsETicketTab) {

                ArrayList<Event> eventsETickets = DBEventsManager.getInstance().getEvents(true);
                // A null result from the database is treated as an empty list.
                if (eventsETickets == null) {
                    eventsETickets = new ArrayList<Event>();
                }

                m_alAllEvents.addAll(eventsETickets);
                try {
                    deleteOldEntrys(m_alAllEvents);
                } catch (ParseException e) {

                    e.printStackTrace();
                    Logger.e(e.getMessage());
                }
                convertEventsToNews(m_alAllEvents, m_alAllEventsAsNews);
            } else {

                ArrayList<Event> eventsinternal = DBEventsManager.getInstance().getEvents(false);
                if (eventsinternal == null) {
                    eventsinternal = new ArrayList<Event>();
                }

                m_alAllEvents.addAll(eventsinternal);

                try {
                    deleteOldEntrys(m_alAllEvents);
                } catch (ParseException e) {

                    e.printStackTrace();
                    Logger.e(e.getMessage());
                }

                convertEventsToNews(m_alAllEvents, m_alAllEventsAsNews);
            }

            FileManager.eImageTypes type = null;
            if (m_bIsETicketTab) {
                type = FileManager.eImageTypes.eTickets;
            } else {
                type = FileManager.eImageTypes.EventImage;
            }
            update();
        }

    }

    private void convertEventsToNews(ArrayList<Event> _alEvents, ArrayList<News> _alNews) {
        Logger.enter();

        // Clearing first means the target ends with exactly one News per event, in the same order,
        // so row indices line up with m_alAllEvents.
        _alNews.clear();

        if (_alEvents != null) {
            // Iterates over a copy, so the loop does not walk the caller's list directly.
            ArrayList<Event> tempList = new ArrayList<>();
            tempList.addAll(_alEvents);
            for (Event event : tempList) {
                _alNews.add(new News(event));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.enter();

        super.onActivityCreated(savedInstanceState);
        m_activity = getActivity();

        if (getArguments() != null) {
            Tab tab = getArguments().getParcelable("TAB_ARGS_PARCEL");

            if (tab != null) {
                if (!TextUtils.isEmpty(tab.getHintText())) {

                    View infoView = LayoutInflater.from(m_activity).inflate(R.layout.item_eticket_infotext, null);
                    TextView tvInfoText = (TextView) infoView.findViewById(R.id.tvText);
                    tvInfoText.setText(tab.getHintText());
                    // Any adapter is cleared before the header is added. ListView expects header
                    // views to be added before an adapter.
                    if (getListAdapter() != null) {
                        setListAdapter(null);
                    }
                    getListView().addHeaderView(infoView);
                }
            }

        }

        getListView().setCacheColorHint(getResources().getColor(R.color.list_expend_color));
        // A retained instance returns here with its adapter already built, so it is only
        // reattached; a first run has none and loads the data.
        if (m_eventAdapter == null) {
            update();
        } else {
            setListAdapter(m_eventAdapter);
        }
        getListView().setBackgroundColor(getResources().getColor(R.color.list_expend_color));
        getListView().setDividerHeight(0);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int postion, long id) {
        Logger.enter();

        // Because onItemLongClick returns false, a click still follows the long press; this branch
        // consumes it and resets the flag.
        if (m_bLongClick) {
            m_bLongClick = false;
        } else {

            // Positions below the header count belong to the hint-text header and open nothing.
            if (postion < getListView().getHeaderViewsCount()) {
                Logger.d("Klick auf den InfoText");
            } else {

                Intent intent = new Intent(SlitteApp.getAppContext(), WebDetailActivity.class);
                // Subtracting the header count maps the row to its event: with one header,
                // position 3 opens event 2.
                intent.putExtra("INTENT_EXTRA_EVENT_DATA", m_alAllEvents.get(postion - getListView().getHeaderViewsCount()));

                Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.ticker_item_click_anim);
                v.findViewById(R.id.rlTickerCard).startAnimation(anim);

                // The scale-up transition from the tapped view needs API 16; older versions start
                // the activity without it.
                if (Build.VERSION.SDK_INT >= 16) {
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    Bundle opts = options.toBundle();
                    v.getContext().startActivity(intent, opts);
                } else {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Updates the Adapter with the saved Data
     */
    private void update() {
        Logger.enter();

        // The background task works on its own copies, so the UI-bound lists are only changed in
        // onPostExecute on the main thread.
        final ArrayList<Event> alTaskEvents = new ArrayList<Event>(m_alAllEvents);
        final ArrayList<News> alTaskNews = new ArrayList<News>();

        TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Logger.enter();

                if (m_bIsETicketTab) {

                    try {
                        ArrayList<Event> eventsinternal = DBEventsManager.getInstance().getEvents(true);
                        // If the database returns null, the copied current events are kept and
                        // still pruned.
                        if (eventsinternal != null) {
                            alTaskEvents.clear();
                        } else {
                            eventsinternal = new ArrayList<Event>();
                        }

                        alTaskEvents.addAll(eventsinternal);
                        // Pruning also deletes expired events from the database and reschedules
                        // the next refresh.
                        deleteOldEntrys(alTaskEvents);
                    } catch (Exception e) {

                        e.printStackTrace();
                        Logger.e(e.getMessage());
                    }

                    convertEventsToNews(alTaskEvents, alTaskNews);

                } else {
                    try {
                        ArrayList<Event> eventsinternal = DBEventsManager.getInstance().getEvents(false);
                        if (eventsinternal != null) {
                            alTaskEvents.clear();
                        } else {
                            eventsinternal = new ArrayList<Event>();
                        }

                        alTaskEvents.addAll(eventsinternal);
                        deleteOldEntrys(alTaskEvents);
                    } catch (Exception e) {

                        e.printStackTrace();
                        Logger.e(e.getMessage());
                    }

                    convertEventsToNews(alTaskEvents, alTaskNews);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Logger.enter();

                super.onPostExecute(result);

                // The position is saved before the adapter is replaced so the list does not jump
                // back to the top.
                saveScrollPosition();

                m_alAllEvents.clear();
                m_alAllEvents.addAll(alTaskEvents);
                m_alAllEventsAsNews.clear();
                m_alAllEventsAsNews.addAll(alTaskNews);

                // On the first load there is no earlier list, so no flags are copied.
                if (m_alAdapterDataSource.size() > 0) {
                    checkAnimation(m_alAdapterDataSource, m_alAllEventsAsNews);
                }

                m_alAdapterDataSource.clear();
                m_alAdapterDataSource.addAll(m_alAllEventsAsNews);

                m_eventAdapter = new TickerListAdapterDefault(m_activity, m_alAdapterDataSource);
                m_eventAdapter.setShowDeleteIcon(false);
                setListAdapter(m_eventAdapter);

                restoreScrollPosition();
            }

        }, new Void[0]);

    }

    /**
     * Sets The animation Flag in the New Event
     * 
     */
    private void checkAnimation(ArrayList<News> _oldList, ArrayList<News> _newlist) {
        Logger.enter();

        for (News newsNew : _newlist) {
            for (News newsOld : _oldList) {
                if (newsNew != null && newsOld != null) {
                    if (newsNew.getId() == newsOld.getId()) {
                        // The new item takes the old item's animation flag when the ids match, so
                        // an event already animated is not animated again; an event with id 7
                        // animated before keeps that state. Each new item is compared with every
                        // old one.
                        newsNew.setHasAnimated(newsOld.isHasAnimated());
                    }
                }
            }
        }
    }

    /**
     * Deletes the Entrys if Needed
     * 
     * @throws ParseException
     */
    private void deleteOldEntrys(ArrayList<Event> _alEventList) throws ParseException {
        Logger.enter();

        if (_alEventList != null) {

            ArrayList<Event> tempList = new ArrayList<Event>();
            tempList.addAll(_alEventList);

            long lTimeNow = System.currentTimeMillis();

            // The current time is formatted with the default pattern in the local zone and that
            // text is parsed as UTC, so now holds the local wall-clock time read as a UTC instant.
            SimpleDateFormat sdfUTC = new java.text.SimpleDateFormat();
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfLocale = new java.text.SimpleDateFormat();
            Date dateNow = sdfUTC.parse(sdfLocale.format(new Date(lTimeNow)));
            Time now = new Time();
            now.set(dateNow.getTime());

            // The loop runs over the copy because events are removed from the caller's list inside
            // it.
            for (Event event : tempList) {

                // Standardanzeigezeitn:
                if (event.getEndTimeInt() == 0) {
                    // End times are in seconds; an event with no end time is given one 43200 s (12
                    // h) after its start, so a start of 1000 gets an end of 44200. Only the
                    // in-memory event is changed here.
                    event.setEndTimeInt(event.getStartTimeInt() + 43200);
                }

                Time time = new Time("UTC");
                time.set(event.getEndTimeInt() * 1000L);
                time.normalize(true);

                // An expired event is deleted from the database by id as well as removed from the
                // list.
                if (time.before(now)) {
                    DBEventsManager.getInstance().deleteById(event.getId());
                    _alEventList.remove(event);
                }
            }

            // After retainAll the copy holds only the surviving events; sorting it by end time
            // leaves the caller's list in database order.
            tempList.retainAll(_alEventList);
            if (tempList.size() > 0) {
                Collections.sort(tempList, new Comparator<Event>() {
                    public int compare(Event o1, Event o2) {
                        Logger.enter();

                        return (o1.getEndTimeInt() > o2.getEndTimeInt() ? 1 : (o1.getEndTimeInt() < o2.getEndTimeInt() ? -1 : 0));
                    }
                });

                // The earliest-ending survivor decides when the next refresh runs: if it ends 600
                // s after now, update() is posted with a delay of 600000 ms.
                Event event = tempList.get(0);

                if (m_updateTask != null) {
                    m_handler.removeCallbacks(m_updateTask);
                    m_updateTask = null;
                }
                m_updateTask = new UpdateForRemoveTask();
                Time time = new Time("UTC");
                time.set(event.getEndTimeInt() * 1000L);
                time.normalize(true);
                m_handler.postDelayed(m_updateTask, time.toMillis(true) - now.toMillis(true));
            }
        }
    }

    /**
     * Saves the Scroll position
     * 
     */
    private void saveScrollPosition() {
        Logger.enter();

        try {
            if (getListView() != null) {
                // Nothing is saved while the list has no child views, so the previous position is
                // kept.
                if (getListView().getChildCount() > 0) {
                    m_iListIndex = getListView().getFirstVisiblePosition();
                    View v = getListView().getChildAt(0);
                    m_iTopPix = (v == null) ? 0 : v.getTop();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    /**
     * Restores the Scroll Position to the Saved position
     */
    private void restoreScrollPosition() {
        Logger.enter();

        try {
            if (getListView() != null) {
                // A failure is only logged, because a missing position restore must not stop the
                // data swap.
                getListView().setSelectionFromTop(m_iListIndex, m_iTopPix);
            }
        } catch (Exception e) {

            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int postion, long id) {
        Logger.enter();

        // Recorded before the header check, so the following click is skipped even on the header.
        m_bLongClick = true;

        if (postion < getListView().getHeaderViewsCount()) {
            Logger.d("Klick auf den InfoText");
        } else {

            Toast.makeText(SlitteApp.getAppContext(), SlitteApp.getAppContext().getString(R.string.add_event_to_calendar), Toast.LENGTH_LONG).show();

            Event event = m_alAllEvents.get(postion - getListView().getHeaderViewsCount());
            // The begin calendar uses UTC and the end calendar the default zone; both are set from
            // epoch milliseconds, so getTimeInMillis returns the same instants either way.
            Calendar beginTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            beginTime.setTimeInMillis(event.getStartTimeInt() * 1000L);
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(event.getEndTimeInt() * 1000L);

            // From API 14 the CalendarContract insert screen is used; older versions fall back to
            // an edit intent with plain extra names.
            if (Build.VERSION.SDK_INT >= 14) {
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis()).putExtra(CalendarContract.Events.TITLE, event.getName()).putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                startActivity(intent);
            } else {

                Calendar calendar = Calendar.getInstance();
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", beginTime.getTimeInMillis());
                intent.putExtra("endTime", endTime.getTimeInMillis());
                intent.putExtra("title", event.getName());
                intent.putExtra("description", event.getDescription());
                intent.putExtra("location", event.getLocation());
                startActivity(intent);
            }
        }
        // Returning false lets the click callback run as well; m_bLongClick makes onItemClick
        // ignore it.
        return false;
    }

    /**
     * Posted by deleteOldEntrys for the time the next event ends; it reloads, and that reload
     * prunes the expired event and schedules the next one.
     */
    private class UpdateForRemoveTask implements Runnable {
        @Override
        public void run() {
            update();
        }

    }
}
