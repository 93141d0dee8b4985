/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served in the form the code calls): a
 * small working replacement. It takes over an activity's content view (attachToActivity) and
 * holds a menu view behind it on the left. The content slides to the right to show the menu, by
 * toggle()/showMenu() or by dragging it (from anywhere in TOUCHMODE_FULLSCREEN, from the left
 * edge in TOUCHMODE_MARGIN); a tap on the content beside the open menu, or dragging it back,
 * closes the menu.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup
{
	/** The menu is on the left of the content. */
	public static final int		LEFT					= 0;

	/** The content is dragged open from its left edge only. */
	public static final int		TOUCHMODE_MARGIN		= 0;
	/** The content is dragged open from anywhere. */
	public static final int		TOUCHMODE_FULLSCREEN	= 1;

	/** attachToActivity: the activity's content view slides, the action bar stays. */
	public static final int		SLIDING_CONTENT			= 1;

	/** Width of the left edge that starts a drag in TOUCHMODE_MARGIN, in dp. */
	private static final int	MARGIN_DP				= 48;
	private static final int	ANIMATION_DURATION		= 250;
	/** How far the content moves out, as a part of the menu's width, in scrollWithBounceInterpolator. */
	private static final float	BOUNCE_FRACTION			= 0.25f;

	/**
	 * Told when the menu has opened.
	 */
	public interface OnOpenListener
	{
		void onOpen();
	}

	/**
	 * Told when the menu has closed.
	 */
	public interface OnCloseListener
	{
		void onClose();
	}

	private final FrameLayout	m_flBehind;
	private final FrameLayout	m_flAbove;
	private View				m_vMenu					= null;

	private int					m_iBehindOffset			= 0;
	private int					m_iShadowWidth			= 0;
	private Drawable			m_shadowDrawable		= null;
	private float				m_fFadeDegree			= 0f;
	private float				m_fBehindScrollScale	= 0f;
	private int					m_iTouchModeAbove		= TOUCHMODE_MARGIN;

	private OnOpenListener		m_onOpenListener		= null;
	private OnCloseListener		m_onCloseListener		= null;

	/** 0 = content shown, 1 = menu open. */
	private float				m_fOpenFraction			= 0f;
	private boolean				m_bMenuShowing			= false;
	private Animator			m_animator				= null;

	private final int			m_iTouchSlop;
	private final int			m_iMarginWidth;
	private float				m_fDownX;
	private float				m_fDownY;
	private float				m_fDownFraction;
	private boolean				m_bTouchMayDrag			= false;
	private boolean				m_bDragging				= false;

	public SlidingMenu(Context _context)
	{
		super(_context);
		m_flBehind = new FrameLayout(_context);
		m_flAbove = new FrameLayout(_context);
		addView(m_flBehind);
		addView(m_flAbove);
		m_iTouchSlop = ViewConfiguration.get(_context).getScaledTouchSlop();
		m_iMarginWidth = (int) (MARGIN_DP * _context.getResources().getDisplayMetrics().density);
		m_flBehind.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the activity's content into this view and puts this view in its place.
	 *
	 * @param _iSlideStyle SLIDING_CONTENT
	 */
	public void attachToActivity(Activity _activity, int _iSlideStyle)
	{
		ViewGroup vgContent = (ViewGroup) _activity.findViewById(android.R.id.content);
		while (vgContent.getChildCount() > 0)
		{
			View vChild = vgContent.getChildAt(0);
			vgContent.removeViewAt(0);
			m_flAbove.addView(vChild);
		}
		vgContent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the layout as the menu.
	 */
	public void setMenu(int _iLayoutResId)
	{
		m_flBehind.removeAllViews();
		m_vMenu = LayoutInflater.from(getContext()).inflate(_iLayoutResId, m_flBehind, false);
		m_flBehind.addView(m_vMenu);
	}

	public View getMenu()
	{
		return m_vMenu;
	}

	/**
	 * @param _iMode LEFT, the one side that the stand-in has
	 */
	public void setMode(int _iMode)
	{
		if (_iMode != LEFT)
		{
			throw new IllegalArgumentException("Only LEFT is supported");
		}
	}

	/**
	 * @param _iTouchMode TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN
	 */
	public void setTouchModeAbove(int _iTouchMode)
	{
		m_iTouchModeAbove = _iTouchMode;
	}

	/**
	 * Sets how much of the content stays visible beside the open menu.
	 */
	public void setBehindOffsetRes(int _iDimenResId)
	{
		m_iBehindOffset = getResources().getDimensionPixelSize(_iDimenResId);
		requestLayout();
	}

	/**
	 * Sets the width of the shadow drawn on the left of the content.
	 */
	public void setShadowWidthRes(int _iDimenResId)
	{
		m_iShadowWidth = getResources().getDimensionPixelSize(_iDimenResId);
		invalidate();
	}

	public void setShadowDrawable(int _iDrawableResId)
	{
		m_shadowDrawable = getContext().getDrawable(_iDrawableResId);
		invalidate();
	}

	/**
	 * @param _fFadeDegree how dark the menu is while it is closed, 0 (not) to 1 (black)
	 */
	public void setFadeDegree(float _fFadeDegree)
	{
		m_fFadeDegree = _fFadeDegree;
		invalidate();
	}

	/**
	 * @param _fScrollScale how far the menu moves with the content, 0 (not) to 1 (as far)
	 */
	public void setBehindScrollScale(float _fScrollScale)
	{
		m_fBehindScrollScale = _fScrollScale;
		applyOpenFraction();
	}

	public void setOnOpenListener(OnOpenListener _listener)
	{
		m_onOpenListener = _listener;
	}

	public void setOnCloseListener(OnCloseListener _listener)
	{
		m_onCloseListener = _listener;
	}

	public boolean isMenuShowing()
	{
		return m_bMenuShowing;
	}

	/**
	 * Opens the menu, animated.
	 */
	public void showMenu()
	{
		slideTo(1f, true);
	}

	/**
	 * Opens the menu if the content is shown, else shows the content.
	 */
	public void toggle(boolean _bAnimate)
	{
		slideTo(m_bMenuShowing ? 0f : 1f, _bAnimate);
	}

	/**
	 * Moves the content a little to the right and lets it bounce back, to show that there is a
	 * menu behind it. The menu stays closed.
	 */
	public void scrollWithBounceInterpolator()
	{
		cancelAnimation();
		ValueAnimator out = ValueAnimator.ofFloat(m_fOpenFraction, BOUNCE_FRACTION);
		out.setInterpolator(new DecelerateInterpolator());
		out.setDuration(ANIMATION_DURATION);
		ValueAnimator back = ValueAnimator.ofFloat(BOUNCE_FRACTION, 0f);
		back.setInterpolator(new BounceInterpolator());
		back.setDuration(ANIMATION_DURATION * 3);
		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator _animation)
			{
				m_fOpenFraction = (Float) _animation.getAnimatedValue();
				applyOpenFraction();
			}
		};
		out.addUpdateListener(updateListener);
		back.addUpdateListener(updateListener);
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(out, back);
		m_animator = set;
		set.start();
	}

	@Override
	protected void onMeasure(int _iWidthMeasureSpec, int _iHeightMeasureSpec)
	{
		int iWidth = MeasureSpec.getSize(_iWidthMeasureSpec);
		int iHeight = MeasureSpec.getSize(_iHeightMeasureSpec);
		setMeasuredDimension(iWidth, iHeight);
		m_flBehind.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(iWidth), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY));
		m_flAbove.measure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean _bChanged, int _iLeft, int _iTop, int _iRight, int _iBottom)
	{
		int iWidth = _iRight - _iLeft;
		int iHeight = _iBottom - _iTop;
		m_flBehind.layout(0, 0, getMenuWidth(iWidth), iHeight);
		m_flAbove.layout(0, 0, iWidth, iHeight);
		applyOpenFraction();
	}

	@Override
	protected void dispatchDraw(Canvas _canvas)
	{
		super.dispatchDraw(_canvas);
		int iContentLeft = (int) m_flAbove.getTranslationX();
		if (iContentLeft <= 0)
		{
			return;
		}
		// darkens the part of the menu that is shown, less the further it is open
		int iFadeAlpha = (int) (255 * m_fFadeDegree * (1f - m_fOpenFraction));
		if (iFadeAlpha > 0)
		{
			_canvas.save();
			_canvas.clipRect(0, 0, iContentLeft, getHeight());
			_canvas.drawColor(Color.argb(iFadeAlpha, 0, 0, 0));
			_canvas.restore();
		}
		if (m_shadowDrawable != null && m_iShadowWidth > 0)
		{
			m_shadowDrawable.setBounds(iContentLeft - m_iShadowWidth, 0, iContentLeft, getHeight());
			m_shadowDrawable.draw(_canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent _event)
	{
		switch (_event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				startTouch(_event);
				// with the menu open, the content beside it takes no touches: they close the menu
				return m_bMenuShowing && _event.getX() >= m_flAbove.getTranslationX();

			case MotionEvent.ACTION_MOVE:
				return checkStartDrag(_event);

			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent _event)
	{
		switch (_event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				startTouch(_event);
				return m_bTouchMayDrag;

			case MotionEvent.ACTION_MOVE:
				checkStartDrag(_event);
				if (m_bDragging)
				{
					float fFraction = m_fDownFraction + (_event.getX() - m_fDownX) / Math.max(1, getMenuWidth(getWidth()));
					m_fOpenFraction = Math.max(0f, Math.min(1f, fFraction));
					applyOpenFraction();
				}
				return true;

			case MotionEvent.ACTION_UP:
				if (m_bDragging)
				{
					slideTo(m_fOpenFraction > 0.5f ? 1f : 0f, true);
				}
				else if (m_bMenuShowing && _event.getX() >= m_flAbove.getTranslationX())
				{
					slideTo(0f, true);
				}
				m_bDragging = false;
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (m_bDragging)
				{
					slideTo(m_bMenuShowing ? 1f : 0f, true);
				}
				m_bDragging = false;
				return true;

			default:
				return true;
		}
	}

	private int getMenuWidth(int _iWidth)
	{
		return Math.max(0, _iWidth - m_iBehindOffset);
	}

	private void startTouch(MotionEvent _event)
	{
		m_fDownX = _event.getX();
		m_fDownY = _event.getY();
		m_fDownFraction = m_fOpenFraction;
		m_bDragging = false;
		m_bTouchMayDrag = m_bMenuShowing || m_iTouchModeAbove == TOUCHMODE_FULLSCREEN || m_fDownX <= m_iMarginWidth;
	}

	/**
	 * A drag starts when the finger moves sideways past the touch slop: to the right to open the
	 * menu, to the left to close it.
	 */
	private boolean checkStartDrag(MotionEvent _event)
	{
		if (!m_bDragging && m_bTouchMayDrag)
		{
			float fDx = _event.getX() - m_fDownX;
			float fDy = _event.getY() - m_fDownY;
			if (Math.abs(fDx) > m_iTouchSlop && Math.abs(fDx) > Math.abs(fDy) && (m_bMenuShowing ? fDx < 0 : fDx > 0))
			{
				cancelAnimation();
				m_bDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_bDragging;
	}

	private void slideTo(final float _fTarget, boolean _bAnimate)
	{
		cancelAnimation();
		if (!_bAnimate)
		{
			m_fOpenFraction = _fTarget;
			applyOpenFraction();
			setMenuShowing(_fTarget == 1f);
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(m_fOpenFraction, _fTarget);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration((long) (ANIMATION_DURATION * Math.max(0.2f, Math.abs(_fTarget - m_fOpenFraction))));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator _animation)
			{
				m_fOpenFraction = (Float) _animation.getAnimatedValue();
				applyOpenFraction();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			private boolean	m_bCanceled	= false;

			@Override
			public void onAnimationCancel(Animator _animation)
			{
				m_bCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator _animation)
			{
				if (!m_bCanceled)
				{
					setMenuShowing(_fTarget == 1f);
				}
			}
		});
		m_animator = animator;
		animator.start();
	}

	private void cancelAnimation()
	{
		if (m_animator != null)
		{
			m_animator.cancel();
			m_animator = null;
		}
	}

	private void setMenuShowing(boolean _bShowing)
	{
		if (_bShowing == m_bMenuShowing)
		{
			return;
		}
		m_bMenuShowing = _bShowing;
		if (_bShowing && m_onOpenListener != null)
		{
			m_onOpenListener.onOpen();
		}
		else if (!_bShowing && m_onCloseListener != null)
		{
			m_onCloseListener.onClose();
		}
	}

	private void applyOpenFraction()
	{
		float fMenuWidth = getMenuWidth(getWidth());
		m_flAbove.setTranslationX(m_fOpenFraction * fMenuWidth);
		m_flBehind.setTranslationX(-(1f - m_fOpenFraction) * fMenuWidth * m_fBehindScrollScale);
		m_flBehind.setVisibility(m_fOpenFraction > 0f ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}
}
