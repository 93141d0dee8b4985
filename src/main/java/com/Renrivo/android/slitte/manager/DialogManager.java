/*
 * Creates and shows the app's dialogs through static methods on a single-value enum: alert dialogs
 * with one or two buttons, a progress dialog, a checkbox list dialog, card dialogs and a custom
 * layout with up to three buttons. The plain alert variants all go through create, which uses the
 * static m_ShowOnceDialog field so that only one of its dialogs is on screen at a time; a request
 * made while one is showing is dropped. create posts the actual show to the activity's UI thread,
 * and a finishing activity gets a dialog that is never shown.
 */
package com.Renrivo.android.slitte.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;
import com.Renrivo.android.slitte.data.model.TobitCardAssign;
import com.Renrivo.android.slitte.dialog.DialogTobitCard;

public enum DialogManager
{
	/**
	 * The enum holds no instance state; every method and field is static.
	 */
	INSTANCE;
	/**
	 * hideNoConnectionDialog dismisses this if it is showing and then resets it to null.
	 */
	private static Dialog			m_NoConnectionDialog						= null;

	/**
	 * The last dialog handed out by create; while it is showing, create neither shows nor returns
	 * a newer dialog.
	 */
	private static Dialog			m_ShowOnceDialog							= null;

	/**
	 * Same as the single-button show: one button in the negative slot and no second button.
	 */
	public static Dialog showPushDialog(Activity _activity, String _strTitleText, String _strText, String _strButton1Text, DialogInterface.OnClickListener _oclButton1, boolean _bIsCancelable)
	{
		Logger.enter();
		return create(_activity, _strTitleText, _strText, _strButton1Text, _oclButton1, null, null, _bIsCancelable);
	}
	
	public static Dialog show(Activity _activity, String _strTitleText, String _strText, String _strButtonNegativText, DialogInterface.OnClickListener _oclButtonNegativ, boolean _bIsCancelable)
	{
		Logger.enter();
		// Passing null for the second button's text makes create leave it out, because
		// TextUtils.isEmpty(null) is true.
		return create(_activity, _strTitleText, _strText, _strButtonNegativText, _oclButtonNegativ, null, null, _bIsCancelable);
	}

	public static Dialog show(Activity _activity, String _strTitleText, String _strText, String _strButtonNegativText, DialogInterface.OnClickListener _oclButtonNegativ, String _strButtonPositivText, DialogInterface.OnClickListener _oclButtonPositiv, boolean _bIsCancelable)
	{
		Logger.enter();
		return create(_activity, _strTitleText, _strText, _strButtonNegativText, _oclButtonNegativ, _strButtonPositivText, _oclButtonPositiv, _bIsCancelable);
	}
	
