package com.Renrivo.android.slitte.json.facebook;

import com.Renrivo.android.slitte.json.BaseJSONModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of the Facebook graph path "me/accounts": the pages the user manages, in "data".
 */
public class JsonFacebookAccountsModel extends BaseJSONModel
{
	private JSONArray data;

	// ////////////////////////////////////////////////////
	public JsonFacebookAccountsModel(JSONObject _jsonAccounts) throws Exception
	{
		super(_jsonAccounts);
	}
}
