/*
 * Shows the unpaid orders returned by PayBitSystemConnector in a list, with a text that is visible
 * only when there are none. onCreate caches the activity and the connector singleton, and
 * onCreateView binds the text and list views. reload fetches the orders and builds the adapter on
 * a background task, then binds the adapter and toggles the text on the UI thread. Reload runs
 * when the activity is created, on every resume, and on each notification event received while the
 * fragment is registered on the two event buses between onResume and onPause.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.adapters.UnpaidOrderAdapter;
import com.Renrivo.android.slitte.data.model.UnpaidOrder;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ProOpenBookingFragment extends Fragment
{
   private TextView                     m_tvNoBookingsText         = null;
   private ListView                     m_lvAllBookingsList        = null;
   private UnpaidOrderAdapter           m_baAllUnpaidOrders        = null;
   /**
    * Captured in onCreate and passed as the context to every UnpaidOrderAdapter built by reload.
    */
   private Activity                     m_activity                 = null;
   private ArrayList<UnpaidOrder>       m_alUnpaidOrder            = null;
   private PayBitSystemConnector        m_pbscSystemConnector      = null;

   public ProOpenBookingFragment()
   {
      Logger.enter();
   }

   @Override
   public void onCreate(Bundle _savedInstanceState)
   {
      Logger.enter();
      super.onCreate(_savedInstanceState);

      m_activity = getActivity();
      m_pbscSystemConnector = PayBitSystemConnector.getInstance();
   }

   @Override
   public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
   {
      Logger.enter();

      View vProOpenBookingFragment = _inflater.inflate(R.layout.slitte_pro_unpaid_orders, null);

      m_tvNoBookingsText = (TextView) vProOpenBookingFragment.findViewById(R.id.tvSlitteProUnpaidOrderNoOrderText);
      m_lvAllBookingsList = (ListView) vProOpenBookingFragment.findViewById(R.id.lvSlitteProUnpaidOrderList);
      return vProOpenBookingFragment;
   }

   @Override
   public void onActivityCreated(Bundle _savedInstanceState)
   {
      Logger.enter();
      super.onActivityCreated(_savedInstanceState);

      // On first display this reload and the one in onResume both run, so two fetches are started
      // back to back.
      reload();
   }

   @Override
   public void onResume()
   {
      Logger.enter();
      super.onResume();

      // Paired with the unregister calls in onPause, so onShowNotification can only trigger
      // reloads while the fragment is resumed.
      EventBus.getInstance().register(this);
      EventBus.getNotificationInstance().register(this);

      reload();
   }

   @Override
   public void onPause()
   {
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

   private void reload()
   {
      Logger.enter();

      TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... _params)
         {
            Logger.enter();
            // get all unpaid orders
            m_alUnpaidOrder = m_pbscSystemConnector.slitteProGetUnpaidOrders(true);

            // The adapter is built here on the background thread from the fetched list;
            // onPostExecute calls count() on this field without a null check, so it relies on this
            // line having run.
            m_baAllUnpaidOrders = new UnpaidOrderAdapter(m_activity, m_alUnpaidOrder);
            return null;
         }

         @Override
         protected void onPostExecute(Void _result)
         {
            // Hides the text when there are orders and shows it again when there are none.
            if (m_baAllUnpaidOrders.count() > 0)
            {
               m_tvNoBookingsText.setVisibility(View.GONE);
            }
            else
            {
               m_tvNoBookingsText.setVisibility(View.VISIBLE);
            }

            // Each reload replaces the list's previous adapter with the freshly built one.
            m_lvAllBookingsList.setAdapter(m_baAllUnpaidOrders);
         }
      }, new Void[0]);
   }

   // reload the orders whenever a notification is shown
   @Subscribe
   public void onShowNotification(OnShowNotificationEvent _event)
   {
      Logger.enter();
      reload();
   }
}
