/*
 * A bottom sheet that lets the user choose which kind of comment to list and whether to sort by
 * newest or oldest. The choice lives in two public static fields that the radio buttons write
 * immediately. A static snapshot, taken when the dialog is built, records the values it opened
 * with. Apply is enabled only when the choice differs from that snapshot; pressing it dismisses
 * the sheet and, 500 ms later, calls onFilterApply on hosts implementing
 * CommentFilterDismissListener. Any other dismissal restores the snapshot, undoing changes made
 * while the sheet was open.
 */
package com.nortazo.tamarind.ui.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.SearchCommentType;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class CommentFilterDialog extends BottomSheetDialogFragment {

    private Activity activity = null;
    private Fragment fragment = null;

    /**
     * Current filter state. It is static, so it outlives each dialog instance and the sheet
     * reopens with the last applied choice. The radio buttons change it as soon as they are
     * checked, before Apply is pressed.
     */
    public static SearchCommentType searchType = SearchCommentType.ALL;
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;

    /**
     * Starts true, so any dismissal other than Apply, such as the close button, a swipe or back,
     * counts as a cancel and restores the snapshot.
     */
    private boolean isCancelled = true;

    /**
     * Snapshot of the two settings, keyed by field name. A cancel clears it, while Apply keeps it.
     * The two-argument constructor always overwrites it, and onCreateView refills it only when it
     * is empty.
     */
    private static Map<String, Object> prevSettingMap = new HashMap<>();

    private RadioButton btnSearchTypeAll = null;
    private RadioButton btnSearchTypeNormal = null;
    private RadioButton btnSearchTypeReview = null;
    private RadioButton btnSearchTypeQuote = null;

    private RadioButton btnSearchSortByTimeDesc = null;
    private RadioButton btnSearchSortByTimeAsc = null;

    private LinearLayout layoutClose = null;
    private LinearLayout layoutApply = null;
    private TextView txtApply = null;
    private View root = null;

    private LinearLayout layoutFilterType = null;
    private LinearLayout layoutFilterSort = null;

    public CommentFilterDialog() {
    }

    public CommentFilterDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        // The snapshot is taken before the user can change anything. An instance made with the
        // no-arg constructor takes one in onCreateView if none is kept.
        saveInitSetting();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the framework's activity and parent fragment when the no-arg constructor
        // was used, so checkButtonStatus and the Apply callback still have targets.
        if (activity == null) {
            activity = getActivity();
        }
        if (fragment == null) {
            fragment = getParentFragment();
        }
        // setStyle must be called before the dialog is created to take effect, which is why it
        // sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_filter_comment, container, false);
        // Takes a snapshot only when none exists, as with an instance built by the no-arg
        // constructor after a cancel has cleared the map.
        if (prevSettingMap.isEmpty()) {
            saveInitSetting();
        }
        init(root);
        return root;
    }

    private void init(View root) {
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutApply = root.findViewById(R.id.layoutApply);
        txtApply = root.findViewById(R.id.txtApply);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    isCancelled = true;
                    dismiss();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        initFilter(root);
    }

    private void initFilter(View root) {
        initFilterCommentType(root);
        initFilterSort(root);

        checkButtonStatus();

        layoutApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Set to false before dismiss so that onDismiss keeps the new choice instead
                    // of restoring the snapshot.
                    isCancelled = false;
                    dismiss();
                    // The hosts are told 500 ms after dismissal, on the main thread. If both the
                    // fragment and the activity implement the listener, each is called, and their
                    // exceptions are ignored.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        try {
                            if (fragment instanceof CommentFilterDismissListener) {
                                ((CommentFilterDismissListener) fragment).onFilterApply();
                            }
                            if (activity instanceof CommentFilterDismissListener) {
                                ((CommentFilterDismissListener) activity).onFilterApply();
                            }
                        } catch (Exception ignore) {
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void initFilterCommentType(View root) {
        btnSearchTypeAll = root.findViewById(R.id.btnSearchTypeAll);
        btnSearchTypeNormal = root.findViewById(R.id.btnSearchTypeNormal);
        btnSearchTypeReview = root.findViewById(R.id.btnSearchTypeReview);
        btnSearchTypeQuote = root.findViewById(R.id.btnSearchTypeQuote);

        // Checked states are set before the listeners are attached, so opening the sheet changes
        // neither the statics nor the Apply button.
        btnSearchTypeAll.setChecked(searchType == SearchCommentType.ALL ? true : false);
        btnSearchTypeNormal.setChecked(searchType == SearchCommentType.NORMAL ? true : false);
        btnSearchTypeReview.setChecked(searchType == SearchCommentType.REVIEW ? true : false);
        btnSearchTypeQuote.setChecked(searchType == SearchCommentType.QUOTE ? true : false);

        // The four type buttons behave as one radio group, handled by these listeners: the checked
        // button writes searchType and unchecks the others. Those unchecks fire the other
        // listeners with isChecked false, which the guard ignores, and re-checking an already
        // checked button fires nothing.
        btnSearchTypeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.ALL;
                    btnSearchTypeAll.setChecked(isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.NORMAL;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.REVIEW;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeQuote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.QUOTE;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(isChecked);
                    checkButtonStatus();
                }
            }
        });

        checkShowFilterType();
    }

    /**
     * Only stores the layoutFilterType view in its field; it changes nothing on screen.
     */
    private void checkShowFilterType() {
        try {
            layoutFilterType = root.findViewById(R.id.layoutFilterType);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initFilterSort(View root) {
        btnSearchSortByTimeDesc = root.findViewById(R.id.btnSearchSortByTimeDesc);
        btnSearchSortByTimeAsc = root.findViewById(R.id.btnSearchSortByTimeAsc);

        btnSearchSortByTimeDesc.setChecked(searchSortType == SearchSortType.BY_TIME_DESC ? true : false);
        btnSearchSortByTimeAsc.setChecked(searchSortType == SearchSortType.BY_TIME_ASC ? true : false);

        // The same radio-group handling as the type buttons, applied to newest-first and
        // oldest-first.
        btnSearchSortByTimeDesc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME_DESC;
                    btnSearchSortByTimeDesc.setChecked(isChecked);
                    btnSearchSortByTimeAsc.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });

        btnSearchSortByTimeAsc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME_ASC;
                    btnSearchSortByTimeDesc.setChecked(!isChecked);
                    btnSearchSortByTimeAsc.setChecked(isChecked);
                    checkButtonStatus();
                }
            }
        });

        checkShowFilterSort();
    }

    /**
     * Only stores the layoutFilterSort view in its field.
     */
    private void checkShowFilterSort() {
        try {
            layoutFilterSort = root.findViewById(R.id.layoutFilterSort);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Records the current statics as the baseline used by checkButtonStatus and
     * restoreInitSetting.
     */
    private void saveInitSetting() {
        prevSettingMap.put("searchType", searchType);
        prevSettingMap.put("searchSortType", searchSortType);
    }

    /**
     * Puts the statics back to the snapshot and clears the map, so the next dialog takes a fresh
     * snapshot. If the map is already empty, both statics become null.
     */
    private void restoreInitSetting() {
        try {
            searchType = (SearchCommentType) prevSettingMap.get("searchType");
            searchSortType = (SearchSortType) prevSettingMap.get("searchSortType");
            prevSettingMap.clear();
        } catch (Exception ignore) {
        }
    }

    /**
     * Apply is enabled only when the selection differs from the snapshot. Example: opened with ALL
     * and newest first, choosing QUOTE enables it, and choosing ALL again disables it.
     */
    private void checkButtonStatus() {
        try {
            // With an empty snapshot these values are null, so equals throws; the error is only
            // logged and Apply is left as it was.
            SearchCommentType prevSearchType = (SearchCommentType) prevSettingMap.get("searchType");
            SearchSortType prevSearchSortType = (SearchSortType) prevSettingMap.get("searchSortType");

            if (prevSearchType.equals(searchType) && prevSearchSortType.equals(searchSortType)) {
                layoutApply.setClickable(false);
                layoutApply.setEnabled(false);
                txtApply.setTextColor(activity.getResources().getColor(R.color.colorTextGray, null));
            } else {
                layoutApply.setClickable(true);
                layoutApply.setEnabled(true);
                txtApply.setTextColor(activity.getResources().getColor(R.color.colorTextHighlight, null));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Restores the snapshot only when the sheet was not closed through Apply.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isCancelled) {
            restoreInitSetting();
        }
    }

}
