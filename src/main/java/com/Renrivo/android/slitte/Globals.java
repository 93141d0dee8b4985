/*
 * Holds the app's shared constants: debug switches that gate logging, enums for request codes and
 * state, broadcast action names, server endpoints, SharedPreferences keys and Bundle argument
 * keys. No method reads or writes anything here. Other classes either reference these names or
 * implement the interface to use them unqualified. Every field is a compile-time constant, so
 * javac copies the value into each class that uses it. Changing a value therefore needs those
 * classes recompiled, not just this one.
 */
package com.Renrivo.android.slitte;

/**
 * Every field in an interface is implicitly public, static and final, so the explicit modifiers
 * further down change nothing. A class that implements Globals sees all of these names without a
 * prefix.
 */
public interface Globals
{
   /**
    * These two build flags decide which log levels the DEBUG switch below can turn on. Release
    * enables the warning and error flags. Internal enables the info, verbose and debug flags.
    */
   boolean DEBUG_IS_RELEASE_VERSION = true;
   boolean DEBUG_IS_INTERNAL_VERSION = false;

   /**
    * Master switch: while it is false, every DEBUG_LOG_* flag below is false, whatever the two
    * build flags say.
    */
   boolean DEBUG = false;

   /**
    * Info, verbose and debug logging need both DEBUG and an internal build. With DEBUG set to true
    * and the current build flags (internal false), these three stay false. Because they are
    * constant expressions, javac can drop code guarded by if (DEBUG_LOG_D) entirely.
    */
   boolean DEBUG_LOG_I = DEBUG && DEBUG_IS_INTERNAL_VERSION;
   boolean DEBUG_LOG_V = DEBUG && DEBUG_IS_INTERNAL_VERSION;
   boolean DEBUG_LOG_D = DEBUG && DEBUG_IS_INTERNAL_VERSION;

   /**
    * Warning and error logging need DEBUG and a release build. With DEBUG set to true and
    * DEBUG_IS_RELEASE_VERSION true, both become true while the info, verbose and debug flags stay
    * off.
    */
   boolean DEBUG_LOG_W = DEBUG && DEBUG_IS_RELEASE_VERSION;
   boolean DEBUG_LOG_E = DEBUG && DEBUG_IS_RELEASE_VERSION;

   int MAX_SUPPORTED_OS_VERSION = 19;

   /**
    * Ordinals follow declaration order, so Unknown is 0 and MaxValue has the highest ordinal.
    * Inserting or reordering entries shifts the ordinal of every entry after that point, so new
    * values belong before MaxValue to keep it last. Each NoConnection* value pairs by name with an
    * action such as Send, VersionCheck or UseVoucher.
    */
   public static enum eRequestCodes
   {
      Unknown,
      Preferences,
      Facebook,
      InterComNoti,
      NoConnection,
      NoConnectionCallService,
      NoConnectionFacebook,
      NoConnectionFacebookLogin,
      NoConnectionGetSlitteDataAll,
      NoConnectionGetSlitteDataTabs,
      NoConnectionGetSlitteDataPushRegistration,
      NoConnectionGetSlitteDataTicker,
      NoConnectionGetSlitteDataEvents,
      NoConnectionSend,
      NoConnectionSendOrder,
      NoConnectionVersionCheck,
      NoConnectionGetUnpaidArticles,
      NoConnectionSetArticlePayment,
      NoConnectionGetActiveCards,
      NoConnectionTKWYAddPickUpTimes,
      NoConnectionTKWYCancelOrder,
      NoConnectionTKWYGetPlaces,
      NoConnectionTKWYSetDeliveryAddress,
      NoConnectionTKWYCancelOrderFromTicker,
      NoConnectionGetLinkedAccounts,
      NoConnectionLinkAccountWithFacebook,
      NoConnectionUseVoucher,
      NoConnectionGetETickets,
      Scanner,
      SendOrder,
      CallService,
      TobitNetLogin,
      OkDialog,
      PushMessage,
      PushRegistration,
      MaxValue
   }

