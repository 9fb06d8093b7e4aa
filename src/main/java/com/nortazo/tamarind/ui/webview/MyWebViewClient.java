package com.nortazo.tamarind.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps links to the host of the page it was opened with inside the WebView and hands any other
 * link to the apps that can open it.
 */
public class MyWebViewClient extends WebViewClient {

    private String url;

    public MyWebViewClient(String url) {
        this.url = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (StringUtils.equals(Uri.parse(StringUtils.defaultString(url)).getHost(), request.getUrl().getHost())) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        } catch (ActivityNotFoundException e) {
            // No installed app can open this link; leave the page as it is.
        }
        return true;
    }
}
