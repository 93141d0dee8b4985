package com.Renrivo.android.slitte.network;

import android.content.Context;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.intercom.JsonInterComLoadThreadsModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComPostMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComPostMessageResultModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComSetReadFlagModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;

import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the InterCom web service calls. Every request carries a site ID made of two string
 * resources joined by "-" (e.g. "12" and "34" give "12-34"), plus the stored Facebook ID and
 * access token, which may be null.
 */
public class InterComConnector extends NetworkConnectorInterface
{
	/**
	 * Feedback as message type.
	 */
	public static final String MESSAGE_TYPE_FEEDBACK = "FEEDBACK";
	
	/**
	 * Answer as message type.
	 */
	public static final String MESSAGE_TYPE_ANSWER = "ANSWER";
	
	/**
	 * Comment as message type.
	 */
	public static final String MESSAGE_TYPE_COMMENT = "COMMENT";
	
	/**
	 * The actual application context.
	 */
	private Context m_appContext = null;
	
	/**
	 * Constructor of the class.
	 * In here we initialize some members for later usage.
	 * 
	 * @param _appContext The actual application context.
	 */
	public InterComConnector(Context _appContext)
	{
		Logger.enter();
		this.m_appContext = _appContext;
	}
	
	/**
	 * This function will return a InterCom thread with the specified thread UID from the server.
	 * If there's any error null is returned.
	 * 
	 * @param _strThreadUID The thread UID which should be returned.
	 * @param _bOnlyUnradMessages If set to true there will be returned only the unread messages.
	 * @param _bIsAdmin If the authenticated user is admin this field should be set to so.
	 * @return Returns the InterCom thread with the specified thread UID.
	 */
	public JsonInterComThreadModel getInterComThreadByThreadUID(String _strThreadUID, boolean _bOnlyUnradMessages, boolean _bIsAdmin)
	{
		Logger.enter();
		// Null covers both a failed request and a thread UID with no match. Only the first
		// returned thread is used.
		ArrayList<JsonInterComThreadModel> threads = getInterComThread(_strThreadUID, _bOnlyUnradMessages, null, _bIsAdmin);
		if(threads != null && !threads.isEmpty())
			return threads.get(0);
		else
			return null;
	}
	
	/**
	 * Wrapper function for {@link #getInterComThread(String, boolean, String, boolean)}.
	 * This will return a list with all InterCom threads from the server.
	 * 
	 * @param _bOnlyUnradMessages If set to true there will be returned only the unread messages.
	 * @param _strUserUID The UID of the user.
	 * @param _bIsAdmin If the authenticated user is admin this field should be set to so.
	 * @return Returns a list of all threads.
	 */
	public ArrayList<JsonInterComThreadModel> getAllInterComThreads(boolean _bOnlyUnradMessages, String _strUserUID, boolean _bIsAdmin)
	{
		Logger.enter();
		// A null thread UID asks for all threads instead of a single one.
		return getInterComThread(null, _bOnlyUnradMessages, _strUserUID, _bIsAdmin);
	}
	
