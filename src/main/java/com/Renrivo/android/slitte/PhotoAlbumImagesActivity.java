package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.adapters.AlbumImageAdapter;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows all images of a photo album in a grid
 *
 */
public class PhotoAlbumImagesActivity extends SherlockActivity {

	/**
	 * Intent Extra for album data
	 */
	public static final String INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA";

	/**
	 * Image grid view, elements accessible
	 */
	private GridView m_gvPhotoGallery;

	/**
	 * The Album
	 */
	private Album m_album;

	/**
	 * Header View For information
	 */
	private View m_vInfoHeader;
	/**
	 * TextView for info header
	 */
	private TextView m_tvInfoHeader;

	/**
	 * Adapter that shows all images of an album
	 */
	private AlbumImageAdapter m_aiaImagesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbumimages);

		m_gvPhotoGallery = (GridView) findViewById(R.id.gvPhotoAlbumGallery);

		//Find The header In the Header View
		m_vInfoHeader = findViewById(R.id.vAlbumInfoHeader);
		// Looked up inside the header view rather than the activity, so it finds this header's own
		// tvText.
		m_tvInfoHeader = (TextView) m_vInfoHeader.findViewById(R.id.tvText);

		/**
		 * the icon should be clickable
		 */
		getSupportActionBar().setHomeButtonEnabled(true);
		// Padding on Icon
		if (Build.VERSION.SDK_INT >= 11) {
			ImageView test = (ImageView) findViewById(android.R.id.home);
			test.setPadding(15, 10, 10, 10);
		}
		// add a little arrow so the user knows that it is possible to go back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null) {
			handleIntent(getIntent());
		}
	}

	/**
	 * Re-reads the album from the new intent without calling setIntent, so getIntent() still
	 * returns the first one. The new adapter is attached in onResume, which follows.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.enter();
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		Logger.enter();
		super.onResume();

		//Double Check if Adapter and Gridview is available
		if (this.m_gvPhotoGallery != null && this.m_aiaImagesAdapter != null) {
			m_gvPhotoGallery.setAdapter(m_aiaImagesAdapter);
			m_gvPhotoGallery.setOnItemClickListener(m_aiaImagesAdapter.getOnItemClickListener());
		}
		SlitteApp.setIsActivityInForground(true);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();
		AnalyticsHelper.getTracker().sendView("FotoAlben");
	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();
		SlitteApp.setIsActivityInForground(false);
	}

	private void handleIntent(Intent _intent) {
		Logger.enter();
		if (_intent.hasExtra(INTENT_EXTRA_ALBUM_DATA)) {
			m_album = (Album) _intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA);

			//Set Title
			getSupportActionBar().setTitle(m_album.getName());

			//Set InfoHeaderText
			if (!TextUtils.isEmpty(m_album.getDescription())) {
				// A null or empty description hides both the scroll container and the header.
				findViewById(R.id.svAlbumsInfo).setVisibility(View.VISIBLE);
				m_vInfoHeader.setVisibility(View.VISIBLE);
				m_tvInfoHeader.setText(m_album.getDescription());
			} else {
				findViewById(R.id.svAlbumsInfo).setVisibility(View.GONE);
				m_vInfoHeader.setVisibility(View.GONE);
			}

			//Load Images
			m_album.setImages(DBAlbumsManager.getInstance().getAlbumImages(m_album.getId()));

			//Create Adapter
			this.m_aiaImagesAdapter = new AlbumImageAdapter(this, ImageLoader.getInstance(), m_album);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.enter();
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back only finishes this activity.
		Logger.enter();
		finish();
	}
}
