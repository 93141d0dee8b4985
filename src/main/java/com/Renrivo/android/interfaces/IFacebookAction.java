/*
 * Callback pair reporting success or failure of a Facebook action.
 */
package com.Renrivo.android.interfaces;

public interface IFacebookAction {
	void onSuccess();
	void onError();
}
