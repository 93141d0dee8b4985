package com.Renrivo.android.Slitte6379809199;

/**
 * Holds the custom permission name used for C2D push messaging.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to used for C2D Permission
         */
        public static final String C2D_MESSAGE="com.Renrivo.android.Slitte6379809199.permission.C2D_MESSAGE";
    }
}
