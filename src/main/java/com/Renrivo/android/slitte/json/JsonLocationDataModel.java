package com.Renrivo.android.slitte.json;

import org.json.JSONObject;

/**
 * Data of the venue used for the Facebook check-in: its Facebook page, its position, the notice
 * shown for a check-in and the distance in metres within which a check-in is offered.
 */
public class JsonLocationDataModel extends BaseJSONModel
{
	private String FacebookID;
	private double Latitude;
	private double Longitude;
	private String CheckInNotice;
	private int    MaxCheckindistance;

	// ////////////////////////////////////////////////////
	public JsonLocationDataModel(JSONObject _jsonLocationData) throws Exception
	{
		super(_jsonLocationData);
	}

	// ////////////////////////////////////////////////////
	public String getFacebookID()
	{
		return FacebookID;
	}

	// ////////////////////////////////////////////////////
	public double getLatitude()
	{
		return Latitude;
	}

	// ////////////////////////////////////////////////////
	public double getLongitude()
	{
		return Longitude;
	}

	// ////////////////////////////////////////////////////
	public String getCheckInNotice()
	{
		return CheckInNotice;
	}

	// ////////////////////////////////////////////////////
	public int getMaxCheckindistance()
	{
		return MaxCheckindistance;
	}
}
