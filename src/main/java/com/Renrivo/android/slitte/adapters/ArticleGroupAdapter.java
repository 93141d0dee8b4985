/*
 * Feeds a two-column list in which each row holds a left and a right article group, shown as cards
 * with an image, a name and a count line. setArticleGroups queries the database once per non-null
 * element. It fills six parallel arrays indexed by row position: the article whose image is shown,
 * the article count and the group count, for each column. getView then reads these arrays by
 * position, so they must always be rebuilt together with the adapter's rows, which
 * setArticleGroups does. Tapping a card animates it and starts ArticleActivity for a result
 * through the owning activity, using m_resultCode as the request code.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.ArticleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.TwoColumnListObject;

import java.util.ArrayList;

public class ArticleGroupAdapter
	extends ArrayAdapter<TwoColumnListObject<ArticleGroup>>
{			
	/**
	 * Left-column data per row: article totals here, sub-group totals and image-carrying articles
	 * below. The three arrays that follow hold the same data for the right column.
	 */
	private int[] 							m_iaArticleCounts = null;	
	private int[] 							m_iaArticleGroupCounts = null;
	private Article[]						m_ArticleImageIds = null;
	private int[] 							m_iaArticleCountsRight = null;	
	private int[] 							m_iaArticleGroupCountsRight = null;
	private Article[]						m_ArticleImageIdsRight = null;
	private LayoutInflater					m_LayoutInflater = null;
	private ImageLoader						m_ImageLoader = null;
	private boolean							m_bLoadImages = false;
	private View.OnClickListener            m_LeftListener = null;
	private View.OnClickListener			m_RightListener = null;
	/**
	 * Request code passed to startActivityForResult. It defaults to 1 and can be changed with
	 * setResultCode.
	 */
	private int								m_resultCode = 1;
	private Activity 						m_activity;
	
    /**
     * Database queries for every row run directly inside this constructor, before the click
     * listeners exist.
     */
    public ArticleGroupAdapter(Activity _activity, ArrayList<TwoColumnListObject<ArticleGroup>> alAtricleGroups, boolean _bLoadImages) 
    {
    	super(_activity, R.layout.articlegroup_container, alAtricleGroups);
    	
    	m_activity = _activity;
    	
    	Logger.enter();
    	
    	m_ImageLoader = ImageLoader.getInstance();
        m_LayoutInflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setArticleGroups(alAtricleGroups, _bLoadImages);
        
        // The listener is registered on the rlTickerCardLeft card itself, and View.findViewById
        // matches the view's own id, so the animation runs on the tapped card.
        m_LeftListener = new View.OnClickListener() 
    	{			
    		@Override
    		public void onClick(View _view) 
    		{
                Animation a = AnimationUtils.loadAnimation(_view.getContext(), R.anim.ticker_item_click_anim);
                _view.findViewById(R.id.rlTickerCardLeft).startAnimation(a);
    			
    			startArticleActivity(_view);
    		}
    	};    	
    	
		m_RightListener = new View.OnClickListener() 
    	{			
    		@Override
    		public void onClick(View _view) 
    		{
                Animation a = AnimationUtils.loadAnimation(_view.getContext(), R.anim.ticker_item_click_anim); 
                _view.findViewById(R.id.rlTickerCardRight).startAnimation(a);
                
    			startArticleActivity(_view);
    		}
    	};
    }
    
    private void startArticleActivity(View _clickedView)
    {
    	Logger.enter();
    	
    	// The tag is the ArticleGroup that getView set on this card.
    	final ArticleGroup articleGroup = (ArticleGroup)_clickedView.getTag();
    	
        final Intent audienceDetailIntent = new Intent(_clickedView.getContext(), ArticleActivity.class);  
    	audienceDetailIntent.putExtra("INTENT_EXTRA_ARTICLEGROUP_DATA", articleGroup);
		
		// Check if is equal or higher to android 4.1
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{		    
			// The new activity scales up from a rectangle covering the whole tapped card.
			ActivityOptions opt = ActivityOptions.makeScaleUpAnimation(_clickedView, 0, 0, _clickedView.getWidth(), _clickedView.getHeight());
			Bundle bnd = opt.toBundle();
			// The result arrives in m_activity's onActivityResult under m_resultCode.
			m_activity.startActivityForResult(audienceDetailIntent,m_resultCode,bnd);
		}
		else
		{			
			m_activity.startActivityForResult(audienceDetailIntent,m_resultCode);
		}
    }
    
	public void setArticleGroups(ArrayList<TwoColumnListObject<ArticleGroup>> _alArticleGroups, boolean _bLoadImages)
	{
		Logger.enter();
		
		// A copy is taken first because ArrayAdapter uses the list given to its constructor as its
		// backing store. clear() would otherwise empty the caller's list before it is read below.
		ArrayList<TwoColumnListObject<ArticleGroup>> tempList = new ArrayList<TwoColumnListObject<ArticleGroup>>(); 
		tempList.addAll(_alArticleGroups);
		
		clear();
        m_bLoadImages = _bLoadImages;
		
		int iCount = tempList == null ? 0 : tempList.size();
		m_iaArticleCounts = new int[iCount];
		m_iaArticleGroupCounts = new int[iCount];
		m_ArticleImageIds = new Article[iCount];
		m_iaArticleCountsRight = new int[iCount];
		m_iaArticleGroupCountsRight = new int[iCount];
		m_ArticleImageIdsRight = new Article[iCount];
		    	
    	ArticleGroup ag;
    	long lGroupId;
    	
		// A null left element leaves its slots as null and 0. getView hides that card and never
		// reads those slots.
		for(int i = 0; i < iCount; i++)
		{
	    	ag = tempList.get(i).leftElement;
	    			    			    			    	
	    	if (ag != null)
	    	{
		    	lGroupId = ag.getId();
		    	
		    	// An articleAreaId above -1 marks a single group, e.g. areaId 3: its image article
		    	// comes from its own id, it counts the articles with articlegroupid equal to its
		    	// id, and its group count is 0. An areaId of -1 marks an area: its image article
		    	// comes from getAreaImageId, and it counts all articles in groups whose
		    	// articleareaid is its id, plus those groups.
		    	if (ag.getArticleAreaId() > -1)
		    	{
		    		m_ArticleImageIds[i] = DBArticleManager.getInstance().fillArticleWithImageCursor(lGroupId);
		    		m_iaArticleCounts[i] = DBArticleManager.getInstance().getCount("articles", "_id", "WHERE articlegroupid=" + lGroupId, 0);
		    		m_iaArticleGroupCounts[i] = 0;
		    	}
		    	else
		    	{		    	
		    		m_ArticleImageIds[i] = DBArticleManager.getInstance().fillArticleWithImageID(ag.getAreaImageId());
		    		m_iaArticleCounts[i] = DBArticleManager.getInstance().getCount("articles", "_id", "WHERE articlegroupid IN (SELECT _id" + 
		    																		" FROM articlegroups WHERE articleareaid=" + lGroupId +")", 0);
		    		m_iaArticleGroupCounts[i] = DBArticleManager.getInstance().getCount("articlegroups", "_id", "WHERE articleareaid=" + lGroupId, 0);
		    	}
	    	}
		}
		
		// Same derivation for the right column; null right elements likewise leave null and 0.
		for(int i = 0; i < iCount; i++)
		{
	    	ag = tempList.get(i).rightElement;
	    			    	
	    	if (ag != null)
	    	{
		    	lGroupId = ag.getId();
		    	
		    	if (ag.getArticleAreaId() > -1)
		    	{
		    		m_ArticleImageIdsRight[i] = DBArticleManager.getInstance().fillArticleWithImageCursor(lGroupId);
		    		m_iaArticleCountsRight[i] = DBArticleManager.getInstance().getCount("articles", "_id", "WHERE articlegroupid=" + lGroupId, 0);
		    		m_iaArticleGroupCountsRight[i] = 0;	    		
		    	}
		    	else
		    	{				    		
		    		m_ArticleImageIdsRight[i] = DBArticleManager.getInstance().fillArticleWithImageID(ag.getAreaImageId());
		    		m_iaArticleCountsRight[i] = DBArticleManager.getInstance().getCount("articles", "_id", "WHERE articlegroupid IN (SELECT _id" + 
		    																			" FROM articlegroups WHERE articleareaid=" + lGroupId +")", 0);
		    		m_iaArticleGroupCountsRight[i] = DBArticleManager.getInstance().getCount("articlegroups", "_id", "WHERE articleareaid=" + lGroupId, 0);		    		
		    	}
	    	}
		}		
		
		// Preloads the bitmaps for both columns into the loader's cache; arrays may contain null
		// slots for empty cells.
		if(_bLoadImages)
		{			
			m_ImageLoader.loadArticleBitmapsToCache(m_ArticleImageIds);
			m_ImageLoader.loadArticleBitmapsToCache(m_ArticleImageIdsRight);	
		}
		
		TwoColumnListObject<ArticleGroup> tlo = new TwoColumnListObject<ArticleGroup>();		
		// Runs only after every array has been sized and filled for iCount rows, so any row placed
		// in the adapter here finds its data at the same index.
		tlo.addAllGenericsToAdapter(this, tempList);
		
		notifyDataSetChanged(); 
	}
	
	public void setLoadImages(boolean _bLoadImages)
	{
		m_bLoadImages = _bLoadImages;
	}
	
    public static class ViewHolderArticleGroupList
    {
        LinearLayout llCardViewLeft;
        ImageView ivImageLeft;
        TextView tvNameLeft;
        TextView tvCountLeft;
        ArticleGroup articleGroupLeft;
        
        LinearLayout llCardViewRight;
        ImageView ivImageRight;
        TextView tvNameRight;
        TextView tvCountRight;
        ArticleGroup articleGroupRight;
    }
    
    @Override
    public View getView(int _iPosition, View _view, ViewGroup _parent) 
    {
    	TwoColumnListObject<ArticleGroup> TwoColumnListObject = (TwoColumnListObject<ArticleGroup>) getItem(_iPosition);
    	ViewHolderArticleGroupList vh;
    	    	    	
        // A recycled view without a holder is treated like a missing one and re-inflated.
        if (_view == null || _view.getTag() == null) 
        {	  
            _view = m_LayoutInflater.inflate(R.layout.articlegroup_container, null);
                    
            vh = new ViewHolderArticleGroupList();

            vh.llCardViewLeft = (LinearLayout)_view.findViewById(R.id.rlTickerCardLeft);
            vh.ivImageLeft = (ImageView)_view.findViewById(R.id.ivImageLeft);
            vh.tvNameLeft = (TextView)_view.findViewById(R.id.tvNameLeft);
            vh.tvCountLeft = (TextView)_view.findViewById(R.id.tvCountLeft);
            
            vh.llCardViewRight = (LinearLayout)_view.findViewById(R.id.rlTickerCardRight);
            vh.ivImageRight = (ImageView)_view.findViewById(R.id.ivImageRight);
            vh.tvNameRight = (TextView)_view.findViewById(R.id.tvNameRight);
            vh.tvCountRight = (TextView)_view.findViewById(R.id.tvCountRight);
            
            _view.setTag(vh);
        }
        else 
        {
        	vh = (ViewHolderArticleGroupList)_view.getTag();
        }
        
        _view.setBackgroundColor(SlitteApp.getAppContext().getResources().getColor(R.color.list_expend_color));
        int iTextColorDark = SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark);
        
       	Article articleWithImageID = m_ArticleImageIds[_iPosition];
          
        if(TwoColumnListObject.leftElement != null) 
        {
           	vh.llCardViewLeft.setVisibility(View.VISIBLE);
           	
           	// Re-enabled because a recycled row may have been disabled while this column was
           	// empty.
           	if(vh.llCardViewLeft.isEnabled() == false)
        		vh.llCardViewLeft.setEnabled(true);
           	
           	vh.tvNameLeft.setTextColor(iTextColorDark);
           	vh.tvNameLeft.setText(TwoColumnListObject.leftElement.getName());
           	vh.tvNameLeft.setSelected(true);
           	vh.articleGroupLeft = TwoColumnListObject.leftElement;
           	
            if(m_bLoadImages)
            	m_ImageLoader.load(articleWithImageID, vh.ivImageLeft);
           	else
           	{
            	vh.ivImageLeft.setImageBitmap(null);
           	}
            
            if (TwoColumnListObject.leftElement.getArticleAreaId() > -1)
            {
	            vh.tvCountLeft.setText(SlitteApp.getAppContext().getString(R.string.number_article_text, m_iaArticleCounts[_iPosition]));        
            }
            else
            {
            	// The group count also decides a suffix: with 5 articles in 2 groups an "n" is
            	// appended to the formatted text, while with 1 group none is.
            	vh.tvCountLeft.setText(SlitteApp.getAppContext().getString(R.string.number_article_and_articlegroup_text, m_iaArticleCounts[_iPosition], m_iaArticleGroupCounts[_iPosition]) + 
            							(m_iaArticleGroupCounts[_iPosition] > 1 ? "n" : ""));
            }
        }	
        else
        {
        	// INVISIBLE keeps the card's space, so the other card stays in its column. Disabling
        	// the card stops an empty slot from delivering clicks.
        	vh.llCardViewLeft.setVisibility(View.INVISIBLE);
        	vh.llCardViewLeft.setEnabled(false);
        }
        
      	if(TwoColumnListObject.rightElement != null) 
        {                		 
           	vh.llCardViewRight.setVisibility(View.VISIBLE);
           	
           	if(vh.llCardViewRight.isEnabled() == false)
        		vh.llCardViewRight.setEnabled(true);
           	
        	vh.tvNameRight.setTextColor(iTextColorDark);
        	vh.tvNameRight.setText(TwoColumnListObject.rightElement.getName());
        	vh.tvNameRight.setSelected(true);
           	vh.articleGroupRight = TwoColumnListObject.rightElement;
           	
            if(m_bLoadImages)
            	m_ImageLoader.load(m_ArticleImageIdsRight[_iPosition], vh.ivImageRight);
           	else
           	{           		
            	vh.ivImageRight.setImageBitmap(null);
           	}
            
            if (TwoColumnListObject.rightElement.getArticleAreaId() > -1)
            {
	            vh.tvCountRight.setText(SlitteApp.getAppContext().getString(R.string.number_article_text, m_iaArticleCountsRight[_iPosition]));
            }
            else 
            {
        		vh.tvCountRight.setText(SlitteApp.getAppContext().getString(R.string.number_article_and_articlegroup_text, m_iaArticleCountsRight[_iPosition], m_iaArticleGroupCountsRight[_iPosition]) + 
                		 (m_iaArticleGroupCountsRight[_iPosition] > 1 ? "n" : ""));
            }
            
        }	
        else
        {
        	vh.llCardViewRight.setVisibility(View.INVISIBLE);
        	vh.llCardViewRight.setEnabled(false);
        }
        
       	// A null tag is set on empty cards too. Those cards are disabled above, so
       	// startArticleActivity is not reached with a null group.
       	vh.llCardViewLeft.setTag(TwoColumnListObject.leftElement);
       	vh.llCardViewRight.setTag(TwoColumnListObject.rightElement);
       	vh.llCardViewLeft.setOnClickListener(m_LeftListener);
       	vh.llCardViewRight.setOnClickListener(m_RightListener);
       	
       	// Reattaches the holder, because the cards' own tags were just replaced by the groups.
       	_view.setTag(vh);
        
        return _view;
    }
    
    /**
     * Only taps made after this call use the new request code.
     */
    public void setResultCode(int resultCode)
	{
		this.m_resultCode = resultCode;
	}
}
