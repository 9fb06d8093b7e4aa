/*
 * Shows the current week's top-books chart as a single-column list. The first page is loaded on
 * resume, from a cache or from the search service picked for the Firebase provider, and further
 * pages load when the user scrolls near the end. Each page of ranked entries goes through
 * convertBookIdToBook, which fetches the full Book records and numbers them so they continue from
 * the last item already listed. The list, the Firestore cursor and the saved scroll state are
 * static, so they are shared by instances and survive view recreation. Network work runs on plain
 * threads, and UI changes are posted back with runOnUiThread.
 */
package com.nortazo.tamarind.ui.activity.chart.week;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.chart.day.DayViewModel;
import com.nortazo.tamarind.ui.activity.chart.listview.BookChartAdapter;
import com.nortazo.tamarind.ui.common.BaseBookFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeekFragment extends BaseBookFragment {

  /**
   * Built once, when the class is initialized, from the current week. It names the Firestore
   * collection that is queried and is also part of the cache key.
   */
  public static final String COLLECTION_NAME = "top_week_" + DateTimeUtils.currentWeek();

  private DayViewModel mViewModel;

  /**
   * fetchDataList resets this to 1, and each load-more increments it before requesting, so the
   * first scroll load asks for page 2.
   */
  private int page = 1;
  /**
   * Set on the UI thread before a load-more thread starts, and cleared by the handler once that
   * thread ends. This stops a second load from overlapping the first.
   */
  private boolean isLoadingMore = false;
  /**
   * Cursor holding the last document of the latest non-empty result; searchTop continues after it.
   * It is updated only when a page returns rows, so an empty page keeps the previous cursor.
   */
  private static DocumentSnapshot lastDocument = null;

  private View root;
  private Activity activity;
  private FloatingActionButton btnMoveToTop;
  private LinearLayout layoutSearchResult;
  private ProgressBar progressSearchResult;
  private TextView txtNoData;
  private ProgressBar progressLoadMore;

  private RecyclerView recyclerView;

  private BookChartAdapter recyclerViewAdapter;

  /**
   * Written in onPause and read in initDataList after the adapter is attached.
   */
  private static Parcelable recyclerViewState;
  private RecyclerView.LayoutManager recyclerViewLayoutManager;

  /**
   * Static, so the list and the saved scroll state outlive a recreated fragment.
   * fetchDataList skips loading while this list is non-empty.
   */
  private static List<Book> dataList = new ArrayList<>();
  private Gson gson = new Gson();

  private SwipeRefreshLayout swipeLayout;
  private AlertDialog progressDialog;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    mViewModel =
        ViewModelProviders.of(this).get(DayViewModel.class);

    root = inflater.inflate(R.layout.fragment_book_chart, container, false);

    activity = getActivity();

    // The activity field must be set before init, because initDataList passes it to the layout
    // manager and the adapter.
    init(root);

    return root;
  }

  private void init(View root) {
    btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
    layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
    progressSearchResult = root.findViewById(R.id.progressSearchResult);
    txtNoData = root.findViewById(R.id.txtNoData);
    progressLoadMore = root.findViewById(R.id.progressLoadMore);

    // Must run before showResult, which uses recyclerView and recyclerViewAdapter.
    initDataList(root);

    // With false, the no-data text is left untouched. A list kept from an earlier instance is
    // shown right away.
    showResult(false);

    checkMoveToTopBtn();
  }

  /**
   * On an empty list the results are hidden. Otherwise the list is handed to the adapter, the
   * recycled view pool is cleared so old item views are not reused, and the whole set is redrawn.
   * The flag decides whether txtNoData is changed at all.
   */
  private void showResult(boolean showToastNoData) {
    if (CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(View.GONE);
      if (showToastNoData) {
        txtNoData.setVisibility(View.VISIBLE);
      }
    } else {
      recyclerViewAdapter.setDataList(dataList);
      recyclerView.getRecycledViewPool().clear();
      recyclerViewAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(View.VISIBLE);
      if (showToastNoData) {
        txtNoData.setVisibility(View.GONE);
      }
    }
  }

  private void initDataList(View root) {
    recyclerView = root.findViewById(R.id.recyclerView);
    // A span count of 1 makes the grid a single column.
    RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);

    recyclerView.setLayoutManager(layoutManager);
    // Optimize udpate/delete/insert items
    recyclerView.setHasFixedSize(true);
    recyclerViewAdapter = new BookChartAdapter(activity, dataList);
    recyclerView.setAdapter(recyclerViewAdapter);
    recyclerViewLayoutManager = recyclerView.getLayoutManager();

    // Created on the UI thread during onCreateView, so handleMessage runs there. This lets the
    // worker's finally block hide the spinner and clear the flag without touching views from the
    // background.
    final Handler progressLoadMoreHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        progressLoadMore.setVisibility(View.GONE);
        isLoadingMore = false;
      }
    };

    // set scoll listener
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Fires on every scroll-state change once the list cannot scroll further down, or when
        // UIUtils.hasScrollOverSixPerTenListView is true for this state and page size. The flag
        // blocks repeat triggers.
        if (!isLoadingMore && (!recyclerView.canScrollVertically(1) ||
            UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
          isLoadingMore = true;
          progressLoadMore.setVisibility(View.VISIBLE);
          Thread th = new Thread() {
            @Override
            public void run() {
              try {
                // Once the list holds 10000 books, no more is fetched, but the finally block still
                // resets the loading state.
                if (dataList.size() < 10000) {
                  INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                  // Incremented before the request, so with page 1 already shown this call asks
                  // for page 2.
                  page++;
                  final Page<Book> fetchBooks = new Page<Book>(page, getPageSize());
                  Page<Book> searchPage = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                  // Runs on the worker thread. Numbering continues from the current last item in
                  // dataList.
                  fetchBooks.setRows(convertBookIdToBook(searchPage.getRows()));

                  // update last Document
                  if (searchPage.getRows().size() > 0) {
                    lastDocument = searchPage.getLast();
                  }

                  // New rows are appended and the adapter refreshed on the UI thread; duplicates
                  // are dropped by addDataItem.
                  activity.runOnUiThread(new Runnable() {
                    public void run() {
                      addDataItem(fetchBooks.getRows(), false);
                      recyclerViewAdapter.notifyDataSetChanged();
                      showResult(false);
                    }
                  });
                }

              } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
              } finally {
                // Runs on success, failure, and when the size cap skips the fetch.
                progressLoadMoreHandler.sendEmptyMessage(0);
              }
            }
          };
          th.start();
        }

        // send event on EventBus for show/hide move to top button
        EventBusUtils.post(new OnScrollAtEndEvent());
      }
    });

    // Restores the scroll position saved by an earlier onPause; a failure is only logged.
    try {
      if (recyclerViewState != null) {
        recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
      }
    } catch (Exception ex) {
      Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkMoveToTopBtn() {
    btnMoveToTop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // Jumps to the first item, then hides the button 2000 ms later on the main looper.
          recyclerView.scrollToPosition(0);

          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                btnMoveToTop.setVisibility(View.GONE);
              } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
              }
            }
          }, 2000);

        } catch (Exception ex) {
          Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
      }
    });
  }

  /**
   * Returns null when there is no active network, which fetchDataList treats as offline.
   */
  private NetworkInfo getNetwork(Activity activity) {
    ConnectivityManager cm =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    return cm.getActiveNetworkInfo();
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      if (recyclerViewLayoutManager != null) {
        // Stored in the static field so the next initDataList can restore it.
        recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
      }
    } catch (Exception ex) {
      Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Called on every resume, but fetchDataList returns at once if the list already holds items.
    fetchDataList();
  }

  private void fetchDataList() {
    // A list kept from earlier means nothing is loaded and no spinner is shown.
    if (!CollectionUtils.isEmpty(dataList)) {
      return;
    }

    // hiển thị khung chờ
    progressDialog = new SpotsDialog(activity, R.style.Custom);

    progressSearchResult.setVisibility(View.VISIBLE);

    Thread th = new Thread() {
      @Override
      public void run() {
        try {
          // check network
          NetworkInfo network = getNetwork(getActivity());
          if (network == null) {
            progressDialog.dismiss();

            activity.runOnUiThread(new Runnable() {
              public void run() {
                AppDialog.showDialog(activity, "title_error_no_internet");
              }
            });
            // The finally block still runs after this return, dismissing the dialog and hiding the
            // spinner.
            return;
          }

          // start crawl data
          page = 1;
          INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
          Page<Book> fetchBooks;
          // The key includes the collection name, so each week's chart has its own cache entry.
          String cacheKey = "LAST_DATA_RELATED_" + COLLECTION_NAME;
          long now = System.currentTimeMillis();
          long startOfNextWeek = DateTimeUtils.getStartOfNextWeek();
          long diff = startOfNextWeek - now;
          // cache until the next week starts, but at most one day
          long expiry = diff < Const.ONE_DAY ? diff : Const.ONE_DAY;
          fetchBooks = BookCacheService.getInstance().loadCacheData(activity, cacheKey, expiry,
              new TypeToken<List<Book>>() {
              });
          // Null means no usable cached list. Page 1 is then fetched, converted and saved to the
          // cache before use.
          if (fetchBooks == null) {
            fetchBooks = new Page<Book>(page, getPageSize());
            Page<Book> searchPage = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);

            // update last Document
            if (searchPage.getRows().size() > 0) {
              lastDocument = searchPage.getLast();
            }

            fetchBooks.setRows(convertBookIdToBook(searchPage.getRows()));
            BookCacheService.getInstance().saveCacheData(activity, cacheKey, fetchBooks.getRows());
          }
          // Appends to the static list from this worker thread, skipping duplicates; only the
          // adapter refresh is posted to the UI thread.
          addDataItem(fetchBooks.getRows(), false);
          activity.runOnUiThread(new Runnable() {
            public void run() {
              recyclerViewAdapter.notifyDataSetChanged();
              showResult(true);

              progressSearchResult.setVisibility(View.GONE);
            }
          });

        } catch (Exception e) {
          Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
          activity.runOnUiThread(new Runnable() {
            public void run() {
              // With showToastNoData true, an empty list after a failure shows the no-data text.
              showResult(true);
            }
          });
        } finally {
          progressDialog.dismiss();
          hideProgressBar(progressSearchResult);
        }
      }
    };
    th.start();
  }

  /**
   * Skips a null list and any item already present, judged by Book.equals. With isFirstItems true
   * the item goes to the front, so adding a whole list that way reverses its order at the head.
   */
  private void addDataItem(Book bookItem, boolean isFirstItems) {
    if (dataList == null) {
      return;
    }
    if (dataList.contains(bookItem)) {
      return;
    }

    if (isFirstItems) {
      dataList.add(0, bookItem);
    } else {
      dataList.add(bookItem);
    }
  }

  private void addDataItem(List<Book> bookItems, boolean isFirstItems) {
    for (Book bookItem : bookItems) {
      addDataItem(bookItem, isFirstItems);
    }
  }

  /**
   * Posts to the UI thread so worker threads can call it; any exception is swallowed.
   */
  private void hideProgressBar(final ProgressBar progressBar) {
    try {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          progressBar.setVisibility(View.GONE);
        }
      });
    } catch (Exception ex) {
      // do nothing
    }
  }

  /**
   * Returns Const.PAGE_SIZE_10 on every path. The value sets both the request size and the scroll
   * threshold.
   */
  private int getPageSize() {
    int pageSize = Const.PAGE_SIZE_10;
    try {
      getResources().getBoolean(R.bool.isTablet);
    } catch (Exception ex) {
      // do nothing
    }
    return pageSize;
  }

  /**
   * Collects the ids of the ranked rows, fetches full books for all of them in one getBooks call,
   * and returns them in ranked order. Each book is numbered from the last idx in dataList; for
   * example, a last idx of 10 and three ids give 11, 12 and 13. An id with no fetched book throws
   * when it is used, is logged and skipped, after idx has already advanced.
   */
  private List<Book> convertBookIdToBook(List<Book> results) throws Exception {
    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

    List<String> ids = new ArrayList<>();
    Map<String, Book> map = new HashMap<>();
    // A repeated id appears twice in ids, but map keeps only its last row.
    for(Book b: results) {
      ids.add(b.getId());
      map.put(b.getId(), b);
    }

    List<Book> books = newsSearchService.getBooks(ids);
    Map<String, Book> mapBook = new HashMap<>();
    for(Book b: books) {
      mapBook.put(b.getId(), b);
    }

    List<Book> listReturn = new ArrayList<>();
    int idx = 0;
    if(dataList.size() == 0) {
      idx = 0;
    } else {
      idx = dataList.get(dataList.size() - 1).getIdx();
    }
    for(String id: ids) {
      try {
        Book b = mapBook.get(id);
        Book bookReal = map.get(id);

        idx++;
        b.setIdx(idx);
        // UI ranking => real
        b.setPrimaryStatistic(b.getStatistic());
        // real ranking => database
        b.setStatistic(bookReal.getStatistic());

        listReturn.add(b);
      } catch (Exception ex) {
        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
      }
    }

    return listReturn;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so scroll events are handled only while the
    // fragment is started.
    EventBusUtils.register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBusUtils.unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnScrollAtEndEvent event) {
    try {
      // canScrollVertically(-1) is false at the top of the list, where the button is hidden.
      if (!recyclerView.canScrollVertically(-1)) {
        btnMoveToTop.setVisibility(View.GONE);
      } else {
        btnMoveToTop.setVisibility(View.VISIBLE);
      }
    } catch (Exception ex) {
      Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

}
