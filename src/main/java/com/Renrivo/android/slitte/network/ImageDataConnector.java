package com.Renrivo.android.slitte.network;

import android.graphics.Bitmap;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.NewsImage;

import java.io.File;
import java.util.ArrayList;

/**
 * Laedt Bilder (News, Alben, Artikel) vom Server und legt fest, wo das Bild einer News im Ticker
 * angezeigt wird.
 */
public class ImageDataConnector extends NetworkConnectorInterface
{
	/**
	 * Legt die Bildposition einer News anhand ihres ersten Bildes fest: ohne Bild NONE, Querformat
	 * oben, Hochformat links, quadratisch oder ohne Groessenangabe rechts.
	 * 
	 * @param _news
	 *            News, deren Bildposition gesetzt wird
	 */
	public static void setImagePosition(News _news)
	{
		Logger.enter();
		ArrayList<NewsImage> alImages = _news.getImageUrls();
		News.eImagePosition ePosition;

		if (alImages == null || alImages.isEmpty() || alImages.get(0) == null || alImages.get(0).getURL() == null)
		{
			ePosition = News.eImagePosition.NONE;
		}
		else
		{
			NewsImage image = alImages.get(0);
			if (image.getWidth() <= 0 || image.getHeight() <= 0 || image.getWidth() == image.getHeight())
			{
				ePosition = News.eImagePosition.RIGHT;
			}
			else if (image.getWidth() > image.getHeight())
			{
				ePosition = News.eImagePosition.TOP;
			}
			else
			{
				ePosition = News.eImagePosition.LEFT;
			}
		}
		_news.setImagePosition(ePosition.ordinal());
	}

	/**
	 * Laedt ein Bild vom Server.
	 * 
	 * @param _strUrl
	 *            URL des Bildes
	 * @return Bild oder null bei Fehler
	 */
	public Bitmap downloadImageFromServer(String _strUrl)
	{
		Logger.enter();
		setIsDownloading(true);
		Bitmap bitmap = loadImageFromServer(_strUrl);
		setIsDownloading(false);
		return bitmap;
	}

	/**
	 * Speichert die Bilder einer News im Bildverzeichnis der News.
	 * 
	 * @param _news
	 *            News mit den Bild-URLs
	 * @param _bOverwrite
	 *            true, wenn schon gespeicherte Bilder neu geladen werden sollen
	 */
	public void downloadNewsImagesToSD(News _news, boolean _bOverwrite)
	{
		Logger.enter();
		if (_news == null || _news.getImageUrls() == null)
		{
			return;
		}
		for (NewsImage image : new ArrayList<NewsImage>(_news.getImageUrls()))
		{
			if (image == null || image.getURL() == null || isDataTransferStoped())
			{
				continue;
			}
			String[] straSplits = image.getURL().split("/");
			String strPath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.NewsImage, straSplits[straSplits.length - 1]);
			if (_bOverwrite || !new File(strPath).exists())
			{
				FileManager.saveImage(downloadImageFromServer(image.getURL()), strPath);
			}
		}
	}
}
