package com.Renrivo.android.interfaces;

/**
 * Told when the user switches one of the push settings in the push settings dialog.
 */
public interface IPushPreferenceChange {
	/**
	 * @param _strTitle the title of the switched setting
	 * @param _bActive its new state
	 */
	void callback(String _strTitle, boolean _bActive);
}
