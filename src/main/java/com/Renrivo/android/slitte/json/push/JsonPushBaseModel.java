/*
 * Represents a push notification payload: an aps sub-model, a string T and an integer index, each
 * read and written through a getter and setter. The constructor hands the JSON object to
 * BaseJSONModel and logs entry only after that returns, so a failing parse throws before anything
 * is logged.
 */
package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.json.BaseJSONModel;

import org.json.JSONObject;

public class JsonPushBaseModel extends BaseJSONModel
{
	private JsonPushAPSModel aps;
	private String T;
	private int index;

	// ////////////////////////////////////////////////////
	public JsonPushBaseModel(JSONObject _jsonPushObject) throws Exception
	{
		super(_jsonPushObject);
		Logger.enter();
	}

	// ////////////////////////////////////////////////////
	public String getT()
	{
		return T;
	}
	
	// ////////////////////////////////////////////////////
	public void setT(String _strT)
	{
		this.T = _strT;
	}

	// ////////////////////////////////////////////////////
	public JsonPushAPSModel getAps()
	{
		return this.aps;
	}
	
	// ////////////////////////////////////////////////////
	public void setAps(JsonPushAPSModel _apsAps)
	{
		this.aps = _apsAps;
	}
	
	// ////////////////////////////////////////////////////
	public int getIndex()
	{
		return index;
	}
	
	// ////////////////////////////////////////////////////
	public void setIndex(int _iIndex)
	{
		this.index = _iIndex;
	}
}
