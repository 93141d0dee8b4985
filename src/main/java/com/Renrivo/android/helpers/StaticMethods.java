package com.Renrivo.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.icu.text.RuleBasedNumberFormat;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver.eC2DMRegStati;
import com.Renrivo.android.c2dm.C2DMReceiver;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;

/**
 * Small helpers shared by the whole app: network and device state, version, time and price texts,
 * push preferences, bitmaps and URL texts
 */
public class StaticMethods
{
	/** Preference key of the push registration status (name of an eC2DMRegStati) */
	private static final String	PREF_C2DM_REG_STATUS	= "C2DMRegStatus";

	/** Time in ms a view stays disabled after a click (antiDendering) */
	private static final int	ANTI_DENDERING_TIME		= 1000;

	/**
	 * Checks whether the device has a connected network
	 */
	public static boolean hasNetworkConnection(Context _context)
	{
		Logger.enter();

		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Returns the versionCode of the app, 0 if it can't be read
	 */
	public static int getVersionCode(Context _context)
	{
		Logger.enter();

		try
		{
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			Logger.e(e.getMessage());
		}

		return 0;
	}

	/**
	 * Returns the versionName of the app, "" if it can't be read
	 */
	public static String getVersionName(Context _context)
	{
		Logger.enter();

		try
		{
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			Logger.e(e.getMessage());
		}

		return "";
	}

	/**
	 * Checks whether the device has NFC hardware (enabled or not)
	 */
	public static boolean isNFCCompatible(Context _context)
	{
		Logger.enter();

		return NfcAdapter.getDefaultAdapter(_context) != null;
	}

	/**
	 * Formats a timestamp (seconds) in UTC, e.g. "Montag, 12.05.2014 20:00"
	 * 
	 * @param _lTimestamp
	 *            seconds since 1970
	 * @param _bShowTime
	 *            adds the time "HH:mm"
	 * @param _bShowWeekday
	 *            adds the name of the weekday
	 * @param _bShowDate
	 *            adds day and month
	 * @param _bShowYear
	 *            adds the year to the date
	 * @param _bLongMonth
	 *            month as name ("12. Mai") instead of number ("12.05.")
	 */
	public static String getTimeStringUTC(long _lTimestamp, boolean _bShowTime, boolean _bShowWeekday, boolean _bShowDate,
			boolean _bShowYear, boolean _bLongMonth)
	{
		Logger.enter();

		return getTimeString(_lTimestamp, TimeZone.getTimeZone("UTC"), Locale.getDefault(), _bShowTime, _bShowWeekday, _bShowDate,
				_bShowYear, _bLongMonth, false);
	}

	/**
	 * Like {@link #getTimeStringUTC(long, boolean, boolean, boolean, boolean, boolean)}; _bAddClock
	 * appends the clock text (R.string.clock) to the time
	 */
	public static String getTimeStringUTC(long _lTimestamp, boolean _bShowTime, boolean _bShowWeekday, boolean _bShowDate,
			boolean _bShowYear, boolean _bLongMonth, boolean _bAddClock)
	{
		Logger.enter();

		return getTimeString(_lTimestamp, TimeZone.getTimeZone("UTC"), Locale.getDefault(), _bShowTime, _bShowWeekday, _bShowDate,
				_bShowYear, _bLongMonth, _bAddClock);
	}

	/**
	 * Like {@link #getTimeStringUTC(long, boolean, boolean, boolean, boolean, boolean)}, but in
	 * German with the time zone Europe/Berlin
	 */
	public static String getTimeStringGermanLocal(long _lTimestamp, boolean _bShowTime, boolean _bShowWeekday, boolean _bShowDate,
			boolean _bShowYear, boolean _bLongMonth)
	{
		Logger.enter();

		return getTimeString(_lTimestamp, TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY, _bShowTime, _bShowWeekday,
				_bShowDate, _bShowYear, _bLongMonth, false);
	}

	/**
	 * Day of month of a timestamp (seconds) in UTC, e.g. "12"
	 */
	public static String getUTCDay(long _lTimestamp)
	{
		Logger.enter();

		return formatUTC(_lTimestamp, "d");
	}

	/**
	 * Short month name of a timestamp (seconds) in UTC, e.g. "Mai"
	 */
	public static String getUTCMonth(long _lTimestamp)
	{
		Logger.enter();

		return formatUTC(_lTimestamp, "MMM");
	}

	/**
	 * Cancels a timer and removes its tasks; null is ignored
	 */
	public static void stopTimer(Timer _timer)
	{
		Logger.enter();

		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
		}
	}

	/**
	 * Saves the status of the push registration
	 */
	public static void setC2DMStatusInPrefs(Context _context, eC2DMRegStati _eC2DMRegStatus)
	{
		Logger.enter();

		Preferences.setPreference(_context, PREF_C2DM_REG_STATUS, _eC2DMRegStatus.name());
	}

