/*
 * Feeds a pager with one image fragment per argument Bundle and keeps weak references to the
 * fragments it creates, keyed by page position, so other calls can reach a live page's gesture
 * image view. getItem builds a fragment from the Bundle at its position and records it, and
 * destroyItem later evicts that page's bitmap from the image cache. getItemPosition always answers
 * POSITION_NONE, so every notifyDataSetChanged after addImageViews or clearViews rebuilds all
 * pages. Selecting a page resets the previous one and, once loading is allowed, loads the selected
 * page and its neighbours.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.imageviewer.IGalleryInterface;
import com.Renrivo.android.imageviewer.ImageFragment;
import com.Renrivo.android.imageviewer.ImageViewPager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesBigActivity;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.polites.android.GestureImageView;
import com.polites.android.GestureImageViewTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFragmentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

  // MemberVariablen *********************************************************************

  private Map<Integer, WeakReference<Fragment>> m_WeakFragmentMap = new HashMap<Integer, WeakReference<Fragment>>();
  /**
   * One argument Bundle per page, in page order; its size is the page count.
   */
  private ArrayList<Bundle> m_ViewArgs = new ArrayList<Bundle>();

  private ImageViewPager m_ViewPager = null;
  private boolean m_bShowDescription = true;
  /**
   * While false, onPageSelected never starts loading content.
   */
  private boolean m_bAllowLoadingContent = false;
  /**
   * -1 until the first selection, which keeps onPageSelected from resetting a page that was never
   * shown.
   */
  private int m_iLastPosition = -1;
  private IGalleryInterface m_giGestureCallback;

  // Public Methoden  ********************************************************************

  public ImageFragmentAdapter( PhotoAlbumImagesBigActivity _activity, ImageViewPager _pager,
  boolean _fShowDescription ) {

    super( _activity.getSupportFragmentManager( ) );
    Logger.enter( );
    m_ViewPager = _pager;
    // Registering itself as both adapter and page-change listener means constructing the adapter
    // is enough to wire up the pager.
    m_ViewPager.setAdapter( this );
    m_ViewPager.setOnPageChangeListener( this );
    // Keeps up to four pages on each side of the current one alive; before Honeycomb this drops to
    // one, so at most three pages stay in memory.
    m_ViewPager.setOffscreenPageLimit( 4 );
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
      m_ViewPager.setOffscreenPageLimit( 1 );
    }
    m_bShowDescription = _fShowDescription;
    m_giGestureCallback = _activity;
  }

  public IGalleryInterface getCallback( ) {

    return m_giGestureCallback;
  }

  /**
   * Appends each Bundle at the end, so three Bundles added to two existing pages become positions
   * 2, 3 and 4; one notify covers the whole batch.
   */
  public void addImageViews( List<Bundle> _lBundleList ) {

    Logger.enter( );
    for ( Bundle bundle : _lBundleList ) {
      int position = m_ViewArgs.size( );
      m_ViewArgs.add( position, bundle );
    }
    notifyDataSetChanged( );
  }

  /**
   * Applies the orientation to the touch listener of every fragment still alive; collected
   * fragments and views or listeners not yet created are skipped.
   */
  public void resetAllViews( boolean _fIsVertical ) {

    if ( m_WeakFragmentMap != null ) {
      for ( Integer i : m_WeakFragmentMap.keySet( ) ) {
        WeakReference<Fragment> weakRefView = m_WeakFragmentMap.get( i );
        if ( ( weakRefView != null ) && ( weakRefView.get( ) != null ) ) {
          ImageFragment cachedView = ( ImageFragment ) weakRefView.get( );
          if ( cachedView != null ) {
            GestureImageView cachedSlideshowImageView = cachedView.getGvImageView( );
            if ( cachedSlideshowImageView != null ) {
              GestureImageViewTouchListener givTouchListener =
              cachedSlideshowImageView.getGestureImageViewTouchListener( );
              if ( givTouchListener != null ) {
                givTouchListener.changeOriantation( _fIsVertical );
              }
            }
          }
        }
      }
    }
  }

  /**
   * A live cached fragment is returned after re-binding the gallery callback on its touch
   * listener; otherwise getItem builds a new fragment and records it under this position.
   */
  public Fragment getFragment( int _position ) {

    Logger.enter( );
    WeakReference<Fragment> weakFragment = m_WeakFragmentMap.get( _position );
    if ( ( weakFragment != null ) && ( weakFragment.get( ) != null ) ) {
      ImageFragment cachedView = ( ImageFragment ) weakFragment.get( );
      if ( cachedView != null ) {
        GestureImageView cachedSlideshowImageView = cachedView.getGvImageView( );
        if ( cachedSlideshowImageView != null ) {
          GestureImageViewTouchListener givTouchListener =
          cachedSlideshowImageView.getGestureImageViewTouchListener( );
          if ( givTouchListener != null ) {
            givTouchListener.setGalleryInterfaceCallBack( m_giGestureCallback );
          }
        }
      }
      return weakFragment.get( );
    } else {
      return getItem( _position );
    }
  }

  /**
   * Reporting every page as gone makes the pager destroy and recreate all pages on each
   * notifyDataSetChanged.
   */
  @Override
  public int getItemPosition( Object object ) {

    Logger.enter( );
    return POSITION_NONE;
  }

  /**
   * Returns true only when there were pages to remove; on an empty list nothing is notified and no
   * collection is requested, but the heap is still logged.
   */
  public boolean clearViews( ) {

    boolean returnValue = false;
    if ( !m_ViewArgs.isEmpty( ) ) {
      int count = m_ViewArgs.size( );
      m_ViewArgs.clear( );
      m_WeakFragmentMap.clear( );
      returnValue = true;
      notifyDataSetChanged( );
      Logger.i( "Views geloescht! Anzahl: " + count );
    }
    Logger.logHeap( );
    // Dieser Hinweis ist sehr (!) teuer
    if ( returnValue ) {
      System.gc( );
      System.gc( );
    }
    return returnValue;
  }

  @Override
  public Fragment getItem( int _position ) {

    Logger.enter( );
    // m_ViewArgs.get throws if the position is not below getCount.
    Fragment fragment =
    ImageFragment.newInstance( _position, m_ViewArgs.get( _position ), m_bShowDescription, m_ViewPager, this );
    WeakReference<Fragment> weakFragment = m_WeakFragmentMap.get( _position );

    // Any older reference for this position is cleared before it is replaced, so one page never
    // maps to two fragments.
    if ( weakFragment != null ) {
      weakFragment.clear( );
    }

    m_WeakFragmentMap.put( _position, new WeakReference<Fragment>( fragment ) );
    m_ViewPager.setObjectForPosition( fragment, _position );

    return fragment;
  }

  @Override
  public int getCount( ) {

    return m_ViewArgs != null ? m_ViewArgs.size( ) : 0;
  };

  @Override
  public void destroyItem( ViewGroup container, int position, Object object ) {

    Logger.enter( );
    // After the pager removes the fragment, the bitmap is evicted using the URL stored under
    // "image_scource" in the page's Bundle as the cache key.
    super.destroyItem( container, position, object );
    WeakReference<Fragment> weakFragment = m_WeakFragmentMap.get( position );
    if ( weakFragment != null ) {
      // Nach dem loeschen soll auch das Bitmap gelöscht werden
      if ( m_ViewArgs != null && m_ViewArgs.size( ) > position ) {
        String strUrl = m_ViewArgs.get( position ).getString( "image_scource" );
       
        // Vor Honeycomb wird die "_w480"-Variante des Bildes verwendet
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
          // The last dot separates name and extension, so "photo.jpg" becomes "photo_w480.jpg"; a
          // URL without a dot is used unchanged.
          int breakIt = strUrl.lastIndexOf( "." );
          if(breakIt != -1){
        	  strUrl = strUrl.substring( 0, breakIt ) + "_w480" + strUrl.substring( breakIt, strUrl.length( ) ); 
          }
        }
        
        ImageLoader.getInstance( ).removeBitmapFromCache( strUrl );

      }
      // Only the reference is cleared and the key stays, so containsKey can be true while get()
      // returns null.
      weakFragment.clear( );
    }
  }

  /**
   * Resets the page's touch listener and then hands it the event; if the key, fragment, view or
   * listener is missing, that step is logged and the event is dropped.
   */
  public void triggerImageViewOnTouch( MotionEvent _event, int _position ) {

    Logger.enter( );
    if ( m_WeakFragmentMap.containsKey( _position ) ) {
      WeakReference<Fragment> weakRefView = m_WeakFragmentMap.get( _position );
      ImageFragment cachedView = ( ImageFragment ) weakRefView.get( );

      if ( cachedView != null ) {

        GestureImageView cachedSlideshowImageView = cachedView.getGvImageView( );
        if ( cachedSlideshowImageView != null ) {
          GestureImageViewTouchListener givTouchListener =
          cachedSlideshowImageView.getGestureImageViewTouchListener( );
          if ( givTouchListener != null ) {
            givTouchListener.reset( );
            givTouchListener.onTouch( cachedSlideshowImageView, _event );
          } else {
            Logger.i( "GestureImageViewTouchListener war null!" );
          }
        } else {
          Logger.i( "cachedSlideshowImageView war null!" );
        }
      } else {
        Logger.i( "CachedView war null!" );
      }
    } else {
      Logger.i( "Schluessel nicht enthalten" );
    }
  }

  /**
   * Stores the flag, then updates every live page: hiding, or an empty description, gives mode 2;
   * otherwise rotation 0 or 180 gives mode 0 and rotation 90 or 270 gives mode 1, so showing text
   * on a phone turned sideways calls mode 1.
   */
  public synchronized void showOrHideImageDescription( boolean _fShow ) {

    Logger.enter( );
    m_bShowDescription = _fShow;

    for ( Integer i : m_WeakFragmentMap.keySet( ) ) {
      if ( m_WeakFragmentMap.containsKey( i ) ) {
        WeakReference<Fragment> weakRefView = m_WeakFragmentMap.get( i );
        ImageFragment cachedView = ( ImageFragment ) weakRefView.get( );
        if ( cachedView != null ) {
          if ( !m_bShowDescription ) {
            cachedView.toggleDescriptionViewVisibility( 2 );
          } else {
            if ( m_bShowDescription && cachedView.getTvDescription( ).getText( ).length( ) > 0 ) {
              if ( cachedView.getTvDescription( ).getText( ).length( ) > 0 ) {
                // Je nach Displayausrichtung wird die Beschreibung anders angezeigt
                WindowManager wmd =
                ( WindowManager ) m_ViewPager.getContext( ).getSystemService( Context.WINDOW_SERVICE );
                Display display = wmd.getDefaultDisplay( );
                if ( ( display.getRotation( ) == Surface.ROTATION_0 )
                || ( display.getRotation( ) == Surface.ROTATION_180 ) ) {
                  cachedView.toggleDescriptionViewVisibility( 0 );
                } else {
                  cachedView.toggleDescriptionViewVisibility( 1 );
                }
              }
            } else {
              cachedView.toggleDescriptionViewVisibility( 2 );
            }
          }
        }
      }
    }
  }

  @Override
  public void onPageScrollStateChanged( int arg0 ) {

  }

  @Override
  public void onPageScrolled( int arg0, float arg1, int arg2 ) {

  }

  @Override
  public void onPageSelected( int _position ) {

    Logger.enter( );
    // The gallery callback hears about the selection before anything is reset or loaded.
    m_giGestureCallback.onPageSelected( _position );

    // Bei Seitwechsel wird die Ansicht der zuletzt gewählten Seite zurückgesetzt
    if ( ( m_iLastPosition > -1 ) && ( m_iLastPosition < getCount( ) )
    && ( m_WeakFragmentMap.containsKey( m_iLastPosition ) ) ) {
      // Re-applying the listener's current orientation performs the reset; the bounds check skips
      // a position that no longer exists, for example after clearViews.
      WeakReference<Fragment> weakRefView = m_WeakFragmentMap.get( m_iLastPosition );
      ImageFragment cachedView = ( ImageFragment ) weakRefView.get( );
      if ( cachedView != null ) {
        GestureImageView cachedSlideshowImageView = cachedView.getGvImageView( );
        if ( cachedSlideshowImageView != null ) {
          GestureImageViewTouchListener givTouchListener =
          cachedSlideshowImageView.getGestureImageViewTouchListener( );
          if ( givTouchListener != null ) {
            givTouchListener.changeOriantation( givTouchListener.isVerticalOriantation( ) );
          }
        }
      }
    }
    // Recorded before loading so that the next selection resets this page.
    m_iLastPosition = _position;
    // Load content of previous, next, and itself
    if ( m_bAllowLoadingContent ) {
      // Load itself
      if ( ( ( ImageFragment ) getFragment( _position ) ).loadingStatus( ) == Globals.eLoadingTypes.Unloaded ) {
        ( ( ImageFragment ) getFragment( _position ) ).startLoadingContent( );
      }
      // Load next
      if ( _position + 1 < getCount( ) ) {
        // Neighbours are considered only within 0 to getCount-1, so with five pages and position 4
        // only pages 4 and 3 are checked; getFragment may create a fragment here through getItem.
        if ( ( ( ImageFragment ) getFragment( _position + 1 ) ).loadingStatus( ) == Globals.eLoadingTypes.Unloaded ) {
          ( ( ImageFragment ) getFragment( _position + 1 ) ).startLoadingContent( );
        }
      }
      // Load previous
      if ( _position - 1 >= 0 ) {
        if ( ( ( ImageFragment ) getFragment( _position - 1 ) ).loadingStatus( ) == Globals.eLoadingTypes.Unloaded ) {
          ( ( ImageFragment ) getFragment( _position - 1 ) ).startLoadingContent( );
        }
      }
    }
  }

  public boolean isAllowLoadingContent( ) {

    return m_bAllowLoadingContent;
  }

  /**
   * Affects only later page selections; the page already shown is not loaded by this call.
   */
  public void setAllowLoadingContent( boolean m_fAllowLoadingContent ) {

    m_bAllowLoadingContent = m_fAllowLoadingContent;
  }

  public boolean getShowDescription( ) {

    return m_bShowDescription;
  }

}
