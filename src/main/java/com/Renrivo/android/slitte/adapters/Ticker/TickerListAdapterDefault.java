/*
 * Renders a list of News items as rows, choosing a layout and how to fill it from each item's
 * numeric type. Types 3 and -5 get a freshly inflated row on every call. Types 10/20 and 80 return
 * single shared views that the owner sets from outside. Every other type is drawn on a recycled
 * ticker card whose child views are cached in a ViewHolder, and only one of its panels is shown
 * per item. Type 3 items also get a per-id Timer that, at the item's expiration time, deletes it
 * from the database and removes it from the list on the main thread. The delete icon asks for
 * confirmation, deletes the entry on the server off the UI thread, then posts an update event or
 * shows a failure dialog.
 */
package com.Renrivo.android.slitte.adapters.Ticker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides adapting rows, this class is the click listener for every card's delete icon, and it
 * owns the expiry timers and the ad rotation queue, so one instance should live as long as its
 * list.
 */
public class TickerListAdapterDefault extends ArrayAdapter<News> implements View.OnClickListener{

	/**
	 * Bound to the main looper in the constructor; removeNews posts through it because it is
	 * reached from a Timer thread, while the adapter must only be changed on the UI thread.
	 */
	private Handler						m_handler						= null;

	/**
	 * Stored exactly as given to setFacebookView; the adapter never inflates, binds or tags it.
	 */
	private View						m_vFacebookTickerItem			= null;
	/**
	 * Set by setAdBannerView, and its tag holds the News ad currently shown. getView dereferences
	 * it for type 80 items, so setAdBannerView must run before such an item is displayed.
	 */
	private View						m_vAdBannerItem					= null;
	/**
	 * One Timer per type 3 news, keyed by news id. It is read and written under the adapter's
	 * monitor because the TimerTask removes entries from the Timer's own thread.
	 */
	private LongSparseArray<Timer>		m_spaTKWYNewsTimers				= null;
	/**
	 * Ads in rotation order: showNextAd takes the head, shows it and appends it at the tail again,
	 * so the queue keeps its size.
	 */
	private Queue<News>					m_adBannerQueue					= null;
	private LayoutInflater				m_inflater						= null;
	/**
	 * When false, type 50 cards hide their timestamp and type icon; all other types always show
	 * both.
	 */
	private boolean						m_bShowRSSDate					= true;
	/**
	 * When false, the delete icon stays hidden even for users who pass the group check in getView.
	 */
	private boolean						m_bShowDeleteIcon				= true;
	/**
	 * Taken by casting the constructor's context, so an adapter built with a non-Activity context
	 * fails with ClassCastException. It is used to anchor dialogs and for runOnUiThread.
	 */
	private Activity					m_Activity						= null;

	/**
	 * Caches the findViewById results for one inflated item_ticker_card and is stored as that
	 * row's tag. The card has four caption/image/message/time/icon groups, one per image position,
	 * plus shared-post, event and album panels. Each bind makes exactly one of these visible and
	 * hides the rest, because a recycled holder still shows whatever its previous item left
	 * visible.
	 */
	private class ViewHolder {

		public TextView		tvTopCaption					= null;
		public TextView		tvLeftCaption					= null;
		public TextView		tvRightCaption					= null;
		public TextView		tvBottomCaption					= null;
		public ImageView	ivTopMainImage					= null;
		public ImageView	ivLeftMainImage					= null;
		public ImageView	ivRightMainImage				= null;
		public ImageView	ivBottomMainImage				= null;

		public TextView		tvTopMessage					= null;
		public TextView		tvLeftMessage					= null;
		public TextView		tvRightMessage					= null;
		public TextView		tvBottomMessage					= null;
		public TextView		tvTopTime						= null;
		public TextView		tvLeftTime						= null;
		public TextView		tvRightTime						= null;
		public TextView		tvBottomTime					= null;
		public ImageView	ivTopTypeIcon					= null;
		public ImageView	ivLeftTypeIcon					= null;
		public ImageView	ivRightTypeIcon					= null;
		public ImageView	ivBottomTypeIcon				= null;
		public RelativeLayout	rlTopCardContent					= null;
		public RelativeLayout	rlLeftCardContent					= null;
		public RelativeLayout	rlRightCardContent				= null;
		public RelativeLayout	rlBottomCardContent				= null;

		public ImageView	ivTickerCardImageVideoTop 		= null;
		public ImageView	ivTickerCardImageVideoLeft 		= null;
		public ImageView	ivTickerCardImageVideoRight 	= null;
		public ImageView	ivTickerCardImageVideoBottom 	= null;

