/*
 * Shows a grid of public user collections ranked by stars, loaded from the Firebase-backed search
 * service in pages. On resume the first page comes from a one-day cache or the service, scrolling
 * to the bottom appends the next page, and swipe-to-refresh puts new first-page rows at the top.
 * Network work runs on plain threads, and results go back to the main thread through runOnUiThread
 * or Handlers. The shared dataList, page counter and lastDocument cursor carry paging state
 * between these paths, and addDataItem drops rows already in the list.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.top;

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

public class TopFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private TopViewModel viewModel;

    private View root;
    private LinearLayout layoutSearchResult;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout manager state saved in onPause and restored in initDataList, so the scroll position
     * survives the view being rebuilt while the fragment instance lives.
     */
    private Parcelable recyclerViewState;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private Activity activity;
    private AlertDialog progressDialog;
    private UserCollectionAdapter recyclerViewAdapter;

    /**
     * Page number sent with each request; reset to 1 by the initial fetch and incremented before
     * each load-more.
     */
    private int page = 1;
    /**
     * True while a load-more request is running. Only read and written on the main thread.
     */
    private boolean loadingMore = false;
    /**
     * Cursor passed to the service for the next page; updated only when a page returns at least
     * one row.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Backing list shared with the adapter; every path adds rows through addDataItem, which skips
     * duplicates.
     */
    private List<UserCollection> dataList = new ArrayList<UserCollection>();
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(TopViewModel.class);
        root = inflater.inflate(R.layout.fragment_user_book_top, container, false);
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
        showResult(false);
    }

    /**
     * Syncs the views with dataList: an empty list hides the results layout, otherwise the adapter
     * gets the list and is redrawn. Only when isRework is true does the "no data" text change, so
     * load-more and refresh never show or hide it; only fetchDataList and its error path pass
     * true.
     */
    private void showResult(boolean isRework) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(LinearLayout.GONE);
            if (isRework) {
                txtNoData.setVisibility(TextView.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool before notifyDataSetChanged makes every cell bind
            // fresh instead of reusing cached holders.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(LinearLayout.VISIBLE);

            if (isRework) {
                txtNoData.setVisibility(TextView.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // Four columns on tablets and two otherwise, chosen by the isTablet boolean resource.
        int numberOfColumns = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, numberOfColumns));

        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so handleMessage runs there; it is the single place that
        // clears loadingMore and hides the load-more spinner.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The page is advanced before the request, so the first load-more
                                // asks for page 2 together with the cursor from the previous page.
                                page++;
                                Page<UserCollection> pagingData = null;
                                pagingData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, page,
                                                getPageSize(), lastDocument);
                                final List<UserCollection> rows = pagingData.getRows();
                                // save last document
                                if (pagingData.getRows().size() > 0) {
                                    lastDocument = pagingData.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Sent in finally so that loadingMore is reset and the spinner
                                // hidden whether the request succeeded or threw; without it,
                                // load-more would stop after the first failure.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();

                }
            }
        });
        try {
            // restore paging
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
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
        // Called on every resume, but fetchDataList returns early once dataList holds rows, so
        // later resumes do not reload.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // Dismissed in both the offline branch and the finally block of the loader thread.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);
                    // With no active network the branch below shows the no-internet dialog and
                    // skips both the cache and the service.
                    if (networkInfo != null) {
                        page = 1;
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        final String cacheIdentity = "LAST_DATA_RELATED_TOP_"
                                + RelatedTypeEnum.USER_COLLECTION;
                        // Looks up the first page stored under a fixed key for user-collection top
                        // data, passing Const.ONE_DAY and the list type for Gson. A null result
                        // sends the code to the service for page 1, and those rows are then
                        // written back under the same key.
                        Page<UserCollection> pagingData = BookCacheService.getInstance().loadCacheData(activity,
                                cacheIdentity, Const.ONE_DAY, new TypeToken<List<UserCollection>>() {
                                });
                        if (pagingData == null) {
                            pagingData = searchService.searchUserCollectionMostStar(null, null,
                                    PublicAccessEnum.public_mode, page, getPageSize(), lastDocument);
                            if (pagingData.getRows().size() > 0) {
                                lastDocument = pagingData.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, cacheIdentity, pagingData.getRows());
                        }
                        final List<UserCollection> rows = pagingData.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets showResult show the "no data" text when the
                                // first load yields nothing.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure showResult(true) still runs, so an empty list shows the
                            // "no data" text instead of a blank screen.
                            showResult(true);
                        }
                    });
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onRefresh() {
        // Runs on the main thread. what 0 carries the non-empty row list, while what 1 means no
        // rows or a failed request and only stops the refresh indicator in finally.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            List<UserCollection> tmpList = (List<UserCollection>) msg.obj;
                            // Rows are inserted at index 0 from last to first so they keep their
                            // order at the top. With rows [A,B,C] and list [B,D]: C gives [C,B,D],
                            // B is skipped as a duplicate, and A gives [A,C,B,D].
                            for (int i = tmpList.size() - 1; i >= 0; i--) {
                                addDataItem(tmpList.get(i), true);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(false);
                            break;
                        default:
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Refresh always asks for page 1 with a null cursor and leaves page and
                    // lastDocument untouched, so load-more keeps its own position.
                    Page<UserCollection> pagingData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, 1,
                                    getPageSize(), null);
                    Message mess = new Message();
                    mess.what = pagingData.getRows().size() > 0 ? 0 : 1;
                    mess.obj = pagingData.getRows();
                    fetchNewsDone.sendMessage(mess);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        thread.start();
    }

    /**
     * Duplicates are detected with List.contains, so UserCollection.equals decides which rows are
     * kept. A null list makes this a no-op.
     */
    private void addDataItem(UserCollection item, boolean firstPosition) {
        if (dataList == null) {
            return;
        } else if (dataList.contains(item)) {
            return;
        }
        if (firstPosition) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(List<UserCollection> tmpList, boolean firstPosition) {
        for (UserCollection tmpItem : tmpList) {
            addDataItem(tmpItem, firstPosition);
        }
    }

    /**
     * Posts the hide to the main thread so it can be called from worker threads; any exception
     * from runOnUiThread is swallowed.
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

    /**
     * Twenty rows per page on tablets and fifteen otherwise. The fallback of fifteen covers
     * getResources throwing when the fragment is no longer attached to a context.
     */
    private int getPageSize() {
        try {
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception ex) {
            // do nothing
        }
        return Const.PAGE_SIZE_15;
    }

}
