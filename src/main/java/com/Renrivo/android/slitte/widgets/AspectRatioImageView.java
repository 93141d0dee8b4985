package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the full width it is given and a height that keeps the aspect ratio of its
 * drawable.
 */
public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
	}

	/**
	 * Without a drawable (or with one of no intrinsic size) the ImageView measures as usual.
	 */
	@Override
	protected void onMeasure(int _iWidthMeasureSpec, int _iHeightMeasureSpec)
	{
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			int iWidth = MeasureSpec.getSize(_iWidthMeasureSpec);
			int iHeight = iWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(iWidth, iHeight);
		}
		else
		{
			super.onMeasure(_iWidthMeasureSpec, _iHeightMeasureSpec);
		}
	}
}
