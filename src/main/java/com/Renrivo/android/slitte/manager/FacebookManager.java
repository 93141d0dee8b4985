/*
 * Wraps the Facebook SDK's active Session for the app: login and logout, reuse of a stored token,
 * stepwise permission upgrades, a check-in post, a managed-pages query, and copying the user's id
 * and names into shared preferences. Every member is static, so the state shared between calls is
 * the SDK's active session plus the preference keys below. Session state changes reach
 * SessionStateChangeHandler and loadUserData through StatusCallback instances, which save the
 * token and profile fields and then start a silent linked-accounts fetch. Most outcomes are
 * announced on EventBus rather than returned; checkIn and getManagedPages instead block the
 * calling thread on Request.executeAndWait.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnCheckFBForTickerEvent;
import com.Renrivo.android.slitte.events.OnFBWorkingEvent;
import com.Renrivo.android.slitte.events.OnLinkedAccountsEvent;
import com.Renrivo.android.slitte.json.facebook.JsonFacebookAccountsModel;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager
{
	/**
	 * Key removed by logout; nothing in this class writes it.
	 */
	public static final String	PREFERENCES_FACEBOOK_ACCOUNT_IS_LINKED	= "facebook_account_is_linked";

	/**
	 * Keys under which loadUserData stores the Graph user's first name, last name and id, and
	 * which clearUserData removes again.
	 */
	public static final String	PREFERENCES_FACEBOOK_FIRSTNAME			= "facebook_firstname";
	public static final String	PREFERENCES_FACEBOOK_LASTNAME			= "facebook_lastname";
	public static final String	PREFERENCES_FACEBOOK_ID					= "facebook_id";

	/**
	 * Lookup table for splitPermissions: a missing permission that matches an entry here, ignoring
	 * case, is requested through a read request.
	 */
	private static final String[] READ_PERMISSIONS = { "user_about_me", "friends_about_me", "user_activities", "friends_activities", "user_birthday", "friends_birthday", "user_checkins", "friends_checkins", "user_education_history", "friends_education_history", "user_events", "friends_events", "user_groups", "friends_groups", "user_hometown", "friends_hometown", "user_interests", "friends_interests", "user_likes", "friends_likes", "user_notes", "friends_notes", "user_online_presence", "friends_online_presence", "user_interests", "friends_interests", "user_likes", "friends_likes", "user_notes", "friends_notes", "user_online_presence", "friends_online_presence", "user_religion_politics", "friends_religion_politics", "user_status", "friends_status", "user_subscriptions", "friends_subscriptions", "user_videos", "friends_videos", "user_website", "friends_website", "user_work_history", "friends_work_history", "read_friendlists", "read_mailbox", "read_requests", "read_stream", "read_insights", "xmpp_login", "friends_photos", "user_photos", "email", "user_birthday", "user_location", "user_relationship_details", "friends_relationship_details", "friends_location", "user_relationships", "friends_relationships" };

			/**
			 * Checked before READ_PERMISSIONS in splitPermissions, so a name listed here goes to
			 * the publish group, which is opened with openForPublish or added with
			 * requestNewPublishPermissions.
			 */
			private static final String[] PUBLISH_PERMISSIONS = { "publish_actions", "publish_stream", "ads_management", "create_event", "rsvp_event", "manage_friendlists",
					"manage_notifications", "manage_pages" };

			public static final String	PREFERENCES_FACEBOOK_ACCESS_EXPIRES		= "facebook_access_expires";
			/**
			 * Written by SessionStateChangeHandler when a session opens with a token, removed when
			 * a session reports closed, and read back by reuseOldAccessToken.
			 */
			public static final String	PREFERENCES_FACEBOOK_ACCESS_TOKEN		= "facebook_access_token";
			public static final String	PREFERENCES_FACEBOOK_PERMISSIONS		= "facebook_permissions";
			public static final String	MANAGE_PAGE_PERMISSON					= "manage_pages";

			/**
			 * Attached to every session that requestPermissions builds itself. On each state
			 * change it posts OnLinkedAccountsEvent(false) while the session is open, then hands
			 * the session to SessionStateChangeHandler to save or clear the token.
			 */
			public static final Session.StatusCallback DEFAULT_CALLBACK = new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state, Exception exception)
				{
					Logger.d("Default - Callback");
					if (session.isOpened())
					{
						EventBus.getInstance().post(new OnLinkedAccountsEvent(false));
					}
					SessionStateChangeHandler(session);
				}
			};

			/* PUBLIC */

			/**
			 * Logs the user in with given ICallback
			 * 
			 * @param _activity The current Activity
			 * @param _callback The ICallback to execute when the login was successful or the login was canceled 
			 */
			public static void login(final Activity _activity, final IFacebookAction _callback)
			{
				AnalyticsHelper.getTracker().sendSocial("NETWORK_FACEBOOK", "ACTION_LOGIN", null);

				Logger.enter();
				// The state of this session picks the open path at the end of the method.
				final Session session = Session.getActiveSession();

				// Runs on each state change of the session being opened and unregisters itself
				// once it reaches an opened or closed result, so later state changes of the same
				// session do not repeat the login work.
				Session.StatusCallback callback = new Session.StatusCallback()
				{
					@Override
					public void call(final Session session, SessionState state, Exception exception)
					{
						Logger.d("Login - Callback");
						// An error is checked before the state, so the caller's onError runs and
						// the opened and closed branches are skipped.
						if (exception != null)
						{

						if (_callback != null)
						{
							_callback.onError();
							session.removeCallback(this);
						}
					}

				else
				if (state.isOpened())
				{
					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_HAS_LOAD_WITH_FB", false);
					// The profile is stored first; only when the me request completes does the app
					// start the silent linked-accounts service, post the working and ticker
					// events, report success and request fresh Tabs data.
					loadUserData(session, new ICallback()
					{
						@Override
						public void callback()
						{
							final Intent linkedAccountActionIntent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
							linkedAccountActionIntent.putExtra("SLITTE_LINKED_ACCOUNTS_SILENT", "SLITTE_LINKED_ACCOUNTS_SILENT");
							_activity.startService(linkedAccountActionIntent);
							TaskExecutor.executeAsynchronous(new Runnable()
							{
								@Override
								public void run()
								{
									Logger.enter();

									EventBus.getNotificationInstance().post(new OnFBWorkingEvent(false, false, true));
									EventBus.getInstance().post(new OnCheckFBForTickerEvent());

									if (_callback != null)
									{
										_callback.onSuccess();
									}

									Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);
									_activity.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
								}
							});
						}
					});
					// Removed right away, before the asynchronous me request has finished.
					session.removeCallback(this);
				}

				else
				if (state.isClosed())
				{
					// A closed session reports Facebook as not working and asks the ticker to
					// check again.
					EventBus.getNotificationInstance().post(new OnFBWorkingEvent(false, false, false));
					EventBus.getInstance().post(new OnCheckFBForTickerEvent());
					session.removeCallback(this);
				}

			}

		};

		// A session in its created state, neither opened nor closed, can be opened directly for
		// read. Any other state goes through openActiveSession, which with allowLoginUI true may
		// show the login dialog.
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(_activity).setCallback(callback));
		}

		else
		{
			Session.openActiveSession(_activity, true, callback);
		}

	}

	/**
	 * Logs the user out
	 */
	public static void logout()
	{

		AnalyticsHelper.getTracker().sendSocial("NETWORK_FACEBOOK", "ACTION_LOGOUT", null);

		Logger.enter();
		Session session = Session.getActiveSession();

		// closeAndClearTokenInformation also drops the SDK's cached token; the call is skipped
		// when the session is already closed.
		if (!session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}

		// Removes the stored id and names only; PREFERENCES_FACEBOOK_ACCESS_TOKEN is not touched
		// here.
		clearUserData();

		Preferences.removePreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ACCOUNT_IS_LINKED);
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);
		ActiveCardResManager.getInstance().setAccountData(null);

		// Posted after all state is cleared, so listeners that react to these events see the
		// logged-out preferences.
		EventBus.getNotificationInstance().post(new OnFBWorkingEvent(false, false, false));
		EventBus.getInstance().post(new OnCheckFBForTickerEvent());

	}

	/**
	 * Runs the blocking logout first, then the given task through TaskExecutor, asynchronously or
	 * synchronously depending on _bAsync.
	 */
	public static void logout(final Runnable _onLogoutCompleteTask, boolean _bAsync)
	{
		Logger.enter();

		logout();
		if (_bAsync)
		{
			TaskExecutor.executeAsynchronous(_onLogoutCompleteTask);
		}

		else
		{
			TaskExecutor.executeSynchronous(_onLogoutCompleteTask);
		}

	}

	/**
	 * Reuses the old token if one exists
	 * 
	 * @param _session The current session
	 * @param _callback The ICallback to execute the opening process is completed
	 * @return The given session, opened with the old token if one was found
	 */
	public static Session reuseOldAccessToken(Session _session, Session.StatusCallback _callback)
	{
		Logger.enter();

		// Without a stored token the session is returned unchanged and _callback is never
		// attached.
		String oldToken = Preferences.getPreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ACCESS_TOKEN, null);
		if (oldToken != null)
		{
			// Only the token string is known, so the expiry, last refresh time, source and
			// permission list are passed as null.
			AccessToken token = AccessToken.createFromExistingAccessToken(oldToken, null, null, null, null);
			_session.open(token, _callback);
		}

		return _session;
	}

	/**
	 * Fetches the me/accounts Graph edge with the active session and wraps its JSON in
	 * JsonFacebookAccountsModel, blocking until the response arrives. Returns null when the
	 * session is not open, or when the request or the parsing throws, for example when the
	 * response has no graph object.
	 */
	public static JsonFacebookAccountsModel getManagedPages()
	{
		Logger.enter();

		JsonFacebookAccountsModel jsonAccountsData = null;
		Session session = Session.getActiveSession();
		String path = "me/accounts";
		JSONObject joInnerObject = null;
		if (session.isOpened())
		{
			try
			{
				Response response = Request.executeAndWait(Request.newGraphPathRequest(session, path, null));
				joInnerObject = response.getGraphObject().getInnerJSONObject();
				jsonAccountsData = new JsonFacebookAccountsModel(joInnerObject);

			} catch (Exception e)
			{
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}

		return jsonAccountsData;
	}

	/**
	 * Makes sure the session holds every named permission, then runs _callback. Names already
	 * granted, compared ignoring case, are dropped; the rest are split into a read group and a
	 * publish group, and each non-empty group becomes one queued task. tempCallback, registered on
	 * _session, runs the next task each time a session reports opened, and after the last task it
	 * reloads user data, which in turn runs _callback. When nothing is missing, _callback runs at
	 * once.
	 */
	public static void requestPermissions(final Activity _activity, final Session _session, final ICallback _callback, String... _strPermissions)
	{
		AnalyticsHelper.getTracker().sendSocial("NETWORK_FACEBOOK", "ACTION_PERMISSION", Arrays.toString(_strPermissions));

		Logger.enter();

		if (_strPermissions == null || _strPermissions.length == 0)
		{
			if (_callback != null)
			{
				_callback.callback();
			}			
		}
		else 
		{
			ArrayList<String> alsNeededPermissions = new ArrayList<String>();
			for (String strNeededPermission : _strPermissions)
			{
				boolean bFound = false;
				for (String strPermission : _session.getPermissions())
				{
					if (strPermission.equalsIgnoreCase(strNeededPermission))
					{
						bFound = true;
						break;
					}
				}

				if (!bFound)
				{
					alsNeededPermissions.add(strNeededPermission);
				}
			}

			if (alsNeededPermissions.size() == 0)
			{
				if (_callback != null)
				{
					_callback.callback();
				}
			}

			else
			{
				// Holds one open-or-request task per permission kind. tempCallback runs the next
				// task each time the session reports itself opened without an error.
				final Queue<Runnable> requestDeque = new LinkedList<Runnable>();
				// One-element array so the anonymous tasks share the session a read task creates;
				// the write task uses it to choose between opening a session and upgrading one.
				final Session[] openingSession = { _session };


				final ArrayList<String> alsNeededWritePermissions = new ArrayList<String>();
				final ArrayList<String> alsNeededReadPermissions = new ArrayList<String>();

				splitPermissions(alsNeededPermissions, alsNeededReadPermissions, alsNeededWritePermissions);


				// Reached when every missing name is in neither table, e.g. ["foo"] with nothing
				// granted: splitPermissions puts it in no list, so only login runs and _callback
				// follows on success; the unknown names are never requested.
				if (alsNeededReadPermissions.size() == 0 && alsNeededWritePermissions.size() == 0)
				{
					login(_activity, new IFacebookAction()
					{
						@Override
						public void onSuccess()
						{
							if (_callback != null)
							{
								_callback.callback();
							}
						}

						@Override
						public void onError()
						{
							Logger.enter();
						}
					});
				}

				else
				{
					final Session.StatusCallback tempCallback = new Session.StatusCallback()
					{
						@Override
						public void call(Session session, SessionState state, Exception exception)
						{
							// An error ends the chain: the callback is unregistered from both the
							// reporting session and _session, so the queued tasks and _callback
							// never run.
							if (exception != null)
							{
								session.removeCallback(this);
								_session.removeCallback(this);
							}

							else
							if (session.isOpened())
							{
								boolean bFound = false;

								for (String strPermission : session.getPermissions())
								{

									for (String strReadPermission : alsNeededReadPermissions)
									{
										if (strPermission.equalsIgnoreCase(strReadPermission))
										{
											bFound = true;
											break;
										}
									}

									if (bFound)
									{
										break;
									}

								}

								// Example with both groups needed: the read task runs first, its
								// opened report polls the write task, and the next opened report
								// finds the queue empty and loads user data.
								Runnable nextTask = requestDeque.poll();
								if (nextTask != null)
								{
									TaskExecutor.executeSynchronous(nextTask);
								}

								else
								{
									// Removed from both sessions because a read task may have made
									// a new session active that also carries this callback.
									session.removeCallback(this);
									_session.removeCallback(this);
									FacebookManager.loadUserData(session, _callback);
								}
							}
						}
					};

					_session.addCallback(tempCallback);

					if(alsNeededReadPermissions.size() > 0)
					{
						Runnable readPermissionTask = new Runnable()
						{
							@Override
							public void run()
							{
								// A session that is not open cannot gain permissions, so a new
								// session is built with DEFAULT_CALLBACK and tempCallback
								// attached, made active and opened for read with the needed
								// permissions.
								if(!_session.isOpened())
								{
									Session.OpenRequest request = new Session.OpenRequest(_activity);
									request.setPermissions(alsNeededReadPermissions);

									Session session = new Session.Builder(_activity).build();
									session.addCallback(DEFAULT_CALLBACK);
									session.addCallback(tempCallback);
									Session.setActiveSession(session);
									// Stored so the write task upgrades this new session instead
									// of the original.
									openingSession[0] = session;
									session.openForRead(request);
								}

								else
								{
									try
									{
										Session.NewPermissionsRequest readRequest = new Session.NewPermissionsRequest(_activity, alsNeededReadPermissions);
										_session.requestNewReadPermissions(readRequest);
									} catch (Throwable t)
									{
										Logger.e(ExceptionUtils.getStackTrace(t));
										AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
									}
								}
							}
						};
						requestDeque.offer(readPermissionTask);
					}

					if(alsNeededWritePermissions.size() > 0)
					{
						Runnable writePermissionTask = new Runnable()
						{
							@Override
							public void run()
							{
								// With no open session, a new one is opened for publish with the
								// write permissions directly; this session is not stored in
								// openingSession.
								if(!openingSession[0].isOpened())
								{
									Session.OpenRequest request = new Session.OpenRequest(_activity);
									request.setPermissions(alsNeededWritePermissions);

									Session session = new Session.Builder(_activity).build();
									session.addCallback(DEFAULT_CALLBACK);
									session.addCallback(tempCallback);
									Session.setActiveSession(session);
									session.openForPublish(request);
								}

								else
								{
									try
									{
										Session.NewPermissionsRequest writeRequest = new Session.NewPermissionsRequest(_activity, alsNeededWritePermissions);
										openingSession[0].requestNewPublishPermissions(writeRequest);
									} catch (Throwable t)
									{
										Logger.e(ExceptionUtils.getStackTrace(t));
										AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
									}
								}

							}
						};
						requestDeque.offer(writePermissionTask);
					}
					// Starts the chain; at least one group is non-empty on this path, so poll
					// returns a task.
					TaskExecutor.executeSynchronous(requestDeque.poll());


				}

			}
		}
	}

	/**
	 * Puts each name into the write list if it matches PUBLISH_PERMISSIONS, otherwise into the
	 * read list if it matches READ_PERMISSIONS, ignoring case; a name in neither table is dropped.
	 * The table's spelling is added, so "PUBLISH_STREAM" becomes "publish_stream".
	 */
	private static void splitPermissions(ArrayList<String> _alsNeedesPermissions, ArrayList<String> _alsReadPermissons, ArrayList<String> _alsWritePermissions)
	{
		Logger.enter();

		for (String strPermission : _alsNeedesPermissions)
		{
			boolean bFound = false;
			for (String strPublish : PUBLISH_PERMISSIONS)
			{
				if (strPermission.equalsIgnoreCase(strPublish))
				{
					_alsWritePermissions.add(strPublish);
					bFound = true;
					break;
				}
			}

			if (bFound)
			{
				continue;
			}

			for (String strRead : READ_PERMISSIONS)
			{
				if (strPermission.equalsIgnoreCase(strRead))
				{
					_alsReadPermissons.add(strRead);
					break;
				}
			}

		}
	}

	/**
	 * Performs automatically a facebook check in with the given values (off default Facebook place)
	 * @param _strPlaceID The Facebook place id
	 * @param _strMessage Not used
	 * @param _dLatitude The latitude
	 * @param _dLongitude The longitude
	 * @return OK => Everything ok, ERROR => some error outside this method occurred, NEED_PERMISSIONS => You need publishing permissions
	 */
	public static eRequestRespone checkIn(String _strPlaceID, String _strMessage, double _dLatitude, double _dLongitude)
	{
		AnalyticsHelper.getTracker().sendSocial("NETWORK_FACEBOOK", "ACTION_CHECKIN", null);

		Logger.enter();

		// ERROR is the default and stays when the session is not open or when the response has no
		// JSON body.
		eRequestRespone eReturnValue = eRequestRespone.ERROR;

		Session session = Session.getActiveSession();

		if (session.isOpened())
		{
			// A session with no permissions at all counts as lacking publish rights.
			if (session.getPermissions() == null || session.getPermissions().size() == 0)
			{
				eReturnValue = eRequestRespone.NEED_PERMISSONS;
			}
			else
			{
				boolean bFound = false;
				for (String strPermission : session.getPermissions())
				{
					// Only publish_stream counts here; a session with publish_actions alone still
					// gets NEED_PERMISSONS.
					if (strPermission.equalsIgnoreCase("publish_stream"))
					{
						bFound = true;
						break;
					}
				}

				if (!bFound)
				{
					eReturnValue = eRequestRespone.NEED_PERMISSONS;
				}

				else
				{
					// A JSONException is only logged, and the post still goes out with whichever
					// coordinates were added.
					JSONObject coordinates = new JSONObject();
					try
					{
						coordinates.put("latitude", _dLatitude);
						coordinates.put("longitude", _dLongitude);
					} catch (JSONException e)
					{
						e.printStackTrace();
						Logger.e(e.getMessage());
					}

					GraphObject go = GraphObject.Factory.create();
					// The token is also sent as a post parameter, besides the session passed to
					// the request.
					go.setProperty("access_token", session.getAccessToken());
					go.setProperty("place", _strPlaceID);
					go.setProperty("coordinates", coordinates.toString());
					// Blocks until the Graph POST to me/feed returns.
					Response response = Request.executeAndWait(Request.newPostRequest(session, "me/feed", go, null));

					if (response != null && response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject() != null)
					{
						JSONObject joResponse = response.getGraphObject().getInnerJSONObject();
						// An error object with code 200 maps to NEED_PERMISSONS, any other error
						// code leaves ERROR, and a body without an error object means OK.
						if (joResponse.optJSONObject("error") != null)
						{
							if (joResponse.optJSONObject("error").optInt("code") == 200)
							{
								eReturnValue = eRequestRespone.NEED_PERMISSONS;
							}

						}

						else
						{
							eReturnValue = eRequestRespone.OK;
						}
					}
				}

			}

		}

		return eReturnValue;
	}

	/**
	 * Loads the necessary user data (Firstname, Lastname and Facebook id) into the shared preferences
	 * @param _session The current session
	 * @param _callback The callback to execute after the loading is complete (may be null)
	 */
	public static void loadUserData(final Session _session, final ICallback _callback)
	{
		Logger.enter();

		// A session that is not open does nothing, so _callback is then never run and callers
		// waiting on it, such as login and requestPermissions, see no completion.
		if(_session.isOpened())
		{
			try
			{
				// Asynchronous me request; _callback runs after the preferences are written, and
				// also when the user is null and nothing was stored.
				Request.executeMeRequestAsync(_session, new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(GraphUser user, Response response)
					{
						if (user != null)
						{
							Preferences.setPreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ID, user.getId());
							Preferences.setPreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_FIRSTNAME, user.getFirstName());
							Preferences.setPreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_LASTNAME, user.getLastName());
						}

						if(_callback != null)
						{
							_callback.callback();
						}

					}

				});
			} catch (Exception e)
			{
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
	}

	/**
	 * Clears the facebook related shared preferences  
	 */
	private static void clearUserData()
	{
		Logger.enter();
		Preferences.removePreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ID);
		Preferences.removePreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_FIRSTNAME);
		Preferences.removePreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_LASTNAME);
	}

	/**
	 * Keeps the stored token in step with the session. An open session with a non-empty token has
	 * the token saved and its profile loaded, after which the linked accounts are fetched silently
	 * on a background task. A closed session posts OnLinkedAccountsEvent(true) and removes the
	 * stored token, a null session only posts the event, and sessions in other states, e.g.
	 * opening, are ignored.
	 */
	public static void SessionStateChangeHandler(final Session _session)
	{
		Logger.enter();

		if (_session != null)
		{
			if(_session.isOpened() && !TextUtils.isEmpty(_session.getAccessToken()))
			{				
				Preferences.setPreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ACCESS_TOKEN, _session.getAccessToken());
				loadUserData(_session, new ICallback()
				{
					@Override
					public void callback()
					{
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							@Override
							public void run()
							{
								new SlitteDataConnector().getLinkedAccountsSilent();
							}
						});

					}
				});

			}

			else
				if(_session.isClosed())
				{

					EventBus.getInstance().post(new OnLinkedAccountsEvent(true));
					Preferences.removePreference(SlitteApp.getAppContext(), PREFERENCES_FACEBOOK_ACCESS_TOKEN);
				}

		}

		else
		{
			EventBus.getInstance().post(new OnLinkedAccountsEvent(true));
		}

	}

	/* Inner Types */
	public enum eRequestRespone
	{
		/**
		 * Everything ok
		 */
		OK,
		/**
		 * Some error outside this method occurred
		 */
		ERROR,
		/**
		 * You need publishing permissions
		 */
		NEED_PERMISSONS
	}

}
