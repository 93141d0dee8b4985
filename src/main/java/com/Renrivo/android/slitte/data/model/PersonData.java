/*
 * Parses a person's card and account data from a JSON object once, in the constructor, and exposes
 * the result through getters only. String fields are set only when their key is present and not
 * JSON null, otherwise they stay null. Int fields are set whenever their key is present, otherwise
 * they stay 0.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds personData information
 *
 */
public class PersonData
{
    private String m_strRfid = null;
    private String m_strPersonId = null;
    private String m_strCardType = null;
    private int m_iAccountBalance = 0;
    private int m_iAmountAvailable = 0;
    private int m_iDispo = 0;

    /**
     * Constuctor extracting data out of Json-Object
     *
     * @param _jsonPersonData PersonData json-object
     */
    public PersonData(JSONObject _jsonPersonData)
    {
        try
        {
            if (_jsonPersonData.has("RFID") && !_jsonPersonData.isNull("RFID"))
            {
                m_strRfid = _jsonPersonData.getString("RFID");
            }

            if (_jsonPersonData.has("PersonID") && !_jsonPersonData.isNull("PersonID"))
            {
                m_strPersonId = _jsonPersonData.getString("PersonID");
            }

            if (_jsonPersonData.has("CardType") && !_jsonPersonData.isNull("CardType"))
            {
                m_strCardType = _jsonPersonData.getString("CardType");
            }

            // There is no isNull check for the int keys, so a JSON null here makes getInt throw.
            // The catch below then ends parsing and the keys after it keep their defaults.
            if (_jsonPersonData.has("AccountBalance"))
            {
                m_iAccountBalance = _jsonPersonData.getInt("AccountBalance");
            }

            if (_jsonPersonData.has("AmountAvailable"))
            {
                m_iAmountAvailable = _jsonPersonData.getInt("AmountAvailable");
            }

            if (_jsonPersonData.has("Dispo"))
            {
                m_iDispo = _jsonPersonData.getInt("Dispo");
            }
        }
        catch (JSONException e)
        {
            // Keys are parsed in a fixed order, so after an exception the object keeps the fields
            // read before the failing key and the defaults for the rest.
            e.printStackTrace();
        }
    }

    public String getRfid()
    {
        return m_strRfid;
    }

    public String getPersonId()
    {
        return m_strPersonId;
    }

    public String getCardType()
    {
        return m_strCardType;
    }

    public int getAccountBalance()
    {
        return m_iAccountBalance;
    }

    public int getAmountAvailable()
    {
        return m_iAmountAvailable;
    }
}
