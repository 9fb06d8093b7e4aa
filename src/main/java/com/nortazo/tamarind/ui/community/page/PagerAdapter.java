/*
 * Supplies the two pages of a ViewPager2 and their tab titles. Position 0 builds an
 * AllActivityFragment and position 1 a MyselfActivityFragment. The page count comes from the
 * length of titles. Each title is looked up by resource name through LangUtils, using the static
 * MainActivity instance.
 */
package com.nortazo.tamarind.ui.community.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.ui.community.myself.MyselfActivityFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {
    private static String[] titles = new String[]{
            "title_tab_community_all", "title_tab_community_myself"
    };

    public PagerAdapter(@NonNull Activity activity) {
        // The cast throws ClassCastException unless the activity passed in is a FragmentActivity.
        super((FragmentActivity) activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AllActivityFragment(0);
            case 1:
                return new MyselfActivityFragment(1);
            // Any position other than 0 or 1 falls back to the page 0 fragment.
            default:
                return new AllActivityFragment(0);

        }
    }

    @Override
    public int getItemCount() {
        // The page count is tied to titles, so a new title also needs its own case in
        // createFragment.
        return titles.length;
    }

    @NonNull
    public String getTitle(int position) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException here.
        return langUtils.getStringResourceByName(titles[position]);
    }
}
