/*
 * Shows a grid of public user collections, newest first, and pages through them. When the fragment
 * resumes with an empty list, a background thread loads the first page, from a 15-minute cache or
 * from the search service. Scrolling to the bottom fetches the next page using the page counter
 * and the lastDocument cursor. Swipe-to-refresh refetches page 1 and puts unseen items on top.
 * Every result goes through addDataItem on the UI thread, which skips duplicates, and then
 * showResult rebinds the adapter and toggles which views are visible.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.recent;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private RecentViewModel viewModel;
	private View root;
	private Activity activity;

	private SwipeRefreshLayout swipeLayout;
	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private TextView txtNoData;
	private ProgressBar progressLoadMore;

	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	private RecyclerView recyclerView;
	private UserCollectionAdapter recyclerViewAdapter;
	/**
	 * Captured in onPause and applied in initDataList, so the scroll position survives the view
	 * being recreated.
	 */
	private Parcelable recyclerViewState;

	private AlertDialog progressDialog;
	/**
	 * Incremented before each load-more request and reset to 1 by fetchDataList, so the first
	 * scroll after the initial load asks for page 2.
	 */
	private int page = 1;
	/**
	 * Query cursor taken from the last non-empty page; it is passed to load-more requests but not
	 * to refresh.
	 */
	private DocumentSnapshot lastDocument = null;
	/**
	 * Set while a load-more request runs, so further scroll events don't start overlapping
	 * requests.
	 */
	private boolean isLoadingMore = false;

	/**
	 * Shared with the adapter and mutated only from UI-thread code, either through runOnUiThread
	 * or through Handlers created on the main thread.
	 */
	private List<UserCollection> dataList = new ArrayList<>();
	private Gson gson = new Gson();

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
		root = inflater.inflate(R.layout.fragment_user_book_recent, container, false);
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
		// With an empty list this only hides the result layout; with a retained non-empty list it
		// rebinds the adapter right away.
		showResult(false);
	}

	/**
	 * lastProcess is true only when the initial load finishes, so the no-data text is shown or
	 * hidden only then, not after scroll or refresh results.
	 */
	private void showResult(boolean lastProcess) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (lastProcess) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// Drops cached item views before the full rebind, so no view bound to the old data is
			// reused.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);
			if (lastProcess) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);

		// Tablets get four columns and phones two, matching the larger page size getPageSize picks
		// for tablets.
		int numCol = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
		recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, numCol);
		recyclerView.setLayoutManager(recyclerViewLayoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
		recyclerView.setAdapter(recyclerViewAdapter);

		// Created on the main thread, so the worker's finally block resets the flag and hides the
		// spinner on the UI thread even when the request fails.
		Handler fetchDataDone = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				isLoadingMore = false;
			}
		};

		// Load the next page once the list can no longer scroll down
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Also true when the list is shorter than the screen, so any scroll state change
				// then starts a load.
				if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
					isLoadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							try {
								INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
								Page<UserCollection> pageData =
										newsSearchService.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, ++page, getPageSize(), lastDocument);
								// An empty page keeps the previous cursor.
								if (pageData.getRows().size() > 0) {
									lastDocument = pageData.getLast();
								}

								activity.runOnUiThread(new Runnable() {
									public void run() {
										addDataItem(pageData.getRows(), false);
										recyclerViewAdapter.notifyDataSetChanged();
										showResult(false);
									}
								});
							} catch (Exception ex) {
								Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
							} finally {
								fetchDataDone.sendEmptyMessage(0);
							}
						}
					}.start();
				}
			}
		});

		try {
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Returns null when there is no active network, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null) {
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchDataList();
	}

	private void fetchDataList() {
		// Returning to the fragment with data already loaded does not refetch.
		if (!CollectionUtils.isEmpty(dataList)) {
			return;
		}

		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					NetworkInfo network = getNetwork(activity);
					if (network != null) {
						page = 1;
						INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

						// On a cache hit the rows are used as they are, and lastDocument and the
						// service are not touched.
						String cacheKey = "LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION;
						Page<UserCollection> pageData = BookCacheService.getInstance()
								.loadCacheData(activity, cacheKey, Const._15_MINUTES, new TypeToken<List<UserCollection>>() {
								});
						// A null result means there is no usable cached page within 15 minutes, so
						// page 1 is fetched and its rows are cached.
						if (pageData == null) {
							pageData = newsSearchService.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, page, getPageSize(), lastDocument);
							if (pageData.getRows().size() > 0) {
								lastDocument = pageData.getLast();
							}
							BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageData.getRows());
						}
						final List<UserCollection> rows = pageData.getRows();

						activity.runOnUiThread(new Runnable() {
							public void run() {
								addDataItem(rows, false);
								recyclerViewAdapter.notifyDataSetChanged();
								// Passing true lets the no-data text appear if the load produced
								// nothing.
								showResult(true);
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					} else {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					}
				} catch (Exception ex) {
					Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
					// The list may still be empty after a failure, so showResult(true) decides
					// whether to show the no-data text.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showResult(true);
						}
					});
				} finally {
					// Runs on both the online and offline paths; hideProgressBar posts the
					// visibility change to the UI thread.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// what 0 carries a non-empty row list; what 1 means empty or failed, and then only the
		// refresh spinner is stopped.
		Handler fetchNewsDone = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						List<UserCollection> news = (List<UserCollection>) msg.obj;
						// Walking backwards while inserting at index 0 keeps the server order on
						// top. For rows [A, B, C], C goes in, then B, then A, and the list starts
						// A, B, C. Rows already present are skipped.
						for (int i = news.size() - 1; i >= 0; i--) {
							addDataItem(news.get(i), true);
						}

						recyclerViewAdapter.notifyDataSetChanged();
						showResult(false);
					}
				} catch (Exception ex) {
					Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
				} finally {
					// Stops the swipe spinner whatever happened in the merge.
					swipeLayout.setRefreshing(false);
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
					// Always page 1 with no cursor, so refresh is independent of the page and
					// lastDocument state used by load-more.
					Page<UserCollection> pageData = newsSearchService.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, 1, getPageSize(), null);

					Message msg = new Message();
					msg.what = pageData.getRows().size() > 0 ? 0 : 1;
					msg.obj = pageData.getRows();
					fetchNewsDone.sendMessage(msg);
				} catch (Exception ex) {
					Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Duplicates are detected with UserCollection's equals, so an item already in the list keeps
	 * its position.
	 */
	private void addDataItem(UserCollection userCollection, boolean isInsertFirst) {
		if (dataList == null) {
			return;
		}
		if (dataList.contains(userCollection)) {
			return;
		}
		if (isInsertFirst) {
			dataList.add(0, userCollection);
		} else {
			dataList.add(userCollection);
		}
	}

	private void addDataItem(List<UserCollection> userCollectionList, boolean isInsertFirst) {
		for (UserCollection userCollection : userCollectionList) {
			addDataItem(userCollection, isInsertFirst);
		}
	}

	/**
	 * Any exception from posting to the UI thread is swallowed.
	 */
	private void hideProgressBar(ProgressBar progressBar) {
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Tablets use Const.PAGE_SIZE_20 and others Const.PAGE_SIZE_15, with 15 also used if resources
	 * can't be read.
	 */
	private int getPageSize() {
		try {
			return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
		} catch (Exception ex) {
			return Const.PAGE_SIZE_15;
		}
	}
}
