package com.Renrivo.android.slitte.data.model;

/**
 * An entry of a check box list dialog: its title and whether it is checked.
 */
public class DialogCheckBox
{
	private String m_strTitle = null;
	private boolean m_bActive = false;

	public DialogCheckBox(String _strTitle, boolean _bActive)
	{
		m_strTitle = _strTitle;
		m_bActive = _bActive;
	}

	public String getTitle()
	{
		return m_strTitle;
	}

	public boolean getActive()
	{
		return m_bActive;
	}

	public void setActive(boolean _bActive)
	{
		m_bActive = _bActive;
	}
}
