package com.Renrivo.android.slitte.network.data;

/**
 * Status codes of a server answer; a code is the ordinal of its type, so OK (0) is success.
 */
public enum ResponseStatusType
{
	OK
}
