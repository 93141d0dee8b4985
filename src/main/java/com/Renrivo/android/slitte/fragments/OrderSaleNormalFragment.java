/*
 * Builds the order-review screen: a list of the ordered article groups, a table-number field, an
 * optional comment, a net-payment checkbox and the order button. When the activity is ready, the
 * fragment reads the shared order list from OrderArticleResManager and then runs init(), which
 * wires every listener and decides which controls are enabled or visible. On an order tap the
 * table number is parsed and stored, each article group is checked against its allowed tables, and
 * only a fully valid order is sent through PayBitSystemConnector. The first order outside the pro
 * build goes through a confirmation dialog first. Comment updates arrive over the Otto event bus,
 * which the fragment is registered on only while resumed.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IOrderUpdate;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.OrderAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.dialog.DialogOrderComment;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnCommentUpdateEvent;
import com.Renrivo.android.slitte.events.OnFacebookConnectEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.widgets.FontFitTextView;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Passes itself to OrderAdapter as the IOrderUpdate target, so the price text is set through
 * updateTotalPrice.
 */
public class OrderSaleNormalFragment extends Fragment implements IOrderUpdate
{
	private Button									m_btnOrder						= null;

	private Button									m_btnComment					= null;

	private EditText								m_etTableNumber					= null;

	private RelativeLayout							m_rlOrderInputTabelLayout		= null;

	private TextView								m_tvEditTextHint				= null;

	private TextView								m_tvOrderActivateNETPayment		= null;

	/**
	 * Mirrors the "net_payment_activated" preference; it is loaded in onActivityCreated and kept
	 * in step with the preference by the checkbox click handler.
	 */
	private boolean									m_bIsNETPaymentActivated		= false;

	private ImageView								m_ivOrderActivateNETPayment		= null;

	private LinearLayout							m_llOrderActivateNETPayment		= null;

	private FontFitTextView							m_fftvOrderCommentContent		= null;

	private TextView								m_tvTotalPrice					= null;

	private PayBitSystemConnector					m_pbscSystemConnector			= null;

	private OrderAdapter							m_oaOrderAdapter				= null;

	private ListView								m_lvOrderList					= null;

	/**
	 * Shared order list, keyed by a string per article group. The first article of each group
	 * decides table validity for the whole group.
	 */
	private LinkedHashMap<String, ArrayList<Article>>	m_lhmOrderlist				= null;

	/**
	 * Set by the order click from checkTablenumbers and set back to null by the runnable that
	 * shows it in a dialog.
	 */
	private String									m_strDialogText					= null;

	/**
	 * Refreshed in onActivityCreated as well as onCreate, because a retained fragment can be
	 * attached to a new activity after a configuration change.
	 */
	private Activity								m_activity						= null;

