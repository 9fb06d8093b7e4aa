/* Stand-in for dhaval2404 ImagePicker (not served here): start() opens ImagePickerActivity, which lets the system image
   picker choose an image of the given MIME types and hands back, in data.getData() under the request code and RESULT_OK,
   the file:// Uri of a copy of it in the app's own storage, as the library does; a cancelled pick comes back cancelled.
   Cropping, compressing and scaling are accepted and not applied. */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String[] mimeTypes;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder crop() {
            return this;
        }

        public Builder crop(float x, float y) {
            return this;
        }

        public Builder compress(int maxSizeKb) {
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            return this;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            if (mimeTypes != null) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
