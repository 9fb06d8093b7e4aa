/*
 * Supplies the five search tabs to a ViewPager2: each position maps to a search fragment, a
 * localized title and a keyword type. The tab index constants tie these three mappings together.
 * Each created fragment receives its own index so it can recognise events meant for its tab.
 * Titles are looked up by resource name at call time through the running main activity.
 */
package com.nortazo.tamarind.ui.search.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.ui.search.author.SearchAuthorFragment;
import com.nortazo.tamarind.ui.search.book.SearchBookFragment;
import com.nortazo.tamarind.ui.search.category.SearchCategoryFragment;
import com.nortazo.tamarind.ui.search.collection.SearchCollectionFragment;
import com.nortazo.tamarind.ui.search.quotations.SearchQuotationsFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Names of string resources, looked up by name in getTitle; the order must match the tab index
     * constants, and the array length sets the tab count.
     */
    private static String[] titles = {
            "title_tab_search_book",
            "title_tab_search_author",
            "title_tab_search_category",
            "title_tab_search_quotations",
            "title_tab_search_collection"
    };

    public static final int BOOK_TAB_IDX = 0;
    public static final int AUTHOR_TAB_IDX = 1;
    public static final int CATEGORY_TAB_IDX = 2;
    public static final int QUOTATIONS_TAB_IDX = 3;
    public static final int COLLECTION_TAB_IDX = 4;

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 0, and any position outside 1 to 4, yields the book tab.
        switch (position) {
            case AUTHOR_TAB_IDX: {
                return new SearchAuthorFragment(AUTHOR_TAB_IDX);
            }
            case CATEGORY_TAB_IDX: {
                return new SearchCategoryFragment(CATEGORY_TAB_IDX);
            }
            case QUOTATIONS_TAB_IDX: {
                return new SearchQuotationsFragment(QUOTATIONS_TAB_IDX);
            }
            case COLLECTION_TAB_IDX: {
                return new SearchCollectionFragment(COLLECTION_TAB_IDX);
            }
            case BOOK_TAB_IDX:
            default: {
                return new SearchBookFragment(BOOK_TAB_IDX);
            }
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Builds a LangUtils around the static main activity instance on each call; an idx outside 0
     * to 4 throws ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int idx) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(titles[idx]);
    }

    /**
     * Mirrors the mapping in createFragment, so a tab's fragment and its keyword type stay in
     * step; for example 3 gives quotations, and 7 falls back to book.
     */
    public static KeywordTypeEnum getKeywordTypeByTabIndx(int tabIdx) {
        switch (tabIdx) {
            case AUTHOR_TAB_IDX: {
                return KeywordTypeEnum.author;
            }
            case CATEGORY_TAB_IDX: {
                return KeywordTypeEnum.category;
            }
            case QUOTATIONS_TAB_IDX: {
                return KeywordTypeEnum.quotations;
            }
            case COLLECTION_TAB_IDX: {
                return KeywordTypeEnum.collection;
            }
            case BOOK_TAB_IDX:
            default: {
                return KeywordTypeEnum.book;
            }
        }
    }
}
