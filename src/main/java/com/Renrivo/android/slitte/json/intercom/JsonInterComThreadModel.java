/*
 * Holds one message thread: its ID, its last activity time in seconds, a formatted date, a
 * subject, a read flag, a name, two user IDs and an optional list of message models. An instance
 * is built either from a JSON object, which is handed to BaseJSONModel, or from one database
 * Cursor row, where each column is read only if the row has it. Instances sort newest first by
 * LastDate, so a sorted list puts the most recent thread at index 0.
 */
package com.Renrivo.android.slitte.json.intercom;

import android.database.Cursor;

import com.Renrivo.android.slitte.json.BaseJSONModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonInterComThreadModel extends BaseJSONModel implements Comparable<JsonInterComThreadModel>
{
	private String                                   ThreadUID;
	/**
	 * Seconds, not milliseconds: the Cursor constructor divides the stored value by 1000, and
	 * compareTo orders threads on this field.
	 */
	private int                                      LastDate;
	/**
	 * The Cursor constructor never sets this, so after that path it stays null until
	 * setLastDateFmt is called.
	 */
	private String                                   LastDateFmt;
	private String                                   Subject;
	private boolean                                  ReadFlag;
	/**
	 * When filled by fillCollection, this list can hold null entries, one for each array slot that
	 * held no object, so each index matches its slot in the source array.
	 */
	private ArrayList<JsonInterComMessageModel>      Messages;
	private String                                   Name;
	private String                                   UserUID;
	private String                                   FBUserID;

	// ////////////////////////////////////////////////////
	public JsonInterComThreadModel(JSONObject _jsonThreadObject) throws Exception
	{
		super(_jsonThreadObject);
	}

	// ////////////////////////////////////////////////////
	public JsonInterComThreadModel(Cursor _cursor)
	{
		// getColumnIndex returns -1 for a column missing from the cursor, so that field keeps its
		// default: null for strings, 0 for LastDate, false for ReadFlag.
		int iIndex = -1;

		iIndex = _cursor.getColumnIndex("threadUID");
		if(iIndex != -1)
			ThreadUID = _cursor.getString(iIndex);

		// stored in milliseconds, kept in seconds
		iIndex = _cursor.getColumnIndex("lastEntryDate");
		// Integer division truncates, so 5,500 ms becomes 5 s.
		if(iIndex != -1)
			LastDate = (int)(_cursor.getLong(iIndex) / 1000);

		iIndex = _cursor.getColumnIndex("isRead");
		// Any non-zero integer counts as read.
		if(iIndex != -1)
			ReadFlag = _cursor.getInt(iIndex) != 0;

		iIndex = _cursor.getColumnIndex("subject");
		if(iIndex != -1)
			Subject = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("SelfChosenName");
		if(iIndex != -1)
			Name = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("FBUserID");
		if(iIndex != -1)
			FBUserID = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("userUID");
		if(iIndex != -1)
			UserUID = _cursor.getString(iIndex);

	}

	// ////////////////////////////////////////////////////
	private void fillCollection(String _strName, JSONArray _jsonArray) throws Exception
	{
		// The list is replaced, not appended to, so a second call leaves only the second array's
		// messages.
		Messages = new ArrayList<JsonInterComMessageModel>();
		for(int i = 0; i < _jsonArray.length(); i++)
		{
			JSONObject jsonGroup = _jsonArray.optJSONObject(i);
			// optJSONObject yields null for a slot that is not an object, and
			// JSONObject.NULL.equals treats null as equal, so such a slot adds a null placeholder
			// instead of being skipped.
			if (!JSONObject.NULL.equals(jsonGroup))
				Messages.add(new JsonInterComMessageModel(jsonGroup));
			else
				Messages.add(null);
		}
	}

	// ////////////////////////////////////////////////////
	public String getThreadUID()
	{
		return ThreadUID;
	}

	// ////////////////////////////////////////////////////
	public void setThreadUID(String _strThreadUID)
	{
		this.ThreadUID = _strThreadUID;
	}

	// ////////////////////////////////////////////////////
	public int getLastDate()
	{
		return LastDate;
	}

	// ////////////////////////////////////////////////////
	public void setLastDate(int _iLastDate)
	{
		this.LastDate = _iLastDate;
	}

	// ////////////////////////////////////////////////////
	public String getLastDateFmt()
	{
		return LastDateFmt;
	}

	// ////////////////////////////////////////////////////
	public void setLastDateFmt(String _strLastDateFmt)
	{
		this.LastDateFmt = _strLastDateFmt;
	}

	// ////////////////////////////////////////////////////
	public String getSubject()
	{
		return Subject;
	}

	// ////////////////////////////////////////////////////
	public void setSubject(String _strSubject)
	{
		this.Subject = _strSubject;
	}

	// ////////////////////////////////////////////////////
	public boolean isReadFlag()
	{
		return ReadFlag;
	}

	// ////////////////////////////////////////////////////
	public void setReadFlag(boolean _bReadFlag)
	{
		this.ReadFlag = _bReadFlag;
	}

	// ////////////////////////////////////////////////////
	public ArrayList<JsonInterComMessageModel> getMessages()
	{
		return Messages;
	}

	// ////////////////////////////////////////////////////
	public void setMessages(ArrayList<JsonInterComMessageModel> _Messages)
	{
		this.Messages = _Messages;
	}

	// newest thread first
	@Override
	public int compareTo(JsonInterComThreadModel _another)
	{
		// Comparing instead of subtracting gives the right sign for any two int values. For
		// example, LastDate 200 against 100 returns -1, so the thread at 200 sorts first; equal
		// dates return 0.
		if (this.LastDate > _another.getLastDate())
			return -1;
		else if (this.LastDate < _another.getLastDate())
			return 1;
		return 0;
	}

	// ////////////////////////////////////////////////////
	public String getName()
	{
		return Name;
	}

	// ////////////////////////////////////////////////////
	public void setName(String _strName)
	{
		this.Name = _strName;
	}

	// ////////////////////////////////////////////////////
	public String getUserUID()
	{
		return UserUID;
	}

	// ////////////////////////////////////////////////////
	public void setUserUID(String _strUserUID)
	{
		this.UserUID = _strUserUID;
	}

	// ////////////////////////////////////////////////////
	public String getFBUserID()
	{
		return FBUserID;
	}

	// ////////////////////////////////////////////////////
	public void setFBUserID(String _strFBUserID)
	{
		this.FBUserID = _strFBUserID;
	}
}
