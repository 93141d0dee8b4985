/*
 * Lists unpaid orders sorted by UnpaidOrder's natural order, one row per order. Each row shows a
 * bold title made of a table or order number and the order time, followed by the article count,
 * total price and article text. The adapter keeps its own list reference, which getCount and
 * getView read, and setUnpaidTables swaps that list and refreshes. All rows share one click
 * listener, which finds the tapped order through the row's holder, copies articles from matching
 * list entries, and opens UnpaidOrderActivity with the order and its articles as intent extras.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.UnpaidOrderActivity;
import com.Renrivo.android.slitte.data.model.UnpaidOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Adapter to display the unpaid orders
 */
public class UnpaidOrderAdapter extends ArrayAdapter<UnpaidOrder>
{
	//=================================================================================================================
	// VARIABLES
	//=================================================================================================================
	private LayoutInflater					m_Inflater				= null;

	/**
	 * The sorted list that is displayed. getCount and getView read this field instead of the base
	 * class's data.
	 */
	private ArrayList<UnpaidOrder>	m_alUnpaidOrders	= null;
	private View.OnClickListener		m_Listener				= null;
	/**
	 * The prefix before the number in each title, ending in a space that separates it from the
	 * number.
	 */
	private String									m_strTableText		= null;
	private SimpleDateFormat				m_SimpleDateFormat = null;

	
	//=================================================================================================================
	// METHODS
	//=================================================================================================================
	/**
 	*
 	* @param _Context
 	* @param _alUnpaidOrders
 	*          List of unpaid orders
 	*/
	public UnpaidOrderAdapter(Context _Context, ArrayList<UnpaidOrder> _alUnpaidOrders)
	{
		// Resource 0 is passed because getView inflates item_unpaid_order itself.
		super(_Context, 0, _alUnpaidOrders);

		m_Inflater = LayoutInflater.from(_Context);

		// A null argument is replaced by an empty list, so the stored list is never null after
		// construction.
		if (_alUnpaidOrders == null)
			_alUnpaidOrders = new ArrayList<UnpaidOrder>();

		// Collections.sort reorders the caller's list in place using UnpaidOrder's compareTo, so
		// the caller sees the sorted order too.
		Collections.sort(_alUnpaidOrders);
		m_alUnpaidOrders = _alUnpaidOrders;

		// Uses the tkwy_order_nr string when SlitteApp.isTKWY() is true and table_text otherwise.
		if (SlitteApp.isTKWY())
			m_strTableText = _Context.getString(R.string.tkwy_order_nr) + " ";
		else
			m_strTableText = _Context.getString(R.string.table_text) + " ";

		m_Listener = new View.OnClickListener()
			{
			@Override
			public void onClick(View _View)
				{
				// The tag is the row's holder, whose unpaidTable getView last set, so this is the
				// order shown on the tapped row.
				UnpaidOrder	unpaidTable = ((ViewHolderUnpaidTable) _View.getTag()).unpaidTable;

				for (UnpaidOrder _OrderInList : m_alUnpaidOrders)
					{
					// Every entry that compares equal copies its articles onto the tapped order;
					// if several entries match, the last one wins.
					if (_OrderInList.compareTo(unpaidTable) == 0)
						{
						unpaidTable.setArticles(_OrderInList.getArticles());
						}
					}

				Intent intent = new Intent(_View.getContext(), UnpaidOrderActivity.class);
				intent.putExtra("INTENT_EXTRA_UNPAIDARTICLE_DATA", unpaidTable);
				// The articles travel as a separate parcelable list extra next to the order
				// itself, under fixed key strings that the receiving activity has to read.
				intent.putParcelableArrayListExtra("INTENT_EXTRA_BOOKING_DATA", unpaidTable.getArticles());
				_View.getContext().startActivity(intent);
				}
			};

		m_SimpleDateFormat = new SimpleDateFormat("HH:mm");
		// The time is formatted in UTC, so no local offset is added. For example, a timestamp of
		// 45000 seconds formats as 12:30.
		m_SimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		}

	/**
 	* Set unpaid orders
 	* @param _alUnpaidOrders
 	*          list of unpaid orders
 	*/
	public void setUnpaidTables(ArrayList<UnpaidOrder> _alUnpaidOrders)
		{
		Logger.enter();

		// The argument must not be null, because sorting a null list throws; the list is sorted in
		// place before it replaces the old one.
		Collections.sort(_alUnpaidOrders);
		m_alUnpaidOrders = _alUnpaidOrders;
		// Tells the list to call getCount and getView again against the new list.
		notifyDataSetChanged();
		}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
		{
		// Returns 0 when the list is null instead of throwing.
		return m_alUnpaidOrders == null ? 0 : m_alUnpaidOrders.size();
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int _iPosition, View _ConvertView, ViewGroup _Parent)
		{
		ViewHolderUnpaidTable viewHolder;
		if (_ConvertView == null)
			{
			viewHolder = new ViewHolderUnpaidTable();
			_ConvertView = m_Inflater.inflate(R.layout.item_unpaid_order, null);
			viewHolder.tvTitle = ((TextView) _ConvertView.findViewById(R.id.tvTitle));
			viewHolder.tvArticleCount = ((TextView) _ConvertView.findViewById(R.id.tvArticleCount));
			viewHolder.tvTotalPrice = ((TextView) _ConvertView.findViewById(R.id.tvTotalPrice));
			viewHolder.tvText = ((TextView) _ConvertView.findViewById(R.id.tvText));

			// One shared listener serves every row; the holder in the row's tag identifies which
			// order was tapped.
			_ConvertView.setOnClickListener(m_Listener);
			_ConvertView.setTag(viewHolder);
			}
		else
			viewHolder = (ViewHolderUnpaidTable) _ConvertView.getTag();

		UnpaidOrder unpaidTable = m_alUnpaidOrders.get(_iPosition);
		// The order is rebound on every call, so a recycled row's click opens the order it now
		// shows.
		viewHolder.unpaidTable = unpaidTable;

		Calendar cal = Calendar.getInstance();
		// Seconds are converted to milliseconds. The long cast is applied before the
		// multiplication, so the product is computed in long arithmetic.
		cal.setTimeInMillis((long) unpaidTable.getTimestamp() * 1000);

		String strTime = m_SimpleDateFormat.format(cal.getTime());

			// With the number 7 and a time of 12:30, the markup is "<b>" + prefix + "7</b> (um
			// 12:30 Uhr)", and Html.fromHtml turns it into bold prefix and number followed by
			// plain text.
			viewHolder.tvTitle.setText(Html.fromHtml("<b>"
					+ m_strTableText + unpaidTable.getTablenumber() + "</b>"
					+ " (um " + strTime  + " Uhr)"));

		viewHolder.tvArticleCount.setText(unpaidTable.getArticleCountText());
		viewHolder.tvTotalPrice.setText(unpaidTable.getTotalPriceText());
		viewHolder.tvText.setText(unpaidTable.getArticleText());

		return _ConvertView;
		}

	/**
 	* Get number of unpaid orders
 	* @return Number of unpaid orders
 	*/
	public int count()
		{
		// Unlike getCount this has no null check; it relies on the constructor having stored a
		// non-null list.
		return m_alUnpaidOrders.size();
		}

	class ViewHolderUnpaidTable
	{
		TextView			tvTitle;
		TextView			tvTotalPrice;
		TextView			tvText;
		TextView			tvArticleCount;
		/**
		 * Set on every getView call so the shared click listener reads the order the row currently
		 * shows.
		 */
		UnpaidOrder	unpaidTable;
	}

}
