/*
 * Stand-in for the gesture-imageview library's GestureImageViewTouchListener (com.polites.android,
 * not served in the form the code calls): a small working replacement. Zooms its
 * GestureImageView with two fingers, pans it with one, and tells the gallery of a single tap.
 */
package com.polites.android;

import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.Renrivo.android.imageviewer.IGalleryInterface;

public class GestureImageViewTouchListener implements View.OnTouchListener
{
	private final GestureImageView	m_view;
	private final GestureDetector	m_gestureDetector;
	private IGalleryInterface		m_galleryCallback			= null;
	private boolean					m_bVerticalOriantation		= false;

	/** Last position of a one-finger drag; none while m_bHasDragPosition is false. */
	private boolean					m_bHasDragPosition			= false;
	private float					m_fLastX;
	private float					m_fLastY;

	/** Down time of the gesture that the pinch in progress belongs to, -1 for none. */
	private long					m_lPinchDownTime			= -1;
	private float					m_fPinchStartDistance;
	private float					m_fPinchStartScale;

	GestureImageViewTouchListener(GestureImageView _view)
	{
		m_view = _view;
		m_gestureDetector = new GestureDetector(_view.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent _event)
			{
				if (m_galleryCallback != null)
				{
					boolean bPortrait = m_view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
					m_galleryCallback.onGallerySingleTap(false, bPortrait);
				}
				return true;
			}
		});
	}

	/**
	 * Sets the gallery that is told of single taps on the image.
	 */
	public void setGalleryInterfaceCallBack(IGalleryInterface _callback)
	{
		m_galleryCallback = _callback;
	}

	/**
	 * The screen was turned: keeps the gallery's orientation flag and fits the image to the view
	 * again.
	 */
	public void changeOriantation(boolean _bVertical)
	{
		m_bVerticalOriantation = _bVertical;
		m_view.resetZoom();
	}

	/**
	 * @return the flag last given to changeOriantation
	 */
	public boolean isVerticalOriantation()
	{
		return m_bVerticalOriantation;
	}

	/**
	 * Forgets the finger position of a drag, so that an event handed on by the pager (which has
	 * taken the earlier ones) does not pan the image. A pinch in progress goes on.
	 */
	public void reset()
	{
		m_bHasDragPosition = false;
	}

	/**
	 * @param _iDirection positive: towards the image's right part, negative: towards its left
	 * @return true if the zoomed image can still be panned that way
	 */
	public boolean canScrollHor(int _iDirection)
	{
		return m_view.canPan(_iDirection);
	}

	@Override
	public boolean onTouch(View _view, MotionEvent _event)
	{
		m_gestureDetector.onTouchEvent(_event);
		switch (_event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				m_lPinchDownTime = -1;
				setDragPosition(_event, 0);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				startPinch(_event);
				break;

			case MotionEvent.ACTION_MOVE:
				if (_event.getPointerCount() >= 2)
				{
					// a pinch of another gesture, or one whose start was not seen, starts here
					if (m_lPinchDownTime != _event.getDownTime())
					{
						startPinch(_event);
					}
					else if (m_fPinchStartDistance > 0)
					{
						m_view.zoomTo(m_fPinchStartScale * getDistance(_event) / m_fPinchStartDistance,
								(_event.getX(0) + _event.getX(1)) / 2, (_event.getY(0) + _event.getY(1)) / 2);
					}
				}
				else
				{
					if (m_bHasDragPosition)
					{
						m_view.panBy(_event.getX() - m_fLastX, _event.getY() - m_fLastY);
					}
					setDragPosition(_event, 0);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				m_lPinchDownTime = -1;
				// the drag goes on with a finger that stays
				setDragPosition(_event, _event.getActionIndex() == 0 ? 1 : 0);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_lPinchDownTime = -1;
				m_bHasDragPosition = false;
				break;

			default:
				break;
		}
		return true;
	}

	private void startPinch(MotionEvent _event)
	{
		m_lPinchDownTime = _event.getDownTime();
		m_fPinchStartDistance = getDistance(_event);
		m_fPinchStartScale = m_view.getScale();
		m_bHasDragPosition = false;
	}

	private void setDragPosition(MotionEvent _event, int _iPointerIndex)
	{
		m_fLastX = _event.getX(_iPointerIndex);
		m_fLastY = _event.getY(_iPointerIndex);
		m_bHasDragPosition = true;
	}

	private static float getDistance(MotionEvent _event)
	{
		float fDx = _event.getX(0) - _event.getX(1);
		float fDy = _event.getY(0) - _event.getY(1);
		return (float) Math.sqrt(fDx * fDx + fDy * fDy);
	}
}
