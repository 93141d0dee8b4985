package com.Renrivo.android.slitte.events;

/**
 * Selects an album by its id or its name.
 */
public class OnSelectAlbumEvent
{

	public OnSelectAlbumEvent(String _strSelectedAlbum)
	{
		m_strSelectedAlbum = _strSelectedAlbum;
	}

	/**
	 * @return the album's id (digits only) or name
	 */
	public String getSelectedAlbum()
	{
		return m_strSelectedAlbum;
	}

	private final String m_strSelectedAlbum;

}
