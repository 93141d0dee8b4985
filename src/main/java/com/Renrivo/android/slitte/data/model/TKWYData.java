/*
 * Holds an order id, a show id, option flags, lists of time slots and places, and a pick-up
 * message, all read from a JSON response. The JSON constructor fills each field only when its key
 * is present. It also stores Options in preferences under tkwy_options, and the no-argument
 * constructor reads that value back as its default (1 when nothing was ever stored). The copy
 * constructor builds new lists that hold the same TKWYTime and Place objects as the source.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.data.ResponseStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKWYData
{
	//member variables
	private String m_strOrderId = null;
	private int m_iShowId = 0;
	private int m_iOptions = 0;
	/**
	 * Stays null until a PickUpTimes or Times key is parsed or setTimes is called; unlike
	 * m_alPlaces it has no empty default.
	 */
	private ArrayList<TKWYTime> m_alTimes = null;
	private ArrayList<Place> m_alPlaces = new ArrayList<Place>();
	private String m_strLocInfo = null;
	/**
	 * Default pick-up text, replaced by the ResponseStatus message when the response carries one.
	 */
	private String m_strPickUpText = "Abholung";
	
	public TKWYData()
	{
		m_iOptions = Preferences.getPreference(SlitteApp.getAppContext(), "tkwy_options", 1);
	}
	
	public TKWYData(TKWYData _data)
	{
		m_strOrderId = _data.getOrderId();
		m_iShowId = _data.getShowId();
		m_iOptions = _data.getOptions();
		m_strLocInfo = _data.getLocInfo();
		
		// The copy gets its own list but holds the same TKWYTime references. Adding to or removing
		// from one list leaves the other unchanged, but edits to an entry show in both.
		if(m_alTimes == null) m_alTimes = new ArrayList<TKWYTime>();
		for(TKWYTime pTkwyTime : _data.getTimes())
		{
			m_alTimes.add(pTkwyTime);
		}
		
		if(m_alPlaces == null) m_alPlaces = new ArrayList<Place>();
		for(Place pPlace: _data.getPlaces())
		{
			m_alPlaces.add(pPlace);
		}
		
	}
	
	//constructor
	public TKWYData(JSONObject _jsonResponse)
	{
		Logger.enter();
		
		// A null response, or one without Options, leaves m_iOptions at 0 because this constructor
		// does not read the stored preference.
		if (_jsonResponse != null)
		{
			// A JSONException stops parsing at the failing key, and fields read before it keep
			// their values.
			try
			{
				if (!_jsonResponse.isNull("OrderID"))
					m_strOrderId = _jsonResponse.getString("OrderID");
				
				if (_jsonResponse.has("ShowId"))
					m_iShowId = _jsonResponse.getInt("ShowId");
				
				if (_jsonResponse.has("Options"))
				{
					m_iOptions = _jsonResponse.getInt("Options");
					// Persisted so that later instances built with the no-argument constructor
					// start with the same options.
					Preferences.setPreference(SlitteApp.getAppContext(), "tkwy_options", m_iOptions);
				}
				
				// PickUpTimes and Times both replace m_alTimes. When a response has both, the
				// Times list parsed below wins.
				if (!_jsonResponse.isNull("PickUpTimes"))
				{
					m_alTimes = new ArrayList<TKWYTime>();
					JSONArray jsonTimes = _jsonResponse.getJSONArray("PickUpTimes");
					
					for (int i = 0; i < jsonTimes.length(); i++)
					{
						JSONObject jsonTime = jsonTimes.getJSONObject(i);
						m_alTimes.add(new TKWYTime(jsonTime));
					}
				}
				
				if (!_jsonResponse.isNull("Places"))
				{
					JSONArray jsonPlaces = _jsonResponse.getJSONArray("Places");
					
					for (int i = 0; i < jsonPlaces.length(); i++)
					{
						Place p = new Place(jsonPlaces.getJSONObject(i));
						m_alPlaces.add(p);
					}
				}
				
				// LocInfo is parsed as one more Place and appended after the Places entries, so it
				// is the last element when present.
				if (!_jsonResponse.isNull("LocInfo"))
				{
					Place p = new Place(_jsonResponse.getJSONObject("LocInfo"));
					m_alPlaces.add(p);
				}
				
				if (!_jsonResponse.isNull("Times"))
				{
					m_alTimes = new ArrayList<TKWYTime>();
					JSONArray jsonTimes = _jsonResponse.getJSONArray("Times");
					
					for (int i = 0; i < jsonTimes.length(); i++)
					{
						JSONObject jsonTime = jsonTimes.getJSONObject(i);
						m_alTimes.add(new TKWYTime(jsonTime));
					}
				}
				
				if (!_jsonResponse.isNull("ResponseStatus"))
				{
					ResponseStatus responseStatus = new ResponseStatus(_jsonResponse.getJSONObject("ResponseStatus"));
					
					// Only a non-null status message replaces the default pick-up text.
					if (responseStatus != null && responseStatus.getStatusMessage() != null)
					{
						m_strPickUpText = responseStatus.getStatusMessage();
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//getter/setter
	public String getOrderId() { return m_strOrderId; }
	
	public int getShowId() { return m_iShowId; }
	
	public int getOptions() { return m_iOptions; }
	
	public ArrayList<TKWYTime> getTimes() { return m_alTimes; }
	
	public ArrayList<Place> getPlaces() { return m_alPlaces; }
	
	public String getLocInfo() { return m_strLocInfo; }
	
	public String getPickUpMessage() { return m_strPickUpText; }
	
	public void setTimes(ArrayList<TKWYTime> _times) { m_alTimes = _times; }
}
