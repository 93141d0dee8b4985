package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An open booking on a card: its text and its amount in hundredths of the currency unit.
 */
public class Booking implements Parcelable
{
	private String m_strText = null;
	private int m_iAmount = 0;

	/**
	 * Reads "Text" and "Amount"; a missing or null key keeps the default.
	 */
	public Booking(JSONObject _jsonBooking)
	{
		Logger.enter();
		try
		{
			if (!_jsonBooking.isNull("Text"))
			{
				m_strText = _jsonBooking.getString("Text");
			}
			if (!_jsonBooking.isNull("Amount"))
			{
				m_iAmount = _jsonBooking.getInt("Amount");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getText()
	{
		return m_strText;
	}

	public int getAmount()
	{
		return m_iAmount;
	}

	public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>()
	{
		public Booking createFromParcel(Parcel _in)
		{
			return new Booking(_in);
		}

		public Booking[] newArray(int _iSize)
		{
			return new Booking[_iSize];
		}
	};

	protected Booking(Parcel _in)
	{
		m_strText = _in.readString();
		m_iAmount = _in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		_dest.writeString(m_strText);
		_dest.writeInt(m_iAmount);
	}
}
