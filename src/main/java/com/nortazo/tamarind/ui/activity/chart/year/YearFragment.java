/*
 * Shows a paged list of the current year's top books, read from a collection whose name includes
 * the year. On resume, fetchDataList fills the shared static list once, either from a file cache
 * or from a first search. When scrolling nears the end, a background thread fetches the next page,
 * continuing after the static lastDocument cursor. Each page's search rows are swapped for full
 * book records by convertBookIdToBook, numbered on from the last item, and appended without
 * duplicates. The static list, cursor and saved scroll state outlive the view, so a recreated view
 * shows earlier data at its old position.
 */
package com.nortazo.tamarind.ui.activity.chart.year;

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

public class YearFragment extends BaseBookFragment {

	private RecyclerView.LayoutManager recyclerViewLayoutManager;

	private Activity activity;
	private View root;
	private RecyclerView recyclerView;
	private BookChartAdapter recyclerViewAdapter;
	/**
	 * Being static final, the name is fixed when the class is initialised and keeps that year for
	 * the life of the process.
	 */
	public static final String COLLECTION_NAME = "top_year_" + DateTimeUtils.currentYear();
	private FloatingActionButton btnMoveToTop;

	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private TextView txtNoData;
	private ProgressBar progressLoadMore;
	private SwipeRefreshLayout swipeLayout;
	private AlertDialog progressDialog;

	/**
	 * Search cursor shared by every instance; searchTop continues after it, and it only advances
	 * when a page returns rows.
	 */
	private static DocumentSnapshot lastDocument = null;
	/**
	 * Static, so every instance and view shares the same list; fetchDataList skips loading
	 * whenever it already holds items.
	 */
	private static List<Book> dataList = new ArrayList<>();
	/**
	 * Scroll position saved in onPause and restored by initDataList when the view is rebuilt.
	 */
	private static Parcelable recyclerViewState;
	private DayViewModel viewModel;
	/**
	 * Reset to 1 by fetchDataList and increased before each load-more request.
	 */
	private int page = 1;
	/**
	 * Stops a second loader thread from starting; set when a load begins and cleared only by
	 * loadMoreHandler.
	 */
	private boolean loadingMore = false;
	private Gson gson = new Gson();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(DayViewModel.class);
		root = inflater.inflate(R.layout.fragment_book_chart, container, false);
		activity = getActivity();

