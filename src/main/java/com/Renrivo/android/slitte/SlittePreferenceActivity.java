/*
 * Builds the app's settings screen in code and wires each entry to its action: audio-stream and
 * push options for non-pro builds, a Facebook connect toggle, optional ticker-animation,
 * WebView-debugging and start-sound switches, a full data reset, and an about section. onCreate
 * first makes sure a Facebook session is active and then builds the preference tree, because the
 * Facebook entry reads that session's state while it is built. Between onResume and onPause the
 * activity is registered on two event buses and marked as in the foreground. onStop copies the
 * push choices into the shared settings object and sends it to the data service. The reset path
 * wipes the database, files, stored preferences and the Facebook token, then restarts the app at
 * the splash screen as a fresh task.
 */
package com.Renrivo.android.slitte;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.ImageView;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBGeneralManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.slitte.Globals.eDataTypes;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.FileManager.eImageTypes;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.service.SlitteDataService.DataIntentFactory;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

public class SlittePreferenceActivity extends SherlockPreferenceActivity
{
	/**
	 * Created only when Facebook connect is enabled for a non-pro build; the login callbacks write
	 * the final checked state back into it.
	 */
	private CheckBoxPreference	m_cbpFbConnect			= null;
	/**
	 * Only set when a raw resource named appstart exists.
	 */
	private CheckBoxPreference	m_cbpAppStartAudio		= null;
	@SuppressWarnings("unused")
	private CheckBoxPreference	m_cbpSlidingMenuBouncer	= null;
	/**
	 * Entry that opens the push settings screen; created only for non-pro builds.
	 */
	private Preference			m_prefPush				= null;
	/**
	 * Both menu items are looked up and hidden in onCreateOptionsMenu; the debug item is shown
	 * again only for the matching site ids.
	 */
	private MenuItem			m_miShowLoading			= null;
	private MenuItem			m_miDebug				= null;

	/**
	 * Counts clicks on the build-version entry; it is cleared three seconds after the last click
	 * or after the info dialog shows, so only three clicks in quick succession open the dialog.
	 */
	private int					m_iBuildVersionClickCount		= 0;
	/**
	 * The reset posted for the latest click, kept so the next click can cancel it and start the
	 * three-second window again.
	 */
	private ResetClickCount		m_resetTask						= null;
	/**
	 * Bound to the main looper, so the reset task runs on the UI thread that also increments the
	 * counter and needs no locking.
	 */
	private Handler				m_handler						= null;

	private AtomicInteger		m_aiCopyRightClickCount			= null;

	/**
	 * Facebook lifecycle helper; every lifecycle callback of this activity forwards to it so
	 * session state survives rotation and login results are delivered.
	 */
	private UiLifecycleHelper	m_uiHelper;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Logger.enter();
		super.onCreate( savedInstanceState );

		// Facebook
		m_uiHelper = new UiLifecycleHelper( this, FacebookManager.DEFAULT_CALLBACK );
		m_uiHelper.onCreate( savedInstanceState );

		// An already active session is left as it is; a new one is set up only when none exists.
		Session session = Session.getActiveSession();
		if( session == null )
		{
			if( savedInstanceState != null )
			{
				// A session saved in the instance state is preferred over creating a new one.
				session = Session.restoreSession( this, null, FacebookManager.DEFAULT_CALLBACK, savedInstanceState );
			}
			if( session == null )
			{
				session = new Session( this );
			}
			// Reuses a previously stored token if there is one, which moves the session to
			// CREATED_TOKEN_LOADED and makes the check below open it silently for reading.
			FacebookManager.reuseOldAccessToken( session, FacebookManager.DEFAULT_CALLBACK );
			Session.setActiveSession( session );
			if( session.getState().equals( SessionState.CREATED_TOKEN_LOADED ) )
			{
				session.openForRead( new Session.OpenRequest( this ).setCallback( FacebookManager.DEFAULT_CALLBACK ));
			}
		}

		m_aiCopyRightClickCount = new AtomicInteger( 1 );
		m_handler = new Handler( getMainLooper() );

