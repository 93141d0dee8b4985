/*
 * Mirrors ShowNextNotificationBroadcastReceiver step for step. It reads an index and an intercom
 * flag from the intent, finds the stored push entry with that index in the matching
 * C2DMMessageManager list, and derives a type and id from its T string. It passes the entry to
 * C2DMReceiver.showNotification when a type exists and the id is valid or intercom is used.
 * Exceptions in the display step are logged.
 */
package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;

import java.util.ArrayList;

public class ShowPrevNotificationBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Same key strings as in ShowNextNotificationBroadcastReceiver, so one intent layout serves
     * both receivers.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "intent_extra_notification_id";
    public static final String INTENT_EXTRA_USE_INTERCOM = "intent_extra_use_intercom";
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context _context, Intent _intent)
    {
        Logger.enter();
        boolean bUseIntercom = _intent.getBooleanExtra(INTENT_EXTRA_USE_INTERCOM, false);
        // -1 is both the default for a missing extra and the marker that stops processing in the
        // branch below.
        int iId = _intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, -1);
        if(iId < 0) 
        {
            Logger.e("Min. ein Intent Extra war null...");
        } else
        {
            Logger.e("Index: " + iId);
            // Sind noch Mails vorhanden, die übersprungen werden konnten?
            ArrayList<JsonPushBaseModel> alSortedList = new ArrayList<JsonPushBaseModel>();
            // Selects the intercom list or the general list; both are copied into a local list
            // before searching.
            if(bUseIntercom == true) 
            {
                alSortedList.addAll(C2DMMessageManager.getInstance().getAllInterComNotifications());
            } else
            {
                alSortedList.addAll(C2DMMessageManager.getInstance().getAllNotifications());
            }
            if(alSortedList.size() > 0 || iId >= alSortedList.size())
            {
                JsonPushBaseModel c2dmDataModel = null;
                // Without a break, the last entry whose index matches is kept when indexes repeat.
                for(JsonPushBaseModel currentValue : alSortedList) 
                {
                    if(currentValue.getIndex() == iId)
                    {
                        c2dmDataModel = currentValue;
                    }
                }
                if(c2dmDataModel != null)
                {
                    // Vorherige Mail gefunden!
                    Logger.i("Prev Mail gefunden!");
                    try 
                    {
                        // Display requires a type plus either a non-negative id or the intercom
                        // flag; a null T leaves no type and nothing is shown.
                        String strType = null;
                        long lId = -1;
                        if(c2dmDataModel.getT() != null)
                        {
                            String[] straTest = c2dmDataModel.getT().split(";");
                            straTest = c2dmDataModel.getT().split(";");
                            // Splitting "A;7" on ';' yields type "A" and id 7; a T without ';'
                            // gives only the type and leaves the id at -1.
                            strType = straTest[0];
                            if(straTest != null && straTest.length >= 2) 
                            {
                                try
                                {
                                    lId = Long.parseLong(straTest[1]);
                                } catch(NumberFormatException _e) 
                                {
                                    // A failed parse is printed and keeps the id at -1, so only
                                    // intercom entries are still shown.
                                    _e.printStackTrace();
                                }
                            }
                        }
                        // Ohne Typ wird keine Nachricht angezeigt
                        if(strType != null && (lId > -1 || bUseIntercom == true))
                        {
                            // Nachricht ist OK, CB übergeben...
                            C2DMReceiver.getInstance().showNotification(_context, c2dmDataModel, strType, lId, false, null, false);
                        }
                    } catch (Exception _e) 
                    {
                        Logger.e("Ausnahme 101_0002: ", _e);
                    }
                }
            } 
        }
    }
}