	/**
	 * Reads the status of the push registration, _eDefault if none is saved
	 */
	public static eC2DMRegStati getC2DMStatusFromPrefs(Context _context, eC2DMRegStati _eDefault)
	{
		Logger.enter();

		String strStatus = Preferences.getPreference(_context, PREF_C2DM_REG_STATUS, _eDefault.name());

		try
		{
			return eC2DMRegStati.valueOf(strStatus);
		}
		catch (IllegalArgumentException e)
		{
			Logger.e("Unknown push status: " + strStatus);
		}

		return _eDefault;
	}

	/**
	 * Saves the push registration id ("" when unregistered)
	 */
	public static void setC2DMRegistrationIDInPrefs(Context _context, String _strRegistrationId)
	{
		Logger.enter();

		Preferences.setPreference(_context, C2DMReceiver.PREF_C2DM_REGISTRATION_ID, _strRegistrationId);
	}

	/**
	 * Returns the saved push registration id, null if none was ever saved
	 */
	public static String getC2DMRegistrationIDFromPrefs(Context _context)
	{
		Logger.enter();

		return Preferences.getPreference(_context, C2DMReceiver.PREF_C2DM_REGISTRATION_ID, (String) null);
	}

	/**
	 * Formats an amount in euro with two decimals in the default locale, e.g. "12,50 €"
	 * 
	 * @param _dPrice
	 *            amount in euro
	 * @param _bWithCurrency
	 *            appends a no-break space and the euro sign
	 */
	public static String createPriceString(double _dPrice, boolean _bWithCurrency)
	{
		Logger.enter();

		String strPrice = String.format("%1.2f", _dPrice);

		if (_bWithCurrency)
		{
			strPrice += "\u00a0\u20ac";
		}

		return strPrice;
	}

	/**
	 * Saves the last known location of the client for the ##longitude## / ##latitude## URL
	 * parameters
	 */
	public static void saveLastKownLocation(LocationClient _locationClient)
	{
		Logger.enter();

		if (_locationClient == null || !_locationClient.isConnected())
		{
			return;
		}

		Location location = _locationClient.getLastLocation();

		if (location != null)
		{
			Preferences.setPreference(SlitteApp.getAppContext(), Globals.PREF_LOCATION_LONG, Double.toString(location.getLongitude()));
			Preferences.setPreference(SlitteApp.getAppContext(), Globals.PREF_LOCATION_LAT, Double.toString(location.getLatitude()));
		}
	}

	/**
	 * Converts a hex color ("#RRGGBB", "RRGGBB", "#AARRGGBB") to a color int
	 */
	public static int getColorFromHexString(String _strHexColor)
	{
		Logger.enter();

		String strColor = _strHexColor.trim();

		if (!strColor.startsWith("#"))
		{
			strColor = "#" + strColor;
		}

		return Color.parseColor(strColor);
	}

	/**
	 * Returns the MD5 hash of the password as lower case hex text
	 */
	public static String createMD5Password(String _strPassword)
	{
		Logger.enter();

		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] baHash = md5.digest(_strPassword.getBytes("UTF-8"));
			StringBuilder sbHash = new StringBuilder();

			for (byte b : baHash)
			{
				sbHash.append(String.format("%02x", b & 0xff));
			}

			return sbHash.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.e(e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e(e.getMessage());
		}

