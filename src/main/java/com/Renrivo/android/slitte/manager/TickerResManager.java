/*
 * Enum singleton that keeps the ad banner News read from the database in a map keyed by id, and
 * holds decoded banner bitmaps in an LRU cache sized in kilobytes to a sixteenth of the maximum
 * heap. init registers the instance with EventBus and creates the shared ImageDataConnector and
 * decode options; the map-based entry points call checkInit first. loadAdBannerImage does not call
 * checkInit, so init must have run before it, because its server fallback goes through
 * loadFromServer, which uses the connector created in init. Banner images are looked up in the
 * cache, then in the local image file, then on the server, and server results are saved to the
 * same file path that is read first.
 */
package com.Renrivo.android.slitte.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.network.ImageDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public enum TickerResManager
{

    INSTANCE();

    /**
     * Cache budget in kilobytes: maxMemory in bytes divided by 1024, then by 16; a 64 MB heap
     * gives 65536 / 16 = 4096 KB.
     */
    private static int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16); //1/16. des Heaps

    private static final LruCache<Long, Bitmap> m_lruCache = new LruCache<Long, Bitmap>(
            cacheSize)
    {
        @Override
        protected int sizeOf(Long key, Bitmap value)
        {
            // Reports each entry in kilobytes so it matches the unit of cacheSize; a bitmap with
            // 1600 row bytes and 200 rows counts as 320000 / 1024 = 312 KB.
            return (value.getRowBytes() * value.getHeight()) / 1024;
        }
    };

    /**
     * Banner data keyed by News id; because loadAdBannersFromDB clears before refilling, a
     * concurrent reader can briefly see an empty or partial map.
     */
    private static final ConcurrentHashMap<Long, News> AD_BANNERS_DATA = new ConcurrentHashMap<Long, News>();

    /**
     * Set once by init, so repeated init or checkInit calls create neither a second connector nor
     * a second EventBus registration.
     */
    private boolean m_bHasInit = false;
    private BitmapFactory.Options m_bitmapFactoryOptions = null;
    private ImageDataConnector m_idc = null;

    public void init()
    {
        if (m_bHasInit == false)
        {
            EventBus.getInstance().register(this);
            m_idc = new ImageDataConnector();
            m_bHasInit = true;

            m_bitmapFactoryOptions = new BitmapFactory.Options();

            // Smaller sample sizes give better quality; 0 is treated as 1.
            if (Build.VERSION.SDK_INT >= 11)
            {
                m_bitmapFactoryOptions.inSampleSize = 1;
            }
            else
            {
                m_bitmapFactoryOptions.inSampleSize = 1;
            }
        }
    }

    private void checkInit()
    {
        if (m_bHasInit == false)
        {
            init();
        }
    }

    public static TickerResManager getInstance()
    {
        return INSTANCE;
    }

    public void clearCache()
    {
        Logger.enter();

        m_lruCache.evictAll();
    }

    private Bitmap readImageFromFile(String _strImageUrl)
    {
        Logger.enter();
        Bitmap bitmap = null;

        // The local file name is the last path segment of the image URL, so "a/b/banner7.jpg" is
        // read as "banner7.jpg" from the news image folder; the same rule is used when
        // loadFromServer saves.
        String[] straSplits = _strImageUrl.split("/");

        bitmap = BitmapFactory.decodeFile(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.NewsImage, straSplits[straSplits.length - 1]), m_bitmapFactoryOptions);

        return bitmap;
    }

    public void loadAdBannersFromDB()
    {
        Logger.enter();
        checkInit();
        // Full reload: the map is rebuilt from the current database list instead of being merged
        // with it.
        AD_BANNERS_DATA.clear();

        ArrayList<News> alNews = DBNewsManager.getInstance().getAdBanners();

        for (News ad : alNews)
        {
            AD_BANNERS_DATA.put(ad.getId(), ad);
        }
    }

    /**
     * Checks if the list needs to be updated.
     */
    public void hasBannerChanged()
    {
        Logger.enter();
        checkInit();
        ArrayList<News> alAdBannerNews = DBNewsManager.getInstance().getAdBanners();

        // Equal counts alone do not prove that nothing changed, so each banner is still compared
        // by id and image URL list; any difference, or a null URL list on either side, triggers
        // one full reload and ends the loop.
        if (alAdBannerNews.size() == AD_BANNERS_DATA.size())
        {
            // Check each banner for a changed resource
            for (News ad : alAdBannerNews)
            {
                if (AD_BANNERS_DATA.get(ad.getId()) == null)
                {
                    loadAdBannersFromDB();
                    return;
                }
                else if (AD_BANNERS_DATA.get(ad.getId()).getImageUrls() == null || ad.getImageUrls() == null || !AD_BANNERS_DATA.get(ad.getId()).getImageUrls().equals(ad.getImageUrls()))
                {
                    loadAdBannersFromDB();
                    break;
                }
            }
        }
        else
        {
            // Resource was changed
            loadAdBannersFromDB();
        }
    }

    public void loadAdBannerImage(final ImageView _view, final News _ad, final int _iWidth)
    {
        Logger.enter();
        final ImageDataConnector idc = new ImageDataConnector();
        Bitmap bmp = null;

        // A banner without image URLs is ignored, leaving the view unchanged.
        if (_ad == null || _ad.getImageUrls() == null || _ad.getImageUrls().isEmpty())
        {
            return;
        }

        bmp = m_lruCache.get(_ad.getId());

        // Cache hit: the bitmap is shown at once, and the stored copy is refreshed in the
        // background without waiting for the result.
        if (bmp != null)
        {
            if (bmp.isRecycled())
            {
                bmp = Bitmap.createBitmap(bmp);
                m_lruCache.put(_ad.getId(), bmp);
            }

            StaticMethods.fitInX(bmp, _iWidth);
            _view.setImageBitmap(bmp);

            TaskExecutor.executeAsynchronous(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            idc.downloadNewsImagesToSD(_ad, false);
                        }
                    });
        }
        else
        {
            // Cache miss: decoding and downloading run off the UI thread, and onPostExecute sets
            // the result on the view, which may be null if neither the file nor the server
            // returned an image.
            TaskExecutor.executeAsyncTask(
                    new AsyncTask<Void, Void, Bitmap>()
                    {

                        @Override
                        protected Bitmap doInBackground(Void... params)
                        {
                            Logger.enter();

                            Bitmap bitmap = readImageFromFile(((NewsImage) _ad.getImageUrls().get(0)).getURL());
                            // No local file, so the image is fetched and saved; if a file was
                            // found it is shown now, and the download still runs in the background
                            // to update the file.
                            if (bitmap == null)
                            {
                                bitmap = loadFromServer(_ad);
                            }
                            else
                            {
                                TaskExecutor.executeAsynchronous(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                idc.downloadNewsImagesToSD(_ad, false);
                                            }
                                        });
                            }

                            if (bitmap != null)
                            {
                                bitmap = StaticMethods.fitInX(bitmap, _iWidth);
                            }

                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap _bmp)
                        {
                            _view.setImageBitmap(_bmp);
                        }

                    }, new Void[0]);
        }
    }

    private Bitmap loadFromServer(News _news)
    {
        Logger.enter();
        Bitmap bmp = null;
        String path = null;
        String[] straSplits;

        // Banners of type 2 are not downloaded, and null is returned for them.
        if (_news.getType() != 2)
        {
            straSplits = ((NewsImage) _news.getImageUrls().get(0)).getURL().split("/");

            path = FileManager.getImagePath(SlitteApp.getAppContext(),
                    FileManager.eImageTypes.NewsImage,
                    straSplits[straSplits.length - 1]);

            bmp = m_idc.downloadImageFromServer(((NewsImage) _news.getImageUrls().get(0)).getURL());

            if (bmp == null)
            {
                return null;
            }
            else
            {
                // Saving under the path readImageFromFile derives lets the next load decode from
                // the file instead of the network.
                FileManager.saveImage(bmp, path);
            }
        }

        return bmp;
    }

    public ArrayList<News> getAllAds()
    {
        Logger.enter();
        checkInit();

        // Returns a new sorted list, so callers can reorder or edit it without changing the shared
        // map.
        ArrayList<News> alNews = new ArrayList<News>();
        alNews.addAll(AD_BANNERS_DATA.values());
        Collections.sort(alNews);
        return alNews;
    }

    public class BitmapReturnObject
    {
        public Bitmap bitmap = null;
        public boolean hasLoadFromChache = false;
    }
}
