/*
 * Holds one article group and fills it from a JSON object, from a database cursor or from a
 * Parcel. It writes itself back to a Parcel so it can pass between Android components. The JSON
 * and cursor constructors set only the fields their source carries, and the rest keep their
 * defaults of 0, null or false. The cursor constructor accepts two row shapes, and a row without
 * an article area column gets an area id of -1. The parcel constructor and writeToParcel must
 * handle the same six fields in the same order.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleGroup implements Parcelable
{
	private long m_lId = 0;
	private String m_strName = null;
	private boolean m_bDeleteFlag = false;
	/**
	 * Ordering key; the JSON and cursor constructors read it as an int and widen it to long.
	 */
	private long m_lSortId =0;
	private long m_lArticleAreaId = 0;
	private long m_lLastArticleId = 0;
	private long m_lAreaImageId = 0;
	
	public boolean hasDeleteFlag()
	{
		return m_bDeleteFlag;
	}
	
	public long getSortId()
	{
		return m_lSortId;
	}
	
	public long getLastArticleId()
	{
		return m_lLastArticleId;
	}
	
	public long getArticleAreaId()
	{
		return m_lArticleAreaId;
	}
	
	public long getId()
	{
		return m_lId;
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	public long getAreaImageId()
	{
		return m_lAreaImageId;
	}
	
	public void setDeleteFlag( boolean _bFlag )
	{
		m_bDeleteFlag = _bFlag;
	}
	
	public void setSortId( long _lSortId )
	{
		m_lSortId = _lSortId;
	}
	
	public void setLastArticleId( long _lLastArticleId )
	{
		m_lLastArticleId = _lLastArticleId;
	}
	
	public void setArticleAreaId( long _lArticleAreaId )
	{
		m_lArticleAreaId = _lArticleAreaId;
	}
	
	public void setId( long _lId )
	{
		m_lId = _lId;
	}
	
	public void setName( String _strName )
	{
		m_strName = _strName;
	}
	
	public void setAreaImageId( long _lImageId )
	{
		m_lAreaImageId = _lImageId;
	}
	
	public ArticleGroup()
	{
		
	}
	
	/**
	 * Each key is read only if present, so a missing key keeps the field's default, and
	 * lastArticleId and areaImageId are never set from JSON. A JSONException stops reading at that
	 * field and keeps the fields set before it.
	 */
	public ArticleGroup( JSONObject _jsonArticleGroup )
	{
		try
		{
			if(_jsonArticleGroup.has( "ArticleGroupID" ))
			{
				m_lId = _jsonArticleGroup.getLong( "ArticleGroupID" );
			}
			
			if(_jsonArticleGroup.has( "ArticleGroupName" ))
			{
				m_strName = _jsonArticleGroup.getString( "ArticleGroupName" );
			}
			
			if(_jsonArticleGroup.has( "DeleteFlag" ))
			{
				// Any DeleteFlag above zero counts as set, so 1 or 2 give true while 0 or a
				// negative number gives false.
				m_bDeleteFlag = _jsonArticleGroup.getInt( "DeleteFlag" ) > 0 ? true : false;
			}
			
			if(_jsonArticleGroup.has( "SortID" ))
			{
				m_lSortId = _jsonArticleGroup.getInt( "SortID" );
			}
			
			if(_jsonArticleGroup.has( "ArticleAreaID" ))
			{
				m_lArticleAreaId = _jsonArticleGroup.getLong( "ArticleAreaID" );
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}
	
	public ArticleGroup( Cursor _cursor )
	{
		// A closed cursor leaves every field at its default; the cursor must already be positioned
		// on the row to read.
		if(!_cursor.isClosed())
		{
			// The articleareaid column marks a group row; without it the row is read as an area
			// row with name and imageid columns.
			if (_cursor.getColumnIndex("articleareaid") != -1)
			{
				m_lId = _cursor.getLong( _cursor.getColumnIndex("_id" ));
				m_strName = _cursor.getString( _cursor.getColumnIndex( "articlegroupname"));
				m_lSortId = _cursor.getInt( _cursor.getColumnIndex("sortid"));
				m_lLastArticleId = _cursor.getLong( _cursor.getColumnIndex("lastarticleid"));
				m_lArticleAreaId = _cursor.getLong( _cursor.getColumnIndex("articleareaid"));
			}
			else
			{
				m_lId = _cursor.getLong( _cursor.getColumnIndex("_id" ));
				m_strName = _cursor.getString( _cursor.getColumnIndex( "name"));
				m_lAreaImageId = _cursor.getLong( _cursor.getColumnIndex("imageid"));
				// -1 marks an object built from an area row, which has no parent area id to store.
				m_lArticleAreaId = -1;
			}
		}
	}
	
	/*------------------------------------ Parcelable Implementation ---------------------------------------------------------------*/
	
    /**
     * Implementation of the {@link Parcelable} interface's creator.
     */
    public static final Parcelable.Creator<ArticleGroup> CREATOR = new Parcelable.Creator<ArticleGroup>()
    {
        @Override
        public ArticleGroup createFromParcel(Parcel in)
        {
            return new ArticleGroup(in);
        }

        @Override
        public ArticleGroup[] newArray(int size)
        {
            return new ArticleGroup[size];
        }
    };
	
    /**
     * Reconstructs an article group from a {@link Parcel}.
     * 
     * @param in The {@link Parcel} to read the data from.
     */
    protected ArticleGroup( Parcel in )
    {
        // Reads in the exact order writeToParcel writes: id, name, sort id, area id, last article
        // id, image id; any mismatch shifts every later value.
        m_lId = in.readLong();
        m_strName = in.readString();
        m_lSortId = in.readLong();
        m_lArticleAreaId = in.readLong();
        m_lLastArticleId = in.readLong();
        m_lAreaImageId = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
    	dest.writeLong(m_lId);
    	dest.writeString(m_strName);
    	dest.writeLong(m_lSortId);
    	dest.writeLong(m_lArticleAreaId);
    	dest.writeLong(m_lLastArticleId);
    	dest.writeLong(m_lAreaImageId);
    }
}
