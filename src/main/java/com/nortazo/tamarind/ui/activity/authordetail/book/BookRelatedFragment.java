/*
 * Shows an author's books in a grid and keeps that list filled from background threads. On resume,
 * if the list is empty, the first page comes from a one-hour cache or from the most-starred
 * search. Scrolling to the bottom appends further pages from the newest search. Pull-to-refresh
 * prepends page one of the newest search. Each worker hands its rows to the UI thread through
 * runOnUiThread or a Handler. The adapter shares dataList, and page and lastDocument carry the
 * paging position between loads.
 */
package com.nortazo.tamarind.ui.activity.authordetail.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class BookRelatedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private BookRelatedViewModel viewModel;
	private Parcelable recyclerViewState;
	/**
	 * The adapter is built on this same list, so rows added here show after notifyDataSetChanged;
	 * addDataItem keeps it free of duplicates.
	 */
	private List<Book> dataList = new ArrayList<>();
	private RecyclerView recyclerView;
	private com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter recyclerViewAdapter;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Reset to 1 by the first load and pre-incremented before each load-more request, so the first
	 * scroll to the bottom asks for page 2.
	 */
	private int page = 1;
	/**
	 * Stops a second load-more thread from starting while one is running; only loadMoreHandler
	 * clears it.
	 */
	private boolean loadingMore = false;
	private Activity activity;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	private LinearLayout layoutSearchResult;
	private TextView txtNoData;
	private ProgressBar progressSearchResult;
	private ProgressBar progressLoadMore;
	private AlertDialog progressDialog;
	/**
	 * Paging cursor passed to the search service; it is replaced only when a fetched page has
	 * rows.
	 */
	private DocumentSnapshot lastDocument = null;
	private Gson gson = new Gson();
	private Author author;
	private View root;

	public BookRelatedFragment() {
	}

	/**
	 * Every fetch reads author.getId(), so a fragment made with the no-argument constructor has no
	 * author to query.
	 */
	public BookRelatedFragment(Author author) {
		this.author = author;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
		viewModel =
				ViewModelProviders.of(this).get(BookRelatedViewModel.class);
		root = inflater.inflate(R.layout.fragment_book_related, container, false);
		activity = getActivity();
		init(root);
		return root;
	}

	private void init(View root) {
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);
		swipeLayout = root.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);
		initDataList(root);
		// Hides the empty result layout at start without showing the no-data text.
		showResult(false);
	}

	/**
	 * Only the first load passes true, so the no-data text is changed only after that load.
	 */
	private void showResult(boolean noDataMsg) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (noDataMsg) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
			if (noDataMsg) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		int mNoOfColumns = UIUtils.calcNumOfItemsFavourite(activity);
		RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, mNoOfColumns);

		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerViewAdapter = new com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter(activity, dataList);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// A Handler built without a Looper binds to the creating thread; this runs from
		// onCreateView on the main thread, so handleMessage may touch the progress view.
		final Handler loadMoreHandler = new Handler() {
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				loadingMore = false;
			}
		};

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Reached the bottom of the list: load the next page
				if (!recyclerView.canScrollVertically(1) && !loadingMore) {
					loadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							try {
								Page<Book> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
										.searchBookNewest(null, author.getId(), null, ++BookRelatedFragment.this.page, Const.PAGE_SIZE_10, lastDocument);
								if(page.getRows().size() > 0)
									lastDocument = page.getLast();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addDataItem(page.getRows(), false);
										recyclerViewAdapter.notifyDataSetChanged();
										showResult(false);
									}
								});
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							} finally {
								// Sent from finally so loadingMore is cleared and the spinner
								// hidden even when the request throws.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					}.start();
				}
			}
		});

		try {
			// Restores the scroll position saved in onPause when the view is created again.
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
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

		// Resuming with books already shown does not fetch again, so the list and scroll position
		// survive.
		if (!CollectionUtils.isEmpty(dataList)) {
			return;
		}

		progressDialog = new SpotsDialog(activity,
				R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (getNetwork(getActivity()) != null) {
						page = 1;
						INewsSearchService nss = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
						// The cache key is per author, e.g. author id 42 gives
						// "LAST_DATA_RELATED_TOP_AUTHOR_42".
						String LAST_DATA_KEY = "LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.AUTHOR.name() + "_" + author.getId();
						Page<Book> pageData = BookCacheService.getInstance().loadCacheData(activity, LAST_DATA_KEY, Const._1_HOUR, new TypeToken<List<Book>>() {
						});
						// A null result from the cache (nothing stored within the hour) sends the
						// request to the service. Only a fresh page is written back to the cache.
						if (pageData == null) {
							pageData = nss.searchBookMostStar(null, author.getId(), null, page, Const.PAGE_SIZE_10, lastDocument);
							if(pageData.getRows().size() > 0)
								lastDocument = pageData.getLast();
							BookCacheService.getInstance().saveCacheData(activity, LAST_DATA_KEY, pageData.getRows());
						}
						final List<Book> rows = pageData.getRows();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addDataItem(rows, false);
								recyclerViewAdapter.notifyDataSetChanged();
								showResult(true);
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					} else {
						// The dialog is also dismissed in finally, so this path dismisses it
						// twice.
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					}
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				} finally {
					progressDialog.dismiss();
					// This runs on the worker thread, so hideProgressBar posts the change to the
					// UI thread.
					hideProgressBar(progressSearchResult);
				}
			}
		};
		thread.start();
	}

	@Override
	public void onRefresh() {
		final Handler fetchNewsDone = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// The worker sets what to 0 only for a non-empty page; 1 means empty or
					// failed, and only the spinner is stopped.
					if (msg.what == 0) {
						List<Book> dataList = (List<Book>) msg.obj;
						// Walking backwards while inserting at index 0 keeps the server order. For
						// example, rows [A,B,C] go in as C, B, A and end up as A,B,C at the top.
						for (int i = dataList.size() - 1; i >= 0; i--) {
							addDataItem(dataList.get(i), true);
						}
						recyclerViewAdapter.notifyDataSetChanged();
						showResult(false);
					}
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				} finally {
					swipeLayout.setRefreshing(false);
				}
			}
		};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Page<Book> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
							.searchBookNewest(null, author.getId(), null, 1, Const.PAGE_SIZE_10, null);
					Message message = new Message();
					message.what = page.getRows().size() > 0 ? 0 : 1;
					message.obj = page.getRows();
					fetchNewsDone.sendMessage(message);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
					// Still messages the handler so its finally stops the refresh spinner.
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		});
		thread.start();
	}

	private void addDataItem(Book item, boolean first) {
		if (dataList == null) {
			return;
		}
		// contains relies on Book.equals, so a book already present is neither added again nor
		// moved to the top.
		if (dataList.contains(item)) {
			return;
		}
		if (first) {
			dataList.add(0, item);
		} else {
			dataList.add(item);
		}
	}

	private void addDataItem(List<Book> items, boolean first) {
		for (Book item : items) {
			addDataItem(item, first);
		}
	}

	/**
	 * Posts the change to the UI thread so worker threads can call it; any exception from posting
	 * is swallowed.
	 */
	private void hideProgressBar(final ProgressBar progress) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
		}
	}
}
