/*
 * Downloads the site's content (tabs, ticker, RSS, events, albums, articles, settings and cover
 * images) into the local databases and Preferences, and makes the account, staff, picture upload
 * and test-push calls to the web service. Almost every call builds a JSON request with a ReqData
 * block from getRequestData, sends it through the inherited sendRequest, and judges the answer
 * with isResponseOK. getSlitteData is the main sync path. It sends the stored data versions and
 * RSS tab timestamps, writes each returned section in a fixed order while posting splash progress,
 * and stores the new versions only at the end. State is shared through Preferences and SlitteApp,
 * and isDataTransferStoped can cut a running sync short. Push registration is a separate form POST
 * that does not use the JSON channel.
 */
package com.Renrivo.android.slitte.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleImage;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.CoverData;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.Location;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.StaffValidation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnLinkedAccountsEvent;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.json.JsonLocationDataModel;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.network.data.ResponseStatusType;
import com.Renrivo.android.slitte.network.data.TerminalProfileData;
import com.Renrivo.android.threads.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holt die Inhalte der Seite (Tabs, Ticker, Events, Alben, Artikel, Einstellungen) vom Server und
 * schreibt sie in die Datenbank; dazu die Aufrufe rund um Konto, Push und Ticker.
 * 
 * Jeder Aufruf geht als JSON an die Funktion des Slitte- bzw. BarForce-Webservice. Die Antwort
 * traegt ein "ResponseStatus"-Objekt; StatusCode 0 (ResponseStatusType.OK) heisst Erfolg.
 */
public class SlitteDataConnector extends NetworkConnectorInterface
{
	/** Versionsschluessel der Antwort, die Preferences, unter denen sie gespeichert werden, und die Liste der Antwort dazu */
	private static final String[][]	VERSIONS	=
												{
												{ "Ticker", "dbversion_ticker", "News" },
												{ "Events", "dbversion_events", "Events" },
												{ "ETickets", "dbversion_etickets", "ETickets" },
												{ "Albums", "dbversion_albums", "Albums" },
												{ "Articles", "dbversion_articles", "Articles" } };

