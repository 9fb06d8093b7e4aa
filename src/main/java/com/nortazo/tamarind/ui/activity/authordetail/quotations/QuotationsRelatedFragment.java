/*
 * Lists the quotations linked to one author in a one-column list and pages through them from the
 * Firebase search service. The first page is loaded in onResume through a one-hour cache keyed by
 * author id; reaching the list bottom loads the next page using the page counter and the
 * lastDocument cursor; a pull-to-refresh fetches page 1 again and puts unseen rows on top. Network
 * work runs on plain threads, and changes to dataList and the adapter are posted back to the UI
 * thread. addDataItem is the only method here that adds to dataList, and it drops rows already
 * present.
 */
package com.nortazo.tamarind.ui.activity.authordetail.quotations;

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
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class QuotationsRelatedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View root;
    private Activity activity;
    private QuotationsRelatedViewModel viewModel;

    /**
     * One-based page index: the first load resets it to 1, and each load-more request increments
     * it first, so the first one asks for page 2.
     */
    private int page = 1;
    /**
     * Blocks overlapping load-more requests; set on the UI thread when one starts and cleared by
     * loadMoreHandler after its thread ends.
     */
    private boolean loadingMore = false;
    /**
     * Snapshot of the last row of the most recent non-empty page, handed back to the service as
     * the cursor for the next page.
     */
    private DocumentSnapshot lastDocument = null;

    private Gson gson = new Gson();

    private Author author;
    /**
     * Backing list for the adapter, given to it at creation and again through setDataList in
     * showResult.
     */
    private List<Quotations> dataList = new ArrayList<>();
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult, progressLoadMore;
    private AlertDialog progressDialog;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private QuotationsAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll state saved in onPause and restored in initDataList, so a recreated view reopens at
     * the same place.
     */
    private Parcelable recyclerViewState;

    public QuotationsRelatedFragment() {
    }

    public QuotationsRelatedFragment(Author author) {
        this.author = author;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(QuotationsRelatedViewModel.class);
        root = inflater.inflate(R.layout.fragment_quotations_related, container, false);
        // activity is set before init, because initDataList builds the layout manager and adapter
        // with it.
        activity = getActivity();

        init(root);
        return root;
    }

    private void init(View view) {
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);

        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(view);
        // With the list still empty this hides the result area without the no-data text; rows
        // arrive later from onResume.
        showResult(false);
    }

    /**
     * Only the first load passes true, so only it shows the no-data text on an empty result or
     * hides it on a filled one; load-more and refresh leave that text alone.
     */
    private void showResult(boolean showNoDataMessage) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }

        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view) {
        // one-column grid layout manager
        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // specify an adapter
        recyclerViewAdapter = new QuotationsAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the UI thread, so handleMessage runs there; it hides the footer progress and
        // clears loadingMore once the worker below finishes.
        Handler loadMoreHandler = new Handler() {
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

                // canScrollVertically(1) is false once the list is at its bottom. A scroll state
                // change there starts a request and advances page unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // page is advanced before the request, and the cursor from the
                                // previous page makes the service continue after the rows already
                                // shown.
                                Page<Quotations> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null, ++page,
                                                Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);

                                // An empty page keeps the old cursor.
                                if (pageResult.getRows().size() > 0) {
                                    lastDocument = pageResult.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem(pageResult.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                            } finally {
                                // Sent from finally, so loadingMore clears after failures too.
                                // This message and the runnable above both go to the main looper
                                // in that order, so the rows are added before another load can
                                // start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }

                        }

                    }.start();
                }
            }

        });

        // Restores the saved scroll position once the adapter is attached; a failure is only
        // logged.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no network is active, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Kept on the fragment, which outlives its view, for initDataList to restore.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once when rows are already present.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Created here and dismissed in the worker's finally block.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(getActivity());

                    if (network != null) {
                        // Assigns the field; the local Page declared below hides it, hence
                        // QuotationsRelatedFragment.this.page in the query.
                        page = 1;
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        String cacheKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAILAUTHOR_DETAIL" + author.getId();
                        // The TypeToken tells the cache how to rebuild the stored rows as a list
                        // of Quotations; a null result sends the code to the service.
                        Page page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR,
                                new TypeToken<List<Quotations>>() {
                                });

                        if (page == null) {
                            page = service.searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null,
                                    QuotationsRelatedFragment.this.page,
                                    Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);

                            if (page.getRows().size() > 0) {
                                lastDocument = page.getLast();
                            }
                            // Only the rows are cached, under the per-author key.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }

                        final List<Quotations> rows = page.getRows();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true here lets an empty result show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        // No network: an error dialog is posted to the UI thread instead of
                        // loading.
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, so the spinner is hidden even after an exception;
                    // hideProgressBar posts that change to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // A what of 0 carries a non-empty page in obj; 1 means no rows or a failed request and
        // only stops the spinner.
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Quotations> dataList = (List<Quotations>) msg.obj;
                        // Walking backwards while inserting at index 0 keeps page order on top:
                        // rows A, B, C over old list X give C,X then B,C,X then A,B,C,X. Rows
                        // already present are skipped.
                        for (int i = dataList.size() - 1; i >= 0; i--) {
                            Quotations data = dataList.get(i);
                            addDataItem(data, true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();

                        showResult(false);
                    }

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the pull-to-refresh spinner whatever the outcome.
                    swipeLayout.setRefreshing(false);
                }
            }
        };


        new Thread(new Runnable() {
            public void run() {
                try {
                    // Always page 1 with no cursor, so page and lastDocument are left for
                    // load-more.
                    Page<Quotations> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null, 1,
                                    Const.PAGE_SIZE_10, null, SearchMode.ALMOST);

                    Message msg = new Message();
                    msg.what = pageResult.getRows().size() > 0 ? 0 : 1;
                    msg.obj = pageResult.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // Sends 1 so the handler still stops the spinner.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    private void addDataItem(Quotations data, boolean addToTop) {
        if (dataList == null) {
            return;
        }

        // Duplicates are judged by Quotations.equals, so a repeated row from refresh or paging is
        // not added twice.
        if (dataList.contains(data)) {
            return;
        }

        if (addToTop) {
            dataList.add(0, data);
        } else {
            // add to bottom
            dataList.add(data);
        }
    }

    /**
     * The parameter hides the field. Each row goes through the single-item version; with addToTop
     * true, rows A, B would end up as B, A on top, which is why onRefresh iterates itself instead.
     */
    private void addDataItem(List<Quotations> dataList, boolean addToTop) {
        for (Quotations data : dataList) {
            addDataItem(data, addToTop);
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from a worker; any exception while
     * posting is dropped.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

}
