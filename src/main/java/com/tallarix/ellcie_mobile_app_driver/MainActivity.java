/*
 * Hosts the app's screens as fragments inside a drawer layout and drives a custom toolbar row: a
 * back label with an optional chevron, a battery gauge for the glasses with a charging animation,
 * a silent-mode lock icon and a user role label. navigateTo swaps fragments and tags each one with
 * its simple class name, which isFragmentVisible uses to find it again. setTextBack sets the label
 * text and the backOk flag together, and label or chevron clicks go back only while that flag is
 * true. The contact-support variants replace those click listeners until an abort method restores
 * them. Toolbar and status-bar colours change through 400 ms ArgbEvaluator animations.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

  private TextView roleUserTextView;
  private final static String TAG = "MainActivity";
  public DrawerLayout mDrawerLayout;

  private ImageView mImageGlasses;
  private ImageView mCharge;
  private ClipDrawable mClipGlasses;
  private TextView mTextGlasses;
  private ImageView mImageSound;
  private TextView mTextBack;
  private ImageView mChevron;
  private boolean mIncreaseAlphaGlasses;
  //home text shown in the toolbar; the user's first name is appended once known
  private String homeText;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // homeText begins as the plain welcome string; setUserNameForHomeText appends the first name,
    // and every reset of the back label (empty back stack, onBackPressed, abort) shows this value.
    homeText = getString(R.string.default_welcome_text);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    mDrawerLayout.addDrawerListener(toggle);
    toggle.syncState();
    // Hide sandwich
    drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawers();
    if (getSupportActionBar() != null) {
      // Clears the icon that the toggle placed on the toolbar, so no hamburger is shown, then
      // hides the bar itself.
      toolbar.setNavigationIcon(null);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().hide();
    }

    mImageGlasses = (ImageView) findViewById(R.id.toolbar_glass_image);
    mCharge = (ImageView) findViewById(R.id.toolbar_charge);
    // The layout's glasses image must hold a ClipDrawable, or this cast throws ClassCastException.
    mClipGlasses = (ClipDrawable) mImageGlasses.getDrawable();
    mTextGlasses = (TextView) findViewById(R.id.toolbar_glass_percent);
    mImageSound = (ImageView) findViewById(R.id.toolbar_son);
    mTextBack = (TextView) findViewById(R.id.toolbar_text);
    mChevron = (ImageView) findViewById(R.id.chevron_back);
    // Chevron and label share one listener, which only goes back while backOk is true.
    mChevron.setOnClickListener(backClickListener);
    mTextBack.setOnClickListener(backClickListener);

    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      public void onBackStackChanged() {
        // Once the last entry is popped, the label returns to homeText with the chevron hidden,
        // which also clears backOk.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
          setTextBack(homeText, false);
        }
      }
    });

    roleUserTextView = findViewById(R.id.role_user_textview);
    roleUserTextView.setVisibility(View.GONE);
    // The gauge starts at 50, shown as "50%" with clip level 5000, until a real level is set.
    setBatteryLevel(50);
  }

  private Toolbar toolbar;
  /**
   * Records the last argument given to animateToolbar; onBackPressed animates back to the welcome
   * colours while this is false.
   */
  private boolean toolbarShown = true;

  public void closeNavigationMenu() {
    if(drawer!=null)
      drawer.closeDrawers();
  }

  private DrawerLayout drawer;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  /**
   * Sets the username of the currently logged in user in the hello text in the Main Activity,
   * as well as in the navheader under My Account.
   *
   * @param firstName - the first name of the user
   * @param lastName - the last name of the user
   */
  public void setUserNameForHomeText(String firstName, String lastName) {
    // With welcome string W and first name F, homeText becomes "W F"; the drawer header gets the
    // full name instead.
    homeText = getString(R.string.default_welcome_text) + " " + firstName;
    View header = findViewById(R.id.nav_header_main);
    TextView textView = header.findViewById(R.id.text_view_user_name_nav_header);
    textView.setText(firstName + " " + lastName);
    //show username in top_main toolbar
    setTextBack(homeText, false);
  }

  /**
   * Shows in the main activity the role of the currently logged in user.
   */
  public void showUserRole(String role) {
    roleUserTextView.setVisibility(View.VISIBLE);
    roleUserTextView.setText(role);
  }

  /**
   * Hide the role of the user in the main activity
   */
  public void hideUserRole() {
    roleUserTextView.setVisibility(View.GONE);
  }

  public void setSilentModeToolbarImage(boolean isSilentModeOn) {
    // Silent mode on shows the closed lock, off shows the open one.
    if (!isSilentModeOn) {
      mImageSound.setImageResource(R.drawable.ic_lock_open);
    } else {
      mImageSound.setImageResource(R.drawable.ic_lock);
    }
  }

  public void startChargingAnimation() {
    final Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.charging_anim);
    if (anim == null) {
      return;
    }
    anim.reset();
    // The charge icon is shown while the animation runs on the glasses image;
    // stopChargingAnimation clears that animation and hides the icon again.
    mCharge.setVisibility(View.VISIBLE);
    mImageGlasses.startAnimation(anim);
  }

  public void stopChargingAnimation() {
    mImageGlasses.clearAnimation();
    mCharge.setVisibility(View.GONE);
  }

  public void setBatteryLevel(int batteryLevel) {
    // -1 marks an unknown level: the text reads "--%" and the gauge is empty.
    if (batteryLevel == -1) {
      mTextGlasses.setText("--%");
      mClipGlasses.setLevel(0);
    } else {
      // ClipDrawable levels run from 0 to 10000, so a percentage is scaled by 100; 75 gives level
      // 7500 and the text "75%".
      mClipGlasses.setLevel(batteryLevel * 100);
      mTextGlasses.setText(String.format("%s%%", String.valueOf(batteryLevel)));
    }
  }

  private View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // While backOk is false the label is only a title, so clicks on it do nothing.
      if (backOk) {
        onBackPressed();
      }
    }
  };

  private boolean backOk = false;

  public void setTextBack(String text, boolean chevron) {
    Logger.d(TAG, "setTextBack()");
    Logger.d(TAG, "setTextBack: text: " + text);
    Logger.d(TAG, "setTextBack: chevron: " + chevron);
    mTextBack.setText(text);
    mChevron.setVisibility(chevron ? View.VISIBLE : View.GONE);
    // The chevron's visibility and the click behaviour always change together here.
    backOk = chevron;
  }

  public void hideItemsOfToolbar() {
    // INVISIBLE, unlike GONE, keeps the items' space in the layout.
    findViewById(R.id.container_items_toolbar_linearLayout).setVisibility(View.INVISIBLE);
  }

  public void showItemsOfToolbar() {
    findViewById(R.id.container_items_toolbar_linearLayout).setVisibility(View.VISIBLE);
  }

  public void setTextBackForContactSupportAtPairingProcess(String text, final EllcieCallbackGetBoolean cbClickDetected) {
    setTextBack(text, true);

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reports the click through the callback first, then restores the normal back listeners
        // and homeText.
        cbClickDetected.done(true);
        abortBehaviorForContactSupportAtCalibrationProcess();
      }
    };

    // Replacing backClickListener turns off normal back handling on both views until an abort
    // method runs.
    mTextBack.setOnClickListener(listener);
    mChevron.setOnClickListener(listener);
  }

  public void setTextBackForContactSupportAtCalibrationProcess(String text, final EllcieCallbackGetBoolean cbClickDetected) {
    setTextBack(text, true);

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cbClickDetected.done(true);
        abortBehaviorForContactSupportAtCalibrationProcess();
      }
    };

    mTextBack.setOnClickListener(listener);
    mChevron.setOnClickListener(listener);
  }

  public void abortBehaviorForContactSupportAtPairingProcess() {
    setTextBack(homeText, false);

    // Reinstalls the shared listener that the contact-support variants replaced.
    mChevron.setOnClickListener(backClickListener);
    mTextBack.setOnClickListener(backClickListener);
  }

  public void abortBehaviorForContactSupportAtCalibrationProcess() {
    // Pairing and calibration aborts do the same thing.
    abortBehaviorForContactSupportAtPairingProcess();
  }

  /**
   * Say if the fragment you provide is visible or not.
   *
   * @param fragmentClass - the class of the fragment, from which we will find the corresponding fragment
   * @return true if the corresponding fragment is visible, false otherwise
   */
  public boolean isFragmentVisible(Class fragmentClass) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment currentFragment =
        fragmentManager.findFragmentByTag(fragmentClass.getSimpleName());

    return currentFragment != null && currentFragment.isVisible();
  }

  public void navigateTo(Fragment fragment) {
    closeNavigationMenu();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(
        R.anim.fade_in, R.anim.fade_out,
        R.anim.fade_in, R.anim.fade_out);
    transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
    // Allows a commit after state has been saved without an IllegalStateException, at the cost of
    // losing the change if the activity is restored. No back-stack entry is added here.
    transaction.commitAllowingStateLoss();
  }

  @Override
  public void onBackPressed() {
    Logger.d(TAG, "onBackPressed()");
    // This local shadows the drawer field but finds the same view.
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    }
    if (!toolbarShown) {
      animateToolbar(true);
    }
    setTextBack(homeText, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.d(TAG, "onOptionsItemSelected()");
    // Only the burger item is handled, toggling the drawer; returning false lets any other item
    // fall through to other handlers.
    if (item != null && item.getItemId() == R.id.burger) {
      if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
      } else {
        mDrawerLayout.openDrawer(GravityCompat.START);
      }
      return true;
    }
    return false;
  }

  /**
   * setWelcome true animates the toolbar from topImage to colorPrimary and the status bar from
   * colorPrimaryLight to colorPrimaryDark; false runs both the other way. Both animations start
   * together and last 400 ms.
   */
  public void animateToolbar(boolean setWelcome) {
    this.toolbarShown = setWelcome;
    Integer colorStart;
    colorStart = ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.topImage : R.color.colorPrimary);

    Integer colorEnd;
    colorEnd = ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.colorPrimary : R.color.topImage);

    Integer colorStartStatusBar;
    colorStartStatusBar = ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.colorPrimaryLight : R.color.colorPrimaryDark);

    Integer colorEndStatusBar;
    colorEndStatusBar = ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.colorPrimaryDark : R.color.colorPrimaryLight);

    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
    ValueAnimator colorAnimationStatusBar = ValueAnimator.ofObject(new ArgbEvaluator(), colorStartStatusBar, colorEndStatusBar);
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        if (toolbar != null) {
          toolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
      }

    });
    colorAnimationStatusBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        // setStatusBarColor needs API 21, so older devices get only the toolbar animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
        }
      }

    });
    colorAnimation.setDuration(400);
    colorAnimation.setStartDelay(0);
    colorAnimation.start();
    colorAnimationStatusBar.setDuration(400);
    colorAnimationStatusBar.setStartDelay(0);
    colorAnimationStatusBar.start();
  }


  public void restoreDashboardToolbarColor() {
    // Sets colorPrimary at once, without animating and without touching toolbarShown.
    animateToolbarSetting(false);
  }

  public void animateToolbarSetting(boolean isTopMain) {
    if (this.toolbar != null) {
      this.toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this,
          isTopMain ? R.color.top_main : R.color.colorPrimary));
    }
  }

  /**
   * Chooses the toolbar's start and end colours from three flags. When recording, dismissNightMode
   * true runs topGradientBlue to night_start_gradient and false runs the reverse. Otherwise
   * setWelcome decides which end is topImage, for example setWelcome true with dismissNightMode
   * false runs topImage to topGradientBlue, and setWelcome false with dismissNightMode true runs
   * night_start_gradient to topImage.
   */
  public void animateToolbarTrip(boolean dismissNightMode, boolean setWelcome, boolean isRecordingTrip) {
    Integer colorStart;
    colorStart = isRecordingTrip ?
        ContextCompat.getColor(MainActivity.this, dismissNightMode ? R.color.topGradientBlue : R.color.night_start_gradient) :
        ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.topImage : dismissNightMode ? R.color.night_start_gradient : R.color.topGradientBlue);

    Integer colorEnd;
    colorEnd = isRecordingTrip ?
        ContextCompat.getColor(MainActivity.this, dismissNightMode ? R.color.night_start_gradient : R.color.topGradientBlue) :
        ContextCompat.getColor(MainActivity.this, !setWelcome ? R.color.topImage : dismissNightMode ? R.color.night_start_gradient : R.color.topGradientBlue);


    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart,
         colorEnd);

    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        if (toolbar != null) {
          toolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
      }

    });

    // The status bar is animated only when dismissNightMode is set, between topImage and
    // night_main_color, with setWelcome choosing the direction.
    if (dismissNightMode) {
      ValueAnimator colorAnimationStatusBar = ValueAnimator.ofObject(new ArgbEvaluator(),
          ContextCompat.getColor(MainActivity.this, setWelcome ? R.color.topImage : R.color.night_main_color),
          ContextCompat.getColor(MainActivity.this, !setWelcome ? R.color.topImage : R.color.night_main_color));
      colorAnimationStatusBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
          }
        }

      });

      colorAnimationStatusBar.setDuration(400);
      colorAnimationStatusBar.setStartDelay(0);
      colorAnimationStatusBar.start();
    }

    colorAnimation.setDuration(400);
    colorAnimation.setStartDelay(0);
    colorAnimation.start();
  }

  public void showSupportActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().show();
    }
  }

  public void hideSupportActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }
}
