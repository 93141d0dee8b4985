package com.Renrivo.android.interfaces;

/**
 * Generic callback with no arguments
 */
public interface ICallback {
	/**
	 * Called with no arguments; carries no result.
	 */
	void callback();
}
