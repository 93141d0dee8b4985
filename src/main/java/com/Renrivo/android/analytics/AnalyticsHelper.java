/*
 * Sends every analytics call to two Google Analytics trackers held in one static list. getTracker
 * lazily builds one shared instance. Its constructor creates both trackers from the application
 * context and appends them to the list. Each send or set method then loops over that list and
 * passes the same arguments to every tracker, in the order they were added.
 */
package com.Renrivo.android.analytics;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class AnalyticsHelper {

    /**
     * The trackers are static, so they belong to the class rather than to an instance; only the
     * first one is exposed, through getAndroidTracker.
     */
    private static Tracker m_android, m_global;
    private GoogleAnalytics m_analytics;
    private static ArrayList<Tracker> m_Trackers = new ArrayList<Tracker>();

    private static AnalyticsHelper INSTANCE;


    public AnalyticsHelper(){

        // initialize GoogleAnalitics
        m_analytics = GoogleAnalytics.getInstance(SlitteApp.getAppContext());
        m_android = m_analytics.getTracker("UA-XXXXXXXX-1");
        m_global = m_analytics.getTracker("UA-XXXXXXXX-7");

        m_Trackers.add(m_android);
        m_Trackers.add(m_global);
    }

    /**
     * The instance is created on the first call and the same object is returned afterwards, so on
     * this path the constructor, and its additions to the list, run only once.
     */
    public static AnalyticsHelper getTracker() {
		if (INSTANCE == null) {
			INSTANCE = new AnalyticsHelper();
		}
		return INSTANCE;
	}

    public Tracker getAndroidTracker(){
        return m_android;
    }

    public void logTime(String _strCat, long _lTimeInNano, String _strName, String _strLabel){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.sendTiming(_strCat, _lTimeInNano, _strName, _strLabel);
        }

    }

    public void sendView(String _viewName){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.sendView(_viewName);
        }

    }

    public void sendSocial(String _networkName, String _networkAction, String _target){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.sendSocial(_networkName, _networkAction, _target);
        }
    }

    public void sendException(String _decription, boolean _fatal){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.sendException(_decription, _fatal);
        }
    }

    public void setExceptionParser(ExceptionParser _exceptionParser){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.setExceptionParser(_exceptionParser);
        }
    }

    public void sendEvent(String _category, String _action, String _label, long _value){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.sendEvent(_category, _action, _label, _value);
        }
    }

    /**
     * On each tracker in turn this sets the dimension and then sends a view, so every call
     * produces one view hit per tracker that carries the new value.
     */
    public void set(int _dimension, String _value){
        Logger.enter();
        for(Tracker tracker : m_Trackers){
            tracker.setCustomDimension(_dimension, _value);
            tracker.sendView();
        }
    }

}
