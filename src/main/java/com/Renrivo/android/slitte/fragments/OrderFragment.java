/*
 * Shows the ordering screen's list of article groups under a header with shortcuts to last orders
 * and favorites. Groups come from the article database, either for all areas or for one kiosk area
 * stored in preferences. onCreateView builds the list and header, and onActivityCreated fills the
 * adapter through createArticleGroupList and records the scroll position on every scroll. onResume
 * registers with the event bus and calls onUpdateComplete directly, which rebuilds the list on the
 * UI thread and restores the saved position. onStop undoes the registration.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.ArticleActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.ArticleGroupAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TwoColumnListObject;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment {

	/**
	 * Request code for the kiosk path: set on the adapter and used with startActivityForResult
	 * when exactly one group is loaded.
	 */
	public static int INTENT_ORDER_KIOSK_MODE = 9245;
	
	/**
	 * Reset to null in onCreateView so the next createArticleGroupList call builds a new adapter
	 * with the current activity instead of reusing the old one.
	 */
	private ArticleGroupAdapter m_agaAllGroeps = null;
	private ListView m_lvGroepArticlesView = null;
	private View m_vOrderArticleGroupListHeader = null;
	private View m_vOrderArticleGroupListHeaderLastOrders = null;
	private View m_vOrderArticleGroupListHeaderFavorites = null;
	private Activity m_activity = null;

	/**
	 * These two fields hold the first visible position and that row's pixel offset;
	 * saveScrollPosition writes them and restoreScrollPosition reads them back after a reload.
	 */
	private int m_iListIndex = 0;
	private int m_iTopPix = 0;
	/**
	 * Groups from the last load; kioskModeOpenArticleActivity reads it to open the only group
	 * directly.
	 */
	private ArrayList<ArticleGroup> alArticleGroups = null;
	
	public OrderFragment(){
		Logger.enter();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the group list and saved
		// scroll position stay in the fields.
		setRetainInstance(true);
		
		// The retained instance outlives its activity, so onCreateView fetches the activity again
		// as well.
		m_activity = getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Logger.enter();
		m_activity = getActivity();
		m_agaAllGroeps = null;
		final View vOrderFragment = inflater.inflate(R.layout.orderfragment, null);

		m_lvGroepArticlesView = (ListView) vOrderFragment.findViewById(R.id.lvOrderArticleGroups);
		m_lvGroepArticlesView.setDividerHeight(0);
		m_lvGroepArticlesView.setCacheColorHint(getResources().getColor(R.color.list_expend_color));
		
		m_vOrderArticleGroupListHeader = inflater.inflate(R.layout.header_articlegroup_list, null);
		
		// Infos Header
		m_vOrderArticleGroupListHeaderLastOrders = m_vOrderArticleGroupListHeader.findViewById(R.id.rlHeaderArticlegroupLastOrders);
		m_vOrderArticleGroupListHeaderLastOrders.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				Logger.enter();
				// The last order is copied into the current order only when one exists;
				// OrderSaleActivity opens in either case.
				if(!OrderArticleResManager.getInstance().isLastOrderListEmpty()){
					OrderArticleResManager.getInstance().addLastOrderToOrder(false);
				}
				
				final Intent intent = new Intent(m_activity, OrderSaleActivity.class);
				m_activity.startActivity(intent);
			}
		});
		
		m_vOrderArticleGroupListHeaderFavorites = m_vOrderArticleGroupListHeader.findViewById(R.id.rlHeaderArticlegroupFavorites);
		m_vOrderArticleGroupListHeaderFavorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				Logger.enter();
				
				// Each showFavoriteList call rereads preferences and the database and may delete
				// favorites, and this handler makes up to three calls. A null result means no
				// favorites are stored; an empty list opens nothing.
				if(showFavoriteList() == null){
					Logger.e("Keine Favoriten!");
				} else if (showFavoriteList().size() > 0){
						
					final Intent intent = new Intent(m_activity, ArticleActivity.class);
					intent.putParcelableArrayListExtra("INTENT_EXTRA_ARTICLE_DATA", showFavoriteList());
					m_activity.startActivity(intent);
				}
			}
		});
		
		// Add Tab Info View
		if(getArguments() != null){
			final Tab mTabInfo = getArguments().getParcelable("TAB_ARGS_PARCEL");
			if ((mTabInfo != null) && (!TextUtils.isEmpty(mTabInfo.getHintText()))) {
				final View infoView = LayoutInflater.from(m_activity).inflate(R.layout.item_eticket_infotext, null);
				final TextView tvInfoText = (TextView) infoView.findViewById(R.id.tvText);
				tvInfoText.setText(mTabInfo.getHintText());
				m_lvGroepArticlesView.addHeaderView(infoView);
			}
		}
		
		m_lvGroepArticlesView.addHeaderView(m_vOrderArticleGroupListHeader);
		
		return vOrderFragment;
	}
	
	public ArrayList<Article> showFavoriteList(){
		Logger.enter();

		// Maps article ID to {summed amount, area ID from the first entry seen for that article}.
		final HashMap<Long, long[]> hmArticleCounts = new HashMap<Long, long[]>();
		
		final SortedMap<Long, JSONArray> smLastOrders = Preferences.getFavoriteOrders(SlitteApp.getAppContext()); 
		if (smLastOrders == null) {
			return null;
		}
		
		final Iterator<Map.Entry<Long, JSONArray>> next = smLastOrders.entrySet().iterator();			
		while (next.hasNext()) {
			final Map.Entry<Long, JSONArray> entry = next.next();
			
			final JSONArray jsonArrayOrder = entry.getValue();			
			for (int i = 0; i < jsonArrayOrder.length(); i++) {
				
				try {
					// A malformed entry or one missing a field is skipped by itself; the rest of
					// that order is still read.
					final JSONObject jsonArticle = jsonArrayOrder.getJSONObject(i);				
					final long lArticleId =  jsonArticle.getLong("ArticleID");
					final int iCount =  jsonArticle.getInt("Amount");
					final long lAreaId = jsonArticle.getLong("AreaID");
					
					long[] laData;
					// Example: article 7 with amount 2 in area 1 and then amount 3 in area 4 ends
					// as {5, 1}, because later entries only add to the amount.
					if(hmArticleCounts.containsKey(lArticleId)) {
						laData = hmArticleCounts.get(lArticleId);
						laData[0] += iCount;
					} else {
						laData = new long[2];
						laData[0] = iCount;						
						laData[1] = lAreaId;						
					}
					
					// Needed for new entries; for existing ones the array was already updated in
					// place.
					hmArticleCounts.put(lArticleId, laData);
					
				} catch (final JSONException e) {
					e.printStackTrace();
				}				
			}
		}

		final ArrayList<Map.Entry<Long, long[]>> alSortedArticleCount = new ArrayList<Map.Entry<Long, long[]>>();
		
		final Iterator<Map.Entry<Long, long[]>> hmnext = hmArticleCounts.entrySet().iterator();
		while(hmnext.hasNext()) {
			final Map.Entry<Long, long[]> hmentry = hmnext.next();
			alSortedArticleCount.add(hmentry);
		}

		// Sorts by summed amount, highest first: amounts 5 and 2 give 2 - 5 = -3, so 5 comes
		// first. Collections.sort is stable, so equal totals keep the HashMap iteration order,
		// which is unspecified.
		final Comparator<Map.Entry<Long, long[]>> myComp = new Comparator<Map.Entry<Long, long[]>>() {
			@Override
			public int compare(final Map.Entry<Long, long[]> e1, final Map.Entry<Long, long[]> e2) {
				return (int) (e2.getValue()[0] - e1.getValue()[0]);
			}
		};
		
		Collections.sort(alSortedArticleCount, myComp);

		final ArrayList<Article> alArticles = new ArrayList<Article>();
		for (final Map.Entry<Long, long[]> entry : alSortedArticleCount) {
			if (entry != null) {
				// An article missing from the database is left out and also removed from the
				// stored favorite orders, so this method can change preferences.
				final Article article = DBArticleManager.getInstance().getArticle(entry.getKey());
				if(article != null){
					article.setArticleAreaId(entry.getValue()[1]);
					alArticles.add(article);
				} else {
					Preferences.deleteArticleFromFavoriteOrder(entry.getKey());
				}
			}
		}
			
		return alArticles;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		createArticleGroupList(0, true);
		m_lvGroepArticlesView.setAdapter(m_agaAllGroeps);

		// Saving on every scroll callback keeps the stored position equal to what was last on
		// screen, ready for the restore after a reload.
		m_lvGroepArticlesView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {

			}
			
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				saveScrollPosition();
			}
		});
	}
	
	@Subscribe
	public void onUpdateComplete(final OnUpdateCompleteEvent _event) {
		Logger.enter();
		
		// A failed update leaves the current list untouched.
		if (!_event.isSuccess()) {
			return;
		}
		
		if (_event.getDataType() == Globals.eDataTypes.Articles || _event.getDataType() == Globals.eDataTypes.All) {
			if (m_activity != null) {
				// The work is posted to the UI thread because it touches views and the event may
				// come from another thread. The list is then moved back to the saved position.
				m_activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						createArticleGroupList(0, true);
						m_lvGroepArticlesView.setAdapter(m_agaAllGroeps);
						restoreScrollPosition();
					}
				});
			}
		}
	}

	private void saveScrollPosition() {
		Logger.enter();
		
		try{

			if (null != m_lvGroepArticlesView) {
				// With no child views, as before layout or when the list is empty, the previous
				// values are kept.
				int iChildCount = m_lvGroepArticlesView.getChildCount();

				if (iChildCount > 0) {
					m_iListIndex = m_lvGroepArticlesView.getFirstVisiblePosition();
					View v = (View) m_lvGroepArticlesView.getChildAt(0);
					// The offset is negative when the first row is partly scrolled off the top;
					// setSelectionFromTop accepts that value.
					m_iTopPix = (v == null) ? 0 : v.getTop();
				}
			}			
		}catch (final Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
	
	private void restoreScrollPosition() {
		Logger.enter();
		
		try{
			if (m_lvGroepArticlesView != null) {
				m_lvGroepArticlesView.setSelectionFromTop(m_iListIndex, m_iTopPix);
			}
		}catch (final Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
	
	/**
	 * Fraction of the list height scrolled past its top edge: top 100, height 800 and scrollY 500
	 * give (500 - 100) / 800 = 0.5.
	 */
	private float calculateProgression(final ListView content) {
	    final float positionTopView = content.getTop();
	    final float contentHeight = content.getHeight();
	    final float currentScrollPosition = content.getScrollY();
	    final float percentview = (currentScrollPosition - positionTopView) / contentHeight;
	    return percentview;
	}

	public void createArticleGroupList(final long _lArticleAreaId, final boolean _bLoadImages) {
		
		Logger.enter();
		// A value of 0 means no kiosk area is set, so all areas plus groups without an area are
		// loaded; any other value loads only that area's groups.
		long preference = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", 0l);
		final ListView listView = m_lvGroepArticlesView;
		ArticleGroupAdapter mArticleGroupAdapter = m_agaAllGroeps;
		
		if (listView != null) {
			alArticleGroups = null;
			
			if (preference == 0l) {
				alArticleGroups = DBArticleManager.getInstance().getArticleAreasAndArticleGroupsWithoutArticleArea();				
			} else {
				alArticleGroups = DBArticleManager.getInstance().getArticleGroups(preference, true);		
			}
			
			if(alArticleGroups != null && !alArticleGroups.isEmpty()){
				if(!SlitteApp.isSlittePro() && SlitteApp.getSettings() != null && SlitteApp.getSettings().getOrderModeId() != 2){
				}
				
				// The adapter is created once and then refilled through setArticleGroups; only
				// that path uses _bLoadImages.
				if(mArticleGroupAdapter == null){
					ArrayList<ArticleGroup> groups = alArticleGroups;
					mArticleGroupAdapter = new ArticleGroupAdapter(m_activity, new TwoColumnListObject<ArticleGroup>().splitList(groups), true);
					m_agaAllGroeps = mArticleGroupAdapter;
				} else {
					mArticleGroupAdapter.setArticleGroups(new TwoColumnListObject<ArticleGroup>().splitList(alArticleGroups), _bLoadImages);
				}
				
				// Both header shortcuts are shown only in the non-pro build. This code only ever
				// makes them visible and never hides them again.
				if(!SlitteApp.isSlittePro()){
					SortedMap<Long, JSONArray> smFavorites = Preferences.getFavoriteOrders(SlitteApp.getAppContext());
					
					if(smFavorites != null && !smFavorites.isEmpty() && m_vOrderArticleGroupListHeaderFavorites != null){
						m_vOrderArticleGroupListHeaderFavorites.setVisibility(View.VISIBLE);					
					}
					
					if(!OrderArticleResManager.getInstance().isLastOrderListEmpty() && !SlitteApp.isTKWY() && !SlitteApp.isDeliverService()){
						if (m_vOrderArticleGroupListHeaderLastOrders != null){
							m_vOrderArticleGroupListHeaderLastOrders.setVisibility(View.VISIBLE);
						}
					}
				}
				
				listView.setAdapter(mArticleGroupAdapter);
				listView.setVisibility(View.VISIBLE);
			} else {
		        // On first start the list stays visible even with no groups; on later starts an
		        // empty result hides it.
		        final boolean bFirstStart = Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true);
		        
				if(!bFirstStart){
		            listView.setVisibility(View.GONE);
				}
			}
			
		}
		
		// This check is outside the list view check, so if the view is null it uses the groups
		// from the previous load.
		if(alArticleGroups != null && alArticleGroups.size() == 1 && SlitteApp.isKioskMode() && mArticleGroupAdapter != null){
			mArticleGroupAdapter.setResultCode(INTENT_ORDER_KIOSK_MODE);
		}
	}
	
	@Override
	public void onResume() {
		Logger.enter();
		super.onResume();
		
		EventBus.getInstance().register(this);
		
		// A synthetic successful Articles event forces a reload and scroll restore on every
		// resume, without waiting for a real update.
		onUpdateComplete(new OnUpdateCompleteEvent(Globals.eDataTypes.Articles, true));
	}
	
	@Override
	public void onStop() {
		Logger.enter();
		super.onStop();
		
		try{
			// Exceptions from unregistering, such as when the fragment was never registered, are
			// logged instead of thrown.
			EventBus.getInstance().unregister(this);
		}catch (final Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.enter();
		super.onDestroy();
	}
	
	public void kioskModeOpenArticleActivity(){
    	// Does nothing unless kiosk mode is on and exactly one group is loaded. The result comes
    	// back to the activity under INTENT_ORDER_KIOSK_MODE.
    	if(SlitteApp.isKioskMode() && alArticleGroups != null && alArticleGroups.size() == 1){
    		m_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	Logger.enter();
					try{
						final ArticleGroup selectedArticleGroup = alArticleGroups.get(0);
						
						final Intent intent = new Intent(m_activity, ArticleActivity.class);
						intent.putExtra("INTENT_EXTRA_ARTICLEGROUP_DATA", selectedArticleGroup);
						m_activity.startActivityForResult(intent, INTENT_ORDER_KIOSK_MODE);
						
					}catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
    	}
    }
}
