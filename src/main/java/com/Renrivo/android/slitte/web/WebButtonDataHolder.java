package com.Renrivo.android.slitte.web;

import com.Renrivo.android.helpers.Logger;

/**
 * The caption button that a web page puts into the action bar of its tab: the button's text and
 * the JavaScript that a click on it runs in the page.
 */
public class WebButtonDataHolder
{
	public String			strButtonText;

	private String			m_strJSMethod;

	private HTML5WebView	m_html5WebView;

	/**
	 * @param _strButtonText text of the button
	 * @param _strJSMethod JavaScript to run on a click, e.g. "save()" or "javascript:save()"
	 * @param _html5WebView the page's web view
	 */
	public WebButtonDataHolder(String _strButtonText, String _strJSMethod, HTML5WebView _html5WebView)
	{
		Logger.enter();
		strButtonText = _strButtonText;
		m_strJSMethod = _strJSMethod;
		m_html5WebView = _html5WebView;
	}

	/**
	 * Runs the button's JavaScript in the page.
	 */
	public void loadJSMethod()
	{
		Logger.enter();
		m_html5WebView.loadUrl(HTML5WebView.toJavaScriptUrl(m_strJSMethod));
	}
}
