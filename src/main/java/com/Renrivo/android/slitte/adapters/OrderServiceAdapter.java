/*
 * Lists service places in the address row layout, with the place name as the title and its extra
 * charge as the text, and records a tapped place as the order's chosen service. A single click
 * listener serves all rows and finds the place through the holder that getView keeps in each row's
 * tag. A tap stores the place id, posts a service-selected event and then stores the place itself
 * in the order resource manager.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Place;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

import java.util.ArrayList;

public class OrderServiceAdapter extends ArrayAdapter< Place >
{
	private LayoutInflater		m_LayoutInflater	= null;
	private ArrayList< Place > 	m_alPlaces	= null;
	private OnClickListener		m_ocl				= null;
	
	public OrderServiceAdapter( ArrayList< Place > _alPlaces )
	{
		// Uses the application context from SlitteApp, so building the adapter needs only the
		// list.
		super( SlitteApp.getAppContext(), R.layout.item_tkwy_address_list, _alPlaces );
		Logger.enter();
		m_LayoutInflater = (LayoutInflater)SlitteApp.getAppContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		m_alPlaces = _alPlaces;

		m_ocl = new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Logger.enter();
				ViewHolderServiceList vhContactsList = (ViewHolderServiceList)v.getTag();
				final Place place = vhContactsList.place;
				// The id is stored first and the event is posted next; the chosen place itself is
				// stored only after the post.
				OrderArticleResManager.getInstance().setPlaceID( place.getPlaceId() ); 
				// The event carries the place name, a fixed 0 and the place object.
				EventBus.getInstance().post( new OnTKWYServiceSelectedEvent( place.getPlaceName(), 0, place ) ); 
				OrderArticleResManager.getInstance().setChoosenServicePlace( place );
			}
		};
	}
	
	@Override
	public View getView( int _iPosition, View _view, ViewGroup _parent )
	{
		View vReturn = null;
		ViewHolderServiceList vhContactList = null;
		
		// if there is no view create one
		if ( _view == null )
		{
			vhContactList = new ViewHolderServiceList();
			vReturn = m_LayoutInflater.inflate( R.layout.item_tkwy_address_list, null );
			vhContactList.tvPlaceName = (TextView)vReturn.findViewById( R.id.tvTitle );
			vhContactList.tvExtraCharge = (TextView)vReturn.findViewById( R.id.tvText );
			
			vReturn.setOnClickListener( m_ocl );
			vReturn.setTag( vhContactList );
		}
		else
		{
			vReturn = _view;
			vhContactList = (ViewHolderServiceList)vReturn.getTag();
		}
		
		
		Place place = m_alPlaces.get( _iPosition );
		// Rebinding the holder on each call keeps a recycled row pointing at the place it now
		// displays, which the click listener depends on.
		vhContactList.place = place;
		vhContactList.tvPlaceName.setText( place.getPlaceName() );
		vhContactList.tvExtraCharge.setText(place.getExtraCharge());
		return vReturn;
	}
	
	/**
	 * The holder is kept in the row's tag, so the two text views are found only once, when the row
	 * is inflated.
	 */
	public static class ViewHolderServiceList
	{
		TextView tvPlaceName;
		TextView tvExtraCharge;
		
		Place place =  null; 
	}
	
}
