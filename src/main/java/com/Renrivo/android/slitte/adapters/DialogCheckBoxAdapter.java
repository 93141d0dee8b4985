package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;

import java.util.ArrayList;

/**
 * Rows of a dialog list, each a title with a check box that shows whether its entry is active. A
 * tap on a row goes to the list's item click listener, which switches the entries; the rows are
 * drawn again afterwards. Without such a listener the row switches its own entry and reports it to
 * the change listener.
 */
public class DialogCheckBoxAdapter extends ArrayAdapter< DialogCheckBox >
{
	private LayoutInflater			m_LayoutInflater	= null;
	private IPushPreferenceChange	m_onChangeListener	= null;
	private View.OnClickListener	m_oclRow			= null;

	public DialogCheckBoxAdapter( Context _context, ArrayList< DialogCheckBox > _alEntries )
	{
		super( _context, 0, _alEntries );
		Logger.enter();
		m_LayoutInflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		m_oclRow = new View.OnClickListener()
		{
			@Override
			public void onClick( View _v )
			{
				Logger.enter();
				ViewHolderDialogCheckBox vhEntry = (ViewHolderDialogCheckBox)_v.getTag();
				AdapterView< ? > avList = (AdapterView< ? >)_v.getParent();
				if ( !avList.performItemClick( _v, vhEntry.iPosition, getItemId( vhEntry.iPosition ) ) )
				{
					DialogCheckBox entry = getItem( vhEntry.iPosition );
					entry.setActive( !entry.getActive() );
					if ( m_onChangeListener != null )
					{
						m_onChangeListener.callback( entry.getTitle(), entry.getActive() );
					}
				}
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * @param _onChangeListener hears of every entry that a row switches by itself
	 */
	public void setOnChangeListener( IPushPreferenceChange _onChangeListener )
	{
		Logger.enter();
		m_onChangeListener = _onChangeListener;
	}

	@Override
	public View getView( int _iPosition, View _vConvertView, ViewGroup _vgParent )
	{
		ViewHolderDialogCheckBox vhEntry = null;
		if ( _vConvertView == null )
		{
			_vConvertView = m_LayoutInflater.inflate( R.layout.item_dialog_checkbox, null );
			vhEntry = new ViewHolderDialogCheckBox();
			vhEntry.tvTitle = (TextView)_vConvertView.findViewById( R.id.tvDialogCheckBoxTitle );
			vhEntry.cbActive = (CheckBox)_vConvertView.findViewById( R.id.cbDialogCheckBox );
			_vConvertView.setOnClickListener( m_oclRow );
			_vConvertView.setTag( vhEntry );
		}
		else
		{
			vhEntry = (ViewHolderDialogCheckBox)_vConvertView.getTag();
		}

		DialogCheckBox entry = getItem( _iPosition );
		vhEntry.iPosition = _iPosition;
		vhEntry.tvTitle.setText( entry.getTitle() );
		vhEntry.cbActive.setChecked( entry.getActive() );
		return _vConvertView;
	}

	static class ViewHolderDialogCheckBox
	{
		TextView	tvTitle;
		CheckBox	cbActive;
		int			iPosition;
	}
}
