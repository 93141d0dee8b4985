/*
 * Account requests to the backend. useVoucher and sendDebitPayment send JSON through the inherited
 * sendRequest, bracketed by setIsDownloading, and return an AccountResult with code -1 and a
 * localized message when there is no network, no ResponseStatus or an exception.
 * loadAccountDataForDate and getTransferMoneyResponse post form data with a new DefaultHttpClient,
 * expect a gzip body on HTTP 200 and parse it with AndroidSaxFeedParser, returning null otherwise.
 * Both read the stored login from Preferences and send either nickname plus createMD5Password hash
 * or the Facebook token and id, but they check these two options in opposite order.
 */
package com.Renrivo.android.slitte.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.SAXParser.AndroidSaxFeedParser;
import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.data.model.TransferMoneyStatus;
import com.Renrivo.android.slitte.network.data.ResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AccountDataConnector extends NetworkConnectorInterface
{

    /**
     * Set while parseTransferMoneyStatus runs; a call that finds it already true skips parsing and
     * returns null.
     */
    private boolean m_fTransferMoneyIsRunning = false;

    public AccountDataConnector()
    {
    }

    public AccountResult useVoucher(Activity _activity, String _strPersonId, String _strVoucherCode)
    {
        Logger.enter();

        AccountResult retval = new AccountResult();

        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
        }
        else
        {
            // Every path after this clears the flag again: success clears it before returning
            // early, and failure or an exception falls through to the reset after the catch.
            setIsDownloading(true);
            try
            {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
                // Null ids and codes are sent as empty strings, so the JSON keys are always
                // present.
                jsonRequest.put("PersonID", _strPersonId == null ? "" : _strPersonId);
                jsonRequest.put("VoucherCode", _strVoucherCode == null ? "" : _strVoucherCode);

                JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE_ORDER, "UseVoucher", jsonRequest, true);
                if (jsonResponse != null && jsonResponse.has("ResponseStatus"))
                {
                    JSONObject jsonResponseStatus = jsonResponse.getJSONObject("ResponseStatus");
                    ResponseStatus responseStatus = new ResponseStatus(jsonResponseStatus);

                    retval.setStatusCode(responseStatus.getStatusCode());
                    retval.setStatusMessage(responseStatus.getStatusMessage());
                    setIsDownloading(false);
                    return retval;
                }
                else
                {
                    // A missing response is only logged as a warning when the transfer was not
                    // stopped, so cancelled requests stay quiet; both cases still end in the -1
                    // failure result.
                    if (!isDataTransferStoped())
                    {
                        Logger.w("UseVoucher-Response == null");
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.e(ExceptionUtils.getStackTrace(e));
                AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);
            }
            setIsDownloading(false);

            // Reached on any failure path, including a caught exception, and reports the
            // voucher-specific failure text.
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.account_coupon_code_failure));
        }
        return retval;
    }

    public AccountResult sendDebitPayment(String _strPersonId, String _amount)
    {
        Logger.enter();

        AccountResult retval = new AccountResult();

        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
        }
        else
        {
            setIsDownloading(true);
            try
            {
                JSONObject jsonRequest = new JSONObject();
                // Unlike useVoucher, the request data is built with true, and the call goes to the
                // BARFORCE service method LoadAccount.
                jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
                jsonRequest.put("PersonID", _strPersonId == null ? "" : _strPersonId);
                // The amount is passed through unchecked; a null amount leaves the key out,
                // because JSONObject.put with a null value removes the mapping.
                jsonRequest.put("Amount", _amount);

                JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "LoadAccount", jsonRequest, true);
                if (jsonResponse != null && jsonResponse.has("ResponseStatus"))
                {
                    JSONObject jsonResponseStatus = jsonResponse.getJSONObject("ResponseStatus");
                    ResponseStatus responseStatus = new ResponseStatus(jsonResponseStatus);

                    retval.setStatusCode(responseStatus.getStatusCode());
                    retval.setStatusMessage(responseStatus.getStatusMessage());
                    setIsDownloading(false);
                    return retval;
                }
                else
                {
                    if (!isDataTransferStoped())
                    {
                        Logger.w("sendDebitPayment-Response == null");
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.e(ExceptionUtils.getStackTrace(e));
                AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(e), false);
            }
            // Same fallback as in useVoucher, but with the debit failure text.
            setIsDownloading(false);

            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.account_debit_failure));
        }
        return retval;
    }

    public AccountData loadAccountDataForDate(int _iMonth, int _iYear)
    {
        Logger.enter();

        AccountData newAccountData = null;

        String strFBAccessToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null);
        String strFBUserId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");
        String strUserName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
        String strPassword = Preferences.getPreference(SlitteApp.getAppContext(), "password", "");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Username and password take priority over the Facebook login; if neither pair is
        // complete, only the device, version and period fields are sent.
        if (TextUtils.isEmpty(strUserName) == false && TextUtils.isEmpty(strPassword) == false)
        {
            String strMD5Password;

            strMD5Password = StaticMethods.createMD5Password(strPassword);

            nameValuePairs.add(new BasicNameValuePair("nickname", strUserName));
            nameValuePairs.add(new BasicNameValuePair("password", strMD5Password));
        }
        else if (TextUtils.isEmpty(strFBAccessToken) == false && TextUtils.isEmpty(strFBUserId) == false)
        {
            nameValuePairs.add(new BasicNameValuePair("accessToken", strFBAccessToken));
            nameValuePairs.add(new BasicNameValuePair("FacebookID", strFBUserId));
        }

        nameValuePairs.add(new BasicNameValuePair("vintern", Integer.toString(StaticMethods.getVersionCode(SlitteApp.getAppContext()))));
        nameValuePairs.add(new BasicNameValuePair("id", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext())));
        nameValuePairs.add(new BasicNameValuePair("appname", SlitteApp.getAppName()));

        int iMonth;
        int iYear;

        iMonth = _iMonth;
        iYear = _iYear;

        // Month and year go out as plain decimal strings without range checks, so month 3 is sent
        // as "3".
        nameValuePairs.add(new BasicNameValuePair("month", Integer.toString(iMonth)));
        nameValuePairs.add(new BasicNameValuePair("year", Integer.toString(iYear)));

        HttpPost postRequest = new HttpPost("https://portal.example/login/App/GetAccountData.aspx?");
        try
        {
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }
        catch (UnsupportedEncodingException e)
        {
            // On this exception the entity is left unset, and the request is still posted without
            // a form body.
            e.printStackTrace();
        }

        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            HttpResponse response = client.execute(postRequest);
            int iStatusCode = response.getStatusLine().getStatusCode();

            // Only HTTP 200 is parsed, and its body is read as gzip; any other status, or any
            // thrown error, leaves the result null.
            if (iStatusCode == 200)
            {
                InputStream input = new GZIPInputStream(response.getEntity().getContent());

                AndroidSaxFeedParser newsFeedParser = new AndroidSaxFeedParser(input);

                newAccountData = newsFeedParser.parseAccountData();
            }
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
            AnalyticsHelper.getTracker().sendException(ExceptionUtils.getStackTrace(t), false);
        }
        finally
        {
            // Each call creates its own client, so its connection manager is shut down here
            // whether the request succeeded or not.
            client.getConnectionManager().shutdown();
        }
        return newAccountData;
    }

    /**
     * Ruft den Ueberweisungsauftrag beim Server auf und erhaelt als Antwort Daten, um ein
     * TransferMoneyStatus erstellen zu koennen.
     *
     * @param _iTransferValueInCent     Anzahl in Cent, die ueberwiesen werden soll
     * @param _strReceiver              Nutzername des Empfaengers der Ueberweisung
     * @param _strSubject               Betreff/Verwendungszweck der Ueberweisung
     *
     * @return TransferMoneyStatus      TransferMoneyStatus mit Statusmeldung, Statuscode, usw.
     */
    public TransferMoneyStatus getTransferMoneyResponse(int _iTransferValueInCent, String _strReceiver, String _strSubject)
    {
        Logger.enter();
        String strFBAccessToken = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", "");
        String strFBUserId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");

        String strUserName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
        String strPassword = Preferences.getPreference(SlitteApp.getAppContext(), "password", "");

        String strURL = "https://portal.example/login/App/Ueberweisung.aspx"; /*Ort des Webservice*/
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Here the Facebook login is checked first, and its token and id are URI-encoded into the
        // query string, while a username login goes into the form body.
        if (TextUtils.isEmpty(strFBAccessToken) == false && TextUtils.isEmpty(strFBUserId) == false)
        {
            strURL = strURL +
                    "?accessToken=" + Uri.encode(strFBAccessToken) +
                    "&FacebookID=" + Uri.encode(strFBUserId);
        }
        else if (TextUtils.isEmpty(strUserName) == false && TextUtils.isEmpty(strPassword) == false)
        {
            String strMD5Password = StaticMethods.createMD5Password(strPassword);

            // Login and password hash go in the body, not into the address
            nameValuePairs.add(new BasicNameValuePair("nickname", strUserName));
            nameValuePairs.add(new BasicNameValuePair("password", strMD5Password));
            // The query string is started here so the parameters appended next follow a "?"; with
            // no stored login, none is added.
            strURL = strURL + "?";
        }

        // Amount, receiver and subject are always appended to the address; 1250 cents becomes
        // "&AmountCent=1250", and receiver and subject pass through convertTextForTransferMoney
        // rather than Uri.encode.
        strURL = strURL +
                "&AmountCent=" + _iTransferValueInCent +
                "&Empfaenger=" + StaticMethods.convertTextForTransferMoney(_strReceiver) +
                "&Verwendungszweck=" + StaticMethods.convertTextForTransferMoney(_strSubject);
        HttpPost postRequest = new HttpPost(strURL);
        try
        {
            // The body is encoded as UTF-8; in the Facebook case the list is empty, so the body is
            // empty.
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpResponse response = httpClient.execute(postRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200)
            {
                InputStream input = new GZIPInputStream(response.getEntity().getContent());

                AndroidSaxFeedParser newsFeedParser = new AndroidSaxFeedParser(input);
                TransferMoneyStatus ueberweisungStatus = null;

                // Parsing happens only when no other call holds the flag; the flag is then reset
                // unconditionally before the result is returned.
                if (m_fTransferMoneyIsRunning == false)
                {
                    m_fTransferMoneyIsRunning = true;

                    ueberweisungStatus = newsFeedParser.parseTransferMoneyStatus();
                }

                m_fTransferMoneyIsRunning = false;

                return ueberweisungStatus;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit, including runtime exceptions from parsing, which are not caught
            // here and reach the caller.
            httpClient.getConnectionManager().shutdown();
        }

        // Reached when the status is not 200 or when a protocol or I/O error was caught.
        return null;
    }
}
