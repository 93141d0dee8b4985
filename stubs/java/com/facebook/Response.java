/*
 * Stand-in for the Facebook SDK's Response (sign-in service, not available here): the answer of
 * the stand-in graph to a Request. An error answer holds an "error" object (with "code" 200 when
 * a permission is missing).
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject	m_graphObject;

	Response(GraphObject _graphObject)
	{
		m_graphObject = _graphObject;
	}

	public GraphObject getGraphObject()
	{
		return m_graphObject;
	}
}
