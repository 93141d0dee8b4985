/*
 * Gathers the fields of one InterCom post in a BaseJSONModel subclass. The constructor is the only
 * place they are set and there are no getters, so an instance keeps its values once built.
 */
package com.Renrivo.android.slitte.json.intercom;

import com.Renrivo.android.slitte.json.BaseJSONModel;

/**
 * Request to post an InterCom message: a new thread when ThreadUID is null, otherwise a message
 * in that thread.
 */
public class JsonInterComPostMessageModel extends BaseJSONModel
{
	private String Subject;
	private String Message;
	private String Name;
	private String Contact;
	private String FBUserID;
	private String MessageParameter;
	private String MessageType;
	private String ThreadUID;
	private String SiteID;
	private String UserUID;
	private String UDID;
	private String AccessToken;

	// ////////////////////////////////////////////////////
	public JsonInterComPostMessageModel(String _strSubject, String _strMessage, String _strName, String _strContact, String _strFBUserID,
			String _strMessageParameter, String _strMessageType, String _strThreadUID, String _strSiteID, String _strUserUID, String _strUDID,
			String _strAccessToken)
	{
		// Arguments are stored unchecked, nulls included. _strThreadUID alone decides between a
		// new thread (null) and a message in an existing one.
		this.Subject = _strSubject;
		this.Message = _strMessage;
		this.Name = _strName;
		this.Contact = _strContact;
		this.FBUserID = _strFBUserID;
		this.MessageParameter = _strMessageParameter;
		this.MessageType = _strMessageType;
		this.ThreadUID = _strThreadUID;
		this.SiteID = _strSiteID;
		this.UserUID = _strUserUID;
		this.UDID = _strUDID;
		this.AccessToken = _strAccessToken;
	}
}
