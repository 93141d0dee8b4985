/*
 * Lists the active cards held in ActiveCardResManager and opens the open bookings of a tapped
 * card. PayBitSystemConnector fetches the cards on a background thread. reload rebuilds the
 * adapter on the UI thread only when a fetch returns true, and onResume calls it each time the
 * fragment resumes. A tap loads the card's person data and bookings in the background, then starts
 * OpenCardBookingsActivity. The fragment is registered on the main and notification buses from
 * onResume to onPause.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.OpenCardBookingsActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.CardAdapter;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ProActiveCardFragment extends Fragment
{

	// members
	private ListView m_lvSlitteProActiveCardList = null;
	private CardAdapter m_caCardAdapter = null;
	

	// classes
	private PayBitSystemConnector m_pbscDataConnector = null;
	private Activity m_Activity = null;

	
	public ProActiveCardFragment()
	{
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		m_Activity = getActivity();
		m_pbscDataConnector = PayBitSystemConnector.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreateView(inflater, container, savedInstanceState);

		// The result of this early fetch is not used here; the list is only rebuilt by the fetch
		// in reload.
		TaskExecutor.executeAsynchronous(new Runnable()
		{

			@Override
			public void run()
			{
				m_pbscDataConnector.slitteProGetActiveCards();
			}
		});

		View vProActiveCardFragment = inflater.inflate(R.layout.slitte_pro_active_cards, null);

		m_lvSlitteProActiveCardList = (ListView) vProActiveCardFragment.findViewById(R.id.lvSlitteProActiveCardList);
		m_lvSlitteProActiveCardList.setOnItemClickListener(new OpenCardOCL());
		
		return vProActiveCardFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		// The first adapter shows whatever list the manager already holds, until reload replaces
		// it.
		m_caCardAdapter = new CardAdapter(m_Activity, ActiveCardResManager.getInstance().getListCards());
		m_lvSlitteProActiveCardList.setAdapter(m_caCardAdapter);
		
	}
	
	@Override
	public void onResume()
	{
		Logger.enter();
		super.onResume();
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
		reload();
	}

	
	public void reload() {

		Logger.enter();
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {

				// Only a successful fetch replaces the adapter; on false the list keeps its
				// previous cards.
				if (m_pbscDataConnector.slitteProGetActiveCards()) {
					m_Activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_caCardAdapter = new CardAdapter(m_Activity,
									ActiveCardResManager.getInstance()
											.getListCards());

							m_lvSlitteProActiveCardList
									.setAdapter(m_caCardAdapter);

						}
					});
				}
			}
		});

	}

	@Override
	public void onPause()
	{
		Logger.enter();
		super.onPause();
		EventBus.getInstance().unregister(this);
		EventBus.getNotificationInstance().unregister(this);
	}

	@Override
	public void onDestroy()
	{
		Logger.enter();
		super.onDestroy();
	}

	@Subscribe
	public void onShowNotification(OnShowNotificationEvent _event) {
		Logger.enter();
	}

	/**
	 * A touched card becomes the card in hand: its person and open bookings are fetched and shown
	 * in OpenCardBookingsActivity to pay or charge it.
	 */
	private class OpenCardOCL implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId)
		{
			Logger.enter();
			// The card is read on the UI thread and captured as final for the background task.
			final Card card = m_caCardAdapter.getItem(_iPosition);

			TaskExecutor.executeAsynchronous(new Runnable()
			{
				@Override
				public void run()
				{
					PersonData personData = m_pbscDataConnector.getPersonDataForPersonId(card.getPersonId());
					ArrayList<Booking> alBookings = m_pbscDataConnector.slitteProGetBookings(personData, false);

					// When no bookings are returned, nothing is stored and no activity starts.
					// Otherwise the person data is set app-wide before the activity starts, and
					// the start call is made from the background thread.
					if (alBookings != null)
					{
						SlitteApp.setPersonData(personData);

						Intent intent = new Intent(m_Activity, OpenCardBookingsActivity.class);
						intent.putExtra(OpenCardBookingsActivity.INTENT_EXTRA_CARD_DATA, card);
						intent.putParcelableArrayListExtra(OpenCardBookingsActivity.INTENT_EXTRA_BOOKING_DATA, alBookings);
						m_Activity.startActivity(intent);
					}
				}
			});
		}
	}

}