        public RelativeLayout	rlTickerCardContentSharedPosting 			= null;
        public RelativeLayout	rlTickerCardTextLayoutSharedComment 		= null;
        public ImageView		ivTickerCardSmarllIconShared 				= null;
        public TextView			tvTickerCardTimeStampShared 				= null;
        public TextView			tvTickerCardTextShared 						= null;
        public RelativeLayout	rlTickerCardSharedOriginalPost 				= null;
        public TextView			tvTickerCardSharedOriginalFrom 				= null;
        public ImageView		ivTickerCardSharedOriginalImage 			= null;
        public TextView			tvTickerCardSharedOriginalMessage 			= null;

        public LinearLayout		llTickerCardEvent 							= null;
		public TextView			tvTickerCardEventDay 						= null;
		public TextView			tvTickerCardEventMonth 						= null;
		public TextView			tvTickerCardEventHeader 					= null;
		public TextView			tvTickerCardEventDate 						= null;
		public TextView			tvTickerCardEventMessage 					= null;
		public ImageView		ivTickerCardEventImage 						= null;
		public RelativeLayout	rlTickerCardEventETicketSpacer 				= null;
		public LinearLayout		llTickerCardEventContainer 					= null;
		/**
		 * The event container's layout params as inflated, captured before any binding. Type -2
		 * swaps in fixed-height params, and other event items restore these.
		 */
		public ViewGroup.LayoutParams	lpTickerCardEvent					= null;

        public RelativeLayout	rlTickerCardAlbumContainer					= null;
		public ImageView		ivTickerCardAlbumImage 						= null;
		public TextView			tvTickerCardAlbumName 						= null;
        public TextView			tvTickerCardAlbumDateAndCount 				= null;
        public TextView			tvTickerCardAlbumDescription 				= null;

		/**
		 * Its tag holds the News that onClick will delete.
		 */
		public ImageView ivDeleteEntry = null;
	}

