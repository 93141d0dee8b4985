/*
 * Shows the articles of one unpaid table order, lets the user pick articles and books their
 * payment, either on an account identified by an NFC card or as cash. The order and its articles
 * arrive as intent extras in handleIntent. UnpaidArticleAdapter is given the total text, pay
 * button and select-all image so it keeps them current itself. A pay click branches on the
 * app-wide person data, set either earlier or by a card scan that comes through onNewIntent.
 * onUnpaidArticleListChange reloads the orders from the connector and rebuilds the adapter.
 */
package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.IUnpaidArticleListChange;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.slitte.adapters.UnpaidArticleAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.UnpaidOrder;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class UnpaidOrderActivity extends SherlockActivity implements IUnpaidArticleListChange
{
	public final static String INTENT_EXTRA_UNPAIDARTICLE_DATA = "INTENT_EXTRA_UNPAIDARTICLE_DATA";
	/**
	 * The key string differs from the constant's name, so senders must use this constant, not a
	 * literal written from its name.
	 */
	public final static String INTENT_EXTRA_UNPAIDARTICLES_DATA = "INTENT_EXTRA_BOOKING_DATA";
	
	private PayBitSystemConnector m_pbscDataConnector;
	
	private TextView m_tvSlitteProUnpaidArticlesPriceTotal;

	private UnpaidOrder m_unpaidOrder = null;
	private UnpaidArticleAdapter m_UnpaidArticleAdapter = null;
	/**
	 * List passed to every payment call; it is replaced when the orders are reloaded.
	 */
	ArrayList<Article> m_alArticles = null;

	private Button m_btnSlitteProUnpaidArticlesPayButton;
	private ImageView m_ivSlitteProUnpaidArticleSelectAll;
	private ListView m_lvUnpaidArticles;
	/**
	 * Holds whichever dialog was shown last, so that onNewIntent can dismiss it after a card scan
	 * and show the matching one.
	 */
	Dialog m_diaSlitteProMoveUnpaidOrderDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slitte_pro_unpaid_articles);

		m_lvUnpaidArticles = (ListView) findViewById(R.id.lvSlitteProUnpaidArticlesList);

		m_tvSlitteProUnpaidArticlesPriceTotal = (TextView) findViewById(R.id.tvSlitteProUnpaidArticlesPriceTotal);
		m_btnSlitteProUnpaidArticlesPayButton = (Button) findViewById(R.id.btnSlitteProUnpaidArticlesPayButton);
		m_ivSlitteProUnpaidArticleSelectAll = (ImageView) findViewById(R.id.ivSlitteProUnpaidArticleSelectAll);

		m_pbscDataConnector = PayBitSystemConnector.getInstance();

		getSupportActionBar().setHomeButtonEnabled(true);
		// android.R.id.home is only looked up as a view from Honeycomb on; the padding is in
		// pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ImageView hometop = (ImageView) findViewById(android.R.id.home);
			hometop.setPadding(15, 10, 10, 10);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null)
		{
			handleIntent(getIntent());
		}
	}

	private void handleIntent(Intent intent)
	{
		// Without the order extra nothing is set up: the adapter stays null and the list stays
		// empty.
		if (intent.hasExtra(INTENT_EXTRA_UNPAIDARTICLE_DATA))
		{
			this.m_unpaidOrder = (UnpaidOrder)intent.getParcelableExtra(INTENT_EXTRA_UNPAIDARTICLE_DATA);
			getSupportActionBar().setTitle("Tisch " + this.m_unpaidOrder.getTablenumber());

			if (intent.hasExtra(INTENT_EXTRA_UNPAIDARTICLES_DATA))
			{
				this.m_alArticles = intent.getParcelableArrayListExtra(INTENT_EXTRA_UNPAIDARTICLES_DATA);
			}
			// If the articles extra is absent, m_alArticles stays null and that null is set on the
			// order.
			this.m_unpaidOrder.setArticles(this.m_alArticles);

			m_UnpaidArticleAdapter = new UnpaidArticleAdapter(this, m_unpaidOrder.getArticles());

			// by default the paybutton can't be clicked.
			m_btnSlitteProUnpaidArticlesPayButton.setEnabled(false);
			// Person data is read at click time, so a card scanned after the screen opened leads
			// to the booking dialog instead of the no-card dialog.
			m_btnSlitteProUnpaidArticlesPayButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PersonData personData = SlitteApp.getPersonData();
					if (personData == null)
					{
						showSlitteProMoveUnpaidOrderDialog();
					}
					else
					{
						showSlitteProBookingDialog(personData);
					}
				}
			});

			this.m_UnpaidArticleAdapter.setTextViewTotalPrice(this.m_tvSlitteProUnpaidArticlesPriceTotal);
			this.m_UnpaidArticleAdapter.setButtonPayButton(this.m_btnSlitteProUnpaidArticlesPayButton);
			this.m_UnpaidArticleAdapter.setImageViewSelectAll(this.m_ivSlitteProUnpaidArticleSelectAll);
			// Gives the initial total; after this the adapter updates the total, pay button and
			// select-all image itself.
			this.m_UnpaidArticleAdapter.calculateTotalPrice();

			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					m_lvUnpaidArticles.setAdapter(m_UnpaidArticleAdapter);

				}
			});
		}
	}

	private void showSlitteProBookingDialog(PersonData personData)
	{
		Logger.enter();
		// The price is taken from the displayed total text, so the dialog shows exactly the amount
		// on screen.
		String strPrice = m_tvSlitteProUnpaidArticlesPriceTotal.getText().toString();
		String strDialogText = String.format(getResources().getString(R.string.slitte_pro_booking_text), strPrice,
				personData.getPersonId());

		DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// The payment call goes over the network, so it runs off the UI thread after the
				// dialog is dismissed.
				TaskExecutor.executeAsynchronous(new Runnable()
				{

					@Override
					public void run()
					{
						if (m_pbscDataConnector.slitteProSetArticlePayment(m_alArticles, UnpaidOrderActivity.this))
						{
							SlitteApp.getPersonData();
						}
					}
				});
			}
		};
		// No forgets the card: person data and stored credentials are cleared, so the next pay
		// click shows the no-card dialog.
		DialogInterface.OnClickListener oclNo = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				slitteProRemoveCard();
			}
		};
		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_diaSlitteProMoveUnpaidOrderDialog = DialogManager.showYesNoDialog(UnpaidOrderActivity.this,
								R.string.slitte_pro_booking_title, strDialogText, oclYes, oclNo, true);
					}
				});
			}
		};
		// The dialog is built on the UI thread from a background task; the reference is stored so
		// a later scan can replace it.
		TaskExecutor.executeAsynchronous(runnable);
	}

	public void slitteProRemoveCard()
	{
		Logger.enter();
		// Clears the person held in memory, then the three stored preferences, so the card is not
		// restored later.
		SlitteApp.setPersonData(null);

		Preferences.removePreference(this, "person_id");
		Preferences.removePreference(this, "user_name");
		Preferences.removePreference(this, "password");
	}

	private void showSlitteProMoveUnpaidOrderDialog()
	{
		Logger.enter();
		// Cash button opens a second confirmation showing the amount; only Yes starts the payment,
		// and the dialog has no No listener.
		DialogInterface.OnClickListener oclButton1 = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				String strPrice = m_tvSlitteProUnpaidArticlesPriceTotal.getText().toString();
				String strDialogText = String.format(
						UnpaidOrderActivity.this.getResources().getString(R.string.slitte_pro_pay_text), strPrice);

				DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						TaskExecutor.executeAsynchronous(new Runnable()
						{

							@Override
							public void run()
							{
								m_pbscDataConnector.slitteProSetArticlePayment(m_alArticles,
										UnpaidOrderActivity.this);
							}
						});
					}
				};
				m_diaSlitteProMoveUnpaidOrderDialog = DialogManager.showYesNoDialog(UnpaidOrderActivity.this,
						R.string.cash_payment, strDialogText, oclYes, null, true);
			}
		};

		// is the payment in cash allowed?
		boolean bIsCashPaymentAllowed = Preferences.getPreference(SlitteApp.getAppContext(),
				"PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", true);

		// The preference defaults to true when never set, so cash is offered unless it was
		// switched off.
		if (!bIsCashPaymentAllowed)
		{
			this.m_diaSlitteProMoveUnpaidOrderDialog = DialogManager.show(this, null,
					this.getString(R.string.slitte_pro_no_card), getString(R.string.cancel), null, true);

		}
		else
		{
			this.m_diaSlitteProMoveUnpaidOrderDialog = DialogManager.show(this, null,
					this.getString(R.string.slitte_pro_no_card), getString(R.string.cash_payment), oclButton1,
					getString(R.string.cancel), null, true);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		switch (item.getItemId())
		{
			// Home behaves like back; super is still called and its result returned.
			case android.R.id.home:
				this.onBackPressed();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();
		// The main bus is unregistered in onStop and the notification bus in onPause, so each
		// registration here has a matching release.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
		SlitteApp.setIsActivityInForground(true);

		// receive NFC tags while in the foreground
		this.enableNFC();

		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart()
	{
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("UnbezahlteBestellungen");
	}

	@Override
	protected void onStop()
	{
		Logger.enter();
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		// disableNFC throws when the device has no NFC adapter; the catch lets the pause continue
		// and the flag still be reset.
		try
		{
			this.disableNFC();
		}
		catch (Exception e)
		{
			Logger.e(e.getMessage());
		}
		EventBus.getNotificationInstance().unregister(this);
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	/**
	 * Events may be posted from background threads, so the crouton is shown on the UI thread.
	 */
	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event)
	{
		Logger.enter();
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				NotificationManager.getInstace().showCrouton(UnpaidOrderActivity.this, _event.getMessage());
			}
		});
	}

	/**
	 * Closes the screen with finish only; the superclass handler is not called.
	 */
	public void onBackPressed()
	{
		Logger.enter();
		finish();
	}

	/**
	 * Adapter callback after articles change. It fetches unpaid orders and keeps the one whose id
	 * matches, e.g. order 7 still having 2 articles updates the list; if order 7 is gone or has no
	 * articles, the screen is finished.
	 */
	@Override
	public void onUnpaidArticleListChange()
	{
		Logger.enter();
		TaskExecutor.executeAsynchronous(new Runnable()
		{

			@Override
			public void run()
			{
				ArrayList<UnpaidOrder> alUnpaidOrders = m_pbscDataConnector.slitteProGetUnpaidOrders(true);

				boolean bNoOrderWithOldOrderIDFlag = true;

				// The loop does not stop at the first match, so if ids repeat, the last matching
				// order's articles win.
				for (UnpaidOrder order : alUnpaidOrders)
				{
					if (order.getOrderId() == m_unpaidOrder.getOrderId())
					{
						m_alArticles = order.getArticles();
						bNoOrderWithOldOrderIDFlag = false;
					}
				}
				if ((m_alArticles.size() > 0) && (!bNoOrderWithOldOrderIDFlag))
				{
					m_unpaidOrder.setArticles(m_alArticles);
				}
				else
				{
					onBackPressed();
				}
				// A new adapter is built and wired to the same views so the total and pay button
				// reflect the reloaded articles.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_UnpaidArticleAdapter = new UnpaidArticleAdapter(UnpaidOrderActivity.this, m_unpaidOrder.getArticles());
						m_UnpaidArticleAdapter.setTextViewTotalPrice(m_tvSlitteProUnpaidArticlesPriceTotal);
						m_UnpaidArticleAdapter.setButtonPayButton(m_btnSlitteProUnpaidArticlesPayButton);
						m_UnpaidArticleAdapter.setImageViewSelectAll(m_ivSlitteProUnpaidArticleSelectAll);
						m_UnpaidArticleAdapter.calculateTotalPrice();
						m_lvUnpaidArticles.setAdapter(m_UnpaidArticleAdapter);
					}
				});
			}
		});

	}

	/**
	 * Routes NFC tags to this activity while it is in front. The SINGLE_TOP pending intent
	 * delivers a scan to onNewIntent on the running instance rather than starting a new one. The
	 * tech list limits tech matches to MIFARE Ultralight; failures such as a missing adapter are
	 * logged and ignored.
	 */
	private void enableNFC()
	{
		Logger.enter();
		try
		{
			IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			tag.addCategory(Intent.CATEGORY_DEFAULT);
			IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter[] intentFiltersArray = new IntentFilter[]
			{ tag, tech };
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			String[][] techList = new String[][]
			{
					{ MifareUltralight.class.getName() } };
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	public void disableNFC()
	{
		Logger.enter();
		// getDefaultAdapter returns null without NFC hardware, so this call throws there; onPause
		// catches it.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcAdapter.disableForegroundDispatch(this);
	}

	public void onNewIntent(final Intent _intent)
	{
		Logger.enter();
		// setIntent makes getIntent return the latest tag intent.
		setIntent(_intent);
		super.onNewIntent(_intent);
		if (_intent != null)
		{
			// The card lookup uses the network, so it runs on a background task. Dialogs are
			// replaced only if one was shown before: the booking dialog if the card matched an
			// account, otherwise the no-card dialog again.
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					if (checkIntentAndInitNewCard(_intent) == true)
					{
						if (m_diaSlitteProMoveUnpaidOrderDialog != null)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									m_diaSlitteProMoveUnpaidOrderDialog.dismiss();
									if (SlitteApp.getPersonData() != null)
									{
										showSlitteProBookingDialog(SlitteApp.getPersonData());
									}
									else
									{
										showSlitteProMoveUnpaidOrderDialog();
									}
								}
							});
						}
					}
				}
			};
			TaskExecutor.executeAsynchronous(runnable);
		}
	}

	/**
	 * Returns true for any NFC tag intent in the Pro mode, even when no account matches; returns
	 * false outside that mode or for other actions.
	 */
	private boolean checkIntentAndInitNewCard(Intent _intent)
	{
		Logger.enter();
		boolean cardInitialized = false;
		if (_intent != null)
		{
			if (!SlitteApp.isSlittePro())
			{
				return cardInitialized;
			}
			PersonData personData;
			final String strIntentAction = _intent.getAction();
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
					|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction))
			{
				// vibrate on device on successful scan
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Waits 0 ms, vibrates 150 ms, pauses 100 ms, vibrates 150 ms, pauses 100 ms; -1
				// means the pattern plays once.
				long[] pattern =
				{ 0, 150, 100, 150, 100 };
				vibrator.vibrate(pattern, -1);

				NFCReader nfcReader = new NFCReader();
				String strRfId = nfcReader.getDataFromIntent(_intent);
				personData = m_pbscDataConnector.getPersonData(strRfId, false);

				// Stored even when null, so an unknown card clears any person scanned earlier.
				SlitteApp.setPersonData(personData);

				final PersonData finalPersonData = personData;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
					
						// The notice is posted on the notification bus and shown by
						// onShowNotification as a crouton.
						if (finalPersonData == null)
						{
							EventBus.getNotificationInstance().post(
									new OnShowNotificationEvent(SlitteApp.getAppContext().getString(
											R.string.no_account_with_this_card_found)));
						}
						else
						{
							EventBus.getNotificationInstance().post(
									new OnShowNotificationEvent(String.format(SlitteApp.getAppContext().getString(
											R.string.this_card_with_is_reconized), finalPersonData.getPersonId())));
						}
					}
				});
				cardInitialized = true;
			}
		}
		return cardInitialized;
	}
}
