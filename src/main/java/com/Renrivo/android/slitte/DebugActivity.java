/*
 * Developer screen that shows and edits debug switches and watches the app's memory. Two switches
 * are stored through Preferences and two live in SlitteApp. Each checkbox gets its current value
 * before its listener is attached, so the initial setChecked does not write anything back. A Timer
 * refreshes a RAM readout every two seconds from its own thread and hands the text to the view's
 * thread; back navigation stops it and onDestroy cancels it. The remaining public methods take a
 * View, the signature used by layout click handlers, and throw a test exception, grow or free a
 * static memory ballast list, or post a stop-transfer event.
 */
package com.Renrivo.android.slitte;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DebugActivity extends SherlockActivity
{

	private TextView	 m_tvRAMOutput;
	private Timer		 m_timerRAM;
	private ActionBar	 m_actionBar;
	private CheckBox	 m_cbDebugServer;
	private CheckBox	 m_cbAlwaysBlackCard;
	private CheckBox	 m_cbProModus;
	private CheckBox	 m_cbPayPalSandbox;
	private TextView	 m_tvFacebookID;
	private TextView	 m_tvFacebookName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		m_tvRAMOutput = (TextView) findViewById(R.id.tvActivityDebugRAM);
		m_cbDebugServer = (CheckBox) findViewById(R.id.cbActivityDebugUseTestServer);
		m_cbAlwaysBlackCard = (CheckBox) findViewById(R.id.cbActivityDebugUseBackCardDialog);
		m_cbPayPalSandbox = (CheckBox) findViewById(R.id.cbActivityDebugPayPalSandbox);
		m_cbProModus = (CheckBox) findViewById(R.id.cbActivityDebugProModus);
		m_tvFacebookID = (TextView) findViewById(R.id.tvFacebookID);
		m_tvFacebookName = (TextView) findViewById(R.id.tvFacebookName);

		// The empty-string default leaves the view blank when no id is stored.
		m_tvFacebookID.setText(Preferences.getPreference(SlitteApp.getAppContext(),
				"facebook_id", ""));
		// If both name parts are missing, the joined text is a single space.
		m_tvFacebookName.setText(Preferences.getPreference(SlitteApp.getAppContext(),
				"facebook_firstname", "")
				+ " "
				+ Preferences.getPreference(SlitteApp.getAppContext(),
						"facebook_lastname", ""));

		// Both PREF_DEBUG flags default to false and are written back on every toggle.
		m_cbDebugServer.setChecked(Preferences.getPreference(SlitteApp.getAppContext(),
				"PREF_DEBUG_TEST_SERVICE", false));
		m_cbDebugServer
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						Preferences.setPreference(SlitteApp.getAppContext(),
								"PREF_DEBUG_TEST_SERVICE", isChecked);
					}

				});

		m_cbProModus.setChecked(Preferences.getPreference(SlitteApp.getAppContext(),
				"PREF_DEBUG_PRO_MODUS", false));
		m_cbProModus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setPreference(SlitteApp.getAppContext(),
						"PREF_DEBUG_PRO_MODUS", isChecked);
			}

		});

		m_cbAlwaysBlackCard.setChecked(SlitteApp.isAlwaysShowBlackCardInfoText());
		m_cbAlwaysBlackCard
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						SlitteApp.setAlwaysShowBlackCardInfoText(isChecked);
					}
				});

		// The sandbox choice lives only in the static SlitteApp field; this screen never writes it
		// through Preferences.
		m_cbPayPalSandbox.setChecked(SlitteApp.m_bUseSandboxPayPalURL);
		m_cbPayPalSandbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						SlitteApp.m_bUseSandboxPayPalURL = isChecked;
					}
				});

		m_actionBar = getSupportActionBar();
		m_actionBar.setHomeButtonEnabled(true);
		if (Build.VERSION.SDK_INT >= 11)
		{
			((ImageView) findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);
		}
		m_actionBar.setDisplayHomeAsUpEnabled(true);
		m_actionBar.setTitle("Debug");

		// The timer's thread keeps running until it is stopped in onBackPressed or cancelled in
		// onDestroy.
		m_timerRAM = new Timer();
		// With a delay of 0 and a period of 2000 ms, the first readout is immediate and then
		// repeats every two seconds.
		m_timerRAM.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				final DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				df.setMinimumFractionDigits(2);

				// run executes on the Timer thread, so the text update is posted to the view to
				// run on the UI thread.
				m_tvRAMOutput.post(new Runnable()
				{
					public void run()
					{
						// Dividing by 1048576.0 (1024 × 1024) turns bytes into megabytes, and the
						// formatter always keeps two decimals: a totalMemory of 16777216 bytes
						// shows as 16.00MB.
						m_tvRAMOutput.setText("debug.memory: allocated: "
								+ df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB"
								+ " of " + df.format(Runtime.getRuntime().maxMemory() / 1048576.0)
								+ "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0)
								+ "MB free)");
					}
				});
			}
		}, 0, 2000);

	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		super.onPause();
		// Paired with the registrations in onResume, so the activity is subscribed on both buses
		// only while resumed.
		EventBus.getInstance().unregister(this);
		EventBus.getNotificationInstance().unregister(this);
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart()
	{
		Logger.enter();
		super.onStart();
	};

	@Override
	protected void onStop()
	{
		Logger.enter();
		super.onStop();
	};

	@Override
	protected void onDestroy()
	{
		Logger.enter();
		// Cancelling ends the timer thread; otherwise it would keep posting to this activity's
		// view after it is destroyed.
		m_timerRAM.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Treats the action bar's up button the same as the back key, which also stops the
				// RAM timer.
				onBackPressed();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		Logger.enter();
		// Stops the readout before leaving; onDestroy cancels the same timer again.
		StaticMethods.stopTimer(m_timerRAM);
		super.onBackPressed();
	}

	public void onExeptionClick(View _view)
	{
		Logger.enter();
		SlitteApp.createExeption();
	}

	public void addMoreRAM(View _view)
	{
		Logger.enter();
		// Each click adds 5242880 bytes (5 MB) held by a static list, so the memory stays
		// allocated after this activity is gone.
		SlitteApp.LIST_DEBUG_EXTRA_RAM.add(new byte[1024 * 1024 * 5]);
	}

	public void clearMoreRAM(View _view)
	{
		Logger.enter();
		// Dropping the references first lets the following gc request actually reclaim the ballast
		// arrays.
		SlitteApp.LIST_DEBUG_EXTRA_RAM.clear();
		System.gc();
	}

	public void stopTransfer(View _view)
	{
		Logger.enter();
		EventBus.getInstance().post(new OnStopDataTransferEvent());
	}

}