	/**
	 * Holt die Daten der angegebenen Art vom Server und speichert sie. Gesendet werden die
	 * gespeicherten Datenversionen; der Server liefert nur die Teile, deren Version sich geaendert
	 * hat. All holt alles und meldet das Geraet fuer Push an.
	 * 
	 * @param _eType
	 *            Art der Daten
	 * @return true, wenn die Daten geholt und gespeichert wurden
	 */
	public boolean getSlitteData(Globals.eDataTypes _eType)
	{
		Logger.enter();
		Context context = SlitteApp.getAppContext();

		// The push-only request skips the content download and returns the push result directly,
		// before setIsDownloading is ever set.
		if (_eType == Globals.eDataTypes.PushRegistration)
		{
			return registerForPush();
		}

		boolean bSuccess = false;
		// The downloading flag is set before the try and cleared after the catch, so it is reset
		// both on success and after any Throwable.
		setIsDownloading(true);
		try
		{
			JSONObject jsonVersions = new JSONObject();
			// The tabs timestamp is read with a 0L default, so a device that has never stored tabs
			// sends 0 here as well.
			jsonVersions.put("Tabs", Preferences.getPreference(context, "PREF_TAPP_TIMESTAMP", 0L));
			// Ohne Tabs-Zeitstempel (erster Start oder nach dem Zuruecksetzen der Datenbank) ist die
			// Datenbank leer: dann alles neu holen, egal welche Datenversionen noch gespeichert sind
			boolean bFullReload = !Preferences.exists(context, "PREF_TAPP_TIMESTAMP");
			for (String[] straVersion : VERSIONS)
			{
				// Each VERSIONS row adds its response key with the stored int from its preference
				// key. On a full reload every row sends 0, for example
				// {"Tabs":0,"Ticker":0,"Events":0,"ETickets":0,"Albums":0,"Articles":0}.
				jsonVersions.put(straVersion[0], bFullReload ? 0 : Preferences.getPreference(context, straVersion[1], 0));
			}

			// Zeitstempel der RSS-Tabs: der Server liefert nur neuere Eintraege
			JSONObject jsonRSSTabs = new JSONObject();
			// A null result means there are no RSS tabs, and an empty RSSTabs object is sent
			// instead.
			HashMap<String, Tab> hmRSSTabs = DBTabsManager.getInstance().getTabs(true);
			if (hmRSSTabs != null)
			{
				for (Tab tab : hmRSSTabs.values())
				{
					// Entries are keyed by tab name, and saveRSS later finds tabs again by the
					// same name.
					jsonRSSTabs.put(tab.getName(), tab.toJSONTimestamp());
				}
			}

			JSONObject jsonRequest = new JSONObject();
			// Only this request passes the actual data type to getRequestData; the other calls
			// pass None.
			jsonRequest.put("ReqData", getRequestData(true, _eType));
			jsonRequest.put("DataType", _eType.name());
			jsonRequest.put("Versions", jsonVersions);
			jsonRequest.put("RSSTabs", jsonRSSTabs);

			// isResponseOK accepts a null response, so a failed request just leaves bSuccess false
			// without throwing.
			JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE, "GetSlitteData", jsonRequest, true);
			if (isResponseOK(jsonResponse))
			{
				// getJSONObject throws when Versions is missing. The catch below then fails the
				// whole sync before anything has been written.
				JSONObject jsonNewVersions = jsonResponse.getJSONObject("Versions");
				// Progress is posted as 20, 40, 60 and 80 between the save groups; this method
				// never posts 100.
				postProgress(20);

				// isNull is true for both a missing key and a JSON null, so sections the server
				// leaves out keep their stored data untouched.
				if (!jsonResponse.isNull("Settings"))
				{
					Settings settings = new Settings(jsonResponse.getJSONObject("Settings"));
					SlitteApp.setSettings(settings);
					// The cover and splash images are downloaded synchronously here, before any
					// database section is written.
					saveCoverImages(settings, new CoverData(jsonResponse), jsonResponse.optJSONObject("TickerBranding"));
				}
				if (!jsonResponse.isNull("Location"))
				{
					SlitteApp.setLocation(new Location(jsonResponse.getJSONObject("Location")));
					// The same Location object is parsed into two separate models.
					SlitteApp.setLocationData(new JsonLocationDataModel(jsonResponse.getJSONObject("Location")));
				}
				if (!jsonResponse.isNull("TerminalProfileData"))
				{
					// TerminalProfileData is built from the whole response, not from the
					// sub-object tested above.
					SlitteApp.setTerminalProfilData(new TerminalProfileData(jsonResponse));
				}
				if (!jsonResponse.isNull("Tabs"))
				{
					saveTabs(jsonResponse.getJSONArray("Tabs"));
					// Unlike the other versions, the tabs timestamp is stored right after the tabs
					// are saved. If saveTabs throws, the old timestamp stays and the tabs are
					// requested again on the next sync. A missing Tabs entry in Versions throws
					// from getLong.
					Preferences.setPreference(context, "PREF_TAPP_TIMESTAMP", jsonNewVersions.getLong("Tabs"));
				}
				postProgress(40);
				if (!jsonResponse.isNull("News"))
				{
					saveTicker(jsonResponse.getJSONArray("News"));
				}
				if (!jsonResponse.isNull("RSS"))
				{
					saveRSS(jsonResponse.getJSONObject("RSS"));
				}
				postProgress(60);
				// Events are saved when either list is present, and the absent one arrives as null
				// through optJSONArray. saveEvents clears both stored lists, so a response with
				// only ETickets leaves no stored plain events.
				if (!jsonResponse.isNull("Events") || !jsonResponse.isNull("ETickets"))
				{
					saveEvents(jsonResponse.optJSONArray("Events"), jsonResponse.optJSONArray("ETickets"));
				}
				if (!jsonResponse.isNull("Albums"))
				{
					saveAlbums(jsonResponse.getJSONArray("Albums"));
				}
				postProgress(80);
				if (!jsonResponse.isNull("Articles"))
				{
					// The whole response is passed because article data spreads over several keys
					// (areas, groups, option groups, articles, images).
					saveArticles(jsonResponse);
				}

				// Versionen erst nach dem Speichern der zugehoerigen Daten ablegen, nur fuer gelieferte Daten
				for (String[] straVersion : VERSIONS)
				{
					// A version is stored only when Versions has its key, its list in the response
					// is not null, and the transfer was not stopped. Example: Versions.Events = 7
					// with Events null leaves dbversion_events unchanged, so the old version is
					// sent again next time.
					if (jsonNewVersions.has(straVersion[0]) && !jsonResponse.isNull(straVersion[2]) && !isDataTransferStoped())
					{
						Preferences.setPreference(context, straVersion[1], jsonNewVersions.getInt(straVersion[0]));
					}
				}
				// A stop during saving turns the whole result false, even though some sections may
				// already be written.
				bSuccess = !isDataTransferStoped();
			}
		}
		catch (Throwable t)
		{
			// Any Throwable lands here, including JSON errors from a malformed response or a save
			// method.
			Logger.e(ExceptionUtils.getStackTrace(t));
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
			bSuccess = false;
		}
		setIsDownloading(false);

