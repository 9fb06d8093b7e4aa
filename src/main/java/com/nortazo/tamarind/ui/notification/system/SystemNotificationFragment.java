/*
 * Shows system notifications in a pull-to-refresh list that pages as it is scrolled. onResume
 * calls fetchDataList, which only runs when the shared list is empty: on a worker thread it loads
 * the cached first page, or queries the service and caches the rows. Reaching the bottom fetches
 * the page after lastDocument, and pull-to-refresh fetches the first page again and puts new rows
 * on top. Worker threads hand results to the main thread through runOnUiThread or a Handler before
 * dataList or the adapter are touched. EventBus delivers logout and scroll events between onStart
 * and onStop.
 */
package com.nortazo.tamarind.ui.notification.system;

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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Notification;
import com.nortazo.tamarind.model.NotificationTypeEnum;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.notification.listview.NotificationAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists system notifications. The data list, saved scroll state and paging cursor are static, so
 * they outlive this view and are shared by every instance.
 */
public class SystemNotificationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private NotificationAdapter recyclerViewAdapter;
    /**
     * Duplicates are filtered in addDataItem with contains, so Notification.equals decides what
     * counts as the same item; the adapter receives this same list object.
     */
    private static List<Notification> dataList = new ArrayList<>();
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private SystemNotificationViewModel viewModel;
    private Activity activity;
    private View root;
    /**
     * Written in onPause and read back in initDataList, so a later instance reopens at the same
     * scroll position.
     */
    private static Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private AlertDialog progressDialog;
    private FloatingActionButton btnMoveToTop;
    private ProgressBar progressLoadMore;
    /**
     * Paging cursor passed to searchNotification; it moves only when a service page returns rows,
     * and a logout event resets it to null.
     */
    private static DocumentSnapshot lastDocument;
    /**
     * Reset to 0 by fetchDataList and pre-incremented on each load-more, so the first
     * bottom-scroll asks for page 1, the next for page 2.
     */
    private int page = 0;
    /**
     * Set on the main thread when a load-more starts and cleared by loadMoreHandler after the
     * worker ends, so only one load-more runs at a time.
     */
    private boolean loadingMore = false;
    private Gson gson = new Gson();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(SystemNotificationViewModel.class);
        root = inflater.inflate(R.layout.fragment_notification, container, false);
        activity = getActivity();
        // activity must be set before init, because initDataList passes it to the layout manager
        // and adapter.
        init(this.root);

        return root;
    }

    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        swipeLayout =  root.findViewById(R.id.swipeLayout);
        // The fragment is its own listener, so a pull gesture calls onRefresh.
        swipeLayout.setOnRefreshListener(this);
        // Must run before showResult, which uses recyclerView and recyclerViewAdapter created
        // here.
        initDataList(root);
        // Shows rows already kept in the static list by an earlier instance; false leaves the
        // no-data text untouched.
        showResult(false);
        checkMoveToTopBtn();
    }


    /**
     * showNoData only controls whether txtNoData changes; with false the text keeps its current
     * visibility. A non-empty list is handed to the adapter, and the recycled view pool is cleared
     * before notifying so no old holders are reused.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData)
                txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData)
                txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A grid with one column, so items stack as a single vertical list.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity,
                1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new NotificationAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Built while onCreateView runs, so its messages are handled on the main thread and may
        // touch views. The worker sends to it from finally, so loadingMore is cleared after both
        // success and failure.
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
                // canScrollVertically(1) is false at the bottom edge, and then the next page after
                // lastDocument is loaded on a worker thread, unless one is still loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Asks for the page after lastDocument; ++page makes the request 1
                                // when the first load left page at 0.
                                Page<Notification> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchNotification(NotificationTypeEnum.system, null,
                                        ++page, getPageSize(), lastDocument);
                                // An empty page leaves the cursor alone, so the next bottom-scroll
                                // asks from the same point again, although page still grows.
                                if (searchResult.getRows().size() > 0)
                                    lastDocument = searchResult.getLast();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(searchResult.getRows(),false);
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
                // Posted on every scroll-state change, not only at the end; this fragment receives
                // it in onMessageEvent(OnScrollAtEndEvent) while started.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Saved state from onPause is applied to the new layout manager; any failure is only
            // logged.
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
                    // The jump is immediate, and the button is hidden 2000 ms later on the main
                    // looper.
                    recyclerView.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
     * Returns null when no network is active, and fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork;
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Kept in the static field, so the next instance restores it in initDataList.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once while the list has rows.
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list means data is already shown, so no new fetch or progress bar is
        // started.
        if (! CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity,R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo != null) {
                        // Resets paging so a later load-more starts again from page 1.
                        page = 0;
                        final String NOTIFICATION_STORE_KEY = "LAST_NOTIFICATION_DATA_" + NotificationTypeEnum.system.name();
                        // The key holds the type name, so each notification type has its own cache
                        // entry; a null result sends the code to the service.
                        Page<Notification> searchResult = BookCacheService.getInstance().loadCacheData(activity,NOTIFICATION_STORE_KEY, Const._15_MINUTES,
                                new TypeToken<List<Notification>>() {
                                });
                        if (searchResult == null) {
                            searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchNotification(NotificationTypeEnum.system, null,
                                    page, getPageSize(), lastDocument);
                            // As with load-more, only a page with rows moves the cursor; the rows
                            // are then cached under the same key.
                            if (searchResult.getRows().size() > 0)
                                lastDocument = searchResult.getLast();
                            BookCacheService.getInstance().saveCacheData(activity,NOTIFICATION_STORE_KEY, searchResult.getRows());
                        }
                        // Kept in a final local so the UI Runnable can read it.
                        final List<Notification> fetchedRows = searchResult.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedRows,false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true here, so an empty result makes the no-data text visible and
                                // a non-empty one hides it.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog title is passed as a resource name, not as text.
                                AppDialog.showDialog(activity,"title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // Posted to the UI thread by hideProgressBar, because this finally block runs
                    // on the worker.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }





    @Override
    public void onRefresh() {
        // Created in onRefresh on the main thread, so the list and views are updated there. what
        // is 0 when rows arrived and 1 when there are none or the fetch failed.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {

                    switch (msg.what) {
                        case 0:
                            List<Notification> fetchResult = (List<Notification>) msg.obj;
                            // Walks backwards and inserts each at index 0 so the page keeps its
                            // order on top: rows A, B, C go in as C, then B before it, then A,
                            // giving A, B, C. Rows already listed are skipped.
                            for (int i = fetchResult.size() - 1; i >= 0; i --) {
                                Notification notification = fetchResult.get(i);
                                addDataItem(notification,true);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(false);
                            break;
                        case 1:
                            break;
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the refresh spinner for both outcomes and after an exception.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread fetchNewTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<Notification> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchNotification(NotificationTypeEnum.system, null,
                            0, getPageSize(),null);

                    Message doneMessage = new Message();
                    doneMessage.what = searchResult.getRows().size() > 0 ? 0 : 1;
                    doneMessage.obj = searchResult.getRows();
                    fetchNewsDone.sendMessage(doneMessage);

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // Sends 1 so the handler still stops the spinner when the fetch throws.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        fetchNewTask.start();
    }

    private void addDataItem(Notification notification, boolean addFirst) {
        if (dataList == null)
            return;
        // contains scans the whole list, so each insert costs time that grows with the list
        // length.
        if(! dataList.contains(notification)) {
            if (addFirst)
                dataList.add(0,notification);
            else
                dataList.add(notification);
        }
    }

    /**
     * With addFirst false the rows keep their order at the end; with true each goes to the front,
     * which reverses them, so onRefresh loops backwards itself.
     */
    private void addDataItem(List<Notification> notifications, boolean addFirst) {
        for (Notification notification : notifications) {
            addDataItem(notification, addFirst);
        }
    }

    /**
     * Any exception while posting to the UI thread is ignored without logging.
     */
    private void hideProgressBar(ProgressBar progressBar) {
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
     * Both paths return Const.PAGE_SIZE_10; the isTablet lookup does not change the result.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, and only while the fragment is
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list is cleared only once a service page has set lastDocument. The cursor is reset
        // and the adapter told, and the empty list then makes the next onResume fetch again.
        if (lastDocument!= null) {
            dataList.clear();
            lastDocument = null;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events arrive only while the fragment is started.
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
            // canScrollVertically(-1) is false at the top edge, so the button is hidden there and
            // shown anywhere else.
            if (! recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
