package com.Renrivo.android.database.manager;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * Base for the table managers. Each instance owns one SQLDatabaseNew helper bound to the
 * application context. Subclasses must call open() before using database, because the field starts
 * out null.
 */
public class DBBaseManager
{
	protected SQLiteDatabase database;
	protected SQLDatabaseNew  dbHelper;
	
	/**
	 * Erstellt eine neue DBBase Instanz
	 */
	protected DBBaseManager()
	{
		dbHelper = new SQLDatabaseNew(SlitteApp.getAppContext());
	}
	
	/**
	 * Oeffnet die Datenbank
	 */
	protected void open()
	{
		try
		{
			// A failure is only printed. database keeps its previous value, which is null if no
			// open ever succeeded, so every user checks it.
			database = dbHelper.getWritableDatabase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Schliesst die Datenbank
	 */
	protected void close()
	{
		// Closing the helper closes the database it handed out. The field keeps that closed
		// instance, so later isOpen() checks fail until open() runs again.
		dbHelper.close();
	}
	
	/**************************************************************************
	 * Tabellenhandling
	 *************************************************************************/
	
	/**
	 * Holt einen Cursor, der alle Datenbankeintraege einer Tabelle enthaelt,
	 * die durch _strAuswahl definiert sind
	 * 
	 * @param _strTabelle
	 *            Name der Tabelle
	 * @param _strAuswahl
	 *            Auswahl der Daten
	 * @param _strOrderBy
	 *            Spaltenname nach dem sortiert werden soll
	 * @param _bAsc
	 *            Sortierung auf- oder absteigend
	 * @return Cursor, der auf die gewuenschten Datensaetze zeigt
	 */
	protected synchronized Cursor getDataset(String _strTabelle, String _strAuswahl, String _strWhere, String _strOrderBy, boolean _bAsc, int _iLimit)
	{
		String strWhere = "";
		String strOrderBy = "";
		String strLimit = "";
		Cursor retval = null;
		
		// A closed database is reopened below, but a database that was never opened is not.
		// Callers therefore call open() first.
		if (database != null)
		{
			if(!database.isOpen())
			{
				open();
			}
			
			if (database.isOpen())
			{
				if(_strWhere != null)
				{
					// _strWhere must contain the WHERE keyword itself, e.g. "WHERE isevent=1".
					// Only a leading space is added here.
					strWhere = " " + _strWhere;
				}
				if (_strOrderBy != null)
				{
					// _bAsc has no effect when _strOrderBy is null.
					strOrderBy = " ORDER BY " + _strOrderBy + (_bAsc ? " ASC" : " DESC");
				}
				// A limit of zero or less means no LIMIT clause.
				if (_iLimit > 0)
				{
					strLimit = " LIMIT " + _iLimit;
				}
						
				// The caller owns the returned cursor and must close it. The result is null when
				// no open database is available. Example: ("events", "*", "WHERE _id=5", null,
				// false, 1) gives "SELECT * FROM events WHERE _id=5 LIMIT 1".
				retval = database.rawQuery("SELECT " + _strAuswahl + " FROM " + _strTabelle + strWhere + strOrderBy + strLimit, null);
			}
			else
			{
				Logger.e("Die Datenbank konnte nicht geoeffnet werden!");
			}
		}
		else
		{
			Logger.e("Die Datenbank ist nicht initialisiert!");
		}
		
		return retval;
	}
	
	/**
	 * Gibt die Anzahl der Eintraege zurueck, die durch _strSelect definiert
	 * sind
	 * 
	 * @param _strTable
	 *            Name der Tabelle
	 * @param _strSelect
	 *            Auswahl der Daten
	 * @return Anzahl, geliefert vom Cursor
	 */
	protected synchronized int getCount(String _strTable, String _strSelect, String _strWhereString)
	{
		// -1 means no cursor could be obtained, as distinct from 0 matching rows.
		int iNrOfDatasets = -1;
		
		Cursor cursor = getDataset(_strTable, _strSelect, _strWhereString, null, false, 0);
		if (cursor != null)
		{
			iNrOfDatasets = cursor.getCount();
			cursor.close();
		}
		
		return iNrOfDatasets;
	}
	
	/**
	 * Gibt die Anzahl der Eintraege zurueck, die durch _strSelect definiert
	 * sind
	 * 
	 * @param _strTable
	 *            Name der Tabelle
	 * @param _strSelect
	 *            Auswahl der Daten
	 * @return Anzahl, geliefert vom Cursor
	 */
	protected synchronized int getCount(String _strTable, String _strSelect, String _strWhereString, int _limit)
	{
		int iNrOfDatasets = -1;
		
		// With a positive _limit the count never exceeds _limit.
		Cursor cursor = getDataset(_strTable, _strSelect, _strWhereString, null, false, _limit);
		if (cursor != null)
		{
			iNrOfDatasets = cursor.getCount();
			cursor.close();
		}
		
		return iNrOfDatasets;
	}
	
	/**************************************************************************
	 * Row handling
	 *************************************************************************/
	
	/**
	 * Loescht Eintrag
	 * 
	 * @param _strTabelle
	 *            Name der DBTabelle
	 * @param _whereString
	 *            Where
	 * @return boolean
	 */
	protected synchronized boolean del(String _strTabelle, String _whereString)
	{
		Logger.enter("del from " + _strTabelle + " where " + _whereString);
		
		try
		{
			if (database != null && database.isOpen())
			{
				// Zero deleted rows still counts as success. false only comes from a database that
				// is not open or from an exception. This method does not open the database itself.
				if (database.delete(_strTabelle, _whereString, null) != -1)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
		return false;
	}

	/**
	 * Loeschen von Datensaetzen, die Werte der Where-Klausel als ?-Parameter
	 * 
	 * @param _strTabelle
	 *            Tabelle
	 * @param _whereString
	 *            Where mit ? fuer jeden Wert
	 * @param _straWhereArgs
	 *            die Werte
	 * @return boolean
	 */
	protected synchronized boolean del(String _strTabelle, String _whereString, String[] _straWhereArgs)
	{
		Logger.enter("del from " + _strTabelle + " where " + _whereString);

		try
		{
			if (database != null && database.isOpen())
			{
				database.delete(_strTabelle, _whereString, _straWhereArgs);
				return true;
			}
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
		return false;
	}
	
	/*****************************************************************************
	 * Zusatzfunktionen
	 *****************************************************************************/

	/**
	 * Updatet die Spalten einer Tabelle
	 * 
	 * @param _strTabelle
	 *            der zu updatenden Tabelle
	 * @param strColumnsAndValues
	 *            die Werte, die upgedatet werden m\u00fcssen
	 * @return success
	 */
	protected boolean updateColumn(String _strTabelle, String strColumnsAndValues)
	{
		Logger.enter();
		
		// Unlike del, this opens the database itself. strColumnsAndValues is the raw text after
		// SET. Without a WHERE part in it, every row of the table is updated.
		open();
		if (database != null && database.isOpen())
		{
			try
			{
				database.execSQL("UPDATE " + _strTabelle + " SET " + strColumnsAndValues);
				return true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}		
		
		return false;
	}
}
