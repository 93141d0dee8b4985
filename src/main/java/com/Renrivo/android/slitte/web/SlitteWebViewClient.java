package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowImageEvent;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.Renrivo.android.slitte.manager.TabResourceManager;
import com.facebook.Session;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SlitteWebViewClient extends WebViewClient
{
	
	/**
	 * Volatile because the forceProgressbar timer thread clears it while UI callbacks read it;
	 * while true, onPageStarted does not show the progress bar itself.
	 */
	private volatile boolean m_bForceLoading = false;
	/**
	 * Set by onReceivedError and cleared by each onPageStarted, so onPageFinished only restores
	 * the retry budget for a load that saw no error.
	 */
	private boolean m_bLoadError = false;
	private ProgressBar m_pbWaitCursor;
	private ProgressBar m_pbLoading;
	private Activity m_activity;
	/**
	 * Most recent forceProgressbar timer, read and replaced only under the instance lock so an
	 * older timer can tell it was superseded.
	 */
	private Timer m_Timer = null;
	/**
	 * Remaining automatic reloads after a load error; each error spends one, and after three the
	 * page body is blanked instead.
	 */
	private int m_iReloadTrys = 3;
	private HTML5WebView m_htmlWebView = null;
	private ChaynsRequestHandler m_requestHandler = null;
	private ImageView m_ivImage;
	/**
	 * One-shot flag consumed by doUpdateVisitedHistory.
	 */
	private boolean m_bToClearHistory = false;
	
	public static enum eWebviewRequests
	{
		News,
		Event
	}
	
	public SlitteWebViewClient(HTML5WebView _html5WebView, ProgressBar _progessBar, Activity _activity, ImageView _ivImage, ProgressBar _pbWaitCursor)
	{
		m_pbWaitCursor = _pbWaitCursor;
		m_pbLoading = _progessBar;
		m_activity = _activity;
		m_ivImage = _ivImage;
		m_htmlWebView = _html5WebView;
		// The request handler receives the same web view and wait cursor, and chaynscall links are
		// routed to it.
		m_requestHandler = new ChaynsRequestHandler(m_htmlWebView, m_pbWaitCursor);
		
		try
		{
			// Registration failures are only logged, so the client still works without bus events.
			EventBus.getInstance().register(this);
		}
		catch(Exception _ex)
		{
			_ex.printStackTrace();
			Logger.e(_ex.getMessage());
		}
	}
	
	public SlitteWebViewClient(HTML5WebView _html5WebView, ProgressBar _progessBar, Activity _activity, ImageView _ivImage, ProgressBar _pbWaitCursor, Tab _tab)
	{
		m_pbWaitCursor = _pbWaitCursor;
		m_pbLoading = _progessBar;
		m_activity = _activity;
		m_ivImage = _ivImage;
		m_htmlWebView = _html5WebView;
		if(m_htmlWebView!=null)
		{
			// The tab tag is what later callbacks check with instanceof Tab to read the icon,
			// browser mode and URL and to set the loaded flag.
			m_htmlWebView.setTag(_tab);
		}
		m_requestHandler = new ChaynsRequestHandler(m_htmlWebView, m_pbWaitCursor);

		try
		{
			EventBus.getInstance().register(this);
		}
		catch(Exception _ex)
		{
			_ex.printStackTrace();
			Logger.e(_ex.getMessage());
		}
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{  
			// Until the first page finishes, the web view is hidden behind the tab's background
			// icon, tinted with the list separator colour.
			if (m_ivImage != null && _tab != null && m_htmlWebView != null)
			{
				m_htmlWebView.setVisibility(View.INVISIBLE);
				m_ivImage.setVisibility(View.VISIBLE);
			
				m_ivImage.setImageResource(TabResourceManager.getInstance().getBackgroundIconResourceIdByIconName(_tab.getIcon()));
				m_ivImage.setColorFilter(m_activity.getResources().getColor(R.color.list_separator), PorterDuff.Mode.SRC_ATOP);
			}
		}  
		
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && SlitteApp.canWebViewDebugging())
		{
			// Remote debugging is turned on only when the app allows it, and then follows the
			// PREF_WEBVIEW_DEBUGGING preference, which defaults to off.
			WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_DEBUGGING", false));
		}
    }
	

	
    /**
     * Checks run in order and the first match wins, using a case-insensitive contains test, so a
     * URL holding two markers takes the earlier branch. Returning true keeps the web view from
     * loading the URL; custom-scheme branches without their own return reach the final return
     * true. Only plain http and https return false, so the view loads them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView _webView, final String _url)
    {
    	Logger.enter();
    	
    	 Log.i("WebViewClient", "shouldOverrideUrlLoading: " + _url);
    	try
		{
    		// Both the slitte and chayns prefixes are accepted.
    		if(_url.toLowerCase().contains("slitte://chaynscall") || _url.toLowerCase().contains("chayns://chaynscall"))
    		{
    			/*
    			Chayns calls from the HTML code are passed on to the request handler.
    			*/
    			m_requestHandler.chaynsCall(_url);
    		}
    		else if(_url.toLowerCase().contains("slitte://picture"))
    		{
    			/*
    			Display an external image in full screen.
    			Example Schema: 'slitte://picture=<image url>'
    			*/
    			String strUrl = _url.replaceFirst("(?i)slitte://picture=","");
    			if (!SlitteApp.isKioskMode())
				{
					EventBus.getInstance().post(new OnShowImageEvent(strUrl));
				}
    		}else if(_url.toLowerCase().contains("slitte://startwaitcursor"))
    		{
    			/*
    			Shows the loading status / reload animation
    			*/
    			m_bForceLoading = false;
    			// Clearing the forced flag does not cancel a pending forceProgressbar timer, which
    			// still hides the bar when it fires.
    			if(m_pbLoading != null)
    				m_pbLoading.setVisibility(View.VISIBLE);
    			return true;
    		}
    		else if(_url.toLowerCase().contains("slitte://stopwaitcursor"))
    		{
    			/*
    			Hides the loading status / reload animation
    			*/
    			m_bForceLoading = false;

    			if(m_htmlWebView != null)
    				m_htmlWebView.onRefreshComplete();
    			
    			if(m_pbLoading != null)
    				m_pbLoading.setVisibility(View.GONE);
    			return true;
    		}else if(_url.toLowerCase().contains("slitte://selecttab"))
    		{
    			/*
    			Displays the selected tab. Name of the tab will be transmitted as string '(name)'
    			Example: Displays the tab "services".
    				slitte://selecttab('services')
    			*/
    			String strTab = _url.toLowerCase().replace("slitte://selecttab('","").replace("')","");
    			EventBus.getInstance().post(new OnSelectTapEvent(strTab, null));
    		}else if(_url.toLowerCase().contains("slitte://selectalbum"))
    		{
    			/*
    			Selects the album with the specified ID
    			Example: Selects the album with the ID 33
    				slitte://selectalbum('33')
    			*/
    			String strAlbum = _url.toLowerCase().replace("slitte://selectalbum('","").replace("')","");
    			EventBus.getInstance().post(new OnSelectAlbumEvent(strAlbum));
    		}else if(_url.toLowerCase().contains("slitte://selectintercom"))
    		{
    			/*
    			Displays the extensions from the Intercom
    			Example: Displays the extensions from the Intercom
    				slitte://selectintercom
    			*/
    			EventBus.getInstance().post(new OnSelectTapEvent("intercom",null));
    		}else if(_url.toLowerCase().contains("slitte://showcaptionbutton")||_url.toLowerCase().contains("slitte://hidecaptionbutton"))
    		{
    			/*
    			Shows or hides the buttons in the tab header (in the title bar) on the webviewpage.
    			Example, show the buttons:    		
    				showcaptionbutton
    				
    			Example, hide the buttons:    		
    				hidecaptionbutton
    			*/
    			if(m_htmlWebView!=null)
    			{
    				// The web view parses the full URL itself, both the show and hide forms.
    				m_htmlWebView.initURLTabCaptionButton(_url);
    			}
    		}else if(_url.toLowerCase().contains("slitte://showbackbutton")||_url.toLowerCase().contains("slitte://hidebackbutton"))
    		{
    			/*
    			Shows or hides the back button in the tab header (in the title bar) on the webviewpage.
    			
    			Example, set the back button:    		
    				showbackbutton,'slitte://callback'
    			
    			Example, hide the back button:    		
    				hidebackbutton,'slitte://callback123'
    			*/
    			if(m_htmlWebView!=null)
    			{
    				// The full URL, with its callback part after the comma, is handed to the web
    				// view for parsing.
    				m_htmlWebView.initURLTabBackEvent(_url);
    			}
    		}else if(_url.toLowerCase().contains("slitte://requestpermissions"))
    		{
    			/*
    			1. Fordert die gewünschten Facebook Permissions an.
    			2. Führt den übergebenen Befehl aus
    				slitte://RequestPermissions?permissions=user_groups,user_about_me&ExecCommand=javascript%3AshowFacebookUserData()
    				
    				//decoding above will result in:
    				slitte://RequestPermissions?permissions=user_groups,user_about_me&ExecCommand=javascript:showFacebookUserData()
    			*/

				Uri uri = Uri.parse(_url);
    			// Only a slitte scheme with host RequestPermissions is acted on; any other form
    			// reaches the final return true and is dropped.
    			if(uri.getScheme().equalsIgnoreCase("slitte"))
    			{
    				String strHost = uri.getHost();
    				if(strHost.equalsIgnoreCase("RequestPermissions"))
    				{
    					//Suppress if true KioskMode or SlittePro
    					boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);

    					// Pro builds, kiosk mode and net payment in kiosk mode all consume the
    					// link without asking Facebook for anything.
    					if (SlitteApp.isSlittePro() || SlitteApp.isKioskMode() || bNetPaymentActivatedForKioskMode)
    					{
    						return true;
    					}

						// Each argument must split on "=" into exactly two parts to be read, so a
						// value holding another "=" is skipped. The permissions argument has to
						// come before ExecCommand, because the loop stops at ExecCommand.
						String[] straArguments = uri.getQuery().split("&");
						if (straArguments!=null && straArguments.length>0)
						{
							String[] keyValue;
							String strPermissions = null;
							String strParams = null;
							for (int i = 0; i < straArguments.length; i++)
							{
								keyValue = straArguments[i].split("=");
								if(keyValue != null && keyValue.length == 2)
								{
									if(keyValue[0].equalsIgnoreCase("permissions"))
									{
										strPermissions = keyValue[1];
										Logger.i("Permissions: " + strPermissions);
									}else if(keyValue[0].equalsIgnoreCase("ExecCommand"))
									{
										strParams = "";
										// Everything from ExecCommand to the end is rejoined, the
										// first piece prefixed with "?" and the rest with "&". For
										// example, the arguments permissions=a,b and ExecCommand=x
										// and y=1 give "?ExecCommand=x&y=1".
										for (int x = i; x < straArguments.length; x++)
										{
											if (strParams.equals(""))
												strParams += "?" + straArguments[x];
											else
												strParams += "&" + straArguments[x];

										}
										Logger.i("Params: " + strParams);
										break;
									}
								}
							}
							
							// Both parts are required; otherwise the link is consumed with no
							// login.
							if(strPermissions != null && strParams != null)
							{
								
								//login
								try
								{
									final String strFinalParams = strParams;
									final String strFinalPermissions = strPermissions;
		    						// The flow is login, then request the comma-separated
		    						// permissions on the active session, then log in again. Only
		    						// after that second success is the page reloaded with the
		    						// extra parameters.
		    						FacebookManager.login(m_activity, new IFacebookAction() {
										
										@Override
										public void onSuccess()
										{
											Logger.enter();
											FacebookManager.requestPermissions(m_activity, Session.getActiveSession(), new ICallback() {
												
												@Override
												public void callback()
												{
													ICallback callbackOk = new ICallback() {
														
														@Override
														public void callback()
														{
															m_activity.runOnUiThread(new Runnable() {
																public void run()
																{
																	String strUrl = "";
																	// The reload URL is rebuilt from the view's tag: a
																	// Tab supplies its configured URL, otherwise the tag
																	// is expected to be the URL string.
																	if(_webView.getTag() instanceof Tab)
																	{
																		String strUrlOriginal = ((Tab) _webView.getTag()).getUrl();
																		String strTempParams = strFinalParams; 
																		// When the base URL already has a query, every "?"
																		// in the parameters becomes "&". For example, base
																		// page?id=1 with "?ExecCommand=x" gives
																		// page?id=1&ExecCommand=x. The Tab branch passes
																		// only the base through replaceURLParams before
																		// appending, while the string branch passes the
																		// joined URL through addURLParams.
																		if (strUrlOriginal.contains("?"))
																			strTempParams = strFinalParams.replace("?", "&"); 
																		
																		strUrl = SlitteURLHelper.replaceURLParams(strUrlOriginal) + strTempParams;
																	}
																	else
																	{
																		String strUrlOriginal = (String) _webView.getTag();
																		String strTempParams = strFinalParams; 
																		if (strUrlOriginal.contains("?"))
																			strTempParams = strFinalParams.replace("?", "&"); 
																		
																		strUrl = SlitteURLHelper.addURLParams(strUrlOriginal + strTempParams); 
																	}
																	
																	Logger.i("New URL: "+strUrl);
																	try
																	{
																		_webView.loadUrl(strUrl);
																	}
																	catch(Exception _ex)
																	{
																		_ex.printStackTrace();
	
																		Logger.e(_ex.getMessage());
																	}
																	
																	//set to clear history after loading was finished
																	setToClearHistory();
																}
															});
														}
													};
													FacebookManager.login(m_activity, new IFacebookAction() {
														
														@Override
														public void onSuccess()
														{
															Logger.enter();
															if(callbackOk != null)
																callbackOk.callback();
														}
														
														@Override
														public void onError()
														{
															Logger.enter();
														}
													});
												}
											}, strFinalPermissions.split(","));
										}
										
										@Override
										public void onError()
										{
											Logger.enter();
										}
									});
		    						return true;
								}
								catch(Throwable tx)
								{
									// A failure while starting the Facebook flow is sent to the
									// analytics tracker as a stack trace, and the link is still
									// consumed below.
									AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(tx), false);
								}
							}
							
						}
						return true;
    				}
    			}
    		}
    		else if(_url.toLowerCase().contains("slitte://facebookconnect"))
    		{
    			//Suppress if true KioskMode or SlittePro
    			boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
    			
				// Suppressed under the same pro, kiosk and net payment conditions as
				// RequestPermissions.
				if (SlitteApp.isSlittePro() || SlitteApp.isKioskMode() || bNetPaymentActivatedForKioskMode)
				{
					return true;
				}
				
				ICallback callbackOk = new ICallback() {
					
					@Override
					public void callback()
					{
						m_activity.runOnUiThread(new Runnable() {
							public void run()
							{
								// Builds the call facebookLogin("id","first last","user","0") from
								// stored preferences. A missing first and last name trims to an
								// empty string.
								String strFacebookId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");
								String strFacebookName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", "");

								// Only double quotes are escaped in the name, so it can sit inside
								// the JavaScript string literal.
								strFacebookName = strFacebookName.replace("\"","\\\"").trim();

								if (strFacebookId == null)
									strFacebookId = "";

								String strParams = "\"" +strFacebookId + "\""; 
								
								strParams = strParams + ",\"" + strFacebookName + "\"";
								
								// Backslashes are doubled before quotes are escaped; the reverse
								// order would double the backslashes added for the quotes. For
								// example, a\"b becomes a\\\"b.
								strParams = strParams + ",\"" + Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

								strParams = strParams + ",\"0\"";
								
								_webView.loadUrl("javascript:facebookLogin("+ strParams +")");
							}
						});
					}
				};
				// The JavaScript callback runs only on a successful login; onError only logs.
				FacebookManager.login(m_activity, new IFacebookAction() {
					
					@Override
					public void onSuccess()
					{
						Logger.enter();
						if(callbackOk != null)
							callbackOk.callback();
					}
					
					@Override
					public void onError()
					{
						Logger.enter();
					}
				});
    		}
    		else if(_url.contains(".mp3"))
    		{
    			// Any URL containing .mp3 (a case-sensitive test) goes to an external audio
    			// player, and the view stops and clears itself.
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse( _url ), "audio/*");
    			intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
    			_webView.getContext().startActivity(intent);
				_webView.stopLoading();
				_webView.clearView();
    			return true;
    		}else if(_url.contains(".mp4")||_url.contains(".3gp"))
    		{
    			//für Facebook Webseiten        			
    			if(_url.contains("facebook.com"))
    			{
    				// Facebook login pages that contain a video extension still load in the view.
    				if(_url.contains("login.php"))
    				{
    					return false;
    				}
    				// Takes the text after the first "!" as the video address. With no "!",
    				// indexOf returns -1, so the substring starts at 0 and the whole URL is used.
    				String str = _url.substring(_url.indexOf("!")+1, _url.length());
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setDataAndType(Uri.parse( str ), "video/*");
        			intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        			_webView.getContext().startActivity(intent);
    				_webView.stopLoading();
    				_webView.clearView();
        			return true;
    			}
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse( _url ), "video/*");
    			intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
    			_webView.getContext().startActivity(intent);
				_webView.stopLoading();
				_webView.clearView();
    			return true;
    		}else if (_url.startsWith("tel:"))
            {
                // Opens the dialer with the number filled in; it does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(_url));
                _webView.getContext().startActivity(intent);
                return true;
            }
            else if (_url.startsWith("mailto:"))
            {
            	// Recipients and CC are split on commas, and a missing field becomes an empty
            	// array or an empty string rather than null.
            	MailTo mt = MailTo.parse(_url);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, mt.getTo() == null ? new String[0] : mt.getTo().split(","));
                emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? new String[0] : mt.getCc().split(","));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
                emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody() == null ? "" : mt.getBody());
                _webView.getContext().startActivity(emailIntent);
                return true;
            }else if(_url.startsWith("http://") || _url.startsWith("https://"))
			{
            	
            	return false;
			}
            else
            {
            	// Any other scheme is handed to whatever app handles ACTION_VIEW for it.
            	_webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
            	return true;
            }
			
    		return true;
		}
		catch (Exception e)
		{
			// Failures such as no activity being able to handle an intent show a long toast and
			// return false, which lets the web view try the URL itself.
			e.printStackTrace();
			Logger.e(e.getMessage());
			Toast.makeText(_webView.getContext(), "Keine Applikation zum Wiedergeben dieser Datei gefunden.", Toast.LENGTH_LONG).show();
			return false;
		}
    }
    
    @Override
    public void onPageStarted(WebView _webView, String _url, Bitmap _favicon)
    {
    	Logger.enter();
    	
    	Log.i("WebViewClient", "onPageStartet: " + _url);
    	// Each new load starts with a clean error state.
    	m_bLoadError = false;
    	
    	int _iCacheMode = _webView.getSettings().getCacheMode();

    	Tab tab = null;
    	
		if(_webView.getTag() instanceof Tab)
		{
			tab = (Tab) _webView.getTag();
			tab.setUrlLoaded(false);
		}
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{  
			// The placeholder icon covers the view only for Tab-tagged views loading with the
			// default cache mode, so cache-only loads stay visible.
			if (m_ivImage != null && tab != null && _iCacheMode == WebSettings.LOAD_DEFAULT)
			{
				if (m_htmlWebView != null) {
					m_htmlWebView.setVisibility(View.INVISIBLE);
				}
				_webView.setVisibility(View.INVISIBLE);
				m_ivImage.setVisibility(View.VISIBLE);
				
				m_ivImage.setImageResource(TabResourceManager.getInstance().getBackgroundIconResourceIdByIconName(tab.getIcon()));
				m_ivImage.setColorFilter(m_activity.getResources().getColor(R.color.list_separator), PorterDuff.Mode.SRC_ATOP);
			}
		}  
		
		// A tab whose browser setting is "extern" (any case) opens every started URL in an
		// external app and stops the in-view load.
		if(_url != null && tab != null && !TextUtils.isEmpty(tab.getBrowser()) && tab.getBrowser().toLowerCase().equals("extern"))
		{
			_webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
			_webView.stopLoading();
			_webView.clearView();
		}
		else
		{
			super.onPageStarted(_webView, _url, _favicon);
			// Skipped while forced, because forceProgressbar already owns the bar's visibility.
			if(!m_bForceLoading && m_pbLoading != null)
				m_pbLoading.setVisibility(View.VISIBLE);
		}
		
    }

    @Override
    public void onPageFinished(WebView _webView, String _url)
    {
    	Logger.enter();
    	
    	Log.i("WebViewClient", "onPageFinished: " + _url);

		int _iCacheMode = _webView.getSettings().getCacheMode();
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{  
			// Fades the icon out over 250 ms and then removes it, while the view fades in over 500
			// ms. Cache-only loads skip this.
			if (m_ivImage != null && _iCacheMode != WebSettings.LOAD_CACHE_ONLY)
			{
				AlphaAnimation alphaImage = new AlphaAnimation(1f, 0f);
				alphaImage.setDuration(250);
				alphaImage.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						m_ivImage.setVisibility(View.GONE);
					}
				});
				m_ivImage.startAnimation(alphaImage);
				
				_webView.setVisibility(View.VISIBLE);
				if (m_htmlWebView != null) {
					m_htmlWebView.setVisibility(View.VISIBLE);
				}
				AlphaAnimation alphaWeb = new AlphaAnimation(0f, 1f);
				alphaWeb.setDuration(500);
				_webView.startAnimation(alphaWeb);
			}
		}  
		// Without a network connection the refresh and the bar are only stopped: the tab stays
		// marked not loaded and the retry budget is left as it is.
		if(StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
		{
			super.onPageFinished(_webView, _url);

			// An error since the last onPageStarted keeps the reduced retry count.
			if(!m_bLoadError)
				m_iReloadTrys = 3;

			if(m_htmlWebView != null)
				m_htmlWebView.onRefreshComplete();
			
			if(m_pbLoading != null)
				m_pbLoading.setVisibility(View.GONE);

			_webView.requestFocus(View.FOCUS_DOWN);

			// The finished URL goes back through the link router, so a custom-scheme URL reported
			// as finished also triggers its action; http(s) URLs return false there and do
			// nothing.
			shouldOverrideUrlLoading(_webView, _url);
			
			if(m_htmlWebView != null)
			{
				// Asks the web view to run the page's onLoad and onFocus JavaScript hooks.
				m_htmlWebView.invokeJSMethode("onLoad","onFocus");
			}
			if(_webView.getTag() instanceof Tab)
			{
				Tab tab = (Tab)_webView.getTag();
				tab.setUrlLoaded(true);
			}
		}else
		{
			Logger.w("No Network Connection");
			if(m_htmlWebView != null)
				m_htmlWebView.onRefreshComplete();
			
			if(m_pbLoading != null)
				m_pbLoading.setVisibility(View.GONE);
		}
		
		// Cache-only loads report completion to the web view with the URL and view, whether or not
		// a network is present.
		if (_iCacheMode == WebSettings.LOAD_CACHE_ONLY)
		{
			m_htmlWebView.onLoadFromCacheComplete(new OnLoadFromCacheCompleteEvent(_url, _webView));
		}
    }
    
    @Override
    public void onReceivedError(WebView _webView, int errorCode, String description, String failingUrl)
    {
    	Logger.enter();
    	
		Log.i("WebViewClient", "onReceivedError: " + failingUrl+ " message: "+description);
		// Marks the load as failed, so the following onPageFinished does not restore the retry
		// budget.
		m_bLoadError = true;

		
		if(m_htmlWebView != null)
			m_htmlWebView.onRefreshComplete();
		
		if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
		{  
			if (m_ivImage != null)
			{
				// Uses the same reveal as onPageFinished, but slower: the icon fades over 500 ms
				// and the view over 1500 ms.
				AlphaAnimation alphaImage = new AlphaAnimation(1f, 0f);
				alphaImage.setDuration(500);
				alphaImage.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						m_ivImage.setVisibility(View.GONE);
					}
				});
				m_ivImage.startAnimation(alphaImage);
				
				_webView.setVisibility(View.VISIBLE);
				
				AlphaAnimation alphaWeb = new AlphaAnimation(0f, 1f);
				alphaWeb.setDuration(1500);
				_webView.startAnimation(alphaWeb);
			}
		}  
		
		if(m_pbLoading != null)
			m_pbLoading.setVisibility(View.GONE);
		
		_webView.stopLoading();
		_webView.clearView();
		
		if(_webView.getTag() instanceof Tab)
		{
			Tab tab = (Tab)_webView.getTag();
			tab.setUrlLoaded(false);
		}
		
		
		// Retries the failing URL while budget is left. From the default of 3, a fourth error in a
		// row blanks the page body through JavaScript instead of reloading.
		if(m_iReloadTrys > 0)
		{
			_webView.loadUrl(failingUrl);
			m_iReloadTrys--;
		}else
		{
			_webView.loadUrl("javascript:document.body.innerHTML=\"\"");
		}
    }
    
	/**
	 * Shows the progress bar for _iSeconds seconds (for example, 5 gives a 5000 ms delay), and
	 * onPageStarted leaves the bar alone during that time. A newer call replaces the older timer,
	 * so only the most recent one hides the bar.
	 */
	public void forceProgressbar(int _iSeconds)
	{
		Logger.enter();
		m_bForceLoading = true;
		m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if(m_pbLoading != null)
					m_pbLoading.setVisibility(View.VISIBLE);
			}
		});
		
		final Timer timer = new Timer("ForceLoading-Timer");
		synchronized(this)
		{
			// The swap happens under the lock, so a firing old timer sees it is no longer current.
			StaticMethods.stopTimer(m_Timer);
			m_Timer = timer;
			m_bForceLoading = true;
		}
		timer.schedule(new TimerTask() {
			
			@Override
			public void run()
			{
				synchronized(SlitteWebViewClient.this)
				{
					// A superseded timer exits without touching the flag or the bar.
					if(m_Timer != timer)
						return;
					m_bForceLoading = false;
				}
				// View changes are posted to the UI thread, because the TimerTask runs on the
				// timer's own thread.
				m_activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						if(m_pbLoading != null)
						{
							if(m_htmlWebView != null)
								m_htmlWebView.onRefreshComplete();
							
							if(m_pbLoading != null)
								m_pbLoading.setVisibility(View.GONE);
						}
					}
				});
				// The one-shot timer stops itself after firing.
				StaticMethods.stopTimer(timer);
			}
		}, _iSeconds * 1000);
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, String url,boolean isReload)
	{
		Logger.enter();
		// While the flag is set, the next history update clears the back and forward list instead
		// of recording the URL; the flag then resets, so this happens once.
		if(!m_bToClearHistory)
		{
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		else
		{
			m_bToClearHistory = false;
			view.clearHistory();	
		}
	}
	
	/**
	 * Called after the Facebook permission reload, so that the reloaded page starts a fresh
	 * history.
	 */
	public void setToClearHistory()
	{
		m_bToClearHistory = true;
	}
	
}
