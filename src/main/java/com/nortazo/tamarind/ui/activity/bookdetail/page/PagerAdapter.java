/*
 * Supplies the tabbed pages of a book detail screen to a ViewPager2, choosing the tab set from the
 * book's type and, for some types, from whether it has chapters or what
 * R23Utils.detectAudioBookChapterUrlHasSpace reports. createFragment, getItemCount and getTitle
 * each repeat the same type checks in the same order, so for one book they pick matching layouts.
 * The count is the length of a title array, and the fragment built at each position is the one
 * that array's entry labels. The title arrays hold string resource names, which getTitle resolves
 * through LangUtils. Changing a layout means editing the switch, the count branch and the title
 * array together.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.r23.R23Utils;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.content.ContentFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.errorreport.ErrorReportFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.purchase.PurchaseFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.TocFragment;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

/**
 * All pages share the one Book passed in; no page list is kept, and each fragment is built on
 * demand for its position.
 */
public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Set once by the constructor and read on every call; it must be non-null, since each method
     * calls getBookType on it without a check.
     */
    private Book book;

    /**
     * Layout for story and summary books without chapters and for any type no branch matches: five
     * tabs, with content first.
     */
    private static String[] bookTitles = {"title_tab_book_content", "title_tab_comment",
            "title_tab_purchase_book",
            "title_tab_book_related", "title_tab_error_report"};
    /**
     * Six tabs for story and summary books with chapters; a table of contents comes first, and the
     * description tab is backed by ContentFragment.
     */
    private static String[] storyTitles = {"title_tab_book_toc", "title_tab_book_description", "title_tab_comment",
            "title_tab_purchase_book",
            "title_tab_book_related", "title_tab_error_report"};
    /**
     * Six tabs for audio books when detectAudioBookChapterUrlHasSpace returns false; same order as
     * storyTitles.
     */
    private static String[] audioTitles = {"title_tab_book_toc", "title_tab_book_description", "title_tab_comment",
            "title_tab_purchase_book",
            "title_tab_book_related", "title_tab_error_report"};
    /**
     * Five audio tabs used when detectAudioBookChapterUrlHasSpace returns true: there is no table
     * of contents, and comments come before content.
     */
    private static String[] audioTitlesNoChapter = {"title_tab_comment",
            "title_tab_book_content",
            "title_tab_purchase_book",
            "title_tab_book_related", "title_tab_error_report"};

    /**
     * Comic layout: always six tabs in the same order as storyTitles, with no chapter check.
     */
    private static String[] comicTitles = {"title_tab_book_toc", "title_tab_book_description", "title_tab_comment",
            "title_tab_purchase_book",
            "title_tab_book_related", "title_tab_error_report"};

    /**
     * Poem layout: five tabs with comments first and related books before content, matching the
     * poem switch in createFragment.
     */
    private static String[] poemTitles = {"title_tab_comment",
            "title_tab_book_related",
            "title_tab_book_content",
            "title_tab_purchase_book",
            "title_tab_error_report"};

    /**
     * The Activity must be a FragmentActivity and the object a Book; otherwise the casts throw
     * ClassCastException when the adapter is built.
     */
    public PagerAdapter(Activity fa, Object object) {
        super((FragmentActivity) fa);
        this.book = (Book) object;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each branch mirrors one title array. For example, a story book with two chapters takes
        // the first switch, so position 3 yields PurchaseFragment, matching storyTitles[3] =
        // title_tab_purchase_book.
        if (BookType.story_epub == book.getBookType()) {
            // CollectionUtils.isEmpty treats null and an empty list alike, so a book whose chapter
            // list is null gets the five-tab bookTitles layout.
            if (!CollectionUtils.isEmpty(this.book.getChapters())) {
                switch (position) {
                    case 0:
                        return new TocFragment(this.book);
                    case 1:
                        return new ContentFragment(this.book);
                    case 2:
                        return new CommentFragment(this.book);
                    case 3:
                        return new PurchaseFragment(this.book);
                    case 4:
                        return new BookRelatedFragment(this.book);
                    case 5:
                        return new ErrorReportFragment(this.book);
                }
            } else {
                switch (position) {
                    case 0:
                        return new ContentFragment(this.book);
                    case 1:
                        return new CommentFragment(this.book);
                    case 2:
                        return new PurchaseFragment(this.book);
                    case 3:
                        return new BookRelatedFragment(this.book);
                    case 4:
                        return new ErrorReportFragment(this.book);
                }
            }
        } else if (BookType.summary_epub == book.getBookType()) {
            if (!CollectionUtils.isEmpty(this.book.getChapters())) {
                switch (position) {
                    case 0:
                        return new TocFragment(this.book);
                    case 1:
                        return new ContentFragment(this.book);
                    case 2:
                        return new CommentFragment(this.book);
                    case 3:
                        return new PurchaseFragment(this.book);
                    case 4:
                        return new BookRelatedFragment(this.book);
                    case 5:
                        return new ErrorReportFragment(this.book);
                }
            } else {
                switch (position) {
                    case 0:
                        return new ContentFragment(this.book);
                    case 1:
                        return new CommentFragment(this.book);
                    case 2:
                        return new PurchaseFragment(this.book);
                    case 3:
                        return new BookRelatedFragment(this.book);
                    case 4:
                        return new ErrorReportFragment(this.book);
                }
            }
        } else if (BookType.audio == book.getBookType()) {
            // A true result drops the table of contents and shifts the other tabs, so position 0
            // is comments here but TocFragment in the other audio branch.
            if (R23Utils.detectAudioBookChapterUrlHasSpace(book)) {
                switch (position) {
                    case 0:
                        return new CommentFragment(this.book);
                    case 1:
                        return new ContentFragment(this.book);
                    case 2:
                        return new PurchaseFragment(this.book);
                    case 3:
                        return new BookRelatedFragment(this.book);
                    case 4:
                        return new ErrorReportFragment(this.book);
                }
            } else {
                switch (position) {
                    case 0:
                        return new TocFragment(this.book);
                    case 1:
                        return new ContentFragment(this.book);
                    case 2:
                        return new CommentFragment(this.book);
                    case 3:
                        return new PurchaseFragment(this.book);
                    case 4:
                        return new BookRelatedFragment(this.book);
                    case 5:
                        return new ErrorReportFragment(this.book);
                }
            }
        } else if (BookType.comic == book.getBookType()) {
            switch (position) {
                case 0:
                    return new TocFragment(this.book);
                case 1:
                    return new ContentFragment(this.book);
                case 2:
                    return new CommentFragment(this.book);
                case 3:
                    return new PurchaseFragment(this.book);
                case 4:
                    return new BookRelatedFragment(this.book);
                case 5:
                    return new ErrorReportFragment(this.book);
            }
        } else if (BookType.poem == book.getBookType()) {
            // The poem order differs from every other layout; keep it in step with poemTitles.
            switch (position) {
                case 0:
                    return new CommentFragment(this.book);
                case 1:
                    return new BookRelatedFragment(this.book);
                case 2:
                    return new ContentFragment(this.book);
                case 3:
                    return new PurchaseFragment(this.book);
                case 4:
                    return new ErrorReportFragment(this.book);
            }
        } else {
            switch (position) {
                case 0:
                    return new ContentFragment(this.book);
                case 1:
                    return new CommentFragment(this.book);
                case 2:
                    return new PurchaseFragment(this.book);
                case 3:
                    return new BookRelatedFragment(this.book);
                case 4:
                    return new ErrorReportFragment(this.book);
            }
        }
        // Reached only when the position matches no case in the chosen switch, such as 5 in a
        // five-tab layout. ViewPager2 asks only for positions below getItemCount, so while the
        // arrays and switches agree this fallback returns a content page instead of failing.
        return new ContentFragment(this.book);
    }

    /**
     * Returns the length of the title array for the same branch createFragment takes, e.g. 6 for
     * an audio book whose space check is false and 5 when it is true.
     */
    @Override
    public int getItemCount() {
        if (BookType.story_epub == this.book.getBookType()) {
            if (!CollectionUtils.isEmpty(this.book.getChapters())) {
                return storyTitles.length;
            } else {
                return bookTitles.length;
            }
        } else if (BookType.summary_epub == book.getBookType()) {
            if (!CollectionUtils.isEmpty(this.book.getChapters())) {
                return storyTitles.length;
            } else {
                return bookTitles.length;
            }
        } else if (BookType.audio == book.getBookType()) {
            if (R23Utils.detectAudioBookChapterUrlHasSpace(book)) {
                return audioTitlesNoChapter.length;
            }
            return audioTitles.length;
        } else if (BookType.comic == book.getBookType()) {
            return comicTitles.length;
        } else if (BookType.poem == book.getBookType()) {
            return poemTitles.length;
        } else {
            return bookTitles.length;
        }
    }

    /**
     * Picks the same array as getItemCount through a nested conditional and indexes it directly,
     * so a position at or beyond that length throws ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int position) {
        String resourceName = BookType.story_epub == this.book.getBookType() ?
                (!CollectionUtils.isEmpty(this.book.getChapters()) ? storyTitles[position] : bookTitles[position]) :
                BookType.summary_epub == book.getBookType() ?
                        (!CollectionUtils.isEmpty(this.book.getChapters()) ? storyTitles[position] : bookTitles[position]) :
                        BookType.audio == book.getBookType() ?
                                (R23Utils.detectAudioBookChapterUrlHasSpace(book) ? audioTitlesNoChapter[position] : audioTitles[position]) :
                                BookType.comic == book.getBookType() ?
                                        comicTitles[position] :
                                        BookType.poem == book.getBookType() ?
                                                poemTitles[position] :
                                                bookTitles[position];
        // The name is resolved through a LangUtils built on the static
        // MainActivity.mainActivityInstance rather than this adapter's activity, so that instance
        // must be set before tab titles are requested.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(resourceName);
    }
}
