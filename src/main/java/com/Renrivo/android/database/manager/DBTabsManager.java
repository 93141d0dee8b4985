/*
 * Keeps tab definitions in the SQLite table "tabs", one row per unique name, and converts rows to
 * Tab objects and back. Callers get the shared instance from getInstance. Each read or write calls
 * open() from the base manager first, and fillTabWithCursor turns read rows into Tab objects.
 * Writes use insert-or-replace keyed on the unique name index, so adding a tab with an existing
 * name overwrites that row. When the query for visible tabs finds no rows, getTabs fills the table
 * from the taborder JSON string resource and stores the resulting tab order in the preferences.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBTabsManager extends DBBaseManager
{
	public static final String TAB_TABLE 										= "tabs";
	private static final String CREATE_TABLE									= "CREATE TABLE IF NOT EXISTS " + TAB_TABLE + " (name text, display integer, timestamp long, sortid integer, text text, url text, browser text, tapptypeid integer, hinttext text, icon text, rssdisplaytype integer, rssshowrssdate integer default 1)";
	private static DBTabsManager INSTANCE;
	
	public void onCreateTable( SQLiteDatabase _database )
	{
		Logger.enter();
		_database.execSQL( CREATE_TABLE );
		// The unique index on name lets addTab's CONFLICT_REPLACE overwrite an existing tab
		// instead of adding a second row with the same name.
		_database.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS " + TAB_TABLE + "_INDEX ON " + TAB_TABLE + "(name)" );
	}
	
	public void onUpgrade( SQLiteDatabase _database )
	{
		Logger.enter();
		// Adds the column that older tables lack; the default 1 makes existing rows read back as
		// showing the RSS date in fillTabWithCursor.
		_database.execSQL( "ALTER TABLE " + TAB_TABLE + " ADD COLUMN rssshowrssdate integer default 1" );
	}
	
	public static DBTabsManager getInstance()
	{
	    // Created lazily on the first call; after clearInstance the next call builds a fresh
	    // manager.
	    if( INSTANCE == null ) INSTANCE = new DBTabsManager();
	    return INSTANCE;
	}
	
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	/**
	* Schliesst die Datenbankverbindung.
	*/
	public void close() 
	{ 
		super.close();
    }
	
	/**
	* Gibt Details zu den Tabs als Entity zurueck.
	* @param _strTabName Name des Tabs
	* @return Tab
	*/
	public Tab getTab( String _strTabName )
	{
		Logger.enter();
		open();
		
		Cursor cursor = null;
		try
		{
			// Anfuehrungszeichen im Namen verdoppeln, damit der Name als Literal bleibt
			String strEscapedName = _strTabName != null ? _strTabName.replace( "\"", "\"\"" ) : null;
			// The name goes into the WHERE text as a double-quoted literal, so a"b is sent as
			// name="a""b"; the last argument asks for at most one row. A missing row returns null
			// without logging, while a null cursor or an exception falls through to the error log
			// and also returns null.
			cursor = getDataset( TAB_TABLE, "*", "WHERE name=\"" + strEscapedName + "\"", null, false, 1 );;

			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					Tab tab = fillTabWithCursor( cursor );
					cursor.close();
					return tab;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			else 
			{
				Logger.e( "Cursor == null" );
			}
		}
		catch( Exception _exc )
		{
			_exc.printStackTrace();
		}
		finally 
		{
			if( cursor != null ) cursor.close();
		}
		
		Logger.e( "Fehler beim Abrufen des Tabs \"" + _strTabName + "\"!" );
		return null;
    }
	
	
	
	/**
	 * Reads all rows with display=1, or for RSS-only also tapptypeid=6, ordered by sortid, into a
	 * map keyed by tab name, so the map does not keep the sort order. Returns null if the cursor
	 * is null or reading fails, and an empty map when the RSS-only query finds nothing.
	 */
	public HashMap<String, Tab> getTabs( boolean _bOnlyRSSTabs )
	{
		Logger.enter();
		Cursor cursor = null;
		HashMap<String, Tab> hmTabs = new HashMap<String, Tab>();
		open();
		try
		{
			if( _bOnlyRSSTabs )
				cursor = getDataset( TAB_TABLE, "*", "WHERE display=1 AND tapptypeid=6", "sortid", true, 0 );
			else
				cursor = getDataset( TAB_TABLE, "*", "WHERE display=1", "sortid", true, 0 );

			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					do
					{
						Tab tab = fillTabWithCursor( cursor );
						hmTabs.put( tab.getName(), tab );
					} 
					while( cursor.moveToNext() );
				}
				else
				{
					// Keine Tabs in der DB vorhanden -> Vorbelegte Tabs erstellen.
					
					if( !_bOnlyRSSTabs )
					{
						try
						{
							// Expects an object with a "Tab" array; every entry is written with
							// addTab, but only displayed ones go into the returned map. A
							// JSONException stops the loop and leaves the map and the table
							// holding the tabs processed so far, and the map is still returned.
							String strJSONTabs = SlitteApp.getAppContext().getString( R.string.taborder );
							JSONObject jsonTabs = new JSONObject( strJSONTabs );
							JSONArray array = jsonTabs.getJSONArray( "Tab" );
							
							for( int i = 0; i < array.length(); i++ )
							{
								Tab tab = new Tab( array.getJSONObject( i ) );
								if( tab.isDisplayed() )
								{
									hmTabs.put( tab.getName(), tab );
								}
								addTab( tab );
							}
							
							ArrayList<Tab> alTabs = new ArrayList<Tab>( hmTabs.values() );
							// A null comparator sorts by the natural ordering of Tab, so Tab must
							// be Comparable. The names are joined without a separator, e.g.
							// Articles and Ticker give "ArticlesTicker", which is stored as
							// last_tab_order.
							Collections.sort( alTabs, null );
							String strTabOrder = "";
							for( Tab tab : alTabs )
							{
								if( tab.isDisplayed() ) strTabOrder += tab.getName();
							}
							Logger.i( strTabOrder );
							Preferences.setPreference( SlitteApp.getAppContext(), "last_tab_order", strTabOrder );
						}
						catch( JSONException _exc )
						{
							_exc.printStackTrace();
						}
					}
				}	
				
				cursor.close();
				return hmTabs;
			}
			else
			{
				Logger.e( "Cursor == null" );
			}
		}
		catch( Exception _exc )
		{
			_exc.printStackTrace();
		}
		finally
		{
			if( cursor != null ) cursor.close();
		}
		
		Logger.e("Fehler beim Abrufen der Tabs!");
		return null;
	}
	
	/**
	* Gibt Details zu den Tabs als HashMap zurueck.
	* @return HashMap<String, Tab>
	*/
	public HashMap<String, Tab> getTabs()
	{
		return getTabs( false );
	}
	
	/**
	* Erstellt einen Daten-Eintrag in Tab Tabelle
	* @return true, wenn Eintrag erstellt wurde
	*/
	public boolean addTab( Tab _tab )
	{
		return addTab( _tab, false );
	}
	
	/**
	 * Erstellt einen Daten-Eintrag in Tab Tabelle
	 * @param CheckDisplayFlag true, wenn die Sichtbarkeit des Tabs "Tapps4451" ueber den PayBit-Connector ermittelt werden soll
	 * @return true, wenn Eintrag erstellt wurde
	 */
	public boolean addTab( Tab _tab, boolean CheckDisplayFlag )
	{
		Logger.enter();

		open();
		
		String strName = _tab.getName();
		ContentValues cvTab = new ContentValues();
		cvTab.put( "name", strName );
		// Only the tab named Tapps4451 (case-insensitive), with a URL and while isTKWY is true,
		// can take its display flag from the PayBit connector, and only when CheckDisplayFlag is
		// set; the URL goes through replaceURLParams first.
		if( SlitteApp.isTKWY() && _tab.getName() != null && _tab.getUrl() != null &&
			_tab.getName().equalsIgnoreCase("Tapps4451"))
		{
			if( CheckDisplayFlag )
			{
				PayBitSystemConnector paybitConnector = new PayBitSystemConnector();
				String url = SlitteURLHelper.replaceURLParams( _tab.getUrl() );
				cvTab.put( "display", paybitConnector.checkVisibilityOfOpenOrders( url ) );	
			}
			else
			{
				cvTab.put( "display", _tab.isDisplayed() );
			}
			
		}
		else
		{
			cvTab.put( "display", _tab.isDisplayed() );	
		}
		
		
		// A timestamp of zero or less leaves the column out; because REPLACE deletes the old row
		// before inserting, an existing stored timestamp is then lost and the column becomes NULL.
		if( _tab.getTimestamp() > 0 ) cvTab.put( "timestamp", _tab.getTimestamp() );
		cvTab.put( "sortid", _tab.getSortId() );
		cvTab.put( "text", _tab.getText() );
		cvTab.put( "url", _tab.getUrl() );
		cvTab.put( "browser", _tab.getBrowser() );
		cvTab.put( "icon", _tab.getIcon() );
		cvTab.put( "tapptypeid", _tab.getTappTypeID() );
		cvTab.put( "hinttext", _tab.getHintText() );
		cvTab.put( "rssdisplaytype", _tab.getRssDisplayType() );
		cvTab.put( "rssshowrssdate", _tab.getShowRSSDate() ? 1 : 0 );
		
		// Returns true only if the connection is open and the insert gave a row id; -1 means the
		// insert failed.
		if( database != null && database.isOpen() &&
			database.insertWithOnConflict( TAB_TABLE, null, cvTab, SQLiteDatabase.CONFLICT_REPLACE ) != -1 )
		{
			return true;
		}

		Logger.e("Fehler beim Hinzufuegen des Tabs!");
		return false;
	}
	
	/**
	 * Loescht einen Datensatz in der Tabs Tabelle
	 */
	public void delete( String _name )
	{
		// Hochkommas im Namen verdoppeln, damit der Name als Literal bleibt
		String strEscapedName = _name != null ? _name.replace( "'", "''" ) : null;
		// Single quotes are doubled so the name stays a string literal, e.g. O'Neil becomes
		// name='O''Neil'.
		del( TAB_TABLE, " name='" + strEscapedName + "'" );
	}
	
	/**
	 * Loescht ALLE Datensätze in der Tabs Tabelle, die nicht Default-Tabellen oder RSS-Feeds sind
	 */
	public void deleteAll()
	{
		// Keeps the seven built-in tabs and every tab with tapptypeid 6. Rows whose name or
		// tapptypeid is NULL make the condition NULL in SQL, so they are kept as well.
		del( TAB_TABLE, " name!='Albums' AND name!='Articles' AND name!='eTickets' AND name!='Rooms' AND name!='Scheduler' AND name!='Tables' AND name!='Ticker' AND tapptypeid!=6" );
	}
	
	/**
	* Erzeugt einen Tab mit dem uebergebenen Cursor und gibt diesen zurueck.
	* @param _cursor Cursor aus der Datenbank
	* @return Tab
	*/
	public Tab fillTabWithCursor( Cursor _cursor )
	{
		// Reads only the current row and neither moves nor closes the cursor. Each column is
		// copied only if the cursor contains it, so a narrower projection leaves the other Tab
		// fields at their defaults.
		int iCursorColumnIndex = -1;
		Tab tab = new Tab();
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "name" ) ) != -1 )
			tab.setName( _cursor.getString( iCursorColumnIndex ) );
		
		// Any positive value counts as displayed.
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "display" ) ) != -1 )
			tab.setDisplayed( ( _cursor.getInt( iCursorColumnIndex ) > 0 ) ? true : false );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "timestamp" ) ) != -1 )
			tab.setTimestamp( _cursor.getLong( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "sortid" ) ) != -1 )
			tab.setSortId( _cursor.getInt( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "text" ) ) != -1 )
			tab.setText( _cursor.getString( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "url" ) ) != -1 )
			tab.setUrl( _cursor.getString( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "icon" ) ) != -1 )
			tab.setIcon( _cursor.getString( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "browser" ) ) != -1 )
			tab.setBrowser( _cursor.getString( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "tapptypeid" ) ) != -1 )
			tab.setTappTypeID( _cursor.getInt( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "hinttext" ) ) != -1 )
			tab.setHintText( _cursor.getString( iCursorColumnIndex ) );
		
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "rssdisplaytype" ) ) != -1 )
			tab.setRssDisplayType( _cursor.getInt( iCursorColumnIndex ) );
		
		// Only exactly 1 counts as true; any other value, including 2, gives false.
		if( ( iCursorColumnIndex = _cursor.getColumnIndex( "rssshowrssdate" ) ) != -1 )
			tab.setShowRSSDate( ( _cursor.getInt( iCursorColumnIndex ) == 1 ) ? true : false );
				
		return tab;
	}
}
