package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Booking;

import java.util.ArrayList;

/**
 * Lists the open bookings of a card: text and amount of each booking.
 */
public class BookingAdapter extends ArrayAdapter< Booking >
{
	private LayoutInflater		m_LayoutInflater	= null;
	private boolean				m_bEnabled			= false;

	/**
	 * @param _iResource not used, the rows have their own layout
	 * @param _alBookings the bookings
	 * @param _bEnabled whether the rows can be touched
	 */
	public BookingAdapter( Context _context, int _iResource, ArrayList< Booking > _alBookings, boolean _bEnabled )
	{
		super( _context, _iResource, _alBookings );
		Logger.enter();
		m_LayoutInflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		m_bEnabled = _bEnabled;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return m_bEnabled;
	}

	@Override
	public boolean isEnabled( int _iPosition )
	{
		return m_bEnabled;
	}

	@Override
	public View getView( int _iPosition, View _vConvertView, ViewGroup _vgParent )
	{
		ViewHolderBooking vhBooking = null;
		if ( _vConvertView == null )
		{
			_vConvertView = m_LayoutInflater.inflate( R.layout.item_slittepro_list, null );
			vhBooking = new ViewHolderBooking();
			vhBooking.tvTitle = (TextView)_vConvertView.findViewById( R.id.tvTitle );
			vhBooking.tvPrice = (TextView)_vConvertView.findViewById( R.id.tvPrice );
			_vConvertView.setTag( vhBooking );
		}
		else
		{
			vhBooking = (ViewHolderBooking)_vConvertView.getTag();
		}

		Booking booking = getItem( _iPosition );
		vhBooking.tvTitle.setText( booking.getText() );
		// amounts are in cents
		vhBooking.tvPrice.setText( String.format( "%1.2f", booking.getAmount() / 100f ) + " \u20ac" );
		return _vConvertView;
	}

	static class ViewHolderBooking
	{
		TextView	tvTitle;
		TextView	tvPrice;
	}
}
