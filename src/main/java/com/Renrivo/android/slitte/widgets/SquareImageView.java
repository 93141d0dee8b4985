package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that is always as high as it is wide, for the cells of the album image grid.
 */
public class SquareImageView extends ImageView
{
	public SquareImageView(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
	}

	@Override
	protected void onMeasure(int _iWidthMeasureSpec, int _iHeightMeasureSpec)
	{
		super.onMeasure(_iWidthMeasureSpec, _iHeightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
