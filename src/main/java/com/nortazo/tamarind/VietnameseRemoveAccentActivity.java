package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AccentUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class VietnameseRemoveAccentActivity extends NoInternetBarActivity {

    private Activity activity;
    private View root;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private TextInputLayout textInputContent, textOutputContent;
    private LinearLayout layoutClear, layoutCopy;
    private Gson gson = new Gson();
    private AlertDialog progressDialog;
    private BookRelatedViewModel viewModel;
    private ClipboardManager clipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_remove_accent);
        activity = this;
        // The clipboard is fetched before init because the copy action's listener reads this
        // field.
        clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        init(activity, savedInstanceState);
    }

    /**
     * Binds the views, wires the listeners and restores saved text. Order matters: getLastContent
     * runs before the TextWatcher is attached, so the restored text does not trigger convert by
     * itself and getLastContent calls convert explicitly.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        textInputContent = activity.findViewById(R.id.textInputContent);
        textOutputContent = activity.findViewById(R.id.textOutputContent);
        layoutClear = activity.findViewById(R.id.layoutClear);
        layoutCopy = activity.findViewById(R.id.layoutCopy);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Saving before finish persists whatever is in the input when the close button is
                // used.
                saveLastContent();
                finish();
            }
        });
        getLastContent();
        // While a finger is down in the input field, the parent is asked not to intercept touches,
        // so a scrolling container around it does not take over the field's own scrolling. On
        // ACTION_UP interception is allowed again. Returning false keeps the EditText's normal
        // handling of cursor and selection.
        this.textInputContent.getEditText().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.textInputEditTextContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // Each change to the input, including setText from code, recomputes the whole output from
        // the full input text.
        this.textInputContent.getEditText().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                convert();
            }
        });
        // Same scroll handling as the input field, applied to the output field.
        this.textOutputContent.getEditText().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.textOutputEditTextContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        layoutClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    textInputContent.getEditText().getText().clear();
                    // The output is cleared directly, so it ends empty whatever convert produces
                    // for the emptied input.
                    textOutputContent.getEditText().getText().clear();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

            }
        });

        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty or whitespace-only output returns early, so the clipboard is left
                    // untouched and no toast is shown.
                    if (StringUtils.isBlank(textOutputContent.getEditText().getText().toString())) {
                        return;
                    }
                    ClipData clip = ClipData.newPlainText("content", textOutputContent.getEditText().getText().toString());
                    clipboard.setPrimaryClip(clip);

                    // The toast text joins two string resources, looked up by name, with a space
                    // between them. It is posted as an event in the INFO style rather than shown
                    // here.
                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_remove_accent_result") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

            }
        });

        doOnChangeHomeCover();
    }

    /**
     * Fills the input from the saved state if the key exists, then converts it at once because the
     * watcher is not yet attached.
     */
    private void getLastContent() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("LAST_REMOVE_ACCENT_CONTENT")) {
                textInputContent.getEditText().setText(stateRepository.getValueById("LAST_REMOVE_ACCENT_CONTENT"));
                convert();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void saveLastContent() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Whitespace-only input counts as blank and deletes the stored value, so the next
            // visit starts with an empty input.
            if (StringUtils.isNotBlank(textInputContent.getEditText().getText().toString())) {
                stateRepository.save(new RealmState("LAST_REMOVE_ACCENT_CONTENT", textInputContent.getEditText().getText().toString()));
            } else {
                stateRepository.delete("LAST_REMOVE_ACCENT_CONTENT");
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the output with the normalized input. On an exception the failure is only logged
     * and the output keeps its previous text.
     */
    private void convert() {
        try {
            String content = textInputContent.getEditText().getText().toString();
            String output = AccentUtils.normalize(content);
            textOutputContent.getEditText().setText(output);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation persists the input the same way the close button does.
        saveLastContent();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            // The collapsible flag defaults to true when the setting key is absent; otherwise the
            // stored value is cast to Boolean.
            Boolean renderCollapsibleAds = (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") : true);
            BannerAdsInstance myBannerAdsInstance = new BannerAdsInstance(
                    this
                    , adContainerView
                    , R.string.tamarind_book_related_bottom
                    , renderCollapsibleAds
            );
            myBannerAdsInstance.setup();
        } else {
            LinearLayout adContainerView = activity.findViewById(R.id.layoutAdViewContainerBottom);
            // For registered users the ad container is set to GONE, so it takes no layout space.
            adContainerView.setVisibility(View.GONE);
        }
    }
}