	/**
	 * This function returns InterCom threads from the server.
	 * To get only a specific thread you can provide a threadUID.
	 * You also can define if only the unread messages should be shown.
	 * 
	 * @param _strThreadUID The thread UID we want to get.
	 * @param _bOnlyUnreadMessages Define if only the unread messages should be shown.
	 * @param _strUserUID The UID of the user.
	 * @param _bIsAdmin If the authenticated user is admin this field should be set to so.
	 * @return An array list with InterCom threads model.
	 */
	private ArrayList<JsonInterComThreadModel> getInterComThread(String _strThreadUID, boolean _bOnlyUnreadMessages, String _strUserUID, boolean _bIsAdmin)
	{
		Logger.enter();
		// Without a network connection no request is sent and null is returned, the same value as
		// for a failed request.
		if(!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			Logger.e("No connection");
			return null;
		}
		
		try
		{
			ArrayList<JsonInterComThreadModel> threadModelList = new ArrayList<JsonInterComThreadModel>();
			// Passes the thread UID, the unread-only flag, the user UID and the admin flag. The
			// Facebook ID and access token are read from preferences on every call.
			JsonInterComLoadThreadsModel jsonLoadThreads = new JsonInterComLoadThreadsModel(this.m_appContext.getString(R.string.site_id1) + "-"
					                                                                      + this.m_appContext.getString(R.string.site_id2), null,
					                                                                    null,  _strThreadUID, Preferences.getPreference(this.m_appContext,
					                                                                    		"facebook_id", null), Preferences.getPreference(SlitteApp.getAppContext(), 
					                                                                    				"facebook_access_token", null), _bOnlyUnreadMessages, _strUserUID, _bIsAdmin);
			JSONObject request = jsonLoadThreads.toJson();
			
			// Add the request data object
			request.putOpt("ReqData", getRequestData(true, Globals.eDataTypes.None));
			
			// The device identifier is sent as "UDID" only when no Facebook ID is stored, so the
			// device stands in for the user.
			if(TextUtils.isEmpty(Preferences.getPreference(this.m_appContext, "facebook_id", "")))
			{
				request.put("UDID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext()));
			}
			
			// The request carries the access token, so it is not logged
			Logger.d("InterCom_LoadThreads");
			
			JSONObject response = sendRequest(eWebServiceType.SLITTE, "InterCom_LoadThreads", request, true);
			
			// A null response or one without "Threads" gives an empty list, not null. Null is kept
			// for no connection or an exception, so callers can tell "nothing there" from
			// "failed".
			if(response != null && response.has("Threads"))
			{
				JSONArray tempArray = response.getJSONArray("Threads");
				Logger.d(tempArray.toString());
				for(int i = 0;i < tempArray.length();i++)
				{
					JsonInterComThreadModel thread = new JsonInterComThreadModel(tempArray.getJSONObject(i));
					threadModelList.add(thread);
				}
			}
			return threadModelList;
		}
		catch(Throwable e)
		{
			// Catches Throwable, so errors as well as exceptions are logged, reported to analytics
			// and turned into null.
			Logger.e(ExceptionUtils.getStackTrace(e));
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);
			return null;
		}
	}
	
	/**
	 * Wrapper function for {@link #createNewInterComThread(String, String, String, String, String)}.
	 * This function creates a new InterCom thread on the server.
	 * 
	 * @param _strSubject The subject of the thread.
	 * @param _strMessage The message for the thread.
	 * @param _strUserUID The UID of the user.
	 * @return Will return a status of the request.
	 */
	public JsonInterComPostMessageResultModel createNewInterComThread(String _strSubject, String _strMessage, String _strUserUID)
	{
		Logger.enter();
		// Sends no name and no contact data.
		return createNewInterComThread(_strSubject, _strMessage, null, null, _strUserUID);
	}
	
