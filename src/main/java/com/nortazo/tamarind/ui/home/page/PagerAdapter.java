/*
 * Supplies the four home tabs to a ViewPager2. The length of the titles array sets the page count,
 * and createFragment maps each position to a tab fragment. getTitle turns a tab's string-resource
 * name into display text through LangUtils, which is built from the static MainActivity instance,
 * so that instance must be set before titles are requested.
 */
package com.nortazo.tamarind.ui.home.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.home.all.AllFragment;
import com.nortazo.tamarind.ui.home.category.CategoryFragment;
import com.nortazo.tamarind.ui.home.recent.RecentFragment;
import com.nortazo.tamarind.ui.home.top.TopFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {
    /**
     * Each entry is a resource name looked up at runtime, not shown text, and its index must match
     * the position handled in createFragment.
     */
    private static String[] titles = {"title_tab_all", "title_tab_recent", "title_tab_top", "title_tab_category"};

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new RecentFragment();
            case 2:
                return new TopFragment();
            case 3:
                return new CategoryFragment();
            case 0:
            // Position 0 and any value outside 1–3 both fall back to the all-books tab.
            default:
                return new AllFragment();
        }
    }

    public String getTitle(int position) {
        // An index outside 0–3 throws ArrayIndexOutOfBoundsException here, whereas createFragment
        // falls back to AllFragment for the same index.
        String t = titles[position];
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(t);
    }

}
