package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.ImageView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Push notification settings: one entry for each kind of push (news, events, goals, orders,
 * InterCom). Each opens a dialog of check boxes: first whether such pushes come at all, then
 * whether they sound and vibrate and, for goals and InterCom, are read aloud. Switching the first
 * off switches sound and vibration off; switching any other on switches the first on
 * (DialogManager.showComboBoxDialogNew). Every change is stored at once in the preferences that
 * the push receiver reads; the settings screen hands the first ones to the venue's server.
 */
public class PushPreferenceActivity extends SherlockPreferenceActivity
{
	/**
	 * Titles of the dialog's entries after the first, in the order of the keys.
	 */
	private static final int[]	ENTRY_TITLE_IDS	= { R.string.push_entry_sound, R.string.push_entry_vibrate,
			R.string.push_entry_text2speech };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);

		setPreferenceScreen(createPreferenceHierarchy());

		getSupportActionBar().setTitle(R.string.c2dm_name);
		getSupportActionBar().setHomeButtonEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			ImageView view = (ImageView) findViewById(android.R.id.home);
			if (view != null)
			{
				view.setPadding(15, 10, 10, 10);
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();
		SlitteApp.setIsActivityInForground(true);
	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		Logger.enter();
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory prefCat = new PreferenceCategory(this);
		prefCat.setTitle(R.string.title_push);
		root.addPreference(prefCat);

		addPushPreference(prefCat, R.string.push_category_news, false, new String[] { Globals.PREFERENCES_PUSH_SETTINGS_NEWS,
				Globals.PREFERENCES_PUSH_SETTINGS_NEWS_SOUND, Globals.PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE });
		addPushPreference(prefCat, R.string.push_category_events, false, new String[] { Globals.PREFERENCES_PUSH_SETTINGS_EVENTS,
				Globals.PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND, Globals.PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE });
		// goal pushes are on unless switched off (as the push receiver reads them)
		addPushPreference(prefCat, R.string.push_category_goals, true, new String[] { Globals.PREFERENCES_PUSH_SETTINGS_GOAL,
				Globals.PREFERENCES_PUSH_SETTINGS_GOAL_SOUND, Globals.PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE,
				Globals.PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH });
		addPushPreference(prefCat, R.string.push_category_orders, false, new String[] { Globals.PREFERENCES_PUSH_SETTINGS_ORDER,
				Globals.PREFERENCES_PUSH_SETTINGS_ORDER_SOUND, Globals.PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE });
		addPushPreference(prefCat, R.string.push_category_intercom, false, new String[] {
				Globals.PREFERENCES_PUSH_SETTINGS_INTERCOM, Globals.PREFERENCES_PUSH_SETTINGS_INTERCOM_SOUND,
				Globals.PREFERENCES_PUSH_SETTINGS_INTERCOM_VIBRATE, Globals.PREFERENCES_PUSH_SETTINGS_INTERCOM_TEXT2SPEECH });

		return root;
	}

	/**
	 * Adds the entry of one kind of push.
	 * @param _iTitleId title of the entry and of the dialog's first check box
	 * @param _bDefault value of the first key while it is not set
	 * @param _straKeys preference keys: whether such pushes come, then sound, vibration and reading
	 *            aloud
	 */
	private void addPushPreference(PreferenceCategory _prefCat, final int _iTitleId, final boolean _bDefault, final String[] _straKeys)
	{
		Logger.enter();
		Preference pref = new Preference(this);
		pref.setTitle(_iTitleId);
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Logger.enter();
				showPushDialog(_iTitleId, _bDefault, _straKeys);
				return true;
			}
		});
		_prefCat.addPreference(pref);
	}

	/**
	 * Shows the check boxes of one kind of push with the stored values and stores each change.
	 */
	private void showPushDialog(int _iTitleId, boolean _bDefault, String[] _straKeys)
	{
		Logger.enter();
		final HashMap<String, String> hmKeysByTitle = new HashMap<String, String>();
		ArrayList<DialogCheckBox> alEntries = new ArrayList<DialogCheckBox>();

		for (int i = 0; i < _straKeys.length; i++)
		{
			String strTitle = getString(i == 0 ? _iTitleId : ENTRY_TITLE_IDS[i - 1]);
			boolean bActive = Preferences.getPreference(SlitteApp.getAppContext(), _straKeys[i], i == 0 ? _bDefault : false);
			hmKeysByTitle.put(strTitle, _straKeys[i]);
			alEntries.add(new DialogCheckBox(strTitle, bActive));
		}

		DialogManager.showComboBoxDialogNew(this, new DialogCheckBoxAdapter(this, alEntries), new IPushPreferenceChange()
		{
			@Override
			public void callback(String _strTitle, boolean _bActive)
			{
				Logger.enter();
				Preferences.setPreference(SlitteApp.getAppContext(), hmKeysByTitle.get(_strTitle), _bActive);
			}
		});
	}
}
