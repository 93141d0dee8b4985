package com.Renrivo.android.slitte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.adapters.BookingAdapter;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity list all open bookings for a selected card
 *
 */

public class OpenCardBookingsActivity extends SherlockActivity {

	/**
	 * intent extras constants
	 */
	public static final String INTENT_EXTRA_CARD_DATA = "INTENT_EXTRA_CARD_DATA";
	public static final String INTENT_EXTRA_BOOKING_DATA = "INTENT_EXTRA_BOOKING_DATA";

	/**
	 * views
	 */
	private ListView m_lvOrderList = null;

	/**
	 * The card
	 */
	private Card m_cActiveCard = null;

	/**
	 * List header adapter with a list of cardBookings and amount of money
	 */
	private BookingAdapter m_baBookingAdapter = null;
	/**
	 * Lists of current selected order items
	 */
	protected ArrayList<Booking> m_alBookings;
	/**
	 * System-Connector works as DAL and initiate Server Calls in Library
	 */
	private PayBitSystemConnector m_pbscDataConnector = null;
	/**
	 * Action bar button for pro money
	 */
	private MenuItem m_miProMoney = null;
	/**
	 * Edittext for total money
	 */
	private EditText m_etTotalMoney = null;
	/**
	 * Booking button to switch to bookings page
	 */
	private Button m_btnBooking = null;
	/**
	 * Order button to switch to order page
	 */
	private Button m_btnOrder = null;
	/**
	 * Pay or Loading button
	 */
	private Button m_btnPayOrLoad = null;
	/**
	 * Handler for antidendering
	 */
	private Handler m_handler = null;

	/**
	 * Binds the views, reads the card and bookings from the intent, then wires the three buttons.
	 * The handler is created before handleIntent and the listeners, because both post to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slitte_pro_layout);

		// get references to the xml views
		m_etTotalMoney = (EditText) findViewById(R.id.etSlitteProPriceTotal);
		m_lvOrderList = (ListView) findViewById(R.id.lvSlitteProBookingList);

		m_btnBooking = (Button) findViewById(R.id.btnSlitteProBookButton);
		m_btnOrder = (Button) findViewById(R.id.btnSlitteProOrderButton);
		m_btnPayOrLoad = (Button) findViewById(R.id.btnSlitteProPayButton);

		// Bound to the main looper, so runnables posted from the background payment task change
		// views on the UI thread.
		m_handler = new Handler(getMainLooper());

		// get instance of data dal
		m_pbscDataConnector = PayBitSystemConnector.getInstance();

		/**
		 * the icon should be clickable
		 */
		getSupportActionBar().setHomeButtonEnabled(true);
		// Padding on Icon
		if (Build.VERSION.SDK_INT >= 11) {
			//finds the icon of the android activity
			ImageView test = (ImageView) findViewById(android.R.id.home);
			// setPadding takes raw pixels, not dp.
			test.setPadding(15, 10, 10, 10);
		}
		// add a little arrow so the user knows that it is possible to go back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run after the findViewById calls: handleIntent sets the button text, the total
		// field and the list adapter.
		if (getIntent() != null) {
			handleIntent(getIntent());
		}

		// if the bookings button is clicked switch to the bookings page
		m_btnBooking.setOnClickListener(new View.OnClickListener() {
			// The activity finishes first and then posts the tab key. The booking and order
			// buttons differ only in that key.
			@Override
			public void onClick(View v) {
				Logger.enter();
				//finish this activity
				finish();
				// post event for new fragment
				EventBus.getInstance().post(
						new OnSelectTapEvent("offene buchungen", null));
			}
		});

