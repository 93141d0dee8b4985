/*
 * Offers two destructive operations on a lazily created singleton built on DBBaseManager: dropping
 * one table by name and deleting the whole Slitte.db file through the application context. Both
 * also change the PREFERENCES_FIRST_TICKER_LOAD preference.
 */
package com.Renrivo.android.database.manager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;

public class DBGeneralManager extends DBBaseManager
{
	private static DBGeneralManager		INSTANCE			= null;
	
	public static DBGeneralManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBGeneralManager();
		}
		
		return INSTANCE;
	}
	
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	/**************************************************************************
	 * 
	 * Funktionen fuer den User
	 * 
	 *************************************************************************/
	
	/**
	 * Loescht die angegebene Tabelle
	 */
	public void deleteTable(String _strName)
	{
		try
		{
			// Dropping the news table first sets PREFERENCES_FIRST_TICKER_LOAD to true; any other
			// name only drops the table.
			if(_strName.equals("news") == true)
			{
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true);
			}
			
			// Uses database without calling open(), so it acts on whatever connection an earlier
			// call left; a null database throws, and the exception is caught and printed.
			database.execSQL("DROP TABLE IF EXISTS " + _strName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void deleteDatabase()
	{
		Logger.enter();
		
		try
		{
			Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD");
			
			// Deletes the database file by name; the boolean result is only logged.
			boolean result = SlitteApp.getAppContext().deleteDatabase("Slitte.db");
			
			Logger.e("Database deleted Result: " + result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
