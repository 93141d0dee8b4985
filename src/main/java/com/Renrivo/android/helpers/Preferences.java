package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Renrivo.android.slitte.SlitteApp;

import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * With this class you can read/write data from/to the Android Preferences
 * 
 */
public class Preferences
{
	/**
	 * Check whether preference exists
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @return The status of the existing check
	 */
	public static boolean exists(Context _context, String _strPreferenceName)
	{
		Logger.enter();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		return pref.contains(_strPreferenceName);
	}

	/**
	 * Get a string preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _strDefault
	 *            Default value
	 * @return String
	 */
	public static String getPreference(Context _context, String _strPreferenceName, String _strDefault)
	{
		Logger.enter();

		String strPreferenceValue = _strDefault;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		try
		{
			strPreferenceValue = pref.getString(_strPreferenceName, _strDefault);

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + strPreferenceValue);
		}
		catch (Exception e)
		{
			Logger.e("Could not get Preference!", "Pref-Key: " + _strPreferenceName + "\n" + e.getMessage());
		}

		return strPreferenceValue;
	}

	/**
	 * Removes an single Preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 */
	public static void removePreference(Context _context, String _strPreferenceName)
	{
		Logger.enter();

		if (_strPreferenceName.compareTo("") != 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();

			editor.remove(_strPreferenceName);
			editor.commit();

			Logger.d("Removing Preference " + _strPreferenceName);
		}
		return;
	}
	
	/**
	 * Removes all Preferences for this app.
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 */
	public static void removeAllPreferences(Context _context)
	{
		Logger.enter();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = pref.edit();

		editor.clear();
		boolean result = editor.commit();
		
		Logger.d("Removing all Preferences" + result);
	}

	/**
	 * Save a string preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _strPreferenceValue
	 *            Value of the preference
	 */
	public static void setPreference(Context _context, String _strPreferenceName, String _strPreferenceValue)
	{
		Logger.enter();

		if (_strPreferenceName.compareTo("") != 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();

			editor.putString(_strPreferenceName, _strPreferenceValue);
			editor.commit();

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + _strPreferenceValue);
		}

		return;
	}

	/**
	 * Get a integer preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _nDefault
	 *            Default value
	 * @return int
	 */
	public static int getPreference(Context _context, String _strPreferenceName, int _nDefault)
	{
		Logger.enter();

		int nPref = _nDefault;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		try
		{
			nPref = pref.getInt(_strPreferenceName, _nDefault);

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(nPref));
		}
		catch (Exception e)
		{
			Logger.e("Could not get Preference! Pref-Key: " + _strPreferenceName + "\n" + e.getMessage());
		}

		return nPref;
	}

	/**
	 * Get a long preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _lDefault
	 *            Default value
	 * @return long
	 */
	public static long getPreference(Context _context, String _strPreferenceName, long _lDefault)
	{
		Logger.enter();

		long lPref = _lDefault;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		try
		{
			lPref = pref.getLong(_strPreferenceName, _lDefault);

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(lPref));
		}
		catch (Exception e)
		{
			Logger.e("Could not get Preference! Pref-Key: " + _strPreferenceName + "\n" + e.getMessage());
		}

		return lPref;
	}

	/**
	 * Save an integer preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _nPreferenceValue
	 *            Value of the preference
	 */
	public static void setPreference(Context _context, String _strPreferenceName, int _nPreferenceValue)
	{
		Logger.enter();

		if (_strPreferenceName.compareTo("") != 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();

			editor.putInt(_strPreferenceName, _nPreferenceValue);
			editor.commit();

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(_nPreferenceValue));
		}
		return;
	}

	/**
	 * Save an long preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _lPreferenceValue
	 *            Value of the preference
	 */
	public static void setPreference(Context _context, String _strPreferenceName, long _lPreferenceValue)
	{
		Logger.enter();

		if (_strPreferenceName.compareTo("") != 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();

			editor.putLong(_strPreferenceName, _lPreferenceValue);
			editor.commit();

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(_lPreferenceValue));
		}
		return;
	}

	/**
	 * Get a boolean preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _fDefault
	 *            Default value
	 * @return boolean - Preference
	 */
	public static boolean getPreference(Context _context, String _strPreferenceName, boolean _fDefault)
	{
		Logger.enter();

		boolean fPref = _fDefault;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		try
		{
			fPref = pref.getBoolean(_strPreferenceName, _fDefault);

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(fPref));
		}
		catch (Exception e)
		{
			Logger.e("Could not get Preference! Pref-Key: " + _strPreferenceName + "\n" + e.getMessage());
		}

		return fPref;
	}
	
	/**
	 * Save a boolean preference
	 * 
	 * @param _context
	 *            Context to handle the Preferences
	 * @param _strPreferenceName
	 *            Name of the preference
	 * @param _fPreferenceValue
	 *            Value of the preference
	 */
	public static void setPreference(Context _context, String _strPreferenceName, boolean _fPreferenceValue)
	{
		Logger.enter();

		if (_strPreferenceName.compareTo("") != 0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();

			editor.putBoolean(_strPreferenceName, _fPreferenceValue);
			editor.commit();

			Logger.d("Pref-Key: " + _strPreferenceName + " Pref-Value: " + String.valueOf(_fPreferenceValue));
		}
		return;
	}

	/**
	 * Get the favorite orders
	 * 
	 * @return map with key = timestamp, value = order
	 */
	public static SortedMap<Long, JSONArray> getFavoriteOrders(Context _context)
	{
		Logger.enter();

		SortedMap<Long, JSONArray> smOrders;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		try
		{

			int iCount = pref.getInt("favoritesCount", 0);

			if (iCount == 0)
			{
				return null;
			}

			smOrders = new TreeMap<Long, JSONArray>(Collections.reverseOrder());

			for (int i = 0; i < iCount; i++)
			{
				String strValue = pref.getString("favorites" + i, null);
				JSONObject jsonFavorite = new JSONObject(strValue);
				long lTimestamp = jsonFavorite.getLong("timestamp");
				JSONArray jsonArrayOrder = jsonFavorite.getJSONArray("order");
				smOrders.put(lTimestamp, jsonArrayOrder);
			}
		}
		catch (Exception e)
		{
			Logger.e("Could not get Preference! Pref-Key: favorites\n" + e.getMessage());
			smOrders = null;
		}

		return smOrders;
	}

	/**
	 * Removes the favorite order containing the given article and rewrites the
	 * remaining orders.
	 * 
	 * @param _lKey
	 *            ID of the article
	 */
	public static void deleteArticleFromFavoriteOrder(long _lKey)
	{
		Logger.enter();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SlitteApp.getAppContext());

		int iCount = pref.getInt("favoritesCount", 0);

		SharedPreferences.Editor editor = pref.edit();
		SortedMap<Long, JSONArray> smOrders = getFavoriteOrders(SlitteApp.getAppContext());
		if (smOrders != null)
		{
			Set<Long> lKeySet = smOrders.keySet();
			long lIndex = -1;
			int i = 0;

			for (JSONArray arr : smOrders.values())
			{
				JSONObject o;
				try
				{
					o = arr.toJSONObject(arr);
					if (o != null && o.toString().matches("(?s).*\"ArticleID\":" + _lKey + "\\b.*"))
					{
						lIndex = (Long) lKeySet.toArray()[i];
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				i++;
			}
			long timestamp = System.currentTimeMillis();
			if (lIndex != -1)
			{
				smOrders.remove(lIndex);
				i = 0;
				for (JSONArray arr : smOrders.values())
				{
					long timestamp2 = (Long) smOrders.keySet().toArray()[i];
					JSONObject obj = new JSONObject();
					try
					{
						obj.put("order", smOrders.get(timestamp2));
						obj.put("timestamp", timestamp2);
						editor.putString("favorites" + i, obj.toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
					i++;
				}
				// drop the now unused last slot
				editor.putInt("favoritesCount", smOrders.size());
				editor.remove("favorites" + smOrders.size());
			}

			editor.commit();
		}
	}

	/**
	 * Saves a favorite order. With a timestamp > 0 the existing order is moved
	 * to the current time, otherwise a new order is added (max. 20, the oldest
	 * one is dropped).
	 */
	public static void setFavoriteOrder(Context _context, JSONArray _jsonArrayOrder, long _lTimestamp)
	{
		Logger.enter();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);

		int iCount = pref.getInt("favoritesCount", 0);

		long timestamp = System.currentTimeMillis();

		SharedPreferences.Editor editor = pref.edit();

		if (_lTimestamp > 0)
		{
			try
			{
				SortedMap<Long, JSONArray> smOrders = getFavoriteOrders(_context);
				JSONArray jsonArrayOrder = smOrders.get(_lTimestamp);
				smOrders.remove(_lTimestamp);
				smOrders.put(timestamp, jsonArrayOrder);
				for (int i = 0; i < iCount; i++)
				{
					long timestamp2 = (Long) smOrders.keySet().toArray()[i];
					JSONObject obj = new JSONObject();
					obj.put("order", smOrders.get(timestamp2));
					obj.put("timestamp", timestamp2);

					editor.putString("favorites" + i, obj.toString());
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
		}
		else
		{
			try
			{
				if (iCount < 20)
				{
					JSONObject obj = new JSONObject();
					obj.put("order", _jsonArrayOrder);
					obj.put("timestamp", timestamp);
					iCount++;
					editor.putInt("favoritesCount", iCount);
					editor.putString("favorites" + (iCount - 1), obj.toString());
				}
				else
				{
					SortedMap<Long, JSONArray> smOrders = getFavoriteOrders(_context);

					smOrders.remove(smOrders.lastKey());
					smOrders.put(timestamp, _jsonArrayOrder);

					for (int i = 0; i < 20; i++)
					{
						if (smOrders.keySet().toArray().length <= i)
							break;
						long timestamp2 = (Long) smOrders.keySet().toArray()[i];
						JSONObject obj = new JSONObject();
						obj.put("order", smOrders.get(timestamp2));
						obj.put("timestamp", timestamp2);

						editor.putString("favorites" + i, obj.toString());
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
		}

		editor.commit();
	}
}
