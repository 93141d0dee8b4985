/*
 * Turns a list of OrderAtSameDayItem into account booking cards. Each day becomes one card with a
 * date header, holding one row per OrderAtSameTimeItem with its time. Under each time there is one
 * line per OrderItem with count, name plus extras, and price. getView inflates all nested child
 * views anew on every call; a recycled card keeps only its holder, and its time rows are removed
 * and rebuilt. Both branches of getView repeat the same rendering steps, so a change to how a line
 * looks has to be made in both.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.OrderAtSameDayItem;
import com.Renrivo.android.slitte.data.model.OrderAtSameTimeItem;
import com.Renrivo.android.slitte.data.model.OrderItem;

import java.util.List;

public class AccountCardAdapter extends ArrayAdapter<OrderAtSameDayItem>
{

	public AccountCardAdapter(Context _context, List<OrderAtSameDayItem> _list)
	{
		// The resource argument is a view id, not a layout; getView is overridden and inflates its
		// own layouts, so ArrayAdapter never uses it to build views.
		super(_context, R.id.tvAccountCardTimestamp, _list);
		Logger.enter();

	}

	/**
	 * Caches the card's header text and its container of time rows in the view tag, so a recycled
	 * card skips those lookups.
	 */
	private class ViewHolderLevelOne
	{
		TextView			tvTimestamp;
		LinearLayout		llOrderTimes;
	}


	@Override
	public View getView(int _iPosition, View _vConvertView, ViewGroup _parent)
	{
		Logger.enter();
		ViewHolderLevelOne viewLevelOne;

		// Points in turn to each time row's container of order lines.
		LinearLayout llOrderItems;
		if (_vConvertView == null)
		{
			viewLevelOne = new ViewHolderLevelOne();
			// Inflated with a null parent, so layout params from the root of the XML are not
			// applied.
			_vConvertView = LayoutInflater.from(getContext()).inflate(R.layout.item_account_booking_card, null);
			viewLevelOne.tvTimestamp = (TextView) _vConvertView.findViewById(R.id.tvAccountCardTimestamp);
			viewLevelOne.llOrderTimes = (LinearLayout) _vConvertView.findViewById(R.id.llAccountCardBookings);



			// The order time is divided by 1000 before formatting, e.g. 1500000000000 becomes
			// 1500000000.
			viewLevelOne.tvTimestamp.setText(StaticMethods.getTimeStringGermanLocal(getItem(_iPosition).getOrderTime()
					.getTime() / 1000, false, false, true, true, true));


			// Every time group gets a freshly inflated row; nothing below the card level is
			// recycled.
			for (int i = 0; i < ((OrderAtSameDayItem) getItem(_iPosition)).getAllOrdersOfTheDay().size(); i++)
			{
				OrderAtSameTimeItem orderTime = (OrderAtSameTimeItem) (((OrderAtSameDayItem) getItem(_iPosition))
						.getAllOrdersOfTheDay().get(i));
				View vTime = LayoutInflater.from(getContext()).inflate(R.layout.item_account_booking_card_time, null);
				((TextView) vTime.findViewById(R.id.tvAccountCardTime)).setText(StaticMethods
						.getTimeStringGermanLocal(orderTime.getOrderTime().getTime() / 1000, true, false, false, false,
								true));

				llOrderItems = (LinearLayout) vTime.findViewById(R.id.llAccountCardOrderItems);
				for (int j = 0; j < ((OrderAtSameTimeItem) ((OrderAtSameDayItem) getItem(_iPosition))
						.getAllOrdersOfTheDay().get(i)).getAllOrders().size(); j++)
				{
					OrderItem orderItem = (OrderItem) ((OrderAtSameTimeItem) ((OrderAtSameDayItem) getItem(_iPosition))
							.getAllOrdersOfTheDay().get(i)).getAllOrders().get(j);
					View vOrder = LayoutInflater.from(getContext()).inflate(
							R.layout.item_account_booking_card_order_item, null);

					// The count label is shown only for more than one article, e.g. 3 shows "3x".
					// Counts of 1 or less set it GONE, so it takes no space.
					if (orderItem.getArticleCount() > 1)
					{
						((TextView) vOrder.findViewById(R.id.tvAccountCardItemCount)).setText(orderItem
								.getArticleCount() + "x");
						vOrder.findViewById(R.id.tvAccountCardItemCount).setVisibility(View.VISIBLE);
					}
					else
					{
						vOrder.findViewById(R.id.tvAccountCardItemCount).setVisibility(View.GONE);
					}

					// Extras follow a comma, and each "<br>" in them becomes ", ", e.g. "Cola"
					// with "large<br>ice" reads "Cola, large, ice".
					String strExtras = "";
					if (!TextUtils.isEmpty(orderItem.getExtraText()))
					{
						strExtras = ", " + orderItem.getExtraText().replace("<br>", ", ");
					}
					SpannableString span = new SpannableString(orderItem.getOrderText() + strExtras);
					// Only the order text is bold; the appended extras stay regular. The price
					// below is printed with %1.2f, two decimals in the default locale, so 3.5
					// shows as 3.50 or 3,50.
					span.setSpan(new StyleSpan(Typeface.BOLD), 0, orderItem.getOrderText().length(), 0);
					((TextView) vOrder.findViewById(R.id.tvAccountCardItemName)).setText(span,
							TextView.BufferType.SPANNABLE);
					((TextView) vOrder.findViewById(R.id.tvAccountCardItemPrice)).setText(String.format("%1.2f",
							orderItem.getArticlePrice()));
					llOrderItems.addView(vOrder);
				}

				viewLevelOne.llOrderTimes.addView(vTime);

			}
			// Stores the holder so that a later call with this view takes the else branch.
			_vConvertView.setTag(viewLevelOne);
		}
		else
		{
			viewLevelOne = (ViewHolderLevelOne) _vConvertView.getTag();

			viewLevelOne.tvTimestamp.setText(StaticMethods.getTimeStringGermanLocal(getItem(_iPosition).getOrderTime()
					.getTime() / 1000, false, false, true, true, true));

			// A recycled card still holds the previous item's time rows; without clearing them,
			// the new rows would be appended after the old ones.
			viewLevelOne.llOrderTimes.removeAllViews();

			for (int i = 0; i < ((OrderAtSameDayItem) getItem(_iPosition)).getAllOrdersOfTheDay().size(); i++)
			{
				OrderAtSameTimeItem orderTime = (OrderAtSameTimeItem) (((OrderAtSameDayItem) getItem(_iPosition))
						.getAllOrdersOfTheDay().get(i));
				View vTime = LayoutInflater.from(getContext()).inflate(R.layout.item_account_booking_card_time, null);
				((TextView) vTime.findViewById(R.id.tvAccountCardTime)).setText(StaticMethods
						.getTimeStringGermanLocal(orderTime.getOrderTime().getTime() / 1000, true, false, false, false,
								true));

				llOrderItems = (LinearLayout) vTime.findViewById(R.id.llAccountCardOrderItems);
				for (int j = 0; j < ((OrderAtSameTimeItem) ((OrderAtSameDayItem) getItem(_iPosition))
						.getAllOrdersOfTheDay().get(i)).getAllOrders().size(); j++)
				{
					OrderItem orderItem = (OrderItem) ((OrderAtSameTimeItem) ((OrderAtSameDayItem) getItem(_iPosition))
							.getAllOrdersOfTheDay().get(i)).getAllOrders().get(j);
					View vOrder = LayoutInflater.from(getContext()).inflate(
							R.layout.item_account_booking_card_order_item, null);

					if (orderItem.getArticleCount() > 1)
					{
						((TextView) vOrder.findViewById(R.id.tvAccountCardItemCount)).setText(orderItem
								.getArticleCount() + "x");
						vOrder.findViewById(R.id.tvAccountCardItemCount).setVisibility(View.VISIBLE);
					}
					else
					{
						vOrder.findViewById(R.id.tvAccountCardItemCount).setVisibility(View.GONE);
					}

					String strExtras = "";
					if (!TextUtils.isEmpty(orderItem.getExtraText()))
					{
						strExtras = ", " + orderItem.getExtraText().replace("<br>", ", ");
					}
					SpannableString span = new SpannableString(orderItem.getOrderText() + strExtras);
					span.setSpan(new StyleSpan(Typeface.BOLD), 0, orderItem.getOrderText().length(), 0);
					((TextView) vOrder.findViewById(R.id.tvAccountCardItemName)).setText(span,
							TextView.BufferType.SPANNABLE);
					((TextView) vOrder.findViewById(R.id.tvAccountCardItemPrice)).setText(String.format("%1.2f",
							orderItem.getArticlePrice()));
					llOrderItems.addView(vOrder);
				}

				viewLevelOne.llOrderTimes.addView(vTime);

			}
			// Sets the tag to the same holder it already held.
			_vConvertView.setTag(viewLevelOne);
		}


		return _vConvertView;
	}
}
