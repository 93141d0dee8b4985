package com.Renrivo.android.slitte.events;

/**
 * Carries no data. The main activity restarts the app from the splash screen when it arrives.
 */
public class OnReinitEvent
{
}
