/*
 * Shows short Crouton messages over an activity through a single enum instance, using the INFO
 * style when the caller gives none.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.Renrivo.android.helpers.Logger;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public enum NotificationManager {
    INSTANCE;

    /**
     * Returns the same constant as INSTANCE.
     */
    public static NotificationManager getInstace() {
        return INSTANCE;
    }

    public void showCrouton(final Activity _activity,
        final String _strMessage) {
        showCrouton(_activity, _strMessage, Style.INFO);
    }

    public void showCrouton(final Activity _activity,
        final String _strMessage,
        final Style _style) {
        Logger.enter();
        // Crouton attaches the text to the given activity, so the activity must still be on
        // screen.
        Crouton.showText(_activity, _strMessage, _style);
    }
}
