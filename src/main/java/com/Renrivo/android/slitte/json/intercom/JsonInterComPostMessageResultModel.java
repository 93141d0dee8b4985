package com.Renrivo.android.slitte.json.intercom;

import com.Renrivo.android.slitte.json.BaseJSONModel;

import org.json.JSONObject;

/**
 * Answer to a posted InterCom message: the thread it went to and the UID of the user it was
 * posted for.
 */
public class JsonInterComPostMessageResultModel extends BaseJSONModel
{
	private String ThreadUID;
	private String UserUID;

	// ////////////////////////////////////////////////////
	public JsonInterComPostMessageResultModel(JSONObject _jsonResult) throws Exception
	{
		super(_jsonResult);
	}

	// ////////////////////////////////////////////////////
	public String getThreadUID()
	{
		return ThreadUID;
	}

	// ////////////////////////////////////////////////////
	public String getUserUID()
	{
		return UserUID;
	}
}
