/*
 * A bottom sheet that picks the book type, language and sort order for favourites, kept in static
 * fields so the choice outlives the dialog and is shared by every instance. The listener
 * constructor copies the current statics into the static prevSettingMap. Every radio check writes
 * its static at once, before Apply, and then re-runs checkButtonStatus to enable Apply only when
 * the choice differs from that copy. Any dismissal while isCancelled is still true copies the
 * snapshot back. Apply clears isCancelled, dismisses, and 500 ms later calls onFilterApply on
 * whichever of fragment or activity implements BookFilterDismissListener; with neither set it
 * posts a fragment result instead.
 */
package com.nortazo.tamarind.ui.favourite;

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
import com.nortazo.tamarind.model.SearchBookLang;
import com.nortazo.tamarind.model.SearchBookTypeMode;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class BookFavouriteFilterDialog extends BottomSheetDialogFragment {
    /**
     * Written by the type listeners as soon as a button is checked, not on Apply, so other readers
     * see the pending choice while the sheet is open.
     */
    public static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    public static SearchBookLang searchLang = SearchBookLang.ALL;
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;
    /**
     * Result key that Apply sets when the dialog was recreated by the system and has no listener.
     */
    public static final String APPLY_REQUEST_KEY = "bookFavouriteFilterApply";
    /**
     * A snapshot of the three statics, keyed by field name. The keys must match those read in
     * restoreInitSetting and checkButtonStatus. Because the map is static, constructing a second
     * dialog with listeners overwrites the snapshot.
     */
    private static Map<String, Object> prevSettingMap = new HashMap<>();
    /**
     * Both this and fragment are null only when the no-argument constructor was used, which is the
     * case Apply tests to choose the fragment-result path.
     */
    private Activity activity;
    private Fragment fragment;
    private View root;
    private RadioButton btnSearchBookAll, btnSearchEbook, btnSearchSummary, btnSearchStory, btnSearchAudio, btnSearchComic, btnSearchPoem,
            btnSearchLangAll, btnSearchLangVi, btnSearchLangEn, btnSearchSortByTimeDesc, btnSearchSortByTimeAsc;
    private LinearLayout layoutFilterBookType, layoutFilterLang, layoutFilterSort, layoutApply, layoutClose;
    /**
     * Starts true so that Close, back, swipe or an outside tap all count as a cancel and roll back
     * in onDismiss; only Apply sets it false.
     */
    private boolean isCancelled = true;
    private TextView txtApply;

    /**
     * Keeps activity and fragment null and takes no snapshot; Apply then sets the result
     * APPLY_REQUEST_KEY on the fragment manager instead of calling a listener.
     */
    public BookFavouriteFilterDialog() {
    }

    public BookFavouriteFilterDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        // Taken here, before the view exists, so the snapshot holds the values from before the
        // user made any edits.
        saveInitSetting();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_filter_book_favourite, container, false);
        // root must be assigned before init, because the checkShow* methods read root rather than
        // the view argument.
        init(root);
        return root;
    }

    private void init(View view) {
        // layoutApply and txtApply are looked up before initFilter because checkButtonStatus uses
        // both.
        layoutClose = view.findViewById(R.id.layoutClose);
        layoutApply = view.findViewById(R.id.layoutApply);
        txtApply = view.findViewById(R.id.txtApply);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlphaAnimationUtils.start(view);
                    // Set again so that onDismiss restores the snapshot even if Apply had already
                    // cleared the flag.
                    isCancelled = true;
                    dismiss();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        initFilter(view);
    }

    private void initFilter(View view) {
        initFilterBookType(view);
        initFilterBookLang(view);
        initFilterSort(view);
        // Runs once after all three groups are filled in, so Apply starts gray and disabled when
        // nothing has been changed yet.
        checkButtonStatus();
        layoutApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Cleared before dismiss() so that onDismiss keeps the new statics instead of
                    // restoring the snapshot.
                    isCancelled = false;
                    if (activity == null && fragment == null) {
                        // The result carries an empty Bundle; the choice itself lives in the
                        // statics. It is set before dismiss() while the dialog still has a parent
                        // fragment manager, since getParentFragmentManager throws
                        // IllegalStateException once the fragment is detached.
                        getParentFragmentManager().setFragmentResult(APPLY_REQUEST_KEY, new Bundle());
                    }
                    dismiss();
                    // Posting to the main looper with a 500 ms delay makes the listener run after
                    // dismiss() has returned instead of inside the click.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        try {
                            // If both fragment and activity implement the interface, both are
                            // notified, fragment first. Exceptions from either are swallowed.
                            if (fragment instanceof BookFilterDismissListener) {
                                ((BookFilterDismissListener) fragment).onFilterApply();
                            }
                            if (activity instanceof BookFilterDismissListener) {
                                ((BookFilterDismissListener) activity).onFilterApply();
                            }
                        } catch (Exception ignored) {
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void initFilterBookType(View view) {
        btnSearchBookAll = view.findViewById(R.id.btnSearchBookAll);
        btnSearchEbook = view.findViewById(R.id.btnSearchEbook);
        btnSearchSummary = view.findViewById(R.id.btnSearchSummary);
        btnSearchStory = view.findViewById(R.id.btnSearchStory);
        btnSearchAudio = view.findViewById(R.id.btnSearchAudio);
        btnSearchComic = view.findViewById(R.id.btnSearchComic);
        btnSearchPoem = view.findViewById(R.id.btnSearchPoem);
        // The initial states are set before any listener is attached, so these calls neither write
        // the statics nor call checkButtonStatus.
        btnSearchBookAll.setChecked(searchBookTypeMode == SearchBookTypeMode.ALL);
        btnSearchEbook.setChecked(searchBookTypeMode == SearchBookTypeMode.EBOOK);
        btnSearchSummary.setChecked(searchBookTypeMode == SearchBookTypeMode.SUMMARY);
        btnSearchStory.setChecked(searchBookTypeMode == SearchBookTypeMode.STORY);
        btnSearchAudio.setChecked(searchBookTypeMode == SearchBookTypeMode.AUDIO);
        btnSearchComic.setChecked(searchBookTypeMode == SearchBookTypeMode.COMIC);
        btnSearchPoem.setChecked(searchBookTypeMode == SearchBookTypeMode.POEM);
        // The seven buttons are kept mutually exclusive by these listeners, each unchecking the
        // others. For example, checking Ebook while All is checked sets EBOOK; unchecking All
        // fires All's listener with b false, which does nothing, so the calls never recurse.
        // Setting the button's own state to true is a no-op because it is already checked.
        btnSearchBookAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecks are ignored; only the newly checked button updates the state.
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.ALL;
                    btnSearchBookAll.setChecked(b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchEbook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.EBOOK;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchSummary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.SUMMARY;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchStory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.STORY;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.AUDIO;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchComic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.COMIC;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(b);
                    btnSearchPoem.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchPoem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                if (b) {
                    searchBookTypeMode = SearchBookTypeMode.POEM;
                    btnSearchBookAll.setChecked(!b);
                    btnSearchEbook.setChecked(!b);
                    btnSearchSummary.setChecked(!b);
                    btnSearchStory.setChecked(!b);
                    btnSearchAudio.setChecked(!b);
                    btnSearchComic.setChecked(!b);
                    btnSearchPoem.setChecked(b);
                    checkButtonStatus();
                }
            }
        });
        // Despite its name, this only stores the container view and changes nothing on screen.
        checkShowFilterBookType();
    }

    private void checkShowFilterBookType() {
        try {
            // Looked up from root rather than the view argument; a failure is logged and leaves
            // layoutFilterBookType null.
            layoutFilterBookType = root.findViewById(R.id.layoutFilterBookType);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same pattern as the type group: initial checks are set before the listeners, and
     * each listener acts only on b true and unchecks the other two.
     */
    private void initFilterBookLang(View view) {
        btnSearchLangAll = view.findViewById(R.id.btnSearchLangAll);
        btnSearchLangVi = view.findViewById(R.id.btnSearchLangVi);
        btnSearchLangEn = view.findViewById(R.id.btnSearchLangEn);
        btnSearchLangAll.setChecked(searchLang == SearchBookLang.ALL);
        btnSearchLangVi.setChecked(searchLang == SearchBookLang.VI);
        btnSearchLangEn.setChecked(searchLang == SearchBookLang.EN);
        btnSearchLangAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchLang = SearchBookLang.ALL;
                    btnSearchLangAll.setChecked(b);
                    btnSearchLangVi.setChecked(!b);
                    btnSearchLangEn.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchLangVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchLang = SearchBookLang.VI;
                    btnSearchLangAll.setChecked(!b);
                    btnSearchLangVi.setChecked(b);
                    btnSearchLangEn.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchLangEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchLang = SearchBookLang.EN;
                    btnSearchLangAll.setChecked(!b);
                    btnSearchLangVi.setChecked(!b);
                    btnSearchLangEn.setChecked(b);
                    checkButtonStatus();
                }
            }
        });
        checkShowFilterBookLang();
    }

    private void checkShowFilterBookLang() {
        try {
            // Only stores the container in a field; it is not otherwise used here.
            layoutFilterLang = root.findViewById(R.id.layoutFilterLang);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The two sort buttons keep themselves exclusive in the same way as the other groups.
     */
    private void initFilterSort(View view) {
        btnSearchSortByTimeDesc = view.findViewById(R.id.btnSearchSortByTimeDesc);
        btnSearchSortByTimeAsc = view.findViewById(R.id.btnSearchSortByTimeAsc);
        btnSearchSortByTimeDesc.setChecked(searchSortType == SearchSortType.BY_TIME_DESC);
        btnSearchSortByTimeAsc.setChecked(searchSortType == SearchSortType.BY_TIME_ASC);
        btnSearchSortByTimeDesc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchSortType = SearchSortType.BY_TIME_DESC;
                    btnSearchSortByTimeDesc.setChecked(b);
                    btnSearchSortByTimeAsc.setChecked(!b);
                    checkButtonStatus();
                }
            }
        });
        btnSearchSortByTimeAsc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    searchSortType = SearchSortType.BY_TIME_ASC;
                    btnSearchSortByTimeDesc.setChecked(!b);
                    btnSearchSortByTimeAsc.setChecked(b);
                    checkButtonStatus();
                }
            }
        });
        checkShowFilterSort();
    }

    private void checkShowFilterSort() {
        try {
            // Only stores the container; a lookup failure is logged, not thrown.
            layoutFilterSort = root.findViewById(R.id.layoutFilterSort);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Called only from the listener constructor, so a dialog built with the no-argument
     * constructor compares against whatever the map already holds.
     */
    private void saveInitSetting() {
        prevSettingMap.put("searchBookTypeMode", searchBookTypeMode);
        prevSettingMap.put("searchLang", searchLang);
        prevSettingMap.put("searchSortType", searchSortType);
    }

    /**
     * Copies the snapshot back into the statics and then empties the map, so the next dialog built
     * with listeners takes a fresh copy. Any exception is ignored.
     */
    private void restoreInitSetting() {
        try {
            searchBookTypeMode = (SearchBookTypeMode) prevSettingMap.get("searchBookTypeMode");
            searchLang = (SearchBookLang) prevSettingMap.get("searchLang");
            searchSortType = (SearchSortType) prevSettingMap.get("searchSortType");
            prevSettingMap.clear();
        } catch (Exception ignored) {
        }
    }

    // Apply is enabled only when the current filter differs from the saved one.
    private void checkButtonStatus() {
        try {
            // Example: the snapshot holds ALL, ALL and BY_TIME_DESC. Checking EBOOK makes the type
            // differ, so Apply is enabled in the highlight color. Checking All again makes all
            // three equal, so Apply goes back to gray and disabled. If the map is empty, these
            // reads give null and equals throws; the catch logs it and Apply keeps its current
            // state.
            SearchBookTypeMode prevSearchBookTypeMode = (SearchBookTypeMode) prevSettingMap.get("searchBookTypeMode");
            SearchBookLang prevSearchLang = (SearchBookLang) prevSettingMap.get("searchLang");
            SearchSortType prevSearchSortType = (SearchSortType) prevSettingMap.get("searchSortType");
            if (prevSearchBookTypeMode.equals(searchBookTypeMode) &&
                    prevSearchSortType.equals(searchSortType) &&
                    prevSearchLang.equals(searchLang)) {
                // Both clickable and enabled are turned off so the click listener cannot fire
                // while the choice is unchanged.
                layoutApply.setClickable(false);
                layoutApply.setEnabled(false);
                txtApply.setTextColor(txtApply.getResources().getColor(R.color.colorTextGray, null));
            } else {
                layoutApply.setClickable(true);
                layoutApply.setEnabled(true);
                txtApply.setTextColor(txtApply.getResources().getColor(R.color.colorTextHighlight, null));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dismissal that did not come through Apply rolls the statics back.
        if (isCancelled) {
            restoreInitSetting();
        }
    }
}
