/*
 * Edits the delivery address of the order: the name, street, city and remark fields write every
 * change into OrderArticleResManager as the user types. onActivityCreated prefills the name,
 * attaches the watchers and the GPS button, and for an order location fills the fields from saved
 * preferences. The GPS button triggers a location update and sends the address to the server off
 * the UI thread. While the fragment is resumed it listens on the event bus; an address-selected
 * event sends the stored address again, fills city and street, and re-enables the button.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.threads.TaskExecutor;
import com.squareup.otto.Subscribe;

/*
*
 *          DeliverAddressFragment for Order
 *
* */
public class OrderDeliveryAddressFragment extends Fragment {

    /**
     * Views found in onCreateView; onActivityCreated and the event handler expect them to be set.
     */
    private EditText m_etOrderTKWYAddressName = null;
    private EditText m_etOrderTKWYAddressStreet = null;
    private EditText m_etOrderTKWYAddressCity = null;
    private EditText m_etOrderTKWYAddressRemark = null;
    private Button m_btnOrderDeliveryUseAddressGPS = null;

    /**
     * Host activity captured in onCreate and passed to every tkwySetDeliveryAddress call.
     */
    private Activity m_Activity = null;

    /**
     * Shared connector singleton that performs the server call and holds the GPS address flags.
     */
    private PayBitSystemConnector m_pbscSystemConnector = null;

