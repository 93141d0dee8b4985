package com.Renrivo.android.C2DMLibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;

/**
 * Base of the app's push receiver: a service that gets the push service's intents, the answer to
 * a registration (Globals.C2DM_REGISTRATION_INTENT) and the push messages
 * (Globals.C2DM_RECEIVE_INTENT), and hands them on to the methods that the app's receiver
 * implements.
 * A registration answer holds "registration_id", "unregistered" or "error"; a message holds its
 * JSON text in "payload".
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	/**
	 * Where the push registration stands, kept in the preferences.
	 */
	public static enum eC2DMRegStati
	{
		/** never tried */
		FIRST_START,
		/** failed or not finished: try again at the next start */
		C2DM_REG_TRY_AGAIN,
		/** registered and the id handed to the venue's server */
		DONE,
		/** push can't be used on this device */
		NO_PUSH
	}

	private static final String	EXTRA_REGISTRATION_ID	= "registration_id";
	private static final String	EXTRA_UNREGISTERED	= "unregistered";
	private static final String	EXTRA_ERROR			= "error";
	private static final String	EXTRA_PAYLOAD		= "payload";

	private static final String	ERROR_SERVICE_NOT_AVAILABLE		= "SERVICE_NOT_AVAILABLE";
	private static final String	ERROR_ACCOUNT_MISSING			= "ACCOUNT_MISSING";
	private static final String	ERROR_AUTHENTICATION_FAILED		= "AUTHENTICATION_FAILED";
	private static final String	ERROR_TOO_MANY_REGISTRATIONS	= "TOO_MANY_REGISTRATIONS";

	/**
	 * @param _strSenderId id of the sender whose pushes the app gets; also names the worker thread
	 */
	public C2DMBaseReceiver(String _strSenderId)
	{
		super(_strSenderId);
		Logger.enter();
	}

	/**
	 * A push message has come.
	 * @param _strPayLoad the message's JSON text
	 */
	protected abstract void handlePayload(Context _context, String _strPayLoad);

	/**
	 * Stores where the registration stands.
	 */
	public abstract void setC2DMStatusInPrefs(Context _context, eC2DMRegStati _eC2dmRegStatus);

	/**
	 * Push can't be used on this device: it is not tried again.
	 */
	protected abstract void dontUsePush(Context _context);

	/**
	 * The device is registered.
	 * @return false if the id can't be used
	 */
	public abstract boolean onRegistrered(Context _context, String _strRegistrationId);

	/**
	 * The device is no longer registered.
	 */
	public abstract void onUnregistered(Context _context);

	/**
	 * Tells the user why the registration failed.
	 */
	protected abstract void showPushErrorMessage(Context _context, String _strErrorMessage);

	/** @return the message for a device without an account for the push service */
	protected abstract String getAccountMissingMessage();

	/** @return the message for an account whose password the push service did not take */
	protected abstract String getAuthenticationFailedMessage();

	/** @return the message for a device on which too many apps get pushes */
	protected abstract String getTooManyRegistrationsMessage();

	@Override
	protected void onHandleIntent(Intent _intent)
	{
		Logger.enter();
		if (_intent == null || _intent.getAction() == null)
		{
			return;
		}

		Context context = getApplicationContext();
		if (_intent.getAction().equals(Globals.C2DM_REGISTRATION_INTENT))
		{
			handleRegistration(context, _intent);
		}
		else if (_intent.getAction().equals(Globals.C2DM_RECEIVE_INTENT))
		{
			String strPayLoad = _intent.getStringExtra(EXTRA_PAYLOAD);
			if (strPayLoad != null)
			{
				handlePayload(context, strPayLoad);
			}
		}
	}

	/**
	 * An error that the user can mend (account, password, too many apps) is shown and the
	 * registration is tried again at the next start, as after a service that was not reachable;
	 * any other error means that push can't be used.
	 */
	private void handleRegistration(Context _context, Intent _intent)
	{
		Logger.enter();
		String strRegistrationId = _intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String strError = _intent.getStringExtra(EXTRA_ERROR);

		if (strError != null)
		{
			Logger.e("C2DM registration failed: " + strError);
			if (strError.equals(ERROR_SERVICE_NOT_AVAILABLE))
			{
				setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
			}
			else if (strError.equals(ERROR_ACCOUNT_MISSING))
			{
				showPushErrorMessage(_context, getAccountMissingMessage());
				setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
			}
			else if (strError.equals(ERROR_AUTHENTICATION_FAILED))
			{
				showPushErrorMessage(_context, getAuthenticationFailedMessage());
				setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
			}
			else if (strError.equals(ERROR_TOO_MANY_REGISTRATIONS))
			{
				showPushErrorMessage(_context, getTooManyRegistrationsMessage());
				setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
			}
			else
			{
				dontUsePush(_context);
			}
		}
		else if (_intent.getStringExtra(EXTRA_UNREGISTERED) != null)
		{
			onUnregistered(_context);
		}
		else if (!onRegistrered(_context, strRegistrationId))
		{
			Logger.e("C2DM registration id not taken");
		}
	}
}
