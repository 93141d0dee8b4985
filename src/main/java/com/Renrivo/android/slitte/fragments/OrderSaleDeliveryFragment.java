/*
 * The shared order state is kept in OrderArticleResManager, and PayBitSystemConnector loads the
 * pick-up times. Android calls the lifecycle methods in order: onCreate keeps the activity and
 * connector, onCreateView binds the views, and onActivityCreated checks the basket, attaches the
 * adapter, then runs initName and initOrderTypes. The fields are protected and initOrderTypes is
 * overridable so a subclass can reuse the views and change the order-type buttons. The host
 * activity must be an OrderSaleActivity, because the click handlers cast to it.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.IOrderUpdate;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.OrderAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Basket of a delivery service order: the articles with their total and the orderer's name. The
 * order is picked up (the pick-up times are loaded, then OrderTimeFragment shows them) or
 * delivered (OrderDeliveryAddressFragment asks for the address).
 */
public class OrderSaleDeliveryFragment extends SherlockFragment implements IOrderUpdate
{
	/**
	 * Set in onCreate. Used for the back press, the UI-thread hop and fragment switches.
	 */
	protected Activity					m_activity			= null;
	/**
	 * The shared connector instance. The pick-up handler calls it on a worker thread.
	 */
	protected PayBitSystemConnector		m_pbscConnector		= null;

	/**
	 * These views are set in onCreateView and stay null before it. The subclass also uses
	 * m_rgTimes, m_btnService and m_tvInfo.
	 */
	protected ListView					m_lvOrderList		= null;
	protected TextView					m_tvTotalPrice		= null;
	protected TextView					m_tvInfo			= null;
	protected EditText					m_etName			= null;
	protected RadioGroup				m_rgTimes			= null;
	protected Button					m_btnPickup			= null;
	protected Button					m_btnDelivery		= null;
	protected Button					m_btnService		= null;

	public OrderSaleDeliveryFragment()
	{
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		m_activity = getActivity();
		m_pbscConnector = PayBitSystemConnector.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.enter();
		// A null root means the fragment manager attaches the view itself.
		View vOrderSaleService = inflater.inflate(R.layout.fragment_order_sale_service, null);
		m_lvOrderList = (ListView) vOrderSaleService.findViewById(R.id.lvOrderSaleService);
		m_tvTotalPrice = (TextView) vOrderSaleService.findViewById(R.id.tvOrderSaleServiceTotal);
		m_tvInfo = (TextView) vOrderSaleService.findViewById(R.id.tvOrderSaleServiceInfo);
		m_etName = (EditText) vOrderSaleService.findViewById(R.id.etOrderSaleServiceName);
		m_rgTimes = (RadioGroup) vOrderSaleService.findViewById(R.id.rgOrderSaleServiceTimes);
		m_btnPickup = (Button) vOrderSaleService.findViewById(R.id.btnOrderSaleServicePickup);
		m_btnDelivery = (Button) vOrderSaleService.findViewById(R.id.btnOrderSaleServiceDelivery);
		m_btnService = (Button) vOrderSaleService.findViewById(R.id.btnOrderSaleServiceService);
		return vOrderSaleService;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		// An empty basket leaves the screen at once.
		LinkedHashMap<String, ArrayList<Article>> lhmOrderlist = OrderArticleResManager.getInstance().getOrderList();
		if (lhmOrderlist.isEmpty())
		{
			// Returning here skips the adapter and both init calls, so no listeners are set.
			m_activity.onBackPressed();
			return;
		}
		// Passing this as IOrderUpdate lets the adapter push each new total through
		// updateTotalPrice.
		m_lvOrderList.setAdapter(new OrderAdapter(m_lvOrderList, m_activity, lhmOrderlist, this));

		initName();
		initOrderTypes();
	}

	/**
	 * The name is taken from OrderArticleResManager, else from the "tkwy_name" preference; each
	 * change is stored in both.
	 */
	private void initName()
	{
		Logger.enter();
		String strName = OrderArticleResManager.getInstance().getEditTextName();
		if (TextUtils.isEmpty(strName))
		{
			strName = Preferences.getPreference(SlitteApp.getAppContext(), "tkwy_name", "");
		}
		// Only a non-empty name is written back, so an empty preference leaves the field blank and
		// the manager untouched.
		if (!TextUtils.isEmpty(strName))
		{
			OrderArticleResManager.getInstance().setTKWYName(strName);
			m_etName.setText(strName);
		}
		m_etName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Logger.enter();
				// Runs on every keystroke: typing "Ann" stores "A", then "An", then "Ann" in both
				// places.
				OrderArticleResManager.getInstance().setTKWYName(s.toString());
				Preferences.setPreference(SlitteApp.getAppContext(), "tkwy_name", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Nothing to do
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Nothing to do
			}
		});
	}

	/**
	 * Pick-up loads the pick-up times (delivery service type 1) and shows them; delivery asks for
	 * the address.
	 */
	protected void initOrderTypes()
	{
		Logger.enter();
		m_btnPickup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				// Disabled so a second tap cannot start another load and push a second time
				// fragment.
				m_btnPickup.setEnabled(false);
				// The order type is recorded on the UI thread before the background load starts.
				OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Pickup);
				TaskExecutor.executeAsynchronous(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.enter();
						// The service type is set first, then the pick-up times are loaded for it.
						m_pbscConnector.setDeliverserviceType(1);
						// This call blocks the worker thread, so the fragment switch below happens
						// only after it returns.
						m_pbscConnector.addPickUpTimes(m_activity);
						// Fragment transactions must run on the UI thread, so the switch is posted
						// back there.
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								((OrderSaleActivity) m_activity).setFragment(Fragment.instantiate(m_activity,
										OrderTimeFragment.class.getName(), null));
							}
						});
					}
				});
			}
		});

		m_btnDelivery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Delivery needs no loading, so the address fragment replaces this one at once.
				Logger.enter();
				((OrderSaleActivity) m_activity).setFragment(Fragment.instantiate(m_activity,
						OrderDeliveryAddressFragment.class.getName(), null));
			}
		});
	}

	@Override
	public void updateTotalPrice(String _strPrice)
	{
		Logger.enter();
		// May be called before onCreateView has set the view; the price is dropped then.
		if (m_tvTotalPrice != null)
		{
			// The total is hidden until the first price arrives and then stays visible.
			m_tvTotalPrice.setVisibility(View.VISIBLE);
			m_tvTotalPrice.setText(_strPrice);
		}
	}
}
