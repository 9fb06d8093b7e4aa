/*
 * Shows the signed-in user's favourite quotations in a one-column list. The list is loaded in
 * pages from the Firebase-backed search service on background threads, and the results are posted
 * back to the UI thread. onResume starts the first load only when the shared static list is empty,
 * and scrolling to the bottom fetches the next page from the stored cursor. A swipe refresh
 * fetches the first page again and puts new items at the top. Each page of favourite records is
 * turned into full Quotations by id, keeping the same order. The static list, cursor and scroll
 * state survive when the view is recreated, and a logout event clears the list and cursor so the
 * next resume reloads.
 */
package com.nortazo.tamarind.ui.favourite.quotations;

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
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.UserFavouriteQuotations;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteQuotationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private FavouriteQuotationsViewModel viewModel;

    private RecyclerView recyclerView;
    /**
     * These fields are static, so the list, cursor and scroll state outlive the view and are
     * shared by every instance of this fragment.
     */
    private static List<Quotations> dataList = new ArrayList<Quotations>();
    /**
     * Cursor for the next page: the last document of the most recent non-empty page, passed to the
     * service so the query continues after it. Only the logout handler sets it back to null.
     */
    private static DocumentSnapshot lastDocument;
    private ProgressBar progressSearchResult;
    /**
     * Written in onPause and read back in initDataList, so a newly built view reopens at the
     * previous scroll position.
     */
    private static Parcelable recyclerViewState;
    private TextView txtNoData;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ProgressBar progressLoadMore;
    /**
     * A new dialog is created by each fetchDataList call, and that load dismisses it when it
     * finishes.
     */
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;
    private QuotationsAdapter recyclerViewAdapter;
    /**
     * fetchDataList sets this to 0 and each load-more pre-increments it. So the first
     * bottom-of-list fetch asks for page 1, the next for page 2.
     */
    private int page = 0;
    private Activity activity;
    private Gson gson = new Gson();
    private SwipeRefreshLayout swipeLayout;
    private View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(FavouriteQuotationsViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_quotations, container, false);

        this.activity = getActivity();

        // Has to run after activity is assigned, because initDataList passes activity to the
        // layout manager and the adapter.
        this.init(root);

        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        // The fragment is its own listener, so a pull-down gesture calls onRefresh.
        swipeLayout.setOnRefreshListener(this);
        this.initDataList(root);
        // With false, an empty list only hides the result layout and leaves txtNoData as it is.
        // The empty message is shown only by the first load through fetchDataList.
        this.showResult(false);
    }

    /**
     * An empty list hides the results. Otherwise the list is handed to the adapter, the recycled
     * view pool is cleared so no old holders are reused, and the results are shown. updateLayout
     * decides whether txtNoData is also toggled, and only fetchDataList passes true.
     */
    private void showResult(boolean updateLayout) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (updateLayout) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(this.dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (updateLayout) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid a single column.
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter is given the static list itself, so items added later appear once the
        // adapter is notified.
        recyclerViewAdapter = new QuotationsAdapter(activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Load the next page when the list is scrolled to the bottom
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false when nothing remains below. The check runs on
                // every scroll-state change, so each change that happens at the bottom starts
                // another fetch thread.
                if (!recyclerView.canScrollVertically(1)) {

                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                List<Quotations> quotationsList = new ArrayList<Quotations>();
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    // ++page follows fetchDataList's page 0. lastDocument tells
                                    // the service where the previous page ended.
                                    Page<UserFavouriteQuotations> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), ++page, getPageSize(), lastDocument);
                                    quotationsList = convertFavouriteQuotationsToQuotations(resultPage.getRows());
                                    // The cursor moves only on a non-empty page. Once the end is
                                    // reached, later scrolls keep querying from the same last
                                    // document and add nothing new.
                                    if (resultPage.getRows().size() > 0) {
                                        lastDocument = resultPage.getLast();
                                    }
                                }

                                // quotationsList is reassigned above, so the anonymous Runnable
                                // needs this final copy to capture it.
                                final List<Quotations> fetchedList = quotationsList;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends at the end; addDataItem skips items the list
                                        // already contains.
                                        addDataItem(fetchedList, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            // Restore the scroll position saved in onPause
            if (recyclerViewState != null) {
                // Wrapped so that a saved state the layout manager cannot apply is only logged and
                // the view still opens.
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and fetchDataList treats that
     * null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Kept in a static field so the next view instance, which has a new layout
                // manager, can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once while the list already holds
        // items.
        this.fetchDataList();
    }

    private void fetchDataList() {
        // Because dataList is static, a recreated fragment reuses the items it already loaded
        // instead of querying again.
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        this.progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo != null) {
                        // Resets the page index so a later load-more asks for page 1; lastDocument
                        // is left as it is.
                        page = 0;

                        List<Quotations> quotationsList = new ArrayList<Quotations>();
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            Page<UserFavouriteQuotations> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            quotationsList = convertFavouriteQuotationsToQuotations(resultPage.getRows());
                            if (resultPage.getRows().size() > 0) {
                                lastDocument = resultPage.getLast();
                            }
                        }
                        final List<Quotations> fetchedList = quotationsList;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedList, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true makes txtNoData visible when this first load finds nothing.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // The offline path dismisses the dialog, then posts the no-internet dialog
                        // to the UI thread; the finally block dismisses again and hides the
                        // spinner.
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
                    // Runs on every path, including exceptions. hideProgressBar posts to the UI
                    // thread because this is a worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Created on the main thread, so its messages are handled there. what 0 means rows were
        // found; any other value only reaches the finally block, which stops the refresh
        // indicator.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Quotations> list = (List<Quotations>) msg.obj;
                        // Walks backward while inserting at index 0, so fetched [A, B, C] becomes
                        // C at 0, then B at 0, then A at 0. That leaves A, B, C on top in fetched
                        // order. Items already present are skipped, and nothing is removed.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Quotations quotations = list.get(i);
                            addDataItem(quotations, true);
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

        Thread doBackgroundThreadProcessing = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Quotations> quotationsList = new ArrayList<Quotations>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // Always page 0 with a null cursor, so a refresh reads the first page from
                        // the start and does not change page or lastDocument.
                        Page<UserFavouriteQuotations> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), 0, getPageSize(), null);
                        quotationsList = convertFavouriteQuotationsToQuotations(resultPage.getRows());
                    }

                    Message message = new Message();
                    // 1 marks an empty result, which the handler does not add to the list.
                    message.what = (quotationsList.size() > 0) ? 0 : 1;
                    message.obj = quotationsList;
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // Sends 1 on failure too, so the handler still runs its finally block and
                    // stops the refresh spinner.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        doBackgroundThreadProcessing.start();
    }

    /**
     * Duplicates are found with List.contains, which compares by equals. An item equal to one
     * already listed is dropped, whichever end it was meant for.
     */
    private void addDataItem(Quotations item, boolean isInsertFirst) {
        if (this.dataList == null) {
            return;
        }
        if (!this.dataList.contains(item)) {
            if (isInsertFirst) {
                this.dataList.add(0, item);
            } else {
                this.dataList.add(item);
            }
        }
    }

    private void addDataItem(List<Quotations> list, boolean isInsertFirst) {
        for (Quotations item : list) {
            this.addDataItem(item, isInsertFirst);
        }
    }

    /**
     * Any exception from posting to the UI thread, such as one caused by a missing activity, is
     * ignored.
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
     * Keeps the favourite rows' order by collecting their quotation ids in sequence. A null or
     * empty input returns a new empty list without calling the service.
     */
    private List<Quotations> convertFavouriteQuotationsToQuotations(List<UserFavouriteQuotations> favouriteQuotationsList) throws Exception {
        if (CollectionUtils.isEmpty(favouriteQuotationsList)) {
            return new ArrayList<Quotations>();
        }
        List<String> quotationsIdList = new ArrayList<String>();
        for (UserFavouriteQuotations favouriteQuotations : favouriteQuotationsList) {
            quotationsIdList.add(favouriteQuotations.getQuotationsId());
        }

        // Get all list collection with the same ID and order
        List<Quotations> quotationsList = convertQuotationsIdToQuotations(quotationsIdList);
        return quotationsList;
    }

    /**
     * Results are matched back by id, so the output follows quotationsIdList's order, not the service's
     * order. An id with no match leaves a null at its position. A repeated id yields the same
     * quotation twice.
     */
    private List<Quotations> convertQuotationsIdToQuotations(List<String> quotationsIdList) throws Exception {
        // One service call fetches every id at once. The map below then puts each result back in
        // id order.
        List<Quotations> fetchedQuotations = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getQuotations(quotationsIdList);
        Map<String, Quotations> quotationsById = new HashMap<String, Quotations>();
        for (Quotations c : fetchedQuotations) {
            quotationsById.put(c.getId(), c);
        }

        List<Quotations> quotationsList = new ArrayList<Quotations>();
        for (String quotationsId : quotationsIdList) {
            quotationsList.add(quotationsById.get(quotationsId));
        }
        return quotationsList;
    }

    /**
     * All three paths return Const.PAGE_SIZE_10, so the tablet flag does not change the size. The
     * catch covers resources being unavailable, for example when the fragment is detached.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return (isTablet) ? Const.PAGE_SIZE_10 : Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so logout events are received only while the fragment
        // is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list is cleared only when a cursor exists, meaning at least one non-empty page was
        // loaded. Once it is cleared, the next onResume finds the list empty and fetches again.
        if (lastDocument != null) {
            dataList.clear();
            lastDocument = null;
        }
    }
}
