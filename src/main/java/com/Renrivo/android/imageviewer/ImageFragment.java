package com.Renrivo.android.imageviewer;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.adapters.ImageFragmentAdapter;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.polites.android.GestureImageView;
import com.polites.android.GestureImageViewTouchListener;

/**
 * One page of the image gallery: a zoomable image with its description below. The arguments hold
 * the image's URL (Globals.BUNDLE_ARGS_IMAGE_SOURCE) and description
 * (Globals.BUNDLE_ARGS_IMAGE_DESCRIPTION); the image is loaded when the adapter asks for it
 * (startLoadingContent) or at once if the pager already allows loading or the arguments say so
 * (Globals.BUNDLE_ARGS_IMAGE_SHOW_AFTER_ADD).
 */
public class ImageFragment extends Fragment
{
	/** Lines of the description in portrait (state 0) and landscape (state 1). */
	private static final int			DESCRIPTION_LINES_PORTRAIT	= 5;
	private static final int			DESCRIPTION_LINES_LANDSCAPE	= 2;

	private boolean						m_bShowDescription			= true;
	private ImageViewPager				m_ViewPager					= null;
	private ImageFragmentAdapter		m_Adapter					= null;

	private GestureImageView			m_gvImageView				= null;
	private TextView					m_tvDescription				= null;
	private Globals.eLoadingTypes		m_eLoadingStatus			= Globals.eLoadingTypes.Unloaded;

	/**
	 * @param _iPosition page of the fragment (the adapter keeps the page's position itself)
	 * @param _bundleArgs image URL, description and flags of the page
	 * @param _bShowDescription whether the description is shown
	 * @param _pager the pager that shows the page
	 * @param _adapter the adapter that made the page
	 */
	public static ImageFragment newInstance(int _iPosition, Bundle _bundleArgs, boolean _bShowDescription, ImageViewPager _pager,
			ImageFragmentAdapter _adapter)
	{
		Logger.enter();
		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(_bundleArgs);
		fragment.m_bShowDescription = _bShowDescription;
		fragment.m_ViewPager = _pager;
		fragment.m_Adapter = _adapter;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		Logger.enter();
		FrameLayout flPage = new FrameLayout(getActivity());

		m_gvImageView = new GestureImageView(getActivity());
		flPage.addView(m_gvImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		m_tvDescription = new TextView(getActivity());
		m_tvDescription.setTextColor(Color.WHITE);
		m_tvDescription.setBackgroundColor(Color.parseColor("#88000000"));
		m_tvDescription.setPadding(10, 10, 10, 10);
		String strDescription = getArguments() != null ? getArguments().getString(Globals.BUNDLE_ARGS_IMAGE_DESCRIPTION) : null;
		m_tvDescription.setText(strDescription != null ? strDescription : "");
		flPage.addView(m_tvDescription, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		if (m_bShowDescription && m_tvDescription.getText().length() > 0)
		{
			// m_iLayoutState 0 and 2 are the portrait rotations
			boolean bPortrait = m_ViewPager == null || m_ViewPager.m_iLayoutState % 2 == 0;
			toggleDescriptionViewVisibility(bPortrait ? 0 : 1);
		}
		else
		{
			toggleDescriptionViewVisibility(2);
		}

		// the view is new, so its image has to be loaded again
		m_eLoadingStatus = Globals.eLoadingTypes.Unloaded;
		boolean bShowAfterAdd = getArguments() != null && getArguments().getBoolean(Globals.BUNDLE_ARGS_IMAGE_SHOW_AFTER_ADD, false);
		if (bShowAfterAdd || (m_Adapter != null && m_Adapter.isAllowLoadingContent()))
		{
			startLoadingContent();
		}
		return flPage;
	}

	/**
	 * Hands the image's URL to the ImageLoader, which shows it in the page's image view. Below
	 * Honeycomb the "_w480" variant of the image is loaded (the adapter removes that one from the
	 * cache).
	 */
	public void startLoadingContent()
	{
		Logger.enter();
		if (m_gvImageView == null || getArguments() == null)
		{
			return;
		}
		String strUrl = getArguments().getString(Globals.BUNDLE_ARGS_IMAGE_SOURCE);
		if (strUrl == null)
		{
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			int iDot = strUrl.lastIndexOf(".");
			if (iDot != -1)
			{
				strUrl = strUrl.substring(0, iDot) + "_w480" + strUrl.substring(iDot, strUrl.length());
			}
		}
		m_eLoadingStatus = Globals.eLoadingTypes.Loading;
		ImageLoader.getInstance().load(strUrl, m_gvImageView, FileManager.eImageTypes.AlbumImage);
		m_eLoadingStatus = Globals.eLoadingTypes.Loaded;

		// Single taps go to the gallery, unless the arguments switch them off.
		boolean bNoSingleTouch = getArguments().getBoolean(Globals.BUNDLE_ARGS_IMAGE_SINGLE_TOUCH, false);
		GestureImageViewTouchListener givTouchListener = m_gvImageView.getGestureImageViewTouchListener();
		if (!bNoSingleTouch && givTouchListener != null && m_Adapter != null)
		{
			givTouchListener.setGalleryInterfaceCallBack(m_Adapter.getCallback());
		}
	}

	/**
	 * @return Unloaded until startLoadingContent has handed the image to the ImageLoader
	 */
	public Globals.eLoadingTypes loadingStatus()
	{
		Logger.enter();
		return m_eLoadingStatus;
	}

	/**
	 * @param _iState 0 shows the description for portrait, 1 for landscape (fewer lines), 2 hides
	 *            it
	 */
	public void toggleDescriptionViewVisibility(int _iState)
	{
		Logger.enter();
		if (m_tvDescription == null)
		{
			return;
		}
		switch (_iState)
		{
			case 0:
				m_tvDescription.setMaxLines(DESCRIPTION_LINES_PORTRAIT);
				m_tvDescription.setVisibility(View.VISIBLE);
				break;
			case 1:
				m_tvDescription.setMaxLines(DESCRIPTION_LINES_LANDSCAPE);
				m_tvDescription.setVisibility(View.VISIBLE);
				break;
			default:
				m_tvDescription.setVisibility(View.GONE);
				break;
		}
	}

	public GestureImageView getGvImageView()
	{
		return m_gvImageView;
	}

	public TextView getTvDescription()
	{
		return m_tvDescription;
	}
}
