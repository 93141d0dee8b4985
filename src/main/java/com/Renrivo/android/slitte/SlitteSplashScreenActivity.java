/*
 * Shows the launch screen while app data is fetched, then opens the main activity. onCreate seeds
 * and updates preferences, picks which data set to request from SlitteDataService, and calls
 * startSplashScreen. startSplashScreen chooses between downloaded splash images and the bundled
 * icon and starts a two-second scale animation. moveOn is the single exit and needs two flags:
 * m_bHasAnimationEnded, set by the animation listener, and m_bHasDataBeenLoaded, set when a
 * progress event reaches 100 or, on later starts, right after the service is started. Whichever of
 * the two arrives last triggers the switch to SlitteMainActivity.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.EventBus;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.service.AppStartAudioService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.threads.TaskExecutor;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashMap;

public class SlitteSplashScreenActivity extends Activity {

  /**
   * fields
   */

  public static final String SPLASH_INTENT_NOTIFICATION = "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION";

  private RelativeLayout m_rlSplashscreen;
  private ImageView m_ivSplashImage;
  private ProgressBar m_pbSplashProgress;
  private ImageView m_ivSplashBrandingImage;
  /**
   * Both this and the next flag must be true before moveOn leaves the screen (for the data side, a
   * missing network also counts); the order in which they become true does not matter.
   */
  private boolean m_bHasAnimationEnded = false;
  private boolean m_bHasDataBeenLoaded = false;
  /**
   * Read from the "first_start" preference in onCreate; this class reads it but never writes it.
   */
  private boolean m_bFirstStart = true;
  /**
   * True when a raw resource named "appstart" is packaged; it gates both the start-sound
   * preference and playback.
   */
  private boolean m_bAppStartAudioExists = false;

  /**
   * methods - Activity Overrides
   */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.enter();
    Logger.e("App Start");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.startscreen);
    m_rlSplashscreen = (RelativeLayout) findViewById(R.id.rlSplashscreen);
    m_ivSplashImage = (ImageView) findViewById(R.id.ivSplashImage);
    m_pbSplashProgress = (ProgressBar) findViewById(R.id.pbStartscreenLoading);
    m_ivSplashBrandingImage = (ImageView) findViewById(R.id.ivSplashBrandingImage);

    // getIdentifier returns 0 when no such resource exists, so a nonzero id means the sound is
    // bundled.
    m_bAppStartAudioExists =
        (SlitteApp.getAppContext().getResources().getIdentifier("appstart",
            "raw", SlitteApp.getAppContext().getPackageName()) == 0) ? false : true;

    // initialize app start sound
    if (m_bAppStartAudioExists) {
      // An absent key reads as true and is then stored, so the default becomes an explicit true,
      // while a stored false is kept. Without the resource the key is removed, so the later read
      // with default false skips playback.
      if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED", true)) {
        // enable start sound
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED", true);
      }
    } else {
      // disable start sound
      Preferences.removePreference(SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED");
    }

    // start splash screen
    startSplashScreen();

    m_bFirstStart = Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true);

    // Written only when missing, so a value changed later survives restarts.
    if (!Preferences.exists(SlitteApp.getAppContext(), "PREF_KEY_SLIDING_MENU_BOUNCER")) {
      Preferences.setPreference(SlitteApp.getAppContext(), "PREF_KEY_SLIDING_MENU_BOUNCER", true);
    }

    int m_bAppStartCount =
        Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_START_COUNT", 0);

    // Counts every onCreate of this activity; a stored 4 becomes 5.
    m_bAppStartCount++;

    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_APP_START_COUNT", m_bAppStartCount);

    HashMap<String, Tab> hmAllTabsFromRes = null;;
    hmAllTabsFromRes = DBTabsManager.getInstance().getTabs();

    // The tabs from the database are handed to the app only when the manager returns a map; a null
    // result skips the call.
    if (hmAllTabsFromRes != null) {
      SlitteApp.setFirstStartTabs(hmAllTabsFromRes);
    }

    // configure app start sound

    if (!Preferences.exists(SlitteApp.getAppContext(), "PREF_PLAY_FIRST_START_AUDIO")) {
      // Both audio defaults are set together, and only while the first key is still missing.
      Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAY_FIRST_START_AUDIO", true);
      Preferences.setPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", true);
    }

    // On a start that is not the first, and only before the reset marker exists, the background
    // picture timestamp is zeroed and the tapp timestamp removed. The marker is set right after,
    // unconditionally, so this runs at most once.
    if (!m_bFirstStart) {
      if (!Preferences.exists(SlitteApp.getAppContext(), "PEFT_DB_TABS_RESET")) {
        Preferences.setPreference(SlitteApp.getAppContext(), "background_picture_timestamp", 0l);
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP");
      }
    }

    Preferences.setPreference(SlitteApp.getAppContext(), "PEFT_DB_TABS_RESET", true);

    /*Set intent to fetch data from webservice*/
    Intent intent = new Intent();
    // The first start enables all four push categories and requests every data type. Later starts
    // mark that the splash screen is fetching data, and request only the ticker when launched with
    // SPLASH_INTENT_NOTIFICATION, otherwise everything.
    if (m_bFirstStart) {
      Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS", true);
      Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS", true);
      Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER", true);
      Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_INTERCOM", true);

      intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All);

    } else {

      SlitteApp.setIsSplashscreenGetSlitteData(true);
      if (getIntent() != null
          && getIntent().getAction() != null
          && getIntent().getAction().equals(SPLASH_INTENT_NOTIFICATION)) {
        intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
      } else {
        intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All);
      }
    }

    // Clears the stored notification messages on each launch.
    Preferences.removePreference(this, "PREFERENCES_NOTIFICATION_MESSAGES");

    // Cancels the posted notification with this id; any failure is logged and the launch
    // continues.
    try {
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(6515);
    } catch (Exception e) {
      e.printStackTrace();
      Logger.e(e.getMessage());
    }

    // On the first start the service is started here, and the screen waits for a progress event of
    // 100. On later starts the service is started off the UI thread, and right afterwards the data
    // flag is set and moveOn is called, so only the animation still holds the screen.
    if (m_bFirstStart) {
      startService(intent);
    } else {
      final Intent tmpIntent = intent;
      TaskExecutor.executeAsynchronous(new Runnable() {

        @Override
        public void run() {
          startService(tmpIntent);
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              // isFinishing guards against the activity having already left, and the flag check
              // guards against a progress event having already called moveOn.
              if (!m_bHasDataBeenLoaded && !isFinishing()) {
                m_bHasDataBeenLoaded = true;
                moveOn();
              }
            }
          });
        }
      });
    }


    try {

      // When the os.version property contains "CM", tracker field 1 is set to "1"; any exception,
      // such as one from a null property, is printed and ignored.
      if ((System.getProperty("os.version").contains("CM"))) {
        String dimensionValue = "1";
        AnalyticsHelper.getTracker().set(1, dimensionValue);

      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    Logger.enter();
    super.onResume();
    // Progress events arrive only between onResume and onStop, while the activity is registered on
    // the bus.
    EventBus.getInstance().register(this);

    EasyTracker.getInstance().setContext(this);
  }

  @Override
  protected void onStart() {
    Logger.enter();
    super.onStart();

    AnalyticsHelper.getTracker().sendView("SplashScreen");
  }


  @Override
  protected void onStop() {
    Logger.enter();
    super.onStop();
    EventBus.getInstance().unregister(this);
  }

  @Override
  protected void onDestroy() {
    Logger.enter();
    super.onDestroy();
  }

  /**
   * Eventbus receiver OnProgressChangedEvent. Sets the current download progress to the progress
   * bar
   * 
   * @param _event
   */
  @Subscribe
  public void onProgressChanged(OnSplashScreenProgressChangedEvent _event) {
    Logger.enter();
    // Progress 100 completes loading once; any other value shows the bar and updates it. A second
    // 100, after the flag is set, goes to the else branch and just sets the bar to 100.
    if (_event.getProgress() == 100 && !m_bHasDataBeenLoaded) {
      m_bHasDataBeenLoaded = true;
      moveOn();
    } else {
      m_pbSplashProgress.setVisibility(View.VISIBLE);
      m_pbSplashProgress.setProgress(_event.getProgress());
    }
  }

  /**
   * If animation has ended and data loading is finished move on to the main activity
   */
  private void moveOn() {
    Logger.enter();
    // With no network the data condition counts as met, so the screen leaves as soon as the
    // animation ends. When called before the animation ends it does nothing, and the animation
    // listener calls it again later.
    if (m_bHasDataBeenLoaded || !StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {
      if (m_bHasAnimationEnded) {
        // Posted to the UI thread so that starting the activity happens there, whatever thread
        // called moveOn.
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Logger.enter();
            Intent intent = new Intent(SlitteSplashScreenActivity.this, SlitteMainActivity.class);
            try {
              // A notification launch keeps its action and copies the original extras, so the main
              // activity receives the same notification data.
              if (getIntent() != null
                  && getIntent().getAction() != null
                  && getIntent().getAction().equals(
                      SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION)) {
                intent.setAction(SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION);
                intent.putExtras(getIntent());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }

            startActivity(intent);
            overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_slide_out_bottom);
            // finish removes the splash screen, so Back from the main activity does not return to
            // it.
            finish();
          }        

        });
      }
    }
  }

  /**
   * starts splash screen. If a custom image exists it will be used. Otherwise us default icon
   */
  @SuppressWarnings("deprecation")
  private void startSplashScreen() {
    Logger.enter();
    // Uses downloaded images when present. If a branding image is found, it is fitted in its view,
    // and the splash view shows the splash image cropped or, failing that, solid black. If only a
    // splash image exists, it is cropped to fill. If neither exists, the bundled icon is fitted
    // and bHasNewImage stays false, which selects the zoom animation.
    boolean bHasNewImage = false;
    m_rlSplashscreen.setVisibility(View.VISIBLE);
    Bitmap bmpSplashscreenImage = null;
    Bitmap bmpSplashBrandingImage = null;
    File file =
        new File(FileManager.getImagePath(SlitteApp.getAppContext(),
            FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"));
    if (file != null) {
      if (file.exists()) {
        // decodeFile returns null when the file cannot be decoded, which is treated the same as a
        // missing file.
        bmpSplashscreenImage = BitmapFactory.decodeFile(file.getAbsolutePath());
      }
    }

    File fileBranding =
        new File(FileManager.getImagePath(SlitteApp.getAppContext(),
            FileManager.eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png"));
    if (fileBranding != null) {
      if (fileBranding.exists()) {
        bmpSplashBrandingImage = BitmapFactory.decodeFile(fileBranding.getAbsolutePath());
      }
    }

    if (bmpSplashBrandingImage != null) {
      bHasNewImage = true;
      m_ivSplashBrandingImage.setImageBitmap(bmpSplashBrandingImage);
      m_ivSplashBrandingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

      if (bmpSplashscreenImage != null) {
        m_ivSplashImage.setImageBitmap(bmpSplashscreenImage);
      } else {
        m_ivSplashImage.setImageDrawable(new ColorDrawable(Color.BLACK));
      }
      m_ivSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

    } else if (bmpSplashscreenImage != null) {
      bHasNewImage = true;
      m_ivSplashImage.setImageBitmap(bmpSplashscreenImage);
      m_ivSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    } else {
      m_ivSplashImage.setImageResource(R.drawable.icon_286x286);
      m_ivSplashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Marks the animation side done; moveOn then leaves only if the data side is done too.
          m_bHasAnimationEnded = true;
          moveOn();
        }
    };

    int nScaleDuration = 2000;

    ScaleAnimation scaleAnimation;
    // With a downloaded image the scale stays at 1.0, so the animation only acts as a two-second
    // delay. The icon instead grows from 0.36 to 0.596 around its centre: a view 286 px wide goes
    // from about 103 px to about 170 px.
    if (bHasNewImage) {
      scaleAnimation =
          new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f,
              Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    } else {
      scaleAnimation =
          new ScaleAnimation(0.36f, 0.596f, 0.36f, 0.596f, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
    }
    scaleAnimation.setDuration(nScaleDuration);
    // Keeps the final scale after the animation ends, so the icon does not snap back before the
    // activity leaves.
    scaleAnimation.setFillAfter(true);
    scaleAnimation.setAnimationListener(animListener);
    m_ivSplashImage.startAnimation(scaleAnimation);

    // The sound service starts only when the preference is true, the resource exists and the
    // ringer is in normal mode; silent and vibrate modes skip it.
    if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED", false)) {
      // play audio
      if (m_bAppStartAudioExists) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
          case AudioManager.RINGER_MODE_NORMAL:
            // normal ringer mode
            startService(new Intent(SlitteApp.getAppContext(), AppStartAudioService.class));
            break;
          case AudioManager.RINGER_MODE_SILENT:
          case AudioManager.RINGER_MODE_VIBRATE:
            break;
        }
      }
    }
  }

}
