package com.Renrivo.android.slitte.events;

/**
 * Carries no data: the basket is read from OrderArticleResManager.
 */
public class OnUpdateArticleInBasketEvent
{
}
