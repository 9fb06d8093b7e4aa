/*
 * Lets the user choose the home background: the book cover, a picked image, an automatic random
 * colour, or a colour from a generated palette, with alpha sliders and blur and gradient switches.
 * onCreate starts loadSetting, which reads or creates the BackgroundSetting on a worker thread and
 * then posts init to the main thread to bind views and listeners. Every control changes the shared
 * `setting` in memory, calls saveSetting on a new thread, and schedules doOnChangeHomeCover 200 ms
 * later. The palette lives in the static colorList and lastSelectColorIdx, and savePrevColor
 * persists them when the screen is closed or backed out of. Palette taps, image-picker results and
 * typed colours arrive as EventBus events, which are received only between onStart and onStop.
 */
package com.nortazo.tamarind.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BackgroundImageType;
import com.nortazo.tamarind.model.BackgroundSetting;
import com.nortazo.tamarind.model.BackgroundSettingDefaultHolder;
import com.nortazo.tamarind.model.BackgroundType;
import com.nortazo.tamarind.model.ColorSetting;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnColorSettingSelectEvent;
import com.nortazo.tamarind.model.event.OnMainActivityResultEvent;
import com.nortazo.tamarind.model.event.OnNewInputColorHexEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.backgroundsetting.listview.ColorSettingAdapter;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Stored under the key "SETTING_BACKGROUND". The palette is stored under "LAST_COLOR_SETTING", and
 * the selected palette index under "LAST_COLOR_SETTING_SELECTED_IDX".
 */
