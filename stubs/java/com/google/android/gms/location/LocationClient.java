/*
 * Stand-in for Google Play services' LocationClient (not available here): hands on to Android's
 * LocationManager. connect() reports onConnected (or onConnectionFailed when the device has no
 * LocationManager) on the main thread; getLastLocation() gives the newest last known location of
 * the LocationManager's providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient
{
	private final Context												m_context;
	private final GooglePlayServicesClient.ConnectionCallbacks			m_connectionCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener	m_connectionFailedListener;
	private final Handler												m_handler	= new Handler(Looper.getMainLooper());

	private LocationManager												m_locationManager	= null;
	private boolean														m_bConnecting		= false;

	public LocationClient(Context _context, GooglePlayServicesClient.ConnectionCallbacks _connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener _connectionFailedListener)
	{
		m_context = _context;
		m_connectionCallbacks = _connectionCallbacks;
		m_connectionFailedListener = _connectionFailedListener;
	}

	/**
	 * Connects to the LocationManager. Calling it while connecting or connected does nothing.
	 */
	public void connect()
	{
		if (m_bConnecting || m_locationManager != null)
		{
			return;
		}
		m_bConnecting = true;
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// disconnect() before this ran cancels the connect
				if (!m_bConnecting)
				{
					return;
				}
				m_bConnecting = false;
				LocationManager locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager == null)
				{
					m_connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
				}
				else
				{
					m_locationManager = locationManager;
					m_connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	/**
	 * Disconnects; the listeners are not told.
	 */
	public void disconnect()
	{
		m_bConnecting = false;
		m_locationManager = null;
	}

	public boolean isConnected()
	{
		return m_locationManager != null;
	}

	/**
	 * @return the newest last known location of the LocationManager's providers, or null if none
	 *         has one or the client is not connected
	 */
	public Location getLastLocation()
	{
		if (m_locationManager == null)
		{
			return null;
		}
		Location newest = null;
		for (String strProvider : m_locationManager.getProviders(true))
		{
			Location location = m_locationManager.getLastKnownLocation(strProvider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
			{
				newest = location;
			}
		}
		return newest;
	}
}
