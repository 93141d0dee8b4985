package com.Renrivo.android.interfaces;

import com.Renrivo.android.helpers.ClientVersionChecker;

/**
 * Receives the result of the check of the app's version against the server.
 */
public interface IClientVersionChecker {
	/**
	 * @param _eVersionCheckStatus OK, WARNING (a newer version exists) or STOP (this version may no
	 *            longer be used)
	 * @param _strMessage the server's message to show, if any
	 */
	void callbackClientVersionCheckResult(ClientVersionChecker.eVersionCheckStati _eVersionCheckStatus, String _strMessage);
}
