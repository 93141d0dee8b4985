/*
 * Binds ticker news articles to a single text row layout with a title, a date, an icon and a
 * delete icon shown only to administrators. getView creates or reuses a ViewHolder, applies the
 * date flag stored by setShowRSSDate, and plays a one-time entry animation per article. onClick
 * turns a tap on the delete icon into a confirmed background deletion. When the deletion fails it
 * shows an error dialog on the UI thread, and when it succeeds it posts a ticker update event. The
 * context passed to the constructor must be an Activity.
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
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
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
public class TickerListAdapterShort extends ArrayAdapter<News> implements View.OnClickListener
{
	//=================================================================================================================
	// VARIABLES
	//=================================================================================================================

	/** True if date should be shown */
	private boolean m_bShowRSSDate = true;

	/** Owner activity */
	private Activity m_Activity = null;

	//=================================================================================================================
	// METHODS
	//=================================================================================================================
	/**
	 * Constructor
	 * @param _Context Context (activity)
	 * @param _Articles List of news articles
	 */
	public TickerListAdapterShort(Context _Context, List<News> _Articles)
		{
		// getView inflates item_ticker_card_short itself, so ArrayAdapter never uses the resource
		// id passed here.
		super(_Context, R.id.tvTickerCardTextBottom,_Articles);
		// This cast requires the context to be an Activity; that activity hosts the delete dialogs
		// and receives runOnUiThread calls.
		m_Activity = (Activity) _Context;
		Logger.enter();
		}

	@Override
	public View getView(int _iPosition, View _vConvertView, ViewGroup _vgParent)
		{
		Logger.enter();
		News article = getItem(_iPosition);

		ViewHolder holder = null;

		// load list item from XML
		if(_vConvertView == null)
			{
			// Inflating with a null root means the layout params on the XML root are not resolved
			// against a parent; ListView attaches the row later.
			_vConvertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ticker_card_short, null);
			TextView tvTitle = (TextView) _vConvertView.findViewById(R.id.tvTickerCardShortTitle);
			TextView tvDate = (TextView) _vConvertView.findViewById(R.id.tvTickerCardShortDate);
			ImageView ivIcon = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardShortIcon);
			ImageView ivDeleteEntry = (ImageView) _vConvertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
			// The listener and tag are set here at creation and again on each bind for
			// administrators, so a recycled row's tag is replaced with the current article before
			// it can be tapped.
			ivDeleteEntry.setOnClickListener(this);
			ivDeleteEntry.setTag(article);
			holder = new ViewHolder(tvTitle, tvDate, ivIcon, ivDeleteEntry);

			_vConvertView.setTag(holder);
			}
		else
			holder = (ViewHolder) _vConvertView.getTag();

		// show/hide delete icon
		if (SlitteApp.isInUACGroup("Administratoren"))
			{
			// Rebinding on every call keeps the icon's tag matched to the article this row now
			// shows.
			holder.ivDeleteEntry.setOnClickListener(this);
			holder.ivDeleteEntry.setTag(article);
			holder.ivDeleteEntry.setVisibility(View.VISIBLE);
			}
		else
			{
			holder.ivDeleteEntry.setVisibility(View.GONE);
			}

		// Title and date are rebound on every call because a recycled row still carries the
		// previous article's text.
		holder.tvTitle.setText(article.getCaption());
		if(m_bShowRSSDate)
			{
			holder.tvDate.setText(article.getFormatedTime());
			holder.tvDate.setVisibility(View.VISIBLE);
			holder.ivIcon.setVisibility(View.VISIBLE);
			}
		else
			{
			// Turning dates off also hides the icon. Both views are shown again when dates are
			// turned back on.
			holder.tvDate.setVisibility(View.GONE);
			holder.ivIcon.setVisibility(View.GONE);
			}

		// create animation
		if(!article.isHasAnimated() && Build.VERSION.SDK_INT >= 11)
			{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.ticker_list_item_anim);
			_vConvertView.findViewById(R.id.rlTickerCardShort).startAnimation(anim);
			// The visible delete icon shares the card's Animation instance so the two move
			// together.
			if (holder.ivDeleteEntry.getVisibility() == View.VISIBLE)
				holder.ivDeleteEntry.startAnimation(anim);
			article.setHasAnimated(true);
			}
		
		return _vConvertView;
		}

	public void setShowRSSDate(boolean _value)
		{
		// Only stores the flag; it takes effect as getView rebinds rows, and nothing here
		// refreshes the list.
		m_bShowRSSDate = _value;
		}

	@Override
	public void onClick(View _view)
		{
		News news = null;
		try
			{
			// The tag is the article set in getView. A failed cast is printed and leaves news
			// null, and then no dialog appears.
			news = (News) _view.getTag();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		if (news != null)
			{
			// The id is captured in a final local for use inside the anonymous listener and the
			// background task.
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
							// Deletion runs through TaskExecutor.executeAsynchronous after the
							// user confirms with the yes button.
							TaskExecutor.executeAsynchronous(new Runnable()
								{

								@Override
								public void run()
									{
									SlitteDataConnector connector = new SlitteDataConnector();
									boolean result = connector.deleteTickerEntry(newsID);
									if (!result)
										{
										// The error dialog is posted to the activity's UI thread
										// because this code runs on the background task.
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
										// On success an update-complete event for Ticker is
										// posted; the adapter's own list is left unchanged here.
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
	 * Holds the row's child views and is stored as the row tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	protected static class ViewHolder
		{
		/** Article title */
		public final TextView tvTitle;

		/** Article date */
		public final TextView tvDate;

		/** Article icon */
		public final ImageView ivIcon;

		/** Delete entry icon */
		public final ImageView ivDeleteEntry;

		/**
		 * Constructor
		 * @param _tvTitle
		 * 	Article title
		 * @param _tvDate
		 * 	Article date
		 * @param _ivIcon
		 * 	Article icon
    * @param _ivDeleteEntry
    *    Delete entry icon
		 */
		public ViewHolder(TextView _tvTitle, TextView _tvDate,
				ImageView _ivIcon, ImageView _ivDeleteEntry)
			{
			super();
			tvTitle = _tvTitle;
			tvDate = _tvDate;
			ivIcon = _ivIcon;
      ivDeleteEntry = _ivDeleteEntry;
			}
		}
	}
