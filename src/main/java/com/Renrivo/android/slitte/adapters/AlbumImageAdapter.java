/*
 * Shows an album's images as a grid of square thumbnails and opens a full-size viewer when one is
 * tapped. getCount and getView read the current album held in m_Album, and setAlbum swaps that
 * album and redraws. getView stores that album in a view holder attached to each row as its tag.
 * The click listener, which callers fetch with getOnItemClickListener, reads the album back from
 * that tag, so it only works on views built by getView. Thumbnails are loaded through the
 * ImageLoader only while image loading is switched on.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.PhotoAlbumImagesBigActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;
import com.Renrivo.android.slitte.widgets.SquareImageView;

import java.io.File;
import java.util.ArrayList;

public class AlbumImageAdapter 
	extends ArrayAdapter<AlbumImage>
{	
	private Album							m_Album = null;
	private LayoutInflater					m_LayoutInflater = null; 
	private ImageLoader						m_ImageLoader = null;
	private boolean							m_bLoadImages = false;
	private OnItemClickListener				m_ItemListener = null;
	
	/**
	 *	Constructor 
	 * */
	public AlbumImageAdapter(Context _context, ImageLoader _imLoader, Album _album)
	{
		// The superclass receives the album's image list, but getCount and getView read m_Album
		// directly, so setAlbum changes what is shown without touching this list.
		super(_context, R.layout.item_albumimage, _album.getImages());
		
		Logger.enter();
		
		m_ImageLoader = _imLoader;
		m_Album = _album;		
		m_LayoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_bLoadImages = true;
		
		// Built once per adapter and attached by the caller. It depends on the clicked view
		// carrying a ViewHolderAlbumImageList tag set in getView.
		m_ItemListener = new OnItemClickListener() 
		{
	        @Override
	        public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId) 
	        {
	        	Logger.enter();
	        	
	        	int nPosition = _iPosition;
	    		
	    		// A negative position is clamped, so -1 becomes 0 and the list lookups below never
	    		// use a negative index.
	    		if (nPosition < 0)
	    			nPosition = 0;
	    		
	        	AlbumImageAdapter.ViewHolderAlbumImageList vh = (AlbumImageAdapter.ViewHolderAlbumImageList) _view.getTag();
	        	
	        	// Check if it is really possible to start that activity
	        	String[] straSplits = null;
	        	File file = null;
	        	// The album comes from the row's holder, i.e. the album bound at the row's last
	        	// getView, not necessarily m_Album.
	        	Album album = vh.album;
	        	
	        	// Images without a thumbnail path never open the viewer.
	        	if (album.getImages().get(nPosition).getThumbnail() == null)
	        		return;
	              		
	        	straSplits = album.getImages().get(nPosition).getThumbnail().split("/");
	        	
	    		if(straSplits!=null) 
	    		{
	    			// the cached image file is named after the last segment of the thumbnail path
	        		file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.AlbumImage, straSplits[straSplits.length - 1]));
	        		
	        		// Taps are ignored until the thumbnail has been stored locally, so an image
	        		// that is still downloading opens nothing.
	        		if (!file.exists())
	        			return;
	    		}
	        	
	        	final Intent audienceDetailIntent = new Intent(_view.getContext(), PhotoAlbumImagesBigActivity.class);
	        	
	        	try 
	        	{
		        	audienceDetailIntent.putExtra("INTENT_EXTRA_ALBUM_DATA", album);
		        	audienceDetailIntent.putExtra("INTENT_EXTRA_POSITION_DATA", nPosition);
				} 
	        	catch (Exception e) 
	        	{
					// A failed putExtra is only logged, and the activity is still started with
					// whatever extras were set.
					e.printStackTrace();
				}
	        	
	        	// Check if 4.1 to start with animation
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && 
	        			_view.getTag() != null && 
	        			_view.getTag() instanceof AlbumImageAdapter.ViewHolderAlbumImageList)
	        	{
	        		try
	        		{
		        		vh = (AlbumImageAdapter.ViewHolderAlbumImageList) _view.getTag();
		        		
		    			// The thumbnail currently on screen seeds the scale-up animation. A
		    			// missing or non-bitmap drawable throws, and the catch below then starts
		    			// the activity without animation.
		    			BitmapDrawable stateDrawable = (BitmapDrawable)vh.ivImage.getDrawable();
		    			Bitmap bm = stateDrawable.getBitmap();
		    			
		        		ActivityOptions opt = ActivityOptions.makeThumbnailScaleUpAnimation(_view, bm, 0, 0);
						Bundle bundle = opt.toBundle();
				    	_view.getContext().startActivity(audienceDetailIntent, bundle);
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	    				Logger.e(e.getMessage());
	    				
	    				_view.getContext().startActivity(audienceDetailIntent);
	    			}
	        	}
	    		// Otherwise only start the new activity
	    		else
	    		{
	        		_view.getContext().startActivity(audienceDetailIntent);
	        	}
	        }
	    };
	}
	
	public OnItemClickListener getOnItemClickListener()
  	{
  		return m_ItemListener;
  	}
	
	public void setAlbum(Album _album, boolean _bLoadImages)
	{
		Logger.enter();
		
		m_Album = _album;
		m_bLoadImages = _bLoadImages;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so only rows bound after this call are affected.
	 */
	public void setLoadImages(boolean _bLoadImages)
	{
		Logger.enter();
		
		m_bLoadImages = _bLoadImages;
	}
	
	
	public static class ViewHolderAlbumImageList
	{
		SquareImageView	ivImage;
		Album			album;
	}
	
	@Override
	public int getCount() 
	{		
		// An album with a null image list shows zero rows.
		ArrayList<AlbumImage> alImages = m_Album.getImages();
		return  alImages == null ? 0 : alImages.size();
	}
	
	@Override
	public View getView(int _iPosition, View _View, ViewGroup _ViewGroup)
	{						
		ViewHolderAlbumImageList vh;
		
		if(_View == null)
		{
			_View = m_LayoutInflater.inflate(R.layout.item_albumimage, null);
			
			vh = new ViewHolderAlbumImageList();
	
			vh.ivImage		= (SquareImageView)_View.findViewById(R.id.ivImage);
						
			_View.setTag(vh);
		}
		else
		{
			vh = (ViewHolderAlbumImageList)_View.getTag();
		}				
		
		// Reassigned on every bind because a recycled view may still hold a previously shown
		// album.
		vh.album = m_Album;		
		AlbumImage albImg = m_Album.getImages().get(_iPosition);
		
		if(m_bLoadImages && albImg.getThumbnail() != null)
		{
			m_ImageLoader.load(albImg.getThumbnail(), vh.ivImage, FileManager.eImageTypes.AlbumImage);
		}
		else 
		{
			// Clearing the bitmap keeps a recycled view from showing another row's thumbnail.
			vh.ivImage.setImageBitmap(null);
		}				
						
		return _View;
	}
}
