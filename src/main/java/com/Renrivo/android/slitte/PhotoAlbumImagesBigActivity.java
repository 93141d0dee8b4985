package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.imageviewer.IGalleryInterface;
import com.Renrivo.android.imageviewer.ImageViewPager;
import com.Renrivo.android.slitte.adapters.ImageFragmentAdapter;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;

/**
 * Shows the images of a photo album full screen, one page each, to swipe through and zoom, under a
 * translucent action bar with the album's name and the page number. A tap on an image hides or
 * shows the action bar and the images' descriptions.
 * The album (INTENT_EXTRA_ALBUM_DATA) and the image to start with (INTENT_EXTRA_POSITION_DATA)
 * come with the intent; the album's images are read from the database.
 */
public class PhotoAlbumImagesBigActivity extends SherlockFragmentActivity implements IGalleryInterface
{
	private static final String		INTENT_EXTRA_ALBUM_DATA		= "INTENT_EXTRA_ALBUM_DATA";
	private static final String		INTENT_EXTRA_POSITION_DATA	= "INTENT_EXTRA_POSITION_DATA";

	private ImageViewPager			m_ivpImagePager				= null;
	private ImageFragmentAdapter	m_ifaImageAdapter			= null;
	private Album					m_album						= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// action bar overlays the images
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.universal_frame_container);

		getSupportActionBar().setHomeButtonEnabled(true);
		if (Build.VERSION.SDK_INT >= 11)
		{
			ImageView ivHome = (ImageView) findViewById(android.R.id.home);
			if (ivHome != null)
			{
				ivHome.setPadding(15, 10, 10, 10);
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));

		m_ivpImagePager = new ImageViewPager(this);
		// the adapter's pages are put into the pager by its id
		m_ivpImagePager.setId(R.id.vpPhotoAlbumImagesBig);
		FrameLayout flContainer = (FrameLayout) findViewById(R.id.flUniversalContainer);
		flContainer.setBackgroundColor(Color.BLACK);
		flContainer.addView(m_ivpImagePager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// the adapter sets itself on the pager
		m_ifaImageAdapter = new ImageFragmentAdapter(this, m_ivpImagePager, true);

		if (getIntent() == null || !getIntent().hasExtra(INTENT_EXTRA_ALBUM_DATA))
		{
			finish();
			return;
		}
		handleIntent(getIntent());
	}

	/**
	 * Reads the album's images and gives the adapter one page for each, then shows the page asked
	 * for.
	 */
	private void handleIntent(Intent _intent)
	{
		Logger.enter();
		m_album = (Album) _intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA);
		int iPosition = _intent.getIntExtra(INTENT_EXTRA_POSITION_DATA, 0);

		m_album.setImages(DBAlbumsManager.getInstance().getAlbumImages(m_album.getId()));

		ArrayList<Bundle> alPages = new ArrayList<Bundle>();
		if (m_album.getImages() != null)
		{
			for (AlbumImage albumImage : m_album.getImages())
			{
				Bundle bundle = new Bundle();
				bundle.putString(Globals.BUNDLE_ARGS_IMAGE_SOURCE, albumImage.getSource());
				bundle.putString(Globals.BUNDLE_ARGS_IMAGE_DESCRIPTION, albumImage.getName());
				alPages.add(bundle);
			}
		}

		// pages made from now on load their image at once
		m_ifaImageAdapter.setAllowLoadingContent(true);
		m_ifaImageAdapter.addImageViews(alPages);

		if (iPosition < 0 || iPosition >= alPages.size())
		{
			iPosition = 0;
		}
		m_ivpImagePager.setCurrentItem(iPosition, false);
		// the pager reports no selection for the page it starts on
		onPageSelected(iPosition);
	}

	@Override
	public void onGallerySingleTap(boolean _bShow, boolean _bPortrait)
	{
		Logger.enter();
		boolean bShow = _bShow || !getSupportActionBar().isShowing();
		if (bShow)
		{
			getSupportActionBar().show();
		}
		else
		{
			getSupportActionBar().hide();
		}
		m_ifaImageAdapter.showOrHideImageDescription(bShow);
	}

	@Override
	public void onPageSelected(int _iPosition)
	{
		Logger.enter();
		if (m_album == null)
		{
			return;
		}
		getSupportActionBar().setTitle(m_album.getName());
		if (m_ifaImageAdapter.getCount() > 0)
		{
			getSupportActionBar().setSubtitle((_iPosition + 1) + " / " + m_ifaImageAdapter.getCount());
		}
	}

	@Override
	protected void onResume()
	{
		Logger.enter();
		super.onResume();
		SlitteApp.setIsActivityInForground(true);
	}

	@Override
	protected void onPause()
	{
		Logger.enter();
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter();
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
