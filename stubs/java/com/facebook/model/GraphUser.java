/*
 * Stand-in for the Facebook SDK's GraphUser (sign-in service, not available here): a user of the
 * stand-in graph (see Request), read from its JSON fields id, first_name and last_name.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
	public GraphUser(JSONObject _joInner)
	{
		super(_joInner);
	}

	public String getId()
	{
		return getInnerJSONObject().optString("id", null);
	}

	public String getFirstName()
	{
		return getInnerJSONObject().optString("first_name", null);
	}

	public String getLastName()
	{
		return getInnerJSONObject().optString("last_name", null);
	}
}
