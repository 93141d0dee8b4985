/*
 * Builds the kiosk-mode settings screen. onCreate reads the device's root and system-bar state and
 * the stored device name. onCreateView inflates the layout, fills each row from Preferences and
 * attaches listeners that write every change straight back to Preferences, so the screen has no
 * separate save step. The payment-account row checks credentials through PayBitSystemConnector on
 * a background task and applies the result on the UI thread through m_activity. Turning kiosk mode
 * on or off goes through a password check and then posts an OnReinitEvent; onPause starts
 * SlitteDataService with two requests. createKioskModeAreaList fills the default-area spinner from
 * the database and restores the stored selection.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Device;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteMainActivity;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;

public class KioskModeFragment extends Fragment
{	
	/**
	 * Kept as a field because createKioskModeAreaList is also called from the area row's click
	 * handler; it stays null until onCreateView assigns it, and createKioskModeAreaList checks for
	 * that.
	 */
	private Spinner     		m_spKioskModeAreas				= null;		
	private boolean				m_bIsCashPaymentActive;	
	/**
	 * Starts as true and is changed only on rooted devices, so on other devices the hide-system-UI
	 * checkbox is drawn unchecked (its row is hidden there anyway).
	 */
	private boolean				m_bIsSystemUIVisible			= true;
	private boolean				m_bIsDischargeCardActive;	
	private boolean				m_bIsChargeCardActive;	
	private boolean				m_bIsFacebookConnect;
	/**
	 * An empty string means no device name is set; the device-name checkbox is drawn checked
	 * exactly when this is non-empty.
	 */
	private String				m_strKioskModeDeviceName			= "";
	/**
	 * Mirrors the "net_payment_activated" preference and is updated by the account row's click
	 * handler and its background result.
	 */
	private boolean				m_bIsNETPaymentActivated = false;
	/**
	 * Captured so that dialogs and the background task's callbacks can reach the hosting activity;
	 * it is refreshed in onCreateView because a retained fragment does not repeat onCreate when
	 * its activity is recreated.
	 */
	private Activity			m_activity						= null;
	/**
	 * Decides whether the hide-system-UI row is shown and whether the system-UI state is read at
	 * all.
	 */
	private boolean				m_bIsRooted						= false;

	/**
	 * default constructor
	 */
	public KioskModeFragment()
	{		
		Logger.enter();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Logger.enter();

		super.onCreate(savedInstanceState);

		// A retained instance keeps these fields across configuration changes, so onCreate runs
		// once while onCreateView runs for each new activity.
		setRetainInstance(true);
		
		// Device has to be initialized before Device.getInstance() is used on the next lines.
		Device.initialize(SlitteApp.getAppContext());
		
		m_bIsRooted = Device.getInstance().isRooted();
		
		if (m_bIsRooted)
		{
			// The live system-bar state is only a first value; onCreateView replaces it with the
			// stored preference.
			m_bIsSystemUIVisible = Device.getInstance().isSystembarVisible();
		}
		
		// Read once here; after that the device-name click handler and text watcher keep the field
		// and the preference in step.
		m_strKioskModeDeviceName = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", "");
		
		m_activity = getActivity();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		Logger.enter();
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		Logger.enter();
		
		// Refreshed here because, with setRetainInstance(true), onCreate may have stored an
		// activity that has since been replaced.
		m_activity = getActivity();
		
		// Keeps only the RGB part of the list color and then sets the alpha to 0x88, for example
		// 0xFF336699 becomes 0x00336699 and then 0x88336699; applied with SRC_ATOP, this tints
		// each row background with a half-transparent version of that color.
		int colorValue = getResources().getColor(R.color.list_expend_color) & 0x00ffffff;
		colorValue |= 0x88000000;
		
		// Inflated without a parent, so the root element's layout parameters are not resolved
		// against container; the fragment framework attaches the returned view.
		View vPage = inflater.inflate(R.layout.kiosk_mode, null);	
		
		final ImageView ivKioskModeHideSystemUICheckBox = (ImageView) vPage.findViewById(R.id.ivKioskModeHideSystemUIState);
		final ImageView ivKioskModeActivateCheckBox = (ImageView) vPage.findViewById(R.id.ivKioskModeActiveState);
		final EditText etKioskModePasswortInput = (EditText) vPage.findViewById(R.id.etKioskModePasswordInput);
		m_spKioskModeAreas 	= (Spinner) vPage.findViewById(R.id.spDefaultAreaSpinner);		
		final RelativeLayout rlHideSystemUI	= (RelativeLayout) vPage.findViewById(R.id.rlKioskModeHideSystemUI);
		RelativeLayout rlKioskModeActivate	= (RelativeLayout) vPage.findViewById(R.id.rlKioskModeActivation);
		RelativeLayout rlDefaultArea 	= (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDefaultArea);
		RelativeLayout rlKioskModeAccountLoginName = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountLoginName);
		RelativeLayout rlKioskModeAccountPassword = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountPassword);
		RelativeLayout rlTobitCardActivate = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountActivateNET);
		final TextView etKioskModeTobitCardNumber 	= (EditText) vPage.findViewById(R.id.etKioskModeAccountLoginName);
		final TextView etKioskModeTobitCardPassword 	= (EditText) vPage.findViewById(R.id.etKioskModeAccountPassword);	
		final ImageView ivKioskModeTobitCardActivate = (ImageView) vPage.findViewById(R.id.ivKioskModeAccountActivateNETPayment);
		final ProgressBar pbTobitCardWaitingForResponse = (ProgressBar) vPage.findViewById(R.id.pbKioskModeCheckAccountData);
		TextView tvKioskModeSubTitleText			= (TextView) vPage.findViewById(R.id.tvKioskModeSubTitleText);
		final RelativeLayout rlDischargeCard = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDischargeCard);
		final RelativeLayout rlChargeCard = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeChargeCard);
		final RelativeLayout rlCashPayment = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeCashPayment);
		final RelativeLayout rlDefaultTable = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDefaultTable);
		final RelativeLayout rlDeviceName = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDeviceName);
		final RelativeLayout rlKioskModePasswordInputRepeat = (RelativeLayout) vPage.findViewById(R.id.rlKioskModePasswordInputRepeat);
		final RelativeLayout rlKioskModeDeviceNameInput = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDeviceNameInput);
		rlDischargeCard.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlChargeCard.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlCashPayment.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlDefaultTable.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlDeviceName.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		final ImageView ivDischargeCard = (ImageView) vPage.findViewById(R.id.ivKioskModeDischargeCard);
		final ImageView ivChargeCard = (ImageView) vPage.findViewById(R.id.ivKioskModeChargeCard);
		final ImageView ivCashPayment = (ImageView) vPage.findViewById(R.id.ivKioskModeCashPayment);
		final ImageView ivDeviceName = (ImageView) vPage.findViewById(R.id.ivKioskModeDeviceName);
		View vSeperatorOne = (View) vPage.findViewById(R.id.vSeperatorOne);
		View vSeperatorTwo = (View) vPage.findViewById(R.id.vSeperatorTwo);
		View vSeperatorThree = (View) vPage.findViewById(R.id.vSeperatorThree);
		final EditText etDefaultTable = (EditText) vPage.findViewById(R.id.etKioskModeDefaultTablet);
		final EditText etDeviceName = (EditText) vPage.findViewById(R.id.etKioskModeDeviceNameInput);
		final EditText etKioskModePasswordRepeat = (EditText) vPage.findViewById(R.id.etKioskModePasswordInputRepeat);
		
		// The field is only filled when a name is stored, so an empty preference leaves the
		// layout's default content.
		if (!TextUtils.isEmpty(m_strKioskModeDeviceName))
		{
			etDeviceName.setText(m_strKioskModeDeviceName);
		}
		
		if (m_bIsRooted)
		{
			// On rooted devices the stored choice, defaulting to true, overrides the live value
			// read in onCreate.
			m_bIsSystemUIVisible = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", true); 
		}
		
		// Both this flag and the general "net_payment_activated" flag must be true for the payment
		// checkbox to be drawn checked.
		final boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
		m_bIsNETPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);

		// The account fields are prefilled with whatever credentials are stored, so a later
		// activation click can resend them without retyping.
		etKioskModeTobitCardNumber.setText(Preferences.getPreference(SlitteApp.getAppContext(), "user_name", ""));
		etKioskModeTobitCardPassword.setText(Preferences.getPreference(SlitteApp.getAppContext(), "password", ""));
		etDefaultTable.setText(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", ""));

		m_bIsDischargeCardActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", false);
		m_bIsChargeCardActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", false);
		m_bIsCashPaymentActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", false);

		// Each checkbox image is derived from its boolean: checked when true, normal when false.
		ivDischargeCard.setImageResource(m_bIsDischargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivChargeCard.setImageResource(m_bIsChargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivCashPayment.setImageResource(m_bIsCashPaymentActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		
		rlDeviceName.setClickable(true);
		// A click clears the field when a name exists; setText("") fires the text watcher, which
		// already stores the empty name, and the lines below then store the empty text again. For
		// example, a name "Bar 1" becomes "", the checkbox turns normal and the preference holds
		// "". A new name can only be set by typing.
		rlDeviceName.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{	
				Logger.enter();
				
				if (!TextUtils.isEmpty(m_strKioskModeDeviceName))
				{
					etDeviceName.setText("");
				}

				m_strKioskModeDeviceName = etDeviceName.getText().toString();
				ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", m_strKioskModeDeviceName);
			}
		});
		
		// Stores on every text change, including changes made by setText in code. Typing a first
		// letter turns the checkbox checked at once, and deleting the last letter turns it normal.
		// The watcher is added after the initial setText, so loading the stored name does not
		// write it back.
		etDeviceName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence _s, int _start, int _before, int _count)
			{
				Logger.enter();
				
				m_strKioskModeDeviceName = etDeviceName.getText().toString();
				ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", m_strKioskModeDeviceName);
			}
			
			@Override
			public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable _s)
			{
			}
		});
		
		rlDischargeCard.setClickable(true);
		rlDischargeCard.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{	
				Logger.enter();

				// Each toggle follows the same pattern: flip the field, redraw the checkbox, then
				// persist the new value immediately.
				m_bIsDischargeCardActive = !m_bIsDischargeCardActive;
				ivDischargeCard.setImageResource(m_bIsDischargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", m_bIsDischargeCardActive);
			}
		});

		rlChargeCard.setClickable(true);
		rlChargeCard.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{	
				Logger.enter();

				m_bIsChargeCardActive = !m_bIsChargeCardActive;
				ivChargeCard.setImageResource(m_bIsChargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", m_bIsChargeCardActive);
			}
		});

		rlCashPayment.setClickable(true);
		rlCashPayment.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{	
				Logger.enter();

				m_bIsCashPaymentActive = !m_bIsCashPaymentActive;
				ivCashPayment.setImageResource(m_bIsCashPaymentActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", m_bIsCashPaymentActive);
			}
		});		

		TextWatcher defaultTableTextWatcher =  new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Logger.enter();

				// The full text is stored as a string without parsing, so an empty field stores ""
				// and non-numeric text is kept as typed.
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", etDefaultTable.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		
		// Attached after the initial setText, so filling in the stored table number does not
		// trigger a write.
		etDefaultTable.addTextChangedListener(defaultTableTextWatcher);		

		// If either flag is false, the checkbox keeps the image given by the layout.
		if (bNetPaymentActivatedForKioskMode && m_bIsNETPaymentActivated)
		{
			ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_checked);
		}		
		
		// Hiding the system UI is offered only on rooted devices.
		if (!m_bIsRooted)
		{
			rlHideSystemUI.setVisibility(View.GONE);
		}
		
		// The checkbox is inverted: it is checked when the system UI is hidden, that is, when
		// m_bIsSystemUIVisible is false.
		ivKioskModeHideSystemUICheckBox.setImageResource(!m_bIsSystemUIVisible ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivKioskModeActivateCheckBox.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		final String strKioskModePassword = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", "");
		
		// The stored password is prefilled into both fields only while kiosk mode is off; while it
		// is on, the fields stay empty so the password has to be typed to leave kiosk mode.
		if (!SlitteApp.isKioskMode())
		{			
			etKioskModePasswortInput.setText(strKioskModePassword);
			etKioskModePasswordRepeat.setText(strKioskModePassword);
		}		
		
		Bundle bundleArgs = getArguments();

		if (bundleArgs != null)
		{
			bundleArgs.getString("TAB_ARGS_TEXT");
		}		
		
		rlTobitCardActivate.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlTobitCardActivate.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The stored preference is read again instead of the local final, so a second
				// click sees the result of the first.
				boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);

				if (bNetPaymentActivatedForKioskMode)
				{
					// Deactivation needs no network call; it clears only the two flags and leaves
					// the stored user name and password in place.
					m_bIsNETPaymentActivated = false;
					ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_normal);
					Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
					Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode");
				}
				else
				{
					final String strAccountName = etKioskModeTobitCardNumber.getText().toString();
					final String strAccountPassword = etKioskModeTobitCardPassword.getText().toString();

					// Both fields must be non-empty before a request is made; otherwise the hint
					// dialog below is shown.
					if (!TextUtils.isEmpty(strAccountName) && !TextUtils.isEmpty(strAccountPassword)) 
					{
						// The checkbox is replaced by the progress bar until the background result
						// arrives; both result branches swap them back.
						ivKioskModeTobitCardActivate.setVisibility(View.INVISIBLE);
						pbTobitCardWaitingForResponse.setVisibility(View.VISIBLE);

						TaskExecutor.executeAsynchronous(new Runnable()
						{
							@Override
							public void run()
							{
								// This runs off the UI thread. The app's version code is passed as
								// a string, together with the typed name and password.
								final boolean bAccountDataValid = PayBitSystemConnector.getInstance().validateAccountData(strAccountName, strAccountPassword, String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

								// View changes and dialogs must run on the main thread, so the
								// result is handed back through the activity captured in
								// m_activity.
								m_activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

										if (imm != null && m_activity.getCurrentFocus() != null)
										{
											imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), 0);
										}

										if (bAccountDataValid)
										{								
											// On success the credentials and both flags are
											// stored, and the three keys starting with facebook_
											// are removed.
											Preferences.setPreference(SlitteApp.getAppContext(), "user_name", strAccountName);
											Preferences.setPreference(SlitteApp.getAppContext(), "password", strAccountPassword);		
											Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
											Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", true);


											ivKioskModeTobitCardActivate.setVisibility(View.VISIBLE);
											pbTobitCardWaitingForResponse.setVisibility(View.INVISIBLE);
											ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_checked);

											m_bIsNETPaymentActivated = true;	 

											Preferences.removePreference(SlitteApp.getAppContext(), "facebook_access_token");
											Preferences.removePreference(SlitteApp.getAppContext(), "facebook_id");
											Preferences.removePreference(SlitteApp.getAppContext(), "facebook_account_is_linked");
										}
										else
										{											
											ivKioskModeTobitCardActivate.setVisibility(View.VISIBLE);
											pbTobitCardWaitingForResponse.setVisibility(View.INVISIBLE);
											ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_normal);

											// On failure the stored credentials, person_id and
											// both flags are all removed, so a failed attempt also
											// discards credentials that were stored earlier,
											// before the wrong_data dialog appears.
											Preferences.removePreference(SlitteApp.getAppContext(), "user_name");
											Preferences.removePreference(SlitteApp.getAppContext(), "password");		
											Preferences.removePreference(SlitteApp.getAppContext(), "person_id");
											
											m_bIsNETPaymentActivated = false;	
											Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
											Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode");

											DialogManager.show(m_activity, m_activity.getString(R.string.hint), m_activity.getString(R.string.wrong_data), m_activity.getString(R.string.ok), null, true);
										}
									}
								});
							}
						});
					}
					else
					{
						// No request is sent when either account field is empty.
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.type_cardnummber_and_password), getString(R.string.ok), null, true);
					}
				}
			}
		});			

		rlHideSystemUI.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlHideSystemUI.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The stored value is read again so that the dialog text matches what is stored:
				// when the UI is visible, the activated_restart_hint text is shown.
				m_bIsSystemUIVisible = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", true);
				DialogManager.show(m_activity, getString(R.string.hint), m_bIsSystemUIVisible ? getString(R.string.activated_restart_hint) : getString(R.string.deactivated_restart_hint), 
						getString(R.string.yes), new DialogInterface.OnClickListener()
						{	
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Runs only when "yes" is chosen: flip the flag, redraw the
								// inverted checkbox, store it, then show a spinner dialog that
								// cannot be cancelled and ask Device to show or hide the system
								// bar.
								m_bIsSystemUIVisible = !m_bIsSystemUIVisible;
								ivKioskModeHideSystemUICheckBox.setImageResource(!m_bIsSystemUIVisible ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);							
								Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", m_bIsSystemUIVisible);
								dialog.dismiss();								

								ProgressDialog pd = new ProgressDialog(m_activity);
								pd.setMessage(getString(R.string.on_restart_progress));
								pd.setCancelable(false);
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.show();

								Device.getInstance().showSystembar(m_bIsSystemUIVisible);
							}
						}, getString(R.string.no), null, true);
			}
		});
		
		rlKioskModeActivate.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlKioskModeActivate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// The soft keyboard is hidden first, so it does not cover any dialog shown below.
				InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null && m_activity.getCurrentFocus() != null)
				{
					imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), 0);
				}

				// Leaving kiosk mode: the typed password must equal the stored one under
				// TextUtils.equals. For example, with "1234" stored and typed, kiosk mode turns
				// off, PREFERENCES_KIOSK_MODE_IS_ACTIVE is stored as false and the event is
				// posted; a mismatch only shows the wrong_keyword dialog.
				if (SlitteApp.isKioskMode())
				{
					String strPassword = etKioskModePasswortInput.getText().toString();

					if (TextUtils.equals(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", ""), strPassword))
					{
						SlitteApp.setIsKioskMode(!SlitteApp.isKioskMode());
						ivKioskModeActivateCheckBox.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
						Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);

						// This cast requires the fragment to be hosted by SlitteMainActivity
						// whenever NFC is re-enabled here.
						if (StaticMethods.isNFCCompatible(SlitteApp.getAppContext()) && !SlitteApp.isSlittePro())
						{
							((SlitteMainActivity) m_activity).enableNFC();
						}

						// Subscribers of OnReinitEvent are told to rebuild for the new mode.
						EventBus.getInstance().post(new OnReinitEvent());
					}
					else
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.wrong_keyword), getString(R.string.ok), null, true);
					}	
				}
				else
				{					
					// Entering kiosk mode requires both password fields to be non-empty and equal,
					// and then a "yes" in the confirmation dialog.
					if (TextUtils.isEmpty(etKioskModePasswortInput.getText().toString()) || TextUtils.isEmpty(etKioskModePasswordRepeat.getText().toString()))
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.hint_type_in_all_the_two_passwords), getString(R.string.ok), null, true);
					}
					else if (!TextUtils.equals(etKioskModePasswortInput.getText().toString(), etKioskModePasswordRepeat.getText().toString()))
					{
						DialogManager.show(m_activity, getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok), null, false);
					}
					else
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.hint_password_try_not_to_forget), getString(R.string.yes),
								
						new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								SlitteApp.setIsKioskMode(!SlitteApp.isKioskMode());
								ivKioskModeActivateCheckBox.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
								// The password is read from the field before the fields are
								// cleared; reversing these steps would store an empty password.
								Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", etKioskModePasswortInput.getText().toString());
								etKioskModePasswortInput.setText("");
								etKioskModePasswordRepeat.setText("");
								Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", true);
								
								Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false);
																	
								// Posted only after the password and active flag are stored, so
								// subscribers see the new state.
								EventBus.getInstance().post(new OnReinitEvent());
							}
						}
						, getString(R.string.no), null, true);
					}
				}
			}
		});
		
		rlDefaultArea.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
		rlDefaultArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The list is rebuilt on each click so that areas added since the last fill
				// appear, and then the spinner is opened from code.
				createKioskModeAreaList();
				m_spKioskModeAreas.performClick();
			}
		});
		
		// Initial fill, which also restores the stored area selection.
		createKioskModeAreaList();
		
		return vPage;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		
		super.onActivityCreated(savedInstanceState);
	}	

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause()
	{
		Logger.enter();
		
		super.onPause();
		
        // Two separate intents go to SlitteDataService: one carries SlitteApp.getSettings() under
        // "SLITTE_SETTING", and the other only carries the "SLITTE_SAVE_DEVICE_NAME" marker extra.
        Intent saveIntentSetting = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
        saveIntentSetting.putExtra("SLITTE_SETTING", SlitteApp.getSettings());
        m_activity.startService(saveIntentSetting);
        
        Intent saveDeviceNameIntent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
        saveDeviceNameIntent.putExtra("SLITTE_SAVE_DEVICE_NAME", "SLITTE_SAVE_DEVICE_NAME");
        m_activity.startService(saveDeviceNameIntent);		
	}
	
	/**
	 * Fills the spinner for the default area with all areas from database
	 */
	public void createKioskModeAreaList()
	{
		Logger.enter();

		// This does nothing until onCreateView has assigned the spinner.
		if (m_spKioskModeAreas != null)
		{
			// Selects _id and name from articleareas, sorted by sortid; a null cursor still
			// produces a list containing only the "all" entry.
			Cursor areaCursor = DBArticleManager.getInstance().getDataset("articleareas", "_id, name", null, "sortid", true, 0);

			final ArrayList<Long> alAreaIds = new ArrayList<Long>();
			ArrayList<String> alAreaNames = new ArrayList<String>();	

			// Position 0 is always "all" with id 0, so spinner position i always maps to
			// alAreaIds.get(i).
			alAreaIds.add(Long.valueOf(0L));			
			alAreaNames.add(SlitteApp.getAppContext().getString(R.string.all_text));

			if (areaCursor != null)
			{
				if (areaCursor.moveToFirst())
				{
					do
					{
						long lAreaId = 0L;
						String strAreaName = null;

						int iColumnIndex = areaCursor.getColumnIndex("_id");

						// getColumnIndex returns -1 for a missing column, so the id then stays 0
						// and the row is skipped below.
						if (iColumnIndex != -1)
						{
							lAreaId = areaCursor.getLong(iColumnIndex);
						}

						iColumnIndex = areaCursor.getColumnIndex("name");

						if (iColumnIndex != -1)
						{
							strAreaName = areaCursor.getString(iColumnIndex);
						}

						// Rows with id 0 or a null name are skipped, which keeps id 0 reserved for
						// "all" and keeps both lists the same length. For example, rows (3,"Bar"),
						// (0,"X"), (5,null), (7,"Terrace") give the ids [0,3,7] and the names
						// ["all","Bar","Terrace"].
						if (lAreaId != 0L && strAreaName != null)
						{
							alAreaIds.add(Long.valueOf(lAreaId));
							alAreaNames.add(strAreaName);
						}
					}
					while (areaCursor.moveToNext());
				}

				// The cursor is closed only after all rows have been copied into the lists.
				areaCursor.close();
			}			
	
			ArrayAdapter<String> aaAreas = new ArrayAdapter<String>(SlitteApp.getAppContext(), R.layout.item_dropdown, alAreaNames);			
			m_spKioskModeAreas.setAdapter(aaAreas);

			m_spKioskModeAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> _parent, View _view, int _iPosition, long _lId)
				{
					// The position indexes the parallel id list, so choosing "all" stores 0.
					long lArticleAreaId = alAreaIds.get(_iPosition);
					Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", lArticleAreaId);
				}

				@Override
				public void onNothingSelected(AdapterView<?> _parent)
				{	
					
				}
			});

			// 0 means "all", which is already at position 0. An id that no longer appears in the
			// list leaves the spinner at its default position; for the example above, a stored 7
			// selects index 2.
			long lLastAreaId = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", 0L);

			if (lLastAreaId != 0L)
			{
				for (int i = 0; i < alAreaIds.size(); i++)
				{
					if (alAreaIds.get(i).longValue() == lLastAreaId)
					{
						m_spKioskModeAreas.setSelection(i);
						break;
					}
				}
			}
		}
	}
}
