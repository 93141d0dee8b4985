package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order of a table that is not paid yet, with its articles. Orders sort by order time, oldest
 * first; two orders compare equal only when time and order id are equal.
 */
public class UnpaidOrder implements Parcelable, Comparable<UnpaidOrder>
{
	private long m_lOrderId = 0;
	private String m_strTablenumber = null;
	/**
	 * Order time in seconds.
	 */
	private int m_iTimestamp = 0;
	private ArrayList<Article> m_alArticles = null;

	/**
	 * Reads "OrderID", "TableNumber", "OrderTime" and the articles in "Articles"; a missing or null
	 * key keeps the default.
	 */
	public UnpaidOrder(JSONObject _jsonOrder)
	{
		Logger.enter();
		try
		{
			if (!_jsonOrder.isNull("OrderID"))
			{
				m_lOrderId = _jsonOrder.getLong("OrderID");
			}
			if (!_jsonOrder.isNull("TableNumber"))
			{
				m_strTablenumber = _jsonOrder.getString("TableNumber");
			}
			if (!_jsonOrder.isNull("OrderTime"))
			{
				m_iTimestamp = _jsonOrder.getInt("OrderTime");
			}
			if (!_jsonOrder.isNull("Articles"))
			{
				m_alArticles = new ArrayList<Article>();
				JSONArray jsonArticles = _jsonOrder.getJSONArray("Articles");
				for (int i = 0; i < jsonArticles.length(); i++)
				{
					m_alArticles.add(new Article(jsonArticles.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public long getOrderId()
	{
		return m_lOrderId;
	}

	public String getTablenumber()
	{
		return m_strTablenumber;
	}

	public int getTimestamp()
	{
		return m_iTimestamp;
	}

	public ArrayList<Article> getArticles()
	{
		return m_alArticles;
	}

	public void setArticles(ArrayList<Article> _alArticles)
	{
		m_alArticles = _alArticles;
	}

	/**
	 * The number of articles, e.g. "3 Artikel".
	 */
	public String getArticleCountText()
	{
		Logger.enter();
		return SlitteApp.getAppContext().getString(R.string.number_article_text, m_alArticles == null ? 0 : m_alArticles.size());
	}

	/**
	 * The sum of the articles with their options, e.g. "12,50 €".
	 */
	public String getTotalPriceText()
	{
		Logger.enter();
		int iTotalPrice = 0;
		if (m_alArticles != null)
		{
			for (Article article : m_alArticles)
			{
				iTotalPrice += article.getTotalPrice(true);
			}
		}
		return StaticMethods.createPriceString(iTotalPrice / 100.0, true);
	}

	/**
	 * The article names, separated by commas.
	 */
	public String getArticleText()
	{
		Logger.enter();
		StringBuilder sbText = new StringBuilder();
		if (m_alArticles != null)
		{
			for (Article article : m_alArticles)
			{
				if (sbText.length() > 0)
				{
					sbText.append(", ");
				}
				sbText.append(article.getArticleName());
			}
		}
		return sbText.toString();
	}

	// oldest order first
	@Override
	public int compareTo(UnpaidOrder _another)
	{
		if (m_iTimestamp != _another.getTimestamp())
		{
			return m_iTimestamp < _another.getTimestamp() ? -1 : 1;
		}
		return m_lOrderId < _another.getOrderId() ? -1 : (m_lOrderId > _another.getOrderId() ? 1 : 0);
	}

	public static final Parcelable.Creator<UnpaidOrder> CREATOR = new Parcelable.Creator<UnpaidOrder>()
	{
		public UnpaidOrder createFromParcel(Parcel _in)
		{
			return new UnpaidOrder(_in);
		}

		public UnpaidOrder[] newArray(int _iSize)
		{
			return new UnpaidOrder[_iSize];
		}
	};

	/**
	 * The articles are not parcelled; they travel as an extra of their own.
	 */
	protected UnpaidOrder(Parcel _in)
	{
		m_lOrderId = _in.readLong();
		m_strTablenumber = _in.readString();
		m_iTimestamp = _in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _iFlags)
	{
		_dest.writeLong(m_lOrderId);
		_dest.writeString(m_strTablenumber);
		_dest.writeInt(m_iTimestamp);
	}
}
