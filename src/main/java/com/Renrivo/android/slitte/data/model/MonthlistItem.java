package com.Renrivo.android.slitte.data.model;

/**
 * A month for which account movements can be loaded.
 */
public class MonthlistItem
{
	private int m_iMonth = 0;
	private int m_iYear = 0;

	public MonthlistItem(int _iMonth, int _iYear)
	{
		m_iMonth = _iMonth;
		m_iYear = _iYear;
	}

	public int getMonth()
	{
		return m_iMonth;
	}

	public int getYear()
	{
		return m_iYear;
	}
}