		m_btnOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.enter();
				//finish this activity
				finish();
				// post event for new fragment
				EventBus.getInstance().post(new OnSelectTapEvent("bestellen", null));

			}
		});

		m_btnPayOrLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				StaticMethods.antiDendering(m_handler, v);

				// Runs the payment on a background thread. Every view change and finish() goes
				// back through m_handler.
				DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TaskExecutor.executeAsynchronous(new Runnable() {
							@Override
							public void run() {
								m_handler.post(new Runnable() {
									@Override
									public void run() {
										//TODO: show loading dialog
									}
								});
								// get current personData out of cache, possibly null

								PersonData personData = SlitteApp.getPersonData();
								if (personData == null) {
									return;
								}
								// CREDIT cards pay by coupon with no amount. All other cards book
								// the amount typed into the total field.
								if (personData.getCardType().equals("CREDIT")) {
									// On failure the message is shown and the screen stays open.
									if (!m_pbscDataConnector.slitteProCouponPayment(personData, OpenCardBookingsActivity.this)) {
										return;
									}
								} else {
									// replace coma with dot
									String strPriceTotal = m_etTotalMoney.getText().toString().replace(",", ".");

									// Locale.US fixes '.' as the decimal separator whatever the
									// device locale is.
									NumberFormat nfFormat = NumberFormat.getInstance(Locale.US);

									Number numParsedNumber;
									try {
										// parse reads the leading number and stops at the first
										// character it cannot use, so "12.50 €" gives 12.5. The
										// amount is sent in cents: 0.29f * 100 is 28.999998, and
										// Math.round makes it 29.
										numParsedNumber = nfFormat.parse(strPriceTotal);

										// call booking method
										boolean bResult = m_pbscDataConnector.slitteProAccountBooking(personData,
												Math.round(numParsedNumber.floatValue() * 100), OpenCardBookingsActivity.this);
										// On false the method returns before the finish block, so
										// the screen stays open and the cached person is kept.
										if (!bResult) {
											// an Error occurred but we do nothing because
											// error message is already set
											return;
										}
									} catch (ParseException e) {
										e.printStackTrace();
										return;
									}
								}

								// Reached after a successful coupon payment or booking.
								// Finishing and clearing the cache must happen on the UI thread.
								m_handler.post(new Runnable() {
									@Override
									public void run() {

										finish();
										// remove cached person from slitteapp
										SlitteApp.setPersonData(null);

										// The cached person is cleared before this event is
										// posted.
										EventBus.getInstance().post(new OnProCardEvent());
									}
								});
							}
						});
					}
				};

				/*
				 * update the text content of the dialog depending whether the
				 * selected card is a cupon or whether it is a credit card
				 */
				int iDialogTitleStringId = R.string.pay;

				// dialog text which will be set in the following if else
				// statement
				String strDialogText = "";

				// person data variable
				PersonData personData = SlitteApp.getPersonData();

				// check if ProCard is a Coupon or an Account card
				if (personData != null && personData.getCardType() != null
						&& personData.getCardType().equals("CREDIT")) {
					/*
					 * if the card is a coupon the dialog should just display a
					 * confirmation
					 */
					// get the money of total money text field
					String strTotal = m_etTotalMoney.getText().toString();

					// insert the current total amount of the booking into the
					// text
					strDialogText = String.format(getResources().getString(
							R.string.slitte_pro_pay_text), strTotal);

				} else {
					/*
					 * the card is an account card
					 */
					// hide the virtual keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Only account cards edit the total, so the keyboard is hidden before the
					// dialog opens.
					imm.hideSoftInputFromWindow(m_etTotalMoney
							.getWindowToken(), 0);

					// get total money as string
					String strTotal = m_etTotalMoney.getText().toString() + "\u00a0\u20ac";
					// if bookings available
					if (m_alBookings == null || m_alBookings.isEmpty()) {

						// charge account = set first param to charging
						iDialogTitleStringId = R.string.charging;
						// With no open bookings, the amount loads the account instead of paying an
						// order, so the title switches to charging.
						strDialogText = String
								.format(getResources().getString(
										R.string.slitte_pro_charging_text),
										strTotal);

					} else {

						// pay order
						strDialogText = String.format(getResources()
								.getString(R.string.slitte_pro_pay_text),
								strTotal);
					}

				}

				// show confirmation dialog
				DialogManager.showYesNoDialog(OpenCardBookingsActivity.this,
						iDialogTitleStringId, strDialogText, oclYes, null,
						true);
			}
		});

	}

	/**
	 * Shows the available amount, stored in cents, as euros. For example, 1250 becomes "12.50 €",
	 * or "12,50 €" in a locale with a comma separator, because String.format uses the default
	 * locale.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.enter();

		/**
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
		getSupportMenuInflater().inflate(R.menu.menu_promoney, menu);

		/**
		 * Set title for money in ActionBar
		 *
		 */

		m_miProMoney = menu.findItem(R.id.menu_promoney);

		// A card from the intent takes precedence over the cached person data.
		if (m_miProMoney != null && m_cActiveCard != null) {

			// set title which money is available on the card
			m_miProMoney.setTitle(String.format("%1.2f", m_cActiveCard
					.getAmountAvailable() / 100f)
					+ " \u20ac");

		} else if (m_miProMoney != null && SlitteApp.getPersonData() != null) {
			/*
			 * title update if this activity is opened whie person data is in
			 * cache
			 */
			// set title which money is available on the card
			m_miProMoney.setTitle(String.format("%1.2f", SlitteApp
					.getPersonData().getAmountAvailable() / 100f)
					+ " \u20ac");
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads the card and its bookings from the extras. Without a bookings extra, it loads the
	 * bookings for the cached person in the background. The total is the negated balance in cents,
	 * so -1250 shows as "12.50". A non-empty bookings extra requires the card extra, because its
	 * balance is read.
	 */
	private void handleIntent(Intent intent) {
		// set active card
		if (intent.hasExtra(INTENT_EXTRA_CARD_DATA)) {

			m_cActiveCard = intent.getParcelableExtra(INTENT_EXTRA_CARD_DATA);
		}

		// get list of bookings for that card
		if (intent.hasExtra(INTENT_EXTRA_BOOKING_DATA)) {
			// get bookings

			m_alBookings = intent
					.getParcelableArrayListExtra(INTENT_EXTRA_BOOKING_DATA);

			// Empty list means charging mode: the total field is left for the user to fill in.
			if (m_alBookings.isEmpty()) {
				m_btnPayOrLoad.setText(R.string.charging);

			} else {
				m_btnPayOrLoad.setText(R.string.pay);

				// set total money in edittext
				m_etTotalMoney.setText(String.format("%1.2f",
						(m_cActiveCard.getAccountBalance() * -1) / 100f));
			}

			// use adapter to display bookings
			m_baBookingAdapter = new BookingAdapter(this, 0, m_alBookings,
					false);
			// set adapter
			m_lvOrderList.setAdapter(m_baBookingAdapter);

		} else if (SlitteApp.getPersonData() != null) {
			// get scanned person from cache and start a new query taks to get
			// account balance
			TaskExecutor.executeAsynchronous(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
					// get bookings
					m_alBookings = m_pbscDataConnector.slitteProGetBookings(SlitteApp.getPersonData(),false);

					// The adapter and views may only be touched on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.enter();
							// A null result from the connector is treated as no bookings, so the
							// button shows charging.
							if (m_alBookings == null) {
								m_alBookings = new ArrayList<Booking>();
							}
							if (m_alBookings.isEmpty()) {
								m_btnPayOrLoad.setText(R.string.charging);

							} else {
								m_btnPayOrLoad.setText(R.string.pay);

								// set total money in edittext
								m_etTotalMoney.setText(String.format("%1.2f",
										(SlitteApp.getPersonData().getAccountBalance() * -1) / 100f));
							}

							// use adapter to display bookings
							m_baBookingAdapter = new BookingAdapter(
									OpenCardBookingsActivity.this, 0,
									m_alBookings, false);
							// set adapter
							m_lvOrderList.setAdapter(m_baBookingAdapter);
						}
					});
				}
			});

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.enter();
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		Logger.enter();
		super.onResume();
		EventBus.getInstance().register(this);
		// Set in onResume and cleared in onPause.
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("OffeneBuchungen");
	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	public void onBackPressed() {
		Logger.enter();
		// Back only finishes this activity.
		finish();
	}

}