public class BackgroundSettingActivity extends NoInternetBarActivity {
    /**
     * Passed to ImagePicker.start and then checked by the OnMainActivityResultEvent subscriber, so
     * results for any other request code are ignored.
     */
    public static final int REQUEST_CODE_IMAGE_PICKER = 103;
    /**
     * Palette sizes used by prepareColorList: 40 on a phone in portrait and 80 on a tablet.
     */
    private static final int MAX_COLOR_SIZE = 40;
    private static final int MAX_COLOR_SIZE_TABLET = 80;
    /**
     * Used only in the non-tablet landscape branch of prepareColorList, where it gives 48 entries.
     */
    private static final int MAX_COLOR_SIZE_TABLET_LANDSCAPE = 48;
    /**
     * Span counts for the horizontal grid, so each value is the number of rows: 4 normally, 3 on a
     * phone in landscape, 5 on a tablet.
     */
    private static final int NUMBER_COLOR_ROWS = 4;
    private static final int NUMBER_COLOR_ROWS_LANDSCAPE = 3;
    private static final int NUMBER_COLOR_ROWS_TABLET = 5;
    /**
     * Inclusive bounds for the alpha sliders; a value outside 0..100 is not written into the
     * setting.
     */
    private static final int MIN_SLIDER_VALUE = 0;
    private static final int MAX_SLIDER_VALUE = 100;
    /**
     * Static, so the palette and its selected position outlive this activity instance and are
     * reused by prepareColorList(false) when the activity is created again in the same process.
     */
    public static List<ColorSetting> colorList = new ArrayList<>();
    /**
     * -1 means no palette entry is selected; any other value is a position in colorList.
     */
    public static int lastSelectColorIdx = -1;
    /**
     * Stays null until the loadSetting worker assigns it; every view handler reads and mutates
     * this one object, and saveSetting serialises it.
     */
    public BackgroundSetting setting = null;
    public LinearLayout layoutSelectImage;
    public Slider customImageAlphaSlider;
    public Switch btnColorBlur;
    public RecyclerView recyclerViewColor;
    public LinearLayout layoutWallpaperColorRandom;
    public LinearLayout layoutWallpaperColorAdd;
    public Slider colorAlphaSlider;
    public Switch btnColorGradient;
    public RadioButton btnWallpaperBookCover;
    public RadioButton btnWallpaperCustomImage;
    public RadioButton btnColorAutoMode;
    public RadioButton btnColorCustom;
    public String lastCacheCoverUrl = null;
    public ColorSettingAdapter colorSettingAdapter;
    private View root;
    private Activity activity;
    private FloatingActionButton btnClose;
    private BookRelatedViewModel viewModel;
    private AlertDialog progressDialog;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are not bound here; loadSetting binds them once the setting has been read.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_background_setting);
        this.activity = this;
        setAdjustMarginBottom(false);
        loadSetting();
    }

    private void loadSetting() {
        // Repository reads run off the main thread. The finally block posts init whether loading
        // succeeded or not; if it failed, the try in init catches whatever then throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository =
                            new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // First run: the default setting is saved, and the selected index is stored as
                    // -1 so that loadPrevColor starts with nothing selected.
                    if (!stateRepository.isExists("SETTING_BACKGROUND")) {
                        setting = BackgroundSettingDefaultHolder.getDefault();
                        stateRepository.save(new RealmState("SETTING_BACKGROUND", JsonUtils.objectToJson(setting)));

                        lastSelectColorIdx = -1;
                        stateRepository.save(new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx)));
                    } else {
                        // Otherwise the stored JSON is parsed back into a BackgroundSetting.
                        setting = JsonUtils.jsonToObject(stateRepository.getValueById("SETTING_BACKGROUND"),
                                new TypeToken<BackgroundSetting>() {
                                });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // init touches views, so it must run on the main looper rather than on this
                    // worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        init(activity);
                    });
                }
            }
        }).start();
    }

    private void init(Activity a) {
        try {
            btnClose = a.findViewById(R.id.btnClose);
            btnWallpaperBookCover = a.findViewById(R.id.btnWallpaperBookCover);
            btnWallpaperCustomImage = a.findViewById(R.id.btnWallpaperCustomImage);
            layoutSelectImage = a.findViewById(R.id.layoutSelectImage);
            customImageAlphaSlider = a.findViewById(R.id.customImageAlphaSlider);
            btnColorBlur = a.findViewById(R.id.btnColorBlur);
            btnColorAutoMode = a.findViewById(R.id.btnColorAutoMode);
            btnColorCustom = a.findViewById(R.id.btnColorCustom);
            recyclerViewColor = a.findViewById(R.id.recyclerViewColor);
            layoutWallpaperColorRandom = a.findViewById(R.id.layoutWallpaperColorRandom);
            layoutWallpaperColorAdd = a.findViewById(R.id.layoutWallpaperColorAdd);
            colorAlphaSlider = a.findViewById(R.id.colorAlphaSlider);
            btnColorGradient = a.findViewById(R.id.btnColorGradient);

            // Closing persists both the setting and the palette before finish; each save runs on
            // its own thread, so finish does not wait for them.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    saveSetting();
                    savePrevColor();
                    finish();
                }
            });

            // initView fills the controls from `setting` first; doOnChangeHomeCover then runs once
            // for the loaded state.
            initView();
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Reflects the two-level choice (image or colour, then the sub-type) on four radio buttons.
     * Each branch sets all four explicitly, so exactly one of them is checked.
     */
    private void initView() {
        if (BackgroundType.image == setting.getBackgroundType()) {
            if (BackgroundImageType.book_cover == setting.getBackgroundImageType()) {
                btnWallpaperBookCover.setChecked(true);
                btnWallpaperCustomImage.setChecked(false);
            } else {
                btnWallpaperBookCover.setChecked(false);
                btnWallpaperCustomImage.setChecked(true);
            }
            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(false);
        } else {
            if (BackgroundImageType.random_color == setting.getBackgroundImageType()) {
                btnColorAutoMode.setChecked(true);
                btnColorCustom.setChecked(false);
            } else {
                btnColorAutoMode.setChecked(false);
                btnColorCustom.setChecked(true);
            }
            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
        }

        // Each init helper calls setValue or setChecked before it attaches its listener, so
        // restoring the initial state does not trigger a save.
        initCustomImageAlphaSlider();

        initCustomImageBlur();

        // loadPrevColor must run before initColor(false). A palette restored there is non-empty,
        // so prepareColorList keeps it instead of generating a new one.
        loadPrevColor();

        initColor(false);

        initColorGradient();

        // The four mode handlers follow the same steps: set the type pair, set all four checks,
        // rebuild the palette, update the selection, save, then refresh after 200 ms.
        btnWallpaperBookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.book_cover);

                    btnWallpaperBookCover.setChecked(true);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);

                    initColor(false);
                    // Image and random-colour modes use no palette entry, so -1 clears every
                    // highlight and leaves the colours stored in the setting unchanged.
                    resetSelectColor(-1);

                    saveSetting();

                    // doOnChangeHomeCover runs 200 ms later on the main thread, after the save
                    // thread has been started.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        btnWallpaperCustomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.custom_image);

                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(true);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);

                    initColor(false);
                    resetSelectColor(-1);

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        btnColorAutoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.random_color);

                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(true);
                    btnColorCustom.setChecked(false);

                    initColor(false);
                    resetSelectColor(-1);

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        btnColorCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.custom_color);

                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(true);

                    initColor(false);
                    // Custom colour selects the first palette entry and copies its four colours
                    // into the setting. initColor(false) has just ensured the list is not empty,
                    // so index 0 exists.
                    resetSelectColor(0);

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        View.OnClickListener selectImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                    // The gallery is limited to these three image MIME types.
                    String[] mimeTypes = Arrays.asList("image/png", "image/jpg", "image/jpeg")
                            .toArray(new String[3]);

                    int width = UIUtils.getScreenWidth(activity);
                    int height = UIUtils.getScreenHeight(activity);

                    // The picked image is cropped to the screen's width and height and compressed
                    // with a limit of 5000 before the picker returns its result for
                    // REQUEST_CODE_IMAGE_PICKER.
                    ImagePicker.with(activity)
                            .crop(width, height)
                            .compress(5000)
                            .galleryMimeTypes(mimeTypes)
                            .start(REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception e) {
                    // Any failure while launching the picker shows the error dialog instead of
                    // being logged.
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        };
        layoutSelectImage.setOnClickListener(selectImage);
    }

    private void initCustomImageAlphaSlider() {
        customImageAlphaSlider.setValue(setting.getCustomImageAlpha());
        // Dragging only updates the value in memory; the save happens once in onStopTrackingTouch,
        // when the finger is lifted.
        customImageAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                if (value >= MIN_SLIDER_VALUE && value <= MAX_SLIDER_VALUE) {
                    setting.setCustomImageAlpha(value);
                }
            }
        });
        customImageAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                try {
                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void initCustomImageBlur() {
        btnColorBlur.setChecked(setting.isCustomImageBlur());
        // Toggling the blur switch saves at once and schedules a refresh.
        btnColorBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setCustomImageBlur(isChecked);

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Builds a new layout manager and adapter on every call and attaches the listeners again.
     * isForceUpdateColors=false keeps an existing non-empty palette.
     */
    private void initColor(boolean isForceUpdateColors) {
        // Example: a phone in landscape gets 3 rows; a tablet gets 5 in either orientation.
        int nRows = NUMBER_COLOR_ROWS;
        if (UIUtils.isTablet(activity)) {
            nRows = NUMBER_COLOR_ROWS_TABLET;
        } else {
            if (UIUtils.isLandscape(activity)) {
                nRows = NUMBER_COLOR_ROWS_LANDSCAPE;
            }
        }
        NoCrashGridLayoutManager gridLayoutManager =
                new NoCrashGridLayoutManager(activity, nRows, RecyclerView.HORIZONTAL, false);
        recyclerViewColor.setLayoutManager(gridLayoutManager);
        recyclerViewColor.setHasFixedSize(true);

        prepareColorList(isForceUpdateColors);

        // The adapter receives the current colorList reference. Whenever colorList is replaced,
        // setDataList has to be called again, as the handlers below do.
        this.colorSettingAdapter = new ColorSettingAdapter(activity, colorList);
        recyclerViewColor.setAdapter(colorSettingAdapter);

        // Generates a completely new random palette. lastSelectColorIdx is not changed here, and
        // the setting's current colour is placed back only when an index is still recorded.
        layoutWallpaperColorRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    prepareColorList(true);
                    colorSettingAdapter.setDataList(colorList);
                    colorSettingAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Same pattern as the image alpha slider: values go into memory while dragging and are
        // saved when the drag stops.
        colorAlphaSlider.setValue(setting.getColorAlpha());
        colorAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                if (value >= MIN_SLIDER_VALUE && value <= MAX_SLIDER_VALUE) {
                    setting.setColorAlpha(value);
                }
            }
        });
        colorAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                try {
                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutWallpaperColorAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The cast requires the host to be a FragmentActivity. With
                    // setCancelable(false), back presses and taps outside the dialog do not
                    // dismiss it.
                    InputColorHexDialog inputColorHexDialog = new InputColorHexDialog(activity);
                    inputColorHexDialog.setCancelable(false);
                    inputColorHexDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "inputColorHexDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The gradient flag is kept both in the setting and in every palette entry, so the swatches
     * show the same style as the background.
     */
    private void initColorGradient() {
        btnColorGradient.setChecked(setting.isColorGradient());
        btnColorGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setColorGradient(isChecked);
                    setGradientColorList(isChecked);

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Restores the palette only when isExistsWithExpiration accepts it for Const.ONE_MONTH.
     * Otherwise colorList keeps whatever the static field already holds, and it may be empty.
     */
    private void loadPrevColor() {
        try {
            StateRepository stateRepository =
                    new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExistsWithExpiration("LAST_COLOR_SETTING", Const.ONE_MONTH)) {
                colorList = JsonUtils.jsonToObject(stateRepository.getValueById("LAST_COLOR_SETTING"),
                        new TypeToken<List<ColorSetting>>() {
                        });
            }

            if (stateRepository.isExists("LAST_COLOR_SETTING_SELECTED_IDX")) {
                // Marks only the entry at the stored index as selected; -1, or an index past the
                // end, leaves every entry unselected. If the stored text is not an integer,
                // parsing throws and the gradient sync below is skipped.
                lastSelectColorIdx = Integer.valueOf(stateRepository.getValueById("LAST_COLOR_SETTING_SELECTED_IDX"));
                for (int i = 0; i < colorList.size(); i ++) {
                    ColorSetting colorSetting = colorList.get(i);
                    if (i == lastSelectColorIdx) {
                        colorSetting.setSelected(true);
                    } else {
                        colorSetting.setSelected(false);
                    }
                }
            }

            // Every entry takes the setting's gradient flag, whatever was saved with it.
            for (ColorSetting color : colorList) {
                color.setColorGradient(setting.isColorGradient());
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves colorList and lastSelectColorIdx as they are when the worker thread runs, which can be
     * after finish.
     */
    private void savePrevColor() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository =
                                new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_COLOR_SETTING", JsonUtils.objectToJson(colorList)));
                        stateRepository.save(new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx)));
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fills colorList with random colours unless it already has entries and no regeneration is
     * forced.
     */
    private void prepareColorList(boolean isForceUpdateColors) {
        if (!isForceUpdateColors && !CollectionUtils.isEmpty(colorList)) {
            return;
        }

        int numberColors = MAX_COLOR_SIZE;
        if (UIUtils.isTablet(activity)) {
            numberColors = MAX_COLOR_SIZE_TABLET;
        } else {
            if (UIUtils.isLandscape(activity)) {
                numberColors = MAX_COLOR_SIZE_TABLET_LANDSCAPE;
            }
        }
        // When a colour background with a saved colour1 exists, one slot is kept for it. Example:
        // phone in portrait, 40 - 1 = 39 random entries, plus the saved one makes 40.
        if (BackgroundType.color == setting.getBackgroundType() && setting.getColor1() != null) {
            numberColors--;
        }

        // A LinkedList, because entries are later inserted at lastSelectColorIdx or at the head.
        colorList = new LinkedList<>();
        Set<Integer> colorSet = new HashSet<>();
        for (int i = 0; i < numberColors; i++) {
            // Math.random() * 0xFFFFFF truncates to 0..0xFFFFFE, and OR-ing with 0xFF000000 makes
            // the colour fully opaque. Example: 0x123456 becomes 0xFF123456, which is a negative
            // int.
            int color1 = (int) (Math.random() * 0x00ffffff) | 0xff000000;
            int color2 = (int) (Math.random() * 0x00ffffff) | 0xff000000;
            int color3 = (int) (Math.random() * 0x00ffffff) | 0xff000000;
            int color4 = (int) (Math.random() * 0x00ffffff) | 0xff000000;

            // Only color1 is checked against earlier entries and redrawn until it is unique;
            // colors 2 to 4 may repeat.
            if (colorSet.contains(color1)) {
                do {
                    color1 = (int) (Math.random() * 0x00ffffff) | 0xff000000;
                } while (colorSet.contains(color1));
            }
            colorSet.add(color1);

            ColorSetting colorSetting = new ColorSetting(color1);
            colorSetting.setColor2(color2);
            colorSetting.setColor3(color3);
            colorSetting.setColor4(color4);
            colorSetting.setColorGradient(setting.isColorGradient());
            colorList.add(colorSetting);
        }
        if (BackgroundType.color == setting.getBackgroundType() && setting.getColor1() != null) {
            // The saved colour comes back as a selected entry with the current gradient flag.
            ColorSetting colorSetting = new ColorSetting(setting.getColor1());
            colorSetting.setColor2(setting.getColor2());
            colorSetting.setColor3(setting.getColor3());
            colorSetting.setColor4(setting.getColor4());
            colorSetting.setSelected(true);
            colorSetting.setColorGradient(setting.isColorGradient());
            // With no saved index the saved colour is not inserted, so the palette ends up one
            // entry short. An index greater than the list size is moved to the end of the list.
            if (lastSelectColorIdx != -1) {
                // Example: 39 generated entries and a stored index of 45 give 39, so the entry is
                // added at the end and the index is updated to match.
                lastSelectColorIdx = Math.min(lastSelectColorIdx, colorList.size());
                colorList.add(lastSelectColorIdx, colorSetting);
            }
        }
    }

    /**
     * Makes idx the only selected entry, or clears all entries when idx is -1, and records it as
     * lastSelectColorIdx. A real index also copies that entry's four colours into the setting, but
     * the background type is left alone.
     */
    private void resetSelectColor(int idx) {
        if (colorList == null) {
            return;
        }

        lastSelectColorIdx = idx;
        for (ColorSetting colorSetting : colorList) {
            colorSetting.setSelected(false);
        }
        for (int i = 0; i < colorList.size(); i ++) {
            if (idx == i) {
                colorList.get(i).setSelected(true);
            }
        }

        if (idx != -1) {
            // Throws if idx is past the end of the list; every caller's try block catches this.
            ColorSetting colorSetting = colorList.get(idx);
            setting.setColor1(colorSetting.getColor1());
            setting.setColor2(colorSetting.getColor2());
            setting.setColor3(colorSetting.getColor3());
            setting.setColor4(colorSetting.getColor4());
        }

        // The adapter is told to redraw everything, because any entry's selected flag may have
        // changed.
        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    private void setGradientColorList(boolean isColorGradient) {
        if (colorList == null) {
            return;
        }

        // Every entry takes the flag before the adapter redraws, so all swatches change style at
        // the same time.
        for (ColorSetting colorSetting : colorList) {
            colorSetting.setColorGradient(isColorGradient);
        }

        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    private NetworkInfo getNetwork(Activity a) {
        ConnectivityManager connectivityManager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the active network's info, which is null when there is no active network.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The saves start after super.onBackPressed has begun finishing; both run on their own
        // threads.
        super.onBackPressed();
        saveSetting();
        savePrevColor();
    }

    /**
     * Each call starts its own thread that writes the whole setting as JSON under
     * "SETTING_BACKGROUND".
     */
    private void saveSetting() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository =
                                new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("SETTING_BACKGROUND", JsonUtils.objectToJson(setting)));
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only while the activity is started; posts made after onStop do not
        // reach these subscribers.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result as an event. Android delivers results just before onResume, after
        // onStart has registered this subscriber, so the image-picker handler below receives it.
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnColorSettingSelectEvent event) {
        try {
            lastSelectColorIdx = event.getIdx();

            setting.setBackgroundType(BackgroundType.color);
            setting.setBackgroundImageType(BackgroundImageType.custom_color);
            setting.setColor1(event.getColor1());
            setting.setColor2(event.getColor2());
            setting.setColor3(event.getColor3());
            setting.setColor4(event.getColor4());

            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(true);

            saveSetting();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                doOnChangeHomeCover();
            }, 200L);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        try {
            // Only results from this screen's image picker are handled.
            if (event.getRequestCode() != REQUEST_CODE_IMAGE_PICKER) {
                return;
            }

            // On success the content Uri from the result Intent is stored as a string. A result
            // code of 64 shows the error dialog; any other code, such as a cancel, is ignored.
            if (event.getResultCode() == Activity.RESULT_OK) {
                Uri imageUri = event.getData().getData();

                setting.setBackgroundType(BackgroundType.image);
                setting.setBackgroundImageType(BackgroundImageType.custom_image);
                setting.setImageUri(imageUri.toString());

                btnWallpaperBookCover.setChecked(false);
                btnWallpaperCustomImage.setChecked(true);
                btnColorAutoMode.setChecked(false);
                btnColorCustom.setChecked(false);

                // The palette is rebuilt only if it is empty, and its selection is cleared because
                // an image is now the background.
                initColor(false);
                resetSelectColor(-1);

                saveSetting();

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    doOnChangeHomeCover();
                }, 200L);
            } else {
                // image picker error result
                if (event.getResultCode() == 64) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            // Errors while handling the result are both logged and shown, unlike the other
            // handlers, which only log.
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewInputColorHexEvent event) {
        try {
            int deleteIdx = -1;
            // deleteIdx is overwritten on each pass, so it ends at the highest unselected
            // position. Example: 40 entries with entry 5 selected removes entry 39, and adding the
            // new colour brings the size back to 40.
            for (int i = 0; i < colorList.size(); i ++) {
                if (!colorList.get(i).isSelected()) {
                    deleteIdx = i;
                }
            }
            if (deleteIdx != -1) {
                colorList.remove(deleteIdx);
            }

            // Clears every highlight before the new entry is added, so only the new entry is
            // marked selected.
            resetSelectColor(-1);

            ColorSetting colorSetting =
                    JsonUtils.jsonToObject(event.getColorHex(), new TypeToken<ColorSetting>() {});
            colorSetting.setSelected(true);
            colorList.add(0, colorSetting);
            colorSettingAdapter.setDataList(colorList);
            colorSettingAdapter.notifyDataSetChanged();

            // Posted from the main thread to a MAIN-mode subscriber in this class, so EventBus
            // runs the palette-tap handler above at once. That handler sets index 0, switches to
            // custom colour and saves.
            OnColorSettingSelectEvent event1 =
                    new OnColorSettingSelectEvent(colorSetting.getColor1(), colorSetting.getColor2(),
                            colorSetting.getColor3(), colorSetting.getColor4());
            event1.setIdx(0);
            EventBusUtils.post(event1);

            // The new colour's gradient flag becomes the setting's. setChecked fires the gradient
            // listener only if the switch state actually changes, and that listener updates every
            // entry and saves again.
            setting.setColorGradient(colorSetting.isColorGradient());
            btnColorGradient.setChecked(setting.isColorGradient());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }
}
