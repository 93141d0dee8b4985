/*
 * Coordinates InterCom message threads between the remote connector and the local database,
 * through a single enum instance. sendMessage posts to a thread already stored locally or creates
 * a new one, then refetches it from the server, flags it read and stores it. getThreads and
 * getThread hand a database result to one callback on the calling thread and a network result to
 * another from a background runnable. After delivering the network result, they write the threads
 * back to the database. Database writes and read-flag requests are handed to
 * TaskExecutor.executeAsynchronous rather than done inline.
 */
package com.Renrivo.android.slitte.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.fragments.InterComThreadOverviewFragment;
import com.Renrivo.android.slitte.json.BaseJSONModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComPostMessageResultModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.network.InterComConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;

/**
 * The single constant gives one shared instance; the only state is the static connector below.
 */
public enum InterComManager {
    INSTANCE;
    /**
     * Built once when the enum class initializes, from the application context, so SlitteApp must
     * already hold its context the first time the manager is used.
     */
    private static final InterComConnector CONNECTOR = new InterComConnector(
        SlitteApp.getAppContext());

    /**
     * Receives one parsed model; sendMessage passes null here when the post, the creation or the
     * refetch yields nothing.
     */
    public interface IInterComData<T extends BaseJSONModel> {
        void onDataReceived(T _value);
    }

