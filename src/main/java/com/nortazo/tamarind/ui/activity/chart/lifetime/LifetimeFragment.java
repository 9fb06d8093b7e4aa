/*
 * Shows a lifetime top-books chart as a one-column list loaded page by page from the
 * TAMARIND_FIREBASE search service. onResume fills the static dataList once on a background
 * thread, either from BookCacheService or from the first search page. Scrolling near the end
 * starts a worker that fetches the next page with the static lastDocument cursor and appends it on
 * the UI thread. Each page of ranking rows passes through convertBookIdToBook, which swaps in full
 * Book records and numbers them. Each scroll-state change posts an OnScrollAtEndEvent that this
 * fragment receives between onStart and onStop to show or hide the move-to-top button.
 */
package com.nortazo.tamarind.ui.activity.chart.lifetime;

import android.annotation.SuppressLint;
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

public class LifetimeFragment extends BaseBookFragment {
	private RecyclerView recyclerView;
	/**
	 * Per instance, like the layout manager. The saved scroll state and dataList are static, so
	 * loaded rows and the scroll position outlive this fragment instance and are shared by every
	 * instance.
	 */
	private BookChartAdapter recyclerViewAdapter;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	/**
	 * Written in onPause and restored in initDataList, so a new view goes back to the last scroll
	 * position.
	 */
	private static Parcelable recyclerViewState;
	/**
	 * Being static, a non-empty list makes fetchDataList return early, so a recreated fragment
	 * shows the old rows without fetching.
	 */
	private static List<Book> dataList = new ArrayList<>();

	private DayViewModel viewModel;
	private View root;
	/**
	 * Per instance while lastDocument is static, so a new instance starts at 1 and its first
	 * scroll load asks for page 2.
	 */
	private int page = 1;
	/**
	 * Set on the UI thread when a load starts and cleared by the handler, so scroll events during
	 * a fetch start no second thread.
	 */
	private boolean loadingMore;
	private Activity activity;

	private LinearLayout layoutSearchResult;
	private TextView txtNoData;
	private ProgressBar progressSearchResult;
	private ProgressBar progressLoadMore;

	private SwipeRefreshLayout swipeLayout;
	private AlertDialog progressDialog;

	private Gson gson = new Gson();
	/**
	 * Search cursor passed to searchTop; it moves only when a page comes back with rows, so an
	 * empty page leaves it unchanged.
	 */
	private static DocumentSnapshot lastDocument;

	private FloatingActionButton btnMoveToTop;

	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(DayViewModel.class);
		root = inflater.inflate(R.layout.fragment_book_chart, container, false);
		activity = getActivity();
		init(root);

