package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An option of an article (e.g. "with ice"), member of an option group. Built from JSON, from a
 * row of the options table or as a copy. The price is kept in hundredths of the currency unit.
 */
public class ArticleOption implements Parcelable
{
	private long m_lArticleOptionId = 0;
	private long m_lArticleOptionGroupId = 0;
	private String m_strArticleOptionName = null;
	private int m_iPriceBrutto = 0;
	private boolean m_bChecked = false;
	private int m_iListViewBackgroundId = 0;
	private ArticleOptionGroup m_ArticleOptionGroup = null;
	/**
	 * All options shown together with this one, so a click can uncheck the others of its group.
	 */
	private ArrayList<ArticleOption> m_alArticleOptions = null;

	/**
	 * Copy constructor; group object and option list are shared with the source.
	 */
	public ArticleOption(ArticleOption _option)
	{
		Logger.enter();
		m_lArticleOptionId = _option.getArticleOptionId();
		m_lArticleOptionGroupId = _option.getArticleOptionGroupId();
		m_strArticleOptionName = _option.getArticleOptionName();
		m_iPriceBrutto = _option.getPriceBrutto();
		m_bChecked = _option.isChecked();
		m_iListViewBackgroundId = _option.getListViewBackgroundId();
		m_ArticleOptionGroup = _option.getArticleOptionGroup();
		m_alArticleOptions = _option.getArticleOptions();
	}

	/**
	 * The price arrives in whole currency units and is kept in hundredths, rounded: 0.50 becomes
	 * 50.
	 */
	public ArticleOption(JSONObject _jsonOption)
	{
		Logger.enter();
		try
		{
			if (_jsonOption.has("ArticleOptionID"))
			{
				m_lArticleOptionId = _jsonOption.getLong("ArticleOptionID");
			}
			if (_jsonOption.has("ArticleOptionGroupID"))
			{
				m_lArticleOptionGroupId = _jsonOption.getLong("ArticleOptionGroupID");
			}
			if (_jsonOption.has("ArticleOptionName") && !_jsonOption.isNull("ArticleOptionName"))
			{
				m_strArticleOptionName = _jsonOption.getString("ArticleOptionName");
			}
			if (_jsonOption.has("PriceBrutto"))
			{
				m_iPriceBrutto = (int) Math.round(_jsonOption.getDouble("PriceBrutto") * 100);
			}
			if (_jsonOption.has("Checked"))
			{
				m_bChecked = _jsonOption.getInt("Checked") > 0;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads a row of the options table; the price column already holds hundredths.
	 */
	public ArticleOption(Cursor _cursor)
	{
		Logger.enter();
		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if (iCursorColumnIndex != -1) m_lArticleOptionId = _cursor.getLong(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("articleoptiongroupid");
		if (iCursorColumnIndex != -1) m_lArticleOptionGroupId = _cursor.getLong(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("pricebrutto");
		if (iCursorColumnIndex != -1) m_iPriceBrutto = _cursor.getInt(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("articleoptionname");
		if (iCursorColumnIndex != -1) m_strArticleOptionName = _cursor.getString(iCursorColumnIndex);
		iCursorColumnIndex = _cursor.getColumnIndex("checked");
		if (iCursorColumnIndex != -1) m_bChecked = _cursor.getInt(iCursorColumnIndex) > 0;
	}

	public long getArticleOptionId()
	{
		return m_lArticleOptionId;
	}

	public long getArticleOptionGroupId()
	{
		return m_lArticleOptionGroupId;
	}

	public void setArticleOptionGroupId(long _lArticleOptionGroupId)
	{
		m_lArticleOptionGroupId = _lArticleOptionGroupId;
	}

	public String getArticleOptionName()
	{
		return m_strArticleOptionName;
	}

	public int getPriceBrutto()
	{
		return m_iPriceBrutto;
	}

	public boolean isChecked()
	{
		return m_bChecked;
	}

	public void setChecked(boolean _bChecked)
	{
		m_bChecked = _bChecked;
	}

	public int getListViewBackgroundId()
	{
		return m_iListViewBackgroundId;
	}

	public void setListViewBackgroundId(int _iListViewBackgroundId)
	{
		m_iListViewBackgroundId = _iListViewBackgroundId;
	}

	public ArticleOptionGroup getArticleOptionGroup()
	{
		return m_ArticleOptionGroup;
	}

	public void setArticleOptionGroup(ArticleOptionGroup _articleOptionGroup)
	{
		m_ArticleOptionGroup = _articleOptionGroup;
	}

	public ArrayList<ArticleOption> getArticleOptions()
	{
		return m_alArticleOptions;
	}

	public void setArticleOptions(ArrayList<ArticleOption> _alArticleOptions)
	{
		m_alArticleOptions = _alArticleOptions;
	}

	/**
	 * The ordered option as sent with an order article: its id and its price in currency units.
	 * Returns null if building fails.
	 */
	public JSONObject toJSON()
	{
		Logger.enter();
		JSONObject jsonOption = null;
		try
		{
			jsonOption = new JSONObject();
			jsonOption.put("ArticleOptionID", m_lArticleOptionId);
			jsonOption.put("PriceBrutto", m_iPriceBrutto / 100.0);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonOption = null;
		}
		return jsonOption;
	}

	public static final Parcelable.Creator<ArticleOption> CREATOR = new Parcelable.Creator<ArticleOption>()
	{
		public ArticleOption createFromParcel(Parcel _in)
		{
			return new ArticleOption(_in);
		}

		public ArticleOption[] newArray(int _iSize)
		{
			return new ArticleOption[_iSize];
		}
	};

	/**
	 * Reads in the order writeToParcel writes; the group object and the option list are not
	 * parcelled.
	 */
	protected ArticleOption(Parcel _in)
	{
		m_lArticleOptionId = _in.readLong();
		m_lArticleOptionGroupId = _in.readLong();
		m_strArticleOptionName = _in.readString();
		m_iPriceBrutto = _in.readInt();
		m_bChecked = _in.readByte() != 0;
		m_iListViewBackgroundId = _in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		_dest.writeLong(m_lArticleOptionId);
		_dest.writeLong(m_lArticleOptionGroupId);
		_dest.writeString(m_strArticleOptionName);
		_dest.writeInt(m_iPriceBrutto);
		_dest.writeByte((byte) (m_bChecked ? 1 : 0));
		_dest.writeInt(m_iListViewBackgroundId);
	}
}
