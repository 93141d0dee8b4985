/*
 * Shows one message thread in a list, lets the user connect to Facebook or send a new message, and
 * switches between the list, empty and login panels. InterComManager loads or sends messages;
 * every result goes into reload, which sorts the list, builds the adapter and queues view changes
 * on the UI thread. The host passes an IInterComAction to getInstance, kept in a static field, for
 * the loading indicator, Facebook connect and fragment switching. setThread is read when
 * onActivityCreated starts the first load, and the Facebook flags each time reload runs.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IInterComAction;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.InterComMessageAdapter;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;
import com.Renrivo.android.slitte.manager.InterComManager;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;

public class InterComMessageFragment extends Fragment
{

	/**
	 * Fragment creator
	 *
	 * @return InterComMessageFragment
	 */
	public static InterComMessageFragment getInstance(IInterComAction _actionInterface)
	{
		Logger.enter();
		InterComMessageFragment f = new InterComMessageFragment();
		// The field is static, so every instance shares the interface and each later getInstance
		// call replaces it; onCreate calls addCallback on it, so it must be set by then.
		m_interComActionInterface = _actionInterface;
		return f;
	}

	/**
	 * Binds the fragment to the shared InterComManager.INSTANCE used for every load and send.
	 */
	public InterComMessageFragment()
	{
		Logger.enter();
		if (m_interComManager == null)
		{
			m_interComManager = InterComManager.INSTANCE;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// reload uses m_activity for each runOnUiThread call, so reload must not run before
		// onCreate.
		m_activity = getActivity();

			m_interComActionInterface.addCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_icmaListAdapter != null)
					{
						if (m_lvInterComAllMessages != null)
						{
							// Posting through the list view queues the refresh on the UI thread
							// whichever thread runs this callback; nothing happens until both
							// adapter and list exist.
							m_lvInterComAllMessages.post(new Runnable() {
								@Override
								public void run() {
									m_icmaListAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
			});
	}

	/**
	 * The flags are only read later, by reload and the send listener, so a change affects the next
	 * load, not panels already shown.
	 */
	public void setFacebookSettings(boolean _bIsFBConnect, boolean _bIsPageAdmin)
	{
		Logger.enter();
		m_bIsFBConnect = _bIsFBConnect;
		m_bIsPageAdmin = _bIsPageAdmin;
	}

	/**
	 * The send listener also calls this with the thread returned by the server, so later sends
	 * target that thread's UID.
	 */
	public void setThread(JsonInterComThreadModel _threadUID)
	{
		Logger.enter();
		m_jsonThread = _threadUID;
	}

	public JsonInterComThreadModel getThread()
	{
		Logger.enter();
		return m_jsonThread;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		Logger.enter();

		// Every child view is cached in a field here; reload and both click listeners use these
		// fields, so they must not run before onCreateView.
		View vInterComView = inflater.inflate(
				R.layout.fragment_intercom_messages, null);

		// Get ListView
		m_lvInterComAllMessages = (ListView) vInterComView
				.findViewById(R.id.lvInterComAllMessages);

		// Init FBLoginButton
		m_ibtnFBConnect = (ImageButton) vInterComView
				.findViewById(R.id.ibtnInterComFBConnect);

		// Get the input
		m_etInputName = (EditText) vInterComView
				.findViewById(R.id.etInterComNameInput);

		// Get the message input
		m_etInputMessage = (EditText) vInterComView
				.findViewById(R.id.etInterComNewMessage);

		m_ivUserImage = (ImageView) vInterComView
				.findViewById(R.id.ivInterComInputImage);

		// Get the send button
		m_btnSendMessage = (Button) vInterComView
				.findViewById(R.id.btnInterComSendMessage);

		m_rlNoMessageContainer = (RelativeLayout) vInterComView
				.findViewById(R.id.rlInterComNoMessagesContainer);

		m_rlAllMessagesContainer = (RelativeLayout) vInterComView
				.findViewById(R.id.rlInterComAllMessages);

		m_rlLoginContainer = (RelativeLayout) vInterComView
				.findViewById(R.id.rlInterComLoginContainer);

		m_rlNewMessageContainer = (RelativeLayout) vInterComView
				.findViewById(R.id.rlInterComInputContainer);

		// Config list
		m_lvInterComAllMessages.setFastScrollEnabled(true);
		m_lvInterComAllMessages.setDividerHeight(0);
		m_lvInterComAllMessages.setCacheColorHint(getResources().getColor(
				R.color.list_expend_color));

		// Add onClickListener
		m_ibtnFBConnect.setOnClickListener(new FbConnectOCL());
		// Both listeners are inner classes and read the fragment's fields at click time, not
		// values captured here.
		m_btnSendMessage.setOnClickListener(new SendMessageOCL());

		// Return layout
		return vInterComView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		// Set InputModeState
		m_activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		try
		{
			// A missing facebook_id preference yields null, which is passed on as the user id.
			final String userid = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null);
			// With no thread set, threadID stays null and getThread receives only the user id.
			String threadID = null;
			if (m_jsonThread != null)
				threadID = m_jsonThread.getThreadUID();
			// Load the messages of the thread
			m_interComManager.getThread(userid, threadID,
					new IValueCallback<ArrayList<JsonInterComMessageModel>>()
					{
						// Both callbacks given to getThread do the same thing: hand their list to
						// reload, which treats a null or empty list as no messages.
						@Override
						public void callback(
								ArrayList<JsonInterComMessageModel> Value)
						{
							reload(Value);

						}
					},
					new IValueCallback<ArrayList<JsonInterComMessageModel>>()
					{
						@Override
						public void callback(
								ArrayList<JsonInterComMessageModel> Value)
						{
							reload(Value);
						}
					});
		} catch (Exception e)
		{
			// An exception while starting the load is logged and swallowed, leaving the panels as
			// inflated.
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	public void reload(final ArrayList<JsonInterComMessageModel> _messages)
	{
		// May be called from any thread: view work is split into runOnUiThread tasks queued in
		// order, while sorting and adapter creation run on the calling thread.
		Logger.enter();
		//Load own facebook image
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is turned on here and off by the last task below; an empty list also
                // queues an earlier off.
                m_interComActionInterface.showLoading(true);
                // A picture is loaded only when connected: a normal user's stored facebook_id, or,
                // for a page admin, the current location's Facebook id; an empty id loads nothing.
                if (m_bIsFBConnect) {
                    if (!m_bIsPageAdmin) {
                        final String strFBUserID = Preferences.getPreference(SlitteApp.getAppContext(),
                                "facebook_id", "");

                        if (!TextUtils.isEmpty(strFBUserID)) {
                            // The picture comes from the Facebook Graph picture endpoint for that
                            // id at normal size.
                            final String strImageURL = new String(
                                    "http://graph.facebook.com/" + strFBUserID + "/picture?type=normal");
                            ImageLoader.getInstance().load(strImageURL, m_ivUserImage,
                                    FileManager.eImageTypes.FacebookImage);
                        }
                    } else if (SlitteApp.getLocation() != null) {
                        final String strFBUserID = SlitteApp.getLocation().getFaceBookId();
                        if (!TextUtils.isEmpty(strFBUserID)) {
                            final String strImageURL = new String(
                                    "http://graph.facebook.com/" + strFBUserID + "/picture?type=normal");
                            ImageLoader.getInstance().load(strImageURL, m_ivUserImage,
                                    FileManager.eImageTypes.FacebookImage);
                        }
                    }
                }
            }
        });
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					// The login panel is hidden first and may be shown again by the last task when
					// not connected and there are no messages.
					m_rlLoginContainer.setVisibility(View.GONE);
			}
		});
		
		// A null or empty list leaves m_icmaListAdapter unchanged, so an adapter from an earlier
		// load keeps its messages on screen.
		if (_messages != null && _messages.size() > 0)
		{
			// Sort the messages and create the adapter
			Collections.sort(_messages);
			// Sorting is in place on the caller's list, in the messages' natural order, and the
			// new adapter replaces any earlier one.
			m_icmaListAdapter = new InterComMessageAdapter(m_activity, _messages, m_bIsPageAdmin);
		}
		else
		{
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_interComActionInterface.showLoading(false);
				}
			});
		}

		// Picks the panels: the list when the adapter has rows; otherwise the empty panel, plus
		// the login panel when not connected. For example, a first load with a null list while
		// disconnected shows both empty and login panels.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Select view
				if (m_icmaListAdapter != null && m_icmaListAdapter.getCount() > 0)
				{
					m_rlNoMessageContainer.setVisibility(View.GONE);
					m_rlAllMessagesContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					if (!m_bIsFBConnect)
					{
						if (m_icmaListAdapter == null || m_icmaListAdapter.getCount() == 0)
						{
							m_rlNoMessageContainer.setVisibility(View.VISIBLE);
							m_rlLoginContainer.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						m_rlNoMessageContainer.setVisibility(View.VISIBLE);
						m_rlLoginContainer.setVisibility(View.GONE);
					}
					m_rlAllMessagesContainer.setVisibility(View.GONE);
				}

				if (m_icmaListAdapter != null)
				{
					// The adapter is set again on each reload and the last row selected, so with 3
					// messages index 2 is scrolled into view.
					m_lvInterComAllMessages.setAdapter(m_icmaListAdapter);
					m_lvInterComAllMessages.setSelection(m_lvInterComAllMessages.getCount()-1);
				}
				// Stop loading animation
				m_interComActionInterface.showLoading(false);
			}
		});

	}

	private Activity												m_activity						= null;

	/**
	 * Static and shared by all instances; read by onCreate, reload and both click listeners.
	 */
	private static IInterComAction									m_interComActionInterface		= null;

	/**
	 * Set by setFacebookSettings; m_bIsFBConnect is also overwritten from the Facebook session
	 * after a connect.
	 */
	private boolean													m_bIsPageAdmin					= false;
	private boolean													m_bIsFBConnect					= false;

	private ListView												m_lvInterComAllMessages			= null;
	/**
	 * Null until reload gets a non-empty list; the onCreate refresh callback and panel selection
	 * both check it.
	 */
	private InterComMessageAdapter									m_icmaListAdapter				= null;

	private InterComManager											m_interComManager = null;
	/**
	 * Facebook id read from preferences after a connect and used as the user id when reloading the
	 * thread.
	 */
	private String													m_fbid = null;

	private Button													m_btnSendMessage				= null;
	private ImageButton											   	m_ibtnFBConnect					= null;

	private EditText												m_etInputName					= null;
	private EditText												m_etInputMessage				= null;
	private ImageView												m_ivUserImage					= null;

	private RelativeLayout											m_rlNoMessageContainer			= null;
	private RelativeLayout											m_rlLoginContainer				= null;
	private RelativeLayout											m_rlNewMessageContainer			= null;
	private RelativeLayout											m_rlAllMessagesContainer		= null;

	/**
	 * Current thread; when null, the first load passes a null thread id and a send uses an empty
	 * thread UID.
	 */
	private JsonInterComThreadModel									m_jsonThread					= null;

	//Constants
	public final static String BUNDLE_ARGS_THREAD_UID = "BUNDLE_ARGS_THREAD_UID";


	public class FbConnectOCL implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Asks the host to run Facebook connect with no error callback and showError false; on
			// success it reads the session state and stored id, then either lets the host switch
			// fragments for a page admin or loads the user's own thread, with a null thread id,
			// into reload.
			Logger.enter();

			//Open facebook connect screen
			m_interComActionInterface.facebookConnect(new ICallback() {
				@Override
				public void callback() {
					//Check for connection to facebook
					Session session = Session.getActiveSession();
					m_bIsFBConnect = session.isOpened();

					m_fbid = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null);
					//Open correct housekeeper list
					if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false)) {
						m_interComActionInterface.switchFragments(null);
					} else {
						// Load the messages of the user's thread
						m_interComManager.getThread(m_fbid, null,
								new IValueCallback<ArrayList<JsonInterComMessageModel>>() {
									@Override
									public void callback(ArrayList<JsonInterComMessageModel> Value) {
										reload(Value);
									}
								},
								new IValueCallback<ArrayList<JsonInterComMessageModel>>() {
									@Override
									public void callback(ArrayList<JsonInterComMessageModel> Value) {
										reload(Value);
									}
								});

					}
				}
			}, null, false);
		}


	}

	public class SendMessageOCL implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Logger.enter();

			// Check view
			if (!TextUtils.isEmpty(m_etInputMessage.getText().toString()))
			{
				// Nothing is sent when the message field is empty, though the name may be empty;
				// without a current thread an empty UID is sent.
				String strThreadUID = "";
				if (m_jsonThread != null){
					strThreadUID = m_jsonThread.getThreadUID();
				}
				m_interComManager.sendMessage(m_etInputMessage.getText().toString(), m_etInputName.getText().toString(),
						strThreadUID, m_bIsPageAdmin, new InterComManager.IInterComData<JsonInterComThreadModel>() {
					// On success the returned thread becomes current, so the next send targets it;
					// if it has no messages, nothing is reloaded.
					@Override
					public void onDataReceived(JsonInterComThreadModel _data)
					{
						// A failed send gives null: the user is told.
						if (_data == null)
						{
							EventBus.getNotificationInstance().post(new OnShowNotificationEvent(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text)));
							return;
						}
						setThread(_data);
						//Update UI
						if(_data.getMessages() != null)
						{
							// A non-admin without a stored facebook_id reloads through getThread
							// with null user and thread ids; everyone else shows the messages
							// returned with the sent thread.
							if (!m_bIsPageAdmin && Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null) == null)
							{
								// Not logged in: reload the whole thread
								m_interComManager.getThread(null, null,
										new IValueCallback<ArrayList<JsonInterComMessageModel>>() {
											@Override
											public void callback(ArrayList<JsonInterComMessageModel> Value)
											{
												reload(Value);
											}
										},
										new IValueCallback<ArrayList<JsonInterComMessageModel>>() {
											@Override
											public void callback(ArrayList<JsonInterComMessageModel> Value)
											{
												reload(Value);
											}
										});
							}
							else
								reload(_data.getMessages());
						}
					}
				});

				//Reset input field
				m_etInputMessage.setText("");
				// Inputs are cleared as soon as sendMessage returns, without waiting for the
				// result, so the typed text is not kept if the send fails.
				m_etInputName.setText("");
			}

		}
	}
	}
