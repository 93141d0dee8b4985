/*
 * Shows the photo albums from DBAlbumsManager in a list and opens PhotoAlbumImagesActivity for the
 * album that is tapped. The albums are sorted with a comparator chosen by the ordinal stored in
 * "PREF_ALBUM_SORT_TYPE". When a Tab argument carries hint text, that text is added as a list
 * header, and the click handler then skips position 0. While registered on the event bus (onResume
 * to onStop), a successful album or full data update rebuilds the adapter and restores the
 * previous scroll offset.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.AlbumAdapter;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class PhotosFragment extends Fragment implements AdapterView.OnItemClickListener
{

	// members
	private ListView m_lvPhotosAlbums = null;
	private ProgressBar m_pbPhotosAlbums = null;

	private AlbumAdapter m_aaPhotoAlben = null;

	private View m_vPhotoAlbemListHeader = null;

	// classes
	private Activity m_activity = null;

	/**
	 * First visible row and its top pixel offset, written by saveScrollPosition and read by
	 * restoreScrollPosition.
	 */
	private int m_iListIndex = 0;
	private int m_iTopPix = 0;
	/**
	 * True when a hint header occupies list position 0.
	 */
	private boolean m_bAddHeader = false;

	public PhotosFragment() {
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		m_activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_activity = getActivity();
		View vPhotosFragment = inflater.inflate(R.layout.activity_photosalbums,
				null);

		m_lvPhotosAlbums = (ListView) vPhotosFragment
				.findViewById(R.id.lvPhotosAlbums);
		m_pbPhotosAlbums = (ProgressBar) vPhotosFragment
				.findViewById(R.id.pbPhotosAlbums);
		m_lvPhotosAlbums.setDividerHeight(0);
		m_lvPhotosAlbums.setOnItemClickListener(this);

		// The header is added only when the Tab parcel is present and its hint text is non-empty.
		if (getArguments() != null) {
			Tab t = (Tab) getArguments().getParcelable("TAB_ARGS_PARCEL");
			if (t != null && !TextUtils.isEmpty(t.getHintText())) {
				View infoView = LayoutInflater.from(m_activity).inflate(
						R.layout.item_eticket_infotext, null);
				TextView tvInfoText = (TextView) infoView
						.findViewById(R.id.tvText);
				tvInfoText.setText(t.getHintText());
				m_lvPhotosAlbums.addHeaderView(infoView);
				m_bAddHeader = true;
			}
		}

		return vPhotosFragment;
	}

	/**
	 * Returns the stored albums, or an empty list when the manager returns null, sorted in place.
	 * The preference value must be a valid ordinal of eAlbumSortTypes; for example, 2 selects
	 * values()[2], and the default 0 selects the first constant.
	 */
	private ArrayList<Album> getCollectionOfAlben() {
		ArrayList<Album> alAllAlbums = DBAlbumsManager.getInstance()
				.getAlbums();
		if (alAllAlbums == null) {
			alAllAlbums = new ArrayList<Album>();
		}

		Collections.sort(alAllAlbums,
				new Album.AlbumComperator(Album.eAlbumSortTypes.values()[Preferences
						.getPreference(SlitteApp.getAppContext(),
								"PREF_ALBUM_SORT_TYPE", 0)]));

		return alAllAlbums;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		ArrayList<Album> _alben = getCollectionOfAlben();
		Collections.sort(_alben,
				new Album.AlbumComperator(Album.eAlbumSortTypes.values()[Preferences
						.getPreference(SlitteApp.getAppContext(),
								"PREF_ALBUM_SORT_TYPE", 0)]));
		m_aaPhotoAlben = new AlbumAdapter(m_activity, ImageLoader.getInstance(),
				_alben);
		m_lvPhotosAlbums.setAdapter(m_aaPhotoAlben);
		// The progress bar is hidden as soon as the first adapter is set.
		m_pbPhotosAlbums.setVisibility(View.GONE);
	}

	/**
	 * Slitte data pull complete
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onSlitteDataDownloadComplete(final OnUpdateCompleteEvent _event)
	{
		Logger.enter();
		// Refreshes only on a successful update whose type is Album or All, and only once the
		// fragment has an activity.
		if (_event.isSuccess()
				&& (_event.getDataType() == Globals.eDataTypes.Album
						|| _event.getDataType() == Globals.eDataTypes.All)
				&& m_activity != null)
		{
			ArrayList<Album> _alben = getCollectionOfAlben();
			Collections.sort(_alben,
					new Album.AlbumComperator(Album.eAlbumSortTypes.values()[Preferences
							.getPreference(SlitteApp.getAppContext(),
									"PREF_ALBUM_SORT_TYPE", 0)]));
			// The adapter is built on the event's thread; only swapping it into the list is done
			// on the UI thread.
			m_aaPhotoAlben = new AlbumAdapter(m_activity,
					ImageLoader.getInstance(), _alben);

			m_activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// setAdapter moves the list back to the top, so the position is saved first
					// and applied again afterwards; for example, first visible row 5 with top -40
					// gives setSelectionFromTop(5, -40).
					saveScrollPosition();

					m_lvPhotosAlbums.setAdapter(m_aaPhotoAlben);
					restoreScrollPosition();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		Logger.enter();
		super.onResume();
		EventBus.getInstance().register(this);
	}

	@Override
	public void onStop()
	{
		Logger.enter();
		super.onStop();
		try
		{
			EventBus.getInstance().unregister(this);
		} catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		Logger.enter();
		super.onDestroy();
	}

	/**
	 * Adapter callback to handle click on Album item.
	 */
	@Override
	public void onItemClick(AdapterView<?> _parent, final View _view,
			int _position, long _id)
	{
		Logger.enter();

		// With a header, position 0 is the hint view and not an album; getItemAtPosition already
		// counts the header when it maps later positions.
		if (!(m_bAddHeader && _position == 0))
		{

			Album album = (Album) m_lvPhotosAlbums.getItemAtPosition(_position);

			// On API 16 and above, the activity opens with a scale-up animation from the tapped
			// row's bounds; older versions start it without options.
			if (Build.VERSION.SDK_INT >= 16)
			{
				Intent intent = new Intent(getActivity(),
						PhotoAlbumImagesActivity.class);
				intent.putExtra("INTENT_EXTRA_ALBUM_DATA",
						album);
				Bundle options = ActivityOptions.makeScaleUpAnimation(_view, 0,
						0, _view.getWidth(), _view.getHeight()).toBundle();
				getActivity().startActivity(intent, options);
			} else
			{
				Intent intent = new Intent(getActivity(),
						PhotoAlbumImagesActivity.class);
				intent.putExtra("INTENT_EXTRA_ALBUM_DATA",
						album);
				getActivity().startActivity(intent);
			}
		}
	}

	private void saveScrollPosition() {
		Logger.enter();
		try {
			// With no visible children, the previous index and offset are kept.
			if (m_lvPhotosAlbums != null
					&& m_lvPhotosAlbums.getChildCount() > 0) {
				m_iListIndex = m_lvPhotosAlbums.getFirstVisiblePosition();
				// top position
				View v = m_lvPhotosAlbums.getChildAt(0);
				m_iTopPix = v == null ? 0 : v.getTop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

	}

	private void restoreScrollPosition() {
		Logger.enter();
		if (m_lvPhotosAlbums != null) {
			m_lvPhotosAlbums.setSelectionFromTop(m_iListIndex, m_iTopPix);
		}
	}

}
