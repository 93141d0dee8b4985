/*
 * Draws the left menu rows for tabs, highlights the tab whose selected flag is set, and remembers
 * which view currently shows each position. selectListItemAndMarkIt sets the flag on one tab,
 * clears it on the rest and redraws, and getView chooses the row colors from that flag.
 * getListView hands out the remembered row view for a position, or null when no view is bound to
 * it.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;

import java.util.List;

public class TabListAdapter extends ArrayAdapter< Tab >
{
	List< Tab > m_alAllTabs = null;
	/**
	 * Maps each position to the last view bound for it; the removal loop in getView keeps any view
	 * under at most one position.
	 */
	private SparseArray< View > m_saAllItems;
	
	public TabListAdapter( Context _context, int _iTextViewResourceId, List< Tab > _alAllTabs )
	{
		super( _context, _iTextViewResourceId, _alAllTabs );
		Logger.enter();
		this.m_alAllTabs = _alAllTabs;
		this.m_saAllItems = new SparseArray< View >();
	}
	
	@SuppressWarnings( "cast" )
	@Override
	public View getView( int _iPosition, View _vConvertView, ViewGroup _vgParent )
	{
		Logger.enter();
		View vListItem;
		ViewHolderTabListItem holder;
		
		if( _vConvertView != null )
		{
			vListItem = _vConvertView;
			holder = (ViewHolderTabListItem) vListItem.getTag();
		}
		else
		{
			vListItem = LayoutInflater.from( getContext() ).inflate( R.layout.left_menu_item, null );
			holder = new ViewHolderTabListItem();
		}
		
		// The child views are looked up on every call, including for recycled rows.
		holder.m_ivImageView = (ImageView) vListItem.findViewById( R.id.ivLeftMenuItemIcon );
		holder.m_tvTextView = (TextView) vListItem.findViewById( R.id.tvLeftMenuItemText );
		
		holder.m_ivImageView.setImageDrawable( null );
		
		// Default colors are set first, so a recycled row that was highlighted is reset before the
		// selected check runs.
		vListItem.setBackgroundColor( Color.parseColor( "#555555" ) );
		holder.m_tvTextView.setTextColor( Color.parseColor( "#b0b0b0" ) );

		if( getItem( _iPosition ).isSelected() )
		{
			vListItem.setBackgroundColor( getContext().getResources().getColor( R.color.list_separator ) );
			holder.m_tvTextView.setTextColor( Color.parseColor( "#FFFFFF" ) );
		}

		holder.m_tvTextView.setText( getItem( _iPosition ).getText().toUpperCase() );
		holder.m_tvTextView.setSelected( true );
		
		// Assign the ViewHolder to the view tag
		vListItem.setTag( holder );

		// Because rows are recycled, a view is first removed from any position it was stored under.
		for ( int i = m_saAllItems.size() - 1; i >= 0; i-- )
		{
			if ( m_saAllItems.valueAt( i ) == vListItem )
			{
				m_saAllItems.delete( m_saAllItems.keyAt( i ) );
			}
		}
		m_saAllItems.put( _iPosition, vListItem );
		
		return vListItem;
	}
	

	public View getListView( int _iPosition )
	{
		Logger.enter();
		// Returns null for a position not drawn yet or whose view has since been reused for
		// another position.
		return m_saAllItems.get( _iPosition );
	}

	public void selectListItemAndMarkIt( int _iPosition )
	{
		Logger.enter();
		// An index outside 0 to getCount() minus one leaves every tab unselected.
		for ( int i = 0; i < getCount(); i++ )
		{
			if ( i == _iPosition )
			{
				getItem( i ).setSelected( true );
			}
			else
			{
				getItem( i ).setSelected( false );
			}
		}
		notifyDataSetChanged();
	}

	public boolean containsTabByName( String tabArticles )
	{
		Logger.toImplement();
		// Uses an exact, case-sensitive name match, unlike the case-insensitive comparison in
		// SectionPagerAdapter.checkIfUpdatedNeeded.
		for(Tab t : m_alAllTabs)
		{
			if(t.getName().equals( tabArticles ))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private static class ViewHolderTabListItem
	{
		ImageView m_ivImageView;
		TextView  m_tvTextView;
	}

}
