/*
 * Keeps one order time with a list of order items that starts empty. Callers add the items through
 * the returned list, because there is no setter.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * The booked positions that share one order time.
 */
public class OrderAtSameTimeItem
{
	private Date m_dtOrderTime = null;
	private ArrayList<OrderItem> m_alAllOrders = new ArrayList<OrderItem>();

	public OrderAtSameTimeItem(Date _dtOrderTime)
	{
		m_dtOrderTime = _dtOrderTime;
	}

	public Date getOrderTime()
	{
		return m_dtOrderTime;
	}

	public ArrayList<OrderItem> getAllOrders()
	{
		return m_alAllOrders;
	}
}
