package com.Renrivo.android.helpers;

import android.os.Build;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.facebook.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * With this class you can add or replace all possible URL parameter.
 * 
 * 
 */
public enum SlitteURLHelper
{
	INSTANCE;

	/**
	 * Adds the standard url parameters to the String
	 * 
	 * Examples:<br>
	 * http://www.cafe.example/slitte/navigation.asp
	 * <p>
	 * is turned into<br>
	 * http://www.cafe.example/slitte/navigation.asp?sysname=Android&
	 * appname=Slitte&version=xx&displaysize=xx&kioskmode=x
	 * <p>
	 * OR<br>
	 * http://www.cafe.example/slitte/help.asp?mid=2717&print=yes
	 * <p>
	 * is turned into<br>
	 * http://www.cafe.example/slitte/help.asp?mid=2717&print=yes&sysname=Android&
	 * appname=Slitte&version=xx&displaysize=xx&kioskmode=x
	 * 
	 * @param _strUrl
	 *            The URL
	 * @return String
	 * @see #replaceURLParams(String)
	 */
	public static String addURLParams(String _strUrl)
	{
		Logger.enter();

		// add the URL params
		if (_strUrl.contains("?"))
		{
			// there was another param attached to the url
			_strUrl += "&sysname=Android";
		}
		else
		{
			_strUrl += "?sysname=Android";
		}

		// add slitte param to URL
		_strUrl += "&appname=Slitte";

		// add versionCode to URL
		_strUrl += "&version=" + StaticMethods.getVersionCode(SlitteApp.getAppContext());

		// add displaysize to the URL
		_strUrl += "&displaysize=" + StaticMethods.getDisplaySize(SlitteApp.getAppContext());

		// add if the kiosk mode is active or not
		boolean fKioskModeIsActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);
		if (fKioskModeIsActive)
			_strUrl += "&kioskmode=1";
		else
			_strUrl += "&kioskmode=0";

