/*
 * Describes one option group of an article: its name, a selection type, mandatory and delete
 * flags, and its list of options. It can be filled from a JSON object or from a database cursor.
 * The JSON constructor also builds each ArticleOption and stamps it with this group's id, so the
 * group id must be read before the options. toJSON writes back only the id, name, type and
 * mandatory flag, so options and the delete flag are not part of that JSON.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleOptionGroup
{
	private int m_iArticleOptionGroupId;
	private String m_strArticleOptionGroupName;
	private OptionGroupType m_OptionGroupType;
	private boolean m_bDeleteFlag;
	private boolean m_bMandatoryFlag;
	private ArrayList<ArticleOption> m_alArticleOptions;
	
	/**
	 * Stored type numbers map to constants by ordinal, so the declaration order must stay Unknown,
	 * Combobox, Checkbox.
	 */
	public enum OptionGroupType
	{
		OptionGroupTypeUnknown,				// placeholder for ordinal 0, so the ordinals match the stored option type values
	    OptionGroupTypeCombobox,			// Hier stehen mehrere Optionen zur Auswahl, von der nur eine ausgewaehlt werden darf
	    OptionGroupTypeCheckbox				// Die Optionen sind einzeln auswaehl- bzw. abwaehlbar
	}
	
	/**
	 * Missing keys leave the id at 0, the type null and the options list null. A JSONException
	 * stops parsing at that point and keeps the fields set before it.
	 */
	public ArticleOptionGroup( JSONObject _jsonArticleOptionGroup )
	{
		try
		{
			if( _jsonArticleOptionGroup.has( "ArticleOptionGroupID" ) )
			{
				m_iArticleOptionGroupId = _jsonArticleOptionGroup.getInt( "ArticleOptionGroupID" );
			}
			
			if( _jsonArticleOptionGroup.has( "ArticleOptionGroupName" ) )
			{
				m_strArticleOptionGroupName = _jsonArticleOptionGroup.getString( "ArticleOptionGroupName" );
			}
			else
			{
				m_strArticleOptionGroupName = null;
			}
			
			if( _jsonArticleOptionGroup.has( "OptionType" ) )
			{
				// OptionType 1 gives Combobox and 2 gives Checkbox; the value must lie in 0 to 2,
				// since any other index makes the values() lookup throw
				// ArrayIndexOutOfBoundsException.
				m_OptionGroupType = OptionGroupType.values()[_jsonArticleOptionGroup.getInt( "OptionType" )];
			}
			
			if( _jsonArticleOptionGroup.has( "DeleteFlag" ) )
			{
				m_bDeleteFlag = _jsonArticleOptionGroup.getInt( "DeleteFlag" ) > 0;
			}
			else
			{
				m_bDeleteFlag = false;
			}
			
			if( _jsonArticleOptionGroup.has( "MandatoryFlag" ) )
			{
				m_bMandatoryFlag = _jsonArticleOptionGroup.getInt( "MandatoryFlag" ) > 0;
			}
			else
			{
				m_bMandatoryFlag = false;
			}
			
			if( _jsonArticleOptionGroup.has( "Options" ) )
			{
				JSONArray jsonOptions = _jsonArticleOptionGroup.getJSONArray( "Options" );
				// An empty Options array leaves the list null rather than empty, so callers of
				// getOptions must handle null.
				if( jsonOptions != null && jsonOptions.length() > 0 )
				{
					m_alArticleOptions = new ArrayList<ArticleOption>();
					for( int i = 0; i < jsonOptions.length(); i++ )
					{
						ArticleOption articleOption = new ArticleOption( jsonOptions.getJSONObject( i ) );
						articleOption.setArticleOptionGroupId( m_iArticleOptionGroupId );	// the options have this property too
						m_alArticleOptions.add( articleOption );
					}
				}
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the columns present in the cursor row, so a partial projection is accepted; the
	 * delete flag and the options are never read here and stay false and null.
	 */
	public ArticleOptionGroup( Cursor _cursor )
	{
		Logger.enter();
		
        int iCursorColumnIndex = _cursor.getColumnIndex( "_id" );
        if( iCursorColumnIndex != -1 )
        {
        	m_iArticleOptionGroupId = _cursor.getInt( iCursorColumnIndex );
        }
        iCursorColumnIndex = _cursor.getColumnIndex( "articleoptiongroupname" );
        if( iCursorColumnIndex != -1 )
        {
        	m_strArticleOptionGroupName = _cursor.getString( iCursorColumnIndex );
        }
        iCursorColumnIndex = _cursor.getColumnIndex( "optiontype" );
        if( iCursorColumnIndex != -1 )
        {
        	m_OptionGroupType = OptionGroupType.values()[_cursor.getInt( iCursorColumnIndex )];
        }
        iCursorColumnIndex = _cursor.getColumnIndex( "mandatoryflag" );
        if( iCursorColumnIndex != -1 )
        {
        	m_bMandatoryFlag = _cursor.getInt( iCursorColumnIndex ) > 0;
        }
	}
	
	public ArticleOptionGroup()
	{
		
	}
	
	public ArrayList<ArticleOption> getOptions()
	{
		return m_alArticleOptions;
	}
	
	public void setOptions( ArrayList<ArticleOption> _alOptions )
	{
		m_alArticleOptions = _alOptions;
	}
	
	public int getArticleOptionGroupId()
	{
		return m_iArticleOptionGroupId;
	}
	
	public void setArticleOptionGroupId( int _iArticleOptionGroupId )
	{
		m_iArticleOptionGroupId = _iArticleOptionGroupId;
	}
	
	public String getArticleOptionGroupName()
	{
		return m_strArticleOptionGroupName;
	}

	public void setArticleOptionGroupName( String _strName )
	{
		m_strArticleOptionGroupName = _strName;
	}
	
	public OptionGroupType getOptionGroupType()
	{
		return m_OptionGroupType;
	}
	
	public void setOptionGroupType( OptionGroupType _OptionGroupType )
	{
		m_OptionGroupType = _OptionGroupType;
	}
	
	public boolean hasDeleteFlag()
	{
		return m_bDeleteFlag;
	}
	
	public void setDeleteFlag( boolean _bDeleteFlag )
	{
		m_bDeleteFlag = _bDeleteFlag;
	}
	
	public boolean getMandatoryFlag()
	{
		return m_bMandatoryFlag;
	}
	
	public void setMandatoryFlag( boolean _bMandatoryFlag )
	{
		m_bMandatoryFlag = _bMandatoryFlag;
	}
	
	/**
	 * Returns null if building fails. A null name makes put drop the ArticleOptionGroupName key,
	 * OptionType is left out when no type is set, and the mandatory flag goes out as 1 or 0.
	 */
	public JSONObject toJSON()
	{
		JSONObject jsonArticleOptionGroup = null;
		try
		{
			jsonArticleOptionGroup = new JSONObject();
			jsonArticleOptionGroup.put( "ArticleOptionGroupID", m_iArticleOptionGroupId );
			jsonArticleOptionGroup.put( "ArticleOptionGroupName", m_strArticleOptionGroupName );
			if( m_OptionGroupType != null )
			{
				jsonArticleOptionGroup.put( "OptionType", m_OptionGroupType.ordinal() );
			}
			jsonArticleOptionGroup.put( "MandatoryFlag", m_bMandatoryFlag ? 1 : 0 );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			jsonArticleOptionGroup = null;
		}
		
		return jsonArticleOptionGroup;
		
	}
}
