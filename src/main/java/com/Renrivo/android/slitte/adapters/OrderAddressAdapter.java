/*
 * Shows delivery addresses as rows, with the name as the title and the street as the text, and
 * turns a tapped row into the order's delivery address. getView binds each row's holder to the
 * address now shown in it, and the single shared click listener reads that holder back from the
 * view tag. A tap writes the address into the order resource manager, either by copying fields
 * into the current address object or by storing the tapped object. A background task then clears
 * both GPS flags on the payment connector and sends the delivery address through it.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;

public class OrderAddressAdapter extends ArrayAdapter< TKWYAddress >
{
	private LayoutInflater		m_LayoutInflater	= null;
	/**
	 * This is the same list object passed to the ArrayAdapter base, so the rows and the identity
	 * check in isListEntry see the same entries.
	 */
	private ArrayList< TKWYAddress > m_alContacts	= null;
	private OnClickListener		m_ocl				= null;
	
	private PayBitSystemConnector m_pbscConnector = null;
					
	public OrderAddressAdapter( Activity _activity, ArrayList< TKWYAddress > _alContacts )
	{
		super( _activity.getApplicationContext(), R.layout.item_tkwy_address_list, _alContacts );
		Logger.enter();
		// The inflater, like the adapter's own context, comes from the application context rather
		// than from the activity.
		m_LayoutInflater = (LayoutInflater)_activity.getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		m_alContacts = _alContacts;
		
		// The connector singleton is used only from the background task started by a row click.
		m_pbscConnector = PayBitSystemConnector.getInstance();
		
		m_ocl  = new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Logger.enter();
				// The tag is the holder set in getView, whose address was rebound for the row's
				// current position, so a recycled row reports the address it now shows.
				ViewHolderOrderAddressList vhContactsList = (ViewHolderOrderAddressList)v.getTag();
				TKWYAddress newTKWYAddress = vhContactsList.tkwyAddress;
				TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();
				// If a current address exists that is not a list entry, its fields are copied over so
				// that other holders of that object see the change. Otherwise the tapped list object
				// itself becomes the current address and is shared with the list.
				if ( tkwyAddress != null && !isListEntry( tkwyAddress ) )
				{
					tkwyAddress.setName( newTKWYAddress.getName() );
					tkwyAddress.setAddress( newTKWYAddress.getAddress() );
					tkwyAddress.setHouseNumber( newTKWYAddress.getHouseNumber() );
					tkwyAddress.setZipCode( newTKWYAddress.getZipCode() );
					tkwyAddress.setCity( newTKWYAddress.getCity() );
				}
				else
				{
					OrderArticleResManager.getInstance().setTKWYAddress( newTKWYAddress );
				}
				
				// This task is started only after the order manager's address has been updated
				// above.
				TaskExecutor.executeAsynchronous( new Runnable()
				{
					@Override
					public void run()
					{
						// Both GPS flags are switched off before the delivery address is set
						// through the connector.
						m_pbscConnector.setTKWYGPSUpdateOn( false );
						m_pbscConnector.setTKWYAddressFromGPS( false );
						
						m_pbscConnector.tkwySetDeliveryAddress( _activity );
					};
				} );
			}
		};
	}
	
	@Override
	public View getView( int _iPosition, View _view, ViewGroup _parent )
	{
		View vReturn = null;
		ViewHolderOrderAddressList vhContactList = null;
		
		if ( _view == null )
		{
			vReturn = m_LayoutInflater.inflate( R.layout.item_tkwy_address_list, null );
			
			vhContactList = new ViewHolderOrderAddressList();
			vhContactList.tvTitle = (TextView)vReturn.findViewById( R.id.tvTitle );
			vhContactList.tvText = (TextView)vReturn.findViewById( R.id.tvText );
			
			vReturn.setOnClickListener( m_ocl );
			vReturn.setTag( vhContactList );
		}
		else
		{
			vReturn = _view;
			vhContactList = (ViewHolderOrderAddressList)vReturn.getTag();
		}
		
		// Get object
		TKWYAddress u = m_alContacts.get( _iPosition );
		// Rebinding on every call keeps the holder matched to the position even when the view is
		// recycled.
		vhContactList.tkwyAddress = u;
		
		vhContactList.tvText.setText( u.getAddress() );
		vhContactList.tvTitle.setText( u.getName() );
		
		return vReturn;
	}
	
	/**
	 * Compares by reference, not by equals. For example, if the manager holds a separate object
	 * with the same name and street as a list entry, this returns false, and the click handler
	 * copies fields into that object.
	 */
	private boolean isListEntry( TKWYAddress _tkwyAddress )
	{
		for ( TKWYAddress tkwyEntry : m_alContacts )
		{
			if ( tkwyEntry == _tkwyAddress )
				return true;
		}
		return false;
	}
	
	/**
	 * The holder is stored in the row's tag, and the click listener relies on it to find the row's
	 * address.
	 */
	public static class ViewHolderOrderAddressList
	{
		TextView tvText;
		TextView tvTitle;
		
		TKWYAddress tkwyAddress = null;
	}
	
}
