/*
 * Pages tab fragments in a ViewPager, with the tab list as the source of both the pages and their
 * titles. updateAllTabs replaces the tabs, drops the cached fragments and tells the pager to
 * rebuild; checkIfUpdatedNeeded lets callers skip that step when nothing relevant changed. getItem
 * builds each page's fragment through TabManager and caches it by position. getFragments returns
 * that cache, filling it by reflection from the fragment manager's added fragments when it is
 * empty.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.URLFragement;
import com.Renrivo.android.slitte.manager.TabManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SectionPagerAdapter extends FragmentStatePagerAdapter
{
	private ArrayList< Tab > m_alAllTabs	= null;
	/**
	 * This position-to-fragment cache is filled by getItem and by getFragments, and emptied in
	 * updateAllTabs.
	 */
	private SparseArray< Fragment > m_spiaAllFragments = null;

	private ViewPager m_vpPager = null;

	private FragmentManager m_fragmentManager = null;
	private Drawable myDrawable;
	private int			 m_iSelectedView = 0;
	
	public SectionPagerAdapter( FragmentManager fm, ViewPager _viewPager )
	{
		super( fm );
		Logger.enter();
		// The adapter keeps its own list, so later changes to the caller's list do not alter the
		// pages until updateAllTabs copies them in again.
		this.m_alAllTabs = new ArrayList< Tab >();
		this.m_spiaAllFragments = new SparseArray< Fragment >();
		this.m_vpPager = _viewPager;
		this.m_fragmentManager = fm;
		myDrawable = SlitteApp.getAppContext().getResources().getDrawable( SlitteApp.getAppContext().getResources().getIdentifier( "dots_hintergrund", "drawable", SlitteApp.getAppContext().getPackageName() ) );
	}
	
	public void setSelectedView( int _pos )
	{
		this.m_iSelectedView = _pos;
	}
	
	public void updateAllTabs( ArrayList< Tab > _alAllTabs )
	{
		Logger.enter();
		this.m_alAllTabs.clear();
		this.m_alAllTabs.addAll( _alAllTabs );

		// The cache is cleared here; the next getItem calls or a getFragments call refill it.
		this.m_spiaAllFragments.clear();
		m_vpPager.invalidate();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns false only when both lists have the same size and every new tab matches an old tab
	 * by name, ignoring case, with the same sort id. For example, with old A(1), B(2) and new
	 * a(1), B(3), a matches A with an equal id, but B matches B with a different id, so the result
	 * is true.
	 */
	public boolean checkIfUpdatedNeeded( ArrayList< Tab > _alAllTabs )
	{
		Logger.enter();
		boolean bFound = false;
		
		if( _alAllTabs.size() == m_alAllTabs.size()  )
		{
			for( Tab newTab : _alAllTabs )
			{
				bFound = false;
				for( Tab oldtab : m_alAllTabs )
				{
					// Every old tab with a matching name is compared, so with duplicate names all
					// matches must share the sort id.
					if( newTab.getName().equalsIgnoreCase( oldtab.getName() ) )
					{
						bFound = true;
						if( newTab.getSortId() != oldtab.getSortId() )
						{
							return true;
						}
					}
				}
				
				if( !bFound )
				{
					return true;
				}
			}
			
			return false;
		}
		
		return true;
	}

	@Override
	public Fragment getItem( int _iPosition )
	{
		Logger.enter();

		// integrate fragment into pager fragment view

		Fragment fragment = TabManager.createViewFragment( m_alAllTabs.get( _iPosition ) );
		// Only a URL fragment at the first position is told to load when it is first shown.
		if ( ( fragment instanceof URLFragement ) && ( _iPosition == 0 ) )
		{
			((URLFragement) fragment).setLoadOnFirstShow( true );
		}
		
		this.m_spiaAllFragments.put( _iPosition, fragment );
		return fragment;
	}
	
	public SparseArray< Fragment > getFragments()
	{
		return getFragments( null );
	}

	public SparseArray< Fragment > getFragments( final Activity _activity )
	{
		Logger.enter();
		if ( m_spiaAllFragments.size() == 0 )
		{
			try
			{
				// Reads the fragment manager's private field named mAdded by reflection. If the
				// field is missing or cannot be read, the error is logged and the cache is
				// returned as it stands.
				Field field = m_fragmentManager.getClass().getDeclaredField( "mAdded" );
				field.setAccessible( true );
				ArrayList< Fragment > alAllFragments = (ArrayList< Fragment >) field.get( m_fragmentManager );
				if ( alAllFragments == null )
				{
					return m_spiaAllFragments;
				}
				else
				{
					for ( int i = 0; i < alAllFragments.size(); i++ )
					{
						final Fragment f = alAllFragments.get( i );

						if ( f instanceof URLFragement )
						{
							( (URLFragement) f ).resetIsLoaded();
							// Each URL fragment is reset before its web view and timers are
							// resumed. When an activity is given, the resume calls are posted to
							// its UI thread; otherwise they run on the calling thread.
							if ( _activity != null )
							{
								_activity.runOnUiThread( new Runnable()
								{
									@Override
									public void run()
									{
										((URLFragement) f).getWebView().onResume();
										((URLFragement) f).getWebView().getRefreshableView().resumeTimers();
									}
								} );

							}
							else
							{
								( (URLFragement) f ).getWebView().onResume();
								( (URLFragement) f ).getWebView().getRefreshableView().resumeTimers();
							}
						}

						// The keys here are indexes in the fragment manager's list, not tab
						// positions.
						m_spiaAllFragments.put( i, f );
					}
				}
			}
			catch ( NoSuchFieldException e )
			{
				e.printStackTrace();
				Logger.e( e.getMessage() );
			}
			catch ( IllegalArgumentException e )
			{
				e.printStackTrace();
				Logger.e( e.getMessage() );
			}
			catch ( IllegalAccessException e )
			{
				e.printStackTrace();
				Logger.e( e.getMessage() );
			}

		}

		return m_spiaAllFragments;
	}
	
	public ArrayList< Tab > getTabs()
	{
		Logger.enter();
		return this.m_alAllTabs;
	}

	@Override
	public int getCount()
	{
		return m_alAllTabs.size();
	}

	@Override
	public CharSequence getPageTitle( int _iPosition )
	{
		// The title is the tab text in upper case, using the default locale.
		return m_alAllTabs.get( _iPosition ).getText().toUpperCase();
	}

}
