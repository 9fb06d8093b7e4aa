/* Stand-in for the screen of dhaval2404 ImagePicker (not served here): starts the system image picker, copies the picked
   image into the app's files (image_picker/) and finishes with that copy's file:// Uri; a cancelled pick finishes
   cancelled, and a copy that fails finishes with the library's error code 64. */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private static final int RESULT_ERROR = 64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = getIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        if (mimeTypes != null) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(copy(data.getData()))));
            } catch (IOException e) {
                setResult(RESULT_ERROR);
            }
        }
        finish();
    }

    private File copy(Uri picked) throws IOException {
        File dir = new File(getFilesDir(), "image_picker");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
