/*
 * Supplies the three author-detail tabs to a ViewPager2: biography, related books and related
 * quotations, each built for the same author. The item count and the tab titles both come from the
 * titles array, so positions run from 0 to 2.
 */
package com.nortazo.tamarind.ui.activity.authordetail.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.ui.activity.authordetail.book.BookRelatedFragment;
import com.nortazo.tamarind.ui.activity.authordetail.content.ContentFragment;
import com.nortazo.tamarind.ui.activity.authordetail.quotations.QuotationsRelatedFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * The activity must be a FragmentActivity and the object an Author, or the casts throw.
     */
    public PagerAdapter(Activity activity, Object object) {
        super((FragmentActivity) activity);
        this.author = (Author) object;
    }

    /**
     * Resource names, not display text; getTitle resolves them by name each time it is called.
     */
    private static String[] titles = new String[]{
            "title_tab_author_bio",
            "title_tab_author_book",
            "title_tab_author_quotations"
    };

    private Author author;

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new ContentFragment(author);

            case 1:
                return new BookRelatedFragment(author);

            case 2:
                return new QuotationsRelatedFragment(author);

            default:
                // Any position beyond 2 falls back to the biography tab.
                return  new ContentFragment(author);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Position must be 0 to 2, or the array access throws.
     */
    public String getTitle(int position) {
        String title = titles[position];
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(title);
    }

}
