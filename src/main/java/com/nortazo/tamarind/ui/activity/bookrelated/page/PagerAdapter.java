/*
 * Supplies a ViewPager2 with two pages: a RecentFragment at position 0 and a TopFragment at
 * position 1. Both are built from the same related type and id list that were passed to the
 * constructor. The page count is the length of titles, and getTitle turns the key at a position
 * into display text through LangUtils, using MainActivity.mainActivityInstance.
 */
package com.nortazo.tamarind.ui.activity.bookrelated.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.ui.activity.bookrelated.recent.RecentFragment;
import com.nortazo.tamarind.ui.activity.bookrelated.top.TopFragment;
import com.nortazo.tamarind.utils.LangUtils;

import java.util.List;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Holds resource names, not display text. Its order must match the positions in
     * createFragment, and its length sets getItemCount.
     */
    private static String[] titles = new String[]{"title_tab_recent", "title_tab_top"};

    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    public PagerAdapter(Activity fa, RelatedTypeEnum relatedType, List<String> relatedIds) {
        // The cast requires the passed Activity to be a FragmentActivity; any other Activity
        // throws ClassCastException here.
        super((FragmentActivity) fa);
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @Override
    public Fragment createFragment(int position) {
        // Get fragment position
        switch (position) {
            case 0:
                return new RecentFragment(relatedType, relatedIds);

            case 1:
                return new TopFragment(relatedType, relatedIds);

        }
        // Reached only for positions other than 0 and 1, which a ViewPager2 with an item count of
        // 2 does not request.
        return new RecentFragment(relatedType, relatedIds);
    }

    @Override
    public int getItemCount() {
        return titles.length;  // number of tab
    }

    /**
     * A position outside titles throws ArrayIndexOutOfBoundsException. A new LangUtils is built on
     * each call.
     */
    public String getTitle(int position) {
        String name = titles[position];
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

        return langUtils.getStringResourceByName(name);
    }
}
