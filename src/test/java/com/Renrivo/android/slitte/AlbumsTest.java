/*
 * Tests the photo albums end to end against VenueServer: the albums tab, an album's thumbnail
 * grid, the swipeable big viewer, full-screen image and video, and the ImageLoader's memory cache
 * and files. Each test starts activities through AppHost, either the main screen or the intents
 * the app itself fires, taken by nextStarted. It then polls with runUntil, which pumps the main
 * loop in 100 ms steps until a condition holds or 20 seconds pass. Private helpers find rows,
 * thumbnails and viewer pages, read the decoded Bitmap out of an ImageView, and synthesise taps,
 * drags and two-finger pinches from MotionEvents built by fingers. ShadowLinuxOpen, installed
 * through @Config, makes opening a missing file fail.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.imageviewer.ImageFragment;
import com.Renrivo.android.imageviewer.ImageViewPager;
import com.Renrivo.android.slitte.adapters.ImageFragmentAdapter;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.fragments.TickerTest;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.web.ChaynsRequestHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import venueserver.VenueServer;

/**
 * The photo albums: the tab, an album's grid, the big viewer and the full screen image and video,
 * with the images that the ImageLoader fetches from the server.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AlbumsTest.ShadowLinuxOpen.class)
public class AlbumsTest
{
	/**
	 * The application whose started-activity queue nextStarted reads and whose files
	 * FileManager.getImagePath resolves.
	 */
	private Application m_app;

	/** Each test has a new app and database; the singletons are bound to the old ones. */
	@Before
	public void freshApp() throws Exception
	{
		VenueServer.start();
		m_app = RuntimeEnvironment.getApplication();
		// The database and the ImageLoader singleton are cleared so that albums, news and cached
		// bitmaps from an earlier test can't make a load look finished before it has run.
		AppHost.clearDatabase();
		ImageLoader.getInstance().clearInstance();
		// Robolectric's native graphics look up their JNI buffer classes on first use; doing that here,
		// on the main thread, keeps the ImageLoader's threads from doing it at once (which aborts the JVM)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	@After
	public void letTheFirstStartUpdateRun()
	{
		AppHost.letFirstStartUpdateRun();
	}

	@Test
	public void albumsTabShowsTheServersAlbumsSortedAndReloadsAfterAnUpdate() throws Exception
	{
		Activity main = TickerTest.launchMain();
		ListView lv = albumsTab(main);
		// Rows can appear before their covers, which the ImageLoader fills later, so the wait
		// covers both rows and both bitmaps.
		runUntil(() -> rows(lv).size() == 2 && bitmap(cover(lv, 0)) != null && bitmap(cover(lv, 1)) != null);

		// newest album first, each with its cover and its count of images
		assertEquals("Sommerfest", text(lv.getChildAt(0), R.id.tvPictureGroupName));
		// The count suffix is checked per album (3 and 2 images), including the plural form.
		assertTrue(text(lv.getChildAt(0), R.id.tvPictureGroupDateAndCount).endsWith(", 3 Fotos"));
		assertEquals("Die Fotos vom Sommerfest", text(lv.getChildAt(0), R.id.tvPictureGroupDescription));
		assertEquals("Eröffnung", text(lv.getChildAt(1), R.id.tvPictureGroupName));
		assertTrue(text(lv.getChildAt(1), R.id.tvPictureGroupDateAndCount).endsWith(", 2 Fotos"));
		// Compares the decoded bitmap's width, so a placeholder that isn't a BitmapDrawable (read
		// as null by bitmap) or a differently scaled bitmap would fail here.
		assertEquals(200, bitmap(cover(lv, 0)).getWidth());

		// an album gone from the phone comes back with the next album update, sorted by name now
		DBAlbumsManager.getInstance().deleteAlbum(1);
		// Resetting the stored album version to 0 makes the album request below fetch and store
		// the full album list again, bringing back the deleted album 1.
		Preferences.setPreference(m_app, "dbversion_albums", 0);
		// The sort type is kept as the enum's ordinal; by name "Eröffnung" comes before
		// "Sommerfest", which reverses the newest-first order asserted above.
		Preferences.setPreference(m_app, "PREF_ALBUM_SORT_TYPE", Album.eAlbumSortTypes.Name.ordinal());
		main.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Album));
		runUntil(() -> rows(lv).equals(List.of("Eröffnung", "Sommerfest")));
	}

	@Test
	public void anAlbumShowsItsThumbnailsAndOpensTheTappedOneBig() throws Exception
	{
		Activity main = TickerTest.launchMain();
		ListView lv = albumsTab(main);
		runUntil(() -> rows(lv).size() == 2);
		// Row 0 is the newest album, "Sommerfest", so the grid that opens must show its title and
		// three images.
		lv.performItemClick(lv.getChildAt(0), 0, 0);

		Activity album = AppHost.start(nextStarted());
		assertEquals("Sommerfest", String.valueOf(((SherlockActivity) album).getSupportActionBar().getTitle()));
		assertEquals("Die Fotos vom Sommerfest", ((TextView) album.findViewById(R.id.tvText)).getText().toString());
		GridView gv = (GridView) album.findViewById(R.id.gvPhotoAlbumGallery);
		runUntil(() -> gv.getChildCount() == 3 && bitmap(thumb(gv, 0)) != null && bitmap(thumb(gv, 1)) != null && bitmap(thumb(gv, 2)) != null);
		// The grid holds the thumbnail bitmap, narrower than the big image checked further down.
		assertEquals(150, bitmap(thumb(gv, 2)).getWidth());
		// kept where the grid looks for a loaded thumbnail
		assertTrue(new File(FileManager.getImagePath(m_app, FileManager.eImageTypes.AlbumImage, "album1_2_t_200x150.jpg")).exists());

		// Tapping grid position 1 passes position 1 in the intent; the viewer shows it 1-based as
		// "2 / 3".
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		Intent big = nextStarted();
		assertEquals(1, big.getIntExtra("INTENT_EXTRA_POSITION_DATA", -1));
		SherlockFragmentActivity viewer = (SherlockFragmentActivity) AppHost.start(big);
		runUntil(() -> "2 / 3".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle())) && bitmap(page(viewer)) != null);
		assertEquals(1024, bitmap(page(viewer)).getWidth());
	}

	@Test
	public void albumNewsOpensTheAlbum() throws Exception
	{
		Activity main = TickerTest.launchMain();
		ListView ticker = (ListView) main.findViewById(R.id.lvFragmentTickerList);
		// the row is tapped once it is laid out; the list may be rebuilt meanwhile
		runUntil(() -> {
			ticker.setSelection(albumNews(ticker));
			return albumNews(ticker) > 0 && albumRow(ticker) != null;
		});
		// The view, position and id passed here are those the ticker's item listener gets, so the
		// row must be the laid-out child for that adapter position.
		ticker.performItemClick(albumRow(ticker), albumNews(ticker), 0);

		Activity album = AppHost.start(nextStarted());
		GridView gv = (GridView) album.findViewById(R.id.gvPhotoAlbumGallery);
		runUntil(() -> gv.getChildCount() == 3 && bitmap(thumb(gv, 2)) != null);
		assertEquals("Sommerfest", String.valueOf(((SherlockActivity) album).getSupportActionBar().getTitle()));
	}

	@Test
	public void bigViewerFromTheWebSwipesTogglesTheDescriptionAndZooms() throws Exception
	{
		Activity main = AppHost.launch(SlitteMainActivity.class, 60000);
		// a web tab's chayns call selects an album by name: one that the phone doesn't know opens
		// nothing; a known one comes without its images
		new ChaynsRequestHandler(main).chaynsCall("chayns://chaynsCall(3,'Unbekannt')");
		AppHost.run(500);
		assertNull(shadowOf(m_app).getNextStartedActivity());
		new ChaynsRequestHandler(main).chaynsCall("chayns://chaynsCall(3,'Eröffnung')");
		SherlockFragmentActivity viewer = (SherlockFragmentActivity) AppHost.start(nextStarted());
		runUntil(() -> bitmap(page(viewer)) != null);
		assertEquals("Eröffnung", String.valueOf(viewer.getSupportActionBar().getTitle()));
		assertEquals("1 / 2", String.valueOf(viewer.getSupportActionBar().getSubtitle()));
		// The description belongs to the page shown, so it changes with the swipe below from
		// "Band" to "Gäste".
		assertEquals("Band", description(viewer).getText().toString());

		ImageViewPager pager = (ImageViewPager) viewer.findViewById(R.id.vpPhotoAlbumImagesBig);
		// A leftward drag from x 280 to x 40 moves the pager to the next page.
		drag(pager, 280, 240, 40, 240);
		runUntil(() -> "2 / 2".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle())) && bitmap(page(viewer)) != null);
		assertEquals("Gäste", description(viewer).getText().toString());

		// a single tap hides the bar and the descriptions, the next one shows them again
		tap(page(viewer));
		runUntil(() -> !viewer.getSupportActionBar().isShowing());
		assertEquals(View.GONE, description(viewer).getVisibility());
		tap(page(viewer));
		runUntil(() -> viewer.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, description(viewer).getVisibility());

		// The scale is read before the pinch, so the check is relative and doesn't depend on the
		// view's size.
		float fFitted = scale(page(viewer));
		// With 60 per finger the gap grows from 20 to 140 pixels, seven times as wide; the test
		// asks only for more than 1.5 times the fitted scale.
		pinch(pager, 60);
		assertTrue(scale(page(viewer)) > fFitted * 1.5f);
	}

	@Test
	public void fullScreenImageShowsTheZoomableImageAndEndsWithoutOne() throws Exception
	{
		Activity main = AppHost.start(new Intent(m_app, SlitteMainActivity.class));
		new ChaynsRequestHandler(main).chaynsCall("chayns://chaynsCall(4,'portal.example/images/karte_800x600.png')");
		Intent intent = nextStarted();
		assertEquals("http://portal.example/images/karte_800x600.png", intent.getStringExtra(FullScreenImageActivity.INTENT_EXTRA_URL));
		Activity image = AppHost.start(intent);
		// The zoomable image is the first child the activity places in its container.
		GestureImageView view = (GestureImageView) ((ViewGroup) image.findViewById(R.id.flUniversalContainer)).getChildAt(0);
		runUntil(() -> bitmap(view) != null);
		assertEquals(800, bitmap(view).getWidth());
		float fFitted = scale(view);
		pinch(view, 60);
		assertTrue(scale(view) > fFitted * 1.5f);

		// Started without a URL extra, the activity finishes at once.
		assertTrue(AppHost.start(new Intent(m_app, FullScreenImageActivity.class)).isFinishing());
	}

	@Test
	public void fullScreenVideoPlaysAndHidesTheBarsAfterATouchAndEndsWithoutOne() throws Exception
	{
		Activity main = AppHost.start(new Intent(m_app, SlitteMainActivity.class));
		// The space in the file name doesn't survive: the video view gets "sommerfest.mp4" with
		// the scheme added.
		new ChaynsRequestHandler(main).chaynsCall("chayns://chaynsCall(15,'portal.example/videos/sommer fest.mp4')");
		Activity video = AppHost.start(nextStarted());
		VideoView vv = (VideoView) video.findViewById(R.id.vvFullscreenVideo);
		assertEquals("http://portal.example/videos/sommerfest.mp4", shadowOf(vv).getVideoURIString());

		// the player is ready: it plays
		Uri uri = Uri.parse(shadowOf(vv).getVideoURIString());
		// ShadowMediaPlayer can prepare only a data source it has media info for; here 60 s long
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video, uri);
		player.prepare();
		// The activity's own prepared listener gets this prepared player, and the assertion below
		// shows that the listener starts it.
		shadowOf(vv).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isPlaying());

		// the bars hide once it has started and, shown again, after a touch
		View decor = video.getWindow().getDecorView();
		int iHidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// The bars are hidden within 2.5 s of the start, measured on the decor view's system UI
		// flags.
		AppHost.run(2500);
		assertEquals(iHidden, decor.getSystemUiVisibility() & iHidden);
		decor.setSystemUiVisibility(0);
		long lNow = SystemClock.uptimeMillis();
		vv.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Between 4 s and 5.5 s after a touch the bars hide again: still shown at 4 s, hidden at
		// 5.5 s.
		AppHost.run(4000);
		assertEquals(0, decor.getSystemUiVisibility() & iHidden);
		AppHost.run(1500);
		assertEquals(iHidden, decor.getSystemUiVisibility() & iHidden);

		assertTrue(AppHost.start(new Intent(m_app, FullScreenVideoActivity.class)).isFinishing());
	}

	@Test
	public void imageLoaderLoadsNewsAlbumAndArticleImagesAndClearsItsCache() throws Exception
	{
		Activity main = AppHost.launch(SlitteMainActivity.class, 60000);
		ImageView news = new ImageView(main);
		ImageView album = new ImageView(main);
		ImageView article = new ImageView(main);
		// The three loads are for a news item, an album cover (with an explicit image type) and an
		// article, each using a different overload of load.
		ImageLoader.getInstance().load(DBNewsManager.getInstance().getNews(1L), news);
		ImageLoader.getInstance().load(DBAlbumsManager.getInstance().getAlbums().get(0), album, FileManager.eImageTypes.Album);
		ImageLoader.getInstance().load(DBArticleManager.getInstance().fillArticleWithImageCursor(10), article);
		runUntil(() -> bitmap(news) != null && bitmap(album) != null && bitmap(article) != null);
		assertEquals(640, bitmap(news).getWidth());
		assertEquals(300, bitmap(article).getHeight());
		// Besides setting the bitmap, each load keeps its file under the path FileManager gives
		// for that image type and name.
		assertTrue(new File(FileManager.getImagePath(m_app, FileManager.eImageTypes.NewsImage, "band_640x360.png")).exists());
		assertTrue(new File(FileManager.getImagePath(m_app, FileManager.eImageTypes.ArticleImage, "301")).exists());

		// from the cache at once; after clearCache or clearInstance only later
		ImageView again = new ImageView(main);
		ImageLoader.getInstance().load(DBNewsManager.getInstance().getNews(1L), again);
		// Checked with no main-loop run in between, so the bitmap must come from the memory cache
		// synchronously.
		assertNotNull(bitmap(again));
		ImageLoader.getInstance().clearCache();
		ImageView afterClear = new ImageView(main);
		ImageLoader.getInstance().load(DBNewsManager.getInstance().getNews(1L), afterClear);
		// After clearCache the same news image is no longer set at once; it arrives only after the
		// loop runs.
		assertNull(bitmap(afterClear));
		runUntil(() -> bitmap(afterClear) != null);
		ImageLoader.getInstance().clearInstance();
		ImageView newInstance = new ImageView(main);
		ImageLoader.getInstance().load(DBNewsManager.getInstance().getNews(1L), newInstance);
		// A new instance starts with an empty cache as well, so this load is also not immediate.
		assertNull(bitmap(newInstance));
		runUntil(() -> bitmap(newInstance) != null);
	}

	@Test
	public void missingImagesLeaveThePlaceholderAndTheirThumbnailsDoNothing() throws Exception
	{
		// an album whose images the server doesn't have
		DBAlbumsManager.getInstance().addAlbum(new JSONObject("{AlbumID:3, Name:'Weg', Images:[{AlbumImageID:31, Position:1,"
				+ " Source:'http://portal.example/images/weg', Thumbnail:'http://portal.example/images/weg_t'}]}"), true);
		Album album = DBAlbumsManager.getInstance().getAlbum(3);

		Activity grid = AppHost.start(new Intent(m_app, PhotoAlbumImagesActivity.class).putExtra("INTENT_EXTRA_ALBUM_DATA", album));
		// without a description there is no header
		assertEquals(View.GONE, grid.findViewById(R.id.svAlbumsInfo).getVisibility());
		GridView gv = (GridView) grid.findViewById(R.id.gvPhotoAlbumGallery);
		// 1.5 s gives the loads time to fail; the thumbnail stays without a bitmap.
		AppHost.run(1500);
		assertNull(bitmap(thumb(gv, 0)));
		// A thumbnail whose image never loaded starts no viewer.
		gv.performItemClick(gv.getChildAt(0), 0, 31);
		AppHost.run(500);
		assertNull(shadowOf(m_app).getNextStartedActivity());

		ImageView placeholder = new ImageView(grid);
		placeholder.setImageResource(R.drawable.intercom_nopic);
		Drawable nopic = placeholder.getDrawable();
		ImageLoader.getInstance().load("http://portal.example/images/weg_t", placeholder, FileManager.eImageTypes.AlbumImage);
		AppHost.run(1500);
		// A failed load leaves the ImageView's existing drawable in place; assertSame requires
		// that exact instance, not just a similar drawable.
		assertSame(nopic, placeholder.getDrawable());

		// without an album the viewer ends
		assertTrue(AppHost.start(new Intent(m_app, PhotoAlbumImagesBigActivity.class)).isFinishing());
	}

	/**
	 * Host fix: Robolectric's Linux.open chooses read or read-write by the file mode instead of the
	 * flags, so that reading a missing file (BitmapFactory.decodeFile) creates it empty; Android's
	 * fails with ENOENT.
	 */
	@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
	public static class ShadowLinuxOpen extends ShadowLinux
	{
		@Override
		@Implementation
		protected FileDescriptor open(String _strPath, int _iFlags, int _iMode) throws ErrnoException
		{
			// Only a pure open (no O_CREAT) of a missing file fails; opens that may create a file,
			// and opens of existing files, go to the normal shadow.
			if ((_iFlags & OsConstants.O_CREAT) == 0 && !new File(_strPath).exists())
			{
				throw new ErrnoException("open", OsConstants.ENOENT);
			}
			return super.open(_strPath, _iFlags, _iMode);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static ListView albumsTab(Activity _main)
	{
		// The first child of the title strip holds the tab views; the loop clicks every TextView
		// whose text is "Fotos", ignoring case.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) _main.findViewById(R.id.main_pager_title_strip)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++)
		{
			if (tabs.getChildAt(i) instanceof TextView && ((TextView) tabs.getChildAt(i)).getText().toString().equalsIgnoreCase("Fotos"))
			{
				tabs.getChildAt(i).performClick();
			}
		}
		// Half a second lets the pager switch to the tab and build its list.
		AppHost.run(500);
		return (ListView) _main.findViewById(R.id.lvPhotosAlbums);
	}

	private static List<String> rows(ListView _lv)
	{
		List<String> list = new ArrayList<String>();
		// Reads only the laid-out children, not all adapter items, so the count is what the screen
		// shows.
		for (int i = 0; i < _lv.getChildCount(); i++)
		{
			list.add(text(_lv.getChildAt(i), R.id.tvPictureGroupName));
		}
		return list;
	}

	/** The list position of the ticker's album news, -1 while there is none. */
	private static int albumNews(ListView _lv)
	{
		// The adapter is checked on every pass because the ticker may not have one yet, or may be
		// rebuilt meanwhile.
		for (int i = 0; _lv.getAdapter() != null && i < _lv.getAdapter().getCount(); i++)
		{
			if (_lv.getAdapter().getItem(i) instanceof News && ((News) _lv.getAdapter().getItem(i)).getType() == 90)
			{
				return i;
			}
		}
		return -1;
	}

	/** The ticker's album news row as laid out, null while it is not */
	private static View albumRow(ListView _lv)
	{
		// Converts the adapter position to a child index: news at position 7 with position 5 as
		// the first visible one is child 2.
		int iChild = albumNews(_lv) - _lv.getFirstVisiblePosition();
		return iChild >= 0 && iChild < _lv.getChildCount() ? _lv.getChildAt(iChild) : null;
	}

	private static String text(View _row, int _iId)
	{
		return ((TextView) _row.findViewById(_iId)).getText().toString();
	}

	private static ImageView cover(ListView _lv, int _i)
	{
		return (ImageView) _lv.getChildAt(_i).findViewById(R.id.ivPictureGroupImage);
	}

	private static ImageView thumb(GridView _gv, int _i)
	{
		return (ImageView) _gv.getChildAt(_i).findViewById(R.id.ivImage);
	}

	/** The page that the viewer shows. */
	private static ImageFragment fragment(SherlockFragmentActivity _viewer)
	{
		ImageViewPager pager = (ImageViewPager) _viewer.findViewById(R.id.vpPhotoAlbumImagesBig);
		return (ImageFragment) ((ImageFragmentAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
	}

	private static GestureImageView page(SherlockFragmentActivity _viewer)
	{
		return fragment(_viewer).getGvImageView();
	}

	private static TextView description(SherlockFragmentActivity _viewer)
	{
		return fragment(_viewer).getTvDescription();
	}

	private static Bitmap bitmap(ImageView _view)
	{
		// Any drawable other than a BitmapDrawable, or a null view, counts as no bitmap.
		Drawable drawable = _view == null ? null : _view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static float scale(ImageView _view)
	{
		float[] faValues = new float[9];
		// The image matrix is copied before reading; MSCALE_X is the horizontal scale that the fit
		// and zoom set.
		new Matrix(_view.getImageMatrix()).getValues(faValues);
		return faValues[Matrix.MSCALE_X];
	}

	private Intent nextStarted()
	{
		// peek leaves the intent queued until it is there; get then removes it, so the next call
		// sees only later starts.
		runUntil(() -> shadowOf(m_app).peekNextStartedActivity() != null);
		return shadowOf(m_app).getNextStartedActivity();
	}

	private static void tap(View _view)
	{
		// Down and up at the same point, 50 ms apart, so the view sees a tap and not a drag.
		long lNow = SystemClock.uptimeMillis();
		_view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 100, 0));
		_view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** One finger from (x1, y1) to (x2, y2) in ten steps. */
	private static void drag(View _view, float _fX1, float _fY1, float _fX2, float _fY2)
	{
		long lDown = SystemClock.uptimeMillis();
		_view.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, _fX1, _fY1, 0));
		for (int i = 1; i <= 10; i++)
		{
			// Step i lies at i tenths of the way: from 280 to 40, step 1 is at x 256 and step 10
			// at x 40.
			_view.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + i * 10, MotionEvent.ACTION_MOVE, _fX1 + (_fX2 - _fX1) * i / 10, _fY1
					+ (_fY2 - _fY1) * i / 10, 0));
		}
		_view.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 110, MotionEvent.ACTION_UP, _fX2, _fY2, 0));
		// the frames that Android would draw while the pages settle
		for (int i = 0; i < 10; i++)
		{
			AppHost.run(100);
			// Lets the pager's scroller advance, since nothing draws frames here.
			_view.computeScroll();
		}
	}

	/** Two fingers from the view's middle spreading apart vertically, each by the distance. */
	private static void pinch(View _view, float _fDistance)
	{
		float fX = _view.getWidth() / 2f;
		float fY = _view.getHeight() / 2f;
		long lDown = SystemClock.uptimeMillis();
		// The first finger goes down 10 pixels above the middle; the second joins 10 below as
		// pointer index 1, shifted into the action's pointer bits.
		_view.dispatchTouchEvent(fingers(lDown, lDown, MotionEvent.ACTION_DOWN, fX, fY - 10, 0));
		_view.dispatchTouchEvent(fingers(lDown, lDown + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fX,
				fY - 10, fY + 10));
		for (int i = 1; i <= 5; i++)
		{
			// The spread grows in five equal steps; with 60 they are 12, 24, 36, 48 and 60.
			float fSpread = _fDistance * i / 5;
			_view.dispatchTouchEvent(fingers(lDown, lDown + 10 + i * 10, MotionEvent.ACTION_MOVE, fX, fY - 10 - fSpread, fY + 10 + fSpread));
		}
		_view.dispatchTouchEvent(fingers(lDown, lDown + 70, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fX,
				fY - 10 - _fDistance, fY + 10 + _fDistance));
		// After the second pointer is up, the last event has y2 0 and so carries only the first
		// finger.
		_view.dispatchTouchEvent(fingers(lDown, lDown + 80, MotionEvent.ACTION_UP, fX, fY - 10 - _fDistance, 0));
		AppHost.run(200);
	}

	/** An event with one finger at (x, y1), and a second one at (x, y2) unless y2 is 0. */
	private static MotionEvent fingers(long _lDown, long _lTime, int _iAction, float _fX, float _fY1, float _fY2)
	{
		// A y2 of 0 marks a one-finger event, so a second finger can never be placed at y 0.
		int iCount = _fY2 == 0 ? 1 : 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[iCount];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[iCount];
		for (int i = 0; i < iCount; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = _fX;
			coords[i].y = i == 0 ? _fY1 : _fY2;
		}
		// Builds the event with meta and button state 0, precision 1 on both axes, and device,
		// edge flags, source and flags all 0.
		return MotionEvent.obtain(_lDown, _lTime, _iAction, iCount, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void runUntil(BooleanSupplier _condition)
	{
		// A wall-clock limit of 20 s; when it passes, the assertion fails with "timed out" instead
		// of looping on.
		long lEnd = System.currentTimeMillis() + 20000;
		while (!_condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			AppHost.run(100);
		}
	}
}
