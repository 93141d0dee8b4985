/*
 * Holds one image row, built either empty and filled through the setters, or from a cursor row of
 * the images table. Each of the four columns is copied only when the cursor has it, so a query
 * without one of them leaves that field at its default.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;

import com.Renrivo.android.helpers.Logger;

/**
 * Image of an article: where the server keeps it, when it changed and whether the local copy has
 * been downloaded.
 */
public class ArticleImage
{
	private long m_lImageId = 0;
	private String m_strServerImagePath = null;
	private int m_iTimeStamp = 0;
	private boolean m_bDownloaded = false;

	public ArticleImage()
	{
		Logger.enter();
	}

	/**
	 * Reads a row of the images table.
	 */
	public ArticleImage(Cursor _cursor)
	{
		Logger.enter();
		// getColumnIndex returns -1 for a column the cursor lacks; the check skips that column and
		// keeps the default.
		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if (iCursorColumnIndex != -1) m_lImageId = _cursor.getLong(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("serverimagepath");
		if (iCursorColumnIndex != -1) m_strServerImagePath = _cursor.getString(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("timestamp");
		if (iCursorColumnIndex != -1) m_iTimeStamp = _cursor.getInt(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("downloaded");
		// The flag is stored as an integer: any value above 0 counts as downloaded, so 1 gives
		// true, and 0 or a negative value gives false.
		if (iCursorColumnIndex != -1) m_bDownloaded = _cursor.getInt(iCursorColumnIndex) > 0;
	}

	public long getImageId()
	{
		return m_lImageId;
	}

	public void setImageId(long _lImageId)
	{
		m_lImageId = _lImageId;
	}

	public String getServerImagePath()
	{
		return m_strServerImagePath;
	}

	public void setServerImagePath(String _strServerImagePath)
	{
		m_strServerImagePath = _strServerImagePath;
	}

	public int getTimeStamp()
	{
		return m_iTimeStamp;
	}

	public void setTimeStamp(int _iTimeStamp)
	{
		m_iTimeStamp = _iTimeStamp;
	}

	public boolean isDownloaded()
	{
		return m_bDownloaded;
	}

	public void setDownloaded(boolean _bDownloaded)
	{
		m_bDownloaded = _bDownloaded;
	}
}
