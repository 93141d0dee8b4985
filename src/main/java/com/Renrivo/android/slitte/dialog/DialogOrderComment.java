/*
 * Lets the user edit the order comment held by OrderArticleResManager or pick one they entered
 * before. Earlier comments are kept one per line in the app-private file "orderComments.txt". The
 * history icon swaps the input area for a list read from that file, and tapping a row swaps back
 * and copies that comment into the input. OK stores the text in the manager and appends a new
 * non-empty comment to the file. The list read from the file always starts with a placeholder
 * entry, so position 0 means no selection.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.widgets.FontFitTextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

public class DialogOrderComment {

	private Activity m_activity = null;
	private Dialog m_dialogOrderComment = null;
	private EditText etOrderComment = null;
	/**
	 * Holds the list last given to the history adapter, and row clicks index into it by position,
	 * so it must be the same list the adapter shows.
	 */
	private ArrayList<String> m_alPreviousComments = null;
	private Animation fadeIn = null;
	private Animation fadeOut = null;
	
	public DialogOrderComment(Activity _activity)
	{
		Logger.enter();
		m_alPreviousComments = new ArrayList<String>();
		m_activity = _activity;
		// Both animations are loaded once here and reused by every show and every swap between
		// input and list.
		fadeIn = AnimationUtils.loadAnimation(m_activity, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(m_activity, android.R.anim.fade_out);
	}
	
	public void show()
	{
		Logger.enter();
		m_dialogOrderComment = new Dialog(m_activity, R.style.DialogStyle);
		m_dialogOrderComment.setContentView(R.layout.dialog_order_comment);
		// With ADJUST_RESIZE the dialog window resizes when the soft keyboard opens, so the input
		// stays visible.
		m_dialogOrderComment.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		etOrderComment = (EditText) m_dialogOrderComment.findViewById(R.id.OrderCommentDialogInput);
		//Check if there is already an ordercomment if yes set the text
		if(OrderArticleResManager.getInstance().getComment() != null && OrderArticleResManager.getInstance().getComment().length() > 0)
		{
			etOrderComment.setText(OrderArticleResManager.getInstance().getComment());
			etOrderComment.setSelection(OrderArticleResManager.getInstance().getComment().length());
		}
		ImageView ivShowHistory = (ImageView) m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory);
		// A size of 1 means the list holds only the placeholder, because the file is missing,
		// empty or unreadable, so tapping the history icon does nothing.
		if(getOrderCommentsFromFile().size() == 1)
		{
			ivShowHistory.setClickable(false);
		}
		else
		{
			ivShowHistory.setClickable(true);
			ivShowHistory.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.enter();
					setListViewContent();
				}
			});
		}
		
		Button btnOk = (Button)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogOkButton);
		btnOk.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				Logger.enter();
				m_dialogOrderComment.dismiss();
				etOrderComment = (EditText) m_dialogOrderComment.findViewById(R.id.OrderCommentDialogInput);
				String strOrderComment = etOrderComment.getText().toString();
				// The raw text is stored first, even when it is empty, so clearing the field also
				// clears the stored comment.
				OrderArticleResManager.getInstance().setComment(strOrderComment);
				//Check if text has something in it save it to the file if it is not already in the file
				if(strOrderComment.length() > 0)
				{
					// Line breaks become spaces because the file holds one comment per line, and a
					// comment with a line break would otherwise come back as several entries.
					strOrderComment = strOrderComment.replaceAll("\\n", " ");
					// contains compares whole lines, so an exact duplicate is not appended again.
					// The flattened text then replaces the raw text stored above.
					if(!getOrderCommentsFromFile().contains(strOrderComment))
					{
						addOrderCommentToFile(strOrderComment);
					}
					OrderArticleResManager.getInstance().setComment(strOrderComment);
				}
			}
		});
		Button btnCancel = (Button)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogCancelButton);
		btnCancel.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				Logger.enter();
				m_dialogOrderComment.dismiss();
			}
		});
		((ImageView)m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory)).setVisibility(View.VISIBLE);
		((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogContext)).setVisibility(View.VISIBLE);
		// The dialog is not shown when the activity is missing or already finishing.
		if(m_activity != null && !m_activity.isFinishing())
		{
			m_dialogOrderComment.show();
		}
	}
	/**
	 * Rereads the file on every call, so comments saved since the dialog opened are listed. It
	 * then hides the input area and shows the list, each with a fade.
	 */
	private void setListViewContent() {
		Logger.enter();
		ListView lvPreviousOrderComments = (ListView) m_dialogOrderComment.findViewById(R.id.lvOrderComments);
		m_alPreviousComments = getOrderCommentsFromFile();
		lvPreviousOrderComments.setAdapter(new PreviousOrderCommentsArrayAdapter(m_activity, 0, m_alPreviousComments));
		//Hide Scrollshadow
		if (Build.VERSION.SDK_INT > 9)
		{
			lvPreviousOrderComments.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}
		((ImageView)m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory)).setVisibility(View.GONE);
		((ImageView)m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory)).startAnimation(fadeOut);
		((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogContext)).setVisibility(View.GONE);
		((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogContext)).startAnimation(fadeOut);
		((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentListViewContext)).setVisibility(View.VISIBLE);
		((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentListViewContext)).startAnimation(fadeIn);
	}
	private void addOrderCommentToFile(String _strOrderCommentContent) {
		Logger.enter();
		try
		{
			// MODE_APPEND keeps the earlier lines and creates the file when it is absent. println
			// ends the comment with a line separator, so readLine later returns it as one entry.
			FileOutputStream fos = m_activity.openFileOutput("orderComments.txt", Context.MODE_APPEND); //creates a file
			PrintStream ps = new PrintStream(fos);
			ps.println(_strOrderCommentContent);
			ps.close();
		}
		catch (FileNotFoundException e)
		{
			// Only a failure to open the file is caught and logged. The comment stays stored in
			// the manager either way.
			e.printStackTrace();
		}		
	}
	private ArrayList<String> getOrderCommentsFromFile()
	{
		Logger.enter();
		ArrayList<String> alOrderComments = new ArrayList<String>();
		String strCurrentOrderComment = "";
		// The placeholder is the first entry. The adapter draws it in grey, and a click on it does
		// not change the input.
		alOrderComments.add(m_activity.getString(R.string.cancel));
		try
		{
			FileInputStream fis = m_activity.openFileInput("orderComments.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			try
			{
				while((strCurrentOrderComment = br.readLine()) != null)
				{
					alOrderComments.add(strCurrentOrderComment);
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return alOrderComments;
	}
	/**
	 * Inflates a new row on every getView call without reusing convertView. Each row's tag holds
	 * its position, so OrderCommentItemOcl can find the matching comment.
	 */
	private class PreviousOrderCommentsArrayAdapter extends ArrayAdapter<String>
	{
		private ArrayList<String> m_alPreviousOrderComments = null;
		private LayoutInflater m_layoutInflater = null;
		public PreviousOrderCommentsArrayAdapter(Context context, int resource, ArrayList<String> _alPreviousComments) 
		{
			super(context, resource, _alPreviousComments);
			m_layoutInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_alPreviousOrderComments = _alPreviousComments;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View vOrderCommentItem = m_layoutInflater.inflate(R.layout.item_order_comment, null);
			FontFitTextView tvOrderCommentText = (FontFitTextView) vOrderCommentItem.findViewById(R.id.tvItemOrderCommentText);
			vOrderCommentItem.setTag(Integer.valueOf(position));
			if(position == 0)
			{
				// Only row 0 is set to grey. Rows are never reused, so every other row keeps the
				// layout's own text colour.
				tvOrderCommentText.setTextColor(m_activity.getResources().getColor(R.color.account_grey));
			}
			tvOrderCommentText.setTextOverride(m_alPreviousOrderComments.get(position));
			vOrderCommentItem.setOnClickListener(new OrderCommentItemOcl());
			return vOrderCommentItem;
		}
	}
	/**
	 * Any row click returns to the input view. For a position above 0 it first copies that comment
	 * into the input and puts the cursor at its end.
	 */
	private class OrderCommentItemOcl implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			int iPosition = (Integer)v.getTag();
			if(iPosition != 0)//otherwise no order comment
			{
				String strComment = m_alPreviousComments.get(iPosition);
				etOrderComment.setText(strComment);
				etOrderComment.setSelection(strComment.length());
			}
			((ImageView)m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory)).setVisibility(View.VISIBLE);
			((ImageView)m_dialogOrderComment.findViewById(R.id.ivShowCommentHistory)).startAnimation(fadeIn);
			((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogContext)).setVisibility(View.VISIBLE);
			((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentDialogContext)).startAnimation(fadeIn);
			((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentListViewContext)).setVisibility(View.GONE);
			((LinearLayout)m_dialogOrderComment.findViewById(R.id.OrderCommentListViewContext)).startAnimation(fadeOut);
		}
	}
}
