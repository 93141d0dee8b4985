/*
 * Carries no data: the event's type alone is the message to its subscribers.
 */
package com.Renrivo.android.slitte.events;

public class OnRemoveCardEvent
{
}
