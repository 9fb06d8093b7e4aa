/*
 * Shows a local PDF, whose path arrives as the "filePath" intent extra, in a full-screen PDFView,
 * with the no-internet bar and margin handling from NoInternetBarActivity.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends NoInternetBarActivity {

    /**
     * Static, so it holds the path of the last viewer created and is shared by all instances.
     */
    public static String filePath;

    private PDFView pdfView;

    private Activity activity;

    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden before the layout is set, so the PDF uses the full height.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pdf_viewer);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        filePath = (String) bundle.get("filePath");
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, @Nullable Bundle savedInstanceState) {
        pdfView = activity.findViewById(R.id.pdfView);
        showResult();
    }

    private void showResult() {
        try {
            // Loads straight from the file path; a failure is only logged and leaves the view
            // empty.
            pdfView.fromFile(new File(filePath)).load();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
