package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Place;

/**
 * The order service place that the user chose from the list.
 */
public class OnTKWYServiceSelectedEvent
{

	public OnTKWYServiceSelectedEvent(String _strPlaceName, int _iServiceType, Place _place)
	{
		m_strPlaceName = _strPlaceName;
		m_iServiceType = _iServiceType;
		m_place = _place;
	}

	/**
	 * @return the name of the place
	 */
	public String getPlaceName()
	{
		return m_strPlaceName;
	}

	/**
	 * @return the service type given by the poster (the service list gives 0)
	 */
	public int getServiceType()
	{
		return m_iServiceType;
	}

	/**
	 * @return the chosen place
	 */
	public Place getPlace()
	{
		return m_place;
	}

	private final String m_strPlaceName;
	private final int m_iServiceType;
	private final Place m_place;

}
