/*
 * Shows or hides a no-internet bar and paints a page background from the user's stored background
 * setting. The bar is rechecked on each resume and on each OnNoInternetEvent, which can arrive
 * only between onStart and onStop because the fragment registers with the event bus there.
 * doOnChangeHomeCover reads the setting and picks one of three painters: a colour or gradient on
 * layoutBackground, a custom image, or the last book cover. Both image painters show
 * imgCoverHighlight, hide layoutBackground and fetch the bitmap on a new thread, then post to the
 * main looper so Glide loads it there.
 */
package com.nortazo.tamarind.ui.common;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BackgroundImageType;
import com.nortazo.tamarind.model.BackgroundSetting;
import com.nortazo.tamarind.model.BackgroundSettingDefaultHolder;
import com.nortazo.tamarind.model.BackgroundType;
import com.nortazo.tamarind.model.event.OnNoInternetEvent;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.receiver.network.NoInternetBarUtils;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.BitmapUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoInternetFragment extends BaseBookFragment {

    /**
     * Sampling factor handed to BlurTransformation along with radius 25; it is read when the
     * posted load runs, so a setter call made before then still affects a pending load.
     */
    private int blurTransformationSampling = 1;
    /**
     * Opacity used only for the automatic book cover; custom images use the percentage stored in
     * the setting.
     */
    private float bookCoverAlpha = 0.4f;

    public void setBlurTransformationSampling(final int blurTransformationSampling){
        this.blurTransformationSampling = blurTransformationSampling;
    }

    public void setBookCoverAlpha(final float bookCoverAlpha){
        this.bookCoverAlpha = bookCoverAlpha;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume because the fragment is unregistered while stopped, so network
        // changes in that window deliver no event.
        checkInternet(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoInternetEvent event) {
        // ThreadMode.MAIN delivers this on the main thread, which the view lookup in checkInternet
        // needs.
        checkInternet(false);
    }

    protected void checkInternet(boolean forceOff) {
        // getView() returns null once the view is gone, so the resulting exception is logged here
        // instead of crashing; forceOff goes straight to toggleNoInternetBar and is false from
        // both callers shown.
        try {
            NoInternetBarUtils.toggleNoInternetBar(getContext(), getView().findViewById(R.id.noInternetBar),
                    NetworkChangeReceiver.isNoInternet(),
                    forceOff);

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the subscriber is registered only while the
        // fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    protected void doOnChangeHomeCover() {
        try{
            // Starts from the default setting and swaps in the stored JSON only when the
            // SETTING_BACKGROUND key exists.
            BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
            StateRepository stateRepository  = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if(stateRepository.isExists("SETTING_BACKGROUND")) {
                backgroundSetting = JsonUtils.jsonToObject(stateRepository.getValueById("SETTING_BACKGROUND"),
                        new TypeToken<BackgroundSetting>(){});
            }
            // An image type with book_cover goes to the automatic cover, an image type with any
            // other image kind goes to the custom image, and every non-image type goes to the
            // colour painter.
            if(BackgroundType.image == backgroundSetting.getBackgroundType()) {
                if(BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()){
                    // auto change image
                    doAutoChangeHomeCover();
                } else {
                    doChangeBackgroundCustomImage(backgroundSetting);
                }
            } else {
                doChangeBackgroundColor(backgroundSetting);
            }
        } catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    private void doChangeBackgroundColor(BackgroundSetting setting) {
        try {
            final LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
            // For random_color the colours come from whatever fillColorsFromDefault leaves in the
            // setting, since it runs before they are read below.
            if(BackgroundImageType.random_color == setting.getBackgroundImageType()){
                BackgroundSettingDefaultHolder.fillColorsFromDefault(setting);
            }
            if (setting.isColorGradient()) {
                // Four colours spread from the top-left corner to the bottom-right one.
                int[] colors = new int[]{setting.getColor1(), setting.getColor2(), setting.getColor3(), setting.getColor4()};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                float[] radii = new float[8];
                for (int i = 0; i < 8; i++) radii[i] = 30;
                gd.setCornerRadii(radii);
                gd.setCornerRadius(0);
                layoutBackground.setBackground(gd);
            } else {
                // The same colour twice gives a solid fill while keeping the GradientDrawable type
                // used by the gradient branch.
                int[] colors = new int[]{setting.getColor1(), setting.getColor1()};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                layoutBackground.setBackground(gd);
            }
            // colorAlpha is a percentage, and the float cast matters: 75 / 100 in int arithmetic
            // gives 0, while 75 / 100f gives 0.75.
            layoutBackground.setAlpha(setting.getColorAlpha() / (float) 100);
            layoutBackground.setVisibility(View.VISIBLE);
            // A separate try, so a failure while hiding the image view leaves the colour
            // background already applied.
            try{
                final ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
                imgCoverHighlight.setVisibility(View.GONE);
            } catch (Exception ex){
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    private void doChangeBackgroundCustomImage(BackgroundSetting setting) {
        try {
            final ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);
            // Applies the same percent-to-fraction conversion, so a stored 40 becomes 0.4.
            imgCoverHighlight.setAlpha(setting.getCustomImageAlpha() / (float) 100);
            try{
                final LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex){
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
            // The bitmap fetch runs off the main thread; a null bitmap ends the thread and leaves
            // the image view visible with whatever it showed before.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(setting.getImageUri());
                        if (bitmap == null) {
                            return;
                        }
                        // Glide's into() must be called on the main thread, hence the post back to
                        // the main looper; getView() may be null by then, and that case lands in
                        // the catch below.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                if (setting.isCustomImageBlur()) {
                                    // Blurs only when the setting asks for it; both branches fall
                                    // back to default_image on a load error or a null model.
                                    Glide
                                            .with(getView().getContext().getApplicationContext())
                                            .load(bitmap)
                                            .transform(new BlurTransformation(25, blurTransformationSampling))
                                            .apply(GlideConst.defaultRequestOptions())
                                            .error(R.drawable.default_image)
                                            .fallback(R.drawable.default_image)
                                            .into(imgCoverHighlight);
                                } else {
                                    Glide
                                            .with(getView().getContext().getApplicationContext())
                                            .load(bitmap)
                                            .apply(GlideConst.defaultRequestOptions())
                                            .error(R.drawable.default_image)
                                            .fallback(R.drawable.default_image)
                                            .into(imgCoverHighlight);
                                }
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        }
        catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void doAutoChangeHomeCover() {
        try {
            // The view is shown and faded before the cover URL is known, so with no stored cover
            // it stays visible with its previous content.
            final ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);
            imgCoverHighlight.setAlpha(bookCoverAlpha);
            try{
                final LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex){
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
            String cover;
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // An absent key means no cover has been recorded yet, and the method returns before
            // starting a thread.
            if(stateRepository.isExists("LAST_COVER_IMAGE_URL")) {
                cover = stateRepository.getValueById("LAST_COVER_IMAGE_URL");
            } else {
                cover = null;
            }
            if(cover == null){
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(cover);
                        if (bitmap == null) {
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // The book cover is always blurred, unlike a custom image, whose
                                // blur is optional.
                                Glide
                                        .with(getView().getContext().getApplicationContext())
                                        .load(bitmap)
                                        .transform(new BlurTransformation(25, blurTransformationSampling))
                                        .apply(GlideConst.defaultRequestOptions())
                                        .error(R.drawable.default_image)
                                        .fallback(R.drawable.default_image)
                                        .into(imgCoverHighlight);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        }
        catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }
}
