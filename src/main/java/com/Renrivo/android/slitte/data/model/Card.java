package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card that is active at the venue: the person it belongs to, its balance and the amount
 * available, both in hundredths of the currency unit.
 */
public class Card implements Parcelable
{
	private String m_strPersonId = null;
	private int m_iAccountBalance = 0;
	private int m_iAmountAvailable = 0;

	/**
	 * Reads "PersonID", "AccountBalance" and "AmountAvailable"; a missing or null key keeps the
	 * default.
	 */
	public Card(JSONObject _jsonCard)
	{
		Logger.enter();
		try
		{
			if (!_jsonCard.isNull("PersonID"))
			{
				m_strPersonId = _jsonCard.getString("PersonID");
			}
			if (!_jsonCard.isNull("AccountBalance"))
			{
				m_iAccountBalance = _jsonCard.getInt("AccountBalance");
			}
			if (!_jsonCard.isNull("AmountAvailable"))
			{
				m_iAmountAvailable = _jsonCard.getInt("AmountAvailable");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getPersonId()
	{
		return m_strPersonId;
	}

	public int getAccountBalance()
	{
		return m_iAccountBalance;
	}

	public int getAmountAvailable()
	{
		return m_iAmountAvailable;
	}

	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>()
	{
		public Card createFromParcel(Parcel _in)
		{
			return new Card(_in);
		}

		public Card[] newArray(int _iSize)
		{
			return new Card[_iSize];
		}
	};

	protected Card(Parcel _in)
	{
		m_strPersonId = _in.readString();
		m_iAccountBalance = _in.readInt();
		m_iAmountAvailable = _in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		_dest.writeString(m_strPersonId);
		_dest.writeInt(m_iAccountBalance);
		_dest.writeInt(m_iAmountAvailable);
	}
}