		// add Facebook information
		String strFacebookToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null);
		String strFacebookId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null);

		try
		{
			if (strFacebookToken != null && strFacebookId != null)
			{
				_strUrl += "&fbtoken=" + URLEncoder.encode(strFacebookToken, "UTF-8");
				_strUrl += "&fbuid=" + URLEncoder.encode(strFacebookId, "UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// the access token is not written to the log
		Logger.i("URL: " + _strUrl.replaceAll("fbtoken=[^&]*", "fbtoken=***"));
		return _strUrl;
	}

	/**
	 * Replaces all url parameters in the String
	 * 
	 * @param _strUrl
	 *            The URL
	 * @return String with new parameters.
	 * @see #addURLParams(String)
	 */
	public static String replaceURLParams(String _strUrl)
	{
		Logger.enter();

		if (_strUrl != null)
		{
			String strUrl = _strUrl;
			Logger.i("Old URL: " + strUrl);

			strUrl = strUrl.replaceAll("(?i)##proflag##", SlitteApp.isSlittePro() ? "1" : "0");

			/* get the unique device identifier */
			String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());
			if (strDeviceIdentifier == null)
			{
				strDeviceIdentifier = "";
			}
			strUrl = strUrl.replaceAll("(?i)##udid##", strDeviceIdentifier).replaceAll("(?i)##tid##", strDeviceIdentifier);

			// replace versionCode
			strUrl = strUrl.replaceAll("(?i)##version##", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

			String strAppName = "";
			try
			{
				strAppName = URLEncoder.encode(SlitteApp.getAppContext().getString(R.string.location_name), "UTF-8");
				if (strAppName == null)
				{
					strAppName = "";
				}
				strUrl = strUrl.replaceAll("(?i)##appname##", strAppName);
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			strUrl = strUrl.replaceAll("(?i)##iosversion##", String.valueOf(Build.VERSION.SDK_INT));

			/* Get tobitnet credentials and fill in ##tobitnetname## */
			String strTobitnetName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
			if (strTobitnetName == null)
			{
				strTobitnetName = "";
			}
			try
			{
				strTobitnetName = URLEncoder.encode(strTobitnetName, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			strUrl = strUrl.replaceAll("(?i)##tobitnetname##", strTobitnetName);

			/* Get tobitnet credentials and fill in ##tobitnetpassword## */
			String strTobitnetPassword = Preferences.getPreference(SlitteApp.getAppContext(), "password", "");
			if (strTobitnetPassword == null)
			{
				strTobitnetPassword = "";
			}
			else if (strTobitnetPassword.length() > 0)
			{
				strTobitnetPassword = StaticMethods.createMD5Password(strTobitnetPassword);
			}
			strUrl = strUrl.replaceAll("(?i)##tobitnetpassword##", strTobitnetPassword);

			// Site-ID
			String siteId1 = SlitteApp.getAppContext().getString(R.string.site_id1);
			String siteId2 = SlitteApp.getAppContext().getString(R.string.site_id2);
			strUrl = strUrl.replaceAll("(?i)##siteid##", siteId1 + "-" + siteId2);

			/* Get facebook username and fill in ##facebookname## */
			String strFacebookUserName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "");
			String strFacebookLastName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", "");
			if (strFacebookUserName == null)
				strFacebookUserName = "";
			if (strFacebookLastName == null)
				strFacebookLastName = "";
			strUrl = strUrl.replaceAll("(?i)##facebookname##", strFacebookUserName);

			if (TextUtils.isEmpty(strFacebookUserName) && TextUtils.isEmpty(strFacebookLastName))
				strUrl = strUrl.replaceAll("(?i)##FacebookUsername##", "");
			else
				strUrl = strUrl.replaceAll("(?i)##FacebookUsername##", strFacebookUserName + " " + strFacebookLastName);

			/* Get facebook id, filled in for ##facebookid## */
			String strFacebookId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");
			if (strFacebookId == null)
				strFacebookId = "";
			/* Get facebook accesstoken and fill in ##fbtoken## */
			String strFacebookToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null);
			if (strFacebookToken == null)
			{
				if (Session.getActiveSession() != null)
					strFacebookToken = Session.getActiveSession().getAccessToken();
				else
					strFacebookToken = null;

				if (strFacebookToken == null)
					strFacebookToken = "";
			}
			strUrl = strUrl.replaceAll("(?i)##fbtoken##", strFacebookToken);

			/* Fill in ##fbPageId## */
			if (SlitteApp.getLocation() == null || SlitteApp.getLocation().getFaceBookId() == null)
				strUrl = strUrl.replaceAll("(?i)##fbPageId##", "");
			else
				strUrl = strUrl.replaceAll("(?i)##fbPageId##", SlitteApp.getLocation().getFaceBookId());

			// os=Android
			strUrl = strUrl.replaceAll("(?i)##os##", "Android");
			
			strUrl = strUrl.replaceAll("(?i)##colorscheme##", String.valueOf(SlitteApp.getAppContext().getResources().getInteger(R.integer.colorsheme))).replaceAll(
					"(?i)##facebookid##", strFacebookId).replaceAll("(?i)##facebookconnect##", "").replaceAll("(?i)##norefresh##", "");

			// replace display size
			strUrl = strUrl.replaceAll("(?i)##displaysize##", Double.toString(StaticMethods.getDisplaySize(SlitteApp.getAppContext())));

			// set personid
			strUrl = strUrl.replaceAll("(?i)##personid##", Preferences.getPreference(SlitteApp.getAppContext(), "person_id", ""));

			// simply replace caption button
			strUrl = strUrl.replaceAll("(?i)##waitcursor=\\d*##", "").replaceAll("(?i)##captionbutton=.*?##", "").replaceAll("(?i)##usenfc##", "").replaceAll(
					"(?i)##facebook-tobitcardlink##", "");

			// set pro flag
			strUrl = strUrl.replaceAll("(?i)##pro##", SlitteApp.isSlittePro() ? "1" : "0");

			// set new latitude and longitude
			strUrl = strUrl.replaceAll("(?i)##longitude##", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", "-1.0"));

			strUrl = strUrl.replaceAll("(?i)##latitude##", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", "-1.0"));

			// remove all other ## entries
			strUrl = strUrl.replaceAll("##.*?##", "");

			// token and password are not written to the log
			String strLogUrl = strUrl;
			if (strFacebookToken.length() > 0)
				strLogUrl = strLogUrl.replace(strFacebookToken, "***");
			if (strTobitnetPassword.length() > 0)
				strLogUrl = strLogUrl.replace(strTobitnetPassword, "***");
			Logger.i("New URL: " + strLogUrl);
			return strUrl;
		}
		else
		{
			return null;
		}
	}
}
