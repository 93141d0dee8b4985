/*
 * Immutable event bundling a dialog text, a success callback, an error callback and a show-error
 * flag, each fixed by the constructor and returned unchanged by its getter.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.interfaces.ICallback;

public class OnFacebookConnectEvent
{
	/**
	 * The dialog text is stored as the text name, so getTextName returns the _strDialogText
	 * argument; callbacks are kept as given, null included.
	 */
	public OnFacebookConnectEvent(String _strDialogText,
                                  ICallback _callbackOk,
                                  ICallback _callbackError,
                                  boolean _bShowError)
	{
		m_strTextName = _strDialogText;
		m_callbackOk = _callbackOk;
		m_callbackError = _callbackError;
		m_bShowError = _bShowError;
	}

	/**
	 * @return the strTextName
	 */
	public String getTextName()
	{
		return m_strTextName;
	}

	/**
	 * @return the callbackOk
	 */
	public ICallback getCallbackOk()
	{
		return m_callbackOk;
	}

	/**
	 * @return the callbackError
	 */
	public ICallback getCallbackError()
	{
		return m_callbackError;
	}

    /**
     * @return the bShowError
     */
    public boolean isShowError()
    {
        return m_bShowError;
    }

	private final String m_strTextName;
	private final ICallback m_callbackOk;
	private final ICallback m_callbackError;
    private final boolean m_bShowError;
}
