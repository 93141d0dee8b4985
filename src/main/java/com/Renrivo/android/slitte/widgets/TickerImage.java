package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.Renrivo.android.helpers.Logger;

/**
 * Ticker header image that the gyroscope moves: draws a bitmap that is larger than the view by the
 * padding, centred, so that scrolling the view by up to half the padding in each direction shows
 * another part of the image.
 */
public class TickerImage extends View
{
	private Bitmap m_bmpImage = null;

	private int m_iPadding = 0;

	public TickerImage(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
	}

	/**
	 * @param _iPadding how many pixels the bitmap is wider (and higher) than the view
	 */
	public void setPadding(int _iPadding)
	{
		Logger.enter();
		m_iPadding = _iPadding;
		postInvalidate();
	}

	/**
	 * May be called from a background thread.
	 */
	public void setBitmap(Bitmap _bmpImage)
	{
		Logger.enter();
		m_bmpImage = _bmpImage;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas _canvas)
	{
		super.onDraw(_canvas);
		if (m_bmpImage != null)
		{
			_canvas.drawBitmap(m_bmpImage, -m_iPadding / 2, -m_iPadding / 2, null);
		}
	}
}
