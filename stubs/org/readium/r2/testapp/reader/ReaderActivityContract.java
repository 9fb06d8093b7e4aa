/* Stand-in for the Readium test app's ReaderActivityContract (module absent): starts ReaderActivity for a book and
   gives its arguments back when the reader returns. */
package org.readium.r2.testapp.reader;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class ReaderActivityContract
        extends ActivityResultContract<ReaderActivityContract.Arguments, ReaderActivityContract.Arguments> {

    static final String BOOK_ID = "bookId";
    static final String MEDIA_TYPE = "mediaType";

    @Override
    public Intent createIntent(Context context, Arguments input) {
        return new Intent(context, ReaderActivity.class)
                .putExtra(BOOK_ID, input.bookId)
                .putExtra(MEDIA_TYPE, input.mediaType);
    }

    @Override
    public Arguments parseResult(int resultCode, Intent intent) {
        return intent == null ? null : new Arguments(intent.getLongExtra(BOOK_ID, 0), intent.getStringExtra(MEDIA_TYPE));
    }

    /** The book to read: its id in the reader's database and its media type. */
    public static class Arguments {

        public final long bookId;
        public final String mediaType;

        public Arguments(long bookId, String mediaType) {
            this.bookId = bookId;
            this.mediaType = mediaType;
        }
    }
}
