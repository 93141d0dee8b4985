/*
 * Stand-in for the venue's server: the state of the one site (content, card accounts, orders,
 * InterCom threads, TKWY reservations) and the functions the app calls on it. Seeded from
 * stubs/server/site.json, kept in memory. Values "now+N" / "now-N" in site.json are times in
 * seconds relative to the server's start.
 *
 * Server timestamps: the app reads them as local wall-clock seconds shown in UTC
 * (StaticMethods.getTimeStringUTC; DBEventsManager.getNextEvent subtracts the zone offset), so the
 * site's times are kept that way (now()) and formatted in UTC; only the account pages give true
 * epoch seconds (shown in local time).
 */
package venueserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The site and what the app can do with it. Every function answers a JSON object with
 * "ResponseStatus" {StatusCode, StatusMessage}; code 0 is success.
 */
public class Site
{
	private final JSONObject				m_jsonSite;
	private final JSONObject				m_jsonVersions;
	private final JSONArray					m_jsonPersons;
	private final JSONArray					m_jsonNews;
	private final JSONArray					m_jsonOrders		= new JSONArray();
	private final JSONArray					m_jsonThreads;
	private final Map<String, JSONObject>	m_mapDevices		= new HashMap<String, JSONObject>();
	private final Map<String, JSONObject>	m_mapReservations	= new HashMap<String, JSONObject>();
	private final Map<String, byte[]>		m_mapUploads		= new HashMap<String, byte[]>();
	private final Set<String>				m_setCheckIns		= new HashSet<String>();
	private int								m_iNextId			= 1000;
	private int								m_iNextOrderNo		= 1;

	Site(JSONObject _jsonSite) throws Exception
	{
		m_jsonSite = (JSONObject) resolveTimes(_jsonSite, now());
		m_jsonVersions = m_jsonSite.getJSONObject("Versions");
		m_jsonPersons = m_jsonSite.getJSONArray("Persons");
		m_jsonNews = m_jsonSite.getJSONArray("News");
		m_jsonThreads = m_jsonSite.getJSONArray("Threads");
	}

	/**
	 * A function of the web services (BarForceService.svc, Misc, OrderService.svc).
	 */
	public synchronized JSONObject call(String _strFunction, JSONObject _jsonRequest) throws Exception
	{
		switch (_strFunction)
		{
			case "GetSlitteData":			return getSlitteData(_jsonRequest);
			case "SavePushSettings":		device(_jsonRequest).put("PushSettings", _jsonRequest.getJSONObject("PushSettings")); return ok("");
			case "SaveDeviceData":			device(_jsonRequest).put("DeviceData", reqData(_jsonRequest).optJSONObject("DeviceData")); return ok("");
			case "SendTestpush":			device(_jsonRequest).put("TestpushRequested", now()); return ok("");
			case "TestpushFeedback":		device(_jsonRequest).put("TestpushReceived", _jsonRequest.getBoolean("Success")); return ok("");
			case "GetLinkedAccounts":		return getLinkedAccounts(_jsonRequest);
			case "LinkAccount":				return linkAccount(_jsonRequest);
			case "CheckIn":					return checkIn(_jsonRequest);
			case "IsUserStaff":				return isUserStaff(_jsonRequest);
			case "DeleteTickerEntry":		return deleteTickerEntry(_jsonRequest);
			case "LockCard":				return lockCard(_jsonRequest);
			case "SetPersonRFID":			return setPersonRFID(_jsonRequest);
			case "UploadPicture":			return uploadPicture(_jsonRequest);
			case "UseVoucher":				return useVoucher(_jsonRequest);
			case "LoadAccount":				return loadAccount(_jsonRequest);
			case "SendOrder":				return sendOrder(_jsonRequest);
			case "InterCom_LoadThreads":	return loadThreads(_jsonRequest);
			case "InterCom_PostMessage":	return postMessage(_jsonRequest);
			case "InterCom_SetReadFlag":	return setReadFlag(_jsonRequest);
			case "AddPickUpTimes":			return addPickUpTimes(_jsonRequest);
			case "SetDeliveryAddress":		return setDeliveryAddress(_jsonRequest);
			case "CancelOrder":				return cancelOrder(_jsonRequest.getString("OrderID"));
			default:						return status(99, "Unbekannte Funktion " + _strFunction);
		}
	}

	/**
	 * A method of the PayBitSystem (CallWBSMethod.aspx); the request is its reqData.
	 */
	public synchronized JSONObject callWbs(String _strMethod, JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonCard = _jsonRequest.has("CardID") ? findPerson("RFID", _jsonRequest.getString("CardID")) : null;
		switch (_strMethod)
		{
			case "GetPersonData":
			{
				JSONObject jsonPerson = jsonCard != null ? jsonCard : findPerson("PersonID", _jsonRequest.optString("PersonID"));
				if (jsonPerson == null || jsonPerson.optBoolean("Locked"))
				{
					return status(7, "Zu dieser Karte gibt es kein Konto.");
				}
				return ok("").put("PersonData", personData(jsonPerson));
			}
			case "ValidateAccountData":
			{
				JSONObject jsonPerson = findByLogin(_jsonRequest.optString("LoginName"), _jsonRequest.optString("PasswordHash"));
				return jsonPerson == null ? status(8, "Kartennummer oder Passwort falsch.") : ok("").put("PersonID", jsonPerson.getString("PersonID"));
			}
			case "GetActiveCards":
			{
				JSONArray jsonCards = new JSONArray();
				for (JSONObject jsonPerson : objects(m_jsonPersons))
				{
					if (jsonPerson.getInt("Balance") < 0)
					{
						JSONObject jsonPersonData = personData(jsonPerson);
						jsonCards.put(new JSONObject().put("PersonID", jsonPerson.getString("PersonID"))
								.put("AccountBalance", jsonPersonData.getInt("AccountBalance")).put("AmountAvailable", jsonPersonData.getInt("AmountAvailable")));
					}
				}
				return ok("").put("Cards", jsonCards);
			}
			case "GetBookings":
			{
				if (jsonCard == null)
				{
					return status(7, "Zu dieser Karte gibt es kein Konto.");
				}
				JSONArray jsonBookings = new JSONArray();
				for (JSONObject jsonBooking : objects(jsonCard.getJSONArray("Bookings")))
				{
					if (jsonBooking.optBoolean("Open"))
					{
						jsonBookings.put(new JSONObject().put("Text", jsonBooking.getString("Text")).put("Amount", jsonBooking.getInt("Amount")));
					}
				}
				return ok("").put("Bookings", jsonBookings);
			}
			case "GetUnpaidOrders":				return getUnpaidOrders(_jsonRequest.optBoolean("OnlyOpen", true));
			case "SetArticlePayment":			return setArticlePayment(_jsonRequest, jsonCard);
			case "CouponPayment":
			{
				if (jsonCard == null)
				{
					return status(7, "Zu dieser Karte gibt es kein Konto.");
				}
				int iOpen = -jsonCard.getInt("Balance");
				if (iOpen <= 0)
				{
					return status(9, "Auf dieser Karte ist nichts offen.");
				}
				book(jsonCard, iOpen, "Mit Gutschein bezahlt", null);
				return ok(euro(iOpen) + " mit Gutschein bezahlt.");
			}
			case "AccountBooking":
			{
				int iAmount = _jsonRequest.getInt("Amount");
				if (jsonCard == null || jsonCard.optBoolean("Locked"))
				{
					return status(7, "Zu dieser Karte gibt es kein Konto.");
				}
				if (iAmount < 0 && available(jsonCard) < -iAmount)
				{
					return status(16, "Das Guthaben reicht nicht aus.");
				}
				book(jsonCard, iAmount, iAmount > 0 ? "Aufladung" : "Auszahlung", null);
				return ok(euro(Math.abs(iAmount)) + (iAmount > 0 ? " aufgeladen." : " ausgezahlt."));
			}
			default:
				return status(99, "Unbekannte Methode " + _strMethod);
		}
	}

	/*
	 * Content
	 */

