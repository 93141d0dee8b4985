/*
 * Holds the state of one order session for the whole app. That state is the current order (string
 * keys mapped to article lists), a snapshot of the last order, and single values for delivery
 * data, address, selected time, comment, adapter and views. The two maps are static and are
 * created by init() the first time getInstance or a method that checks m_bIsCreated runs.
 * getOrderList, isLastOrderListEmpty, addLastOrderToOrder's source and cleanUpOrder assume that
 * has already happened. setLastOrderList fills the snapshot, and addLastOrderToOrder copies it
 * back into the current order through setOrderList. The table number is kept in preferences
 * together with a timestamp, not in a field.
 */
package com.Renrivo.android.slitte.manager;

import android.text.TextUtils;
import android.view.View;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.OrderServiceAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Place;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnCommentUpdateEvent;
import com.Renrivo.android.slitte.events.OnMinOrderAmountEvent;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public enum OrderArticleResManager
{

	INSTANCE;
	
	/**
	 * Current order: each key maps to a list of articles. Several methods judge an entry only by
	 * its first article.
	 */
	private static LinkedHashMap<String, ArrayList<Article>> m_lhmOrderlist = null;
	/**
	 * Copy of a previous order. It stays separate from m_lhmOrderlist until addLastOrderToOrder
	 * copies it across.
	 */
	private static LinkedHashMap<String, ArrayList<Article>> m_lhmLastOrderlist = null;

	private static boolean m_bIsCreated = false;
	private int m_iOpenUserOrderCount;
	private String m_strComment = "";
	private TKWYData m_tdTKWYData = null;
	private TKWYAddress m_taTKWYAddress = null;
	/**
	 * -1 before any key is set and again after resetResources.
	 */
	private long m_lLastOrderKey = -1;
	private boolean m_bBasketShowMode = false;
    private boolean m_bOrderSendOK = false;

    private boolean m_bLastCheckedTablenumberChanged = false;
	private String m_strResponseMessage = "";
	private String m_strEditTextName = "";
	private View m_vRadioButton = null;
	/**
	 * -1 until an extra charge is set; resetResources puts it back to -1.
	 */
	private int m_iExtraCharge = -1;
	private int m_iDeliveryServiceType = 0;
	private Globals.eTKWYOrderTypes m_eTKWYOrderType = null;
	private OrderServiceAdapter m_osaAdapter = null;
	private OnTKWYServiceSelectedEvent m_OnTKWYServiceSelectedEvent = null;
	private TKWYTime m_TKWYTime = null;
	private Globals.eTKWYOrderTypes m_eDeliveryServiceOrderType = null;
	private int m_iPlaceID = 0;
	private OnMinOrderAmountEvent m_eLastOnMinOrderAmountEvent = null;
	private Place m_pChoosenServicePlace = null;
	

	private static void init()
	{
		m_lhmOrderlist = new LinkedHashMap<String, ArrayList<Article>>();
		m_lhmLastOrderlist = new LinkedHashMap<String, ArrayList<Article>>();

		m_bIsCreated = true;
	}

	public static OrderArticleResManager getInstance()
	{
		if (!m_bIsCreated)
		{
			init();
		}

		return INSTANCE;
	}

	/**
	 * Returns the live map, not a copy, so changes a caller makes to it change the order itself.
	 */
	public synchronized LinkedHashMap<String, ArrayList<Article>> getOrderList()
	{
		return m_lhmOrderlist;
	}

	public boolean isLastOrderListEmpty()
	{
		return m_lhmLastOrderlist.isEmpty();
	}
	/**
	 * Copies every last-order entry whose key is not already in the current order; with
	 * _bClearBeforAdd the current order is emptied first.
	 */
	public void addLastOrderToOrder(boolean _bClearBeforAdd)
	{
		setOrderList(m_lhmLastOrderlist, _bClearBeforAdd);
	}

	/**
	 * Replaces the snapshot with copies of _list's keys and lists. The Article objects inside are
	 * shared, not copied. _list must not be null, because entrySet() is called on it.
	 */
	public synchronized void setLastOrderList(LinkedHashMap<String, ArrayList<Article>> _list)
	{
		if (!m_bIsCreated)
		{
			init();
		}
		m_lhmLastOrderlist.clear();
		
		Set<Entry<String, ArrayList<Article>>> entrys = _list.entrySet();
		for (Entry<String, ArrayList<Article>> e : entrys)
		{
			if (!m_lhmLastOrderlist.containsKey(e.getKey()))
			{
				m_lhmLastOrderlist.put(new String(e.getKey()), new ArrayList<Article>(e.getValue()));
			}
		}
	}

	/**
	 * Writes the same preference key as saveTableNumber, here from an int. Without
	 * _bUpdateTimestamp the old timestamp stays, so the six-hour expiry in getTableNumber still
	 * counts from the earlier save.
	 */
	public synchronized void setTableNumber(int _nNum, boolean _bUpdateTimestamp)
	{
		Preferences.setPreference(SlitteApp.getAppContext(), "tablenumber", "" + _nNum);
		
		if( _bUpdateTimestamp){
			Preferences.setPreference(SlitteApp.getAppContext(), "tablenumbertimestamp", System.currentTimeMillis());
		}
		
	}

	public synchronized int getTableNumber()
	{		
		long lNow = System.currentTimeMillis();
		String strTablenumber = Preferences.getPreference(SlitteApp.getAppContext(), "tablenumber", null);
		// When no timestamp was ever stored, the default is the current time, so the stored number
		// counts as fresh.
		long lTablenumberTimestamp = Preferences.getPreference(SlitteApp.getAppContext(), "tablenumbertimestamp", lNow);
		
		// 6 * 60 * 60 * 1000 = 21,600,000 ms, which fits in an int.
		final int SIX_HOURS_MS = 6 * 60 * 60 * 1000; 
		
		// Example: saved 5 hours ago gives the number, saved 7 hours ago gives -1. The stored
		// string must be numeric, because parseInt throws NumberFormatException otherwise.
		if(lTablenumberTimestamp + SIX_HOURS_MS >= lNow)
		{
			// a missing table number yields 0
			return strTablenumber != null ? Integer.parseInt(strTablenumber) : 0;
		}else
		{
			// stored table number has expired
			return -1;
		}
	}

	public synchronized void setComment(String _strComm)
	{
		m_strComment = _strComm;
		// Listeners on the event bus learn about every change, including a change to the same
		// text.
		EventBus.getInstance().post(new OnCommentUpdateEvent());
	}

	public synchronized String getComment()
	{
		return m_strComment;
	}

	/**
	 * Null clears the data, and the first non-null value is stored as given. If new data arrives
	 * with a non-null but empty times list, it takes over the times of the stored data before
	 * replacing it. Example: stored data with 4 times, then new data with 0 times, leaves the new
	 * data holding those 4 times.
	 */
	public synchronized void setTKWYData(TKWYData _tdTKWYData)
	{
		Logger.enter();
		if (_tdTKWYData == null)
		{
			m_tdTKWYData = _tdTKWYData;
		}
		else
		{
			if (m_tdTKWYData == null)
			{
				m_tdTKWYData = _tdTKWYData;
			}
			else if (_tdTKWYData != null
					&& _tdTKWYData.getTimes() != null
					&& _tdTKWYData.getTimes().size() == 0)
			{
				_tdTKWYData.setTimes(m_tdTKWYData.getTimes());
				m_tdTKWYData = _tdTKWYData;
			}
			else
			{
				m_tdTKWYData = _tdTKWYData;
			}
		}
	}

	public synchronized TKWYData getTKWYData()
	{
		Logger.enter();
		return m_tdTKWYData;
	}
		
	public synchronized long getLastOrderKey()
	{
		return m_lLastOrderKey;
	}

	public synchronized void setLastOrderKey(long _lKey)
	{
		m_lLastOrderKey = _lKey;
	}

	public synchronized void setTKWYAddress(TKWYAddress _taTKWYAddress)
	{
		m_taTKWYAddress = _taTKWYAddress;
	}

	public synchronized TKWYAddress getTKWYAddress()
	{
		return m_taTKWYAddress;
	}

    public synchronized void setOrderSendOK(boolean _bOrderSendOkay){
        m_bOrderSendOK = _bOrderSendOkay;
    }

    public synchronized boolean getOrderSendOk(){
        return m_bOrderSendOK;
    }
	/**
	 * -1 empties the whole order. Any other value removes the entries whose first article has a
	 * nonzero area ID different from _lNewArticleAreaId. Example: with 3, entries of area 5 are
	 * removed, while entries of area 3 or 0 and empty lists stay.
	 */
	public synchronized void clearOrder(long _lNewArticleAreaId)
	{
		Logger.enter();

		if (!m_bIsCreated)
		{
			init();
		}
        if(_lNewArticleAreaId == -1)
        {
            m_lhmOrderlist.clear();
        }
        else
        {
            // Keys are gathered first and removed afterwards, because removing from a
            // LinkedHashMap while iterating its entrySet throws ConcurrentModificationException.
            final ArrayList<String> alDeleteKeys = new ArrayList<String>();

            for (Entry<String, ArrayList<Article>> entry : m_lhmOrderlist.entrySet())
            {
                String strKey = entry.getKey();
                ArrayList<Article> alArticles = entry.getValue();

                if (alArticles != null && !alArticles.isEmpty())
                {
                    final Article article = alArticles.get(0);
                    if (article.getArticleAreaId() != 0 && article.getArticleAreaId() != _lNewArticleAreaId)
                    {
                        alDeleteKeys.add(strKey);
                    }
                }
            }

            for (String strDeleteKey : alDeleteKeys)
            {
                m_lhmOrderlist.remove(strDeleteKey);
            }
        }

	}

	/**
	 * Returns true as soon as any non-empty list has a non-null first article whose table-check
	 * value is not 2. It returns false for an empty order or when every such first article has
	 * value 2.
	 */
	public boolean orderHasValidArticles()
	{
		Logger.enter();

		if (!m_bIsCreated)
		{
			init();
		}
		
		for (ArrayList<Article> alArticles : m_lhmOrderlist.values())
		{
			if (alArticles != null && !alArticles.isEmpty())
			{
				final Article article = alArticles.get(0);
				if (article != null)
				{
					if (article.getTableCheck() != 2)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Keys already in the current order keep their list. Entries from _orderList with the same key
	 * are skipped, not merged. Lists are copied, so later changes to _orderList do not reach the
	 * order.
	 */
	private synchronized void setOrderList(LinkedHashMap<String, ArrayList<Article>> _orderList, boolean _bClear)
	{
		Logger.enter();

		if (!m_bIsCreated)
		{
			init();
		}

		if (_bClear)
		{
			m_lhmOrderlist.clear();
		}

		Set<Entry<String, ArrayList<Article>>> entrys = _orderList.entrySet();
		for (Entry<String, ArrayList<Article>> e : entrys)
		{
			if (!m_lhmOrderlist.containsKey(e.getKey()))
			{
				m_lhmOrderlist.put(new String(e.getKey()), new ArrayList<Article>(e.getValue()));
			}
		}
	}
	

	public boolean hasLastCheckedTablenumberChanged()
	{
		return m_bLastCheckedTablenumberChanged;
	}

	public void setLastCheckedTablenumberChanged(final boolean _bChanged)
	{
		m_bLastCheckedTablenumberChanged = _bChanged;
	}

	public void setResponseMessage(String strResponseStatusMessage)
	{
		Logger.enter();
		m_strResponseMessage = strResponseStatusMessage;
	}

	public String getResponseMessage()
	{
		return m_strResponseMessage;
	}

	public void setExtraCharge(int _iExtraCharge)
	{
		Logger.enter();
		m_iExtraCharge = _iExtraCharge;
	}

	public int getExtraCharge()
	{
		return m_iExtraCharge;
	}

	public void setOrderType(Globals.eTKWYOrderTypes _eTKWYOrderType)
	{
		Logger.enter();
		m_eTKWYOrderType = _eTKWYOrderType;
	}

	public Globals.eTKWYOrderTypes getTKWYOrderType()
	{
		return m_eTKWYOrderType;
	}

	public void setOrderServiceAdapter(OrderServiceAdapter _osaAdapter)
	{
		Logger.enter();
		m_osaAdapter = _osaAdapter;
	}

	public OrderServiceAdapter getOrderServiceAdapter()
	{
		return m_osaAdapter;
	}

	/**
	 * Holds only one event: each call replaces the previous one, and
	 * getSErviceSelectedEventFromStack returns the latest.
	 */
	public void setServiceSelectedEventStack(
			OnTKWYServiceSelectedEvent _event)
	{
		Logger.enter();
		m_OnTKWYServiceSelectedEvent = _event;
	}

	/**
	 * @return the last stored service selected event
	 */
	public OnTKWYServiceSelectedEvent getSErviceSelectedEventFromStack()
	{
		return m_OnTKWYServiceSelectedEvent;
		
	}
	
	public String getEditTextName()
	{
		Logger.enter();
		return m_strEditTextName;
	}

	public void setRadioButton(View _radioButton)
	{
		m_vRadioButton = _radioButton;
	}

	public View getRadioButton()
	{
		Logger.enter();
		return m_vRadioButton;
	}

	public void setSelectedTime(TKWYTime _time)
	{
		m_TKWYTime = _time;
	}

	public TKWYTime getSelectedTime()
	{
		Logger.enter();
		return m_TKWYTime;
	}

	/**
	 * Stores the table number as the string given. getTableNumber parses it later, so it must hold
	 * an integer there.
	 */
	public void saveTableNumber(String _strTableNumber, boolean _bUpdateTimestamp)
	{
		Logger.enter();
		Preferences.setPreference(SlitteApp.getAppContext(), "tablenumber",
				_strTableNumber);
		
		if( _bUpdateTimestamp){
			Preferences.setPreference(SlitteApp.getAppContext(), "tablenumbertimestamp", System.currentTimeMillis());
		}
	}

	public void setTKWYName(String strName)
	{
		Logger.enter();
		m_strEditTextName = strName;
	}

	/**
	 * Resets the order maps, comment, delivery data and UI references. Place ID, delivery service
	 * type, basket show mode, open order count, chosen service place and the last minimum-order
	 * event keep their values.
	 */
	public void resetResources()
	{
		Logger.enter();

		if (!m_bIsCreated)
		{
			init();
		}

		m_lhmOrderlist.clear();
		m_lhmLastOrderlist.clear();
		m_strComment = "";
		m_tdTKWYData = null;
		m_taTKWYAddress = null;
		m_lLastOrderKey = -1;
        m_bOrderSendOK = false;

        m_bLastCheckedTablenumberChanged = false;
		m_strResponseMessage = "";
		m_strEditTextName = "";
		m_vRadioButton = null;
		m_iExtraCharge = -1;
		m_eTKWYOrderType = null;
		m_eDeliveryServiceOrderType  = null;
		m_osaAdapter = null;
		m_OnTKWYServiceSelectedEvent = null;
		m_TKWYTime = null;
	}
	
	public void setDeliveryServiceOrderType(Globals.eTKWYOrderTypes _eOrderType)
	{
		Logger.enter();
		m_eDeliveryServiceOrderType = _eOrderType;
	}

	public Globals.eTKWYOrderTypes getDeliveryServiceOrderType()
	{
		return m_eDeliveryServiceOrderType;
	}
	
	/**
	 * TextUtils.isEmpty treats null as empty, so both address and city must be non-null and
	 * non-blank to pass. A null address object fails.
	 */
	public boolean addressValidation()
	{
	  Logger.enter();
	  if(m_taTKWYAddress != null)
	  {
	    if(!TextUtils.isEmpty(m_taTKWYAddress.getAddress())
	        && !TextUtils.isEmpty(m_taTKWYAddress.getCity()))
	    {
	      return true;
	    }
	  }
	  return false;
	}
	
	public void setDeliveryServiceType(int iType)
	{
		Logger.enter();
		m_iDeliveryServiceType = iType;
	}

	public int getDeliveryServiceType()
	{
		return m_iDeliveryServiceType;
	}

	public int getPlaceID()
	{
		return m_iPlaceID;
	}

	public void setPlaceID(int iNewPlaceID)
	{
		// Logs the previous ID before it is overwritten.
		Logger.e("PlaceID: " + m_iPlaceID);
		m_iPlaceID = iNewPlaceID;
	}

	/**
	 * Removes entries whose list is null or empty. Keys are collected before removal for the same
	 * iteration reason as in clearOrder. It does not call init(), so the map must already exist.
	 */
	public void cleanUpOrder()
	{
		Logger.enter();
		final ArrayList<String> alDeleteKeys = new ArrayList<String>();

		for (Entry<String, ArrayList<Article>> entry : m_lhmOrderlist
				.entrySet())
		{
			String strKey = entry.getKey();
			ArrayList<Article> alArticles = entry.getValue();

			if (alArticles == null || alArticles.isEmpty())
			{
				alDeleteKeys.add(strKey);
			}
		}

		for (String strDeleteKey : alDeleteKeys)
		{
			m_lhmOrderlist.remove(strDeleteKey);
		}
	}

	public void setOnMinOrderAmountEvent(OnMinOrderAmountEvent _event)
	{
		m_eLastOnMinOrderAmountEvent = _event;

	}

	public OnMinOrderAmountEvent getLastOnMinOrderAmountEvent(){
		return m_eLastOnMinOrderAmountEvent;
	}
	
	public void setChoosenServicePlace(Place _p){
		m_pChoosenServicePlace = _p;
	}
	
	public Place getChoosenServicePlace(){
		return m_pChoosenServicePlace;
	}
	

	public void setOpenUserOrdersCount(int _orders){
		m_iOpenUserOrderCount = _orders;
	}
	public int getOpenUserOrdersCount() {
		return m_iOpenUserOrderCount;
	}

	public boolean getBasketShowMode()
	{
		return m_bBasketShowMode;
	}

	public void setBasketShowMode(boolean _modeSet) {
		m_bBasketShowMode = _modeSet;
	}


}
