/*
 * Fetches the InterCom threads for the user id held by DBInterComManager through the inherited
 * getAllInterComThreads, optionally saves each thread to the database, then broadcasts an intent
 * announcing the update.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.network.InterComConnector;

import java.util.ArrayList;

public class InterComDataManager extends InterComConnector
{
	private Context m_context = null;
	
	public InterComDataManager(Context _appContext)
	{
		super(_appContext);
		Logger.enter();

		m_context = _appContext;
	}
	
	/**
	 * Returns the fetched list, or null when the fetch yields null or anything throws. The
	 * broadcast is sent whenever no exception occurs, even for a null list.
	 */
	public ArrayList<JsonInterComThreadModel> requestAllInterComThreads(boolean _bSaveToDB, boolean _bOnlyUnread, boolean _bIsAdmin)
	{
		Logger.enter();
		
		ArrayList<JsonInterComThreadModel> jsonInterComThreads = null;		
		
		try
		{
			jsonInterComThreads = getAllInterComThreads(_bOnlyUnread, DBInterComManager.getInstance().getInterComUserUID(), _bIsAdmin);
			
			if(jsonInterComThreads != null && _bSaveToDB)
			{
				for(JsonInterComThreadModel jsonInterComThreadModel : jsonInterComThreads)
				{
					DBInterComManager.getInstance().updateOrAddInterComThread(jsonInterComThreadModel);
				}
			}
			
			m_context.sendBroadcast(new Intent("com.Renrivo.android.slitte.broadcast_intercom"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(e.getMessage());
			jsonInterComThreads = null;
		}
		
		return jsonInterComThreads;
	}
	

}
