/*
 * Collects the order-time groups of one day under that day's date. The list starts empty and is
 * filled through the returned reference, and sorting puts the latest day first.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * The order times of one day. Days sort newest first.
 */
public class OrderAtSameDayItem implements Comparable<OrderAtSameDayItem>
{
	private Date m_dtOrderTime = null;
	private ArrayList<OrderAtSameTimeItem> m_alAllOrdersOfTheDay = new ArrayList<OrderAtSameTimeItem>();

	public OrderAtSameDayItem(Date _dtOrderTime)
	{
		m_dtOrderTime = _dtOrderTime;
	}

	public Date getOrderTime()
	{
		return m_dtOrderTime;
	}

	public ArrayList<OrderAtSameTimeItem> getAllOrdersOfTheDay()
	{
		return m_alAllOrdersOfTheDay;
	}

	// newest day first
	@Override
	public int compareTo(OrderAtSameDayItem _another)
	{
		// Comparing the other date to this one reverses the natural order, so an older day sorts
		// after a newer one.
		return _another.getOrderTime().compareTo(m_dtOrderTime);
	}
}
