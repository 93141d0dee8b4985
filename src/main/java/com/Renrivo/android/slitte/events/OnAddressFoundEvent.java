package com.Renrivo.android.slitte.events;

/**
 * Carries no data: the found address is read from OrderArticleResManager.getTKWYAddress().
 */
public class OnAddressFoundEvent
{
}
