/*
 * Shows a full-screen guide with a close button, a localized title and a column of remote images.
 * onCreate hides the action bar and inflates the shared guide layout, then init looks up btnClose,
 * txtTitle and layoutGuide. init reads an image URL pattern and an image count from
 * ConfigCacheService. When both settings are present it adds one ImageView per index and loads
 * each one through Glide; otherwise the guide area is hidden.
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

public class EngBookDownloadGuideActivity extends NoInternetBarActivity {
    private Activity activity;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        // Set before init because init reads this.activity for the dp conversions; init's own
        // activity parameter shadows this field.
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
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_download_guide"));

        LinearLayout layoutGuide = activity.findViewById(R.id.layoutGuide);
        // A missing key yields null. The casts need a stored String and a stored Double, and any
        // other stored type throws ClassCastException.
        String imageUrl = ConfigCacheService.hasSettingKey("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL") : null;
        Double totalSize = ConfigCacheService.hasSettingKey("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE") ? (Double) ConfigCacheService.getSettingValue("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE") : null;
        if (imageUrl != null && totalSize != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            // Indexes run from 1 up to the truncated count, so a size of 3.7 adds images 1, 2 and
            // 3; a count of 0 adds none but still shows the layout.
            for (int itr = 1; itr <= totalSize.intValue(); itr++) {
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(UIUtils.dpiToPixel(this.activity, 10),
                        UIUtils.dpiToPixel(this.activity, 10),
                        UIUtils.dpiToPixel(this.activity, 10), 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                layoutGuide.addView(imageView);

                // imageUrl is a format pattern that takes the index, e.g. guide_%d.png with itr 2
                // gives guide_2.png; extra arguments are ignored, so a pattern with no specifier
                // repeats one URL.
                String urlFile = String.format(imageUrl, itr);
                // Requests use the application context, so they are not bound to this activity's
                // lifecycle; a failed or null load shows default_image.
                Glide.with(this.activity.getApplicationContext())
                        .load(urlFile)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imageView);
            }

            doOnChangeHomeCover();
        } else {
            layoutGuide.setVisibility(View.GONE);
        }
    }
}
