/*
 * Turns command strings sent from pages in the embedded web view into native app actions.
 * chaynsCall decodes the text, strips the scheme prefixes and the call wrapper, and splits it at
 * commas outside quotes. It reads the first part as an eChaynsCommand ordinal and passes the other
 * parts, still quoted, to one handler per command. Handlers post EventBus events, start
 * activities, switch the pull-to-refresh mode or spinner, or answer the page by loading a
 * "javascript:" URL that calls a function name from the page, after checking it against
 * JS_FUNCTION_NAME. The Context-only constructor leaves the web views, activity and progress bar
 * null, so handlers that use m_Activity, m_webView or m_html5WebView without a null check need the
 * second constructor.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.IFacebookAction;
import com.Renrivo.android.slitte.FullScreenImageActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnHideInterComMenuBtnEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.FacebookManager;
import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ChaynsRequestHandler {

    private static final String TAG = "ChaynsRequestHandler";
    /**
     * Label of the analytics event sent when a page asks for a command id outside the enum's
     * ordinal range.
     */
    private static final String LABEL_UNKNOWN_CMD = "LABEL_UNKNOWN_CMD";
    /**
     * Request code passed to startActivityForResult by fileChooser, so the chosen or captured
     * image comes back to the owning activity's onActivityResult under this value.
     */
    public static final int INTENT_IMAGE_CHOOSER = 8247;
    /**
     * Matches only a whole identifier or dotted identifier path, such as "cb" or "app.onDone".
     * Text with parentheses, blanks inside, quotes or semicolons fails, so a name that passes can
     * only be appended to "javascript:" as a bare function reference. For example, "alert(1)" is
     * rejected.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    private Context m_context;
    private Activity m_Activity;
    private HTML5WebView m_html5WebView = null;
    private WebView m_webView;
    private ProgressBar m_pbWaiting = null;
    /**
     * A page sends the position of a constant here, and chaynsCall indexes values() with that
     * number. Reordering or inserting constants changes which command an existing page id selects,
     * so new constants belong at the end.
     */
    public enum eChaynsCommand {
        ENABLE_PTR, //0
        SHOW_WAITCURSOR, //1
        SELECT_TAB, //2
        SELECT_ALBUM, //3
        SHOW_PICTURE, //4
        SHOW_CAPTIONBUTTON, //5
        HIDE_CAPTIONBUTTON, //6
        REQUEST_PERMISSIONS, //7
        FACEBOOK_CONNECT, //8
        EXTERNAL_LINK, //9
        SHOW_BACKBUTTON, //10
        HIDE_BACKBUTTON, //11
        SELECT_INTERCOM, //12
        SELECT_TAB_WITH_PARAMS,  //13
        REQUEST_GEO_LOCATION,  //14
        SHOW_VIDEO, //15
        SHOW_DIALOG, //16
        IS_UACMEMBER, //17
        GET_GLOBAL_INFORMATION, //18
        VIBRATE, //19
        NAVIGATEBACK, //20
        FILE_CHOOSER //21
    }

    public ChaynsRequestHandler(Context _context)
    {
        Logger.enter();
        m_context = _context;
    }

    /**
     * The web view's context is cast to Activity, so it must be one or this throws
     * ClassCastException. m_webView is the inner WebView that facebookConnect uses to call
     * facebookLogin and to read the page tag.
     */
    public ChaynsRequestHandler(final HTML5WebView _html5WebView, ProgressBar _pbWaiting)
    {
        Logger.enter();
        m_html5WebView = _html5WebView;
        m_pbWaiting = _pbWaiting;
        m_context = m_html5WebView.getContext();
        m_Activity = (Activity) m_context;
        m_webView = (WebView) m_html5WebView.getRefreshableView();
    }

    public void chaynsCall(String _strCall)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(_strCall))
        {
            ArrayList<String> alParams = new ArrayList<String>();

            String strTemp = _strCall;
            // Decoding comes first, so percent-encoded prefixes are removed too. replace drops
            // these strings wherever they appear, not only at the start.
            strTemp = Uri.decode(strTemp).replace("slitte://", "").replace("chayns://", "").replace("chaynsCall(", "");
            // drop the closing bracket of the call
            strTemp = strTemp.substring(0, strTemp.length() -1);
            // split at commas outside of double or single quotes, take the variant with fewer parts
            String[] tmpstrSplit = strTemp.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // A comma counts as outside quotes when an even number of that quote character follows
            // it. With "16,'cb','a, b'", the double-quote split gives 4 parts and breaks 'a, b',
            // while this split gives 3 parts. A comma inside one quote style therefore only raises
            // the count of the other split. On a tie, this single-quote split wins.
            String[] tmpstrSplit2 = strTemp.split(",(?=([^']*'[^']*')*[^']*$)");
            String[] straSplit;
            if(tmpstrSplit.length < tmpstrSplit2.length) straSplit = tmpstrSplit;
            else straSplit = tmpstrSplit2;
            // The array is empty when the text is only separators, e.g. a single ",", because
            // split drops trailing empty strings.
            if(straSplit.length > 0)
            {
                // The first part is the command ordinal. Text that is not an integer throws
                // NumberFormatException out of this method. Ids outside the ordinal range are only
                // sent as an analytics event.
                int cmdId = Integer.valueOf(straSplit[0]);
                // Valid ids run from 0 to values().length-1, currently 0 to 21.
                if(cmdId < 0 || cmdId > eChaynsCommand.values().length-1)
                    AnalyticsHelper.getTracker().sendEvent("CAT_EVENT", TAG,LABEL_UNKNOWN_CMD, cmdId);
                else
                {
                    eChaynsCommand eCommand = eChaynsCommand.values()[cmdId];

                    // Parameters keep their quotes and any blanks next to the commas; each handler
                    // strips what it needs.
                    for(int i=1; i<straSplit.length;i++)
                    {
                        alParams.add(straSplit[i]);
                    }
                    switch (eCommand)
                    {
                        case ENABLE_PTR:
                            if( !alParams.isEmpty())
                            {
                                // parseBoolean is true only for the text "true", ignoring case. So
                                // a quoted "'true'" or " true" with a leading blank turns
                                // pull-to-refresh off.
                                enablePTR(Boolean.parseBoolean(alParams.get(0)));
                            }
                            break;
                        case SHOW_WAITCURSOR:
                            if( !alParams.isEmpty())
                            {
                                showWaitcursor(Boolean.parseBoolean(alParams.get(0)));
                            }
                            break;
                        case SELECT_TAB:
                            if( !alParams.isEmpty())
                            {
                                selectTab(alParams.get(0),null);
                            }
                            break;
                        case SELECT_ALBUM:
                            if( !alParams.isEmpty())
                            {
                                selectAlbum(alParams.get(0));
                            }
                            break;
                        case SHOW_PICTURE:
                            if( !alParams.isEmpty())
                            {
                                selectPicture(alParams.get(0));
                            }
                            break;
                        case EXTERNAL_LINK:
                            if( !alParams.isEmpty())
                            {
                                startExternalLink(alParams.get(0));
                            }
                            break;
                        case SELECT_INTERCOM:
                            // Parameters are ignored here. The fixed name "intercom" also makes
                            // selectTab hide the InterCom menu button.
                            selectTab("intercom",null);
                            break;
                        case SHOW_CAPTIONBUTTON:
                            // Both the caption name and the function are needed. A call with fewer
                            // params changes nothing.
                            if(alParams.size() > 1)
                            {
                                ShowOrHideCaptionButton(true, alParams.get(0), alParams.get(1));
                            }
                            break;
                        case HIDE_CAPTIONBUTTON:
                            ShowOrHideCaptionButton(false, null, null);
                            break;
                        case SHOW_BACKBUTTON:
                            if( !alParams.isEmpty())
                            {
                                ShowOrHideBackButton(true, alParams.get(0));
                            }
                            break;
                        case HIDE_BACKBUTTON:
                            ShowOrHideBackButton(false, null);
                            break;
                        case SELECT_TAB_WITH_PARAMS:
                            if(alParams.size() > 1)
                            {
                                selectTab(alParams.get(0), alParams.get(1));
                            }
                            break;
                        case FACEBOOK_CONNECT:
                        {
                            // The login flow is offered only when the app is neither the pro
                            // variant nor in kiosk mode and the kiosk net-payment flag is off.
                            // REQUEST_PERMISSIONS applies the same three conditions.
                            boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
                            if(!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKioskMode)
                            {
                                facebookConnect();
                            }
                        }
                        break;
                        case REQUEST_PERMISSIONS:
                            if(!alParams.isEmpty())
                            {
                                boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
                                if(!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKioskMode)
                                {
                                    requestPermissions(alParams);
                                }
                            }
                            break;
                        case REQUEST_GEO_LOCATION:
                            if(!alParams.isEmpty())
                            {
                                requestGeoLocation(alParams.get(0));
                            }
                            break;
                        case SHOW_VIDEO:
                            if(!alParams.isEmpty())
                            {
                                showVideo(alParams.get(0));
                            }
                            break;
                        case SHOW_DIALOG:
                            if(!alParams.isEmpty()) showDialog(alParams);
                            break;
                        case IS_UACMEMBER:
                            if(!alParams.isEmpty()) isUACMember(alParams);
                            break;
                        case GET_GLOBAL_INFORMATION:
                            if(!alParams.isEmpty()) getGlobalInformation(alParams);
                            break;
                        case VIBRATE:
                            // Runs even without params; vibrate then uses its 200 ms default.
                            vibrate(alParams);
                            break;
                        case NAVIGATEBACK:
                            navigateBack();
                            break;
                        case FILE_CHOOSER:
                            if(!alParams.isEmpty()) fileChooser(alParams);
                            break;
                    }
                }
            }

        }
    }

    public void ShowOrHideBackButton(boolean _bShow, String _strFunction)
    {
        Logger.enter();
        if(m_html5WebView != null)
        {
            String strUrl = "slitte://";
            if(_bShow)
            {
                strUrl += "showBackButton," + _strFunction.substring(1, _strFunction.length() - 1);
            }
            else
            {
                strUrl += "hideBackButton";
            }
            m_html5WebView.initURLTabBackEvent(strUrl);
        }
    }

    public void ShowOrHideCaptionButton(boolean _bShow, String _strName, String _strFunction)
    {
        Logger.enter();
        if(m_html5WebView != null)
        {
            String strUrl = "slitte://";
            if(_bShow)
            {
                strUrl += "ShowCaptionButton=" + _strName.substring(1, _strName.length()-1) + "," + _strFunction.substring(1, _strFunction.length()-1);
            }
            else
            {
                strUrl += "HideCaptionButton";
            }
            m_html5WebView.initURLTabCaptionButton(strUrl);
        }
    }

    public void selectPicture(String _strPictureUrl)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(_strPictureUrl))
        {
            String s = _strPictureUrl.replace("'","");
            if(!s.startsWith("http://") && !s.startsWith("https://"))
            {
                s = "http://"+s;
            }
            Intent intent = new Intent(m_context, FullScreenImageActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", Uri.parse(s).toString());
            m_context.startActivity(intent);
        }
    }

    public void showVideo(String _strVideoUrl)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(_strVideoUrl))
        {
            // Unlike selectPicture, blanks are removed as well, so a URL with spaces inside is
            // joined together.
            String s = _strVideoUrl.replace("'","").replace(" ", "");
            if(!s.startsWith("http://") && !s.startsWith("https://"))
            {
                s = "http://"+s;
            }
            Intent intent = new Intent(m_context, FullScreenVideoActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", Uri.parse(s).toString());
            m_context.startActivity(intent);
        }
    }

    /**
     * Has no effect when built with the Context-only constructor, because m_html5WebView stays
     * null there.
     */
    public void enablePTR(boolean _bEnabled)
    {
        Logger.enter();
        if(m_html5WebView != null)
        {
            if(_bEnabled)
            {
                m_html5WebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            else
            {
                m_html5WebView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
        }

    }

    public void showWaitcursor(boolean _bShow)
    {
        Logger.enter();
        if(m_pbWaiting != null)
        {
            if(_bShow)
            {
                m_pbWaiting.setVisibility(View.VISIBLE);
            }
            else
            {
                m_pbWaiting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * _strUrlParams loses its first and last character (its quotes), while the tab name loses
     * every single quote. "'Intercom'" matches case-insensitively, so the hide event is posted
     * before the select event for "Intercom".
     */
    public void selectTab(String _strTab, String _strUrlParams)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(_strTab))
        {

            if( !TextUtils.isEmpty(_strUrlParams)) _strUrlParams = _strUrlParams.substring(1, _strUrlParams.length() -1);
            String s = _strTab.replace("'","");
            if(s.equalsIgnoreCase("intercom"))
            {
                // hide InterCom Menu button
                EventBus.getInstance().post(new OnHideInterComMenuBtnEvent());
            }
            EventBus.getInstance().post( new OnSelectTapEvent(s, _strUrlParams));
        }
    }

    public void selectAlbum(String _strAlbum)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(_strAlbum))
        {
            String s = _strAlbum.replace("'","");
            EventBus.getInstance().post( new OnSelectAlbumEvent(s));
        }
    }

    public void startExternalLink(String strParams)
    {
        Logger.enter();
        if(!TextUtils.isEmpty(strParams))
        {
            String strURL = strParams.replaceAll("'","");
            if(!strURL.startsWith("http://") && !strURL.startsWith("https://"))
            {
                strURL = "http://"+strURL;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(strURL));
            m_context.startActivity(intent);
        }
    }

    /**
     * The function text must have its quotes on both ends and contain "(". For example,
     * "'onGeo()'" becomes the name "onGeo". Without "(", indexOf returns -1 and substring throws.
     * Only the part before "(" is kept, so any arguments the page wrote are dropped.
     */
    public void requestGeoLocation(String _strFunction)
    {
        Logger.enter();
        if(m_html5WebView != null && !TextUtils.isEmpty(_strFunction))
        {
            // Coordinates come from stored strings, and "-1.0" is used when none is stored. They
            // are passed as two quoted strings, longitude first, then latitude.
            String strLong = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", "-1.0");
            String strLat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", "-1.0");
            String s = _strFunction.substring(1 ,_strFunction.length()-1);
            String strFunctionName = s.substring(0, s.indexOf("("));
            if(!isFunctionName(strFunctionName)) return;
            strFunctionName = strFunctionName+ "(\"" + strLong + "\",\"" + strLat + "\")";
            m_html5WebView.loadUrl("javascript:"+strFunctionName);
        }
    }

    /**
     * Needs the activity from the web-view constructor; the Context-only constructor leaves
     * m_Activity null.
     */
    private void navigateBack() {
        m_Activity.onBackPressed();
    }

    private static boolean isFunctionName(String _strName) {
        return _strName != null && JS_FUNCTION_NAME.matcher(_strName.trim()).matches();
    }

    /**
     * Param 0 is the callback, and params 1 to 5 are caption, body and up to three button labels.
     * Extra params are ignored, and labels not sent stay null. The page's function is called with
     * 1, 2 or 3 for the pressed button. The last callback handed to DialogManager calls it with 0.
     */
    public void showDialog(ArrayList<String> _arrayParams) {
        if( _arrayParams.size() >= 2) {
            String jsFunction = _arrayParams.get(0);
            String bodyText = null;
            String button1Text = null;
            String button2Text = null;
            String button3Text = null;
            String captionText = null;
            for(int i = 1; i < _arrayParams.size(); i++) {
                String value = _arrayParams.get(i);
                value = value.replace("'","").replace("\"", "");
                value = value.replaceAll("/^ +/gm", "");
                // values made only of blanks count as missing
                boolean found = false;
                // An empty value skips this loop and leaves found false, so "" stays an empty
                // string rather than becoming null. Only values with at least one blank and
                // nothing else become null.
                for (int j = 0; j < value.length(); j++) {
                    if(value.substring(j, j +1).contentEquals(" ")) {
                        found = true;
                    } else {
                        found = false;
                        break;
                    }
                }
                if(found) value = null;
                switch (i) {
                    case 1:
                        captionText = value;
                        break;
                    case 2:
                        bodyText = value;
                        break;
                    case 3:
                        button1Text = value;
                        break;
                    case 4:
                        button2Text = value;
                        break;
                    case 5:
                        button3Text = value;
                        break;
                }
            }
            // All parentheses, semicolons and quotes are removed, so "'onDlg();'" becomes "onDlg"
            // before the name check.
            final String strFunctionName = jsFunction.replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            if(!isFunctionName(strFunctionName)) return;
            DialogManager.showCustomDialog(m_Activity, captionText, bodyText, button1Text, new ICallback() {
                @Override
                public void callback() {
                    m_html5WebView.loadUrl("javascript:"+strFunctionName+"(1)");
                }
            }, button2Text, new ICallback() {
                @Override
                public void callback() {
                    m_html5WebView.loadUrl("javascript:"+strFunctionName+"(2)");
                }
            }, button3Text, new ICallback() {
                @Override
                public void callback() {
                    m_html5WebView.loadUrl("javascript:"+strFunctionName+"(3)");
                }
            }, new ICallback() {
                @Override
                public void callback() {
                    m_html5WebView.loadUrl("javascript:"+strFunctionName+"(0)");
                }
            });
        }

    }

    /**
     * Example: params "'cb'" and "'5'" check group 5 and call cb('true') or cb('false'). The
     * answer is a quoted string, not a boolean. A missing second param is caught and yields
     * 'false'.
     */
    private void isUACMember(ArrayList<String> _arrayParams) {
        if(_arrayParams.size() > 0) {
            final String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            if(!isFunctionName(strFunctionName)) return;
            String checkValue = null;
            try {
                checkValue = _arrayParams.get(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(checkValue != null) {
                checkValue = checkValue.replace("'", "").replace("\"", "");
                int groupID = -1;
                try {
                    // On non-numeric text groupID stays -1, but the unquoted text is still handed
                    // to isInUACGroup, so it can match by name.
                    groupID = Integer.parseInt(checkValue);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if(SlitteApp.getSettings() != null && SlitteApp.getSettings().isInUACGroup(groupID, checkValue)) {
                    m_html5WebView.loadUrl("javascript:"+strFunctionName+"('true')");
                    return;
                }
            }
            m_html5WebView.loadUrl("javascript:"+strFunctionName+"('false')");
        }
    }

    /**
     * The web view's tag is used only when it is a Tab; otherwise null is passed. The toString()
     * result is inserted without quotes, so the page evaluates it as a JavaScript expression
     * argument.
     */
    private void getGlobalInformation(ArrayList<String> _arrayParams) {
        if(_arrayParams.size() > 0) {
            final String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            if(!isFunctionName(strFunctionName)) return;
            Tab tab = null;
            if (m_html5WebView.getTag() instanceof Tab) {
                tab = (Tab) m_html5WebView.getTag();
            }
            final String result = GlobalInformation.getGlobalInformation(tab).toString();
            m_html5WebView.loadUrl("javascript:"+strFunctionName+"(" + result + ")");
        }
        }

    /**
     * The default is 200 ms. Blanks and quotes are removed before parsing, and text that does not
     * parse keeps the default. The pattern {0, duration} means no delay, then one vibration of
     * that length. -1 means no repeat. Errors from the service lookup or the call are swallowed.
     */
    private void vibrate(ArrayList<String> _arrayParams) {
        int duration = 200;
        if(!_arrayParams.isEmpty()) {
            if(_arrayParams.size() > 0) {
                String s = _arrayParams.get(0);
                s = s.replace(" ","").replace("'","").replace("\"", "");
                try {
                    duration = Integer.valueOf(s);
                }catch (Exception ex) {}
            }
        }
        try {
            Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { 0, duration };
            v.vibrate(pattern, -1);
        } catch (Exception ex) {}
    }

    /**
     * The function name is stored on the web view before the chooser opens, so the image result
     * can later be handed back to the page. The chooser offers gallery picking, plus a camera
     * capture as an extra initial intent. The capture writes to a fixed cache.jpg path, and a
     * failed createNewFile is only printed.
     */
    private void fileChooser(ArrayList<String> _arrayParams) {
        if(_arrayParams.size() > 0) {

            String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            if(!isFunctionName(strFunctionName)) return;
            m_html5WebView.setFileChooserJSFunction(strFunctionName);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File newdir = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));
            try {
                newdir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri ouputFile = Uri.fromFile(newdir);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,ouputFile);
            String pickTitle = SlitteApp.getAppContext().getResources().getString(R.string.chaynscall_file_chooser);

            Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent });
            m_Activity.startActivityForResult(chooserIntent, INTENT_IMAGE_CHOOSER);
        }
    }

    /**
     * Parts without "ExecCommand" are permission names, with empty ones skipped. Parts containing
     * it are split at "&" and joined into a query string that starts with "?". Example: "'email'"
     * and "'ExecCommand=x&y=1'" give the permission list [email] and "?ExecCommand=x&y=1". Login
     * starts only when both a permission and query params are present.
     */
    public void requestPermissions (ArrayList<String> _arrayParams)
    {
        Logger.enter();
        ArrayList<String> arrayPermissions = new ArrayList<String>();
        String arrayURLParams = "";
        for(String s : _arrayParams)
        {
            s = s.replace("'","").replace(" ","");

            if(!s.contains("ExecCommand")){
                if(s.equals("")) continue;
                arrayPermissions.add(s);
            }
            else
            {
                String[] arrayExecCommand = s.split("&");
                for (String string : arrayExecCommand) {
                    if(arrayURLParams == "")  arrayURLParams +="?"+string;
                    else
                    arrayURLParams +="&"+string;
                }
            }

        }
        if(arrayPermissions.size() != 0 && arrayURLParams != "")
            facebookConnect(arrayPermissions.toArray(new String[arrayPermissions.size()]), arrayURLParams);
    }

    /**
     * On login success, the page's facebookLogin is called on the UI thread. Its arguments are
     * four quoted strings: the stored id, the first and last name joined and trimmed, the stored
     * user name, and "0". Double quotes are escaped so the names cannot close the string literals.
     * Login errors are only logged.
     */
    public void facebookConnect()
    {

        ICallback callbackOk = new ICallback() {
            @Override
            public void callback() {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            String strParams = "";
                            String strFacebookId = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", "");
                            // With an empty last name, the joined "first " is trimmed to "first";
                            // with both empty, the result is "".
                            String strFacebookName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "") + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", "");
                            strFacebookName = strFacebookName.replace("\"","\\\"").trim();
                            strParams +="\"" + (strFacebookId == null ? "" : strFacebookId)+"\"";
                            strParams +=",\"" + (strFacebookName == null ? "" : strFacebookName) + "\"";
                            strParams +=",\""+ Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                            strParams += ",\"0\"";
                            m_webView.loadUrl("javascript:facebookLogin(" + strParams + ")");
                    }
                });
            }
        };
        FacebookManager.login(m_Activity, new IFacebookAction() {
            @Override
            public void onSuccess() {
                Logger.enter();
                if(callbackOk != null)
                {
                callbackOk.callback();
                }
            }

            @Override
            public void onError() {
                Logger.enter();
            }
        } );

    }

    /**
     * The flow is login, then a permission request on the active session, then a second login.
     * After that, the current page is reloaded with urlParams appended. Exceptions thrown while
     * the first login call starts are swallowed by the outer try.
     */
    public void facebookConnect(final String[] permissions, final String urlParams)
    {
        try {

        FacebookManager.login(m_Activity, new IFacebookAction() {
            @Override
            public void onSuccess() {
                Logger.enter();
                FacebookManager.requestPermissions(m_Activity, Session.getActiveSession(), new ICallback() {
                    @Override
                    public void callback() {
                        ICallback callbackOk = new ICallback() {
                            @Override
                            public void callback() {
                                m_Activity.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        String strUrl ;
                                        // The page URL comes from the inner web view's tag. A Tab
                                        // gives its URL, which goes through replaceURLParams. Any
                                        // other tag is cast to String and goes through
                                        // addURLParams after the params are appended.
                                        if(m_webView.getTag() instanceof Tab) {
                                            String strUrlOriginal = ((Tab) m_webView.getTag()).getUrl();
                                            String strTempParams;
                                            // If the page URL already has a query, every "?" in
                                            // urlParams becomes "&". For example, "page?x=1" plus
                                            // "?ExecCommand=a" gives "page?x=1&ExecCommand=a"
                                            // before the helper runs.
                                            if(strUrlOriginal.contains("?")) {
                                                strTempParams = urlParams.replace("?","&");
                                            } else {
                                                strTempParams = urlParams;
                                            }
                                             strUrl = SlitteURLHelper.replaceURLParams(strUrlOriginal) + strTempParams;
                                        } else {
                                            String strUrlOriginal = (String) m_webView.getTag();
                                            String strTempParams;
                                            if(strUrlOriginal.contains("?")) {
                                                strTempParams = urlParams.replace("?","&");
                                            } else {
                                                strTempParams = urlParams;
                                            }
                                             strUrl = SlitteURLHelper.addURLParams(strUrlOriginal+strTempParams);
                                         }

                                        Logger.i("New URL: " + strUrl);
                                        // Only the load is guarded; its exception is printed and
                                        // logged.
                                        try{
                                            m_html5WebView.loadUrl(strUrl);
                                        }catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            Logger.e(e.getMessage());
                                        }

                                    }
                                });

                            }
                        };

                        FacebookManager.login(m_Activity, new IFacebookAction() {
                            @Override
                            public void onSuccess() {
                                Logger.enter();
                                if(callbackOk != null)
                                {
                                    callbackOk.callback();
                                }
                            }

                            @Override
                            public void onError() {
                                Logger.enter();
                            }
                        });
                    }
                }, permissions);


            }

            @Override
            public void onError() {
                Logger.enter();
            }
        } );

        }
        catch (Exception e)
        {
        }
    }
}
