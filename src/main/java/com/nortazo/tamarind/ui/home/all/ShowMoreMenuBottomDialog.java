/*
 * Inflates a menu of shortcut rows, finds each row, decides whether the Book AI row is shown from
 * cached config, and wires a click handler to each row it shows. Each handler first runs
 * AlphaAnimationUtils on the tapped row. It then either builds an Intent with string extras and
 * starts an activity through the activity field, or posts a navigation event and closes the sheet.
 * That field comes from the constructor or, for the no-argument constructor, from getActivity in
 * onCreateView, and it must be set before any click. Failures inside a handler are caught: most
 * are logged, while the Book AI row posts an error toast event.
 */
package com.nortazo.tamarind.ui.home.all;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.CategoryGroupActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.VietnameseRemoveAccentActivity;
import com.nortazo.tamarind.WebViewActivity;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.TopTypeEnum;
import com.nortazo.tamarind.model.event.OnNavHomeTabEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Bottom sheet of shortcut rows. Each row either starts an activity through the Activity passed to
 * the constructor (or the host, when recreated) or switches the main navigation tab.
 */
public class ShowMoreMenuBottomDialog extends BottomSheetDialogFragment {

    /** root view */
    private View root;

    /** Activity */
    private Activity activity;

    /**
     * Close row; the rows below each open one destination, and the dictionary row is found but
     * never wired.
     */
    private LinearLayout layoutClose;
    private LinearLayout layoutNavSgk;
    private LinearLayout layoutNavBookAi;
    private LinearLayout layoutNavTruyenMa;
    private LinearLayout layoutNavVietnameseRemoveAccent;
    private LinearLayout layoutNavVietnameseDict;
    private LinearLayout layoutNavDownloadManager;
    private LinearLayout layoutNavOfflineBook;
    private LinearLayout layoutNavReadingHistory;

    /**
     * Looked up in init but not otherwise changed here.
     */
    private TextView txtDialogTitle;

    /**
     * The framework uses this constructor when it re-creates the dialog; activity is then taken
     * from the host when the view is built.
     */
    public ShowMoreMenuBottomDialog() {}

    /**
     * This activity serves both as the Intent context and as the launcher for every row.
     */
    public ShowMoreMenuBottomDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Set in onCreate, before the dialog is built, so the frameless style and the theme
        // overlay apply to it.
        this.setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Covers the no-argument constructor, where no activity was passed in.
        if (activity == null) {
            activity = getActivity();
        }
        // The view is assigned to root before init, because checkShowBookAi reads root rather than
        // the view passed to init.
        root = inflater.inflate(R.layout.dialog_menu_showmore, container, false);
        this.init(root);
        return root;
    }

    private void init(View view) {
        txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
        layoutClose = view.findViewById(R.id.layoutClose);
        layoutNavSgk = view.findViewById(R.id.layoutNavSgk);
        layoutNavBookAi = view.findViewById(R.id.layoutNavBookAi);
        layoutNavTruyenMa = view.findViewById(R.id.layoutNavTruyenMa);
        layoutNavVietnameseRemoveAccent = view.findViewById(R.id.layoutNavVietnameseRemoveAccent);
        layoutNavVietnameseDict = view.findViewById(R.id.layoutNavVietnameseDict);
        layoutNavDownloadManager = view.findViewById(R.id.layoutNavDownloadManager);
        layoutNavOfflineBook = view.findViewById(R.id.layoutNavOfflineBook);
        layoutNavReadingHistory = view.findViewById(R.id.layoutNavReadingHistory);

        // Runs before the listeners are set. A hidden row keeps its listener but cannot be tapped.
        this.checkShowBookAi();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // The close row only dismisses the sheet. The launching rows leave it open behind
                // the new activity.
                dismiss();
            }
        });
        layoutNavSgk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    // Passes the category ids as JSON under relatedIds, and the title looked up by
                    // resource name through the static main activity.
                    bundle.putString("relatedIds", JsonUtils.objectToJson(AllFragment.CATEGORY_SGK));
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_sgk"));

                    Intent intent = new Intent(activity, CategoryGroupActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                }
            }
        });
        layoutNavBookAi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // The URL is taken from cached config only when the key exists, otherwise it
                    // is empty. A blank URL returns quietly, with no navigation and no toast.
                    String wvUrl = ConfigCacheService.hasSettingKey("SETTING_HOME_SHOW_BOOK_AI_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_HOME_SHOW_BOOK_AI_URL") : StringUtils.EMPTY;
                    if (StringUtils.isBlank(wvUrl)) return;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", wvUrl);
                    bundle.putString("title", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_ai"));

                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // Any failure, including a non-String config value, becomes an error toast
                    // identified by message id through the event bus.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
        layoutNavTruyenMa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    // Unlike the textbook row, this passes a single relatedId together with a
                    // type, a disabled prefix and the star top type to BookRelatedActivity.
                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                    bundle.putString("relatedId", JsonUtils.objectToJson(AllFragment.CATEGORY_TRUYENMA));
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_horror"));
                    bundle.putString("topType", TopTypeEnum.star.name());

                    Intent intent = new Intent(activity, BookRelatedActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        // The dictionary row is always hidden and gets no click handler.
        layoutNavVietnameseDict.setVisibility(View.GONE);
        layoutNavVietnameseRemoveAccent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // The bundle is empty, so the activity starts with no extras.
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, VietnameseRemoveAccentActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        layoutNavDownloadManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, DownloadManagerActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        layoutNavOfflineBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // The menu lookup needs the static main activity. If it is null, the exception
                    // is caught and logged.
                    Optional<MenuItem> itemOpt = MainActivity.mainActivityInstance.getMenuByItemId(R.id.navigation_favourite);
                    // If the favourite menu item is missing, nothing happens and the sheet stays
                    // open.
                    if (itemOpt.isPresent()) {
                        // The sheet is dismissed before the event is posted, and the event carries
                        // the menu item and the value 1.
                        dismiss();
                        EventBusUtils.post(new OnNavHomeTabEvent(itemOpt.get(), 1));
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        layoutNavReadingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BookReadingHistoryActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    private void checkShowBookAi() {
        LinearLayout layoutBookAi = root.findViewById(R.id.layoutNavBookAi);
        boolean isFilterEnableByVer = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterEnableByVer) {
            layoutBookAi.setVisibility(View.GONE);
        } else {
            // A missing key counts as false. For example, with the filter off and no key, the row
            // is hidden.
            boolean isEnabled = ConfigCacheService.hasSettingKey("SETTING_HOME_SHOW_BOOK_AI") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_HOME_SHOW_BOOK_AI") : false;
            if (Boolean.valueOf(isEnabled)) {
                layoutBookAi.setVisibility(View.VISIBLE);
            } else {
                layoutBookAi.setVisibility(View.GONE);
            }
        }
    }
}
