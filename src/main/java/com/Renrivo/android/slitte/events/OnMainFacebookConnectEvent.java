/*
 * Carries the same four immutable fields as OnFacebookConnectEvent, a dialog text, success and
 * error callbacks and a show-error flag, in a separate type so subscribers can tell the two
 * requests apart.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.interfaces.ICallback;

public class OnMainFacebookConnectEvent
{

	/**
	 * getTextName returns _strDialogText; each callback is stored as passed, null included, and
	 * the flag is returned by isShowError.
	 */
	public OnMainFacebookConnectEvent(String _strDialogText,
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
