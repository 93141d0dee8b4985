/*
 * Asks for a login name and password. Without a value callback, OK links the account in the
 * background and reports to the ICallback. With one, OK hands the pair to the value callback as a
 * TobitCardAssign. In the value-callback mode the OK button is enabled only while the login field
 * holds text, tracked by m_bLoginNameEntered and applied by checkValidData. A separate method
 * shows a yes/no booking notice.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.TobitCardAssign;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import org.apache.http.util.TextUtils;

public class DialogTobitCard {
	private Dialog m_Dialog = null;
	private Activity m_activity = null;
	/**
	 * The flag is changed only by the login field's watcher and is not reset by show. On a reused
	 * instance, the first checkValidData call sees the value left from the previous dialog.
	 */
	private boolean m_bLoginNameEntered = false;
	
	public DialogTobitCard(Activity _activity){
		Logger.enter();
		m_activity = _activity;
	}
	
	public void show(final int _iDialogTextId, final ICallback _callback){
		show(_iDialogTextId, _callback, null);
	}
	
	public void show(final int _iDialogTextId, final ICallback _callback, final IValueCallback<TobitCardAssign> _valueCallback){
		Logger.enter();
		m_Dialog = new Dialog(m_activity, R.style.DialogStyle);
		m_Dialog.setContentView(R.layout.dialog_tobit_card);
		
		TextView tvText = (TextView) m_Dialog.findViewById(R.id.tvText);
		tvText.setText(_iDialogTextId);
		
		final EditText m_etEnterAccountDataLoginName = (EditText)m_Dialog.findViewById(R.id.etEnterAccountDataLoginName);
		final EditText m_etEnterAccountDataPassword = (EditText)m_Dialog.findViewById(R.id.etEnterAccountDataPassword);
		
		final Button btnOk = (Button) m_Dialog.findViewById(R.id.btnOk);

		if(_valueCallback != null)
		{
			// This sets OK's starting state before any typing, so it starts disabled unless the
			// flag is already true.
			checkValidData(btnOk);
			
			m_etEnterAccountDataLoginName.addTextChangedListener(new TextWatcher() {    
				@Override
				public void afterTextChanged(Editable s) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					m_bLoginNameEntered = false;
					// Any non-empty text sets the flag, and clearing the field clears it and
					// disables OK again.
					if(s != null && s.length() > 0 && !TextUtils.isEmpty(s))
					{
						m_bLoginNameEntered = true;
					}
					checkValidData(btnOk);
				}
			});
		}
		
		btnOk.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				final String strUsername = m_etEnterAccountDataLoginName.getText().toString();
				final String strPassword = m_etEnterAccountDataPassword.getText().toString();
				// The texts are read before the dialog closes. Linking then runs on a background
				// thread, and the dialog closes at once without waiting, so the result arrives
				// only through _callback.
				if(_valueCallback == null)
				{
					TaskExecutor.executeAsynchronous(new Runnable() {
						@Override
						public void run() {
							SlitteDataConnector sdc = new SlitteDataConnector();
							sdc.linkAccountWithFacebook(m_activity, strUsername, strPassword, _callback, _iDialogTextId);
						}
					});
					m_Dialog.dismiss();
				}
				else 
				{
					// In value-callback mode the dialog closes only when a login name was typed,
					// and the password may be empty.
					if(btnOk.isEnabled())
					{
						_valueCallback.callback(new TobitCardAssign(strUsername, strPassword));
						m_Dialog.dismiss();
					}
				}
			}
		});
		
		Button btnCancel = (Button) m_Dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_Dialog.dismiss();
			}
		});
		// In linking mode the dialog is shown only while the app reports an activity in the
		// foreground. With a value callback it is always shown.
		if(SlitteApp.isActivityInForground() || _valueCallback != null)
		{
			m_Dialog.show();
		}
	}
	
	public void showSlitteProBookingDialog(PersonData personData, String strPrice)
	{
		Logger.enter();
		// The format string receives the price first and the person id second. Yes only dismisses
		// the dialog, and no handler is passed for the other button.
		String strDialogText = String.format(SlitteApp.getAppContext().getString(R.string.slitte_pro_booking_text), strPrice, personData.getPersonId());
		DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogManager.showYesNoDialog(m_activity, R.string.slitte_pro_booking_title, strDialogText, oclYes, null, true);
	}
	
	/**
	 * Enables the given button exactly when m_bLoginNameEntered is true.
	 */
	private void checkValidData(Button _okButton)
	{
		_okButton.setEnabled(false);
		if(m_bLoginNameEntered)
		{
			_okButton.setEnabled(true);
		}
	}
}
