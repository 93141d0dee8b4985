/*
 * Holds process-wide state as static fields on the Application subclass, so activities and
 * services read and write it through static getters and setters without an instance. onCreate must
 * run first: it captures the application context that getAppContext and the preference-backed
 * setters depend on, loads the pro and kiosk flags from preferences, and chains a Google Analytics
 * exception reporter into the default uncaught-exception handler. Some setters write through to
 * preferences so their values survive a restart, while others keep data only in memory. It also
 * runs a background inactivity timer, shares one gyroscope sensor manager, and checks group
 * membership in the current settings.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.analytics.ChaynsExceptionParser;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Location;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.json.JsonLocationDataModel;
import com.Renrivo.android.slitte.manager.TestpushManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.data.TerminalProfileData;
import com.Renrivo.android.threads.TaskExecutor;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main Application Class
 */

public class SlitteApp extends Application
{


    /**
     * Null until onCreate runs, so any static call that needs a context before then fails.
     */
    private static Context m_appContext;    

    /**
     * Pro level loaded from the "slitte_pro_int" preference; any value above zero counts as pro.
     */
    private static int m_iIsSlittePro = 0;
    private static boolean m_bIsKioskMode = false;
    private static boolean m_bPlayStream = false;
    private static Settings m_settings = null;
    private static JsonLocationDataModel m_locationData = null;
    private static Location m_location = null;
    private static PersonData m_PersonData;
    /**
     * Volatile as well as accessed through synchronized methods, so a write on one thread is seen
     * by readers on others.
     */
    private static volatile boolean m_bIsMainActivityInForground = false;
    private static boolean m_bIsSplashScreenGetSlitteData = false;
    private static TerminalProfileData m_tpdterminalProfileData = null;
    /**
     * Null at class load; onCreate replaces it with an empty list, but setAllProBookings may set
     * it back to null.
     */
    private static ArrayList<Booking> m_alAllProBookings = null;
    private static TickerResManager m_newsResManager;
    private static GPSManager m_gpsManager = null;
    private static String m_sDeviceLanguage = null;
    /**
     * Starts as an empty map, though setFirstStartTabs can replace it with null.
     */
    private static HashMap<String, Tab> m_tabList = new HashMap<String, Tab>();
    private static boolean m_bReloadOnForground = false;
    private static TestpushManager m_testpushManager = null;

    // For Debug Purpose Begin
    public static final List<byte[]> LIST_DEBUG_EXTRA_RAM = new ArrayList<byte[]>();
    public static boolean m_bAlwaysShowBlackCardInfoText = false;
    // For Debug Purpose End
    public static boolean m_bUseSandboxPayPalURL = false;
    /**
     * Time of the last reported activity in milliseconds since the epoch. It is volatile because
     * the inactivity task reads it on a background thread while other threads update it.
     */
    private static volatile long m_userInactiveTime = System.currentTimeMillis();
    /**
     * Created lazily by registerSensorManager or unregisterSensorListener and dropped again after
     * each unregister.
     */
    private static SensorManager m_gyroSensorManager = null;
    private static boolean m_bNfcIntentFromAccount = false;
    private static List<GraphUser> m_fbFriends = null;

