package com.Renrivo.android.slitte.events;

/**
 * Carries no data: the selected address is read from OrderArticleResManager.getTKWYAddress().
 */
public class OnAdressSelectedEvent
{
}
