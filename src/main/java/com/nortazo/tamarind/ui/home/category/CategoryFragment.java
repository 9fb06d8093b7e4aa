/*
 * Shows a two-column grid of categories held in a static list that the adapter and every instance
 * of this fragment share, so data and scroll position survive the view being rebuilt. On resume,
 * if that list is empty, a worker thread loads the first page from a seven-day cache or else from
 * the search service, then appends the rows on the UI thread. Reaching the bottom of the grid
 * loads the next page using the last document snapshot as a cursor. Pull-to-refresh fetches page
 * one again and inserts unseen items at the top. The loadingMore flag, cleared through a
 * main-thread Handler, allows only one bottom-of-list load at a time.
 */
package com.nortazo.tamarind.ui.home.category;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.home.category.listview.CategoryParentAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The scroll state is static, so it outlives this fragment instance. The state saved in
     * onPause is restored into the next view built.
     */
    private RecyclerView.LayoutManager  recyclerViewLayoutManager;
    private CategoryParentAdapter recyclerViewAdapter;
    private static Parcelable recyclerViewState;

	private CategoryViewModel viewModel;
	private View root;
	private Activity activity;
	
	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private AlertDialog progressDialog;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Page number of the last page loaded; the scroll loader increments it before each request and
	 * fetchDataList resets it to 1.
	 */
	private int page = 1;
	private boolean loadingMore = false;
	/**
	 * Cursor handed to searchCategory for the next page; it only moves when a response has rows,
	 * so an empty page leaves it where it was.
	 */
	private DocumentSnapshot last;
	private Gson gson = new Gson();
	/**
	 * Static, so every fragment instance and its adapter share it; once filled, fetchDataList
	 * skips loading and the grid is rebuilt from memory.
	 */
	private static List<Category> dataList = new ArrayList<Category>();;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        root = inflater.inflate(R.layout.fragment_category, container, false);
		activity = getActivity();
		init(root);
		return root;
    }

	private void init(View root) {
		loadAds(root);
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		swipeLayout = root.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);
		initDataList(root);
		// If the static list already holds data from an earlier view, it is shown at once, before
		// onResume runs.
		showResult();
	}

	/**
	 * Rebinds the adapter to the shared list and shows the result layout, or hides the layout
	 * while the list is empty.
	 */
	private void showResult() {
		if(CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
		} else {
			recyclerViewAdapter.setDataList(dataList);
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
		}
	}
	private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Two items per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.activity, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new CategoryParentAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread from onCreateView, so handleMessage clears loadingMore on the
        // same thread that reads and sets it in the scroll listener.
        final Handler loadMoreHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				loadingMore = false;
			}
		};
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Load the next page once the list can no longer scroll down
				if (!recyclerView.canScrollVertically(1) && !loadingMore) {
					// Set before the thread starts so further scroll-state changes at the bottom
					// do not start a second request.
					loadingMore = true;
					new Thread() {
						public void run() {
							try {
								// The pre-increment means the first bottom-of-list load asks for
								// page 2, with PAGE_SIZE_1000 rows and the current cursor.
								final Page<Category> rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, ++page, Const.PAGE_SIZE_1000, last);
								if(rs.getRows().size() > 0) {
									last = rs.getLast();
								}
								// dataList is filled and the adapter notified on the UI thread.
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										addDataItem(rs.getRows(), false);
										recyclerViewAdapter.notifyDataSetChanged();;
										showResult();
									}
								});
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
							} finally {
								// Runs after success or failure, so a failed load can be retried
								// by scrolling to the bottom again.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					}.start();
				}
			}
		});
		try {
			// Applies the position saved by an earlier onPause, possibly from another fragment
			// instance; a failure is only logged.
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
		}
    }

	/**
	 * getActiveNetworkInfo returns null when no network is active; fetchDataList treats that as
	 * offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public void onPause() {
        super.onPause();

		try {
			// Saved to the static field so the next view built, even by a new fragment instance,
			// can restore it.
			recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
		}
    }

    @Override
    public void onResume() {
        super.onResume();
		// Runs on every resume; fetchDataList returns at once when the list already has items.
		fetchDataList();
    }

	private void fetchDataList() {
		if(!CollectionUtils.isEmpty(dataList)) {
			return;
		}
		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					if(getNetwork(getActivity()) == null) {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					} else {
						// Reset so that the next bottom-of-list load asks for page 2.
						page = 1;
						// Reads the cached rows under this key, limited by Const.SEVEN_DAY; on a
						// null result page 1 is fetched with 40 rows and its rows are saved back
						// under the same key.
						Page<Category> rs = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_CATEGORY", Const.SEVEN_DAY, new TypeToken<List<Category>>() {});
						if(rs == null) {
							rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, page, Const.PAGE_SIZE_40, last);
							BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_CATEGORY", rs.getRows());
						}
						final List<Category> rows = rs.getRows();
						// Like the scroll loader, the cursor is only updated when rows came back.
						if(rs.getRows().size() > 0) {
							last = rs.getLast();
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addDataItem(rows, false);
								recyclerViewAdapter.notifyDataSetChanged();
								showResult();
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					}
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
				} finally {
					// Runs for both the offline and the loaded branch; hideProgressBar posts to
					// the UI thread because this is a worker thread.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// Created on the main thread, so it may touch views; what 0 carries rows to insert, what 1
		// means empty or failed, and either way refreshing stops in finally.
		final Handler fetchNewsDone = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						List<Category> list = (List<Category>) msg.obj;
						// Now we add them one by one, inserting at the top.
						for (int count = list.size() - 1; count >= 0; count--) {
							final Category entry = list.get(count);
							addDataItem(entry, true);
						}
						recyclerViewAdapter.notifyDataSetChanged();
						showResult();
					}
				} catch(Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
				} finally {
					swipeLayout.setRefreshing(false);
				}
			}
		};
		Thread fetchNewsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Always page 1 with a null cursor, and it leaves the page and last fields
					// untouched, so the scroll loader continues from where it was.
					Page<Category> rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, 1, Const.PAGE_SIZE_40, null);

					Message msg = new Message();
					msg.what = rs.getRows().size() > 0 ? 0 : 1;
					msg.obj = rs.getRows();
					fetchNewsDone.sendMessage(msg);
					return;
				} catch(Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		});
		fetchNewsThread.start();

	}

	/**
	 * Duplicates are found with contains, so Category equality decides them and each call scans
	 * the whole list; a null list makes this a no-op.
	 */
	private void addDataItem(Category entry, boolean atTop) {
		if(dataList == null) return;
		if(! dataList.contains(entry)) {
			if(atTop) {
				dataList.add(0, entry);
			} else {
				dataList.add(entry);
			}
		}
	}
	/**
	 * Keeps response order only when appending; with atTop set it would reverse the rows, which is
	 * why onRefresh walks its list backwards itself.
	 */
	private void addDataItem(List<Category> li, boolean atTop) {
		for(int count = 0; count < li.size(); count++) {
			final Category entry = li.get(count);
			addDataItem(entry, atTop);
		}
	}

    /**
     * Posts the change to the UI thread so it can be called from a worker thread; any exception
     * from posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch(Exception e) {}
    }
	private void loadAds(View root) {
		// No banner is set up when ConfigCacheService.isFilterCopyright returns true for the
		// current app version.
		if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
			return;
		}
		FrameLayout adContainerView = root.findViewById(R.id.adViewContainerBottom);
		BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerView, R.string.tamarind_home_category_bottom);
		bannerAdsInstance.setup();
	}

}
