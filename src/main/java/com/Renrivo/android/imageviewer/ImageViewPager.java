/*
 * A ViewPager subclass (JazzyViewPager) that pages image fragments from an ImageFragmentAdapter
 * and reacts to display rotation and multi-touch. After each layout pass that changed bounds, it
 * reads the display rotation and records it in m_iLayoutState. It then takes the adapter's
 * callback and fires onGallerySingleTap(true, upright), where upright is true for rotations 0 and
 * 180. It also resets all adapter views with the opposite flag. Multi-finger moves go to the
 * current page instead of turning pages, and canScroll asks the current page's gesture listener,
 * so a zoomed image pans before the pager moves.
 */
package com.Renrivo.android.imageviewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.adapters.ImageFragmentAdapter;
import com.Renrivo.android.slitte.widgets.JazzyViewPager;
import com.polites.android.GestureImageView;
import com.polites.android.GestureImageViewTouchListener;

public class ImageViewPager extends JazzyViewPager {
	/**
	 * Current Rotation State of Layout
	 * 0 -> Portrait
	 * 1 -> 90° left
	 * 2 -> 180° Portrait reversed
	 * 3 -> 90° right
	 */
	public int m_iLayoutState = 0;

	/**
	 * Kept only to look up the window service for the display rotation.
	 */
	private Context m_Context = null;

	/**
	 * Overwritten with the adapter's callback on every rotation check that finds an
	 * ImageFragmentAdapter, so a value set from outside lasts only until the next such check.
	 */
	private IGalleryInterface m_igCallbackForRotation = null;

	/**
	 * Constructor
	 * @param _context
	 */
	public ImageViewPager(Context _context){
		super(_context);
		Logger.enter();
		init(_context);
	}

	/**
	 * Constructor
	 * @param _context
	 * @param _attributes
	 */
	public ImageViewPager(Context _context, AttributeSet _attributes){
		super(_context, _attributes);
		Logger.enter();
		init(_context);
	}

	/**
	 * Init Method for Constructors
	 * @param _context
	 */
	private void init(Context _context){
		Logger.enter();
		m_Context = _context;
		// ViewPager takes the margin in pixels, so the gap between pages is 30px at any screen
		// density.
		setPageMargin(30);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.enter();
		super.onLayout(changed, l, t, r, b);
		// A layout pass with unchanged bounds skips the rotation check and leaves m_iLayoutState
		// and the views as they were.
		if(changed){
			ShowOrHideOnRotationChange();
		}
	}

	public void ShowOrHideOnRotationChange(){
		Logger.enter();
		Display display = ((WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		PagerAdapter adapter = this.getAdapter();
		// There is no default case, so a rotation value outside these four changes nothing.
		switch (display.getRotation()){
		case android.view.Surface.ROTATION_0://Portrait
			Logger.i("ROTATION_0");
			m_iLayoutState=0;
			if(adapter instanceof ImageFragmentAdapter){
				setCallbackGalleryForRotation(((ImageFragmentAdapter) adapter).getCallback());
				if (m_igCallbackForRotation!=null){
					// Upright rotations pass (true, true) and reset the views with false; sideways
					// ones use (true, false) and true.
					m_igCallbackForRotation.onGallerySingleTap(true, true);
				}
				ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
				imageAdapter.resetAllViews(false);
			}

			break;
		case android.view.Surface.ROTATION_90://left
			Logger.i("ROTATION_90");
			m_iLayoutState=1;
			if(adapter instanceof ImageFragmentAdapter){
				setCallbackGalleryForRotation(((ImageFragmentAdapter) adapter).getCallback());
				if (m_igCallbackForRotation!=null){
					m_igCallbackForRotation.onGallerySingleTap(true, false);
				}
				ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
				imageAdapter.resetAllViews(true);
			}

			break;
		case android.view.Surface.ROTATION_180://Portrait reversed
			Logger.i("ROTATION_180");
			m_iLayoutState=2;
			if(adapter instanceof ImageFragmentAdapter){
				setCallbackGalleryForRotation(((ImageFragmentAdapter) adapter).getCallback());
				if (m_igCallbackForRotation!=null){
					m_igCallbackForRotation.onGallerySingleTap(true, true);
				}
				ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
				imageAdapter.resetAllViews(false);
			}


			break;
		case android.view.Surface.ROTATION_270://right
			Logger.i("ROTATION_270");
			m_iLayoutState=3;
			if(adapter instanceof ImageFragmentAdapter){
				setCallbackGalleryForRotation(((ImageFragmentAdapter) adapter).getCallback());
				if (m_igCallbackForRotation!=null){
					m_igCallbackForRotation.onGallerySingleTap(true, false);
				}
				ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
				imageAdapter.resetAllViews(true);
			}


			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent _event){
		// Only moves with two or more pointers are diverted, and only for an ImageFragmentAdapter.
		// Returning false reports the event as not consumed by the pager, so pinches never turn
		// the page.
		if(_event.getAction()==MotionEvent.ACTION_MOVE){
			if(_event.getPointerCount()>1){
				PagerAdapter adapter = ImageViewPager.this.getAdapter();
				if(adapter instanceof ImageFragmentAdapter){
					ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
					imageAdapter.triggerImageViewOnTouch(_event,getCurrentItem());
					return false;
				}
			}
		}
		return super.onTouchEvent(_event);
	}

	/**
	 * Called by the rotation check each time, which replaces any earlier callback.
	 */
	public void setCallbackGalleryForRotation(IGalleryInterface _callback){
		m_igCallbackForRotation=_callback;
	}


	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		Logger.enter();
		PagerAdapter adapter = this.getAdapter();
		if(adapter instanceof ImageFragmentAdapter){
			ImageFragmentAdapter imageAdapter = (ImageFragmentAdapter) adapter;
			ImageFragment f = (ImageFragment) imageAdapter.getFragment(this.getCurrentItem());
			if (f!=null){
				GestureImageView cachedSlideshowImageView = f.getGvImageView();
				if (cachedSlideshowImageView != null) {
					GestureImageViewTouchListener givTouchListener = cachedSlideshowImageView.getGestureImageViewTouchListener();
					if (givTouchListener != null) {
						return givTouchListener.canScrollHor(-dx);
					}
				}
			}
		}

		// Returns false if any link is missing: the adapter type, the fragment, its image view or
		// its touch listener. The pager then pages normally.
		return false;
	}

}
