/*
 * Shows a list of InterCom threads and lets the user open one of them. onActivityCreated asks
 * InterComManager for threads, and every list it hands back goes to reload. reload cancels the
 * previous AsyncTask, builds an adapter in the background from the filtered and reversed copy made
 * by sortAdminList, and swaps that adapter into the ListView on the UI thread. The IInterComAction
 * stored by getInstance is static, so every instance shares it; it drives the loading indicator,
 * receives a refresh callback in onCreate and takes the clicked thread. getInstance must run
 * before onCreate, because onCreate uses that interface at once.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IInterComAction;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.adapters.InterComThreadAdapter;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.manager.InterComManager;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;

/**
 *
 * ThreadOverview
 *
 */
public class InterComThreadOverviewFragment extends Fragment {

    // region Members

    private static IInterComAction m_interComActionInterface;

    /**
     * Set in onCreateView; reload and the onCreate refresh callback only touch it after that.
     */
    private ListView m_lvThreadOverview = null;
    /**
     * Adapter currently shown. Each finished reload task replaces it whole, and the item click
     * listener reads it to resolve the clicked position.
     */
    private InterComThreadAdapter m_ictaListAdapter = null;

    /**
     * Captured in onCreate. reload needs it to post onto the UI thread and as the adapter context,
     * so reload must not run before onCreate.
     */
    private Activity m_activity = null;

    /**
     * Most recent reload task, kept so that a newer reload or cancelLoad can cancel it.
     */
    private AsyncTask<Void, Void, Void> m_activeTask = null;

    private InterComManager m_interComManager = null;

    /**
     * Static, so all instances share the flag and getIsLoading can read it without a fragment. It
     * is set true when loading starts and false when the update finishes or an item is clicked.
     */
    private static boolean m_bIsLoading = false;
    /**
     * Per instance, and set true only by the completion callback of the cache-then-download path;
     * after that onActivityCreated takes the single-callback update path.
     */
    private boolean m_bIsLoaded = false;
    // endregion

    // region Constructor
    /***************************************************************************************************
     *
     * <p/>
     * default constructor
     *
     **************************************************************************************************/
    public InterComThreadOverviewFragment() {

        Logger.enter();
        // Takes the shared manager singleton that serves every thread request of this fragment.
        if (m_interComManager == null) {
            m_interComManager = InterComManager.INSTANCE;
        }
    }

    /***************************************************************************************************
     *
     * interface accessor for inter com action
     *
     **************************************************************************************************/
    public static InterComThreadOverviewFragment getInstance(IInterComAction _actionInterface) {

        Logger.enter();
        InterComThreadOverviewFragment f = new InterComThreadOverviewFragment();
        // Stored statically, so the newest call replaces the interface for instances created
        // earlier as well.
        m_interComActionInterface = _actionInterface;
        return f;
    }
    // endregion

    // region public methods

    public void setIsLoading(boolean _value) {

        m_bIsLoading = _value;
    }


    public static boolean getIsLoading() {
        return m_bIsLoading;
    }


    // endregion

    // region override

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.enter();
        super.onCreate(savedInstanceState);

        m_activity = getActivity();