   /**
    * Three order types whose ordinals are 0, 1 and 2 in the listed order. Anything stored by
    * ordinal depends on this order staying fixed.
    */
   public static enum eTKWYOrderTypes
   {
      Pickup,
      Service,
      Delivery
   }

   /**
    * Loading progresses through three states listed in their natural order, so comparing ordinals
    * tells whether one state comes after another.
    */
   public static enum eLoadingTypes
   {
      Unloaded,
      Loading,
      Loaded
   }

   /**
    * The names All, Tabs, Ticker, Events and PushRegistration match the NoConnectionGetSlitteData*
    * request codes above. Album and Articles have no such counterpart. None is a separate value
    * meaning no data kind.
    */
   public static enum eDataTypes
   {
      All,
      Tabs,
      Ticker,
      Events,
      PushRegistration,
      Album,
      Articles,
      None
   }

   /**
    * Two possible actions; there is no value for "no action", so callers that need one must use
    * null or a separate flag.
    */
   public static enum eFBAction
   {
      CONNECT,
      CHECKIN
   }

   /**
    * Three states; FAILED is distinct from DISCONNECTED, so code can tell a failed attempt apart
    * from a plain lack of connection.
    */
   public static enum ePlayServiceStatus
   {
      DISCONNECTED,
      CONNECTED,
      FAILED
   }

   // Intent / Action Broadcast
   public static final String INPUT_BROADCAST_INTENT = "com.Renrivo.android.slitte.broadcast_input_intent";
   /**
    * Both broadcast actions start with the app package name, which keeps them apart from other
    * apps' actions. Senders and receivers must use the identical string, so both sides should
    * refer to these constants.
    */
   public static final String INTERCOM_INTENT = "com.Renrivo.android.slitte.broadcast_intercom";

   // URL's
   public static final String URL_GET_ACCOUNT_DATA = "https://club.vendor.example/login/NetApp/GetAccountData.aspx?";
   /**
    * The account data endpoint above ends with "?", so callers append query parameters directly to
    * it. This booking URL and the two below have no "?", so any query added to them must start
    * with one.
    */
   public static final String URL_ACCOUNT_BOOKING = "https://club.vendor.example/login/NetApp/AccountBooking.aspx";
   public static final String URL_TRANSFER_MONEY = "https://club.vendor.example/login/NetApp/Ueberweisung.aspx";
   public static final String URL_REGISTER_FOR_PUSH = "https://club.vendor.example/iphonerep/versioncheck/AndroidPushUpdate.aspx";

   public static final String UAC_GROUP_DEVELOPERS = "Developers";
   public static final String UAC_GROUP_ADMINISTRATOR = "Administratoren";

   // Defines
   public static final String C2DM_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
   /**
    * Registration and receive use the action names of Google's Cloud to Device Messaging. They
    * must match the platform strings exactly, which is why they lack the package prefix the app's
    * own broadcasts use.
    */
   public static final String C2DM_RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
   public static final String C2DM_GOOGLE_ACCOUNT_ID = "YOUR_C2DM_SENDER_ID";

   public static final String DEFAULT_PERSONDATA_RFID = "DUMMY_BARVK123";
   public static final String DEFAULT_PERSONDATA_PERSONID = "000-00000";

   // Page id of the tab where TKWY offers can come from
   public static final String TKWY_OPEN_BOOKINGS_TAB = "Tapps4451";

   // City and Old Postal Code of orders
   public static final String ORDER_TKWY_CITY = "Exampletown";
   public static final String ORDER_TKWY_PLZ = "12345";

   /**
    * Android's NotificationManager replaces an existing notification when a new one is posted with
    * the same id. Reusing this single id therefore keeps one status bar entry rather than stacking
    * several.
    */
   public static final int STATUS_BAR_NOTIFICATION_ID = 83276429;

   // Device Names
   public static final String PRODUCT_DEVICE_NEXUS1 = "f1b125f1ff77ad0c";
   public static final String PRODUCT_DEVICE_NEXUS2 = "a1a563130bc30aff";

   // Intent actions
   public static final String PEFT_DB_TABS_RESET = "PEFT_DB_TABS_RESET";

