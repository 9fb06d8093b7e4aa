/*
 * Drives the search screen: a search box, a tabbed pager of result pages, a collapsible filter
 * panel, voice input, keyword autocomplete, a first-use tooltip and an optional banner ad. Typed
 * submits, voice results, filter changes and tab switches all end by posting a SearchEvent through
 * EventBusUtils that carries the keyword, the four filter values and the current tab index. The
 * keyword, filters and tab live in static fields, so a recreated fragment puts them back into its
 * radio buttons and search box. Suggestions are fetched on a worker thread, cached per keyword
 * type and normalized text for an hour, deduplicated and sorted, then shown on the main thread
 * through a cursor-backed adapter. Bus events are received only between onStart and onStop;
 * save-keyword events hand their work to remote services on new threads.
 */
package com.nortazo.tamarind.ui.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.KeywordSuggestion;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.SearchBookLang;
import com.nortazo.tamarind.model.SearchBookTypeMode;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.ads.CollapsibleType;
import com.nortazo.tamarind.model.event.OnClearSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.tamarind.model.event.SearchEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.IFirebaseRealtimeKeywordService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.RealtimeKeywordServiceFactory;
import com.nortazo.tamarind.service.RealtimeSuggestionServiceFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.common.NoInternetFragment;
import com.nortazo.tamarind.ui.search.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tooltip.OnDismissListener;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends NoInternetFragment implements IHiddenFragment {

    private Gson gson = new Gson();

    /**
     * Cursor column names for the suggestion rows; SearchView takes a CursorAdapter, and
     * CursorAdapter needs a column named "_id".
     */
    private static final String COLUMN_ID = "_id";

    private static final String COLUMN_TERM = "term";

    /**
     * Starting value of the term slot in the reused row array in getCursor; each real row
     * overwrites it before being added.
     */
    private static final String DEFAULT = "default";

    /**
     * Shared instance handed out by getInstance; onDestroy clears it only when the destroyed
     * fragment is this same object.
     */
    private static SearchFragment INSTANCE = null;

    /**
     * Last typed, submitted, spoken or opened text. It is static so onResume can put it back into
     * a new view, and a blank value stops tab switches from posting a search.
     */
    private static String keyword;

    /**
     * Current filter choices, static so they outlive the view; initFilter and its helpers copy
     * them back into the radio buttons when the view is rebuilt.
     */
    private static SearchMode searchMode = SearchMode.ALMOST;
    private static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    private static SearchBookLang searchLang = SearchBookLang.ALL;
    private static SearchSortType searchSortType = SearchSortType.BY_FAVOURITE;
    /**
     * Whether the filter panel is collapsed; it starts collapsed and btnFilter flips it, swapping
     * the panel's visibility and the button icon together.
     */
    private static boolean hideFilter = true;
    private RadioButton btnSearchAlmost;
    private RadioButton btnSearchExact;
    private RadioButton btnSearchBookAll;
    private RadioButton btnSearchEbook;
    private RadioButton btnSearchSummary;
    private RadioButton btnSearchStory;
    private RadioButton btnSearchAudio;
    private RadioButton btnSearchComic;
    private RadioButton btnSearchPoem;
    private RadioButton btnSearchLangAll;
    private RadioButton btnSearchLangVi;
    private RadioButton btnSearchLangEn;
    private RadioButton btnSearchSortByFavourite;
    private RadioButton btnSearchSortByTime;

    /**
     * Creates the instance lazily on first call. Every call, including ones that return an
     * existing instance, also resets the cached cover URL.
     */
    public static SearchFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SearchFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    /**
     * Backing list for the suggestion dropdown: getCursor builds one row per entry with _id equal
     * to its index, and the same list is passed to the adapter. It is filled and read only inside
     * tasks posted to the main looper.
     */
    private List<KeywordSuggestion> suggestionsArray = new ArrayList<>();
    private View root;
    private LinearLayout layoutFilter;
    private LinearLayout layoutFilterBookType;
    private LinearLayout layoutFilterLang;
    private LinearLayout layoutFilterSort;
    private ImageView btnFilter;
    /**
     * Index of the selected pager page. It is used as the tab in every SearchEvent, decides which
     * filter groups show, and picks the keyword type for suggestions.
     */
    private static int lastTab = 0;
    private PagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView btnVoice;

    private ActivityResultLauncher<Intent> voiceActivityResultLauncher;
    private AlertDialog progressDialog;

    /**
     * If the fragment was recorded as hidden when its state was saved, hide it again on
     * recreation. The flag comes from isHidden, which onSaveInstanceState writes under this same
     * key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false);
            if (isHidden) {
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    private SearchViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);

        root = inflater.inflate(R.layout.fragment_search, container, false);

        // Cached before init because loadAds, resizeLayoutFilter and showSuggestionResult use this
        // field as their context.
        this.activity = getActivity();


        init(root);


        return root;
    }

    /**
     * Order matters: searchView is assigned before initFilter, whose listeners call
     * searchView.setQuery, and setupVoice registers the result launcher before initVoice wires the
     * button that launches it. Registration has to happen here, during view creation and before
     * the fragment starts.
     */
    private void init(View root) {
        loadAds(root);
        searchView = root.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    // Submitting stores the text and broadcasts it with the current filters and
                    // tab. Returning false leaves the SearchView's own submit handling in place.
                    keyword = query;
                    EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                // The keyword is updated on every keystroke. A blank box tells the current tab to
                // clear its results and empties the dropdown.
                keyword = searchText;
                if (StringUtils.isBlank(searchText)) {
                    EventBusUtils.post(new OnClearSearchKeywordEvent(lastTab));
                    suggestionsArray.clear();
                    showSuggestionResult();
                } else {

                    // Suggestions are requested only when the text reaches the minimum length and
                    // either no fetch has finished yet (timestamp 0) or enough time has passed
                    // since the last one finished. If the duration were 500 ms and a fetch
                    // finished at t=10000, a keystroke at 10300 is dropped and one at 10600
                    // fetches. A dropped keystroke is not queued for later.
                    if (searchText.length() >= Const.SEARCH_AUTO_COMPLETE_MIN_LENGHT) {
                        if (lastPressKeyword.get() == 0 || System.currentTimeMillis() - lastPressKeyword.get() >= Const.SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS) {
                            showSuggestion(searchText);
                        }
                    }
                }

                return false;
            }
        });

        setupVoice(root);
        initTab(root);
        initVoice(root);
        initFilter(root);

        showResult();
        checkShowTooltip(root);
    }

    private void initTab(View root) {
        tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);


        viewPager.setAdapter(pagerAdapter);
        // ViewPager2 does not save or restore its own page state; the page is restored from the
        // static lastTab at the end of this method instead.
        viewPager.setSaveEnabled(false);
        // Keeps two pages on each side of the current one alive, so switching between nearby tabs
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = root.findViewById(R.id.tabLayout);

        // Ties the tab strip to the pager so each tab follows its page, and takes each tab's label
        // from the adapter by position.
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                }
        ).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // lastTab is updated first because the resize and visibility helpers below read it
                // to choose what to show for the new page.
                lastTab = position;
                super.onPageSelected(position);
                resizeLayoutFilter();
                checkShowFilterBookType();
                checkShowFilterBookLang();
                checkShowFilterSort();
                // Switching tabs reruns the current keyword against the new tab's content; with a
                // blank keyword nothing is posted.
                try {
                    if (StringUtils.isBlank(keyword)) {
                        return;
                    }
                    EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }


            }
        });


        // Reopens the page that was selected before the view was rebuilt.
        viewPager.setCurrentItem(lastTab);
    }

    private void initVoice(View root) {
        btnVoice = root.findViewById(R.id.btnVoice);
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the button's press animation, then starts the system speech recognizer;
                // its result arrives in the callback registered in setupVoice.
                AlphaAnimationUtils.start(v);
                displaySpeechRecognizer();
            }
        });
    }

    private void initFilter(View root) {
        btnFilter = root.findViewById(R.id.btnFilter);
        layoutFilter = root.findViewById(R.id.layoutFilter);
        // Panel visibility and icon are set from the static flag so a rebuilt view matches the
        // last state the user chose.
        layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
        btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);
        resizeLayoutFilter();
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                hideFilter = !hideFilter;
                layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
                btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);
            }
        });

        btnSearchExact = root.findViewById(R.id.btnSearchExact);
        btnSearchAlmost = root.findViewById(R.id.btnSearchAlmost);

        //set default
        btnSearchExact.setChecked(searchMode == SearchMode.PHRASE);
        btnSearchAlmost.setChecked(searchMode == SearchMode.ALMOST);

        btnSearchExact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchMode = (isChecked ? SearchMode.PHRASE : SearchMode.ALMOST);
                btnSearchExact.setChecked(isChecked);
                btnSearchAlmost.setChecked(!isChecked);

                // Resubmitting reruns the current keyword with the new mode; clearFocus then hides
                // the keyboard that the submit may have left open.
                searchView.setQuery(keyword, true);
                clearFocus();
            }
        });
        btnSearchAlmost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchMode = (isChecked ? SearchMode.ALMOST : SearchMode.PHRASE);

                btnSearchAlmost.setChecked(isChecked);
                btnSearchExact.setChecked(!isChecked);

                searchView.setQuery(keyword, true);
                clearFocus();
            }
        });

        initFilterBookType(root);
        initFilterBookLang(root);
        initFilterSort(root);
    }

    private void resizeLayoutFilter() {
        try {
            if (lastTab == PagerAdapter.BOOK_TAB_IDX) {
                // On the book tab the panel is held to a third of the screen height (a 2400 px
                // screen gives 800 px). Other tabs get wrap-content parameters. Any failure, such
                // as a missing activity, is only logged.
                int maxSize = (int) (UIUtils.getScreenHeight(activity) * 1.0 / 3.0);
                layoutFilter.getLayoutParams().height = maxSize;
                layoutFilter.requestLayout();
            } else {
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Seven book-type buttons form one choice group. Each listener acts only when its button
     * becomes checked: unchecking the other six fires their listeners with false, and those return
     * at once. So one tap sets one mode and submits one search.
     */
    private void initFilterBookType(View root) {
        btnSearchBookAll = root.findViewById(R.id.btnSearchBookAll);
        btnSearchEbook = root.findViewById(R.id.btnSearchEbook);
        btnSearchSummary = root.findViewById(R.id.btnSearchSummary);
        btnSearchStory = root.findViewById(R.id.btnSearchStory);
        btnSearchAudio = root.findViewById(R.id.btnSearchAudio);
        btnSearchComic = root.findViewById(R.id.btnSearchComic);
        btnSearchPoem = root.findViewById(R.id.btnSearchPoem);

        //set default
        btnSearchBookAll.setChecked(searchBookTypeMode == SearchBookTypeMode.ALL);
        btnSearchEbook.setChecked(searchBookTypeMode == SearchBookTypeMode.EBOOK);
        btnSearchSummary.setChecked(searchBookTypeMode == SearchBookTypeMode.SUMMARY);
        btnSearchStory.setChecked(searchBookTypeMode == SearchBookTypeMode.STORY);
        btnSearchAudio.setChecked(searchBookTypeMode == SearchBookTypeMode.AUDIO);
        btnSearchComic.setChecked(searchBookTypeMode == SearchBookTypeMode.COMIC);
        btnSearchPoem.setChecked(searchBookTypeMode == SearchBookTypeMode.POEM);

        btnSearchBookAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.ALL;
                    btnSearchBookAll.setChecked(isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchEbook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.EBOOK;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchSummary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.SUMMARY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchStory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.STORY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.AUDIO;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchComic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.COMIC;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchPoem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.POEM;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        // Applies the visibility rule for this group once, for the tab that is selected at setup.
        checkShowFilterBookType();
    }

    /**
     * Looks the group up from root on every call, since it also runs from the page callback. The
     * group is shown only on the book tab.
     */
    private void checkShowFilterBookType() {
        try {
            layoutFilterBookType = root.findViewById(R.id.layoutFilterBookType);
            layoutFilterBookType.setVisibility(lastTab == PagerAdapter.BOOK_TAB_IDX ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Language group: the same one-of-three pattern as the book types. Only a newly checked button
     * changes searchLang and resubmits.
     */
    private void initFilterBookLang(View root) {
        btnSearchLangAll = root.findViewById(R.id.btnSearchLangAll);
        btnSearchLangVi = root.findViewById(R.id.btnSearchLangVi);
        btnSearchLangEn = root.findViewById(R.id.btnSearchLangEn);


        //set default
        btnSearchLangAll.setChecked(searchLang == SearchBookLang.ALL);
        btnSearchLangVi.setChecked(searchLang == SearchBookLang.VI);
        btnSearchLangEn.setChecked(searchLang == SearchBookLang.EN);

        btnSearchLangAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.ALL;
                    btnSearchLangAll.setChecked(isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchLangVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.VI;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(isChecked);
                    btnSearchLangEn.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchLangEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.EN;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterBookLang();
    }

    /**
     * Language filtering is offered only on the book tab.
     */
    private void checkShowFilterBookLang() {
        try {
            layoutFilterLang = root.findViewById(R.id.layoutFilterLang);
            layoutFilterLang.setVisibility(lastTab == PagerAdapter.BOOK_TAB_IDX ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sort group: two buttons in the same checked-only pattern; the choice is sent with every
     * SearchEvent.
     */
    private void initFilterSort(View root) {
        btnSearchSortByFavourite = root.findViewById(R.id.btnSearchSortByFavourite);
        btnSearchSortByTime = root.findViewById(R.id.btnSearchSortByTime);

        //set default
        btnSearchSortByFavourite.setChecked(searchSortType == SearchSortType.BY_FAVOURITE);
        btnSearchSortByTime.setChecked(searchSortType == SearchSortType.BY_TIME);

        btnSearchSortByFavourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_FAVOURITE;
                    btnSearchSortByFavourite.setChecked(isChecked);
                    btnSearchSortByTime.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchSortByTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME;
                    btnSearchSortByFavourite.setChecked(!isChecked);
                    btnSearchSortByTime.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterSort();
    }

    /**
     * Sorting is offered on both the book tab and the collection tab, unlike the other filter
     * groups.
     */
    private void checkShowFilterSort() {
        try {
            layoutFilterSort = root.findViewById(R.id.layoutFilterSort);
            layoutFilterSort.setVisibility(lastTab == PagerAdapter.BOOK_TAB_IDX || lastTab == PagerAdapter.COLLECTION_TAB_IDX ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkShowTooltip(View root) {
        try {
            // Reaches the text field inside the SearchView through the framework's internal id, so
            // taps on the field can show the hint tooltip. If the id cannot be resolved, the
            // failure here is only logged and no tooltip is wired.
            int searchTextId = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText searchEditText = searchView.findViewById(searchTextId);
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltip(root);
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the search hint tooltip on tapping the field until the user dismisses it once, and
     * only within a limited number of days after the first tap.
     */
    private void showTooltip(View root) {

        LinearLayout layoutSearchBox = root.findViewById(R.id.layoutSearchBox);

        // Uses the main activity for resources when it exists and falls back to the application
        // context otherwise.
        Context context = MainActivity.mainActivityInstance;
        if (context == null) {
            context = MyApplication.getAppContext();
        }

        int bgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
        String message = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_search_hint_tooltip");

        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // The first tap records its time once; later taps never overwrite it, so the display
        // window is measured from the first tap.
        if (!stateRepository.isExists("READ_SEARCH_HINT_FIRST_TIME")) {
            stateRepository.save(new RealmState("READ_SEARCH_HINT_FIRST_TIME",
                    String.valueOf(System.currentTimeMillis())));
        }

        // Once the tooltip has been dismissed it is never shown again.
        if (stateRepository.isExists("HAS_READ_SEARCH_HINT")) {
            return;
        }

        // The stored value is parsed back to milliseconds. Because the record is written just
        // above when missing, the current time is only a fallback here.
        long readSearchHintFirstTime = System.currentTimeMillis();
        if (stateRepository.isExists("READ_SEARCH_HINT_FIRST_TIME")) {
            String readSearchHintFirstTimeText = stateRepository.getValueById("READ_SEARCH_HINT_FIRST_TIME");
            readSearchHintFirstTime = Long.parseLong(readSearchHintFirstTimeText);
        }
        // Example: if the limit were 3 days and the first tap was at t0, taps up to t0 + 3 days
        // show the tooltip and any later tap does not.
        boolean showReadSearchHint = System.currentTimeMillis() - readSearchHintFirstTime <= Const.ONE_DAY * Const.READ_SEARCH_HINT_MAX_DAYS;
        if (!showReadSearchHint) {
            return;
        }


        new Tooltip.Builder(layoutSearchBox)
                .setText(message)
                .setTextColor(textColor)
                .setBackgroundColor(bgColor)
                .setCornerRadius(16f)
                .setPadding(14f)
                .setCancelable(true)
                .setDismissOnClick(true)
                .show()
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        try {
                            // Dismissing by tap or cancel writes the flag that stops the tooltip
                            // for good; a save failure is only logged, so the hint can then appear
                            // again.
                            stateRepository.save(new RealmState("HAS_READ_SEARCH_HINT", Boolean.TRUE.toString()));
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
    }


    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Puts the static keyword back into the box without submitting, so returning to the
            // screen does not rerun the search, then hides the keyboard.
            searchView = root.findViewById(R.id.searchView);
            searchView.setQuery(keyword, false);
            clearFocus();
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Hides the soft keyboard through the search box's window token, then drops focus. If the
     * fragment has no context, the exception is printed and nothing changes.
     */
    private void clearFocus() {
        try {
            InputMethodManager imm = (InputMethodManager) SearchFragment.this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private SearchView searchView;
    private Activity activity;
    private SuggestAdapter suggestionsAdapter;
    /**
     * Time the last suggestion fetch finished, or 0 if none has; the throttle in onQueryTextChange
     * compares keystrokes against it.
     */
    private AtomicLong lastPressKeyword = new AtomicLong(0);
    /**
     * True while a suggestion fetch is running. getAndSet lets only one fetch run at a time, and
     * every exit path of showSuggestion sets it back to false.
     */
    private AtomicBoolean lockSuggestion = new AtomicBoolean(false);

    private void showSuggestion(String searchText) {

        try {

            // Returns at once if another fetch already holds the lock, so keystrokes during a
            // fetch get no suggestions of their own.
            if (lockSuggestion.getAndSet(Boolean.TRUE)) {
                return;
            }

            // A blank text skips the lookup, shows an empty dropdown and still stamps the time and
            // releases the lock.
            suggestionsArray.clear();
            if (StringUtils.isBlank(searchText)) {
                showSuggestionResult();
                lastPressKeyword.set(System.currentTimeMillis());
                lockSuggestion.set(Boolean.FALSE);
                return;
            }


            // The service and repository calls run off the main thread. suggestionsArray is filled
            // and read only on the main thread.
            Thread th1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The lookup runs on a new thread because it reads local storage and may
                        // call a remote service. The tab is read here, when the thread runs, not
                        // when the keystroke happened.
                        String searchText2 = Normalizer.normalize3(searchText);

                        KeywordTypeEnum keywordType = PagerAdapter.getKeywordTypeByTabIndx(lastTab);

                        List<KeywordSuggestion> suggestionRs = new LinkedList<>();

                        // Cache key built from the tab's keyword type and the normalized text; for
                        // a type named BOOK and normalized text abc it is SEARCH_KEYWORD_BOOK_abc.
                        String key = "SEARCH_KEYWORD_" + keywordType.name() + "_" + searchText2;

                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Results younger than one hour are read from storage; older or missing
                        // ones are fetched again, limited to the configured autocomplete size.
                        if (stateRepository.isExistsWithExpiration(key, Const._1_HOUR)) {
                            String cacheData = stateRepository.getValueById(key);
                            suggestionRs = JsonUtils.jsonToObject(cacheData, new TypeToken<List<KeywordSuggestion>>() {
                            });
                        } else {

                            int maxAutoCompleteSize = ConfigCacheService.getSettingAutoCompleteSize();

                            suggestionRs = RealtimeSuggestionServiceFactory.pickService()
                                    .search(searchText2, keywordType, maxAutoCompleteSize);

                            suggestionRs = compactSuggestionResult(suggestionRs);

                            // An empty result is shown as an empty dropdown and is not cached, so
                            // the next matching keystroke queries the service again.
                            if (CollectionUtils.isEmpty(suggestionRs)) {
                                new Handler(Looper.getMainLooper()).post(() -> suggestionsArray.clear());
                                showSuggestionResult();
                                lastPressKeyword.set(System.currentTimeMillis());
                                lockSuggestion.set(Boolean.FALSE);
                                return;
                            }

                            // Only non-empty, compacted results are stored, as JSON under the key
                            // built above.
                            stateRepository.save(new RealmState(key, JsonUtils.objectToJson(suggestionRs)));

                        }

                        final List<KeywordSuggestion> fetchedRs = suggestionRs;
                        // The list is updated on the main thread. If the box was cleared while the
                        // fetch ran, the fresh results are dropped and the dropdown stays empty.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            suggestionsArray.clear();
                            if (!StringUtils.isBlank(keyword)) {
                                suggestionsArray.addAll(fetchedRs);
                            }
                            showSuggestionResult();
                        });
                        // The lock and timestamp are released right after posting, before the
                        // posted update has run. A failure releases the lock but leaves the
                        // timestamp unchanged.
                        lastPressKeyword.set(System.currentTimeMillis());
                        lockSuggestion.set(Boolean.FALSE);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        lockSuggestion.set(Boolean.FALSE);
                    }
                }
            });
            th1.start();

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            lockSuggestion.set(Boolean.FALSE);
        }

    }

    /**
     * Keeps the first item for each display text (the visible text, or the raw text when that is
     * null), then sorts by weight in ascending order. Example: [a weight 5, b weight 2, a weight
     * 1] becomes [a5, b2] and then [b2, a5]. List.sort is stable, so equal weights keep their
     * incoming order.
     */
    private List<KeywordSuggestion> compactSuggestionResult(List<KeywordSuggestion> suggestionRs) {
        Set<String> hasPaths = new HashSet<>();

        List<KeywordSuggestion> suggestionRs2 = new LinkedList<>();
        for (KeywordSuggestion item : suggestionRs) {
            String visibleText = item.getVisibleText() != null ? item.getVisibleText() : item.getRawText();
            if (hasPaths.contains(visibleText)) {
                continue;
            }
            hasPaths.add(visibleText);
            suggestionRs2.add(item);
        }
        suggestionRs2.sort((a, b) -> {
            return (Integer.valueOf(a.getWeight()))
                    .compareTo(Integer.valueOf(b.getWeight()));
        });

        return suggestionRs2;
    }

    private String lastCacheCoverUrl = null;

    private void showResult() {
    }

    /**
     * Posts to the main looper, so worker threads can call it too. Each call builds a new cursor
     * and adapter from the current list and sets them on the search box.
     */
    private void showSuggestionResult() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                MatrixCursor cursor = getCursor(suggestionsArray);
                suggestionsAdapter = new SuggestAdapter(activity, cursor, suggestionsArray, searchView);
                searchView.setSuggestionsAdapter(suggestionsAdapter);
                suggestionsAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }

        });
    }


    /**
     * Builds one row per suggestion holding its index and raw text; ["x", "y"] gives rows (0, x)
     * and (1, y). Only the raw text is shown, even though compacting compares visible text.
     */
    private MatrixCursor getCursor(List<KeywordSuggestion> resultArr) {
        String[] columnNames = {COLUMN_ID, COLUMN_TERM};
        Object[] temp = new Object[]{0, DEFAULT};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        for (int i = 0; i < resultArr.size(); i++) {
            temp[0] = i;
            temp[1] = resultArr.get(i).getRawText();
            cursor.addRow(temp);
        }
        return cursor;
    }

    /**
     * Bus events reach this fragment only while it is started; onStop unregisters it, so events
     * posted while it is stopped are not handled here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(final OnSaveSearchKeywordEvent event) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (UserService.getInstance().getCurrentUser() == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeKeywordService firebaseService = RealtimeKeywordServiceFactory.pickService();
                    if (StringUtils.isBlank(event.getKeyword())) {
                        return;
                    }
                    firebaseService.save(event.getKeyword().trim(), event.getType());
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Reports a keyword that failed, but only when the collect-failed-keyword setting is present
     * and true; when absent it counts as false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(final OnSaveSearchKeywordFailedEvent event) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean isCollectKeywordFailed = false;
        if (ConfigCacheService.hasSettingKey("SETTING_COLLECT_FAILED_KEYWORD")) {
            isCollectKeywordFailed = (Boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_FAILED_KEYWORD");
        }
        if (!Boolean.valueOf(isCollectKeywordFailed)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    if (StringUtils.isBlank(event.getKeyword())) {
                        return;
                    }

                    String keyword = event.getKeyword().trim();

                    // The version code is always sent. User details and the last stored messaging
                    // token are added only when a second setting allows it.
                    Map<String, Object> extraData = new HashMap<>();
                    extraData.put("VERSION_CODE", AppUtils.getVersion());

                    boolean canFillUserInfo = false;
                    if (ConfigCacheService.hasSettingKey("SETTING_FILL_USER_INFO_FAILED_KEYWORD")) {
                        canFillUserInfo = (Boolean) ConfigCacheService.getSettingValue("SETTING_FILL_USER_INFO_FAILED_KEYWORD");
                    }
                    if (Boolean.valueOf(canFillUserInfo)) {
                        extraData.put("USER_INFO", UserService.getInstance().getCurrentUser());
                        extraData.put("FCM_TOKEN", new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                .getValueById("LAST_FCM_TOKEN"));
                    }

                    newsSearchService.upsertUserKeywordFailed(keyword, event.getType(), extraData);

                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Opening a keyword from elsewhere stores it and submits it through the box, which goes
     * through onQueryTextSubmit and posts a SearchEvent for the current tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(final OnOpenSearchKeywordEvent event) {
        try {
            keyword = event.getKeyword();
            searchView.setQuery(event.getKeyword(), true);

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }


    private void setupVoice(View root) {
        voiceActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a successful recognition is used; a cancelled or failed one is
                        // ignored.
                        if (result.getResultCode() != Activity.RESULT_OK) {
                            return;
                        }
                        try {
                            Intent intent = result.getData();
                            ArrayList<String> results = intent.getStringArrayListExtra(
                                    RecognizerIntent.EXTRA_RESULTS);
                            // The first recognized phrase becomes the keyword and is searched at
                            // once. This path does not put the text into the box itself. A missing
                            // result list or an empty list throws and is only logged.
                            String spokenText = results.get(0);
                            keyword = spokenText;
                            EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
    }

    /**
     * Asks the system recognizer for free-form speech. If the launch fails, for example because no
     * recognizer is installed, the error is only logged.
     */
    private void displaySpeechRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            voiceActivityResultLauncher.launch(intent);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Hidden state set by the navigation code through setHidden. It starts as true,
     * onSaveInstanceState saves it, and onCreate uses it to hide the fragment again after
     * recreation.
     */
    private boolean isHidden = true;

    @Override
    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", this.isHidden);
    }

    @Override
    public void onDestroy() {
        // Clears the singleton only if it still points at this fragment, so a newer instance is
        // not dropped.
        super.onDestroy();
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    /**
     * Called from getInstance on every call.
     */
    private void cleanCacheCover() {
        lastCacheCoverUrl = null;
    }

    private void loadAds(View root) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean isEnableAds = false;
        if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_SEARCH")) {
            isEnableAds = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_SEARCH");
        }
        if (!Boolean.valueOf(isEnableAds)) {
            return;
        }

        //check is register plan

        boolean hasSubscriptionPlan = SubscriptionPlanService.hasRegistered();
        if (!hasSubscriptionPlan) {
            // Banners are collapsible by default; the collapsible-ads setting, when present,
            // overrides that.
            boolean isCollapsible = true;

            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN")) {
                isCollapsible = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN");
            }

            FrameLayout adContainerView = root.findViewById(R.id.adViewContainerBottom);

            new BannerAdsInstance(activity, adContainerView, R.string.tamarind_search_top,
                    isCollapsible, CollapsibleType.top).setup();
        } else {
            LinearLayout adView2 = root.findViewById(R.id.layoutAdViewContainerBottom);
            adView2.setVisibility(View.GONE);
        }
    }
}
