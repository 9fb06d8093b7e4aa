/*
 * Shows a book's public comments in a bottom sheet, loads them a page at a time from the
 * Firebase-backed search service, shows the comment count, and lets a signed-in user post a new
 * comment. onCreateView inflates the layout and calls init, which wires the close and send
 * controls, starts the count lookup and builds the list. onResume then calls fetchDataList, which
 * takes the first page from an hour-long cache or from the server on a worker thread and posts the
 * rows to the main thread. Scrolling to the bottom loads later pages, with page and lastDocument
 * as the cursor. After a send, postToReloadDataList empties the list and cache and re-fetches
 * after a delay. While started, the sheet listens on the event bus and opens an editor that
 * matches a comment's type.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookCommentBottomDialog extends BottomSheetDialogFragment
{
    // UI
    private View root;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView  txtNumOfComments;
    private LinearLayout layoutClose;
    private TextInputLayout txtInputComment;
    private ImageView imageViewSendComment ;
    private LinearLayout layoutSendComment;
    private AlertDialog progressDialog;

    /**
     * Data List
     */
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private CommentAdapter recyclerViewAdapter;
    /**
     * Page number of the last batch requested. fetchDataList resets it to 1 and each load-more
     * increments it before the call, so the first scroll to the bottom asks for page 2, the next
     * for page 3.
     */
    private int page = 1;
    /**
     * Cursor passed to searchComment. It moves only when a batch returns rows, so an empty batch
     * leaves it on the last real row. postToReloadDataList sets it back to null so the next first
     * page starts from the top.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Stops a second load-more thread from starting while one runs. It is set on the main thread
     * in the scroll listener and cleared by loadMoreHandler once the worker finishes.
     */
    private boolean loadingMore = false;
    /**
     * The same list instance is handed to CommentAdapter and again through setDataList in
     * showResult. Rows are added to it only inside blocks posted to the main looper.
     */
    private List<Comment> dataList = new ArrayList<>();

    private BottomSheetDialogFragment dialog;
    private Book book;
    private Activity activity;

    /**
     * Leaves activity and book null. book can be supplied with setBook, but it must be set before
     * onCreateView, because init reads book.getId().
     */
    public BookCommentBottomDialog() {

    }

    /**
     * The activity serves as the Context for services, intents, dialogs and the screen-height
     * lookup, and must be a FragmentActivity for the edit dialogs in onMessageEvent.
     */
    public BookCommentBottomDialog(Activity activity, Book book){
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME drops the default dialog frame so the custom overlay theme controls how
        // the sheet looks.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_comment, container, false);

        dialog = this;
        // init needs the inflated root, because every view it looks up is found inside it.
        init(root);

        return root;
    }


    private void init(View root){
        // Any exception during setup is logged and the remaining steps are skipped, so a failure
        // part way through leaves the sheet partly wired.
        try{
            layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
            txtNoData = root.findViewById(R.id.txtNoData);

            progressSearchResult = root.findViewById(R.id.progressSearchResult);
            progressLoadMore = root.findViewById(R.id.progressLoadMore);

            txtNumOfComments = root.findViewById(R.id.txtNumOfComments);
            layoutClose = root.findViewById(R.id.layoutClose);
            layoutSendComment = root.findViewById(R.id.layoutSendComment);
            txtInputComment = root.findViewById(R.id.txtInputComment);
            imageViewSendComment = root.findViewById(R.id.imageViewSendComment);

            /**
             * Bind Event
             */

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });

            // The count lookup runs on its own thread, independent of the list load, and fills
            // txtNumOfComments whenever it finishes.
            asyncCalcBookComments(book.getId());

            initDataList(root);

            // dataList is normally still empty here, so this hides the result area without showing
            // the no-data text. That text waits for fetchDataList to finish.
            showResult(false);
            resizeLayout(root);

            checkSendComment();
        } catch (Exception ex){
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
        }
    }


    private void resizeLayout(View root) {

        // A third of the screen, for example 2400 px giving 800 px, becomes the height of both the
        // no-data text and the first-load spinner, so the empty and loading states keep the same
        // sheet size.
        int screenHeight = UIUtils.getScreenHeight(activity);
        int newHeight = screenHeight / 3;
        txtNoData.getLayoutParams().height = newHeight;
        txtNoData.requestLayout();

        progressSearchResult.getLayoutParams().height = newHeight;
        progressSearchResult.requestLayout();
    }


    /**
     * Only fetchDataList passes true, so the no-data text is shown or hidden only after a
     * first-page load. Load-more passes false and leaves that text as it is.
     */
    private void showResult(boolean noDataMessage) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(noDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);

            // Clearing the recycled pool forces every row to be bound from a fresh view holder on
            // the following full refresh.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if(noDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // A grid with a span count of 1 lays the comments out as a single column.
        recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new CommentAdapter(activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);

        // A Handler built without a Looper binds to the creating thread's looper, here the main
        // thread during onCreateView. That lets the worker's finally block reset the flag and hide
        // the spinner on the UI thread.
        final Handler loadMoreHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {
                loadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // Fetch more data
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list can't move further down, so a
                // batch loads each time scrolling stops at the bottom, unless one is still loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread () {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                // The status argument is fixed to public_mode, so only public
                                // comments are requested. The page is incremented before the call.
                                Page<Comment> searchPageData = newsSearchService.searchComment(book.getId(),
                                        null, PublicAccessEnum.public_mode, null, ++page, Const.PAGE_SIZE_10, lastDocument);
                                // An empty batch keeps the previous cursor, so the next scroll
                                // asks for the page after the same last row.
                                if(searchPageData.getRows().size() > 0) {
                                    lastDocument = searchPageData.getLast();
                                }

                                // Handle post layout data
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The rows are queued on the main looper before the finally block
                                // sends the reset message, so they are added before loadingMore
                                // clears. addDataItem skips any comment already in the list.
                                handler.post(() -> {
                                    addDataItem(searchPageData.getRows(), false);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    showResult(false);
                                });
                            }
                            catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // This runs on failure too. Without it loadingMore would stay true
                                // and no later scroll would load anything.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
    }


    /**
     * Returns null when there is no active network, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(activity.getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork;
    }

    /**
     * Runs on every resume, for example on the return from LoginActivity. fetchDataList returns at
     * once when rows are already loaded, so a filled list is not reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so editor-open events are handled only while
        // the sheet is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    private void fetchDataList() {
        // A non-empty list means the data is already shown. postToReloadDataList must clear
        // dataList before calling this, or the reload does nothing.
        if(!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread () {
            @Override
            public void run() {
                try {
                    // When offline the method shows the error dialog and returns; the finally
                    // block still hides the spinner.
                    NetworkInfo info = getNetwork(activity);
                    if (info == null) {
                        // Handle post layout data
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            // Offline, no internet
                            AppDialog.showDialog(activity, "title_error_no_internet");
                        });

                        return;
                    }

                    page = 1;
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    // Built the same way in postToReloadDataList, which clears it so the next
                    // fetch goes to the server.
                    String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_"
                            + book.getId();
                    // Entries older than Const._1_HOUR are not used. A null result counts as a
                    // miss and falls through to the server query.
                    Page cachePageData = BookCacheService.getInstance().loadCacheData(
                            activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {});

                    Page<Comment> searchPageData;
                    if(cachePageData == null) {
                        // The first page is queried with the current cursor, which is null on a
                        // fresh sheet and after postToReloadDataList.
                        searchPageData = newsSearchService.searchComment(book.getId(),
                                null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);
                        if(searchPageData.getRows().size() > 0) {
                            lastDocument = searchPageData.getLast();
                        }

                        // Only the rows are cached, not the cursor. A later cache hit therefore
                        // leaves lastDocument as it was.
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, searchPageData.getRows());
                    } else {
                        searchPageData = cachePageData;
                    }

                    // Rows go into dataList in the posted block below, on the main thread, just
                    // before the adapter is told.
                    final List<Comment> rows = searchPageData.getRows();

                    // Handle post layout data
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        addDataItem(rows, false);
                        recyclerViewAdapter.notifyDataSetChanged();
                        // true lets the no-data text appear when the first page comes back empty.
                        showResult(true);
                        progressSearchResult.setVisibility(View.GONE);
                    });
                }
                catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Also covers the offline return and exception paths, where the posted block
                    // above never runs.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }


    private void checkSendComment() {
        /**
         * Listen to user to enable button SEND
         */
        txtInputComment.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so pasting or deleting text updates the send
                // button straight away.
                checkSendButtonStatus();
            }
        });


        layoutSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(imageViewSendComment);
                // A signed-out user gets an info toast and the login screen; the typed text stays
                // in the field.
                if(FirebaseAuth.getInstance().getCurrentUser() == null){
                    // User Not Login
                    try{
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);

                        activity.startActivity(intent);
                    }catch (Exception ex){
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                }else{
                    // User Login
                    progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                    progressDialog.show();

                    Thread btnThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The comment is built on the worker thread and reads the text
                                // typed at the moment of the click.
                                Comment comment = new Comment();
                                // The id is a random UUID made on the device, not one assigned by
                                // the server.
                                comment.setId(UUID.randomUUID().toString());
                                comment.setType(CommentType.normal);
                                comment.setBookId(book.getId());
                                comment.setContent(txtInputComment.getEditText().getText().toString());
                                comment.setUser(UserService.getInstance().getCurrentUser());
                                comment.setTime(System.currentTimeMillis());  // System time

                                // A small copy of the book is stored with the comment under fixed
                                // keys. The author name becomes an empty string when the book has
                                // no author.
                                Map<String,String> currentBook = new HashMap<String,String>();
                                currentBook.put("BOOK_ID", book.getId());
                                currentBook.put("BOOK_NAME", book.getName());
                                currentBook.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                                currentBook.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : StringUtils.EMPTY);

                                Map<String,Object> extras = new HashMap<String,Object>();
                                comment.setExtras(extras);

                                extras.put("BOOK", currentBook);
                                extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                                /**
                                 * Save comment to server
                                 */
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);

                                EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));

                                clearFocus();
                                // Queued before the text is cleared, so it first sees the old
                                // text. The later setText in postToReloadDataList fires the
                                // watcher again and disables sending.
                                new Handler(Looper.getMainLooper()).post(() -> checkSendButtonStatus());

                                // The fully qualified name points to the community CommentDialog,
                                // a different class from the CommentDialog in this package used in
                                // onMessageEvent.
                                new Handler(Looper.getMainLooper()).post(() -> com.nortazo.tamarind.ui.community.CommentDialog.clearParentData());

                                /**
                                 * Reload Data Book Detail Comment
                                 */
                                postToReloadDataList();
                            }catch (Exception ex){
                                // Handle post layout data
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_send_error_fail", CuteToast.ERROR));
                                });
                            }finally {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    btnThread.start();
                }
            }
        });
    }

    /**
     * Both the keyboard hide and the focus clear are posted to the main thread, so the worker
     * thread can call this.
     */
    private void clearFocus() {
        // Handle post layout data
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputComment.getWindowToken(), 0);
                txtInputComment.clearFocus();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * The order matters. The cursor is reset and the list and cache are emptied before the delayed
     * fetchDataList, so that call neither returns early nor reads stale cached rows.
     */
    private void postToReloadDataList() {
        // Handle post layout data
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try{
                // Emptying the field triggers the TextWatcher, which greys out and disables the
                // send control.
                txtInputComment.getEditText().setText(StringUtils.EMPTY);

                recyclerView.getRecycledViewPool().clear();
                dataList.clear();

                lastDocument = null;
                txtNoData.setVisibility(View.GONE);

                /**
                 * Clear Last Data Cache, so load data will re-run
                 */
                String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_"
                        + book.getId();
                BookCacheService.getInstance().clearCacheData(activity, cacheKey);

                /**
                 * Broadcast the new comment of this book
                 */
                EventBusUtils.post(new OnNewCommentEvent(book.getId()));

                /**
                 * Re-fetch data after a delay
                 */
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fetchDataList();
                }, 1000);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        recyclerView.getLayoutManager().scrollToPosition(0);

                        /**
                         * Update num of comments
                         */
                        asyncCalcBookComments(book.getId());
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
                    }
                }, 2000);
            }catch (Exception ex){
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
            }
        });
    }

    private void checkSendButtonStatus() {
        String currentInput = txtInputComment.getEditText().getText().toString();
        // isBlank counts whitespace-only text such as three spaces as empty, so such input cannot
        // be sent.
        if(StringUtils.isBlank(currentInput)){
            layoutSendComment.setEnabled(false);
            layoutSendComment.setClickable(false);
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorTextGray), PorterDuff.Mode.SRC_IN);
        }else{
            layoutSendComment.setEnabled(true);
            layoutSendComment.setClickable(true);
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorText), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The cache key is built from book.getId() while the server count uses bookId. The callers
     * shown pass book.getId(), so both refer to the same book.
     */
    private void asyncCalcBookComments(String bookId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    long numOfComments;
                    String key = "BOOK_REVIEW_COUNT_" + book.getId();
                    if(stateRepository.isExistsWithExpiration(key, Const.TWO_DAY)) {
                        String numOfCommentsStrVal = stateRepository.getValueById(key);
                        // A stored value that is not a number throws here. The outer catch logs it
                        // and the count text is left unchanged.
                        numOfComments = Long.valueOf(numOfCommentsStrVal);
                    } else {
                        // Load comments from server
                        numOfComments = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfBookComments(bookId);

                        // Cache the number of comments
                        stateRepository.save(new RealmState(key, String.valueOf(numOfComments)));
                    }

                    // Handle post layout data
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        try {
                            // The localized pattern is looked up by name through MainActivity's
                            // static instance and receives the count formatted by NumberUtils as
                            // its argument.
                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                            String numOfCommentsText = String.format(
                                    langUtils.getStringResourceByName("title_book_comment_num_of_comments"),
                                    NumberUtils.formatViewCount(numOfComments));
                            txtNumOfComments.setText(numOfCommentsText);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Duplicates are skipped by List.contains, which relies on Comment.equals. reverseMode inserts
     * at the front, but every caller shown passes false and appends.
     */
    private void addDataItem(Comment comment, boolean reverseMode) {
        if (this.dataList == null) {
            return;
        }

        if (this.dataList.contains(comment)) {
            return;
        }

        if (reverseMode) {
            this.dataList.add(0, comment);
        } else {
            this.dataList.add(comment);
        }
    }


    private void addDataItem(List<Comment> commentList, boolean reverseMode) {
        // Each row goes through the single-item overload, so a page that overlaps rows already
        // shown does not add them twice.
        for (Comment comment : commentList) {
            addDataItem(comment, reverseMode);
        }
    }


    /**
     * Posts the hide to the main looper so worker threads can call it. Errors while posting are
     * ignored.
     */
    private void hideProgressBar(ProgressBar progressBar){
        try{
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable hideRunner = new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            };
            mainHandler.post(hideRunner);
        }catch (Exception ex){
        }
    }

    /**
     * Public Set Method
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * Event Broadcast
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();

        if(CommentType.review.equals(comment.getType())){
            try{
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", book.getId());
                bundle.putString("bookName", book.getName());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);

                activity.startActivity(intent);
            }catch (Exception ex){
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(),ex);
            }
        }else if(CommentType.quote.equals(comment.getType())){
            QuoteDialog dialog = new QuoteDialog(activity, book, event.getComment());
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "quoteEditDialog");
        }else{
            CommentDialog dialog = new CommentDialog(activity, book, event.getComment());
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }
}
