/*
 * Shows one error report in detail: the current user's report text and time, the first admin reply
 * if there is one, and an optional book card that opens the book. onCreate only reads the report
 * id. Each onResume starts a worker thread that fetches the report, stores it in a field and posts
 * init to the main thread. init binds the views, loads ads and then fills the comment, admin and
 * book sections from that stored report. Event bus registration is paired with onStart and onStop.
 */
package com.nortazo.tamarind.ui.activity.errorreportdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErrorReportDetailActivity extends NoInternetBarActivity {

	/**
	 * Spinner shown while the report loads; replaced by a new dialog on every fetch.
	 */
	private AlertDialog progressDialog;
	private Activity activity;

	public ImageView imgUserAvatar;
	public TextView txtUserName;
	public ReadMoreTextView txtContent;
	public TextView txtTime;
	public ImageView imgAdminAvatar;
	public LinearLayout layoutAdmin;
	public ReadMoreTextView txtAdminContent;
	public TextView txtAdminTime;

	public LinearLayout layoutAdminNoComment;

	public LinearLayout layoutBook;
	public TextView txtTitle;
	public TextView txtAuthor;
	public ImageView imgCover;
	public String lastCacheCoverUrl = null;

	private BookRelatedViewModel viewModel;

	public LinearLayout layoutBookCardView;
	private FloatingActionButton btnClose;
	/**
	 * Written by the worker thread in getCommentDetail and read by init only after the main-thread
	 * post, so it is set before any view is filled.
	 */
	private ErrorReport errorReport;
	private Gson gson = new Gson();
	private View root;
	/**
	 * Stays null when the intent extras lack the "errorId" key.
	 */
	private String errorId;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		this.getSupportActionBar().hide();
		setContentView(R.layout.activity_error_report_detail);

		activity = this;

		final Bundle extras = this.getIntent().getExtras();
		if (extras.containsKey("errorId"))
			errorId = extras.getString("errorId");
	}

	/**
	 * Runs on every onResume, so returning to the screen fetches the report again and rebinds all
	 * views and listeners.
	 */
	private void getCommentDetail(final String errorId) {
		// Kept in a local so the finally block dismisses this exact dialog even if a later fetch
		// has already replaced the progressDialog field.
		final AlertDialog dialog = new SpotsDialog(activity, R.style.Custom);
		progressDialog = dialog;
		progressDialog.setCancelable(false);
		progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<ErrorReport> errorReportList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
							.getErrorReport(Arrays.asList(errorId));
					// With no matching report, init never runs and the screen stays unbound; the
					// finally block still dismisses the spinner.
					if (CollectionUtils.isEmpty(errorReportList))
						return;
					// Only the first result is used, since exactly one id was requested.
					errorReport = errorReportList.get(0);
					// Views may only be touched on the main thread, so init is posted to a Handler
					// on the main looper rather than called from the worker.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							init(activity);
						}
					});
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				} finally {
					dialog.dismiss();
				}
			}
		});
		thread.start();
	}

	private void init(final Activity activity) {
		// Loading ads before the views are looked up does not depend on them; it reads its own
		// containers by id.
		loadAds(activity);

		imgUserAvatar = activity.findViewById(R.id.imgUserAvatar);
		txtUserName = activity.findViewById(R.id.txtUserName);
		txtContent = activity.findViewById(R.id.txtContent);
		txtTime = activity.findViewById(R.id.txtTime);

		imgAdminAvatar = activity.findViewById(R.id.imgAdminAvatar);
		layoutAdmin = activity.findViewById(R.id.layoutAdmin);
		txtAdminContent = activity.findViewById(R.id.txtAdminContent);
		txtAdminTime = activity.findViewById(R.id.txtAdminTime);

		layoutAdminNoComment = activity.findViewById(R.id.layoutAdminNoComment);

		layoutBook = activity.findViewById(R.id.layoutBook);
		txtTitle = activity.findViewById(R.id.txtTitle);
		txtAuthor = activity.findViewById(R.id.txtAuthor);
		imgCover = activity.findViewById(R.id.imgCover);
		// Same view id as layoutBook, so both fields refer to one view; the click handling in
		// showBookInfo goes through this one.
		layoutBookCardView = activity.findViewById(R.id.layoutBook);

		btnClose = activity.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlphaAnimationUtils.start(view);

				finish();
			}
		});

		// Order matters only in that all three sections read the errorReport field set by the
		// fetch.
		showComment(this.activity, errorReport);
		checkAdminComment(this.activity, errorReport);

		showBookInfo(this.activity, errorReport);

		doOnChangeHomeCover();
	}

	private void showComment(final Activity activity, final ErrorReport errorReport) {
		try {
			final User user = UserService.getInstance().getCurrentUser();
			if(user != null) {
				// Label is the user's name followed by the localized "title_you" string in
				// parentheses, with the resource looked up through the main activity instance.
				String newValue = String.format("%s (%s)", user.getName(), new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_you"));
				txtUserName.setText(newValue);
			} else {
				txtUserName.setText("N/A");
			}

			if(errorReport.getContent() != null) {
				txtContent.setText(errorReport.getContent());
			} else {
				txtContent.setText("");
			}

			if(errorReport.getTime() != null) {
				// Turns the stored time into a phrase relative to now, such as "3 hours ago".
				final CharSequence time = DateUtils.getRelativeTimeSpanString(errorReport.getTime());
				txtTime.setText(time);
			} else {
				txtTime.setText("");
			}

			// Without a signed-in user there is no avatar to draw, so the image keeps its layout
			// default.
			if(user == null)
				return;

			if(!StringUtils.isBlank(user.getPhotoUrl())) {
				try {
					Glide.with(this.activity)
							.load(user.getPhotoUrl())
							.transform(new CircleCrop())
							.apply(GlideConst.defaultRequestOptions())
							.placeholder(R.drawable.default_image)
							.error(R.drawable.default_image)
							.fallback(R.drawable.default_image)
							.into(imgUserAvatar);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			} else {
				// No photo: show a round avatar with the user's initial
				try {
					// An empty name makes charAt(0) throw; the inner catch logs it and leaves the
					// avatar unchanged.
					String name = String.valueOf(user.getName().charAt(0));
					// ColorGenerator picks the color from the id's hash, so the same user always
					// gets the same color.
					int color = ColorGenerator.MATERIAL.getColor(user.getId());
					TextDrawable textDrawable = TextDrawable.builder().buildRound(name, color);
					imgUserAvatar.setImageDrawable(textDrawable);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Log.e("TAMARIND", e.getLocalizedMessage());
		}
	}

	private void checkAdminComment(final Activity activity, final ErrorReport errorReport) {
		try {
			// A null or empty list shows the "no reply" layout instead of the admin block.
			if (CollectionUtils.isEmpty(errorReport.getAdminComments())) {
				layoutAdmin.setVisibility(View.GONE);
				layoutAdminNoComment.setVisibility(View.VISIBLE);
			} else {
				layoutAdmin.setVisibility(View.VISIBLE);
				layoutAdminNoComment.setVisibility(View.GONE);

				// Only the first admin comment is shown; any later ones are ignored.
				final ErrorReport adminComment = errorReport.getAdminComments().get(0);

				if(adminComment.getContent() != null) {
					txtAdminContent.setText(adminComment.getContent());
				} else {
					txtAdminContent.setText("");
				}

				try {
					// The admin avatar is the configured share icon, the same for every reply, not
					// a per-admin photo.
					Glide.with(this.activity)
							.load(ConfigCacheService.getSettingShareIconUrl())
							.transform(new CircleCrop())
							.apply(GlideConst.defaultRequestOptions())
							.placeholder(R.drawable.default_image)
							.error(R.drawable.default_image)
							.fallback(R.drawable.default_image)
							.into(imgAdminAvatar);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}

				if(adminComment.getTime() != null) {
					final CharSequence adminTime = DateUtils.getRelativeTimeSpanString(adminComment.getTime());
					txtAdminTime.setText(adminTime);
				} else {
					txtAdminTime.setText("");
				}
			}
		} catch (Exception e) {
			Log.e("TAMARIND", e.getLocalizedMessage());
		}
	}

	private void showBookInfo(final Activity activity, final ErrorReport errorReport) {
		try {
			final Map<String, Object> extras = errorReport.getExtras();
			// MapUtils.getMap returns null when the extras map is null or "BOOK" is missing or is
			// not a map; either way the whole card is hidden.
			final Map<?, ?> book = MapUtils.getMap(extras, "BOOK");

			if(book == null) {
				layoutBook.setVisibility(View.GONE);
				return;
			}
			layoutBook.setVisibility(View.VISIBLE);

			// Unchecked cast of the same value; MapUtils.getString below turns each non-null value
			// into a string through toString, so non-string values still display.
			final Map<String, String> bookInfo = (Map<String, String>) extras.get("BOOK");

			if(MapUtils.getString(bookInfo, "BOOK_NAME") != null) {
				txtTitle.setText(MapUtils.getString(bookInfo, "BOOK_NAME"));
			} else {
				txtTitle.setText("");
			}

			if(MapUtils.getString(bookInfo, "BOOK_AUTHOR") != null) {
				txtAuthor.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR"));
			} else {
				txtAuthor.setText("");
			}

			// With no cover URL the image view keeps whatever it showed before.
			if(MapUtils.getString(bookInfo, "BOOK_COVER") != null) {
				try {
					Glide.with(this.activity)
							.load(MapUtils.getString(bookInfo, "BOOK_COVER"))
							.apply(GlideConst.defaultRequestOptions())
							.placeholder(R.drawable.default_image)
							.error(R.drawable.default_image)
							.fallback(R.drawable.default_image)
							.into(imgCover);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			}

			// Captured once so the click listener opens the book id present when the card was
			// bound.
			final String bookId = MapUtils.getString(bookInfo, "BOOK_ID");

			View.OnClickListener onOpenBook = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlphaAnimationUtils.start(layoutBookCardView);

					OpenBookService.getInstance().openBook(ErrorReportDetailActivity.this.activity, bookId);
				}
			};

			// The card is only clickable when a book id exists; otherwise taps do nothing.
			if(MapUtils.getString(bookInfo, "BOOK_ID") != null) {
				layoutBookCardView.setClickable(true);
				layoutBookCardView.setOnClickListener(onOpenBook);
			} else {
				layoutBookCardView.setClickable(false);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private NetworkInfo getNetwork(final Activity activity) {
		// getActiveNetworkInfo returns null when there is no active network, so callers get null
		// while offline.
		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The fetch is started here rather than in onCreate, so the report is refreshed each time
		// the screen comes back to the foreground.
		getCommentDetail(errorId);
	}

	private void loadAds(Activity activity) {
		final String appFlavor = AppUtils.getVersion();
		if(ConfigCacheService.isFilterCopyright(appFlavor))
			return;

		// Users without a registered subscription get a bottom banner; subscribed users have the
		// ad container hidden.
		if(!SubscriptionPlanService.hasRegistered()) {
			final FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
			new BannerAdsInstance(this, adViewContainer, R.string.tamarind_book_related_bottom).setup();
		} else {
			final LinearLayout layoutAdViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
			layoutAdViewContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while visible; onStop unregisters, so events arriving while stopped are
		// not delivered to this screen.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}
}
