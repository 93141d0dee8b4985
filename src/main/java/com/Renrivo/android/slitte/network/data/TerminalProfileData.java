/*
 * Reads the terminal profile id and the cash payment card from a JSON response. It first looks for
 * top-level keys, then falls back to a nested "TerminalProfileData" object when no profile id was
 * found. Both values are exposed through read-only getters.
 */
package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalProfileData {

	private String m_strCashPaymentCard = null;
	private String m_strTerminalProfileId = null;

	public TerminalProfileData(JSONObject _jsonResponse) {
		Logger.enter();

		m_strCashPaymentCard = _jsonResponse.optString("CashPaymentCard");
		m_strTerminalProfileId = _jsonResponse.optString("TerminalProfileID");

		// optString returns an empty string for missing keys, so fall back to the nested object then
		if ((m_strTerminalProfileId == null || m_strTerminalProfileId.isEmpty()) && _jsonResponse != null && _jsonResponse.has("TerminalProfileData") && !_jsonResponse.isNull("TerminalProfileData")) {
			try {
				JSONObject jsonObject = _jsonResponse.getJSONObject("TerminalProfileData");
				// Each nested key replaces its field only when present, so a top-level cash
				// payment card survives if the nested object lacks one.
				if (jsonObject != null && jsonObject.has("CashPaymentCard"))
					m_strCashPaymentCard = jsonObject.getString("CashPaymentCard");
				if (jsonObject != null && jsonObject.has("TerminalProfileID"))
					m_strTerminalProfileId = jsonObject.getString("TerminalProfileID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public String getCashPaymentCard() {
		return m_strCashPaymentCard;
	}

	public String getTerminalProfileId() {
		return m_strTerminalProfileId;
	}
}
