/*
 * Shows one review, chosen by the reviewId extra of the launching intent, as a header and an HTML
 * body in a WebView. OpenReviewService.getReview answers through a Handler. On a success message
 * the review is stored and its access is checked, and only then does init bind the views and load
 * the content. A review is shown when its access is public_mode or it belongs to the current user;
 * otherwise a warning toast appears and the activity finishes.
 */
package com.nortazo.tamarind.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.service.OpenReviewService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rejowan.cutetoast.CuteToast;

public class ReviewActivity extends NoInternetBarActivity {
    private WebView myWebView;
    private Activity activity;
    private String reviewId;

    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private TextView txtTime;
    private TextView txtAuthor;

    private Review review;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_review);

        activity = this;
        setAdjustMarginBottom(false);

        // Without a reviewId extra no load starts, and the bare layout stays on screen.
        Bundle bundle = getIntent().getExtras();
        if(bundle.containsKey("reviewId")){
            String reviewId = (String) bundle.get("reviewId");
            OpenReviewService.getInstance().getReview(activity, reviewId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Other message codes are ignored, so a failed load leaves the views
                    // unpopulated.
                    if (message.what == OpenReviewService.WHEN_DONE_SUCCESS) {
                        review = (Review) message.obj;
                        // A non-public review needs a user whose id matches the current user's id.
                        if(PublicAccessEnum.public_mode.equals(review.getPublicAccess()) ||
                            (review.getUser() != null &&
                            UserService.getInstance().getCurrentUser().getId().equals(review.getUser().getId()))) {
                            init(activity, savedInstanceState);
                        } else {
                            // The toast is posted 100 ms later on the main looper, using the
                            // stored activity reference, while finish() runs immediately.
                            new Handler(Looper.getMainLooper()).postDelayed(() ->
                                    AppToast.showDialog(activity, "title_review_no_access", CuteToast.WARN), 100);
                            finish();
                        }
                    }
                    return false;
                }
            }));
        }
    }

    /**
     * Must run only after the success callback has set review, since every field below reads it.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTime = activity.findViewById(R.id.txtTime);
        txtAuthor = activity.findViewById(R.id.txtAuthor);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        if(review.getName() != null){
            txtTitle.setText(review.getName());
        } else {
            txtTitle.setText("");
        }

        if(review.getTime() != null){
            // The time is shown relative to now, for example "5 minutes ago".
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(review.getTime());
            txtTime.setText(relativeTime);
        }else{
            txtTime.setText("");
        }

        if(review.getUser() != null){
            txtAuthor.setText(review.getUser().getName());
        } else{
            txtAuthor.setText("N/A");
        }

        myWebView = activity.findViewById(R.id.myWebView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // The content is rendered with JavaScript, DOM storage, content access and file access
        // turned off; only automatic image loading is enabled.
        myWebView.getSettings().setJavaScriptEnabled(false);
        myWebView.getSettings().setDomStorageEnabled(false);
        myWebView.getSettings().setAllowContentAccess(false);
        myWebView.getSettings().setAllowFileAccess(false);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The review content is loaded as UTF-8 HTML, with an empty base URL and an empty history
        // URL.
        myWebView.loadDataWithBaseURL("", review.getContent(), "text/html", "UTF-8","");
    }
}
