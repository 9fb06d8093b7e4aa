/*
 * Base activity that other screens extend to get a no-internet bar, edge-to-edge layout and a home
 * background that can be changed. Each onResume re-checks the bar, lets the window draw under the
 * system bars, and pads mainContainer by the navigation bar height so content is not hidden. While
 * the activity is started it is registered on the event bus, so each OnNoInternetEvent re-checks
 * the bar. doOnChangeHomeCover reads the saved background setting and picks a solid or gradient
 * color, a custom image, or the last book cover; each path shows one of layoutBackground and
 * imgCoverHighlight and hides the other. The setters tune this behaviour and are read at onResume
 * or when a cover is drawn, so subclasses call them before those points.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.model.BackgroundImageType;
import com.nortazo.tamarind.model.BackgroundSetting;
import com.nortazo.tamarind.model.BackgroundSettingDefaultHolder;
import com.nortazo.tamarind.model.BackgroundType;
import com.nortazo.tamarind.model.event.OnNoInternetEvent;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.receiver.network.NoInternetBarUtils;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ThemeService;
import com.nortazo.tamarind.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.BitmapUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoInternetBarActivity extends AppCompatActivity implements IResizableNavigationBar {

    /**
     * Set to this in onCreate; the cover methods use it for view lookups and to post Glide loads
     * back to the UI thread.
     */
    private Activity currentActivity;
    /**
     * When false, setFullscreen still draws under the system bars but leaves the bar icon
     * appearance untouched.
     */
    private boolean adjustLightStatusBar = true;
    /**
     * When false, adjustMarginBottom returns at once and mainContainer keeps its layout margins.
     */
    private boolean adjustMarginBottom = true;
    /**
     * Last cover URL that doAutoChangeHomeCover started loading; a later call with the same URL
     * returns early, and setting it back to null forces the next call to reload.
     */
    public String lastCacheCoverUrl = null;
    /**
     * Sampling factor given to BlurTransformation along with radius 25; a larger value scales the
     * bitmap down more before blurring.
     */
    private int blurTransformationSampling = 1;
    /**
     * Alpha for imgCoverHighlight in book-cover mode only; custom images take their alpha from the
     * saved setting instead.
     */
    private float bookCoverAlpha = 0.4f;
    /**
     * When true, every onResume dismisses the shared book quick view dialog, so it does not stay
     * open over this screen after returning.
     */
    private boolean checkBookQuickView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No animation here, so the bar simply matches the current network state when the screen
        // comes back.
        checkInternet(false);
        // Runs before the margin step because FLAG_LAYOUT_NO_LIMITS lets the content reach under
        // the navigation bar, which the bottom margin then offsets.
        setFullscreen();
        adjustMarginBottom();
        if (checkBookQuickView) {
            BookQuickViewBottomDialogService.getInstance().dismiss();
        }
    }

    private void setFullscreen() {
        try {
            // Lets the window extend under the status and navigation bars, so layouts must leave
            // room for them.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Dark icons are only wanted on a light day theme; in night mode the default light
            // icons stay.
            if (adjustLightStatusBar && !ThemeService.getInstance().getNightMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void adjustMarginBottom() {
        try {
            if (!adjustMarginBottom) {
                return;
            }
            // First pass: take the navigation bar height from the root view and set it as the
            // bottom margin straight away, before any layout has measured the container.
            float softNavigationHeight = UIUtils.getNavigationBarHeight(this, this.findViewById(android.R.id.content).getRootView());
            ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, (int) softNavigationHeight);
            // Second pass waits for a layout so mainContainer.getHeight() holds a real value
            // rather than 0.
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Removed at once so it runs on one layout only; each call to
                            // adjustMarginBottom, one per onResume, adds a fresh listener.
                            mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Tablets and landscape keep the margin from the first pass.
                            if (UIUtils.isTablet(MainActivity.mainActivityInstance)) {
                                return;
                            }
                            if (UIUtils.isLandscape(MainActivity.mainActivityInstance)) {
                                return;
                            }
                            int screenHeight = UIUtils.getScreenShowHeight(MainActivity.mainActivityInstance);
                            int mainContainerLayoutHeight = mainContainer.getHeight();

                            // Replaces the margin with UIUtils' alternate navigation bar height
                            // when the visible screen is taller than the container minus the
                            // status bar; e.g. screen 2200, container 2340, status bar 80 gives
                            // 2200 > 2260, false, so the first margin stays.
                            if (screenHeight > mainContainerLayoutHeight - UIUtils.getStatusBarHeight(MainActivity.mainActivityInstance)) {
                                float navigationBarHeightXiaomi = UIUtils.getNavigationBarHeightXiaomi(MainActivity.mainActivityInstance);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
                                layoutParams.setMargins(0, 0, 0, (int) navigationBarHeightXiaomi);
                            }
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public void setAdjustLightStatusBar(boolean adjustLightStatusBar) {
        this.adjustLightStatusBar = adjustLightStatusBar;
    }

    public void setAdjustMarginBottom(boolean adjustMarginBottom) {
        this.adjustMarginBottom = adjustMarginBottom;
    }

    public void setBlurTransformationSampling(int blurTransformationSampling) {
        this.blurTransformationSampling = blurTransformationSampling;
    }

    public void setBookCoverAlpha(float bookCoverAlpha) {
        this.bookCoverAlpha = bookCoverAlpha;
    }

    public void setCheckBookQuickView(boolean checkBookQuickView) {
        this.checkBookQuickView = checkBookQuickView;
    }

    // region Event Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoInternetEvent event) {
        // EventBus delivers this on the main thread because of ThreadMode.MAIN, as the bar's view
        // must be changed there.
        checkInternet(false);
    }

    /**
     * Passes the receiver's current no-internet flag and the noInternetBar view to
     * NoInternetBarUtils, which shows or hides it; animate chooses whether the change is animated.
     */
    protected void checkInternet(boolean animate) {
        try {
            NoInternetBarUtils.toggleNoInternetBar(
                    NoInternetBarActivity.this,
                    NoInternetBarActivity.this.findViewById(R.id.noInternetBar),
                    NetworkChangeReceiver.isNoInternet(),
                    animate
            );
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop so events only arrive while the screen is visible;
        // onResume re-checks the bar to catch changes missed meanwhile.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
    // endregion

    // region auto change home cover
    protected void doOnChangeHomeCover() {
        try {
            // Default used when no "SETTING_BACKGROUND" entry is saved; a saved one is parsed from
            // JSON through Gson's TypeToken and replaces it.
            BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("SETTING_BACKGROUND")) {
                String backgroundSettingJson = stateRepository.getValueById("SETTING_BACKGROUND");
                backgroundSetting = JsonUtils.jsonToObject(backgroundSettingJson, new TypeToken<BackgroundSetting>(){});
            }

            // Picks the mode: image type with book_cover loads the last book cover, image type
            // with any other image type loads the custom image, and any non-image type draws
            // colors.
            if (BackgroundType.image == backgroundSetting.getBackgroundType()) {
                if (BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()) {
                    doAutoChangeHomeCover();
                }
                else {
                    doChangeBackgroundCustomImage(backgroundSetting);
                }
            }
            else {
                doChangeBackgroundColor(backgroundSetting);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void doChangeBackgroundColor(BackgroundSetting setting) {
        try {
            LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);
            // For random_color the setting is handed to BackgroundSettingDefaultHolder before its
            // colors are read below.
            if (BackgroundImageType.random_color == setting.getBackgroundImageType()) {
                BackgroundSettingDefaultHolder.fillColorsFromDefault(setting);
            }

            if (setting.isColorGradient()) {
                // Gradient case: four colors blended from top-left to bottom-right across the
                // layer.
                int[] colors = new int[] { setting.getColor1(), setting.getColor2(), setting.getColor3(), setting.getColor4() };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                // Eight values, x and y radius for each of the four corners, all 30.
                float[] radius = new float[] {30, 30, 30, 30, 30, 30, 30, 30};
                gradientDrawable.setCornerRadii(radius);
                gradientDrawable.setCornerRadius(0);

                layoutBackground.setBackground(gradientDrawable);
            }
            else {
                // Non-gradient case: the same color at both ends gives a solid fill while keeping
                // the same drawable type.
                int[] colors = new int[] { setting.getColor1(), setting.getColor1()};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                layoutBackground.setBackground(gradientDrawable);
            }

            layoutBackground.setAlpha(setting.getColorAlpha() / 100);
            // The color layer is shown and the image layer hidden; the inner try lets a missing
            // image view be logged without touching the color already applied.
            layoutBackground.setVisibility(View.VISIBLE);

            try {
                ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
                imgCoverHighlight.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void doChangeBackgroundCustomImage(BackgroundSetting setting) {
        try {
            ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
            // Shows the image layer and hides the color layer before loading, so the previous
            // image stays visible until the new bitmap arrives.
            imgCoverHighlight.setVisibility(View.VISIBLE);
            imgCoverHighlight.setAlpha(setting.getCustomImageAlpha() / 100);

            try {
                LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }

            // The bitmap is fetched on a new thread so the URL read does not block the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(setting.getImageUri());
                        // A null bitmap leaves the current image in place and nothing is posted.
                        if (bitmap == null) {
                            return;
                        }

                        // Glide's into() must run on the UI thread, so the loaded bitmap is handed
                        // back through runOnUiThread.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blur is optional for custom images; both branches fall back
                                    // to default_image when loading fails or the source is null.
                                    if (setting.isCustomImageBlur()) {
                                        Glide.with(currentActivity.getApplicationContext())
                                                .load(bitmap)
                                                .transform(new BlurTransformation(25, blurTransformationSampling))
                                                .apply(GlideConst.defaultRequestOptions())
                                                .error(R.drawable.default_image)
                                                .fallback(R.drawable.default_image)
                                                .into(imgCoverHighlight);
                                    }
                                    else {
                                        Glide.with(currentActivity.getApplicationContext())
                                                .load(bitmap)
                                                .apply(GlideConst.defaultRequestOptions())
                                                .error(R.drawable.default_image)
                                                .fallback(R.drawable.default_image)
                                                .into(imgCoverHighlight);
                                    }
                                } catch (Exception ex2) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex2.getMessage(), ex2);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void doAutoChangeHomeCover() {
        try {
            // The view toggling happens before the URL check, so switching back from color mode
            // shows the previous cover again even when no reload follows.
            ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);
            imgCoverHighlight.setAlpha(bookCoverAlpha);

            try {
                LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Cover URL saved under "LAST_COVER_IMAGE_URL"; with no saved entry nothing is loaded.
            String cover = stateRepository.isExists("LAST_COVER_IMAGE_URL") ?
                    stateRepository.getValueById("LAST_COVER_IMAGE_URL") : null;
            if (cover == null) {
                return;
            }

            // Skips reloading an unchanged cover; e.g. URLs "a", "a", "b" load "a" once and then
            // "b".
            if (lastCacheCoverUrl != null && cover.equals(lastCacheCoverUrl)) {
                return;
            }
            // Recorded before the download starts, so if the bitmap comes back null the same URL
            // is not tried again until the saved URL changes.
            lastCacheCoverUrl = cover;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(cover);
                        if (bitmap == null) {
                            return;
                        }

                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Book covers are always blurred with radius 25 and the
                                    // sampling field, unlike custom images where blur is a
                                    // setting.
                                    Glide.with(currentActivity.getApplicationContext())
                                            .load(bitmap)
                                            .transform(new BlurTransformation(25, blurTransformationSampling))
                                            .apply(GlideConst.defaultRequestOptions())
                                            .error(R.drawable.default_image)
                                            .fallback(R.drawable.default_image)
                                            .into(imgCoverHighlight);
                                } catch (Exception ex2) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex2.getMessage(), ex2);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
    // endregion
}
