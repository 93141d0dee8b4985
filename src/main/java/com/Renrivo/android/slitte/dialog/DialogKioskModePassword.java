/*
 * Shows a dialog with six random values as a challenge and runs the given callback on a background
 * thread only when the user types the password built from those values. Each call to show builds a
 * new dialog and new views. m_dialog holds the latest dialog so that the button handlers can
 * dismiss it.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.threads.TaskExecutor;

import java.security.SecureRandom;
import java.util.Arrays;

public class DialogKioskModePassword {

	private Context m_context = null;
	private Dialog m_dialog = null;
	
	public DialogKioskModePassword(Context _context)
	{
		Logger.enter();
		m_context = _context;
	}
	public void show(final Runnable _callback)
	{
		Logger.enter();
		m_dialog = new Dialog(m_context, R.style.DialogStyle);
		m_dialog.setContentView(R.layout.dialog_kiosk_mode_password);
		final EditText etEnterPassword = (EditText)m_dialog.findViewById(R.id.etKMDialogPassword);
		TextView tvShowCode = (TextView)m_dialog.findViewById(R.id.tvKMDialogTitleText);
		// Each random byte is mapped into 0..127 so that no value prints with a minus sign; for
		// example -5 becomes 123.
		byte[] ba = new byte[6];
		new SecureRandom().nextBytes(ba);
		for(int i = 0; i < ba.length; i++)
		{
			if(ba[i] < 0)
			{
				ba[i] = (byte) (ba[i] + 128);
			}
		}
		// Password: bytes 5..3 as digits, then "42", then bytes 0..2 as digits
		byte[] baFirstPart = new byte[]{ba[5], ba[4], ba[3]};
		byte[] baSecondPart = new byte[]{ba[0], ba[1], ba[2]};
		String strTmpPasswordString = "";
		// Arrays.toString on [55, 0, 100] gives "[55, 0, 100]", and stripping the brackets, commas
		// and spaces leaves "550100". With ba = [3, 10, 7, 100, 0, 55] the full password is
		// "550100423107". Each value can print as one to three digits, so the password length
		// varies.
		String strTmp = (Arrays.toString(baFirstPart));
		strTmp = strTmp.replace(",", "");
		strTmp = strTmp.replace("[", "");
		strTmp = strTmp.replace("]", "");
		strTmp = strTmp.replace(" ", "");
		strTmpPasswordString += strTmp;
		strTmpPasswordString += "42";
		strTmp = Arrays.toString(baSecondPart);
		strTmp = strTmp.replace(",", "");
		strTmp = strTmp.replace("[", "");
		strTmp = strTmp.replace("]", "");
		strTmp = strTmp.replace(" ", "");
		strTmpPasswordString += strTmp;
		final String strFinalPassword = new String(strTmpPasswordString);
		// The challenge is the whole array in index order, for example "[3, 10, 7, 100, 0, 55]",
		// so the user must reorder it to get the password.
		tvShowCode.setText(Arrays.toString(ba));
		Button btnOk = (Button)m_dialog.findViewById(R.id.btnKMDialogOk);
		btnOk.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Any click on OK dismisses the dialog, and a wrong entry only logs without
				// running the callback.
				if(TextUtils.equals(etEnterPassword.getText().toString(), strFinalPassword))
				{
					TaskExecutor.executeAsynchronous(_callback);
				}
				else
				{
					Logger.i("NICHT OK");
				}
				m_dialog.dismiss();
			}
		});
		Button btnCancel = (Button)m_dialog.findViewById(R.id.btnKMDialogCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});
		m_dialog.show();
	}
}
