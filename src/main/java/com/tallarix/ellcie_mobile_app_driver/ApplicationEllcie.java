/*
 * Sets up process-wide services once, when the app process starts: a Firebase app with an
 * offline-persistent database, Google Analytics, an optional LeakCanary heap watcher, the default
 * Calligraphy font and, on Android 8.0 and later, two notification channels. The same FirebaseApp
 * is passed to FirebaseFunctionHelper and to the database, so both use one project. Static members
 * hold state shared with the rest of the app: a tracker built lazily by getDefaultTracker, and a
 * foreground flag that activities set.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseFunctionHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.leakcanary.LeakCanary;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ApplicationEllcie extends Application {

  private static final boolean GRAPHIC_MODE = BuildConfig.GRAPHIC_MODE;

  private static GoogleAnalytics sAnalytics;
  private static Tracker sTracker;

  /**
   * Notifications must name one of these IDs to land in the high-importance or minimum-importance
   * channel created in onCreate; both channels share the display name below.
   */
  public static final String NOTIFICATION_DEFAULT_PRIORITY_CHANNEL_ID = "Notification_Ellcie_Default_Importance";
  public static final String NOTIFICATION_HIGH_PRIORITY_CHANNEL_ID = "Notification_Ellcie_High_Importance";
  public static final String NOTIFICATION_CHANNEL_NAME = "Ellcie Healthy";

  @Override
  public void onCreate() {
    super.onCreate();

    FirebaseApp app = null;
    // Any flavour other than production builds its FirebaseOptions from BuildConfig fields and
    // registers them under a separately named app, while production uses the default app
    // configured from the project's resources.
    if (!"production".equals(BuildConfig.FLAVOR)) {
      FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
          .setApiKey(BuildConfig.FIREBASE_API_KEY)
          .setApplicationId(BuildConfig.FIREBASE_APPLICATION_ID)
          .setDatabaseUrl(BuildConfig.FIREBASE_DATA_URL)
          .setStorageBucket(BuildConfig.FIREBASE_STORAGE_URL)
          .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
          .build();

      app = FirebaseApp.initializeApp(this, firebaseOptions, "firebaseProjectTest");
      Logger.d("ApplicationEllcie", ": db test: app is : " + app);

      FirebaseFunctionHelper.getInstance(app);
    } else {
      app = FirebaseApp.initializeApp(this);
      FirebaseFunctionHelper.getInstance(app);
    }

    // Persistence has to be enabled before this database instance is used anywhere else, which is
    // why it is done here, ahead of any activity.
    FirebaseDatabase driverDatabase = FirebaseDatabase.getInstance(app);
    driverDatabase.setPersistenceEnabled(true);

    // sAnalytics is assigned only here, so getDefaultTracker relies on onCreate having run first.
    sAnalytics = GoogleAnalytics.getInstance(this);
    sAnalytics.enableAutoActivityReports(this);

    // GRAPHIC_MODE comes from the build flag, so LeakCanary is installed only in builds that set
    // it.
    if (GRAPHIC_MODE) {
      initializeLeakMemoryTracker();
    }

    // The font applies only in contexts wrapped by CalligraphyContextWrapper, as MainActivity does
    // in attachBaseContext.
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
        .setDefaultFontPath("fonts/Comfortaa-Bold_0.ttf")
        .setFontAttrId(R.attr.fontPath)
        .build());

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Create the NotificationChannel, but only on API 26+ because
      // the NotificationChannel class is new and not in the support library
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      NotificationChannel notificationChannel = new NotificationChannel(
          NOTIFICATION_HIGH_PRIORITY_CHANNEL_ID,
          NOTIFICATION_CHANNEL_NAME,
          NotificationManager.IMPORTANCE_HIGH);

      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.GREEN);
      notificationChannel.enableVibration(true);
      // Values are milliseconds: no delay, vibrate 1000, pause 500, vibrate 1000.
      notificationChannel.setVibrationPattern(new long[] {0, 1000, 500, 1000});

      notificationManager.createNotificationChannel(notificationChannel);

      // The variable is reused for a second channel with minimum importance and no lights or
      // vibration.
      notificationChannel = new NotificationChannel(
          NOTIFICATION_DEFAULT_PRIORITY_CHANNEL_ID,
          NOTIFICATION_CHANNEL_NAME,
          NotificationManager.IMPORTANCE_MIN);

      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  private void initializeLeakMemoryTracker() {
    if (LeakCanary.isInAnalyzerProcess(this)) {
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      return;
    }
    LeakCanary.install(this);
  }

  public boolean graphicsMode() {
    return GRAPHIC_MODE;
  }

  /**
   * Synchronized so that concurrent first calls build only one tracker; every later call returns
   * the cached one.
   */
  synchronized public Tracker getDefaultTracker() {
    if (sTracker == null) {
      sTracker = sAnalytics.newTracker(R.xml.global_tracker);
    }

    return sTracker;
  }

  /**
   * Starts false and holds only the last value set by activityResumed or activityPaused, so
   * activities must call those from their own lifecycle.
   */
  private static boolean sAppForeground = false;

  public static boolean appInForeground() {
    return sAppForeground;
  }

  public static void activityResumed() {
    sAppForeground = true;
  }

  public static void activityPaused() {
    sAppForeground = false;
  }
}
