package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cover size and offset sent by the server. Values missing from the response, or a null response,
 * stay 0.
 */
public class CoverData {
    private int m_iCoverWidth = 0;
    private int m_iCoverHeight = 0;
    private int m_iCoverYOffset = 0;

    public CoverData(JSONObject _jsonResponse) {
        if (_jsonResponse != null) {
            try {

                if (_jsonResponse.has("CoverWidth")) {
                    m_iCoverWidth = _jsonResponse.getInt("CoverWidth");
                }

                if (_jsonResponse.has("CoverHeight")) {
                    m_iCoverHeight = _jsonResponse.getInt("CoverHeight");
                }

                if (_jsonResponse.has("CoverYOffset")) {
                    m_iCoverYOffset = _jsonResponse.getInt("CoverYOffset");
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getCoverWidth() {
        return m_iCoverWidth;
    }

    public int getCoverHeight() {
        return m_iCoverHeight;
    }

    public int getCoverYOffset() {
        return m_iCoverYOffset;
    }

    /**
     * Checks if cover data has been changed.
     * 
     * @return True if old data equals new data. False if it has changed.
     */
    public boolean equalsOldData() {
        return equalsOldData("cover_width", "cover_height", "cover_y_offset");
    }

    /**
     * Checks if cover data has been changed against the values kept under the given preferences
     * (those of the ticker's branding, for example).
     * 
     * @return True if old data equals new data. False if it has changed.
     */
    public boolean equalsOldData(String _strWidthPref, String _strHeightPref, String _strYOffsetPref) {
        Logger.enter();
        
        int iOldCoverHeight = Preferences.getPreference(SlitteApp.getAppContext(), _strHeightPref, 0);
        int iOldCoverWidth = Preferences.getPreference(SlitteApp.getAppContext(), _strWidthPref, 0);
        int iOldCoverYOffset = Preferences.getPreference(SlitteApp.getAppContext(), _strYOffsetPref, 0);

        return (iOldCoverWidth == m_iCoverWidth && iOldCoverHeight == m_iCoverHeight && iOldCoverYOffset == m_iCoverYOffset);
    }
}
