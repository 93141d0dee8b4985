package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.Card;

import java.util.ArrayList;

/**
 * Holds the account data of the user's active card and, in pro mode, the list of active cards, as
 * the server last sent them. Both are null until loaded and set to null again on logout or reset.
 */
public class ActiveCardResManager
{
	private static ActiveCardResManager	m_instance		= null;

	private AccountData					m_accountData	= null;
	private ArrayList<Card>				m_alCards		= null;

	private ActiveCardResManager()
	{
		Logger.enter();
	}

	/**
	 * @return the one instance, created on first use
	 */
	public static synchronized ActiveCardResManager getInstance()
	{
		Logger.enter();
		if (m_instance == null)
		{
			m_instance = new ActiveCardResManager();
		}
		return m_instance;
	}

	/**
	 * @return the account data last loaded, or null
	 */
	public synchronized AccountData getAccountData()
	{
		Logger.enter();
		return m_accountData;
	}

	/**
	 * @param _accountData the loaded account data; null forgets it
	 */
	public synchronized void setAccountData(AccountData _accountData)
	{
		Logger.enter();
		m_accountData = _accountData;
	}

	/**
	 * @return the active cards last loaded, or null
	 */
	public synchronized ArrayList<Card> getListCards()
	{
		Logger.enter();
		return m_alCards;
	}

	/**
	 * @param _alCards the loaded active cards; null forgets them
	 */
	public synchronized void setListCards(ArrayList<Card> _alCards)
	{
		Logger.enter();
		m_alCards = _alCards;
	}
}
