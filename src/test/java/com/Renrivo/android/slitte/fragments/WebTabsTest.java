/*
 * Drives the app's web tabs end to end under Robolectric. Each test starts from a main activity
 * launched in setup, with the Tapp1002 tab selected and its page loaded. It then feeds page links
 * and bridge commands into that tab's WebViewClient through call(), and checks the pager's tab,
 * the activities started or the URL last loaded into the page. The helpers page() and loaded()
 * reach the tab's inner WebView and its shadow, so assertions read the last URL given to loadUrl,
 * including the javascript: answers sent to the page. Setup resets three database managers and
 * starts VenueServer before launching, and teardown dismisses each dialog that was shown.
 */
package com.Renrivo.android.slitte.fragments;

import static com.Renrivo.android.slitte.fragments.TickerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.Renrivo.android.AppHost;
import com.Renrivo.android.AppTestRunner;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.FullScreenImageActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.InterComFragmentActivity;
import com.Renrivo.android.slitte.NFCIntentReceiver;
import com.Renrivo.android.slitte.PhotoAlbumImagesBigActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.web.ChaynsRequestHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import venueserver.VenueServer;

/**
 * The web tabs and the JS bridge: the pages' calls go to the tab's WebViewClient as the WebView
 * hands them over (shouldOverrideUrlLoading), against the server stand-in.
 */
@RunWith(AppTestRunner.class)
public class WebTabsTest
{
	/**
	 * The address setup waits for; tests compare against it, or against it with parameters
	 * appended after an ampersand, as in MENU_URL + "&Tisch=5".
	 */
	private static final String	MENU_URL	= "http://app.example/tapps/speisekarte.html?SiteID=63798-09199";

	private Activity			m_main;
	private ViewPager			m_pager;
	/**
	 * The fragment of the Tapp1002 tab, set anew by each setup run and used as the page that sends
	 * every command.
	 */
	private URLFragement		m_menu;

	@Before
	public void launch() throws Exception
	{
		// Started before launchMain, so the launch and the tab load already have the server to
		// answer them.
		VenueServer.start();
		// The three singletons are cleared each time so data cached by an earlier test does not
		// shape this launch.
		DBNewsManager.getInstance().clearInstance();
		DBTabsManager.getInstance().clearInstance();
		DBAlbumsManager.getInstance().clearInstance();
		// a device with NFC
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		m_main = launchMain();
		m_pager = (ViewPager) m_main.findViewById(R.id.main_view_pager);
		// selectTab and waitFor come from the static import of TickerTest; the wait ends once
		// MENU_URL is the last loaded URL, so every test starts from a loaded page.
		m_menu = (URLFragement) selectTab(m_main, "Speisekarte", "Tapp1002");
		waitFor(() -> MENU_URL.equals(loaded(m_menu)));
	}