	/**
	 * This function creates a new InterCom thread on the server.
	 * 
	 * @param _strSubject The subject of the thread.
	 * @param _strMessage The message for the thread.
	 * @param _strName The name for the message.
	 * @param _strContact The contact data for the message.
	 * @param _strUserUID The UID of the user.
	 * @return Will return a status of the request.
	 */
	public JsonInterComPostMessageResultModel createNewInterComThread(String _strSubject, String _strMessage, String _strName, String _strContact, String _strUserUID)
	{
		Logger.enter();
		if(!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			Logger.e("No connection");
			return null;
		}
		// Unlike loading threads, the device identifier is always passed here, whether or not a
		// Facebook ID exists. The model is built before the try block, so anything thrown while
		// building it reaches the caller instead of becoming null.
		JsonInterComPostMessageModel jsonPostMessage = new JsonInterComPostMessageModel(_strSubject, _strMessage, _strName, _strContact, Preferences.getPreference(this.m_appContext, "facebook_id", null),
				                                                                      null, MESSAGE_TYPE_FEEDBACK, null, this.m_appContext.getString(R.string.site_id1) + "-" 
								                                                             					 + this.m_appContext.getString(R.string.site_id2), _strUserUID,
								                                                             					 DeviceIdentifier.getDeviceIdentifier(this.m_appContext), Preferences.getPreference(SlitteApp.getAppContext(),
								                                                             							 "facebook_access_token", null));
		
		try
		{
			JSONObject request = jsonPostMessage.toJson();
			
			// Add the request data object
			request.putOpt("ReqData", getRequestData(true, Globals.eDataTypes.None));
			
			JSONObject response = sendRequest(eWebServiceType.SLITTE, "InterCom_PostMessage", request, true);
			
			// A null response throws here; the catch below then turns it into a null result.
			Logger.d(response.toString());
			
			return new JsonInterComPostMessageResultModel(response);
		}
		catch(Throwable e)
		{
			Logger.e(ExceptionUtils.getStackTrace(e));
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);
			return null;
		}
	}
	
	/**
	 * With this function you can change the "isread status" of a InterCom thread on the server.
	 * 
	 * @param _strThreadUID The UID of the thread which should be changed.
	 * @param _bIsRead If set to true then it will be set to "is read", else to "is unread".
	 * @return Returns a status.
	 */
	public boolean sendInterComReadFlag(String _strThreadUID, boolean _bIsRead)
	{
		Logger.enter();
		if(!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			Logger.e("No connection");
			return false;
		}

		JsonInterComSetReadFlagModel jsonSetReadFlagMode = new JsonInterComSetReadFlagModel(_strThreadUID, _bIsRead, null, this.m_appContext.getString(R.string.site_id1) + "-" 
				+ this.m_appContext.getString(R.string.site_id2),
				Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null),
				Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null));

		try
		{
			JSONObject requestParams = jsonSetReadFlagMode.toJson();

			//Add the device identifier when no Facebook ID is set
			if(TextUtils.isEmpty(Preferences.getPreference(this.m_appContext, "facebook_id", "")))
			{
				requestParams.put("UDID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext()));
			}

			//Add the request data object
			requestParams.putOpt("ReqData", getRequestData(false, Globals.eDataTypes.None));

			//The request carries the access token, so it is not logged
			Logger.e("SendReadFlag");

			// The response is not read. True means only that nothing was thrown, not that the
			// server changed the flag.
			sendRequest(eWebServiceType.SLITTE, "InterCom_SetReadFlag", requestParams, false);
			return true;
		}
		catch(Throwable e)
		{
			Logger.e(ExceptionUtils.getStackTrace(e));
			// On failure the caller gets false, the same value as for a missing connection.
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);	
			return false;
		}
	}

	/**
	 * This function allows to answer a specified InterCom thread.
	 * 
	 * @param _strMessage The message for the thread answer.
	 * @param _strUserUID The UID of the user.
	 * @param _threadModel The model of the thread which should be answered.
	 * @return Returns the result of the request.
	 */
	public JsonInterComPostMessageResultModel sendInterComThreadPost(String _strMessage, String _strUserUID, JsonInterComThreadModel _threadModel)
	{
		Logger.enter();
		if(!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			Logger.e("No connection");
			return null;
		}
		JsonInterComPostMessageModel jsonPostMessage;

		// Page admins post as ANSWER with an empty user UID, so _strUserUID is ignored for them.
		// Everyone else posts FEEDBACK under their own UID. Both reuse the thread's subject and
		// UID.
		if(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false))
		{
			jsonPostMessage = new JsonInterComPostMessageModel(_threadModel.getSubject(), _strMessage, null, null, Preferences.getPreference(this.m_appContext, "facebook_id", null), null, 
					MESSAGE_TYPE_ANSWER, _threadModel.getThreadUID(), this.m_appContext.getString(R.string.site_id1) + "-" + this.m_appContext.getString(R.string.site_id2), "", DeviceIdentifier.getDeviceIdentifier(this.m_appContext),
					Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null));
		}
		else
		{
			jsonPostMessage = new JsonInterComPostMessageModel(_threadModel.getSubject(), _strMessage, null, null, Preferences.getPreference(this.m_appContext, "facebook_id", null), null, 
					MESSAGE_TYPE_FEEDBACK, _threadModel.getThreadUID(), this.m_appContext.getString(R.string.site_id1) + "-" + this.m_appContext.getString(R.string.site_id2), _strUserUID, DeviceIdentifier.getDeviceIdentifier(this.m_appContext),
					Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null));
		}

		try
		{
			JSONObject request = jsonPostMessage.toJson();
			//Add the request data object
			request.putOpt("ReqData", getRequestData(true, Globals.eDataTypes.None));
			JSONObject response = sendRequest(eWebServiceType.SLITTE, "InterCom_PostMessage", request, true);
			// A null response throws here and ends in the catch, which returns null.
			Logger.d(response.toString());
			return new JsonInterComPostMessageResultModel(response);
		}
		catch(Throwable e)
		{
			Logger.e(ExceptionUtils.getStackTrace(e));
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);
			return null;
		}
	}
}
