/*
 * Stores intercom threads and their messages in two SQLite tables and rebuilds them as JSON model
 * objects. Callers reach a single shared instance through getInstance, and every accessor calls
 * open() from the base class before it touches the inherited database handle. Threads are keyed by
 * a lowercased threadUID, and messages point to their thread through that same value. The write
 * paths lowercase the UID and scale timestamps by 1000, and the read paths lowercase and escape
 * the UID in their WHERE clauses so lookups match what was stored.
 * getThreadWithMessagesByThreadUID combines the single-thread lookup with the message lookup.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComPostMessageResultModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;

import java.util.ArrayList;

/**
 * Builds on DBBaseManager, which supplies database, open(), close() and getDataset; every read
 * below passes getDataset a where clause that already starts with the WHERE keyword.
 */
public class DBInterComManager extends DBBaseManager
{
	private static final String INTERCOM_THREADS_TABLE = "intercom_threads";

	private static final String INTERCOM_THREAD_MESSAGES_TABLE = "intercom_thread_msg";

	/**
	 * threadUID is the primary key, so at most one row exists per lowercased UID, and that is why
	 * updateOrAddInterComThread tries an update before it inserts.
	 */
	private static final String CREATE_THREAD_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ INTERCOM_THREADS_TABLE
			+ " (threadUID text PRIMARY KEY, lastEntryDate long, subject text, isRead boolean, userUID text, SelfChosenName text,  FBUserID text)";

	/**
	 * messageID is the primary key, so a message saved again with the same ID replaces the old row
	 * under CONFLICT_REPLACE; SQLite applies the ON DELETE CASCADE only when foreign key
	 * enforcement is on for the connection.
	 */
	private static final String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ INTERCOM_THREAD_MESSAGES_TABLE
			+ " (messageID integer PRIMARY KEY, subject text, message text, messageparameter text, date long, name text, eMail text, messageType text, isRead boolean, FBUserID text, threadUID text NOT NULL, FOREIGN KEY(threadUID) REFERENCES "
			+ INTERCOM_THREADS_TABLE + "(threadUID) ON DELETE CASCADE )";

	/**
	 * Created by the first getInstance call and dropped again by clearInstance.
	 */
	private static DBInterComManager INSTANCE;

	/**
	 * IF NOT EXISTS in both statements makes a repeated call leave existing tables and their rows
	 * untouched.
	 */
	public void onCreateTable(final SQLiteDatabase _database)
	{
		com.Renrivo.android.helpers.Logger.enter();
		_database.execSQL(CREATE_THREAD_TABLE);
		_database.execSQL(CREATE_MESSAGES_TABLE);
	}

	/**
	 * Drops both tables outright, so every stored thread and message is lost before the empty
	 * tables are created again.
	 */
	public void onUpgrade(final SQLiteDatabase _database)
	{
		Logger.enter();
		_database.execSQL("DROP TABLE IF EXISTS " + INTERCOM_THREADS_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + INTERCOM_THREAD_MESSAGES_TABLE);

		this.onCreateTable(_database);
	}

