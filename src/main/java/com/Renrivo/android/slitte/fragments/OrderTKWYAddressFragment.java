/*
 * Lets the user choose a delivery address by typing it, by picking a contact's postal address, or
 * from the GPS location. Each path stores a TKWYAddress in the OrderArticleResManager singleton,
 * and the text field shows that address. Typed and GPS addresses are then passed to
 * PayBitSystemConnector on a background thread. The contact picker is started on the hosting
 * activity, so its result reaches this fragment only when that activity calls
 * onActivityAddressResult. The "user_address" preference pre-fills the field and is compared with
 * the final text to decide whether anything changed.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAddressFoundEvent;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class OrderTKWYAddressFragment extends Fragment {

	// UI Controls
	private EditText m_etOrderTKWYAdressesStreet;
	private Button m_btnTKWYAdressAssume;
	private Button m_btnTKWYAdressOverContacts;
	private Button m_btnTKWYAdressOverGPS;

	// Classes & Controller
	private Activity m_Activity;
	private PayBitSystemConnector m_pbscConntector;

	// Members

	private final int PICK_CONTACT = 128;

	/**
	 * Address shown when the view was created, loaded from the "user_address" preference; the
	 * assume button compares the edited text against it.
	 */
	private String m_strStartAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the connector keeps the value set in the first
		// onCreate. m_Activity is refreshed in onActivityCreated.
		setRetainInstance(true);
		m_Activity = getActivity();
		m_pbscConntector = PayBitSystemConnector.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vOrderTKWYAddressFragment = inflater.inflate(R.layout.fragment_tkwy_address_selection, null);

		m_etOrderTKWYAdressesStreet = (EditText) vOrderTKWYAddressFragment
				.findViewById(R.id.etOrderTKWYAdressesStreet);
		m_btnTKWYAdressAssume = (Button) vOrderTKWYAddressFragment
				.findViewById(R.id.btnTKWYAdressAssume);
		m_btnTKWYAdressOverContacts = (Button) vOrderTKWYAddressFragment
				.findViewById(R.id.btnTKWYAdressOverContacts);
		m_btnTKWYAdressOverGPS = (Button) vOrderTKWYAddressFragment
				.findViewById(R.id.btnTKWYAdressOverGPS);

		// The default "" means this is never null, so the isEmpty check below is enough.
		m_strStartAddress = Preferences.getPreference(SlitteApp.getAppContext(), "user_address", "");

		if (!m_strStartAddress.isEmpty()) {
			m_etOrderTKWYAdressesStreet.setText(m_strStartAddress);
		}

		return vOrderTKWYAddressFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		m_Activity = getActivity();

		m_btnTKWYAdressOverGPS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Makes sure the manager holds an address object before the GPS lookup starts; an
				// existing one is kept as it is.
				TKWYAddress td = OrderArticleResManager.getInstance()
						.getTKWYAddress();
				if (td == null) {
					TKWYAddress tkWYAddress = new TKWYAddress();
					OrderArticleResManager.getInstance().setTKWYAddress(
							tkWYAddress);
				}
				// The flag is set on the UI thread, before the location update and the background
				// delivery-address call start.
				m_pbscConntector.setTKWYGPSUpdateOn(true);

				SlitteApp.getGPSManager().updateUserLocation();

				TaskExecutor.executeAsynchronous(new Runnable() {

					@Override
					public void run() {

						m_pbscConntector.setTKWYAddressFromGPS(true);
						m_pbscConntector.tkwySetDeliveryAddress(m_Activity);

					}
				});

				// The posted runnable runs on the UI thread without waiting for the background
				// task, so it shows whatever GPS address is stored at that moment;
				// onAddressFoundEvent refreshes the field when a new one is found.
				m_etOrderTKWYAdressesStreet.post(new Runnable() {

					@Override
					public void run() {
						if (OrderArticleResManager.getInstance()
								.getTKWYAddress() != null) {
							m_etOrderTKWYAdressesStreet
									.setText(OrderArticleResManager
											.getInstance().getTKWYAddress()
											.getGPSAddress());
						}

					}
				});

			}
		});

		m_btnTKWYAdressOverContacts
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent pickContactIntent = new Intent(
								Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);

						m_Activity.startActivityForResult(pickContactIntent,
								PICK_CONTACT);

					}
				});

		m_btnTKWYAdressAssume.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strAddressText = m_etOrderTKWYAdressesStreet.getText()
						.toString().trim();
				// Example: start address "Main St 1" and typed text " Main St 1 " trims to an
				// equal string, so nothing is stored or sent and only the selected event is
				// posted.
				if (!strAddressText.equals(m_strStartAddress)) {

					TKWYAddress tkWYAddress = OrderArticleResManager
							.getInstance().getTKWYAddress();
					// An existing object is reused so any city and zip code from an earlier
					// contact pick stay; only the street text is replaced.
					if (tkWYAddress == null) {
						tkWYAddress = new TKWYAddress();
					}
					tkWYAddress.setAddress(strAddressText);
					OrderArticleResManager.getInstance().setTKWYAddress(
							tkWYAddress);
					Preferences.setPreference(SlitteApp.getAppContext(),
							"user_address", strAddressText);
					TaskExecutor.executeAsynchronous(new Runnable() {

						@Override
						public void run() {
							Logger.enter();
							// Both flags are cleared so the connector treats the delivery address
							// as typed rather than GPS-derived.
							m_pbscConntector.setTKWYGPSUpdateOn(false);
							m_pbscConntector.setTKWYAddressFromGPS(false);
							m_pbscConntector.tkwySetDeliveryAddress(m_Activity);

						}
					});
				} else {
					EventBus.getInstance().post(new OnAdressSelectedEvent());
				}
				// The screen is closed in both branches; the background task may still be running
				// and keeps using m_Activity.
				m_Activity.onBackPressed();
			}
		});

		EventBus.getInstance().register(this);

	}

	/**
	 * Handling a result from start activities.
	 * 
	 * @param reqCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityAddressResult(int reqCode, int resultCode, Intent data) {
		// Only a PICK_CONTACT result with RESULT_OK is handled; every other code or result is
		// ignored.
		switch (reqCode) {
		case (PICK_CONTACT): {
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = m_Activity.getContentResolver().query(contactData,
						null, null, null, null);
				// The first row of the picked contact supplies its _ID, which is used to look up
				// the postal data.
				if (c.moveToFirst()) {
					long id = c
							.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
					c.close();
					// Queries the Data table for rows of this contact with the structured-postal
					// MIME type, projecting street, city and postcode.
					c = m_Activity
							.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.StructuredPostal.STREET,
											ContactsContract.CommonDataKinds.StructuredPostal.CITY,
											ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE },
									ContactsContract.Data.CONTACT_ID
											+ "=? AND "
											+ ContactsContract.Data.MIMETYPE
											+ "=?",
									new String[] {
											String.valueOf(id),
											ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
									null);
					if (c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET) != -1
							&& c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE) != -1
							&& c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY) != -1) {

						// When the contact has several postal addresses, only the first row is
						// used.
						if (c.moveToFirst()) {
							try {
								String strStreet = c
										.getString(c
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
								String strPostcode = c
										.getString(c
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
								String strCity = c
										.getString(c
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
								// A fresh object replaces any stored address, so values from an
								// earlier GPS or typed address are not carried over.
								TKWYAddress tkWYAddress = new TKWYAddress();
								tkWYAddress.setAddress(strStreet);
								tkWYAddress.setCity(strCity);
								tkWYAddress.setZipCode(strPostcode);

								OrderArticleResManager.getInstance()
										.setTKWYAddress(tkWYAddress);
								// Only the street is shown in the field, although city and zip
								// code are stored too.
								m_etOrderTKWYAdressesStreet
										.post(new Runnable() {

											@Override
											public void run() {
												if (OrderArticleResManager
														.getInstance()
														.getTKWYAddress() != null) {
													m_etOrderTKWYAdressesStreet
															.setText(OrderArticleResManager
																	.getInstance()
																	.getTKWYAddress()
																	.getAddress());
												}

											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
					c.close();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Otto calls this while the fragment is registered on the bus; it shows the GPS address stored
	 * in the manager, if there is one.
	 */
	@Subscribe
	public void onAddressFoundEvent(final OnAddressFoundEvent _event) {
		m_etOrderTKWYAdressesStreet.post(new Runnable() {

			@Override
			public void run() {
				if (OrderArticleResManager.getInstance().getTKWYAddress() != null) {
					m_etOrderTKWYAdressesStreet
							.setText(OrderArticleResManager.getInstance()
									.getTKWYAddress().getGPSAddress());
				}

			}
		});

	}

	public void setContactsList(ArrayList<TKWYAddress> alContacts) {
		Logger.enter();

	}

	/**
	 * The value holds only until the next onCreateView, which reloads it from the preference.
	 */
	public void setStartAddress(String strAddress) {
		Logger.enter();
		m_strStartAddress = strAddress;

	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

}
