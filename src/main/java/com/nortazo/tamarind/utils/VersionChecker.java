/*
 * Background task that fetches a store listing page with Jsoup, with a 3000 ms timeout, and
 * scrapes a version string from it. It visits every element whose own text contains "Current
 * Version" and reads its siblings' text. Each sibling overwrites the previous value, so the result
 * is the final sibling of the final match. A network failure or a missing label yields null as the
 * task result.
 */
package com.nortazo.tamarind.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.nortazo.tamarind.Const;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VersionChecker extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... params) {
        String newVersion = null;
        try {
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + "com.example.package" + "&hl=en&gl=US")
                    .timeout(3000)
                    .userAgent(Const.USER_AGENT)
                    .referrer("http://www.google.com")
                    .get();
            if (document != null) {
                Elements element = document.getElementsContainingOwnText("Current Version");
                for (Element ele : element) {
                    if (ele.siblingElements() != null) {
                        Elements sibElements = ele.siblingElements();
                        for (Element sibElement : sibElements) {
                            newVersion = sibElement.text();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        return newVersion;
    }
}
