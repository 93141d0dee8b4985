package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lets the user choose the time of a delivery service order from the times that the server sent
 * (OrderArticleResManager's TKWYData). The chosen time is kept in OrderArticleResManager as the
 * checked radio button (its tag is the TKWYTime) and as the selected time; once one is chosen,
 * the activity's send button shows again.
 */
public class OrderTimeFragment extends SherlockFragment
{
	private TextView	m_tvOrderTimeText	= null;
	private RadioGroup	m_rgOrderTimes		= null;

	public OrderTimeFragment()
	{
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.enter();
		View vOrderTimeFragment = inflater.inflate(R.layout.fragment_order_time, null);
		m_tvOrderTimeText = (TextView) vOrderTimeFragment.findViewById(R.id.tvOrderTimeText);
		m_rgOrderTimes = (RadioGroup) vOrderTimeFragment.findViewById(R.id.rgOrderTimes);
		return vOrderTimeFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		TKWYData tkwyData = OrderArticleResManager.getInstance().getTKWYData();
		if (tkwyData != null)
		{
			m_tvOrderTimeText.setText(tkwyData.getPickUpMessage());
		}
		addTimeRadioButtons(getActivity(), m_rgOrderTimes);
	}

	/**
	 * The send button is shown and enabled only while a time is chosen.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu _menu)
	{
		Logger.enter();
		MenuItem miSend = _menu.findItem(R.id.menu_btn_ok_order_send);
		if (miSend != null && m_rgOrderTimes != null)
		{
			boolean bTimeChosen = m_rgOrderTimes.getCheckedRadioButtonId() != -1;
			miSend.setVisible(bTimeChosen);
			miSend.setEnabled(bTimeChosen);
		}
	}

	/**
	 * Fills the group with one radio button per time of the TKWYData in OrderArticleResManager
	 * (none without data); the selected time is checked. Checking a button stores it and its time
	 * in OrderArticleResManager and has the activity prepare its menu again.
	 */
	static void addTimeRadioButtons(final FragmentActivity _activity, RadioGroup _rgTimes)
	{
		Logger.enter();
		_rgTimes.setOnCheckedChangeListener(null);
		_rgTimes.removeAllViews();
		TKWYData tkwyData = OrderArticleResManager.getInstance().getTKWYData();
		if (tkwyData == null || tkwyData.getTimes() == null)
		{
			return;
		}
		TKWYTime selectedTime = OrderArticleResManager.getInstance().getSelectedTime();
		// the ids only have to be unique within the group
		int iId = 1;
		for (TKWYTime time : tkwyData.getTimes())
		{
			RadioButton rbTime = new RadioButton(_activity);
			rbTime.setId(iId++);
			rbTime.setText(time.getText());
			rbTime.setTag(time);
			_rgTimes.addView(rbTime);
			if (time == selectedTime)
			{
				_rgTimes.check(rbTime.getId());
				OrderArticleResManager.getInstance().setRadioButton(rbTime);
			}
		}
		_rgTimes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup _group, int _iCheckedId)
			{
				Logger.enter();
				View vChecked = _group.findViewById(_iCheckedId);
				if (vChecked != null)
				{
					OrderArticleResManager.getInstance().setRadioButton(vChecked);
					OrderArticleResManager.getInstance().setSelectedTime((TKWYTime) vChecked.getTag());
				}
				_activity.supportInvalidateOptionsMenu();
			}
		});
	}
}
