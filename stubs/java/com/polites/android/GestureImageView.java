/*
 * Stand-in for the gesture-imageview library's GestureImageView (com.polites.android, not served in
 * the form the code calls): a small working replacement. An ImageView that shows its image fitted
 * and centred, and that its GestureImageViewTouchListener zooms (pinch, up to MAX_SCALE times)
 * and pans (drag) with an image matrix.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GestureImageView extends ImageView
{
	/** The largest zoom, as a multiple of the fitted size. */
	private static final float						MAX_SCALE	= 4f;

	private final Matrix							m_matrix	= new Matrix();
	private final GestureImageViewTouchListener		m_touchListener;

	/** Zoom as a multiple of the fitted size, 1 = fitted. */
	private float									m_fScale	= 1f;
	/** Position of the image's top left corner in the view. */
	private float									m_fLeft		= 0f;
	private float									m_fTop		= 0f;

	public GestureImageView(Context _context)
	{
		super(_context);
		setScaleType(ScaleType.MATRIX);
		m_touchListener = new GestureImageViewTouchListener(this);
		setOnTouchListener(m_touchListener);
	}

	/**
	 * @return the listener that zooms and pans this view
	 */
	public GestureImageViewTouchListener getGestureImageViewTouchListener()
	{
		return m_touchListener;
	}

	/**
	 * A new image is shown fitted.
	 */
	@Override
	public void setImageDrawable(Drawable _drawable)
	{
		super.setImageDrawable(_drawable);
		// ImageView's constructor may call this before the fields are set
		if (m_matrix != null)
		{
			resetZoom();
		}
	}

	@Override
	protected void onSizeChanged(int _iWidth, int _iHeight, int _iOldWidth, int _iOldHeight)
	{
		super.onSizeChanged(_iWidth, _iHeight, _iOldWidth, _iOldHeight);
		resetZoom();
	}

	/**
	 * Shows the image fitted and centred.
	 */
	void resetZoom()
	{
		m_fScale = 1f;
		updateMatrix();
	}

	float getScale()
	{
		return m_fScale;
	}

	/**
	 * Zooms to the scale (kept between 1 and MAX_SCALE), keeping the point of the image under the
	 * focus where it is.
	 */
	void zoomTo(float _fScale, float _fFocusX, float _fFocusY)
	{
		float fScale = Math.max(1f, Math.min(MAX_SCALE, _fScale));
		float fFactor = fScale / m_fScale;
		m_fLeft = _fFocusX - (_fFocusX - m_fLeft) * fFactor;
		m_fTop = _fFocusY - (_fFocusY - m_fTop) * fFactor;
		m_fScale = fScale;
		updateMatrix();
	}

	/**
	 * Moves the image, as far as it reaches past the view's edges.
	 */
	void panBy(float _fDx, float _fDy)
	{
		m_fLeft += _fDx;
		m_fTop += _fDy;
		updateMatrix();
	}

	/**
	 * @param _iDirection positive: towards the image's right part, negative: towards its left
	 * @return true if the zoomed image reaches past the view's edge on that side
	 */
	boolean canPan(int _iDirection)
	{
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0)
		{
			return false;
		}
		float fImageWidth = drawable.getIntrinsicWidth() * getFitScale(drawable) * m_fScale;
		if (_iDirection > 0)
		{
			return m_fLeft + fImageWidth > getWidth() + 0.5f;
		}
		if (_iDirection < 0)
		{
			return m_fLeft < -0.5f;
		}
		return false;
	}

	private float getFitScale(Drawable _drawable)
	{
		return Math.min((float) getWidth() / _drawable.getIntrinsicWidth(), (float) getHeight() / _drawable.getIntrinsicHeight());
	}

	/**
	 * Keeps the image in the view (centred where it is smaller than the view, else with no gap at
	 * the edges) and shows it so.
	 */
	private void updateMatrix()
	{
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0
				|| getHeight() == 0)
		{
			return;
		}
		float fScale = getFitScale(drawable) * m_fScale;
		float fImageWidth = drawable.getIntrinsicWidth() * fScale;
		float fImageHeight = drawable.getIntrinsicHeight() * fScale;
		m_fLeft = fImageWidth <= getWidth() ? (getWidth() - fImageWidth) / 2 : Math.max(getWidth() - fImageWidth, Math.min(0, m_fLeft));
		m_fTop = fImageHeight <= getHeight() ? (getHeight() - fImageHeight) / 2 : Math.max(getHeight() - fImageHeight,
				Math.min(0, m_fTop));
		m_matrix.setScale(fScale, fScale);
		m_matrix.postTranslate(m_fLeft, m_fTop);
		setImageMatrix(m_matrix);
	}
}
