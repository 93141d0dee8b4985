package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;

/**
 * TextView that shrinks its text size, between a maximum and a minimum, until the text fits into
 * the view's width.
 */
public class FontFitTextView extends TextView
{
	/** Largest text size in pixels; starts as the size given by the layout. */
	private float m_fMaxTextSize;

	/** Smallest text size in pixels. */
	private float m_fMinTextSize;

	private Paint m_paintTest;

	public FontFitTextView(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);
		m_fMaxTextSize = getTextSize();
		m_fMinTextSize = m_fMaxTextSize / 2;
		m_paintTest = new Paint();
		m_paintTest.set(getPaint());
	}

	/**
	 * @param _fMaxTextSize largest text size in sp
	 */
	public void setMaxTextSize(float _fMaxTextSize)
	{
		Logger.enter();
		m_fMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, _fMaxTextSize, getResources().getDisplayMetrics());
		refitText(getText().toString(), getWidth());
	}

	/**
	 * @param _fMinTextSize smallest text size in sp
	 */
	public void setMinTextSize(float _fMinTextSize)
	{
		Logger.enter();
		m_fMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, _fMinTextSize, getResources().getDisplayMetrics());
		refitText(getText().toString(), getWidth());
	}

	/**
	 * Sets the text; onTextChanged fits its size to the view's width (TextView.setText is final).
	 */
	public void setTextOverride(String _strText)
	{
		Logger.enter();
		setText(_strText);
	}

	/**
	 * Takes the largest size from max down to min at which the text fits the width; with no width
	 * yet (not laid out) the text size is left unchanged.
	 */
	private void refitText(String _strText, int _iTextWidth)
	{
		int iAvailableWidth = _iTextWidth - getPaddingLeft() - getPaddingRight();
		if (iAvailableWidth <= 0 || _strText == null)
		{
			return;
		}
		float fSize = m_fMaxTextSize;
		m_paintTest.set(getPaint());
		m_paintTest.setTextSize(fSize);
		while (fSize > m_fMinTextSize && m_paintTest.measureText(_strText) > iAvailableWidth)
		{
			fSize = Math.max(m_fMinTextSize, fSize - 1);
			m_paintTest.setTextSize(fSize);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);
	}

	@Override
	protected void onTextChanged(CharSequence _text, int _iStart, int _iBefore, int _iAfter)
	{
		super.onTextChanged(_text, _iStart, _iBefore, _iAfter);
		if (m_paintTest != null)
		{
			refitText(_text.toString(), getWidth());
		}
	}

	@Override
	protected void onSizeChanged(int _iWidth, int _iHeight, int _iOldWidth, int _iOldHeight)
	{
		super.onSizeChanged(_iWidth, _iHeight, _iOldWidth, _iOldHeight);
		if (_iWidth != _iOldWidth)
		{
			refitText(getText().toString(), _iWidth);
		}
	}
}
