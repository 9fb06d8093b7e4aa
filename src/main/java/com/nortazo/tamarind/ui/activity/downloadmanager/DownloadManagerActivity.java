/*
 * Shows the locally stored download records as a paged grid, with controls to clear finished
 * entries and to jump back to the top. onResume loads the first page on a worker thread when the
 * list is empty, and a scroll listener fetches further pages on the main thread's demand. Both
 * paths share dataList, the page counter and the loadingMore flag, and they hand results back
 * through runOnUiThread. EventBus events keep rows in step with download progress and deletions
 * elsewhere, but only between onStart and onStop.
 */
package com.nortazo.tamarind.ui.activity.downloadmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.download.RealmDownloadingFile;
import com.nortazo.tamarind.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.downloadmanager.listview.DownloadingFileAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A FlexboxLayoutManager with wrapping lays the rows out, and one adapter renders them from the
 * dataList it was built with.
 */
public class DownloadManagerActivity extends NoInternetBarActivity {
    /**
     * What the confirm dialog sends to its handler. Only CONFIRM triggers work, and CANCEL is
     * ignored by ConfirmDeletedItem.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Set to this in onCreate. Anonymous listeners and worker threads use it to reach
     * runOnUiThread and findViewById.
     */
    private Activity activity;

    private RecyclerView recyclerView;
    private DownloadingFileAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    /**
     * onPause saves the layout manager state here, and initDataList restores it only when it is
     * non-null.
     */
    private Parcelable recyclerViewState;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutClearHistory;
    private View root;
    private BookRelatedViewModel viewModel;

