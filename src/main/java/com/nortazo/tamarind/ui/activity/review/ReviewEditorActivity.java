/*
 * Lets the user write a new review of a book or edit an existing one in a rich-text editor, then
 * saves it through the search service picked for NewsProvider.TAMARIND_FIREBASE. onCreate loads
 * the review when a reviewId extra is present, then the book, and init runs only after the book
 * loads successfully: it binds the views, fills the name, access switch and editor, and attaches
 * listeners. Each change to the name, the switch or the editor text reruns checkButtonStatus to
 * enable or disable saving. Saving runs on a background thread, posts update events, clears two
 * community fragments' static lists and closes the activity.
 */
package com.nortazo.tamarind.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.model.ReviewStatistic;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentEvent;
import com.nortazo.tamarind.model.event.OnUpdateReviewEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.OpenReviewService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.ui.community.myself.MyselfActivityFragment;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jkcarino.rtexteditorview.RTextEditorButton;
import com.jkcarino.rtexteditorview.RTextEditorToolbar;
import com.jkcarino.rtexteditorview.RTextEditorView;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Also serves as the listener for the color picker dialogs opened from the editor toolbar, which
 * report back through onColorSelected with the dialog id they were built with.
 */
public class ReviewEditorActivity extends NoInternetBarActivity implements
        ColorPickerDialogListener {

    /**
     * Passed to the color picker as its dialog id; onColorSelected compares against it to apply
     * the picked color to the text itself.
     */
    private static final int DIALOG_TEXT_FORE_COLOR_ID = 0;
    /**
     * Dialog id for the background-color picker; onColorSelected applies a color with this id as
     * the text highlight.
     */
    private static final int DIALOG_TEXT_BACK_COLOR_ID = 1;

    /**
     * Stays null until init runs, so code reached before a successful book load must not rely on
     * it.
     */
    private RTextEditorView editor;
    /**
     * Same object as this, kept in a field so the anonymous Handler callbacks in onCreate can pass
     * it to the services and to init.
     */
    private Activity activity;
    private Book book;
    /**
     * Read from the launching intent's "bookId" extra; a new review stores it as its book id.
     */
    private String bookId;
    /**
     * Taken from the "bookName" extra if present, then replaced by the loaded book's own name
     * before init formats the title.
     */
    private String bookName;

    private FloatingActionButton btnClose;
    private ImageButton btnSave;
    private TextView txtTitle;
    private TextInputLayout txtName;
    private TextView txtNameCount;
    private Switch btnPublicMode;
    /**
     * Null while writing a new review; when set, saving edits this object in place and calls
     * updateReview instead of addReview.
     */
    private Review currentReview;
    private View toolbarPadding;
    public String lastCacheCoverUrl = null;


    /**
     * Shown as the denominator of the name counter, e.g. a 12-character name displays "12/255".
     */
    public static final int MAX_NAME_LENGTH = 255;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden right after the base setup, so the activity shows only its own
        // layout header.
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_review_editor);

        this.activity = this;
        Bundle bundle = getIntent().getExtras();
        // The extras bundle is read without a null check, so the launching intent has to carry at
        // least the "bookId" extra.
        bookId = (String) bundle.get("bookId");
        if(bundle.containsKey("bookName")) {
            bookName = (String) bundle.get("bookName");
        }

        // An existing review is loaded before the book, so currentReview is already set when init
        // fills the fields from it.
        if(bundle.containsKey("reviewId")) {
            String reviewId = (String) bundle.get("reviewId");
            OpenReviewService.getInstance().getReview(activity, reviewId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Any result other than success ends here: the book is not fetched and init
                    // never runs.
                    if(msg.what == OpenReviewService.WHEN_DONE_SUCCESS) {
                        currentReview = (Review) msg.obj;
                        // Nested inside the review callback so the book load starts only after the
                        // review has arrived; both are then set before init.
                        OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if(msg.what == OpenBookService.WHEN_DONE_SUCCESS) {
                                    book = (Book) msg.obj;
                                    bookName = book.getName();
                                    // The book's name replaces any bookName extra, so the title
                                    // and suggestions use the loaded book.
                                    init(activity, savedInstanceState);
                                }
                                return false;
                            }
                        }));
                    }
                    return false;
                }
            }));

        } else {
            // For a new review only the book is needed; init again runs only on a successful load.
            OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(msg.what == OpenBookService.WHEN_DONE_SUCCESS) {
                        book = (Book) msg.obj;
                        bookName = book.getName();
                        init(activity, savedInstanceState);
                    }
                    return false;
                }
            }));
        }

    }

    /**
     * Binds the header views, shows the title, then fills the form; called from the service
     * callbacks once the book (and any review) is loaded.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        btnSave = activity.findViewById(R.id.btnSave);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // Strings come from a LangUtils built on the static MainActivity instance, so that
        // activity must already exist.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // The "title_review_main" resource is a format pattern whose placeholder receives the book
        // name.
        String title = String.format(langUtils.getStringResourceByName("title_review_main"),bookName);
        txtTitle.setText(title);
        init(activity);
        doOnChangeHomeCover();
    }


    /**
     * The order matters: initReviewInfo binds txtName, txtNameCount and the save listener,
     * initEditor creates the editor, and only then can checkButtonStatus read all of them for the
     * first save-button state.
     */
    private void init(Activity activity) {
        initReviewInfo(activity);
        initEditor(activity);
        checkButtonStatus();
    }

    /**
     * Fills the name and the public switch, attaches change listeners and the save handler; any
     * exception during setup is logged and an error toast is posted after two seconds.
     */
    private void initReviewInfo(Activity activity) {

        try {
            txtName = findViewById(R.id.txtName);
            txtNameCount = findViewById(R.id.txtNameCount);
            btnPublicMode = findViewById(R.id.btnPublicMode);

            // An existing review supplies its name and access mode; a missing name becomes an
            // empty field and a missing access mode leaves the switch off.
            if(currentReview != null) {
                if(currentReview.getName() != null) {
                    txtName.getEditText().setText(currentReview.getName());
                } else {
                    txtName.getEditText().setText("");
                }

                if(currentReview.getPublicAccess() != null) {
                    // Only public_mode turns the switch on; every other access value shows as
                    // private.
                    if(PublicAccessEnum.public_mode == currentReview.getPublicAccess()) {
                        btnPublicMode.setChecked(true);
                    } else {
                        btnPublicMode.setChecked(false);
                    }
                } else {
                    btnPublicMode.setChecked(false);
                }

            } else {
                // A new review gets a suggested name built from the current user's name and the
                // book name; a failure here, for example when no user is signed in, only logs and
                // leaves the field as it was.
                try {
                    String title = String.format(
                            new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_add_review_name_suggestion"),
                            UserService.getInstance().getCurrentUser().getName(), bookName);
                    txtName.getEditText().setText(title);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // Added after the initial setText calls, so filling the field above does not trigger
            // this watcher.
            txtName.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit posts the check to the main looper, so checkButtonStatus runs
                    // after the current text change has finished.
                    new Handler(Looper.getMainLooper()).post(() ->{
                        checkButtonStatus();
                    });
                }
            });

            // Toggling the switch changes the access mode to save, so the button state is
            // rechecked the same way as for name edits.
            btnPublicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    new Handler(Looper.getMainLooper()).post(() ->{
                        checkButtonStatus();
                    });
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlphaAnimationUtils.start(view);
                    // The button is disabled at once so repeated taps cannot start a second save
                    // while the first is still running; every failure path re-enables it.
                    btnSave.setEnabled(false);
                    btnSave.setClickable(false);

                    try {
                        Review newReview;
                        boolean editReview = false;

                        // Editing reuses the loaded review object and overwrites its name,
                        // content, access, keywords and time, keeping its id, user and statistics.
                        if (currentReview != null) {
                            currentReview.setName(txtName.getEditText().getText().toString());
                            currentReview.setContent(editor.getHtml());
                            currentReview.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            // Both keyword lists are rebuilt from the name just read from the
                            // field, so they always match the saved name.
                            currentReview.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(currentReview.getName())));
                            currentReview.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(currentReview.getName())));
                            currentReview.setTime(System.currentTimeMillis());
                            newReview = currentReview;
                            editReview = true;
                        } else {
                            newReview = new Review();
                            // A new review gets a random UUID as its id; this id is also what the
                            // comment events below carry.
                            newReview.setId(UUID.randomUUID().toString());
                            newReview.setBookId(bookId);
                            newReview.setName(txtName.getEditText().getText().toString());
                            newReview.setContent(editor.getHtml());
                            newReview.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            newReview.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(newReview.getName())));
                            newReview.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(newReview.getName())));
                            newReview.setTime(System.currentTimeMillis());
                            newReview.setUser(UserService.getInstance().getCurrentUser());
                            newReview.setStatistic(new ReviewStatistic());
                            // Book details are copied into the review's extras under "BOOK"; the
                            // author entry becomes an empty string when the book has no author.
                            Map<String, Object> info = new HashMap<>();
                            info.put("BOOK_ID", book.getId());
                            info.put("BOOK_NAME", book.getName());
                            info.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                            info.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");
                            Map<String, Object> extra = new HashMap<>();
                            newReview.setExtras(extra);
                            extra.put("BOOK", info);
                            // The extras also record whether the user has a subscription at save
                            // time, under "IS_PAID_USER".
                            extra.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
                        }

                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // Copied into a final local because the Runnable can only capture
                        // effectively final variables.
                        boolean finalEditReview = editReview;
                        // The save call runs off the main thread; every view change after it is
                        // posted back to the main looper.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if(finalEditReview) {
                                        searchService.updateReview(newReview);
                                        // The success toast is posted two seconds later through
                                        // the event bus.
                                        new Handler(Looper.getMainLooper())
                                                .postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS)), 2000);
                                    } else {
                                        searchService.addReview(newReview);
                                        new Handler(Looper.getMainLooper())
                                                .postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS)), 2000);
                                    }

                                    // The boolean tells subscribers whether the review was edited
                                    // (true) or newly added (false).
                                    EventBusUtils.post(new OnUpdateReviewEvent(newReview, finalEditReview));

                                    EventBusUtils.post(new OnUpdateCommentEvent(newReview.getId()));

                                    EventBusUtils.post(new OnNewCommentEvent(newReview.getId()));

                                    // Clearing the fragment lists touches their RecyclerViews, so
                                    // it is posted to the main thread before the activity closes.
                                    new Handler(Looper.getMainLooper()).post(() -> clearParentData());

                                    finish();
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        btnSave.setEnabled(true);
                                        btnSave.setClickable(true);
                                    });
                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(() ->  EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000);
                                }
                            }
                        }).start();

                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        btnSave.setEnabled(true);
                        btnSave.setClickable(true);
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() ->  EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000);
                    }

                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            new Handler(Looper.getMainLooper())
                    .postDelayed(() ->  EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000);
        }

    }

    /**
     * Binds the rich-text editor and its toolbar, sets the starting HTML and wires the toolbar
     * buttons that open the color, table and link dialogs.
     */
    private void initEditor(Activity activity) {
        editor = findViewById(R.id.editor_view);
        toolbarPadding = findViewById(R.id.toolbarPadding);

        // The toolbarPadding view is shown only while the editor has focus and hidden again when
        // focus leaves.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    toolbarPadding.setVisibility(View.VISIBLE);
                } else {
                    toolbarPadding.setVisibility(View.GONE);
                }
            }
        });

        RTextEditorToolbar toolbar = findViewById(R.id.editor_toolbar);

        // Content changes recheck the save button, so editing only the body can enable saving an
        // existing review.
        editor.setOnTextChangeListener(new RTextEditorView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                new Handler(Looper.getMainLooper()).post(() -> checkButtonStatus());
            }
        });

        toolbar.setEditorView(editor);

        // A new review starts with two empty paragraphs followed by the suggestion text; an
        // existing one loads its saved HTML.
        if(currentReview == null) {
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String content = langUtils.getStringResourceByName("title_add_review_content_suggestion");
            editor.setHtml("<p></p><p></p><p>" + content + "</p>");
        } else {
            editor.setHtml(currentReview.getContent());
            editor.requestLayout();
        }

        ((RTextEditorButton) findViewById(R.id.text_fore_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog id set here comes back in onColorSelected and decides that the color
                // is applied as text color.
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_FORE_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        ((RTextEditorButton) findViewById(R.id.text_back_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_BACK_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_back_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        ((RTextEditorButton) findViewById(R.id.insert_table)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows and columns chosen in the dialog reach the editor through
                // onInsertTableClickListener.
                InsertTableDialogFragment dialog = InsertTableDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertTableClickListener);
                dialog.show(getSupportFragmentManager(), "insert-table-dialog");
            }
        });

        ((RTextEditorButton) findViewById(R.id.insert_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link and title entered in the dialog are inserted through
                // onInsertLinkClickListener.
                InsertLinkDialogFragment dialog = InsertLinkDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertLinkClickListener);
                dialog.show(getSupportFragmentManager(), "insert-link-dialog");
            }
        });
    }

    /**
     * Enables saving only when the name is not blank, is at least 3 characters long, and isChange
     * reports a difference; e.g. a name "ab" keeps the button gray. The name counter is updated on
     * every call either way.
     */
    private void checkButtonStatus() {
        if (!StringUtils.isBlank(txtName.getEditText().getText().toString())
                 && txtName.getEditText().getText().toString().length() >= 3
                  && isChange()) {
            btnSave.setEnabled(true);
            btnSave.setClickable(true);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24);
        } else {
            btnSave.setEnabled(false);
            btnSave.setClickable(false);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24_gray);
        }
        txtNameCount.setText(txtName.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);
    }

    /**
     * Compares the form with currentReview: a different name, different editor HTML (null counts
     * as "") or a different access mode makes it changed.
     */
    private boolean isChange() {
        try {
            // For a new review currentReview is null, so this access throws and the catch returns
            // true: any new review counts as changed.
            boolean mName = currentReview.getName().compareTo(txtName.getEditText().getText().toString()) != 0;
            boolean mContent = currentReview.getContent().compareTo(editor.getHtml() == null ? "" : editor.getHtml()) != 0;
            // True when the stored mode and the switch disagree, e.g. stored private_mode with the
            // switch on gives false == true, so mAccess is true.
            boolean mAccess = PublicAccessEnum.public_mode.equals(currentReview.getPublicAccess()) ==  btnPublicMode.isChecked() ? false : true;
            return mName || mContent || mAccess;
        } catch (Exception ex){
            // Any exception, including a null name or content on the stored review, is treated as
            // a change, so the button falls back to the name-length checks alone.
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editor_menu_main, menu);
        // Returning true makes the inflated menu, with its undo and redo items, show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Undo and redo are passed straight to the editor; returning true marks the item as
        // handled so the superclass does not see it.
        if (id == R.id.action_undo) {
            editor.undo();
            return true;
        }

        if (id == R.id.action_redo) {
            editor.redo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by every table dialog opened from the toolbar; inserts a table of the chosen size at
     * the editor's cursor.
     */
    private final InsertTableDialogFragment.OnInsertClickListener onInsertTableClickListener
            = new InsertTableDialogFragment.OnInsertClickListener() {
        @Override
        public void onInsertClick(int rows, int cols) {
            editor.insertTable(rows, cols);
        }
    };

    /**
     * Shared by every link dialog; inserts the entered link with its title into the editor.
     */
    private final InsertLinkDialogFragment.OnInsertClickListener onInsertLinkClickListener
            = new InsertLinkDialogFragment.OnInsertClickListener() {
        @Override
        public void onInsertClick(String link, String title) {
            editor.insertLink(link, title);
        }
    };

    /**
     * Detaches the text listener and tears down the editor's views; if init never ran, editor is
     * null and the exception is swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            editor.setOnTextChangeListener(null);
            editor.removeAllViews();
            editor.destroy();
            // Dropping the reference lets the destroyed editor view be collected along with the
            // activity.
            editor = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Called by the color picker with the id given when the dialog was built; an unknown id
     * changes nothing.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == DIALOG_TEXT_FORE_COLOR_ID) {
            editor.setTextColor(color);
        }

        else if (dialogId == DIALOG_TEXT_BACK_COLOR_ID) {
            editor.setTextBackgroundColor(color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Empties the static data lists of the all-activity and own-activity fragments, clears their
     * recycled views and sets lastDocument to null, so their lists start from scratch after a
     * save; a null static field, such as a fragment whose view was never created, stops the
     * clearing and is ignored.
     */
    private void clearParentData() {
        try {
            AllActivityFragment.recyclerView.getRecycledViewPool().clear();
            AllActivityFragment.dataList.clear();
            AllActivityFragment.lastDocument = null;

            MyselfActivityFragment.recyclerView.getRecycledViewPool().clear();
            MyselfActivityFragment.dataList.clear();
            MyselfActivityFragment.lastDocument = null;
        } catch (Exception ex) {

        }
    }
}
