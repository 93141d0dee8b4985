/*
 * Keeps article image records (id, server path, timestamp, downloaded flag) in an SQLite table
 * through a lazily created singleton on DBBaseManager. addImage inserts or replaces a record and,
 * on success, deletes the files FileManager holds for that id and for its negated id. getImage
 * reads one row back as an ArticleImage. The methods that use this manager's own connection,
 * including the del override, call open() first.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.ArticleImage;

public class DBImageManager extends DBBaseManager
{
	private static DBImageManager		INSTANCE			= null;
	public static final String			IMAGE_TABLE			= "images";
	private static final String			CREATE_TABLE		=
		"CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE + " (" +
				"_id long, " +
				"serverimagepath text, " +
				"timestamp integer, " +
				"downloaded integer)";
	
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();
		_database.execSQL(CREATE_TABLE);
		// The unique index on _id makes CONFLICT_REPLACE in addImage overwrite the row with the
		// same id instead of adding a duplicate.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + IMAGE_TABLE + "_INDEX ON " + IMAGE_TABLE + "(_id)");
	}

	public void onUpgrade(SQLiteDatabase _database)
	{
		Logger.enter();
		
		// An upgrade drops every stored image record and recreates the table empty.
		_database.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
		onCreateTable(_database);
	}

	public static DBImageManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBImageManager();
		}
		
		return INSTANCE;
	}
	
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	/**
	 * Opens the connection before deleting, because the base del returns false without deleting
	 * when database is null or closed.
	 */
	@Override
	public boolean del(String _table, String _Where)
	{
		open();
		return super.del(_table, _Where);
	}
	
	/**************************************************************************
	 * 
	 * Funktionen fuer den User
	 * 
	 *************************************************************************/
	/**
	 * addet ein Bild in die Datenbank
	 * 
	 * @param _image
	 */
	public boolean addImage(ArticleImage _image)
	{
		boolean retval = true;
		Logger.enter();
				
		open();
		
		ContentValues cvImage = new ContentValues();
		cvImage.put("_id", _image.getImageId());
		cvImage.put("serverimagepath", _image.getServerImagePath());
		cvImage.put("timestamp", _image.getTimeStamp());
		cvImage.put("downloaded", _image.isDownloaded() ? 1 : 0);
		
		// The short-circuit skips the insert when no database is open, which returns false and
		// leaves any files untouched.
		if (database != null && database.isOpen() && database.insertWithOnConflict(IMAGE_TABLE, null, cvImage, SQLiteDatabase.CONFLICT_REPLACE) != -1)
		{
			// The files are deleted only after the record is stored; for image id 42 these are the
			// paths built from "42" and then from "-42".
			String strImagePath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.ArticleImage, Long.toString(_image.getImageId()));
			FileManager.deleteFile(strImagePath);			
			strImagePath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.ArticleImage, Long.toString(_image.getImageId() * -1));
			FileManager.deleteFile(strImagePath);
		}
		else
		{
			retval = false;
			Logger.e("Fehler beim Hinzufuegen des Bildes!");
		}

		return retval;
	}
	
	/**
	 * gibt das gecachte Bild mit der angefragten ID zurueck
	 * @param _lImageId
	 * @return das Bild oder null
	 */
	public ArticleImage getImage(long _lImageId)
	{
		Logger.enter();
		
		open();

		Cursor cursor = null;
		try
		{
			cursor = getDataset(IMAGE_TABLE, "*",
					"WHERE _id=" + _lImageId, null, false, 1);
			
			if (cursor != null)
			{
				// The ArticleImage constructor reads the current row. Returning from inside try
				// still runs finally, so the cursor is closed after the object is built.
				if (cursor.moveToFirst())
				{
					// Bild auslesen
					return new ArticleImage(cursor);
				}
				// Bild nicht vorhanden, kein Fehler
				return null;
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

		// Reached only for a null cursor or an exception; an id that is not stored returns null
		// earlier without this log.
		Logger.e("Fehler beim Abrufen des Bildes!");
		return null;
	}
}
