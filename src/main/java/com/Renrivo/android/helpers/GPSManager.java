package com.Renrivo.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAddressFoundEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the location of the user with Android's LocationManager for the delivery address: writes
 * the coordinates and the address found for them into the TKWY address of the order, posts
 * OnAddressFoundEvent and, while GPS updates are on, sends the address again
 */
public class GPSManager implements LocationListener
{
	private Activity				m_activity;
	private PayBitSystemConnector	m_pbscConnector;
	private LocationManager			m_locationManager;

	public GPSManager(Activity _activity, PayBitSystemConnector _pbscConnector)
	{
		Logger.enter();

		m_activity = _activity;
		m_pbscConnector = _pbscConnector;
		m_locationManager = (LocationManager) _activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes the last known location at once and asks the network and the GPS provider for a new
	 * one
	 */
	public void updateUserLocation()
	{
		Logger.enter();

		try
		{
			Location lastLocation = getLastKnownLocation();

			if (lastLocation != null)
			{
				setUserLocation(lastLocation);
			}

			for (String strProvider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER })
			{
				if (m_locationManager.isProviderEnabled(strProvider))
				{
					m_locationManager.requestSingleUpdate(strProvider, this, Looper.getMainLooper());
				}
			}
		}
		catch (SecurityException e)
		{
			Logger.e("No location permission: " + e.getMessage());
		}
	}

	@Override
	public void onLocationChanged(Location _location)
	{
		Logger.enter();

		setUserLocation(_location);

		if (m_pbscConnector.isTKWYGPSUpdateOn())
		{
			TaskExecutor.executeAsynchronous(new Runnable()
			{
				@Override
				public void run()
				{
					m_pbscConnector.tkwySetDeliveryAddress(m_activity);
				}
			});
		}
	}

	/**
	 * Returns the newest of the last known locations of all providers, null if there is none
	 */
	private Location getLastKnownLocation()
	{
		Location bestLocation = null;

		for (String strProvider : m_locationManager.getProviders(true))
		{
			Location location = m_locationManager.getLastKnownLocation(strProvider);

			if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime()))
			{
				bestLocation = location;
			}
		}

		return bestLocation;
	}

	/**
	 * Writes the coordinates into the TKWY address and looks up the address text for them in the
	 * background
	 */
	private void setUserLocation(final Location _location)
	{
		OrderArticleResManager orderResManager = OrderArticleResManager.getInstance();
		TKWYAddress address = orderResManager.getTKWYAddress();

		if (address == null)
		{
			address = new TKWYAddress();
			orderResManager.setTKWYAddress(address);
		}

		address.setLatitude(Double.toString(_location.getLatitude()));
		address.setLongitude(Double.toString(_location.getLongitude()));

		final TKWYAddress tkwyAddress = address;

		TaskExecutor.executeAsynchronous(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.enter();

				String strAddress = findAddress(_location);

				if (strAddress != null)
				{
					tkwyAddress.setGPSAddress(strAddress);
					EventBus.getInstance().post(new OnAddressFoundEvent());
				}
			}
		});
	}

	/**
	 * Returns the address text of a location ("Street 1, 12345 City"), null if none is found
	 */
	private String findAddress(Location _location)
	{
		if (!Geocoder.isPresent())
		{
			return null;
		}

		try
		{
			List<Address> alAddresses = new Geocoder(m_activity, Locale.getDefault()).getFromLocation(_location.getLatitude(),
					_location.getLongitude(), 1);

			if (alAddresses == null || alAddresses.isEmpty())
			{
				return null;
			}

			Address address = alAddresses.get(0);
			StringBuilder sbAddress = new StringBuilder();

			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
			{
				if (sbAddress.length() > 0)
				{
					sbAddress.append(", ");
				}
				sbAddress.append(address.getAddressLine(i));
			}

			return sbAddress.length() > 0 ? sbAddress.toString() : null;
		}
		catch (IOException e)
		{
			Logger.e(e.getMessage());
		}

		return null;
	}
}