   /**
    * A bare file name with no directory part, so whoever opens the file also chooses where it
    * lives.
    */
   public static final String ORDER_COMMENT_FILENAME = "orderComments.txt";


   // SharedPreferences Values
   public static final String PREFERENCES_FIRST_START = "first_start";
   /**
    * The string values, not the constant names, are what SharedPreferences writes to storage.
    * Renaming a constant is harmless, but changing its value leaves previously saved data under
    * the old key, where it is no longer read.
    */
   public static final String PREFERENCES_PASSWORD = "password";
   public static final String PREFERENCES_USERNAME = "user_name";
   public static final String PREFERENCES_USERNAMEORDERLOCATION = "user_usernameoderlocation";
   public static final String PREFERENCES_USERCITY = "user_city";
   public static final String PREFERENCES_USERADDRESS = "user_address";
   public static final String PREFERENCES_TABLENUMBER= "tablenumber";
   public static final String PREFERENCES_TABLENUMBER_TIMESTAMP= "tablenumbertimestamp";
   public static final String PREFERENCES_LAST_TAB_ORDER = "last_tab_order";
   public static final String PREFERENCES_PUSH_EVENTS = "push_events";
   public static final String PREFERENCES_PUSH_CONFIRM = "push_confirm";
   public static final String PREFERENCES_PUSH_NEWS = "push_news";
   public static final String PREFERENCES_PUSH_INTERCOM = "push_intercom";
   public static final String PREFERENCES_NOTIFICATION_MESSAGES = "PREFERENCES_NOTIFICATION_MESSAGES"; // general
   public static final String PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES = "PREFERENCES_NOTIFICATION_INTERCOM_MESSAGES"; // intercom
   public static final String PREFERENCES_FAVORITES= "favorites";
   public static final String PREFERENCES_FAVORITES_COUNT= "favoritesCount";
   /**
    * The kiosk keys use their own constant names as values, unlike the lowercase keys above. Both
    * styles are stored as written and must stay that way to keep existing settings readable.
    */
   public static final String PREFERENCES_KIOSK_MODE_DEVICE_NAME = "PREFERENCES_KIOSK_MODE_DEVICE_NAME";
   public static final String PREFERENCES_KIOSK_MODE_PASSWORD = "PREFERENCES_KIOSK_MODE_PASSWORD";
   public static final String PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER = "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER";
   public static final String PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE = "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE";
   public static final String PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE = "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE";
   public static final String PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE = "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE";
   public static final String PREFERENCES_KIOSK_MODE_IS_ACTIVE = "PREFERENCES_KIOSK_MODE_IS_ACTIVE";
   public static final String PREFERENCES_KIOSK_MODE_AREA = "PREFERENCES_KIOSK_MODE_AREA";
   public static final String PREFERENCES_KIOSK_MODE_WAKE_UP_ON_MOTION_EVENT = "PREFERENCES_KIOSK_MODE_WAKE_UP_ON_MOTION_EVENT";
   public static final String PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE = "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE";

   /**
    * Three cover keys (height, width, y offset) mirror the three branding cover keys further down.
    * The branding keys use the upper-case style for their values instead.
    */
   public static final String PREFERENCES_COVER_HEIGHT= "cover_height";
   public static final String PREFERENCES_COVER_WIDTH= "cover_width";
   public static final String PREFERENCES_COVER_Y_OFFSET= "cover_y_offset";
   public static final String PREFERENCES_ORDER_MODE_ID = "order_mode_id";
   public static final String PREFERENCES_ORDER_TYPE_ID = "order_type_id";
   public static final String PREFERENCES_TICKER_TEXT_COLOR = "PREFERENCES_TICKER_TEXT_COLOR";
   public static final String PREFERENCES_TICKER_TEXT_COLOR_READ = "PREFERENCES_TICKER_TEXT_COLOR_READ";
   public static final String PREFERENCES_TICKER_HEADER_TEXT_COLOR = "PREFERENCES_TICKER_HEADER_TEXT_COLOR";

