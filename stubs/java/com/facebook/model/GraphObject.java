/*
 * Stand-in for the Facebook SDK's GraphObject (sign-in service, not available here): an object of
 * the stand-in graph (see Request), held as a JSON object.
 */
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject
{
	private final JSONObject	m_joInner;

	/**
	 * Makes empty graph objects, e.g. the values of a post.
	 */
	public static class Factory
	{
		private Factory()
		{
		}

		public static GraphObject create()
		{
			return new GraphObject(new JSONObject());
		}
	}

	public GraphObject(JSONObject _joInner)
	{
		m_joInner = _joInner;
	}

	/**
	 * @throws IllegalArgumentException if the value can't be held in JSON (NaN, infinity)
	 */
	public void setProperty(String _strName, Object _value)
	{
		try
		{
			m_joInner.put(_strName, _value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the JSON object itself, not a copy
	 */
	public JSONObject getInnerJSONObject()
	{
		return m_joInner;
	}
}
