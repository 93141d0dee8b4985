/*
 * Sends requests to one HTTPS form endpoint and parses its JSON replies. sendPayBitSystemRequest
 * posts a method name and a URL-encoded JSON payload as form fields. getPayBitSystemRequestData
 * builds the usual payload fields from the current location and device. The stop flag inherited
 * from NetworkConnectorInterface, read through isDataTransferStoped, suppresses or truncates these
 * requests as well.
 */
package com.Renrivo.android.slitte.network;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class PayBitSystemInterface extends NetworkConnectorInterface
{
	
	/**
	 * Synchronized, so calls on one instance run one at a time. With iMaxTries 1, the body runs at
	 * most once: success returns from inside, and every failure path reaches i++ and ends the
	 * loop.
	 */
	protected synchronized JSONObject sendPayBitSystemRequest(String _strMethod, JSONObject _jsonObject)
	{
		Logger.enter();
		
		int iMaxTries = 1;
		int i = 0;
		
		// wenn die Übertragung ohne Grund abgebrochen wurde, führe sie noch so oft durch wie definiert
		while ((StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()) && (i < iMaxTries) && !isDataTransferStoped()))
		{
			// URL zusammensetzen
			String strUrl = "https://wbs.example/paybitsystem/CallWBSMethod.aspx";
			HttpPost httpPost = new HttpPost(strUrl);
			
			try
			{
				Logger.i("-----> JSON-REQUEST " + _strMethod + ": " + _jsonObject.toString(3));
								
				// For method "Foo" and payload {"a":1}, the body is
				// encoding=utf8&method=Foo&reqData=%7B%22a%22%3A1%7D. _strMethod is inserted
				// without encoding, so it must already be form-safe.
				String strJSON = "encoding=utf8&method=" + _strMethod + "&reqData=" + URLEncoder.encode(_jsonObject.toString(), "UTF-8");
				
				StringEntity jsonRequest = new StringEntity(strJSON, "UTF-8");
				
				httpPost.setEntity(jsonRequest);
				
				httpPost.setHeader("Accept-Encoding", "gzip,deflate");
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setHeader("Connection", "Keep-Alive");

                HttpClient httpClient = new DefaultHttpClient();
                final HttpParams params = httpClient.getParams();
                // Both the connect and read timeouts are 30000 ms.
                HttpConnectionParams.setConnectionTimeout(params, 30000); //Timeout Limit
                HttpConnectionParams.setSoTimeout(params, 30000);

				InputStream inputStream = null;
				try
				{
                    HttpResponse response = httpClient.execute(httpPost);

					HttpEntity httpEntity = response.getEntity();
					inputStream = httpEntity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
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
					// A stop during reading cuts the body short, and the check below then drops
					// it.
					while (((line = reader.readLine()) != null) && !isDataTransferStoped())
					{
						jsonStringResponse.append(line);
					}
					inputStream.close();
					
					if ((jsonStringResponse != null) && (jsonStringResponse.length() > 0) && !isDataTransferStoped())
					{
						try
						{
							JSONObject jsonRet = new JSONObject(jsonStringResponse.toString());
							
							return jsonRet;
						} catch (Throwable t)
						{
							Logger.e(ExceptionUtils.getStackTrace(t));
							AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
						}
					}
					
				} catch (Throwable t)
				{
					Logger.e(ExceptionUtils.getStackTrace(t));
					AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
				} finally
				{
					// Closes the stream on exception paths too.
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						} catch (Throwable t)
						{
							Logger.e(ExceptionUtils.getStackTrace(t));
						}
					}
					// Shuts down this attempt's client whether it returned or failed.
					httpClient.getConnectionManager().shutdown();
				}
				
			} catch (Throwable t)
			{
				Logger.e(ExceptionUtils.getStackTrace(t));
				AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
			}
			
			i++;
		}
		
		// Reached when there is no network, when a stop is active, or when the attempt failed.
		Logger.e("Fehler beim Empfangen des JSON-Response!");
		return null;
	}
	
	// Paybitsystem Methoden
	protected JSONObject getPayBitSystemRequestData(String _strProfileId, String _strDestinationCardId)
	{
		// Returns null when SlitteApp.getLocation() is null. CardID is added only when it is
		// non-null, and ProfileID only when it is non-empty. If a put throws, the object is
		// returned with only the fields set before the failure.
		Logger.enter();
		JSONObject jsonRequestData = null;
		if (SlitteApp.getLocation() == null)
		{
			Logger.e("Location == null");
		} else
		{
			jsonRequestData = new JSONObject();
			try
			{
				/*
				 * Nur belegen, wenn Parameter nicht NULL (ProfileID auch nicht leer) ist
				 */
				if (_strDestinationCardId != null)
				{
					jsonRequestData.put("CardID", _strDestinationCardId);
				}
				jsonRequestData.put("ClientVersion", StaticMethods.getVersionCode(SlitteApp.getAppContext()));
				if (_strProfileId != null && _strProfileId.length() > 0)
				{
					jsonRequestData.put("ProfileID", _strProfileId);
				}
				jsonRequestData.put("BarforceLocationID", SlitteApp.getLocation().getLocationId());
				jsonRequestData.put("ComputerName", "slittepro");
				jsonRequestData.put("UDID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext()));
				
			} catch (Throwable t)
			{
				Logger.e(ExceptionUtils.getStackTrace(t));
				AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
			}
		}
		
		return jsonRequestData;
	}
}
