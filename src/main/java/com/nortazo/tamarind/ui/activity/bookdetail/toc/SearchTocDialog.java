/*
 * Full-screen dialog that lists a book's chapters sorted by weight and filters them as the user
 * types. Each query change is posted as a SearchEvent on the event bus and comes back on the main
 * thread to fetchDataList. That method rebuilds dataList from chapters by normalized substring
 * match, and showResult redraws it. The bus only delivers between onStart and onStop. An
 * OnOpenChapterEvent stores the chosen chapter as last read and marks it in the list, while the
 * constructor marks the stored one up front. The book and its sorted chapters are saved as JSON so
 * the dialog can be rebuilt after recreation.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.CloseTocDialogEvent;
import com.nortazo.tamarind.model.event.OnOpenChapterEvent;
import com.nortazo.tamarind.model.event.SearchEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchTocDialog extends DialogFragment {

    private LinearLayout layoutClose;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutTop;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private LinearLayout layoutBottom;
    private ProgressBar progressSearchResult;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private TocItemAdapter recyclerViewAdapter;
    private TextView txtNoData;
    private View root;

    /**
     * Static, so one value is shared by all instances and outlives the dialog; searches use the
     * keyword carried by the event instead.
     */
    private static String keyword = null;

    /**
     * chapters is the full sorted list; dataList is what the adapter shows, either the same list
     * object or a new filtered list.
     */
    private List<Chapter> chapters = new ArrayList<>();
    private List<Chapter> dataList = new ArrayList<>();

    private Activity activity;
    private Book book;

    /**
     * Used when the system recreates the dialog. onCreateView then takes the activity from the
     * host and the book, with its sorted chapters, from the saved state.
     */
    public SearchTocDialog() {
    }

    /**
     * Copies the book's chapters into a new list before sorting, so the order of the book's own
     * list is left as it was; the Chapter objects themselves are shared, so marking one here marks
     * it on the book too.
     */
    public SearchTocDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
        this.chapters = new ArrayList<>(book.getChapters());

        Collections.sort(chapters, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter o1, Chapter o2) {
                // Natural order of weights, e.g. weights 3, 1, 2 give 1, 2, 3; each chapter needs
                // a non-null weight because compareTo is called on it.
                return o1.getWeight().compareTo(o2.getWeight());
            }
        });

        // Aliases chapters, so a flag set through dataList is also seen through chapters.
        dataList = chapters;
        checkLastOpenedChapter(dataList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_search_toc, container, false);
        // Taken from the host on every creation, since the no-argument constructor leaves activity
        // unset.
        activity = getActivity();
        if (null != savedInstanceState) {
            // On recreation the book comes back from the JSON written in onSaveInstanceState, so
            // its chapters are already in sorted order and need no second sort.
            book = JsonUtils.jsonToObject(savedInstanceState.getString("book"), new TypeToken<Book>() {
            });
            chapters = book.getChapters();
            dataList = chapters;
        }
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called on the fresh dialog before DialogFragment sets the content view, which
        // requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
        return dialog;
    }

    private void init(View root) {
        layoutTop = root.findViewById(R.id.layoutTop);
        layoutLeft = root.findViewById(R.id.layoutLeft);
        layoutRight = root.findViewById(R.id.layoutRight);
        layoutBottom = root.findViewById(R.id.layoutBottom);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        layoutClose = root.findViewById(R.id.layoutClose);
        searchView = root.findViewById(R.id.searchView);
        // Puts focus in the search field as soon as the dialog opens.
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // Submit and every text change post the same event, and returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                try {
                    keyword = newText;
                    EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                keyword = newText;
                EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));
                return false;
            }
        });

        // initDataList already calls showResult(true); the second call shows the list again
        // without touching the no-data text.
        initDataList(root);
        showResult(false);
    }

    /**
     * Only when noData is true is txtNoData's visibility changed; false leaves it as it was. A
     * non-empty list swaps the adapter's data and clears the recycled view pool so stale rows are
     * not reused.
     */
    private void showResult(boolean noData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (noData)
                txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (noData)
                txtNoData.setVisibility(View.GONE);
        }

    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Needs activity to be non-null; onCreateView sets it from the host.
        int span = UIUtils.calcSpanCountToc(activity, book);
        // The span count is derived from the activity and the book, which is why activity must be
        // set first.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(getActivity(), span);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to its content do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new TocItemAdapter(getActivity(), book, dataList, book.getBookType(), true);
        recyclerViewAdapter.setFromDialog(true);
        recyclerView.setAdapter(recyclerViewAdapter);
        showResult(true);
    }

    private void fetchDataList(String keyword) {
        // Hidden first; showResult makes it visible again only if the new list is non-empty.
        layoutSearchResult.setVisibility(View.GONE);
        // A null, empty or all-space keyword restores the full list as the same object, with no
        // filtering.
        if (StringUtils.isBlank(keyword)) {
            dataList = chapters;
            showResult(true);
            return;
        }

        dataList = new ArrayList<>();
        for (Chapter chapter : chapters) {

            // Keyword and name are normalized the same way before the substring test; e.g. with
            // chapters A, B, C where only B's normalized name contains the normalized keyword,
            // dataList becomes a new list [B] and chapters is unchanged.
            String searchKey = Normalizer.normalize2(keyword);
            String searchVal = Normalizer.normalize2(chapter.getName());
            if (searchVal.contains(searchKey)) {
                dataList.add(chapter);
            }
        }
        showResult(true);
    }

    /**
     * Reads the chapter id stored under "LAST_READ_CHAPTER_" plus the book id; with no stored
     * value nothing is marked. It only sets the flag to true, on every chapter whose id matches.
     */
    private void checkLastOpenedChapter(List<Chapter> chapters) {
        StateRepository stateRepositoryImpl = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (!stateRepositoryImpl.isExists("LAST_READ_CHAPTER_" + book.getId()))
            return;
        String chapterId = stateRepositoryImpl.getValueById("LAST_READ_CHAPTER_" + book.getId());
        for (Chapter chapter : chapters) {
            if (chapter.getId().equals(chapterId))
                chapter.setLastOpened(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseTocDialogEvent event) {
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        fetchDataList(event.getKeyword());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        // Saves the chosen chapter under the same key that checkLastOpenedChapter reads. It then
        // sets the flag only on the matching chapter in dataList and clears it on the others.
        // Chapters filtered out of dataList keep their previous flag.
        try {
            Chapter chapter = event.getChapter();
            StateRepository stateRepositoryImpl = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepositoryImpl.save(new RealmState("LAST_READ_CHAPTER_" + chapter.getBookId(), chapter.getId()));
            for (Chapter ch : dataList) {
                if (ch.getId().equals(chapter.getId()))
                    ch.setLastOpened(true);
                else
                    ch.setLastOpened(false);
            }
            recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events reach the dialog only while it is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The book is saved with the dialog's sorted and marked copy of its chapters, which
        // onCreateView reads back when the system recreates the dialog.
        JsonObject json = JsonUtils.GSON.toJsonTree(book).getAsJsonObject();
        // Adding the member replaces the chapters that were serialized from the book.
        json.add("chapters", JsonUtils.GSON.toJsonTree(chapters));
        outState.putString("book", json.toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public int getTheme() {
        return R.style.NoMarginsDialog;
    }
}