		init(root);
		return root;
	}

	private void init(View root) {
		btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);
		initDataList(root);

		showResult(false);
		checkMoveToTopBtn();
	}

	/**
	 * With handleNoData true (after the first fetch) the no-data text is also toggled; load-more
	 * passes false and leaves that text as it is.
	 */
	private void showResult(boolean handleNoData) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (handleNoData) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// Drops cached row views so every row is bound afresh against the new list.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
			if (handleNoData) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerViewAdapter = new BookChartAdapter(activity, dataList);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// Created on the thread running onCreateView, so handleMessage runs there and may touch
		// views; it ends a load-more cycle.
		Handler loadMoreHandler = new Handler() {
			@Override
			public void handleMessage(@NonNull Message inputMessage) {
				progressLoadMore.setVisibility(View.GONE);
				loadingMore = false;
			}
		};
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// A qualifying scroll-state change starts a loader thread unless one is already running.
				if (!loadingMore && (!recyclerView.canScrollVertically(1) || UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
					loadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								// Once the list holds 10000 items no more pages are requested, but
								// the finally block still clears the loading flag.
								if (dataList.size() < 10000) {
									INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
									page = page + 1;
									Page<Book> data = new Page<>(page, getPageSize());

									Page<Book> searchResult = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
									List<Book> rows = convertBookIdToBook(searchResult.getRows());
									data.setRows(rows);

									// An empty page leaves the cursor on the last real document.
									if (searchResult.getRows().size() > 0)
										lastDocument = searchResult.getLast();

									// The shared list and adapter are updated on the UI thread
									// here.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											addDataItem(data.getRows(), false);
											recyclerViewAdapter.notifyDataSetChanged();
											showResult(false);
										}
									});
								}
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							} finally {
								// Runs whether a page loaded, was skipped or threw, so loadingMore
								// is always cleared and the spinner hidden.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					};
					thread.start();
				}
				// Posted on every scroll-state change, not only at the end; onMessageEvent uses it
				// to show or hide the move-to-top button.
				EventBusUtils.post(new OnScrollAtEndEvent());
			}
		});
		try {
			// Restores the position saved in onPause, after the adapter is set so the layout
			// manager has items to position.
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * A click scrolls to the first row and hides the button two seconds later via the main looper.
	 */
	private void checkMoveToTopBtn() {
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					recyclerView.scrollToPosition(0);
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								btnMoveToTop.setVisibility(View.GONE);
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}, 2000);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Returns null when there is no active network, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null) {
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchDataList();
	}

	private void fetchDataList() {
		// A resume after the first load returns here, so the list is not fetched again.
		if (!CollectionUtils.isEmpty(dataList))
			return;

		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			public void run() {
				try {
					//Init default data
					if (getNetwork(getActivity()) != null) {
						page = 1;
						INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
						String CACHE_FILE_NAME = "LAST_DATA_RELATED_" + COLLECTION_NAME;
						long startOfNextYear = DateTimeUtils.getStartOfNextYear();
						long oneDay = Const.ONE_DAY;
						long now = System.currentTimeMillis();
						// Lifetime is the smaller of one day and the time left in the year, so
						// cached data expires no later than the year's end; with 6 hours left it
						// is 6 hours, with 30 hours left it is one day.
						long CACHE_LIFETIME_FOR_NEWS = (startOfNextYear - now) < oneDay ? (startOfNextYear - now) : oneDay;
						Page<Book> data = BookCacheService.getInstance().loadCacheData(activity, CACHE_FILE_NAME,
								CACHE_LIFETIME_FOR_NEWS, new TypeToken<List<Book>>() {
								});
						// When the cache yields no page, the first page is searched, converted and
						// written back to the cache.
						if (data == null) {
							data = new Page<>(page, getPageSize());
							Page<Book> searchResult = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
							if (searchResult.getRows().size() > 0)
								lastDocument = searchResult.getLast();

							List<Book> converted = convertBookIdToBook(searchResult.getRows());

							data.setRows(converted);
							BookCacheService.getInstance().saveCacheData(activity, CACHE_FILE_NAME, data.getRows());
						}
						addDataItem(data.getRows(), false);

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								recyclerViewAdapter.notifyDataSetChanged();
								showResult(true);
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					} else {
						// Offline path: shows the no-internet dialog on the UI thread.
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					}
				} catch (Exception e) {
					// On any failure the result view is still refreshed, showing the no-data text
					// if the list is empty.
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showResult(true);
						}
					});
				} finally {
					// Runs on every path so the dialog and the first-load spinner never stay up.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		};
		thread.start();
	}

	/**
	 * Skips items already in the list, as judged by Book equality; addToFirst puts the item at the
	 * front, otherwise it is appended.
	 */
	private void addDataItem(Book item, boolean addToFirst) {
		if (dataList == null)
			return;

		if (dataList.contains(item))
			return;
		if (addToFirst) {
			dataList.add(0, item);
		} else {
			dataList.add(item);
		}
	}

	private void addDataItem(List<Book> itemList, boolean addToFirst) {
		for (Book item : itemList) {
			addDataItem(item, addToFirst);
		}
	}

	/**
	 * Posts to the UI thread so it can be called from the loader threads.
	 */
	private void hideProgressBar(final ProgressBar progressBar) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Every path returns Const.PAGE_SIZE_10.
	 */
	private int getPageSize() {
		try {
			boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
			return Const.PAGE_SIZE_10;
		} catch (Exception e) {
			return Const.PAGE_SIZE_10;
		}
	}

	/**
	 * Search rows carry an id and a ranking statistic; full records are fetched by id through
	 * getBooks and returned in search order. Each book's own statistic moves to primaryStatistic
	 * and the search row's statistic replaces it. Numbering continues from the last listed item:
	 * if that idx is 20, a page of 10 becomes 21 to 30.
	 */
	private List<Book> convertBookIdToBook(List<Book> rows) throws Exception {
		INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

		List<String> idList = new ArrayList<>();
		Map<String, Book> searchResultMap = new HashMap<>();
		for (Book book : rows) {
			idList.add(book.getId());
			searchResultMap.put(book.getId(), book);
		}

		List<Book> books = searchService.getBooks(idList);
		Map<String, Book> bookMap = new HashMap<>();
		for (Book book : books) {
			bookMap.put(book.getId(), book);
		}
		List<Book> converted = new ArrayList<>();
		int idx = 0;
		if (dataList.size() == 0) {
			idx = 0;
		} else {
			idx = dataList.get(dataList.size() - 1).getIdx();
		}

		for (String bookId : idList) {
			// An id that getBooks did not return fails inside this try and is logged and left out
			// of the result.
			try {
				Book bookInfo = bookMap.get(bookId);
				Book result = searchResultMap.get(bookId);
				idx++;
				bookInfo.setIdx(idx);
				bookInfo.setPrimaryStatistic(bookInfo.getStatistic());
				bookInfo.setStatistic(result.getStatistic());
				converted.add(bookInfo);
			} catch (Exception e) {
				Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
			}
		}
		return converted;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Registered from start to stop, so scroll events only reach the fragment while it is
		// visible.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	/**
	 * MAIN thread mode delivers on the UI thread; the button is hidden when the list cannot scroll
	 * up, meaning it is already at the top.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event) {
		try {
			if (!recyclerView.canScrollVertically(-1)) {
				btnMoveToTop.setVisibility(View.GONE);
			} else {
				btnMoveToTop.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