	public OrderSaleNormalFragment()
	{
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so its fields, across activity re-creation.
		setRetainInstance(true);
		m_activity = getActivity();
		m_pbscSystemConnector = PayBitSystemConnector.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing no parent means the root's layout parameters from the XML are not applied by the
		// inflater.
		View vOrderSaleNormalFragment = inflater.inflate(R.layout.activity_order_sale, null);

		m_lvOrderList = (ListView) vOrderSaleNormalFragment.findViewById(R.id.lvOrderOrder);
		m_btnOrder = (Button) vOrderSaleNormalFragment.findViewById(R.id.btnOrder);
		m_btnComment = (Button) vOrderSaleNormalFragment.findViewById(R.id.btnOrderComment);
		m_etTableNumber = (EditText) vOrderSaleNormalFragment.findViewById(R.id.etOrderInput);
		m_tvEditTextHint = (TextView) vOrderSaleNormalFragment.findViewById(R.id.tvOrderInputHint);
		m_ivOrderActivateNETPayment = (ImageView) vOrderSaleNormalFragment
				.findViewById(R.id.ivOrderActivateNETPayment);
		m_llOrderActivateNETPayment = (LinearLayout) vOrderSaleNormalFragment.findViewById(R.id.llOrderActivateNET);
		m_tvOrderActivateNETPayment = (TextView) vOrderSaleNormalFragment
				.findViewById(R.id.tvOrderActivateNETPayment);
		m_fftvOrderCommentContent = (FontFitTextView) vOrderSaleNormalFragment
				.findViewById(R.id.fftvOrderCommentContent);
		m_rlOrderInputTabelLayout = (RelativeLayout) vOrderSaleNormalFragment
				.findViewById(R.id.rlOrderInputTabelLayout);
		m_tvTotalPrice = (TextView) vOrderSaleNormalFragment.findViewById(R.id.tvOrderTotal);

		return vOrderSaleNormalFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		m_activity = getActivity();

		// Pro builds, or an "accept_tobit_card" value of 0 or less, hide the net-payment views and
		// show the comment line. init() later sets the layout's visibility again from the kiosk
		// settings, so what stays hidden here is the checkbox image and its text.
		if (SlitteApp.isSlittePro() || Preferences.getPreference(SlitteApp.getAppContext(), "accept_tobit_card", 0) <= 0)
		{
			m_ivOrderActivateNETPayment.setVisibility(View.GONE);
			m_llOrderActivateNETPayment.setVisibility(View.GONE);
			m_tvOrderActivateNETPayment.setVisibility(View.GONE);
			m_fftvOrderCommentContent.setVisibility(View.VISIBLE);
		}

		// Defaults to false when the preference was never written or was removed by unticking the
		// checkbox.
		m_bIsNETPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);

