package com.nortazo.tamarind.ui.activity.bookdetail.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.AffiliateProvider;
import com.nortazo.tamarind.model.AffilicateLink;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.ui.activity.bookdetail.purchase.listview.PurchaseItemAdapter;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class PurchaseFragment extends Fragment {

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private PurchaseItemAdapter recyclerViewAdapter;
    private List<AffilicateLink> dataList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Layout manager state saved in onPause and applied in initDataList, so a recreated view keeps
     * its scroll position while this instance lives; it is not written to the Bundle.
     */
    private Parcelable recyclerViewState;
    private AlertDialog progressDialog;
    private View root;
    private PurchaseViewModel viewModel;
    private Activity activity;
    private Book book;

    /**
     * Used when the framework recreates the fragment. In that case book comes only from saved
     * state, and dataList is rebuilt from it.
     */
    public PurchaseFragment() {
    }

    public PurchaseFragment(Book book) {
        this.book = book;
        // The link list is built when the fragment is built, and rebuilt from a restored book.
        this.dataList = buildAffilicateLinks(book.getName(), book.getAffiliateLinks());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(PurchaseViewModel.class);
        root = inflater.inflate(R.layout.fragment_purchase, container, false);
        // Called by hand before init so that a book restored from savedInstanceState has rebuilt
        // dataList before the adapter is created; with no restored book, the list from the
        // constructor stays.
        onViewStateRestored(savedInstanceState);
        activity = getActivity();
        init(root);
        return root;
    }

    /**
     * layoutSearchResult and txtNoData must be found before initDataList and showResult run, since
     * showResult changes their visibility.
     */
    private void init(@NonNull View root) {
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);
        initDataList(root);
        showResult(true);
    }

    /**
     * With an empty or null list the results are hidden and, if showNotFound is true, the no-data
     * text is shown. Otherwise the adapter gets the list, the recycled view pool is cleared so no
     * stale item views are reused, and the adapter is told to redraw everything.
     */
    private void showResult(boolean showNotFound) {
        if (CollectionUtils.isEmpty(dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (showNotFound) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();

            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNotFound) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(@NonNull View root) {
        this.recyclerView = root.findViewById(R.id.recyclerView);
        // activity must already be set, as onCreateView does before it calls init; the grid has
        // two columns.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerViewAdapter = new PurchaseItemAdapter(activity, this.dataList);
        this.recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = this.recyclerView.getLayoutManager();
        // A failed restore is logged and skipped, leaving the list at its top instead of crashing
        // the page.
        try {
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves scroll state here because initDataList reads the field back when the view is
     * recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.recyclerViewLayoutManager != null) {
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the given list unchanged when it has entries or when
     * ConfigCacheService.isFilterCopyright is true for the app version; otherwise it builds a
     * one-item list with a search link for the book name. Any exception is logged, and the input
     * list is returned as it was.
     */
    private List<AffilicateLink> buildAffilicateLinks(String bookName, List<AffilicateLink> affiliateLinks) {
        try {
            if (!CollectionUtils.isEmpty(affiliateLinks)) {
                return affiliateLinks;
            }
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return affiliateLinks;
            }
            // Keeps unreserved characters and the listed punctuation as they are and
            // percent-encodes the rest, with spaces as %20 rather than plus; for example, the name
            // A & B becomes A%20%26%20B.
            Escaper escaper = new PercentEscaper("-._~!$'()*,;=@:/?", false);
            String urlEncoded = escaper.escape(bookName);
            // The setting is cast to String, so a value of another type throws ClassCastException,
            // which the catch below handles.
            String shopId = (String) ConfigCacheService.getSettingValue("SETTING_AFFILIATE_SHOP_ID");
            AffilicateLink affilicateLink = new AffilicateLink();
            affilicateLink.setProvider(AffiliateProvider.shopee.name());
            affilicateLink.setUrl("https://shopee.vn/search?keyword=" + urlEncoded + "&utm_campaign=-&utm_content=-&utm_medium=affiliates&utm_source=" + shopId + "&utm_term=-");
            affiliateLinks = new LinkedList<>();
            affiliateLinks.add(affilicateLink);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return affiliateLinks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the book is saved; on recreation the link list is rebuilt from it and the scroll
        // state is not kept.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> bookOpt = ViewStateUtils.restoreBook(savedInstanceState);
        // Only a present book replaces the current one and triggers a rebuild of dataList; an
        // empty Optional leaves both as they were.
        if (bookOpt.isPresent()) {
            this.book = bookOpt.get();
            this.dataList = buildAffilicateLinks(book.getName(), book.getAffiliateLinks());
        }
    }

}
