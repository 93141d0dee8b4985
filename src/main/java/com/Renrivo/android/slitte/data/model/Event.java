/*
 * Plain holder for one event row, filled through setters after the no-argument constructor and
 * passed between Android components as a Parcelable. writeToParcel writes every field, and the
 * parcel constructor reads them back in exactly the same order and with the same types. A round
 * trip therefore returns all values unchanged, including the field that has only a setter.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;

/**
 * An event of the venue's schedule (or an e-ticket), as stored in the events table. Times are in
 * seconds.
 */
public class Event implements Parcelable
{
	/**
	 * The row id stays 0 until it is set, so an event that was never filled is parcelled with id
	 * 0.
	 */
	private long m_lId = 0;
	private String m_strName = null;
	private String m_strDescription = null;
	/**
	 * Start and end are int seconds, while m_lTimestamp and m_lCreationTimestamp are longs. Each
	 * is parcelled with the matching writeInt or writeLong, so changing a type means changing both
	 * parcel methods.
	 */
	private int m_iStartTimeInt = 0;
	private int m_iEndTimeInt = 0;
	private String m_strLocation = null;
	private String m_strStreet = null;
	private String m_strZIP = null;
	private String m_strCity = null;
	private String m_strFacebookID = null;
	/**
	 * Both coordinates default to 0, so an event without a set position reads as latitude 0 and
	 * longitude 0 rather than as missing.
	 */
	private double m_dLatitude = 0;
	private double m_dLongitude = 0;
	private int m_iAttending = 0;
	private int m_iDeclined = 0;
	private int m_iInvited = 0;
	private int m_iMayBe = 0;
	private String m_strPrivacy = null;
	/**
	 * Only a setter exists for this value, but it is still written to and read from the parcel, so
	 * it survives a round trip.
	 */
	private int m_iDeleted = 0;
	private long m_lTimestamp = 0;
	private String m_strPictureLink = null;
	private String m_strURL = null;
	private long m_lETicketId = 0;
	private long m_lCreationTimestamp = 0;
	private int m_iEventPrice = 0;
	/**
	 * m_iIsEvent and m_iIsETicket are ints rather than booleans and are parcelled with writeInt,
	 * so any integer set here comes back unchanged.
	 */
	private int m_iIsEvent = 0;
	private int m_iIsETicket = 0;

	/**
	 * Leaves every field at its default: references null and numbers 0.
	 */
	public Event()
	{
		Logger.enter();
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

	public int getStartTimeInt()
	{
		return m_iStartTimeInt;
	}

	public void setStartTimeInt(int _iStartTimeInt)
	{
		m_iStartTimeInt = _iStartTimeInt;
	}

	public int getEndTimeInt()
	{
		return m_iEndTimeInt;
	}

	public void setEndTimeInt(int _iEndTimeInt)
	{
		m_iEndTimeInt = _iEndTimeInt;
	}

	public String getLocation()
	{
		return m_strLocation;
	}

	public void setLocation(String _strLocation)
	{
		m_strLocation = _strLocation;
	}

	public String getStreet()
	{
		return m_strStreet;
	}

	public void setStreet(String _strStreet)
	{
		m_strStreet = _strStreet;
	}

	public String getZIP()
	{
		return m_strZIP;
	}

	public void setZIP(String _strZIP)
	{
		m_strZIP = _strZIP;
	}

	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String _strCity)
	{
		m_strCity = _strCity;
	}

	public String getFacebookID()
	{
		return m_strFacebookID;
	}

	public void setFacebookID(String _strFacebookID)
	{
		m_strFacebookID = _strFacebookID;
	}

	public double getLatitude()
	{
		return m_dLatitude;
	}

	public void setLatitude(double _dLatitude)
	{
		m_dLatitude = _dLatitude;
	}

	public double getLongitude()
	{
		return m_dLongitude;
	}

	public void setLongitude(double _dLongitude)
	{
		m_dLongitude = _dLongitude;
	}

	public int getAttending()
	{
		return m_iAttending;
	}

	public void setAttending(int _iAttending)
	{
		m_iAttending = _iAttending;
	}

	public int getDeclined()
	{
		return m_iDeclined;
	}

	public void setDeclined(int _iDeclined)
	{
		m_iDeclined = _iDeclined;
	}

	public int getInvited()
	{
		return m_iInvited;
	}

	public void setInvited(int _iInvited)
	{
		m_iInvited = _iInvited;
	}

	public int getMayBe()
	{
		return m_iMayBe;
	}

	public void setMayBe(int _iMayBe)
	{
		m_iMayBe = _iMayBe;
	}

	public String getPrivacy()
	{
		return m_strPrivacy;
	}

