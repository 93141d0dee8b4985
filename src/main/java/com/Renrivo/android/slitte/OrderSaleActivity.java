/*
 * Runs the order-sending flow by swapping one of several fragments into a single container and
 * driving a send/next menu item whose title, visibility and enabled state follow the current
 * fragment. Order data is shared through the OrderArticleResManager singleton, which onCreate
 * clears and the fragments fill; submission and cancellation go through the PayBitSystemConnector
 * singleton, mostly inside TaskExecutor runnables. Event bus subscriptions, live between onResume
 * and onPause, switch fragments, react to address validation, start the block timer and handle
 * Facebook login. Back from a step fragment returns to the mode's start fragment, while back from
 * a start fragment cancels the TKWY order and finishes.
 */
package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.slitte.adapters.OrderServiceAdapter;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.events.OnFBWorkingEvent;
import com.Renrivo.android.slitte.events.OnFacebookConnectEvent;
import com.Renrivo.android.slitte.events.OnOrderServiceStartSelectionEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnStartTimerEvent;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.fragments.OrderSaleDeliveryFragment;
import com.Renrivo.android.slitte.fragments.OrderSaleNormalFragment;
import com.Renrivo.android.slitte.fragments.OrderSaleTKWYFragment;
import com.Renrivo.android.slitte.fragments.OrderTKWYAddressFragment;
import com.Renrivo.android.slitte.fragments.OrderTimeFragment;
import com.Renrivo.android.slitte.fragments.ServiceListFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The OrderSale Activity.
 * 
 */
public class OrderSaleActivity extends SherlockFragmentActivity {

