/*
 * Holds one photo album's fields and lets a list of albums be sorted by creation time, update time
 * or name through AlbumComperator. It also writes itself to and rebuilds itself from a Parcel,
 * which is how Android passes albums between components.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A photo album, read from the albums table. Its images are loaded separately (setImages) and are
 * not parcelled.
 */
public class Album implements Parcelable
{
	/**
	 * The orders in which the album list can be shown; stored by ordinal in PREF_ALBUM_SORT_TYPE.
	 */
	public enum eAlbumSortTypes
	{
		CreatedTimestamp,	// newest album first
		UpdatedTime,		// most recently updated album first
		Name				// alphabetically
	}

	/**
	 * Compares albums in the given sort order.
	 */
	public static class AlbumComperator implements Comparator<Album>
	{
		/**
		 * Any sort type other than UpdatedTime or Name, including CreatedTimestamp, takes the
		 * default branch of compare.
		 */
		private eAlbumSortTypes m_eSortType;

		public AlbumComperator(eAlbumSortTypes _eSortType)
		{
			m_eSortType = _eSortType;
		}

		@Override
		public int compare(Album _album1, Album _album2)
		{
			switch (m_eSortType)
			{
				case UpdatedTime:
					// The arguments are swapped so larger times sort first; compare(album at 100,
					// album at 200) calls compareLong(200, 100), which returns 1 and puts the 200
					// album ahead.
					return compareLong(_album2.m_lUpdatedTime, _album1.m_lUpdatedTime);
				case Name:
					// String.valueOf turns a null name into the text "null", so a nameless album
					// sorts as if it were named that instead of throwing.
					return String.valueOf(_album1.m_strName).compareToIgnoreCase(String.valueOf(_album2.m_strName));
				default:
					return compareLong(_album2.m_lCreatedTimestamp, _album1.m_lCreatedTimestamp);
			}
		}

		/**
		 * Compares instead of subtracting, because the difference of two far-apart longs can
		 * overflow and flip the sign of the result.
		 */
		private static int compareLong(long _l1, long _l2)
		{
			return _l1 < _l2 ? -1 : (_l1 > _l2 ? 1 : 0);
		}
	}

	private long m_lId = 0;
	private String m_strName = null;
	private String m_strDescription = null;
	private long m_lTimestamp = 0;
	private long m_lCreatedTimestamp = 0;
	private long m_lUpdatedTime = 0;
	private String m_strCoverPhotoId = null;
	private int m_iImageCount = 0;
	private String m_strThumbnail = null;
	/**
	 * Stays null until setImages is called, and it is also null after the album is rebuilt from a
	 * Parcel.
	 */
	private ArrayList<AlbumImage> m_alImages = null;

	public Album()
	{
		Logger.enter();
	}

	/**
	 * An album that is known only by id, name, description and the URL of a picture, as a news
	 * entry names it.
	 */
	public static Album getDummyAlbum(long _lId, String _strName, String _strDescription, String _strThumbnail)
	{
		// The dummy album keeps zero timestamps and a zero image count, so in either time order it
		// sorts after every album with a positive time.
		Logger.enter();
		Album album = new Album();
		album.setId(_lId);
		album.setName(_strName);
		album.setDescription(_strDescription);
		album.setThumbnail(_strThumbnail);
		return album;
	}

	public long getId()
	{
		return m_lId;
	}

	public void setId(long _lId)
	{
		m_lId = _lId;
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _strName)
	{
		m_strName = _strName;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String _strDescription)
	{
		m_strDescription = _strDescription;
	}

	public void setTimestamp(long _lTimestamp)
	{
		m_lTimestamp = _lTimestamp;
	}

	public void setCreatedTimestamp(long _lCreatedTimestamp)
	{
		m_lCreatedTimestamp = _lCreatedTimestamp;
	}

	public long getUpdatedTime()
	{
		return m_lUpdatedTime;
	}

	public void setUpdatedTime(long _lUpdatedTime)
	{
		m_lUpdatedTime = _lUpdatedTime;
	}

	public void setCoverPhotoId(String _strCoverPhotoId)
	{
		m_strCoverPhotoId = _strCoverPhotoId;
	}

	public int getImageCount()
	{
		return m_iImageCount;
	}

	public void setImagecount(int _iImageCount)
	{
		m_iImageCount = _iImageCount;
	}

	public String getThumbnail()
	{
		return m_strThumbnail;
	}

	public void setThumbnail(String _strThumbnail)
	{
		m_strThumbnail = _strThumbnail;
	}

	public ArrayList<AlbumImage> getImages()
	{
		return m_alImages;
	}

	public void setImages(ArrayList<AlbumImage> _alImages)
	{
		m_alImages = _alImages;
	}

	/**
	 * Android looks up this static CREATOR to rebuild Album objects, and arrays of them, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
	{
		public Album createFromParcel(Parcel _in)
		{
			return new Album(_in);
		}

		public Album[] newArray(int _iSize)
		{
			return new Album[_iSize];
		}
	};

	/**
	 * Reads in the order writeToParcel writes; the images come back null.
	 */
	protected Album(Parcel _in)
	{
		// If the fields are read in a different order from the one writeToParcel uses, each field
		// receives its neighbour's value, so both methods must change together.
		m_lId = _in.readLong();
		m_strName = _in.readString();
		m_strDescription = _in.readString();
		m_lTimestamp = _in.readLong();
		m_lCreatedTimestamp = _in.readLong();
		m_lUpdatedTime = _in.readLong();
		m_strCoverPhotoId = _in.readString();
		m_iImageCount = _in.readInt();
		m_strThumbnail = _in.readString();
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		// Writes nine fields in a fixed order; the image list is left out.
		_dest.writeLong(m_lId);
		_dest.writeString(m_strName);
		_dest.writeString(m_strDescription);
		_dest.writeLong(m_lTimestamp);
		_dest.writeLong(m_lCreatedTimestamp);
		_dest.writeLong(m_lUpdatedTime);
		_dest.writeString(m_strCoverPhotoId);
		_dest.writeInt(m_iImageCount);
		_dest.writeString(m_strThumbnail);
	}
}
