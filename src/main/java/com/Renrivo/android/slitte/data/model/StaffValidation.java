/*
 * Holds a validation outcome as a status flag, a JSON result and a callback, all set and read
 * through plain accessors with no checks.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.interfaces.IValueCallback;

import org.json.JSONObject;

public class StaffValidation {
    private boolean m_strStatus;
    private JSONObject m_result;
    /**
     * Only stored and returned here; this class never invokes it.
     */
    private IValueCallback m_callback;

    public boolean getStatus() {
        return m_strStatus;
    }

    public void setStatus(boolean _strStatus) {
        this.m_strStatus = _strStatus;
    }

    public JSONObject getResult() {
        return m_result;
    }

    public void setResult(JSONObject _objResult) {
        this.m_result = _objResult;
    }

    public IValueCallback getCallback() {
        return m_callback;
    }

    public void setCallback(IValueCallback _callback) {
        this.m_callback = _callback;
    }
}
