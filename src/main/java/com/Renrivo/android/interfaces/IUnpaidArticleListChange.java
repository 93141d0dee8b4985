package com.Renrivo.android.interfaces;

/**
 * Told when the list of unpaid articles has changed, so it is loaded again.
 */
public interface IUnpaidArticleListChange {
	void onUnpaidArticleListChange();
}
