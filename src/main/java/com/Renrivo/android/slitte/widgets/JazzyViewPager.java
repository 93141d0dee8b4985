package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.Renrivo.android.helpers.Logger;

import java.util.HashMap;

/**
 * ViewPager that animates the change between two pages with the selected transition effect. The
 * adapter registers the object of each page (setObjectForPosition), by which the pager finds the
 * page's view while scrolling.
 */
public class JazzyViewPager extends ViewPager
{
	/**
	 * Standard: plain sliding pages; CubeOut: the pages turn like the outer faces of a cube.
	 */
	public static enum TransitionEffect
	{
		Standard,
		CubeOut
	}

	private static final float	CUBE_ROTATION_MAX	= 90.0f;

	private TransitionEffect	m_effect			= TransitionEffect.Standard;

	private HashMap<Integer, Object>	m_hmObjects	= new HashMap<Integer, Object>();

	public JazzyViewPager(Context _context)
	{
		super(_context);
		Logger.enter();
	}

	public JazzyViewPager(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
		Logger.enter();
	}

	public void setTransitionEffect(TransitionEffect _effect)
	{
		Logger.enter();
		m_effect = _effect;
	}

	/**
	 * Registers the adapter's object (fragment or view) of a page under its position.
	 */
	public void setObjectForPosition(Object _obj, int _iPosition)
	{
		Logger.enter();
		m_hmObjects.put(Integer.valueOf(_iPosition), _obj);
	}

	/**
	 * @return the child view that shows the page at the position, or null if it has none
	 */
	private View findViewFromObject(int _iPosition)
	{
		Object obj = m_hmObjects.get(Integer.valueOf(_iPosition));
		PagerAdapter adapter = getAdapter();
		if (obj == null || adapter == null)
		{
			return null;
		}
		for (int i = 0; i < getChildCount(); i++)
		{
			View vChild = getChildAt(i);
			if (adapter.isViewFromObject(vChild, obj))
			{
				return vChild;
			}
		}
		return null;
	}

	/**
	 * The left page is at _iPosition, the right one at _iPosition + 1; _fOffset runs from 0 (left
	 * page shown) to 1 (right page shown).
	 */
	@Override
	protected void onPageScrolled(int _iPosition, float _fOffset, int _iOffsetPixels)
	{
		if (m_effect == TransitionEffect.CubeOut)
		{
			View vLeft = findViewFromObject(_iPosition);
			View vRight = findViewFromObject(_iPosition + 1);
			if (vLeft != null)
			{
				vLeft.setPivotX(vLeft.getMeasuredWidth());
				vLeft.setPivotY(vLeft.getMeasuredHeight() * 0.5f);
				vLeft.setRotationY(CUBE_ROTATION_MAX * _fOffset);
			}
			if (vRight != null)
			{
				vRight.setPivotX(0);
				vRight.setPivotY(vRight.getMeasuredHeight() * 0.5f);
				vRight.setRotationY(-CUBE_ROTATION_MAX * (1 - _fOffset));
			}
		}
		super.onPageScrolled(_iPosition, _fOffset, _iOffsetPixels);
	}
}
