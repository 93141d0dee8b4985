package com.Renrivo.android.slitte.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IUnpaidArticleListChange;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.data.model.UnpaidOrder;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAddressFoundEvent;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.events.OnSendOrderCompleteEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnStartTimerEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.data.AccountingData;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.network.data.ResponseStatusType;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bestellen und Bezahlen: Bestellungen (BarForce), Lieferdienst (TKWY-Webservice) und die
 * Kartenfunktionen der Pro-App (PayBitSystem). Eine Instanz fuer die ganze App, da sie den Zustand
 * einer laufenden Lieferdienst-Bestellung haelt.
 */
public class PayBitSystemConnector extends PayBitSystemInterface
{
	private static PayBitSystemConnector	INSTANCE						= null;

	/** Fortschrittsdialog waehrend eine Bestellung gesendet wird */
	private Dialog							m_dialog						= null;
	/** Activity, in der der Fortschrittsdialog gezeigt wird */
	private volatile Activity				m_activityDialog				= null;
	private TKWYTime						m_TKWYTime						= null;
	private int								m_iTKWYCancelType				= 0;
	private boolean							m_bTKWYGPSUpdateOn				= false;
	private boolean							m_bTKWYAddressFromGPS			= false;

	public static synchronized PayBitSystemConnector getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new PayBitSystemConnector();
		}
		return INSTANCE;
	}

	/**
	 * Sendet den Warenkorb als Bestellung. Bei Erfolg wird die Bestellung als letzte Bestellung und
	 * Favorit gemerkt, der Warenkorb geleert, OrderArticleResManager.getOrderSendOk() gesetzt und
	 * OnSendOrderCompleteEvent gesendet; sonst die Meldung des Servers gezeigt.
	 * 
	 * @param _activity
	 *            Activity fuer Fortschritts- und Fehlerdialog
	 * @param _iPlaceId
	 *            Platz (Service), 0 fuer Abholung, -1 fuer Lieferung
	 */
	public void sendOrderRequest(Activity _activity, int _iPlaceId)
	{
		Logger.enter();
		Context context = SlitteApp.getAppContext();
		OrderArticleResManager orderManager = OrderArticleResManager.getInstance();
		String strMessage = context.getString(R.string.no_connection_dialog_text);
		orderManager.setOrderSendOK(false);

		if (StaticMethods.hasNetworkConnection(context))
		{
			showProgressDialog(_activity);
			try
			{
				JSONArray jsonArticles = new JSONArray();
				JSONArray jsonFavorite = new JSONArray();
				for (ArrayList<Article> alArticles : orderManager.getOrderList().values())
				{
					if (alArticles == null || alArticles.isEmpty())
					{
						continue;
					}
					for (Article article : alArticles)
					{
						jsonArticles.put(article.toJSON());
					}
					JSONObject jsonFavoriteArticle = new JSONObject();
					jsonFavoriteArticle.put("ArticleID", alArticles.get(0).getArticleId());
					jsonFavoriteArticle.put("Amount", alArticles.size());
					jsonFavoriteArticle.put("AreaID", alArticles.get(0).getArticleAreaId());
					jsonFavorite.put(jsonFavoriteArticle);
				}

				boolean bPayByCard = SlitteApp.isSlittePro() ? SlitteApp.getPersonData() != null : Preferences.getPreference(context,
						"net_payment_activated", false);

				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
				jsonRequest.put("TableNumber", orderManager.getTableNumber());
				jsonRequest.put("Comment", orderManager.getComment());
				jsonRequest.put("PlaceID", _iPlaceId);
				jsonRequest.put("OrderArticles", jsonArticles);
				jsonRequest.put("PayByCard", bPayByCard);
				if (bPayByCard)
				{
					jsonRequest.put("AccountingData", getAccountingData());
				}
				if (SlitteApp.isTKWY() || SlitteApp.isDeliverService() || SlitteApp.isOrderLocation())
				{
					jsonRequest.put("DeliveryServiceType", getDeliverserviceType());
					if (orderManager.getTKWYAddress() != null)
					{
						jsonRequest.put("Address", orderManager.getTKWYAddress().toJSON());
					}
					if (m_TKWYTime != null)
					{
						jsonRequest.put("PickUpTime", m_TKWYTime.getTime());
					}
					if (orderManager.getTKWYData() != null)
					{
						jsonRequest.put("TKWYOrderID", orderManager.getTKWYData().getOrderId());
					}
				}

				ResponseStatus status = getResponseStatus(sendRequest(eWebServiceType.BARFORCE_SSL, "SendOrder", jsonRequest, true));
				if (status != null && !TextUtils.isEmpty(status.getStatusMessage()))
				{
					strMessage = status.getStatusMessage();
				}
				if (status != null && status.getStatusCode() == ResponseStatusType.OK.ordinal())
				{
					orderManager.setResponseMessage(strMessage);
					Preferences.setFavoriteOrder(context, jsonFavorite, orderManager.getLastOrderKey());
					orderManager.setLastOrderKey(-1);
					orderManager.setLastOrderList(orderManager.getOrderList());
					orderManager.clearOrder(-1);
					orderManager.setComment("");
					orderManager.setTKWYData(null);
					orderManager.setOrderSendOK(true);
					if (bPayByCard && !SlitteApp.isSlittePro())
					{
						updatePersonData();
					}
					EventBus.getInstance().post(new OnSendOrderCompleteEvent());
					return;
				}
			}
			catch (Throwable t)
			{
				Logger.e(ExceptionUtils.getStackTrace(t));
				AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
			}
			dismissDialog();
		}

		orderManager.setResponseMessage(strMessage);
		showOkDialog(_activity, strMessage);
	}

	/**
	 * Schliesst den Fortschrittsdialog von sendOrderRequest (im UI-Thread der Activity, nach dessen
	 * Anzeige).
	 */
	public void dismissDialog()
	{
		Logger.enter();
		Activity activity = m_activityDialog;
		m_activityDialog = null;
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_dialog != null && m_dialog.isShowing())
					{
						m_dialog.dismiss();
					}
					m_dialog = null;
				}
			});
		}
	}

	/**
	 * Holt die Personendaten zur Karte (RFID) vom PayBitSystem.
	 * 
	 * @param _bNotifyNotFound
	 *            true, wenn eine unbekannte Karte per OnShowNotificationEvent gemeldet werden soll
	 * @return Personendaten oder null, wenn die Karte unbekannt ist oder ein Fehler auftrat
	 */
	public PersonData getPersonData(String _strRFID, boolean _bNotifyNotFound)
	{
		Logger.enter();
		PersonData personData = requestPersonData(_strRFID, null);
		if (personData == null && _bNotifyNotFound)
		{
			EventBus.getNotificationInstance().post(new OnShowNotificationEvent(SlitteApp.getAppContext().getString(R.string.no_account_with_this_card_found)));
		}
		return personData;
	}

	/**
	 * Holt die Personendaten zur PersonID (einer aktiven Karte) vom PayBitSystem.
	 * 
	 * @return Personendaten oder null, wenn es keine gibt oder ein Fehler auftrat
	 */
	public PersonData getPersonDataForPersonId(String _strPersonId)
	{
		Logger.enter();
		return requestPersonData(null, _strPersonId);
	}

	/**
	 * Laedt die Personendaten (Guthaben) des angemeldeten Benutzers neu in SlitteApp.
	 */
	public void updatePersonData()
	{
		Logger.enter();
		String strPersonId = Preferences.getPreference(SlitteApp.getAppContext(), "person_id", null);
		if (ActiveCardResManager.getInstance().getAccountData() != null && ActiveCardResManager.getInstance().getAccountData().getPersonId() != null)
		{
			strPersonId = ActiveCardResManager.getInstance().getAccountData().getPersonId();
		}
		PersonData personData = requestPersonData(null, strPersonId);
		if (personData != null)
		{
			SlitteApp.setPersonData(personData);
		}
	}

	/**
	 * Laedt die Kontodaten (Guthaben, Buchungen) des Monats in den ActiveCardResManager und ruft
	 * danach _callback auf.
	 * 
	 * @param _iMonth
	 *            Monat, 0 fuer den aktuellen
	 * @param _iYear
	 *            Jahr, 0 fuer das aktuelle
	 * @param _bUseCache
	 *            true, wenn schon geladene Kontodaten nicht neu geholt werden sollen
	 * @param _callback
	 *            wird nach dem Laden aufgerufen, darf null sein
	 */
	public void getAccountData(int _iMonth, int _iYear, boolean _bUseCache, ICallback _callback)
	{
		Logger.enter();
		if (!_bUseCache || ActiveCardResManager.getInstance().getAccountData() == null)
		{
			AccountData accountData = new AccountDataConnector().loadAccountDataForDate(_iMonth, _iYear);
			if (accountData != null)
			{
				ActiveCardResManager.getInstance().setAccountData(accountData);
			}
		}
		if (_callback != null)
		{
			_callback.callback();
		}
	}

	/**
	 * Prueft Kartennummer und Passwort eines Kontos (Kiosk-Modus). Bei Erfolg wird die PersonID
	 * gespeichert.
	 */
	public boolean validateAccountData(String _strLoginName, String _strPassword, String _strVersion)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), null);
			if (jsonRequest != null)
			{
				jsonRequest.put("LoginName", _strLoginName);
				jsonRequest.put("PasswordHash", StaticMethods.createMD5Password(_strPassword));
				jsonRequest.put("Version", _strVersion);
				JSONObject jsonResponse = sendPayBitSystemRequest("ValidateAccountData", jsonRequest);
				if (isResponseOK(jsonResponse))
				{
					Preferences.setPreference(SlitteApp.getAppContext(), "person_id", jsonResponse.getString("PersonID"));
					return true;
				}
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Fragt die Seite der offenen Bestellungen, wie viele offene Bestellungen der Benutzer hat, und
	 * merkt die Anzahl im OrderArticleResManager.
	 * 
	 * @param _strUrl
	 *            URL des Tabs der offenen Bestellungen (Parameter schon ersetzt)
	 * @return true, wenn es offene Bestellungen gibt und der Tab gezeigt werden soll
	 */
	public boolean checkVisibilityOfOpenOrders(String _strUrl)
	{
		Logger.enter();
		if (TextUtils.isEmpty(_strUrl) || !StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			return false;
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet httpGet = new HttpGet(_strUrl);
			httpGet.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				int iOpenOrders = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getInt("OpenOrders");
				OrderArticleResManager.getInstance().setOpenUserOrdersCount(iOpenOrders);
				return iOpenOrders > 0;
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	/*
	 * Lieferdienst (TKWY)
	 */

	/**
	 * Reserviert beim Lieferdienst eine Bestellung und holt deren Abhol- bzw. Lieferzeiten in den
	 * OrderArticleResManager. Die Reservierung gilt fuer die Blockzeit (OnStartTimerEvent). Bei
	 * einer Lieferung meldet OnDeliveryAddressValidationEvent, dass die Zeiten zur geprueften
	 * Adresse bereitstehen.
	 */
	public void addPickUpTimes(Activity _activity)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = getTKWYRequest();
			JSONObject jsonResponse = sendRequest(eWebServiceType.TKWY, "AddPickUpTimes", jsonRequest, true);
			if (isResponseOK(jsonResponse))
			{
				TKWYData tkwyData = new TKWYData(jsonResponse);
				OrderArticleResManager.getInstance().setTKWYData(tkwyData);
				EventBus.getInstance().post(new OnStartTimerEvent(jsonResponse.optInt("BlockTime")));
				if (getDeliverserviceType() == 2)
				{
					EventBus.getInstance().post(new OnDeliveryAddressValidationEvent(true, tkwyData.getTimes() != null && !tkwyData.getTimes().isEmpty()));
				}
				return;
			}
			showResponseMessage(_activity, jsonResponse);
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Sendet die Lieferadresse an den Lieferdienst. Kommt sie vom GPS, wird die gefundene Adresse
	 * uebernommen und OnAddressFoundEvent und OnAdressSelectedEvent gesendet; danach
	 * OnDeliveryAddressValidationEvent mit dem Ergebnis der Pruefung (bei einer abgelehnten Adresse
	 * wird die Meldung des Servers gezeigt).
	 */
	public void tkwySetDeliveryAddress(Activity _activity)
	{
		Logger.enter();
		OrderArticleResManager orderManager = OrderArticleResManager.getInstance();
		TKWYAddress address = orderManager.getTKWYAddress();
		if (address == null)
		{
			return;
		}
		try
		{
			JSONObject jsonRequest = getTKWYRequest();
			jsonRequest.put("FromGPS", m_bTKWYAddressFromGPS);
			JSONObject jsonResponse = sendRequest(eWebServiceType.TKWY, "SetDeliveryAddress", jsonRequest, true);
			if (jsonResponse == null)
			{
				showResponseMessage(_activity, null);
				return;
			}

			JSONObject jsonAddress = jsonResponse.optJSONObject("Address");
			if (jsonAddress != null)
			{
				address.setAddress(jsonAddress.optString("Street"));
				address.setHouseNumber(jsonAddress.optString("HouseNumber"));
				address.setZipCode(jsonAddress.optString("ZipCode"));
				address.setCity(jsonAddress.optString("City"));
			}
			orderManager.setExtraCharge(jsonResponse.optInt("ExtraCharge", -1));

			if (m_bTKWYAddressFromGPS && jsonAddress != null)
			{
				m_bTKWYAddressFromGPS = false;
				address.setGPSAddress(address.getAddress() + " " + address.getHouseNumber() + ", " + address.getZipCode() + " " + address.getCity());
				EventBus.getInstance().post(new OnAddressFoundEvent());
				EventBus.getInstance().post(new OnAdressSelectedEvent());
			}

			if (!isResponseOK(jsonResponse))
			{
				showResponseMessage(_activity, jsonResponse);
			}
			TKWYData tkwyData = orderManager.getTKWYData();
			EventBus.getInstance().post(new OnDeliveryAddressValidationEvent(isResponseOK(jsonResponse),
					tkwyData != null && tkwyData.getTimes() != null && !tkwyData.getTimes().isEmpty()));
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
	}

	/**
	 * Storniert die reservierte Bestellung beim Lieferdienst (Art aus setTKWYCancelType).
	 * 
	 * @param _bNotify
	 *            true, wenn die Meldung des Servers per OnShowNotificationEvent gezeigt werden soll
	 * @param _tkwyData
	 *            Daten der Reservierung, null wenn keine besteht
	 */
	public void tkwyCancelOrder(boolean _bNotify, TKWYData _tkwyData)
	{
		Logger.enter();
		OrderArticleResManager.getInstance().setTKWYData(null);
		if (_tkwyData == null || _tkwyData.getOrderId() == null)
		{
			return;
		}
		ResponseStatus status = cancelOrder(_tkwyData.getOrderId(), m_iTKWYCancelType);
		if (_bNotify && status != null && !TextUtils.isEmpty(status.getStatusMessage()))
		{
			EventBus.getNotificationInstance().post(new OnShowNotificationEvent(status.getStatusMessage()));
		}
	}

	/**
	 * Storniert eine abgeschickte Bestellung aus dem Ticker und zeigt die Meldung des Servers.
	 */
	public void tkwyCancelOrderFromTicker(final Activity _activity, final int _iOrderId)
	{
		Logger.enter();
		TaskExecutor.executeAsynchronous(new Runnable()
		{
			@Override
			public void run()
			{
				ResponseStatus status = cancelOrder(Integer.toString(_iOrderId), 2);
				// the caller deletes the row; the ticker update reloads the list without it
				_activity.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
				showOkDialog(_activity, status != null ? status.getStatusMessage() : SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
			}
		});
	}

	public void setTKWYTime(TKWYTime _time)
	{
		Logger.enter();
		m_TKWYTime = _time;
	}

	public void setTKWYCancelType(int _iCancelType)
	{
		Logger.enter();
		m_iTKWYCancelType = _iCancelType;
	}

	public void setTKWYGPSUpdateOn(boolean _bOn)
	{
		Logger.enter();
		m_bTKWYGPSUpdateOn = _bOn;
	}

	/**
	 * @return true, solange neue GPS-Positionen die Lieferadresse aktualisieren
	 */
	public boolean isTKWYGPSUpdateOn()
	{
		return m_bTKWYGPSUpdateOn;
	}

	/**
	 * Schaltet das Aktualisieren der Lieferadresse durch neue GPS-Positionen ein oder aus.
	 */
	public void setTKWYUpdateGPSPosition(boolean _bUpdate)
	{
		Logger.enter();
		m_bTKWYGPSUpdateOn = _bUpdate;
	}

	/**
	 * Die naechste an den Lieferdienst gesendete Adresse kommt vom GPS.
	 */
	public void setTKWYAddressFromGPS(boolean _bFromGPS)
	{
		Logger.enter();
		m_bTKWYAddressFromGPS = _bFromGPS;
	}

	/**
	 * @param _iType
	 *            1 Abholung, 2 Lieferung
	 */
	public void setDeliverserviceType(int _iType)
	{
		Logger.enter();
		OrderArticleResManager.getInstance().setDeliveryServiceType(_iType);
	}

	public int getDeliverserviceType()
	{
		return OrderArticleResManager.getInstance().getDeliveryServiceType();
	}

	/*
	 * Pro-App (Karten am Terminal)
	 */

	/**
	 * Laedt die Karten mit offenen Buchungen in den ActiveCardResManager.
	 */
	public boolean slitteProGetActiveCards()
	{
		Logger.enter();
		JSONArray jsonCards = requestList("GetActiveCards", null, null, "Cards");
		if (jsonCards == null)
		{
			return false;
		}
		try
		{
			ArrayList<Card> alCards = new ArrayList<Card>();
			for (int i = 0; i < jsonCards.length(); i++)
			{
				alCards.add(new Card(jsonCards.getJSONObject(i)));
			}
			ActiveCardResManager.getInstance().setListCards(alCards);
			return true;
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Holt die offenen Buchungen der Karte (auch in SlitteApp.getAllProBookings).
	 * 
	 * @param _bIsCoupon
	 *            true fuer eine Gutscheinkarte (Kartentyp CREDIT)
	 * @return Buchungen oder null bei Fehler
	 */
	public ArrayList<Booking> slitteProGetBookings(PersonData _personData, boolean _bIsCoupon)
	{
		Logger.enter();
		if (_personData == null)
		{
			return null;
		}
		JSONObject jsonExtra = new JSONObject();
		try
		{
			jsonExtra.put("IsCoupon", _bIsCoupon);
			JSONArray jsonBookings = requestList("GetBookings", _personData.getRfid(), jsonExtra, "Bookings");
			if (jsonBookings != null)
			{
				ArrayList<Booking> alBookings = new ArrayList<Booking>();
				for (int i = 0; i < jsonBookings.length(); i++)
				{
					alBookings.add(new Booking(jsonBookings.getJSONObject(i)));
				}
				SlitteApp.setAllProBookings(alBookings);
				return alBookings;
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	/**
	 * Holt die Bestellungen der Location mit ihren Artikeln.
	 * 
	 * @param _bOnlyOpen
	 *            true: nur Bestellungen mit unbezahlten Artikeln
	 * @return Bestellungen, leer bei Fehler
	 */
	public ArrayList<UnpaidOrder> slitteProGetUnpaidOrders(boolean _bOnlyOpen)
	{
		Logger.enter();
		ArrayList<UnpaidOrder> alOrders = new ArrayList<UnpaidOrder>();
		try
		{
			JSONObject jsonExtra = new JSONObject();
			jsonExtra.put("OnlyOpen", _bOnlyOpen);
			JSONArray jsonOrders = requestList("GetUnpaidOrders", null, jsonExtra, "Orders");
			for (int i = 0; jsonOrders != null && i < jsonOrders.length(); i++)
			{
				alOrders.add(new UnpaidOrder(jsonOrders.getJSONObject(i)));
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return alOrders;
	}

	/**
	 * Bezahlt die ausgewaehlten Artikel mit der gescannten Karte oder, ohne Karte, bar (Bar-Karte
	 * des Terminals). Danach wird die Activity ueber die geaenderte Liste informiert.
	 */
	public boolean slitteProSetArticlePayment(ArrayList<Article> _alArticles, Activity _activity)
	{
		Logger.enter();
		try
		{
			JSONArray jsonArticles = new JSONArray();
			for (Article article : _alArticles)
			{
				if (article.isSelected() && article.getUnpaidAmount() > 0)
				{
					JSONObject jsonArticle = new JSONObject();
					jsonArticle.put("OrderArticleID", article.getOrderArticleId());
					jsonArticle.put("Amount", article.getUnpaidAmount());
					jsonArticles.put(jsonArticle);
				}
			}
			String strCardId = SlitteApp.getPersonData() != null ? SlitteApp.getPersonData().getRfid()
					: (SlitteApp.getTerminalProfileData() != null ? SlitteApp.getTerminalProfileData().getCashPaymentCard() : null);
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), strCardId);
			if (jsonRequest != null)
			{
				jsonRequest.put("Articles", jsonArticles);
				if (report(sendPayBitSystemRequest("SetArticlePayment", jsonRequest), _activity))
				{
					if (_activity instanceof IUnpaidArticleListChange)
					{
						((IUnpaidArticleListChange) _activity).onUnpaidArticleListChange();
					}
					return true;
				}
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Bezahlt die offenen Buchungen der Gutscheinkarte mit deren Guthaben.
	 * 
	 * @return true bei Erfolg; sonst wird die Meldung des Servers gezeigt
	 */
	public boolean slitteProCouponPayment(PersonData _personData, Activity _activity)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), _personData.getRfid());
			if (jsonRequest != null)
			{
				return report(sendPayBitSystemRequest("CouponPayment", jsonRequest), _activity);
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return false;
	}

	/**
	 * Bucht einen Betrag auf die Karte (positiv: aufladen bzw. bezahlen, negativ: auszahlen).
	 * 
	 * @param _iAmount
	 *            Betrag in Cent
	 * @return true bei Erfolg; sonst wird die Meldung des Servers gezeigt
	 */
	public boolean slitteProAccountBooking(PersonData _personData, int _iAmount, Activity _activity)
	{
		Logger.enter();
		try
		{
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), _personData.getRfid());
			if (jsonRequest != null)
			{
				jsonRequest.put("Amount", _iAmount);
				return report(sendPayBitSystemRequest("AccountBooking", jsonRequest), _activity);
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		showResponseMessage(_activity, null);
		return false;
	}

	/**
	 * Vergisst die gescannte Karte.
	 */
	public void slitteProRemoveCard()
	{
		Logger.enter();
		SlitteApp.setPersonData(null);
		Preferences.removePreference(SlitteApp.getAppContext(), "person_id");
		Preferences.removePreference(SlitteApp.getAppContext(), "user_name");
		Preferences.removePreference(SlitteApp.getAppContext(), "password");
		EventBus.getInstance().post(new OnRemoveCardEvent());
	}

	/*
	 * Hilfsmethoden
	 */

	/**
	 * Holt Personendaten per Karte (RFID) oder PersonID; null, wenn es keine gibt.
	 */
	private PersonData requestPersonData(String _strRFID, String _strPersonId)
	{
		try
		{
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), _strRFID);
			if (jsonRequest != null && (_strRFID != null || _strPersonId != null))
			{
				if (_strPersonId != null)
				{
					jsonRequest.put("PersonID", _strPersonId);
				}
				JSONObject jsonResponse = sendPayBitSystemRequest("GetPersonData", jsonRequest);
				if (isResponseOK(jsonResponse) && !jsonResponse.isNull("PersonData"))
				{
					return new PersonData(jsonResponse.getJSONObject("PersonData"));
				}
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	/**
	 * Sendet eine PayBitSystem-Methode und liefert die Liste _strListName der Antwort; null bei
	 * Fehler.
	 */
	private JSONArray requestList(String _strMethod, String _strCardId, JSONObject _jsonExtra, String _strListName)
	{
		try
		{
			JSONObject jsonRequest = getPayBitSystemRequestData(getTerminalProfileId(), _strCardId);
			if (jsonRequest != null)
			{
				for (int i = 0; _jsonExtra != null && i < _jsonExtra.names().length(); i++)
				{
					jsonRequest.put(_jsonExtra.names().getString(i), _jsonExtra.get(_jsonExtra.names().getString(i)));
				}
				JSONObject jsonResponse = sendPayBitSystemRequest(_strMethod, jsonRequest);
				if (isResponseOK(jsonResponse))
				{
					return jsonResponse.getJSONArray(_strListName);
				}
			}
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	private ResponseStatus cancelOrder(String _strOrderId, int _iCancelType)
	{
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
			jsonRequest.put("OrderID", _strOrderId);
			jsonRequest.put("CancelType", _iCancelType);
			return getResponseStatus(sendRequest(eWebServiceType.TKWY, "CancelOrder", jsonRequest, true));
		}
		catch (Throwable t)
		{
			Logger.e(ExceptionUtils.getStackTrace(t));
		}
		return null;
	}

	/**
	 * Anfrage an den Lieferdienst mit Art (Abholung/Lieferung) und Adresse.
	 */
	private JSONObject getTKWYRequest() throws Exception
	{
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
		jsonRequest.put("DeliveryServiceType", getDeliverserviceType());
		if (OrderArticleResManager.getInstance().getTKWYAddress() != null)
		{
			jsonRequest.put("Address", OrderArticleResManager.getInstance().getTKWYAddress().toJSON());
		}
		return jsonRequest;
	}

	/**
	 * Zahlungsdaten einer Bestellung: in der Pro-App die gescannte Karte, sonst das im Kiosk-Modus
	 * angemeldete Konto (ohne Anmeldung zahlt die Person aus ReqData).
	 */
	private JSONObject getAccountingData() throws Exception
	{
		AccountingData accountingData = new AccountingData();
		if (SlitteApp.getLocation() != null)
		{
			accountingData.setAccountingTypeId(SlitteApp.getLocation().getAccountingTypeId());
		}
		if (SlitteApp.isSlittePro())
		{
			accountingData.setCardRFID(SlitteApp.getPersonData().getRfid());
		}
		else
		{
			String strLoginName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
			if (!TextUtils.isEmpty(strLoginName))
			{
				accountingData.setLoginName(strLoginName);
				accountingData.setPassword(StaticMethods.createMD5Password(Preferences.getPreference(SlitteApp.getAppContext(), "password", "")));
			}
		}
		return accountingData.toJSON();
	}

	private String getTerminalProfileId()
	{
		return SlitteApp.getTerminalProfileData() != null ? SlitteApp.getTerminalProfileData().getTerminalProfileId() : null;
	}

	private void showProgressDialog(final Activity _activity)
	{
		m_activityDialog = _activity;
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_dialog = DialogManager.showProgressDialog(_activity, null, _activity.getString(R.string.order_text));
			}
		});
	}

	private void showOkDialog(final Activity _activity, final String _strText)
	{
		if (_activity == null)
		{
			EventBus.getNotificationInstance().post(new OnShowNotificationEvent(_strText));
			return;
		}
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DialogManager.showOkDialog(_activity, _strText, null, true);
			}
		});
	}

	/**
	 * Zeigt die Meldung des Servers, ohne Antwort den Hinweis auf die fehlende Verbindung.
	 */
	private void showResponseMessage(Activity _activity, JSONObject _jsonResponse)
	{
		ResponseStatus status = getResponseStatus(_jsonResponse);
		showOkDialog(_activity, status != null ? status.getStatusMessage() : SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
	}

	/**
	 * Meldet eine erfolgreiche Antwort (notifyResponse), sonst zeigt es ihre Meldung bzw. dass keine
	 * Verbindung besteht.
	 * 
	 * @return true bei Erfolg
	 */
	private boolean report(JSONObject _jsonResponse, Activity _activity)
	{
		if (isResponseOK(_jsonResponse))
		{
			notifyResponse(_jsonResponse);
			return true;
		}
		showResponseMessage(_activity, _jsonResponse);
		return false;
	}

	/**
	 * Meldet die Meldung des Servers mit OnShowNotificationEvent (die Listen der Pro-App laden dann
	 * neu).
	 */
	private void notifyResponse(JSONObject _jsonResponse)
	{
		ResponseStatus status = getResponseStatus(_jsonResponse);
		if (status != null)
		{
			EventBus.getNotificationInstance().post(new OnShowNotificationEvent(status.getStatusMessage()));
		}
	}

	private static ResponseStatus getResponseStatus(JSONObject _jsonResponse)
	{
		try
		{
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
		return status != null && status.getStatusCode() == ResponseStatusType.OK.ordinal();
	}
}