   /**
    * Payment and feature switches share one SharedPreferences file with the other keys, so each
    * value must stay unique across the whole interface.
    */
   public static final String PREFERENCES_ACCEPT_PAYPAL = "PREFERENCES_ACCEPT_PAYPAL";
   public static final String PREFERENCES_ACCEPT_TOBIT_CARD = "accept_tobit_card";
   public static final String PREFERENCES_NET_PAYMENT_ACTIVATED = "net_payment_activated";
   public static final String PREFERENCES_NET_PAYMENT_ACTIVATED_FOR_KIOSK_MODE = "net_payment_activated_for_kiosk_mode";
   public static final String PREFERENCES_DISABLE_TRANSFER = "PREFERENCES_DISABLE_TRANSFER";
   public static final String PREFERENCES_DISABLE_COUPON_CODE = "PREFERENCES_DISABLE_COUPON_CODE";
   public static final String PREFERENCES_PUSH_CAT = "PREFERENCES_PUSH_CAT";
   public static final String PREFERENCES_ENABLE_COLLECT_FROM_OTHER_CARDS = "PREFERENCES_ENABLE_COLLECT_FROM_OTHER_CARDS";
   public static final String PREFERENCES_COVER_BRANDING_HEIGHT = "PREFERENCES_COVER_BRANDING_HEIGHT";
   public static final String PREFERENCES_COVER_BRANDING_WIDTH = "PREFERENCES_COVER_BRANDING_WIDTH";
   public static final String PREFERENCES_COVER_Y_BRANDING_OFFSET = "PREFERENCES_COVER_Y_BRANDING_OFFSET";
   public static final String PREFERENCES_DISABLE_BANK_DATA = "PREFERENCES_DISABLE_BANK_DATA";
   public static final String PREFERENCES_TKWY_OPTIONS = "tkwy_options";
   /**
    * One key per push category (news, events, order, goal, intercom). The vibrate, sound and
    * text-to-speech keys below extend these same categories.
    */
   public static final String PREFERENCES_PUSH_SETTINGS_NEWS = "PREFERENCES_PUSH_SETTINGS_NEWS";
   public static final String PREFERENCES_PUSH_SETTINGS_EVENTS = "PREFERENCES_PUSH_SETTINGS_EVENTS";
   public static final String PREFERENCES_PUSH_SETTINGS_ORDER = "PREFERENCES_PUSH_SETTINGS_ORDER";
   public static final String PREFERENCES_PUSH_SETTINGS_GOAL = "PREFERENCES_PUSH_SETTINGS_GOAL";
   public static final String PREFERENCES_PUSH_SETTINGS_INTERCOM = "PREFERENCES_PUSH_SETTINGS_INTERCOM";

   public static final String PREFERENCES_VIBRATION = "vibration";
   public static final String PREFERENCES_FIRST_ORDER = "first_order";
   public static final String PREFERENCES_FIRST_NEWS = "first_news";
   public static final String PREFERENCES_FACEBOOK_CONNECT = "facebook_connect";
   public static final String PREFERENCES_PERSONID = "person_id";
   public static final String PREFERENCES_ABHOLDIENST = "abholdienst";
   public static final String PREF_FB_LOGIN_TEXT = "PREF_FB_LOGIN_TEXT";
   public static final String PREF_FB_LOGIN_BUTTON = "PREF_FB_LOGIN_BUTTON";
   public static final String PREFERENCES_SKIP_ACCOUNT_CHECK = "skip_account_check";
   public static final String PREFERENCES_SLITTE_PRO = "slitte_pro";
   public static final String PREFERENCES_SLITTE_PRO_INT = "slitte_pro_int";
   public static final String PREFERENCES_USER_IS_PAGE_ADMIN = "PREFERENCES_USER_IS_PAGE_ADMIN";

