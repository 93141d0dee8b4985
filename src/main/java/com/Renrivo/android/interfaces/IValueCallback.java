package com.Renrivo.android.interfaces;

/**
 * Generic callback with one argument
 * @param <T>
 */
public interface IValueCallback<T> {
	/**
	 * The single argument is the callback's only result.
	 */
	void callback(T _obj);
}
