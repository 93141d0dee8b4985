/*
 * Shows an order as a list where each row is a group of identical Article copies, so a group's
 * size is its quantity. Tapping a row expands or collapses a drop-down whose plus and minus
 * buttons add a copy of the group's first article or remove the last one. Three click listeners
 * are created once in the constructor and shared by every row; they find their group through view
 * tags that getView sets. After every change updatePrice reports the new total through
 * IOrderUpdate, and in some app modes an OnPaymentViewUpdateEvent is posted. Adding can be blocked
 * by a check against the person's available amount.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.helpers.ExpandCollapseAnimation;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IOrderUpdate;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnPaymentViewUpdateEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderAdapter extends ArrayAdapter<ArrayList<Article>>
{
    // #region members

    private static final int DROP_DOWN_TIME = 100;
    private Activity 		 m_activity		= null;
    private LayoutInflater	 m_LayoutInflater	= null;
    private ImageLoader		 m_ImageLoader		= null;

    private View.OnClickListener	m_Listener				= null;
    private View.OnClickListener	m_PlusOnClickListener		= null;
    private View.OnClickListener	m_MinusOnClickListener	= null;

    private IOrderUpdate	m_callback				= null;

    /**
     * List that hosts this adapter; it receives the item-click listener and its height is compared
     * with the drop-down's bottom.
     */
    private ListView		m_lvOrders				= null;
    /**
     * Last tapped row position; -1 until a row is tapped.
     */
    private int			m_iSelectedPosition		= -1;
    private PayBitSystemConnector m_pbscSystemConnector	= null;

    /**
     * Insufficient-balance dialog, kept so a new one appears only when none is showing.
     */
    private Dialog			m_dialog					= null;

    // #endregion

    // #region constructor

    public OrderAdapter(ListView _lvOrders, Activity _activity, LinkedHashMap<String, ArrayList<Article>> _lhmArticles, IOrderUpdate _callback)
    {
        // The map's values are copied in insertion order into a new list owned by the base
        // adapter, so adapter add/remove change that list and not the map; each group list is
        // still the same object as in the map, so plus and minus also change the map's groups.
        super(_activity, R.layout.item_order_article, new ArrayList<ArrayList<Article>>(_lhmArticles.values()));
        Logger.enter();

        this.m_lvOrders = _lvOrders;
        this.m_activity = _activity;
        m_ImageLoader = ImageLoader.getInstance();
        m_LayoutInflater = (LayoutInflater) SlitteApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_pbscSystemConnector = PayBitSystemConnector.getInstance();
        this.m_callback = _callback;
        this.m_lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId)
            {
                // Redraws only when a different row is tapped.
                if (m_iSelectedPosition != _iPosition)
                {
                    m_iSelectedPosition = _iPosition;
                    notifyDataSetChanged();
                }
            }
        });

        m_Listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View _view)
            {
                // Row views carry their ViewHolderOrderList as tag; the index check skips a holder
                // whose position lies past the current group count.
                if (_view.getTag() != null)
                {
                    ViewHolderOrderList holder = (ViewHolderOrderList) _view.getTag();

                    if (holder.iIndex < getCount() && holder.article != null)
                    {
                        Article article = holder.article;

                        View vDropDown = holder.vDropDown;
                        TextView tvExpandCount = holder.tvExpandCount;
                        // An unselected article expands: the background changes, the count label
                        // is refreshed, the drop-down is measured to wrap its content and animated
                        // open, and the selected flag is set so getView keeps the row open after
                        // rebinding.
                        if (!article.isSelected())
                        {
                            // 2 marks an article of an invalid table
                            if (article.getTableCheck() != 2)
                            {
                                _view.setBackgroundResource(R.color.list_expend_color);
                            }

                            setCountText(tvExpandCount, holder.iIndex, false, false);

                            ExpandCollapseAnimation.setHeightForWrapContent(m_activity, vDropDown);
                            // Bottom edge the drop-down would reach once open, compared with the
                            // list's height.
                            int iDropDownBottom = _view.getBottom() + vDropDown.getLayoutParams().height;
                            ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(vDropDown, DROP_DOWN_TIME);
                            int iListHeight = m_lvOrders.getHeight();
                            if (iDropDownBottom > iListHeight)
                            {
                                expandAni.setAnimationListener(new Animation.AnimationListener()
                                {

                                    @Override
                                    public void onAnimationStart(Animation animation)
                                    {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation)
                                    {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                    }
                                });
                            }
                            vDropDown.startAnimation(expandAni);
                            article.setSelected(true);
                        }
                        else
                        {
                            // Collapsing restores the normal background, starts the same animation
                            // type on the drop-down and clears the selected flag.
                            if (article.getTableCheck() != 2)
                            {
                                _view.setBackgroundResource(R.color.background_color);
                            }

                            ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(vDropDown, DROP_DOWN_TIME);
                            vDropDown.startAnimation(expandAni);
                            article.setSelected(false);
                        }
                    }
                }
            }
        };
        this.m_PlusOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View _view)
            {
                if (_view.getTag() != null)
                {
                    // Buttons carry their group's position as an Integer tag, refreshed on every
                    // getView.
                    int iIndex = (Integer) _view.getTag();
                    ArrayList<Article> alArticles = OrderAdapter.this.getItem(iIndex);
                    Article article = OrderAdapter.this.getItem(iIndex).get(0);
                    PersonData personData = SlitteApp.getPersonData();

                    // The balance check runs only when settings do not skip account checks, the
                    // app is not in pro mode and the net-payment preference is on (default false).
                    boolean bSkipAccountCheck = SlitteApp.getSettings() != null && SlitteApp.getSettings().getSkipAccountCheck() != 0;

                    boolean bNetPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);
                    if (!bSkipAccountCheck && !SlitteApp.isSlittePro() && bNetPaymentActivated)
                    {
                        // Starting at -1 makes a missing person count as insufficient, which
                        // forces the refresh below.
                        int iSum = -1;
                        if (personData != null)
                        {
                            // Available amount minus what this person already ordered minus one
                            // more copy, all in cents; e.g. 1000 - 800 - 250 = -50.
                            iSum = personData.getAmountAvailable() - getOrderPrice(personData.getPersonId()) - article.getTotalPrice(false);
                        }
                        if (iSum < 0)
                        {
                            // refresh the person data and check again
                            PayBitSystemConnector.getInstance().updatePersonData();
                            // If the person data is still null after the update, the check is
                            // passed and the copy is added.
                            personData = SlitteApp.getPersonData();
                            if (personData != null)
                            {
                                iSum = personData.getAmountAvailable() - getOrderPrice(personData.getPersonId()) - article.getTotalPrice(false);
                                if (iSum < 0)
                                {
                                    // The shortfall is shown positive in units: -50 becomes 0.50,
                                    // then a non-breaking space and the euro sign; %1.2f follows
                                    // the default locale, so the separator may be a comma.
                                    String strAmount = String.format("%1.2f", ((float) iSum * -1 / 100)) + "\u00A0\u20AC";
                                    // A dialog is created only when none exists or the previous
                                    // one is no longer showing, so repeated taps do not stack
                                    // dialogs.
                                    if (m_dialog == null)
                                    {
                                        m_dialog = DialogManager.showOkDialog(m_activity,
                                                SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount), null,
                                                true);
                                    }
                                    else if (!m_dialog.isShowing())
                                    {
                                        m_dialog = DialogManager.showOkDialog(m_activity,
                                                SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount), null,
                                                true);
                                    }
                                    // Returning here leaves the order and the view unchanged.
                                    return;
                                }
                            }
                        }
                    }

                    // The copy is made from the group's first article and starts unselected, so it
                    // carries no expanded state.
                    Article newOrderArticle = new Article(article);
                    newOrderArticle.setSelected(false);
                    alArticles.add(newOrderArticle);
                    updatePrice();

                    // The count label is found through the button's parent, so the button and
                    // tvExpandCount must share that parent.
                    View vParent = (View) _view.getParent();
                    TextView tvExpandCount = (TextView) vParent.findViewById(R.id.tvExpandCount);

                    setCountText(tvExpandCount, iIndex, false, false);

                    // The event is posted only when SlitteApp.isTKWY() or isDeliverService() is
                    // true.
                    if (SlitteApp.isTKWY() || SlitteApp.isDeliverService())
                    {
                        OnPaymentViewUpdateEvent event = new OnPaymentViewUpdateEvent(0);
                        EventBus.getInstance().post(event);
                    }

                    notifyDataSetChanged();
                }
            }
        };
        this.m_MinusOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View _view)
            {
                if (_view.getTag() != null)
                {
                    int iIndex = (Integer) _view.getTag();
                    ArrayList<Article> alArticles = OrderAdapter.this.getItem(iIndex);
                    Article article = null;
                    if (!isEmpty())
                    {
                        article = OrderAdapter.this.getItem(iIndex).get(0);
                    }
                    if (article != null && alArticles != null)
                    {
                        boolean bArticleDeleted = false;
                        if (!alArticles.isEmpty())
                        {
                            // The last copy is removed; the first copy, which the row displays,
                            // goes only when it is the only one left.
                            alArticles.remove(alArticles.size() - 1);
                        }
                        // An emptied group is removed from the adapter, which shifts the positions
                        // of later rows, and cleanUpOrder is called.
                        if (alArticles.isEmpty())
                        {
                            remove(alArticles);
                            OrderArticleResManager.getInstance().cleanUpOrder();
                            bArticleDeleted = true;
                        }
                        updatePrice();
                        // With no group left, the screen is left via onBackPressed and the order
                        // is cleared with -1L; the return skips notifyDataSetChanged.
                        if (isEmpty())
                        {
                            m_activity.onBackPressed();
                            OrderArticleResManager.getInstance().clearOrder(-1L);
                            return;
                        }
                        else
                        {
                            if (SlitteApp.isTKWY() || SlitteApp.isDeliverService())
                            {
                                OnPaymentViewUpdateEvent event = new OnPaymentViewUpdateEvent(0);
                                EventBus.getInstance().post(event);
                            }

                            // The count label is updated only while the group still exists, since
                            // after a removal iIndex points at another row or past the end.
                            if (!isEmpty() && !bArticleDeleted)
                            {
                                View vParent = (View) _view.getParent();
                                TextView tvExpandCount = (TextView) vParent.findViewById(R.id.tvExpandCount);

                                setCountText(tvExpandCount, iIndex, false, false);
                            }
                        }
                    }
                    // Redrawing re-tags every row with its current position.
                    notifyDataSetChanged();
                }
            }
        };
        // Reports the starting total as soon as the adapter is built.
        updatePrice();
    }

    // #endregion

    // #region event handler

    @Override
    public View getView(int _iPosition, View _view, ViewGroup _parent)
    {
        ViewHolderOrderList viewHolder;
        ArrayList<Article> alArticles = OrderAdapter.this.getItem(_iPosition);

        // A row is inflated and wired once; recycled rows get their holder back from the tag and
        // keep the shared listeners from the constructor.
        if (_view == null)
        {
            _view = m_LayoutInflater.inflate(R.layout.item_order_article, null);

            viewHolder = new ViewHolderOrderList();
            viewHolder.ivImage = (ImageView) _view.findViewById(R.id.ivImage);
            viewHolder.tvCount = (TextView) _view.findViewById(R.id.tvCount);
            viewHolder.tvName = (TextView) _view.findViewById(R.id.tvName);
            viewHolder.tvPrice = (TextView) _view.findViewById(R.id.tvPrice);
            viewHolder.tvOptions = (TextView) _view.findViewById(R.id.tvOptions);
            viewHolder.tvPersonId = (TextView) _view.findViewById(R.id.tvPersonId);
            viewHolder.vDropDown = _view.findViewById(R.id.rlArticleChild);
            viewHolder.btnMinus = (Button) _view.findViewById(R.id.btnMinus);
            viewHolder.btnMinus.setOnClickListener(m_MinusOnClickListener);
            viewHolder.tvExpandCount = (TextView) _view.findViewById(R.id.tvExpandCount);
            viewHolder.btnPlus = (Button) _view.findViewById(R.id.btnPlus);
            viewHolder.btnPlus.setOnClickListener(m_PlusOnClickListener);
            // Set again on every bind below, because recycled views move between positions.
            viewHolder.iIndex = _iPosition;

            _view.setOnClickListener(m_Listener);
            _view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolderOrderList) _view.getTag();
        }
        if (alArticles != null && alArticles.size() > 0)
        {
            // The first copy stands for the whole group; every later copy is made from it by the
            // plus button.
            Article article = alArticles.get(0);
            viewHolder.article = article;
            viewHolder.iIndex = _iPosition;
            viewHolder.btnMinus.setTag(Integer.valueOf(_iPosition));
            viewHolder.btnPlus.setTag(Integer.valueOf(_iPosition));

            m_ImageLoader.load(article, viewHolder.ivImage);

            // The count column shows the group size, e.g. three copies give "3x".
            viewHolder.tvCount.setText(alArticles.size() + "x");
            viewHolder.tvName.setText(article.getArticleName());

            // Price of one copy in cents, e.g. 450 shows as "4.50 €"; zero or less hides the label
            // but keeps its space, unlike GONE.
            if (article.getTotalPrice(false) > 0)
            {
                viewHolder.tvPrice.setText(String.format("%1.2f", ((float) article.getTotalPrice(false) / 100)) + " \u20AC");
                viewHolder.tvPrice.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.tvPrice.setVisibility(View.INVISIBLE);
            }

            ArrayList<ArticleOption> alArticleOptions = article.getArticleOptions();
            // Only checked options are listed, one per line; a list with none checked leaves an
            // empty visible label, while a null list hides it.
            if (alArticleOptions != null)
            {
                String strOptions = "";
                for (ArticleOption articleOption : alArticleOptions)
                {
                    if (articleOption.isChecked())
                    {
                        if (strOptions.length() > 0)
                        {
                            strOptions += "\n";
                        }
                        strOptions += articleOption.getArticleOptionName();
                    }
                }
                viewHolder.tvOptions.setText(strOptions);
                viewHolder.tvOptions.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.tvOptions.setVisibility(View.GONE);
            }

            if (article.getPersonId() != null)
            {
                viewHolder.tvPersonId.setText(article.getPersonId());
                viewHolder.tvPersonId.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.tvPersonId.setVisibility(View.GONE);
            }

            // Height is reset on every bind so a recycled row never keeps another row's expanded
            // height.
            viewHolder.vDropDown.getLayoutParams().height = 0;

            // The row stays collapsed unless its article is selected or matches m_iSelectedID.
            if (!article.isSelected() && article.getArticleId() != m_iSelectedID)
            {
                _view.setBackgroundResource(R.color.background_color);
                viewHolder.vDropDown.setVisibility(View.GONE);
            }
            else
            {
                _view.setBackgroundResource(R.color.list_expend_color);
                ExpandCollapseAnimation.setHeightForWrapContent(m_activity, viewHolder.vDropDown);
                viewHolder.vDropDown.setVisibility(View.VISIBLE);
                // A pending m_iSelectedID is applied once: after setSelectedID(42) the row of
                // article 42 opens, is marked selected, and the ID drops back to 0 so later binds
                // rely on the selected flag.
                if (m_iSelectedID != 0 && article.getArticleId() == m_iSelectedID)
                {
                    article.setSelected(true);
                    m_iSelectedID = 0;
                }
            }
            // Applied last, so the invalid-table colour overrides either background set above.
            if (article.getTableCheck() == 2)
            {
                _view.setBackgroundResource(R.color.article_grey_invalid_table);
            }

            setCountText(viewHolder.tvExpandCount, _iPosition, false, false);
        }

        return _view;
    }

    /**
     * Both callers pass false for both flags, so the text is the count, "x " and the chosen
     * string, e.g. "3x " plus chosen; the other branches spell the number out or grey it through
     * HTML.
     */
    private void setCountText(TextView _textView, int _iIndex, boolean _bNumberAsText, boolean _bGreyNumber)
    {
        Logger.enter("setCountText Index: " + _iIndex);
        int iCount = 0;
        ArrayList<Article> alArticles = OrderAdapter.this.getItem(_iIndex);
        if (alArticles != null)
        {
            iCount = alArticles.size();
        }
        // A missing or empty group hides the label and clears its text.
        if (iCount > 0)
        {
            if (iCount == 1)
            {
                if (_bNumberAsText)
                {
                    _textView.setText(SlitteApp.getAppContext().getString(R.string.chosen));
                }
                else
                {
                    if (_bGreyNumber)
                    {
                        _textView.setText(Html.fromHtml("<font color='" + SlitteApp.getAppContext().getResources().getColor(R.color.grey) + "'>"
                                + iCount + "x </font>" + SlitteApp.getAppContext().getString(R.string.chosen)));
                    }
                    else
                    {
                        _textView.setText(iCount + "x " + SlitteApp.getAppContext().getString(R.string.chosen));
                    }
                }
            }
            else
            {
                if (_bNumberAsText)
                {
                    _textView.setText(StaticMethods.numberToString(SlitteApp.getAppContext(), iCount)
                            + SlitteApp.getAppContext().getString(R.string.times) + SlitteApp.getAppContext().getString(R.string.chosen));
                }
                else
                {
                    if (_bGreyNumber)
                    {
                        _textView.setText(Html.fromHtml("<font color='" + SlitteApp.getAppContext().getResources().getColor(R.color.grey) + "'>"
                                + iCount + "x </font>" + SlitteApp.getAppContext().getString(R.string.chosen)));
                    }
                    else
                    {
                        _textView.setText(iCount + "x " + SlitteApp.getAppContext().getString(R.string.chosen));
                    }
                }
            }
            _textView.setVisibility(View.VISIBLE);
        }
        else
        {
            _textView.setVisibility(View.GONE);
            _textView.setText("");
        }
    }

    // #endregion

    private static class ViewHolderOrderList
    {
        /**
         * Child views of one row, plus the group's first article and position, which getView sets
         * and the row click listener reads.
         */
        ImageView	ivImage;
        TextView	tvCount;
        TextView	tvName;
        TextView	tvPrice;
        TextView	tvOptions;
        TextView	tvPersonId;
        View		vDropDown;
        Button	btnMinus;
        Button	btnPlus;
        TextView	tvExpandCount;
        Article	article;
        int		iIndex;
    }

    /**
     * Sums copy prices in cents over all groups, skipping invalid-table articles; a null person ID
     * counts everyone, otherwise only articles with an equal person ID, so articles without one
     * are left out.
     */
    public int getOrderPrice(String _strPersonId)
    {
        Logger.enter();
        int iPriceTotal = 0;
        for (int i = 0; i < getCount(); i++)
        {
            ArrayList<Article> alArticles = getItem(i);
            for (Article article : alArticles)
            {
                if (article.getTableCheck() != 2)
                {
                    if (_strPersonId == null || (article.getPersonId() != null && article.getPersonId().equals(_strPersonId)))
                    {
                        iPriceTotal += article.getTotalPrice(false);
                    }
                }
            }
        }
        return iPriceTotal;
    }

    /**
     * Article ID to open on the next bind; 0 means none pending, and getView resets it to 0 once
     * applied.
     */
    private int	m_iSelectedID = 0;
    public void setSelectedID(int _iSelectedID)
    {
        m_iSelectedID = _iSelectedID;
    }

    /**
     * Unlike getOrderPrice, this total counts invalid-table articles and every person.
     */
    private void updatePrice()
    {
        Logger.enter();
        int iPriceTotal = 0;
        for (int i = 0; i < getCount(); i++)
        {
            ArrayList<Article> alArticles = getItem(i);
            for (Article article : alArticles)
            {
                iPriceTotal += article.getTotalPrice(false);
            }
        }
        if (m_callback != null)
        {
            // Cents become units with two decimals, e.g. 1250 gives 12.50, then a non-breaking
            // space and the euro sign.
            m_callback.updateTotalPrice(String.format("%1.2f", ((float) iPriceTotal / 100)) + "\u00A0\u20AC");
        }
    }
}