    /**
     * The index of the last page fetched. fetchDataList resets it to 0 and load-more
     * pre-increments it, so after the first load the next fetch asks for page 1.
     */
    private int page = 1;
    // True while a load-more fetch runs; read and written on the main thread only.
    private boolean loadingMore = false;
    // model
    private List<DownloadingFile> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_download_manager);
        activity = this;
        // init must run after setContentView, because every findViewById in it needs the inflated
        // layout.
        init(activity);
    }

    /**
     * Binds the views first, then wires the list and the buttons. showResult(false) hides the
     * empty list without showing the no-data text before any data has loaded.
     */
    private void init(Activity activity) {
        loadAds(activity);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);
        checkClearHistory();
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    /**
     * Only attaches the click listener that opens the clear-history confirmation. Any failure is
     * logged and leaves the layout inert.
     */
    private void checkClearHistory(){
        try {
            layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    newAskOption(new ConfirmDeletedItem()).show();
                }
            });
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Labels come from LangUtils built on MainActivity's static instance, looked up by resource
     * name. Each button posts its code to the given handler before dismissing, so the handler
     * reacts after the click has returned.
     */
    private AlertDialog newAskOption(Handler handler){
        String title_message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_download_file_history");
        String title_yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String title_no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(activity)
                .setMessage(title_message)

                .setPositiveButton(title_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })

                .setNegativeButton(title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Each tap waits 50 ms, then smooth-scrolls the list back to position 0.
     */
    private void checkMoveToTop(Activity activity){
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(() -> {
                    try{
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(DownloadManagerActivity.this.activity) {
                            @Override protected int getVerticalSnapPreference() {
                                // SNAP_TO_START aligns item 0 with the top edge rather than just
                                // bringing it into view anywhere.
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    }catch (Exception e){
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * The showNotification flag decides only whether the no-data text changes. The list and
     * clear-history button are always shown or hidden to match whether dataList has items.
     */
    private void showResult(boolean showNotification){
        if(CollectionUtils.isEmpty(this.dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            layoutClearHistory.setVisibility(View.GONE);
            if(showNotification)
                txtNoData.setVisibility(View.VISIBLE);
        }else{
            // Reassigns the adapter's list and clears the recycled-view pool, so every row view is
            // rebound from fresh holders after the notify.
            this.recyclerViewAdapter.setDataList(this.dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            layoutClearHistory.setVisibility(View.VISIBLE);
            if(showNotification)
                txtNoData.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the grid, attaches the adapter backed by dataList, and installs the paging scroll
     * listener. It runs once from init.
     */
    private void initDataList(Activity activity){
        // setup result
        recyclerView = activity.findViewById(R.id.recyclerView);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);

        // create an Object for Adapter
        recyclerViewAdapter = new DownloadingFileAdapter(activity, activity, this.dataList);

        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(recyclerViewAdapter);

        // Kept in a field so onPause can save its state and this method can restore it.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-argument Handler binds to the looper of the thread running initDataList, which is
        // the main thread during onCreate. Its message therefore hides the load-more spinner and
        // clears loadingMore on the UI thread.
        Handler loadMoreHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when the list cannot move further down,
                // which triggers the next page. The check runs on every scroll state change; a
                // fetch already running keeps another from starting.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // load more action
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // The repository read runs off the main thread. Rows are converted from
                    // RealmDownloadingFile to DownloadingFile on this thread before being handed
                    // to the UI.
                    new Thread(){
                        public void run(){
                            try{
                                DownloadingFileRepository repo = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                                // Pre-increment moves to the next unread page. For example, after
                                // the initial page 0 the first load-more asks for page 1 with a
                                // page size of PAGE_SIZE_20.
                                Page<RealmDownloadingFile> data = repo.getAll(++page, Const.PAGE_SIZE_20);
                                List<DownloadingFile> rows = new ArrayList<>();
                                for (RealmDownloadingFile item : data.getRows())
                                    rows.add(DownloadingFile.fromRealm(item));

                                // The new rows are merged on the UI thread. addDataItem skips any
                                // id already present, so an overlapping page adds only the unseen
                                // rows.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (DownloadingFile bd : rows)
                                            addDataItem(bd, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            }catch (Exception e){
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }finally {
                                // This is sent from finally, so loadingMore is cleared on success
                                // and on failure alike. The message is queued after the
                                // runOnUiThread task posted above, so the rows are merged before
                                // another fetch can start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the end. The OnScrollAtEndEvent
                // subscriber uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try{
            // Restores the scroll position only when a saved state exists.
            if (recyclerViewState != null)
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Captures the scroll position on each pause, so initDataList can restore it.
            if(recyclerViewLayoutManager != null)
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Runs on every resume but fetches only when dataList is empty, so returning to the screen
     * keeps the loaded rows and scroll position.
     */
    private void fetchDataList(){
        if(!CollectionUtils.isEmpty(this.dataList))
            return;
        // A new SpotsDialog is created for each fetch and is dismissed, never shown, by the worker
        // thread.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            public void run() {
                try{
                    NetworkInfo info = getNetwork(activity);
                    if (info == null) {
                        // Offline only shows the no-internet notice: the records are local, so
                        // they still load below.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                    // Restarts paging from the first page. The scroll listener's ++page then
                    // continues from 1.
                    page = 0;
                    DownloadingFileRepository repo = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                    Page<RealmDownloadingFile> data = repo.getAll(page, Const.PAGE_SIZE_20);
                    // Rows are merged on the worker thread, before the UI is notified in the
                    // runnable below.
                    addDataItem(data.getRows(), false);

                    // showResult(true) shows or hides the no-data text, because by this point the
                    // first page has been read.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                }catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
                finally {
                    // This runs whether the fetch succeeded or threw, so the spinner is always
                    // hidden through hideProgressBar.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Ignores a null list and any item whose id is already present. addFirst puts new items at the
     * top; otherwise they are appended.
     */
    private void addDataItem(DownloadingFile item, boolean addFirst) {
        if(this.dataList == null)
            return;
        if(this.dataList.stream().anyMatch(d -> d.getId().equals(item.getId())))
            return;

        if(addFirst)
            this.dataList.add(0, item);
        else
            this.dataList.add(item);
    }

    /**
     * Converts each Realm record and adds it one at a time, so the per-id duplicate check applies
     * to every row.
     */
    private void addDataItem(List<RealmDownloadingFile> list, boolean addFirst) {
        for (RealmDownloadingFile item : list) {
            DownloadingFile bd = DownloadingFile.fromRealm(item);
            addDataItem(bd, addFirst);
        }
    }

    /**
     * Hides the bar on the UI thread so worker threads can call it. Any exception from posting is
     * swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar){
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }catch (Exception e){}
    }

    /**
     * Decides the bottom banner before any other view setup.
     */
    private void loadAds(Activity activity){
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion()))
            return;
        // Non-subscribers get a banner in adViewContainerBottom. Subscribers have the whole ad
        // layout hidden instead.
        if(!SubscriptionPlanService.hasRegistered()){
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adContainerView, R.string.tamarind_book_related_bottom).setup();
        }else{
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so the subscribers below receive events only while
        // the screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Another screen has already removed the row from the shared list, so this only re-runs
     * showResult to refresh visibility and the no-data text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteDownloadingFileEvent event) {
        try{
            showResult(true);
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Re-reads the record by id and copies its status, note and download size into each matching
     * row, refreshing just that position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadingFileEvent event) {
        try{
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
            // The repository read runs on the main thread here. If the id no longer exists, the
            // exception is logged and no row changes.
            DownloadingFile data = DownloadingFile.fromRealm(downloadingFileRepository.getOne(event.getId()));
            for(int i = 0; i < this.dataList.size(); i++){
                DownloadingFile downloadingFile = this.dataList.get(i);
                // Every matching position is updated, not just the first, so any duplicate ids
                // would all refresh.
                if(downloadingFile.getId().equals(event.getId())){
                    downloadingFile.setStatus(data.getStatus());
                    downloadingFile.setNote(data.getNote());
                    downloadingFile.setDownloadSize(data.getDownloadSize());
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * canScrollVertically(-1) is false only at the very top. The button stays hidden there and
     * appears once the list has moved down.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try{
            // Uses the recyclerView field, not a listener argument, so it reflects the activity's
            // list at the moment the event is delivered.
            if (!recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            }else{
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the confirm dialog's messages on the main thread. The deletion runs on a new
     * thread, and the list update is posted back to the UI.
     */
    private class ConfirmDeletedItem extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A CANCEL message, or any other code, falls through and does nothing.
            if(msg.what == CONFIRM){
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // A start time of 0L passes the earliest possible timestamp to the
                            // repository's time-based delete.
                            new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext()).deleteDownloadedFromTime(0L);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        for(int i = 0; i < dataList.size(); i++){
                                            DownloadingFile item = dataList.get(i);
                                            // Only downloaded, failed and cancelled rows are
                                            // dropped locally, so rows in any other status stay
                                            // visible.
                                            if(item.getStatus().equals(DownloadStatus.downloaded.name())
                                                    || item.getStatus().equals(DownloadStatus.failed.name())
                                                    || item.getStatus().equals(DownloadStatus.cancelled.name())){
                                                dataList.remove(item);
                                                // Stepping back one index after the removal makes
                                                // the next pass check the element that slid into
                                                // this slot. For example, with rows [a,b] both
                                                // finished, removing a at i=0 moves b to index 0,
                                                // and i-- lets the loop revisit index 0.
                                                i--;
                                            }
                                        }
                                        // Rows were deleted, so the next load-more reads the page
                                        // that holds the first row after the remaining ones.
                                        page = dataList.size() / Const.PAGE_SIZE_20 - 1;
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(true);
                                    }catch (Exception e){
                                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        }catch (Exception e){
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        }
    }
}
