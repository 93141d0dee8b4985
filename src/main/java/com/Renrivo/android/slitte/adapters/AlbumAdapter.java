/*
 * Shows Album items as rows with cover image, name, description, and a line of update date plus
 * photo count. setAlbums replaces the adapter's contents with the given albums and refreshes the
 * list. getView recycles rows through ViewHolder and hands the cover to the shared ImageLoader
 * instance.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;

import java.util.ArrayList;

/**
 * Array Adapter für Alben
 */
public class AlbumAdapter extends ArrayAdapter<Album>
{
	// =========================================================================
	// Fields
	// =========================================================================

	/** LayoutInflater für Adapter. */
	private LayoutInflater	m_LayoutInflater	= null;

	// =========================================================================
	// Constructors
	// =========================================================================

	/**
	 * Konstruktor
	 * 
	 * @param _context
	 *            Context der App
	 * @param _alAlbums
	 *            Elemente der Listview
	 */
	public AlbumAdapter(Context _context, ImageLoader _imageloader, ArrayList<Album> _alAlbums)
	{
		super(_context, R.layout.item_picture_group_overview, _alAlbums);

		Logger.enter();

		// getView inflates each new row through this inflater.
		this.m_LayoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// =========================================================================
	// Methods
	// =========================================================================

	/**
	 * Setzt neue <code>Album</code> in den Adapter
	 * 
	 * @param _alAlbums
	 *            <code>Album</code> die gesetzt werden sollen.
	 */
	public void setAlbums(ArrayList<Album> _alAlbums, final boolean _bLoadImages)
	{
		Logger.enter();

		// Copies first, so the loop still works when the caller passes the list this adapter was
		// built on: ArrayAdapter keeps that list, and clear() would empty it.
		final ArrayList<Album> tempList = new ArrayList<Album>();
		tempList.addAll(_alAlbums);
		clear();
		for (Album album : tempList)
		{
			add(album);
		}
		// add notifies after each item by default; this call also covers an empty list, where no
		// add runs.
		notifyDataSetChanged();
	}

	// =========================================================================
	// Inherited Methods
	// =========================================================================
	public static class ViewHolder
	{
		public TextView	tvPictureGroupDescription;
		public TextView	tvPictureGroupDateAndCount;
		public TextView	tvPictureGroupName;
		public ImageView	ivPictureGroupImage;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int _iPosition, View _view, ViewGroup _parent)
	{
		ViewHolder holder;
		if (_view == null)
		{
			_view = m_LayoutInflater.inflate(R.layout.item_picture_group_overview, null);

			holder = new ViewHolder();
			// Initialize the view patterns
			holder.tvPictureGroupDateAndCount = (TextView) _view.findViewById(R.id.tvPictureGroupDateAndCount);
			holder.tvPictureGroupName = (TextView) _view.findViewById(R.id.tvPictureGroupName);
			holder.ivPictureGroupImage = (ImageView) _view.findViewById(R.id.ivPictureGroupImage);
			holder.tvPictureGroupDescription = (TextView) _view.findViewById(R.id.tvPictureGroupDescription);
			_view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) _view.getTag();
			// Removes the bitmap left over from the row's previous album before the new image is
			// loaded.
			holder.ivPictureGroupImage.setImageBitmap(null);
		}

		// Resources.getColor(int) is deprecated on newer APIs, which is why the method suppresses
		// deprecation warnings.
		_view.setBackgroundColor(_view.getContext().getResources().getColor(R.color.list_expend_color));

		Album album = getItem(_iPosition);

		if (album != null)
		{
			ImageLoader.getInstance().load(album, holder.ivPictureGroupImage, FileManager.eImageTypes.Album);
		}
		else
		{
			holder.ivPictureGroupImage.setImageBitmap(null);
		}

		holder.tvPictureGroupDescription.setVisibility(View.VISIBLE);
		holder.tvPictureGroupDescription.setText(album.getDescription());
		holder.tvPictureGroupName.setText(album.getName());
		int iImageCount = album.getImageCount();
		// Date, comma and count, then the singular text for exactly one image and the plural text
		// for any other count, including 0.
		holder.tvPictureGroupDateAndCount.setText(StaticMethods.getTimeStringUTC(album.getUpdatedTime(), false, false,
				true, true, true)
				+ ", "
				+ iImageCount
				+ (iImageCount == 1 ? SlitteApp.getAppContext().getString(R.string.album_photo_text)
						: SlitteApp.getAppContext().getString(R.string.album_photos_text)));

		// Selecting the text views lets marquee-ellipsized text scroll; without it, long text
		// stays cut off.
		holder.tvPictureGroupName.setSelected(true);
		holder.tvPictureGroupDateAndCount.setSelected(true);

		// Sets the tag to the same holder again.
		_view.setTag(holder);

		return _view;
	}
}
