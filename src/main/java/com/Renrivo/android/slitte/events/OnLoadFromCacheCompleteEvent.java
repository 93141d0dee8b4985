package com.Renrivo.android.slitte.events;

import android.webkit.WebView;

/**
 * A page has been shown from the cache: its URL and the web view that shows it.
 */
public class OnLoadFromCacheCompleteEvent
{

	public OnLoadFromCacheCompleteEvent(String _strUrl, WebView _webView)
	{
		m_strUrl = _strUrl;
		m_webView = _webView;
	}

	/**
	 * @return the URL of the page
	 */
	public String getUrl()
	{
		return m_strUrl;
	}

	/**
	 * @return the web view that shows the page
	 */
	public WebView getWebView()
	{
		return m_webView;
	}

	private final String m_strUrl;
	private final WebView m_webView;

}