		m_lhmOrderlist = OrderArticleResManager.getInstance().getOrderList();
		// A kiosk default table number takes priority: it is filled in and locked, so the user
		// cannot order for another table.
		if (!TextUtils.isEmpty(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER",
				"")))
		{
			m_etTableNumber.setText(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER",
					""));
			m_etTableNumber.setEnabled(false);
		}
		else if (OrderArticleResManager.getInstance().getTableNumber() > 0 && !SlitteApp.isSlittePro())
		{
			// Without a kiosk default, a previously stored positive table number is shown again
			// and stays editable, except in the pro build.
			m_etTableNumber.setText("" + OrderArticleResManager.getInstance().getTableNumber());
			m_etTableNumber.setEnabled(true);
			m_tvEditTextHint.setVisibility(View.GONE);
			m_etTableNumber.setBackgroundColor(Color.WHITE);
		}

		init();
	}

	private void init()
	{
		Logger.enter();
		// The button starts disabled and is enabled further down only when a table number is
		// known, a kiosk default exists, or the order-location mode applies.
		m_btnOrder.setEnabled(false);

		// An empty order leaves the screen at once, and none of the listeners below are installed.
		if (m_lhmOrderlist.isEmpty())
		{
			m_activity.onBackPressed();
		}
		else
		{
			// The adapter receives this fragment as the IOrderUpdate target for price updates.
			m_oaOrderAdapter = new OrderAdapter(m_lvOrderList, m_activity, m_lhmOrderlist, this);

			m_btnComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.enter();
					DialogOrderComment doc = new DialogOrderComment(m_activity);
					doc.show();
				}
			});

			m_btnOrder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.enter();
					// Disabled straight away so repeated taps cannot send the order twice; each
					// failure path below enables it again.
					v.setEnabled(false);
					int iTableNumber;
					try
					{
						// Non-numeric text such as "A3" ends the tap here with the button enabled
						// again and nothing stored or sent.
						iTableNumber = Integer.parseInt(m_etTableNumber.getText().toString());
					}
					catch (NumberFormatException nfe)
					{
						nfe.printStackTrace();
						v.setEnabled(true);
						return;
					}
					OrderArticleResManager.getInstance().setTableNumber(iTableNumber, true);
					// Returns text only when some article group is not allowed at this table;
					// those groups are then marked with table check 2.
					m_strDialogText = checkTablenumbers(m_etTableNumber.getText().toString());
					if (m_strDialogText != null)
					{
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogManager.showOkDialog(m_activity, m_strDialogText, null, true);
								m_strDialogText = null;
								// the lines of the invalid articles are greyed
								m_oaOrderAdapter.notifyDataSetChanged();
							}
						});
						// The button comes back only if a table number is entered and at least one
						// article is still valid.
						if (!TextUtils.isEmpty(m_etTableNumber.getText().toString())
								&& OrderArticleResManager.getInstance().orderHasValidArticles())
						{
							m_btnOrder.setEnabled(true);
						}
						OrderArticleResManager.getInstance().setOrderSendOK(false);
					}
					else
					{
						// The "first_order" flag defaults to true and is cleared only when OK is
						// tapped in the first-order dialog.
						boolean bFirstOrder = Preferences.getPreference(SlitteApp.getAppContext(), "first_order", true);

						if (!SlitteApp.isSlittePro() && bFirstOrder)
						{
							m_activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Logger.enter();
									DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);

											// The second argument is 0 when no takeaway type is
											// set or the type is Pickup, and -1 for any other
											// type; the same choice appears in the direct path
											// below.
											if (OrderArticleResManager.getInstance().getTKWYOrderType() == null)
											{
												m_pbscSystemConnector.sendOrderRequest(m_activity, 0);
											}
											else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup)
											{
												m_pbscSystemConnector.sendOrderRequest(m_activity, 0);
											}
											else
											{
												m_pbscSystemConnector.sendOrderRequest(m_activity, -1);
											}
											// The send flag is read right after the request here,
											// so a successful send from the dialog closes the
											// activity with RESULT_OK.
											if (OrderArticleResManager.getInstance().getOrderSendOk())
											{
												OrderArticleResManager.getInstance().setOrderSendOK(false);
												m_pbscSystemConnector.dismissDialog();
												m_activity.setResult(Activity.RESULT_OK);
												m_activity.finish();
											}
										}
									};

									DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											// Cancel leaves the order unsent and only makes the
											// button usable again.
											m_btnOrder.setEnabled(true);
										}
									};

									DialogManager.showFirstOrderDialog(m_activity, oclOk, oclCancel);
								}
							});
						}
						else if (OrderArticleResManager.getInstance().getTKWYOrderType() == null)
						{
							// Outside the first-order dialog, the order is sent directly with the
							// same type-dependent argument.
							m_pbscSystemConnector.sendOrderRequest(m_activity, 0);
						}
						else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup)
						{
							m_pbscSystemConnector.sendOrderRequest(m_activity, 0);
						}
						else
						{
							m_pbscSystemConnector.sendOrderRequest(m_activity, -1);
						}
					}

					// This is read right after the request call. In the first-order dialog path it
					// is read before OK has been tapped, so that path finishes in the dialog's OK.
					if (OrderArticleResManager.getInstance().getOrderSendOk())
					{
						OrderArticleResManager.getInstance().setOrderSendOK(false);
						m_pbscSystemConnector.dismissDialog();
						m_activity.setResult(Activity.RESULT_OK);
						m_activity.finish();
					}
					else
					{
						OrderArticleResManager.getInstance().setOrderSendOK(false);
						if (m_strDialogText != null)
						{
							m_activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									DialogManager.showOkDialog(m_activity, m_strDialogText, null, true);
									m_strDialogText = null;
								}
							});
							if (!TextUtils.isEmpty(m_etTableNumber.getText().toString())
									&& OrderArticleResManager.getInstance().orderHasValidArticles())
							{
								m_btnOrder.setEnabled(true);
							}
							OrderArticleResManager.getInstance().setOrderSendOK(false);
						}
					}
				}
			});


			m_etTableNumber.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// The field counts as a number as soon as its text contains at least one digit
					// anywhere. For example, "a1" enables the button here, although parsing it on
					// the order tap fails.
					char[] chars =
					{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
					boolean bIsANumber = false;

					// Each digit found sets the changed flag again, so checkTablenumbers re-checks
					// every article group on the next order tap.
					for (char c : chars)
					{
						if (m_etTableNumber.getText().toString().contains("" + c))
						{
							m_btnOrder.setEnabled(true);
							bIsANumber = true;
							m_tvEditTextHint.setVisibility(View.GONE);
							m_etTableNumber.setBackgroundColor(Color.WHITE);
							OrderArticleResManager.getInstance().setLastCheckedTablenumberChanged(true);
						}
					}

					// Text with no digit, including an empty field, disables ordering and shows
					// the hint over a transparent field.
					if (!bIsANumber)
					{
						m_btnOrder.setEnabled(false);
						m_tvEditTextHint.setVisibility(View.VISIBLE);
						m_etTableNumber.setBackgroundColor(Color.TRANSPARENT);
					}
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

			// The adapter is attached only after it has been built above.
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_lvOrderList.setAdapter(m_oaOrderAdapter);
				}
			});

			boolean bFBAccountIsLinked = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false);
			boolean bIsNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(),
					"net_payment_activated_for_kiosk_mode", false);

			// The checkbox row is offered only outside kiosk mode and when net payment for kiosk
			// mode is not set.
			if (!SlitteApp.isKioskMode() && !bIsNetPaymentActivatedForKioskMode)
			{
				m_llOrderActivateNETPayment.setVisibility(View.VISIBLE);
				// The box is shown ticked only when both the stored activation and a linked
				// Facebook account are present.
				if (!m_bIsNETPaymentActivated || !bFBAccountIsLinked)
				{
					m_ivOrderActivateNETPayment.setImageResource(R.drawable.checkbox_normal);
				}
				else
				{
					m_ivOrderActivateNETPayment.setImageResource(R.drawable.checkbox_checked);
				}
			}
			else
			{
				m_llOrderActivateNETPayment.setVisibility(View.GONE);
			}

			m_llOrderActivateNETPayment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Read again on every tap, because the account can become linked while this
					// screen is open.
					boolean bFBAccountIsLinked = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false);

					// Unticking removes the preference rather than writing false, which the false
					// default at load time reads the same way.
					if (m_bIsNETPaymentActivated)
					{
						m_bIsNETPaymentActivated = false;
						Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
						m_ivOrderActivateNETPayment.setImageResource(R.drawable.checkbox_normal);
					}
					else if (bFBAccountIsLinked)
					{
						m_bIsNETPaymentActivated = true;
						Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
						m_ivOrderActivateNETPayment.setImageResource(R.drawable.checkbox_checked);
					}
					else
					{
						{
							ICallback callbackOk = new ICallback()
							{
								@Override
								public void callback()
								{
									// Once the Facebook connect succeeds, the linked accounts are
									// fetched on a background thread. Their callback stores the
									// activation, and because it may run off the main thread, it
									// posts the image change to the UI thread.
									TaskExecutor.executeAsynchronous(new Runnable()
									{
										@Override
										public void run()
										{
											SlitteDataConnector sdc = new SlitteDataConnector();
											sdc.getLinkedAccounts(m_activity, R.string.link_tobit_card_to_facebook_order_text, new ICallback()
											{
												@Override
												public void callback()
												{
													m_bIsNETPaymentActivated = true;
													Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);

													m_activity.runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															m_ivOrderActivateNETPayment.setImageResource(R.drawable.checkbox_checked);
														}
													});
												}
											});
										}
									});
								}
							};

							// Without a linked account, the box is not ticked here. A connect
							// request is posted on the event bus, carrying the callback above.
							EventBus.getInstance().post(
									new OnFacebookConnectEvent(getString(R.string.facebook_connect_dialog_text), callbackOk, null, true));
						}
					}
				}
			});

			// A stored table number of 1 or more, outside the pro build, allows ordering right
			// away as long as some article is still valid.
			if (OrderArticleResManager.getInstance().getTableNumber() > 0 && !SlitteApp.isSlittePro()
					&& OrderArticleResManager.getInstance().orderHasValidArticles())
			{
				m_btnOrder.setEnabled(true);
			}
			// A kiosk default table number enables ordering unconditionally and shows the field as
			// filled.
			if (!TextUtils.isEmpty(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", "")))
			{
				m_btnOrder.setEnabled(true);
				m_tvEditTextHint.setVisibility(View.GONE);
				m_etTableNumber.setBackgroundColor(Color.WHITE);
			}

			// In order-location mode the table input is hidden and no table is needed.
			if (SlitteApp.isOrderLocation())
			{
				m_rlOrderInputTabelLayout.setVisibility(View.GONE);
				m_btnOrder.setEnabled(true);

				// Setting a new listener replaces the table-checking order listener installed
				// above, so here a tap only moves on to the delivery address fragment.
				m_btnOrder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						m_btnOrder.setEnabled(false);

						((OrderSaleActivity) m_activity).setFragment(Fragment.instantiate(m_activity,
								OrderDeliveryAddressFragment.class.getName(), null));
					}
				});
			}
		}
	}

	/**
	 * Otto calls this only between onResume and onPause, while the fragment is registered on the
	 * bus.
	 */
	@Subscribe
	public void onCommentUpdate(OnCommentUpdateEvent _event)
	{
		Logger.enter();
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.enter();
				m_fftvOrderCommentContent.setText(getString(R.string.order_comment_content)
						+ OrderArticleResManager.getInstance().getComment());
				m_fftvOrderCommentContent.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onResume()
	{
		Logger.enter();
		super.onResume();

		// Registration is paired with the unregister in onPause, so events never reach a paused
		// fragment.
		EventBus.getInstance().register(this);
	}

	@Override
	public void onPause()
	{
		Logger.enter();
		super.onPause();

		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onDestroy()
	{
		Logger.enter();
		super.onDestroy();
	}

	@Override
	public void updateTotalPrice(String _strPrice)
	{
		Logger.enter();

		// Guards calls that arrive before onCreateView has found the price view.
		if (m_tvTotalPrice != null)
		{
			m_tvTotalPrice.setVisibility(View.VISIBLE);
			m_tvTotalPrice.setText(_strPrice);
		}
	}

	/**
	 * Marks each article as valid (1) or invalid (2) for the given table and
	 * returns the dialog text for invalid articles, or null if all are valid.
	 */
	private String checkTablenumbers(String _strTablenumber)
	{
		Logger.enter();
		// Stays null when the field is empty or every checked group is valid, so the order click
		// treats both cases as "no dialog".
		String strReturn = null;

		// In order-location mode every article is marked valid (1) and no dialog text is produced.
		if (SlitteApp.isOrderLocation())
		{
			LinkedHashMap<String, ArrayList<Article>> lhmOrderlist = OrderArticleResManager.getInstance().getOrderList();
			Iterator<String> itOrder = lhmOrderlist.keySet().iterator();
			String strActualOrder = null;
			ArrayList<Article> alActualOrderList = null;

			while (itOrder.hasNext())
			{
				strActualOrder = itOrder.next();
				alActualOrderList = lhmOrderlist.get(strActualOrder);

				for (Article article : alActualOrderList)
				{
					article.setTableCheck(1);
				}
			}
		}
		else
		{
			boolean bTablenumberChanged = false;
			int iArticleCount = 0;
			String strDialogText = getString(R.string.invalid_article_in_order);
			String strArticleText = getString(R.string.article_text);
			String strAreText = getString(R.string.are_text);
			String strIsText = getString(R.string.is_text);

			// An empty table number skips all checks and leaves the article marks unchanged.
			if (TextUtils.isEmpty(_strTablenumber))
			{
				strReturn = null;
			}

			else
			{
				// The changed flag is used once and reset, so the next call only checks groups
				// that are still unchecked (0).
				if (OrderArticleResManager.getInstance().hasLastCheckedTablenumberChanged())
				{
					bTablenumberChanged = true;
					OrderArticleResManager.getInstance().setLastCheckedTablenumberChanged(false);
				}

				LinkedHashMap<String, ArrayList<Article>> lhmOrderlist = OrderArticleResManager.getInstance().getOrderList();
				Iterator<String> itOrder = lhmOrderlist.keySet().iterator();
				String strActualOrder = null;
				ArrayList<Article> alActualOrderList = null;

				while (itOrder.hasNext())
				{
					strActualOrder = itOrder.next();
					alActualOrderList = lhmOrderlist.get(strActualOrder);

					// Empty or missing groups are skipped and add nothing to the count.
					if (alActualOrderList != null && !alActualOrderList.isEmpty())
					{
						Article article = alActualOrderList.get(0);

						// A group already marked 1 or 2 is checked again only after the table
						// number changed; otherwise its earlier mark stands and it is not counted.
						if (article != null && (article.getTableCheck() == 0 || bTablenumberChanged))
						{
							if (!isValidTable(_strTablenumber, article.getTables()))
							{
								// The first invalid group puts its article name in the message,
								// and a second one replaces it with the generic article text. For
								// example, invalid groups "Pizza" with 2 items and "Salad" with 1
								// item give a count of 3 and the article text.
								if (strReturn != null)
								{
									strReturn = strArticleText;
								}
								else
								{
									strReturn = article.getArticleName();
								}

								// Counts every item in the invalid group, not just its first
								// article.
								iArticleCount += alActualOrderList.size();
								for (Article article1 : alActualOrderList)
								{
									article1.setTableCheck(2);
								}
							}
							else
							{
								for (Article article1 : alActualOrderList)
								{
									article1.setTableCheck(1);
								}
							}
						}
					}
				}

				if (strReturn != null)
				{
					// Fills the dialog text with the count, the name or article text, and the
					// plural or singular verb. For example, one invalid group with 1 item gives
					// the count 1, its name and the singular text.
					strReturn = String.format(strDialogText, iArticleCount, strReturn, iArticleCount > 1 ? strAreText : strIsText);
				}
			}
		}
		return strReturn;
	}

	/**
	 * Checks the table number against a list of single tables and ranges
	 * ("from-to") separated by ',' or ';'. An empty list allows every table.
	 */
	private boolean isValidTable(String _strTablenumber, String _strTableString)
	{
		Logger.enter();
		boolean bReturn = false;

		// An empty or null table list means the article has no table restriction.
		if (TextUtils.isEmpty(_strTableString))
		{
			bReturn = true;
		}
		else
		{
			// Spaces are removed before splitting, so "1-5, 7;9" becomes the entries "1-5", "7"
			// and "9".
			String[] straValidTablenumbers = _strTableString.replace(" ", "").split("[,;]");
			if (straValidTablenumbers != null)
			{
				for (String s : straValidTablenumbers)
				{
					// An entry without a dash gives one part; "a-b" gives two. An entry with more
					// dashes, such as "1-2-3", matches nothing.
					String[] straRange = s.split("-");

					if (straRange != null && (straRange.length == 1))
					{
						// Single entries are compared as strings, so table "7" matches "7" but not
						// "07".
						if (straRange[0].length() > 0 && _strTablenumber.equals(straRange[0]))
						{
							bReturn = true;
							break;
						}
					}
					else if (straRange != null && (straRange.length == 2))
					{
						// An entry such as "-3" splits into an empty first part and is skipped.
						if (straRange[0].length() > 0 && straRange[1].length() > 0)
						{
							try
							{
								int iFromTable = Integer.parseInt(straRange[0]);
								int iToTable = Integer.parseInt(straRange[1]);
								int iTablenumber = Integer.parseInt(_strTablenumber);
								// A range needs its start strictly below its end, so "5-5" or
								// "9-3" accepts no table. Table 12 against "10-20" is accepted;
								// any part that does not parse only skips this entry.
								if (iFromTable < iToTable && iTablenumber >= iFromTable && iTablenumber <= iToTable)
								{
									bReturn = true;
									break;
								}
							}
							catch (NumberFormatException nfe)
							{
								nfe.printStackTrace();
							}
						}
					}
				}
			}
		}
		return bReturn;
	}
}