	@SuppressLint("InlinedApi")
	private static Dialog create(Activity _activity, String _strTitleText, final String _strText, String _strButtonNegativText, DialogInterface.OnClickListener _oclButtonNegativ, String _strButtonPositivText, DialogInterface.OnClickListener _oclButtonPositiv, boolean _bIsCancelable)
	{
		Logger.enter();
		// Build dialog
		AlertDialog.Builder dialogBuild;
		// The Holo dark theme needs API 11; older devices get the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dialogBuild = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK);
		else
			dialogBuild = new AlertDialog.Builder(_activity);
		dialogBuild.setCancelable(_bIsCancelable);
		dialogBuild.setTitle(_strTitleText);
		dialogBuild.setMessage(_strText);
		
		
		// A button is added only when its label is non-empty, so null or empty text leaves the
		// button out even if a listener was passed.
		if(!TextUtils.isEmpty(_strButtonNegativText))
			dialogBuild.setNegativeButton(_strButtonNegativText, _oclButtonNegativ);
		
		if(!TextUtils.isEmpty(_strButtonPositivText))
			dialogBuild.setPositiveButton(_strButtonPositivText, _oclButtonPositiv);
		
		
		final AlertDialog dialog = dialogBuild.create();
		// Show only if no dialog is already showing
		if (_activity != null && !_activity.isFinishing())
		{
			// The check is repeated inside the runnable because another dialog may have been shown
			// between posting and running.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if (m_ShowOnceDialog == null || m_ShowOnceDialog.isShowing() == false)
					{
						m_ShowOnceDialog = dialog;
						dialog.show();
					}
				}
			});
		}
		
		// Create without showing if no dialog is showing yet
		if (m_ShowOnceDialog == null || m_ShowOnceDialog.isShowing() == false)
			m_ShowOnceDialog = dialog;
	
		
		// The caller gets the new dialog unless another one was already showing. For example, if A
		// is showing and B is requested, B is never shown and A is returned, so dismissing the
		// result closes A.
		return m_ShowOnceDialog;
	}

	public static Dialog showOkDialog(Activity _activity, String _strText, DialogInterface.OnClickListener _onClickListenerOk, boolean _bIsCancelable)
	{
		Logger.enter();
		// The OK label goes into create's negative slot and there is no title; _activity must be
		// non-null because its getString is called first.
		return show(_activity, null, _strText, _activity.getString(R.string.ok), _onClickListenerOk, _bIsCancelable);
	}

	/**
	 * Puts the text into the dialog's R.id.tvText view, or hides that view when the text is empty;
	 * it does nothing if the dialog is null or has no such view.
	 */
	public static void setText(Dialog _dialog, String _strText) {
		Logger.enter();

		if (_dialog != null) {
			TextView TVText = (TextView) _dialog.findViewById(R.id.tvText);
			if (TVText != null) {
				if(!TextUtils.isEmpty(_strText)) {
					TVText.setText(_strText);
					TVText.setVisibility(View.VISIBLE);
				}
				else
					TVText.setVisibility(View.GONE);
			}
		}
	}
	
	public static Dialog showYesNoDialog(Activity _activity, int _iTitleStringId, String _strText, DialogInterface.OnClickListener _onClickListenerYes, DialogInterface.OnClickListener _onClickListenerNo, boolean _bIsCancelable)
	{
		Logger.enter();
		
		String strTitle = null;
		
		// -1 means no title; any other value must be a valid string resource ID.
		if(_iTitleStringId != -1) {
			strTitle = SlitteApp.getAppContext().getString(_iTitleStringId);
		}
		
		// Yes is passed as the negative button and No as the positive one, so their places on
		// screen follow the platform's order for those slots.
		return show(_activity, strTitle, _strText, SlitteApp.getAppContext().getString(R.string.yes), _onClickListenerYes, SlitteApp.getAppContext().getString(R.string.no), _onClickListenerNo, _bIsCancelable);
	}
	
	public static void showTobitCardAssignDialog(final Activity _activity, final int _iDialogTextStringId, final IValueCallback<TobitCardAssign> _callback)
	{
		Logger.enter();
		
		// The card dialog is built and shown inside the posted runnable, so this method returns
		// before the dialog exists; _activity must not be null.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DialogTobitCard dialog = new DialogTobitCard(_activity);
				dialog.show(_iDialogTextStringId, null, _callback);
			}
		});
	}

	/**
	 * Same as showTobitCardAssignDialog, but it uses the ICallback overload of
	 * DialogTobitCard.show, which takes no extra argument.
	 */
	public static void showTobitCardDialog(final Activity _activity, final int _iDialogTextStringId, final ICallback _callback)
	{
		Logger.enter();

		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DialogTobitCard dialog = new DialogTobitCard(_activity);
				dialog.show(_iDialogTextStringId, _callback);
			}
		});
	}

	public static void hideNoConnectionDialog()
	{
		Logger.enter();

		// The field is reset to null even when the dialog is not showing, so later calls do
		// nothing until the field is set again.
		if (m_NoConnectionDialog != null)
		{
			if (m_NoConnectionDialog.isShowing())
				m_NoConnectionDialog.dismiss();

			m_NoConnectionDialog = null;
		}
	}


	public static void showFirstOrderDialog(Activity _activity, DialogInterface.OnClickListener _oclOk, DialogInterface.OnClickListener _oclCancel){
		Logger.enter();
		
		// The dialog is not cancelable, so the user must pick OK (negative slot) or Cancel
		// (positive slot); the dialog that show returns is discarded.
		show(_activity, SlitteApp.getAppContext().getString(R.string.first_order_notification_title), SlitteApp.getAppContext().getString(R.string.first_order_notification_text), SlitteApp.getAppContext().getString(R.string.ok), _oclOk,SlitteApp.getAppContext().getString(R.string.cancel), _oclCancel, false);
	}
	
	/**
	 * Shows the dialog at once on the calling thread without using m_ShowOnceDialog; the user
	 * cannot cancel it, so the caller must dismiss the returned dialog.
	 */
	public static ProgressDialog showProgressDialog(Activity _acActivity, String _title, String _message)
	{
		ProgressDialog dlg;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dlg = new ProgressDialog(_acActivity, AlertDialog.THEME_HOLO_DARK);
		else
			dlg = new ProgressDialog(_acActivity);
		dlg.setCancelable(false);
		dlg.setProgress(0);
		dlg.setMessage(_message);
		dlg.setTitle(_title);
		dlg.show();
		return dlg;
	}

	/**
	 * Builds a cancelable list dialog of checkbox items. Each click toggles an item, applies the
	 * dependency between item 0 and items 1 and 2, and reports changed items to _onchange.
	 */
	public static void showComboBoxDialogNew(Activity _activity, final DialogCheckBoxAdapter _adapter, final IPushPreferenceChange _onchange) {
		Logger.enter();
		
		ListView listView = new ListView(_activity);
		listView.setDivider(SlitteApp.getAppContext().getResources().getDrawable(R.drawable.abs__list_divider_holo_dark));
		
			listView.setAdapter(_adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					((DialogCheckBox)_adapter.getItem(position)).setActive(!((DialogCheckBox)_adapter.getItem(position)).getActive());
					
					// first entry off disables the next two; any other entry on enables the first
					if(position == 0 && !((DialogCheckBox)_adapter.getItem(0)).getActive()) {
						((DialogCheckBox)_adapter.getItem(1)).setActive(false);
						// The adapter must hold at least three items whenever position 0 is
						// switched off.
						_onchange.callback(((DialogCheckBox)_adapter.getItem(1)).getTitle(), ((DialogCheckBox)_adapter.getItem(1)).getActive());
						
						((DialogCheckBox)_adapter.getItem(2)).setActive(false);
						_onchange.callback(((DialogCheckBox)_adapter.getItem(2)).getTitle(), ((DialogCheckBox)_adapter.getItem(1)).getActive());

					} else {
						// For example, clicking item 2 while it is off turns it on, forces item 0
						// on, and reports item 0 before item 2.
						if(position != 0 && ((DialogCheckBox)_adapter.getItem(position)).getActive()) {
							((DialogCheckBox)_adapter.getItem(0)).setActive(true);
							_onchange.callback(((DialogCheckBox)_adapter.getItem(0)).getTitle(), ((DialogCheckBox)_adapter.getItem(0)).getActive());
						}
					}
						
					// The clicked item is always reported last, after any items it changed.
					_onchange.callback(((DialogCheckBox)_adapter.getItem(position)).getTitle(), ((DialogCheckBox)_adapter.getItem(position)).getActive());															
				}			
			});
			_adapter.setOnChangeListener(_onchange);
			
		
		AlertDialog b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			b = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				// Empty handler: the OK button only closes the dialog, since each change was
				// already reported when it was clicked.
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
						
				}
			}).setView(listView).create();
		else
			b = new AlertDialog.Builder(_activity).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
						
				}
			}).setView(listView).create();
		
		b.show();
		
	}

	public static void showCustomDialog(Activity _activity, String _title, String _message, String _button1Text, 
			final ICallback _button1Callback, String _button2Text, final ICallback _button2Callback, String _button3Text, final ICallback _button3Callback, final ICallback _cancelCallback) {
		// Nothing is shown when the message is empty or when all three button labels are empty.
		if(TextUtils.isEmpty(_message) || (TextUtils.isEmpty(_button1Text) && TextUtils.isEmpty(_button2Text) && TextUtils.isEmpty(_button3Text)))
			return;
		
		View view = LayoutInflater.from(_activity.getApplicationContext()).inflate(R.layout.dialog_chaynscall, null);
		
		TextView title = (TextView)view.findViewById(R.id.tvDialogChaynsTitle);
		TextView message = (TextView)view.findViewById(R.id.tvDialogChaynsMessage);
		TextView buttonleft = (TextView)view.findViewById(R.id.bDialogChaynsLeft);
		TextView buttonmiddle = (TextView)view.findViewById(R.id.bDialogChaynsMiddle);
		TextView buttonright = (TextView)view.findViewById(R.id.bDialogChaynsRight);
		View leftDivider = view.findViewById(R.id.tvDialogChaynsLeftDivider);
		View rightDivider = view.findViewById(R.id.tvDialogChaynsRightDivider);
		final AlertDialog dialogBuild;
		// The dialog is shown before its views are filled in; the changes below still take effect
		// because the views are already attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dialogBuild = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK).setView(view).show();
		else
			dialogBuild = new AlertDialog.Builder(_activity).setView(view).show();
		// Without a cancel callback the dialog can still be cancelled, because the builder is
		// cancelable by default; the cancel just triggers nothing.
		if(_cancelCallback != null)
		dialogBuild.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				_cancelCallback.callback();
				
			}
		});
		
		if(!TextUtils.isEmpty(_title))
			title.setText(_title);
		else
			title.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(_message))
			message.setText(_message);
		else
			message.setVisibility(View.GONE);
		
		// Each button runs its callback, if one was given, before dismissing the dialog, and is
		// hidden when its label is empty; devices below API 11 get white button text.
		if(!TextUtils.isEmpty(_button1Text)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				buttonleft.setTextColor(Color.WHITE);
			buttonleft.setText(_button1Text);
			buttonleft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(_button1Callback!= null)
						_button1Callback.callback();
					dialogBuild.dismiss();
				}
			});
		} else
			buttonleft.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(_button2Text)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				buttonmiddle.setTextColor(Color.WHITE);
			buttonmiddle.setText(_button2Text);
			buttonmiddle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(_button2Callback!= null)
						_button2Callback.callback();
					dialogBuild.dismiss();
				}
			});
		} else
			buttonmiddle.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(_button3Text)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				buttonright.setTextColor(Color.WHITE);
			buttonright.setText(_button3Text);
			buttonright.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(_button3Callback!= null)
						_button3Callback.callback();
					dialogBuild.dismiss();					
					}
			});
		} else
			buttonright.setVisibility(View.GONE);
		
		// The dividers follow the buttons: the left divider goes with the left button, and the
		// right divider goes when either the middle or the right button is gone. For example,
		// setting only buttons 1 and 3 hides the right divider and keeps the left one.
		if(buttonleft.getVisibility() == View.GONE)
			leftDivider.setVisibility(View.GONE);
		if(buttonright.getVisibility() == View.GONE)
			rightDivider.setVisibility(View.GONE);
		if(buttonmiddle.getVisibility() == View.GONE)
			rightDivider.setVisibility(View.GONE);
	}
	
}
