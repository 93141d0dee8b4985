/*
 * Holds the credentials for an accounting request and turns them into JSON for the network layer.
 * What gets sent depends on SlitteApp.isSlittePro(): the login name and password hash for the
 * standard app, or the card RFID for the pro app. The Location constructor fills only the type id
 * and the login name.
 */
package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountingData {

	// VARIABLEN
	private int m_iAccountingTypeId = 0;
	private String m_strLoginName = null;
	private String m_strCardRFID = null;
	private String m_strPasswordMD5 = null;

	// KONSTRUKTOR
	public AccountingData() {
		m_iAccountingTypeId = 0;
		m_strLoginName = null;
		m_strCardRFID = null;
		m_strPasswordMD5 = null;
	}

	/**
	 * Only the type id and the login name come from the location, so the RFID and password stay
	 * null until their setters run.
	 */
	public AccountingData(Location _location) {
		m_iAccountingTypeId = _location.getAccountingTypeId();
		m_strLoginName = _location.getTobitNetName();
	}

	// SETTER / GETTER
	public int getAccountingTypeId() {
		return m_iAccountingTypeId;
	}

	public void setAccountingTypeId(int _iAccountingTypeId) {
		m_iAccountingTypeId = _iAccountingTypeId;
	}

	public String getLoginName() {
		return m_strLoginName;
	}

	public void setLoginName(String _strLoginName) {
		m_strLoginName = _strLoginName;
	}

	public String getCardRFID() {
		return m_strCardRFID;
	}

	public void setCardRFID(String _strCardRFID) {
		m_strCardRFID = _strCardRFID;
	}

	/**
	 * Returns the value exactly as passed to setPassword; nothing in this class hashes it.
	 */
	public String getPassword() {
		return m_strPasswordMD5;
	}

	public void setPassword(String _strPassword) {
		m_strPasswordMD5 = _strPassword;
	}

	/**
	 * Android's JSONObject.put drops the key when the value is null, so credentials that were
	 * never set are left out of the object. If a put throws, the result is null, so callers must
	 * check for null.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("AccountingTypeID", m_iAccountingTypeId);
			if (!SlitteApp.isSlittePro()) {
				jsonObject.put("LoginName", m_strLoginName );
				jsonObject.put("PasswordHash", m_strPasswordMD5);
			}
			else {
				jsonObject.put("CardRFID", m_strCardRFID);
			}
		} catch (JSONException e) {
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}
	
}
