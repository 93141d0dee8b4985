package com.Renrivo.android.slitte.json.intercom;

import com.Renrivo.android.slitte.json.BaseJSONModel;

/**
 * Request to load InterCom threads: all threads of the user, or the one with ThreadUID, where
 * OnlyUnread asks for the unread messages only.
 */
public class JsonInterComLoadThreadsModel extends BaseJSONModel
{
	private String  SiteID;
	private String  TappID;
	private String  Date;
	private String  ThreadUID;
	private String  FBUserID;
	private String  AccessToken;
	private boolean OnlyUnread;
	private String  UserUID;
	private boolean IsAdmin;

	// ////////////////////////////////////////////////////
	public JsonInterComLoadThreadsModel(String _strSiteID, String _strTappID, String _strDate, String _strThreadUID, String _strFBUserID,
			String _strAccessToken, boolean _bOnlyUnread, String _strUserUID, boolean _bIsAdmin)
	{
		this.SiteID = _strSiteID;
		this.TappID = _strTappID;
		this.Date = _strDate;
		this.ThreadUID = _strThreadUID;
		this.FBUserID = _strFBUserID;
		this.AccessToken = _strAccessToken;
		this.OnlyUnread = _bOnlyUnread;
		this.UserUID = _strUserUID;
		this.IsAdmin = _bIsAdmin;
	}
}
