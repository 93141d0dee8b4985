package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnMainFacebookConnectEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnProgressBarActiveEvent;
import com.Renrivo.android.slitte.events.OnURLProgressChanged;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.web.HTML5WebView;
import com.Renrivo.android.slitte.web.SlitteWebViewClient;
import com.Renrivo.android.threads.TaskExecutor;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.otto.Subscribe;

/**
 * Fragment that shows one URL tab in an HTML5WebView. Markers enclosed in "##" inside the tab URL
 * control refresh, NFC, Facebook and location behaviour. The Tab itself is kept as the tag of the
 * refreshable view.
 */
public class URLFragement extends Fragment 	implements PullToRefreshBase.OnRefreshListener<WebView>, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	// Features
	private HTML5WebView m_html5WebView  = null;
	private boolean m_bNoRefresh         = false;
	private boolean m_bLoadOnShow        = false;
	private boolean m_bForceReload       = false;
	private boolean m_bNFCEnabled        = false;
	private boolean m_bFBCallback        = false;
	private String  m_strFBOldAccessTooken = "";
	private String  m_strAdditionalParams  = "";

	// Services
	private Activity		       	m_activity                  = null;
	private LocationClient 			m_locationClient            = null;
	/**
	 * Starting as DISCONNECTED makes the first URL with location markers connect the client.
	 */
	private Globals.ePlayServiceStatus    m_eGeoStatus            = Globals.ePlayServiceStatus.DISCONNECTED;
	
	// GUI Elements
	private ProgressBar pbURLTabLoading                         = null;
	
	public URLFragement()	{
		super();
		Logger.enter();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Logger.enter();
		super.onCreate(savedInstanceState);	
	    
	    m_activity = getActivity();
	    m_locationClient = new LocationClient(m_activity, this, this);

	    // Starting snapshot of the Facebook token, compared in
	    // reloadBecauseOfFBAccessTokenChanged.
	    m_strFBOldAccessTooken = Preferences.getPreference(m_activity, "facebook_access_token", "");
	    
	    try	{
			// If registration fails, it is only logged. The fragment then receives none of the
			// @Subscribe events.
			EventBus.getInstance().register(this);
		}	catch (Exception e)	{
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
	
	/**
	 * @brief can webview navigate back
	 * @return true, if webview can navigate back
	*/
	public boolean canNavigateBack()	{	
		
			// The web view exists only after onCreateView. Before that, false is returned.
			return m_html5WebView != null ? m_html5WebView.canWebViewGoBack() : false;	
	}
	
	@Override
	public void onStop() {
    	Logger.enter();
		m_locationClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.enter();
		try	{
			EventBus.getInstance().unregister(this);
		}	catch (Exception e)	{
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * @brief go one step in webview history
	*/
	public void navigateBack ()	{	
		
			if ( m_html5WebView != null )	{
			m_html5WebView.goBackWebView();	
		}
			
	}
	
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Logger.enter();    	
        Tab tab = new Tab("", "");
        Bundle bundleArgs = getArguments();
        if (bundleArgs != null) {
        	try {
            	tab = (Tab) bundleArgs.getParcelable("TAB_ARGS_PARCEL");
            	// The loaded flag is cleared so the first reload is never skipped. If the parcel
            	// is missing, this throws, the exception is caught, and tab stays null. Every
            	// later method then takes its "Args waren null" branch.
            	tab.setUrlLoaded(false);
        	} catch (Exception e) {
        		e.printStackTrace();
        		Logger.e(e.getMessage());
        	}
        }

		m_html5WebView = new HTML5WebView (m_activity,this);
		View vPage = m_html5WebView.getBrowserFrameLayout();
		pbURLTabLoading = (ProgressBar)vPage.findViewById(R.id.pbURLTabLoading);
		ProgressBar pbWaitCursor = (ProgressBar)vPage.findViewById(R.id.pbWaitCursor);
		m_html5WebView.setWebViewClient(new SlitteWebViewClient(m_html5WebView, pbURLTabLoading, m_activity, (ImageView)vPage.findViewById(R.id.ivUrlTabBackground), pbWaitCursor, tab) {	} );
		// All other methods read the Tab back from this tag, so it must be set before
		// onActivityCreated.
		m_html5WebView.getRefreshableView().setTag(tab);
		m_html5WebView.setOnRefreshListener(URLFragement.this);
		
        return vPage;
    }
    
    /**
     * Diese Methode definiert, ob der erste Tab direkt geladen werden soll.
     * 
     * @param _bLoadOnFirstShow
     */
    public void setLoadOnFirstShow(boolean _bLoadOnFirstShow) {
    	Logger.enter();
    	m_bLoadOnShow = _bLoadOnFirstShow;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Logger.enter();    
       	super.onActivityCreated(savedInstanceState);
    	if (savedInstanceState != null) {
    		Logger.d("savedInstanceState war nicht null");
    	}
	    // Initialisiert das Fragment als URL-Tab
	    Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null) {
		   	Log.e("URLFragment: ", "Args waren null!");
	    }
	    else if (TextUtils.isEmpty(tabTag.getUrl())) {
		   	Log.i("URLFragment: ", "Kein URLTab");
		} else {
			if (tabTag.getUrl().contains("##norefresh##")) {
				m_html5WebView.setNoRefresh(false);
			}
			// Soll überhaupt ein Refresh durchgeführt werden? 
	    	if (tabTag.getUrl().contains("##refresh##") == false) {
	    		m_bNoRefresh = true;
	    	} else {
	    		m_bNoRefresh = false;
	    	}

	    	if (tabTag.getUrl().contains("##FBLoginChangedCallBack##")) {
	    		m_bFBCallback = true;
	    	}

	    	m_html5WebView.setFileChooserCallbackActivity(m_activity);
	    	// Soll der erste Tab direkt geladen werden?
	    	if (m_bLoadOnShow == true || (tabTag != null && tabTag.getSortId() < 0)) {
	    		m_bLoadOnShow = false;
	    		reload(false);
	    	}
		}
    }

    /**
     * Soll die URL neu geladen werden? Diese Entscheidung wird über ein Flag beim laden gesetzt.
     * 
     * @return Soll ein Refresh der URL verhindert werden?
     */
    public boolean getNotRefresh() {
     	return m_bNoRefresh;
    }
    
    /**
     * Get function for the m_html5WebView
     * 
     * @return Die instanzierte HTML5WebView
     */
    public HTML5WebView getWebView() {
    	Logger.enter();    
    	return m_html5WebView;
    }
    
    /**
     * Setzt eine URL als nicht geladen, damit diese beim nächsten Reload
     * als Root behandelt wird. Dies ist wichtig, da ansonsten PullToRefresh
     * nicht korrekt funktioniert.
     */
    public void resetIsLoaded() {
     	Logger.enter();
 	    Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null) {
     		Log.e("reload: ", "Args waren null!");
	    }
	    else {
    		tabTag.setUrlLoaded(false);

	    	// Soll überhaupt ein Refresh durchgeführt werden? 
	    	if (tabTag.getUrl().contains("##refresh##") == false) {
	    		m_bNoRefresh = true;
	    	} else {
	    		m_bNoRefresh = false;
	    	}
		}
    }
    
    /**
     * Wird von außen aufgerufen, wenn sich der FB Access Token geändert hat.
     */
    public void facebookReload() {
    	Logger.enter();
		Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null) {
     		Log.e("reload: ", "Args waren null!");
	    }
	    else if (TextUtils.isEmpty(tabTag.getUrl())) {
		   	Log.i("reload: ", "Kein URLTab");
		} 
		else {
			reloadBecauseOfFBAccessTokenChanged(tabTag);
		}
    }
    
    /**
     * Falls im Hintergrund ein Reload angestoßen wird, so wird das über den Flag geregelt.
     * 
     * @param _bForceReload Aktiviert/Deaktiviert das bForceReload-Flag
     */
    public void setForceReloadOnNextLoad(boolean _bForceReload) {
    	Logger.enter();
    	m_bForceReload = _bForceReload;
    }
    
    /**
     * Soll aus dem aktuellen Tab ein Reload erzwungen werden?
     * 
     * @param _bForceReload
     */
    public void reload(boolean _bForceReload)	{
		Logger.enter();
		Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null)	{
     		Log.e("reload: ", "Args waren null!");
	    } else {
		   	if (TextUtils.isEmpty(tabTag.getUrl())) {
		    	Log.i("reload: ", "Kein URLTab");
			} else if ((tabTag.getUrl().toLowerCase().contains("##longitude##") || tabTag.getUrl().toLowerCase().contains("##latitude##")) && m_eGeoStatus == Globals.ePlayServiceStatus.DISCONNECTED) {
				if (StaticMethods.checkPlayServices(m_activity)) {
					m_locationClient.connect();
				}
			} else {

			   	// When the token changed and the URL carries ##fbtoken##, the reload has already
			   	// happened there, so this load is skipped. The Facebook JS callback path returns
			   	// false, so the normal load still follows.
			   	if (!reloadBecauseOfFBAccessTokenChanged(tabTag)) {
			   		// Soll die URL erzwungen neu geladen werden, ignorieren wird some Refresh-Blocks
					if (_bForceReload == false && m_bForceReload == false) {
						// Soll überhaupt ein Refresh durchgeführt werden? 
						if (tabTag.getUrl().toLowerCase().contains("##refresh##") == false) {
							m_bNoRefresh = true;
						} else {
							m_bNoRefresh = false;
						}
						
				        // Soll die URL neugeladen werden?
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && tabTag.isUrlLoaded() && (tabTag.getUrl().toLowerCase().contains("##norefresh##") || m_bNoRefresh)) {
					    	Log.i("reload", "");
					    	return;
					    }
					}
					
					// Hier muss das Flag zurückgesetzt werden, sonst wird beim nächsten Mal nicht mehr direkt geladen.
					m_bForceReload = false;
					loadUrl(tabTag.getUrl(), null);
			   	}
			}
		}
    }

    /**
     * Setzt die Parameter die an die URL zusäzlich angehängt werden
     * 
     * @param _strParams Die zusätzlichen Parameter
     */
    public void setAdditionalParams(String _strParams) {
     	Logger.enter();
		Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null) {
     		Log.e("setAdditionalParams", "Args waren null!");
	    }
	    else {
		   	String strBaseUrl = tabTag.getUrl();
		    if (TextUtils.isEmpty(strBaseUrl)) {
		    	Log.i("setAdditionalParams", "Kein URLTab");
		    } else {
		    	// Ist in der BaseURL schon ein Paramter?
		    	if (strBaseUrl.contains("?")) {
		    		// Ist der übergebene String ein Paramter?
		    		if (_strParams.startsWith("?")) {
		    			_strParams = _strParams.replace("?", "&");
		    		}
		    	} else {
		    		// Wenn der String kein Paramter ist?
		    		if (_strParams.startsWith("?") == false) {
		    			if (_strParams.startsWith("&")) {
		    				_strParams = _strParams.substring(1);
		    			}
		    			_strParams = "?" + _strParams; 
		    		}
		    	}

		    	m_strAdditionalParams = _strParams;   		
		    }
	    }
    }
    
    /**
     * Lädt eine bestimmte URL, als Default wird die View geleert
     * 
     * @param _strUrl Die URL die geladen werden soll
     * @param _callback plus Callback
     */
    private void loadUrl(String _strUrl, final ICallback _callback) {
    	loadUrl(_strUrl,_callback,true);
    }
    
    /**
     * Lädt eine bestimmte URL.
     * 
     * @param _strUrl Die URL die geladen werden soll
     * @param _clearView Wenn true wird die View geleert
    */
    private void loadUrl(String _strUrl, final ICallback _callback,final boolean _clearView) {
     	Logger.enter();
     	final String strUrl = (_strUrl != null && _strUrl.startsWith("javascript:")) ? _strUrl : _strUrl + m_strAdditionalParams;
		if (m_html5WebView == null || _strUrl == null) {
			return;
		}
		
		// Views löschen
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				m_html5WebView.stopLoading();
				if (_clearView)	{
					m_html5WebView.clearView();
				}
			}
		});
		
		// Übergebene URL in Einzelteile aufspalten
		String[] straArgs = _strUrl.split("##");
		if (straArgs != null) {
			// Einzelteile auswerten
			for (int i=0; i<straArgs.length; i++) {
				// CaptionButton initialisieren
				if (straArgs[i].toLowerCase().contains("captionbutton=")) {
					String strParams = straArgs[i];
					m_html5WebView.initURLTabCaptionButton(strParams);					
				}
				// JS Methoden-Namen für OnActivate setzen
				else if (straArgs[i].toLowerCase().contains("onactivate=")) {
					// Only the text between the first and second "=" is used. "onactivate=init"
					// gives "init", and anything after a further "=" is dropped.
					String straArgs2 [] = straArgs[i].split("=");
					if (straArgs2 != null && straArgs2.length >= 2) {
						m_html5WebView.setJSMethodeName(straArgs2[1]);
					}
				} else if (straArgs[i].toLowerCase().contains("waitcursor=")) {
					String straArgs2 [] = straArgs[i].split("=");
					if (straArgs2 != null && straArgs2.length >= 2) {
						try {
							WebViewClient webViewClient = m_html5WebView.getWebViewClient();
							// Ist diese Methode unterstützt? 
							if (webViewClient != null && webViewClient instanceof SlitteWebViewClient) {
								// A value that is not a number, such as "waitcursor=x", throws
								// here and is only printed. No forced progress bar is shown then.
								int iSeconds = Integer.parseInt(straArgs2[1]);
								((SlitteWebViewClient)webViewClient).forceProgressbar(iSeconds);
							}
						} catch (NumberFormatException e) {
							// Bei der Umwandlung ist ein Fehler aufgetreten. War der String vielleicht keine Nummer?
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		if (_strUrl.toLowerCase().contains("##usenfc##") && SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					EventBus.getInstance().post(new OnNFCEvent(true));
				}
			});
		}
		// Pulling der Liste verhindern
		if (_strUrl.toLowerCase().contains("##disablepulltorefresh##")) {
			m_html5WebView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		// NFC-Callback aktivieren
		if (_strUrl.toLowerCase().contains("##nfccallback##") && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
			// The flag becomes true only when the posted runnable runs. The else branch clears it
			// at once.
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					EventBus.getInstance().post(new OnNFCEvent(true));
					m_bNFCEnabled = true;
				}
			});
		} else {
			m_bNFCEnabled = false;
		}
		
		// Read on every load, so a changed preference takes effect on the next load.
		boolean bNetPaymentActivatedForKiokMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
		
		// Wenn wir nicht in der Pro, nicht im Kiosk-Modus und ohne Net-Payment sind, muss für FB-URLs erst eine FB-Verbindung bestehen
		if (!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKiokMode && (_strUrl.toLowerCase().contains("##facebookconnect##") || _strUrl.toLowerCase().contains("##facebook-tobitcardlink##"))) {
			// Callback wenn Fb-Konto verbunden wurde
			final ICallback callbackOk = new ICallback() {
				public void callback() {
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							boolean bFBAccountIsLinked =  Preferences.getPreference(SlitteApp.getAppContext(), "facebook_account_is_linked", false);
							// A card-link URL without a linked account first fetches the linked
							// accounts asynchronously. The page loads in that fetch's callback.
							if (strUrl.toLowerCase().contains("##facebook-tobitcardlink##") && !bFBAccountIsLinked) {
								TaskExecutor.executeAsynchronous(new Runnable() {
									public void run() {
										SlitteDataConnector sdc = new SlitteDataConnector();
			    						sdc.getLinkedAccounts(m_activity, R.string.link_tobit_card_to_facebook_urltab_text, new ICallback() {
			    							public void callback() {
			    								// Verlinkter Account abholen und dann geht es weiter
			    		   	     		    	m_activity.runOnUiThread(new Runnable() {
			       	     							@Override
			    									public void run() {
			    	    	     					m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(strUrl));
			    	    	     				}
			    	     		    	});		 
			    							}
			    						});   									
									}														
								});									
							} else {
								m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(strUrl));
							}
						}
					});
					// The caller's callback runs after the load is posted, not when the page has
					// finished.
					if(_callback != null){
						_callback.callback();
					}
				}
			};
			
			// Gültige FB-Verbindung vorhanden? Bei nicht Konfiguration anbieten
			if(!Session.getActiveSession().isOpened()) {
				EventBus.getInstance().post(new OnMainFacebookConnectEvent (getString(R.string.facebook_connect_dialog_text), callbackOk, null, true));	
			} 
			// Gültige FB-Verbindung liegt vor! Weiter mit der Bearbeitung der URL
			else {
				// The caller's callback is not invoked on this path.
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(strUrl));
					}					
				});
			}
		} else {
			//URL laden
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					m_html5WebView.loadUrl(SlitteURLHelper.replaceURLParams(strUrl));
					((WebView)m_html5WebView.getRefreshableView()).clearHistory();
					if(_callback != null){
						_callback.callback();
					}
				}
			});
		}		
	}

    /**
     * Alle URLs, die den fbtoken-Parameter haben, müssen bei einem Wechsel des
     * Access Tokens aktualisiert werden.
     */
    private boolean reloadBecauseOfFBAccessTokenChanged(Tab _tabTag)
    {
    	boolean returnValue = false;
    	// The stored token is compared with the snapshot taken in onCreate or at the last change.
    	// Updating the snapshot makes each change trigger at most once.
    	if (Preferences.getPreference(m_activity, "facebook_access_token", "").equals(m_strFBOldAccessTooken) == false) 
    	{
    		m_strFBOldAccessTooken = Preferences.getPreference(m_activity, "facebook_access_token", "");
    		if (m_bFBCallback)  {
    			// An empty token means no login. The page function is called without arguments,
    			// and the view is not cleared.
    			if (m_strFBOldAccessTooken.isEmpty()) {
    				loadUrl("javascript:FBLoginChanged()", null, false);   		
    			} else {
		    		// javascript:FBLoginChanged(FBID,FBNAME,FBTOKEN)
    				String fbid = Preferences.getPreference(m_activity, "facebook_id", "");
    				String fbname =  Preferences.getPreference(m_activity, "facebook_firstname", "") + " " + Preferences.getPreference(m_activity, "facebook_lastname", "");
    				// Name für das JS-String-Literal maskieren
    				fbname = fbname.replace("\\", "\\\\").replace("'", "\\'");
    				loadUrl("javascript:FBLoginChanged('"+fbid+"', '"+fbname+"', '"+m_strFBOldAccessTooken+"')", null, false);
    			}
    		}
    		else if (_tabTag.getUrl().contains("##fbtoken##")) 
    		{
    			loadUrl(_tabTag.getUrl(), null);
    			returnValue = true;
    		}
    	}
    	return returnValue;
    }
    
	/* (non-Javadoc)
	 * @see com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener#onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
	 */
	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView) {
		Logger.enter();
	    Tab tabTag = (Tab)m_html5WebView.getRefreshableView().getTag();
	    if (tabTag == null) {
     		Log.e("reload: ", "Args waren null!");
        	// Ends the pull gesture, because nothing is loaded in this case.
        	m_html5WebView.onRefreshComplete (true);
	    }
	    else if (TextUtils.isEmpty(tabTag.getUrl())) {
		   	Log.i("reload: ", "Kein URLTab");
        	m_html5WebView.onRefreshComplete (true);
		} 
		else {
			// A pull refresh calls loadUrl directly, so the no-refresh checks in reload do not
			// apply.
			m_html5WebView.setOnRefresh(true);
			loadUrl(tabTag.getUrl(), null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(ConnectionResult _connectionResult) {
		Logger.enter();
		m_eGeoStatus = Globals.ePlayServiceStatus.FAILED;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks#onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle _dataBundle) {
		Logger.enter();
		StaticMethods.saveLastKownLocation(m_locationClient);
		m_eGeoStatus = Globals.ePlayServiceStatus.CONNECTED;
		// At this point the status is CONNECTED, so reload passes the location branch and loads
		// the URL.
		this.reload(false);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks#onDisconnected()
	 */
	@Override
	public void onDisconnected() {
		Logger.enter();
		m_eGeoStatus = Globals.ePlayServiceStatus.DISCONNECTED;
	}
	
	/**
	 * Wird eine ProCard erkannt, werden zulaufende URLTab-Fenster über den Event benachrichtigt. 
	 * 
	 * @param _event Notification der ProCard
	 */
	@Subscribe public void onProCard(OnProCardEvent _event) {
		Logger.enter();
     	if (m_bNFCEnabled) {	
     		PersonData person = SlitteApp.getPersonData();
     		if (person != null) {
     			m_html5WebView.loadUrl("javascript:NFCCallback('"+person.getPersonId()+"')");
     		} else {
     			m_html5WebView.loadUrl("javascript:NFCCallback('"+""+"')");
     		}
     		// Im normalen Modus soll die ausgelesene Karte nur ein Mal verwendet werden.
     		if (!SlitteApp.isSlittePro()) {
    	 		SlitteApp.setPersonData(null);
     		}
		}
	}
	
	/**
	 * Wird eine URLTab-Fenster geöffnet, wird zur Visualisierung der Fortschritt des
	 * Ladens des Fenster angezeigt. 
	 * 
	 * @param _event Ein URL-Tab bekommt Daten zugespielt
	 */
	@Subscribe public void onProgressChanged(OnURLProgressChanged _event) {
     	Logger.enter();
		// The global progress event is posted only when the bar changes from GONE to visible. It
		// is not repeated for every progress step.
		if(_event.getProgress() < 100 && pbURLTabLoading.getVisibility() == View.GONE){
			// Wenn Fortschritt weniger als 100%, aktiviere den Ladebalken in der MainActivity
			EventBus.getInstance().post(new OnProgressBarActiveEvent(true));
			pbURLTabLoading.setVisibility(View.VISIBLE);
		}
		// Fortschritt in der lokalen Progressbar setzen
		pbURLTabLoading.setProgress(_event.getProgress());

		// At exactly 100 the bar is hidden and the global indicator switched off.
		if (_event.getProgress() == 100) {
			// Progress ist 100%, beende Progressbar in Aufrufer.
			pbURLTabLoading.setVisibility(View.GONE);
			EventBus.getInstance().post(new OnProgressBarActiveEvent(false));
			
		}

	}
	
	@Subscribe public void onWebViewDebuggingChanged(OnWebViewDebuggingChanged _event) {
		WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_DEBUGGING", false));
	}
	
	@Subscribe public void onChoosePictureEvent(final OnChoosePictureEvent _event) {
		if (_event.getURL() != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (m_html5WebView.getFileChooserJSFunction() != null) {
						// URL für das JS-String-Literal maskieren
						String strEscapedURL = _event.getURL().replace("\\", "\\\\").replace("'", "\\'");
						String loadedURL = "javascript:" + m_html5WebView.getFileChooserJSFunction() + "('" + strEscapedURL + "')";
						m_html5WebView.loadUrl(loadedURL);
						// The function is cleared so each chosen picture is delivered to the page
						// only once. A result that arrives with no function set is dropped.
						m_html5WebView.setFileChooserJSFunction(null);
					}
				}
			});
		}
	}
	
	public boolean isNFCEnabled()	{
		return m_bNFCEnabled;
	}
	
}
