/*
 * Describes one tab: its name, display flag, sort order, text, URL, browser, icon, hint text and
 * RSS display settings. set() fills a Tab from a JSON object and can be called again to refresh
 * it. hasChanged compares the visible content with another Tab, and compareTo sorts tabs by
 * SortID. Tabs are passed between Android components as Parcelables. writeToParcel and the Parcel
 * constructor must keep the same field order because the parcel carries no keys.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab implements Comparable<Tab>, Parcelable {
	/**
	 * Names of the built-in tabs; each entry equals one of the TAB_ constants declared below.
	 */
	public static final String[] TOBIT_TABS = {
            "Albums",
            "Articles",
            "eTickets",
            "Info",
            "LocationData",
            "Rooms",
            "Scheduler",
            "Tables",
            "Ticker"
    };

	public static final String TAB_ACTIVE_CARDS = "ActiveCards";

	public static final String TAB_ALBUMS = "Albums";

	public static final String TAB_ARTICLES = "Articles";

	public static final String TAB_ETICKETS = "eTickets";

	public static final String TAB_INFO = "Info";

	public static final String TAB_LOCATION = "LocationData";

	public static final String TAB_ROOMS = "Rooms";

	public static final String TAB_SCHEDULER = "Scheduler";

	public static final String TAB_TABLES = "Tables";

	public static final String TAB_TICKER = "Ticker";

	public static final String TAB_CONFIG = "Config";

	public static final String TAB_KIOSK_MODE = "KioskMode";

	public static final String TAB_MORE = "More";
	
	public static final String TAB_OPEN_BOOKINGS = "OpenBookings";
	
	public static final String TAB_ACCOUNT = "Account";
	
	public static final String TAB_ARGS_URL = "TAB_ARGS_URL";
	public static final String TAB_ARGS_TEXT = "TAB_ARGS_TEXT";
	public static final String TAB_ARGS_BROWSERS = "TAB_ARGS_BROWSERS";
	public static final String TAB_ARGS_PARCEL = "TAB_ARGS_PARCEL";
	
	/**
	 * Factory that Android uses to rebuild tabs from a parcel; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
		@Override
		public Tab createFromParcel(Parcel source) {
			return new Tab(source);
		}

		@Override
		public Tab[] newArray(int size) {
			return new Tab[size];
		}
	};
	
	private String m_strName = null;

	private boolean m_bDisplay = false;

	private long m_lTimestamp = 0;

	private int m_iSortId = 0;

	private String m_strText = null;

	private String m_strUrl = null;
	
	/**
	 * Changed only through setUrlLoaded; set() and the JSON input never touch it.
	 */
	private boolean m_bUrlLoaded = false;

	private String m_strBrowser = null;

	private String m_strIcon = null;
	
	private int m_iTappTypeID = 0;
	
	private String m_strHintText = null;
	
	private boolean m_bIsSelected = false;
	
	private int m_iRssListType = 0;
	
	/**
	 * Starts true, but set() turns it false whenever ShowRSSDate is missing or null.
	 */
	private boolean m_bShowRSSDate = true;
	
	public Tab() {
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Booleans travel as one byte
	 * each, with 1 meaning true.
	 */
	protected Tab(Parcel in) {
		m_strName = in.readString();
		m_bDisplay = in.readByte() != 0;
		m_lTimestamp = in.readLong();
		m_iSortId = in.readInt();
		m_strText = in.readString();
		m_strUrl = in.readString();
		m_bUrlLoaded = in.readByte() != 0;
		m_strBrowser = in.readString();
		m_strIcon = in.readString();
		m_iTappTypeID = in.readInt();
		m_strHintText = in.readString();
		m_bIsSelected = in.readByte() == 1;
	}
	
	public Tab(Tab _tab)
	{
		m_strName = _tab.getName();
		m_bDisplay = _tab.isDisplayed();
		m_lTimestamp = _tab.getTimestamp();
		m_iSortId = _tab.getSortId();
		m_strText = _tab.getText();
		m_strUrl = _tab.getUrl();
		m_strBrowser = _tab.getBrowser();
		m_strIcon = _tab.getIcon();
		m_iTappTypeID = _tab.getTappTypeID();
		m_strHintText = _tab.getHintText();
		m_iRssListType = _tab.getRssDisplayType();
	}
	
	public Tab(String _strName, String _strText)
	{
		m_strName = _strName;
		m_strText = _strText;
	}

	public Tab(JSONObject _jsonTab)
	{
		set(_jsonTab);
	}

	public void set(JSONObject _jsonTab)
	{
		// Most fields are reset to null, false or 0 when their key is missing, so reusing a Tab
		// for a new JSON object drops the old values. TimeStamp and RSSDisplayType are the
		// exceptions and keep their previous values.
		try
		{
			if (!_jsonTab.isNull("Name"))
			{
				m_strName = _jsonTab.getString("Name");
			}
			else
			{
				m_strName = null;
			}

			if (_jsonTab.has("Display"))
			{
				// Any positive value shows the tab; 0 or a negative number hides it.
				m_bDisplay = _jsonTab.getInt("Display") > 0;
			}
			else
			{
				m_bDisplay = false;
			}
			if (_jsonTab.has("TimeStamp"))
			{
				m_lTimestamp = _jsonTab.getLong("TimeStamp");
			}
			if (_jsonTab.has("SortID"))
			{
				m_iSortId = _jsonTab.getInt("SortID");
			}
			else
			{
				m_iSortId = 0;
			}
			if (!_jsonTab.isNull("Text"))
			{
				m_strText = _jsonTab.getString("Text");
			}
			else
			{
				m_strText = null;
			}
			if (!_jsonTab.isNull("URL"))
			{
				m_strUrl = _jsonTab.getString("URL");
			}
			else
			{
				m_strUrl = null;
			}
			if (!_jsonTab.isNull("Browser"))
			{
				m_strBrowser = _jsonTab.getString("Browser");
			}
			else
			{
				m_strBrowser = null;
			}
			if (!_jsonTab.isNull("Icon"))
			{
				m_strIcon = _jsonTab.getString("Icon");
			}
			else
			{
				m_strIcon = null;
			}
			
			if(!_jsonTab.isNull("RSSDisplayType"))
			{
				m_iRssListType = _jsonTab.getInt("RSSDisplayType");
			}
			
			// Only exactly 1 turns the date on; any other number, null or a missing key turns it
			// off.
			if(!_jsonTab.isNull("ShowRSSDate"))
				m_bShowRSSDate = _jsonTab.getInt("ShowRSSDate") == 1;
			else
				m_bShowRSSDate = false;
				
			
			// optInt returns 0 when the key is missing or not a number, so this line never throws.
			m_iTappTypeID = _jsonTab.optInt("TappTypeID");
			
			// Null, missing and empty hint texts all end up as null, so getHintText returns either
			// a non-empty string or null.
			m_strHintText = _jsonTab.isNull("HintText") ? "" : _jsonTab.optString("HintText");
			m_strHintText = !m_strHintText.equalsIgnoreCase("") ? m_strHintText : null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _name)
	{
		m_strName = _name;
	}

	public void setDisplayed(boolean _bDisplayed)
	{
		this.m_bDisplay = _bDisplayed;
	}

	public boolean isDisplayed()
	{
		return m_bDisplay;
	}

	public void setRssDisplayType(int _type)
	{
		m_iRssListType = _type;
	}
	
	public int getRssDisplayType()
	{
		return m_iRssListType;
	}
	
	public void setTimestamp(long _lTimestamp)
	{
		m_lTimestamp = _lTimestamp;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public void setSortId(int _iSortId)
	{
		m_iSortId = _iSortId;
	}

	public int getSortId()
	{
		return m_iSortId;
	}

	public void setText(String _strText)
	{
		m_strText = _strText;
	}

	public String getText()
	{
		return m_strText;
	}

	public boolean isSelected()
	{
		return m_bIsSelected;
	}
	
	public void setSelected(boolean _bSelected)
	{
		m_bIsSelected = _bSelected;
	}
	
	public String getUrl()
	{
		return m_strUrl;
	}

	public void setUrl(String _strUrl)
	{
		m_strUrl = _strUrl;
	}

	public void setIcon(String strIconPath)
	{
		m_strIcon = strIconPath;
	}

	public JSONObject toJSONTimestamp()
	{
		// Produces an object with the single TimeStamp key, for example {"TimeStamp":1200} when
		// m_lTimestamp is 1200, or null if building it fails.
		JSONObject jsonTimestamp = null;

		try
		{
			jsonTimestamp = new JSONObject();
			jsonTimestamp.put("TimeStamp", m_lTimestamp);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonTimestamp = null;
		}

		return jsonTimestamp;
	}

	public boolean hasChanged(Tab _aTab)
	{
		// A null argument counts as no change.
		if (_aTab == null)
		{
			return false;
		}

		// Text, URL, browser and icon follow the same rule. Two non-empty values are compared with
		// equals; otherwise a change is reported only when exactly one side is empty. Null and ""
		// count as equal, so null against "" is not a change.
		if (!TextUtils.isEmpty(m_strText) && !TextUtils.isEmpty(_aTab.getText()))
		{
			if (!m_strText.equals(_aTab.getText()))
			{
				return true;
			}
		}
		else
		{
			if ((TextUtils.isEmpty(m_strText) ^ TextUtils.isEmpty(_aTab.getText())))
			{
				return true;
			}
		}

		if (!TextUtils.isEmpty(m_strUrl) && !TextUtils.isEmpty(_aTab.getUrl()))
		{
			if (!m_strUrl.equals(_aTab.getUrl()))
			{
				return true;
			}
		}
		else
		{
			if ((TextUtils.isEmpty(m_strUrl) ^ TextUtils.isEmpty(_aTab.getUrl())))
			{
				return true;
			}
		}

		if (!TextUtils.isEmpty(m_strBrowser) && !TextUtils.isEmpty(_aTab.getBrowser()))
		{
			if (!m_strBrowser.equals(_aTab.getBrowser()))
			{
				return true;
			}
		}
		else
		{
			if ((TextUtils.isEmpty(m_strBrowser) ^ TextUtils.isEmpty(_aTab.getBrowser())))
			{
				return true;
			}
		}

		if (!TextUtils.isEmpty(m_strIcon) && !TextUtils.isEmpty(_aTab.getIcon()))
		{
			if (!m_strIcon.equals(_aTab.getIcon()))
			{
				return true;
			}
		}
		else
		{
			if ((TextUtils.isEmpty(m_strIcon) ^ TextUtils.isEmpty(_aTab.getIcon())))
			{
				return true;
			}
		}
		
		// Hint text is compared only for presence: "a" against "b" is not a change, but "a"
		// against null is.
		if((TextUtils.isEmpty(m_strHintText) ^ TextUtils.isEmpty(_aTab.getHintText())))
		{
			return true;
		}

		// Name, display flag, timestamp, sort id and RSS settings are not part of the comparison.
		return false;
	}

	@Override
	public int compareTo(Tab _tab)
	{
		// Ascending by sort id; a tab with 3 sorts before one with 5 because 3 - 5 = -2.
		return this.m_iSortId - _tab.getSortId();
	}

	public String getBrowser()
	{
		return m_strBrowser;
	}

	public void setBrowser(String _browser)
	{
		m_strBrowser = _browser;
	}

	public String getIcon()
	{
		return m_strIcon;
	}

	public void setUrlLoaded(boolean _bUrlLoaded)
    {
        m_bUrlLoaded = _bUrlLoaded;
    }

    public boolean isUrlLoaded()
    {
        return m_bUrlLoaded;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor one for one.
        dest.writeString(m_strName);
		dest.writeByte((byte) (m_bDisplay ? 1 : 0));
		dest.writeLong(m_lTimestamp);
		dest.writeInt(m_iSortId);
		dest.writeString(m_strText);
		dest.writeString(m_strUrl);
		dest.writeByte((byte) (m_bUrlLoaded ? 1 : 0));
		dest.writeString(m_strBrowser);
		dest.writeString(m_strIcon);
		dest.writeInt(m_iTappTypeID);
		dest.writeString(m_strHintText);
		dest.writeByte((byte) (m_bIsSelected ? 1 : 0));
    }

	public int getTappTypeID() {
		return m_iTappTypeID;
	}
	public void setTappTypeID(int _iTappTypeID) {
		this.m_iTappTypeID = _iTappTypeID;
	}

	public String getHintText() {
		return m_strHintText;
	}
	public void setHintText(String _strHintText) {
		this.m_strHintText = _strHintText;
	}

	public boolean getShowRSSDate() {
		return m_bShowRSSDate;
	}
	public void setShowRSSDate(boolean _value) {
		m_bShowRSSDate = _value;
	}
}
