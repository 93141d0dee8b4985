package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;

/**
 * Can be called to pass on an received NFC intent to all other receivers
 * 
 *
 */
public class NFCIntentReceiver extends Activity
{
	/**
	 * Forwards the launching intent onto the event bus and finishes at once, so this activity
	 * never stays on screen.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		Logger.enter();
		super.onCreate(_savedInstanceState);
		
		//get the intent
        Intent intent = getIntent();

        //post the intent on the event bus
        handelintent(intent);
        
        //Close this activity.
        finish();
	}
	
	private void handelintent(Intent _intent)
	{
		Logger.enter();
		
		// A null intent posts nothing.
		if(_intent != null)
		{
			EventBus.getInstance().post(new OnNFCReceivedFromSystemIntentEvent(_intent));
		}
	}
}
