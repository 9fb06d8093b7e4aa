/* Stand-in for the Readium reader screen (a renderer, not served): shows the title of a book that ReaderRepository
   opened and the text at its saved position, moves to the previous or next position and saves it as the book's
   progression, and quotes the shown text (OnCreateQuoteR23Event). Its views are built in code. */
package org.readium.r2.testapp.reader;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.db.AppDatabase;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;

public class ReaderActivity extends FragmentActivity {

    private Publication publication;
    private BookRepository bookRepository;
    private long bookId;
    private int index;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getLongExtra(ReaderActivityContract.BOOK_ID, 0);
        publication = ReaderRepository.get(bookId);
        if (publication == null) {
            // closed meanwhile
            finish();
            return;
        }
        bookRepository = new BookRepository(AppDatabase.getDatabase(this).booksDao());
        index = publication.indexOf(bookRepository.getProgression(bookId));
        setResult(RESULT_OK, getIntent());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(publication.book.title);
        root.addView(title);
        text = new TextView(this);
        text.setMovementMethod(new ScrollingMovementMethod());
        root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(button("Previous", v -> move(-1)));
        root.addView(button("Next", v -> move(1)));
        root.addView(button("Quote", v -> EventBus.getDefault().post(new OnCreateQuoteR23Event(this,
                publication.texts.get(index), publication.locator(index).toString()))));
        setContentView(root);
        text.setText(publication.texts.get(index));
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private void move(int step) {
        index = Math.max(0, Math.min(index + step, publication.hrefs.size() - 1));
        text.setText(publication.texts.get(index));
        bookRepository.saveProgression(() -> publication.locator(index), bookId);
    }
}
