/*
 * Shows the signed-in user's collections in a grid and loads them in pages from the
 * Firebase-backed search service. onResume starts the first fetch only when the static list is
 * empty. Reaching the bottom of the list fetches the next page, using the static cursor
 * lastDocument. Swipe-to-refresh fetches page 0 again and puts rows not already present at the
 * top. Network calls run on plain background threads and pass their results back through
 * runOnUiThread or a main-thread Handler before dataList or the adapter changes. EventBus handlers
 * add, remove or clear collections. A signed-out user gets an empty page, and tapping add opens
 * the login screen.
 */
package com.nortazo.tamarind.ui.favourite.mycollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.event.OnCreatedCollectionEvent;
import com.nortazo.tamarind.model.event.OnDeletedCollectionEvent;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCollectionEvent;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.CollectionNameDialog;
import com.nortazo.tamarind.ui.favourite.mycollection.listview.UserCollectionAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCollectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private MyCollectionViewModel viewModel;
    private View root;
    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeLayout;

    /**
     * These fields are static, so the list, scroll state and paging cursor outlive this
     * fragment's view and are shared by every instance.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    /**
     * Receives the dataList reference at construction; showResult hands the same list to it again
     * before each refresh.
     */
    private UserCollectionAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Saved in onPause and applied in initDataList, so the scroll position survives the view being
     * rebuilt.
     */
    private static Parcelable recyclerViewState;
    /**
     * The last snapshot of the most recent non-empty page, passed as the query cursor for the next
     * page; fetchDataList resets it to null.
     */
    private static DocumentSnapshot lastDocument;
    /**
     * Reassigned on each initial fetch and each signed-out add tap, so it refers only to the
     * latest dialog.
     */
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private Activity activity;
    private LinearLayout layoutAddCollection;
    private ProgressBar progressLoadMore;

    /**
     * Page index sent to the search; fetchDataList sets it to 0 and load-more pre-increments it.
     * Unlike lastDocument it belongs to the instance, so a new fragment starts again at 0.
     */
    private int page = 0;

    /**
     * Stops overlapping load-more threads: the scroll listener sets it on the UI thread and the
     * Handler clears it once the thread finishes.
     */
    private boolean loadingMore = false;

    private Gson gson = new Gson();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the model to this fragment, so it lasts across
        // configuration changes of this fragment.
        viewModel =
                ViewModelProviders.of(MyCollectionFragment.this).get(MyCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_my_collection, container, false);
        activity = getActivity();

        init(root);

        return root;
    }

    /**
     * initDataList must run before showResult, because showResult uses recyclerView and
     * recyclerViewAdapter, which are assigned there.
     */
    private void init(final View root) {


        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);

        txtNoData = root.findViewById(R.id.txtNoData);
        layoutAddCollection = root.findViewById(R.id.layoutAddCollection);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);


        initDataList(root);

        // Shows any rows kept in the static dataList by an earlier instance, without touching the
        // no-data text.
        showResult(false);

        checkAddCollection();
    }

    /**
     * An empty list hides the results layout. A non-empty list is rebound to the adapter and the
     * recycled-view pool is cleared so no stale holder is reused. txtNoData changes only when
     * showNoData is true, which only the initial fetch passes; later empty states leave it as it
     * was.
     */
    private void showResult(boolean showNoData) {
        if(CollectionUtils.isEmpty(dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            if(showNoData)
                txtNoData.setVisibility(View.VISIBLE);
        }else{
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if(showNoData)
                txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // Four columns when the isTablet resource is true, otherwise two.
        int gridViewColumnCount = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;

        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, gridViewColumnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Kept so onPause and initDataList can save and restore the scroll state.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created here on the main thread, so handleMessage runs there. The load-more thread
        // signals it from finally, which means the spinner hides and loadingMore resets even when
        // the fetch throws.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Load the next page once the list can no longer scroll down
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires on every scroll-state change while at the bottom; a new load starts only
                // once the previous one has finished.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    loadingMore = true;

                    new Thread() {
                        @Override
                        public void run() {
                            Page<UserCollection> newsListPageable = null ;
                            try{
                                // Signed out, the result is an empty page, so nothing is added and
                                // the cursor does not move.
                                if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
                                    newsListPageable =
                                            NewsSearchFactory
                                                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                                                    .searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, ++page, getPageSize(), lastDocument);

                                    // The cursor advances only when rows come back, so after an
                                    // empty page the next bottom reach asks again from the same
                                    // lastDocument.
                                    if (newsListPageable.getRows().size() > 0) {
                                        lastDocument = newsListPageable.getLast();
                                    }
                                }
                                else
                                {
                                    newsListPageable = new Page<>(0, Const.PAGE_SIZE_10);
                                    newsListPageable.setRows(new ArrayList<>());
                                }

                                final List<UserCollection> rows = newsListPageable.getRows();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends in page order and skips rows the list already
                                        // contains.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            }catch(Exception e){
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }finally {
                                // runOnUiThread from this thread and this message both queue on
                                // the main looper in that order, so the rows are added before
                                // loadingMore is cleared.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // Runs after the adapter is attached, so the restored position applies to the current
        // list.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A signed-out tap posts a sign-in toast and starts LoginActivity, then returns without
     * opening the name dialog. The spots dialog is dismissed in finally, whether or not the launch
     * threw.
     */
    private void checkAddCollection() {
        layoutAddCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();

                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle extras = new Bundle();
                        Intent i = new Intent(activity, LoginActivity.class);
                        i.putExtras(extras);
                        activity.startActivity(i);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    } finally {
                        progressDialog.dismiss();
                    }
                    return;
                }

                CollectionNameDialog dialog = new CollectionNameDialog(getActivity());
                // With cancelable false the name dialog cannot be closed by back or an outside
                // tap, only by its own controls.
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "collectionNameDialog");
            }
        });
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field so that a later instance's initDataList can restore
                // it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when the list already holds
        // rows.
        fetchDataList();
    }

    private void fetchDataList() {
        // Loads only into an empty list, so returning to the screen neither refetches nor
        // duplicates data.
        if (dataList != null && !CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        // The offline path shows the no-internet dialog on the UI thread and
                        // returns; the finally block below still runs, so the progress bar is
                        // hidden there as well.
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Resets paging so this request is page 0 with no cursor.
                    page = 0;
                    lastDocument = null;

                    Page<UserCollection> newsListPageable = null;

                    if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
                        newsListPageable =
                                NewsSearchFactory
                                        .pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, page, getPageSize(), lastDocument);

                        if (newsListPageable.getRows().size() > 0) {
                            lastDocument = newsListPageable.getLast();
                        }
                    }
                    else
                    {
                        newsListPageable = new Page<>(0, Const.PAGE_SIZE_10);
                        newsListPageable.setRows(new ArrayList<>());
                    }

                    final List<UserCollection> rows = newsListPageable.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // The only call that passes true, so the no-data text can appear only
                            // after this initial load.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });

                }
                catch(Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
                finally {
                    progressDialog.dismiss();
                    // finally runs on the background thread, so hideProgressBar posts the
                    // visibility change to the UI thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }


    @Override
    public void onRefresh() {
        doRefresh();
    }

    /**
     * Asks for page 0 with a null cursor but leaves page and lastDocument as they are, so
     * load-more goes on from the earlier cursor after a refresh.
     */
    private void doRefresh() {
        // what 0 carries the fetched rows. what 1 means the page was empty or the fetch failed; it
        // adds nothing and only stops the refresh indicator in finally.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            List<UserCollection> newsList = (List<UserCollection>) msg.obj;
                            // Walks backwards while inserting at the top so the page keeps its
                            // order: rows [A, B, C] go in as C, then B, then A, leaving A, B, C at
                            // the head. Rows already in the list are skipped and stay where they
                            // were.
                            for (int i = newsList.size() - 1; i >= 0; i--) {
                                UserCollection news = newsList.get(i);
                                addDataItem(news, true);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(false);
                            break;
                    }

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // No matter success or not, cancel this refresh operation
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    Page<UserCollection> newsListPageable = null;
                    if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
                        newsListPageable =
                                NewsSearchFactory
                                        .pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, 0, getPageSize(), null);
                    }
                    else
                    {
                        newsListPageable = new Page<>(0, Const.PAGE_SIZE_10);
                        newsListPageable.setRows(new ArrayList<>());
                    }

                    Message msg = new Message();
                    msg.what = newsListPageable.getRows().size() > 0 ? 0 : 1;
                    msg.obj = newsListPageable.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // Sent on failure so the handler still stops the refresh indicator.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Duplicates are found with List.contains, which relies on UserCollection equality; a row
     * equal to one already present is dropped, not moved.
     */
    private void addDataItem(UserCollection news, boolean insertAtTop){
        if(dataList==null){
            return;
        }

        if(dataList.contains(news)){
            return;
        }

        if(insertAtTop){
            dataList.add(0, news);
        }
        else {
            dataList.add(news);
        }
    }

    /**
     * Inserts each row one by one, so insertAtTop with this method reverses the page order;
     * doRefresh avoids that by calling the single-item version in reverse.
     */
    private void addDataItem(List<UserCollection> news, boolean insertAtTop){
        for(UserCollection newsItem : news){
            addDataItem(newsItem, insertAtTop);
        }
    }

    /**
     * Any exception from posting, such as a null activity, is ignored, so a detached fragment does
     * not crash the background thread.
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

    private int getPageSize() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);


        // Both branches give Const.PAGE_SIZE_10, so tablet and phone request the same page size.
        int pageSizeFinal = isTablet ? Const.PAGE_SIZE_10 : Const.PAGE_SIZE_10;
        return pageSizeFinal;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears only when lastDocument is set, that is after some load returned rows. The adapter
        // is not refreshed here, but an empty list makes the next onResume fetch again.
        if(lastDocument!=null){
            dataList.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent event) {
        try {
            // Puts the new collection at the top unless an equal one is already listed.
            addDataItem(event.getCollection(), true);
            showResult(false);

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_create_success", CuteToast.SUCCESS));

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        // Only shows a toast; the listed item is neither replaced nor re-fetched.
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent event) {
        try {
            // Removes by equality; removing a collection that is not listed changes nothing, and a
            // toast still follows.
            dataList.remove(event.getCollection());
            showResult(false);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_delete_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and removal in onStop tie the @Subscribe handlers above to the
        // fragment's started state.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
