/*
 * Shows a web page or an HTML string in a WebView, taking url, title and html from the launching
 * intent's extras. init sets the title and installs MyWebViewClient with the url. It enables
 * JavaScript, DOM storage and content access while turning file access off. It then loads the url
 * if that is not blank, otherwise the html if that is not blank, otherwise nothing.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.tamarind.ui.webview.MyWebViewClient;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;

import org.apache.commons.lang3.StringUtils;

public class WebViewActivity extends NoInternetBarActivity {

    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;

    private WebView myWebView;
    private String url;
    private String title;
    private String html;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        activity = this;
        // Each extra is read only when its key is present; a missing key leaves the field null,
        // which the later isNotBlank checks treat as blank.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("url")) {
            url = (String) b.get("url");
        }
        if (b.containsKey("title")) {
            title = (String) b.get("title");
        }
        if (b.containsKey("html")) {
            html = (String) b.get("html");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        txtTitle.setText(this.title);
        this.myWebView = activity.findViewById(R.id.myWebView);
        this.myWebView.setWebViewClient(new MyWebViewClient(this.url));
        this.myWebView.getSettings().setLoadsImagesAutomatically(true);
        this.myWebView.getSettings().setJavaScriptEnabled(true);
        this.myWebView.getSettings().setDomStorageEnabled(true);
        this.myWebView.getSettings().setAllowContentAccess(true);
        // File access is turned off, including access from file URLs and universal access from
        // them.
        this.myWebView.getSettings().setAllowFileAccess(false);
        this.myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // A non-blank url takes precedence, so any html extra is ignored in that case.
        if (StringUtils.isNotBlank(url)) {
            this.myWebView.loadUrl(this.url);
        } else if (StringUtils.isNotBlank(html)) {
            // The html string is loaded as text/html in UTF-8, with empty base and history URLs.
            this.myWebView.loadDataWithBaseURL("", this.html, "text/html", "UTF-8", "");
        }

        doOnChangeHomeCover();
    }
}