		return root;
	}

	private void init(View view) {
		btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
		layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
		progressSearchResult = view.findViewById(R.id.progressSearchResult);
		txtNoData = view.findViewById(R.id.txtNoData);
		progressLoadMore = view.findViewById(R.id.progressLoadMore);
		initDataList(view);

        showResult(false);
		checkMoveToTopBtn();
	}

	/**
	 * An empty list hides the result layout; showNoData only controls whether txtNoData is changed
	 * as well.
	 */
	private void showResult(boolean showNoData){
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(LinearLayout.GONE);
			if (showNoData) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// The recycled pool is cleared so views built for earlier rows are not reused before
			// the full rebind.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(LinearLayout.VISIBLE);
			if (showNoData) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets up the list, the paging scroll listener and the scroll-state restore; needs activity
	 * and the progress views to be set already.
	 */
	private void initDataList(View view) {
		recyclerView = view.findViewById(R.id.recyclerView);
		RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerViewAdapter = new BookChartAdapter(activity, dataList);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// Created on the thread that runs initDataList, so handleMessage runs there and can touch
		// the views from the worker's finally block.
		@SuppressLint("HandlerLeak") final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				loadingMore = false;
			}
		};

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Thread thread;
				// Fires at the bottom of the list or past UIUtils' threshold. Only one worker
				// thread runs at a time.
				if (!loadingMore && (!recyclerView.canScrollVertically(1) ||
						UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
					loadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					thread = new Thread() {
						@Override
						public void run() {
							try {
								// At 10000 rows no fetch runs, but finally still clears
								// loadingMore and the spinner.
								if (dataList.size() < 10000) {
									INewsSearchService newsSearchService =
											NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
									page+=1;
									final Page<Book> bookPage = new Page<>(page, getPageSize());
									Page<Book> newBookPage = newsSearchService.searchTop(COLLECTION_NAME, page, 
											getPageSize(), lastDocument);
									// Rows are resolved to full books before the UI thread appends
									// them; a failure here skips the page but page stays
									// increased.
									bookPage.setRows(convertBookIdToBook(newBookPage.getRows()));

									if (newBookPage.getRows().size() > 0) {
										lastDocument = newBookPage.getLast();
									}
									// Appended and the adapter notified on the UI thread, in
									// runOnUiThread.
									
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
												addDataItem(bookPage.getRows(), false);
												recyclerViewAdapter.notifyDataSetChanged();
												showResult(false);
										}
									});
								}
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}finally {
								// Runs on success, error and the size cap alike, so loading can
								// always start again.
								handler.sendEmptyMessage(0);
							}
						}
					};
					thread.start();
				}

				// Posted on every scroll-state change, whether or not a load began; onMessageEvent
				// uses it for the top button.
				EventBusUtils.post(new OnScrollAtEndEvent());
			}
		});

		// The state may have come from an earlier instance's layout manager, so a failure to
		// restore is only logged.
		try {
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	private void checkMoveToTopBtn() {
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					recyclerView.scrollToPosition(0);
					// The button is hidden 2000 ms after the jump to the top, on the main looper.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							try{
								btnMoveToTop.setVisibility(View.GONE);
							}catch (Exception e){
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
		ConnectivityManager connectivityManager =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * Saves the scroll position into the static field that initDataList reads back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null)
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
		}catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchDataList();
	}
	
	/**
	 * Does nothing if dataList already has rows, so resuming a filled fragment sends no request.
	 */
	private void fetchDataList() {
		if (!CollectionUtils.isEmpty(dataList))
			return;

		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {
					NetworkInfo network = getNetwork(getActivity());
					// The early return still runs finally, which hides progressSearchResult.
					if (network == null) {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
						return;
					} else {
						page = 1;
						INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
						// Looks for cached rows under "LAST_DATA_RELATED_top_lifetime" with
						// Const.ONE_DAY; a null result means fetching page 1 and saving it.
						Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity,
								"LAST_DATA_RELATED_" + COLLECTION_NAME, Const.ONE_DAY,
								new TypeToken<List<Book>>() {
								});
						// Only a fresh fetch moves lastDocument; rows from the cache leave the
						// cursor as it was.
						if (bookPage == null) {
							bookPage = new Page<>(page, getPageSize());
							Page<Book> newBookPage = newsSearchService.searchTop(COLLECTION_NAME, page, 
									getPageSize(), lastDocument);

							if (newBookPage.getRows().size() > 0) {
								lastDocument =
										newBookPage.getLast();
							}
							bookPage.setRows(convertBookIdToBook(newBookPage.getRows()));
							BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_RELATED_" + COLLECTION_NAME, bookPage.getRows());
						}
						// Adds rows on this background thread; the adapter is notified afterwards
						// on the UI thread.
						addDataItem(bookPage.getRows(), false);
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							recyclerViewAdapter.notifyDataSetChanged();
							showResult(true);
							progressSearchResult.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showResult(true);
						}
					});
				}
				finally {
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}

			}
		}.start();
	}


	/**
	 * A Book already in the list by equals is skipped, so overlapping pages add no duplicates.
	 */
	private void addDataItem(Book item, boolean atHead) {
		if (dataList == null)
			return;

		if (dataList.contains(item))
			return;

		if (atHead) {
			dataList.add(0, item);
		} else {
			dataList.add(item);
		}
	}

	/**
	 * Adds items in list order; with atHead each item goes to index 0, so the batch ends up
	 * reversed at the top.
	 */
	private void addDataItem(List<Book> items, boolean atHead) {
		for (Book item : items) {
			addDataItem(item, atHead);
		}
	}

	private void hideProgressBar(final ProgressBar progress) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Every branch, including the fallback for missing resources, gives Const.PAGE_SIZE_10.
	 */
	private int getPageSize() {
		int pageSize;
		try {
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				pageSize = Const.PAGE_SIZE_10;
			} else {
				pageSize = Const.PAGE_SIZE_10;
			}
		} catch (Exception ex) {
			pageSize = Const.PAGE_SIZE_10;
		}
		return pageSize;
	}

	/**
	 * Turns ranking rows into full books from getBooks, in the ranking order and numbered after
	 * the last row already shown.
	 */
	private List<Book> convertBookIdToBook(List<Book> books) throws Exception {
		INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
		List<String> ids = new ArrayList<>();
		Map<String, Book> bookStaticMap = new HashMap<>();
		for (Book book : books) {
			ids.add(book.getId());
			bookStaticMap.put(book.getId(), book);
		}

		List<Book> allBooks = newsSearchService.getBooks(ids);
		Map<String, Book> bookMap = new HashMap<>();
		for (Book book : allBooks) {
			bookMap.put(book.getId(), book);
		}
		List<Book> result = new ArrayList<>();
		int idx;
		// Numbering goes on from the last row shown: if it has idx 10, a page of 10 ids gets 11 to
		// 20.
		if (dataList.size() == 0) {
			idx = 0;
		} else {
			idx = dataList.get(dataList.size() - 1).getIdx();
		}

		// An id that getBooks did not return throws inside this try; it is logged and left out,
		// but idx has already moved.
		for (String id : ids) {
			try {
				Book book = bookMap.get(id);
				Book book1 = bookStaticMap.get(id);
				idx+=1;
				book.setIdx(idx);
				// The full record's statistic is kept as primaryStatistic, and statistic takes the
				// ranking row's value.
				book.setPrimaryStatistic(book.getStatistic());
				book.setStatistic(book1.getStatistic());

				result.add(book);
			} catch (Exception ex) {
				Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
			}
		}
		return result;
	}
	public static final String COLLECTION_NAME = "top_lifetime";

	/**
	 * Registering here and unregistering in onStop limits onMessageEvent to while the fragment is
	 * started.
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
	
	/**
	 * Shows the button only when the list can still scroll up, that is, when it is not at the top.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event){
		try{
			if (!recyclerView.canScrollVertically(-1)){
				btnMoveToTop.setVisibility(View.GONE);
			}else {
				btnMoveToTop.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
