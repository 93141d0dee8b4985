package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Place;
import java.util.ArrayList;

/**
 * The places of the order services that the user can choose from.
 */
public class OnOrderServiceStartSelectionEvent
{

	public OnOrderServiceStartSelectionEvent(ArrayList<Place> _alPlaces)
	{
		m_alPlaces = _alPlaces;
	}

	/**
	 * @return the places to choose from
	 */
	public ArrayList<Place> getListPlaces()
	{
		return m_alPlaces;
	}

	private final ArrayList<Place> m_alPlaces;

}
