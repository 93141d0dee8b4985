/*
 * Stand-in for Google Play services' GooglePlayServicesClient (not available here): holds the
 * listener interfaces of the stand-in clients (LocationClient).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient
{
	/**
	 * Told when the client has connected.
	 */
	public interface ConnectionCallbacks
	{
		/**
		 * @param _dataBundle always null for the stand-in
		 */
		void onConnected(Bundle _dataBundle);

		void onDisconnected();
	}

	/**
	 * Told when the client could not connect.
	 */
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult _connectionResult);
	}

}
