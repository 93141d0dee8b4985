package com.Renrivo.android.interfaces;

/**
 * Told when the total price of the order changes.
 */
public interface IOrderUpdate {
	/**
	 * @param _strPrice the new total, formatted for display
	 */
	void updateTotalPrice(String _strPrice);
}
