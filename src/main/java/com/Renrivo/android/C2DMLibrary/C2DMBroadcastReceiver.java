package com.Renrivo.android.C2DMLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;

/**
 * Takes the push service's broadcasts, the answer to a registration and the push messages, and
 * hands each intent on to the app's push receiver, the C2DMBaseReceiver service of this package
 * that takes its action.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context _context, Intent _intent)
	{
		Logger.enter();
		_context.startService(new Intent(_intent.getAction()).putExtras(_intent).setPackage(_context.getPackageName()));
	}
}
