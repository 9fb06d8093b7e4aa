/*
 * Shows the signed-in user's favourite collections in a grid, loading them in pages from the
 * Firebase-backed search service on background threads and posting the results to the UI thread.
 * onResume runs the first load only while the shared list is empty. Scrolling to the bottom
 * fetches the next page from the stored cursor. A swipe refresh fetches the first page again and
 * puts unseen items at the top. Favourite records are turned into their collections in favourite
 * order, dropping any that are missing or not public. The list, cursor and scroll position sit in
 * static fields, and a logout event clears the list and cursor.
 */
package com.nortazo.tamarind.ui.favourite.favouritecollection;

import android.annotation.SuppressLint;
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
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserFavouriteCollection;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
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

/**
 * init registers this fragment as the swipe layout's listener, so pulling down calls onRefresh.
 */
public class FavouriteCollectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private UserCollectionAdapter recyclerViewAdapter;
    private static Parcelable recyclerViewState;
    /**
     * these are static, so the list, cursor and scroll state outlive the view and the
     * fragment instance. A recreated fragment reuses the loaded items instead of fetching them
     * again.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    /**
     * Cursor passed to the service for the next page. It changes only when a page returns rows and
     * is set back to null on logout.
     */
    private static DocumentSnapshot lastDocument;
    private FavouriteCollectionViewModel viewModel;
    private View root;
    private AlertDialog progressDialog;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;
    /**
     * fetchDataList resets this to 0 and each load-more pre-increments it, so the first scroll
     * load asks for page 1.
     */
    private int page = 0;
    /**
     * Lets only one load-more thread run at a time. It is set on the UI thread before the thread
     * starts and cleared by loadMoreHandler after the thread ends.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();
    private Activity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(FavouriteCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_collection, container, false);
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

        // initDataList must run first, because showResult uses the recycler view and adapter it
        // creates.
        initDataList(view);
        // With isSearch false, an empty list hides the result layout but leaves the no-data text
        // as it was.
        showResult(false);
    }

    /**
     * Switches between the empty and filled states of the shared list. Only a first-load pass
     * (isSearch true) also shows or hides the no-data text, so load-more and refresh never touch
     * it.
     */
    private void showResult(boolean isSearch) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isSearch) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops cached item views so they are not reused for the new data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (isSearch) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // The isTablet resource flag picks four columns on tablets and two otherwise.
        int columnCount = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread, so its messages are handled there. It ends a load-more: it
        // hides the footer spinner and lets the next bottom scroll start a new load.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the user reached the bottom; the flag blocks a second thread while one is
                // running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            List<UserCollection> newDataList = null;
                            try {
                                newDataList = new ArrayList<>();
                                // A signed-out user gets an empty list, which still goes to the UI
                                // and ends the load.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    Page<UserFavouriteCollection> pageFavouriteCollection = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteCollection(null, FirebaseAuth.getInstance().getUid(), ++page, getPageSize(), lastDocument);
                                    newDataList = convertFavouriteCollectionToCollection(pageFavouriteCollection.getRows());
                                    // The check uses the raw favourite rows, not the filtered
                                    // collections, so a page whose collections were all dropped
                                    // still moves the cursor. An empty page keeps the old cursor.
                                    if (pageFavouriteCollection.getRows().size() > 0) {
                                        lastDocument = pageFavouriteCollection.getLast();
                                    }
                                }
                                // Copied to a final local so the UI-thread Runnable can capture
                                // it.
                                final List<UserCollection> loadedList = newDataList;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(loadedList, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Because this runs in finally, the flag is cleared and the
                                // spinner hidden even after an error; otherwise no further
                                // load-more could ever start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();

                }
            }
        });

        try {
            // Applies the scroll position saved in the last onPause to the new view, which is
            // built over the same static list.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no network is active, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        final ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // save RecyclerView state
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
        // Runs on every resume; fetchDataList returns at once if the static list already holds
        // items, even items loaded by an earlier fragment instance.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                List<UserCollection> newDataList = null;
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo != null) {
                        // A first load restarts the page count at 0, while lastDocument keeps
                        // whatever cursor was last stored.
                        page = 0;
                        newDataList = new ArrayList<>();
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            Page<UserFavouriteCollection> pageFavouriteCollection = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteCollection(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            newDataList = convertFavouriteCollectionToCollection(pageFavouriteCollection.getRows());
                            if (pageFavouriteCollection.getRows().size() > 0) {
                                lastDocument = pageFavouriteCollection.getLast();
                            }
                        }
                        final List<UserCollection> loadedList = newDataList;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(loadedList, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // isSearch is true here, so an empty result shows the no-data
                                // text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        // Offline: the error dialog is keyed by the title_error_no_internet name
                        // and must be shown on the UI thread.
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
                    // Hides the first-load spinner on every path, including offline and error.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onRefresh() {
        // Runs on the main thread. what 0 carries a non-empty list; any other value, meaning an
        // empty or failed fetch, only stops the refresh spinner in finally.
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<UserCollection> newDataList = (List) msg.obj;
                        // Walking backwards while inserting at index 0 keeps the fetched order at
                        // the top. Rows [A, B, C] insert C, then B in front of it, then A, giving
                        // A, B, C ahead of the old items. Items already in the list are skipped
                        // and stay where they were.
                        for (int i = newDataList.size() - 1; i >= 0; i--) {
                            addDataItem(newDataList.get(i), true);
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
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<UserCollection> newDataList = new ArrayList<>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // Asks for page 0 with no cursor, so the page counter and lastDocument
                        // used by load-more are left untouched.
                        Page<UserFavouriteCollection> pageFavouriteCollection = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteCollection(null, FirebaseAuth.getInstance().getUid(), 0, getPageSize(), null);
                        newDataList = convertFavouriteCollectionToCollection(pageFavouriteCollection.getRows());
                    }
                    Message msg = new Message();
                    msg.what = newDataList.size() > 0 ? 0 : 1;
                    msg.obj = newDataList;
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Skips an item already present by List.contains, which compares with UserCollection.equals.
     * Refresh inserts at the front and other loads append.
     */
    private void addDataItem(UserCollection dataObject, boolean fromRefresh) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(dataObject)) {
            return;
        }

        if (fromRefresh) {
            dataList.add(0, dataObject);
        } else {
            dataList.add(dataObject);
        }
    }

    /**
     * The parameter shadows the static field. Each item goes into the static list through the
     * single-item overload, so the same duplicate check applies.
     */
    private void addDataItem(List<UserCollection> dataList, boolean fromRefresh) {
        for (UserCollection dataObject : dataList) {
            addDataItem(dataObject, fromRefresh);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it; any exception from posting is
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
     * Reduces favourite records to their collection ids in the same order before looking them up.
     * A null or empty input returns an empty list without calling the service.
     */
    private List<UserCollection> convertFavouriteCollectionToCollection(List<UserFavouriteCollection> favouriteCollectionList) throws Exception {
        if (CollectionUtils.isEmpty(favouriteCollectionList)) {
            return new ArrayList<>();
        }

        List<String> collectionIdList = new ArrayList<>();

        for (UserFavouriteCollection favouriteCollection : favouriteCollectionList) {
            collectionIdList.add(favouriteCollection.getCollectionId());
        }

        return convertCollectionIdToCollection(collectionIdList);
    }

    private List<UserCollection> convertCollectionIdToCollection(List<String> collectionIdList) throws Exception {
        List<UserCollection> newCollectionList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCollections(collectionIdList);
        // Collections are indexed by id so the result can follow the id list rather than the
        // service's order. A later collection with the same id replaces an earlier one.
        Map<String, UserCollection> collectionMap = new HashMap<>();

        for (UserCollection collection : newCollectionList) {
            if (!PublicAccessEnum.public_mode.equals(collection.getPublicAccess())) {
                continue;
            }

            collectionMap.put(collection.getId(), collection);
        }

        // keep the favourite order, skipping collections that are missing or not public
        List<UserCollection> collectionList = new ArrayList<>();
        // Example: for ids [a, b, c], where the service returns c and a as public_mode and b as
        // private, the map holds a and c, and the result is [a, c].
        for (String collectionId : collectionIdList) {
            UserCollection collection = collectionMap.get(collectionId);
            if (collection != null) {
                collectionList.add(collection);
            }
        }

        return collectionList;
    }

    /**
     * Returns Const.PAGE_SIZE_10 on every path, including when reading resources throws.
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
     * Handled on the main thread. It clears the shared list and cursor only when a cursor was set,
     * which happens after some load returned rows. The next onResume then finds the list empty and
     * fetches again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        if (lastDocument != null) {
            dataList.clear();
            lastDocument = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so each start registers the subscriber once.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
