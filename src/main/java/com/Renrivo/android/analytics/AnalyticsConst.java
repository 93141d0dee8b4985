/*
 * String constants for analytics categories, special actions and a social network; every value is
 * spelled exactly like its own field name.
 */
package com.Renrivo.android.analytics;

public class AnalyticsConst{
    // GoogleAnalytics categories
    public static final String CAT_EVENT = "CAT_EVENT";
    public static final String CAT_NETWORK = "CAT_NETWORK";


    // Analytics Special Actions
    public static final String ACTION_LOGIN = "ACTION_LOGIN";
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_CHECKIN = "ACTION_CHECKIN";
    public static final String ACTION_PERMISSION = "ACTION_PERMISSION";


    // Social Networks
    public static final String NETWORK_FACEBOOK = "NETWORK_FACEBOOK";
}
