/*
 * Holds the app's settings as a Parcelable object, built in one of three ways. The no-argument
 * constructor restores a subset of values from preferences. The JSON constructor parses a server
 * settings object and writes most of its values back into preferences. The Parcel constructor
 * reads back what writeToParcel wrote. The JSON constructor writes under the same keys the
 * no-argument constructor reads, so a later no-argument instance sees the last parsed values for
 * those keys; push flags can be compared with hasPushChanged and sent out through
 * pushSettingsToJSON.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };
    private int m_iAbholdienst = 0;
    private int m_iAcceptTobitCard = 0;
    private int m_iFacebookConnect = 0;
    private int m_iPushConfirm = 0;
    private int m_iPushNews = 0;
    private int m_iPushEvents = 0;
    private int m_iPushInterCom = 0;
    private int m_iSkipAccountCheck = 0;
    private int m_iAcceptPayPal = 0;
    private int m_iSendTestPush = 0;
    /**
     * Order type and mode default to 1 rather than 0, and that 1 is also what gets persisted when
     * the JSON lacks the keys.
     */
    private int m_iOrderTypeId = 1;
    private int m_iOrderModeId = 1;

    private int m_iSplashTimeStamp = 0;
    private String m_strSplashURL = null;

    private int m_iSplashBrandingTimeStamp = 0;
    private String m_strSplashBrandingURL = null;

    private int m_iTickerBackgroundImageTimeStamp = 0;
    private String m_strTickerBackgroundImageURL = null;

    /**
     * Colors default to -1, and the JSON constructor persists -1 when a color key is missing or
     * null, so the no-argument constructor then reads -1 back too.
     */
    private int m_iTickerTextColor = -1;
    private int m_iTickerHeaderTextColor = -1;
    private int m_iTickerTextColorRead = -1;

    /**
     * -1 is also the fallback the JSON constructor passes for a missing IntercomTimeStamp.
     */
    private int m_iInterComTimestamp = -1;
    private int m_iDisableIntercom = 0;
    /**
     * Stored as an int but exposed as a boolean; only the no-argument constructor and setIsAdmin
     * assign it.
     */
    private int m_iIsAdmin = 0;

    private String m_strStreamURL = null;

    /**
     * Stays null unless the JSON constructor ran with a non-null object, which creates the list
     * before parsing; it is not parceled.
     */
    private ArrayList<UACGroup> m_uacGroups = null;

    /**
     * True only when the JSON value DisablePayByApp is exactly 1; it is neither parceled nor
     * persisted.
     */
    private boolean m_diablePayByApp = false;

    /**
     * Restores only the persisted subset; splash, ticker image, stream URL, intercom, test push,
     * pay-by-app and UAC groups are not read here and keep their field defaults.
     */
    public Settings() {
        Logger.enter();


        Context context = SlitteApp.getAppContext();

        this.m_iAbholdienst = Preferences.getPreference(context, "abholdienst", 0);
        this.m_iAcceptTobitCard = Preferences.getPreference(context, "accept_tobit_card", 0);
        this.m_iFacebookConnect = Preferences.getPreference(context, "facebook_connect", 0);
        // PayPal acceptance comes from its own key, which the JSON constructor in this class does
        // not write.
        this.m_iAcceptPayPal = Preferences.getPreference(context, "PREFERENCES_ACCEPT_PAYPAL", 0);

        this.m_iPushNews = Preferences.getPreference(context, "push_news", 0);
        this.m_iPushEvents = Preferences.getPreference(context, "push_events", 0);
        this.m_iPushConfirm = Preferences.getPreference(context, "push_confirm", 0);
        this.m_iPushInterCom = Preferences.getPreference(context, "push_intercom", 0);

        this.m_iOrderTypeId = Preferences.getPreference(context, "order_type_id", 1);
        this.m_iOrderModeId = Preferences.getPreference(context, "order_mode_id", 1);

        this.m_iSkipAccountCheck = Preferences.getPreference(context, "skip_account_check", 0);

        this.m_iTickerTextColor = Preferences.getPreference(context, "PREFERENCES_TICKER_TEXT_COLOR", -1);
        this.m_iTickerHeaderTextColor = Preferences.getPreference(context, "PREFERENCES_TICKER_HEADER_TEXT_COLOR", -1);
        this.m_iTickerTextColorRead = Preferences.getPreference(context, "PREFERENCES_TICKER_TEXT_COLOR_READ", -1);

        // The admin flag is converted from the boolean preference that the JSON constructor
        // maintains from UAC group 3.
        this.m_iIsAdmin = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false) ? 1 : 0;
    }

    /**
     * Initialisiert ein Settings-Object aus einem Settings-JSON-Objekt
     *
     * @param _jsonSettings Ein JSON-Objekt, das die Settings repesentiert
     */
    public Settings(JSONObject _jsonSettings) {
        Logger.enter();

        // A null object leaves every field at its default and m_uacGroups null, and writes no
        // preference.
        if (_jsonSettings != null) {
            // A JSONException from getInt, getString or toString aborts the rest of the block, so
            // fields and preferences after the failing step keep their earlier values; for
            // example, a non-numeric PushNews skips everything from PushEvents onward.
            try {
                Context context = SlitteApp.getAppContext();

                // StoreData values are saved only when meaningful: a Version of 0 or less (optInt
                // yields 0 when missing) and an empty or missing URL are not stored, so earlier
                // stored values survive.
                JSONObject jsonStoreData = _jsonSettings.optJSONObject("StoreData");
                if (jsonStoreData != null) {
                    int iVersion = jsonStoreData.optInt("Version");
                    if (iVersion > 0) {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_MARKET_VERSION", iVersion);
                    }

                    String strUrl = jsonStoreData.optString("URL");
                    if (!TextUtils.isEmpty(strUrl)) {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_MARKET_URL", strUrl);
                    }
                }


                JSONObject jsonUACGroups = _jsonSettings.optJSONObject("UACGroups");
                // Creating the list here means a JSON-built instance returns an empty list, not
                // null, when no groups are sent.
                if (m_uacGroups == null) {
                    m_uacGroups = new ArrayList<UACGroup>();
                }

                if (jsonUACGroups != null) {
                    JSONArray jsonArray = jsonUACGroups.optJSONArray("Items");
                    if (jsonArray != null) {
                        // Records whether group ID 3 appears, which decides the page-admin
                        // preference below.
                        boolean hasPageAdmin = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.optJSONObject(i);
                            // Entries that are not objects are skipped; optInt and optString give
                            // 0 and an empty string for a missing GroupID or Name, so a nameless
                            // group is still added.
                            if (jsonItem != null) {
                                int iGroupID = jsonItem.optInt("GroupID");
                                String iGroupName = jsonItem.optString("Name");
                                m_uacGroups.add(new UACGroup(iGroupID, iGroupName));
                                // Group ID 3 marks the user as page admin in preferences; a
                                // duplicate entry just sets the flag again.
                                if (iGroupID == 3) {
                                    Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", true);
                                    hasPageAdmin = true;
                                }
                            }
                        }
                        // Runs only when an Items array exists and none of its entries has ID 3; a
                        // missing UACGroups or Items leaves the admin preference untouched.
                        if (!hasPageAdmin) {
                            // The old value must be read before it is reset: a user who was admin
                            // and no longer is gets the intercom tables cleared first.
                            if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false)) {
                                DBInterComManager.getInstance().cleanInterComTables();
                            }
                            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false);
                        }
                    }
                }

                // These optInt reads default to 0 for missing keys and never throw.
                this.m_iSendTestPush = _jsonSettings.optInt("SendTestpush");
                this.m_iAcceptPayPal = _jsonSettings.optInt("AcceptPayPal");

                // A missing timestamp falls back to -1 rather than 0.
                this.m_iInterComTimestamp = _jsonSettings.optInt("IntercomTimeStamp", -1);
                this.m_iDisableIntercom = _jsonSettings.optInt("DisableIntercom");

                // optString returns an empty string for a missing key, so trim never meets null
                // and the stream URL is empty rather than null in that case.
                this.m_strStreamURL = _jsonSettings.optString("RadioStreamURL");
                this.m_strStreamURL = this.m_strStreamURL.trim();

                this.m_iSplashBrandingTimeStamp = _jsonSettings.optInt("SplashBrandingTimeStamp");
                this.m_strSplashBrandingURL = _jsonSettings.optString("SplashBrandingURL");

                // Intercom push is persisted immediately, unlike SendTestpush and AcceptPayPal,
                // which stay only in this object.
                this.m_iPushInterCom = _jsonSettings.optInt("PushInterCom");
                Preferences.setPreference(context, "push_intercom", this.m_iPushInterCom);

                // toString(3) pretty-prints with three-space indentation and can itself throw
                // JSONException, which would skip every following assignment.
                Logger.i(_jsonSettings.toString(3));

                // Each has/getInt pair keeps the field default when the key is absent, and the
                // value is persisted either way, so a missing key overwrites the stored
                // preference; for example, no Abholdienst key stores 0.
                if (_jsonSettings.has("Abholdienst"))
                    this.m_iAbholdienst = _jsonSettings.getInt("Abholdienst");
                Preferences.setPreference(context, "abholdienst", this.m_iAbholdienst);

                if (_jsonSettings.has("AcceptTobitCard"))
                    this.m_iAcceptTobitCard = _jsonSettings.getInt("AcceptTobitCard");
                Preferences.setPreference(context, "accept_tobit_card", this.m_iAcceptTobitCard);


                if (_jsonSettings.has("FacebookConnect"))
                    this.m_iFacebookConnect = _jsonSettings.getInt("FacebookConnect");
                Preferences.setPreference(context, "facebook_connect", this.m_iFacebookConnect);

                if (_jsonSettings.has("PushConfirm"))
                    this.m_iPushConfirm = _jsonSettings.getInt("PushConfirm");
                Preferences.setPreference(context, "push_confirm", this.m_iPushConfirm);

                if (_jsonSettings.has("PushNews"))
                    this.m_iPushNews = _jsonSettings.getInt("PushNews");
                Preferences.setPreference(context, "push_news", this.m_iPushNews);

                if (_jsonSettings.has("PushEvents"))
                    this.m_iPushEvents = _jsonSettings.getInt("PushEvents");
                Preferences.setPreference(context, "push_events", this.m_iPushEvents);

                if (_jsonSettings.has("SkipAccountCheck"))
                    this.m_iSkipAccountCheck = _jsonSettings.getInt("SkipAccountCheck");
                Preferences.setPreference(context, "skip_account_check", this.m_iSkipAccountCheck);

                if (_jsonSettings.has("OrderTypeID"))
                    this.m_iOrderTypeId = _jsonSettings.getInt("OrderTypeID");
                Preferences.setPreference(context, "order_type_id", this.m_iOrderTypeId);

                if (_jsonSettings.has("OrderModeID"))
                    this.m_iOrderModeId = _jsonSettings.getInt("OrderModeID");
                Preferences.setPreference(context, "order_mode_id", this.m_iOrderModeId);

                // Splash and ticker image values are kept only in this object, not in preferences.
                if (_jsonSettings.has("SplashTimeStamp"))
                    this.m_iSplashTimeStamp = _jsonSettings.getInt("SplashTimeStamp");

                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // the URL null; only a present, non-null value reaches getString.
                if (!_jsonSettings.isNull("SplashURL"))
                    this.m_strSplashURL = _jsonSettings.getString("SplashURL");

                if (_jsonSettings.has("TickerImageTimeStamp"))
                    this.m_iTickerBackgroundImageTimeStamp = _jsonSettings.getInt("TickerImageTimeStamp");

                if (!_jsonSettings.isNull("TickerImageURL"))
                    this.m_strTickerBackgroundImageURL = _jsonSettings.getString("TickerImageURL");

                // Colors are converted by StaticMethods.getColorFromHexString and persisted; a
                // missing or null key persists -1.
                if (!_jsonSettings.isNull("Tickercolor"))
                    this.m_iTickerTextColor = StaticMethods.getColorFromHexString(_jsonSettings.getString("Tickercolor"));
                Preferences.setPreference(context, "PREFERENCES_TICKER_TEXT_COLOR", this.m_iTickerTextColor);

                if (!_jsonSettings.isNull("TickerHeadColor"))
                    this.m_iTickerHeaderTextColor = StaticMethods.getColorFromHexString(_jsonSettings.getString("TickerHeadColor"));
                Preferences.setPreference(context, "PREFERENCES_TICKER_HEADER_TEXT_COLOR", this.m_iTickerHeaderTextColor);

                // The read-color is parsed here but only persisted after the pay-by-app step
                // below.
                if (!_jsonSettings.isNull("TickerVisitedColor"))
                    this.m_iTickerTextColorRead = StaticMethods.getColorFromHexString(_jsonSettings.getString("TickerVisitedColor"));

                // Reset explicitly; only exactly 1 turns it on, so 0 or 2 leave it false, while a
                // non-numeric value throws and skips the final preference write.
                m_diablePayByApp = false;
                if (!_jsonSettings.isNull("DisablePayByApp"))
                    this.m_diablePayByApp = _jsonSettings.getInt("DisablePayByApp") == 1;

                // Written last, so any earlier exception leaves the previously stored read-color
                // in place.
                Preferences.setPreference(context, "PREFERENCES_TICKER_TEXT_COLOR_READ", this.m_iTickerTextColorRead);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Erzeugt die Settings aus einem Parcel
     *
     * @param in Ein Parcel
     */
    protected Settings(Parcel in) {
        // Reads must match writeToParcel exactly in order and type; a new field has to be added at
        // the same position in both.
        this.m_iAbholdienst = in.readInt();
        this.m_iAcceptTobitCard = in.readInt();
        this.m_iFacebookConnect = in.readInt();
        this.m_iPushConfirm = in.readInt();
        this.m_iPushNews = in.readInt();
        this.m_iPushEvents = in.readInt();
        this.m_iSkipAccountCheck = in.readInt();
        this.m_iOrderTypeId = in.readInt();
        this.m_iOrderModeId = in.readInt();

        this.m_iSplashTimeStamp = in.readInt();
        this.m_strSplashURL = in.readString();
        this.m_iTickerBackgroundImageTimeStamp = in.readInt();
        this.m_strTickerBackgroundImageURL = in.readString();

        this.m_iDisableIntercom = in.readInt();

        this.m_iTickerTextColor = in.readInt();
        this.m_iTickerHeaderTextColor = in.readInt();
        this.m_iTickerTextColorRead = in.readInt();

        this.m_iInterComTimestamp = in.readInt();

        this.m_iSplashBrandingTimeStamp = in.readInt();
        this.m_strSplashBrandingURL = in.readString();

        // Stream URL, admin flag, test push, UAC groups and pay-by-app are not parceled, so a
        // rebuilt copy has null, false, 0, null and false for them.
        this.m_iPushInterCom = in.readInt();
        this.m_iAcceptPayPal = in.readInt();
    }

    /**
     * Prüft, ob sich relevante geänderte Push-Settings ergeben haben
     *
     * @param _otherSettings Ein anderes Settings-Object
     * @return true, wenn sich Änderungen ergeben haben, false wenn es keine relevanten Änderungen sind
     */
    public boolean hasPushChanged(Settings _otherSettings) {
        // Compares only the four push flags; a null argument counts as unchanged and yields false.
        if (_otherSettings != null) {
            if (this.m_iPushNews != _otherSettings.getPushNews() || this.m_iPushEvents != _otherSettings.getUsePushEvents() || this.m_iPushConfirm != _otherSettings.getPushConfirm() || this.m_iPushInterCom != _otherSettings.getPushInterCom())
                return true;
        }

        return false;
    }

    /**
     * Gibt zurück, ob ein Abholdienst Unterstützt wird
     *
     * @return 1, wenn ein Abholdienst unterstützt wird, ansonsten 0
     */
    public int getAbholdienst() {
        return m_iAbholdienst;
    }

    /**
     * Gibt zurück, ob TOBITCard angenommen wird
     *
     * @return 1, wenn TOBITCard angenommen wird, ansonsten 0
     */
    public int getAcceptsTobitCard() {
        return m_iAcceptTobitCard;
    }

    /**
     * Gibt zurück, zurück ob Facebook Connect genutzt wird
     *
     * @return 1, wenn Facebook Connect genutzt wird, ansonsten 0
     */
    public int getFacebookConnect() {
        return m_iFacebookConnect;
    }

    /**
     * Setezt, ob Push Confirms genutzt werden dürfen
     *
     * @param _iUsePush 1, wenn Push Confirms genutzt werden dürfen, ansonsten 0
     */
    public void setUsePushConfirm(int _iUsePush) {
        m_iPushConfirm = _iUsePush;
    }

    /**
     * Gibt zurück, ob Push Confirms genutzt werden dürfen
     *
     * @return 1, wenn Push Confirms genutzt werden dürfen, ansonsten 0
     */
    public int getPushConfirm() {
        return m_iPushConfirm;
    }

    /**
     * Setezt, ob Push News genutzt werden dürfen
     *
     * @param _iUsePush 1, wenn Push News genutzt werden dürfen, ansonsten 0
     */
    public void setUsePushNews(int _iUsePush) {
        m_iPushNews = _iUsePush;
    }

    /**
     * Gibt zurück, ob Push News genutzt werden dürfen
     *
     * @return 1, wenn Push News genutzt werden dürfen, ansonsten 0
     */
    public int getPushNews() {
        return m_iPushNews;
    }

    /**
     * Setezt, ob Push Events genutzt werden dürfen
     *
     * @param _iUsePush 1, wenn Push Events genutzt werden dürfen, ansonsten 0
     */
    public void setUsePushEvents(int _iUsePush) {
        m_iPushEvents = _iUsePush;
    }

    /**
     * Gibt zurück, ob Push Events genutzt werden dürfen
     *
     * @return 1, wenn Push Events genutzt werden dürfen, ansonsten 0
     */
    public int getUsePushEvents() {
        return m_iPushEvents;
    }

    /**
     * Gibt zurück, ob der Accountcheck übersprungen wird
     *
     * @return 1, wenn der Accountcheck übersprungen wird, ansonsten 0
     */
    public int getSkipAccountCheck() {
        return m_iSkipAccountCheck;
    }

    /**
     * Gibt die OrderTypeID zurück
     *
     * @return Die OrderTypeID
     */
    public int getOrderTypeId() {
        return this.m_iOrderTypeId;
    }

    /**
     * Gibt die OrderModeID zurück
     *
     * @return Die OrderModeID
     */
    public int getOrderModeId() {
        return this.m_iOrderModeId;
    }

    /**
     * Gibt den Timestamp für den Splash Screen zurück
     *
     * @return Der Timestamp für den Splash Screen
     */
    public int getSplashTimeStamp() {
        return this.m_iSplashTimeStamp;
    }

    /**
     * Gibt die URL zum Splash Screen zurück
     *
     * @return Die URL zum Splash Screen
     */
    public String getSplashURL() {
        return this.m_strSplashURL;
    }

    /**
     * Gibt den Timestamp für das Ticker Hintergrundbild screen zurück
     *
     * @return Der Timestamp für das Ticker Hintergrundbild
     */
    public int getTickerBackgroundImageTimeStamp() {
        return this.m_iTickerBackgroundImageTimeStamp;
    }

    /**
     * Gibt die URL zum Ticker Hintergrundbild zurück
     *
     * @return Die URL zum Ticker Hintergrundbild
     */
    public String getTickerBackgroundImageURL() {
        return this.m_strTickerBackgroundImageURL;
    }

    /**
     * Gibt die Ticker Textfarbe zurück
     *
     * @return Die Ticker Textfarbe
     */
    public int getTickerTextColor() {
        return this.m_iTickerTextColor;
    }

    /**
     * Gibt die Ticker Header Textfarbe zurück
     *
     * @return Die Ticker Header Textfarbe
     */
    public int getTickerHeaderTextColor() {
        return this.m_iTickerHeaderTextColor;
    }

    /**
     * Gibt die Ticker Textfarbe für bereits gelesene Events zurück
     *
     * @return Die Ticker Textfarbe
     */
    public int getTickerTextColorRead() {
        return this.m_iTickerTextColorRead;
    }

    /**
     * Wandelt die Push-Settings in ein JSON-Object
     *
     * @return JSONObject, welches die Push-Settings beinhaltet
     */
    public JSONObject pushSettingsToJSON() {
        Logger.enter();

        // Returns null rather than a partial object when a put fails, so callers must handle null.
        JSONObject jsonPushSettings = null;
        try {
            jsonPushSettings = new JSONObject();
            // The keys match those the JSON constructor reads, so this output parses back into the
            // same push fields.
            jsonPushSettings.put("PushNews", this.m_iPushNews);
            jsonPushSettings.put("PushEvents", this.m_iPushEvents);
            jsonPushSettings.put("PushConfirm", this.m_iPushConfirm);
            jsonPushSettings.put("PushInterCom", this.m_iPushInterCom);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonPushSettings = null;
        }
        return jsonPushSettings;
    }

    /**
     * Gibt den InterCom TimeStamp zurück
     *
     * @return InterCom TimeStamp
     */
    public int getInterComTimestamp() {
        return m_iInterComTimestamp;
    }

    /**
     * Setzt den InterCom TimeStamp
     *
     * @param _iInterComTimestamp InterCom TimeStamp
     */
    public void setInterComTimestamp(int _iInterComTimestamp) {
        this.m_iInterComTimestamp = _iInterComTimestamp;
    }

    /**
     * Gibt den Option zurück, ob die InterCom gesperrt ist
     *
     * @return 1 wenn InterCom gesperrt ist, ansonsten 0
     */
    public int getDisableIntercom() {
        return m_iDisableIntercom;
    }

    /**
     * Setzt, ob InterCom gesperrt ist oder nicht
     *
     * @param _iDisableIntercom 1 wenn InterCom gesperrt ist, ansonsten 0
     */
    public void setDisableIntercom(int _iDisableIntercom) {
        this.m_iDisableIntercom = _iDisableIntercom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back; the two must stay in
        // step.
        dest.writeInt(this.m_iAbholdienst);
        dest.writeInt(this.m_iAcceptTobitCard);
        dest.writeInt(this.m_iFacebookConnect);
        dest.writeInt(this.m_iPushConfirm);
        dest.writeInt(this.m_iPushNews);
        dest.writeInt(this.m_iPushEvents);
        dest.writeInt(this.m_iSkipAccountCheck);
        dest.writeInt(this.m_iOrderTypeId);
        dest.writeInt(this.m_iOrderModeId);
        dest.writeInt(this.m_iSplashTimeStamp);
        dest.writeString(this.m_strSplashURL);
        dest.writeInt(this.m_iTickerBackgroundImageTimeStamp);
        dest.writeString(this.m_strTickerBackgroundImageURL);

        dest.writeInt(this.m_iDisableIntercom);

        dest.writeInt(this.m_iTickerTextColor);
        dest.writeInt(this.m_iTickerHeaderTextColor);
        dest.writeInt(this.m_iTickerTextColorRead);

        dest.writeInt(this.m_iInterComTimestamp);

        dest.writeInt(this.m_iSplashBrandingTimeStamp);
        dest.writeString(this.m_strSplashBrandingURL);

        dest.writeInt(this.m_iPushInterCom);
        dest.writeInt(this.m_iAcceptPayPal);
    }

    public String getStreamURL() {
        return m_strStreamURL;
    }

    public void setStreamURL(String m_strStreamURL) {
        this.m_strStreamURL = m_strStreamURL;
    }

    public boolean isAdmin() {
        // Any non-zero value counts as admin.
        return (m_iIsAdmin != 0);
    }

    public void setIsAdmin(boolean _bIsAdmin) {
        this.m_iIsAdmin = (_bIsAdmin == true ? 1 : 0);
    }

    public int getSplashBrandingTimeStamp() {
        return this.m_iSplashBrandingTimeStamp;
    }

    public void setSplashBrandingTimeStamp(int _iSplashBrandingTimeStamp) {
        this.m_iSplashBrandingTimeStamp = _iSplashBrandingTimeStamp;
    }

    public String getSplashBrandingURL() {
        return this.m_strSplashBrandingURL;
    }

    public void setSplashBrandingURL(String _strSplashBrandingURL) {
        this.m_strSplashBrandingURL = _strSplashBrandingURL;
    }

    public int getPushInterCom() {
        return this.m_iPushInterCom;
    }

    public void setPushInterCom(int _iPushInterCom) {
        this.m_iPushInterCom = _iPushInterCom;
    }

    public boolean getAcceptPayPal() {
        // Only exactly 1 counts as accepted, unlike isAdmin, which accepts any non-zero value.
        return (this.m_iAcceptPayPal == 1);
    }

    public void setAcceptPayPal(boolean _bAcceptPayPal) {
        this.m_iAcceptPayPal = (_bAcceptPayPal ? 1 : 0);
    }

    public int getSendTestPush() {
        return this.m_iSendTestPush;
    }

    public boolean isInUACGroup(int _groupID, String _name) {
        boolean retval = false;
        // Membership is reported only when a Facebook access token is stored; without one the
        // result is false whatever the groups.
        String fbToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null);
        // Also false when there are no groups, which covers every instance not built from a
        // non-null JSON object, since its list is null.
        if (fbToken == null || m_uacGroups == null || m_uacGroups.size() <= 0) {
            return retval;
        }

        for (UACGroup uacGroup : m_uacGroups) {
            // Either the ID or the name is enough to match; for example, asking for (3, "Admin")
            // matches a group (7, "Admin"), while a null _name can only match by ID.
            if (uacGroup.getGroupID() == _groupID || uacGroup.getGroupName().equals(_name)) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    public ArrayList<UACGroup> getUACGroups() {
        // Returns the internal list itself, so a caller's changes affect this object; it is null
        // when the object was not built from JSON.
        return m_uacGroups;
    }

    public boolean hasDisablePayByApp() {
        // Only the JSON constructor sets this.
        return m_diablePayByApp;
    }

    /**
     * As a non-static inner class, each instance keeps a reference to its enclosing Settings; it
     * pairs a group ID with the name parsed from UACGroups.Items.
     */
    public class UACGroup {
        private int m_groupID;
        private String m_groupName;

        public UACGroup(int _id, String _name) {
            this.m_groupID = _id;
            this.m_groupName = _name;
        }

        public int getGroupID() {
            return m_groupID;
        }

        public String getGroupName() {
            return m_groupName;
        }
    }
}
