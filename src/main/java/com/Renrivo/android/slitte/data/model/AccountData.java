package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The club card account of the user as the account data service sends it: balances in currency
 * units, the debit and card settings, the booked positions of one month (grouped by booking) and
 * the stack of not yet settled positions, plus the months that can be loaded.
 */
public class AccountData
{
	private String m_strPersonId = null;
	private double m_dKontostand = 0;
	private double m_dDispo = 0;
	private double m_dVerfuegbar = 0;
	private boolean m_bHasRFID = false;
	private boolean m_bHasSetupDebit = false;
	private boolean m_bHasDisableDebit = false;
	private String m_strDebitBank = null;
	private boolean m_bBlackCardAllowed = false;
	private String m_strTextOrderBlackCard = null;
	private HashMap<String, ArrayList<OrderItem>> m_hmBookings = new HashMap<String, ArrayList<OrderItem>>();
	private HashMap<String, ArrayList<OrderItem>> m_hmStackBookings = new HashMap<String, ArrayList<OrderItem>>();
	private ArrayList<MonthlistItem> m_alMonthlistItems = new ArrayList<MonthlistItem>();

	public String getPersonId()
	{
		return m_strPersonId;
	}

	public void setPersonId(String _strPersonId)
	{
		m_strPersonId = _strPersonId;
	}

	/**
	 * The balance of the account.
	 */
	public double getKontostand()
	{
		return m_dKontostand;
	}

	public void setKontostand(double _dKontostand)
	{
		m_dKontostand = _dKontostand;
	}

	/**
	 * The overdraft allowed on the account.
	 */
	public double getDispo()
	{
		return m_dDispo;
	}

	public void setDispo(double _dDispo)
	{
		m_dDispo = _dDispo;
	}

	/**
	 * The amount available for payments.
	 */
	public double getVerfuegbar()
	{
		return m_dVerfuegbar;
	}

	public void setVerfuegbar(double _dVerfuegbar)
	{
		m_dVerfuegbar = _dVerfuegbar;
	}

	public boolean hasRFID()
	{
		return m_bHasRFID;
	}

	public void setHasRFID(boolean _bHasRFID)
	{
		m_bHasRFID = _bHasRFID;
	}

	public boolean hasSetupDebit()
	{
		return m_bHasSetupDebit;
	}

	public void setHasSetupDebit(boolean _bHasSetupDebit)
	{
		m_bHasSetupDebit = _bHasSetupDebit;
	}

	public boolean hasDisableDebit()
	{
		return m_bHasDisableDebit;
	}

	public void setHasDisableDebit(boolean _bHasDisableDebit)
	{
		m_bHasDisableDebit = _bHasDisableDebit;
	}

	public String getDebitBank()
	{
		return m_strDebitBank;
	}

	public void setDebitBank(String _strDebitBank)
	{
		m_strDebitBank = _strDebitBank;
	}

	public boolean isBlackCardAllowed()
	{
		return m_bBlackCardAllowed;
	}

	public void setBlackCardAllowed(boolean _bBlackCardAllowed)
	{
		m_bBlackCardAllowed = _bBlackCardAllowed;
	}

	public String getTextOrderBlackCard()
	{
		return m_strTextOrderBlackCard;
	}

	public void setTextOrderBlackCard(String _strTextOrderBlackCard)
	{
		m_strTextOrderBlackCard = _strTextOrderBlackCard;
	}

	/**
	 * The booked positions of the loaded month, by booking id; filled by the parser.
	 */
	public HashMap<String, ArrayList<OrderItem>> getHashMap()
	{
		return m_hmBookings;
	}

	/**
	 * The not yet settled positions, by booking id; filled by the parser.
	 */
	public HashMap<String, ArrayList<OrderItem>> getStackBookingsHashMap()
	{
		return m_hmStackBookings;
	}

	/**
	 * The months with movements, the loaded one first; filled by the parser.
	 */
	public ArrayList<MonthlistItem> getMonthlistItems()
	{
		return m_alMonthlistItems;
	}
}
