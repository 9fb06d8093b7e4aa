/*
 * Shows a book's table of contents, read from the book's local data, as a one-column list that
 * marks and scrolls to the chapter last opened. Each resume posts a load to the main looper. The
 * load takes the chapter list from a cached JSON state entry if one exists within Const.SEVEN_DAY.
 * Otherwise it parses it with TocUtils, from the downloaded book's file or from a computed cache
 * file name, and caches any non-empty result. After loading, the list is sorted by weight, flagged
 * and handed to the adapter. Event bus handlers, active between onStart and onStop, replace the
 * list, record an opened chapter, or refresh the row whose file became ready.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.localtoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.tamarind.model.event.OnOpenChapterEvent;
import com.nortazo.tamarind.model.event.OnUpdateChapterEvent;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.SearchTocDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.TocViewModel;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.nortazo.tamarind.utils.ebook.TocUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalTocFragment extends Fragment {
    private Book book;
    private Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private TocItemAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnMoveToBottom;
    private FloatingActionButton btnSearchToc;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private View root;
    private TocViewModel viewModel;
    private Activity activity;
    private List<Chapter> dataList = new ArrayList<>();
    private AlertDialog progressDialog;
    private LinearLayout layoutBookServer;
    private int lastOpenedChapterIdx = 0;
    private int sortDirection = -1; // descending by default
    /**
     * With this constructor book stays null until onViewStateRestored finds a saved book in the
     * bundle.
     */
    public LocalTocFragment() {
    }

    public LocalTocFragment(Book book) {
        this.book = book;
    }

    /**
     * The load runs on the main thread after a 10 ms post, so onResume returns first. The scroll
     * runs in the same runnable, after doLoadChapters has set lastOpenedChapterIdx.
     */
    private void loadChapters(final Book book) {
        try {
            progressSearchResult.setVisibility(View.VISIBLE);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                doLoadChapters(book);
                checkScrollLastOpenedChapter();
            }, 10);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches chapters only when the list is empty, so later resumes reuse the held list and just
     * re-sort and re-flag it. A failure is logged, and the progress bar is still hidden in
     * finally.
     */
    private void doLoadChapters(final Book book) {
        try {
            if (CollectionUtils.isEmpty(dataList)) {
                dataList = getLocalChapters(book);
            }
            // Set before sorting, so this sort and any later event-driven sort put lower weights
            // first.
            sortDirection = 1; // ascending

            // Each comparison result is multiplied by sortDirection. For weights 3 and 1,
            // compareTo is positive and times 1 stays positive, so the weight-1 chapter comes
            // first. A null weight throws and is caught below.
            Collections.sort(dataList, new Comparator<Chapter>() {
                @Override public int compare(final Chapter object1, final Chapter object2) {
                    int ret = object1.getWeight().compareTo(object2.getWeight());
                    return sortDirection * ret;
                }
            });
            // Flags are set after sorting because lastOpenedChapterIdx and the first/last marks
            // must refer to positions in the sorted order.
            checkLastOpenedChapter(dataList);
            checkFirstLastChapter(dataList);
            showResult(true);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        } finally {
            try {
                // Wrapped separately so an error while hiding the progress bar cannot escape the
                // finally block.
                progressSearchResult.setVisibility(View.GONE);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is obtained here but not otherwise used in this class.
        viewModel = ViewModelProviders.of(this).get(TocViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_toc_local, container, false);
        // Called by hand so a book saved in the bundle is restored before init builds the adapter
        // with it.
        onViewStateRestored(savedInstanceState);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutBookServer = root.findViewById(R.id.layoutBookServer);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        btnSearchToc = root.findViewById(R.id.btnSearchToc);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        btnMoveToBottom = root.findViewById(R.id.btnMoveToBottom);

        initDataList(root);
        checkSearchToc(root);
        checkMoveToTop(root);
        checkMoveToBottom(root);
        checkBookLocalTocHead(root);
    }

    /**
     * isReloadData decides only whether txtNoData is shown or hidden. Callers outside a real load
     * pass false, so the no-data text does not appear before chapters have been fetched.
     */
    private void showResult(boolean isReloadData){
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(isReloadData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // setDataList is needed because doLoadChapters may have replaced dataList with a new
            // list object after the adapter was created.
            recyclerViewAdapter.setDataList(dataList);
            //clear recycleviewpool to update image in UI
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if(isReloadData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A grid layout manager with a span count of 1 lays items out as a single column.
        final NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Falls back to epub when the book or its type is missing.
        BookType bookType = BookType.epub;
        if (book != null && book.getBookType() != null) {
            bookType = book.getBookType();
        }
        // The adapter receives the list object dataList holds at this moment.
        recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
        recyclerViewAdapter.setLocalToc(true);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        showResult(false);
        try {
            // recyclerViewState is saved in onPause and survives view recreation while this
            // fragment instance lives, so the scroll position comes back after the view is
            // rebuilt.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkSearchToc(View view) {
        btnSearchToc.setVisibility(View.VISIBLE);
        btnSearchToc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog receives the list as it is at click time, in its current sorted
                // order.
                SearchTocDialog dialog = new SearchTocDialog(activity, book, dataList);
                dialog.setCancelable(false);
                dialog.setLocalToc(true);
                dialog.show(getChildFragmentManager(), "searchTocDialog");
            }
        });
    }

    private void checkMoveToTop(View view) {
        btnMoveToTop.setVisibility(View.VISIBLE);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Lists up to Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL items scroll with animation,
                // posted by 50 ms. Larger lists jump directly.
                if (CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override protected int getVerticalSnapPreference() {
                                    // SNAP_TO_START aligns the target item with the top edge of
                                    // the list once the scroll ends.
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(0);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception err) {
                            Log.w("TAMARIND", "Unexpected error: " + err.getMessage(), err);
                        }
                    }, 50);
                } else {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }
        });
    }

    private void checkMoveToBottom(View view) {
        btnMoveToBottom.setVisibility(View.VISIBLE);
        btnMoveToBottom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Uses the same size threshold as the top button; the target is the last index,
                // dataList.size() - 1.
                if (CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(dataList.size() - 1);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception err) {
                            Log.w("TAMARIND", "Unexpected error: " + err.getMessage(), err);
                        }
                    }, 50);
                } else {
                    recyclerView.getLayoutManager().scrollToPosition(dataList.size() - 1);
                }
            }
        });
    }

    private void checkBookLocalTocHead(View view) {
        try {
            LinearLayout layoutBookLocalTocNote = view.findViewById(R.id.layoutBookLocalTocNote);
            LinearLayout layoutBookLocalToc = view.findViewById(R.id.layoutBookLocalToc);
            layoutBookLocalTocNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // activity is captured in onCreateView; when it is null, the application
                        // context supplies the colours.
                        Context context = activity;
                        if (context == null) {
                            context = MyApplication.getAppContext();
                        }

                        int colorBkg = context.getResources().getColor(R.color.colorSearchTooltip, null);
                        int colorText = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

                        // The tooltip text is looked up by resource name through LangUtils, built
                        // on the static MainActivity instance.
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        String msg = langUtils.getStringResourceByName("title_book_local_toc_note");
                        new Tooltip.Builder(layoutBookLocalTocNote)
                            .setText(msg)
                            .setTextColor(colorText)
                            .setBackgroundColor(colorBkg)
                                .setCornerRadius(16f)
                                .setPadding(14f)
                            .setCancelable(true)
                            .setDismissOnClick(true)
                            .show();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the chapter id stored under LAST_READ_CHAPTER_ plus the book id. The
     * OnOpenChapterEvent handler writes the same key. With no stored key, the index keeps its
     * previous value.
     */
    private void checkLastOpenedChapter(List<Chapter> chapters) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (!stateRepository.isExists("LAST_READ_CHAPTER_" + book.getId())) {
            return;
        }
        String lastOpenedChapterId = stateRepository.getValueById("LAST_READ_CHAPTER_" + book.getId());
        // The loop does not stop at a match, so if ids repeat, every match is flagged and the last
        // one's index is kept. Other chapters' flags are not cleared here.
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            if (chapter.getId().equals(lastOpenedChapterId)) {
                chapter.setLastOpened(true);
                lastOpenedChapterIdx = i;
            }
        }
    }

    private void checkFirstLastChapter(List<Chapter> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            // Separate checks, so a single-chapter list marks its one item as both first and last.
            if (i == 0) {
                chapter.setFirst(true);
            }
            if (i == chapters.size() - 1) {
                chapter.setLast(true);
            }
        }
    }

    /**
     * Saves the layout manager's scroll state so initDataList can restore it when the view is
     * created again.
     */
    @Override public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, so each return to the fragment re-sorts, re-flags and scrolls
            // to the last-opened chapter.
            loadChapters(book);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkScrollLastOpenedChapter() {
        try {
            // An index of 0 means either no stored chapter matched or the first chapter was last
            // opened; either way the list is already at the top.
            if (lastOpenedChapterIdx == 0) {
                return;
            }
            if (CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(lastOpenedChapterIdx);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception err) {
                        Log.w("TAMARIND", "Unexpected error: " + err.getMessage(), err);
                    }
                }, 50);
            } else {
                recyclerView.getLayoutManager().scrollToPosition(lastOpenedChapterIdx);
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateChapterEvent event) {
        try {
            // Ignores updates for other books; ids match case-insensitively. A null book throws
            // here and the exception is logged.
            if (!book.getId().equalsIgnoreCase(event.getBookId())) {
                return;
            }
            // The list is cleared and refilled in place, so the object shared with the adapter and
            // any open search dialog keeps working.
            dataList.clear();
            dataList.addAll(event.getChapters());
            Collections.sort(dataList, new Comparator<Chapter>() {
                @Override public int compare(final Chapter object1, final Chapter object2) {
                    int ret = object1.getWeight().compareTo(object2.getWeight());
                    return sortDirection * ret;
                }
            });
            checkLastOpenedChapter(dataList);
            checkFirstLastChapter(dataList);
            // Passes false, so the no-data text keeps its current visibility even if the new list
            // is empty.
            showResult(false);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            final Chapter chapterbook = event.getChapter();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The key uses the chapter's own book id, not this fragment's book, so opening a
            // chapter of another book updates that book's entry.
            stateRepository.save(new RealmState("LAST_READ_CHAPTER_" + chapterbook.getBookId(), chapterbook.getId()));
            // idx starts at the previous index, so when no chapter in the list matches, the list
            // scrolls back to the previous position. For example, with idx at 4 and no match, it
            // scrolls to position 4.
            int idx = lastOpenedChapterIdx;
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (chapter.getId().equals(chapterbook.getId())) {
                    chapter.setLastOpened(true);
                    idx = i;
                } else {
                    chapter.setLastOpened(false);
                }
            }
            recyclerViewAdapter.notifyDataSetChanged();
            if (idx != -1) {
                lastOpenedChapterIdx = idx;
                final int fIdx = idx;
                startSmoothScroll(fIdx);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Small lists animate to idx after a 50 ms post on the main looper, with the item snapped to
     * the top. Lists above Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL jump straight there.
     */
    private void startSmoothScroll(final int idx) {
        try {
            if (CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(idx);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception err) {
                        Log.w("TAMARIND", "Unexpected error: " + err.getMessage(), err);
                    }
                }, 50);
            } else {
                recyclerView.getLayoutManager().scrollToPosition(idx);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            // loadChapters only posts the load, so on an empty list the loop below finds nothing
            // this time. The load itself refreshes all rows when it runs.
            if (CollectionUtils.isEmpty(dataList)) {
                loadChapters(book);
            }
            for (int i = 0; i < dataList.size(); i++) {
                // Only the row whose chapter id matches is rebound, so the other rows keep their
                // state.
                if (event.getChapterId() != null && event.getChapterId().equals(dataList.get(i).getId())) {
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the book so onViewStateRestored can bring it back after the fragment is
        // recreated.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        // An empty result keeps the current book, such as the one passed to the constructor.
        if (bookOptional.isPresent()) {
            book = bookOptional.get();
        }
    }

    /**
     * Tries three sources in order: the cached JSON list, the downloaded book's local file, then
     * the computed download cache file. If an exception happens before any assignment, the empty
     * LinkedList is returned.
     */
    private List<Chapter> getLocalChapters(final Book book) {
        List<Chapter> initList = new LinkedList<>();
        try {
            String tocKey = "TOC_DATA_" + book.getId();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The cache counts only while it is within Const.SEVEN_DAY, so an older entry triggers
            // a fresh parse of the book file.
            if (stateRepository.isExistsWithExpiration(tocKey, Const.SEVEN_DAY)) {
                String initString = stateRepository.getValueById(tocKey);
                // The TypeToken keeps the generic List<Chapter> type so Gson can build Chapter
                // elements.
                initList = JsonUtils.jsonToObject(initString, new TypeToken<List<Chapter>>() {
                });
            } else {
                Optional<Book> bookOffline = checkOffline(book.getId());
                if (bookOffline.isPresent()) {
                    String localFile = bookOffline.get().getBookFile().getLocalFile();
                    initList = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(), localFile);
                    // Only non-empty results are cached, so an empty parse is attempted again on
                    // the next load.
                    if (!CollectionUtils.isEmpty(initList)) {
                        stateRepository.save(new RealmState(tocKey, JsonUtils.objectToJson(initList)));
                    }
                } else {
                    File file = book.getBookFile();
                    final String bookExt = file.getExt();
                    // Derives the expected cache file name from the file's URL, id, extension and
                    // time, the same inputs FileCacheUtils receives when naming the downloaded
                    // file.
                    String downloadFileName = FileCacheUtils.calcDownloadFileName(MyApplication.getAppContext().getApplicationContext(),
                        file.getUrl(), file.getId(), "", bookExt, file.getTime());
                    initList = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(), downloadFileName);
                    if (!CollectionUtils.isEmpty(initList)) {
                        stateRepository.save(new RealmState(tocKey, JsonUtils.objectToJson(initList)));
                    }
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return initList;
    }

    // == OFFLINE ==
    private Optional<Book> checkOffline(String bookId) {
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (!downloadedBookRepository.isExists(bookId)) {
            return Optional.empty();
        }
        Optional<RealmDownloadedBook> realmDownloadedBook = downloadedBookRepository.getById(bookId);
        if (realmDownloadedBook.isPresent()) {
            RealmDownloadedBook realmDownloadedBookLocal = realmDownloadedBook.get();
            return Optional.of(JsonUtils.jsonToObject(realmDownloadedBookLocal.getBookData(), new TypeToken<Book>() {
            }));
        }
        return Optional.empty();
    }
}