		// Runs after the session setup above, since the Facebook entry calls isOpened on the
		// active session while it is built.
		setPreferenceScreen( createPreferenceHierarchy() );

		// On API 11 and up the home icon is a normal view, so it can be padded directly; when it
		// is missing the padding is skipped.
		if( android.os.Build.VERSION.SDK_INT >= 11 )
		{
			ImageView view = (ImageView)findViewById( android.R.id.home );
			if( view != null )
			{
				view.setPadding( 15, 10, 10, 10 );
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		super.onPause();
		m_uiHelper.onPause();
		// Unregistering here pairs with the registration in onResume, so onShowNotification only
		// receives events while the screen is resumed.
		EventBus.getInstance().unregister( this );
		EventBus.getNotificationInstance().unregister( this );
		SlitteApp.setIsActivityInForground( false );
	}

	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();
		m_uiHelper.onResume();
		EventBus.getInstance().register( this );
		EventBus.getNotificationInstance().register( this );
		SlitteApp.setIsActivityInForground( true );

		EasyTracker.getInstance().setContext( this );
	}

	@Override
	protected void onStart()
	{
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView( "Einstellungen" );
	}

	@Override
	protected void onStop()
	{
		Logger.enter();
		super.onStop();

		// Pro builds and a missing settings object skip the save entirely. For example, a true
		// PREFERENCES_PUSH_SETTINGS_NEWS becomes setUsePushNews(1), and any key that is absent
		// counts as false and becomes 0.
		if(( SlitteApp.getSettings() != null ) && ( SlitteApp.isSlittePro() == false ))
		{
			SlitteApp.getSettings().setUsePushConfirm( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER", false ) ? 1 : 0 );
			SlitteApp.getSettings().setUsePushEvents( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS", false ) ? 1 : 0 );
			SlitteApp.getSettings().setUsePushNews( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS", false ) ? 1 : 0 );

			// The whole settings object travels as the SLITTE_SETTING extra, and the data service
			// started here handles saving it.
			Intent saveIntent = new Intent( SlitteApp.getAppContext(), SlitteDataService.class );
			saveIntent.putExtra( "SLITTE_SETTING", SlitteApp.getSettings() );
			startService( saveIntent );
		}
	}

	@Override
	protected void onDestroy()
	{
		Logger.enter();
		super.onDestroy();

		m_uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Logger.enter();
		m_uiHelper.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		Logger.enter();
		super.onSaveInstanceState( outState );

		m_uiHelper.onSaveInstanceState( outState );
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		Logger.enter();

		// Both items begin hidden, so a build that doesn't match the site ids shows neither of
		// them.
		getSupportMenuInflater().inflate( R.menu.menu_settings, menu );
		m_miShowLoading = menu.findItem( R.id.menu_item_settings_show_progress );
		m_miShowLoading.setVisible( false );
		m_miDebug = menu.findItem( R.id.menu_item_settings_debug );
		m_miDebug.setVisible( false );

		DeviceIdentifier.getDeviceIdentifier( SlitteApp.getAppContext() );
		// The site id is split over two string resources and joined here before it is compared,
		// ignoring case, with the two debug ids.
		String strSiteId = getString( R.string.site_id1 ) + getString( R.string.site_id2 );
		if( strSiteId.equalsIgnoreCase( "YOUR_DEBUG_SITE_ID_1" ) || strSiteId.equalsIgnoreCase( "YOUR_DEBUG_SITE_ID_2" ) )
		{
			m_miDebug.setIcon( android.R.drawable.ic_menu_manage );
			m_miDebug.setVisible( true );
		}

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Logger.enter();

		// The up arrow enabled in onCreate acts as back.
		if( item.getItemId() == android.R.id.home )
		{
			onBackPressed();
		}
		else if( item.getItemId() == R.id.menu_item_settings_debug )
		{
			String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier( SlitteApp.getAppContext() );
			String strSiteId = getString( R.string.site_id1 ) + getString( R.string.site_id2 );

			// The && binds tighter than ||, so the device id is compared only when it is non-null,
			// and either site id alone is enough to open the debug screen.
			if( strSiteId.equalsIgnoreCase( "YOUR_DEBUG_SITE_ID_1" ) || strSiteId.equalsIgnoreCase( "YOUR_DEBUG_SITE_ID_2" ) || strDeviceIdentifier != null && strDeviceIdentifier.equalsIgnoreCase( "YOUR_DEBUG_DEVICE_ID" ) )
				startActivity( new Intent( this, DebugActivity.class ) );
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * The bus can call this off the main thread, so the crouton is shown through runOnUiThread
	 * because it touches this activity's views.
	 */
	@Subscribe
	public void onShowNotification( final OnShowNotificationEvent _event )
	{
		Logger.enter();

		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				NotificationManager.getInstace().showCrouton( SlittePreferenceActivity.this, _event.getMessage() );
			}
		} );
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		Logger.enter();

		// Categories are added in a fixed order: audio stream, push, general settings, then about.
		// Each one appears only when its condition holds.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen( this );

		// The audio-stream category needs a settings object with a non-empty stream URL and a
		// non-pro build.
		if( SlitteApp.getSettings() != null && ! TextUtils.isEmpty( SlitteApp.getSettings().getStreamURL() ) )
		{
			if( SlitteApp.isSlittePro() == false )
			{
				PreferenceCategory prefCataudiostream = new PreferenceCategory( this );
				prefCataudiostream.setTitle( SlitteApp.getAppContext().getString( R.string.title_ipradio ) );
				root.addPreference( prefCataudiostream );

				CheckBoxPreference checkAutoStart = new CheckBoxPreference( this );
				checkAutoStart.setTitle( SlitteApp.getAppContext().getString( R.string.title_autostart ) );
				checkAutoStart.setSummary( SlitteApp.getAppContext().getString( R.string.play_on_start ) );
				// Giving a key lets the checkbox store its own state under that key, where the
				// playback code can read it.
				checkAutoStart.setKey( "PREF_AUDIO_PLAY_ON_START" );
				prefCataudiostream.addPreference( checkAutoStart );

				CheckBoxPreference checkPlayBackground = new CheckBoxPreference( this );
				checkPlayBackground.setTitle( SlitteApp.getAppContext().getString( R.string.title_play_on_background ) );
				checkPlayBackground.setSummary( SlitteApp.getAppContext().getString( R.string.play_on_background ) );
				checkPlayBackground.setKey( "PREF_AUDIO_PLAY_IN_BACKGROUND" );
				prefCataudiostream.addPreference( checkPlayBackground );

				CheckBoxPreference checkPlayOnlyOverWifi = new CheckBoxPreference( this );
				checkPlayOnlyOverWifi.setTitle( SlitteApp.getAppContext().getString( R.string.title_only_on_wifi ) );
				checkPlayOnlyOverWifi.setSummary( SlitteApp.getAppContext().getString( R.string.radiostream_only_on_wifi ) );
				checkPlayOnlyOverWifi.setKey( "PREF_AUDIO_ONLY_ON_WIFI" );
				prefCataudiostream.addPreference( checkPlayOnlyOverWifi );
	        }
		}
		if( SlitteApp.isSlittePro() == false )
		{
			PreferenceCategory prefPush = new PreferenceCategory( this );
			prefPush.setTitle( getString( R.string.title_push ) );
			root.addPreference( prefPush );

			m_prefPush = new Preference( this );
			m_prefPush.setTitle( R.string.c2dm_name );
			m_prefPush.setSummary( R.string.push_summery );
			// Returning true marks the click as handled once the push screen has been started.
			m_prefPush.setOnPreferenceClickListener( new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick( Preference preference )
				{
					Intent intent = new Intent( SlittePreferenceActivity.this, PushPreferenceActivity.class );
					SlittePreferenceActivity.this.startActivity( intent );
					return true;
				}
			} );
			prefPush.addPreference( m_prefPush );
		}

		PreferenceCategory prefCat = new PreferenceCategory( this );
		prefCat.setTitle( getString( R.string.settings ) );
		root.addPreference( prefCat );

		// Facebook
		if( SlitteApp.getSettings() != null && SlitteApp.getSettings().getFacebookConnect() != 0 && SlitteApp.isSlittePro() == false )
		{
			m_cbpFbConnect = new CheckBoxPreference( this );
			m_cbpFbConnect.setTitle( SlitteApp.getAppContext().getString( R.string.facebook_connect ) );
			m_cbpFbConnect.setSummary( R.string.fb_connect_summery );
			Session session = Session.getActiveSession();

			if( session.isOpened() )
			{
				m_cbpFbConnect.setChecked( true );
			}
			else
			{
				m_cbpFbConnect.setChecked( false );
			}

			m_cbpFbConnect.setOnPreferenceClickListener( new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick( Preference preference )
				{
					Logger.enter();
					Session session = Session.getActiveSession();

					// The checkbox has already flipped when this listener runs, so each branch
					// sets the real state itself: login sets it through callbacks that run on the
					// UI thread, and logout unchecks it straight away.
					if( ! session.isOpened() )
					{
						FacebookManager.login( SlittePreferenceActivity.this, new IFacebookAction()
						{
							@Override
							public void onSuccess()
							{
								runOnUiThread( new Runnable()
								{
									@Override
									public void run()
									{
										m_cbpFbConnect.setChecked( true );
									}
								} );
							}

							@Override
							public void onError()
							{
								runOnUiThread( new Runnable()
								{
									@Override
									public void run()
									{
										m_cbpFbConnect.setChecked( false );
									}
								} );

							}
						} );
					}
					else
					{
						// In kiosk mode an open session is never logged out from here.
						if( ! SlitteApp.isKioskMode() )
						{
							// After logout the page-admin flag is cleared and the tabs are
							// requested again, so tabs that needed the Facebook login can be
							// refreshed.
							FacebookManager.logout();
							m_cbpFbConnect.setChecked( false );
							Preferences.setPreference( SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false );

							//tabs
							startService( DataIntentFactory.createDataRequestIntent( eDataTypes.Tabs ) );
						}
					}

					return true;
				}
			} );

			prefCat.addPreference( m_cbpFbConnect );
		}

		if( android.os.Build.VERSION.SDK_INT >= 11 )
		{
			// Shown only on API 11 and up, and only when ticker animation is enabled. The first
			// time, the key is set to true so the animation starts switched on.
			if( Preferences.getPreference( SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false ) )
			{
				if( ! Preferences.exists( SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION" ) )
				{
					Preferences.setPreference( SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true );
				}
				CheckBoxPreference checkgTickerImageAnimation = new CheckBoxPreference( this );
				checkgTickerImageAnimation.setTitle( SlitteApp.getAppContext().getString( R.string.ticker_image_animation ) );
				checkgTickerImageAnimation.setSummary( SlitteApp.getAppContext().getString( R.string.ticker_image_animation_summary ) );
				checkgTickerImageAnimation.setKey( "PREF_TICKER_IMAGE_ANIMATION" );

				prefCat.addPreference( checkgTickerImageAnimation );
			}
		}

		// WebViewDebugging
		if( android.os.Build.VERSION.SDK_INT >= 19 )
		{
			// On API 19 and up, when the app allows it, this checkbox saves under
			// PREF_WEBVIEW_DEBUGGING.
			if( SlitteApp.canWebViewDebugging() )
			{
				 CheckBoxPreference checkgWebVieDebugging = new CheckBoxPreference( this );
				 checkgWebVieDebugging.setTitle( SlitteApp.getAppContext().getString( R.string.webview_debugging ) );
				 checkgWebVieDebugging.setKey( "PREF_WEBVIEW_DEBUGGING" );
				 prefCat.addPreference( checkgWebVieDebugging );

				checkgWebVieDebugging.setOnPreferenceClickListener( new OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick( Preference arg0 )
					{
						// The box has already toggled and saved its new value, so subscribers to
						// this event read the new setting. Returning false lets the default click
						// handling go on.
						EventBus.getInstance().post( new OnWebViewDebuggingChanged() );
						return false;
					}
				} );
			}
		}

		// getIdentifier returns 0 when the package has no raw resource named appstart, so the
		// start-sound switch appears only when such a sound ships with the app.
		int resId = SlitteApp.getAppContext().getResources().getIdentifier( "appstart", "raw", SlitteApp.getAppContext().getPackageName() );
		if( resId != 0 )
		{
			m_cbpAppStartAudio = new CheckBoxPreference( this );
			m_cbpAppStartAudio.setTitle( SlitteApp.getAppContext().getString( R.string.app_start_audio_enabled ) );
			m_cbpAppStartAudio.setKey( "PREF_APP_START_SOUND_ENABLED" );
			// With no stored value the start sound counts as enabled.
			m_cbpAppStartAudio.setDefaultValue( true );

			prefCat.addPreference( m_cbpAppStartAudio );
		}

		// Db Reset
		Preference pref = new Preference( this );
		pref.setTitle( R.string.db_reset );
		pref.setSummary( R.string.db_reset_summary );
		pref.setOnPreferenceClickListener( new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference arg0 )
			{
				AlertDialog.Builder alertBuilder;

				// On API 11 and up the confirm dialog uses the dark Holo theme.
				if ( android.os.Build.VERSION.SDK_INT >= 11 )
				{
					alertBuilder = new AlertDialog.Builder( SlittePreferenceActivity.this, AlertDialog.THEME_HOLO_DARK );
				} else {
					alertBuilder = new AlertDialog.Builder( SlittePreferenceActivity.this );
				}

				// The positive button carries the no label and only logs. The negative button
				// carries the yes label and does the reset, then restarts the app.
				alertBuilder.setIcon( android.R.drawable.ic_dialog_alert ).setMessage( SlitteApp.getAppContext().getString( R.string.sure_to_delete_all ) ).setPositiveButton( SlitteApp.getAppContext().getString( R.string.no ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface arg0, int arg1 )
					{
						Logger.enter();
					}
				} ).setNegativeButton( SlitteApp.getAppContext().getString( R.string.yes ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface arg0, int arg1 )
					{
						Logger.enter();

						// The reset runs before the restart so the splash screen starts from the
						// emptied state. CLEAR_TASK with NEW_TASK drops this activity's whole back
						// stack, and finish closes this screen.
						databaseAndConfigReset();

						Intent intent = new Intent( SlittePreferenceActivity.this, SlitteSplashScreenActivity.class );
						intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
						startActivity( intent );
						finish();
					}
				} ).show();

				return true;
			}
		} );

		prefCat.addPreference( pref );

		// Copyright
		PreferenceCategory prefCatAbout = new PreferenceCategory( this );
		prefCatAbout.setTitle( getResources().getString( R.string.settings_about ) + " " + getResources().getString( R.string.location_name ) );
		root.addPreference( prefCatAbout );

		Preference pref1 = new Preference( this );
		pref1.setTitle( "Copyright" );
		Time tTempTime = new Time();
		tTempTime.setToNow();
		tTempTime.normalize( true );

		pref1.setSummary( "© " + String.valueOf( tTempTime.year ) + " Example Software. All Rights reserved." );
		pref1.setOnPreferenceClickListener( new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference arg0 )
			{
				// With the counter starting at 1, clicks 100, 200 and so on return a multiple of
				// 100 and show the alert crouton; every other click only increments.
				if( m_aiCopyRightClickCount.getAndIncrement() % 100 == 0 )
				{
					NotificationManager.getInstace().showCrouton( SlittePreferenceActivity.this, "(╯°□°）╯︵ ┻━┻", de.keyboardsurfer.android.widget.crouton.Style.ALERT );
				}

				return true;
			}
		} );

		prefCatAbout.addPreference( pref1 );

		// Opensource
		Preference pref2 = new Preference( this );
		pref2.setTitle( SlitteApp.getAppContext().getString( R.string.title_opensourcelicence ) );
		pref2.setSummary( SlitteApp.getAppContext().getString( R.string.details_to_opensource_projects ) );
		pref2.setOnPreferenceClickListener( new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				SlittePreferenceActivity.this.startActivity( new Intent( SlittePreferenceActivity.this, OpenSourceInfoActivity.class ) );
				return true;
			}
		} );

		prefCatAbout.addPreference( pref2 );

		// Versionsnummer und DeviceID
		Preference pref3 = new Preference( this );
		pref3.setTitle( SlitteApp.getAppContext().getString( R.string.title_build_version ) );
		// The version name is inserted into the R.string.version format string.
		pref3.setSummary( String.format( SlitteApp.getAppContext().getString( R.string.version ), StaticMethods.getVersionName( this ) ) );
		pref3.setOnPreferenceClickListener( new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				// Example: three clicks each less than three seconds apart bring the count to 3,
				// show the info dialog and reset the count to 0. A pause of more than three
				// seconds lets the posted task reset the count first.
				m_iBuildVersionClickCount++;
				if( m_iBuildVersionClickCount >= 3 )
				{
					String myDeviceID = DeviceIdentifier.getDeviceIdentifier( SlitteApp.getAppContext() );

					String strDialogText = "Android ID: " + myDeviceID;

					// The push registration line is added only when an id is stored.
					String strC2DMRegistrationId = StaticMethods.getC2DMRegistrationIDFromPrefs( SlitteApp.getAppContext() );
					if( strC2DMRegistrationId != null )
						strDialogText += "\nPush Registration ID: " + strC2DMRegistrationId;

					strDialogText += "\nDB Version: 35";

					strDialogText += "\nFB SDK Version: " + com.facebook.Settings.getSdkVersion();

					DialogManager.showOkDialog( SlittePreferenceActivity.this, strDialogText, null, true );

					m_iBuildVersionClickCount = 0;
				}
				// Each click cancels the pending reset and posts a new one, so the three-second
				// window counts from the latest click.
				if( m_resetTask != null )
				{
					m_handler.removeCallbacks( m_resetTask );
					m_resetTask = null;
				}

				m_resetTask = new ResetClickCount();
				m_handler.postDelayed( m_resetTask, 3000 );

				return true;
			}
		} );

		prefCatAbout.addPreference( pref3 );

		return root;
	}

	public enum Pref
	{
		UserLogout, DBReset, PlaceIdChanged
	}

	/**
	 * Posted through m_handler, so it runs on the main thread after the delay and clears the click
	 * count.
	 */
	private class ResetClickCount implements Runnable
	{
		@Override
		public void run()
		{
			Logger.enter();
			m_iBuildVersionClickCount = 0;
		}
	}

	/**
	 * Called only after the user confirms in the reset dialog. The steps run in order: stop
	 * transfers, delete the database and app files, clear cached card data, remove stored keys and
	 * images, close the Facebook session, then reset the database managers.
	 */
	private void databaseAndConfigReset()
	{
		Logger.enter();

		// stop dataTransfer
		EventBus.getInstance().post( new OnStopDataTransferEvent() );

		// delete database
		DBGeneralManager.getInstance().deleteDatabase();

		// delete all app files from disk
		FileManager.deleteDirectory( FileManager.getAppPath( SlitteApp.getAppContext() ) );

		ActiveCardResManager.getInstance().setAccountData( null );
		ActiveCardResManager.getInstance().setListCards( null );

		Preferences.removePreference( SlitteApp.getAppContext(), "first_start" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD" );
		Preferences.removePreference( SlitteApp.getAppContext(), "first_order" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_TIMESTAMP" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_TESTPUSH_LAST_VERSION" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_KEY_SLIDING_MENU_BOUNCER" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_APP_START_COUNT" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_FB_LOGIN_TEXT" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_FB_LOGIN_BUTTON" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW" );
		Preferences.removePreference( SlitteApp.getAppContext(), "last_tab_order" );

		// Background Picture
		Preferences.removePreference( SlitteApp.getAppContext(), "background_picture_timestamp" );
		// A failed image delete is only logged, and the reset goes on.
		if( ! FileManager.deleteFile( FileManager.getImagePath( SlitteApp.getAppContext(), eImageTypes.BackgroundImage, "background_image.png" ) ) )
			Logger.e( "BackgroundPicture konnte nicht geloescht werden!" );

		// Splashscreen Picture
		Preferences.removePreference( SlitteApp.getAppContext(), "splashscreen_picture_timestamp" );
		if( ! FileManager.deleteFile( FileManager.getImagePath( SlitteApp.getAppContext(), eImageTypes.SplashscreenImage, "splashscreen_image.png" ) ) )
			Logger.e( "SplashscreenPicture konnte nicht geloescht werden!" );

		// TickerImageBackgroundURL
		if( Preferences.getPreference( SlitteApp.getAppContext(), "PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP", 0 ) != 0 )
		{
			Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP" );
			if( ! FileManager.deleteFile( FileManager.getImagePath( SlitteApp.getAppContext(), eImageTypes.BackgroundImage, "ticker_background_image" ) ) )
				Logger.e( "TickerBackgroundPicture konnte nicht geloescht werden!" );
		}

		// Delete Favorites Categories
		int iFavoriteCount = Preferences.getPreference( SlitteApp.getAppContext(), "favoritesCount", 0 );
		Preferences.removePreference( SlitteApp.getAppContext(), "favoritesCount" );
		for( int i = 0; i < iFavoriteCount; i++  )
		{
			Preferences.removePreference( SlitteApp.getAppContext(), "favorites" + i );
		}

		// Kiosk mode keeps the payment flags and the stored login, so a kiosk device stays set up
		// after a reset.
		if( ! SlitteApp.isKioskMode() )
		{
			Preferences.removePreference( SlitteApp.getAppContext(), "net_payment_activated" );
			Preferences.removePreference( SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode" );
			Preferences.removePreference( SlitteApp.getAppContext(), "person_id" );
			Preferences.removePreference( SlitteApp.getAppContext(), "user_name" );
			Preferences.removePreference( SlitteApp.getAppContext(), "password" );
		}

		// reset Promodus
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART" );

		// Delete Facebook Info
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_id" );
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_access_token" );
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_access_expires" );
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_firstname" );
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_lastname" );
		Preferences.removePreference( SlitteApp.getAppContext(), "facebook_account_is_linked" );
		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP" );

		Session session = Session.getActiveSession();
		if( session != null )
		{
			// Closing the session and clearing its token means a later launch cannot silently
			// reuse the old Facebook login.
			session.closeAndClearTokenInformation();
		}

		Preferences.removePreference( SlitteApp.getAppContext(), "order_type_id" );
		Preferences.removePreference( SlitteApp.getAppContext(), "order_mode_id" );

		Preferences.removePreference( SlitteApp.getAppContext(), "PREF_HAS_LOAD_WITH_FB" );

		Preferences.removePreference( SlitteApp.getAppContext(), "tkwy_name" );
		Preferences.removePreference( SlitteApp.getAppContext(), "tkwy_options" );

		// deleteBackgroundBranding
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP" );
		if( ! FileManager.deleteFile( FileManager.getImagePath( SlitteApp.getAppContext(), eImageTypes.BackgroundBranding, "background_branding_image" ) ) )
			Logger.e( "SplashscreenPicture konnte nicht geloescht werden!" );

		// deleteSplashscreenBranding
		Preferences.removePreference( SlitteApp.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP" );
		if( ! FileManager.deleteFile( FileManager.getImagePath( SlitteApp.getAppContext(), eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png" ) ) )
			Logger.e( "SplashscreenPicture konnte nicht geloescht werden!" );

		// deleteOrderComments
		deleteFile( "orderComments.txt" );

		//clearInstance
		DBAlbumsManager.getInstance().clearInstance();
		DBArticleManager.getInstance().clearInstance();
		DBEventsManager.getInstance().clearInstance();
		DBGeneralManager.getInstance().clearInstance();
		DBImageManager.getInstance().clearInstance();
		DBInterComManager.getInstance().clearInstance();
		DBNewsManager.getInstance().clearInstance();
		DBTabsManager.getInstance().clearInstance();
	}
}