		return "";
	}

	/**
	 * Writes a number as word in the language of the device, e.g. 3 -> "drei"
	 */
	public static String numberToString(Context _context, int _iNumber)
	{
		Logger.enter();

		Locale locale = _context.getResources().getConfiguration().locale;

		return new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT).format(_iNumber);
	}

	/**
	 * Returns the screen diagonal in inches, rounded to one decimal
	 */
	public static double getDisplaySize(Context _context)
	{
		Logger.enter();

		DisplayMetrics dm = _context.getResources().getDisplayMetrics();
		double dWidth = dm.widthPixels / (double) dm.xdpi;
		double dHeight = dm.heightPixels / (double) dm.ydpi;

		return Math.round(Math.sqrt(dWidth * dWidth + dHeight * dHeight) * 10) / 10.0;
	}

	/**
	 * Scales a bitmap to the given width, keeping its aspect ratio
	 * 
	 * @return the scaled bitmap, or the given one if it already has the width (or the width is not
	 *         known yet)
	 */
	public static Bitmap fitInX(Bitmap _bitmap, int _iWidth)
	{
		Logger.enter();

		if (_iWidth <= 0 || _bitmap.getWidth() == _iWidth)
		{
			return _bitmap;
		}

		int iHeight = Math.max(1, Math.round(_bitmap.getHeight() * (float) _iWidth / _bitmap.getWidth()));

		return Bitmap.createScaledBitmap(_bitmap, _iWidth, iHeight, true);
	}

	/**
	 * Encodes receiver and subject of a money transfer for the URL query
	 */
	public static String convertTextForTransferMoney(String _strText)
	{
		Logger.enter();

		if (_strText == null)
		{
			return "";
		}

		try
		{
			return URLEncoder.encode(_strText, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e(e.getMessage());
		}

		return _strText;
	}

	/**
	 * Checks whether Google Play services are available for the location client
	 */
	public static boolean checkPlayServices(Activity _activity)
	{
		Logger.enter();

		int iResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);

		if (iResult != ConnectionResult.SUCCESS)
		{
			Logger.w("Play services not available: " + iResult);
			return false;
		}

		return true;
	}

	/**
	 * Removes the characters a file name can't hold
	 */
	public static String removeInvalidCharsForScreenshots(String _strName)
	{
		Logger.enter();

		return _strName.replaceAll("[\\\\/:*?\"<>|]", "");
	}

	/**
	 * Removes every character that can't be part of an id such as a person id ("123-45678")
	 */
	public static String removeInvalidChars(String _strText)
	{
		Logger.enter();

		return _strText.replaceAll("[^A-Za-z0-9-]", "");
	}

	/**
	 * Converts density independent pixels to pixels, e.g. 150 dip -> 300 px at density 2.0
	 */
	public static float getPxFromDip(float _fDip, Resources _resources)
	{
		Logger.enter();

		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _fDip, _resources.getDisplayMetrics());
	}

	/**
	 * Draws the saved branding image over the ticker background image (the branding is scaled to
	 * the width of the background)
	 * 
	 * @return a new bitmap with the branding, or the background if no branding is saved
	 */
	public static Bitmap createBackgroundImageWithBranding(Bitmap _bmpBackground)
	{
		Logger.enter();

		if (_bmpBackground == null)
		{
			return null;
		}

		File fileBranding = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundBranding,
				FileManager.CUT_BACKGROUND_IMAGE_BRANDING_NAME));

		if (!fileBranding.exists())
		{
			return _bmpBackground;
		}

		Bitmap bmpBranding = BitmapFactory.decodeFile(fileBranding.getAbsolutePath());

		if (bmpBranding == null)
		{
			return _bmpBackground;
		}

		Bitmap bmpResult = _bmpBackground.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmpResult);
		int iBrandingHeight = Math.round(bmpBranding.getHeight() * (float) bmpResult.getWidth() / bmpBranding.getWidth());

		canvas.drawBitmap(bmpBranding, null, new Rect(0, 0, bmpResult.getWidth(), iBrandingHeight), null);
		bmpBranding.recycle();

		return bmpResult;
	}

	/**
	 * Encodes the characters of a URL that a request can't take (spaces, umlauts, ...), keeping
	 * its structure and any existing %-escapes
	 */
	public static String convertURL(String _strUrl)
	{
		Logger.enter();

		return Uri.encode(_strUrl, ":/?#[]@!$&'()*+,;=%~");
	}

	/**
	 * Disables a view for a short time, so a second fast click does nothing
	 */
	public static void antiDendering(Handler _handler, final View _view)
	{
		Logger.enter();

		_view.setEnabled(false);
		_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				_view.setEnabled(true);
			}
		}, ANTI_DENDERING_TIME);
	}

	private static String formatUTC(long _lTimestamp, String _strPattern)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(_strPattern, Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(new Date(_lTimestamp * 1000L));
	}

	private static String getTimeString(long _lTimestamp, TimeZone _timeZone, Locale _locale, boolean _bShowTime, boolean _bShowWeekday,
			boolean _bShowDate, boolean _bShowYear, boolean _bLongMonth, boolean _bAddClock)
	{
		StringBuilder sbPattern = new StringBuilder();

		if (_bShowWeekday)
		{
			sbPattern.append("EEEE");
		}

		if (_bShowDate)
		{
			if (sbPattern.length() > 0)
			{
				sbPattern.append(", ");
			}

			sbPattern.append(_bLongMonth ? "d. MMMM" : "dd.MM.");

			if (_bShowYear)
			{
				sbPattern.append(_bLongMonth ? " yyyy" : "yyyy");
			}
		}

		if (_bShowTime)
		{
			if (sbPattern.length() > 0)
			{
				sbPattern.append(" ");
			}

			sbPattern.append("HH:mm");
		}

		SimpleDateFormat sdf = new SimpleDateFormat(sbPattern.toString(), _locale);
		sdf.setTimeZone(_timeZone);

		String strTime = sdf.format(new Date(_lTimestamp * 1000L));

		if (_bShowTime && _bAddClock)
		{
			strTime += SlitteApp.getAppContext().getString(R.string.clock);
		}

		return strTime;
	}
}
