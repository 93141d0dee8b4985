/*
 * A fragment that shows news items from the local database in a list below a header image; on
 * HONEYCOMB and later, that image can drift with gyroscope rotation. onCreateView builds the
 * views, and onActivityCreated loads the items on a worker thread. It then builds the adapter on
 * the UI thread, puts an ad banner and a new-version item at the head, and registers on the event
 * bus. Bus events reload the list through initList, reload the header images, or add and remove a
 * Facebook item at the slot getExtraItemIndex returns. For the header motion, a sensor listener
 * adds rotation into static ax/ay, and a Timer posts UI ticks that drain them and scroll the
 * TickerImage. startTickerAnimationTimer and stopTickerAnimationTimer run the header motion and
 * are called from resume and pause, orientation changes, image loads and download events.
 */
package com.Renrivo.android.slitte.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.TickerDataProvider;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnCheckFBForTickerEvent;
import com.Renrivo.android.slitte.events.OnFBActionEvent;
import com.Renrivo.android.slitte.events.OnShowExtraTickerItemEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.web.ChaynsRequestHandler;
import com.Renrivo.android.slitte.widgets.AspectRatioImageView;
import com.Renrivo.android.slitte.widgets.TickerImage;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click and scroll listener; both callbacks treat list position 0 as the header
 * row added in onCreateView.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TickerFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay parameterless.
	 */
	public TickerFragment() {
		Logger.enter();
	}

	/**
	 * Tags carried by OnShowExtraTickerItemEvent; onShowExtraListItem builds an item only for
	 * FB_CONNECT and FB_CHECKIN, and for any other tag it returns without changing the list.
	 */
	public enum eListItemTag {
		FB_CONNECT, FB_CHECKIN, ORDER,
	}

	private ListView m_lvTicker = null;
	private RelativeLayout m_flTickerHeaderLayout = null;
	private AspectRatioImageView m_ivTickerHeader = null;
	private AspectRatioImageView m_TickerHeaderBranding = null;
	private View m_vTickerViewContainer = null;
	/**
	 * Items in display order without the header row, so list position p in onItemClick is index p
	 * - 1 here; initList replaces this reference with a new list instead of clearing it.
	 */
	private ArrayList<News> m_alAllNews = null;
	private TickerListAdapterDefault m_listAdapter = null;
	/**
	 * One view reused for the Facebook item; onShowExtraListItem restyles it each time and hands
	 * it to the adapter.
	 */
	private View m_vExtraListItem = null;
	/**
	 * Inflated once; addAdBanner tags it with the first banner News before passing it to the
	 * adapter.
	 */
	private View m_vAdBannerItem = null;
	/**
	 * On HONEYCOMB and later this is an empty spacer row that adjustInvisibleHeader sizes to the
	 * image drawn behind the list; on earlier versions it holds the images itself.
	 */
	private View m_vHeaderItem = null;
	/**
	 * The movable header image; the timer ticks scroll it and onScroll fades it.
	 */
	private TickerImage m_cvTickerImage = null;

	private Activity m_activity = null;
	private ChaynsRequestHandler m_requestHandler = null;

	/**
	 * First visible position and its top offset in pixels, saved by saveScrollPosition before the
	 * adapter is replaced and reapplied by restoreScrollPosition.
	 */
	private int m_iListIndex = 0;
	private int m_iTopPix = 0;

	/**
	 * A null value in each of these three fields means not running: startTickerAnimationTimer
	 * creates each only when it is null, and stopTickerAnimationTimer sets them back to null.
	 */
	private SensorEventListener m_gyroscopeListener = null;
	private Timer m_tickerTimer = null;
	private TimerTask m_tickerTimerTask = null;
	/**
	 * These are static, so sensor input is shared by every instance. The sensor callback writes
	 * them and the timer tick, run on the UI thread, reads them.
	 */
	private static float ax = 0;
	private static float ay = 0;
	// True while a tick is queued on the UI thread, so the timer queues at most one.
	private static boolean m_bTickPending = false;
	private static int m_padding = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		m_alAllNews = new ArrayList<News>();

		// A retained instance keeps m_listAdapter and m_alAllNews across activity re-creation,
		// which is why onActivityCreated has a branch that reuses the adapter.
		setRetainInstance(true);

		// Taken again in onCreateView, since a retained fragment is attached to a new activity
		// without onCreate running again.
		m_activity = getActivity();
		m_requestHandler = new ChaynsRequestHandler(m_activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.enter();

		super.onConfigurationChanged(newConfig);

		final Configuration newConfigB = newConfig;

		// Waits 300 ms so the views have been measured in the new orientation before the header is
		// resized; landscape then stops the motion and portrait restarts it.
		m_lvTicker.postDelayed(new Runnable() {

			@Override
			public void run() {
				Logger.enter();

				setTitleImageAndBranding();
				adjustInvisibleHeader();

				if (newConfigB.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					stopTickerAnimationTimer();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						startTickerAnimationTimer();
					}
				}

			}
		}, 300);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();
		m_activity = getActivity();
		m_requestHandler = new ChaynsRequestHandler(m_activity);
		m_vTickerViewContainer = inflater.inflate(R.layout.fragment_ticker, null);
		m_lvTicker = (ListView) m_vTickerViewContainer.findViewById(R.id.lvFragmentTickerList);
		m_flTickerHeaderLayout = (RelativeLayout) m_vTickerViewContainer.findViewById(R.id.flFragmentTickerHeaderHolder);
		m_ivTickerHeader = (AspectRatioImageView) m_flTickerHeaderLayout.findViewById(R.id.ivFragmentTickerHeader);
		m_cvTickerImage = (TickerImage) m_flTickerHeaderLayout.findViewById(R.id.cvFragmentTickerHeader);
		m_TickerHeaderBranding = (AspectRatioImageView) m_flTickerHeaderLayout.findViewById(R.id.ivFragmentTickerHeaderBranding);

		// On older versions the fixed header images are cleared and hidden, and the two image
		// fields are pointed at copies inside the header row, so later bitmap updates land on
		// views that scroll with the list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_vHeaderItem = inflater.inflate(R.layout.ticker_list_header, null);
		} else {
			m_ivTickerHeader.setImageBitmap(null);
			m_TickerHeaderBranding.setImageBitmap(null);
			m_ivTickerHeader.setVisibility(View.GONE);
			m_TickerHeaderBranding.setVisibility(View.GONE);
			m_vHeaderItem = inflater.inflate(R.layout.ticker_list_header_with_image, null);
			m_ivTickerHeader = (AspectRatioImageView) m_vHeaderItem.findViewById(R.id.ivFragmentTickerHeaderItem);
			m_TickerHeaderBranding = (AspectRatioImageView) m_vHeaderItem.findViewById(R.id.ivFragmentTickerHeaderBranding);
		}

		m_vExtraListItem = inflater.inflate(R.layout.item_news, null);
		m_vAdBannerItem = inflater.inflate(R.layout.item_ad_banner, null);
		m_lvTicker.setDividerHeight(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_lvTicker.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// Added before onActivityCreated sets the adapter, so the header takes position 0 and
		// every news item is shifted by one.
		m_lvTicker.addHeaderView(m_vHeaderItem);
		m_lvTicker.setOnScrollListener(this);

		setTitleImageAndBranding();

		return m_vTickerViewContainer;
	}

	/**
	 * Reads the cut background and branding images from files on a worker thread, scales the
	 * background and posts the bitmaps to the UI thread. Whether a branding image decodes decides
	 * PREF_TICKER_IMAGE_ANIMATION_ENABLED, and that in turn decides which header view is visible.
	 */
	private void setTitleImageAndBranding() {

		Logger.enter();

		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				Logger.enter();

				File file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage,
						"cut_background_image.png"));

				if (file != null && file.exists()) {

					// From API 11 the decoded file is used as is; on earlier versions a helper
					// composes the branding into it, since those versions show no separate
					// branding view.
					final Bitmap bmpCutBackgroundImage = Build.VERSION.SDK_INT >= 11 ? BitmapFactory.decodeFile(file.getAbsolutePath())
							: StaticMethods.createBackgroundImageWithBranding(BitmapFactory.decodeFile(file.getAbsolutePath()));
					Bitmap bmpCutBackgroundImageScaled = null;
					int padding = 0;
					// 80 px of spare width is added only when the motion will run (both
					// preferences on, HONEYCOMB or later, portrait); it gives the image room to
					// shift.
					if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true)
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
							&& Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)
							&& m_activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						padding = 80;
					}

					int displaywidth = 0;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bmpCutBackgroundImage != null) {

						int width = bmpCutBackgroundImage.getWidth();
						int height = bmpCutBackgroundImage.getHeight();

						Display display = m_activity.getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);

						displaywidth = size.x;

						// Both axes use scaleWidth, so the aspect ratio is kept. Example: display
						// 1080, padding 80 and a bitmap of 540 x 300 give scale 1160 / 540 ≈ 2.148
						// and a result of about 1160 x 644.
						int newWidth = size.x + padding;
						int newHeight = height + 80;

						float scaleWidth = ((float) newWidth) / width;
						float scaleHeight = ((float) newHeight) / height;

						Matrix matrix = new Matrix();
						matrix.postScale(scaleWidth, scaleWidth);

						bmpCutBackgroundImageScaled = Bitmap.createBitmap(bmpCutBackgroundImage, 0, 0, width, height, matrix, true);
					}

					// Falls back to the unscaled image before API 11; if decoding failed this is
					// null, and the header then gets a null bitmap.
					if (bmpCutBackgroundImageScaled == null) {
						bmpCutBackgroundImageScaled = bmpCutBackgroundImage;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						m_cvTickerImage.setPadding(padding);

						if (m_activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							m_cvTickerImage.setBitmap(bmpCutBackgroundImageScaled);
						}
					}

					final Bitmap defaultBitmap = bmpCutBackgroundImageScaled;
					final int paddingB = padding;
					final int width = displaywidth;
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && m_cvTickerImage.getVisibility() == View.VISIBLE
									&& defaultBitmap != null) {
								// The view is display-wide and padding pixels shorter than the
								// bitmap; with the example above it is 1080 x 564, leaving 80 px
								// of overhang on each axis.
								m_cvTickerImage.setLayoutParams(new RelativeLayout.LayoutParams(width, defaultBitmap.getHeight() - paddingB));
							}

							m_ivTickerHeader.setImageBitmap(defaultBitmap);

							// The header is resized 300 ms later so the new bitmap has been laid
							// out and getWidth/getHeight report its size.
							m_lvTicker.postDelayed(new Runnable() {

								@Override
								public void run() {
									Logger.enter();

									adjustInvisibleHeader();
								}
							}, 300);
						}
					});
				}

				// The branding image and the visibility choice below apply only from HONEYCOMB on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					File fileBranding = new File(FileManager.getImagePath(SlitteApp.getAppContext(),
							FileManager.eImageTypes.BackgroundBranding, "cut_background_branding_image.png"));

					if (fileBranding != null && fileBranding.exists()) {

						final Bitmap bmpCutBrandingImage = BitmapFactory.decodeFile(fileBranding.getAbsolutePath());

						if (bmpCutBrandingImage != null) {

							// A decoded branding image is what turns the motion on; the user's
							// PREF_TICKER_IMAGE_ANIMATION is set to true only if it has never been
							// stored.
							Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", true);

							if (!Preferences.exists(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION")) {
								Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true);
							}

							// Called from this worker thread; the method is synchronized and posts
							// its view changes through runOnUiThread.
							startTickerAnimationTimer();

							m_activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									m_TickerHeaderBranding.setImageBitmap(bmpCutBrandingImage);

									m_lvTicker.postDelayed(new Runnable() {

										@Override
										public void run() {
											Logger.enter();

											adjustInvisibleHeader();
										}
									}, 300);
								}
							});
						} else {
							// A branding file that does not decode disables the motion as if the
							// file were absent.
							Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false);
							stopTickerAnimationTimer();
						}
					} else {
						Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false);
						stopTickerAnimationTimer();
					}

					// The moving image is shown only in portrait with both preferences on; in
					// every other case the static header image is shown.
					if (m_activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true)
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
								&& Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)) {
							m_activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									m_ivTickerHeader.setVisibility(View.GONE);
									m_cvTickerImage.setVisibility(View.VISIBLE);
								}
							});
						} else {
							m_activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									m_ivTickerHeader.setVisibility(View.VISIBLE);
									m_cvTickerImage.setVisibility(View.GONE);
								}
							});
						}
					} else {
						m_activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								m_ivTickerHeader.setVisibility(View.VISIBLE);
								m_cvTickerImage.setVisibility(View.GONE);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Sizes the spacer header row to the header view in use, so the first news row starts just
	 * below the image. Each later check overrides the earlier one: static image, then branding if
	 * it has a background, then the moving image when it is visible in portrait. Sizes are 0
	 * before layout, which is why callers wait 300 ms. Here an unset PREF_TICKER_IMAGE_ANIMATION
	 * counts as off, while the other checks default it to on.
	 */
	private void adjustInvisibleHeader() {
		Logger.enter();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			AbsListView.LayoutParams lpHeader = new AbsListView.LayoutParams(m_ivTickerHeader.getWidth(), m_ivTickerHeader.getHeight());

			if (m_TickerHeaderBranding.getBackground() != null) {
				lpHeader = new AbsListView.LayoutParams(m_TickerHeaderBranding.getWidth(), m_TickerHeaderBranding.getHeight());
			}

			if (m_activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
					&& Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", false)
					&& m_cvTickerImage.getVisibility() == View.VISIBLE) {
				lpHeader = new AbsListView.LayoutParams(m_cvTickerImage.getWidth(), m_cvTickerImage.getHeight());
			}

			m_vHeaderItem.setLayoutParams(lpHeader);

			m_lvTicker.invalidateViews();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();

		super.onActivityCreated(savedInstanceState);

		// A null adapter means a first creation; otherwise this is a retained instance with a new
		// view, and the existing adapter is attached to the new ListView.
		if (m_listAdapter == null) {

			TaskExecutor.executeAsynchronous(new Runnable() {

				@Override
				public void run() {

					// On HONEYCOMB and later the first-load flag is cleared unless the device
					// identifier matches one of two fixed values; on earlier versions it is always
					// cleared.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

						if (strDeviceIdentifier == null
								|| (!strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c") && !strDeviceIdentifier
										.equalsIgnoreCase("a1a563130bc30aff"))) {
							if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true)) {
								Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", false);
							}
						}
					} else {
						if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true)) {
							Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", false);
						}
					}

					ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(null, 0);
					if (tmpNews != null)
						m_alAllNews.addAll(tmpNews);

					// The adapter is created and the list changed on the UI thread. The banner
					// goes in at 0 first and the version item at 0 after it, giving the order [-5,
					// 80, ...] that getExtraItemIndex expects.
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_listAdapter = new TickerListAdapterDefault(m_activity, m_alAllNews);
							addAdBanner();
							News n = getNewVersionNewsObject();
							if (n != null) {
								m_alAllNews.add(0, n);
							}
							m_lvTicker.setAdapter(m_listAdapter);
							m_lvTicker.setOnItemClickListener(TickerFragment.this);

							TickerDataProvider.notifyContentProviderUpdateData();

							// The list is made visible only after the delayed header resize, so it
							// never shows with a header of the wrong size.
							m_lvTicker.postDelayed(new Runnable() {

								@Override
								public void run() {
									Logger.enter();

									m_lvTicker.setVisibility(View.VISIBLE);
									adjustInvisibleHeader();
								}
							}, 300);

							// Registration happens only once the adapter exists, inside this
							// UI-thread runnable.
							EventBus.getInstance().register(TickerFragment.this);
						}
					});

				}
			});
		} else {
			// Retained-instance path: nothing is reloaded; the same adapter and listener go onto
			// the freshly inflated list.
			m_lvTicker.setAdapter(m_listAdapter);
			m_lvTicker.setOnItemClickListener(this);

			TickerDataProvider.notifyContentProviderUpdateData();

			m_lvTicker.postDelayed(new Runnable() {

				@Override
				public void run() {
					Logger.enter();

					m_lvTicker.setVisibility(View.VISIBLE);
					adjustInvisibleHeader();
				}
			}, 300);

			EventBus.getInstance().register(this);
		}
	}

	@Override
	public void onResume() {
		Logger.enter();

		super.onResume();

		// Registered again on every resume, alongside the registrations in onActivityCreated.
		EventBus.getInstance().register(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Images are reloaded on resume because the files may have changed while the fragment
			// was paused.
			setTitleImageAndBranding();
			startTickerAnimationTimer();
		}
		adjustInvisibleHeader();
	}

	@Override
	public void onPause() {
		Logger.enter();

		super.onPause();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Stops both the timer and the sensor listener, so no ticks or sensor callbacks run
			// while the fragment is paused.
			stopTickerAnimationTimer();
		}
	}

	@Override
	public void onDestroy() {
		Logger.enter();
		Logger.e("Ticker wird zerstoert!");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			stopTickerAnimationTimer();
		}

		super.onDestroy();

		// Otto throws when unregistering an object it holds no handlers for, so the failure is
		// logged rather than allowed to crash the destroy.
		try {
			EventBus.getInstance().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Inserts the first banner from the database at index 0 and gives the whole banner list to the
	 * adapter. It does nothing without an adapter, below HONEYCOMB, or when there are no banners.
	 */
	public void addAdBanner() {
		Logger.enter();

		if (m_listAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ArrayList<News> temp = new ArrayList<News>();

			ArrayList<News> tmpBanners = DBNewsManager.getInstance().getAdBanners();
			if (tmpBanners != null)
				temp.addAll(tmpBanners);

			if (!temp.isEmpty()) {

				m_alAllNews.add(0, temp.get(0));
				m_vAdBannerItem.setTag(temp.get(0));
				m_listAdapter.setAdBannerView(m_vAdBannerItem, temp);
				m_listAdapter.notifyDataSetChanged();
			}
		}
	}

	public void addUpdateVersionItem() {
		Logger.enter();
	}

	/**
	 * @return where the extra item goes: after a leading version item and/or ad banner
	 */
	private int getExtraItemIndex() {
		// Examples: [-5, 80, a] gives 2; [-5, a] gives 1; [80, a] gives 1 (the head slot where
		// addAdBanner puts a banner); [a] or an empty list gives 0.
		int tempIndex = 0;

		if (m_alAllNews.isEmpty()) {
			return tempIndex;
		}
		if (m_alAllNews.get(0).getType() == -5) {
			if (m_alAllNews != null && m_alAllNews.size() > 1 && m_alAllNews.get(1).getType() == 80) {
				tempIndex = 2;
			} else {
				tempIndex = 1;
			}
		} else if (m_alAllNews.get(0).getType() == 80) {
			tempIndex = 1;
		}
		return tempIndex;
	}

	@Subscribe
	public void onShowExtraListItem(final OnShowExtraTickerItemEvent _event) {
		Logger.enter();

		try {

			if (m_alAllNews != null && !m_alAllNews.isEmpty()) {

				final int iExtraItemIndex = getExtraItemIndex();

				// Hiding removes the item at that index only if it is a Facebook item (type 10 or
				// 20). The removal runs later on the UI thread, which finds the index and checks the
				// item again, as the list may have changed meanwhile; so does the show path.
				if (!_event.isShow()) {
					// If the list holds only head items, for example just [-5], the index equals
					// the size and get throws; the catch below logs it.
					int iType = m_alAllNews.get(iExtraItemIndex).getType();
					if (iType == 10 || iType == 20) {
						m_activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								int iExtraItemIndex = getExtraItemIndex();
								int iTypeNow = iExtraItemIndex < m_alAllNews.size() ? m_alAllNews.get(iExtraItemIndex).getType() : 0;
								if (iTypeNow == 10 || iTypeNow == 20) {
									m_alAllNews.remove(iExtraItemIndex);
									m_listAdapter.notifyDataSetChanged();
								}
							}
						});
					}

					return;
				}

				m_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.enter();

						String strItemText;
						int iBackgroundColor;
						int iTextColor;
						int iIconRes;

						// ORDER, or any other tag, returns here before the view or the list is
						// touched.
						switch (_event.getListTag()) {
						case FB_CONNECT:
							strItemText = SlitteApp.getAppContext().getString(R.string.facebook_ticker_text);
							iBackgroundColor = SlitteApp.getAppContext().getResources().getColor(R.color.fb_message_color);
							iTextColor = SlitteApp.getAppContext().getResources().getColor(R.color.fb_message_text_color);
							iIconRes = R.drawable.fb_slitte;
							break;

						case FB_CHECKIN:
							strItemText = SlitteApp.getAppContext().getString(R.string.facebook_ticker_check_in);
							iBackgroundColor = SlitteApp.getAppContext().getResources().getColor(R.color.fb_message_color);
							iTextColor = SlitteApp.getAppContext().getResources().getColor(R.color.fb_message_text_color);
							iIconRes = R.drawable.places_slitte;
							break;

						default:
							return;
						}

						m_vExtraListItem.setBackgroundColor(iBackgroundColor);
						m_vExtraListItem.findViewById(R.id.tvTitle).setVisibility(View.GONE);
						((ImageView) m_vExtraListItem.findViewById(R.id.ivUnreadSign)).setImageResource(iIconRes);
						TextView tvMessage = (TextView) m_vExtraListItem.findViewById(R.id.tvText);
						tvMessage.setTextColor(iTextColor);
						tvMessage.setText(strItemText);

						// The adapter is given the restyled view whether or not an item is
						// inserted below.
						m_listAdapter.setFacebookView(m_vExtraListItem);

						int iExtraItemIndex = getExtraItemIndex();
						int iType = iExtraItemIndex < m_alAllNews.size() ? m_alAllNews.get(iExtraItemIndex).getType() : 0;
						// An order item (type 3) at this index is never replaced. A Facebook item
						// there is replaced by the connect or check-in item.
						if (iType != 3) {
							if (iType == 10 || iType == 20) {
								m_alAllNews.remove(iExtraItemIndex);
							}

							News news = null;
							if (_event.getListTag() == eListItemTag.FB_CHECKIN) {
								news = new News(false);
							} else if (_event.getListTag() == eListItemTag.FB_CONNECT) {
								news = new News(true);
							}

							if (news != null) {
								// Inserted after the head items; with [-5, 80, a, b] the new item
								// lands at index 2, before a.
								m_alAllNews.add(iExtraItemIndex, news);
								m_listAdapter.notifyDataSetChanged();
							}
						}
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	@Subscribe
	public void onSlitteDataDownloadComplete(OnUpdateCompleteEvent _event) {
		Logger.enter();

		// Only successful downloads of ticker data, or of all data, lead to a reload.
		if (_event.isSuccess()) {
			if ((_event.getDataType() == Globals.eDataTypes.Ticker || _event.getDataType() == Globals.eDataTypes.All)) {

				String strDeviceIdentifier = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

				if (strDeviceIdentifier != null && !strDeviceIdentifier.equalsIgnoreCase("f1b125f1ff77ad0c")) {
					if (strDeviceIdentifier.equalsIgnoreCase("a1a563130bc30aff")) {
					}
				}

				TickerResManager.getInstance().hasBannerChanged();
				// Reloads the header images, because a download may have replaced the image files.
				setTitleImageAndBranding();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The motion is started on the UI thread, and any exception is swallowed so
					// the reload below still runs.
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								startTickerAnimationTimer();
							} catch (Exception e) {

							}
						}
					});
				}

				ArrayList<News> tempList = new ArrayList<News>();
				ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(null, 0);
				if (tmpNews != null)
					tempList.addAll(tmpNews);

				try {
					// Entries older than the last loaded item are removed. On an empty result the
					// index is -1, get throws, and the catch logs it so initList still runs.
					DBNewsManager.getInstance().cleanUpOldNewsEntries(tempList.get(tempList.size() - 1).getCreationTimestamp());
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}

				// initList reads the database on this thread and replaces the adapter on the UI
				// thread.
				initList();
			}
		}
	}

	@Subscribe
	public void onBackgroundImageUpdate(OnBackgroundImageUpdate _event) {
		// Image file changes only reload the header; the list is left as is.
		setTitleImageAndBranding();
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _id) {
		Logger.enter();

		// Without a network connection every click is ignored.
		if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {

			// Click auf Ticker Image
			if (_iPosition == 0) {
				Logger.d("Klick auf das Image");
				return;
			}

			// Position p maps to m_alAllNews index p - 1; with 3 items, positions 1 to 3 are valid
			// and anything higher is ignored.
			if (_iPosition > m_alAllNews.size()) {
				return;
			}

			final News finalNews = m_alAllNews.get(_iPosition - 1);
			switch (finalNews.getType()) {

			// Facebook items do not act here; they post an action on the bus for another handler
			// to carry out.
			case 10:
				EventBus.getInstance().post(new OnFBActionEvent(Globals.eFBAction.CONNECT));
				break;

			case 20:
				EventBus.getInstance().post(new OnFBActionEvent(Globals.eFBAction.CHECKIN));
				break;

			// Order item: after confirmation the order is cancelled through the connector and its
			// row is deleted from the database; the list in memory is not changed here.
			case 3: {
				DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						PayBitSystemConnector pbsc = PayBitSystemConnector.getInstance();
						pbsc.tkwyCancelOrderFromTicker(m_activity, finalNews.getOrderId());
						DBNewsManager.getInstance().del("news", "_id=" + finalNews.getId());

						dialog.dismiss();
					}
				};

				DialogManager.showYesNoDialog(m_activity, R.string.tkwy_cancel_order_title,
						SlitteApp.getAppContext().getString(R.string.tkwy_cancel_order_text, finalNews.getOrderNo()), oclOk, null, true);
				break;
			}

			// Version item: opens the store address stored in PREF_MARKET_URL, or a default built
			// from two string resources.
			case -5: {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(Preferences
								.getPreference(
										m_activity,
										"PREF_MARKET_URL",
										"https://play.google.com/store/apps/details?id=com.Renrivo.android.Slitte" + m_activity.getString(R.string.site_id1)
												+ m_activity.getString(R.string.site_id2))));
				m_activity.startActivity(intent);
				break;
			}

			default: {

				News news = finalNews;
				// For a banner the clicked item is the News tagged on the row view, which can
				// differ from the banner stored in the list.
				if (news.getType() == 80) {
					news = (News) _view.getTag();
				}

				// Album items check on a worker thread whether the Albums tab is shown: if so the
				// album viewer opens, otherwise the web detail view. Both paths animate the card
				// and use a scale-up transition from JELLY_BEAN on.
				if (news.getType() == 90) {
					final News shownNews = news;

					TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {

							Tab tab = DBTabsManager.getInstance().getTab("Albums");
							if (tab != null && tab.isDisplayed()) {
								return true;
							} else {
								return false;
							}
						}

						protected void onPostExecute(Boolean result) {

							Intent intent = null;
							if (result) {
								intent = new Intent(m_activity, PhotoAlbumImagesActivity.class);
								intent.putExtra("INTENT_EXTRA_ALBUM_DATA",
										Album.getDummyAlbum(shownNews.getAlbumID(), shownNews.getName(), shownNews.getDescription(), ""));
							} else {
								intent = new Intent(_view.getContext(), WebDetailActivity.class);
								intent.putExtra("INTENT_EXTRA_NEWS_DATA", shownNews);
							}
							Animation anim2 = AnimationUtils.loadAnimation(_view.getContext(), R.anim.ticker_item_click_anim);

							View view = _view.findViewById(R.id.rlTickerCard);
							if (view != null) {
								view.startAnimation(anim2);
							}

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								Bundle scaleBundle = ActivityOptions.makeScaleUpAnimation(_view, 0, 0, _view.getWidth(), _view.getHeight())
										.toBundle();
								_view.getContext().startActivity(intent, scaleBundle);
							} else {
								_view.getContext().startActivity(intent);
							}
						};
					});

					return;
				}

				// Items without a URL do nothing when clicked.
				if (!TextUtils.isEmpty(news.getUrl())) {
					// app-internal links go to the request handler, others open in a detail activity
					if (news.getUrl().startsWith("slitte://") || news.getUrl().startsWith("chayns://")) {
						m_requestHandler.chaynsCall(news.getUrl());
					} else {
						Intent intent = new Intent(_view.getContext(), WebDetailActivity.class);
						intent.putExtra("INTENT_EXTRA_NEWS_DATA", news);
						Animation anim1 = AnimationUtils.loadAnimation(_view.getContext(), R.anim.ticker_item_click_anim);

						View view = _view.findViewById(R.id.rlTickerCard);
						if (view != null) {
							view.startAnimation(anim1);
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							Bundle scaleBundle = ActivityOptions.makeScaleUpAnimation(_view, 0, 0, _view.getWidth(), _view.getHeight()).toBundle();
							_view.getContext().startActivity(intent, scaleBundle);
						} else {
							_view.getContext().startActivity(intent);
						}
					}
				}
			}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Acts only while the header row is the first visible child; once it scrolls off, the alpha
	 * and offset keep their last values.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			if (firstVisibleItem == 0) {

				View vChild = m_lvTicker.getChildAt(firstVisibleItem);

				if (vChild != null) {
					if (m_ivTickerHeader != null && vChild.getBottom() > 0) {
						// Example: header bottom 450 and image height 500 give alpha 0.9, which is
						// applied. A bottom of 350 gives 0.7, which is not applied, so fading
						// stops at the last value above 0.8.
						float flAlpha = (float) vChild.getBottom() / m_ivTickerHeader.getHeight();
						if (flAlpha > 0.8) {
							m_ivTickerHeader.setAlpha(flAlpha);
						}
					}

					if (m_cvTickerImage != null && vChild.getBottom() > 0) {
						float flAlpha = (float) vChild.getBottom() / m_cvTickerImage.getHeight();
						if (flAlpha > 0.8) {
							m_cvTickerImage.setAlpha(flAlpha);
						}
					}

					// Parallax: a header top of -200 gives scrollTo(0, 50), so the image moves up
					// a quarter as far as the list.
					m_flTickerHeaderLayout.scrollTo(0, (vChild.getTop() / 4) * -1);
				}
			}
		}
	}

	/**
	 * Builds the type -5 version item only when the stored store version is above the installed
	 * version code and this is not the pro build. Example: 42 against 40 gives an item; an unset
	 * preference reads 0 and gives none.
	 */
	private News getNewVersionNewsObject() {
		int iNewVersion = Preferences.getPreference(m_activity, "PREF_MARKET_VERSION", 0);
		int iOldVersion = StaticMethods.getVersionCode(m_activity);
		News news = null;
		if (iNewVersion > iOldVersion && !SlitteApp.isSlittePro()) {
			news = new News(false);
			news.setType(-5);
			news.setMessages(m_activity.getString(R.string.news_new_version));
		}
		return news;
	}

	public void showNextAd() {
		Logger.enter();

		// Before the adapter exists, or below HONEYCOMB, this does nothing.
		if (m_listAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_listAdapter.showNextAd();
		}
	}

	private void saveScrollPosition() {
		Logger.enter();

		try {
			// Updates only when rows are on screen, so an empty list keeps the previous saved
			// values.
			if (m_lvTicker != null && m_lvTicker.getChildCount() > 0) {
				m_iListIndex = m_lvTicker.getFirstVisiblePosition();
				View v = m_lvTicker.getChildAt(0);
				m_iTopPix = (v == null) ? 0 : v.getTop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	private void restoreScrollPosition() {
		Logger.enter();

		try {
			if (m_lvTicker != null) {
				// Puts the saved position back pixel-exact after setAdapter has reset the list to
				// the top.
				m_lvTicker.setSelectionFromTop(m_iListIndex, m_iTopPix);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Shares this instance's lock with stopTickerAnimationTimer, so calls from the UI and worker
	 * threads cannot interleave. Repeated calls are harmless, since the timer, task and listener
	 * are each created only when null. In landscape it stops the motion instead.
	 */
	private synchronized void startTickerAnimationTimer() {
		Logger.enter();

		if (m_activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

			if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true)
					&& Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)) {

				if (m_ivTickerHeader != null && m_cvTickerImage != null) {
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_ivTickerHeader.setVisibility(View.GONE);
							m_cvTickerImage.setVisibility(View.VISIBLE);
						}
					});
				}

				if (m_tickerTimer == null) {
					m_tickerTimer = new Timer();
				}

				if (m_tickerTimerTask == null) {
					m_tickerTimerTask = new TimerTask() {

						@Override
						public void run() {

							if (m_cvTickerImage != null) {
								synchronized (TickerFragment.class) {
									if (m_bTickPending) {
										return;
									}
									m_bTickPending = true;
								}
								m_activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// shift the image by the accumulated rotation, kept within +/-40 px
										float x;
										float y;
										synchronized (TickerFragment.class) {
											// Example: an accumulated 2.0 gives 2 / 5 * 2.55 =
											// 1.02, i.e. 1 px. The int cast drops steps under 1
											// px, yet the totals are still cleared. A step that
											// would take the scroll to ±40 or beyond is dropped
											// for that axis.
											x = (ax / 5) * 2.55f;
											y = (ay / 5) * 2.55f;
											ax = 0;
											ay = 0;
											m_bTickPending = false;
										}
										if ((m_cvTickerImage.getScrollX() + x) > -40 && (m_cvTickerImage.getScrollX() + x) < 40) {
											m_cvTickerImage.scrollBy((int) x, 0);
										}

										if ((m_cvTickerImage.getScrollY() + y) > -40 && (m_cvTickerImage.getScrollY() + y) < 40) {
											m_cvTickerImage.scrollBy(0, (int) y);
										}
									}
								});
							}
						}
					};

					// Runs first after 10 ms and then every 5 ms at a fixed rate; m_bTickPending
					// keeps at most one tick queued, so a busy UI thread skips ticks instead of
					// building a backlog.
					m_tickerTimer.scheduleAtFixedRate(m_tickerTimerTask, 10, 5);
				}

				if (m_gyroscopeListener == null) {

					m_gyroscopeListener = new SensorEventListener() {

						@Override
						public void onSensorChanged(SensorEvent event) {

							if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
								if (m_cvTickerImage != null) {
									synchronized (TickerFragment.class) {
										// Rotation about the sensor's y axis drives horizontal
										// movement and rotation about x drives vertical; each
										// value adds to the total until the next tick drains it.
										ax = event.values[1] + ax;
										ay = event.values[0] + ay;
									}
								}
							}
						}

						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}
					};
					SlitteApp.registerSensorManager(m_gyroscopeListener);
				}
			}
		} else {
			stopTickerAnimationTimer();
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so both fields are set to null and the next
	 * start builds new ones; failures during cancel or unregister are ignored.
	 */
	private synchronized void stopTickerAnimationTimer() {
		Logger.enter();

		try {
			if (m_tickerTimer != null) {
				if (m_tickerTimerTask != null) {
					m_tickerTimerTask.cancel();
				}
				m_tickerTimer.cancel();
				m_tickerTimer.purge();
				m_tickerTimerTask = null;
				m_tickerTimer = null;
			}

		} catch (Exception e) {
		}

		try {
			if (m_gyroscopeListener != null) {
				SlitteApp.unregisterSensorListener(m_gyroscopeListener);
				m_gyroscopeListener = null;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds from the database and replaces the adapter only if an item was added or removed.
	 * Items whose ids match keep hasAnimated and eventStartTime, so known rows do not animate
	 * again.
	 */
	private void initList() {
		Logger.enter();

		ArrayList<News> newList = new ArrayList<News>();
		ArrayList<News> tmpNews = DBNewsManager.getInstance().getNews(null, 0);
		if (tmpNews != null)
			newList.addAll(tmpNews);

		ArrayList<News> tempList = new ArrayList<News>(m_alAllNews);

		// A banner at the head of the old list is put in front of the new list so the size
		// comparison counts it, and it is taken out again before the swap.
		if (tempList.size() > 0 && tempList.get(0).getType() == 80) {
			newList.add(0, tempList.get(0));
		}

		boolean bFound = false;
		boolean bHasAdded = false;

		if (newList.size() != tempList.size()) {
			bHasAdded = true;
		}

		// Example: old [80, a, b] with database [a, b] matches in size and ids, so nothing
		// changes; database [c, a, b] adds unknown c and triggers a rebuild. Old [-5, 80, a] with
		// database [a] differs in size, so the list is rebuilt.
		for (News newsNew : newList) {
			for (News newsOld : tempList) {

				if (newsNew.getId() == newsOld.getId()) {
					newsNew.setHasAnimated(newsOld.isHasAnimated());
					newsNew.setEventStartTime(newsOld.getEventStartTime());
					bFound = true;
				}
			}

			if (!bFound) {
				bHasAdded = true;
			}
			bFound = false;
		}

		if (bHasAdded) {

			if (tempList.size() > 0 && tempList.get(0).getType() == 80) {
				newList.remove(0);
			}

			// Assigned on the calling thread; the UI runnable below adds the banner and version
			// item to this new list.
			m_alAllNews = newList;

			m_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					saveScrollPosition();

					m_listAdapter = new TickerListAdapterDefault(m_activity, m_alAllNews);
					addAdBanner();
					News n = getNewVersionNewsObject();
					if (n != null) {
						m_alAllNews.add(0, n);
					}

					m_lvTicker.setAdapter(m_listAdapter);

					TickerDataProvider.notifyContentProviderUpdateData();

					// Asks over the bus for the Facebook check again, because the rebuilt list
					// holds only database items, the banner and the version item.
					EventBus.getInstance().post(new OnCheckFBForTickerEvent());

					restoreScrollPosition();
				}
			});
		}
	}
}
