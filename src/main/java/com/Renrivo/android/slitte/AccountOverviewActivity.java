/*
 * Shows the active card's account: the available balance, fold-out panels for loading money, pay
 * by app, transfers and card options, and actions for vouchers, cash codes, debit, the payment web
 * dialog and RFID cards. onCreate takes AccountData from ActiveCardResManager, binds the views and
 * calls init(), which rebuilds visibilities, listeners and the balance from m_accountData. After a
 * redeemed voucher, any returning child activity, a card or debit request with status 0, or an
 * OnUpdateCompleteEvent, the data is reloaded off the UI thread and init() runs again. Card
 * assignment uses NFC foreground dispatch: prepareNFCRead enables it, the tag returns through
 * onNewIntent, and a confirmation sends its ID to setPersonRFID.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IValueCallback;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.data.model.TobitCardAssign;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.network.AccountDataConnector;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.network.data.ResponseStatusType;
import com.Renrivo.android.slitte.widgets.CustomTextSwitcher;
import com.Renrivo.android.threads.TaskExecutor;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

public class AccountOverviewActivity extends SherlockActivity {

    /*
     * Constants
     */
    private final String m_strPayPalAmountOne = "10";
    /**
     * Together with m_strPayPalAmountOne, these amount strings are the view tags and labels for
     * both the m_btnPayPal buttons and the debit buttons. DebitOCL parses them with
     * Integer.valueOf, so they must stay whole-number strings or that path throws
     * NumberFormatException.
     */
    private final String m_strPayPalAmountTwo = "25";
    private final String m_strPayPalAmountThree = "50";

    /**
     * Request code for the payment web dialog started by PayPalOCL. onActivityResult does not
     * check request codes, so this value does not change how a result is handled.
     */
    private final int m_iRequestCode = 4224;
    /**
     * Request code for the wireless settings screen that enableNFC opens when the adapter is
     * switched off.
     */
    private final int m_iRequestCodeNFC = 2442;

    /**
     * Open state of each fold-out panel. Each header click passes its flag as _bReverse, so an
     * open panel closes and a closed one opens.
     */
    private boolean m_bIsAccountLoaderOpen = false;
    private boolean m_bIsAccountPayByAppOpen = false;
    private boolean m_bIsAccountTransferOpen = false;
    private boolean m_bIsAccountOptionsOpen = false;

    /**
     * One lock shared by all four panel animations. It is set when an animation starts and cleared
     * by a runnable posted m_iAnimationTime ms later, so a header click in that window is dropped
     * rather than queued.
     */
    private boolean m_bIsAnimationLocked = false;
    /**
     * Milliseconds used for the arrow rotations, the lock window and the delay before a closing
     * panel is set to GONE.
     */
    private final int m_iAnimationTime = 500;

    private int m_iLoadAccountContainerHeight = 0;

    private AccountDataConnector m_adc;

    private Activity m_activity;
    /**
     * Replaced by each reload. SendCouponCodeOCL and initData assign it from background threads,
     * and init() reads it on the UI thread. onCreate finishes the activity when it is null or has
     * an empty person ID.
     */
    private AccountData m_accountData;

    private Animation m_fadeInAnimation = null;
    private Animation m_fadeOutAnimation = null;

    private ActionBar m_actionBar = null;
    private PayBitSystemConnector m_pbsc;
    /**
     * Hold-card dialog from prepareNFCRead. It is kept here so onNFCReceivedFromService can
     * dismiss it once a tag is read.
     */
    private Dialog m_AssignCardDialog = null;

    private ImageView m_ivShowAccountLoadContainer;
    private ImageView m_ivAccountTransferMoney;
    private ImageView m_ivAccountOptions;
    private ImageView m_ivAccountPayByApp;
    private Button m_btnSendCouponCode;
    private Button m_btnAccountSendCashCode;
    private Button m_btnAccountTransferMoney;
    /**
     * Original text colors of the transfer button, so init() can restore them after greying the
     * button out for a non-positive balance.
     */
    private ColorStateList m_transferMoneyTextColors;
    private Button m_btnAccountAssignCard;
    private Button m_btnAccountAssignCardEnterData;
    private Button m_btnAccountBlockCard;
    private Button m_btnAccountDebitRegister;
    private Button m_btnAccountDebit10Euros;
    private Button m_btnAccountDebit25Euros;
    private Button m_btnAccountDebit50Euros;

    private CustomTextSwitcher m_tvTotalMoney;
    
    private RelativeLayout m_rlAccountLoadBar;
    private RelativeLayout m_rlAccountLoadContainer;
    private RelativeLayout m_rlAccountTransfer;
    private RelativeLayout m_rlAccountMovement;
    private RelativeLayout m_rlTransferMoneyContainer;

    private RelativeLayout m_AccountOptionAssignCardContainer;
    private RelativeLayout m_AccountOptionBlockCardContainer;

    private LinearLayout m_llAccountDebitButtonContainer;
    private LinearLayout m_llAccountPayPalMasterContainer;
    private EditText m_etCouponInput;

    private RelativeLayout m_rlAccountInfoText;
    private RelativeLayout m_rlAccountDebitMasterContainer;
    private RelativeLayout m_rlPayByAppContainer;
    private RelativeLayout m_rlAccountOptionsContainer;
    private RelativeLayout m_rlAccountOptions;
    private RelativeLayout m_rlAccountPayByApp;

    private Button m_btnPayPalAmountOne;
    private Button m_btnPayPalAmountTwo;
    private Button m_btnPayPalAmountThree;
    private Button m_btnAccountPayByApp;

    private TextView tvAccountTransferMoney;
    private TextView m_tvAccountInfoText;
    private TextView m_tvAccountDebitSummary;
    private TextView m_tvAccountPayByAppSummary;

    private View m_vCouponCodeDivider;
    private View m_vAccountTransferMoneyDivider;
    private View m_vAccountOptionsDivider;
    private View m_vAcccountPayByAppDivider;

    /**
     * Set when a tag is handled and cleared only by the buttons of the confirmation dialog, so
     * further tags are ignored while a scan waits for confirmation.
     */
    private boolean m_bCardScanned = false;
    /**
     * Records whether the scan was started through AssignNewCardOCL (true) or AssignCardOCL
     * (false). Only prepareNFCRead sets it.
     */
    private boolean m_bbtnNewAssignClicked = false;
    /**
     * True from prepareNFCRead until a tag arrives in onNewIntent. Together with the app-wide NFC
     * flag, it decides whether onResume and onPause switch foreground dispatch on and off.
     */
    private boolean m_bNFCUsed = false;

    /**
     * Both checks below end the activity before any view is bound, because every action uses
     * m_accountData and its person ID. Otherwise the method wires the views, tags and listeners
     * and ends with init().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter();
        setContentView(R.layout.activity_account);

        super.onCreate(savedInstanceState);

        m_activity = this;
        m_accountData = ActiveCardResManager.getInstance().getAccountData();

        if (m_accountData == null)
        {
            Logger.e("AccountData waren null");
            finish();
        }
        else
        {
            if (TextUtils.isEmpty(m_accountData.getPersonId()))
            {
                Logger.e("PersonId war null");
                finish();
            }
            else
            {
                m_actionBar = getSupportActionBar();
                m_actionBar.setHomeButtonEnabled(true);

                // From API 11 on, the action bar home icon is found by the platform id and given
                // extra padding.
                if (android.os.Build.VERSION.SDK_INT >= 11)
                    ((ImageView) this.findViewById(android.R.id.home)).setPadding(15, 10, 10, 10);

                m_actionBar.setDisplayHomeAsUpEnabled(true);

                // The title is the stored first and last name joined by a space. With no stored
                // first name the fallback text is used, and with no stored last name a trailing
                // space remains.
                m_actionBar.setTitle(Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "Konto") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", ""));

                m_adc = new AccountDataConnector();
                m_pbsc = PayBitSystemConnector.getInstance();
                m_fadeInAnimation = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), R.anim.slide_in_from_top);
                m_fadeOutAnimation = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), R.anim.slide_out_to_top);

                m_ivShowAccountLoadContainer = ((ImageView) findViewById(R.id.ivAccountOpenLoadBar));
                m_ivAccountTransferMoney = ((ImageView) findViewById(R.id.ivAccountTransferMoney));
                m_ivAccountOptions = ((ImageView) findViewById(R.id.ivAccountOptions));
                m_ivAccountPayByApp = (ImageView) findViewById(R.id.ivAccountPayByApp);

                m_rlAccountLoadContainer = (RelativeLayout) findViewById(R.id.rlAccountLoadControl);
                m_rlAccountTransfer = ((RelativeLayout) findViewById(R.id.rlAccountTransferMoney));
                m_rlAccountMovement = ((RelativeLayout) findViewById(R.id.rlAccountMovement));
                m_rlAccountPayByApp = (RelativeLayout) findViewById(R.id.rlAccountPayByApp);
                m_rlTransferMoneyContainer = ((RelativeLayout) findViewById(R.id.rlTransferMoneyContainer));
                m_rlAccountOptionsContainer = (RelativeLayout) findViewById(R.id.rlAccountOptionsContainer);
                m_rlAccountOptions = (RelativeLayout) findViewById(R.id.rlAccountOptions);
                m_AccountOptionAssignCardContainer = (RelativeLayout) findViewById(R.id.AccountOptionAssignCardContainer);
                m_AccountOptionBlockCardContainer = (RelativeLayout) findViewById(R.id.AccountOptionBlockCardContainer);
                m_rlAccountDebitMasterContainer = (RelativeLayout) findViewById(R.id.rlAccountDebitMasterContainer);
                m_rlPayByAppContainer = (RelativeLayout) findViewById(R.id.rlPayByAppContainer);

                m_btnSendCouponCode = ((Button) findViewById(R.id.btnAccountSendCoupnCode));
                m_btnAccountSendCashCode = ((Button) findViewById(R.id.btnAccountSendCashCode));
                m_btnAccountTransferMoney = ((Button) findViewById(R.id.btnAccountTransferMoney));
                // Read before init() first runs, so it holds the layout's colors and not the grey
                // that init() sets for a non-positive balance.
                m_transferMoneyTextColors = m_btnAccountTransferMoney.getTextColors();
                m_btnAccountAssignCard = ((Button) findViewById(R.id.btnAccountAssignCard));
                m_btnAccountBlockCard = ((Button) findViewById(R.id.btnAccountBlockCard));
                m_btnAccountDebitRegister = (Button) findViewById(R.id.btnAccountDebitRegister);
                m_btnAccountPayByApp = (Button) findViewById(R.id.btnAccountPayByApp);

                m_llAccountDebitButtonContainer = (LinearLayout) findViewById(R.id.llAccountDebitButtonContainer);
                m_btnAccountDebit10Euros = (Button) findViewById(R.id.btnAccountDebit10Euros);
                m_btnAccountDebit25Euros = (Button) findViewById(R.id.btnAccountDebit25Euros);
                m_btnAccountDebit50Euros = (Button) findViewById(R.id.btnAccountDebit50Euros);
                m_btnAccountAssignCardEnterData = (Button) findViewById(R.id.btnAccountAssignCardEnterData);
                m_tvAccountDebitSummary = (TextView) findViewById(R.id.tvAccountDebitSummary);

                m_tvTotalMoney = ((CustomTextSwitcher) findViewById(R.id.tvAccountTotalMoney));
                m_rlAccountLoadBar = ((RelativeLayout) findViewById(R.id.rlAccountLoadBar));
                m_etCouponInput = ((EditText) findViewById(R.id.etAccountCouponCodeInput));
                m_rlAccountInfoText = ((RelativeLayout) findViewById(R.id.rlAccountInfoText));
                m_tvAccountInfoText = ((TextView) findViewById(R.id.tvAccountInfoText));
                tvAccountTransferMoney = ((TextView) findViewById(R.id.tvAccountTransferMoney));
                m_tvAccountPayByAppSummary = (TextView) findViewById(R.id.tvAccountPayByAppSummary);

                m_vAccountTransferMoneyDivider = findViewById(R.id.vAccountTransferMoneyDivider);
                m_vAccountOptionsDivider = findViewById(R.id.vAccountOptionsDivider);
                m_vCouponCodeDivider = findViewById(R.id.vCouponCodeDivider);
                m_vAcccountPayByAppDivider = findViewById(R.id.vAcccountPayByAppDivider);

                m_llAccountPayPalMasterContainer = (LinearLayout) findViewById(R.id.llAccountPayPalMasterContainer);
                m_btnPayPalAmountOne = (Button) findViewById(R.id.btnAccountPayPal10Euros);
                m_btnPayPalAmountTwo = (Button) findViewById(R.id.btnAccountPayPal25Euros);
                m_btnPayPalAmountThree = (Button) findViewById(R.id.btnAccountPayPal50Euros);

                // The tags carry the amount each listener sends. PayPalOCL and DebitOCL only log
                // and ignore a view whose tag is not a String.
                m_btnPayPalAmountOne.setTag(m_strPayPalAmountOne);
                m_btnPayPalAmountTwo.setTag(m_strPayPalAmountTwo);
                m_btnPayPalAmountThree.setTag(m_strPayPalAmountThree);

                m_btnPayPalAmountOne.setOnClickListener(new PayPalOCL());
                m_btnPayPalAmountTwo.setOnClickListener(new PayPalOCL());
                m_btnPayPalAmountThree.setOnClickListener(new PayPalOCL());

                m_btnAccountDebit10Euros.setTag(m_strPayPalAmountOne);
                m_btnAccountDebit25Euros.setTag(m_strPayPalAmountTwo);
                m_btnAccountDebit50Euros.setTag(m_strPayPalAmountThree);

                // Labels append ",-" to the amount, so "25" is shown as "25,-".
                m_btnAccountDebit10Euros.setText(m_strPayPalAmountOne + ",-");
                m_btnAccountDebit25Euros.setText(m_strPayPalAmountTwo + ",-");
                m_btnAccountDebit50Euros.setText(m_strPayPalAmountThree + ",-");

                m_btnAccountDebit10Euros.setOnClickListener(new DebitOCL());
                m_btnAccountDebit25Euros.setOnClickListener(new DebitOCL());
                m_btnAccountDebit50Euros.setOnClickListener(new DebitOCL());

                // Opens the dialog for entering a card ID and password by hand, instead of
                // starting an NFC scan.
                m_btnAccountAssignCardEnterData.setOnClickListener(new AssignCardEnterOCL());


                m_iLoadAccountContainerHeight = m_rlAccountLoadContainer.getHeight();
                // The load panel starts hidden, and startAnimationCharge is what shows it.
                m_rlAccountLoadContainer.setVisibility(View.GONE);

                m_rlAccountInfoText.setBackgroundColor(getResources().getColor(R.color.list_separator));

                // Each header click toggles its panel and passes the current open flag as the
                // reverse argument.
                m_rlAccountPayByApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAnimationPayByApp(m_bIsAccountPayByAppOpen);
                    }
                });

                m_rlAccountTransfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAnimationTransfer(m_bIsAccountTransferOpen);
                    }
                });

                m_rlAccountOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAnimationOptions(m_bIsAccountOptionsOpen);
                    }
                });

                // replaceAll turns every digit into 0 and keeps the separators, so a price string
                // such as 12,50 gives 00,00. The switcher receives this placeholder of the same
                // length first and the real amount second.
                String oldValue = StaticMethods.createPriceString(m_accountData.getVerfuegbar(), true).replaceAll("[0-9]", "0");
                m_tvTotalMoney.refreshTextViews(oldValue);
                m_tvTotalMoney.refreshTextViews(StaticMethods.createPriceString(m_accountData.getVerfuegbar(), true));

                // init() must run after every view above is bound, because it dereferences most of
                // them.
                init();
            }
        }
    }

    /**
     * Registers with both buses on each resume. It also restores NFC foreground dispatch when a
     * scan is still pending, because dispatch is only allowed while the activity is in the
     * foreground and onPause turned it off.
     */
    @Override
    public void onResume() {
        Logger.enter();
        super.onResume();
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);

        if (SlitteApp.getNfcIntentFromAccount() && m_bNFCUsed)
            enableNFC();

        EasyTracker.getInstance().setContext(this);
    }

    @Override
    protected void onPause() {
        Logger.enter();
        // Only the adapter is told: disableNFC would also clear the flag that onResume reads.
        if (SlitteApp.getNfcIntentFromAccount() && m_bNFCUsed)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        super.onPause();
    }

    /**
     * Bus events may be posted from a non-UI thread, so the crouton is shown through
     * runOnUiThread.
     */
    @Subscribe
    public void onShowNotification(final OnShowNotificationEvent _event) {
        Logger.enter();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationManager.getInstace().showCrouton(AccountOverviewActivity.this, _event.getMessage());
            }
        });
    }

    /**
     * The action bar home button goes through onBackPressed, so the soft keyboard is hidden before
     * the activity finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.enter();
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with the registrations made in onResume. Bus events keep arriving while the activity
     * is paused and stop only once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        EventBus.getNotificationInstance().unregister(this);
    }

    /**
     * getCurrentFocus can return null when no view has focus. The resulting exception is caught
     * and logged, so finish() still runs.
     */
    @Override
    public void onBackPressed() {
        Logger.enter();
        try
        {
            InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        finish();

    }

    /**
     * Opens BlackCardWebViewActivity from the info bar. init() shows that bar when a black card is
     * allowed or the app always shows the text.
     */
    private class InfoTextOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.enter();
            startActivity(new Intent(m_activity, BlackCardWebViewActivity.class));
        }
    }

    /**
     * Redeems the code typed into m_etCouponInput on a TaskExecutor thread. The network call and
     * the reload run on that thread, and only the view changes are posted to the UI thread.
     */
    private class SendCouponCodeOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.enter();

            TaskExecutor.executeAsynchronous(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    final AccountResult result = m_adc.useVoucher(m_activity, m_accountData.getPersonId(), m_etCouponInput.getText().toString());

                    // Success means the status code equals the ordinal of ResponseStatusType.OK.
                    // The account data is then fetched and read again from ActiveCardResManager
                    // before init() redraws the screen.
                    if (result.getStatusCode() == ResponseStatusType.OK.ordinal()) /* Update on success */
                    {
                        m_pbsc.getAccountData(0, 0, false, null);
                        m_accountData = ActiveCardResManager.getInstance().getAccountData();
                        runOnUiThread(new Runnable() { /* Main Thread Aufgaben!!! */

                            @Override
                            public void run() {
                                Logger.enter();
                                init();
                                m_etCouponInput.setText("");
                                // Passing true takes the closing path of the load panel, whatever
                                // m_bIsAccountLoaderOpen holds.
                                startAnimationCharge(true);
                            }
                        });
                    }
                    else
                    {
                        // On failure the status text from the response is shown, and the typed
                        // code is left in place so it can be corrected.
                        m_activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                DialogManager.showOkDialog(m_activity, result.getStatusText(), null, false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the screen from m_accountData and the app settings. Each section is first put into
     * a base state and then revealed by condition, so calling it again after a reload leaves no
     * stale visibility. setOnClickListener replaces the previous listener, so each view keeps one
     * listener across repeated calls.
     */
    private void init() {
        // Infobereich initialisieren
        if (m_accountData.isBlackCardAllowed() || SlitteApp.isAlwaysShowBlackCardInfoText())
        {
            m_rlAccountInfoText.setVisibility(View.VISIBLE);
            m_tvAccountInfoText.setText(m_accountData.getTextOrderBlackCard());
        }
        else
        {
            m_rlAccountInfoText.setVisibility(View.GONE);
        }

        m_rlAccountInfoText.setOnClickListener(new InfoTextOCL());
        m_btnSendCouponCode.setOnClickListener(new SendCouponCodeOCL());

        m_rlAccountLoadBar.setOnClickListener(new ShowLoadContainerOCL());
        m_rlAccountMovement.setOnClickListener(new AccountMovementOCL());
        m_btnAccountSendCashCode.setOnClickListener(new CashCodeOCL());

        m_btnAccountAssignCard.setOnClickListener(new AssignCardOCL());
        m_btnAccountBlockCard.setOnClickListener(new BlockCardOCL());
        m_btnAccountTransferMoney.setOnClickListener(new ShowTransferMoneyActivity());
        m_btnAccountPayByApp.setOnClickListener(new ShowPayByMoneyActivity());

        // The amount labels are written and the payment button row shown only when the settings
        // accept this payment type. A set-up debit hides the row again further down.
        if (SlitteApp.getSettings().getAcceptPayPal())
        {
            m_btnPayPalAmountOne.setText(m_strPayPalAmountOne + ",-");
            m_btnPayPalAmountTwo.setText(m_strPayPalAmountTwo + ",-");
            m_btnPayPalAmountThree.setText(m_strPayPalAmountThree + ",-");
            m_llAccountPayPalMasterContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            m_llAccountPayPalMasterContainer.setVisibility(View.GONE);
        }

        // Both card option rows start hidden, and the hasRFID check below shows exactly one of
        // them.
        m_AccountOptionAssignCardContainer.setVisibility(View.GONE);
        m_AccountOptionBlockCardContainer.setVisibility(View.GONE);

        // This must come after the setOnClickListener calls above, because setting a listener
        // makes a view clickable again. The checks below then re-enable each button only when
        // allowed.
        m_btnAccountBlockCard.setClickable(false);
        m_btnAccountTransferMoney.setClickable(false);

        // The transfer button is usable only when the balance plus the overdraft is positive. For
        // example, 0 + 0 = 0 leaves it grey and unclickable, while -50 + 100 = 50 enables it and
        // restores the saved colors.
        if (m_accountData.getKontostand() + m_accountData.getDispo() <= 0)
            m_btnAccountTransferMoney.setTextColor(getResources().getInteger(R.color.text_color_grey));
        else
        {
            m_btnAccountTransferMoney.setClickable(true);
            m_btnAccountTransferMoney.setTextColor(m_transferMoneyTextColors);
        }

        if (m_accountData.hasRFID())
        {
            m_btnAccountBlockCard.setClickable(true);

            m_AccountOptionBlockCardContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            m_AccountOptionAssignCardContainer.setVisibility(View.VISIBLE);
        }

        // Without NFC support only the button that starts a scan is hidden. The assign container
        // keeps the visibility set above.
        if (!StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
        {
            m_btnAccountAssignCard.setVisibility(View.GONE);
        }
        // Base state of the debit section: the no-bank text, no click action on the summary and
        // the master container hidden.
        m_btnAccountDebitRegister.setVisibility(View.GONE);
        m_llAccountDebitButtonContainer.setVisibility(View.GONE);
        m_tvAccountDebitSummary.setText(SlitteApp.getAppContext().getString(R.string.account_debit_summary_no_bank));
        m_tvAccountDebitSummary.setOnClickListener(null);
        m_rlAccountDebitMasterContainer.setVisibility(View.GONE);
        m_vCouponCodeDivider.setVisibility(View.VISIBLE);

        // A set-up debit hides the payment button row, names the bank in the summary and makes the
        // summary open AccountSetupDebitActivity.
        if (m_accountData.hasSetupDebit() == true)
        {
            m_llAccountPayPalMasterContainer.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(m_accountData.getDebitBank()))
            {
                SpannableString debitText = new SpannableString(SlitteApp.getAppContext().getString(R.string.account_debit_summary, m_accountData.getDebitBank()));
                // The span covers as many characters as the bank name and ends one before the last
                // character. It therefore underlines the name when exactly one character follows
                // it in the formatted text. For example, a 20-character text with a 5-character
                // bank name gives the span 14 to 19.
                debitText.setSpan(new UnderlineSpan(), debitText.length() - m_accountData.getDebitBank().length() - 1, debitText.length() - 1, 0);
                m_tvAccountDebitSummary.setText(debitText);
            }

            m_tvAccountDebitSummary.setOnClickListener(new SetupDebitOCL());
        }
        // The debit amount buttons are shown whether or not debit is set up. DebitOCL opens the
        // setup screen when it is not.
        m_llAccountDebitButtonContainer.setVisibility(View.VISIBLE);

        // With debit disabled, the master container stays GONE and the coupon divider is hidden as
        // well.
        if (m_accountData.hasDisableDebit())
        {
            m_vCouponCodeDivider.setVisibility(View.GONE);
        }
        else
        {
            m_rlAccountDebitMasterContainer.setVisibility(View.VISIBLE);
        }

        // The pay-by-app row starts hidden. It appears only when the settings exist,
        // getAcceptsTobitCard() returns 1 and pay by app is not disabled.
        m_rlAccountPayByApp.setVisibility(View.GONE);
        m_vAcccountPayByAppDivider.setVisibility(View.GONE);
        if (SlitteApp.getSettings() != null && SlitteApp.getSettings().getAcceptsTobitCard() == 1 && SlitteApp.getSettings().hasDisablePayByApp() == false)
        {
            m_rlAccountPayByApp.setVisibility(View.VISIBLE);
            m_vAcccountPayByAppDivider.setVisibility(View.VISIBLE);
        }
        // If the row is now hidden while its panel is still visible, the panel is toggled with its
        // open flag so that it closes. The call does nothing while another panel animation holds
        // the lock.
        if (m_rlAccountPayByApp.getVisibility() == View.GONE && m_rlPayByAppContainer.getVisibility() == View.VISIBLE)
            startAnimationPayByApp(m_bIsAccountPayByAppOpen);

        // Redraws the balance from the data, which may have just been reloaded.
        m_tvTotalMoney.refreshTextViews(StaticMethods.createPriceString(m_accountData.getVerfuegbar(), true));

        // SoftKeyboard ausblenden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Cash code entry runs as a child activity. Like every other result, its result triggers
     * initData through onActivityResult.
     */
    private class CashCodeOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();
            Intent m_acCashCode = new Intent(SlitteApp.getAppContext(), AccountCashCodeChargeActivity.class);
            startActivityForResult(m_acCashCode, 1);
        }
    }

    private class ShowLoadContainerOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();
            startAnimationCharge(m_bIsAccountLoaderOpen);
        }
    }

    /**
     * Opens the transfer web activity. init() leaves this button clickable only when the balance
     * plus the overdraft is positive.
     */
    private class ShowTransferMoneyActivity implements View.OnClickListener { // OCL

        @Override
        public void onClick(View arg0) {
            Logger.enter();
            Intent m_acTransferMoney = new Intent(SlitteApp.getAppContext(), AccountTransferMoneyWebActivity.class);
            startActivityForResult(m_acTransferMoney, 1);
        }
    }

    /**
     * Opens the same web activity as the transfer, with the INTENT_EXTRA_PAYBYAPP extra set to
     * "1". The result comes back through onActivityResult like the transfer's.
     */
    private class ShowPayByMoneyActivity implements View.OnClickListener { // OCL

        @Override
        public void onClick(View arg0) {
            Logger.enter();
            Intent m_acTransferMoney = new Intent(SlitteApp.getAppContext(), AccountTransferMoneyWebActivity.class);
            m_acTransferMoney.putExtra(AccountTransferMoneyWebActivity.INTENT_EXTRA_PAYBYAPP, "1");
            startActivityForResult(m_acTransferMoney, 1);
        }
    }

    /**
     * Starts the payment web dialog with the tagged amount string and the person ID. Its result
     * returns under m_iRequestCode and leads to a reload.
     */
    private class PayPalOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();

            if (v.getTag() instanceof String)
            {
                Intent intent = new Intent(m_activity, PayPalWebDialogActivity.class);
                intent.putExtra("INTENT_EXTRA_AMOUNT", (String) v.getTag());
                intent.putExtra("INTENT_EXTRA_PERSON_ID", m_accountData.getPersonId());
                startActivityForResult(intent, m_iRequestCode);
            }
            else
            {
                Logger.d("Sollte ein String sein!");
            }

        }
    }

    private class AccountMovementOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.enter();
            Intent m_acMovement = new Intent(SlitteApp.getAppContext(), AccountMovementActivity.class);
            startActivity(m_acMovement);
        }
    }

    /**
     * Only an account with an RFID card gets the confirmation dialog. A yes calls blockCard, which
     * shows its own progress dialog, and then dismisses this dialog.
     */
    private class BlockCardOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (m_accountData.hasRFID())
            {
                DialogManager.show(m_activity, SlitteApp.getAppContext().getString(R.string.account_block_card_dialog_title), SlitteApp.getAppContext().getString(R.string.account_block_card_dialog_text), SlitteApp.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        blockCard();

                        dialog.dismiss();
                    }
                }, SlitteApp.getAppContext().getString(R.string.no), null, false);
            }
        }
    }

    /**
     * Starts an NFC scan for assigning a card. prepareNFCRead does nothing on devices without NFC
     * support.
     */
    private class AssignCardOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.enter();
            prepareNFCRead(false);
        }
    }

    /**
     * With debit set up, this asks for confirmation and sends the tagged amount. Otherwise it
     * opens the debit setup screen with the amount converted to cents.
     */
    private class DebitOCL implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.enter();

            if (v.getTag() instanceof String)
            {
                if (m_accountData.hasSetupDebit())
                {
                    final String amount = (String) v.getTag();
                    final String personID = m_accountData.getPersonId();
                    String dialogText = SlitteApp.getAppContext().getString(R.string.account_debbit_confirm, amount, m_accountData.getDebitBank());
                    // The confirmation format takes the amount and the bank in that order. When
                    // the device language is English, the same resource gets the bank first and
                    // the amount second.
                    if (SlitteApp.getDeviceLanguage().equalsIgnoreCase("English")) {
                        dialogText = SlitteApp.getAppContext().getString(R.string.account_debbit_confirm, m_accountData.getDebitBank(), amount);
                    }
                    DialogManager.showYesNoDialog(m_activity, R.string.charging,
                            dialogText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendDebit(personID, amount);
                        }
                    }, null, false);
                }
                else
                {
                    Intent m_acCashCode = new Intent(SlitteApp.getAppContext(), AccountSetupDebitActivity.class);
                    String amount = (String) v.getTag();
                    // The tag holds a whole amount, so "25" becomes 25 * 100 = 2500 before it is
                    // passed as INTENT_SETUP_DEBIT.
                    int tmpAmount = (Integer.valueOf(amount).intValue()) * 100;
                    m_acCashCode.putExtra(AccountSetupDebitActivity.INTENT_SETUP_DEBIT, tmpAmount);
                    startActivityForResult(m_acCashCode, 1);
                }
            }
            else
            {
                Logger.d("Sollte ein String sein!");
            }
        }
    }

    /**
     * Manual alternative to scanning: the dialog returns a card ID and password, and setPersonRFID
     * sends both.
     */
    private class AssignCardEnterOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();
            DialogManager.showTobitCardAssignDialog(m_activity, R.string.account_assign_card_text, new IValueCallback<TobitCardAssign>() {
                @Override
                public void callback(TobitCardAssign Value) {
                    setPersonRFID(Value.getCardID(), Value.getPassword());
                }
            });
        }
    }

    /**
     * Same scan as AssignCardOCL, but prepareNFCRead stores true in m_bbtnNewAssignClicked.
     */
    private class AssignNewCardOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();
            prepareNFCRead(true);
        }
    }

    /**
     * Opens AccountSetupDebitActivity without an amount extra, whereas the DebitOCL path passes
     * one.
     */
    private class SetupDebitOCL implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.enter();
            Intent m_acCashCode = new Intent(SlitteApp.getAppContext(), AccountSetupDebitActivity.class);
            startActivityForResult(m_acCashCode, 1);
        }
    }

    /**
     * Starte diese Funktion um den Lade-Bereich sanft rein bzw. rausfahren zu
     * lassen
     *
     * @param _bReverse DIe Richtung der Animation umkehren und alles wieder in
     *                  den normalzustand fahren
     */
    private void startAnimationCharge(boolean _bReverse) {
        Logger.enter();
        // All four panels check this same lock. The posted runnable releases it after
        // m_iAnimationTime, whether or not the animation has finished.
        if (m_bIsAnimationLocked == false)
        {
            m_bIsAnimationLocked = true;
            m_rlAccountLoadContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    m_bIsAnimationLocked = false;
                }
            }, m_iAnimationTime);

            if (_bReverse == false)
            {
                m_bIsAccountLoaderOpen = true;
                // Below API 11 the panel simply appears or disappears, without rotation or slide.
                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    // The duration is the literal 500, which matches m_iAnimationTime.
                    // setFillAfter keeps the arrow turned by 90 degrees after the rotation ends,
                    // marking the panel as open.
                    ra.setDuration(500);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivShowAccountLoadContainer.startAnimation(ra);
                    m_rlAccountLoadContainer.startAnimation(m_fadeInAnimation);
                    m_rlAccountLoadContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_rlAccountLoadContainer.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                m_bIsAccountLoaderOpen = false;

                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(500);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivShowAccountLoadContainer.startAnimation(ra);
                    // The panel stays VISIBLE while the slide-out plays, and a runnable posted
                    // m_iAnimationTime later hides it. Hiding it at once would cut the animation
                    // off.
                    m_rlAccountLoadContainer.startAnimation(m_fadeOutAnimation);
                    m_rlAccountLoadContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_rlAccountLoadContainer.setVisibility(View.GONE);
                        }
                    }, m_iAnimationTime);
                }
                else
                {
                    m_rlAccountLoadContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starte diese Funktion um den Verschiebe-Bereich sanft rein bzw. rausfahren zu
     * lassen
     *
     * @param _bReverse DIe Richtung der Animation umkehren und alles wieder in
     *                  den normalzustand fahren
     */
    private void startAnimationPayByApp(boolean _bReverse) {
        Logger.enter();
        if (m_bIsAnimationLocked == false)
        {
            m_bIsAnimationLocked = true;
            m_rlPayByAppContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    m_bIsAnimationLocked = false;
                }
            }, m_iAnimationTime);

            // On every API level the panel ends up VISIBLE after the optional animation, whereas
            // the load panel sets its visibility separately in each branch.
            if (_bReverse == false)
            {
                m_bIsAccountPayByAppOpen = true;
                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountPayByApp.startAnimation(ra);
                    m_rlPayByAppContainer.startAnimation(m_fadeInAnimation);
                }
                m_rlPayByAppContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                m_bIsAccountPayByAppOpen = false;

                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountPayByApp.startAnimation(ra);
                    m_rlPayByAppContainer.startAnimation(m_fadeOutAnimation);
                    m_rlPayByAppContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_rlPayByAppContainer.setVisibility(View.GONE);
                        }
                    }, m_iAnimationTime);
                }
                else
                {
                    m_rlPayByAppContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Follows the same open/close pattern as startAnimationCharge for the transfer panel, with
     * m_iAnimationTime as the rotation duration.
     */
    private void startAnimationTransfer(boolean _bReverse) {
        Logger.enter();
        if (m_bIsAnimationLocked == false)
        {
            m_bIsAnimationLocked = true;
            m_rlTransferMoneyContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    m_bIsAnimationLocked = false;
                }
            }, m_iAnimationTime);

            if (_bReverse == false)
            {
                m_bIsAccountTransferOpen = true;
                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountTransferMoney.startAnimation(ra);
                    m_rlTransferMoneyContainer.startAnimation(m_fadeInAnimation);

                    m_rlTransferMoneyContainer.setVisibility(View.VISIBLE);
                }

                // This makes the panel visible on all API levels; from API 11 on it repeats the
                // call made just above.
                m_rlTransferMoneyContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                m_bIsAccountTransferOpen = false;

                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountTransferMoney.startAnimation(ra);
                    m_rlTransferMoneyContainer.startAnimation(m_fadeOutAnimation);

                    m_rlTransferMoneyContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.enter();
                            m_rlTransferMoneyContainer.setVisibility(View.GONE);
                        }
                    }, m_iAnimationTime);
                }
                else
                {
                    m_rlTransferMoneyContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Follows the same open/close pattern for the card options panel, guarded by the shared
     * animation lock.
     */
    private void startAnimationOptions(boolean _bReverse) {
        Logger.enter();

        if (m_bIsAnimationLocked == false)
        {
            m_bIsAnimationLocked = true;
            m_rlAccountOptionsContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.enter();
                    m_bIsAnimationLocked = false;
                }
            }, m_iAnimationTime);

            if (_bReverse == false)
            {
                m_bIsAccountOptionsOpen = true;
                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountOptions.startAnimation(ra);
                    m_rlAccountOptionsContainer.startAnimation(m_fadeInAnimation);
                }
                m_rlAccountOptionsContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                m_bIsAccountOptionsOpen = false;

                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(m_iAnimationTime);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    m_ivAccountOptions.startAnimation(ra);
                    m_rlAccountOptionsContainer.startAnimation(m_fadeOutAnimation);

                    m_rlAccountOptionsContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.enter();
                            m_rlAccountOptionsContainer.setVisibility(View.GONE);
                        }
                    }, m_iAnimationTime);
                }
                else
                {
                    m_rlAccountOptionsContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts a scan only on NFC-capable devices. It marks the scan as pending for onResume, turns
     * on foreground dispatch and shows the hold-card dialog, whose cancel button turns dispatch
     * off again.
     */
    private void prepareNFCRead(boolean _btnNewCardClicked) {
        Logger.enter();

        if (StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
        {
            m_bNFCUsed = true;
            enableNFC();

            m_bbtnNewAssignClicked = _btnNewCardClicked;

            // The dialog is kept in m_AssignCardDialog so that the tag handler can dismiss it once
            // a card is read.
            m_AssignCardDialog = DialogManager.show(m_activity, SlitteApp.getAppContext().getString(R.string.account_assign_card_dialog_title), SlitteApp.getAppContext().getString(R.string.account_assign_card_dialog_holdcard), "Abbrechen", new DialogInterface.OnClickListener() { /* Return wenn m_AssignCardDialog aktiv ist und abgebrochen wurde */

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disableNFC();
                    dialog.dismiss();
                }
            }, false);
        }
    }

    /**
     * Because enableNFC uses SINGLE_TOP, a dispatched tag arrives here in the running instance.
     * setIntent makes getIntent return the new intent, and the tag handling moves to a
     * TaskExecutor thread.
     */
    @Override
    public void onNewIntent(final Intent _intent) {
        Logger.enter();
        setIntent(_intent);
        super.onNewIntent(_intent);

        if (_intent != null)
        {
            TaskExecutor.executeAsynchronous(new Runnable() {
                @Override
                public void run() {
                    // Clearing m_bNFCUsed stops onResume from turning dispatch back on after the
                    // tag has been delivered.
                    m_bNFCUsed = false;
                    onNFCReceivedFromService(_intent);
                }
            });
        }
    }

    /**
     * Handles one tag at a time through m_bCardScanned, and ignores intents whose action is not
     * tag or tech discovered.
     */
    public void onNFCReceivedFromService(final Intent _intent) {
        Logger.enter();
        if ((_intent != null) && (m_bCardScanned == false))
        {
            String strIntentAction = (String) _intent.getAction();
            if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)) || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction)))
            {
                m_bCardScanned = true;

                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // vibrate reads the array as alternating wait and on times: 0 ms wait, 150 ms on,
                // 100 ms off, 150 ms on, 100 ms off. The repeat index -1 plays the pattern once.
                long[] pattern = {0, 150, 100, 150, 100}; // OFF/ON/OFF/ON...
                v.vibrate(pattern, -1);

                NFCReader nfcReader = new NFCReader();
                final String strRfId = nfcReader.getDataFromIntent(_intent);
                Logger.e("NFC ID:" + strRfId);
                // This method runs on a background thread, so dismissing the dialog and disabling
                // dispatch are posted to the UI thread.
                if (m_AssignCardDialog != null)
                {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_AssignCardDialog.dismiss();
                            disableNFC();
                        }
                    });
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Yes sends the read ID with no password. No clears the guard and clicks
                        // the scan button to start a new read.
                        DialogManager.show(m_activity, SlitteApp.getAppContext().getString(R.string.account_assign_card_dialog_title), SlitteApp.getAppContext().getString(R.string.account_assing_card_confirm_dialog_text), SlitteApp.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                m_bCardScanned = false;
                                AccountOverviewActivity.this.setPersonRFID(strRfId, null);
                            }
                        }, SlitteApp.getAppContext().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                m_bCardScanned = false;
                                m_btnAccountAssignCard.callOnClick();
                            }
                        }, false);
                    }
                });
            }
        }
    }

    /**
     * The app-wide flag is set first, so onResume and onPause see it even if the adapter calls
     * below throw. Exceptions are caught and logged, for example the one thrown when
     * getDefaultAdapter returns null on a device without NFC.
     */
    public void enableNFC() {
        Logger.enter();
        SlitteApp.setNfcIntentFromAccount(true);
        try
        {
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            tag.addCategory(Intent.CATEGORY_DEFAULT);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] intentFiltersArray = {tag, tech};
            // The PendingIntent reopens this activity class with SINGLE_TOP, so a tag reaches the
            // running instance through onNewIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // The tech list limits TECH_DISCOVERED matches to tags exposing MifareUltralight.
            // Other tags can still match the TAG_DISCOVERED filter.
            String[][] techList = {{MifareUltralight.class.getName()}};
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
            // Dispatch is registered even when NFC is switched off. The dialog then offers the
            // wireless settings, and returning from there reloads the account through
            // onActivityResult.
            if (!nfcAdapter.isEnabled())
            {
                DialogManager.show(m_activity, null, SlitteApp.getAppContext().getString(R.string.account_nfc_not_activated_text), SlitteApp.getAppContext().getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Startet die NFC-Einstellungsseite
                        Intent setnfc = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivityForResult(setnfc, m_iRequestCodeNFC);
                    }
                }, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    /**
     * Clears the app-wide flag so onResume and onPause stop touching the adapter, then stops
     * foreground dispatch. The platform requires this call on the main thread, which is why the
     * tag handler posts it there.
     */
    public void disableNFC() {
        Logger.enter();
        SlitteApp.setNfcIntentFromAccount(false);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Every returning child activity triggers a reload, whatever its request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.enter();
        super.onActivityResult(requestCode, resultCode, data);

        initData();
    }

    /**
     * Fetches the account data in a background task and reads it again from ActiveCardResManager.
     * doInBackground always returns true, so onPostExecute always rebuilds the screen with init()
     * and clears the voucher input.
     */
    private void initData() {
        TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Logger.enter();
                m_pbsc.getAccountData(0, 0, false, null);
                m_accountData = ActiveCardResManager.getInstance().getAccountData();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.enter();
                if (result)
                {
                    init();
                    m_etCouponInput.setText("");
                }
            }
        }, new Void[0]);
    }

    /**
     * Assigns a card to the person. personID stays null when no account data is loaded and reaches
     * the task as params[0], and _password is null for NFC scans but set for manual entry. The
     * progress dialog opens before the task starts and closes in onPostExecute, which shows the
     * status text and reloads the account on status code 0.
     */
    private void setPersonRFID(final String _rfid, final String _password) {
        String personID = null;
        if (m_accountData != null)
        {
            personID = m_accountData.getPersonId();
        }

        final ProgressDialog prDialog = DialogManager.showProgressDialog(m_activity, null, SlitteApp.getAppContext().getString(R.string.account_assign_card_load_text));

        TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, AccountResult>() {

            @Override
            protected AccountResult doInBackground(String... params) {
                SlitteDataConnector connector = new SlitteDataConnector();
                AccountResult retval = connector.setPersonRFID(_rfid, params[0], _password);
                return retval;
            }

            @Override
            protected void onPostExecute(final AccountResult _value) {

                prDialog.dismiss();
                DialogManager.showOkDialog(m_activity, _value.getStatusText(), null, false);
                if (_value.getStatusCode() == 0)
                {
                    initData();
                }
            }
        }, personID);
    }

    /**
     * Same flow as setPersonRFID, but it calls lockCard with only the person ID. Status code 0
     * counts as success and reloads the account through initData.
     */
    private void blockCard() {
        String personID = null;
        if (m_accountData != null)
        {
            personID = m_accountData.getPersonId();
        }

        final ProgressDialog prDialog = DialogManager.showProgressDialog(m_activity, null, SlitteApp.getAppContext().getString(R.string.account_block_card_load_text));

        TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, AccountResult>() {

            @Override
            protected AccountResult doInBackground(String... params) {
                SlitteDataConnector connector = new SlitteDataConnector();
                AccountResult retval = connector.lockCard(params[0]);
                return retval;
            }

            @Override
            protected void onPostExecute(final AccountResult _value) {

                prDialog.dismiss();
                DialogManager.showOkDialog(m_activity, _value.getStatusText(), null, false);
                if (_value.getStatusCode() == 0)
                {
                    initData();
                }
            }
        }, personID);
    }

    /**
     * Sends the confirmed debit amount without a progress dialog. The status text is shown only
     * when it is not empty, and status code 0 reloads the account.
     */
    private void sendDebit(final String _personID, final String _amount) {
        TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, AccountResult>() {

            @Override
            protected AccountResult doInBackground(String... params) {
                // Uses the captured _personID; the same value is also passed as the task
                // parameter.
                AccountResult retval = m_adc.sendDebitPayment(_personID, _amount);

                return retval;
            }

            @Override
            protected void onPostExecute(final AccountResult _value) {
                if (!TextUtils.isEmpty(_value.getStatusText()))
                {
                    DialogManager.showOkDialog(m_activity, _value.getStatusText(), null, false);
                }

                if (_value.getStatusCode() == 0)
                {
                    initData();
                }
            }
        }, _personID);
    }

    /**
     * Bus event for a finished data update. It reloads through initData, so the screen follows
     * updates made elsewhere while the activity is registered with the bus.
     */
    @Subscribe
    public void onSlitteDataDownloadComplete(OnUpdateCompleteEvent _event) {
        Logger.enter();
        initData();
    }
}