   /**
    * One stored version per data kind: ticker, events, articles, albums, etickets, plus a global
    * version.
    */
   public static final String PREFERENCES_DB_VERSION_TICKER = "dbversion_ticker";
   public static final String PREFERENCES_DB_VERSION_EVENTS = "dbversion_events";
   public static final String PREFERENCES_DB_VERSION_ARTICLES = "dbversion_articles";
   public static final String PREFERENCES_DB_VERSION_ALBUMS = "dbversion_albums";
   public static final String PREFERENCES_DB_VERSION_GLOBAL = "dbversion_global";
   public static final String PREFERENCES_DB_VERSION_ETICKETS = "dbversion_etickets";

   /**
    * Every category has vibrate and sound keys, but only goal and intercom also have a
    * text-to-speech key. Adding an option for another category means adding its key here.
    */
   public static final String PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE = "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE";
   public static final String PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE = "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE";
   public static final String PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE = "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE";
   public static final String PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE = "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE";
   public static final String PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE = "PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE";
   public static final String PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND = "PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND";
   public static final String PREFERENCES_PUSH_SETTINGS_INTERCOM_TEXT2SPEECH = "PREFERENCES_PUSH_SETTINGS_INTERCOM_TEXT2SPEECH";
   public static final String PREFERENCES_PUSH_SETTINGS_ORDER_SOUND = "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND";
   public static final String PREFERENCES_PUSH_SETTINGS_GOAL_SOUND = "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND";
   public static final String PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH = "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH";
   public static final String PREFERENCES_PUSH_SETTINGS_NEWS_SOUND = "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND";
   public static final String PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND = "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND";

   public static final String PREFERENCES_FIRST_TICKER_LOAD = "PREFERENCES_FIRST_TICKER_LOAD";

   public static final String PREFERENCES_LAST_CHECKIN_TIMESTAMP = "PREFERENCES_LAST_CHECKIN_TIMESTAMP";
   public static final String PREFERENCES_LAST_CHECKIN_DIALOG_SHOW = "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW";

   /**
    * The branding timestamps use upper-case values, while the plain splash and background
    * timestamps below use lowercase ones. Both pairs are separate keys and do not overwrite each
    * other.
    */
   public static final String PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP = "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP";
   public static final String PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP = "PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP";
   public static final String PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP = "PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP";

   public static final String PREFERENCES_SPLASHSCREEN_PICTURE_TIMESTAMP = "splashscreen_picture_timestamp";
   public static final String PREFERENCES_BACKGROUND_PICTURE_TIMESTAMP = "background_picture_timestamp";

   public static final String PREFERENCES_TKWY_NAME = "tkwy_name";

   /**
    * Unlike its neighbours, this is a limit (20), not a key name. By name it pairs with
    * PREFERENCES_FAVORITES and PREFERENCES_FAVORITES_COUNT.
    */
   public static final int PREFERENCES_FAVORITES_MAX_COUNT = 20;

    // first app start flag
    public static final String PREF_APP_START_SOUND_ENABLED = "PREF_APP_START_SOUND_ENABLED";
    /**
     * Both of these keys store their own constant name as the value.
     */
    public static final String PREF_PLAY_FIRST_START_AUDIO = "PREF_PLAY_FIRST_START_AUDIO";

    //background audio stuff
    public static final String PREF_AUDIO_ONLY_ON_WIFI = "PREF_AUDIO_ONLY_ON_WIFI";
    /**
     * The audio keys live in the same preference store as the rest, so their values must not
     * collide with any other key here.
     */
    public static final String PREF_AUDIO_PLAY_ON_START = "PREF_AUDIO_PLAY_ON_START";
    public static final String PREF_AUDIO_PLAY_IN_BACKGROUND = "PREF_AUDIO_PLAY_IN_BACKGROUND";

    /**
     * The key value repeats the constant name, following the upper-case PREF_ style used for the
     * rest of this section.
     */
    public static final String PREF_WEBVIEW_DEBUGGING = "PREF_WEBVIEW_DEBUGGING";

    // debug
    public static final String PREF_DEBUG_PRO_MODUS = "PREF_DEBUG_PRO_MODUS";
    /**
     * Debug keys sit in the same store as normal settings, so they persist across app restarts
     * like any other preference.
     */
    public static final String PREF_DEBUG_TEST_SERVICE = "PREF_DEBUG_TEST_SERVICE";

