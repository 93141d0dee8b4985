/*
 * Stand-in for the Facebook SDK's Request (sign-in service, not available here): requests to a
 * small local graph of one stand-in user, answered without any network:
 *   GET "me"           the user: id, first_name, last_name
 *   GET "me/accounts"  the pages the user manages: none ({"data": []})
 *   POST "me/feed"     a post of the user, e.g. a check-in: {"id": ...}; needs the permission
 *                      publish_stream, else an error with "code" 200
 * Any request on a session that is not open, or to another path, is answered with an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	/** The stand-in user. */
	static final String			USER_ID			= "100000000000001";
	static final String			USER_FIRST_NAME	= "Max";
	static final String			USER_LAST_NAME	= "Mustermann";

	private static int			m_iLastPostId	= 0;

	private final Session		m_session;
	private final String		m_strGraphPath;
	/** The values of a POST; null for a GET. */
	private final GraphObject	m_goPostValues;
	private final Callback		m_callback;

	/**
	 * Told of the answer to a request.
	 */
	public interface Callback
	{
		void onCompleted(Response _response);
	}

	/**
	 * Told of the answer to a request for the signed-in user.
	 */
	public interface GraphUserCallback
	{
		/**
		 * @param _user the user, null if the request failed
		 */
		void onCompleted(GraphUser _user, Response _response);
	}

	private Request(Session _session, String _strGraphPath, GraphObject _goPostValues, Callback _callback)
	{
		m_session = _session;
		m_strGraphPath = _strGraphPath;
		m_goPostValues = _goPostValues;
		m_callback = _callback;
	}

	/**
	 * @param _callback told of the answer, may be null
	 */
	public static Request newGraphPathRequest(Session _session, String _strGraphPath, Callback _callback)
	{
		return new Request(_session, _strGraphPath, null, _callback);
	}

	/**
	 * @param _callback told of the answer, may be null
	 */
	public static Request newPostRequest(Session _session, String _strGraphPath, GraphObject _goValues, Callback _callback)
	{
		return new Request(_session, _strGraphPath, _goValues != null ? _goValues : GraphObject.Factory.create(), _callback);
	}

	/**
	 * Answers the request and tells its callback.
	 */
	public static Response executeAndWait(Request _request)
	{
		Response response = new Response(new GraphObject(_request.answer()));
		if (_request.m_callback != null)
		{
			_request.m_callback.onCompleted(response);
		}
		return response;
	}

	/**
	 * Asks for the signed-in user. The local graph answers at once, so the callback is told
	 * before this returns, on the caller's thread.
	 */
	public static void executeMeRequestAsync(Session _session, GraphUserCallback _callback)
	{
		Response response = executeAndWait(newGraphPathRequest(_session, "me", null));
		JSONObject joAnswer = response.getGraphObject().getInnerJSONObject();
		GraphUser user = joAnswer.has("error") ? null : new GraphUser(joAnswer);
		_callback.onCompleted(user, response);
	}

	private JSONObject answer()
	{
		try
		{
			if (m_session == null || !m_session.isOpened())
			{
				return error(0, "The session is not open.");
			}
			if (m_goPostValues == null && "me".equals(m_strGraphPath))
			{
				JSONObject joUser = new JSONObject();
				joUser.put("id", USER_ID);
				joUser.put("first_name", USER_FIRST_NAME);
				joUser.put("last_name", USER_LAST_NAME);
				return joUser;
			}
			if (m_goPostValues == null && "me/accounts".equals(m_strGraphPath))
			{
				return new JSONObject().put("data", new JSONArray());
			}
			if (m_goPostValues != null && "me/feed".equals(m_strGraphPath))
			{
				if (!hasPermission("publish_stream"))
				{
					return error(200, "The permission publish_stream is needed.");
				}
				return new JSONObject().put("id", USER_ID + "_" + nextPostId());
			}
			return error(0, "Unknown request: " + m_strGraphPath);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private boolean hasPermission(String _strPermission)
	{
		for (String strPermission : m_session.getPermissions())
		{
			if (strPermission.equalsIgnoreCase(_strPermission))
			{
				return true;
			}
		}
		return false;
	}

	private static synchronized int nextPostId()
	{
		return ++m_iLastPostId;
	}

	private static JSONObject error(int _iCode, String _strMessage) throws JSONException
	{
		JSONObject joError = new JSONObject();
		joError.put("code", _iCode);
		joError.put("message", _strMessage);
		return new JSONObject().put("error", joError);
	}
}
