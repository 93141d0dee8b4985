package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.slitte.json.BaseJSONModel;

import org.json.JSONObject;

/**
 * The "aps" part of a push payload: the text to show and the sound to play.
 */
public class JsonPushAPSModel extends BaseJSONModel
{
	private String alert;
	private String sound;

	// ////////////////////////////////////////////////////
	public JsonPushAPSModel(JSONObject _jsonApsObject) throws Exception
	{
		super(_jsonApsObject);
	}

	// ////////////////////////////////////////////////////
	public String getAlert()
	{
		return alert;
	}

	// ////////////////////////////////////////////////////
	public String getSound()
	{
		return sound;
	}
}