	private JSONObject getSlitteData(JSONObject _jsonRequest) throws Exception
	{
		String strType = _jsonRequest.optString("DataType", "All");
		boolean bAll = strType.equals("All");
		JSONObject jsonClientVersions = _jsonRequest.optJSONObject("Versions") != null ? _jsonRequest.getJSONObject("Versions") : new JSONObject();
		JSONObject jsonResponse = ok("").put("Versions", new JSONObject(m_jsonVersions.toString()));

		if (bAll || strType.equals("Tabs"))
		{
			JSONObject jsonSettings = new JSONObject(m_jsonSite.getJSONObject("Settings").toString());
			JSONArray jsonGroups = new JSONArray();
			if (isAdmin(_jsonRequest))
			{
				jsonGroups.put(new JSONObject().put("GroupID", 3).put("Name", "Administratoren"));
			}
			if (facebookId(_jsonRequest) != null && contains(m_jsonSite.getJSONArray("Developers"), facebookId(_jsonRequest)))
			{
				jsonGroups.put(new JSONObject().put("GroupID", 5).put("Name", "Developers"));
			}
			jsonSettings.put("UACGroups", new JSONObject().put("Items", jsonGroups));
			// the push settings that the device saved
			JSONObject jsonPushSettings = m_mapDevices.containsKey(udid(_jsonRequest)) ? device(_jsonRequest).optJSONObject("PushSettings") : null;
			for (String strKey : jsonPushSettings != null ? jsonPushSettings.keySet() : new HashSet<String>())
			{
				jsonSettings.put(strKey, jsonPushSettings.get(strKey));
			}
			jsonResponse.put("Settings", jsonSettings);
			jsonResponse.put("Location", m_jsonSite.getJSONObject("Location"));
			jsonResponse.put("TerminalProfileData", m_jsonSite.getJSONObject("TerminalProfileData"));
			for (String strKey : m_jsonSite.getJSONObject("Cover").keySet())
			{
				jsonResponse.put(strKey, m_jsonSite.getJSONObject("Cover").get(strKey));
			}
			jsonResponse.put("TickerBranding", m_jsonSite.opt("TickerBranding"));
			putIfChanged(jsonResponse, jsonClientVersions, "Tabs", "Tabs");
		}
		if (bAll || strType.equals("Ticker"))
		{
			if (jsonClientVersions.optLong("Ticker") != m_jsonVersions.getLong("Ticker"))
			{
				JSONArray jsonNews = new JSONArray();
				for (JSONObject jsonEntry : objects(m_jsonNews))
				{
					// Bestaetigungen einer Bestellung sieht nur, wer bestellt hat
					if (!jsonEntry.has("OwnerUDID") || jsonEntry.getString("OwnerUDID").equals(udid(_jsonRequest)))
					{
						jsonNews.put(jsonEntry);
					}
				}
				jsonResponse.put("News", jsonNews);
			}
			JSONObject jsonRSS = new JSONObject();
			JSONObject jsonClientTabs = _jsonRequest.optJSONObject("RSSTabs");
			for (String strTab : m_jsonSite.getJSONObject("RSS").keySet())
			{
				long lClientTimeStamp = jsonClientTabs != null && jsonClientTabs.has(strTab) ? jsonClientTabs.getJSONObject(strTab).optLong("TimeStamp") : 0;
				JSONArray jsonEntries = new JSONArray();
				for (JSONObject jsonEntry : objects(m_jsonSite.getJSONObject("RSS").getJSONArray(strTab)))
				{
					if (jsonEntry.getLong("TimeStamp") > lClientTimeStamp)
					{
						jsonEntries.put(jsonEntry);
					}
				}
				jsonRSS.put(strTab, jsonEntries);
			}
			jsonResponse.put("RSS", jsonRSS);
		}
		if (bAll || strType.equals("Events"))
		{
			putIfChanged(jsonResponse, jsonClientVersions, "Events", "Events");
			putIfChanged(jsonResponse, jsonClientVersions, "ETickets", "ETickets");
		}
		if (bAll || strType.equals("Album"))
		{
			putIfChanged(jsonResponse, jsonClientVersions, "Albums", "Albums");
		}
		if ((bAll || strType.equals("Articles")) && putIfChanged(jsonResponse, jsonClientVersions, "Articles", "Articles"))
		{
			for (String strKey : new String[] { "ArticleAreas", "ArticleGroups", "ArticleOptionGroups", "Images" })
			{
				jsonResponse.put(strKey, m_jsonSite.getJSONArray(strKey));
			}
		}
		return jsonResponse;
	}

	/**
	 * Puts the site's list when the client's version differs from the site's.
	 */
	private boolean putIfChanged(JSONObject _jsonResponse, JSONObject _jsonClientVersions, String _strVersion, String _strList) throws Exception
	{
		if (_jsonClientVersions.optLong(_strVersion) == m_jsonVersions.getLong(_strVersion))
		{
			return false;
		}
		_jsonResponse.put(_strList, m_jsonSite.getJSONArray(_strList));
		return true;
	}

	private JSONObject deleteTickerEntry(JSONObject _jsonRequest) throws Exception
	{
		if (!isAdmin(_jsonRequest))
		{
			return status(3, "Dazu fehlt dir die Berechtigung.");
		}
		// the ticker's news, then the entries of the RSS tabs
		ArrayList<JSONArray> alLists = new ArrayList<JSONArray>();
		alLists.add(m_jsonNews);
		for (String strTab : m_jsonSite.getJSONObject("RSS").keySet())
		{
			alLists.add(m_jsonSite.getJSONObject("RSS").getJSONArray(strTab));
		}
		for (JSONArray jsonList : alLists)
		{
			for (int i = 0; i < jsonList.length(); i++)
			{
				if (jsonList.getJSONObject(i).getLong("ID") == _jsonRequest.getLong("ID"))
				{
					jsonList.remove(i);
					bump("Ticker");
					return ok("Eintrag geloescht.");
				}
			}
		}
		return status(22, "Diesen Eintrag gibt es nicht.");
	}

	private JSONObject uploadPicture(JSONObject _jsonRequest) throws Exception
	{
		String strName = (m_iNextId++) + "_" + _jsonRequest.getString("FileName").replaceAll("[^A-Za-z0-9._-]", "");
		m_mapUploads.put(strName, Base64.getDecoder().decode(_jsonRequest.getString("Data")));
		return ok("").put("URL", "http://portal.example/uploads/" + strName);
	}

	public synchronized byte[] getUpload(String _strName) throws Exception
	{
		return m_mapUploads.get(_strName);
	}

	/**
	 * The HTML pages of the web tabs (site.json "Pages", by path); null if there is none.
	 */
	public synchronized String getPage(String _strPath) throws Exception
	{
		return m_jsonSite.getJSONObject("Pages").optString(_strPath, null);
	}

	/**
	 * Push registration and version check of a device (AndroidPushUpdate.aspx).
	 */
	public synchronized JSONObject pushUpdate(Map<String, String> _mapForm) throws Exception
	{
		JSONObject jsonDevice = m_mapDevices.computeIfAbsent(String.valueOf(_mapForm.get("udid")), k -> new JSONObject());
		jsonDevice.put("Registration", new JSONObject(_mapForm));
		int iVersion = _mapForm.containsKey("version") ? Integer.parseInt(_mapForm.get("version")) : 0;
		JSONObject jsonStoreData = m_jsonSite.getJSONObject("Settings").getJSONObject("StoreData");
		if (iVersion < jsonStoreData.optInt("MinVersion"))
		{
			return new JSONObject().put("Status", "STOP").put("Message", "Bitte aktualisiere die App.");
		}
		if (iVersion < jsonStoreData.optInt("Version"))
		{
			return new JSONObject().put("Status", "WARNING").put("Message", "Eine neue Version der App ist da.");
		}
		return new JSONObject().put("Status", "OK").put("Message", "");
	}

	/**
	 * The site's settings as the venue keeps them; what is put in here goes out with the next
	 * GetSlitteData (and the version check reads its StoreData).
	 */
	public synchronized JSONObject settings() throws Exception
	{
		return m_jsonSite.getJSONObject("Settings");
	}

