/* Part of the stand-in for the Readium reader (a renderer, not served): an opened book file as its reading
   positions, each an href and the text shown there. EPUB through epublib (one position per spine item), PDF through
   pdfbox-android (one per page), WebPub JSON manifests of audio books and comics (one per readingOrder item). */
package org.readium.r2.testapp.reader;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.readium.r2.testapp.data.model.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public class Publication {

    final Book book;
    final List<String> hrefs = new ArrayList<>();
    final List<String> texts = new ArrayList<>();

    /** Reads the file that book.href names, by book.type. Throws when it cannot be read or has no position. */
    Publication(Context context, Book book) throws Exception {
        this.book = book;
        File file = new File(Uri.parse(book.href).getPath());
        switch (book.type) {
            case "application/epub+zip":
                // a file that is no zip fails here (epublib's stream reader would not stop on it)
                try (ZipFile zip = new ZipFile(file); InputStream in = new FileInputStream(file)) {
                    for (SpineReference ref : new EpubReader().readEpub(in).getSpine().getSpineReferences()) {
                        Resource resource = ref.getResource();
                        hrefs.add(resource.getHref());
                        texts.add(Jsoup.parse(new String(resource.getData(), StandardCharsets.UTF_8)).body().text());
                    }
                }
                break;
            case "application/pdf":
                PDFBoxResourceLoader.init(context);
                try (PDDocument document = PDDocument.load(file)) {
                    int pages = document.getNumberOfPages();
                    for (int page = 1; page <= pages; page++) {
                        hrefs.add(book.href + "#page=" + page);
                        texts.add("Page " + page + " / " + pages);
                    }
                }
                break;
            default:
                JSONArray items = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8))
                        .getJSONArray("readingOrder");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    hrefs.add(item.getString("href"));
                    texts.add(item.optString("title", item.getString("href")));
                }
        }
        if (hrefs.isEmpty()) {
            throw new IOException("no reading position");
        }
    }

    /** The position a Locator JSON points at: by its totalProgression, else its href, else the first. */
    int indexOf(String locatorJson) {
        try {
            JSONObject locator = new JSONObject(locatorJson);
            JSONObject locations = locator.optJSONObject("locations");
            if (locations != null && locations.has("totalProgression")) {
                long index = Math.round(locations.getDouble("totalProgression") * hrefs.size());
                return (int) Math.max(0, Math.min(index, hrefs.size() - 1));
            }
            return Math.max(0, hrefs.indexOf(locator.getString("href")));
        } catch (Exception e) {
            // null or not a locator: no saved position
            return 0;
        }
    }

    /** The Locator JSON of a position: its href, the book's media type and the progression in the book. */
    JSONObject locator(int index) {
        Map<String, Object> locator = new HashMap<>();
        locator.put("href", hrefs.get(index));
        locator.put("type", book.type);
        locator.put("locations", Collections.singletonMap("totalProgression", index / (double) hrefs.size()));
        return new JSONObject(locator);
    }
}
