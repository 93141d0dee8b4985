/*
 * Stand-in for the old name of PagerSlidingTabStrip (com.astuetz.viewpager.extensions), which the
 * project's layout and code use: a bridge to the served com.astuetz.PagerSlidingTabStrip
 * (com.astuetz:pagerslidingtabstrip:1.0.1), which does all the work.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip
{
	/**
	 * Used when the strip is inflated from a layout.
	 */
	public PagerSlidingTabStrip(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
	}
}
