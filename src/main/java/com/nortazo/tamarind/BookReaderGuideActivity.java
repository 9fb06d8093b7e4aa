/*
 * Shows a guide made of a series of remote images, driven by two cached settings: a URL format
 * pattern and a page count. When both settings are present it stacks one full-width image per page
 * in a vertical layout and loads each one with Glide; otherwise the guide area is hidden. A
 * floating close button finishes the activity.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BookReaderGuideActivity extends NoInternetBarActivity {

    private Activity activity;
    private FloatingActionButton btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        activity = this;
        init(activity, savedInstanceState);
    }

    private void init(Activity aActivity, Bundle savedInstanceState) {
        btnClose = aActivity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        LinearLayout layoutGuide = aActivity.findViewById(R.id.layoutGuide);
        // Both settings must exist for the guide to show. The URL is a format pattern that takes
        // the page number as its argument.
        String guideImageUrl = (ConfigCacheService.hasSettingKey("SETTING_GUIDE_IMAGE_URL")) ? (String) ConfigCacheService.getSettingValue("SETTING_GUIDE_IMAGE_URL") : null;
        Double guideImageTotalPage = (ConfigCacheService.hasSettingKey("SETTING_GUIDE_IMAGE_SIZE")) ? (Double) ConfigCacheService.getSettingValue("SETTING_GUIDE_IMAGE_SIZE") : null;
        if(guideImageUrl != null && guideImageTotalPage != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            // The count is stored as a Double and truncated by intValue, so 3.0 loads pages 1 to
            // 3. A count of 0 or less adds no images but leaves the layout visible.
            for(int i=1; i<=guideImageTotalPage.intValue(); i++) {
                ImageView imageView = new ImageView(aActivity);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(imgParams);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                layoutGuide.addView(imageView);

                // String.format places i into the pattern. Requests are bound to the application
                // context rather than the activity, and failed or null loads show default_image.
                Glide.with(this.activity.getApplicationContext()).load(String.format(guideImageUrl, i)).
                        error(R.drawable.default_image).fallback(R.drawable.default_image).into(imageView);
            }

            doOnChangeHomeCover();
        } else {
            layoutGuide.setVisibility(View.GONE);
        }
    }

    public String lastCacheCoverUrl = null;

}