	/**
	 * The site's delivery service (TKWY) as the venue keeps it; what is put in here goes out with
	 * the next TKWY call.
	 */
	public synchronized JSONObject tkwy() throws Exception
	{
		return m_jsonSite.getJSONObject("TKWY");
	}

	/**
	 * What the site knows of a device (by its UDID): its push registration, push settings, test
	 * push; null if it never called.
	 */
	public synchronized JSONObject device(String _strUdid)
	{
		return m_mapDevices.get(_strUdid);
	}

	/**
	 * A card account as the venue keeps it (site.json "Persons"), by its PersonID; what is put in
	 * here holds for the next calls. Null if there is none.
	 */
	public synchronized JSONObject person(String _strPersonId) throws Exception
	{
		return findPerson("PersonID", _strPersonId);
	}

	/*
	 * Accounts
	 */

	private JSONObject getLinkedAccounts(JSONObject _jsonRequest) throws Exception
	{
		String strFacebookId = facebookId(_jsonRequest);
		if (strFacebookId == null)
		{
			return status(1, "Du bist nicht mit Facebook angemeldet.");
		}
		JSONArray jsonAccounts = new JSONArray();
		for (JSONObject jsonPerson : objects(m_jsonPersons))
		{
			if (contains(jsonPerson.getJSONArray("FacebookIDs"), strFacebookId))
			{
				jsonAccounts.put(new JSONObject().put("PersonID", jsonPerson.getString("PersonID")).put("LoginName", jsonPerson.getString("LoginName"))
						.put("Name", jsonPerson.getString("Name")));
			}
		}
		return ok("").put("LinkedAccounts", jsonAccounts);
	}

	private JSONObject linkAccount(JSONObject _jsonRequest) throws Exception
	{
		String strFacebookId = facebookId(_jsonRequest);
		if (strFacebookId == null)
		{
			return status(1, "Du bist nicht mit Facebook angemeldet.");
		}
		JSONObject jsonPerson = findByLogin(_jsonRequest.optString("LoginName"), _jsonRequest.optString("PasswordHash"));
		if (jsonPerson == null)
		{
			return status(2, "Kartennummer oder Passwort falsch.");
		}
		if (!contains(jsonPerson.getJSONArray("FacebookIDs"), strFacebookId))
		{
			jsonPerson.getJSONArray("FacebookIDs").put(strFacebookId);
		}
		return ok("Deine Karte ist jetzt mit Facebook verknuepft.").put("PersonID", jsonPerson.getString("PersonID"));
	}

	private JSONObject checkIn(JSONObject _jsonRequest) throws Exception
	{
		String strUser = facebookId(_jsonRequest) != null ? facebookId(_jsonRequest) : udid(_jsonRequest);
		String strDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (!m_setCheckIns.add(strUser + "@" + strDay))
		{
			return status(8, "Du bist heute schon eingecheckt.");
		}
		return ok("Check-in gespeichert.");
	}

	private JSONObject isUserStaff(JSONObject _jsonRequest) throws Exception
	{
		String strId = _jsonRequest.optString("ID");
		for (JSONObject jsonPerson : objects(m_jsonPersons))
		{
			if (jsonPerson.getString("PersonID").equals(strId) || contains(jsonPerson.getJSONArray("FacebookIDs"), strId))
			{
				JSONArray jsonFacebookIds = jsonPerson.getJSONArray("FacebookIDs");
				return ok("").put("IsStaff", jsonPerson.optBoolean("Staff")).put("PersonID", jsonPerson.getString("PersonID"))
						.put("FacebookID", jsonFacebookIds.length() > 0 ? jsonFacebookIds.getString(0) : "").put("Name", jsonPerson.getString("Name"));
			}
		}
		return ok("").put("IsStaff", false);
	}

	private JSONObject lockCard(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = findPerson("PersonID", _jsonRequest.optString("PersonID"));
		if (jsonPerson == null)
		{
			return status(7, "Zu dieser Karte gibt es kein Konto.");
		}
		// the blocked card no longer belongs to the account: a new one can be assigned
		jsonPerson.put("Locked", true).put("RFID", "");
		return ok("Deine Karte wurde gesperrt.");
	}

	/**
	 * Gives the person a card from the free cards (site.json "FreeCards"); a card typed in by hand
	 * needs its password.
	 */
	private JSONObject setPersonRFID(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = findPerson("PersonID", _jsonRequest.optString("PersonID"));
		JSONArray jsonFreeCards = m_jsonSite.getJSONArray("FreeCards");
		for (int i = 0; jsonPerson != null && i < jsonFreeCards.length(); i++)
		{
			JSONObject jsonCard = jsonFreeCards.getJSONObject(i);
			if (jsonCard.getString("RFID").equalsIgnoreCase(_jsonRequest.optString("RFID"))
					&& (!_jsonRequest.has("PasswordHash") || md5(jsonCard.getString("Password")).equals(_jsonRequest.getString("PasswordHash"))))
			{
				jsonFreeCards.remove(i);
				jsonPerson.put("RFID", jsonCard.getString("RFID"));
				jsonPerson.put("Locked", false);
				return ok("Die Karte ist jetzt deinem Konto zugeordnet.");
			}
		}
		return status(23, "Diese Karte ist unbekannt oder schon vergeben.");
	}

	private JSONObject useVoucher(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = findPerson("PersonID", _jsonRequest.optString("PersonID"));
		for (JSONObject jsonVoucher : objects(m_jsonSite.getJSONArray("Vouchers")))
		{
			if (jsonPerson != null && jsonVoucher.getString("Code").equalsIgnoreCase(_jsonRequest.optString("VoucherCode").trim()) && !jsonVoucher.optBoolean("Used"))
			{
				jsonVoucher.put("Used", true);
				book(jsonPerson, jsonVoucher.getInt("Amount"), "Gutschein " + jsonVoucher.getString("Code"), null);
				return ok("Gutschein ueber " + euro(jsonVoucher.getInt("Amount")) + " eingeloest.");
			}
		}
		return status(4, "Dieser Gutschein ist ungueltig.");
	}

	/**
	 * Charges the account by direct debit (amount in euro, "12,50").
	 */
	private JSONObject loadAccount(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = findPerson("PersonID", _jsonRequest.optString("PersonID"));
		int iAmount = (int) Math.round(Double.parseDouble(_jsonRequest.getString("Amount").replace(',', '.')) * 100);
		if (jsonPerson == null || !jsonPerson.optBoolean("HasSetupDebit"))
		{
			return status(5, "Fuer dieses Konto ist keine Bankverbindung hinterlegt.");
		}
		if (iAmount <= 0)
		{
			return status(5, "Bitte gib einen Betrag an.");
		}
		book(jsonPerson, iAmount, "Lastschrift", null);
		return ok(euro(iAmount) + " werden per Lastschrift aufgeladen.");
	}

