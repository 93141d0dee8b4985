/*
 * Binds ticker news articles to list rows in one of two layouts. Articles that have image URLs (on
 * API 11 or higher) get a row with a picture loaded by ImageLoader, and all others get a text-only
 * row. getItemViewType picks the layout, and getView builds or reuses the matching holder, sets
 * date visibility from the flag that setShowRSSDate stores, and shows a delete icon only for users
 * in the "Administratoren" group. A tap on that icon reaches onClick, which asks for confirmation,
 * deletes the entry in the background, and then either shows an error on the UI thread or posts a
 * ticker update event. The context passed to the constructor must be an Activity.
 */
package com.Renrivo.android.slitte.adapters.Ticker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.List;

/**
 * Adapter for displaying articles at the ticker page
 */
public class TickerListAdapterCompact extends ArrayAdapter<News> implements View.OnClickListener
{
	//=================================================================================================================
	// VARIABLES
	//=================================================================================================================
	/** Layout inflater */
	private LayoutInflater	m_inflater	= null;
	
	/** True if date should be shown */
	private boolean m_bShowRSSDate = true;

	/** Owner activity */
	private Activity m_Activity = null;
	
	//=================================================================================================================
	// METHODS
	//=================================================================================================================
	/**
	 * Constructor
	 * @param _Context Context
	 * @param _Articles List of news articles
	 */
	public TickerListAdapterCompact(Context _Context, List<News> _Articles)
		{
		// getView is overridden, so ArrayAdapter never inflates from the resource id passed here;
		// the base class uses only the context and the article list.
		super(_Context, R.id.tvTickerCardTextBottom,_Articles);
		Logger.enter();
		// The inflater is created once and reused for every new row.
		m_inflater = LayoutInflater.from(getContext());
		// This cast requires the context to be an Activity, and any other Context throws
		// ClassCastException here. The activity owns the delete dialogs and is the thread target
		// for failure messages.
		m_Activity = (Activity) _Context;
		}

	@Override
	public View getView(int _iPosition, View _vConvertView, ViewGroup _vgParent)
		{
		Logger.enter();
		
		// ListView hands back only a convert view of the same type, so the holder read from getTag
		// below matches the type chosen here.
		int iViewType = getItemViewType(_iPosition);
		
		News article = getItem(_iPosition);
		
		// Only the holder for iViewType gets a value and the other stays null. The animation
		// switch below reads the same iViewType, so it never touches the null holder.
		ViewHolderShort holderShort = null;
		ViewHolderCompact holderCompact = null;

		switch (iViewType)
			{
			case 0:
				{
				// load list item from XML
				if(_vConvertView == null)
					{
					// Both types inflate the same layout and differ only in which container and
					// child ids they look up; this type uses the rlTickerCardCompactDefault set,
					// which includes the picture.
					_vConvertView = m_inflater.inflate(R.layout.item_ticker_card_compact,_vgParent,false);
					RelativeLayout rlContainer = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardCompactDefault);
					TextView tvTitle = (TextView) _vConvertView.findViewById(R.id.tvTickerCardCompactDefaultTitle);
					TextView tvDate = (TextView) _vConvertView.findViewById(R.id.tvTickerCardCompactDefaultDate);
					ImageView ivPicture = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardCompactDefaultPicture);
					ImageView ivDeleteEntry = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardDeleteIcon);
					holderCompact = new ViewHolderCompact(rlContainer, tvTitle, tvDate, ivPicture,ivDeleteEntry);
					
					holderCompact.rlContainer.setVisibility(View.VISIBLE);
					holderCompact.tvTitle.setText(article.getCaption());
					holderCompact.tvDate.setText(article.getFormatedTime());
					ImageLoader.getInstance().load(article, holderCompact.ivPicture);
					
					// The holder is stored on the row, so a recycled row skips the findViewById
					// lookups.
					_vConvertView.setTag(holderCompact);
					}
				else
					{
					holderCompact = (ViewHolderCompact) _vConvertView.getTag();
					}
				// These bindings run for new and recycled rows alike, because a recycled row still
				// shows the previous article.
				holderCompact.rlContainer.setVisibility(View.VISIBLE);
				holderCompact.tvTitle.setText(article.getCaption());
				// When dates are turned off, the date view is set to GONE. It is set back to
				// VISIBLE when dates are shown again.
				if(m_bShowRSSDate)
					{
					holderCompact.tvDate.setText(article.getFormatedTime());
					holderCompact.tvDate.setVisibility(View.VISIBLE);
					}
				else
					{
					holderCompact.tvDate.setVisibility(View.GONE);
					}
				// The picture is reloaded on each bind so that a recycled row shows this article's
				// image.
				ImageLoader.getInstance().load(article, holderCompact.ivPicture);

