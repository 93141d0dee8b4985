package com.Renrivo.android.slitte.events;

/**
 * Carries no data. The ticker sets its title image and branding again when it arrives.
 */
public class OnBackgroundImageUpdate
{
}