    // sliding menu sound
    public static final String PREF_KEY_SLIDING_MENU_BOUNCER = "PREF_KEY_SLIDING_MENU_BOUNCER";

    // pro modus
    public static final String PREF_PROMODUS_STAFF_PERSONID = "PREF_PROMODUS_STAFF_PersonID";
    /**
     * The staff person-id key above stores the mixed-case value exactly as written.
     * SharedPreferences keys are case-sensitive, so upper-casing it to match the constant name
     * would no longer find saved data.
     */
    public static final String PREF_PROMODUS_STAFF_FBID = "PREF_PROMODUS_STAFF_FBID";
    public static final String PREF_PROMODUS_STAFF_FBNAME = "PREF_PROMODUS_STAFF_FBNAME";
    public static final String PREF_PROMODUS_STAFF_RESTART = "PREF_PROMODUS_STAFF_RESTART";

    /**
     * The constant name is also the stored key, as with the ticker and version checker keys that
     * follow.
     */
    public static final String PREF_ALBUM_SORT_TYPE = "PREF_ALBUM_SORT_TYPE";

   //ticker
   public static final String PREF_TICKER_IMAGE_ANIMATION_ENABLED = "PREF_TICKER_IMAGE_ANIMATION_ENABLED";
   /**
    * This key sits alongside the enabled flag above it as a separate preference.
    */
   public static final String PREF_TICKER_IMAGE_ANIMATION = "PREF_TICKER_IMAGE_ANIMATION";

   //version checker
   public static final String PREF_LOCATION_ID = "PREF_LOCATION_ID";
   /**
    * These keys hold values read from the version check: location id, store version and URL, and
    * longitude and latitude. Each is stored under its own name.
    */
   public static final String PREF_MARKET_VERSION = "PREF_MARKET_VERSION";
   public static final String PREF_MARKET_URL = "PREF_MARKET_URL";
   public static final String PREF_LOCATION_LONG = "PREF_LOCATION_LONG";
   public static final String PREF_LOCATION_LAT = "PREF_LOCATION_LAT";

   /**
    * These three keys repeat their constant names as values, in the same upper-case style.
    */
   public static final String PREF_TESTPUSH_LAST_VERSION = "PREF_TESTPUSH_LAST_VERSION";
   public static final String PREF_TAPP_TIMESTAMP = "PREF_TAPP_TIMESTAMP";
   public static final String PREF_APP_START_COUNT = "PREF_APP_START_COUNT";

   // Preview to Image/Tab Details Activities
   // Used Image Activity
   public static final String BUNDLE_ARGS_IMAGE_DESCRIPTION = "image_description";
   /**
    * A Bundle lookup needs the exact key string, so senders and receivers should both use these
    * constants rather than retyping literals. The stored spelling of this source key differs from
    * its constant name.
    */
   public static final String BUNDLE_ARGS_IMAGE_SOURCE = "image_scource";
   /**
    * The description text and this show-description key are separate entries, so a receiver can
    * read the text and still decide whether to show it.
    */
   public static final String BUNDLE_ARGS_IMAGE_SHOW_DESCRIPTION = "image_view_show_description";
   /**
    * The key value is the constant name itself, unlike the lowercase values of the two keys above.
    */
   public static final String BUNDLE_ARGS_IMAGE_SHOW_AFTER_ADD = "BUNDLE_ARGS_IMAGE_SHOW_AFTER_ADD";
   /**
    * The value is the literal joined to itself, which is still a compile-time constant expression.
    * It is inlined like the others, and a Bundle lookup matches only with this full doubled
    * string.
    */
   public static final String BUNDLE_ARGS_IMAGE_SINGLE_TOUCH = "BUNDLE_ARGS_IMAGE_NO_SINGLE_TOUCH" + "BUNDLE_ARGS_IMAGE_NO_SINGLE_TOUCH";
   // Able for more Images
   public static final String BUNDLE_ARGS_IMAGE_VIEW_INDEX = "image_view_index";
}
