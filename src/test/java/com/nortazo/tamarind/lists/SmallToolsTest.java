/*
 * Drives the accent remover, the in-app web view, and the screens that nothing in the app starts.
 * Most of them are launched directly through launch, which aims the intent at the class, creates
 * and resumes the activity, and lets pending work run. The accent test checks the conversion and
 * that the input persists in StateRepository across launches. The web view tests check how a link
 * to another app is handled and which extra the page loads. The last test covers the PDF viewer,
 * the two guide screens under a replaced common config, the download screen and a book collection.
 */
package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookCollectionActivity;
import com.nortazo.tamarind.DownloadActivity;
import com.nortazo.tamarind.EngBookDownloadGuideActivity;
import com.nortazo.tamarind.ErrorStoppedAudioGuideActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.PdfViewerActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.VietnameseRemoveAccentActivity;
import com.nortazo.tamarind.WebViewActivity;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The accent remover, the web view, and the screens that nothing in the app starts. */
@RunWith(AppTestRunner.class)
public class SmallToolsTest {

    static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        // setClass replaces any component already set in the intent, so callers pass an intent
        // that holds only extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        TestApp.idle();
        return activity;
    }

    static EditText field(VietnameseRemoveAccentActivity tool, int id) {
        return tool.findViewById(id);
    }

    @Test
    public void accentRemoverStripsMarksAndKeepsTheLastInput() throws Exception {
        MainActivity home = TestApp.start();
        Ui.tapShowMore(home, R.id.layoutNavVietnameseRemoveAccent);
        VietnameseRemoveAccentActivity tool = Ui.next(VietnameseRemoveAccentActivity.class);

        field(tool, R.id.textInputEditTextContent).setText("Tiếng Việt ở Đà Nẵng");
        // The output follows the input as soon as it is set, with the accent marks and the letter
        // đ/Đ reduced to plain letters.
        assertEquals("Tieng Viet o Da Nang", field(tool, R.id.textOutputEditTextContent).getText().toString());
        // Closing the tool stores the raw input, accents included, under
        // LAST_REMOVE_ACCENT_CONTENT.
        tool.findViewById(R.id.btnClose).performClick();
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        assertEquals("Tiếng Việt ở Đà Nẵng", state.getValueById("LAST_REMOVE_ACCENT_CONTENT"));

        // A fresh launch must restore the stored input and recompute its output.
        VietnameseRemoveAccentActivity again = launch(VietnameseRemoveAccentActivity.class, new Intent());
        assertEquals("Tiếng Việt ở Đà Nẵng", field(again, R.id.textInputEditTextContent).getText().toString());
        assertEquals("Tieng Viet o Da Nang", field(again, R.id.textOutputEditTextContent).getText().toString());

        // Clearing and leaving with only blanks forgets the input.
        again.findViewById(R.id.layoutClear).performClick();
        // Clearing empties the output as well as the input.
        assertEquals("", field(again, R.id.textOutputEditTextContent).getText().toString());
        // An input of only spaces on close must remove the key rather than store the blanks.
        field(again, R.id.textInputEditTextContent).setText("   ");
        again.findViewById(R.id.btnClose).performClick();
        assertFalse(state.isExists("LAST_REMOVE_ACCENT_CONTENT"));
    }

    @Test
    public void linkToAnotherHostThatNoAppOpensLeavesThePageOpen() {
        WebViewActivity page = launch(WebViewActivity.class, new Intent().putExtra("url", "https://example.com/a"));
        // As on a device with no app for the link's scheme: starting it throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView view = page.findViewById(R.id.myWebView);
        // WebResourceRequest is an interface, so this builds a user-tapped main-frame GET to a
        // market: link by hand.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("market://details?id=com.example.reader"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // Returning true keeps the WebView from loading the link itself, and the activity must
        // still not be finishing after the failed start.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertFalse(page.isFinishing());
    }

    @Test
    public void screensThatNothingStartsShowTheirInput() throws Exception {
        TestApp.seed("{\"firestore\": {\"book\": {" + Ui.book("k1", "Kept One", 1, 0, "") + "," + Ui.book("k2", "Kept Two", 2, 0, "") + "}}}");
        TestApp.start();

        // With no url extra, the html extra is loaded as data under the given title.
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("title", "Policy").putExtra("html", "<p>Hello</p>"));
        assertEquals("Policy", ((TextView) web.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("<p>Hello</p>", shadowOf((WebView) web.findViewById(R.id.myWebView)).getLastLoadDataWithBaseURL().data);
        // When both extras are given, the url is loaded and the html is left unused.
        WebViewActivity page = launch(WebViewActivity.class, new Intent().putExtra("url", "https://example.com/a").putExtra("html", "<p>unused</p>"));
        assertEquals("https://example.com/a", shadowOf((WebView) page.findViewById(R.id.myWebView)).getLastLoadedUrl());

        // PdfBox-Android must have its resources loaded before a document is created.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "three.pdf");
        // Writes a blank three-page PDF into the cache dir, which is deleted at the end of the
        // test.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(pdf);
        }
        View pdfView = launch(PdfViewerActivity.class, new Intent().putExtra("filePath", pdf.getPath())).findViewById(R.id.pdfView);
        List<String> drawn = new ArrayList<>();
        // The same recording canvas as in the history test, and here the viewer's only text is the
        // page label "1 / 3".
        pdfView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals("[1 / 3]", drawn.toString());

        // The Remote Config cache is loaded once per process; this JVM's process started with an
        // earlier test's app, so the common config is put in the cache as getCommonConfig parses it.
        Map<String, Object> before = ConfigCacheService.commonConfig;
        try {
            // The URL pattern holds a %d and the size is 3, so the guide is expected to hold
            // exactly three children.
            ConfigCacheService.commonConfig = JsonUtils.jsonToObject("{\"SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL\": \"file:///guide_%d.png\","
                    + " \"SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE\": 3}", new TypeToken<Map<String, Object>>() {});
            ViewGroup guide = launch(EngBookDownloadGuideActivity.class, new Intent()).findViewById(R.id.layoutGuide);
            assertEquals(View.VISIBLE, guide.getVisibility());
            assertEquals(3, guide.getChildCount());
            // Under this config the other guide must hide its layout.
            ViewGroup noGuide = launch(ErrorStoppedAudioGuideActivity.class, new Intent()).findViewById(R.id.layoutGuide);
            assertEquals(View.GONE, noGuide.getVisibility());
        } finally {
            // Restores the earlier cache so that later tests in the same JVM see the config they
            // would otherwise have.
            ConfigCacheService.commonConfig = before;
        }

        // The book is passed as JSON, and the title must read "Download: " followed by its name.
        DownloadActivity download = launch(DownloadActivity.class, new Intent().putExtra("book", "{\"id\": \"k1\", \"name\": \"Kept One\"}"));
        assertEquals("Download: Kept One", ((TextView) download.findViewById(R.id.txtTitle)).getText().toString());
        download.finish();

        BookCollectionActivity collection = launch(BookCollectionActivity.class, new Intent().putExtra("relatedNote", "Keepers")
                .putExtra("collection", "{\"id\": \"c1\", \"name\": \"Keepers\", \"collectionBooks\": [{\"bookId\": \"k2\"}, {\"bookId\": \"k1\"}]}"));
        assertEquals("Keepers", ((TextView) collection.findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView books = collection.findViewById(R.id.recyclerView);
        Ui.await(() -> Ui.titles(books).equals("Kept Two;Kept One;"));
        assertEquals("Kept Two;Kept One;", Ui.titles(books));
        // The delete must succeed, which also confirms that the PDF was written to this path.
        assertTrue(pdf.delete());
    }
}
