package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;

import java.io.File;

/**
 * An image of a photo album: its name, the URL of the picture and of its thumbnail.
 */
public class AlbumImage
{
	private String m_strName = null;
	private String m_strSource = null;
	private String m_strThumbnail = null;

	/**
	 * Reads a row of the albumimages table.
	 */
	public AlbumImage(Cursor _cursor)
	{
		Logger.enter();
		int iCursorColumnIndex = _cursor.getColumnIndex("name");
		if (iCursorColumnIndex != -1) m_strName = _cursor.getString(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("source");
		if (iCursorColumnIndex != -1) m_strSource = _cursor.getString(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("thumbnail");
		if (iCursorColumnIndex != -1) m_strThumbnail = _cursor.getString(iCursorColumnIndex);
	}

	/**
	 * Deletes the local copies of an album image and of its thumbnail. A copy is stored under the
	 * last segment of its URL; a null URL is skipped.
	 */
	public static void deleteImages(String _strSource, String _strThumbnail)
	{
		Logger.enter();
		for (String strUrl : new String[] { _strSource, _strThumbnail })
		{
			if (strUrl != null)
			{
				String[] straSplits = strUrl.split("/");
				File file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.AlbumImage,
						straSplits[straSplits.length - 1]));
				if (file.exists())
				{
					file.delete();
				}
			}
		}
	}

	public String getName()
	{
		return m_strName;
	}

	public String getSource()
	{
		return m_strSource;
	}

	public String getThumbnail()
	{
		return m_strThumbnail;
	}
}