		if (bSuccess && _eType == Globals.eDataTypes.All)
		{
			// Push registration runs only after a successful full load, and its result replaces
			// bSuccess. A failed registration therefore reports the whole call as failed, although
			// the data is already saved.
			bSuccess = registerForPush();
		}
		return bSuccess;
	}

	/**
	 * Speichert die Push-Einstellungen auf dem Server.
	 * 
	 * @return true, wenn der Server sie uebernommen hat
	 */
	public boolean saveSettings(Settings _settings)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("PushSettings", _settings.pushSettingsToJSON());
			// The call is true only when the response carries a ResponseStatus whose code equals
			// the OK ordinal.
			return isResponseOK(sendRequest(eWebServiceType.SLITTE, "SavePushSettings", jsonRequest, true));
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Sendet die Geraetedaten (inkl. Geraetename des Kiosk-Modus) an den Server.
	 */
	public void sendDeviceData()
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			// This is the only request here built with false as the first getRequestData argument.
			jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
			// The response is ignored, and failures are only logged.
			sendRequest(eWebServiceType.SLITTE, "SaveDeviceData", jsonRequest, false);
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Fragt ab, ob das Facebook-Konto mit einem Kartenkonto verknuepft ist. Ist es verknuepft, wird
	 * _callback aufgerufen, sonst der Dialog zum Verknuepfen gezeigt.
	 */
	public void getLinkedAccounts(Activity _activity, int _iDialogTextId, ICallback _callback)
	{
		Logger.enter();
		// The Boolean is tri-state: null means the request or the response failed, which is
		// different from "not linked".
		Boolean bLinked = loadLinkedAccounts();

		if (bLinked == null)
		{
			// The dialog is posted to the UI thread, so this method may run on a background
			// thread. No click listener is given, so OK only closes it.
			showOkDialog(_activity, SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text), null);
		}
		else if (bLinked)
		{
			if (_callback != null)
			{
				// The callback runs on the calling thread, not necessarily the UI thread.
				_callback.callback();
			}
		}
		else
		{
			DialogManager.showTobitCardDialog(_activity, _iDialogTextId, _callback);
		}
	}

	/**
	 * Fragt die verknuepften Konten ohne Dialog ab und meldet das Ende mit OnLinkedAccountsEvent.
	 */
	public void getLinkedAccountsSilent()
	{
		Logger.enter();
		// The event is posted with true whatever loadLinkedAccounts returned, including null on
		// failure.
		loadLinkedAccounts();
		EventBus.getInstance().post(new OnLinkedAccountsEvent(true));
	}

	/**
	 * Verknuepft das Facebook-Konto mit dem Kartenkonto (Login und Passwort). Bei Erfolg wird
	 * _callback aufgerufen, sonst die Meldung des Servers gezeigt und danach wieder der Dialog.
	 */
	public void linkAccountWithFacebook(final Activity _activity, String _strUserName, String _strPassword, final ICallback _callback, final int _iDialogTextId)
	{
		Logger.enter();
		// This default text is shown when the request throws or the server sends no status
		// message.
		String strMessage = SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text);
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("LoginName", _strUserName);
			// The password is sent only as the output of StaticMethods.createMD5Password, never as
			// given.
			jsonRequest.put("PasswordHash", StaticMethods.createMD5Password(_strPassword));

			JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE, "LinkAccount", jsonRequest, true);
			if (isResponseOK(jsonResponse))
			{
				// PersonID is optional: storeLinkedAccount sets the linked flag even when it is
				// empty, and only skips storing the id.
				storeLinkedAccount(jsonResponse.optString("PersonID", null));
				EventBus.getInstance().post(new OnLinkedAccountsEvent(true));
				if (_callback != null)
				{
					_callback.callback();
				}
				// Returning here skips the failure dialog below.
				return;
			}
			ResponseStatus status = getResponseStatus(jsonResponse);
			if (status != null && !TextUtils.isEmpty(status.getStatusMessage()))
			{
				strMessage = status.getStatusMessage();
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}

		// After a failure, OK dismisses the message and reopens the card dialog with the same text
		// id and callback, so the user can retry.
		showOkDialog(_activity, strMessage, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface _dialog, int _iWhich)
			{
				_dialog.dismiss();
				DialogManager.showTobitCardDialog(_activity, _iDialogTextId, _callback);
			}
		});
	}

	/**
	 * Checkt den Benutzer an der Location ein.
	 * 
	 * @return Status des Servers oder null bei Fehler
	 */
	public ResponseStatus checkInUser()
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			// The status is returned whatever its code, so callers must check the code themselves.
			// The result is null when no response or no status came back.
			return getResponseStatus(sendRequest(eWebServiceType.SLITTE, "CheckIn", jsonRequest, true));
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	/**
	 * Prueft im Hintergrund, ob die Person (PersonID oder Facebook-ID) Mitarbeiter ist, und ruft
	 * danach _callback im UI-Thread auf. Mitarbeiter werden in den Preferences vermerkt.
	 */
	public void isUserStaff(final String _strId, IValueCallback<Boolean> _callback)
	{
		Logger.enter();
		// StaffValidation carries the callback, the raw response and the outcome from the
		// background step to onPostExecute.
		StaffValidation staffValidation = new StaffValidation();
		staffValidation.setCallback(_callback);

		// doInBackground does the network call off the UI thread, and onPostExecute then runs on
		// the UI thread with the same StaffValidation object.
		TaskExecutor.executeAsyncTask(new AsyncTask<StaffValidation, Void, StaffValidation>()
		{
			@Override
			protected StaffValidation doInBackground(StaffValidation... _params)
			{
				StaffValidation validation = _params[0];
				try
				{
					JSONObject jsonRequest = new JSONObject();
					jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
					jsonRequest.put("ID", _strId);
					JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE, "IsUserStaff", jsonRequest, true);
					validation.setResult(jsonResponse);
					// optBoolean yields false when IsStaff is absent, so the status is true only
					// for an OK response that explicitly says IsStaff true.
					validation.setStatus(isResponseOK(jsonResponse) && jsonResponse.optBoolean("IsStaff"));
				}
				catch (Throwable t)
				{
					Logger.e(ExceptionUtils.getStackTrace(t));
				}
				return validation;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(StaffValidation _validation)
			{
				// The staff preferences are written only on a positive result; a negative result
				// leaves values from an earlier check in place.
				if (_validation.getStatus())
				{
					Context context = SlitteApp.getAppContext();
					// optString gives an empty string for any field the server omits.
					Preferences.setPreference(context, "PREF_PROMODUS_STAFF_PersonID", _validation.getResult().optString("PersonID"));
					Preferences.setPreference(context, "PREF_PROMODUS_STAFF_FBID", _validation.getResult().optString("FacebookID"));
					Preferences.setPreference(context, "PREF_PROMODUS_STAFF_FBNAME", _validation.getResult().optString("Name"));
				}
				if (_validation.getCallback() != null)
				{
					_validation.getCallback().callback(_validation.getStatus());
				}
			}
		}, staffValidation);
	}

	/**
	 * Loescht einen Tickereintrag auf dem Server und danach in der Datenbank.
	 * 
	 * @return true, wenn der Server den Eintrag geloescht hat
	 */
	public boolean deleteTickerEntry(long _lNewsId)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("ID", _lNewsId);
			if (isResponseOK(sendRequest(eWebServiceType.SLITTE, "DeleteTickerEntry", jsonRequest, true)))
			{
				// The local row is removed only after the server confirms, so a failed request
				// keeps the entry in the database.
				DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "_id=?", new String[] { String.valueOf(_lNewsId) });
				return true;
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Sperrt die Karte der Person.
	 */
	public AccountResult lockCard(String _strPersonId)
	{
		Logger.enter();
		// Passing null for RFID and password leaves those keys out of the request entirely.
		return sendAccountRequest("LockCard", _strPersonId, null, null);
	}

	/**
	 * Ordnet der Person eine Karte zu (gescannt: RFID; von Hand: Kartennummer und Passwort).
	 */
	public AccountResult setPersonRFID(String _strRfid, String _strPersonId, String _strPassword)
	{
		Logger.enter();
		return sendAccountRequest("SetPersonRFID", _strPersonId, _strRfid, _strPassword);
	}

	/**
	 * Laedt ein aufgenommenes Bild hoch und gibt dessen URL mit OnChoosePictureEvent an die Seite
	 * weiter, die es angefordert hat.
	 */
	public void sendTakenPicture(String _strPath)
	{
		Logger.enter();
		if (_strPath == null)
		{
			return;
		}
		try
		{
			File file = new File(_strPath);
			// The buffer is sized to the file length cast to int, and the whole file is read into
			// memory before encoding.
			byte[] baData = new byte[(int) file.length()];
			InputStream inputStream = new FileInputStream(file);
			int iRead = 0;
			while (iRead < baData.length)
			{
				// read may return fewer bytes than asked, so the loop continues from the running
				// offset until the buffer is full.
				iRead += inputStream.read(baData, iRead, baData.length - iRead);
			}
			inputStream.close();

			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("FileName", file.getName());
			// NO_WRAP produces Base64 without line breaks, so the data is a single JSON string
			// value.
			jsonRequest.put("Data", Base64.encodeToString(baData, Base64.NO_WRAP));

			JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE, "UploadPicture", jsonRequest, true);
			if (isResponseOK(jsonResponse))
			{
				// getString throws when URL is missing. The catch then logs it and no event is
				// posted.
				EventBus.getInstance().post(new OnChoosePictureEvent(jsonResponse.getString("URL")));
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Bittet den Server, eine Test-Push-Nachricht an dieses Geraet zu schicken.
	 */
	public void sendTestpush()
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			// The request's answer is not examined; the test message itself is the result.
			sendRequest(eWebServiceType.SLITTE, "SendTestpush", jsonRequest, false);
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Meldet, ob die Test-Push-Nachricht angekommen ist.
	 */
	public void sendTestpushFeedback(boolean _bSuccess)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("Success", _bSuccess);
			sendRequest(eWebServiceType.SLITTE, "TestpushFeedback", jsonRequest, false);
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Meldet das Geraet mit seiner Push-ID und den Push-Einstellungen bei der Versionspruefung an
	 * (Globals.URL_REGISTER_FOR_PUSH, dieselben Parameter wie ClientVersionChecker). Angemeldet ist
	 * es, wenn die Antwort einen Status traegt.
	 */
	private boolean registerForPush()
	{
		Logger.enter();
		Context context = SlitteApp.getAppContext();
		// Without a network connection or after a stop, the method returns false without sending
		// anything.
		if (!StaticMethods.hasNetworkConnection(context) || isDataTransferStoped())
		{
			return false;
		}
		String strRegistrationId = StaticMethods.getC2DMRegistrationIDFromPrefs(context);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("os", "Android"));
		nameValuePairs.add(new BasicNameValuePair("version", Integer.toString(StaticMethods.getVersionCode(context))));
		nameValuePairs.add(new BasicNameValuePair("siteid", SlitteApp.getAppName()));
		nameValuePairs.add(new BasicNameValuePair("udid", DeviceIdentifier.getDeviceIdentifier(context)));
		// A missing registration id is sent as an empty string rather than omitted.
		nameValuePairs.add(new BasicNameValuePair("regid", strRegistrationId == null ? "" : strRegistrationId));
		nameValuePairs.add(new BasicNameValuePair("fbid", Preferences.getPreference(context, "facebook_id", "")));
		// The push flags are sent as the int preferences, each defaulting to 0.
		nameValuePairs.add(new BasicNameValuePair("news", Integer.toString(Preferences.getPreference(context, "push_news", 0))));
		nameValuePairs.add(new BasicNameValuePair("events", Integer.toString(Preferences.getPreference(context, "push_events", 0))));
		nameValuePairs.add(new BasicNameValuePair("confirm", Integer.toString(Preferences.getPreference(context, "push_confirm", 0))));
		nameValuePairs.add(new BasicNameValuePair("intercom", Integer.toString(Preferences.getPreference(context, "push_intercom", 0))));
		try
		{
			HttpPost httpPost = new HttpPost(Globals.URL_REGISTER_FOR_PUSH);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// Any HTTP status other than 200 gives false.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// Success depends only on a non-empty Status field in the body, whatever its
				// value. No ResponseStatus code is checked here, unlike the JSON calls.
				return !TextUtils.isEmpty(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).optString("Status"));
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Holt die mit dem Facebook-Konto verknuepften Konten und vermerkt das Ergebnis.
	 * 
	 * @return true/false fuer verknuepft/nicht verknuepft, null bei Fehler
	 */
	private Boolean loadLinkedAccounts()
	{
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE, "GetLinkedAccounts", jsonRequest, true);
			if (isResponseOK(jsonResponse))
			{
				JSONArray jsonAccounts = jsonResponse.optJSONArray("LinkedAccounts");
				// Only the first linked account's PersonID is stored.
				if (jsonAccounts != null && jsonAccounts.length() > 0)
				{
					storeLinkedAccount(jsonAccounts.getJSONObject(0).optString("PersonID", null));
					return true;
				}
				// The flag is written explicitly as false, so a link recorded earlier is cleared
				// when the server reports none.
				Preferences.setPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false);
				return false;
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		// null is reached on an exception or a non-OK response.
		return null;
	}

	private void storeLinkedAccount(String _strPersonId)
	{
		Preferences.setPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", true);
		// An empty or null id keeps whatever person_id was stored before.
		if (!TextUtils.isEmpty(_strPersonId))
		{
			Preferences.setPreference(SlitteApp.getAppContext(), "person_id", _strPersonId);
		}
	}

	private AccountResult sendAccountRequest(String _strFunction, String _strPersonId, String _strRfid, String _strPassword)
	{
		AccountResult retval = new AccountResult();
		// These defaults are returned unchanged when the request throws or the response carries no
		// status.
		retval.setStatusCode(-1);
		retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			// A null person id is sent as an empty string.
			jsonRequest.put("PersonID", _strPersonId == null ? "" : _strPersonId);
			if (_strRfid != null)
			{
				jsonRequest.put("RFID", _strRfid);
			}
			if (_strPassword != null)
			{
				jsonRequest.put("PasswordHash", StaticMethods.createMD5Password(_strPassword));
			}
			// The account calls use eWebServiceType.BARFORCE; every other JSON call here uses
			// SLITTE.
			ResponseStatus status = getResponseStatus(sendRequest(eWebServiceType.BARFORCE, _strFunction, jsonRequest, true));
			if (status != null)
			{
				// The server's code and message are copied even when the code is not OK, so the
				// caller sees the server's own error.
				retval.setStatusCode(status.getStatusCode());
				retval.setStatusMessage(status.getStatusMessage());
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return retval;
	}

	/**
	 * Ersetzt die Tabs: alle Tabs ausser den festen und den RSS-Tabs werden geloescht, dann die
	 * gelieferten gespeichert.
	 */
	private void saveTabs(JSONArray _jsonTabs) throws Exception
	{
		// Existing tabs are cleared before adding. If a later entry fails to parse, the tabs added
		// so far stay, and the exception propagates to getSlitteData.
		DBTabsManager.getInstance().deleteAll();
		for (int i = 0; i < _jsonTabs.length(); i++)
		{
			DBTabsManager.getInstance().addTab(new Tab(_jsonTabs.getJSONObject(i)), true);
		}
	}

	/**
	 * Ersetzt die Tickereintraege. Gelesene Eintraege bleiben gelesen; beim ersten Laden gelten
	 * alle als gelesen.
	 */
	private void saveTicker(JSONArray _jsonNews) throws Exception
	{
		// This method only reads the flag, so its default of true applies while the preference is
		// unset.
		boolean bFirstLoad = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true);
		HashSet<Long> hsReadIds = new HashSet<Long>();
		// Read ids are collected before the delete so the read state survives the replacement.
		for (News news : DBNewsManager.getInstance().getNews(null, 0))
		{
			if (news.isRead())
			{
				hsReadIds.add(news.getId());
			}
		}

		// Only rows whose tappname is empty are deleted; rows with a tappname are kept.
		DBNewsManager.getInstance().del(DBNewsManager.NEWS_TABLE, "tappname=''");
		// A stop ends the loop early, leaving the ticker only partly filled after the delete.
		for (int i = 0; i < _jsonNews.length() && !isDataTransferStoped(); i++)
		{
			JSONObject jsonNews = _jsonNews.getJSONObject(i);
			// Example: id 12 was read before and comes back, so it is stored as read. A new id 15
			// is stored unread unless this is the first load.
			DBNewsManager.getInstance().addNews(jsonNews, bFirstLoad || hsReadIds.contains(jsonNews.optLong("ID")));
		}
	}

	/**
	 * Speichert neue RSS-Eintraege je Tab; der Zeitstempel des Tabs wird dabei nachgezogen.
	 */
	private void saveRSS(JSONObject _jsonRSS) throws Exception
	{
		Iterator<String> itTabNames = _jsonRSS.keys();
		while (itTabNames.hasNext())
		{
			String strTabName = itTabNames.next();
			// getTab may return null for an unknown name; the value is passed on to addNews as it
			// is.
			Tab tab = DBTabsManager.getInstance().getTab(strTabName);
			JSONArray jsonNews = _jsonRSS.getJSONArray(strTabName);
			for (int i = 0; i < jsonNews.length(); i++)
			{
				// RSS entries are appended unread without deleting existing ones, since the
				// request asked only for entries newer than each tab's timestamp.
				DBNewsManager.getInstance().addNews(jsonNews.getJSONObject(i), false, tab);
			}
		}
	}

	/**
	 * Ersetzt Events und E-Tickets. Ein Event, das in beiden Listen steht, wird einmal mit beiden
	 * Flags gespeichert.
	 */
	private void saveEvents(JSONArray _jsonEvents, JSONArray _jsonETickets) throws Exception
	{
		HashMap<Long, Event> hmEvents = new HashMap<Long, Event>();
		// Pass 0 reads the events list and pass 1 the e-tickets list, and both are merged by ID.
		// Example: ID 5 in both lists gives one Event with both flags set to 1, whose fields come
		// from the events entry because it is parsed first.
		for (int iList = 0; iList < 2; iList++)
		{
			JSONArray jsonList = iList == 0 ? _jsonEvents : _jsonETickets;
			for (int i = 0; jsonList != null && i < jsonList.length(); i++)
			{
				JSONObject jsonEvent = jsonList.getJSONObject(i);
				// getLong throws when an entry has no ID, which aborts the save before anything is
				// deleted.
				Event event = hmEvents.get(jsonEvent.getLong("ID"));
				if (event == null)
				{
					event = createEvent(jsonEvent);
					hmEvents.put(event.getId(), event);
				}
				if (iList == 0)
				{
					event.setIsEvent(1);
				}
				else
				{
					event.setIsETicket(1);
				}
			}
		}

		// The deletes happen only after the map is fully built, so a parse error above leaves the
		// old events intact.
		DBEventsManager.getInstance().deleteAllEvents();
		DBEventsManager.getInstance().deleteAllETickets();
		for (Event event : hmEvents.values())
		{
			DBEventsManager.getInstance().addEvent(event);
		}
	}

	private Event createEvent(JSONObject _jsonEvent) throws Exception
	{
		Event event = new Event();
		// ID is the only required field. Missing strings become "" and missing numbers become 0.
		event.setId(_jsonEvent.getLong("ID"));
		event.setName(_jsonEvent.optString("Name"));
		event.setDescription(_jsonEvent.optString("Description"));
		event.setStartTimeInt(_jsonEvent.optInt("StartTime"));
		event.setEndTimeInt(_jsonEvent.optInt("EndTime"));
		event.setLocation(_jsonEvent.optString("Location"));
		event.setStreet(_jsonEvent.optString("Street"));
		event.setZIP(_jsonEvent.optString("ZIP"));
		event.setCity(_jsonEvent.optString("City"));
		event.setFacebookID(_jsonEvent.optString("FacebookID"));
		event.setLatitude(_jsonEvent.optDouble("Latitude", 0));
		event.setLongitude(_jsonEvent.optDouble("Longitude", 0));
		event.setAttending(_jsonEvent.optInt("Attending"));
		event.setDeclined(_jsonEvent.optInt("Declined"));
		event.setInvited(_jsonEvent.optInt("Invited"));
		event.setMayBe(_jsonEvent.optInt("MayBe"));
		event.setPrivacy(_jsonEvent.optString("Privacy"));
		event.setTimestamp(_jsonEvent.optLong("TimeStamp"));
		// The isNull check stores a real null for a missing or JSON-null link instead of a text
		// value.
		event.setPictureLink(_jsonEvent.isNull("PictureLink") ? null : _jsonEvent.getString("PictureLink"));
		event.setURL(_jsonEvent.isNull("URL") ? null : _jsonEvent.getString("URL"));
		event.setETicketId(_jsonEvent.optLong("ETicketID"));
		event.setCreationTimestamp(_jsonEvent.optLong("CreationTimeStamp"));
		event.setEventPrice(_jsonEvent.optInt("EventPrice"));
		return event;
	}

	/**
	 * Speichert die Alben mit ihren Bildern; Alben, die der Server nicht mehr liefert, werden
	 * geloescht.
	 */
	private void saveAlbums(JSONArray _jsonAlbums) throws Exception
	{
		ArrayList<Album> alOldAlbums = DBAlbumsManager.getInstance().getAlbums();
		// A null list from getAlbums counts as the first start, while an empty list does not. The
		// flag is passed on to addAlbum.
		boolean bFirstStart = alOldAlbums == null;
		HashSet<Long> hsAlbumIds = new HashSet<Long>();

		for (int i = 0; i < _jsonAlbums.length(); i++)
		{
			DBAlbumsManager.getInstance().addAlbum(_jsonAlbums.getJSONObject(i), bFirstStart);
			hsAlbumIds.add(_jsonAlbums.getJSONObject(i).getLong("AlbumID"));
		}
		// Stored albums absent from the response are removed together with their images. Example:
		// stored 1, 2, 3 and received 1, 3 removes album 2.
		for (int i = 0; alOldAlbums != null && i < alOldAlbums.size(); i++)
		{
			if (!hsAlbumIds.contains(alOldAlbums.get(i).getId()))
			{
				DBAlbumsManager.getInstance().deleteAlbum(alOldAlbums.get(i).getId());
				DBAlbumsManager.getInstance().deleteImages(alOldAlbums.get(i).getId());
			}
		}
	}

	/**
	 * Speichert Artikelbereiche, -gruppen, Optionsgruppen, Artikel und Bilder. Eintraege mit
	 * DeleteFlag werden geloescht; Bilder nur neu gespeichert, wenn sich ihr Zeitstempel geaendert
	 * hat.
	 */
	private void saveArticles(JSONObject _jsonResponse) throws Exception
	{
		DBArticleManager articleManager = DBArticleManager.getInstance();

		// The order of sections is areas, groups, option groups, articles, then images. Missing
		// optional arrays are skipped through the null check.
		JSONArray jsonArray = _jsonResponse.optJSONArray("ArticleAreas");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
		{
			articleManager.addArticleArea(jsonArray.getJSONObject(i));
		}

		jsonArray = _jsonResponse.optJSONArray("ArticleGroups");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
		{
			ArticleGroup articleGroup = new ArticleGroup(jsonArray.getJSONObject(i));
			if (articleGroup.hasDeleteFlag())
			{
				articleManager.del(DBArticleManager.ARTICLEGROUP_TABLE, "_id=?", new String[] { String.valueOf(articleGroup.getId()) });
			}
			else
			{
				articleManager.addArticleGroup(articleGroup);
			}
		}

		jsonArray = _jsonResponse.optJSONArray("ArticleOptionGroups");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
		{
			ArticleOptionGroup optionGroup = new ArticleOptionGroup(jsonArray.getJSONObject(i));
			if (optionGroup.hasDeleteFlag())
			{
				articleManager.del(DBArticleManager.OPTIONGROUP_TABLE, "_id=?", new String[] { String.valueOf(optionGroup.getArticleOptionGroupId()) });
				// Deleting an option group also deletes its options by articleoptiongroupid.
				articleManager.del(DBArticleManager.OPTION_TABLE, "articleoptiongroupid=?", new String[] { String.valueOf(optionGroup.getArticleOptionGroupId()) });
			}
			else
			{
				articleManager.addArticleOptionGroup(optionGroup);
			}
		}

		// getJSONArray is used here because the caller only calls this method when Articles is not
		// null.
		jsonArray = _jsonResponse.getJSONArray("Articles");
		for (int i = 0; i < jsonArray.length(); i++)
		{
			Article article = new Article(jsonArray.getJSONObject(i));
			if (article.hasDeleteFlag())
			{
				articleManager.del(DBArticleManager.ARTICLE_TABLE, "_id=?", new String[] { String.valueOf(article.getArticleId()) });
				// Deleting an article also removes its option-group links by articleid.
				articleManager.del(DBArticleManager.ARTICLE_OPTIONGROUP_TABLE, "articleid=?", new String[] { String.valueOf(article.getArticleId()) });
			}
			else
			{
				articleManager.addArticle(article);
			}
		}

		jsonArray = _jsonResponse.optJSONArray("Images");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
		{
			JSONObject jsonImage = jsonArray.getJSONObject(i);
			ArticleImage oldImage = DBImageManager.getInstance().getImage(jsonImage.getLong("ImageID"));
			// An image is rewritten only when it is new or its timestamp differs. Example: stored
			// 100 and received 100 is skipped, while received 101 is replaced.
			if (oldImage == null || oldImage.getTimeStamp() != jsonImage.getInt("TimeStamp"))
			{
				ArticleImage image = new ArticleImage();
				// The long ImageID is narrowed to int for the model.
				image.setImageId((int) jsonImage.getLong("ImageID"));
				image.setServerImagePath(jsonImage.getString("URL"));
				image.setTimeStamp(jsonImage.getInt("TimeStamp"));
				// Images are marked as not downloaded, and this method does not fetch the image
				// data itself.
				image.setDownloaded(false);
				DBImageManager.getInstance().addImage(image);
			}
		}
	}

	/**
	 * Laedt das Titelbild des Tickers, das Bild des Startbildschirms und ihre Brandings, wenn sich
	 * ihr Zeitstempel (oder beim Titelbild und seinem Branding der Ausschnitt) geaendert hat. Das
	 * Titelbild und sein Branding werden zusaetzlich auf ihren Ausschnitt (CoverData)
	 * zugeschnitten gespeichert.
	 * 
	 * @param _jsonTickerBranding
	 *            Branding des Titelbilds: URL, TimeStamp und sein Ausschnitt (CoverWidth,
	 *            CoverHeight, CoverYOffset); null, wenn es keins gibt
	 */
	private void saveCoverImages(Settings _settings, CoverData _coverData, JSONObject _jsonTickerBranding)
	{
		Context context = SlitteApp.getAppContext();

		// The ticker cover is fetched again when its timestamp differs from the stored one or when
		// equalsOldData reports a changed crop.
		if (!TextUtils.isEmpty(_settings.getTickerBackgroundImageURL())
				&& (Preferences.getPreference(context, "background_picture_timestamp", 0L) != _settings.getTickerBackgroundImageTimeStamp() || !_coverData.equalsOldData()))
		{
			saveCoverImage(_settings.getTickerBackgroundImageURL(), _settings.getTickerBackgroundImageTimeStamp(), _coverData, FileManager.eImageTypes.BackgroundImage,
					"background_image.png", "cut_background_image.png", "background_picture_timestamp", "cover_width", "cover_height", "cover_y_offset");
		}

		if (_jsonTickerBranding != null && !TextUtils.isEmpty(_jsonTickerBranding.optString("URL")))
		{
			CoverData brandingCover = new CoverData(_jsonTickerBranding);
			// The branding is compared against its own branding preference keys, separate from the
			// cover's keys.
			if (Preferences.getPreference(context, Globals.PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP, 0L) != _jsonTickerBranding.optLong("TimeStamp")
					|| !brandingCover.equalsOldData(Globals.PREFERENCES_COVER_BRANDING_WIDTH, Globals.PREFERENCES_COVER_BRANDING_HEIGHT, Globals.PREFERENCES_COVER_Y_BRANDING_OFFSET))
			{
				saveCoverImage(_jsonTickerBranding.optString("URL"), _jsonTickerBranding.optLong("TimeStamp"), brandingCover, FileManager.eImageTypes.BackgroundBranding,
						FileManager.BACKGROUND_IMAGE_BRANDING_NAME, FileManager.CUT_BACKGROUND_IMAGE_BRANDING_NAME, Globals.PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP,
						Globals.PREFERENCES_COVER_BRANDING_WIDTH, Globals.PREFERENCES_COVER_BRANDING_HEIGHT, Globals.PREFERENCES_COVER_Y_BRANDING_OFFSET);
			}
		}

		if (!TextUtils.isEmpty(_settings.getSplashURL())
				&& Preferences.getPreference(context, "splashscreen_picture_timestamp", 0L) != _settings.getSplashTimeStamp())
		{
			Bitmap bitmap = loadImageFromServer(_settings.getSplashURL());
			// The timestamp is stored only when saveImage reports success, so a failed save is
			// retried on the next sync.
			if (FileManager.saveImage(bitmap, FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png")))
			{
				// The value is stored as long to match the 0L default used in the comparison
				// above.
				Preferences.setPreference(context, "splashscreen_picture_timestamp", (long) _settings.getSplashTimeStamp());
			}
		}

		if (!TextUtils.isEmpty(_settings.getSplashBrandingURL())
				&& Preferences.getPreference(context, Globals.PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP, 0L) != _settings.getSplashBrandingTimeStamp())
		{
			Bitmap bitmap = loadImageFromServer(_settings.getSplashBrandingURL());
			if (FileManager.saveImage(bitmap, FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenBranding, FileManager.SPLASHSCREENIMAGE_BRANDING_NAME)))
			{
				Preferences.setPreference(context, Globals.PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP, (long) _settings.getSplashBrandingTimeStamp());
			}
		}
	}

	/**
	 * Laedt das Titelbild oder sein Branding und speichert es ganz und auf den Ausschnitt
	 * zugeschnitten (Werte fuer die Breite CoverWidth; ohne Ausschnitt bleibt es ganz); dann werden
	 * Zeitstempel und Ausschnitt unter den angegebenen Preferences gemerkt.
	 */
	private void saveCoverImage(String _strURL, long _lTimeStamp, CoverData _coverData, FileManager.eImageTypes _eImageType, String _strName, String _strCutName,
			String _strTimeStampPref, String _strWidthPref, String _strHeightPref, String _strYOffsetPref)
	{
		Context context = SlitteApp.getAppContext();
		Bitmap bitmap = loadImageFromServer(_strURL);
		// On a failed download nothing is saved and no preference changes, so the next sync tries
		// again.
		if (bitmap == null)
		{
			return;
		}
		FileManager.saveImage(bitmap, FileManager.getImagePath(context, _eImageType, _strName));

		Bitmap bmpCut = bitmap;
		if (_coverData.getCoverWidth() > 0 && _coverData.getCoverHeight() > 0)
		{
			// The crop values are scaled to the real image width. Example: a 1080 px image with
			// CoverWidth 540 gives a scale of 2, so a YOffset of 100 becomes 200 and a CoverHeight
			// of 300 becomes 600.
			float fScale = (float) bitmap.getWidth() / _coverData.getCoverWidth();
			// Clamping to the last row keeps the crop's start inside the bitmap even for a large
			// offset.
			int iY = Math.min((int) (_coverData.getCoverYOffset() * fScale), bitmap.getHeight() - 1);
			// The height is cut to the rows left below iY and kept at least 1. Example: a 700 px
			// tall image with iY 200 gives min(600, 500) = 500.
			int iHeight = Math.max(1, Math.min((int) (_coverData.getCoverHeight() * fScale), bitmap.getHeight() - iY));
			bmpCut = Bitmap.createBitmap(bitmap, 0, iY, bitmap.getWidth(), iHeight);
		}
		// Without a crop, the cut file is the uncropped image saved under the second name.
		FileManager.saveImage(bmpCut, FileManager.getImagePath(context, _eImageType, _strCutName));

		// The timestamp and crop are stored only after both files are written, so the next
		// comparison in saveCoverImages matches what is on disk.
		Preferences.setPreference(context, _strTimeStampPref, _lTimeStamp);
		Preferences.setPreference(context, _strWidthPref, _coverData.getCoverWidth());
		Preferences.setPreference(context, _strHeightPref, _coverData.getCoverHeight());
		Preferences.setPreference(context, _strYOffsetPref, _coverData.getCoverYOffset());
		// Listeners are told after the files exist, so they can reload the new images.
		EventBus.getInstance().post(new OnBackgroundImageUpdate());
	}

	private void postProgress(int _iProgress)
	{
		EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(_iProgress));
	}

	private void showOkDialog(final Activity _activity, final String _strText, final DialogInterface.OnClickListener _oclOk)
	{
		// DialogManager is always called on the UI thread, whatever thread showOkDialog is called
		// from.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DialogManager.showOkDialog(_activity, _strText, _oclOk, true);
			}
		});
	}

	/**
	 * Liefert den Status einer Antwort oder null, wenn keine Antwort bzw. kein Status da ist.
	 */
	private static ResponseStatus getResponseStatus(JSONObject _jsonResponse)
	{
		try
		{
			// isNull covers both a missing key and a JSON null, so neither one throws.
			if (_jsonResponse != null && !_jsonResponse.isNull("ResponseStatus"))
			{
				return new ResponseStatus(_jsonResponse.getJSONObject("ResponseStatus"));
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	private static boolean isResponseOK(JSONObject _jsonResponse)
	{
		ResponseStatus status = getResponseStatus(_jsonResponse);
		// The code is compared with the ordinal of ResponseStatusType.OK, which is 0 according to
		// the class comment.
		return status != null && status.getStatusCode() == ResponseStatusType.OK.ordinal();
	}
}