	public TickerListAdapterDefault(Context _context, List<News> _alAllNews) {
		// ArrayAdapter works on the given list itself, so the remove() in removeNews also changes
		// the caller's list.
		super(_context, R.id.tvTickerCardTextBottom, _alAllNews);
		Logger.enter();
		m_Activity = (Activity) _context;
		// The context's main looper ties the handler to the UI thread whichever thread later posts
		// to it.
		m_handler = new Handler(_context.getMainLooper());
		m_spaTKWYNewsTimers = new LongSparseArray<Timer>();
		m_inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(final int _iPosition, View _vConvertView, ViewGroup _vgParent) {
		Logger.enter();
		View vItemView;

		News news = getItem(_iPosition);
		// Type 3 rows ignore _vConvertView and are inflated fresh on every call. They carry no
		// ViewHolder tag, so they are never reused by the card branch below.
		if (news.getType() == 3) {
			// Called on every bind, but startTimer only schedules a timer for an id that has none
			// yet.
			startTimer(news);
			vItemView = m_inflater.inflate(R.layout.item_news, null);

			String strMessage = news.getMessage();
			String strPickupTime = news.getPickupTime();

			if (!TextUtils.isEmpty(strMessage)) {
				if (!TextUtils.isEmpty(strPickupTime)) {
					strMessage = strMessage.replace(strPickupTime, "" + strPickupTime + "");
				}

				if (news.getOrderNo() > 0) {
					String strOrderNo = Integer.toString(news.getOrderNo());
					strMessage = strMessage.replace(strOrderNo, "" + strOrderNo + "");
				}
			}

			String strItemText = strMessage;
			// Colors come from the application context's resources, not from the adapter's
			// context.
			int iBackgroundColor = SlitteApp.getAppContext().getResources().getColor(R.color.list_separator);
			int iTextColor = SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark);
			int iIconRes = R.drawable.bestellen_58x58;

			vItemView.setBackgroundColor(iBackgroundColor);
			vItemView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			((ImageView)vItemView.findViewById(R.id.ivUnreadSign)).setImageResource(iIconRes);
			TextView tvMessage = (TextView) vItemView.findViewById(R.id.tvText);
			tvMessage.setTextColor(iTextColor);
			tvMessage.setText(strItemText);
		}
		else if (news.getType() == -5) {
			// This new-version notice row is also inflated on every call and never recycled.
			vItemView = m_inflater.inflate(R.layout.item_news_new_version, null);
			int iBackgroundColor = SlitteApp.getAppContext().getResources().getColor(R.color.list_separator);
			int iTextColor = SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark);
			vItemView.setBackgroundColor(iBackgroundColor);
			TextView tvMessage = (TextView) vItemView.findViewById(R.id.tvText);

			tvMessage.setTextColor(iTextColor);
			tvMessage.setText(news.getMessage());

		} else if (news.getType() == 10 || news.getType() == 20) {
			// Returns the single view set through setFacebookView, the same instance for every
			// Facebook (type 10 or 20) position.
			vItemView = m_vFacebookTickerItem;
		} else if (news.getType() == 80) {
			// The display width sizes the banner image. When the banner's tag holds the currently
			// rotated ad, its image is reloaded; when it holds no News, the view is returned
			// unchanged.
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			if (m_vAdBannerItem.getTag() != null && m_vAdBannerItem.getTag() instanceof News) {
				News ad = (News) m_vAdBannerItem.getTag();
				TickerResManager.getInstance().loadAdBannerImage((ImageView) m_vAdBannerItem.findViewById(R.id.ivItemAdBannerImage), ad, display.getWidth());
				m_vAdBannerItem.setTag(ad);
			}
			vItemView = m_vAdBannerItem;
		} else {
			ViewHolder holder;

			// getViewTypeCount returns 1, so the list may pass any earlier row here, including
			// shared or one-off rows from the branches above. Only a row whose tag is a ViewHolder
			// is reused; anything else causes a new card to be inflated.
			if(_vConvertView != null && _vConvertView.getTag() != null && _vConvertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) _vConvertView.getTag();
			} else {
				// Inflated with no parent, so the list attaches the row itself.
				_vConvertView = m_inflater.inflate(R.layout.item_ticker_card, null);

				holder = new ViewHolder();
				holder.tvBottomCaption = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSubjectBottom);
				holder.tvLeftCaption = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSubjectLeft);
				holder.tvRightCaption = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSubjectRight);
				holder.tvTopCaption = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSubjectTop);

				holder.rlBottomCardContent = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardContentBottom);
				holder.rlLeftCardContent = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardContentLeft);
				holder.rlTopCardContent = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardContentTop);
				holder.rlRightCardContent = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardContentRight);

				holder.ivBottomMainImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageBottom);
				holder.ivLeftMainImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageLeft);
				holder.ivTopMainImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageTop);
				holder.ivRightMainImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageRight);

				holder.ivBottomTypeIcon = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSmarllIconBottom);
				holder.ivLeftTypeIcon = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSmarllIconLeft);
				holder.ivTopTypeIcon = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSmarllIconTop);
				holder.ivRightTypeIcon = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSmarllIconRight);

				holder.tvBottomMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTextBottom);
				holder.tvLeftMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTextLeft);
				holder.tvTopMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTextTop);
				holder.tvRightMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTextRight);

				holder.tvBottomTime = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTimeStampBottom);
				holder.tvLeftTime = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTimeStampLeft);
				holder.tvTopTime = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTimeStampTop);
				holder.tvRightTime = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTimeStampRight);

				holder.ivTickerCardImageVideoTop = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageVideoTop);
				holder.ivTickerCardImageVideoLeft = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageVideoLeft);
				holder.ivTickerCardImageVideoRight = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageVideoRight);
				holder.ivTickerCardImageVideoBottom = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardImageVideoBottom);

                holder.rlTickerCardContentSharedPosting = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardContentSharedPosting);
                holder.rlTickerCardTextLayoutSharedComment = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardTextLayoutSharedComment);
                holder.ivTickerCardSmarllIconShared = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSmarllIconShared);
                holder.tvTickerCardTimeStampShared = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTimeStampShared);
                holder.tvTickerCardTextShared = (TextView) _vConvertView.findViewById(R.id.tvTickerCardTextShared);
                holder.rlTickerCardSharedOriginalPost = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardSharedOriginalPost);
                holder.tvTickerCardSharedOriginalFrom = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSharedOriginalFrom);
                holder.ivTickerCardSharedOriginalImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardSharedOriginalImage);
                holder.tvTickerCardSharedOriginalMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardSharedOriginalMessage);

                holder.llTickerCardEvent = (LinearLayout) _vConvertView.findViewById(R.id.rlTickerCardContentEvent);
                holder.tvTickerCardEventDay = (TextView) _vConvertView.findViewById(R.id.tvTickerCardEventDay);
                holder.tvTickerCardEventMonth = (TextView) _vConvertView.findViewById(R.id.tvTickerCardEventMonth);
                holder.tvTickerCardEventHeader = (TextView) _vConvertView.findViewById(R.id.tvTickerCardEventHeader);
                holder.tvTickerCardEventDate = (TextView) _vConvertView.findViewById(R.id.tvTickerCardEventTime);
                holder.tvTickerCardEventMessage = (TextView) _vConvertView.findViewById(R.id.tvTickerCardEventMessage);
                holder.ivTickerCardEventImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardEventImage);
                holder.rlTickerCardEventETicketSpacer = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardEventETicketSpacerLayout);
                holder.llTickerCardEventContainer = (LinearLayout) _vConvertView.findViewById(R.id.llTickerCardEventContainer);
                // Read right after inflation, so these are the layout's own params before any type
                // -2 bind replaces them.
                holder.lpTickerCardEvent = holder.llTickerCardEvent.getLayoutParams();

				holder.rlTickerCardAlbumContainer = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardAlbumContainer);
				holder.ivTickerCardAlbumImage = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardAlbumImage);
				holder.tvTickerCardAlbumName = (TextView) _vConvertView.findViewById(R.id.tvTickerCardAlbumName);
				holder.tvTickerCardAlbumDateAndCount = (TextView) _vConvertView.findViewById(R.id.tvTickerCardAlbumDateAndCount);
				holder.tvTickerCardAlbumDescription = (TextView) _vConvertView.findViewById(R.id.tvTickerCardAlbumDescription);

                holder.ivDeleteEntry = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
                // The tag set here is the first item bound to this card. The delete-icon block
                // below refreshes it whenever the icon is shown.
                holder.ivDeleteEntry.setOnClickListener(this);
				holder.ivDeleteEntry.setTag(news);
				_vConvertView.setTag(holder);
			}
			vItemView = _vConvertView;

			// Album card: the image is loaded through a stand-alone Album built from the album id,
			// name, description and the first NewsImage URL.
			if (news.getType() == 90) {
				holder.rlBottomCardContent.setVisibility(View.GONE);
				holder.rlLeftCardContent.setVisibility(View.GONE);
				holder.rlTopCardContent.setVisibility(View.GONE);
				holder.rlRightCardContent.setVisibility(View.GONE);
				holder.rlTickerCardAlbumContainer.setVisibility(View.VISIBLE);
				holder.llTickerCardEvent.setVisibility(View.GONE);
                holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

                // With a null or empty image list the drawable is cleared, so a recycled card does
                // not keep the previous album's picture.
                if (news.getImageUrls() != null && !news.getImageUrls().isEmpty()) {
					ImageLoader.getInstance().load(Album.getDummyAlbum(news.getAlbumID(), news.getName(), news.getDescription(), ((NewsImage) news.getImageUrls().get(0)).getURL()), holder.ivTickerCardAlbumImage, FileManager.eImageTypes.Album);
				} else {
					holder.ivTickerCardAlbumImage.setImageDrawable(null);
				}

				holder.tvTickerCardAlbumDescription.setVisibility(View.VISIBLE);
				holder.tvTickerCardAlbumDescription.setText(news.getDescription());
				holder.tvTickerCardAlbumName.setText(news.getName());
				holder.tvTickerCardAlbumDateAndCount.setText(news.getFormatedTime());

				holder.tvTickerCardAlbumName.setSelected(true);
				holder.tvTickerCardAlbumDateAndCount.setSelected(true);
			} else if (Math.abs(news.getType()) == 2) {
				holder.rlBottomCardContent.setVisibility(View.GONE);
				holder.rlLeftCardContent.setVisibility(View.GONE);
				holder.rlTopCardContent.setVisibility(View.GONE);
				holder.rlRightCardContent.setVisibility(View.GONE);
				holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);
				holder.llTickerCardEvent.setVisibility(View.VISIBLE);
                holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

				holder.tvTickerCardEventDay.setText(StaticMethods.getUTCDay(news.getEventStartTime()));
				holder.tvTickerCardEventMonth.setText(StaticMethods.getUTCMonth(news.getEventStartTime()));
				holder.tvTickerCardEventHeader.setText(news.getName());
				holder.tvTickerCardEventDate.setText(news.getFormatedTime());

				holder.tvTickerCardEventHeader.setSelected(true);

				// An empty message hides the text line. For -2 the block below then shows it again
				// with empty text, so the line still takes its space.
				if (TextUtils.isEmpty(news.getMessage())) {
					holder.tvTickerCardEventMessage.setVisibility(View.GONE);
				} else {
					holder.tvTickerCardEventMessage.setVisibility(View.VISIBLE);
					holder.tvTickerCardEventMessage.setText(news.getMessage());
				}

				if (news.getType() == -2) {
					if (TextUtils.isEmpty(news.getMessage())) {
						holder.tvTickerCardEventMessage.setVisibility(View.VISIBLE);
						holder.tvTickerCardEventMessage.setText("");
					}

					holder.ivTickerCardEventImage.setVisibility(View.GONE);
					holder.rlTickerCardEventETicketSpacer.setVisibility(View.VISIBLE);
					// Replaces the container's params with MATCH_PARENT width and 150 dip
					// converted to pixels for the current resources, giving e-ticket events a
					// fixed height and no image.
					holder.llTickerCardEvent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)StaticMethods.getPxFromDip(150, getContext().getResources())));

				} else {
					holder.rlTickerCardEventETicketSpacer.setVisibility(View.GONE);
					holder.ivTickerCardEventImage.setVisibility(View.VISIBLE);
					// Restores the captured params, so a card that last showed a type -2 event
					// gets its original size back.
					holder.llTickerCardEvent.setLayoutParams(holder.lpTickerCardEvent);
					ImageLoader.getInstance().load(news, holder.ivTickerCardEventImage);

				}
            } else if (news.getType() == 60) {
                holder.rlBottomCardContent.setVisibility(View.GONE);
                holder.rlLeftCardContent.setVisibility(View.GONE);
                holder.rlTopCardContent.setVisibility(View.GONE);
                holder.rlRightCardContent.setVisibility(View.GONE);
                holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);
                holder.llTickerCardEvent.setVisibility(View.GONE);
                holder.rlTickerCardContentSharedPosting.setVisibility(View.VISIBLE);

                setNewsTypeIcon(news, holder.ivTickerCardSmarllIconShared);

                if (!TextUtils.isEmpty(news.getDescription())) {
                    holder.rlTickerCardSharedOriginalPost.setVisibility(View.VISIBLE);
                    holder.tvTickerCardSharedOriginalMessage.setText(news.getDescription());
                } else {
                    holder.rlTickerCardSharedOriginalPost.setVisibility(View.GONE);
                }

                holder.tvTickerCardTimeStampShared.setText(news.getFormatedTime());
                holder.tvTickerCardTextShared.setText(news.getMessage());

				ImageLoader.getInstance().load(news, holder.ivTickerCardSharedOriginalImage);
            } else{

				// getImagePosition is used as an index into eImagePosition.values(), and a value
				// outside that range throws. Each case shows one of the four panel groups. NONE
				// reuses the right-hand group with its main image hidden.
				switch (News.eImagePosition.values()[news.getImagePosition()]) {
					case BOTTOM:

						holder.rlBottomCardContent.setVisibility(View.VISIBLE);
						holder.rlLeftCardContent.setVisibility(View.GONE);
						holder.rlTopCardContent.setVisibility(View.GONE);
						holder.rlRightCardContent.setVisibility(View.GONE);
						holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);
						holder.llTickerCardEvent.setVisibility(View.GONE);
						holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

						// Type 70 items get the video overlay on their main image. The overlay is
						// also hidden explicitly for other types, since the recycled card may
						// still show it.
						if(news.getType() == 70) {
							holder.ivTickerCardImageVideoBottom.setVisibility(View.VISIBLE);
						} else {
							holder.ivTickerCardImageVideoBottom.setVisibility(View.GONE);
						}

						// Only type 50 items with a non-empty caption show a caption; every other
						// combination hides it.
						if(news.getType() == 50) {
							if (!TextUtils.isEmpty(news.getCaption())) {
								holder.tvBottomCaption.setVisibility(View.VISIBLE);
								holder.tvBottomCaption.setText(news.getCaption());
								holder.tvBottomCaption.setSelected(true);
							} else {
								holder.tvBottomCaption.setVisibility(View.GONE);
							}
						} else {
							holder.tvBottomCaption.setVisibility(View.GONE);
						}

						setNewsTypeIcon(news, holder.ivBottomTypeIcon);

						holder.tvBottomMessage.setText(news.getMessage());

						// Time and icon are hidden only for type 50 when m_bShowRSSDate is false.
						// Otherwise both are set visible again, because a recycled card may have
						// had them hidden.
						if (!m_bShowRSSDate && news.getType() == 50) {
							holder.tvBottomTime.setVisibility(View.GONE);

							holder.ivBottomTypeIcon.setVisibility(View.GONE);

						} else {
							holder.tvBottomTime.setVisibility(View.VISIBLE);
							holder.ivBottomTypeIcon.setVisibility(View.VISIBLE);
							holder.tvBottomTime.setText(news.getFormatedTime());
						}

						ImageLoader.getInstance().load(news, holder.ivBottomMainImage);
						break;

					case LEFT:

						holder.rlBottomCardContent.setVisibility(View.GONE);
						holder.rlLeftCardContent.setVisibility(View.VISIBLE);
						holder.rlTopCardContent.setVisibility(View.GONE);
						holder.rlRightCardContent.setVisibility(View.GONE);
						holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);
						holder.llTickerCardEvent.setVisibility(View.GONE);
						holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

						if(news.getType() == 70) {
							holder.ivTickerCardImageVideoLeft.setVisibility(View.VISIBLE);
						} else {
							holder.ivTickerCardImageVideoLeft.setVisibility(View.GONE);
						}

						if(news.getType() == 50) {
							if (!TextUtils.isEmpty(news.getCaption())) {
								holder.tvLeftCaption.setVisibility(View.VISIBLE);
								holder.tvLeftCaption.setText(news.getCaption());
								holder.tvLeftCaption.setSelected(true);
							} else {
								holder.tvLeftCaption.setVisibility(View.GONE);
							}
						} else {
							holder.tvLeftCaption.setVisibility(View.GONE);
						}

						setNewsTypeIcon(news, holder.ivLeftTypeIcon);

						holder.tvLeftMessage.setText(news.getMessage());

						if (!m_bShowRSSDate && news.getType() == 50) {
							holder.tvLeftTime.setVisibility(View.GONE);

							holder.ivLeftTypeIcon.setVisibility(View.GONE);

						} else {
							holder.tvLeftTime.setVisibility(View.VISIBLE);
							holder.ivLeftTypeIcon.setVisibility(View.VISIBLE);
							holder.tvLeftTime.setText(news.getFormatedTime());
						}

						ImageLoader.getInstance().load(news, holder.ivLeftMainImage);
						break;

					// NONE shows the right-hand group but hides its main image and video overlay,
					// and loads no image. The RIGHT case sets the main image visible again for
					// later binds.
					case NONE:

						holder.rlBottomCardContent.setVisibility(View.GONE);
						holder.rlLeftCardContent.setVisibility(View.GONE);
						holder.rlTopCardContent.setVisibility(View.GONE);
						holder.rlRightCardContent.setVisibility(View.VISIBLE);
						holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);
						holder.llTickerCardEvent.setVisibility(View.GONE);
						holder.ivTickerCardImageVideoRight.setVisibility(View.GONE);
                        holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

						holder.tvRightCaption.setVisibility(View.GONE);

						if(news.getType() == 50) {
							if (!TextUtils.isEmpty(news.getCaption())) {
								holder.tvRightCaption.setVisibility(View.VISIBLE);
								holder.tvRightCaption.setText(news.getCaption());
								holder.tvRightCaption.setSelected(true);
							} else {
								holder.tvRightCaption.setVisibility(View.GONE);
							}
						} else {
							holder.tvRightCaption.setVisibility(View.GONE);
						}

						setNewsTypeIcon(news, holder.ivRightTypeIcon);

						holder.tvRightMessage.setText(news.getMessage());

						if (!m_bShowRSSDate && news.getType() == 50 ) {
							holder.tvRightTime.setVisibility(View.GONE);

							holder.ivRightTypeIcon.setVisibility(View.GONE);

						} else {
							holder.tvRightTime.setVisibility(View.VISIBLE);
							holder.ivRightTypeIcon.setVisibility(View.VISIBLE);
							holder.tvRightTime.setText(news.getFormatedTime());
						}

						holder.ivRightMainImage.setVisibility(View.GONE);
						break;

					case RIGHT:

						holder.rlBottomCardContent.setVisibility(View.GONE);
						holder.rlLeftCardContent.setVisibility(View.GONE);
						holder.rlTopCardContent.setVisibility(View.GONE);
						holder.rlRightCardContent.setVisibility(View.VISIBLE);
						holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);

						if(news.getType() == 70) {
							holder.ivTickerCardImageVideoRight.setVisibility(View.VISIBLE);
						} else {
							holder.ivTickerCardImageVideoRight.setVisibility(View.GONE);
						}

						if(news.getType() == 50) {
							if (!TextUtils.isEmpty(news.getCaption())) {
								holder.tvRightCaption.setVisibility(View.VISIBLE);
								holder.tvRightCaption.setText(news.getCaption());
								holder.tvRightCaption.setSelected(true);
							} else {
								holder.tvRightCaption.setVisibility(View.GONE);
							}
						} else {
							holder.tvRightCaption.setVisibility(View.GONE);
						}

						holder.llTickerCardEvent.setVisibility(View.GONE);
                        holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);
                        setNewsTypeIcon(news, holder.ivRightTypeIcon);

						holder.tvRightMessage.setText(news.getMessage());

						if (!m_bShowRSSDate && news.getType() == 50) {
							holder.tvRightTime.setVisibility(View.GONE);

							holder.ivRightTypeIcon.setVisibility(View.GONE);

						} else {
							holder.tvRightTime.setVisibility(View.VISIBLE);
							holder.ivRightTypeIcon.setVisibility(View.VISIBLE);
							holder.tvRightTime.setText(news.getFormatedTime());
						}

						holder.ivRightMainImage.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().load(news, holder.ivRightMainImage);
						break;

					case TOP:

						holder.rlBottomCardContent.setVisibility(View.GONE);
						holder.rlLeftCardContent.setVisibility(View.GONE);
						holder.rlTopCardContent.setVisibility(View.VISIBLE);
						holder.rlRightCardContent.setVisibility(View.GONE);
						holder.rlTickerCardAlbumContainer.setVisibility(View.GONE);

						if(news.getType() == 70) {
							holder.ivTickerCardImageVideoTop.setVisibility(View.VISIBLE);
						} else {
							holder.ivTickerCardImageVideoTop.setVisibility(View.GONE);
						}

						if(news.getType() == 50) {
							if (!TextUtils.isEmpty(news.getCaption())) {
								holder.tvTopCaption.setVisibility(View.VISIBLE);
								holder.tvTopCaption.setText(news.getCaption());
								holder.tvTopCaption.setSelected(true);
							} else {
								holder.tvTopCaption.setVisibility(View.GONE);
							}
						} else {
							holder.tvTopCaption.setVisibility(View.GONE);
						}

						holder.llTickerCardEvent.setVisibility(View.GONE);
                        holder.rlTickerCardContentSharedPosting.setVisibility(View.GONE);

						setNewsTypeIcon(news, holder.ivTopTypeIcon);

						holder.tvTopMessage.setText(news.getMessage());

						if (!m_bShowRSSDate && news.getType() == 50) {
							holder.tvTopTime.setVisibility(View.GONE);

							holder.ivTopTypeIcon.setVisibility(View.GONE);

						} else {
							holder.tvTopTime.setVisibility(View.VISIBLE);
							holder.ivTopTypeIcon.setVisibility(View.VISIBLE);
							holder.tvTopTime.setText(news.getFormatedTime());
						}

						ImageLoader.getInstance().load(news, holder.ivTopMainImage);
						break;

					// For any other constant, no visibility is changed and the card keeps the
					// state of its previous item.
					default:
						break;
				}
			}

			// The icon is shown only when m_bShowDeleteIcon is true and the user is in the group
			// checked here. Its tag is reset to the current item because a recycled holder's icon
			// may still carry an older News.
			if (!m_bShowDeleteIcon || !SlitteApp.isInUACGroup("Administratoren")) {
				holder.ivDeleteEntry.setVisibility(View.GONE);
			} else {
				holder.ivDeleteEntry.setOnClickListener(this);
				holder.ivDeleteEntry.setTag(news);
				holder.ivDeleteEntry.setVisibility(View.VISIBLE);
			}

			// Animates each News once: the flag is stored on the News object, so scrolling back to
			// the row does not replay it. On API levels below 11 nothing is animated.
			if(!news.isHasAnimated() && Build.VERSION.SDK_INT >= 11) {
				Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.ticker_list_item_anim);
				_vConvertView.findViewById(R.id.rlTickerCard).startAnimation(anim1);
				if (holder.ivDeleteEntry.getVisibility() == View.VISIBLE) {
					holder.ivDeleteEntry.startAnimation(anim1);
				}
				news.setHasAnimated(true);
			}

			_vConvertView.setTag(holder);
		}
		return vItemView;
	}

	/**
	 * Picks the small type icon. Type 2 gets the calendar, type 70 the camera, and everything else
	 * the speech bubble; type 60, for example, gets the bubble.
	 */
	private void setNewsTypeIcon(News _news, ImageView _ivView) {
		Logger.enter();
		if(_news.getType()==2) {
			_ivView.setImageResource(R.drawable.ticker_kalender);
		} else if(_news.getType() == 70) {
			_ivView.setImageResource(R.drawable.ticker_kamera);
		} else {
			_ivView.setImageResource(R.drawable.ticker_sprechblase);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public void setFacebookView(View _view) {
		Logger.enter();
		m_vFacebookTickerItem = _view;
	}

	/**
	 * Does nothing until both the banner view and a non-empty queue exist. For example, with queue
	 * [A, B, C]: A is polled, its image is loaded and stored as the banner's tag, and A is
	 * appended, leaving [B, C, A].
	 */
	public void showNextAd() {
		Logger.enter();
		if (m_vAdBannerItem != null && m_adBannerQueue != null && !m_adBannerQueue.isEmpty()) {
			News ad = m_adBannerQueue.poll();
			if (ad != null) {
				Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				TickerResManager.getInstance().loadAdBannerImage((ImageView) m_vAdBannerItem.findViewById(R.id.ivItemAdBannerImage), ad, display.getWidth());
				m_vAdBannerItem.setTag(ad);
				m_adBannerQueue.offer(ad);
			}
		}
	}

	/**
	 * Replaces the banner view on every call. The queue is rebuilt only for a non-null list, and
	 * its first ad is then moved to the tail, so [A, B, C] becomes [B, C, A] and the first
	 * showNextAd shows B. The banner's tag is not set here.
	 */
	public void setAdBannerView(View _view, ArrayList<News> _alAdBannerObjects) {
		Logger.enter();
		m_vAdBannerItem = _view;
		if (m_adBannerQueue == null) {
			m_adBannerQueue = new LinkedList<>();
		}
		if (_alAdBannerObjects != null) {
			m_adBannerQueue.clear();
			m_adBannerQueue.addAll(_alAdBannerObjects);
			// For an empty list, poll returns null and that null is appended, leaving [null].
			// showNextAd then polls it, shows nothing and does not put it back.
			m_adBannerQueue.offer(m_adBannerQueue.poll());
		}
	}

	// removes the news entry once its expiration timestamp is reached
	private synchronized void startTimer(final News _news) {
		// Synchronized together with the task's own locked block, so checking and storing a timer
		// for an id cannot interleave with that id's removal.
		Logger.enter();

		if (_news != null) {
			final long lNewsId = _news.getId();
			if (m_spaTKWYNewsTimers.get(lNewsId) == null) {
				// The expiration timestamp is taken as seconds and turned into milliseconds for
				// Date; for example 90 becomes 90000. A time already in the past makes Timer run
				// the task immediately.
				long lTimestamp = _news.getExpirationTimestamp() * 1000L;
				// Each Timer owns its own background thread. The order number in the name only
				// labels that thread.
				Timer timer = new Timer("News-Timer OrderNo: " + _news.getOrderNo());
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Timer timer;
						// The timer is taken out of the map under the lock and stopped outside it,
						// so a later startTimer for the same id would schedule a new one.
						synchronized (TickerListAdapterDefault.this) {
							timer = m_spaTKWYNewsTimers.get(lNewsId);
							m_spaTKWYNewsTimers.remove(lNewsId);
						}
						StaticMethods.stopTimer(timer);

						// Deletes the database row with this id before the item is removed from
						// the list.
						DBNewsManager.getInstance().del("news", "_id=" + lNewsId);
						removeNews(_news);
					}
				}, new Date(lTimestamp));
				m_spaTKWYNewsTimers.put(lNewsId, timer);
			}
		}
	}

	/**
	 * Reached from the timer thread. It drops the id's timer entry, deletes the database row, then
	 * posts the list change to the main thread, since remove and notifyDataSetChanged must run on
	 * the UI thread.
	 */
	private void removeNews(final News _news) {
		Logger.enter();

		if (m_spaTKWYNewsTimers != null) {
			synchronized (this) {
				m_spaTKWYNewsTimers.remove(_news.getId());
			}
		}

		DBNewsManager.getInstance().del("news", "_id=" + _news.getId());

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// Exceptions from the removal are logged and not rethrown, so one failing removal
				// does not break later posts on the handler.
				try {
					remove(_news);
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			}
		});
	}

	public void setShowRSSDate(boolean _value) {
		m_bShowRSSDate = _value;
	}

	public void setShowDeleteIcon(boolean _deleteIcon){
		m_bShowDeleteIcon = _deleteIcon;
	}

	@Override
	public void onClick(View _view) {

		News news = null;

		try {
			news = (News) _view.getTag();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (news != null) {
			// The id is captured now, so the dialog callback does not depend on the icon's tag,
			// which can change if the card is rebound while the dialog is open.
			final long newsID = news.getId();
			DialogManager.show(
					m_Activity,
					SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_title),
					SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_text),
					SlitteApp.getAppContext().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The server call runs off the UI thread. The list is not changed
							// here: success only posts an event.
							TaskExecutor.executeAsynchronous(new Runnable() {
								@Override
								public void run() {

									boolean result = new SlitteDataConnector().deleteTickerEntry(newsID);

									// On failure, an OK dialog is shown through runOnUiThread
									// because this runs on the executor's thread. On success, an
									// OnUpdateCompleteEvent for ticker data is posted to the
									// EventBus.
									if (!result) {
										m_Activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												DialogManager.showOkDialog(m_Activity, SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_failure_text), null, false);
											}
										});
									} else {

										EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));

									}

								}
							});
						}
					},
					SlitteApp.getAppContext().getString(R.string.no),
					null,
					true);
		}
	}

}
