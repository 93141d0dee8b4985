package com.Renrivo.android.slitte.data.model;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row of a two-column list: a left and a right element; the right one is null in the last row
 * of an odd-sized list.
 */
public class TwoColumnListObject<T>
{
	public T leftElement = null;
	public T rightElement = null;

	/**
	 * Splits a list into rows of two, in order: [a, b, c] gives (a, b) and (c, null). A null list
	 * gives no rows.
	 */
	public ArrayList<TwoColumnListObject<T>> splitList(ArrayList<T> _alElements)
	{
		ArrayList<TwoColumnListObject<T>> alRows = new ArrayList<TwoColumnListObject<T>>();
		if (_alElements != null)
		{
			for (int i = 0; i < _alElements.size(); i += 2)
			{
				TwoColumnListObject<T> row = new TwoColumnListObject<T>();
				row.leftElement = _alElements.get(i);
				if (i + 1 < _alElements.size())
				{
					row.rightElement = _alElements.get(i + 1);
				}
				alRows.add(row);
			}
		}
		return alRows;
	}

	/**
	 * Adds the rows to the adapter one by one, in order.
	 */
	public void addAllGenericsToAdapter(ArrayAdapter<TwoColumnListObject<T>> _adapter, ArrayList<TwoColumnListObject<T>> _alRows)
	{
		for (TwoColumnListObject<T> row : _alRows)
		{
			_adapter.add(row);
		}
	}
}