	@After
	public void closeDialogs()
	{
		AppHost.letFirstStartUpdateRun();
		// Dismisses each dialog Robolectric recorded as shown, such as the one opened by command
		// 16.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			dialog.dismiss();
		}
	}

	private static WebView page(URLFragement _tab)
	{
		// getWebView returns the pull-to-refresh wrapper; getRefreshableView unwraps the WebView,
		// whose shadow holds the clients and history.
		return _tab.getWebView().getRefreshableView();
	}

	private static String loaded(URLFragement _tab)
	{
		// Null before anything is loaded, which is why the Info tab test waits for a non-null
		// value.
		return shadowOf(page(_tab)).getLastLoadedUrl();
	}

	/** A link or script call of the tab's page, handed to the tab's WebViewClient as the WebView does */
	private static boolean call(URLFragement _tab, String _strUrl)
	{
		// Clearing queued activities first means nextActivity afterwards sees only what this call
		// started, so assertNull(nextActivity()) can prove a call started nothing.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// True means the tab handled the URL itself; false leaves it to the WebView, as the plain
		// http link test expects.
		boolean bHandled = shadowOf(page(_tab)).getWebViewClient().shouldOverrideUrlLoading(page(_tab), _strUrl);
		// Lets work posted by the command run before the caller asserts.
		AppHost.run(500);
		return bHandled;
	}

	private String tab()
	{
		// Titles come back upper-case, e.g. "SPEISEKARTE" for the tab selected as "Speisekarte".
		return m_pager.getAdapter().getPageTitle(m_pager.getCurrentItem()).toString();
	}

	@Test
	public void webTabShowsItsPageWithProgressRefreshAndHistory() throws Exception
	{
		// the loading progress of the page
		ProgressBar pbLoading = (ProgressBar) m_menu.getView().findViewById(R.id.pbURLTabLoading);
		// Progress below 100 shows the bar with that value; 100 sets it GONE.
		shadowOf(page(m_menu)).getWebChromeClient().onProgressChanged(page(m_menu), 40);
		assertEquals(View.VISIBLE, pbLoading.getVisibility());
		assertEquals(40, pbLoading.getProgress());
		shadowOf(page(m_menu)).getWebChromeClient().onProgressChanged(page(m_menu), 100);
		assertEquals(View.GONE, pbLoading.getVisibility());
		// pull to refresh loads the page again
		page(m_menu).loadUrl("about:blank");
		pull(m_menu.getWebView());
		AppHost.run(300);
		assertEquals(MENU_URL, loaded(m_menu));
		// back goes through the page's history, then to the first tab
		shadowOf(page(m_menu)).pushEntryToHistory(MENU_URL);
		shadowOf(page(m_menu)).pushEntryToHistory("http://app.example/tapps/burger.html");
		m_main.onBackPressed();
		assertEquals(1, shadowOf(page(m_menu)).getGoBackInvocations());
		assertEquals("SPEISEKARTE", tab());
		m_main.onBackPressed();
		assertEquals("AKTUELL", tab());
		// the Info tab's own page
		final URLFragement info = (URLFragement) selectTab(m_main, "Info", "Info");
		waitFor(() -> loaded(info) != null);
		// The Info tab's address carries the site id, app name, system name, version and kiosk
		// mode as query parameters.
		assertEquals("http://infotab.example/slitte/InfoTab.aspx?SiteID=63798-09199&AppName=slitte&SysName=Android&Version=1&KioskMode=0",
				loaded(info));
	}

	@Test
	public void cardAndPictureGoToThePagesCallbacks() throws Exception
	{
		// the page asked for NFC cards (##nfccallback##): the system hands a card over
		waitFor(() -> m_menu.isNFCEnabled());
		// The tag intent is sent only after the tab reports NFC enabled; the page's answer is an
		// NFCCallback call with the tag id formatted as a string.
		AppHost.start(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(m_main, NFCIntentReceiver.class)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 }));
		waitFor(() -> "javascript:NFCCallback('123-45678')".equals(loaded(m_menu)));
		// the page asks for a picture; the camera's picture is uploaded and its address handed over
		call(m_menu, "chayns://chaynsCall(21,'onPicture')");
		ShadowActivity.IntentForResult chooser = shadowOf(m_main).getNextStartedActivityForResult();
		assertEquals(ChaynsRequestHandler.INTENT_IMAGE_CHOOSER, chooser.requestCode);
		// Writes an 8x8 JPEG as the camera picture cache.jpg, so the result handler has a file to
		// upload; the answered address ends in digits followed by _cache.jpg.
		try (FileOutputStream out = new FileOutputStream(FileManager.getImagePath(m_main, FileManager.eImageTypes.CameraPicture, "cache.jpg")))
		{
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(m_main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		waitFor(() -> loaded(m_menu).matches("javascript:onPicture\\('http://portal.example/uploads/\\d+_cache.jpg'\\)"));
	}

	@Test
	public void bridgeCommandsLeadToTabsAlbumsInterComAndOutsideApps() throws Exception
	{
		// Command 2 with 'Scheduler' switches to TERMINE and is reported handled; selecttab
		// matches the tab id without regard to case, since 'tapp1002' reaches Tapp1002.
		assertTrue(call(m_menu, "chayns://chaynsCall(2,'Scheduler')"));
		assertEquals("TERMINE", tab());
		call(m_menu, "slitte://selecttab('tapp1002')");
		assertEquals("SPEISEKARTE", tab());
		// a tab with parameters for its page, asked for by another tab's page
		URLFragement info = (URLFragement) selectTab(m_main, "Info", "Info");
		// Called from the Info page, command 13 selects Tapp1002 and appends '?Tisch=5' with an
		// ampersand, because MENU_URL already has a query.
		call(info, "chayns://chaynsCall(13,'Tapp1002','?Tisch=5')");
		assertEquals("SPEISEKARTE", tab());
		assertEquals(MENU_URL + "&Tisch=5", loaded(m_menu));

		call(m_menu, "chayns://chaynsCall(3,'1')");
		assertStarted(PhotoAlbumImagesBigActivity.class);
		call(m_menu, "slitte://selectalbum('1')");
		// Command 3 and selectalbum both open PhotoAlbumImagesBigActivity; the album extra carries
		// id 1.
		assertEquals(1, ((Album) assertStarted(PhotoAlbumImagesBigActivity.class).getParcelableExtra("INTENT_EXTRA_ALBUM_DATA")).getId());
		call(m_menu, "chayns://chaynsCall(12)");
		assertStarted(InterComFragmentActivity.class);
		call(m_menu, "slitte://selectintercom");
		assertStarted(InterComFragmentActivity.class);

		call(m_menu, "chayns://chaynsCall(4,'portal.example/images/burger_640x480.png')");
		assertEquals("http://portal.example/images/burger_640x480.png", assertStarted(FullScreenImageActivity.class).getStringExtra("INTENT_EXTRA_URL"));
		call(m_menu, "chayns://chaynsCall(15,'video.example/clips/ abend.mp4')");
		assertEquals("http://video.example/clips/abend.mp4", assertStarted(FullScreenVideoActivity.class).getStringExtra("INTENT_EXTRA_URL"));
		// external links and links for outside apps; web links stay in the page
		String[][] straaOutside = { { "chayns://chaynsCall(9,'www.example.org/karte')", Intent.ACTION_VIEW, "http://www.example.org/karte", null },
				{ "tel:+49123456", Intent.ACTION_DIAL, "tel:+49123456", null },
				{ "http://app.example/media/jingle.mp3", Intent.ACTION_VIEW, "http://app.example/media/jingle.mp3", "audio/*" },
				{ "http://app.example/media/clip.3gp", Intent.ACTION_VIEW, "http://app.example/media/clip.3gp", "video/*" },
				{ "geo:51.96,7.62", Intent.ACTION_VIEW, "geo:51.96,7.62", null } };
		// Each row holds the page URL, expected action, data and type; the assertion joins the
		// three, so a null type adds the text "null", e.g. the DIAL action string followed by
		// "tel:+49123456null".
		for (String[] straOutside : straaOutside)
		{
			call(m_menu, straOutside[0]);
			Intent intent = nextActivity();
			assertEquals(straOutside[0], straOutside[1] + straOutside[2] + straOutside[3], intent.getAction() + intent.getDataString() + intent.getType());
		}
		// mailto becomes ACTION_SEND, with the address in EXTRA_EMAIL and the subject taken from
		// the query.
		assertTrue(call(m_menu, "mailto:info@example.org?subject=Tisch"));
		Intent mail = nextActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Tisch", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// A plain web link is not overridden and starts no activity, so the page loads it itself.
		assertFalse(call(m_menu, "http://app.example/tapps/burger.html"));
		assertNull(nextActivity());
	}

	/**
	 * Checks that the next started activity targets the given class and returns its intent for
	 * checks on its extras.
	 */
	private static Intent assertStarted(Class<?> _class)
	{
		Intent intent = nextActivity();
		assertEquals(_class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void bridgeCommandsChangeTheTabsPullWaitCursorAndButtons() throws Exception
	{
		PullToRefreshBase<WebView> ptr = m_menu.getWebView();
		// Command 0 switches pull to refresh: false disables it, true restores PULL_FROM_START.
		call(m_menu, "chayns://chaynsCall(0,false)");
		assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
		call(m_menu, "chayns://chaynsCall(0,true)");
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());

		View pbWaitCursor = m_menu.getView().findViewById(R.id.pbWaitCursor);
		// Command 1 shows or hides pbWaitCursor, while startwaitcursor and stopwaitcursor drive
		// pbURLTabLoading instead.
		call(m_menu, "chayns://chaynsCall(1,true)");
		assertEquals(View.VISIBLE, pbWaitCursor.getVisibility());
		call(m_menu, "chayns://chaynsCall(1,false)");
		assertEquals(View.GONE, pbWaitCursor.getVisibility());
		// without its parameter, and with an id below the commands', nothing happens
		assertTrue(call(m_menu, "chayns://chaynsCall(1)"));
		assertTrue(call(m_menu, "chayns://chaynsCall(-1)"));
		assertEquals(View.GONE, pbWaitCursor.getVisibility());
		View pbLoading = m_menu.getView().findViewById(R.id.pbURLTabLoading);
		assertTrue(call(m_menu, "slitte://startwaitcursor"));
		assertEquals(View.VISIBLE, pbLoading.getVisibility());
		assertTrue(call(m_menu, "slitte://stopwaitcursor"));
		assertEquals(View.GONE, pbLoading.getVisibility());
		// the caption button in the action bar runs the page's function
		call(m_menu, "chayns://chaynsCall(5,'Neu','onNew()')");
		assertEquals("Neu", ActionBarWebButtonManager.getInstance().getItem(m_pager.getCurrentItem()).strButtonText);
		ActionBarWebButtonManager.getInstance().getItem(m_pager.getCurrentItem()).loadJSMethod();
		assertEquals("javascript:onNew()", loaded(m_menu));
		call(m_menu, "chayns://chaynsCall(6)");
		assertNull(ActionBarWebButtonManager.getInstance().getItem(m_pager.getCurrentItem()));
		call(m_menu, "slitte://showcaptionbutton=Mehr,more()");
		assertEquals("Mehr", ActionBarWebButtonManager.getInstance().getItem(m_pager.getCurrentItem()).strButtonText);
		call(m_menu, "slitte://hidecaptionbutton");
		assertNull(ActionBarWebButtonManager.getInstance().getItem(m_pager.getCurrentItem()));
		// the back button runs the page's function, until the page hides it
		call(m_menu, "chayns://chaynsCall(10,'onBack()')");
		// After command 10, back loads javascript:onBack() and the tab stays the same;
		// showbackbutton after hidebackbutton sets a new function.
		m_main.onBackPressed();
		assertEquals("javascript:onBack()", loaded(m_menu));
		assertEquals("SPEISEKARTE", tab());
		call(m_menu, "slitte://hidebackbutton");
		call(m_menu, "slitte://showbackbutton,'history.back()'");
		m_main.onBackPressed();
		assertEquals("javascript:history.back()", loaded(m_menu));
		call(m_menu, "chayns://chaynsCall(11)");
		call(m_menu, "chayns://chaynsCall(20)");
		// After commands 11 and 20, with no back press between them, the pager is on the first
		// tab.
		assertEquals("AKTUELL", tab());
	}

	@Test
	public void bridgeCommandsAnswerThePage() throws Exception
	{
		call(m_menu, "chayns://chaynsCall(14,'onGeo()')");
		// Command 14 answers with both coordinates as quoted strings, here -1.0.
		assertEquals("javascript:onGeo(\"-1.0\",\"-1.0\")", loaded(m_menu));
		call(m_menu, "chayns://chaynsCall(17,'onAdmin','Administratoren')");
		// Command 17 answers 'false' before the login below and 'true' for group '3' after it.
		assertEquals("javascript:onAdmin('false')", loaded(m_menu));
		call(m_menu, "chayns://chaynsCall(18,'onInfo')");
		assertTrue(loaded(m_menu), loaded(m_menu).matches("javascript:onInfo\\(\\{.*\"AppInfo\".*\\}\\)"));
		call(m_menu, "chayns://chaynsCall(19,'300')");
		// Command 19 vibrates with the pattern {0, 300}: no delay, then the given duration.
		assertArrayEquals(new long[] { 0, 300 }, shadowOf((Vibrator) m_main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// a dialog: the button tapped goes back to the page
		call(m_menu, "chayns://chaynsCall(16,'onDlg()','Reservierung','Tisch für heute reservieren?','Ja','Nein')");
		// dialogText from TickerTest gives the dialog's parts in brackets; tapping the middle
		// button answers 2.
		assertTrue(dialogText(), dialogText().startsWith("[Reservierung][Tisch für heute reservieren?][Ja]"));
		ShadowDialog.getLatestDialog().findViewById(R.id.bDialogChaynsMiddle).performClick();
		assertEquals("javascript:onDlg(2)", loaded(m_menu));
		// Facebook: the stand-in user connects, then admin and asked-for permissions
		call(m_menu, "chayns://chaynsCall(8)");
		waitFor(() -> loaded(m_menu).startsWith("javascript:facebookLogin(\"100000000000001\""));
		call(m_menu, "chayns://chaynsCall(7,'email','ExecCommand=javascript%3AshowUser()')");
		waitFor(() -> loaded(m_menu).equals(MENU_URL + "&ExecCommand=javascript:showUser()"));
		call(m_menu, "chayns://chaynsCall(17,'onAdmin','3')");
		assertEquals("javascript:onAdmin('true')", loaded(m_menu));
		call(m_menu, "slitte://facebookconnect");
		waitFor(() -> loaded(m_menu).startsWith("javascript:facebookLogin(\"100000000000001\""));
		call(m_menu, "slitte://RequestPermissions?permissions=email&ExecCommand=javascript%3AshowMore()");
		waitFor(() -> loaded(m_menu).equals(MENU_URL + "&ExecCommand=javascript:showMore()"));
		// an unknown command is only logged
		String strLoaded = loaded(m_menu);
		// Command 99 leaves the last loaded URL unchanged and starts no activity.
		call(m_menu, "chayns://chaynsCall(99,'x')");
		assertEquals(strLoaded, loaded(m_menu));
		assertNull(nextActivity());
	}

	@Test
	public void pageAddressTakesTheUserNameAndKeepsTheParametersBetweenPlaceholders()
	{
		Preferences.setPreference(m_main, "user_name", "Max $1 Muster");
		// The user name preference replaces ##tobitnetname## form-encoded, with a space as + and $
		// as %24. Other placeholders become empty, and the plain parameters b and c keep their
		// values.
		assertEquals("http://app.example/p?n=Max+%241+Muster&a=&b=1&x=&c=2",
				SlitteURLHelper.replaceURLParams("http://app.example/p?n=##tobitnetname##&a=##captionbutton=OK##&b=1&x=##unknown##&c=2"));
	}

	@Test
	public void failedLoadIsTriedThreeTimesMoreThenBlanked() throws Exception
	{
		// Each of the first three errors reloads MENU_URL, made visible by loading about:blank
		// first; the fourth error blanks the page body through javascript.
		for (int i = 0; i < 3; i++)
		{
			page(m_menu).loadUrl("about:blank");
			shadowOf(page(m_menu)).getWebViewClient().onReceivedError(page(m_menu), -2, "host not found", MENU_URL);
			assertEquals(MENU_URL, loaded(m_menu));
		}
		shadowOf(page(m_menu)).getWebViewClient().onReceivedError(page(m_menu), -2, "host not found", MENU_URL);
		assertEquals("javascript:document.body.innerHTML=\"\"", loaded(m_menu));
	}
}
