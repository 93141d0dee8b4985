/*
 * Turns a list of cards into list rows, one per card, each showing the card's person id as the
 * title and its balance as a euro amount; rows are recycled through a view holder kept in each
 * row's tag.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Card;

import java.util.ArrayList;

/**
 * Lists the active cards (pro mode): the card's person and its account balance.
 */
public class CardAdapter extends ArrayAdapter< Card >
{
	private LayoutInflater		m_LayoutInflater	= null;

	/**
	 * @param _alCards the cards; null shows an empty list
	 */
	public CardAdapter( Context _context, ArrayList< Card > _alCards )
	{
		// The resource id 0 is never used because getView inflates its own row layout, and
		// swapping a null list for an empty one gives ArrayAdapter a list to count and index, so
		// the list shows zero rows.
		super( _context, 0, _alCards != null ? _alCards : new ArrayList< Card >() );
		Logger.enter();
		m_LayoutInflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public View getView( int _iPosition, View _vConvertView, ViewGroup _vgParent )
	{
		ViewHolderCard vhCard = null;
		// A recycled row already carries its holder in the tag, so the two findViewById lookups
		// happen only when a row is first inflated.
		if ( _vConvertView == null )
		{
			_vConvertView = m_LayoutInflater.inflate( R.layout.item_slittepro_list, null );
			vhCard = new ViewHolderCard();
			vhCard.tvTitle = (TextView)_vConvertView.findViewById( R.id.tvTitle );
			vhCard.tvPrice = (TextView)_vConvertView.findViewById( R.id.tvPrice );
			_vConvertView.setTag( vhCard );
		}
		else
		{
			vhCard = (ViewHolderCard)_vConvertView.getTag();
		}

		// The balance is divided by 100f and shown with two decimals, so 1234 becomes "12.34 €" in
		// an English locale.
		Card card = getItem( _iPosition );
		vhCard.tvTitle.setText( card.getPersonId() );
		// balances are in cents
		vhCard.tvPrice.setText( String.format( "%1.2f", card.getAccountBalance() / 100f ) + " \u20ac" );
		return _vConvertView;
	}

	static class ViewHolderCard
	{
		TextView	tvTitle;
		TextView	tvPrice;
	}
}
