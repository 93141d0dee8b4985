package com.Renrivo.android.slitte.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.network.ImageDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Laedt Bilder in ImageViews: zuerst aus dem Speicher-Cache, dann aus dem Bildverzeichnis
 * (FileManager), zuletzt vom Server. Vom Server geladene Bilder werden im Bildverzeichnis
 * gespeichert; die Datei heisst wie das letzte Segment der URL.
 */
public class ImageLoader
{
	private static ImageLoader					INSTANCE		= null;

	/** Speicher-Cache: 1/8 des Heaps, Schluessel ist die URL */
	private final LruCache<String, Bitmap>		m_lruCache		= new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
																{
																	@Override
																	protected int sizeOf(String _strKey, Bitmap _bitmap)
																	{
																		return (_bitmap.getRowBytes() * _bitmap.getHeight()) / 1024;
																	}
																};

	/** Zuletzt angeforderte URL je ImageView, damit ein spaet geladenes Bild kein neueres ersetzt */
	private final Map<ImageView, String>		m_mapRequests	= new WeakHashMap<ImageView, String>();

	private final ImageDataConnector			m_idc			= new ImageDataConnector();

	public static synchronized ImageLoader getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ImageLoader();
		}
		return INSTANCE;
	}

	/**
	 * Verwirft die Instanz; getInstance legt danach eine neue an.
	 */
	public void clearInstance()
	{
		Logger.enter();
		INSTANCE = null;
	}

	/**
	 * Leert den Speicher-Cache.
	 */
	public void clearCache()
	{
		Logger.enter();
		m_lruCache.evictAll();
	}

	/**
	 * Entfernt das Bild mit der URL aus dem Speicher-Cache.
	 */
	public void removeBitmapFromCache(String _strUrl)
	{
		Logger.enter();
		if (_strUrl != null)
		{
			m_lruCache.remove(_strUrl);
		}
	}

	/**
	 * Laedt das Bild der URL in die ImageView.
	 */
	public void load(String _strUrl, ImageView _imageView, FileManager.eImageTypes _eImageType)
	{
		Logger.enter();
		load(_strUrl, getFileName(_strUrl), _imageView, _eImageType);
	}

	/**
	 * Laedt das erste Bild der News in die ImageView.
	 */
	public void load(News _news, ImageView _imageView)
	{
		Logger.enter();
		String strUrl = null;
		if (_news != null && _news.getImageUrls() != null && !_news.getImageUrls().isEmpty())
		{
			strUrl = ((NewsImage) _news.getImageUrls().get(0)).getURL();
		}
		load(strUrl, getFileName(strUrl), _imageView, FileManager.eImageTypes.NewsImage);
	}

	/**
	 * Laedt das Vorschaubild des Albums in die ImageView.
	 */
	public void load(Album _album, ImageView _imageView, FileManager.eImageTypes _eImageType)
	{
		Logger.enter();
		String strUrl = _album != null ? _album.getThumbnail() : null;
		load(strUrl, getFileName(strUrl), _imageView, _eImageType);
	}

	/**
	 * Laedt das Bild des Artikels in die ImageView; die Datei heisst wie die Bild-ID.
	 */
	public void load(Article _article, ImageView _imageView)
	{
		Logger.enter();
		if (_article == null || _article.getImage() == null)
		{
			load(null, null, _imageView, FileManager.eImageTypes.ArticleImage);
		}
		else
		{
			load(_article.getImage().getServerImagePath(), Long.toString(_article.getImageId()), _imageView, FileManager.eImageTypes.ArticleImage);
		}
	}

	/**
	 * Laedt die Bilder der Artikel im Hintergrund in den Speicher-Cache.
	 */
	public void loadArticleBitmapsToCache(final Article[] _articles)
	{
		Logger.enter();
		if (_articles == null)
		{
			return;
		}
		TaskExecutor.executeAsynchronous(new Runnable()
		{
			@Override
			public void run()
			{
				for (Article article : _articles)
				{
					if (article != null && article.getImage() != null && article.getImage().getServerImagePath() != null
							&& m_lruCache.get(article.getImage().getServerImagePath()) == null)
					{
						getBitmap(article.getImage().getServerImagePath(), Long.toString(article.getImageId()), FileManager.eImageTypes.ArticleImage);
					}
				}
			}
		});
	}

	private void load(final String _strUrl, final String _strFileName, final ImageView _imageView, final FileManager.eImageTypes _eImageType)
	{
		if (_imageView == null)
		{
			return;
		}
		synchronized (m_mapRequests)
		{
			m_mapRequests.put(_imageView, _strUrl);
		}
		// Ohne URL gibt es kein Bild; sonst bleibt, was die View zeigt (z.B. ein Platzhalter), bis
		// das Bild da ist
		Bitmap bitmap = _strUrl != null ? m_lruCache.get(_strUrl) : null;
		if (bitmap != null || _strUrl == null)
		{
			_imageView.setImageBitmap(bitmap);
			return;
		}

		TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... _params)
			{
				return getBitmap(_strUrl, _strFileName, _eImageType);
			}

			@Override
			protected void onPostExecute(Bitmap _bitmap)
			{
				synchronized (m_mapRequests)
				{
					if (_bitmap != null && _strUrl.equals(m_mapRequests.get(_imageView)))
					{
						_imageView.setImageBitmap(_bitmap);
					}
				}
			}
		});
	}

	/**
	 * Holt ein Bild aus dem Bildverzeichnis oder vom Server und legt es in den Speicher-Cache.
	 */
	private Bitmap getBitmap(String _strUrl, String _strFileName, FileManager.eImageTypes _eImageType)
	{
		String strPath = FileManager.getImagePath(SlitteApp.getAppContext(), _eImageType, _strFileName);
		Bitmap bitmap = BitmapFactory.decodeFile(strPath);
		if (bitmap == null)
		{
			bitmap = m_idc.downloadImageFromServer(_strUrl);
			FileManager.saveImage(bitmap, strPath);
		}
		if (bitmap != null)
		{
			m_lruCache.put(_strUrl, bitmap);
		}
		return bitmap;
	}

	/**
	 * Dateiname eines Bildes: letztes Segment der URL; enthaelt es eine Query (z.B.
	 * ".../4711/picture?type=normal"), der Hashwert der URL.
	 */
	private static String getFileName(String _strUrl)
	{
		if (_strUrl == null)
		{
			return null;
		}
		String[] straSplits = _strUrl.split("/");
		String strName = straSplits[straSplits.length - 1];
		return strName.contains("?") ? Integer.toHexString(_strUrl.hashCode()) : strName;
	}
}