	/**
	 * Account data of a month as XML (GetAccountData.aspx); null if the user is unknown.
	 */
	public synchronized String getAccountData(Map<String, String> _mapForm) throws Exception
	{
		JSONObject jsonPerson = findWebUser(_mapForm.get("nickname"), _mapForm.get("password"), _mapForm.get("FacebookID"), _mapForm.get("accessToken"));
		if (jsonPerson == null)
		{
			return null;
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(now() * 1000);
		int iMonth = parseInt(_mapForm.get("month")) > 0 ? parseInt(_mapForm.get("month")) : calendar.get(Calendar.MONTH) + 1;
		int iYear = parseInt(_mapForm.get("year")) > 0 ? parseInt(_mapForm.get("year")) : calendar.get(Calendar.YEAR);
		JSONObject jsonPersonData = personData(jsonPerson);

		StringBuilder sbXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><AccountData>");
		sbXml.append(tag("PersonID", jsonPerson.getString("PersonID")));
		sbXml.append(tag("Kontostand", decimal(jsonPersonData.getInt("AccountBalance"))));
		sbXml.append(tag("Dispo", decimal(jsonPersonData.getInt("Dispo"))));
		sbXml.append(tag("Verfuegbar", decimal(jsonPersonData.getInt("AmountAvailable"))));
		sbXml.append(tag("HasRFID", jsonPerson.optString("RFID").isEmpty() ? "0" : "1"));
		sbXml.append(tag("HasSetupDebit", jsonPerson.optBoolean("HasSetupDebit") ? "1" : "0"));
		sbXml.append(tag("HasDisableDebit", jsonPerson.optBoolean("DisableDebit") ? "1" : "0"));
		sbXml.append(tag("DebitBank", jsonPerson.optString("DebitBank")));
		sbXml.append(tag("BlackCardAllowed", jsonPerson.optBoolean("BlackCardAllowed") ? "1" : "0"));
		sbXml.append(tag("TextOrderBlackCard", jsonPerson.optString("TextOrderBlackCard")));

		StringBuilder sbMonths = new StringBuilder();
		StringBuilder sbBookings = new StringBuilder();
		// the months the app can load one after the other: the current one, then those with bookings, newest first
		TreeSet<Integer> setMonths = new TreeSet<Integer>(Collections.reverseOrder());
		setMonths.add(calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH));
		for (JSONObject jsonBooking : objects(jsonPerson.getJSONArray("Bookings")))
		{
			long lTime = jsonBooking.getLong("TimeStamp");
			calendar.setTimeInMillis(lTime * 1000);
			setMonths.add(calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH));
			if (calendar.get(Calendar.MONTH) + 1 == iMonth && calendar.get(Calendar.YEAR) == iYear)
			{
				sbBookings.append("<Order id=\"").append(jsonBooking.getLong("ID")).append("\" timestamp=\"").append(lTime - TimeZone.getDefault().getOffset(lTime * 1000) / 1000)
						.append("\" stack=\"").append(jsonBooking.optBoolean("Open") ? 1 : 0).append("\">");
				JSONArray jsonItems = jsonBooking.optJSONArray("Items");
				if (jsonItems == null)
				{
					jsonItems = new JSONArray().put(new JSONObject().put("Count", 1).put("Price", jsonBooking.getInt("Amount")).put("Text", jsonBooking.getString("Text")));
				}
				for (JSONObject jsonItem : objects(jsonItems))
				{
					sbBookings.append("<Item count=\"").append(jsonItem.getInt("Count")).append("\" price=\"").append(decimal(jsonItem.getInt("Price")))
							.append("\" text=\"").append(xml(jsonItem.getString("Text"))).append("\" extra=\"").append(xml(jsonItem.optString("Extra")))
							.append("\"/>");
				}
				sbBookings.append("</Order>");
			}
		}
		for (int iMonthKey : setMonths)
		{
			sbMonths.append("<Month month=\"").append(iMonthKey % 12 + 1).append("\" year=\"").append(iMonthKey / 12).append("\"/>");
		}
		sbXml.append("<Monthlist>").append(sbMonths).append("</Monthlist><Bookings>").append(sbBookings).append("</Bookings></AccountData>");
		return sbXml.toString();
	}

	/**
	 * Transfers money to another account (Ueberweisung.aspx); the receiver is given by card number
	 * (login name) or name.
	 */
	public synchronized String transferMoney(Map<String, String> _mapQuery) throws Exception
	{
		JSONObject jsonSender = findWebUser(_mapQuery.get("nickname"), _mapQuery.get("password"), _mapQuery.get("FacebookID"), _mapQuery.get("accessToken"));
		JSONObject jsonReceiver = null;
		for (JSONObject jsonPerson : objects(m_jsonPersons))
		{
			if (jsonPerson.getString("LoginName").equalsIgnoreCase(String.valueOf(_mapQuery.get("Empfaenger")))
					|| jsonPerson.getString("Name").equalsIgnoreCase(String.valueOf(_mapQuery.get("Empfaenger"))))
			{
				jsonReceiver = jsonPerson;
			}
		}
		int iAmount = parseInt(_mapQuery.get("AmountCent"));
		int iCode = 0;
		String strMessage;
		if (jsonSender == null)
		{
			iCode = 1;
			strMessage = "Du bist nicht angemeldet.";
		}
		else if (jsonReceiver == null || jsonReceiver == jsonSender)
		{
			iCode = 24;
			strMessage = "Diesen Empfaenger gibt es nicht.";
		}
		else if (iAmount <= 0 || available(jsonSender) < iAmount)
		{
			iCode = 16;
			strMessage = "Das Guthaben reicht nicht aus.";
		}
		else
		{
			String strSubject = String.valueOf(_mapQuery.getOrDefault("Verwendungszweck", ""));
			book(jsonSender, -iAmount, "Ueberweisung an " + jsonReceiver.getString("Name") + " " + strSubject, null);
			book(jsonReceiver, iAmount, "Ueberweisung von " + jsonSender.getString("Name") + " " + strSubject, null);
			strMessage = euro(iAmount) + " ueberwiesen.";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><TransferMoneyStatus>" + tag("StatusCode", String.valueOf(iCode)) + tag("StatusMessage", strMessage)
				+ "</TransferMoneyStatus>";
	}

	/*
	 * Orders
	 */

	/**
	 * Stores an order; paid by card, the amount is booked from the payer's account. The orderer
	 * gets a confirmation in the ticker.
	 */
	private JSONObject sendOrder(JSONObject _jsonRequest) throws Exception
	{
		JSONArray jsonOrderArticles = _jsonRequest.optJSONArray("OrderArticles");
		boolean bDelivery = _jsonRequest.has("DeliveryServiceType");
		int iTable = _jsonRequest.optInt("TableNumber");
		if (jsonOrderArticles == null || jsonOrderArticles.length() == 0)
		{
			return status(10, "Der Warenkorb ist leer.");
		}
		if (!bDelivery && iTable <= 0)
		{
			return status(11, "Bitte gib deine Tischnummer an.");
		}
		JSONObject jsonReservation = m_mapReservations.get(_jsonRequest.optString("TKWYOrderID"));
		if (_jsonRequest.has("TKWYOrderID") && (jsonReservation == null || jsonReservation.getLong("Expires") < now()))
		{
			return status(12, "Die Reservierung ist abgelaufen. Bitte bestelle noch einmal.");
		}

		Map<String, JSONObject> mapArticles = new LinkedHashMap<String, JSONObject>();
		JSONArray jsonItems = new JSONArray();
		int iTotal = 0;
		for (JSONObject jsonOrderArticle : objects(jsonOrderArticles))
		{
			JSONObject jsonArticle = findById(m_jsonSite.getJSONArray("Articles"), "ArticleID", jsonOrderArticle.getLong("ArticleID"));
			if (jsonArticle == null || jsonArticle.optInt("DeleteFlag") > 0)
			{
				return status(13, "Ein Artikel im Warenkorb ist nicht mehr erhaeltlich.");
			}
			if (!bDelivery && !isValidTable(iTable, jsonArticle.optString("Tables")))
			{
				return status(14, jsonArticle.getString("ArticleName") + " gibt es an Tisch " + iTable + " nicht.");
			}
			int iPrice = cents(jsonArticle.getDouble("PriceBrutto"));
			JSONArray jsonOptions = new JSONArray();
			StringBuilder sbKey = new StringBuilder(String.valueOf(jsonArticle.getLong("ArticleID")));
			StringBuilder sbExtra = new StringBuilder();
			JSONArray jsonOrderOptions = jsonOrderArticle.optJSONArray("OrderArticleOptions");
			for (JSONObject jsonOrderOption : objects(jsonOrderOptions != null ? jsonOrderOptions : new JSONArray()))
			{
				JSONObject jsonOption = findOption(jsonOrderOption.getLong("ArticleOptionID"));
				if (jsonOption == null)
				{
					return status(13, "Eine Option im Warenkorb ist nicht mehr erhaeltlich.");
				}
				jsonOptions.put(new JSONObject(jsonOption.toString()).put("Checked", 1));
				sbKey.append('|').append(jsonOption.getLong("ArticleOptionID"));
				sbExtra.append(sbExtra.length() > 0 ? "<br>" : "").append(jsonOption.getString("ArticleOptionName"));
			}
			JSONObject jsonEntry = mapArticles.get(sbKey.toString());
			if (jsonEntry == null)
			{
				jsonEntry = new JSONObject().put("ArticleID", jsonArticle.getLong("ArticleID"))
						.put("ArticleName", jsonArticle.getString("ArticleName")).put("Price", iPrice / 100.0).put("Amount", 0).put("PaidAmount", 0)
						.put("Options", jsonOptions).put("Extra", sbExtra.toString());
				mapArticles.put(sbKey.toString(), jsonEntry);
			}
			jsonEntry.put("Amount", jsonEntry.getInt("Amount") + 1);
			iTotal += linePrice(jsonEntry);
		}

		int iOrderId = m_iNextId++;
		int iOrderNo = m_iNextOrderNo++;
		JSONObject jsonOrder = new JSONObject().put("OrderID", iOrderId).put("OrderNo", iOrderNo).put("TableNumber", String.valueOf(iTable))
				.put("OrderTime", now()).put("Expires", now() + 2 * 3600).put("UDID", udid(_jsonRequest)).put("Total", iTotal)
				.put("Comment", _jsonRequest.optString("Comment")).put("Cancelled", false).put("Address", _jsonRequest.opt("Address"))
				.put("PlaceID", _jsonRequest.optInt("PlaceID")).put("PickUpTime", _jsonRequest.opt("PickUpTime"));
		JSONArray jsonArticles = new JSONArray();
		for (JSONObject jsonEntry : mapArticles.values())
		{
			// each unit is an order article of its own, paid on its own
			for (int i = 0; i < jsonEntry.getInt("Amount"); i++)
			{
				jsonArticles.put(new JSONObject(jsonEntry.toString()).put("OrderArticleID", m_iNextId++).put("Amount", 1).put("OrderID", iOrderId)
						.put("OrderTime", jsonOrder.getLong("OrderTime")));
			}
			jsonItems.put(new JSONObject().put("Count", jsonEntry.getInt("Amount")).put("Price", -linePrice(jsonEntry))
					.put("Text", jsonEntry.getString("ArticleName")).put("Extra", jsonEntry.getString("Extra")));
		}
		jsonOrder.put("Articles", jsonArticles);

		JSONObject jsonPayer = null;
		if (_jsonRequest.optBoolean("PayByCard"))
		{
			jsonPayer = findPayer(_jsonRequest);
			if (jsonPayer == null)
			{
				return status(15, "Zu dir gibt es kein Kartenkonto.");
			}
			if (jsonPayer.optBoolean("Locked"))
			{
				return status(15, "Deine Karte ist gesperrt.");
			}
			// the cash account: paid in cash at the counter, so nothing to check, book or refund
			boolean bCash = isCashCard(jsonPayer.optString("RFID"));
			if (!bCash && available(jsonPayer) < iTotal)
			{
				return status(16, "Dein Guthaben reicht fuer diese Bestellung nicht aus.");
			}
			for (JSONObject jsonEntry : objects(jsonArticles))
			{
				jsonEntry.put("PaidAmount", jsonEntry.getInt("Amount"));
			}
			if (!bCash)
			{
				book(jsonPayer, -iTotal, "Bestellung " + iOrderNo, jsonItems);
				jsonOrder.put("PaidBy", jsonPayer.getString("PersonID"));
			}
		}
		JSONObject jsonUser = user(_jsonRequest);
		jsonOrder.put("PersonID", jsonPayer != null ? jsonPayer.getString("PersonID") : (jsonUser != null ? jsonUser.getString("PersonID") : ""));
		m_jsonOrders.put(jsonOrder);
		if (jsonReservation != null)
		{
			m_mapReservations.remove(_jsonRequest.getString("TKWYOrderID"));
		}

		String strPickUpTime = null;
		if (_jsonRequest.has("PickUpTime"))
		{
			strPickUpTime = format("HH:mm", _jsonRequest.getLong("PickUpTime"));
		}
		m_jsonNews.put(new JSONObject().put("ID", m_iNextId++).put("Type", 3).put("CreationTimeStamp", now()).put("Name", "Bestellung " + iOrderNo)
				.put("Message", "Deine Bestellung Nr. " + iOrderNo + " ueber " + euro(iTotal) + " ist eingegangen.").put("OwnerUDID", udid(_jsonRequest))
				.put("Data", new JSONObject().put("OrderID", iOrderId).put("OrderNo", iOrderNo).put("PickupTime", strPickUpTime == null ? JSONObject.NULL : strPickUpTime)
						.put("ExpirationTimeStamp", jsonOrder.getLong("Expires"))));
		bump("Ticker");
		return ok("Deine Bestellung Nr. " + iOrderNo + " wurde gesendet.").put("OrderID", iOrderId).put("OrderNo", iOrderNo);
	}

	/**
	 * Open orders of a user: not cancelled and not yet expired.
	 */
	public synchronized int countOpenOrders(String _strPersonId, String _strUDID) throws Exception
	{
		int iCount = 0;
		for (JSONObject jsonOrder : objects(m_jsonOrders))
		{
			if (isOpenOrder(jsonOrder, _strPersonId, _strUDID))
			{
				iCount++;
			}
		}
		return iCount;
	}

	public synchronized String openOrdersPage(String _strPersonId, String _strUDID) throws Exception
	{
		StringBuilder sbHtml = new StringBuilder("<html><body><h1>Offene Bestellungen</h1><ul>");
		for (JSONObject jsonOrder : objects(m_jsonOrders))
		{
			if (isOpenOrder(jsonOrder, _strPersonId, _strUDID))
			{
				sbHtml.append("<li>Bestellung ").append(jsonOrder.getInt("OrderNo")).append(": ").append(euro(jsonOrder.getInt("Total")))
						.append(jsonOrder.has("PaidBy") ? " (bezahlt)" : " (offen)").append("</li>");
			}
		}
		return sbHtml.append("</ul></body></html>").toString();
	}

	private boolean isOpenOrder(JSONObject _jsonOrder, String _strPersonId, String _strUDID) throws Exception
	{
		boolean bMine = (_strPersonId != null && !_strPersonId.isEmpty() && _strPersonId.equals(_jsonOrder.optString("PersonID")))
				|| (_strUDID != null && !_strUDID.isEmpty() && _strUDID.equals(_jsonOrder.optString("UDID")));
		return bMine && !_jsonOrder.getBoolean("Cancelled") && _jsonOrder.getLong("Expires") > now();
	}

	/**
	 * The orders that are not cancelled; only open: those with unpaid articles, with these alone.
	 */
	private JSONObject getUnpaidOrders(boolean _bOnlyOpen) throws Exception
	{
		JSONArray jsonOrders = new JSONArray();
		for (JSONObject jsonOrder : objects(m_jsonOrders))
		{
			boolean bOpen = false;
			for (JSONObject jsonArticle : objects(jsonOrder.getJSONArray("Articles")))
			{
				bOpen |= jsonArticle.getInt("PaidAmount") < jsonArticle.getInt("Amount");
			}
			if (!jsonOrder.getBoolean("Cancelled") && (bOpen || !_bOnlyOpen))
			{
				JSONObject jsonCopy = new JSONObject(jsonOrder.toString()).put("Articles", new JSONArray());
				for (JSONObject jsonArticle : objects(jsonOrder.getJSONArray("Articles")))
				{
					if (!_bOnlyOpen || jsonArticle.getInt("PaidAmount") < jsonArticle.getInt("Amount"))
					{
						jsonCopy.getJSONArray("Articles").put(jsonArticle);
					}
				}
				jsonOrders.put(jsonCopy);
			}
		}
		return ok("").put("Orders", jsonOrders);
	}

	/**
	 * Pays order articles with a card or, with the terminal's cash card, in cash.
	 */
	private JSONObject setArticlePayment(JSONObject _jsonRequest, JSONObject _jsonCard) throws Exception
	{
		boolean bCash = isCashCard(_jsonRequest.optString("CardID"));
		if (!bCash && (_jsonCard == null || _jsonCard.optBoolean("Locked")))
		{
			return status(7, "Zu dieser Karte gibt es kein Konto.");
		}
		int iTotal = 0;
		JSONArray jsonItems = new JSONArray();
		Map<JSONObject, Integer> mapPayments = new HashMap<JSONObject, Integer>();
		for (JSONObject jsonPayment : objects(_jsonRequest.getJSONArray("Articles")))
		{
			for (JSONObject jsonOrder : objects(m_jsonOrders))
			{
				for (JSONObject jsonArticle : objects(jsonOrder.getJSONArray("Articles")))
				{
					if (jsonArticle.getLong("OrderArticleID") == jsonPayment.getLong("OrderArticleID"))
					{
						int iAmount = Math.min(jsonPayment.getInt("Amount"), jsonArticle.getInt("Amount") - jsonArticle.getInt("PaidAmount"));
						mapPayments.put(jsonArticle, iAmount);
						iTotal += iAmount * linePrice(jsonArticle);
						jsonItems.put(new JSONObject().put("Count", iAmount).put("Price", -linePrice(jsonArticle))
								.put("Text", jsonArticle.getString("ArticleName")).put("Extra", jsonArticle.optString("Extra")));
					}
				}
			}
		}
		if (mapPayments.isEmpty())
		{
			return status(25, "Es ist kein offener Artikel ausgewaehlt.");
		}
		if (!bCash)
		{
			if (available(_jsonCard) < iTotal)
			{
				return status(16, "Das Guthaben reicht nicht aus.");
			}
			book(_jsonCard, -iTotal, "Bezahlung", jsonItems);
		}
		for (Map.Entry<JSONObject, Integer> entry : mapPayments.entrySet())
		{
			entry.getKey().put("PaidAmount", entry.getKey().getInt("PaidAmount") + entry.getValue());
		}
		return ok(euro(iTotal) + (bCash ? " bar bezahlt." : " mit Karte bezahlt."));
	}

	/**
	 * Cancels a TKWY reservation or an order; a paid order is refunded and leaves the ticker.
	 */
	private JSONObject cancelOrder(String _strOrderId) throws Exception
	{
		if (m_mapReservations.remove(_strOrderId) != null)
		{
			return ok("Die Reservierung wurde aufgehoben.");
		}
		for (JSONObject jsonOrder : objects(m_jsonOrders))
		{
			if (String.valueOf(jsonOrder.getInt("OrderID")).equals(_strOrderId) && !jsonOrder.getBoolean("Cancelled"))
			{
				jsonOrder.put("Cancelled", true);
				if (jsonOrder.has("PaidBy"))
				{
					book(findPerson("PersonID", jsonOrder.getString("PaidBy")), jsonOrder.getInt("Total"), "Storno Bestellung " + jsonOrder.getInt("OrderNo"), null);
				}
				for (int i = m_jsonNews.length() - 1; i >= 0; i--)
				{
					JSONObject jsonData = m_jsonNews.getJSONObject(i).optJSONObject("Data");
					if (jsonData != null && jsonData.getInt("OrderID") == jsonOrder.getInt("OrderID"))
					{
						m_jsonNews.remove(i);
					}
				}
				bump("Ticker");
				return ok("Die Bestellung " + jsonOrder.getInt("OrderNo") + " wurde storniert.");
			}
		}
		return status(21, "Diese Bestellung gibt es nicht.");
	}

	/*
	 * TKWY (delivery service)
	 */

	/**
	 * Reserves an order at the delivery service for the block time and offers its times.
	 */
	private JSONObject addPickUpTimes(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonTKWY = m_jsonSite.getJSONObject("TKWY");
		boolean bDelivery = _jsonRequest.optInt("DeliveryServiceType") == 2;
		String strOrderId = "R" + (m_iNextId++);
		m_mapReservations.put(strOrderId, new JSONObject().put("Expires", now() + jsonTKWY.getInt("BlockTime")));

		JSONArray jsonTimes = new JSONArray();
		JSONArray jsonMinutes = jsonTKWY.getJSONArray(bDelivery ? "DeliveryMinutes" : "PickUpMinutes");
		for (int i = 0; i < jsonMinutes.length(); i++)
		{
			long lTime = (now() / 300 + 1) * 300 + jsonMinutes.getInt(i) * 60;
			jsonTimes.put(new JSONObject().put("Time", lTime).put("Text", format("HH:mm", lTime) + " Uhr"));
		}
		String strFirst = jsonTimes.length() > 0 ? " ab " + jsonTimes.getJSONObject(0).getString("Text") : "";
		return ok((bDelivery ? "Lieferung" : "Abholung an der Theke") + strFirst).put("OrderID", strOrderId).put("ShowId", 1).put("Options", jsonTKWY.getInt("Options"))
				.put("PickUpTimes", jsonTimes).put("Places", jsonTKWY.getJSONArray("Places")).put("LocInfo", jsonTKWY.getJSONObject("LocInfo"))
				.put("BlockTime", jsonTKWY.getInt("BlockTime"));
	}

	/**
	 * Checks a delivery address (from GPS: the nearest known street) against the delivery area.
	 */
	private JSONObject setDeliveryAddress(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonTKWY = m_jsonSite.getJSONObject("TKWY");
		JSONObject jsonAddress = _jsonRequest.optJSONObject("Address") != null ? _jsonRequest.getJSONObject("Address") : new JSONObject();
		String strStreet = jsonAddress.optString("Street", jsonAddress.optString("Address"));
		JSONObject jsonGps = jsonAddress.optJSONObject("GpsAddress");
		double dLatitude = Double.parseDouble(jsonGps != null ? jsonGps.optString("Latitude", "0") : jsonAddress.optString("Latitude", "0"));
		double dLongitude = Double.parseDouble(jsonGps != null ? jsonGps.optString("Longitude", "0") : jsonAddress.optString("Longitude", "0"));

		JSONObject jsonFound = null;
		double dBest = Double.MAX_VALUE;
		for (JSONObject jsonStreet : objects(jsonTKWY.getJSONArray("Streets")))
		{
			double dDistance = Math.hypot(jsonStreet.getDouble("Latitude") - dLatitude, jsonStreet.getDouble("Longitude") - dLongitude);
			if (_jsonRequest.optBoolean("FromGPS") ? dDistance < dBest : strStreet.toLowerCase(Locale.GERMANY).startsWith(jsonStreet.getString("Street").toLowerCase(Locale.GERMANY)))
			{
				dBest = dDistance;
				jsonFound = jsonStreet;
			}
		}
		JSONObject jsonResult = new JSONObject().put("Street", jsonFound != null ? jsonFound.getString("Street") : strStreet)
				.put("HouseNumber", jsonAddress.optString("HouseNumber", jsonFound != null ? jsonFound.getString("HouseNumber") : ""))
				.put("ZipCode", jsonAddress.optString("ZipCode", jsonFound != null ? jsonFound.getString("ZipCode") : ""))
				.put("City", jsonAddress.optString("City", jsonFound != null ? jsonFound.getString("City") : ""));
		JSONObject jsonResponse = contains(jsonTKWY.getJSONArray("DeliveryZipCodes"), jsonResult.getString("ZipCode")) ? ok("")
				: status(20, "An diese Adresse liefern wir leider nicht.");
		return jsonResponse.put("Address", jsonResult).put("ExtraCharge", jsonTKWY.getInt("DeliveryCharge"));
	}

	/*
	 * InterCom; thread and user UIDs match regardless of case (the app keeps them lowercased)
	 */

	private JSONObject loadThreads(JSONObject _jsonRequest) throws Exception
	{
		// a page admin sees every thread when he asks as admin, and any one thread by its UID
		boolean bAdmin = (_jsonRequest.optBoolean("IsAdmin") || _jsonRequest.has("ThreadUID")) && isAdmin(_jsonRequest);
		JSONArray jsonThreads = new JSONArray();
		for (JSONObject jsonThread : objects(m_jsonThreads))
		{
			boolean bVisible = bAdmin || isOwner(jsonThread, _jsonRequest);
			if (_jsonRequest.has("ThreadUID"))
			{
				bVisible &= jsonThread.getString("ThreadUID").equalsIgnoreCase(_jsonRequest.getString("ThreadUID"));
			}
			if (bVisible && (!_jsonRequest.optBoolean("OnlyUnread") || !jsonThread.getBoolean("ReadFlag")))
			{
				JSONObject jsonCopy = new JSONObject(jsonThread.toString());
				if (_jsonRequest.optBoolean("OnlyUnread"))
				{
					JSONArray jsonUnread = new JSONArray();
					for (JSONObject jsonMessage : objects(jsonThread.getJSONArray("Messages")))
					{
						if (!jsonMessage.getBoolean("ReadFlag"))
						{
							jsonUnread.put(jsonMessage);
						}
					}
					jsonCopy.put("Messages", jsonUnread);
				}
				jsonThreads.put(jsonCopy);
			}
		}
		return ok("").put("Threads", jsonThreads);
	}

	/**
	 * Posts a message; without ThreadUID it opens a new thread for the user.
	 */
	private JSONObject postMessage(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonThread = null;
		for (JSONObject jsonCandidate : objects(m_jsonThreads))
		{
			if (jsonCandidate.getString("ThreadUID").equalsIgnoreCase(_jsonRequest.optString("ThreadUID")))
			{
				jsonThread = jsonCandidate;
			}
		}
		if (jsonThread == null && _jsonRequest.has("ThreadUID"))
		{
			return status(26, "Diesen Verlauf gibt es nicht.");
		}
		if (jsonThread == null)
		{
			String strUserUID = _jsonRequest.optString("UserUID");
			jsonThread = new JSONObject().put("ThreadUID", "T" + (m_iNextId++)).put("Subject", _jsonRequest.optString("Subject"))
					.put("UserUID", strUserUID.isEmpty() ? "U" + (m_iNextId++) : strUserUID).put("FBUserID", _jsonRequest.optString("FBUserID"))
					.put("UDID", _jsonRequest.optString("UDID")).put("Name", _jsonRequest.optString("Name", nameOf(_jsonRequest)))
					.put("Messages", new JSONArray());
			m_jsonThreads.put(jsonThread);
		}
		long lNow = now();
		jsonThread.getJSONArray("Messages").put(new JSONObject().put("MessageID", m_iNextId++).put("Subject", jsonThread.getString("Subject"))
				.put("Message", _jsonRequest.optString("Message")).put("Date", lNow).put("Name", _jsonRequest.optString("Name", nameOf(_jsonRequest)))
				.put("eMail", _jsonRequest.optString("Contact")).put("MessageType", _jsonRequest.optString("MessageType", "FEEDBACK")).put("ReadFlag", false)
				.put("FBUserID", _jsonRequest.optString("FBUserID")));
		jsonThread.put("LastDate", lNow).put("LastDateFmt", format("dd.MM.yyyy HH:mm", lNow))
				.put("ReadFlag", false);
		return ok("").put("ThreadUID", jsonThread.getString("ThreadUID")).put("UserUID", jsonThread.getString("UserUID"));
	}

	private JSONObject setReadFlag(JSONObject _jsonRequest) throws Exception
	{
		for (JSONObject jsonThread : objects(m_jsonThreads))
		{
			if (jsonThread.getString("ThreadUID").equalsIgnoreCase(_jsonRequest.optString("ThreadUID")))
			{
				jsonThread.put("ReadFlag", _jsonRequest.getBoolean("ReadFlag"));
				for (JSONObject jsonMessage : objects(jsonThread.getJSONArray("Messages")))
				{
					jsonMessage.put("ReadFlag", _jsonRequest.getBoolean("ReadFlag"));
				}
				return ok("");
			}
		}
		return status(26, "Diesen Verlauf gibt es nicht.");
	}

	private boolean isOwner(JSONObject _jsonThread, JSONObject _jsonRequest) throws Exception
	{
		String strFacebookId = _jsonRequest.optString("FBUserID");
		String strUserUID = _jsonRequest.optString("UserUID");
		String strUDID = _jsonRequest.optString("UDID");
		return (!strFacebookId.isEmpty() && strFacebookId.equals(_jsonThread.optString("FBUserID")))
				|| (!strUserUID.isEmpty() && strUserUID.equalsIgnoreCase(_jsonThread.optString("UserUID")))
				|| (!strUDID.isEmpty() && strUDID.equals(_jsonThread.optString("UDID")));
	}

	/*
	 * Persons and money
	 */

	/**
	 * Books an amount (cents, signed) on the account; an account back at 0 or above has no open
	 * bookings left.
	 */
	private void book(JSONObject _jsonPerson, int _iAmount, String _strText, JSONArray _jsonItems) throws Exception
	{
		int iBalance = _jsonPerson.getInt("Balance") + _iAmount;
		_jsonPerson.put("Balance", iBalance);
		if (iBalance >= 0)
		{
			for (JSONObject jsonBooking : objects(_jsonPerson.getJSONArray("Bookings")))
			{
				jsonBooking.put("Open", false);
			}
		}
		JSONObject jsonBooking = new JSONObject().put("ID", m_iNextId++).put("TimeStamp", now()).put("Text", _strText).put("Amount", _iAmount)
				.put("Open", iBalance < 0 && _iAmount < 0);
		if (_jsonItems != null)
		{
			jsonBooking.put("Items", _jsonItems);
		}
		_jsonPerson.getJSONArray("Bookings").put(jsonBooking);
	}

	/**
	 * The terminal's cash card: the venue's cash account, paid in cash at the counter, so no
	 * balance limits it.
	 */
	private boolean isCashCard(String _strRfid) throws Exception
	{
		return m_jsonSite.getJSONObject("TerminalProfileData").getString("CashPaymentCard").equals(_strRfid);
	}

	private int available(JSONObject _jsonPerson) throws Exception
	{
		return _jsonPerson.getInt("Balance") + _jsonPerson.getInt("Dispo");
	}

	private JSONObject personData(JSONObject _jsonPerson) throws Exception
	{
		return new JSONObject().put("RFID", _jsonPerson.optString("RFID")).put("PersonID", _jsonPerson.getString("PersonID"))
				.put("CardType", _jsonPerson.getString("CardType")).put("AccountBalance", _jsonPerson.getInt("Balance"))
				.put("AmountAvailable", available(_jsonPerson)).put("Dispo", _jsonPerson.getInt("Dispo"));
	}

	/**
	 * The user of a request: ReqData's PersonID, else the person linked with its Facebook user.
	 */
	private JSONObject user(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = findPerson("PersonID", reqData(_jsonRequest).optString("PersonID"));
		String strFacebookId = facebookId(_jsonRequest);
		for (int i = 0; jsonPerson == null && strFacebookId != null && i < m_jsonPersons.length(); i++)
		{
			if (contains(m_jsonPersons.getJSONObject(i).getJSONArray("FacebookIDs"), strFacebookId))
			{
				jsonPerson = m_jsonPersons.getJSONObject(i);
			}
		}
		return jsonPerson;
	}

	/**
	 * Who pays an order: the card (pro), the account logged in at the kiosk, else the user.
	 */
	private JSONObject findPayer(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonAccounting = _jsonRequest.optJSONObject("AccountingData");
		if (jsonAccounting != null && jsonAccounting.has("CardRFID"))
		{
			return findPerson("RFID", jsonAccounting.getString("CardRFID"));
		}
		if (jsonAccounting != null && jsonAccounting.has("LoginName"))
		{
			return findByLogin(jsonAccounting.getString("LoginName"), jsonAccounting.optString("PasswordHash"));
		}
		return user(_jsonRequest);
	}

	/**
	 * The user of the account pages: card number and MD5 password, or Facebook user and token.
	 */
	private JSONObject findWebUser(String _strNickname, String _strPasswordHash, String _strFacebookId, String _strAccessToken) throws Exception
	{
		if (_strNickname != null && _strPasswordHash != null)
		{
			return findByLogin(_strNickname, _strPasswordHash);
		}
		if (_strFacebookId != null && _strAccessToken != null && !_strAccessToken.isEmpty())
		{
			for (JSONObject jsonPerson : objects(m_jsonPersons))
			{
				if (contains(jsonPerson.getJSONArray("FacebookIDs"), _strFacebookId))
				{
					return jsonPerson;
				}
			}
		}
		return null;
	}

	private JSONObject findByLogin(String _strLoginName, String _strPasswordHash) throws Exception
	{
		JSONObject jsonPerson = findPerson("LoginName", _strLoginName);
		return jsonPerson != null && md5(jsonPerson.getString("Password")).equalsIgnoreCase(_strPasswordHash) ? jsonPerson : null;
	}

	private JSONObject findPerson(String _strKey, String _strValue) throws Exception
	{
		for (JSONObject jsonPerson : objects(m_jsonPersons))
		{
			if (_strValue != null && !_strValue.isEmpty() && _strValue.equalsIgnoreCase(jsonPerson.optString(_strKey)))
			{
				return jsonPerson;
			}
		}
		return null;
	}

	private JSONObject findOption(long _lOptionId) throws Exception
	{
		for (JSONObject jsonGroup : objects(m_jsonSite.getJSONArray("ArticleOptionGroups")))
		{
			JSONObject jsonOption = findById(jsonGroup.getJSONArray("Options"), "ArticleOptionID", _lOptionId);
			if (jsonOption != null)
			{
				return jsonOption;
			}
		}
		return null;
	}

	/*
	 * Requests
	 */

	private static JSONObject reqData(JSONObject _jsonRequest) throws Exception
	{
		return _jsonRequest.optJSONObject("ReqData") != null ? _jsonRequest.getJSONObject("ReqData") : new JSONObject();
	}

	/**
	 * The Facebook user of a request; null without user or token.
	 */
	private static String facebookId(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonReqData = reqData(_jsonRequest);
		String strFacebookId = jsonReqData.optString("FBUserID", _jsonRequest.optString("FBUserID"));
		String strToken = jsonReqData.optString("FBAccessToken", _jsonRequest.optString("AccessToken"));
		return strFacebookId.isEmpty() || strToken.isEmpty() ? null : strFacebookId;
	}

	private static String udid(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonDevice = reqData(_jsonRequest).optJSONObject("DeviceData");
		return jsonDevice != null ? jsonDevice.optString("UDID") : _jsonRequest.optString("UDID");
	}

	private JSONObject device(JSONObject _jsonRequest) throws Exception
	{
		return m_mapDevices.computeIfAbsent(udid(_jsonRequest), k -> new JSONObject());
	}

	private boolean isAdmin(JSONObject _jsonRequest) throws Exception
	{
		return facebookId(_jsonRequest) != null && contains(m_jsonSite.getJSONArray("Admins"), facebookId(_jsonRequest));
	}

	private String nameOf(JSONObject _jsonRequest) throws Exception
	{
		JSONObject jsonPerson = user(_jsonRequest);
		return jsonPerson != null ? jsonPerson.getString("Name") : "Gast";
	}

	private void bump(String _strVersion) throws Exception
	{
		m_jsonVersions.put(_strVersion, m_jsonVersions.getLong(_strVersion) + 1);
	}

	/*
	 * Helpers
	 */

	private static JSONObject ok(String _strMessage) throws Exception
	{
		return status(0, _strMessage);
	}

	private static JSONObject status(int _iCode, String _strMessage) throws Exception
	{
		return new JSONObject().put("ResponseStatus", new JSONObject().put("StatusCode", _iCode).put("StatusMessage", _strMessage));
	}

	/**
	 * Local wall-clock time in seconds, as the app reads server timestamps.
	 */
	private static long now()
	{
		long lMillis = System.currentTimeMillis();
		return (lMillis + TimeZone.getDefault().getOffset(lMillis)) / 1000;
	}

	/**
	 * Formats wall-clock seconds (see now()).
	 */
	private static String format(String _strPattern, long _lTime)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(_strPattern, Locale.GERMANY);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(_lTime * 1000));
	}

	private static JSONObject[] objects(JSONArray _jsonArray) throws Exception
	{
		JSONObject[] jsonaObjects = new JSONObject[_jsonArray.length()];
		for (int i = 0; i < jsonaObjects.length; i++)
		{
			jsonaObjects[i] = _jsonArray.getJSONObject(i);
		}
		return jsonaObjects;
	}

	private static JSONObject findById(JSONArray _jsonArray, String _strKey, long _lId) throws Exception
	{
		for (JSONObject jsonObject : objects(_jsonArray))
		{
			if (jsonObject.getLong(_strKey) == _lId)
			{
				return jsonObject;
			}
		}
		return null;
	}

	private static boolean contains(JSONArray _jsonArray, String _strValue) throws Exception
	{
		for (int i = 0; i < _jsonArray.length(); i++)
		{
			if (_jsonArray.getString(i).equalsIgnoreCase(_strValue))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Tables as the articles give them: "1-20,25" (empty: every table).
	 */
	private static boolean isValidTable(int _iTable, String _strTables) throws Exception
	{
		if (_strTables.isEmpty())
		{
			return true;
		}
		for (String strPart : _strTables.replace(" ", "").split("[,;]"))
		{
			String[] straRange = strPart.split("-");
			if (straRange.length == 1 ? strPart.equals(String.valueOf(_iTable))
					: straRange.length == 2 && Integer.parseInt(straRange[0]) <= _iTable && _iTable <= Integer.parseInt(straRange[1]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The price of one unit of an order article: its own price ("Price") with its options'.
	 */
	private static int linePrice(JSONObject _jsonOrderArticle) throws Exception
	{
		int iPrice = cents(_jsonOrderArticle.getDouble("Price"));
		for (JSONObject jsonOption : objects(_jsonOrderArticle.getJSONArray("Options")))
		{
			iPrice += cents(jsonOption.getDouble("PriceBrutto"));
		}
		return iPrice;
	}

	private static int cents(double _dEuro)
	{
		return (int) Math.round(_dEuro * 100);
	}

	private static String decimal(int _iCents)
	{
		return String.format(Locale.US, "%.2f", _iCents / 100.0);
	}

	private static String euro(int _iCents)
	{
		return String.format(Locale.GERMANY, "%.2f \u20ac", _iCents / 100.0);
	}

	private static int parseInt(String _strValue)
	{
		try
		{
			return Integer.parseInt(_strValue.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static String tag(String _strName, String _strText)
	{
		return "<" + _strName + ">" + xml(_strText) + "</" + _strName + ">";
	}

	private static String xml(String _strText)
	{
		return _strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String _strText)
	{
		try
		{
			StringBuilder sbHash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(_strText.getBytes(StandardCharsets.UTF_8)))
			{
				sbHash.append(String.format("%02x", b & 0xff));
			}
			return sbHash.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces the strings "now+N" / "now-N" by the time in seconds N after / before _lNow.
	 */
	private static Object resolveTimes(Object _value, long _lNow) throws Exception
	{
		if (_value instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) _value;
			Iterator<String> itKeys = jsonObject.keys();
			Map<String, Object> mapValues = new LinkedHashMap<String, Object>();
			while (itKeys.hasNext())
			{
				String strKey = itKeys.next();
				mapValues.put(strKey, resolveTimes(jsonObject.get(strKey), _lNow));
			}
			for (Map.Entry<String, Object> entry : mapValues.entrySet())
			{
				jsonObject.put(entry.getKey(), entry.getValue());
			}
		}
		else if (_value instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) _value;
			for (int i = 0; i < jsonArray.length(); i++)
			{
				jsonArray.put(i, resolveTimes(jsonArray.get(i), _lNow));
			}
		}
		else if (_value instanceof String && ((String) _value).matches("now[+-]\\d+"))
		{
			return _lNow + Long.parseLong(((String) _value).substring(3).replace("+", ""));
		}
		return _value;
	}
}