	public static final String INTENT_EXTRA_ARTICLEGROUP_DATA = "INTENT_EXTRA_ARTICLEGROUP_DATA";
	private FragmentManager m_fmManager = null;
	/**
	 * Countdown started by tkwyStartTimer; it is replaced on each start, stopped in onDestroy and
	 * cancelled when back leaves the activity.
	 */
	private Timer m_TKWYTimer = null;
	/**
	 * Fragment currently in rlOrderSaleContainer. Its class name, matched by substring, decides
	 * back navigation, result routing and address events, so it must be non-null from onCreate on.
	 */
	private Fragment m_activeFragment = null;
	/**
	 * Created in onCreate and only handed out by getResultIntent; setResult below passes RESULT_OK
	 * without it.
	 */
	private Intent m_returnIntent = null;
	/**
	 * Null until onCreateOptionsMenu runs, which is why setFragment and
	 * onDeliveryAddressValidation check it. Its title ("next", "ok" or empty) selects the branch
	 * taken in onOptionsItemSelected.
	 */
	private MenuItem m_miBtnOkOrderSend = null;
	private OrderServiceAdapter m_osaAdapter = null;
	/**
	 * Created in onCreate only in delivery-service mode and null otherwise; this same instance is
	 * shown once the delivery address has been validated.
	 */
	private Fragment m_fOrderTimeFragmentForDelivery = null;
	private UiLifecycleHelper m_uiHelper = null;
	/**
	 * Set when a "next" tap passes local address validation, so onDeliveryAddressValidation acts
	 * only on events that follow such a tap; it is cleared once the event is handled or the
	 * address fails.
	 */
	private boolean m_bIsReadyToSend = false;
	private PayBitSystemConnector m_pbscConnector = null;
	/**
	 * Last dialog opened here; it is checked before showing another so repeated taps do not stack
	 * dialogs, and it is dismissed and cleared in onBackPressed.
	 */
	private Dialog m_dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordersale_container);
		// Clears the order type, TKWY data and address left in the singleton by an earlier order,
		// so every new flow starts without them.
		OrderArticleResManager.getInstance().setTKWYData(null);	
		OrderArticleResManager.getInstance().setOrderType(null);
		OrderArticleResManager.getInstance().setTKWYAddress(null);
		
		m_pbscConnector = PayBitSystemConnector.getInstance();
		
		// The helper must receive each lifecycle call to keep the Facebook session in step;
		// onResume, onPause, onDestroy, onSaveInstanceState and onActivityResult all forward to it
		// below.
		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		m_uiHelper.onCreate(savedInstanceState);
		
		// Makes sure an active Facebook session exists: it is restored from saved state when
		// possible, otherwise created new, and a stored access token is reused on it.
		Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, FacebookManager.DEFAULT_CALLBACK, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            FacebookManager.reuseOldAccessToken(session, FacebookManager.DEFAULT_CALLBACK);
           
            Session.setActiveSession(session);
            // Only a session that already has a loaded token is opened here; sessions in any other
            // state stay closed until FacebookManager.login runs in facebookConnect.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(FacebookManager.DEFAULT_CALLBACK));
            }
        }

		m_fmManager = getSupportFragmentManager();
		m_returnIntent = new Intent();
		

		getSupportActionBar().setHomeButtonEnabled(true);
		// android.R.id.home exists only from Honeycomb on, so the padding is set only on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			((ImageView)findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(SlitteApp.getAppContext().getString(R.string.order_text));

		// Start activity with Fragment
		if (SlitteApp.isTKWY()) {
			// TKWY mode is checked first, then delivery service; every other mode starts with the
			// normal fragment.
			m_activeFragment = Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(), null);
		} else if (SlitteApp.isDeliverService()) {
			m_activeFragment = Fragment.instantiate(this, OrderSaleDeliveryFragment.class.getName(), null);
			// Built now but shown only later, from onDeliveryAddressValidation, after the delivery
			// address is confirmed and times are ready.
			m_fOrderTimeFragmentForDelivery = Fragment.instantiate(this, OrderTimeFragment.class.getName(), null);
		} else {
			m_activeFragment = Fragment.instantiate(this, OrderSaleNormalFragment.class.getName(), null);
		}
		FragmentTransaction ftTransactionObject = m_fmManager.beginTransaction();
		// add is used because the container is still empty; every later switch in setFragment uses
		// replace.
		ftTransactionObject.add(R.id.rlOrderSaleContainer, m_activeFragment);
		ftTransactionObject.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.enter();

		getSupportMenuInflater().inflate(R.menu.menu_order_okay_send, menu);

		m_miBtnOkOrderSend = menu.findItem(R.id.menu_btn_ok_order_send);

		if (SlitteApp.isTKWY()) {
			// In TKWY mode the send item starts disabled; setFragment enables it only when the
			// delivery address fragment is shown.
			m_miBtnOkOrderSend.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Logger.enter();

		// Three cases: home acts like back, send in TKWY or delivery-service mode, and send in
		// order-location mode. Each ends in super except the empty-title return.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_btn_ok_order_send && (SlitteApp.isTKWY() || SlitteApp.isDeliverService())) {
			Logger.enter();
			// Disabled before any check so a second tap is ignored while this one is handled; each
			// blocking dialog's OK handler enables it again.
			m_miBtnOkOrderSend.setEnabled(false);
			// setFragment gives the item an empty title for the time fragment; in that case it is
			// hidden and false is returned without calling super.
			if (TextUtils.isEmpty(m_miBtnOkOrderSend.getTitle())) {
				m_miBtnOkOrderSend.setVisible(false);
				return result;
			} else {
				// An empty name always blocks outside TKWY mode; in TKWY mode it blocks only when
				// the order type is not Pickup. Example: TKWY with Pickup and no name goes on to
				// send, delivery service with no name shows the dialog.
				String strTKWYName = OrderArticleResManager.getInstance().getEditTextName();
				// Wenn leer, alert anzeigen
				if (TextUtils.isEmpty(strTKWYName) && !SlitteApp.isTKWY()) {
					DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Logger.enter();
							m_miBtnOkOrderSend.setEnabled(true);
							dialog.dismiss();
						}
					};
					if(m_dialog == null ||!m_dialog.isShowing()) {
						m_dialog  =DialogManager.showOkDialog(this, getString(R.string.tkwy_no_name_text), oclOk, false);
					}	
				} else if (TextUtils.isEmpty(strTKWYName) && (OrderArticleResManager.getInstance().getTKWYOrderType() != Globals.eTKWYOrderTypes.Pickup) && SlitteApp.isTKWY()) {
					DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Logger.enter();
							m_miBtnOkOrderSend.setEnabled(true);
							dialog.dismiss();
						}
					};
					if(m_dialog == null ||!m_dialog.isShowing()) {
					m_dialog = DialogManager.showOkDialog(this, getString(R.string.tkwy_no_name_text), oclOk, false);
					}
				} else {
					if (SlitteApp.isTKWY() || SlitteApp.isDeliverService()) {
						// A "next" title means the delivery address step: the address is checked
						// locally, then the connector sets the address, type 2 and pickup times in
						// a TaskExecutor runnable, and the rest waits for
						// onDeliveryAddressValidation.
						if (((item).getTitle()).equals(SlitteApp.getAppContext().getString(R.string.next))) {
							if (OrderArticleResManager.getInstance().addressValidation()) {
								m_bIsReadyToSend = true;
								TaskExecutor.executeAsynchronous(new Runnable() {

									@Override
									public void run() {
										Logger.enter();
										m_pbscConnector.tkwySetDeliveryAddress(OrderSaleActivity.this);
										m_pbscConnector
												.setDeliverserviceType(2);
										m_pbscConnector.addPickUpTimes(OrderSaleActivity.this);
									}
								});

							} else {
								// On a failed check the flag is cleared so a later validation
								// event is ignored, and the dialog's OK re-enables the send item.
								m_bIsReadyToSend = false;
								DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Logger.enter();
										m_miBtnOkOrderSend.setEnabled(true);
										dialog.dismiss();
									}
								};
								if(m_dialog == null ||!m_dialog.isShowing()) {
								m_dialog = DialogManager.showOkDialog(	this,
															getString(R.string.tkwy_incomplete_address_text),
															oclOk, false);
								}
							}
						} else {

							// Any other title sends the order. In non-Pro builds, while the
							// "first_order" preference (default true) is set, a dialog must be
							// confirmed first; only its OK clears the flag, so cancelling shows it
							// again next time.
							boolean bFirstOrder = Preferences.getPreference(SlitteApp.getAppContext(), "first_order", true);
							if (!SlitteApp.isSlittePro() && bFirstOrder) {
								DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										Preferences.setPreference(SlitteApp.getAppContext(),"first_order",false);

										// Table number "0" is saved before the time and the
										// request are prepared.
										OrderArticleResManager.getInstance().saveTableNumber("0", true);
										// In TKWY mode, or when the connector's type is 1, the
										// checked radio button's tag supplies the TKWYTime; with
										// no button checked, or in every other case, the
										// singleton's selected time is used.
										if (SlitteApp.isTKWY() || m_pbscConnector.getDeliverserviceType() == 1) {
											View vCheckedRadioButton = OrderArticleResManager.getInstance().getRadioButton();
											if (vCheckedRadioButton != null) {
												m_pbscConnector.setTKWYTime((TKWYTime) vCheckedRadioButton.getTag());
											} else {
												m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
											}
										} else {
											m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
										}
										TaskExecutor.executeAsynchronous(new Runnable() {
											@Override
											public void run() {
												Logger.enter();
												m_pbscConnector.setTKWYUpdateGPSPosition(false);
												
												// The Delivery order type maps to type 2 and any
												// other type to 1; this path sets it in every mode,
												// while the non-dialog path below sets it only in
												// delivery-service mode.
												if (OrderArticleResManager.getInstance().getDeliveryServiceOrderType() == Globals.eTKWYOrderTypes.Delivery) {
													m_pbscConnector.setDeliverserviceType(2);
												} else {
													m_pbscConnector.setDeliverserviceType(1);
												}

												// Second argument of sendOrderRequest: 0 for no
												// order type or Pickup, the place ID for Service,
												// and for any other type -1 in TKWY mode or the
												// place ID in delivery-service mode. Example: TKWY
												// with type Delivery sends -1.
												if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
												} else if (OrderArticleResManager.getInstance().getTKWYOrderType()== Globals.eTKWYOrderTypes.Pickup) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
												} else if (OrderArticleResManager.getInstance().getTKWYOrderType()== Globals.eTKWYOrderTypes.Service) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,OrderArticleResManager.getInstance().getPlaceID());
												} else {
													if (SlitteApp.isTKWY()) {
														m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,-1);
													} else if (SlitteApp.isDeliverService()) {
														m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,OrderArticleResManager.getInstance().getPlaceID());
													}
												}
												
												// The flag is read right after sendOrderRequest
												// returns and then reset so the next order starts
												// false; on success the activity returns RESULT_OK,
												// finishes, and 2000 ms later starts
												// SlitteDataService for Ticker data.
												if(OrderArticleResManager.getInstance().getOrderSendOk()) {
													OrderArticleResManager.getInstance().setOrderSendOK(false);
													setResult(RESULT_OK);
													finish();
													Timer timer = new Timer();
													timer.schedule(new TimerTask() {

														@Override
														public void run() {
															Logger.enter();
															startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
														}
													}, 2000);									
												}
					}

				});
				
										dialog.dismiss();
									}
								};
								DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();

										// Cancelling the first-order dialog cancels a TKWY order
										// with type 1. In other modes it closes the dialog and
										// enables the send button again.
										if (SlitteApp.isTKWY()) {
											// Cancel type 1 is set before the request; existing
											// TKWY data is passed wrapped in a new TKWYData,
											// otherwise null.
											m_pbscConnector.setTKWYCancelType(1);

											TaskExecutor.executeAsynchronous(new Runnable() {
												@Override
												public void run() {
													Logger.enter();
													if (OrderArticleResManager.getInstance().getTKWYData() != null) {
														m_pbscConnector.tkwyCancelOrder(false,new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
													} else {
														m_pbscConnector.tkwyCancelOrder(false, null);
													}
												}
											});
										} else {
											m_miBtnOkOrderSend.setEnabled(true);
										}
									}
								};

								// OK runs the send steps above, cancel runs the cancel steps;
								// neither runs until the user taps.
								DialogManager.showFirstOrderDialog(this, oclOk, oclCancel);

							} else {

								// Same steps as the dialog's OK path but without the dialog and
								// without touching "first_order".
								OrderArticleResManager.getInstance().saveTableNumber("0", true);
								if (SlitteApp.isTKWY() || m_pbscConnector.getDeliverserviceType() == 1) {
									View vCheckedRadioButton = OrderArticleResManager.getInstance().getRadioButton();
									if (vCheckedRadioButton != null) {
										m_pbscConnector.setTKWYTime((TKWYTime) vCheckedRadioButton.getTag());
									} else {
										m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
									}
								} else {
									m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
								}
								
								TaskExecutor.executeAsynchronous(new Runnable() {
									@Override
									public void run() {
										Logger.enter();
										m_pbscConnector.setTKWYUpdateGPSPosition(false);
										// Only delivery-service mode sets the type here, so in
										// TKWY mode the connector keeps whatever type it had.
										if (SlitteApp.isDeliverService()) {
											if (OrderArticleResManager.getInstance().getDeliveryServiceOrderType() == Globals.eTKWYOrderTypes.Delivery) {
												m_pbscConnector.setDeliverserviceType(2);
											} else {
												m_pbscConnector.setDeliverserviceType(1);
											}
										}

										if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else if (OrderArticleResManager.getInstance().getTKWYOrderType()== Globals.eTKWYOrderTypes.Pickup) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else if (OrderArticleResManager.getInstance().getTKWYOrderType()== Globals.eTKWYOrderTypes.Service) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,OrderArticleResManager.getInstance().getPlaceID());
										} else {
											if (SlitteApp.isTKWY()) {
												m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,-1);
											} else if (SlitteApp.isDeliverService()) {
												m_pbscConnector.sendOrderRequest(OrderSaleActivity.this,OrderArticleResManager.getInstance().getPlaceID());
											}
										}
										// Same success handling as above: reset the flag, return
										// RESULT_OK, finish, then request Ticker data after 2000
										// ms.
										if(OrderArticleResManager.getInstance().getOrderSendOk()) {
											OrderArticleResManager.getInstance().setOrderSendOK(false);
											setResult(RESULT_OK);
											finish();
											Timer timer = new Timer();
											timer.schedule(new TimerTask() {
												
												@Override
												public void run() {
													Logger.enter();
													startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
												}
											}, 2000);
										}									
									}
								});
							}
						}
					}
				}
			}
		} else if (item.getItemId() == R.id.menu_btn_ok_order_send && SlitteApp.isOrderLocation()) {

			m_miBtnOkOrderSend.setEnabled(false);
			// Order-location mode sends only when an address exists and is not marked incomplete;
			// otherwise a dialog re-enables the send item.
			if (OrderArticleResManager.getInstance().getTKWYAddress() != null	&& !OrderArticleResManager.getInstance().getTKWYAddress().isNotComplete()) {
				boolean bFirstOrder	= Preferences.getPreference(SlitteApp.getAppContext(),"first_order", true);
				if (!SlitteApp.isSlittePro() && bFirstOrder) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.enter();
							DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									Preferences.setPreference(SlitteApp.getAppContext(),"first_order",false);
									dialog.dismiss();
									Preferences.setPreference(SlitteApp.getAppContext(),"first_order",false);
									// Name, address and city are stored under
									// user_usernameoderlocation, user_address and user_city before
									// the request is sent.
									Preferences.setPreference(SlitteApp.getAppContext(),"user_usernameoderlocation", OrderArticleResManager.getInstance().getEditTextName());
									Preferences.setPreference(SlitteApp.getAppContext(),"user_address", OrderArticleResManager.getInstance().getTKWYAddress().getAddress());
									Preferences.setPreference(SlitteApp.getAppContext(),	"user_city", OrderArticleResManager.getInstance().getTKWYAddress().getCity());
									
									// In this mode only 0 or -1 is sent: 0 for no order type or
									// Pickup, -1 for any other type; no place ID and no delayed
									// Ticker request.
									if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
										m_pbscConnector.sendOrderRequest( OrderSaleActivity.this, 0);
									} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
										m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
									} else {
										m_pbscConnector.sendOrderRequest( OrderSaleActivity.this, -1);
									}							
									if (OrderArticleResManager.getInstance().getOrderSendOk()) {
										OrderArticleResManager.getInstance().setOrderSendOK(false);
										setResult(RESULT_OK);
										finish();
									}
								}
							};
							DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									// Cancelling keeps "first_order" set and lets the user tap
									// send again.
									m_miBtnOkOrderSend.setEnabled(true);
								}
							};
							DialogManager.showFirstOrderDialog(OrderSaleActivity.this,	oclOk, oclCancel);
						}
					});
				} else {
					// Without the first-order dialog the same preferences are stored and the
					// request is sent directly.
					Preferences.setPreference(SlitteApp.getAppContext(),"user_usernameoderlocation", OrderArticleResManager.getInstance().getEditTextName());
					Preferences.setPreference(SlitteApp.getAppContext(), "user_address",OrderArticleResManager.getInstance().getTKWYAddress().getAddress());
					Preferences.setPreference(SlitteApp.getAppContext(), "user_city",OrderArticleResManager.getInstance().getTKWYAddress().getCity());
					if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
						m_pbscConnector.sendOrderRequest(this, 0);
					} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
						m_pbscConnector.sendOrderRequest(this, 0);
					} else {
						m_pbscConnector.sendOrderRequest(this, -1);
					}
					// On success the flag is reset and the activity finishes with RESULT_OK; on
					// failure the send item stays disabled.
					if (OrderArticleResManager.getInstance().getOrderSendOk()) {
						OrderArticleResManager.getInstance().setOrderSendOK(false);
						setResult(RESULT_OK);
						finish();
					}
				}
			} else {
				// Incomplete or missing address: the dialog's OK re-enables the send item so the
				// user can retry after fixing it.
				DialogManager.show(this, "",
									SlitteApp.getAppContext().getString(R.string.tkwy_incomplete_address_text),
									SlitteApp.getAppContext().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											dialog.dismiss();
											m_miBtnOkOrderSend.setEnabled(true);
										}
									}, true);
			}
		}
		// The result is whatever super returns for the item.
		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onResume() {
		Logger.enter();
		super.onResume();
		
		m_uiHelper.onResume();
		
		// Subscribers are registered on both buses here and removed in onPause, so the @Subscribe
		// handlers below run only while the activity is resumed.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
		if(m_miBtnOkOrderSend != null) {
		}
		// Foreground flag stays true from here until onPause clears it.
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("Warenkorb\u00dcbersicht");
	}

	@Override
	protected void onPause() {
		Logger.enter();

		super.onPause();
		
		m_uiHelper.onPause();
		
		SlitteApp.setIsActivityInForground(false);
		EventBus.getInstance().unregister(this);
		EventBus.getNotificationInstance().unregister(this);
	}

	@Override
	protected void onDestroy() {
		Logger.enter();
		super.onDestroy();
		// Teardown: basket show mode is reset, the block timer stopped, the connector's dialog
		// dismissed and the Facebook helper released.
		OrderArticleResManager.getInstance().setBasketShowMode(false);
		StaticMethods.stopTimer(m_TKWYTimer);
		m_pbscConnector.dismissDialog();
		m_uiHelper.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.enter();
		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}
	
	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event) {
		// Otto delivers events on the posting thread, so the crouton is shown through
		// runOnUiThread.
		Logger.enter();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationManager.getInstace().showCrouton(OrderSaleActivity.this,
						_event.getMessage());
			}
		});
	}
	
	@Subscribe
	public void onFBWorking(final OnFBWorkingEvent _event) {
		Logger.enter();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A success crouton appears only once progress has ended and a Facebook access
				// token is stored; otherwise nothing is shown.
				if(!_event.isShowProgress() && !TextUtils.isEmpty(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", ""))) {
					NotificationManager.getInstace().showCrouton(OrderSaleActivity.this, SlitteApp.getAppContext().getString(R.string.login_succeed), Style.CONFIRM);
				}
			}
		});
	}

	@Subscribe
	public void onStartTimer(OnStartTimerEvent _event) {
		Logger.enter();
		// Block time from the event is in seconds and goes straight to tkwyStartTimer.
		tkwyStartTimer(_event.getBlockTime());
	}

	/**
	 * Startet den Timer.
	 * 
	 * @param :
	 *            iBlockTime = Zeit in Sekunden.
	 */
	private void tkwyStartTimer(int iBlockTime) {
		Logger.enter();
		// Any running countdown is stopped first, so at most one runs; a block time of zero or
		// less only stops the old one. Example: 90 schedules the task after 90000 ms.
		StaticMethods.stopTimer(m_TKWYTimer);
		if(iBlockTime > 0) {
			m_TKWYTimer = new Timer();
			m_TKWYTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// On expiry the order is cancelled with type 0, passing existing TKWY data
					// wrapped in a new TKWYData or null, and the activity finishes; this runs on
					// the Timer's thread.
					m_pbscConnector.setTKWYCancelType(0);
					if (OrderArticleResManager.getInstance().getTKWYData() != null) {
						m_pbscConnector.tkwyCancelOrder(false,new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
					} else {
						m_pbscConnector.tkwyCancelOrder(false, null);
					}
					finish();
				}
			}, iBlockTime * 1000);
		}
	}


	public Intent getResultIntent() {
		return m_returnIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.enter();
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 128 goes to the address fragment only while it is active; every other
		// result, including 128 with another fragment, goes to the Facebook helper.
		if (requestCode == 128 && m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment")) {
			((OrderTKWYAddressFragment) m_activeFragment).onActivityAddressResult(requestCode, resultCode, data);
		} else {
			m_uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		Logger.enter();

		// getCurrentFocus can return null when no view has focus; the resulting exception is
		// logged and navigation continues.
		try {
			InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		// These are step fragments: back returns to the mode's start fragment instead of leaving
		// the activity.
		if (m_activeFragment.getClass().getName().contains("OrderTimeFragment")
			|| m_activeFragment.getClass().getName().contains("ServiceListFragment")
			|| m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment")
			|| m_activeFragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {
			if (SlitteApp.isTKWY()) {

				String lastFragmentName = m_activeFragment.getClass().getName();
				setFragment(Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(),	null));
				// In TKWY mode, leaving the time or service list step cancels the order with type
				// 1; leaving the address step does not cancel.
				if (!lastFragmentName.contains("OrderTKWYAddressFragment")) {
					m_pbscConnector.setTKWYCancelType(1);
					if (OrderArticleResManager.getInstance().getTKWYData() != null) {
						m_pbscConnector.tkwyCancelOrder(false,new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
					} else {
						m_pbscConnector.tkwyCancelOrder(false, null);
					}
				}
			} else if (SlitteApp.isDeliverService()) {
				setFragment(Fragment.instantiate(this, OrderSaleDeliveryFragment.class.getName(),null));
				// Delivery-service mode also clears the stored address, so a new one must be
				// entered.
				OrderArticleResManager.getInstance().setTKWYAddress(null);
			} else if (SlitteApp.isOrderLocation()) {
				setFragment(Fragment.instantiate(this, OrderSaleNormalFragment.class.getName(),	null));
			}

			// After returning to a start fragment the send item is hidden and disabled.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
					m_miBtnOkOrderSend.setVisible(false);
					m_miBtnOkOrderSend.setEnabled(false);
				}
			});
		} else {
			// From a start fragment, back cancels with type 0 in every mode, stops the block timer
			// and finishes.
			m_pbscConnector.setTKWYCancelType(0);
			if (OrderArticleResManager.getInstance().getTKWYData() != null) {
				m_pbscConnector.tkwyCancelOrder(false,new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
			} else {
				m_pbscConnector.tkwyCancelOrder(false, null);
			}
			if(m_TKWYTimer != null) {
				m_TKWYTimer.cancel();
			}
			finish();
		}
		// Any open dialog is dismissed and the field cleared, so the next show check sees null.
		if(m_dialog != null) {
			if(m_dialog.isShowing()) {
				m_dialog.dismiss();
			}
			m_dialog = null;
		}
	}

	@Subscribe
	public void onAdressSelected(OnAdressSelectedEvent _event) {
		Logger.enter();
		// TODO abfangen
		if (m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
				}
			});
		}
	}

	@Subscribe
	public void onOrderServiceStartSelection(OnOrderServiceStartSelectionEvent _event) {
		Logger.enter();
		// The adapter for the event's place list is stored in the singleton before the service
		// list fragment replaces the current one.
		m_osaAdapter = new OrderServiceAdapter(_event.getListPlaces());
		OrderArticleResManager.getInstance().setOrderServiceAdapter(m_osaAdapter);
		Fragment f = Fragment.instantiate(this, ServiceListFragment.class.getName(), null);
		setFragment(f);
	}

	@Subscribe
	public void onDeliveryAddressValidation(OnDeliveryAddressValidationEvent _event) {
		Logger.enter();
		if (m_miBtnOkOrderSend != null) {
			// Acts only when the title is "next" and a "next" tap set m_bIsReadyToSend. A valid
			// event requests pickup times with type 2 again and sets the order type to Delivery;
			// only if local validation still passes and times are ready is the flag cleared and
			// the time fragment shown, otherwise the flag stays set for a later event.
			if (((m_miBtnOkOrderSend).getTitle()).equals(SlitteApp.getAppContext().getString(R.string.next))	&& _event.isValidate() && m_bIsReadyToSend == true) {
				TaskExecutor.executeAsynchronous(new Runnable() {
					@Override
					public void run() {
						Logger.enter();
						m_pbscConnector.setDeliverserviceType(2);
						m_pbscConnector.addPickUpTimes(OrderSaleActivity.this);
					}
				});
				OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Delivery);
				if (OrderArticleResManager.getInstance().addressValidation() && _event.isTimesReady()) {
					OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Delivery);
					m_bIsReadyToSend = false;
					setFragment(m_fOrderTimeFragmentForDelivery);
				}
			} else if (((m_miBtnOkOrderSend).getTitle()).equals(SlitteApp.getAppContext().getString(R.string.next))	&& _event.isValidate() == false	&& m_bIsReadyToSend == true) {
				// An invalid event clears the flag and sets the delivery-service order type to
				// Pickup.
				m_bIsReadyToSend = false;
				OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Pickup);
			}
		}
	}

	@Subscribe
	public void onTKWYServiceSelected(OnTKWYServiceSelectedEvent _event) {
		Logger.enter();
		// The TKWY start fragment is shown again and the selection event is kept in the singleton.
		Fragment f = Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(), null);
		setFragment(f);
		OrderArticleResManager.getInstance().setServiceSelectedEventStack(_event);
	}

	/**
	 * Replaces the container's fragment and sets the send item for it; the keyboard is hidden
	 * first, with a missing focus view only logged.
	 */
	public void setFragment(final Fragment fragment) {
		Logger.enter();
		try {
			InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
		// Delivery address fragment: item visible and enabled, titled "ok" in order-location mode
		// and "next" otherwise. Time fragment: hidden, disabled, empty title. Any other: hidden
		// and disabled with the title left as it was.
		if (fragment.getClass().getName().contains("OrderTimeFragment") || fragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Logger.enter();
					if (m_miBtnOkOrderSend != null) {
						m_miBtnOkOrderSend.setVisible(true);
						m_miBtnOkOrderSend.setEnabled(true);

						if (fragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {
							if (SlitteApp.isOrderLocation()) {
								m_miBtnOkOrderSend.setTitle(SlitteApp.getAppContext().getString(R.string.ok));
							} else {
								m_miBtnOkOrderSend.setTitle(SlitteApp.getAppContext().getString(R.string.next));
							}
						} else {
							m_miBtnOkOrderSend.setEnabled(false);
							m_miBtnOkOrderSend.setVisible(false);
							m_miBtnOkOrderSend.setTitle("");
						}
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
					if (m_miBtnOkOrderSend != null) {
						m_miBtnOkOrderSend.setVisible(false);
						m_miBtnOkOrderSend.setEnabled(false);
					}
				}
			});
		}
		// The field is updated before the transaction, so class-name checks see the new fragment
		// at once.
		m_activeFragment = fragment;
		FragmentTransaction ftTransactionObject = m_fmManager.beginTransaction();
		ftTransactionObject.replace(R.id.rlOrderSaleContainer, m_activeFragment);
		ftTransactionObject.commit();
	}
	
	@Subscribe
	public void facebookConnect(final OnFacebookConnectEvent _event) {
		Logger.enter();
		// Pro builds skip this entirely and call neither callback.
		if(!SlitteApp.isSlittePro()) {
			String strFBAccessToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null);
			String strFBUserId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");
			// With a stored token and user ID the login runs directly; otherwise the user is asked
			// first in a dialog.
			if(!TextUtils.isEmpty(strFBAccessToken) && !TextUtils.isEmpty(strFBUserId)) {
				FacebookManager.login(this, new IFacebookAction() {
					@Override
					public void onSuccess() {
						Logger.enter();
						if(_event.getCallbackOk() != null) {
							_event.getCallbackOk().callback();
						}
					}
					
					@Override
					public void onError() {
						if(_event.getCallbackError() != null) {
							_event.getCallbackError().callback();
						}
					}
				});
			} else {
				
				final DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FacebookManager.login(OrderSaleActivity.this, new IFacebookAction() {
							@Override
							public void onSuccess() {
								// After a login from the dialog, user data is loaded only when an
								// OK callback exists; then SlitteDataService starts with the
								// SLITTE_LINKED_ACCOUNTS_SILENT extra and the callback runs.
								if(_event.getCallbackOk() != null) {
									FacebookManager.loadUserData(Session.getActiveSession(), new ICallback() {
										@Override
										public void callback() {
											Intent intent = new Intent(SlitteApp.getAppContext(),SlitteDataService.class);
											intent.putExtra("SLITTE_LINKED_ACCOUNTS_SILENT","SLITTE_LINKED_ACCOUNTS_SILENT");
											startService(intent);
											_event.getCallbackOk().callback();
										}
									});
								}
							}
							
							@Override
							public void onError() {
								if(_event.getCallbackError() != null) {
									_event.getCallbackError().callback();
								}
							}
						});
					}
				};
				
				final DialogInterface.OnClickListener oclNo = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Declining the dialog reports an error through the event's error
						// callback, if any.
						if(_event.getCallbackError() != null) {
							_event.getCallbackError().callback();
						}
					}
				};
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A new dialog is shown only when none is showing, so repeated events do
						// not stack prompts.
						if(m_dialog == null ||!m_dialog.isShowing()) {
							m_dialog = DialogManager.show(OrderSaleActivity.this, null, _event.getTextName(), getString(R.string.ok), oclYes, getString(R.string.cancel), oclNo ,false);
						}
					}
				});
			}
		}
	}
}