	public void setPrivacy(String _strPrivacy)
	{
		m_strPrivacy = _strPrivacy;
	}

	public void setDeleted(int _iDeleted)
	{
		m_iDeleted = _iDeleted;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public void setTimestamp(long _lTimestamp)
	{
		m_lTimestamp = _lTimestamp;
	}

	public String getPictureLink()
	{
		return m_strPictureLink;
	}

	public void setPictureLink(String _strPictureLink)
	{
		m_strPictureLink = _strPictureLink;
	}

	public String getURL()
	{
		return m_strURL;
	}

	public void setURL(String _strURL)
	{
		m_strURL = _strURL;
	}

	public long getETicketId()
	{
		return m_lETicketId;
	}

	public void setETicketId(long _lETicketId)
	{
		m_lETicketId = _lETicketId;
	}

	public long getCreationTimestamp()
	{
		return m_lCreationTimestamp;
	}

	public void setCreationTimestamp(long _lCreationTimestamp)
	{
		m_lCreationTimestamp = _lCreationTimestamp;
	}

	public int getEventPrice()
	{
		return m_iEventPrice;
	}

	public void setEventPrice(int _iEventPrice)
	{
		m_iEventPrice = _iEventPrice;
	}

	public int getIsEvent()
	{
		return m_iIsEvent;
	}

	public void setIsEvent(int _iIsEvent)
	{
		m_iIsEvent = _iIsEvent;
	}

	public int getIsETicket()
	{
		return m_iIsETicket;
	}

	public void setIsETicket(int _iIsETicket)
	{
		m_iIsETicket = _iIsETicket;
	}

	/**
	 * Android uses CREATOR to rebuild events from a parcel. newArray only allocates the array, so
	 * every slot starts null.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
	{
		public Event createFromParcel(Parcel _in)
		{
			return new Event(_in);
		}

		public Event[] newArray(int _iSize)
		{
			return new Event[_iSize];
		}
	};

	/**
	 * Reads in the order writeToParcel writes.
	 */
	protected Event(Parcel _in)
	{
		// Each read must match the type and position of the write in writeToParcel. Reading a long
		// where an int was written would shift every later field.
		m_lId = _in.readLong();
		m_strName = _in.readString();
		m_strDescription = _in.readString();
		m_iStartTimeInt = _in.readInt();
		m_iEndTimeInt = _in.readInt();
		m_strLocation = _in.readString();
		m_strStreet = _in.readString();
		m_strZIP = _in.readString();
		m_strCity = _in.readString();
		m_strFacebookID = _in.readString();
		m_dLatitude = _in.readDouble();
		m_dLongitude = _in.readDouble();
		m_iAttending = _in.readInt();
		m_iDeclined = _in.readInt();
		m_iInvited = _in.readInt();
		m_iMayBe = _in.readInt();
		m_strPrivacy = _in.readString();
		m_iDeleted = _in.readInt();
		m_lTimestamp = _in.readLong();
		m_strPictureLink = _in.readString();
		m_strURL = _in.readString();
		m_lETicketId = _in.readLong();
		m_lCreationTimestamp = _in.readLong();
		m_iEventPrice = _in.readInt();
		m_iIsEvent = _in.readInt();
		m_iIsETicket = _in.readInt();
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		// This write order is the format that createFromParcel expects. A new field has to be
		// written here and read at the same position in the parcel constructor.
		_dest.writeLong(m_lId);
		_dest.writeString(m_strName);
		_dest.writeString(m_strDescription);
		_dest.writeInt(m_iStartTimeInt);
		_dest.writeInt(m_iEndTimeInt);
		_dest.writeString(m_strLocation);
		_dest.writeString(m_strStreet);
		_dest.writeString(m_strZIP);
		_dest.writeString(m_strCity);
		_dest.writeString(m_strFacebookID);
		_dest.writeDouble(m_dLatitude);
		_dest.writeDouble(m_dLongitude);
		_dest.writeInt(m_iAttending);
		_dest.writeInt(m_iDeclined);
		_dest.writeInt(m_iInvited);
		_dest.writeInt(m_iMayBe);
		// String fields may be null; Parcel.writeString accepts null, and readString returns it as
		// null.
		_dest.writeString(m_strPrivacy);
		_dest.writeInt(m_iDeleted);
		_dest.writeLong(m_lTimestamp);
		_dest.writeString(m_strPictureLink);
		_dest.writeString(m_strURL);
		_dest.writeLong(m_lETicketId);
		_dest.writeLong(m_lCreationTimestamp);
		_dest.writeInt(m_iEventPrice);
		_dest.writeInt(m_iIsEvent);
		_dest.writeInt(m_iIsETicket);
	}
}