	public static DBInterComManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBInterComManager();
		}
		return INSTANCE;
	}

	/**
	 * Only forgets the shared reference without closing anything; the next getInstance call builds
	 * a fresh manager.
	 */
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	@Override
	public void close()
	{
		super.close();
	}

	/**
	 * Upserts one thread row by its lowercased UID. Returns false for a null model, a closed
	 * database or a failed write. Synchronized like the other accessors, so that two callers
	 * (saveThread and sendReadFlag of a new thread) can't both find no row and both insert.
	 */
	public synchronized boolean updateOrAddInterComThread(JsonInterComThreadModel _jsonThreadModel)
	{
		Logger.enter();
		int iReturnValue = -1;
		boolean bResultValue = false;
		this.open();
		if (_jsonThreadModel != null)
		{
			ContentValues cvInterComThread = new ContentValues();
			// Lowercasing here matches the lookups, which lowercase their argument too; for
			// example "AbC" is stored as "abc" and is found by both "ABC" and "abc".
			cvInterComThread.put("threadUID", _jsonThreadModel.getThreadUID().toLowerCase());
			// The 1000L operand makes this a long multiplication, so 1500 becomes 1500000 without
			// int overflow; getLastInterComTimeStamp returns the value in this scaled form.
			cvInterComThread.put("lastEntryDate", _jsonThreadModel.getLastDate() * 1000L);
			cvInterComThread.put("subject", _jsonThreadModel.getSubject());
			cvInterComThread.put("isRead", _jsonThreadModel.isReadFlag());
			cvInterComThread.put("SelfChosenName", _jsonThreadModel.getName());
			cvInterComThread.put("FBUserID", _jsonThreadModel.getFBUserID());
			cvInterComThread.put("userUID", _jsonThreadModel.getUserUID());

			if ((database != null) && (database.isOpen()))
			{
				// The update runs first, and an insert follows only when no row matched.
				iReturnValue = database.update(INTERCOM_THREADS_TABLE, cvInterComThread, "threadUID"
						+ "=?", new String[] { _jsonThreadModel.getThreadUID().toLowerCase() });
				// update returns the number of matched rows, so any nonzero count means the thread
				// already existed and has been overwritten in place.
				if (iReturnValue != 0)
				{
					Logger.d("Udapte!");
					bResultValue = true;
				}
				else
				{
					// With CONFLICT_ABORT a clashing insert is rejected and returns -1 instead of
					// replacing the row, which turns the result into false.
					if (database.insertWithOnConflict(INTERCOM_THREADS_TABLE, null, cvInterComThread, SQLiteDatabase.CONFLICT_ABORT) != -1)
					{
						Logger.d("Neuer Datensatz eingetragen!");
						bResultValue = true;
					}
				}
			}

			if (!bResultValue)
				Logger.e("Fehler beim Hinzufuegen der InterComThreads!");
		}
		return bResultValue;
	}

	/**
	 * Requires both the user UID and the thread UID to be non-empty, and stores the user UID
	 * lowercased. update reports the number of changed rows rather than -1, so a thread that isn't
	 * stored yet still yields true.
	 */
	public boolean addUserUIDToThread(JsonInterComPostMessageResultModel _jsonPostResult)
	{
		Logger.enter();
		boolean bResultValue = false;
		this.open();
		if ((_jsonPostResult != null) && (!TextUtils.isEmpty(_jsonPostResult.getUserUID())) && (!TextUtils.isEmpty(_jsonPostResult.getThreadUID())))
		{
			ContentValues cvUserUID = new ContentValues();
			cvUserUID.put("userUID", _jsonPostResult.getUserUID().toLowerCase());

			if ((database != null) && (database.isOpen()) && (database.update(INTERCOM_THREADS_TABLE, cvUserUID, "threadUID"
				+ " = ?",
					new String[] { _jsonPostResult.getThreadUID().toLowerCase() }) != -1))
				bResultValue = true;

			if (!bResultValue)
				Logger.e("Fehler beim Hinzufuegen der UserUID!");
		}
		return bResultValue;
	}

	/**
	 * Inserts one row per message under the thread's lowercased UID and stops at the first failed
	 * insert. Rows written before that failure stay in place, because no transaction wraps the
	 * loop. An empty message list returns true.
	 */
	public synchronized boolean addAllInterComMessagesFromThread(JsonInterComThreadModel _jsonThreadModel)
	{
		Logger.enter();
		boolean bResultValue = false;
		this.open();
		if ((_jsonThreadModel != null) && (_jsonThreadModel.getMessages() != null))
		{
			for (JsonInterComMessageModel message : _jsonThreadModel.getMessages())
			{
				ContentValues csMessages = new ContentValues();
				csMessages.put("messageID", message.getMessageID());
				csMessages.put("subject", message.getSubject());
				csMessages.put("message", message.getMessage());
				// Same seconds-to-thousandths scaling as the thread's lastEntryDate; the message
				// reader orders by this column.
				csMessages.put("date", message.getDate() * 1000L);
				csMessages.put("name", message.getName());
				csMessages.put("eMail", message.geteMail());
				csMessages.put("messageType", message.getMessageType());
				csMessages.put("isRead", message.isReadFlag());
				csMessages.put("threadUID", _jsonThreadModel.getThreadUID().toLowerCase());
				csMessages.put("FBUserID", message.getFBUserID());
				csMessages.put("messageparameter", message.getMessageParameter());
				if ((database != null) && (database.isOpen()))
				{
					if (database.insertWithOnConflict(INTERCOM_THREAD_MESSAGES_TABLE, null, csMessages, SQLiteDatabase.CONFLICT_REPLACE) == -1)
					{
						Logger.e("Fehler beim Hinzufuegen der InterComMessages!");
						return bResultValue;
					}
				}
			}
			bResultValue = true;
		}
		return bResultValue;
	}

	/**
	 * Empties both tables and removes the PREF_HAS_LOAD_WITH_FB preference, so the tables and that
	 * preference are cleared together.
	 */
	public void cleanInterComTables()
	{
		Logger.enter();
		this.open();
		database.delete(INTERCOM_THREADS_TABLE, null, null);
		database.delete(INTERCOM_THREAD_MESSAGES_TABLE, null, null);
		Preferences.removePreference(SlitteApp.getAppContext(), "PREF_HAS_LOAD_WITH_FB");
	}

	/**
	 * Does the same as the instance method but on a handle that the caller passes in, without
	 * going through open() or the shared instance.
	 */
	public static void cleanInterComTables(SQLiteDatabase _db)
	{
		Logger.enter();
		_db.delete(INTERCOM_THREADS_TABLE, null, null);
		_db.delete(INTERCOM_THREAD_MESSAGES_TABLE, null, null);
		Preferences.removePreference(SlitteApp.getAppContext(), "PREF_HAS_LOAD_WITH_FB");
	}

	/**
	 * Removes threads that never received a user UID. delete returns a row count, so any completed
	 * call returns true, and only an exception leads to false.
	 */
	public boolean deleteInterComThreadsWithoutUserUID()
	{
		Logger.enter();
		this.open();
		try
		{
			if ((database != null) && (database.isOpen()))
			{
				if (database.delete(INTERCOM_THREADS_TABLE, "userUID" + " IS NULL", null) != -1)
					return true;
			}
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
		return false;
	}

	/**
	 * Returns null when the thread is missing and also when it has no messages, because
	 * getAllMessagesByThreadUID gives null rather than an empty list for zero rows.
	 */
	public synchronized JsonInterComThreadModel getThreadWithMessagesByThreadUID(String _strThreadUID)
	{
		Logger.enter();
		this.open();
		JsonInterComThreadModel jsonThread = this.getThreadByThreadUID(_strThreadUID);
		if (jsonThread != null)
		{
			ArrayList<JsonInterComMessageModel> jsonThreadMessages = getAllMessagesByThreadUID(_strThreadUID);
			if (jsonThreadMessages != null)
			{
				jsonThread.setMessages(jsonThreadMessages);
				return jsonThread;
			}
		}
		return null;
	}

	/**
	 * Counts unread threads and returns 0 for an empty table, a failed query or an exception.
	 */
	public synchronized int getUnreadInterComThreadsCount()
	{
		Logger.enter();
		this.open();

		int iCount = 0;
		Cursor cursor = null;
		try
		{
			// ContentValues stores a Boolean as the integer 1 or 0, so comparing isRead with 0
			// selects the unread rows.
			cursor = database.rawQuery("SELECT count(*) FROM " + INTERCOM_THREADS_TABLE + " WHERE " + "isRead" + "="
					+ 0, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					iCount = cursor.getInt(0);
					cursor.close();
					return iCount;
				}
				else
				{
					cursor.close();
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return iCount;
	}

	/**
	 * Reads lastEntryDate from the single row that getDataset returns when ordering by that
	 * column. The result is -1 when the table is empty or the query fails.
	 */
	public synchronized long getLastInterComTimeStamp()
	{
		Logger.enter();
		this.open();
		long iUserUID = -1;
		Cursor cursor = null;
		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, "lastEntryDate", null,
					"lastEntryDate", false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					iUserUID = cursor.getLong(cursor.getColumnIndex("lastEntryDate"));
					cursor.close();
					return iUserUID;
				}
				else
				{
					cursor.close();
					return -1;
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen der UserUID!");
		return iUserUID;
	}

	/**
	 * Returns the user UID of the first thread that has one, or null when no thread has a user UID
	 * or the query fails.
	 */
	public synchronized String getInterComUserUID()
	{
		Logger.enter();
		this.open();
		String strUserUID = null;
		Cursor cursor = null;
		String strWhere = "WHERE " + "userUID" + " IS NOT NULL";
		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, "userUID", strWhere,
					null, true, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					strUserUID = cursor.getString(cursor.getColumnIndex("userUID"));
					cursor.close();
					return strUserUID;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen der UserUID!");
		return strUserUID;
	}

	/**
	 * Builds one model per message row, ordered by date. The method returns null instead of an
	 * empty list when no message matches.
	 */
	public synchronized ArrayList<JsonInterComMessageModel> getAllMessagesByThreadUID(String _strThreadUID)
	{
		Logger.enter();
		this.open();

		ArrayList<JsonInterComMessageModel> alAllMessages = null;
		Cursor cursor = null;

		// The value is lowercased like the stored UIDs and quoted by sqlEscapeString. String.valueOf
		// turns a null UID into the text "null", which then is what gets matched.
		String strWhere = "WHERE " + "threadUID" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(_strThreadUID).toLowerCase());
		String strOrderBy = "date";
		try
		{
			cursor = this.getDataset(INTERCOM_THREAD_MESSAGES_TABLE, "*", strWhere, strOrderBy, true, 0);

			alAllMessages = new ArrayList<JsonInterComMessageModel>();

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						alAllMessages.add(new JsonInterComMessageModel(cursor));
					}
					while (cursor.moveToNext());
					cursor.close();
					return alAllMessages;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen de ThreadMessages mit der ThreadUID \"" + _strThreadUID + "\"!");
		return null;
	}

	/**
	 * Returns every thread ordered by lastEntryDate, or null when the table is empty or the query
	 * fails.
	 */
	public synchronized ArrayList<JsonInterComThreadModel> getAllInterComThreads()
	{
		Logger.enter();
		this.open();
		ArrayList<JsonInterComThreadModel> alAllMessages = null;
		Cursor cursor = null;

		String strSelect = "*";
		String strOrderBy = "lastEntryDate";

		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, strSelect, null, strOrderBy, false, 0);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					alAllMessages = new ArrayList<JsonInterComThreadModel>();
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							do
							{
								// Each model is built from the cursor's current row, so the cursor
								// must stay open until the loop ends.
								alAllMessages.add(new JsonInterComThreadModel(cursor));
							}
							while (cursor.moveToNext());
							cursor.close();
							return alAllMessages;
						}
						else
						{
							cursor.close();
							return null;
						}
					}
				}
				else
					return null;
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen des Threads!");
		return null;
	}

	/**
	 * Returns the userUID column of the matching thread. The result is null when the thread is
	 * absent, when its user UID is null or when the query fails.
	 */
	public synchronized String getInterComUserUIDByThreadUID(String _strThreadUID)
	{
		Logger.enter();
		this.open();
		String strUserUID = null;
		Cursor cursor = null;
		String strWhere = "WHERE " + "threadUID" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(_strThreadUID).toLowerCase());

		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, "userUID", strWhere, null,
					false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					strUserUID = cursor.getString(cursor.getColumnIndex("userUID"));
					cursor.close();
					return strUserUID;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen der UserUID mit der ThreadUID \"" + _strThreadUID + "\"!");
		return null;
	}

	/**
	 * Returns only threads that carry a user UID, ordered by lastEntryDate. The method returns
	 * null rather than an empty list when none qualify.
	 */
	public synchronized ArrayList<JsonInterComThreadModel> getAllInterComThreadsWithUserUID()
	{
		Logger.enter();
		this.open();

		ArrayList<JsonInterComThreadModel> alAllMessages = null;
		Cursor cursor = null;

		String strSelect = "*";
		String strWhere = "WHERE " + "userUID" + " IS NOT NULL";
		String strOrderBy = "lastEntryDate";
		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, strSelect, strWhere, strOrderBy, false, 0);
			alAllMessages = new ArrayList<JsonInterComThreadModel>();
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						alAllMessages.add(new JsonInterComThreadModel(cursor));
					}
					while (cursor.moveToNext());
					cursor.close();
					return alAllMessages;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen des Threads!");
		return null;
	}

	/**
	 * Looks up a single thread by its lowercased, escaped UID and builds a model from the first
	 * matching row.
	 */
	public synchronized JsonInterComThreadModel getThreadByThreadUID(String _strThreadUID)
	{
		Logger.enter();
		this.open();

		JsonInterComThreadModel jsonDataset = null;
		Cursor cursor = null;
		String strWhere = "WHERE " + "threadUID" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(_strThreadUID).toLowerCase());
		try
		{
			cursor = this.getDataset(INTERCOM_THREADS_TABLE, "*", strWhere, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					jsonDataset = new JsonInterComThreadModel(cursor);
					cursor.close();
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			else
				Logger.e("Cursor == null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		// jsonDataset is still null here when an exception occurred or no cursor came back, and
		// both cases are logged and return null.
		if ((jsonDataset != null))
			return jsonDataset;
		else
			Logger.e("Fehler beim Abrufen des Threads mit der UID \"" + _strThreadUID + "\"!");
		return null;
	}
}
