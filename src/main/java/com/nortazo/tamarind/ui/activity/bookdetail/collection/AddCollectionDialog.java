/*
 * Full-screen dialog that lists the signed-in user's collections so a book can be added to one,
 * and offers a button to create a new collection. onCreateView builds the list and handlers, and
 * each onResume reloads the collections on a background thread before redrawing on the UI thread.
 * Collections that are already full are left out, and those already containing the book are
 * pre-marked as selected. The shared dataList is replaced wholesale on each load and handed to the
 * adapter by showResult. The dialog listens on the event bus between onStart and onStop, closes
 * itself on CloseTocDialogEvent, and posts an interstitial-ads event carrying the book id when
 * dismissed.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.event.CloseTocDialogEvent;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.bookdetail.collection.listview.AddCollectionItemAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.CollectionNameDialog;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddCollectionDialog extends DialogFragment {
    private LinearLayout layoutTop;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private LinearLayout layoutBottom;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;

    private LinearLayout layoutClose;
    private LinearLayout layoutAddCollection;

    private RecyclerView recyclerView;

    private AddCollectionItemAdapter recyclerViewAdapter;
    /**
     * Starts empty, so the first showResult call takes the no-data branch until a fetch completes.
     */
    private List<UserCollection> dataList = new ArrayList<>();

    private View root;
    private Activity activity;
    private Book book;
    private AlertDialog progressDialog;

    /**
     * Fragments need a public no-arg constructor so the framework can recreate them; on that path
     * activity is recovered in onCreateView, but book stays null.
     */
    public AddCollectionDialog() {

    }

    public AddCollectionDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the hosting activity when the dialog was recreated through the no-arg
        // constructor.
        if (activity == null) {
            activity = getActivity();
        }
        root = inflater.inflate(R.layout.dialog_book_add_collection, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must run before any content is set on the window; onCreateDialog runs before the view
        // from onCreateView is attached, so the title bar can still be removed here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background, filling the whole screen, lets the inflated layout draw
        // its own frame and margins.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);

        return dialog;
    }

    private void init(View view) {
        layoutTop = view.findViewById(R.id.layoutTop);
        layoutLeft = view.findViewById(R.id.layoutLeft);
        layoutRight = view.findViewById(R.id.layoutRight);
        layoutBottom = view.findViewById(R.id.layoutBottom);

        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);

        layoutClose = view.findViewById(R.id.layoutClose);

        layoutAddCollection = view.findViewById(R.id.layoutAddCollection);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                dismiss();
            }
        });

        // initDataList must run before any showResult call on a non-empty list, because that
        // branch uses recyclerView and recyclerViewAdapter.
        initDataList(view);
        checkAddCollection();

        // With false, only the result container is toggled; txtNoData keeps the state set by the
        // earlier showResult(true) call in initDataList.
        showResult(false);
    }

    /**
     * An empty list hides the results and can show the no-data label; a non-empty list is handed
     * to the adapter again, because addUserCollection replaces dataList with a new object that the
     * adapter would otherwise never see.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            // 沒有資料
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // 有資料
            recyclerViewAdapter.setDataList(dataList);
            // Discards cached holders, so every row after the refresh is created afresh through
            // the adapter.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // 使用单列的 NoCrashGridLayoutManager
        NoCrashGridLayoutManager noCrashGridLayoutManager = new NoCrashGridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(noCrashGridLayoutManager);

        // 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
        recyclerView.setHasFixedSize(true);

        // 初始化自定义的适配器
        recyclerViewAdapter = new AddCollectionItemAdapter(getActivity(), dataList, this.book, true);
        recyclerViewAdapter.setFromDialog(true);
        recyclerView.setAdapter(recyclerViewAdapter);

        showResult(true);
    }

    /**
     * 读取使用者的集合，需要放在后台运行
     */
    private void fetchDataList() {
        // The list is hidden while loading and only shown again by showResult once rows arrive.
        layoutSearchResult.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    Page<UserCollection> page;

                    // Signed-in users get the first page of up to getPageSize() collections for
                    // their uid; signed-out users get an empty page, so the flow still reaches
                    // showResult and shows the no-data label.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // 使用者的集合
                        page = searchService.searchUserCollectionNewest(
                                null,
                                FirebaseAuth.getInstance().getUid(),
                                null,
                                1,
                                getPageSize(),
                                null);
                    } else {
                        page = new Page<>(0, Const.PAGE_SIZE_10);
                        page.setRows(new ArrayList<>());
                    }

                    // dataList is rebuilt on this worker thread, and showResult is posted to the
                    // UI thread only afterwards, so the adapter receives the finished list;
                    // activity must be non-null here.
                    addUserCollection(page.getRows());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    // A failed query is only logged, and the list stays hidden because showResult
                    // never runs.
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * 如果書存在
     * 勾起來
     *
     * @param rows
     */
    private void addUserCollection(List<UserCollection> rows) {
        // A fresh list on every load stops repeated onResume calls from duplicating entries.
        dataList = new ArrayList<>();
        // A collection is kept when its book list is null or empty, or holds fewer than
        // MAX_COLLECTION_SIZE books; one holding exactly MAX_COLLECTION_SIZE books is skipped.
        for (UserCollection collection : rows) {
            // 不放入已達上限的集合
            if (CollectionUtils.isEmpty(collection.getCollectionBooks()) || Const.MAX_COLLECTION_SIZE > collection.getCollectionBooks().size()) {
                // 如果書存在
                // 勾起來
                if (book != null && !CollectionUtils.isEmpty(collection.getCollectionBooks())
                && collection.getCollectionBooks().stream().anyMatch(x -> x.getId().equals(book.getId()))) {
                    // The mark is only ever set, never cleared, and is stored on the
                    // UserCollection object returned by the search.
                    collection.setSelected(true);
                }
                dataList.add(collection);
            }
        }
    }

    private void checkAddCollection() {
        layoutAddCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    // 跳轉登入頁
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    // The spinner is dismissed in finally during the same click, so it shows only
                    // while the toast is posted and the login screen is started.
                    progressDialog.show();

                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        // If starting the login screen fails, the user gets an error toast instead
                        // of the sign-in prompt's effect.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    } finally {
                        progressDialog.dismiss();
                    }
                } else {
                    // 使用者輸入集合名稱
                    EventBusUtils.post(new CloseTocDialogEvent(book.getId()));

                    // The CloseTocDialogEvent posted just before this is also received by this
                    // dialog's own subscriber, which dismisses it, so the non-cancelable name
                    // dialog replaces this one; posting it requires a non-null book.
                    CollectionNameDialog dialog = new CollectionNameDialog(getActivity());
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getSupportFragmentManager(), "collectionNameDialog");
                }
            }
        });
    }

    /**
     * Runs only while registered between onStart and onStop, and dismisses the dialog on any
     * CloseTocDialogEvent, whatever book id it carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseTocDialogEvent event) {
        this.dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.NoMarginsDialog;
    }

    /**
     * 获取每页加载数量
     *
     * @return
     */
    private int getPageSize() {
        // Every path, including a failed isTablet resource lookup, yields PAGE_SIZE_50.
        int totalNum;
        try {
            boolean tabletMode = getResources().getBoolean(R.bool.isTablet);
            if (tabletMode) {
                totalNum = Const.PAGE_SIZE_50;
            } else {
                totalNum = Const.PAGE_SIZE_50;
            }
        } catch (Exception e) {
            totalNum = Const.PAGE_SIZE_50;
        }
        return totalNum;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the list after returning from the login screen or
        // from creating a collection.
        fetchDataList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are delivered only while the dialog is
        // started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // super.onDismiss runs first; if book is null, getId throws, the exception is logged,
            // and no ads event is posted.
            super.onDismiss(dialog);

            OnShowInterstitialAdsEvent onShowInterstitialAdsEvent = new OnShowInterstitialAdsEvent();
            onShowInterstitialAdsEvent.getExtras().put("BOOK_ID", book.getId());
            // The flag is stored as the string "true", since the extras receive
            // Boolean.TRUE.toString().
            onShowInterstitialAdsEvent.getExtras().put("NONE_OPEN_BOOK", Boolean.TRUE.toString());
            EventBusUtils.post(onShowInterstitialAdsEvent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
