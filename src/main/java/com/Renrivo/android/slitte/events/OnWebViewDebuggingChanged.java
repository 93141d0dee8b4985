package com.Renrivo.android.slitte.events;

/**
 * Carries no data: the new setting is read from the preference PREF_WEBVIEW_DEBUGGING.
 */
public class OnWebViewDebuggingChanged
{
}
