/*
 * Handles incoming push payloads: each is parsed into a JsonPushBaseModel and routed by its T
 * field, whose part before the first ';' is the type and the part after it an optional numeric id.
 * Test pushes only notify the test-push manager. While an activity is in the foreground, the
 * message is rebroadcast inside the app instead of being shown. Otherwise it is stored in
 * C2DMMessageManager and posted by showNotification; background PaymentNotification pushes only
 * start the ticker data service. showNotification reads per-type preferences for sound, vibration
 * and speech, and adds previous/next actions over the stored list. The registration callbacks keep
 * the registration ID and status in preferences.
 */
package com.Renrivo.android.c2dm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;
import com.Renrivo.android.slitte.manager.InterComDataManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Die Klasse ist verantwortlich für das Empfangen von Push-Nachrichten.
 * @see com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	/**
	 * A new instance replaces this one on every IntercomNoti push, and is used only to request all
	 * InterCom threads.
	 */
	private  InterComDataManager	m_interComDataManager	= null;
	/**
	 * Diese Variable haelt die Instanz - oder ist NULL.
	 */
	private static C2DMReceiver c2DMReceiver			= null;
	/**
	 * Preference-Schluessel fuer die Registration-ID.
	 */
	public static final String PREF_C2DM_REGISTRATION_ID = "C2DMRegistrationID";
	/**
	 * Foreground and background pushes use separate handlers, each with its own timer.
	 */
	private static final RequestHandler m_requestHandlerBackground = new RequestHandler();
	private static final RequestHandler m_requestHandlerForground = new RequestHandler();
	/**
	 * Static, so every constructor call overwrites it; showNotification uses it to speak the
	 * message when speech is enabled.
	 */
	private static TextToSpeechManager m_textToSpeechManager = null;

	/**
	 * Konstruktor.
	 */
	public C2DMReceiver() {
		super("YOUR_GCM_SENDER_ID");
		// Needs SlitteApp's application context to exist already, because the manager is fetched
		// while the receiver is being built.
		m_textToSpeechManager = TextToSpeechManager.getInstance(SlitteApp.getAppContext().getApplicationContext());
		Logger.enter();
	}

	//--------------------------------------
	// Interne Klassen
	//--------------------------------------

	private static class RequestHandler {
		/**
		 * Holds a value from 15 to 59, because nextInt(45) yields 0 to 44 and 15 is added; it is
		 * only logged, scaled by 1000, so 20 shows as 20000.
		 */
		private long 			m_lRandomTime;
		/**
		 * Created lazily on the first addTask and reused afterwards, so all tasks of one handler
		 * fire on the same timer thread.
		 */
		private Timer			m_timer;

		public RequestHandler() {
			Logger.enter();
			m_lRandomTime = new Random().nextInt(45) + 15;
		}

		/**
		 * Schedules _task one second (1000 ms) from now; a task still waiting keeps its turn.
		 * Timer(true) runs on a daemon thread, so it does not keep the process alive.
		 */
		public void addTask(final Runnable	_task) {
			Logger.enter();
			if (m_timer == null) {
				m_timer = new Timer(true);
			}
			m_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					executeTask(_task);
				}

			}, 1000);
		}

		/**
		 * Runs the task on a fresh daemon Timer 10 ms later, synchronously through TaskExecutor on
		 * that timer's thread, so a task starts about 1010 ms after addTask.
		 */
		public void executeTask(final Runnable	_task) {
			Logger.enter("Random Time: " + m_lRandomTime * 1000);
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					TaskExecutor.executeSynchronous(_task);
				}

			}, 10);
		}
	}

	//--------------------------------------
	// Klasse statisch
	//--------------------------------------

	/**
	 * Erzeugt die Instanz des PushReceivers und gibt diese zurueck. Es wird immer die gleiche Instanz zurueckgegeben!
	 * @return Instanz des PushReceivers.
	 */
	public static C2DMReceiver getInstance() {
		// The instance is created on the first call and stored in the static field; later calls
		// return that stored object.
		if (c2DMReceiver == null) {
			c2DMReceiver = new C2DMReceiver();
		}
		return c2DMReceiver;
	}

	//--------------------------------------
	// Klasse intern
	//--------------------------------------

	@Override
	protected void handlePayload(final Context _context, String _strPayLoad) {
		Logger.enter();
		Logger.i("PayLoad: " + _strPayLoad);
		// Stays -1 when T has no second ';' field or that field is not a number; showNotification
		// then leaves out the "id" extra.
		long lId = -1;

		final JsonPushBaseModel		jsonPushMessage;

		// A payload that is not valid JSON, or that the model rejects, is logged and dropped
		// without further action.
		try {
			jsonPushMessage = new JsonPushBaseModel(new JSONObject(_strPayLoad));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
			return;
		}

		// Stays null when T is null; in the background branch nothing at all is then done with the
		// push.
		String[] straType = null;

		if (jsonPushMessage.getT() != null) {
			// For example "1;42" gives type "1" and id 42, while "IntercomNoti" gives a
			// one-element array and leaves the id at -1.
			straType = jsonPushMessage.getT().split(";");
			if (straType != null && straType.length >= 2) {
				try {
					lId = Long.parseLong(straType[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// The whole T is compared, ignoring case, and a test push triggers nothing else.
		if ("testpush".equalsIgnoreCase(jsonPushMessage.getT())) {
			SlitteApp.getTestpushManager().onTestpushReceived();
		} else {
			// The thread refresh runs before the foreground check, so it happens whether or not
			// the app is visible.
			if ("IntercomNoti".equals(jsonPushMessage.getT())) {
				m_interComDataManager = new InterComDataManager(_context);
				boolean bIsAdmin = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false);
				m_interComDataManager.requestAllInterComThreads(true, true, bIsAdmin);
			}

			// A foreground push is only broadcast to the running app: it is neither stored in
			// C2DMMessageManager nor shown as a system notification.
			if (SlitteApp.isActivityInForground()) {
				Globals.eRequestCodes		eCode = Globals.eRequestCodes.PushMessage;

				if ("IntercomNoti".equals(jsonPushMessage.getT())) {
					eCode = Globals.eRequestCodes.InterComNoti;
				}

				final Intent intent = new Intent();
				intent.setAction("com.Renrivo.android.slitte.broadcast_input_intent");
				// The receiver gets the enum ordinal, so reordering Globals.eRequestCodes changes
				// what existing receivers read.
				intent.putExtra("requestcode", eCode.ordinal());

				// Verschiedene Pushs verarbeiten
				if ("IntercomNoti".equals(jsonPushMessage.getT())) {
					intent.putExtra("message", "InterCom: " + jsonPushMessage.getAps().getAlert());
				}
				else {
					intent.putExtra("message", jsonPushMessage.getAps().getAlert());
				}

				// This raw T is overwritten below with "GoalNoti" for non-InterCom pushes whose
				// sound is not "a.caf".
				intent.putExtra("type", jsonPushMessage.getT());

				// Verschiedene Pushs verarbeiten
				if ("IntercomNoti".equals(jsonPushMessage.getT())) {
					// InterCom messages are broadcast at once, while every other type goes through
					// the foreground handler and arrives about one second later.
					sendBroadcast(intent);
				}
				else {
					// Die Aktion nur ausfuehren, wenn die App wirklich in Forground ist!
					if ("a.caf".equalsIgnoreCase(jsonPushMessage.getAps().getSound())) {
						m_requestHandlerForground.addTask(new Runnable() {

							@Override
							public void run() {
								sendBroadcast(intent);
							}
						});
					}
					else {
						// The runnable captures this same intent object, so the type has to be
						// changed before the task is scheduled.
						intent.putExtra("type", "GoalNoti");
						m_requestHandlerForground.addTask(new Runnable() {
							@Override
							public void run() {
								sendBroadcast(intent);
							}
						});
					}

				}

			} else if (straType != null && straType[0] != null && !straType[0].equals("PaymentNotification")){
				// neuer Push
				if (straType[0].equals("1")) {
					// Type "1" pushes are stored and shown on the background handler's timer
					// thread after its delay; the values are copied into finals so the anonymous
					// class can use them.
					final long lFinalId = lId;
					final JsonPushBaseModel finalPushModel = jsonPushMessage;
					final String strFinalType = straType[0];

					m_requestHandlerBackground.addTask(new Runnable() {
						@Override
						public void run() {
							if (!finalPushModel.getT().equals("IntercomNoti")) {
								Logger.e("FinalPushModel : T=" + finalPushModel.getT() + " APS=" + finalPushModel.getAps().getAlert());
								// The index is the list size before the add; with 3 stored
								// messages the new one gets index 3, which drives the "n/m"
								// summary and the prev/next targets.
								finalPushModel.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
								C2DMMessageManager.getInstance().addPushMessages(finalPushModel);
								// Only non-InterCom messages of this branch are also written to
								// the news database.
								DBNewsManager.getInstance().addNews(finalPushModel);
							} else {
								finalPushModel.setIndex(C2DMMessageManager.getInstance().getAllInterComNotifications().size());
								C2DMMessageManager.getInstance().addPushInterComMessages(finalPushModel);
							}
							//Notification
							showNotification(_context, finalPushModel, strFinalType, lFinalId, false, null, true);
						}
					});
				} else {
					// All other background types, including IntercomNoti, are stored and shown at
					// once on the calling thread, without the handler delay.
					if (!jsonPushMessage.getT().equals("IntercomNoti")) {
						jsonPushMessage.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
						C2DMMessageManager.getInstance().addPushMessages(jsonPushMessage);
					} else {
						jsonPushMessage.setIndex(C2DMMessageManager.getInstance().getAllInterComNotifications().size());
						C2DMMessageManager.getInstance().addPushInterComMessages(jsonPushMessage);
					}
					//Notification
					showNotification(_context, jsonPushMessage, straType[0], lId, false, null, true);
				}
			} else if (straType != null && straType[0] != null && straType[0].equals("PaymentNotification")){
				//Service Intent erstellen, der für den Ticker zuständig ist!
				startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
			}

		}
	}

	@Override
	public void setC2DMStatusInPrefs(Context _context, eC2DMRegStati _eC2dmRegStatus) {
		Logger.enter();
		StaticMethods.setC2DMStatusInPrefs(_context, _eC2dmRegStatus);
	}

	@Override
 	protected void dontUsePush(Context _context) {
 		Logger.enter();
 		// Marks push as not used by storing the NO_PUSH status.
 		StaticMethods.setC2DMStatusInPrefs(_context, eC2DMRegStati.NO_PUSH);
 	}

	@Override
 	public boolean onRegistrered(Context _context, String _strRegistrationId) {
 		Logger.enter();
 		boolean fRet = true;

 		Logger.i("Registration-ID: " + _strRegistrationId);

 		// The ID is saved before it is checked, so a null or empty value is written to preferences
 		// too.
 		StaticMethods.setC2DMRegistrationIDInPrefs(_context, _strRegistrationId);

 		// A missing ID returns false and sets the status to try again; a valid one tells the app
 		// through a PushRegistration broadcast.
 		if (_strRegistrationId == null || _strRegistrationId.length() == 0) {
 		    Logger.e("RegistrationID == null");
 		    fRet = false;
 			StaticMethods.setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
 		} else {

 			// Broadcast Nachricht senden
 			Intent intent = new Intent();
 			intent.setAction("com.Renrivo.android.slitte.broadcast_input_intent");
 			intent.putExtra("requestcode", Globals.eRequestCodes.PushRegistration.ordinal());
 			sendBroadcast(intent);

 		}

 		return fRet;
 	}

	@Override
	public void onUnregistered(Context _context) {
		Logger.enter();
		Logger.i("C2DM unregistered");

		// The stored ID is cleared to an empty string before the status is set to NO_PUSH.
		StaticMethods.setC2DMRegistrationIDInPrefs(_context, "");

		dontUsePush(_context);
	}

	@Override
	protected void showPushErrorMessage(Context _context, String _strErrorMessage) {
		Logger.enter();
		// Registration errors reach the user as a notification event on the event bus.
		EventBus.getNotificationInstance().post(new OnShowNotificationEvent(_strErrorMessage));
	}



	/**
	 * Builds the system notification: the title is the location_name string and the text is the
	 * alert, prefixed with "InterCom: " for IntercomNoti. Sound, vibration and speech come from
	 * per-type preference flags only when _bPlaySoundAndVibrate is true. A goal push whose goal
	 * setting is off returns before anything is posted. InterCom uses ID 14210 and every other
	 * type 6515, so each new notification replaces the one shown before in its group.
	 */
	@SuppressLint("InlinedApi")
	public void showNotification(Context _context, JsonPushBaseModel _jsonPushMessage, String _strType, long _lId, boolean _fIsHighPrio, Bitmap _bitmap, boolean _bPlaySoundAndVibrate) {
		Logger.enter();

		String    strMessage         = _jsonPushMessage.getAps().getAlert();

		if (_strType.equals("IntercomNoti")) {
			strMessage    = "InterCom: " + strMessage;
		}
		String    strTickerText      = strMessage;
		// first line ist immer der Spielort
		String strFirstLine = _context.getString(R.string.location_name);
		String    strSecondLine      = strMessage;

		Intent notificationIntent = new Intent(_context, SlitteSplashScreenActivity.class);
		notificationIntent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION");
		notificationIntent.putExtra("text", strMessage);
		notificationIntent.putExtra("type", _strType);
		// The id extra is added only when handlePayload could parse one from T.
		if (_lId != -1) {
			notificationIntent.putExtra("id", _lId);
		}

		notificationIntent.addFlags(0x00800000);


		// The request code comes from the current time cast to int, so each notification gets its
		// own PendingIntent instead of updating the extras of an earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(_context, (int) System.currentTimeMillis(), notificationIntent, 0);

		int nLightColor = _context.getResources().getColor(R.color.front_color);
		final NotificationCompat.Builder  notificationBuilder = new NotificationCompat.Builder(_context);



		notificationBuilder.setSmallIcon(R.drawable.push);
		notificationBuilder.setTicker(strTickerText);
		notificationBuilder.setContentTitle(strFirstLine);
		notificationBuilder.setContentText(strSecondLine);
		// The LED blinks in front_color, 500 ms on and 5000 ms off.
		notificationBuilder.setLights(nLightColor, 500, 5000);

		// Datum setzen
		Time tTempTime = new Time();
		tTempTime.setToNow();
		long lTimestamp = tTempTime.toMillis(true);

		notificationBuilder.setWhen(lTimestamp);

		notificationBuilder.setContentIntent(contentIntent);

		// Nach dem klick auf die Notification soll diese verschwinden
		notificationBuilder.setAutoCancel(true);

		// Each check only switches flags on and never off, and every setting defaults to false;
		// OrderNotification and PaymentNotification read the same order keys.
		if (_bPlaySoundAndVibrate) {

			boolean addSound = false;
			boolean addVibrate = false;
			boolean addSpeach = false;

			if (_strType.equals("IntercomNoti")) {
				// InterCom prüfen
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND", false)) {
					addSound = true;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE", false)) {
					addVibrate = true;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM_TEXT2SPEECH", false)) {
					addSpeach = true;
				}
			}

			// Order Notification Prüfen
			if (_strType.equals("OrderNotification")) {
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", false)) {
					addSound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", false)) {
					addVibrate = true;
				}
			}

			// News + Goal Pushs prüfen
			// - Wenn der Sound x.caf, y.caf oder z.caf ist, dann ist es ein Tor
			if (_strType.equals("1") && _jsonPushMessage.getAps() != null && _jsonPushMessage.getAps().getSound() != null && (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("x.caf") || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("y.caf") || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("z.caf"))) {
				// Only type "1" with sound x.caf, y.caf or z.caf counts as a goal; its master
				// switch defaults to true, and when it is off the method returns and no
				// notification appears.
				if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL", true)) {
					return;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND", false)) {
					addSound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE", false)) {
					addVibrate = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH", false)) {
					addSpeach = true;
				}
			}
			else if (_strType.equals("1") || _strType.contains("rss-Tapp")) {
				// Type "1" pushes that are not goals, and any type containing "rss-Tapp", use the
				// news settings.
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND", false)) {
					addSound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE", false)) {
					addVibrate = true;
				}
			}

			// Event Pushs prüfen
			if (_strType.equals("2")) {
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND", false)) {
					addSound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE", false)) {
					addVibrate = true;
				}
			}


			//Order Pushs prüfen
			if (_strType.equals("PaymentNotification")) {
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", false)) {
					addSound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", false)) {
					addVibrate = true;
				}
			}


			// Vibrate einschalten
			if (addVibrate) {
				// The pattern waits 0 ms and then vibrates for 100 ms.
				notificationBuilder.setVibrate(new long[]{0, 100});
			}

			// Wenn zugelassen, dann vorlesen
			if (addSpeach) {
				// Speech starts right away, before the notification is posted and whether or not
				// sound is enabled.
				m_textToSpeechManager.speakMessage(strMessage);
			}

			// Wenn Sound zugelassen, dann anhängen
			if (addSound) {
				// The sound is chosen by the payload's file name: x, y and z.caf map to tor,
				// gegentor and pfiff; i or intercom.caf to intercom; b, buchung or booking.caf to
				// buchung; any other name to new_notification. An empty name sets no sound.
				if (TextUtils.isEmpty(_jsonPushMessage.getAps().getSound())) {
					Logger.i("Kein Push Sound!");
				} else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("x.caf")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.tor));
				} else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("y.caf")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.gegentor));
				} else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("z.caf")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.pfiff));
				} else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("i.caf") || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("intercom.caf")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.intercom));
				} else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("b.caf") || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("buchung.caf") || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("booking.caf")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.buchung));
				} else {
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.new_notification));
				}
			}
		}


		// The style wraps the builder, and the notification is later built through the style so
		// the expanded text is kept.
		android.support.v4.app.NotificationCompat.BigTextStyle notificationStyle = new android.support.v4.app.NotificationCompat.BigTextStyle(notificationBuilder);
		notificationStyle.setBigContentTitle(strFirstLine);
		notificationStyle.bigText(strSecondLine);

		Notification notification;

		if (_strType.equalsIgnoreCase("IntercomNoti")) {

			// Page admins see the unread-thread count, with the singular string for exactly 1; the
			// position summary below replaces this text when more than one message is stored.
			if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false)) {
				int iUnreadCount = DBInterComManager.getInstance().getUnreadInterComThreadsCount();
				if (iUnreadCount > 0) {
					if (iUnreadCount == 1) {
						notificationStyle.setSummaryText(iUnreadCount + SlitteApp.getAppContext().getString(R.string.unread_thread));
					}
					else {
						notificationStyle.setSummaryText(iUnreadCount + SlitteApp.getAppContext().getString(R.string.unread_threads));
					}
				}
			}

			// Pending Intents for Next/Prev (Actions)
			ArrayList<JsonPushBaseModel> alDataModel = new ArrayList<>();

			// Works on a copy of the stored InterCom list, whose size bounds the next and previous
			// targets.
			alDataModel.addAll(C2DMMessageManager.getInstance().getAllInterComNotifications());
			if (alDataModel.size() > 1) {

				Intent nextMailIntent = new Intent(_context, ShowNextNotificationBroadcastReceiver.class);
				nextMailIntent.setAction("com.Renrivo.android.PENDING_ACTION");
				nextMailIntent.putExtra("intent_extra_use_intercom", true);
				// The next target is clamped to the last entry: with 3 messages and index 2 it
				// stays 2. The previous target is clamped to 0 in the same way.
				nextMailIntent.putExtra("intent_extra_notification_id", _jsonPushMessage.getIndex() < alDataModel.size() - 1 ? _jsonPushMessage.getIndex() + 1 : (alDataModel.size() - 1));
				// With a fixed request code and FLAG_UPDATE_CURRENT, each new notification
				// rewrites the extras of the existing pending intent for that receiver.
				PendingIntent pendingNextMailIntentInterCom = PendingIntent.getBroadcast(_context, 1, nextMailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent prevMailIntent = new Intent(_context, ShowPrevNotificationBroadcastReceiver.class);
				prevMailIntent.setAction("com.Renrivo.android.PENDING_ACTION");
				prevMailIntent.putExtra("intent_extra_use_intercom", true);
				prevMailIntent.putExtra("intent_extra_notification_id", _jsonPushMessage.getIndex() <= 0 ? 0 : (_jsonPushMessage.getIndex() - 1));
				PendingIntent pendingPrevMailIntentInterCom = PendingIntent.getBroadcast(_context, 1, prevMailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notificationBuilder.addAction(R.drawable.bttn_icon_arrowleft, _context.getString(R.string.prev_captionbar_message), pendingPrevMailIntentInterCom);
				notificationBuilder.addAction(R.drawable.bttn_icon_arrowright, _context.getString(R.string.next_captionbar_message), pendingNextMailIntentInterCom);
				// For example, index 1 of 4 stored messages shows "2/4" followed by the count
				// caption.
				notificationStyle.setSummaryText((_jsonPushMessage.getIndex() + 1) + "/" + alDataModel.size() + _context.getString(R.string.count_captionbar_messages));
			}

			// delete notification counter intent

			Intent deleteIntent = new Intent(_context, ClearNotificationCounterBroadcastReceiver.class);
			// Tells the receiver to clear the InterCom counter instead of the general one; request
			// code 1, like the actions above, keeps it apart from the other notifications' one.
			deleteIntent.putExtra(ClearNotificationCounterBroadcastReceiver.USE_INTERCOM, true);
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(_context, 1, deleteIntent, 0));

			// Nach dem klick auf die Notification soll diese verschwinden
			notificationBuilder.setAutoCancel(true);

			// build the notification
			notification = notificationStyle.build();

			NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed ID makes each InterCom notification replace the previous one.
			notificationManager.notify(14210, notification);
		}
		else {
			// Pending Intents for Next/Prev (Actions)
			ArrayList<JsonPushBaseModel> alDataModel = new ArrayList<>();

			alDataModel.addAll(C2DMMessageManager.getInstance().getAllNotifications());

			if (alDataModel.size() > 1) {


				Intent nextMailIntent = new Intent(_context, ShowNextNotificationBroadcastReceiver.class);
				nextMailIntent.setAction("com.Renrivo.android.PENDING_ACTION");
				nextMailIntent.putExtra("intent_extra_notification_id", _jsonPushMessage.getIndex() < alDataModel.size() - 1 ? _jsonPushMessage.getIndex() + 1 : (alDataModel.size() - 1));
				// Request code 0 keeps these pending intents apart from the InterCom ones, which
				// use 1.
				PendingIntent pendingNextMailIntent = PendingIntent.getBroadcast(_context, 0, nextMailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent prevMailIntent = new Intent(_context, ShowPrevNotificationBroadcastReceiver.class);
				prevMailIntent.setAction("com.Renrivo.android.PENDING_ACTION");
				prevMailIntent.putExtra("intent_extra_notification_id", _jsonPushMessage.getIndex() <= 0 ? 0 : (_jsonPushMessage.getIndex() - 1));
				PendingIntent pendingPrevMailIntent = PendingIntent.getBroadcast(_context, 0, prevMailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notificationBuilder.addAction(R.drawable.bttn_icon_arrowleft, _context.getString(R.string.prev_captionbar_message), pendingPrevMailIntent);
				notificationBuilder.addAction(R.drawable.bttn_icon_arrowright, _context.getString(R.string.next_captionbar_message), pendingNextMailIntent);
				notificationStyle.setSummaryText((_jsonPushMessage.getIndex() + 1) + "/" + alDataModel.size() + _context.getString(R.string.count_captionbar_messages));
			}

			// Delete Intent
			Intent deleteIntent = new Intent(_context, ClearNotificationCounterBroadcastReceiver.class);
			// Without the USE_INTERCOM extra, dismissing this notification clears the general
			// counter.
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(_context, 0, deleteIntent, 0));

			// Nach dem klick auf die Notification soll diese verschwinden
			notificationBuilder.setAutoCancel(true);

			// build the notification
			notification = notificationStyle.build();

			NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(6515, notification);
		}
	}

	/**
	 * These three overrides give the base class localized texts for a missing account, failed
	 * authentication and too many registrations.
	 */
	@Override
	protected String getAccountMissingMessage() {
		return SlitteApp.getAppContext().getString(R.string.no_google_acc_found);
	}

	@Override
	protected String getAuthenticationFailedMessage() {
		return SlitteApp.getAppContext().getString(R.string.wrong_google_acc_password);
	}

	@Override
	protected String getTooManyRegistrationsMessage() {
		return SlitteApp.getAppContext().getString(R.string.tomany_apps_which_get_receive_messages);
	}

}
