/*
 * Stand-in for Google Analytics' ExceptionParser (analytics service, not available here): turns
 * an uncaught exception into the description that is reported.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser
{
	String getDescription(String _strThreadName, Throwable _throwable);
}
