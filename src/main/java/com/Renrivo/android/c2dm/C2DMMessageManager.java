/*
 * Keeps received push messages as JSON arrays in app preferences, one list under a general key and
 * one under an intercom key. The add methods read the stored array, append the message's JSON and
 * write the whole array back. The get methods parse the stored array into models. Each key has its
 * own add and get pair, so each get returns only what its matching add wrote.
 */
package com.Renrivo.android.c2dm;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2DMMessageManager {

    @SuppressWarnings("unused")
	private static C2DMMessageManager m_c2dmMessageManager = null;


	@SuppressWarnings("deprecation")
	private C2DMMessageManager() {
		Logger.enter();
    }


    @SuppressWarnings("deprecation")
	public static C2DMMessageManager getInstance() {
		Logger.enter();
        if(null == m_c2dmMessageManager) {

        	m_c2dmMessageManager = new C2DMMessageManager();
        }
        return m_c2dmMessageManager;
    }
    public ArrayList<JsonPushBaseModel> getAllNotifications(){

    	Logger.enter();
    	ArrayList<JsonPushBaseModel> alDataModelReturnArray = new ArrayList<JsonPushBaseModel>();
		JSONArray jaSavedDataArray = null;
		// A missing preference gives the default empty array. Stored text that cannot be parsed
		// leaves the array null, and the check below turns that into an empty list.
		try {
			jaSavedDataArray = new JSONArray( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", "[]" ) );
		} catch (Exception _e) {
			Logger.e("Ausnahme 099_0001: ", _e);
		}
		if( jaSavedDataArray == null ) {
			jaSavedDataArray = new JSONArray();
		}
		// Each element is converted on its own, so an element that is not an object, or that the
		// model constructor rejects, is logged and skipped. The other elements are still returned
		// in their stored order.
		for( int i=0;i< jaSavedDataArray.length();i++  ) {
			try {
				Logger.e("JASONARRAY i: " + jaSavedDataArray.get(i).toString());
				JsonPushBaseModel model = new JsonPushBaseModel( ( JSONObject ) jaSavedDataArray.get( i ) );
				alDataModelReturnArray.add( model );
			} catch (Exception _e) {
				Logger.e("Ausnahme 099_0002: ", _e);
			}
		}

		return alDataModelReturnArray;
    }

    public void addPushMessages( JsonPushBaseModel _message ) {
		JSONArray jaSavedDataArray = null;
		// This reads the list, appends and writes it back, so two stored messages become three. If
		// the stored text fails to parse, the empty fallback is what gets saved, which replaces
		// the old list with only this message.
		try {
			String messages = Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", "[]" );
			jaSavedDataArray = new JSONArray( messages );
		} catch (JSONException e1) {
			e1.printStackTrace();
			Logger.e(e1.getMessage());
		}
		if( jaSavedDataArray == null ) {
			jaSavedDataArray = new JSONArray();
		}

		// If toJson throws, nothing is appended, but the unchanged array is still written back
		// below.
		try {
			jaSavedDataArray.put( _message.toJson() );
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		Preferences.setPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", jaSavedDataArray.toString() );
	}
    /**
     * This parses the same way as getAllNotifications, but reads the intercom key.
     */
    public ArrayList<JsonPushBaseModel> getAllInterComNotifications(){

    	Logger.enter();
    	ArrayList<JsonPushBaseModel> alDataModelReturnArray = new ArrayList<JsonPushBaseModel>();
		JSONArray jaSavedDataArray = null;
		try {
			jaSavedDataArray = new JSONArray( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES", "[]" ) );
		} catch (Exception _e) {
			Logger.e("Ausnahme 099_0001: ", _e);
		}
		if( jaSavedDataArray == null ) {
			jaSavedDataArray = new JSONArray();
		}
		for( int i=0;i< jaSavedDataArray.length();i++  ) {
			try {
				Logger.e("JASONARRAY i: " + jaSavedDataArray.get(i).toString());
				JsonPushBaseModel model = new JsonPushBaseModel( ( JSONObject ) jaSavedDataArray.get( i ) );
				alDataModelReturnArray.add( model );
			} catch (Exception _e) {
				Logger.e("Ausnahme 099_0002: ", _e);
			}
		}

		return alDataModelReturnArray;
    }


    public void addPushInterComMessages(JsonPushBaseModel _message) {
		JSONArray jaSavedDataArray = null;
		try {
			String messages = Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES", "[]" );
			jaSavedDataArray = new JSONArray( messages );
		} catch (JSONException e1) {
			e1.printStackTrace();
			Logger.e(e1.getMessage());
		}
		if( jaSavedDataArray == null ) {
			jaSavedDataArray = new JSONArray();
		}

		try {
			jaSavedDataArray.put( _message.toJson() );
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		Preferences.setPreference( SlitteApp.getAppContext(), "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES", jaSavedDataArray.toString() );
	}


}
