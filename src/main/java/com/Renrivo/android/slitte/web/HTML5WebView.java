package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnFileChooserEvent;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnURLProgressChanged;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.File;

/**
 * Pull-to-refresh web view for the URL tabs and the web activities. It sits in a frame
 * (getBrowserFrameLayout) together with the tab's background image (R.id.ivUrlTabBackground), a
 * loading bar (R.id.pbURLTabLoading), a wait cursor (R.id.pbWaitCursor) and the container in which
 * HTML5 videos play full screen. Without a network connection pages are shown from the cache (see
 * loadUrl). A page can put a caption button into the tab's action bar and replace
 * the back key by a call of its own.
 */
public class HTML5WebView extends PullToRefreshWebView
{
	/** Request code under which the file chooser of an HTML file input returns to the activity. */
	private static final int				FILE_CHOOSER_REQUEST_CODE	= 4;

	private FrameLayout						m_flBrowserFrame			= null;
	private FrameLayout						m_flCustomViewContainer		= null;
	private View							m_vCustomView				= null;
	private WebChromeClient.CustomViewCallback	m_customViewCallback	= null;
	private HTML5WebChromeClient			m_webChromeClient			= null;
	private WebViewClient					m_webViewClient				= null;

	/** The URL tab that shows this view, null in the activities. */
	private Fragment						m_fragment					= null;
	private Activity						m_activityFileChooser		= null;
	private String							m_strFileChooserJSFunction	= null;
	private String							m_strJSMethodeName			= null;
	private String							m_strBackEvent				= null;
	private boolean							m_bOnRefresh				= false;
	private boolean							m_bNoRefresh				= false;

	public HTML5WebView(Context _context)
	{
		super(_context);
		Logger.enter();
		init(_context);
	}

	/**
	 * @param _fragment the URL tab that shows the view; its caption button and loading progress
	 *            are posted for it
	 */
	public HTML5WebView(Context _context, Fragment _fragment)
	{
		super(_context);
		Logger.enter();
		m_fragment = _fragment;
		init(_context);
	}

