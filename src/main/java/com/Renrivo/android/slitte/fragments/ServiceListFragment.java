/*
 * Shows the service entries in a list, using the adapter from the OrderArticleResManager singleton
 * once the activity exists, and sets nothing else about the list.
 */
package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

/**
 * ServiceListFragment to display the Services
 */
public class ServiceListFragment extends ListFragment {

    public ServiceListFragment() {
        Logger.enter();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(OrderArticleResManager.getInstance().getOrderServiceAdapter());
    }
}
