package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnOrderServiceStartSelectionEvent;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Basket of a TKWY order: besides the articles and the name, the user chooses pick-up, delivery
 * (OrderTKWYAddressFragment asks for the address) or service (the service list shows the places;
 * the chosen one is shown here) and the time. The times come with the TKWYData, loaded when the
 * order has none yet. Once a time is chosen, the activity's send button is enabled.
 */
public class OrderSaleTKWYFragment extends OrderSaleDeliveryFragment
{
	public OrderSaleTKWYFragment()
	{
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected void initOrderTypes()
	{
		Logger.enter();
		m_btnService.setVisibility(View.VISIBLE);
		m_rgTimes.setVisibility(View.VISIBLE);

		// A place chosen in the service list makes this a service order.
		OnTKWYServiceSelectedEvent serviceSelectedEvent = OrderArticleResManager.getInstance().getSErviceSelectedEventFromStack();
		if (serviceSelectedEvent != null && OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Service)
		{
			showInfo(serviceSelectedEvent.getPlaceName());
		}

		m_btnPickup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Pickup);
				TKWYData tkwyData = OrderArticleResManager.getInstance().getTKWYData();
				showInfo(tkwyData != null ? tkwyData.getPickUpMessage() : null);
			}
		});

		m_btnDelivery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Delivery);
				((OrderSaleActivity) m_activity).setFragment(Fragment.instantiate(m_activity,
						OrderTKWYAddressFragment.class.getName(), null));
			}
		});

		m_btnService.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				TKWYData tkwyData = OrderArticleResManager.getInstance().getTKWYData();
				if (tkwyData != null)
				{
					OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Service);
					EventBus.getInstance().post(new OnOrderServiceStartSelectionEvent(tkwyData.getPlaces()));
				}
			}
		});

		OrderTimeFragment.addTimeRadioButtons((FragmentActivity) m_activity, m_rgTimes);
	}

	/**
	 * Without TKWYData the times are loaded now that the activity takes the events (the block
	 * timer starts with them).
	 */
	@Override
	public void onResume()
	{
		Logger.enter();
		super.onResume();
		if (OrderArticleResManager.getInstance().getTKWYData() == null)
		{
			TaskExecutor.executeAsynchronous(new Runnable()
			{
				@Override
				public void run()
				{
					Logger.enter();
					m_pbscConnector.addPickUpTimes(m_activity);
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_rgTimes != null)
							{
								OrderTimeFragment.addTimeRadioButtons((FragmentActivity) m_activity, m_rgTimes);
							}
						}
					});
				}
			});
		}
	}

	private void showInfo(String _strInfo)
	{
		Logger.enter();
		m_tvInfo.setText(_strInfo);
		m_tvInfo.setVisibility(_strInfo != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * The send button is enabled only while a time is chosen.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu _menu)
	{
		Logger.enter();
		MenuItem miSend = _menu.findItem(R.id.menu_btn_ok_order_send);
		if (miSend != null && m_rgTimes != null)
		{
			boolean bTimeChosen = m_rgTimes.getCheckedRadioButtonId() != -1;
			miSend.setVisible(bTimeChosen);
			miSend.setEnabled(bTimeChosen);
		}
	}
}
