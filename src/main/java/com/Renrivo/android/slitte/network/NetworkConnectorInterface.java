/*
 * Base class for the app's network access. sendRequest posts a JSON object to a base URL chosen by
 * eWebServiceType and parses the JSON reply. loadImageFromServer fetches an image by GET and
 * decodes it, with up to three attempts. getRequestData assembles the fields common to most
 * requests. Both network methods check the shared volatile m_bStopDataTransfer flag;
 * stopDataTransfer sets it, either directly or through an OnStopDataTransferEvent from the event
 * bus, and a timer clears it five seconds later. Failures are logged and sent to analytics, and
 * the methods then return null instead of throwing.
 */
package com.Renrivo.android.slitte.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.DeviceData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.network.data.RequestData;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetworkConnectorInterface
{
	protected static final String	BARFORCE_WEB_SERVICE		= "http://sub23.example/BarForceWCF/BarForceService.svc/";
	protected static final String	BARFORCE_WEB_SERVICE_ORDER	= "http://orders.example/BarForceWCF/BarForceService.svc/";
	protected static final String	BARFORCE_TEST_WEB_SERVICE	= "http://orders.example/BarForceWCFtest/BarForceService.svc/";
	protected static final String	BARFORCE_WEB_SERVICE_SSL	= "https://orders.example/BarForceWCF/BarForceService.svc/";
	protected static final String	TKWY_WEB_SERVICE			= "http://order.partner.example/Service/OrderService.svc/";
	protected static final String	CHAYNS_WEB_SERVICE			= "http://portal.example/webshadow/Misc/";
	protected static final String		CHAYNS_TEST_WEB_SERVICE		= "http://portal.example/qa/webshadow/Misc/";
	protected static final String	SLITTE_WEB_SERVICE			= "http://portal.example/SlitteFBapp/Misc/";
	/**
	 * While true, sendRequest skips or abandons its request and the image loop stops. It is
	 * volatile because request threads read it while stopDataTransfer and the timer thread write
	 * it.
	 */
	private volatile boolean		m_bStopDataTransfer	 = false;
	/**
	 * Written only through setIsDownloading; stopDataTransfer polls it every 100 ms and returns
	 * only once it is false.
	 */
	private volatile boolean		m_bIsDownloading	 = false;
	private final Object			m_stopLock			 = new Object();
	/**
	 * Counts stop calls so that only the timer of the latest call clears the flag. Example: stops
	 * at 0 s and 3 s make the count 2; the first timer fires at 5 s, sees 1 != 2 and leaves the
	 * flag set; the second timer clears it at 8 s.
	 */
	private int						m_iStopCount		 = 0;
	
	public NetworkConnectorInterface()
	{
		Logger.enter();
		// Registration lets OnStopDataTransferEvent posts reach onStopTransfer on this instance.
		EventBus.getInstance().register(this);
	}
	
	@Subscribe
	public void onStopTransfer(OnStopDataTransferEvent _event)
	{
		Logger.enter();
		stopDataTransfer();
		
	}
	
	/**
	 * Blocks the calling thread in 100 ms sleeps while a download is flagged, then arms a one-shot
	 * Timer that lifts the stop after 5000 ms.
	 */
	public void stopDataTransfer()
	{
		Logger.enter();
		final int iStopCount;
		synchronized (m_stopLock)
		{
			// The counter and the flag change together under m_stopLock, so the timer's
			// compare-and-clear never sees one updated without the other.
			iStopCount = ++m_iStopCount;
			m_bStopDataTransfer = true;
		}
		while (m_bIsDownloading)
		{
			try
			{
				Thread.sleep(100);
			} catch (Throwable t)
			{
				Logger.e(ExceptionUtils.getStackTrace(t));
				AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
			}
		}
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			
			@Override
			public void run()
			{
				Logger.enter();
				// nach 5 sec. wieder starten!
				synchronized (m_stopLock)
				{
					if (iStopCount == m_iStopCount)
					{
						m_bStopDataTransfer = false;
					}
				}
				// Cancelling after the single run ends this Timer's background thread.
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 5000);
	}
	
	protected boolean isDataTransferStoped()
	{
		Logger.enter();
		return m_bStopDataTransfer;
	}
	
	protected void setIsDownloading(boolean _bIsDownloading)
	{
		m_bIsDownloading = _bIsDownloading;
	}
	
	protected boolean isDownloading()
	{
		Logger.enter();
		return m_bIsDownloading;
	}
	
	/**
	 * Selects the base URL in sendRequest. Every constant except SLITTE and TKWY also reads the
	 * PREF_DEBUG_TEST_SERVICE preference.
	 */
	protected enum eWebServiceType
	{
		SLITTE, BARFORCE, BARFORCE_ORDER, TKWY, BARFORCE_SSL
	}
	
	/**
	 * Diese Methode führt den Request zum Server aus, um die angegebenen Daten als JSON, über eine WCF Schnittstelle vom Server
	 * zu erhalten.
	 * 
	 * @param _strFunction
	 *            Angabe der Funktion auf die zugegriffen werden soll
	 * @param _jsonObject
	 *            Der JSON-Request, der gesendet werden soll
	 * @param _bHandleRespone
	 *            Flag zur Info, ob der Response gelesen werden soll.
	 * 
	 * @return JSONObject Die JSON-Antwort vom Server (null wenn Fehler aufgetreten ist)
	 */
	protected JSONObject sendRequest(eWebServiceType _eServiceType, String _strFunction, JSONObject _jsonObject, boolean _bHandleRespone)
	{
		Logger.enter();
		long m_lStartTime = System.nanoTime();

		String strBaseUrl = null;
		boolean bTestService = false;
		switch (_eServiceType)
		{
			case BARFORCE:
				bTestService = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false);
				if (bTestService)
				{
					strBaseUrl = BARFORCE_TEST_WEB_SERVICE;
				} else
				{
					strBaseUrl = BARFORCE_WEB_SERVICE;
				}
				break;
			case BARFORCE_ORDER:
				bTestService = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false);
				if (bTestService)
				{
					strBaseUrl = "http://orders.example/BarForceWCFtest/BarForceService.svc/";
				} else
				{
					strBaseUrl = "http://orders.example/BarForceWCF/BarForceService.svc/";
				}
				break;
			case SLITTE:
				strBaseUrl = SLITTE_WEB_SERVICE;
				break;
			case TKWY:
				strBaseUrl = TKWY_WEB_SERVICE;
				break;
			case BARFORCE_SSL:
				bTestService = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false);
				if (bTestService)
				{
					// String.replace changes every "http" in the test base URL, so its scheme
					// becomes https.
					strBaseUrl = BARFORCE_TEST_WEB_SERVICE.replace("http", "https");
				} 
				else
				{
					strBaseUrl = BARFORCE_WEB_SERVICE_SSL;
				}
				break;
			default:
				break;
		}

		// Without a network connection, or while a stop is active, no request is made and the
		// method falls through to the error log and null.
		if ((StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()) && !m_bStopDataTransfer))
		{
			HttpPost httpPost = new HttpPost(strBaseUrl + _strFunction);
			
			try
			{
				// toString(3) indents the JSON for the log only. A null _jsonObject throws here
				// and ends in the outer catch, so the method returns null.
				Logger.i("-----> REQUEST " + _strFunction + ": " + _jsonObject.toString(3));
				
				StringEntity jsonRequest = new StringEntity(_jsonObject.toString(), "UTF-8");
				
				httpPost.setEntity(jsonRequest);
				
				httpPost.setHeader("Accept-Encoding", "gzip,deflate");
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setHeader("Connection", "Keep-Alive");
				
				HttpClient httpClient = new DefaultHttpClient();
                final HttpParams params = httpClient.getParams();
                // Both the connect timeout and the socket read timeout are 120000 ms.
                HttpConnectionParams.setConnectionTimeout(params, 120000); //Timeout Limit
                HttpConnectionParams.setSoTimeout(params, 120000);

				try
				{
					HttpResponse response = httpClient.execute(httpPost);

					// Antwort soll nicht ausgewertet werden
					if (!_bHandleRespone)
					{
						// In this mode the result is null even on success, so null from a call
						// with _bHandleRespone false does not signal an error.
						AnalyticsHelper.getTracker().logTime("CAT_NETWORK", System.nanoTime() - m_lStartTime, "sendRequest", _strFunction);
						return null;
					}

					HttpEntity httpEntity = response.getEntity();
					InputStream inputStream;
					inputStream = httpEntity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// The decoder is chosen from Content-Encoding to match the gzip or deflate
					// offered above; any other value is read unchanged.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
					{
						inputStream = new GZIPInputStream(inputStream);
					} else if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate"))
					{
						inputStream = new InflaterInputStream(inputStream);
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = null;
					StringBuilder jsonStringResponse = new StringBuilder();
					// Lines are joined without separators. A stop during reading ends the loop
					// early, and the check below then discards the partial text.
					while (((line = reader.readLine()) != null) && !m_bStopDataTransfer)
					{
						jsonStringResponse.append(line);
					}
					inputStream.close();
					
					// Only a non-empty body read without a stop is parsed. A body that is not a
					// JSON object throws, is logged and falls through to null.
					if ((jsonStringResponse != null) && (jsonStringResponse.length() > 0) && !m_bStopDataTransfer)
					{
						try
						{
							AnalyticsHelper.getTracker().logTime("CAT_NETWORK", System.nanoTime() - m_lStartTime, "sendRequest", _strFunction);
							JSONObject jsonRet = new JSONObject(jsonStringResponse.toString());
							
							return jsonRet;
						} catch (Throwable t)
						{
							Logger.e(ExceptionUtils.getStackTrace(t));
						}
					}
					
				} catch (Throwable t)
				{
					Logger.e(ExceptionUtils.getStackTrace(t));
				} finally
				{
					// Runs on every path, including the returns above, so each call's client is
					// shut down.
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Throwable t)
			{
				Logger.e(ExceptionUtils.getStackTrace(t));
                try {
                    // Nested so that a failure while reporting to analytics cannot escape the
                    // method.
                    AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
                } catch (Exception e) {

                }

			}
		}
		Logger.e("Fehler beim Empfangen des JSON-Response!");
		AnalyticsHelper.getTracker().logTime("CAT_NETWORK", System.nanoTime() - m_lStartTime, "sendRequest", _strFunction);
		return null;
	}
	
	/**
	 * Diese Methode liefert die allgemeinen Daten für fast jeden JSON-Request
	 * 
	 * @param _bSendFBData
	 *            boolean info, ob die Facebookdaten (User, Person, AccessToken) mit übertragen werden sollen.
	 * 
	 * @return JSONObject Der JSON-Request
	 */
	protected JSONObject getRequestData(boolean _bSendFBData, Globals.eDataTypes _eType)
	{
		// Builds a RequestData and converts it to JSON. PREF_LOCATION_ID defaults to -1. The user
		// id, access token and person id are added only when _bSendFBData is true.
		Logger.enter();
		JSONObject jsonRequestData = null;
		Context context = SlitteApp.getAppContext();
		RequestData rData = new RequestData();
		rData.setAppName(SlitteApp.getAppName());

		rData.setLocationID(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_ID", -1));

		if (_bSendFBData)
		{
			rData.setFBUserId(
					Preferences.getPreference(context, "facebook_id", null));
			rData.setFBAccessToken(
					Preferences.getPreference(context, "facebook_access_token", null));
            rData.setPersonID(Preferences.getPreference(SlitteApp.getAppContext(), "person_id", null));

            if (ActiveCardResManager.getInstance().getAccountData() != null && ActiveCardResManager.getInstance().getAccountData().getPersonId() != null)
            {
                // When the active account has a person id, it replaces the one read from
                // preferences.
                rData.setPersonID(ActiveCardResManager.getInstance().getAccountData().getPersonId());
            }
		}
		
		rData.setAppVersion("" + StaticMethods.getVersionCode(context));

        rData.setDeviceData(new DeviceData(context));
        // Integer.valueOf throws NumberFormatException if the language_id resource is not numeric.
        rData.setLanguageId(Integer.valueOf(context.getString(R.string.language_id)));
        // The two site id resources are joined with a hyphen, e.g. "a" and "b" give "a-b".
        rData.setSiteId(context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2));

        jsonRequestData = rData.toJSON();

		return jsonRequestData;
	}
	
	/**
	 * Returns null without a request for an empty URL or one containing "EventImages". Otherwise
	 * it converts the URL and tries GET up to three times with a fresh client each time. The loop
	 * also stops when a stop is active or the network is gone.
	 */
	protected Bitmap loadImageFromServer(String _strUrl)
	{
		Logger.enter();
		InputStream inputStream = null;
		Bitmap bitmap = null;
		
		if (TextUtils.isEmpty(_strUrl))
		{
			return null;
		}
		if (_strUrl.contains("EventImages"))
		{
			return null;
		}
		_strUrl = StaticMethods.convertURL(_strUrl);
		try
		{
			// use a GET request
			HttpGet httpGet = new HttpGet(_strUrl);
			int iMaxTries = 3;
			// try 3 times to receive the image
			for (int iCounter = 0; iCounter < iMaxTries && !m_bStopDataTransfer && StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()); iCounter++)
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = null;
				try
				{
					httpResponse = httpClient.execute(httpGet);
				} finally
				{
					if (httpResponse == null)
					{
						httpClient.getConnectionManager().shutdown();
					}
				}
				// A status other than 200 is logged, and its client is shut down before the next
				// attempt.
				int iStatusCode = httpResponse.getStatusLine().getStatusCode();
				if (iStatusCode == 200)
				{
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null)
					{
						try
						{
							inputStream = httpEntity.getContent();
							bitmap = BitmapFactory.decodeStream(inputStream);
							
							// The finally block closes the stream, consumes the entity and shuts
							// down the client before the bitmap is returned. If decodeStream
							// yields null, that null is returned without a retry.
							return bitmap;
							
						} catch (Throwable t)
						{
							Logger.e(ExceptionUtils.getStackTrace(t));
							AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
						} finally
						{
							if (inputStream != null)
							{
								try
								{
									inputStream.close();
									inputStream = null;
								} catch (Throwable t)
								{
									Logger.e(ExceptionUtils.getStackTrace(t));
									AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
								}
							}
							if (httpEntity != null)
							{
								try
								{
									httpEntity.consumeContent();
								} catch (Throwable t)
								{
									Logger.e(ExceptionUtils.getStackTrace(t));
									AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
								}
							}
							httpClient.getConnectionManager().shutdown();
						}
					}
					
				} else
				{
					Logger.e("Fehler " + iStatusCode + " beim Empfangen des Bildes (" + _strUrl + ")!");
					httpClient.getConnectionManager().shutdown();
				}
			}
		} catch (Throwable t)
		{
			// The catch is outside the loop, so an exception from execute ends all remaining
			// attempts.
			Logger.e(ExceptionUtils.getStackTrace(t));
			AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
		}
		Logger.e("Fehler beim Empfangen des Bildes (" + _strUrl + ")!");
		return null;
	}
	
}
