/*
 * Shows a bottom sheet that previews one book: title, author, an HTML description capped at a line
 * count that depends on orientation, chapter, view and like counts, and a read action that opens
 * the book's detail screen. onCreate applies the frameless style, and onCreateView inflates the
 * layout and calls init, which binds every view and then hands off to showResult. showResult
 * closes the sheet at once when there is no book or the quick-view setting is off. Otherwise it
 * fills each view and hides a count row when there is nothing to show.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.HomeSettingActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class BookQuickViewBottomDialog extends BottomSheetDialogFragment {
	private Context context;
	private Book book;
	private BottomSheetDialogFragment dialog;
	private View root;
	/**
	 * This flag is passed unchanged to the detail screen's extras under "fromChartScreen". It
	 * stays false unless the three-argument constructor sets it.
	 */
	private boolean fromChartScreen = false;
	
	//region Views
	private TextView txtDialogTitle;
	private Switch btnEnableQuickView;
	private TextView txtTitle;
	private TextView txtAuthor;
	private TextView txtContent;
	private LinearLayout layoutDocSach;
	private LinearLayout layoutNumberOfChapters;
	private TextView txtNumberOfChapters;
	private LinearLayout layoutNumberOfView;
	private TextView txtNumberOfView;
	private LinearLayout layoutNumberOfLike;
	private TextView txtNumberOfLike;
	//endregion
	
	public BookQuickViewBottomDialog() {
	}
	
	@SuppressLint("ValidFragment")
	public BookQuickViewBottomDialog(Context context, Book book) {
		this.context = context;
		this.book = book;
	}
	
	@SuppressLint("ValidFragment")
	public BookQuickViewBottomDialog(Context context, Book book, boolean fromChartScreen) {
		this.context = context;
		this.book = book;
		this.fromChartScreen = fromChartScreen;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dialog_book_quick_view, container, false);
		dialog = this;
		init(root);
		return root;
	}
	
	private void init(View view) {
		try {
			txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
			btnEnableQuickView = view.findViewById(R.id.btnEnableQuickView);
			txtTitle = view.findViewById(R.id.txtTitle);
			txtAuthor = view.findViewById(R.id.txtAuthor);
			txtContent = view.findViewById(R.id.txtContent);
			layoutDocSach = view.findViewById(R.id.layoutDocSach);
			layoutNumberOfChapters = view.findViewById(R.id.layoutNumberOfChapters);
			txtNumberOfChapters = view.findViewById(R.id.txtNumberOfChapters);
			layoutNumberOfView = view.findViewById(R.id.layoutNumberOfView);
			txtNumberOfView = view.findViewById(R.id.txtNumberOfView);
			layoutNumberOfLike = view.findViewById(R.id.layoutNumberOfLike);
			txtNumberOfLike = view.findViewById(R.id.txtNumberOfLike);
			
			// showResult is called last, so every view field it writes to is already bound.
			showResult(view);
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
	
	private void showResult(View view) {
		if (book == null) {
			// Without a book there is nothing to show, so the sheet closes before any view is
			// filled.
			dismiss();
			return;
		}
		
		// When HomeSettingService reports quick view as off, the sheet closes before any view is
		// filled.
		if (!HomeSettingService.getEnableQuickView()) {
			dismiss();
			return;
		}
		
		try {
			if (book.getName() != null) {
				String title = book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : "");
				txtTitle.setText(title);
			} else {
				txtTitle.setText("");
			}
			
			if (book.getAuthor() != null) {
				txtAuthor.setText(book.getAuthor().getName());
			} else {
				txtAuthor.setText("");
			}
			
			if (book.getDescription() != null) {
				// FROM_HTML_MODE_COMPACT renders the stored description markup as styled text and
				// separates block-level elements with single line breaks.
				txtContent.setText(Html.fromHtml(book.getDescription(), Html.FROM_HTML_MODE_COMPACT));
			} else {
				txtContent.setText("");
			}
			
			// Portrait reads book_quick_view_content_max_lines and landscape reads its _landscape
			// counterpart, so each orientation caps the description at its own line count.
			int maxLines = (!UIUtils.isLandscape(context)) ? context.getResources().getInteger(R.integer.book_quick_view_content_max_lines) : context.getResources().getInteger(R.integer.book_quick_view_content_max_lines_landscape);
			txtContent.setMaxLines(maxLines);
			
			// Only audio, story_epub and comic books show a chapter count, and only when their
			// chapter list is non-empty. Every other type hides the row.
			if (BookType.audio.equals(book.getBookType()) || BookType.story_epub.equals(book.getBookType()) || BookType.comic.equals(book.getBookType())) {
				if (book.getChapters() != null && book.getChapters().size() > 0) {
					layoutNumberOfChapters.setVisibility(View.VISIBLE);
					String numberOfChapters = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_book_quick_view_num_of_chapters");
					// The localized string is a format pattern, and its placeholder receives the
					// count formatted by NumberUtils. For example, 12 chapters fills it with
					// NumberUtils.formatNumber(12).
					numberOfChapters = String.format(numberOfChapters, NumberUtils.formatNumber(book.getChapters().size()));
					txtNumberOfChapters.setText(numberOfChapters);
				} else {
					layoutNumberOfChapters.setVisibility(View.GONE);
				}
			} else {
				layoutNumberOfChapters.setVisibility(View.GONE);
			}
			
			// The primary statistic wins when it is present, and the plain statistic is the
			// fallback. If both are null, the view and like rows are both hidden.
			BookStatistic statistic = book.getPrimaryStatistic() != null ? book.getPrimaryStatistic() : book.getStatistic();
			
			// A null or zero download count hides the row instead of showing zero. The like row
			// below follows the same rule for the favorite count.
			if (statistic != null && statistic.getDownloadCount() != null && statistic.getDownloadCount() > 0) {
				layoutNumberOfView.setVisibility(View.VISIBLE);
				String numberOfView = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_book_quick_view_num_of_view");
				numberOfView = String.format(numberOfView, NumberUtils.formatNumber(statistic.getDownloadCount().longValue()));
				txtNumberOfView.setText(numberOfView);
			} else {
				layoutNumberOfView.setVisibility(View.GONE);
			}
			
			if (statistic != null && statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
				layoutNumberOfLike.setVisibility(View.VISIBLE);
				String numberOfLike = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_book_quick_view_num_of_star");
				numberOfLike = String.format(numberOfLike, NumberUtils.formatNumber(statistic.getFavoriteCount().longValue()));
				txtNumberOfLike.setText(numberOfLike);
			} else {
				layoutNumberOfLike.setVisibility(View.GONE);
			}
			
			txtDialogTitle.setText(getDialogTitle());
			initQuickView(view);
			
			layoutDocSach.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlphaAnimationUtils.start(view);
					
					// The tap work runs on a new thread. It stores the tapped book as JSON under
					// LAST_BOOK_NAVIGATE, then starts BookDetailActivity with the book id and the
					// chart flag, followed by the slide-left transition. A failure at any step is
					// logged and the remaining steps are skipped.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Bundle bundle = new Bundle();
								bundle.putString("bookId", book.getId());
								bundle.putBoolean("fromChartScreen", fromChartScreen);
								// The save is issued before the detail screen is requested, so the
								// stored book is written first.
								new StateRepository(MyApplication.getAppContext().getApplicationContext())
										.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
								Intent intent = new Intent(context, BookDetailActivity.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
								Animatoo.INSTANCE.animateSlideLeft(context);
							} catch (Exception ex) {
								Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
							}
						}
					}).start();
				}
			});
		} catch (Exception ex) {
			Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
		}
	}
	
	/**
	 * Maps the book type to a localized section name. epub and pdf share one name, and any type
	 * without a case leaves the title empty.
	 */
	private String getDialogTitle() {
		String dialogTitle = "";
		switch (book.getBookType()) {
			case epub:
			case pdf:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book");
				break;
			case audio:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_audio");
				break;
			case comic:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_comic");
				break;
			case poem:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_poem");
				break;
			case summary_epub:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_summary_book");
				break;
			case story_epub:
				dialogTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_story");
				break;
			default:
				break;
		}
		
		return dialogTitle;
	}
	
	private void initQuickView(View view) {
		btnEnableQuickView = view.findViewById(R.id.btnEnableQuickView);
		HomeSettingActivity.checkSettingItem(btnEnableQuickView, "HOME_SETTING_QUICK_VIEW");
	}
	
	/**
	 * Replaces the book to show. It only takes effect if called before onCreateView runs
	 * showResult, since nothing redraws the views afterwards.
	 */
	public void setBook(Book book) {
		this.book = book;
	}
	
	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
