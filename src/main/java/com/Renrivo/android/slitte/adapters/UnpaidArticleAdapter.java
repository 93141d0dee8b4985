/*
 * Lists unpaid articles with price, options and a selection checkbox, and keeps a total of the
 * selected prices, a pay button and a select-all checkbox in step with that selection. The three
 * footer views start as views from the adapter's own inflated layout and are replaced through the
 * setters with the host's views; setImageViewSelectAll also installs the select-all toggle.
 * Tapping a row flips the article's selected flag, resets select-all when an article is
 * unselected, recalculates the total and redraws. Prices are integer amounts divided by 100 and
 * shown with a euro sign.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;

public class UnpaidArticleAdapter extends ArrayAdapter< Article >
{
	private Context							m_Context						= null;
	private LayoutInflater					m_LayoutInflater				= null;
	/**
	 * Read by getView, getCount and calculateTotalPrice; setUnpaidArticles swaps this reference,
	 * not the list held by the ArrayAdapter base.
	 */
	private ArrayList< Article >			m_alArticles					= null;
	
	private OnClickListener					m_Listener						= null;
	
	/**
	 * The select-all state is kept as a Boolean in this view's tag, which the toggle listener in
	 * setImageViewSelectAll reads.
	 */
	private ImageView						m_ivSlitteProUnpaidArticlesSelectAll		= null;
	private TextView						m_tvSlitteProUnpaidArticlesPriceTotal		= null;
	private Button							m_btnSlitteProUnpaidArticlesPayButton		= null;
	
	public UnpaidArticleAdapter( Context _context, ArrayList< Article > _alArticles )
	{
		super( _context, 0, _alArticles );
		
		m_Context = _context;
		m_LayoutInflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		m_alArticles = _alArticles;
		
		// The layout is inflated only so the footer fields have views before the setters are
		// called; calculateTotalPrice and the row listener write to these until then.
		View vUnpaidArticleAdapterView = m_LayoutInflater.inflate( R.layout.slitte_pro_unpaid_articles, null );
		m_ivSlitteProUnpaidArticlesSelectAll = (ImageView)vUnpaidArticleAdapterView.findViewById( R.id.ivSlitteProUnpaidArticleSelectAll );
		m_tvSlitteProUnpaidArticlesPriceTotal = (TextView)vUnpaidArticleAdapterView.findViewById( R.id.tvSlitteProUnpaidArticlesPriceTotal );
		m_btnSlitteProUnpaidArticlesPayButton = (Button)vUnpaidArticleAdapterView.findViewById( R.id.btnSlitteProUnpaidArticlesPayButton );
		
		// The total already counts any articles that arrive with their selected flag set.
		calculateTotalPrice();
		
		m_Listener = new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				ViewHolderUnpaidArticleList vhUnpaidArticleList = (ViewHolderUnpaidArticleList)v.getTag();
				Article article = vhUnpaidArticleList.article;
				// Selecting a row never sets the select-all checkbox, even if every article is now
				// selected; only unselecting resets it.
				boolean bSelected = article.isSelected();
				article.setSelected( !bSelected );
				if( bSelected )
				{
					m_ivSlitteProUnpaidArticlesSelectAll.setTag( false );
					m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_normal );
				}
				calculateTotalPrice();
				notifyDataSetChanged();
			}
		};
		
		m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_normal );
		m_ivSlitteProUnpaidArticlesSelectAll.setTag( false );
	}
	
	/**
	 * Resets select-all to unchecked but keeps each article's own flag, so the total includes
	 * articles already marked in the new list.
	 */
	public void setUnpaidArticles( ArrayList< Article > _alArticles )
	{
		Logger.enter();
		
		m_alArticles = _alArticles;
		
		TaskExecutor.executeSynchronous( new Runnable()
		{
			@Override
			public void run()
			{
				m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_normal );
				m_ivSlitteProUnpaidArticlesSelectAll.setTag( false );
				
				calculateTotalPrice();
				notifyDataSetChanged();
			}
		} );

	}
	
	public ArrayList< Article > getUnpaidArticles()
	{
		return this.m_alArticles;
	}
	
	@Override
	public View getView( int _iPosition, View _vItem, ViewGroup _list )
	{
		View vReturn = null;
		ViewHolderUnpaidArticleList vhUnpaidArticleList = null;
		if ( _vItem == null )
		{
			vReturn = m_LayoutInflater.inflate( R.layout.item_unpaid_article, null );
			vhUnpaidArticleList = new ViewHolderUnpaidArticleList();
			vhUnpaidArticleList.tvName = (TextView)vReturn.findViewById( R.id.tvName );
			vhUnpaidArticleList.tvPrice = (TextView)vReturn.findViewById( R.id.tvPrice );
			vhUnpaidArticleList.tvOptions = (TextView)vReturn.findViewById( R.id.tvOptions );
			vhUnpaidArticleList.ivSelect = (ImageView)vReturn.findViewById( R.id.ivSelect );
			
			vReturn.setOnClickListener( m_Listener );
			vReturn.setTag( vhUnpaidArticleList );
		}
		else
		{
			vReturn = _vItem;
			vhUnpaidArticleList = (ViewHolderUnpaidArticleList)vReturn.getTag();
		}
		
		Article article = m_alArticles.get( _iPosition );
		vhUnpaidArticleList.article = article;
		
		vhUnpaidArticleList.tvName.setText( article.getArticleName() );
		
		// Example: an amount of 1250 shows as 12.50 followed by the euro sign, with the decimal
		// separator of the default locale.
		vhUnpaidArticleList.tvPrice.setText( String.format( "%1.2f", article.getTotalPrice( true ) / 100.0F ) + " \u20ac" );
		
		ArrayList< ArticleOption > alArticleOptions = article.getArticleOptions();
		if ( ( alArticleOptions != null ) && ( !alArticleOptions.isEmpty() ) )
		{
			// Option names are joined with line breaks, with no leading or trailing break.
			String strOptions = "";
			for ( ArticleOption articleOption : alArticleOptions )
			{
				if ( strOptions.length() > 0 )
				{
					strOptions += "\n";
				}
				strOptions += articleOption.getArticleOptionName();
			}
			vhUnpaidArticleList.tvOptions.setText( strOptions );
			vhUnpaidArticleList.tvOptions.setVisibility( View.VISIBLE );
		}
		else
		{
			vhUnpaidArticleList.tvOptions.setVisibility( View.GONE );
		}
		
		// Checkbox and background are set in both branches, so a recycled row never keeps its
		// previous article's look.
		if( article.isSelected() )
		{
			vhUnpaidArticleList.ivSelect.setBackgroundResource( R.drawable.checkbox_checked );
			vReturn.setBackgroundColor( SlitteApp.getAppContext().getResources().getColor( R.color.list_expend_color ) );
		}
		else
		{
			vhUnpaidArticleList.ivSelect.setBackgroundResource( R.drawable.checkbox_normal );
			vReturn.setBackgroundColor( SlitteApp.getAppContext().getResources().getColor( R.color.background_color ) );
		}
	
		
		return vReturn;
	}
	
	private static class ViewHolderUnpaidArticleList
	{
		Article article;
		
		TextView tvName;
		TextView tvPrice;
		TextView tvOptions;
		ImageView ivSelect;
	}
	
	@Override
	public int getCount()
	{
		// A null list gives zero rows instead of failing.
		return this.m_alArticles == null ? 0 : this.m_alArticles.size();
	}
	
	/**
	 * Sums getTotalPrice(true) over selected articles only. For example, with 450 and 1250
	 * selected and 300 unselected, the total is 1700, shown as 17.00, and the pay button is
	 * enabled; with nothing selected it shows 0.00 and disables the button.
	 */
	public void calculateTotalPrice()
	{
		Logger.enter();
		
		int iPriceTotal = 0;
		boolean bEnableButton = false;
		
		if ( m_alArticles != null )
		{
			for ( Article article : m_alArticles )
			{
				if( article.isSelected() )
				{
					iPriceTotal += article.getTotalPrice( true );
					bEnableButton = true;
				}
			}
		}
		
		m_tvSlitteProUnpaidArticlesPriceTotal.setText( String.format( "%1.2f", iPriceTotal / 100.0F ) + " \u20ac" );
		
		if( !bEnableButton )
		{
			m_btnSlitteProUnpaidArticlesPayButton.setEnabled( false );
		}
		else
		{
			m_btnSlitteProUnpaidArticlesPayButton.setEnabled( true );
		}
	}
	
	/**
	 * Sets every article's flag, then redraws and recalculates through the task executor; the
	 * checkbox image and tag are left to the caller, as the select-all listener shows.
	 */
	public void selectAll( boolean _bSelect )
	{
		Logger.enter();
		if( m_alArticles != null )
		{
			for( Article article : m_alArticles )
			{
				article.setSelected( _bSelect );
			}
		}
		
		TaskExecutor.executeSynchronous( new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetChanged();
				calculateTotalPrice();
				
			}
		} );

	}
	
	/**
	 * Replacing these views does not recalculate, so the new view keeps its text and state until
	 * the next calculateTotalPrice.
	 */
	public void setTextViewTotalPrice (TextView TotalPrice){
		this.m_tvSlitteProUnpaidArticlesPriceTotal = TotalPrice;
	}
	public void setButtonPayButton (Button buttonPay){
		this.m_btnSlitteProUnpaidArticlesPayButton = buttonPay;
	}
	/**
	 * The tag is reset to false before the listener is attached, so the first tap selects all
	 * articles.
	 */
	public void setImageViewSelectAll (ImageView _ivSelectAll){
		this.m_ivSlitteProUnpaidArticlesSelectAll  = _ivSelectAll; 
		m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_normal );
		m_ivSlitteProUnpaidArticlesSelectAll.setTag( false );
		m_ivSlitteProUnpaidArticlesSelectAll.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick( View v )
			{
				// The tag must hold a Boolean; each tap selects or clears all articles and then
				// flips the tag and image to match.
				boolean bSelectAllArticles = (Boolean)m_ivSlitteProUnpaidArticlesSelectAll.getTag();
				if( bSelectAllArticles )
				{
					selectAll( false );
					m_ivSlitteProUnpaidArticlesSelectAll.setTag( false );
					m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_normal );
				}
				else
				{
					selectAll( true );
					m_ivSlitteProUnpaidArticlesSelectAll.setTag( true );
					m_ivSlitteProUnpaidArticlesSelectAll.setImageResource( R.drawable.checkbox_checked );
				}
			}} );
	}

}