    /**
     * The callback runs from onPostExecute, which AsyncTask calls on the UI thread. It gets the
     * refetched existing thread, the newly created thread, or null.
     */
    public void sendMessage(final String _strMessage,
        final String _strUserName,
        final String _strThreadUID,
        final boolean _isAdmin,
        final IInterComData<JsonInterComThreadModel> _callback) {
        Logger.enter();
        JsonInterComThreadModel dbthread = null;
        // Final copies let the anonymous AsyncTasks below capture these values.
        final boolean bIsAdmin = _isAdmin;

        // The thread UID matches regardless of case (the database keeps it lowercased), and the
        // first match wins. With no match in the local database, a new thread is created instead
        // of posting to one.
        ArrayList<JsonInterComThreadModel> threads = DBInterComManager.getInstance()
            .getAllInterComThreads();
        if (threads != null) {
            for (JsonInterComThreadModel jsonInterComThreadModel : threads) {
                // For example, a stored UID "abc" matches a requested "ABC" here.
                if (jsonInterComThreadModel.getThreadUID().compareToIgnoreCase(_strThreadUID) == 0) {
                    dbthread = jsonInterComThreadModel;
                    break;
                }
            }
        }
        final JsonInterComThreadModel thread = dbthread;

        if (thread != null) {
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, JsonInterComThreadModel>() {

                @Override
                protected JsonInterComThreadModel doInBackground(final Void... _params) {
                    Logger.enter();
                    // The posting user UID is looked up in the database by this thread's UID. The
                    // post's own result is not checked; only the refetch below decides what the
                    // callback gets.
                    CONNECTOR.sendInterComThreadPost(_strMessage, DBInterComManager.getInstance()
                        .getInterComUserUIDByThreadUID(thread.getThreadUID()), thread);
                    // The second argument is always false on this path, and the third carries the
                    // caller's admin flag.
                    JsonInterComThreadModel jsonRefreshedThreadModel = CONNECTOR
                        .getInterComThreadByThreadUID(thread.getThreadUID(), false, bIsAdmin);

                    if (jsonRefreshedThreadModel == null) {
                        jsonRefreshedThreadModel = null;
                    } else {
                        // The read flag is sent and the thread is saved only if the refetch
                        // succeeded. What is saved is the refetched thread, with the local read state
                        // for a user.
                        sendReadFlag(jsonRefreshedThreadModel);
                        // On this path an admin's saved copy is always marked read, whatever the
                        // stored copy said.
                        if (bIsAdmin) {
                            jsonRefreshedThreadModel.setReadFlag(true);
                        } else {
                            jsonRefreshedThreadModel.setReadFlag(thread.isReadFlag());
                        }
                        saveThread(jsonRefreshedThreadModel);
                    }
                    return jsonRefreshedThreadModel;
                }

                @Override
                protected void onPostExecute(final JsonInterComThreadModel _result) {
                    Logger.enter();
                    _callback.onDataReceived(_result);
                }

            }, new Void[0]);
        } else {
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, JsonInterComThreadModel>() {

                @Override
                protected JsonInterComThreadModel doInBackground(final Void... _params) {
                    Logger.enter();
                    // Two string arguments are passed empty; the user UID is the one stored in the
                    // local database.
                    JsonInterComPostMessageResultModel jsonResult = CONNECTOR
                        .createNewInterComThread("", _strMessage, _strUserName, "", DBInterComManager
                            .getInstance().getInterComUserUID());
                    JsonInterComThreadModel jsonThread;
                    // A failed creation skips the refetch, so the callback receives null.
                    if (jsonResult == null) {
                        jsonThread = null;
                    } else {
                        jsonThread = CONNECTOR
                            .getInterComThreadByThreadUID(jsonResult.getThreadUID(), false,
                                bIsAdmin);
                        if (jsonThread != null) {
                            // The new thread is marked read locally before the server is told. The
                            // post result goes along to saveThread so the user UID can be linked
                            // to the thread.
                            jsonThread.setReadFlag(true);
                            sendReadFlag(jsonThread);
                            saveThread(jsonThread, jsonResult);
                        }
                    }
                    return jsonThread;
                }

                @Override
                protected void onPostExecute(final JsonInterComThreadModel _result) {
                    Logger.enter();
                    _callback.onDataReceived(_result);
                }

            }, new Void[0]);
        }
    }

    /**
     * Stores a thread without linking a user UID, because there is no post result to take it from.
     */
    private void saveThread(final JsonInterComThreadModel _thread) {
        Logger.enter();
        saveThread(_thread, null);
    }

    /**
     * One background runnable does up to three database writes in order: the thread row, then its
     * messages, then, only when a post result is given, the user UID link.
     */
    private void saveThread(final JsonInterComThreadModel _thread,
        final JsonInterComPostMessageResultModel _result) {
        Logger.enter();
        TaskExecutor.executeAsynchronous(new Runnable() {

            @Override
            public void run() {
                DBInterComManager.getInstance().updateOrAddInterComThread(_thread);
                DBInterComManager.getInstance().addAllInterComMessagesFromThread(_thread);
                if (_result != null) {
                    DBInterComManager.getInstance().addUserUIDToThread(_result);
                }
            }
        });
    }

    /**
     * Tells the server the thread is read and then stores the thread object as it stands when the
     * runnable runs. It does not set the local read flag itself; callers do that where needed.
     */
    private void sendReadFlag(final JsonInterComThreadModel _thread) {
        Logger.enter();
        TaskExecutor.executeAsynchronous(new Runnable() {

            @Override
            public void run() {
                CONNECTOR.sendInterComReadFlag(_thread.getThreadUID(), true);
                DBInterComManager.getInstance().updateOrAddInterComThread(_thread);
            }
        });
    }

    /**
     * The database path runs first, on the calling thread, so its (cached) result always comes
     * before the network's, which comes on a background thread. Passing null for a callback skips
     * that path.
     */
    public void getThreads(final String _strUserUID,
        final IValueCallback<ArrayList<JsonInterComThreadModel>> _dbCallback,
        final IValueCallback<ArrayList<JsonInterComThreadModel>> _netCallback,
        final ICallback _saveCallback) {
        Logger.enter();

        if (_dbCallback != null) {
            TaskExecutor.executeSynchronous(new Runnable() {

                @Override
                public void run() {
                    ArrayList<JsonInterComThreadModel> threads = DBInterComManager.getInstance()
                        .getAllInterComThreads();
                    // Messages are loaded only for unread threads; read threads are passed on
                    // without loading them. A null list from the database still reaches the
                    // callback as null.
                    if (threads != null) {
                        for (JsonInterComThreadModel thread : threads) {
                            if (thread.isReadFlag() == false) {
                                ArrayList<JsonInterComMessageModel> messages = DBInterComManager
                                    .getInstance().getAllMessagesByThreadUID(thread.getThreadUID());
                                if (messages != null) {
                                    thread.setMessages(messages);
                                }
                            }
                        }
                    }
                    _dbCallback.callback(threads);
                }
            });
        }

        if (_netCallback != null) {
            TaskExecutor.executeAsynchronous(new Runnable() {

                @Override
                public void run() {
                    // Fetches every thread for the given user UID. Both boolean flags are true
                    // here, unlike the calls in getThread.
                    ArrayList<JsonInterComThreadModel> threads = CONNECTOR
                        .getAllInterComThreads(true, _strUserUID, true);

                    // The network callback gets the list, or null, before anything is saved.
                    _netCallback.callback(threads);
                    if (threads != null) {
                        for (JsonInterComThreadModel jsonInterComThreadModel : threads) {
                            // Saving stops as soon as the overview fragment no longer reports
                            // loading. For example, if loading ends after two of five threads, the
                            // last three are not written, and the save callback still fires.
                            if (InterComThreadOverviewFragment.getIsLoading() == false) {
                                break;
                            }
                            DBInterComManager.getInstance().updateOrAddInterComThread(
                                jsonInterComThreadModel);
                        }
                    }
                    // Fires after the save loop, including when the fetch returned null.
                    if (_saveCallback != null) {
                        _saveCallback.callback();
                    }
                }
            });
        }
    }

    /**
     * Flattens messages into one list: those of one thread when _threadUID is given, otherwise
     * those of every matching thread. Either callback may receive null when nothing is found.
     */
    public void getThread(final String _userID,
        final String _threadUID,
        final IValueCallback<ArrayList<JsonInterComMessageModel>> _dbCallback,
        final IValueCallback<ArrayList<JsonInterComMessageModel>> _netCallback) {
        Logger.enter();
        if (_dbCallback != null) {
            TaskExecutor.executeSynchronous(new Runnable() {

                @Override
                public void run() {
                    ArrayList<JsonInterComMessageModel> retval = null;
                    String userID = _userID;
                    // A given thread UID takes precedence, and _userID is ignored on this branch.
                    if (_threadUID != null) {
                        retval = DBInterComManager.getInstance()
                            .getAllMessagesByThreadUID(_threadUID);
                    } else {
                        ArrayList<JsonInterComThreadModel> threads = null;
                        // With a user ID, every stored thread is scanned for a match. Without one,
                        // the stored InterCom user UID is used, and only threads that have a user
                        // UID are read.
                        if (userID != null) {

                            threads = DBInterComManager.getInstance().getAllInterComThreads();
                        } else {
                            userID = DBInterComManager.getInstance().getInterComUserUID();
                            threads = DBInterComManager.getInstance()
                                .getAllInterComThreadsWithUserUID();
                        }
                        if (threads != null) {
                            for (JsonInterComThreadModel thread : threads) {
                                // Stored threads come without messages: their stored ones are read.
                                thread.setMessages(DBInterComManager.getInstance().getAllMessagesByThreadUID(thread.getThreadUID()));
                                if (thread.getMessages() != null) {
                                    // A thread matches when either its FB user ID or its user UID
                                    // equals userID. TextUtils.equals treats two nulls as equal,
                                    // so a null field can match a null userID.
                                    if (TextUtils.equals(thread.getFBUserID(), userID)
                                        || TextUtils.equals(thread.getUserUID(), userID)) {
                                        if (retval == null) {
                                            retval = new ArrayList<JsonInterComMessageModel>();
                                        }
                                        retval.addAll(thread.getMessages());
                                    }
                                }
                                // For a non-admin (the preference defaults to false), each unread
                                // thread scanned, matched or not, is flagged read on the server
                                // and stored again. The local model's flag is not changed here.
                                if (!Preferences.getPreference(SlitteApp.getAppContext(),
                                    "PREFERENCES_USER_IS_PAGE_ADMIN", false)) {
                                    if (!thread.isReadFlag()) {
                                        sendReadFlag(thread);
                                    }
                                }
                            }
                        }
                    }
                    // Null when no thread matched or none had messages.
                    _dbCallback.callback(retval);
                }
            });
        }

        if (_netCallback != null) {
            TaskExecutor.executeAsynchronous(new Runnable() {

                @Override
                public void run() {
                    ArrayList<JsonInterComThreadModel> threads = null;
                    ArrayList<JsonInterComMessageModel> retval = null;
                    String userID = _userID;
                    if (_threadUID != null) {
                        // The single thread is fetched with both boolean flags false, wrapped in a
                        // one-element list when found.
                        JsonInterComThreadModel thread = CONNECTOR.getInterComThreadByThreadUID(
                            _threadUID, false, false);
                        if (thread != null) {
                            threads = new ArrayList<JsonInterComThreadModel>();
                            threads.add(thread);
                        }
                    } else {
                        // Only a null user ID is replaced by the stored UID and sent to the
                        // server. A given user ID is not sent, and no per-user filtering is done
                        // on the network path.
                        if (userID == null) {
                            userID = DBInterComManager.getInstance().getInterComUserUID();
                            threads = CONNECTOR.getAllInterComThreads(false, userID, false);
                        } else {
                            threads = CONNECTOR.getAllInterComThreads(false, null, false);
                        }
                    }
                    if (threads != null) {
                        for (JsonInterComThreadModel thread : threads) {
                            if (thread.getMessages() != null) {
                                if (retval == null) {
                                    retval = new ArrayList<JsonInterComMessageModel>();
                                }
                                retval.addAll(thread.getMessages());
                            }
                        }
                        // The merged messages are delivered before any thread is saved.
                        _netCallback.callback(retval);

                        for (JsonInterComThreadModel thread : threads) {
                            if (_threadUID != null) {
                                // Unlike the lookup in sendMessage, this comparison is
                                // case-sensitive, so a requested "ABC" would not match a returned
                                // "abc". The requested thread is stored with its read flag
                                // cleared.
                                if (thread.getThreadUID().compareTo(_threadUID) == 0) {
                                    thread.setReadFlag(false);
                                }
                            }

                            // Each thread and its messages are written inline, within this
                            // background runnable.
                            DBInterComManager.getInstance().updateOrAddInterComThread(thread);
                            DBInterComManager.getInstance().addAllInterComMessagesFromThread(thread);
                        }
                    } else {
                        // Reached when the fetch returned nothing.
                        _netCallback.callback(null);
                    }
                }
            });
        }
    }

}