				// show/hide delete icon
				if (SlitteApp.isInUACGroup("Administratoren"))
					{
					// The listener and tag are set on every bind, so the tag always holds the
					// article now shown; onClick reads it back. When the icon is GONE it keeps its
					// old tag but receives no taps.
					holderCompact.ivDeleteEntry.setOnClickListener(this);
					holderCompact.ivDeleteEntry.setTag(article);
					holderCompact.ivDeleteEntry.setVisibility(View.VISIBLE);
					}
				else
					{
					holderCompact.ivDeleteEntry.setVisibility(View.GONE);
					}

				}
				break;
			case 1:
				{
				// load list item from XML
				if(_vConvertView == null)
					{
					_vConvertView = m_inflater.inflate(R.layout.item_ticker_card_compact,_vgParent,false);
					// The image-less type uses the rlTickerCardCompactShort ids from the same
					// layout and has no picture view.
					RelativeLayout rlContainer = (RelativeLayout) _vConvertView.findViewById(R.id.rlTickerCardCompactShort);
					TextView tvTitle = (TextView) _vConvertView.findViewById(R.id.tvTickerCardCompactShortTitle);
					TextView tvDate = (TextView) _vConvertView.findViewById(R.id.tvTickerCardCompactShortDate);
					ImageView ivDeleteEntry = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardDeleteIcon);
					holderShort = new ViewHolderShort(rlContainer, tvTitle, tvDate, ivDeleteEntry);

					holderShort.rlContainer.setVisibility(View.VISIBLE);
					holderShort.tvTitle.setText(article.getCaption());
					holderShort.tvDate.setText(article.getFormatedTime());
					
					_vConvertView.setTag(holderShort);
					}
				else
					{
					holderShort = (ViewHolderShort) _vConvertView.getTag();
					}
				holderShort.rlContainer.setVisibility(View.VISIBLE);
				holderShort.tvTitle.setText(article.getCaption());
				if(m_bShowRSSDate)
					{
					holderShort.tvDate.setText(article.getFormatedTime());
					holderShort.tvDate.setVisibility(View.VISIBLE);
					}
				else
					{
					holderShort.tvDate.setVisibility(View.GONE);
					}

				// show/hide delete icon
				if (SlitteApp.isInUACGroup("Administratoren"))
					{
					holderShort.ivDeleteEntry.setOnClickListener(this);
					holderShort.ivDeleteEntry.setTag(article);
					holderShort.ivDeleteEntry.setVisibility(View.VISIBLE);
					}
				else
					{
					holderShort.ivDeleteEntry.setVisibility(View.GONE);
					}
				}
				break;
			
			}
		
		// The animation plays once per article. The flag lives on the News object rather than the
		// row, so recycling or scrolling back does not replay it. Below API 11 nothing plays and
		// the flag stays false.
		if(!article.isHasAnimated() && Build.VERSION.SDK_INT >= 11)
			{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.ticker_list_item_anim);
			// The card container rlTickerCardCompact is looked up on each call instead of through
			// the holder.
			_vConvertView.findViewById(R.id.rlTickerCardCompact).startAnimation(anim);
			article.setHasAnimated(true);
			switch(iViewType)
				{
				case 0:
					// The delete icon, when visible, gets the same Animation instance so it moves
					// with the card.
					if (holderCompact.ivDeleteEntry.getVisibility() == View.VISIBLE)
						holderCompact.ivDeleteEntry.startAnimation(anim);
					break;
				case 1:
					if (holderShort.ivDeleteEntry.getVisibility() == View.VISIBLE)
						holderShort.ivDeleteEntry.startAnimation(anim);
					break;
				}
			}
		
		return _vConvertView;
		}

	/**
	 * If set to false, the date will not be visible
	 * @param _value
	 */
	public void setShowRSSDate(boolean _value)
		{
		// Only stores the flag and does not refresh the list. Rows already on screen keep their
		// date state until getView binds them again.
		m_bShowRSSDate = _value;
		}
	
	@Override
	public int getItemViewType(int position)
		{
		News article = getItem(position);
		
		// For example, an article with two image URLs on API 21 gives 0, while an article with a
		// null or empty URL list, or any article below API 11, gives 1.
		if(article.getImageUrls() != null && article.getImageUrls().size() > 0 && Build.VERSION.SDK_INT >= 11)
			return 0;
		else
			return 1;
		}
	
	@Override
	public int getViewTypeCount()
		{
		// This must equal the number of distinct values getItemViewType returns (0 and 1), so that
		// ListView keeps a separate recycle pool for each.
		return 2;
		}
	
	@Override
	public void onClick(View _view)
		{
		News news = null;
		try
			{
			// getView sets the tag to the article. A non-News tag fails the cast, is printed, and
			// leaves news null, so the tap does nothing.
			news = (News) _view.getTag();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		if (news != null)
			{
			// The id is copied into a final local so the anonymous listeners can still use it
			// after this click returns.
			final long newsID = news.getId();
			DialogManager.show(m_Activity,
					SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_title),
					SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_text),
					SlitteApp.getAppContext().getString(R.string.yes),
					new DialogInterface.OnClickListener()
						{

						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							// The delete call runs through TaskExecutor.executeAsynchronous, which
							// keeps it off the thread that handled the dialog button.
							TaskExecutor.executeAsynchronous(new Runnable()
								{

								@Override
								public void run()
									{
									SlitteDataConnector connector = new SlitteDataConnector();
									boolean result = connector.deleteTickerEntry(newsID);
									if (!result)
										{
										// The failure dialog is posted to the owner activity
										// because dialogs must be shown on the UI thread.
										m_Activity.runOnUiThread(new Runnable()
											{

											@Override
											public void run()
												{
												DialogManager.showOkDialog(m_Activity,
													SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_failure_text),
													null,
													false);
												}
											});
										}
									else
										{
										// On success the row is not removed here. Instead an
										// update-complete event is posted for the Ticker data
										// type, and this class does not change the adapter's list.
										EventBus.getInstance().post(new OnUpdateCompleteEvent(Globals.eDataTypes.Ticker, true));
										}
									}
								});

							}
						},
					SlitteApp.getAppContext().getString(R.string.no),
					null, true);
			}
		}

	/**
	 * View holder for displaying a news article with an image
	 */
	protected static class ViewHolderCompact
		{
		/** Main layout */
		public final RelativeLayout rlContainer;
		
		/** Article title */
		public final TextView tvTitle;
		
		/** Article date */
		public final TextView tvDate;
		
		/** Article image */
		public final ImageView ivPicture;

		/** Delete entry icon */
		public final ImageView ivDeleteEntry;
		
		/**
		 * Constructor
		 * @param _rlContainer Main layout
		 * @param _tvTitle Article title
		 * @param _tvDate Article date
		 * @param _ivPicture Article image
		 * @param _ivDeleteEntry Delete entry icon
		 */
		public ViewHolderCompact(
				RelativeLayout _rlContainer, TextView _tvTitle,
				TextView _tvDate, ImageView _ivPicture,
					ImageView _ivDeleteEntry)
			{
			super();
			rlContainer = _rlContainer;
			tvTitle = _tvTitle;
			tvDate = _tvDate;
			ivPicture = _ivPicture;
			ivDeleteEntry = _ivDeleteEntry;
			}
		
		}
	
	/**
	 * View holder for displaying a news article without an image
	 */
	protected static class ViewHolderShort
		{
		/** Main layout */
		public final RelativeLayout rlContainer;
		
		/** Article title */
		public final TextView tvTitle;
		
		/** Article date */
		public final TextView tvDate;

		/** Delete entry icon */
		public final ImageView ivDeleteEntry;

		/**
		 * Constructor
		 * @param _rlContainer Main layout
		 * @param _tvTitle Article title
		 * @param _tvDate Article date
		 * @param _ivDeleteEntry Delete entry icon
		 */
		public ViewHolderShort(
				RelativeLayout _rlContainer, TextView _tvTitle,
				TextView _tvDate, ImageView _ivDeleteEntry)
			{
			super();
			rlContainer = _rlContainer;
			tvTitle = _tvTitle;
			tvDate = _tvDate;
			ivDeleteEntry = _ivDeleteEntry;
			}
		
		}
	
	}
