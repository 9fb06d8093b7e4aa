/*
 * Hosts the app's five bottom-navigation tabs as fragments that are added once and then shown or
 * hidden, and coordinates startup around them. onCreate installs the splash screen, holds drawing
 * until the home screen reports it has loaded, and waits for AppConfigService to signal before it
 * builds the tabs, ads, notification badge and account icon and starts the consent check that
 * gates Mobile Ads initialization. A static instance reference and static fields for the last tab
 * and the last notification read time are shared with other classes and outlive a recreated
 * activity within the same process. Other components reach it through the event bus, which it
 * joins only between onStart and onStop.
 */
package com.nortazo.tamarind;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.UnreadNotification;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.event.OnClearNotificationCacheEvent;
import com.nortazo.tamarind.model.event.OnDetectLowMemoryEvent;
import com.nortazo.tamarind.model.event.OnHomeScreenLoadDoneEvent;
import com.nortazo.tamarind.model.event.OnMainActivityResultEvent;
import com.nortazo.tamarind.model.event.OnNavHomeTabEvent;
import com.nortazo.tamarind.model.event.OnNavTabIdxEvent;
import com.nortazo.tamarind.model.event.OnNoInternetEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateUnreadNotificationCountEvent;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.AppConfigService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.MyFirebaseMessagingHandler;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.ThemeService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.AppShareData;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.favourite.FavouriteParentFragment;
import com.nortazo.tamarind.ui.home.HomeFragment;
import com.nortazo.tamarind.ui.notification.NotificationParentFragment;
import com.nortazo.tamarind.ui.search.SearchFragment;
import com.nortazo.tamarind.ui.setting.SettingFragment;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BitmapUtils;
import com.nortazo.tamarind.utils.InterstitialAdsUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.ResumeAdsUtils;
import com.nortazo.tamarind.utils.RewardAdsUtils;
import com.nortazo.tamarind.utils.UIOrientationUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rejowan.cutetoast.CuteToast;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements IResizableNavigationBar, NavigationBarView.OnItemSelectedListener {
 /**
  * Written by the background executor in checkUnreadNotification and read on the main thread,
  * hence volatile; stays null until that task runs, and getLastOpenedNotificationTime supplies a
  * fallback for that case.
  */
 private static volatile Long lastOpenedNotificationTime;
 /**
  * Static so the selected tab survives activity recreation within the process; -1 means no tab
  * chosen yet, which getLastMenuId maps to the home tab.
  */
 private static volatile int lastMenuId = -1;
 /**
  * Static handle used by helpers, async callbacks and other classes to reach the live activity;
  * set in onCreate and cleared in onDestroy only if it still points at this instance.
  */
 public static MainActivity mainActivityInstance;
 private FirebaseAnalytics mFirebaseAnalytics;
 private InterstitialAd mInterstitialAd;
 private boolean doubleBackToExitPressedOnce = false;
 /**
  * The five tab fragments are created eagerly, but initNavigationTab replaces them with the
  * fragment manager's restored copies when the activity is rebuilt from saved state.
  */
 private Fragment homeFragment = HomeFragment.getInstance();
 private Fragment favouriteFragment = FavouriteParentFragment.getInstance();
 private Fragment searchFragment = SearchFragment.getInstance();
 private Fragment notificationFragment = NotificationParentFragment.getInstance();
 private Fragment settingFragment = SettingFragment.getInstance();
 /**
  * The fragment currently shown; null until initNavigationTab runs, so displayTab must not be
  * called before that.
  */
 private Fragment activeFragment;
 // The main access point of the UserMessagingPlatform SDK.
 private ConsentInformation consentInformation;
 // Guards against initializing the Mobile Ads SDK more than once
 private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

 @Override
 protected void onCreate(Bundle savedInstanceState) {

     // The splash screen library requires installation before super.onCreate.
     SplashScreen.installSplashScreen(this);
     super.onCreate(savedInstanceState);

     //hide ActionBar
     getSupportActionBar().hide();
     setContentView(R.layout.activity_main);
     // Registered right after the layout exists so the very first frame is already held back.
     waitMainScreenLoadedDone();
     mainActivityInstance = this;

     R23Helper.getInstance().onCreate(this);

     // Tab and ad setup are deferred until the startup config load signals this Handler, because
     // tabs, ads and settings read config values; returning false lets the Handler's own
     // handleMessage run too.
     AppConfigService.loadWhenStartup(this, new Handler(new Handler.Callback() {
   @Override
   public boolean handleMessage(@NonNull Message msg) {
       initView();
       checkUmp();
       return false;
   }
  }));

  // Window flags are applied after the config request has been started; the margin adjustment
  // below depends on the content being laid out under the system bars.
  setFullscreen();

  adjustMarginBottom();
 }

 private void setFullscreen() {
     try {
         // Lets the window extend under the status and navigation bars, which is why
         // adjustMarginBottom must add a bottom margin.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
         // Only in day mode are the bars switched to light appearance so their icons draw dark on
         // the light background.
         if (!ThemeService.getInstance().getNightMode()) {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 // From API 30 only the status bar appearance is set through the insets
                 // controller; API 26 to 29 also lightens the navigation bar, older versions only
                 // the status bar.
                 getWindow().getInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
             } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
             } else {
                 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
             }
         }
     } catch (Exception e) {
         Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
     }
 }

 @Override
 public void adjustMarginBottom() {
     try {
         // Starts with the standard navigation bar height as bottom margin so the bottom
         // navigation is not hidden behind the system bar.
         float navigationBarHeight = UIUtils.getNavigationBarHeight(this, findViewById(android.R.id.content).getRootView());
         ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
         params.setMargins(0, 0, 0, (int) navigationBarHeight);
         // The second check needs measured heights, so it runs once on the first global layout and
         // removes itself immediately to avoid running on every later layout pass.
         mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                 new ViewTreeObserver.OnGlobalLayoutListener() {
                     @Override
                     public void onGlobalLayout() {
                         try {
                             mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                             // Only phones in portrait are corrected. Example: a visible height of
                             // 2250 against a container of 2300 with a 100 status bar gives 2250 >
                             // 2200, so the alternative bar height replaces the margin; with a
                             // visible height of 2200 the first margin stays.
                             if(!UIUtils.isTablet(mainActivityInstance) && !UIUtils.isLandscape(mainActivityInstance)) {
                                 int screenShowHeight = UIUtils.getScreenShowHeight(mainActivityInstance);
                                 if (screenShowHeight > (mainContainer.getHeight() - UIUtils.getStatusBarHeight(mainActivityInstance))) {
                                     float navigationBarHeightXiaomi = UIUtils.getNavigationBarHeightXiaomi(mainActivityInstance);
                                     FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
                                     params.setMargins(0, 0, 0, (int) navigationBarHeightXiaomi);
                                 }
                             }
                         } catch (Exception e) {
                             Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                         }
                     }
                 });
     } catch (Exception e) {
         Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
     }
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
  try {
      R23Helper.getInstance().onDestroy();
  } catch (Exception e) {
      Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
  // A newer instance may already have replaced the static reference before this one is destroyed,
  // so it is cleared only if it still refers to this activity.
  if (mainActivityInstance == this) {
      mainActivityInstance = null;
  }
 }

    @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
 }

 /**
  * Runs once the startup config has loaded. Every step shares one try block, so an exception in
  * one step skips all the later ones.
  */
 private void initView() {
  try {
   BottomNavigationView nav_view = findViewById(R.id.nav_view);
   // The activity itself receives tab selections through onNavigationItemSelected.
   nav_view.setOnItemSelectedListener(this);
   initNavigationTab();
   loadAds();
   mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

   // Handle possible data accompanying a tapped notification message.
   Bundle extras = getIntent().getExtras();
   // Extras are present when the activity was launched by tapping a push notification; they are
   // routed to the same handler used for incoming messages.
   if (extras != null) {
    MyFirebaseMessagingHandler.getInstance().onMessageReceived(mainActivityInstance, extras);
   }
   MyFirebaseDynamicLinksService.getInstance().onOpenDynamicLink(mainActivityInstance);

   checkUnreadNotification();
   updateNavAccountIcon();
   checkOpenApp();
   // Posted last so listeners can react once the main UI is set up.
   EventBusUtils.post(new OnDetectLowMemoryEvent());

  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
 }

 /**
  * Keeps the splash screen up: returning false from onPreDraw cancels each frame until
  * AppShareData.MAIN_SCREEN_LOADED_DONE becomes true, which the OnHomeScreenLoadDoneEvent
  * subscriber sets; the listener then removes itself and lets drawing continue.
  */
 private void waitMainScreenLoadedDone() {
  ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
  mainContainer.getViewTreeObserver().addOnPreDrawListener(
          new ViewTreeObserver.OnPreDrawListener() {
              @Override
              public boolean onPreDraw() {
                  if (AppShareData.MAIN_SCREEN_LOADED_DONE.get()) {
                      mainContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                      return true;
                  } else {
                      return false;
                  }
              }
          });
 }

 @Override
    protected void onResume() {
     try {
         super.onResume();
         // Clears any pending first back press so returning to the activity always needs two fresh
         // presses to exit.
         this.doubleBackToExitPressedOnce = false;
         UIOrientationUtils.checkAndSet(mainActivityInstance);
         ResumeAdsUtils.checkShowAds(mainActivityInstance);
         // Schedules a single delayed connectivity check each time the activity resumes.
         recheckInternetOneTime();
     } catch (Exception e) {
         Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
     }
    }

 /**
  * Exit needs two back presses within 2000 ms. Example: a press at 0 ms sets the flag and shows a
  * toast; a second press at 1500 ms falls through to super and leaves, while one at 2500 ms finds
  * the flag already reset and starts the cycle again.
  */
 @Override
 public void onBackPressed() {
     try {
         if (this.doubleBackToExitPressedOnce) {
             super.onBackPressed();
             return;
         }
         this.doubleBackToExitPressedOnce = true;

         EventBusUtils.post(OnShowToastEvent.fromMsgId("title_double_back_to_exit", CuteToast.NORMAL));

         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

             @Override
             public void run() {
                 doubleBackToExitPressedOnce = false;
             }
         }, 2000);
     } catch (Exception e) {
         Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
     }
 }

 @Override
 public boolean onNavigationItemSelected(@NonNull MenuItem item) {
  try {
   // Swaps the visible fragment first, then refreshes the account icon so its border color
   // reflects whether the settings tab is now selected.
   displayTab(item.getItemId());
   item.setChecked(true);
   updateNavAccountIcon();
  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
  // Always true so the bar marks the item as selected even if switching tabs threw.
  return true;
 }

 /**
  * Fragments are tagged "1" to "5"; after recreation the fragment manager has already re-added
  * them, so finding tag "1" switches to looking them up instead of adding duplicates.
  */
 private void initNavigationTab() {
  try {
      BottomNavigationView view = findViewById(R.id.nav_view);
      FragmentManager fm = getSupportFragmentManager();
      // Only tag "1" is checked; the other four tags are assumed to be restored together with it.
      boolean restored = fm.findFragmentByTag("1") != null;
      if (restored) {
          homeFragment = fm.findFragmentByTag("1");
          favouriteFragment = fm.findFragmentByTag("2");
          searchFragment = fm.findFragmentByTag("3");
          notificationFragment = fm.findFragmentByTag("4");
          settingFragment = fm.findFragmentByTag("5");
      }
      // Home is treated as the active fragment before restoring the last tab, so displayTab has a
      // fragment to hide.
      activeFragment = homeFragment;
      ((IHiddenFragment) activeFragment).setHidden(true);

      if (restored) {
          // Restored fragments keep their old visibility, so all but home are hidden explicitly to
          // match activeFragment.
          fm.beginTransaction().show(homeFragment).hide(favouriteFragment).hide(searchFragment).hide(notificationFragment).hide(settingFragment).commit();
      } else {
          // Each fragment is added in its own transaction; all but home are hidden right away so
          // only the home tab appears at first.
          fm.beginTransaction().add(R.id.nav_host_fragment, homeFragment, "1").commit();
          fm.beginTransaction().add(R.id.nav_host_fragment, favouriteFragment, "2").hide(favouriteFragment).commit();
          fm.beginTransaction().add(R.id.nav_host_fragment, searchFragment, "3").hide(searchFragment).commit();
          fm.beginTransaction().add(R.id.nav_host_fragment, notificationFragment, "4").hide(notificationFragment).commit();
          fm.beginTransaction().add(R.id.nav_host_fragment, settingFragment, "5").hide(settingFragment).commit();
      }

      // Reopens the tab selected before recreation, or home when none was chosen, and syncs the
      // bar's selected item to it.
      this.displayTab(getLastMenuId());
      view.setSelectedItemId(getLastMenuId());
  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
  }
 }

 /**
  * Records the tab in the static lastMenuId, marks the outgoing fragment hidden through
  * IHiddenFragment, then hides it and shows the target in one transaction. An id that matches no
  * case updates lastMenuId but leaves the visible fragment unchanged; selecting the current tab
  * hides and shows the same fragment.
  */
 public void displayTab(int menuId) {
  FragmentManager fm = getSupportFragmentManager();
  lastMenuId = menuId;
  ((IHiddenFragment) activeFragment).setHidden(true);

  switch (menuId) {
   case R.id.navigation_home:
    fm.beginTransaction().hide(activeFragment).show(homeFragment).commit();
    activeFragment = homeFragment;
    break;
   case R.id.navigation_favourite:
    fm.beginTransaction().hide(activeFragment).show(favouriteFragment).commit();
    activeFragment = favouriteFragment;
    break;
   case R.id.navigation_search:
    fm.beginTransaction().hide(activeFragment).show(searchFragment).commit();
    activeFragment = searchFragment;
    break;
   case R.id.navigation_notification:
    fm.beginTransaction().hide(activeFragment).show(notificationFragment).commit();
    activeFragment = notificationFragment;
    break;
   case R.id.navigation_setting:
    fm.beginTransaction().hide(activeFragment).show(settingFragment).commit();
    activeFragment = settingFragment;
    break;
  }
 }

 public void setToolbarTitle(String title) {
 }

    /**
     * Looks the item up through the static instance rather than this; if the view or item lookup
     * throws, including Optional.of receiving null for an unknown id, an empty Optional is
     * returned.
     */
    public Optional<MenuItem> getMenuByItemId(int menuId) {
     try {
         BottomNavigationView view = MainActivity.mainActivityInstance.findViewById(R.id.nav_view);
         return Optional.of(view.getMenu().findItem(menuId));
     } catch (Exception e) {
         return Optional.empty();
     }
 }

 /**
  * Both ad helpers get the activity so they can load ads ahead of the random show calls below.
  */
 private void loadAds() {
  InterstitialAdsUtils.initAds(mainActivityInstance);
  RewardAdsUtils.initAds(mainActivityInstance);
 }

 /**
  * The single-argument overloads pass null callback actions to the helpers.
  */
 public void showInterstitial(Map<String, String> categoryParams) {
  InterstitialAdsUtils.randomShowAds(categoryParams, null);
 }

    public void showInterstitial(Map<String, String> categoryParams, final Map<String, Object> callbackActions) {
        InterstitialAdsUtils.randomShowAds(categoryParams, callbackActions);
    }

 public void showReward(Map<String, String> categoryParams) {
  RewardAdsUtils.randomShowAds(categoryParams, null);
 }

    public void showReward(Map<String, String> categoryParams, final Map<String, Object> callbackActions) {
        RewardAdsUtils.randomShowAds(categoryParams, callbackActions);
    }

 public long getLastOpenedNotificationTime() {
  // Falls back to the same default the background check uses, Const.SEVEN_DAY before the current
  // time, while no read time has been loaded yet.
  return lastOpenedNotificationTime == null ? (System.currentTimeMillis() - Const.SEVEN_DAY) : lastOpenedNotificationTime;
 }

 public int getLastMenuId() {
  return lastMenuId == -1 ? R.id.navigation_home : lastMenuId;
 }

    /**
     * Runs on a fresh single-thread executor; shutdown right after submitting still lets the
     * queued task finish and lets the thread end afterwards. The task loads the last read time
     * from StateRepository, counts unread notifications since then and reports the counts on the
     * event bus.
     */
    public void checkUnreadNotification() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                // Default window when no read time has been stored: everything newer than
                // Const.SEVEN_DAY before now counts as unread.
                MainActivity.lastOpenedNotificationTime = System.currentTimeMillis() - Const.SEVEN_DAY;
                if (stateRepository.isExists("LAST_NOTIFICATION_APP_READ_TIME")) {
                    // The stored value is a string of epoch milliseconds; a value that does not
                    // parse ends the task in the catch block, so no count event is posted.
                    MainActivity.lastOpenedNotificationTime = Long.parseLong(stateRepository.getValueById("LAST_NOTIFICATION_APP_READ_TIME"));
                }
                UnreadNotification unreadNotificationInfo = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countUnreadNotification(MainActivity.lastOpenedNotificationTime);
                EventBusUtils.post(new OnUpdateUnreadNotificationCountEvent(unreadNotificationInfo.getCount(),
                        unreadNotificationInfo.getCountSystem(), unreadNotificationInfo.getCountUser()));
                // Cached notification lists are cleared only when something new exists, so the
                // next view reloads them.
                if (unreadNotificationInfo.getCount()>0) {
                    EventBusUtils.post(new OnClearNotificationCacheEvent());
                }
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
        executor.shutdown();
    }

    /**
     * The badge is created once per item and reused; a count of 3 shows 3 in highlight colors,
     * while zero or a negative count hides it. The long count is cast to int for display.
     */
    public void updateUnreadNotificationCount(long count) {
        try {
            BottomNavigationView view = findViewById(R.id.nav_view);
            BadgeDrawable badgeDrawable = view.getOrCreateBadge(R.id.navigation_notification);
            if (count>0) {
                badgeDrawable.setVisible(true);
                badgeDrawable.setNumber((int) count);
                badgeDrawable.setBadgeTextColor(getResources().getColor(R.color.colorTextWhite, null));
                badgeDrawable.setBackgroundColor(getResources().getColor(R.color.colorTextHighlight, null));
            } else {
                badgeDrawable.setVisible(false);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Chooses the settings tab's icon and title from the signed-in user: a circular profile photo,
     * a round first-letter icon, or the default settings icon when signed out.
     */
    public void updateNavAccountIcon() {
        try {

            BottomNavigationView view = MainActivity.mainActivityInstance.findViewById(R.id.nav_view);
            // Removing the bar's tint keeps avatar icons in their own colors instead of a single
            // tint color.
            view.setItemIconTintList(null);
            MenuItem navSettingItem = view.getMenu().findItem(R.id.navigation_setting);
            // Captured before the photo loads asynchronously, so the border color reflects the
            // selection at the time of this call, not when the image arrives.
            boolean isSelectedAccountMenu = view.getSelectedItemId() == R.id.navigation_setting;

            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser !=null) {
                if (currentUser.getPhotoUrl() !=null) {
                    navSettingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_you"));
                    // Loads through the application context so the request is tied to the app
                    // rather than this activity's lifecycle.
                    Glide.with(MainActivity.mainActivityInstance.getApplicationContext())
                            .asBitmap()
                            .load(currentUser.getPhotoUrl())
                            .transform(new CircleCrop())
                            .error(R.drawable.default_image)
                            .apply(GlideConst.defaultRequestOptions())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            navSettingItem.setIconTintList(null);
                                            navSettingItem.setIconTintMode(null);
                                        }

                                        // Selected tab gets a highlight border, otherwise the
                                        // primary text color, before the bitmap is made circular.
                                        int borderColor = isSelectedAccountMenu ? MainActivity.mainActivityInstance.getColor(R.color.colorTextHighlight) : MainActivity.mainActivityInstance.getColor(R.color.colorTextPrimary);
                                        RoundedBitmapDrawable roundedBitmapImg = RoundedBitmapDrawableFactory.create(MainActivity.mainActivityInstance.getResources(), BitmapUtils.addBorder(resource, borderColor));
                                        roundedBitmapImg.setCircular(true);
                                        navSettingItem.setIcon(roundedBitmapImg);
                                    } catch (Exception e) {
                                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });

                    resizeBottomMenuIcon(view, 4, 22);
                } else {
                    navSettingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_you"));
                    Drawable drawableIcon;
                    try {
                        // An empty name makes charAt throw; the catch leaves the previous icon in
                        // place.
                        String firstLetter = String.valueOf(currentUser.getName().charAt(0));
                        // The color is derived from the user id, so the same user gets the same
                        // color each time.
                        int randomColor = ColorGenerator.MATERIAL.getColor(currentUser.getId());
                        drawableIcon = TextDrawable.builder().buildRound(firstLetter, randomColor);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            navSettingItem.setIconTintList(null);
                            navSettingItem.setIconTintMode(null);
                        }

                        int borderColor = isSelectedAccountMenu ? MainActivity.mainActivityInstance.getColor(R.color.colorTextHighlight) : MainActivity.mainActivityInstance.getColor(R.color.colorTextPrimary);
                        // The text drawable is rasterized first because both the border helper and
                        // RoundedBitmapDrawable need a bitmap.
                        RoundedBitmapDrawable roundedBitmapImg = RoundedBitmapDrawableFactory.create(MainActivity.mainActivityInstance.getResources(), BitmapUtils.addBorder(BitmapUtils.drawableToBitmap(drawableIcon), borderColor));
                        roundedBitmapImg.setCircular(true);
                        navSettingItem.setIcon(roundedBitmapImg);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                    resizeBottomMenuIcon(view, 4, 22);
                }
            } else {
                navSettingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_account"));
                navSettingItem.setIcon(R.drawable.nav_setting_icon);
                resizeBottomMenuIcon(view, 4, 20);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void resizeBottomMenuIcon(BottomNavigationView view, int navSetting, int additionalSize) {
    }

 private void checkOpenApp() {
  try {
   if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
    return;
   }
   if (UIOrientationUtils.isRotating()) {
    return;
   }
   if (SubscriptionPlanService.hasRegistered()) {
    return;
   }
   boolean isEnable = false;
   if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_OPEN_APP")) {
    isEnable = (boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_OPEN_APP");
   }
   if (Boolean.valueOf(isEnable)) {
    MyApplication.appOpenManager.showAdIfAvailable();
   }
  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
 }

    /**
     * Requests updated consent info, shows the consent form if one is required, and initializes
     * Mobile Ads once ads may be requested.
     */
    private void checkUmp() {
        try {
            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // The update runs asynchronously; its success callback loads and shows a form only
            // when the platform requires one and then rechecks permission to request ads.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    if (loadAndShowError != null) {
                                        // Consent gathering failed.
                                        Log.w("TAMARIND", String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                                    }

                                    // Consent has been gathered.
                                    if (consentInformation.canRequestAds()) {
                                        initializeMobileAdsSdk();
                                    }
                                });
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w("TAMARIND", String.format("%s: %s",
                                requestConsentError.getErrorCode(),
                                requestConsentError.getMessage()));
                    });

            // Consent gathered in an earlier session already allows ads, so initialization starts
            // here without waiting for the callback; the AtomicBoolean guard turns the callback's
            // later call into a no-op.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "checkUmp error: " + e.getMessage(), e);
        }
    }

    private void initializeMobileAdsSdk() {
        try {
            // getAndSet returns the previous value, so only the first caller sees false and
            // continues; every later call returns immediately.
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                return;
            }
            // Initialize the Google Mobile Ads SDK.
            Handler handler = new Handler();
            handler.post(() -> MobileAds.initialize(MainActivity.mainActivityInstance, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.i("ADS", "initializationStatus = " + initializationStatus.toString());
                }
            }));
        } catch (Exception e) {
            Log.w("TAMARIND", "initializeMobileAdsSdk error: " + e.getMessage(), e);
        }
    }

 @Override
 public void onLowMemory () {
  super.onLowMemory();
  try {
   // Drops Glide's in-memory image cache when the system reports low memory.
   Glide.get(this).clearMemory();
  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
 }

 @Override
 public void onTrimMemory (int level) {
  super.onTrimMemory(level);
  try {
   // Lets Glide shrink its memory caches in proportion to the trim level the system reports.
   Glide.get(this).trimMemory(level);
  } catch (Exception e) {
   Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
  }
 }

 @Override
 public void onStart() {
  super.onStart();
  // The @Subscribe handlers below receive events only while the activity is between onStart and
  // onStop.
  EventBusUtils.register(this);
 }

 @Override
 public void onStop() {
  super.onStop();
  EventBusUtils.unregister(this);
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 public void onMessageEvent(OnHomeScreenLoadDoneEvent event) {
     // Releases the pre-draw listener from waitMainScreenLoadedDone so the first frame can draw
     // and the splash screen can close.
     AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 public void onMessageEvent(OnNavHomeTabEvent event) {
     try {
         // Switches to the requested tab through the same path as a tap on the bar.
         onNavigationItemSelected(event.getHomeMenuItem());

         // The child tab index is sent 500 ms later so the newly shown fragment has time to render
         // before it handles the event.
         new Handler(Looper.getMainLooper()).postDelayed(() -> { //Wait rendering page
             EventBusUtils.post(new OnNavTabIdxEvent(event.getChildTabIdx()));
         }, 500);
     } catch (Exception e) {
         Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
     }
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  // Forwards results to event-bus listeners, so fragments hosted here can react to activities
  // started from this one.
  EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
 }

    /**
     * Five seconds after resume, if the receiver still has the device marked as offline,
     * connectivity is checked directly; the result is stored on the receiver and posted, with true
     * in the event meaning still offline. Nothing is posted when the device was not marked
     * offline.
     */
    private void recheckInternetOneTime() {
     new Handler(Looper.getMainLooper()).postDelayed(()-> {
         try {
             boolean hasInternet;
             if (NetworkChangeReceiver.isNoInternet()) {
                 hasInternet = NetworkChangeReceiver.checkInternet(mainActivityInstance);
                 NetworkChangeReceiver.hasInternet = hasInternet;
                 EventBusUtils.post(new OnNoInternetEvent(!hasInternet));
             }
         } catch (Exception e) {
             Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
         }
     }, 5000);
    }
}
