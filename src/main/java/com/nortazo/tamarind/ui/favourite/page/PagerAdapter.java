/*
 * Supplies the five tabs of the favourites pager. Each position maps to a newly created fragment,
 * and each tab title is looked up as a string resource by name. The title-key array sets how many
 * tabs there are, so the switch and the array have to stay in step.
 */
package com.nortazo.tamarind.ui.favourite.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.favourite.favourite.FavouriteFragment;
import com.nortazo.tamarind.ui.favourite.favouritecollection.FavouriteCollectionFragment;
import com.nortazo.tamarind.ui.favourite.favouritedownloaded.FavouriteDownloadedFragment;
import com.nortazo.tamarind.ui.favourite.mycollection.MyCollectionFragment;
import com.nortazo.tamarind.ui.favourite.quotations.FavouriteQuotationsFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Equals the position that createFragment maps to FavouriteDownloadedFragment.
     */
    public static final int DOWNLOADED_BOOK_TAB = 1;

    private static String[] titles = new String[]{
            "title_tab_favourite",
            "title_tab_favourite_downloaded",
            "title_tab_quotations",
            "title_tab_collection",
            "title_tab_collection_favourite"
    };

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 0 to 4 match the order of titles. Any other value falls back to
        // FavouriteFragment instead of failing.
        switch (position) {
            case 0:
                return new FavouriteFragment();
            case 1:
                return new FavouriteDownloadedFragment();
            case 2:
                return new FavouriteQuotationsFragment();
            case 3:
                return new MyCollectionFragment();
            case 4:
                return new FavouriteCollectionFragment();
            default:
                return new FavouriteFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Resolves the title key through LangUtils, built on the activity held in
     * MainActivity.mainActivityInstance. A position outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int position) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(titles[position]);
    }


}
