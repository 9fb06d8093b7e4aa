/*
 * Shows the same guide screen as the book download guide, but with the paused-audio error title
 * and its own pair of config settings. onCreate hides the action bar, inflates activity_guide and
 * then calls init. init wires the close button to animate and finish. It builds one image per
 * configured index only when both the URL pattern and the count exist, and collapses layoutGuide
 * to GONE otherwise.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ErrorStoppedAudioGuideActivity extends NoInternetBarActivity {
    private Activity activity;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        // Must be assigned before init runs, because the margin conversions read this.activity
        // rather than init's parameter.
        activity = this;
        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_common_error_audio_pause_title"));

        LinearLayout layoutGuide = activity.findViewById(R.id.layoutGuide);
        String imageUrl = ConfigCacheService.hasSettingKey("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL") : null;
        // Both settings are looked up by key first, so either one can be absent; a value of the
        // wrong type fails at the cast.
        Double totalSize = ConfigCacheService.hasSettingKey("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE") ? (Double) ConfigCacheService.getSettingValue("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE") : null;
        if (imageUrl != null && totalSize != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            // The loop is 1-based and inclusive; intValue drops any fraction, so 2.9 yields two
            // images.
            for (int itr = 1; itr <= totalSize.intValue(); itr++) {
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are 10dp on the left, top and right and none at the bottom, so the
                // images are spaced only by their top margins.
                layoutParams.setMargins(UIUtils.dpiToPixel(this.activity, 10),
                        UIUtils.dpiToPixel(this.activity, 10),
                        UIUtils.dpiToPixel(this.activity, 10), 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                layoutGuide.addView(imageView);

                // The index fills the pattern's specifier, e.g. err_%d.jpg with itr 1 gives
                // err_1.jpg.
                String urlFile = String.format(imageUrl, itr);
                Glide.with(this.activity.getApplicationContext())
                        .load(urlFile)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imageView);
            }

            // Reached only after the images are added; the GONE branch skips it.
            doOnChangeHomeCover();
        } else {
            layoutGuide.setVisibility(View.GONE);
        }
    }
}
