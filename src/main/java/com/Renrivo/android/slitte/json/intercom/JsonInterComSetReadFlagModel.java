/*
 * Bundles a thread, the read flag to set for it and the user's identifiers in one BaseJSONModel
 * subclass. Only the constructor sets its fields, and there are no getters.
 */
package com.Renrivo.android.slitte.json.intercom;

import com.Renrivo.android.slitte.json.BaseJSONModel;

/**
 * Request to set the read flag of an InterCom thread.
 */
public class JsonInterComSetReadFlagModel extends BaseJSONModel
{
	private String  ThreadUID;
	private boolean ReadFlag;
	private String  UserUID;
	private String  SiteID;
	private String  AccessToken;
	private String  FBUserID;

	// ////////////////////////////////////////////////////
	public JsonInterComSetReadFlagModel(String _strThreadUID, boolean _bReadFlag, String _strUserUID, String _strSiteID, String _strAccessToken,
			String _strFBUserID)
	{
		// Values are stored as passed, with no null checks.
		this.ThreadUID = _strThreadUID;
		this.ReadFlag = _bReadFlag;
		this.UserUID = _strUserUID;
		this.SiteID = _strSiteID;
		this.AccessToken = _strAccessToken;
		this.FBUserID = _strFBUserID;
	}
}
