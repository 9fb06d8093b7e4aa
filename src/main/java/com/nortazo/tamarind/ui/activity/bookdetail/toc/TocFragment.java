/*
 * Shows a book's chapters in a grid list, ordered by chapter weight in a direction the sort button
 * flips, and marks and scrolls to the chapter last read. The last-read chapter ID is kept in
 * StateRepository under "LAST_READ_CHAPTER_" plus the book ID. The open-chapter event handler
 * writes it, and checkLastOpenedChapter reads it back whenever the list is reordered or reloaded.
 * While the fragment is started it listens on the event bus: it replaces the chapter list, moves
 * the last-read mark, or redraws a single row when its download is ready. Lists longer than a set
 * size jump straight to a position; shorter ones scroll smoothly after a 50 ms delay.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.tamarind.model.event.OnOpenChapterEvent;
import com.nortazo.tamarind.model.event.OnUpdateChapterEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.UIUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TocFragment extends Fragment {

    private View root;
    private TocViewModel viewModel;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll state of the layout manager, captured in onPause and applied again by initDataList
     * when the view is rebuilt; it stays null until the first pause.
     */
    private Parcelable recyclerViewState;
    /**
     * Chapters in display order. It is sorted in place and handed to the adapter, and the Book
     * constructor assigns the list object returned by book.getChapters(), so sorting reorders that
     * same list.
     */
    private List<Chapter> dataList = new ArrayList<>();
    private Activity activity;
    private TocItemAdapter recyclerViewAdapter;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnSort;
    private FloatingActionButton btnSearchToc;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnMoveToBottom;

    private Book book;
    private AlertDialog progressDialog;
    /**
     * Position in dataList of the last-read chapter; 0 means either the first row or no known
     * chapter, and onResume does not scroll in that case.
     */
    private int lastOpenedChapterIdx = 0;
    /**
     * Multiplier applied to each weight comparison: 1 sorts ascending, -1 sorts descending.
     */
    private int sortDirection = -1;

    /**
     * Leaves book null and dataList empty; book can then be set only from a saved bundle in
     * onViewStateRestored.
     */
    public TocFragment() {
    }

    public TocFragment(Book book) {
        this.book = book;
        this.dataList = book.getChapters();
        // audio, comic and summary books are listed ascending, the rest descending
        this.sortDirection = BookType.audio == book.getBookType() || BookType.comic == book.getBookType() || BookType.summary_epub == book.getBookType()? 1 : -1;
        // Worked example: for weights 1, 2, 3 with sortDirection -1, compare(1, 3) gives -1 * -1 =
        // 1, so 3 sorts before 1 and the order becomes 3, 2, 1.
        Collections.sort(this.dataList, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter c1, Chapter c2) {
                return c1.getWeight().compareTo(c2.getWeight()) * sortDirection;
            }
        });
        // Runs after sorting so that lastOpenedChapterIdx is a display position; it reads
        // book.getId(), so book must be non-null here.
        checkLastOpenedChapter(this.dataList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(TocViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_toc, container, false);

        // initialize view state
        onViewStateRestored(savedInstanceState);

        // Must be set before init, because the span count and the adapter both take the activity.
        activity = getActivity();

        this.init(root);

        return root;
    }

    private void init(final View root) {
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);
        this.btnSort = root.findViewById(R.id.btnSort);
        this.btnSearchToc = root.findViewById(R.id.btnSearchToc);
        this.btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        this.btnMoveToBottom = root.findViewById(R.id.btnMoveToBottom);
        this.initDataList(root);
        this.checkSort(root);
        this.checkSearchToc(root);
        this.checkMoveToTop(root);
        this.checkMoveToBottom(root);
    }

    /**
     * isInitial only controls the no-data text, so a later reload leaves that text as it was;
     * clearing the recycled view pool forces rows to be bound with fresh view holders for the new
     * list.
     */
    private void showResult(boolean isInitial) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isInitial)
                txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isInitial)
                txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Column count comes from UIUtils and depends on the book.
        int maxCellCount = UIUtils.calcSpanCountToc(activity, book);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity,
            maxCellCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Falls back to epub when the book or its type is missing, so the adapter always gets a
        // type.
        BookType bookType = (null != book && null != book.getBookType())? book.getBookType() : BookType.epub;
        recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Fills the adapter before restoring scroll state, so the saved position refers to rows
        // that already exist.
        showResult(true);

        try {
            // Null on first creation; it is set only after the fragment has been paused once.
            if (null != recyclerViewState) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkSort(View root) {
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 1 and -1, which reverses the current order in place.
                sortDirection = sortDirection * -1;
                Collections.sort(dataList, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter c1, Chapter c2) {
                        return c1.getWeight().compareTo(c2.getWeight()) * sortDirection;
                    }
                });
                // Recomputes the index after the reorder; for example, with 10 chapters, a
                // last-read chapter at index 2 moves to index 7.
                checkLastOpenedChapter(dataList);

                recyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void checkSearchToc(View root) {
        btnSearchToc.setVisibility(View.VISIBLE);
        btnSearchToc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show dialog
                SearchTocDialog dialog = new SearchTocDialog(activity, book);
                // Back press and touches outside the dialog do not dismiss it.
                dialog.setCancelable(false);
                dialog.show(getChildFragmentManager(), "searchTocDialog");
            }
        });
    }

    private void checkMoveToTop(View root) {
        btnMoveToTop.setVisibility(View.VISIBLE);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // long lists jump directly, short ones scroll smoothly
                if (!CollectionUtils.isEmpty(dataList) && (dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL)) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                } else {
                    // Handler() binds to the looper of the current thread, which is the main
                    // thread here because click listeners run on it; the 50 ms delay lets layout
                    // settle before scrolling.
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(0);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50); //wait for 50ms
                }
            }
        });
    }

    private void checkMoveToBottom(View root) {
        btnMoveToBottom.setVisibility(View.VISIBLE);
        btnMoveToBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtils.isEmpty(dataList) && (dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL)) {
                    // The last row is at size - 1; for example, 120 chapters give position 119.
                    recyclerView.getLayoutManager().scrollToPosition(dataList.size() - 1);
                } else {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(dataList.size() - 1);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * Reads the stored chapter ID and flags each matching chapter, and the last match sets
     * lastOpenedChapterIdx. If no key is stored, it returns without touching anything. It does not
     * clear flags on other chapters.
     */
    private void checkLastOpenedChapter(List<Chapter> results) {
        StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (!stateRepo.isExists("LAST_READ_CHAPTER_" + book.getId())) {
            return;
        }
        String lastReadChapterId = stateRepo.getValueById("LAST_READ_CHAPTER_" + book.getId());
        for (int i = 0; i < results.size(); i++) {
            Chapter chapter = results.get(i);
            if (chapter.getId().equals(lastReadChapterId)) {
                chapter.setLastOpened(true);
                lastOpenedChapterIdx = i;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (null != recyclerViewLayoutManager) {
                // Captures the scroll position so that initDataList can restore it when the view
                // is recreated.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Index 0 is already at the top of a fresh list, so no scroll is needed.
            if (0 == lastOpenedChapterIdx) {
                return;
            }
            if (!CollectionUtils.isEmpty(dataList) && (dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL)) {
                recyclerView.getLayoutManager().scrollToPosition(lastOpenedChapterIdx);
            } else {
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(lastOpenedChapterIdx);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50); //wait for 50ms
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateChapterEvent event) {
        try {
            // Ignores updates for other books; book IDs are compared without regard to case.
            if (!book.getId().equalsIgnoreCase(event.getBookId())) return;
            // Refills the same list object instead of replacing it, so every holder of the
            // reference sees the new chapters.
            dataList.clear();
            dataList.addAll(event.getChapters());

            // Reuses the current sortDirection, so an order the user chose survives the reload.
            Collections.sort(dataList, new Comparator<Chapter>() {
                @Override
                public int compare(Chapter c1, Chapter c2) {
                    return c1.getWeight().compareTo(c2.getWeight()) * sortDirection;
                }
            });

            checkLastOpenedChapter(dataList);
            // false leaves the no-data text as it is.
            showResult(false);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Chapter chapter = event.getChapter();

            // save to realm
            StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Persists under the same key that checkLastOpenedChapter reads, so the mark survives
            // a restart.
            stateRepo.save(new RealmState("LAST_READ_CHAPTER_" + chapter.getBookId(), chapter.getId()));

            // Starts from the current index, so a chapter missing from the list leaves the index
            // unchanged; the loop clears every other flag, so at most one row per matching ID
            // stays marked.
            int newIdx = lastOpenedChapterIdx;
            for (int i = 0; i < dataList.size(); i++) {
                Chapter nextChapter = dataList.get(i);
                if (nextChapter.getId().equals(chapter.getId())) {
                    nextChapter.setLastOpened(true);
                    newIdx = i;
                } else {
                    nextChapter.setLastOpened(false);
                }
            }

            recyclerViewAdapter.notifyDataSetChanged();
            if (-1 != newIdx) {
                lastOpenedChapterIdx = newIdx;
                startSmoothScroll(lastOpenedChapterIdx);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Jumps or smooth scrolls by the same size threshold as the buttons; the Handler is bound to
     * the main looper explicitly, so posting does not depend on the calling thread.
     */
    private void startSmoothScroll(int newIdx) {
        try {
            if (!CollectionUtils.isEmpty(dataList) && (dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL)) {
                recyclerView.getLayoutManager().scrollToPosition(newIdx);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(newIdx);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50); //wait for 50ms
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            // Redraws only the rows whose chapter ID matches the event, not the whole list.
            for (int idx = 0; idx < dataList.size(); idx++) {
                if (event.getChapterId().equals(dataList.get(idx).getId())) {
                    recyclerViewAdapter.notifyItemChanged(idx);
                }
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event handlers receive events only between onStart and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the book so that onViewStateRestored can restore it after the fragment is
        // recreated.
        ViewStateUtils.saveBook(savedInstanceState, this.book);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // An empty Optional leaves the book given to the constructor in place.
        Optional<Book> optBook = ViewStateUtils.restoreBook(savedInstanceState);
        if (optBook.isPresent()) {
            this.book = optBook.get();
        }
    }
}
