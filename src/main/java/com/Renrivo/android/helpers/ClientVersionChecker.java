package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the version of the app (with the device and its push registration id) to the venue's
 * version check and hands its answer to the caller: OK, WARNING (message is shown) or STOP (message
 * is shown, then the app closes)
 */
public class ClientVersionChecker
{
	/**
	 * Answers of the version check
	 */
	public static enum eVersionCheckStati
	{
		OK, WARNING, STOP
	}

	private IClientVersionChecker	m_callback;

	public ClientVersionChecker(IClientVersionChecker _callback)
	{
		Logger.enter();

		m_callback = _callback;
	}

	/**
	 * Asks the version check (blocking, so not on the UI thread) and calls back with its answer;
	 * without an answer nothing is called back
	 */
	public void checkVersion(Context _context)
	{
		Logger.enter();

		List<NameValuePair> alParams = new ArrayList<NameValuePair>();
		alParams.add(new BasicNameValuePair("os", "Android"));
		alParams.add(new BasicNameValuePair("version", Integer.toString(StaticMethods.getVersionCode(_context))));
		alParams.add(new BasicNameValuePair("siteid", SlitteApp.getAppName()));
		alParams.add(new BasicNameValuePair("udid", DeviceIdentifier.getDeviceIdentifier(_context)));

		String strRegistrationId = StaticMethods.getC2DMRegistrationIDFromPrefs(_context);
		alParams.add(new BasicNameValuePair("regid", strRegistrationId == null ? "" : strRegistrationId));

		DefaultHttpClient httpClient = new DefaultHttpClient();

		try
		{
			HttpPost httpPost = new HttpPost(Globals.URL_REGISTER_FOR_PUSH);
			httpPost.setEntity(new UrlEncodedFormEntity(alParams, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != 200)
			{
				Logger.w("Version check answered " + response.getStatusLine().getStatusCode());
				return;
			}

			JSONObject jsonAnswer = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			eVersionCheckStati eStatus = eVersionCheckStati.valueOf(jsonAnswer.getString("Status"));

			m_callback.callbackClientVersionCheckResult(eStatus, jsonAnswer.optString("Message", ""));
		}
		catch (Exception e)
		{
			Logger.e("Version check failed", e);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
