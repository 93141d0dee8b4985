/*
 * Carries one InterCom message. The JSON constructor hands its object to BaseJSONModel, the Cursor
 * constructor copies each known column into its field, and compareTo lets a list of messages be
 * sorted by Date from oldest to newest.
 */
package com.Renrivo.android.slitte.json.intercom;

import android.database.Cursor;

import com.Renrivo.android.slitte.json.BaseJSONModel;

import org.json.JSONObject;

/**
 * One message of an InterCom thread, built from JSON or from a database row. Its natural order is
 * by Date, oldest first, as the messages are shown in the thread.
 */
public class JsonInterComMessageModel extends BaseJSONModel implements Comparable<JsonInterComMessageModel>
{
	private int     MessageID;
	private String  Subject;
	private String  Message;
	private String  MessageParameter;
	private int     Date;
	private String  Name;
	private String  eMail;
	private String  MessageType;
	private boolean ReadFlag;
	private String  FBUserID;

	// ////////////////////////////////////////////////////
	public JsonInterComMessageModel(JSONObject _jsonMessageObject) throws Exception
	{
		super(_jsonMessageObject);
	}

	// ////////////////////////////////////////////////////
	/**
	 * Reads the columns that the cursor has; the date is stored in milliseconds and kept in
	 * seconds.
	 */
	public JsonInterComMessageModel(Cursor _cursor)
	{
		// getColumnIndex returns -1 when the cursor lacks the column, and the field then keeps its
		// default (0, null or false), so a query that selects only some columns still builds an
		// object.
		int iIndex = _cursor.getColumnIndex("messageID");
		if (iIndex != -1)
			MessageID = _cursor.getInt(iIndex);

		iIndex = _cursor.getColumnIndex("subject");
		if (iIndex != -1)
			Subject = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("message");
		if (iIndex != -1)
			Message = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("messageparameter");
		if (iIndex != -1)
			MessageParameter = _cursor.getString(iIndex);

		// Integer division drops the milliseconds before the cast, so a stored 61999 becomes 61.
		// The int cast wraps if the seconds exceed Integer.MAX_VALUE.
		iIndex = _cursor.getColumnIndex("date");
		if (iIndex != -1)
			Date = (int) (_cursor.getLong(iIndex) / 1000);

		iIndex = _cursor.getColumnIndex("name");
		if (iIndex != -1)
			Name = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("eMail");
		if (iIndex != -1)
			eMail = _cursor.getString(iIndex);

		iIndex = _cursor.getColumnIndex("messageType");
		if (iIndex != -1)
			MessageType = _cursor.getString(iIndex);

		// Any nonzero value counts as read: 1 or 2 give true, and only 0 gives false.
		iIndex = _cursor.getColumnIndex("isRead");
		if (iIndex != -1)
			ReadFlag = _cursor.getInt(iIndex) != 0;

		iIndex = _cursor.getColumnIndex("FBUserID");
		if (iIndex != -1)
			FBUserID = _cursor.getString(iIndex);
	}

	// ////////////////////////////////////////////////////
	public int getMessageID()
	{
		return MessageID;
	}

	// ////////////////////////////////////////////////////
	public String getSubject()
	{
		return Subject;
	}

	// ////////////////////////////////////////////////////
	public String getMessage()
	{
		return Message;
	}

	// ////////////////////////////////////////////////////
	public String getMessageParameter()
	{
		return MessageParameter;
	}

	// ////////////////////////////////////////////////////
	public int getDate()
	{
		return Date;
	}

	// ////////////////////////////////////////////////////
	public String getName()
	{
		return Name;
	}

	// ////////////////////////////////////////////////////
	public String geteMail()
	{
		return eMail;
	}

	// ////////////////////////////////////////////////////
	public String getMessageType()
	{
		return MessageType;
	}

	// ////////////////////////////////////////////////////
	public boolean isReadFlag()
	{
		return ReadFlag;
	}

	// ////////////////////////////////////////////////////
	public String getFBUserID()
	{
		return FBUserID;
	}

	// oldest message first
	@Override
	public int compareTo(JsonInterComMessageModel _another)
	{
		// Comparing instead of subtracting keeps two far-apart dates from overflowing int into the
		// wrong sign. Equal dates return 0, leaving their order to whichever sort is used.
		if (this.Date < _another.getDate())
			return -1;
		else if (this.Date > _another.getDate())
			return 1;
		return 0;
	}
}