    @Override
    public void onCreate()
    {
        Logger.enter();
        super.onCreate();        
        
        // Stored first because the preference reads and writes that follow, and every static
        // helper, use this context.
        m_appContext = getApplicationContext();
        m_settings = new Settings();
        m_newsResManager = TickerResManager.getInstance();
        m_newsResManager.init();
        // Both flags are read back from the values that setIsSlittePro and setIsKioskMode saved on
        // an earlier run, with 0 and false when nothing was saved.
        SlitteApp.m_iIsSlittePro = Preferences.getPreference(m_appContext, "slitte_pro_int", 0);
        SlitteApp.m_bIsKioskMode = Preferences.getPreference(m_appContext, "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);
        SlitteApp.m_alAllProBookings = new ArrayList<Booking>();        
        m_testpushManager = TestpushManager.getInstance(m_appContext);
        try
        {
            // Runs on every launch, so a location id saved earlier by setLocation is overwritten
            // with the resource default. Any exception leaves the stored id as it was.
            Preferences.setPreference(this.getAppContext(), "PREF_LOCATION_ID", this.getAppContext()
                    .getResources().getInteger(R.integer.locationid));
        }
        catch (Exception e)
        {
            // no location known in default
        }

        // Hooking up to Google Analytics
        Thread.UncaughtExceptionHandler analyticsExceptionHandler;
        final Thread.UncaughtExceptionHandler oldHandler;
        // Captured before a new handler is installed, so an existing reporter can be given the
        // custom parser.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Only when the current default handler is already an ExceptionReporter does it get the
        // ChaynsExceptionParser.
        if (oldHandler instanceof com.google.analytics.tracking.android.ExceptionReporter)
        {
            com.google.analytics.tracking.android.ExceptionReporter exceptionReporter = (com.google.analytics.tracking.android.ExceptionReporter) oldHandler;
            exceptionReporter.setExceptionParser(new ChaynsExceptionParser());
        }

        try
        {
            // The new reporter receives the current default handler as its fallback, so it reports
            // first and then hands the exception down the existing chain.
            analyticsExceptionHandler = new ExceptionReporter(AnalyticsHelper.getTracker().getAndroidTracker(),
                    GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), this);
            // If creating the tracker or reporter throws, the earlier default handler stays in
            // place and only a stack trace is printed.
            Thread.setDefaultUncaughtExceptionHandler(analyticsExceptionHandler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static TestpushManager getTestpushManager()
    {
        return m_testpushManager;
    }

    public static void createExeption()
    {
        Logger.enter();
    }

    @Override
    public void onLowMemory()
    {
        Logger.enter();

        // Workaround
        // clear logo-cache
        ImageLoader.getInstance().clearCache();
        // The image cache and the ticker cache are cleared before the superclass is notified.
        ImageLoader.getInstance().clearInstance();
        TickerResManager.getInstance().clearCache();

        super.onLowMemory();
    }

    public static void setGPSManager(Activity _activity)
    {
        // Each call replaces the previous manager with a new one bound to the given activity.
        m_gpsManager = new GPSManager(_activity, PayBitSystemConnector.getInstance());
    }

    public static GPSManager getGPSManager()
    {
        return m_gpsManager;
    }

    /**
     * 
     * @return the application context
     */
    public static Context getAppContext()
    {
        return m_appContext;
    }

    public static TickerResManager getNewsResManager()
    {
        return m_newsResManager;
    }

    /**
     * True when either the debug preference is set or the stored pro level is positive. For
     * example, a level of 0 with the debug preference unset gives false.
     */
    public static synchronized boolean isSlittePro()
    {
        return Preferences.getPreference(getAppContext(), "PREF_DEBUG_PRO_MODUS", false)
                || SlitteApp.m_iIsSlittePro > 0;
    }

    public static synchronized int isSlitteProInt()
    {
        // The debug preference forces 1. Otherwise the stored level is returned as is, so a stored
        // 2 gives 2.
        return Preferences.getPreference(getAppContext(), "PREF_DEBUG_PRO_MODUS", false) ? 1 : SlitteApp.m_iIsSlittePro;
    }

    public static synchronized void setIsSlittePro(int _iIsSlittePro)
    {
        SlitteApp.m_iIsSlittePro = _iIsSlittePro;
        // Persisted immediately so onCreate restores the same level on the next start.
        Preferences.setPreference(SlitteApp.m_appContext, "slitte_pro_int", SlitteApp.m_iIsSlittePro);
    }

    public static synchronized boolean isKioskMode()
    {
        return SlitteApp.m_bIsKioskMode;
    }

    public static synchronized void setIsKioskMode(boolean _bIsKioskMode)
    {
        SlitteApp.m_bIsKioskMode = _bIsKioskMode;
        Preferences.setPreference(SlitteApp.m_appContext, "PREFERENCES_KIOSK_MODE_IS_ACTIVE",
                SlitteApp.m_bIsKioskMode);
    }

    public static synchronized Settings getSettings()
    {
        return m_settings;
    }

    public static synchronized void setSettings(Settings _settings)
    {
        m_settings = _settings;
        // A null settings object is stored, but the three push preferences keep their old values.
        if (m_settings != null)
        {
            // update push settings in preferences
            Preferences.setPreference(SlitteApp.m_appContext, "PREFERENCES_PUSH_SETTINGS_EVENTS",
                    m_settings.getUsePushEvents() != 0);
            Preferences.setPreference(SlitteApp.m_appContext, "PREFERENCES_PUSH_SETTINGS_NEWS",
                    m_settings.getPushNews() != 0);
            Preferences.setPreference(SlitteApp.m_appContext, "PREFERENCES_PUSH_SETTINGS_ORDER",
                    m_settings.getPushConfirm() != 0);
        }
    }

    public static synchronized boolean isActivityInForground()
    {
        return m_bIsMainActivityInForground;
    }

    public static synchronized void setIsActivityInForground(boolean _bIsMainActivityInForground)
    {
        m_bIsMainActivityInForground = _bIsMainActivityInForground;
    }

    public static synchronized JsonLocationDataModel getLocationData()
    {
        return m_locationData;
    }

    public static synchronized void setLocationData(JsonLocationDataModel _locationData)
    {
        m_locationData = _locationData;
    }

    public static synchronized Location getLocation()
    {
        return m_location;
    }

    public static synchronized void setLocation(Location _location)
    {
        SlitteApp.m_location = _location;
        // The location must not be null, since its id is read to write through to
        // PREF_LOCATION_ID.
        Preferences.setPreference(SlitteApp.m_appContext, "PREF_LOCATION_ID", SlitteApp.m_location.getLocationId());
    }

    public static synchronized void setPersonData(PersonData _personData)
    {
        m_PersonData = _personData;
    }

    public static synchronized PersonData getPersonData()
    {
        return m_PersonData;
    }

    public static boolean isTKWY()
    {
        // isTKWY, isDeliverService and isOrderLocation each compare the order type id of the
        // current settings with one value (2, 3 or 4), so at most one of them is true. All three
        // need m_settings to be non-null.
        return m_settings.getOrderTypeId() == 2;
    }

    public static String getAppName()
    {
        // Site id resources are joined with a hyphen here, unlike getHockeyAppID, which joins them
        // with no separator.
        String strSiteId = String.format("%s-%s", m_appContext.getString(R.string.site_id1),
                m_appContext.getString(R.string.site_id2));

        // A positive pro level switches the name to "slittepro" except when the joined id equals
        // "59143-11011". In that case, or without pro, the app_name resource is used.
        if (SlitteApp.m_iIsSlittePro > 0 && !strSiteId.equalsIgnoreCase("59143-11011"))
        {
            return "slittepro";
        }
        else
        {
            return m_appContext.getString(R.string.app_name);
        }
    }

    public static void setTerminalProfilData(TerminalProfileData _terminalProfileData)
    {
        m_tpdterminalProfileData = _terminalProfileData;
    }

    public static TerminalProfileData getTerminalProfileData()
    {
        return m_tpdterminalProfileData;
    }

    public static boolean isOrderLocation()
    {
        return m_settings.getOrderTypeId() == 4;
    }

    public static boolean isDeliverService()
    {
        return m_settings.getOrderTypeId() == 3;
    }

    public static boolean isPlayStream()
    {
        return m_bPlayStream;
    }

    public static void setIsPlayStream(boolean _bSetPlayStream)
    {
        m_bPlayStream = _bSetPlayStream;
    }

    public static ArrayList<Booking> getAllProBookings()
    {
        return m_alAllProBookings;
    }

    public static void setAllProBookings(ArrayList<Booking> _alAllProBookings)
    {
        m_alAllProBookings = _alAllProBookings;
    }

    public static boolean isReloadOnForground()
    {
        return m_bReloadOnForground;
    }

    public static boolean IsSplashscreenGetSlitteData()
    {
        return SlitteApp.m_bIsSplashScreenGetSlitteData;
    }

    public static void setReloadOnForground(boolean _bReloadOnForground)
    {
        m_bReloadOnForground = _bReloadOnForground;
    }

    public static void setIsSplashscreenGetSlitteData(boolean _value)
    {
        SlitteApp.m_bIsSplashScreenGetSlitteData = _value;
    }

    // listen to user interaction
    public static void startUserInactivityCheck(ICallback _callback)
    {
        Logger.enter();
        // The returned callback is passed from doInBackground to onPostExecute, so the task needs
        // no captured state.
        AsyncTask<Object, Void, ICallback> task = new AsyncTask<Object, Void, ICallback>()
        {
            @Override
            protected ICallback doInBackground(Object... params)
            {
                // Resetting the timestamp here starts the wait from zero. Any later call to
                // setUserInActiveTime from another thread pushes the deadline back.
                setUserInActiveTime();

                // wait until the user has been inactive for 3.600.000 ms (60 minutes)
                while (getUserInactiveTime() <= (3 * 1000 * 60 * 20))
                {
                }

                // The callback arrives as the first execute argument handed over by TaskExecutor.
                return (ICallback) params[0];
            }

            @Override
            protected void onPostExecute(ICallback _callback)
            {
                // Runs on the main thread after the wait ends. The callback passed in must be
                // non-null.
                _callback.callback();
            }
        };

        TaskExecutor.executeAsyncTask(task, _callback);
    }

    public static long getUserInactiveTime()
    {
        // Milliseconds elapsed since the last call to setUserInActiveTime, or since the class was
        // loaded if there has been no call.
        return System.currentTimeMillis() - m_userInactiveTime;
    }

    public static void setUserInActiveTime()
    {
        m_userInactiveTime = System.currentTimeMillis();
    }

    public static String getDeviceLanguage()
    {
        Logger.enter();
        // Recomputed on every call from the default locale, named in that locale. For example, an
        // English default gives "English". The field only keeps the latest result.
        m_sDeviceLanguage = Locale.getDefault().getDisplayLanguage();

        return m_sDeviceLanguage;
    }

    // get gyro sensor updates
    public static void registerSensorManager(SensorEventListener _eventListener)
    {
        // The manager is fetched on the first use and again after unregisterSensorListener has
        // cleared it.
        if (m_gyroSensorManager == null) {
            m_gyroSensorManager = (SensorManager) getAppContext().getSystemService(Context.SENSOR_SERVICE);
        }
        // A null listener only ensures the manager exists and registers nothing.
        if (_eventListener != null) {
            // The listener is registered for the default gyroscope at SENSOR_DELAY_GAME.
            m_gyroSensorManager.registerListener(
                    _eventListener,
                    m_gyroSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public static void unregisterSensorListener(SensorEventListener _eventListener)
    {
        // Fetched again when an earlier unregister has dropped it, so every listener is removed.
        if (m_gyroSensorManager == null) {
            m_gyroSensorManager = (SensorManager) getAppContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (m_gyroSensorManager != null) {
            // Removes only this listener from the default gyroscope sensor.
            m_gyroSensorManager.unregisterListener(
                    _eventListener,
                    m_gyroSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                    );
            // Dropping the manager after each unregister makes the next register or unregister
            // call fetch it again.
            m_gyroSensorManager = null;
        }
    }

    public static SensorManager getSensorManager()
    {
        return m_gyroSensorManager;
    }

    public static void setFirstStartTabs(HashMap<String, Tab> _tabs)
    {
        // The map is stored by reference, so later changes made by the caller show up in
        // getFirstStartTabs.
        m_tabList = _tabs;
    }

    public static HashMap<String, Tab> getFirstStartTabs()
    {
        return m_tabList;
    }

    public static void setNfcIntentFromAccount(boolean _value)
    {
        m_bNfcIntentFromAccount = _value;
    }

    public static boolean getNfcIntentFromAccount()
    {
        return m_bNfcIntentFromAccount;
    }

    public static List<GraphUser> getFBFriends()
    {
        // Returns null, never an empty list, when no friends have been set.
        return m_fbFriends;
    }

    /**
     * Sets the Friendlist
     * 
     * @param _friends
     *            if list is emtpty or NULL, the list is reset
     */
    public static void setFBFriends(List<GraphUser> _friends)
    {
        // A null or empty list both reset the field to null.
        if (_friends != null && _friends.size() > 0)
        {
            // The friends are copied into a new list, so later changes to the caller's list do not
            // affect the stored one.
            m_fbFriends = new ArrayList<GraphUser>();
            m_fbFriends.addAll(_friends);
        }
        else
        {
            m_fbFriends = null;
        }
    }

    /**
     * Check the UACGroup List
     * 
     * @return true, when Developer are in the List
     */
    public static boolean canWebViewDebugging()
    {
        // Gives the same result as isInUACGroup("Developers").
        boolean flag = false;
        if (getSettings() != null)
        {
            // Missing settings, a null group list or an empty group list all give false.
            if (getSettings().getUACGroups() != null && getSettings().getUACGroups().size() > 0)
            {
                for (com.Renrivo.android.slitte.data.model.Settings.UACGroup item : getSettings().getUACGroups())
                {
                    // The match ignores case, and each group name must be non-null.
                    if (item.getGroupName().equalsIgnoreCase("Developers"))
                    {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Check the UACGroup List
     * 
     * @param _uacGroup
     *            name of the UACgrop to check
     * @return true, if _uacGroup are in the List
     */
    public static boolean isInUACGroup(String _uacGroup)
    {
        boolean flag = false;

        if (getSettings() != null)
        {
            if (getSettings().getUACGroups() != null && getSettings().getUACGroups().size() > 0)
            {
                for (com.Renrivo.android.slitte.data.model.Settings.UACGroup item : getSettings().getUACGroups())
                {
                    // Stops at the first group whose name matches _uacGroup, ignoring case.
                    if (item.getGroupName().equalsIgnoreCase(_uacGroup))
                    {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    public static boolean isAlwaysShowBlackCardInfoText()
    {
        return m_bAlwaysShowBlackCardInfoText;
    }

    public static void setAlwaysShowBlackCardInfoText(boolean _bShowBlackCardInfoText)
    {
        m_bAlwaysShowBlackCardInfoText = _bShowBlackCardInfoText;
    }

    public static String getHockeyAppID()
    {
        // For example, ids "59143" and "10608" join to "5914310608", which selects the first
        // entry.
        String SiteID = getAppContext().getString(R.string.site_id1) + getAppContext().getString(R.string.site_id2);
        String APP_ID = "";
        // The ids are compared with equalsIgnoreCase, but they are digit strings, so case has no
        // effect.
        if (SiteID.equalsIgnoreCase("5914310608"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_1";
        }
        
        else if (SiteID.equalsIgnoreCase("5914110648"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_2";
        }
        
        else if (SiteID.equalsIgnoreCase("5914009519"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_3";
        }
        
        else if (SiteID.equalsIgnoreCase("5914105825"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_4";
        }
        
        else if (SiteID.equalsIgnoreCase("5914106162"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_5";
        }
        
        else if (SiteID.equalsIgnoreCase("6003222051"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_6";
        }
        else if (SiteID.equalsIgnoreCase("6211205692"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_7";
        }
        else if (SiteID.equalsIgnoreCase("5977003476"))
        {
            APP_ID = "YOUR_HOCKEYAPP_APP_ID_8";
        }

        // An empty string is returned when the joined site id matches none of the listed values.
        return APP_ID;
    }
}
