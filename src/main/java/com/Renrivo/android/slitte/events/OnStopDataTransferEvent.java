package com.Renrivo.android.slitte.events;

/**
 * Carries no data. Every running data transfer is stopped when it arrives.
 */
public class OnStopDataTransferEvent
{
}
