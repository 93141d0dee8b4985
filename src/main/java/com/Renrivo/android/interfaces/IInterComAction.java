/*
 * Contract for opening a clicked thread, toggling loading, registering runnables and a Facebook
 * connect with callbacks.
 */
package com.Renrivo.android.interfaces;

import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;

public interface IInterComAction {
	void switchFragments(JsonInterComThreadModel _clickedThread);
	void showLoading(boolean _isLoading);
	void addCallback(Runnable _run);

	void facebookConnect(ICallback _onSuccess, ICallback _onError, boolean _onlyOnError);
}