	private void init(Context _context)
	{
		Logger.enter();
		WebView webView = getRefreshableView();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		m_webChromeClient = new HTML5WebChromeClient();
		webView.setWebChromeClient(m_webChromeClient);

		m_flBrowserFrame = new FrameLayout(_context);
		m_flBrowserFrame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView ivBackground = new ImageView(_context);
		ivBackground.setId(R.id.ivUrlTabBackground);
		ivBackground.setScaleType(ImageView.ScaleType.CENTER);
		ivBackground.setVisibility(View.GONE);
		m_flBrowserFrame.addView(ivBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ProgressBar pbLoading = new ProgressBar(_context, null, android.R.attr.progressBarStyleHorizontal);
		pbLoading.setId(R.id.pbURLTabLoading);
		pbLoading.setMax(100);
		pbLoading.setVisibility(View.GONE);
		m_flBrowserFrame.addView(pbLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		ProgressBar pbWaitCursor = new ProgressBar(_context);
		pbWaitCursor.setId(R.id.pbWaitCursor);
		pbWaitCursor.setVisibility(View.GONE);
		m_flBrowserFrame.addView(pbWaitCursor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		m_flCustomViewContainer = new FrameLayout(_context);
		m_flCustomViewContainer.setBackgroundColor(Color.BLACK);
		m_flCustomViewContainer.setVisibility(View.GONE);
		m_flBrowserFrame.addView(m_flCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * @return the frame that holds this view, its loading bars and its background image; it is
	 *         what the callers put on screen
	 */
	public FrameLayout getBrowserFrameLayout()
	{
		Logger.enter();
		return m_flBrowserFrame;
	}

	public void setWebViewClient(WebViewClient _webViewClient)
	{
		Logger.enter();
		m_webViewClient = _webViewClient;
		getRefreshableView().setWebViewClient(_webViewClient);
	}

	public WebViewClient getWebViewClient()
	{
		Logger.enter();
		return m_webViewClient;
	}

	public WebChromeClient getWebChromeClient()
	{
		Logger.enter();
		return m_webChromeClient;
	}

	/**
	 * Loads the URL; without a network connection the page's copy in the cache is shown (see
	 * loadUrl(String, boolean)).
	 */
	public void loadUrl(String _strUrl)
	{
		Logger.enter();
		loadUrl(_strUrl, true);
	}

	/**
	 * JavaScript runs at once. A page is shown from the cache when _bFromCache is set, the load is
	 * no pull-to-refresh (setOnRefresh) and there is no network connection (or setNoRefresh(true)
	 * asks for the cache); SlitteWebViewClient reports the end of that load
	 * (onLoadFromCacheComplete). Otherwise the page is loaded from the network.
	 *
	 * @param _strUrl the URL or "javascript:..."
	 * @param _bFromCache false always loads the page from the network
	 */
	public void loadUrl(String _strUrl, boolean _bFromCache)
	{
		Logger.enter();
		WebView webView = getRefreshableView();
		if (_strUrl.toLowerCase().startsWith("javascript:"))
		{
			webView.loadUrl(_strUrl);
			return;
		}
		if (_bFromCache && !m_bOnRefresh
				&& (m_bNoRefresh || !StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())))
		{
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		else
		{
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		m_bOnRefresh = false;
		webView.loadUrl(_strUrl);
	}

	/**
	 * The copy of the page from the cache is shown: the links that the user follows from it are
	 * loaded from the network again.
	 */
	public void onLoadFromCacheComplete(OnLoadFromCacheCompleteEvent _event)
	{
		Logger.enter();
		_event.getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * @param _bNoRefresh true shows pages from the cache even with a network connection
	 */
	public void setNoRefresh(boolean _bNoRefresh)
	{
		Logger.enter();
		m_bNoRefresh = _bNoRefresh;
	}

	/**
	 * @param _bOnRefresh true: the next load comes from a pull-to-refresh and goes to the network
	 */
	public void setOnRefresh(boolean _bOnRefresh)
	{
		Logger.enter();
		m_bOnRefresh = _bOnRefresh;
	}

	/**
	 * Ends the pull-to-refresh gesture.
	 *
	 * @param _bResetRefresh true also drops a pending setOnRefresh(true), as nothing is loaded
	 */
	public void onRefreshComplete(boolean _bResetRefresh)
	{
		Logger.enter();
		onRefreshComplete();
		if (_bResetRefresh)
		{
			m_bOnRefresh = false;
		}
	}

	public boolean canGoBack()
	{
		Logger.enter();
		return getRefreshableView().canGoBack();
	}

	public void goBack()
	{
		Logger.enter();
		getRefreshableView().goBack();
	}

	/**
	 * @return true if a full screen video plays, the page set a back event or the history has a
	 *         page to go back to
	 */
	public boolean canWebViewGoBack()
	{
		Logger.enter();
		return isShowingCustomView() || m_strBackEvent != null || getRefreshableView().canGoBack();
	}

	/**
	 * Closes a full screen video, else runs the page's back event, else goes back in the history.
	 */
	public void goBackWebView()
	{
		Logger.enter();
		if (isShowingCustomView())
		{
			m_webChromeClient.onHideCustomView();
		}
		else if (m_strBackEvent != null)
		{
			loadUrl(toJavaScriptUrl(m_strBackEvent));
		}
		else
		{
			getRefreshableView().goBack();
		}
	}

	public boolean isShowingCustomView()
	{
		Logger.enter();
		return m_vCustomView != null;
	}

	public void stopLoading()
	{
		Logger.enter();
		getRefreshableView().stopLoading();
	}

	@SuppressWarnings("deprecation")
	public void clearView()
	{
		Logger.enter();
		getRefreshableView().clearView();
	}

	public void onResume()
	{
		Logger.enter();
		getRefreshableView().onResume();
	}

	public void onPause()
	{
		Logger.enter();
		getRefreshableView().onPause();
	}

	/**
	 * Sets or removes the caption button of the tab. Forms: "...ShowCaptionButton=&lt;text&gt;,&lt;js&gt;",
	 * "captionbutton=&lt;text&gt;,&lt;js&gt;" (tab URL marker) and "...HideCaptionButton".
	 */
	public void initURLTabCaptionButton(String _strUrl)
	{
		Logger.enter();
		String strLower = _strUrl.toLowerCase();
		int iIndex = strLower.indexOf("captionbutton=");
		WebButtonDataHolder webButton = null;
		if (!strLower.contains("hidecaptionbutton") && iIndex != -1)
		{
			String strParams = Uri.decode(_strUrl.substring(iIndex + "captionbutton=".length()));
			int iComma = strParams.indexOf(",");
			if (iComma != -1)
			{
				webButton = new WebButtonDataHolder(strParams.substring(0, iComma), strParams.substring(iComma + 1).trim(), this);
			}
		}
		if (m_fragment != null)
		{
			EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(m_fragment, webButton));
		}
	}

	/**
	 * Sets or removes the page's back event: "...showBackButton,&lt;call&gt;" makes the back key run
	 * the call (a URL or JavaScript), "...hideBackButton" gives the back key to the history again.
	 */
	public void initURLTabBackEvent(String _strUrl)
	{
		Logger.enter();
		String strLower = _strUrl.toLowerCase();
		int iComma = _strUrl.indexOf(",");
		if (strLower.contains("showbackbutton") && iComma != -1)
		{
			String strCall = Uri.decode(_strUrl.substring(iComma + 1)).trim();
			if (strCall.length() > 1 && strCall.startsWith("'") && strCall.endsWith("'"))
			{
				strCall = strCall.substring(1, strCall.length() - 1);
			}
			m_strBackEvent = strCall.length() > 0 ? strCall : null;
		}
		else
		{
			m_strBackEvent = null;
		}
	}

	/**
	 * @param _strJSMethodeName the page's function that invokeJSMethode calls (tab URL marker
	 *            "onactivate=")
	 */
	public void setJSMethodeName(String _strJSMethodeName)
	{
		Logger.enter();
		m_strJSMethodeName = _strJSMethodeName;
	}

	/**
	 * Calls the page's function set by setJSMethodeName with the given events as string
	 * arguments, e.g. init('onLoad','onFocus'); without such a function nothing happens.
	 */
	public void invokeJSMethode(String... _straEvents)
	{
		Logger.enter();
		if (TextUtils.isEmpty(m_strJSMethodeName))
		{
			return;
		}
		StringBuilder sbArgs = new StringBuilder();
		for (String strEvent : _straEvents)
		{
			if (sbArgs.length() > 0)
			{
				sbArgs.append(",");
			}
			sbArgs.append("'").append(strEvent).append("'");
		}
		loadUrl("javascript:" + m_strJSMethodeName + "(" + sbArgs + ")");
	}

	/**
	 * @param _strFunction the page's function that gets the URL of a chosen picture
	 */
	public void setFileChooserJSFunction(String _strFunction)
	{
		Logger.enter();
		m_strFileChooserJSFunction = _strFunction;
	}

	public String getFileChooserJSFunction()
	{
		Logger.enter();
		return m_strFileChooserJSFunction;
	}

	/**
	 * @param _activity the activity that starts the file chooser of an HTML file input and gets
	 *            its result (request code 4, see SlitteMainActivity.onActivityResult); without one, file inputs
	 *            are not served
	 */
	public void setFileChooserCallbackActivity(Activity _activity)
	{
		Logger.enter();
		m_activityFileChooser = _activity;
	}

	/**
	 * @return the call as a URL: JavaScript without the "javascript:" prefix gets it
	 */
	static String toJavaScriptUrl(String _strCall)
	{
		if (_strCall.toLowerCase().startsWith("javascript:") || _strCall.contains("://"))
		{
			return _strCall;
		}
		return "javascript:" + _strCall;
	}

	/**
	 * Offers the gallery and the camera for an HTML file input. The activity gets the callback
	 * and the camera's file by OnFileChooserEvent and answers it in onActivityResult.
	 */
	private boolean showFileChooser(ValueCallback<Uri> _uploadMessage)
	{
		Logger.enter();
		if (m_activityFileChooser == null)
		{
			return false;
		}
		Uri uriCameraPicture = Uri.fromFile(new File(FileManager.getImagePath(SlitteApp.getAppContext(),
				FileManager.eImageTypes.CameraPicture, "cache.jpg")));
		EventBus.getInstance().post(new OnFileChooserEvent(_uploadMessage, uriCameraPicture));

		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickIntent.setType("image/*");
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraPicture);
		Intent chooserIntent = Intent.createChooser(pickIntent, getContext().getString(R.string.chaynscall_file_chooser));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
		m_activityFileChooser.startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
		return true;
	}

	/**
	 * Plays HTML5 videos full screen, reports the loading progress and serves file inputs.
	 */
	private class HTML5WebChromeClient extends WebChromeClient
	{
		@Override
		public void onShowCustomView(View _view, CustomViewCallback _callback)
		{
			Logger.enter();
			if (m_vCustomView != null)
			{
				_callback.onCustomViewHidden();
				return;
			}
			m_flCustomViewContainer.addView(_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			m_flCustomViewContainer.setVisibility(View.VISIBLE);
			m_vCustomView = _view;
			m_customViewCallback = _callback;
		}

		@Override
		public void onHideCustomView()
		{
			Logger.enter();
			if (m_vCustomView == null)
			{
				return;
			}
			m_flCustomViewContainer.removeView(m_vCustomView);
			m_flCustomViewContainer.setVisibility(View.GONE);
			m_vCustomView = null;
			m_customViewCallback.onCustomViewHidden();
			m_customViewCallback = null;
		}

		@Override
		public void onProgressChanged(WebView _webView, int _iNewProgress)
		{
			if (m_fragment != null)
			{
				EventBus.getInstance().post(new OnURLProgressChanged(_iNewProgress));
			}
			if (_iNewProgress == 100)
			{
				onRefreshComplete();
			}
		}

		@Override
		public boolean onShowFileChooser(WebView _webView, final ValueCallback<Uri[]> _filePathCallback,
				FileChooserParams _fileChooserParams)
		{
			Logger.enter();
			return showFileChooser(new ValueCallback<Uri>()
			{
				@Override
				public void onReceiveValue(Uri _uri)
				{
					_filePathCallback.onReceiveValue(_uri != null ? new Uri[] { _uri } : null);
				}
			});
		}

		/**
		 * File inputs before Android 5.0.
		 */
		public void openFileChooser(ValueCallback<Uri> _uploadMessage, String _strAcceptType, String _strCapture)
		{
			Logger.enter();
			if (!showFileChooser(_uploadMessage))
			{
				_uploadMessage.onReceiveValue(null);
			}
		}
	}
}
