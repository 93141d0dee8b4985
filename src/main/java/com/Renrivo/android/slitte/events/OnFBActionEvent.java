/*
 * Immutable event carrying one Globals.eFBAction value, fixed at construction and read back
 * through getAction.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

public class OnFBActionEvent
{
	private final Globals.eFBAction m_eAction;


	public OnFBActionEvent(Globals.eFBAction _eAction)
	{
        m_eAction = _eAction;
	}

	public Globals.eFBAction getAction() {
		return m_eAction;
	}
}