    public OrderDeliveryAddressFragment() {

        Logger.enter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.enter();
        super.onCreate(savedInstanceState);

        m_Activity = getActivity();

        m_pbscSystemConnector = PayBitSystemConnector.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.enter();
        View vOrderDeliveryAddress = inflater.inflate(R.layout.fragment_delivery_address, null);

        //all edittext fields
        m_etOrderTKWYAddressName = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressName);
        m_etOrderTKWYAddressStreet = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressStreet);
        m_etOrderTKWYAddressCity = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressCity);
        m_etOrderTKWYAddressRemark = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressRemark);

        m_btnOrderDeliveryUseAddressGPS = (Button) vOrderDeliveryAddress.findViewById(R.id.btnOrderTKWYAddressGPS);

        // For an order location the remark row is hidden, but its watcher is still attached in
        // onActivityCreated.
        if (SlitteApp.isOrderLocation()) {
            final RelativeLayout rlOrderTKWYAddressRemark = ((RelativeLayout) vOrderDeliveryAddress.findViewById(R.id.rlOrderTKWYAddressRemark));
            rlOrderTKWYAddressRemark.setVisibility(View.GONE);
        }

        return vOrderDeliveryAddress;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.enter();

        super.onActivityCreated(savedInstanceState);

        // receive name
        String strTKWYName = null;
        // The name is taken from the first non-empty source, in this order: the stored address,
        // the tkwy_name preference, the user_name preference, then the manager's edit-text name.
        if (OrderArticleResManager.getInstance().getTKWYAddress() != null) {

            strTKWYName = OrderArticleResManager.getInstance().getTKWYAddress().getName();
        }

        if (TextUtils.isEmpty(strTKWYName)) {
            strTKWYName = Preferences.getPreference(SlitteApp.getAppContext(), "tkwy_name", "");
        }

        if (TextUtils.isEmpty(strTKWYName)) {
            strTKWYName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
        }

        if (TextUtils.isEmpty(strTKWYName)) {
            strTKWYName = OrderArticleResManager.getInstance().getEditTextName();
        }

        // The name is written back to the manager and shown with the cursor at its end. This runs
        // before the watchers are attached, so this setText does not rewrite the stored address.
        if (!TextUtils.isEmpty(strTKWYName)) {
            OrderArticleResManager.getInstance().setTKWYName(strTKWYName);
            m_etOrderTKWYAddressName.setText(strTKWYName);
            m_etOrderTKWYAddressName.setSelection(strTKWYName.length());
        }

        // Enabled here and disabled on each click. Only onAdressSelected turns it back on, so it
        // stays off until an address-selected event arrives while the fragment is resumed.
        m_btnOrderDeliveryUseAddressGPS.setEnabled(true);

        m_btnOrderDeliveryUseAddressGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.enter();
                m_btnOrderDeliveryUseAddressGPS.setEnabled(false);
                SlitteApp.getGPSManager().updateUserLocation();

                // The connector is told to take the address from GPS only if its GPS update is not
                // already on.
                if (!m_pbscSystemConnector.isTKWYGPSUpdateOn()) {

                    m_pbscSystemConnector.setTKWYAddressFromGPS(true);
                }

                // send to server
                TaskExecutor.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        Logger.enter();
                        // Runs on a background thread through TaskExecutor, using the activity
                        // captured in onCreate.
                        m_pbscSystemConnector.tkwySetDeliveryAddress(m_Activity);
                    }
                });
            }
        });

        // TextChangedListener for name
        m_etOrderTKWYAddressName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Logger.enter();
                // Each address watcher reads the stored address, or creates one if none exists,
                // sets only its own field and stores the address back, so fields stored earlier
                // are kept. Example: typing a city with no stored address creates a new address
                // that holds only the city.
                TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();

                if (address == null) {
                    address = new TKWYAddress();
                }

                address.setName(m_etOrderTKWYAddressName.getText().toString());
                OrderArticleResManager.getInstance().setTKWYAddress(address);

                // The name is also stored separately as the TKWY name, matching the prefill step.
                OrderArticleResManager.getInstance().setTKWYName(m_etOrderTKWYAddressName.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.enter();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.enter();
            }
        });

        // TextChangedListener for city
        m_etOrderTKWYAddressCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.enter();
                TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();

                if (address == null) {
                    address = new TKWYAddress();
                }

                address.setCity(m_etOrderTKWYAddressCity.getText().toString());
                OrderArticleResManager.getInstance().setTKWYAddress(address);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.enter();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.enter();
            }
        });

        // TextChangedListener for street
        m_etOrderTKWYAddressStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.enter();
                TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();

                if (address == null) {
                    address = new TKWYAddress();
                }

                address.setAddress(m_etOrderTKWYAddressStreet.getText().toString());
                OrderArticleResManager.getInstance().setTKWYAddress(address);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.enter();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.enter();
            }
        });

        // TextChangedListener for remark
        m_etOrderTKWYAddressRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.enter();

                // The remark is not part of the address; it is stored as the order comment.
                OrderArticleResManager.getInstance().setComment(m_etOrderTKWYAddressRemark.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.enter();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.enter();
            }
        });

        // init fields automatically if order_location
        if (SlitteApp.isOrderLocation()) {
            // These setText calls run after the watchers are attached, so they update the stored
            // address field by field. The fresh address built below then replaces it, taking
            // street and city from the preferences and the name from the field.
            m_etOrderTKWYAddressName.setText(Preferences.getPreference(SlitteApp.getAppContext(), "user_usernameoderlocation", ""));
            m_etOrderTKWYAddressStreet.setText(Preferences.getPreference(SlitteApp.getAppContext(), "user_address", ""));
            m_etOrderTKWYAddressCity.setText(Preferences.getPreference(SlitteApp.getAppContext(), "user_city", ""));

            TKWYAddress ad = new TKWYAddress();
            ad.setAddress(Preferences.getPreference(SlitteApp.getAppContext(), "user_address", ""));
            ad.setCity(Preferences.getPreference(SlitteApp.getAppContext(), "user_city", ""));
            ad.setName(m_etOrderTKWYAddressName.getText().toString());
            OrderArticleResManager.getInstance().setTKWYAddress(ad);
        }
    }


    @Subscribe
    public void onAdressSelected(final OnAdressSelectedEvent _event) {

        Logger.enter();
        // With no stored address nothing is sent or filled in, but the button is still re-enabled
        // below.
        if (OrderArticleResManager.getInstance().getTKWYAddress() != null) {
            final TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();

            // send to server
            TaskExecutor.executeAsynchronous(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    m_pbscSystemConnector.tkwySetDeliveryAddress(m_Activity);
                }
            });

            String strPLZCity;
            // The zip code is put in front of the city unless the city text already contains it.
            // Example: zip 10115 and city Berlin give 10115 Berlin, while a city of 10115 Berlin
            // is kept as it is.
            if (address.getCity().contains(address.getZipCode())) {

                strPLZCity = address.getCity();

            } else {
                strPLZCity = address.getZipCode() + " " + address.getCity();
            }

            final String strPLZCityFinal = strPLZCity;
            final String strAdressFinal = address.getAddress();

            // The field updates are posted to the view. Setting the text fires the city and street
            // watchers, so afterwards the stored city holds the combined zip and city string.
            m_etOrderTKWYAddressCity.post(new Runnable() {
                @Override
                public void run() {

                    Logger.enter();
                    m_etOrderTKWYAddressCity.setText(strPLZCityFinal);
                    m_etOrderTKWYAddressStreet.setText(strAdressFinal);
                }
            });
        }

        if (m_btnOrderDeliveryUseAddressGPS != null) {
            m_btnOrderDeliveryUseAddressGPS.post(new Runnable() {
                @Override
                public void run() {

                    m_btnOrderDeliveryUseAddressGPS.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onResume() {

        Logger.enter();
        super.onResume();
        // Registered only while resumed, so address events posted while the fragment is paused do
        // not reach it.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Paired with the registration in onResume.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {

        Logger.enter();
        super.onDestroy();
    }
}
