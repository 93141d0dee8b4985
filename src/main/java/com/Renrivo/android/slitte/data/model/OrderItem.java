package com.Renrivo.android.slitte.data.model;

import java.util.Date;

/**
 * One booked position of the account movements: when it was ordered, how many, what (with its
 * extras) and the price of one article in currency units.
 */
public class OrderItem
{
	private Date m_dtOrderDate = null;
	private int m_iArticleCount = 0;
	private String m_strOrderText = null;
	private String m_strExtraText = null;
	private double m_dArticlePrice = 0;

	public OrderItem(Date _dtOrderDate, int _iArticleCount, String _strOrderText, String _strExtraText, double _dArticlePrice)
	{
		m_dtOrderDate = _dtOrderDate;
		m_iArticleCount = _iArticleCount;
		m_strOrderText = _strOrderText;
		m_strExtraText = _strExtraText;
		m_dArticlePrice = _dArticlePrice;
	}

	public Date getOrderDate()
	{
		return m_dtOrderDate;
	}

	public int getArticleCount()
	{
		return m_iArticleCount;
	}

	public String getOrderText()
	{
		return m_strOrderText;
	}

	public String getExtraText()
	{
		return m_strExtraText;
	}

	public double getArticlePrice()
	{
		return m_dArticlePrice;
	}
}
