package com.Renrivo.android.helpers;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a hidden view from height 0 to the height in its layout params, or closes a visible view to
 * height 0 and hides it at the end; which of both depends on the visibility of the view when the
 * animation is created
 */
public class ExpandCollapseAnimation extends Animation
{
	private View	m_vAnimatedView;
	private int		m_iStartHeight;
	private int		m_iEndHeight;
	private boolean	m_bCollapse;

	/**
	 * @param _view
	 *            view to open or close; to open, its layout params hold the full height (see
	 *            {@link #setHeightForWrapContent(Activity, View)})
	 * @param _iDuration
	 *            duration in ms
	 */
	public ExpandCollapseAnimation(View _view, int _iDuration)
	{
		Logger.enter();

		setDuration(_iDuration);
		m_vAnimatedView = _view;

		ViewGroup.LayoutParams lp = _view.getLayoutParams();
		m_bCollapse = _view.getVisibility() == View.VISIBLE;

		if (m_bCollapse)
		{
			m_iStartHeight = lp.height >= 0 ? lp.height : _view.getHeight();
			m_iEndHeight = 0;
		}
		else
		{
			m_iStartHeight = 0;
			m_iEndHeight = lp.height;
			lp.height = 0;
			_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Measures the wrap content height of the view at the width of the screen and writes it into
	 * its layout params
	 */
	public static void setHeightForWrapContent(Activity _activity, View _view)
	{
		Logger.enter();

		Point size = new Point();
		_activity.getWindowManager().getDefaultDisplay().getSize(size);

		int iWidthSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
		int iHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		_view.measure(iWidthSpec, iHeightSpec);
		_view.getLayoutParams().height = _view.getMeasuredHeight();
	}

	@Override
	protected void applyTransformation(float _fInterpolatedTime, Transformation _transformation)
	{
		super.applyTransformation(_fInterpolatedTime, _transformation);

		ViewGroup.LayoutParams lp = m_vAnimatedView.getLayoutParams();

		if (_fInterpolatedTime < 1.0f)
		{
			lp.height = m_iStartHeight + (int) ((m_iEndHeight - m_iStartHeight) * _fInterpolatedTime);
		}
		else
		{
			lp.height = m_iEndHeight;

			if (m_bCollapse)
			{
				m_vAnimatedView.setVisibility(View.GONE);
			}
		}

		m_vAnimatedView.requestLayout();
	}
}
