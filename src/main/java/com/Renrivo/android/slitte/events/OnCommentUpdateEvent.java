package com.Renrivo.android.slitte.events;

/**
 * Carries no data: the comment is read from OrderArticleResManager.getComment().
 */
public class OnCommentUpdateEvent
{
}