        // Whenever the action side fires this callback, the current adapter is told to refresh.
        // The null checks skip the refresh if it fires before onCreateView or before the first
        // reload finishes, and post moves it onto the list view's UI thread.
        m_interComActionInterface.addCallback(new Runnable() {
            @Override
            public void run() {

                if (m_ictaListAdapter != null && m_lvThreadOverview != null) {
                    m_lvThreadOverview.post(new Runnable() {
                        @Override
                        public void run() {

                            m_ictaListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.enter();

        View vThreadOverView = inflater.inflate(R.layout.fragment_intercom_thread_overview, null);

        // ListView
        m_lvThreadOverview = (ListView) vThreadOverView.findViewById(R.id.lvInterComThreadOverview);
        m_lvThreadOverview.setFastScrollEnabled(true);
        m_lvThreadOverview.setDividerHeight(0);
        m_lvThreadOverview.setCacheColorHint(getResources().getColor(R.color.list_expend_color));

        return vThreadOverView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.enter();
        super.onActivityCreated(savedInstanceState);

        try {
            // region get data
            m_interComActionInterface.showLoading(true);
            setIsLoading(true);
            if (m_bIsLoaded) {
                // if data are loaded just update
                m_interComManager.getThreads(null, new IValueCallback<ArrayList<JsonInterComThreadModel>>() {
                    @Override
                    public void callback(ArrayList<JsonInterComThreadModel> Value) {

                        // A false flag lets the finished task hide the loading indicator.
                        reload(Value, false);
                        setIsLoading(false);
                    }
                }, null, null);

            } else {
                // if data are not loaded load from cache first and then update
                m_interComManager.getThreads(null, new IValueCallback<ArrayList<JsonInterComThreadModel>>() {
                    // Passing true keeps the indicator on, because the downloaded list is still to
                    // come.
                    @Override
                    public void callback(ArrayList<JsonInterComThreadModel> Value) {

                        // cached
                        reload(Value, true);
                    }
                },
                new IValueCallback<ArrayList<JsonInterComThreadModel>>() {
                    @Override
                    public void callback(ArrayList<JsonInterComThreadModel> Value) {
                        // downloaded
                        reload(Value, false);
                    }
                },
                new ICallback() {
                    // Completion callback. It clears the loading flag and marks the data as
                    // loaded, so a later onActivityCreated on this instance only asks for an
                    // update.
                    @Override
                    public void callback() {
                        setIsLoading(false);
                        m_bIsLoaded = true;
                    }
                }
                );
            }
            // endregion
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }


    // endregion

    /***************************************************************************************************
     *
     * reload overview data
     *
     **************************************************************************************************/
    public void reload(final ArrayList<JsonInterComThreadModel> _threads, final boolean _withLoading) {

        // Both arguments are final because the runnable and the task read them later. Each call
        // cancels the previous task, so when the cached and downloaded lists arrive close together
        // only the later one reaches the list. A cancelled AsyncTask skips onPostExecute, so it
        // never swaps the adapter.
        Logger.enter();

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Shown again on every reload. Only a finished task started with _withLoading
                // false hides it.
                m_interComActionInterface.showLoading(true);

                if (m_activeTask != null) {
                    m_activeTask.cancel(true);
                }
                // The task keeps its own adapter field, so the shared adapter and the ListView are
                // touched only in onPostExecute on the UI thread.
                m_activeTask = new AsyncTask<Void, Void, Void>() {
                    private InterComThreadAdapter m_taskAdapter = null;

                    @Override
                    protected Void doInBackground(Void... params) {

                        Logger.enter();
                        // The task itself is passed in so that sortAdminList can stop early once
                        // this task is cancelled.
                        m_taskAdapter = new InterComThreadAdapter(m_activity, sortAdminList(_threads, this));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        if (m_taskAdapter != null) {
                            m_ictaListAdapter = m_taskAdapter;
                            m_lvThreadOverview.setAdapter(m_ictaListAdapter);
                            // A new listener is set with each adapter, and it looks up the clicked
                            // item in whatever adapter is current.
                            m_lvThreadOverview.setOnItemClickListener(new OnThreadOverviewItemClick());
                        }

                        if (!_withLoading) {
                            m_interComActionInterface.showLoading(false);
                        }
                    }
                };

                TaskExecutor.executeAsyncTask(m_activeTask);
            }
        });
    }


    /***************************************************************************************************
     *
     * cancel loading task
     *
     **************************************************************************************************/
    public void cancelLoad() {

        Logger.enter();

        // Cancels the latest reload task; its onPostExecute then does not run, so the adapter
        // already shown stays in place.
        if (m_activeTask != null) {
            m_activeTask.cancel(true);
        }
    }



    /***************************************************************************************************
     *
     * sort out read and double entries and send them reversed
     *
     **************************************************************************************************/
    private ArrayList<JsonInterComThreadModel> sortAdminList(ArrayList<JsonInterComThreadModel> _alAllThread, AsyncTask<Void, Void, Void> _task) {

        // Iterates the original list while removing from a shallow copy, so removals never disturb
        // the loop. Read threads are dropped. For each unread thread still in the copy, threads
        // whose getFBUserID matches ignoring case are folded into it, and threads with the same
        // user UID are removed without merging. Example: with A (id x, unread, message m1), B (id
        // x, unread, m2) and C (read), C is removed, m2 is appended to A, and B is removed as the
        // second x entry. B is then skipped because the copy no longer holds it, so [A] is
        // returned.
        Logger.enter();

        ArrayList<JsonInterComThreadModel> alAllThreads = null;

        if (_alAllThread != null) {
            alAllThreads = new ArrayList<>(_alAllThread);

            for (JsonInterComThreadModel thread : _alAllThread) {
                // On cancellation the partial, unreversed copy is returned; the cancelled task
                // never shows it.
                if (!_task.isCancelled()) {
                    if (thread.isReadFlag()) {
                        alAllThreads.remove(thread);

                    } else if (alAllThreads.contains(thread)) {
                        // A thread already merged into another one of its user is not merged back.

                        if (!TextUtils.isEmpty(thread.getFBUserID())) {
                            for (JsonInterComThreadModel threadToDelete : _alAllThread) {
                                if (!_task.isCancelled()) {
                                    if (!thread.equals(threadToDelete) && !TextUtils.isEmpty(threadToDelete.getFBUserID()) &&
                                            thread.getFBUserID().equalsIgnoreCase(threadToDelete.getFBUserID())) {

                                        // concate messages in new thread
                                        if (!threadToDelete.isReadFlag() && threadToDelete.getMessages() != null && threadToDelete.getMessages().size() > 0) {
                                            // Messages go to the first thread in the copy with
                                            // that ID, which is the outer thread unless an earlier
                                            // thread with the same ID is still there. The copy
                                            // shares the model objects with the input list, so
                                            // setMessages also changes the caller's threads.
                                            for (JsonInterComThreadModel t : alAllThreads) {
                                                if (threadToDelete.getFBUserID().equalsIgnoreCase(t.getFBUserID())) {

                                                    // A new list is built rather than appending to t's
                                                    // existing list object.
                                                    ArrayList<JsonInterComMessageModel> messages = new ArrayList<>();

                                                    if (t.getMessages() != null) {
                                                        messages.addAll(t.getMessages());
                                                    }

                                                    messages.addAll(threadToDelete.getMessages());

                                                    t.setMessages(messages);

                                                    break;
                                                }
                                            }
                                        }

                                        // threadToDelete is removed only while at least two copy
                                        // entries share its ID, so at least one thread per ID
                                        // always remains.
                                        int deleteint = 0;
                                        for (JsonInterComThreadModel t : alAllThreads) {
                                            if (threadToDelete.getFBUserID().equalsIgnoreCase(t.getFBUserID())) {
                                                deleteint++;
                                            }
                                        }

                                        if (deleteint >= 2) {
                                            alAllThreads.remove(threadToDelete);
                                        }
                                    }
                                } else {

                                    return alAllThreads;
                                }
                            }
                        }

                        // Threads with the same user UID are removed outright, with no message
                        // merging and no count check.
                        if (!TextUtils.isEmpty(thread.getUserUID())) {
                            for (JsonInterComThreadModel threadToDelete : _alAllThread) {
                                if (!_task.isCancelled()) {
                                    if (!thread.equals(threadToDelete) && !TextUtils.isEmpty(threadToDelete.getUserUID()) &&
                                            thread.getUserUID().equalsIgnoreCase(threadToDelete.getUserUID())) {

                                        alAllThreads.remove(threadToDelete);
                                    }
                                } else {

                                    return alAllThreads;
                                }
                            }
                        }
                    }
                } else {

                    return alAllThreads;
                }
            }

            // Reversal happens only after a complete pass; cancelled runs return earlier.
            Collections.reverse(alAllThreads);

        } else {

            // A null input still yields an empty list, so the adapter is never built from null.
            alAllThreads = new ArrayList<>();
        }

        return alAllThreads;
    }



    //region Inner Clsses

    /*******************************************************************************************************
     *
     *          OnThreadOverviewItemClick
     *
     */
    private class OnThreadOverviewItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Logger.enter();
            // switch to the conversation of the clicked thread
            setIsLoading(false);
            // position indexes the adapter set by the latest finished reload, and the loading flag
            // is cleared before the action interface takes over.
            m_interComActionInterface.switchFragments((JsonInterComThreadModel) m_ictaListAdapter.getItem(position));
        }
    }
    // endregion

}
