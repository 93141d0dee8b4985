/*
 * Stores events and e-tickets in one SQLite table and reads them back as Event objects, through a
 * lazily created singleton that inherits its connection and query helpers from DBBaseManager. Each
 * row carries two flags, isevent and iseticket, so one record can sit in the event list, the
 * e-ticket list or both. The bulk deletes clear one flag on shared rows and remove rows that
 * belong only to that list. The data methods call open() first, getNextEvent being the exception.
 * Each row read is turned into an Event by fillEventWithCursor.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Event;

import java.util.ArrayList;
import java.util.TimeZone;

public class DBEventsManager extends DBBaseManager
{
	/**
	 * Single shared instance, built on the first getInstance call; clearInstance drops it so the
	 * next call builds a fresh manager with a new helper.
	 */
	private static DBEventsManager		INSTANCE			= null;
	public static final String			EVENT_TABLE			= "events";
	/**
	 * Column types such as long and double are free-form names that SQLite accepts. _id is not a
	 * primary key, so its uniqueness comes only from the index created in onCreateTable.
	 */
	private static final String			CREATE_TABLE =	
		"CREATE TABLE IF NOT EXISTS " + EVENT_TABLE + " (" +
				"_id long, " +
				"name text, " +
				"description text, " +
				"starttime integer, " +
				"endtime integer, " +
				"location text, " +
				"street text, " +
				"zip text, " +
				"city text, " +
				"facebookid text, " +
				"latitude double, " +
				"longitude double, " +
				"attending integer, " +
				"declined integer, " +
				"invited integer, " +
				"maybe integer, " +
				"privacy text, " +
				"timestamp long, " + 
				"picturelink text, " +
				"url text, " + 
				"eticketid long, " + 
				"creationtimestamp long, " +
				"eventprice integer, " +
				"isevent integer, " + 
				"iseticket integer)";
	
	/**
	 * Works on the database handed in by the caller rather than on this manager's own connection;
	 * IF NOT EXISTS on both statements lets it run again without failing.
	 */
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();
		_database.execSQL(CREATE_TABLE);
		// This unique index on _id is what makes CONFLICT_REPLACE in addEvent overwrite an
		// existing event with the same id instead of adding a second row.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + EVENT_TABLE + "_INDEX ON " + EVENT_TABLE + "(_id)");
	}

	/**
	 * Drops the table with every stored event and recreates it empty, so after an upgrade the
	 * table holds no rows until events are added again.
	 */
	public void onUpgrade(SQLiteDatabase _database)
	{
		Logger.enter();
		
		_database.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
		onCreateTable(_database);
	}

	/**
	 * Creates the instance on first use and returns that same object afterwards until
	 * clearInstance is called.
	 */
	public static DBEventsManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBEventsManager();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Only clears the static reference and does not close this instance's connection; close() is a
	 * separate call.
	 */
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	/**
	 * Widens the protected base close() to public so callers outside the package can release the
	 * helper's connection.
	 */
	@Override
	public void close()
	{
		super.close();
	}
	
	/**************************************************************************
	 * 
	 * Funktionen fuer den User
	 * 
	 *************************************************************************/
	
	/**
	 * InsertOrReplace eines Events in die Datenbank
	 */
	public boolean addEvent(Event _event)
	{
		boolean retval = true;
		
		Logger.enter();
				
		// open() catches its own exceptions, so a failed open shows up only as database being null
		// or closed in the check further down.
		open();
		
		ContentValues cv = new ContentValues();
		cv.put("_id", _event.getId());
		cv.put("name", _event.getName());
		cv.put("description", _event.getDescription());
		cv.put("starttime", _event.getStartTimeInt());
		cv.put("endtime", _event.getEndTimeInt());	
		cv.put("location", _event.getLocation());		
		cv.put("street", _event.getStreet());		
		cv.put("zip", _event.getZIP());		
		cv.put("city", _event.getCity());		
		cv.put("facebookid", _event.getFacebookID());		
		cv.put("latitude", _event.getLatitude());		
		cv.put("longitude", _event.getLongitude());
		cv.put("attending", _event.getAttending());
		cv.put("declined", _event.getDeclined());
		cv.put("invited", _event.getInvited());
		cv.put("maybe", _event.getMayBe());
		cv.put("privacy", _event.getPrivacy());
		cv.put("timestamp", _event.getTimestamp());
		cv.put("picturelink", _event.getPictureLink());
		cv.put("url", _event.getURL());
		cv.put("eticketid", _event.getETicketId());
		cv.put("creationtimestamp", _event.getCreationTimestamp());
		cv.put("eventprice", _event.getEventPrice());
		
		cv.put("isevent", _event.getIsEvent());
		cv.put("iseticket", _event.getIsETicket());
		
		// The condition short-circuits: with no open database the insert is never tried and false
		// is returned. Otherwise insertWithOnConflict returns -1 on failure, and CONFLICT_REPLACE
		// replaces an existing row with the same _id rather than failing.
		if (!(database != null && database.isOpen() && database.insertWithOnConflict(EVENT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1))
		{
			retval = false;
			Logger.e("Fehler beim Hinzufuegen des Events!");
		}

		return retval;
	}
	
	public Event getNextEvent()
	{
		Logger.enter();
		
		Event retval = null;
		
		int iUTCOffset = 0;
		long lNow = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		// getOffset returns milliseconds, including daylight saving, for the current instant. At
		// UTC+2 it gives 7200000, so iUTCOffset becomes 7200 and lNow is also turned into seconds.
		iUTCOffset = tz.getOffset(lNow) / 1000;
		lNow /= 1000;
		
		Cursor cursor = null;
		try
		{
			// Subtracting the offset from starttime compares it against current epoch seconds.
			// With lNow 1000 and offset 7200, a row with starttime 8300 qualifies because 8300 -
			// 7200 = 1100 > 1000. Ascending order with limit 1 yields the earliest such event.
			// This method does not call open(), so it relies on database having been set earlier;
			// otherwise getDataset logs and returns null.
			cursor = getDataset(EVENT_TABLE, "*",
					"WHERE starttime - " + iUTCOffset + " > " + lNow, "starttime", true, 1);
			
			if (cursor != null)
			{
				// With no matching row it returns null directly; the finally block still closes
				// the cursor, and the error log below is skipped, so an empty result does not
				// count as a failure.
				if (cursor.moveToFirst())
				{
					// Event auslesen
					retval = fillEventWithCursor(cursor);
				}
				else
				{
					// Kein Event vorhanden, kein Fehler
					return null;
				}
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// Still null here only when the cursor was null or an exception was thrown.
		if(retval == null)
		{
			Logger.e("Fehler beim Abrufen des naechsten Events!");
		}
		
		return retval;
	}
	
	/**
	 * Lade die Eventsliste aus der Datenbank nachsortiert
	 */
	public ArrayList<Event> getEvents(boolean _bIsETicketList)
	{
		Logger.enter();
		
		ArrayList<Event> eventsList = null;

		open();

		Cursor cursor = null;
		try
		{
			// The list is chosen by flag alone, so a row with both flags set appears in both
			// lists; rows come back by ascending starttime with no limit.
			if( _bIsETicketList )
			{
				cursor = getDataset(EVENT_TABLE, "*",
						"WHERE iseticket=1", "starttime", true, 0);
			}
			else
			{
				cursor = getDataset(EVENT_TABLE, "*",
						"WHERE isevent=1", "starttime", true, 0);
			}
			
			if (cursor != null)
			{
				// An empty result returns null, not an empty list, so callers have to handle null;
				// the cursor is still closed in finally.
				if (cursor.moveToFirst())
				{
					// Events auslesen und in die Liste schreiben
					eventsList = new ArrayList<Event>();
					do
					{
						Event event = fillEventWithCursor(cursor);
						eventsList.add(event);
					}
					while (cursor.moveToNext());
				}
				else
				{
					// Keine Events vorhanden, kein Fehler
					return null;
				}
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		if(eventsList == null)
		{
			Logger.e("Fehler beim Abrufen der Albums!");
		}
		
		return eventsList;
	}
	
	public Event getEvent(long _lId)
	{
		Logger.enter();
		
		Event retval = null;
		
		open();

		Cursor cursor = null;
		try
		{
			// Limit 1 is enough because the unique index allows at most one row per _id.
			cursor = getDataset(EVENT_TABLE, "*",
					"WHERE _id=" + _lId, null, false, 1);
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// Event auslesen
					retval = fillEventWithCursor(cursor);
				}
				else
				{
					// Event nicht vorhanden, kein Fehler
					return null;
				}
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		if(retval == null)
		{
			Logger.e("Fehler beim Abrufen des Events!");
		}

		return retval;
	}
	
	/**
	 * Removes the row whatever its flags, unlike deleteAllEvents and deleteAllETickets, which keep
	 * rows still in the other list.
	 */
	public void deleteById(long _id)
	{
		open();
		
		del(EVENT_TABLE, "_id='" + _id + "'");
	}
	
	/**
	 * Removes every row whose isevent is 0, that is, every row not in the event list, whether or
	 * not iseticket is set.
	 */
	public void deleteByETicketFlag()
	{
		open();
		del(EVENT_TABLE, "isevent=0");
	}
	
	public boolean deleteByFlags(long _id, int _eTicketFlag, int _eventFlag)
	{
		open();
		// Deletes only when the id and both flags match exactly. The base del counts success as
		// delete not returning -1, so a call that matches no row still returns true.
		return del(EVENT_TABLE, "_id="+ _id + " and isevent=" + _eventFlag + " and iseticket=" + _eTicketFlag);
	}
	
	/**
	 * Clears only the e-ticket flag and keeps the row, so a record that is also an event stays in
	 * the event list. database is used without a null check; if open failed, the resulting
	 * exception is caught and printed.
	 */
	public void updateEticketFlag(long _id)
	{
		open();
		try
		{
			database.execSQL("update " + EVENT_TABLE + " set iseticket=0 where _id=" + _id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Counterpart of updateEticketFlag: clears isevent for one id and leaves the row and its
	 * e-ticket flag in place.
	 */
	public void updateEventFlagFlag(long _id)
	{
		open();
		try
		{
			database.execSQL("update " + EVENT_TABLE + " set isevent=0 where _id=" + _id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The argument is only the SET part, and the base updateColumn adds no WHERE clause, so every
	 * row changes: "iseticket=0" becomes UPDATE events SET iseticket=0.
	 */
	public boolean updateColumn(String _strColumnsAndValues)
	{	
		return updateColumn(DBEventsManager.EVENT_TABLE, _strColumnsAndValues);
	}
	
	/**
	 * Loescht alle Events bzw. setzt deren Event-Flag zurueck
	 */
	public void deleteAllEvents()
	{
		Logger.enter();
		
		open();
		try
		{
			if (database != null && database.isOpen())
			{
				// Order matters: rows that are only events are deleted first, then isevent is
				// cleared on the rest, so rows that are also e-tickets survive as e-tickets.
				// Running the update first would leave no row for the delete to match.
				del("events", "isevent=1 and iseticket=0");
				database.execSQL("update " + DBEventsManager.EVENT_TABLE + " set isevent=0");
			}
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}	
	}
	
	public void deleteAllETickets()
	{
		Logger.enter();
		
		open();
		try
		{
			if (database != null && database.isOpen())
			{
				/* Reine ETickets loeschen, bei Events nur das ETicket-Flag zuruecksetzen */
				del("events", "isevent=0 and iseticket=1");
				// Mirror of deleteAllEvents: rows that are only e-tickets are deleted first, then
				// iseticket is cleared on every row, leaving former dual rows as plain events.
				database.execSQL("update " + DBEventsManager.EVENT_TABLE + " set iseticket=0");
			}
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
	}
	
	/**************************************************************************
	 * 
	 * Funktionen fuer die Datenbank
	 * 
	 *************************************************************************/

	/**
	 * Fuellt die Werte eines Events mit denen aus dem Cursor
	 * @param _cursor - Zeiger auf die Daten
	 */
	private Event fillEventWithCursor(Cursor _cursor)
	{
		Logger.enter();
		
		Event event = new Event();
		
		// Each column is looked up by name and skipped when getColumnIndex returns -1, so a cursor
		// without some column leaves that Event field at its default instead of failing.
		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if ( iCursorColumnIndex != -1)
		{
			event.setId(_cursor.getLong(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("name");
		if ( iCursorColumnIndex != -1)
		{
			event.setName(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("description");
		if ( iCursorColumnIndex != -1)
		{
			event.setDescription(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("starttime");
		if ( iCursorColumnIndex != -1)
		{
			// Start and end times are read as int, matching the setStartTimeInt and setEndTimeInt
			// setters and the int getters that addEvent writes from.
			event.setStartTimeInt(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("endtime");
		if ( iCursorColumnIndex != -1)
		{
			event.setEndTimeInt(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("location");
		if ( iCursorColumnIndex != -1)
		{
			event.setLocation(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("street");
		if ( iCursorColumnIndex != -1)
		{
			event.setStreet(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("zip");
		if ( iCursorColumnIndex != -1)
		{
			event.setZIP(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("city");
		if ( iCursorColumnIndex != -1)
		{
			event.setCity(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("facebookid");
		if ( iCursorColumnIndex != -1)
		{
			event.setFacebookID(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("latitude");
		if ( iCursorColumnIndex != -1)
		{
			event.setLatitude(_cursor.getDouble(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("longitude");
		if ( iCursorColumnIndex != -1)
		{
			event.setLongitude(_cursor.getDouble(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("attending");
		if ( iCursorColumnIndex != -1)
		{
			event.setAttending(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("declined");
		if ( iCursorColumnIndex != -1)
		{
			event.setDeclined(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("invited");
		if ( iCursorColumnIndex != -1)
		{
			event.setInvited(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("maybe");
		if ( iCursorColumnIndex != -1)
		{
			event.setMayBe(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("privacy");
		if ( iCursorColumnIndex != -1)
		{
			event.setPrivacy(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("deleted");
		if ( iCursorColumnIndex != -1)
		{
			event.setDeleted(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("timestamp");
		if ( iCursorColumnIndex != -1)
		{
			event.setTimestamp(_cursor.getLong(iCursorColumnIndex));
		}
				
		iCursorColumnIndex = _cursor.getColumnIndex("picturelink");
		if ( iCursorColumnIndex != -1)
		{
			event.setPictureLink(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("url");
		if ( iCursorColumnIndex != -1)
		{
			event.setURL(_cursor.getString(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("eticketid");
		if ( iCursorColumnIndex != -1)
		{
			event.setETicketId(_cursor.getLong(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("creationtimestamp");
		if ( iCursorColumnIndex != -1)
		{
			event.setCreationTimestamp(_cursor.getLong(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("eventprice");
		if ( iCursorColumnIndex != -1)
		{
			event.setEventPrice(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("isevent");
		if ( iCursorColumnIndex != -1)
		{
			event.setIsEvent(_cursor.getInt(iCursorColumnIndex));
		}
		
		iCursorColumnIndex = _cursor.getColumnIndex("iseticket");
		if ( iCursorColumnIndex != -1)
		{
			event.setIsETicket(_cursor.getInt(iCursorColumnIndex));
		}
		
		return event;
	}
}
