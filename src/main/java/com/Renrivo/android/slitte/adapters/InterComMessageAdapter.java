/*
 * Supplies the rows of an intercom message thread from its own sorted copy of the message models.
 * getView inflates a row per message, formats its timestamp in German format for the Berlin time
 * zone, and places the text and a sender picture on the user or admin side depending on the
 * message type and whether the adapter runs in admin mode. add and addAll keep the copy sorted and
 * refresh the list. Clicking a row whose message carries a call parameter passes that parameter to
 * the request handler and closes the activity.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.web.ChaynsRequestHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Klasse des Adapters für Nachrichten in die IntercomActivity.
 */
public class InterComMessageAdapter
		extends ArrayAdapter<JsonInterComMessageModel>
		implements View.OnClickListener
{	
	// MemberVariablen *********************************************************************
	
	/**
	 * Interne Listse mit den gespeicherten Nachrichten.
	 */
	private ArrayList<JsonInterComMessageModel> m_alJsonMessages = null;
	private Activity m_activity = null;
	private boolean m_bIsAdminMode = false;
	private ChaynsRequestHandler m_chaynsRequestHandler = null;
	/**
	 * Taken from the first message's sender id in the constructor.
	 */
	private String m_strFBID = null;
	
	// Public Methoden  ********************************************************************
	
	/**
	 * Konstruktor
	 * @param _activity Activity worin die Liste der Nachrichten angezeigt wird
	 * @param _objects Eine Liste mit JSON-Nachrichten-Modellen
	 * @param _bIsAdminMode Entscheidet, ob in der Nutzeransicht oder in der Administratoransicht die Nachrichten angezeigt werden. 
	 */
	public InterComMessageAdapter(Activity _activity, ArrayList<JsonInterComMessageModel> _objects, boolean _bIsAdminMode)
	{
		// The base adapter gets the same list, while getView reads only the internal copy built
		// below.
		super(_activity, R.layout.item_intercom_message, _objects);
		Logger.enter();
		m_bIsAdminMode = _bIsAdminMode;
		m_activity = _activity;
		m_chaynsRequestHandler = new ChaynsRequestHandler(m_activity); 
		m_alJsonMessages = new ArrayList<JsonInterComMessageModel>();
		
		// A null or empty list leaves the copy empty and m_strFBID null; otherwise the id comes
		// from the first message only.
		if(_objects != null
				&& _objects.size() != 0)
		{
			m_strFBID = _objects.get(0).getFBUserID();
			m_alJsonMessages.addAll(_objects);
		}
	}
	
	/**
	 * Ermittelt die View für das aktuelle Listenelement
	 * @param _nPosition Die Position in der m_alJsonMessages für die die View ermittelt werden soll.
	 * @param _vConvertView Eine mögliche wiederverwendbare View.
	 * @param _vParent Das Elternelement der View.
	 * @return Die View für das aktuelle Listenelement 
	 */
	@Override
	public View getView(int _nPosition, View _vConvertView, ViewGroup _vParent)
	{
		Logger.enter();
		
		// UIElemente initialisieren ******************************************************
		
		View vInterComMessage = LayoutInflater.from(m_activity).inflate(R.layout.item_intercom_message, null);

		// The message model is stored as the row's tag so onClick can read it back.
		vInterComMessage.setTag(m_alJsonMessages.get(_nPosition));
		vInterComMessage.setOnClickListener(this);
		
		TextView tvInterComMessageDate = (TextView) vInterComMessage.findViewById(R.id.tvInterComMessageDate);
		
		// Full date with short time in German format, always shown in the Berlin time zone
		// whatever the device setting.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.GERMANY);
		df.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		
		Calendar tmpdate = Calendar.getInstance();
		// The stored date is in seconds; the long literal keeps the multiplication in long range,
		// so 1,400,000,000 s becomes 1,400,000,000,000 ms, which an int could not hold.
		tmpdate.setTimeInMillis(m_alJsonMessages.get(_nPosition).getDate() * 1000L);
		
		String tmpText = df.format(new Date(m_alJsonMessages.get(_nPosition).getDate() * 1000L));
		// English devices get the clock suffix only on the full hour (14:00 yes, 14:30 no); every
		// other language always gets it.
		if(SlitteApp.getDeviceLanguage().compareTo("English") == 0)
		{
			tmpText += tmpdate.get(Calendar.MINUTE) == 0 ? SlitteApp.getAppContext().getString(R.string.clock) : "";
		}
		else
		{
			tmpText += SlitteApp.getAppContext().getString(R.string.clock);
		}
		tvInterComMessageDate.setText(tmpText);
		
		
		// Je nach Nutzer muss die Threadansicht ganz anders aufgebaut werden! *************
		if(m_bIsAdminMode == false)
		{
			// NORMALER NUTZER
			if(m_alJsonMessages.get(_nPosition).getMessageType().equalsIgnoreCase("answer"))
			{
				RelativeLayout rlThreadMessage = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageUser);
				RelativeLayout rlThreadMessageBubble = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageUserBubble);
				TextView tvThreadMessageText = (TextView) vInterComMessage.findViewById(R.id.tvInterComMessageUser);
				QuickContactBadge qcbThreadUser = (QuickContactBadge) vInterComMessage.findViewById(R.id.qcbInterComContactUser);
				
				rlThreadMessage.setVisibility(View.VISIBLE);
				rlThreadMessageBubble.setBackgroundResource(R.drawable.intercom_sprechblase_links);
				tvThreadMessageText.setText(m_alJsonMessages.get(_nPosition).getMessage().trim());
				// The placeholder is set first and stays when no id is known; otherwise the loader
				// replaces it with the picture fetched for that id.
				qcbThreadUser.setImageResource( R.drawable.intercom_nopic );
				
				// On this side the picture comes from the current location's id, not from the
				// message.
				if( SlitteApp.getLocation( ) != null ){
					String strUserId = SlitteApp.getLocation( ).getFaceBookId( );
					if(!TextUtils.isEmpty(strUserId)){
						String strImageURL = new String("http://graph.facebook.com/" + strUserId + "/picture?type=normal");					
						ImageLoader.getInstance().load( strImageURL, qcbThreadUser, FileManager.eImageTypes.FacebookImage );
					}
				}
			}
			else if(m_alJsonMessages.get(_nPosition).getMessageType().equalsIgnoreCase("feedback"))
			{
				RelativeLayout rlThreadMessage = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageAdmin);
				TextView tvThreadMessageText = (TextView) vInterComMessage.findViewById(R.id.tvInterComMessageAdmin);
				QuickContactBadge qcbThreadUser = (QuickContactBadge) vInterComMessage.findViewById(R.id.qcbInterComContactAdmin);
				
				rlThreadMessage.setVisibility(View.VISIBLE);
				tvThreadMessageText.setText(m_alJsonMessages.get(_nPosition).getMessage().trim());
				qcbThreadUser.setImageResource( R.drawable.intercom_nopic );
				
				// Here the picture belongs to the message's own sender id.
				String strFBUserID = m_alJsonMessages.get(_nPosition).getFBUserID();
				if(!TextUtils.isEmpty(strFBUserID)){
					String strImageURL = new String("http://graph.facebook.com/" + strFBUserID + "/picture?type=normal");					
					ImageLoader.getInstance().load( strImageURL, qcbThreadUser, FileManager.eImageTypes.FacebookImage );
				}
			}
			else
				Logger.e("Nicht berücksichtigter MessageType!");
		}
		else
		{
			// ADMINISTRATOR
			if(m_alJsonMessages.get(_nPosition).getMessageType().equalsIgnoreCase("feedback"))
			{
				RelativeLayout rlThreadMessage = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageUser);
				RelativeLayout rlThreadMessageBubble = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageUserBubble);
				TextView tvThreadMessageText = (TextView) vInterComMessage.findViewById(R.id.tvInterComMessageUser);
				QuickContactBadge qcbThreadUser = (QuickContactBadge) vInterComMessage.findViewById(R.id.qcbInterComContactUser);
				
				rlThreadMessage.setVisibility(View.VISIBLE);
				rlThreadMessageBubble.setBackgroundResource(R.drawable.intercom_sprechblase_links);
				tvThreadMessageText.setText(m_alJsonMessages.get(_nPosition).getMessage().trim());
				qcbThreadUser.setImageResource( R.drawable.intercom_nopic );
				
				String strUserId = m_alJsonMessages.get(_nPosition).getFBUserID();
				if(!TextUtils.isEmpty(strUserId)){
					String strImageURL = new String("http://graph.facebook.com/" + strUserId + "/picture?type=normal");					
					ImageLoader.getInstance().load( strImageURL, qcbThreadUser, FileManager.eImageTypes.FacebookImage );
				}
			}
			else if(m_alJsonMessages.get(_nPosition).getMessageType().equalsIgnoreCase("answer"))
			{
				RelativeLayout rlThreadMessage = (RelativeLayout) vInterComMessage.findViewById(R.id.rlInterComMessageAdmin);
				TextView tvThreadMessageText = (TextView) vInterComMessage.findViewById(R.id.tvInterComMessageAdmin);
				QuickContactBadge qcbThreadUser = (QuickContactBadge) vInterComMessage.findViewById(R.id.qcbInterComContactAdmin);
				
				rlThreadMessage.setVisibility(View.VISIBLE);
				tvThreadMessageText.setText(m_alJsonMessages.get(_nPosition).getMessage().trim());
				qcbThreadUser.setImageResource( R.drawable.intercom_nopic );
				
				// Stays null without a current location, and the placeholder is then kept.
				String strFBUserID = null;
				
				if( SlitteApp.getLocation( ) != null ){
					strFBUserID = SlitteApp.getLocation( ).getFaceBookId( );
				}
				
				if(!TextUtils.isEmpty(strFBUserID)){
					String strImageURL = new String("http://graph.facebook.com/" + strFBUserID + "/picture?type=normal");					
					ImageLoader.getInstance().load( strImageURL, qcbThreadUser, FileManager.eImageTypes.FacebookImage );
				}
			}
			else
				Logger.e("Nicht berücksichtigter MessageType!");
		}
		
		return vInterComMessage;
	}

	@Override
	public void add(JsonInterComMessageModel _object)
	{
		// Each message goes into the base adapter and the internal copy; only the copy is
		// re-sorted by the model's natural ordering, which is the order getView shows.
		super.add(_object);
		Logger.enter();
		m_alJsonMessages.add(_object);
		Collections.sort(m_alJsonMessages);
		notifyDataSetChanged( );
	}
	
	@Override
	public void addAll( Collection<? extends JsonInterComMessageModel> _collection ) 
	{
	    // Like add, but one sort and one notify cover the whole collection.
	    super.addAll( _collection );
	    Logger.enter();
		m_alJsonMessages.addAll(_collection);
		Collections.sort(m_alJsonMessages);
	    notifyDataSetChanged( );
	}
	
	@Override
	public void onClick(View v)
	{
		Logger.enter();
		
		// Rows carry their message model as tag from getView; views without one are ignored.
		if(v.getTag() != null
				&& v.getTag() instanceof JsonInterComMessageModel){
			
			JsonInterComMessageModel model = (JsonInterComMessageModel) v.getTag();
			
			String strCall = model.getMessageParameter();
			
			// Only a parameter containing "chaynsCall" is passed to the request handler, after
			// which the activity is finished; any other click does nothing.
			if(strCall != null
					&& strCall.contains("chaynsCall")){
				m_chaynsRequestHandler.chaynsCall(strCall);	
				m_activity.finish();
			}
		}	
		
		
	}
	
}
