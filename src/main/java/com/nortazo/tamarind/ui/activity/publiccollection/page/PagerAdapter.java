/*
 * Supplies a two-page ViewPager2 of collection lists, a recent page and then a top page, along
 * with the localized title for each tab. The page count and the titles both come from the titles
 * array, so adding a page needs an entry there and a matching case in createFragment.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.ui.activity.publiccollection.recent.RecentFragment;
import com.nortazo.tamarind.ui.activity.publiccollection.top.TopFragment;
import com.nortazo.tamarind.utils.LangUtils;

import java.util.List;

public class PagerAdapter extends FragmentStateAdapter {
    /**
     * These are resource names, not display text; getTitle resolves them at runtime.
     */
    private static String[] titles = new String[]{
            "title_tab_recent",
            "title_tab_top"
    };

    private List<String> relatedIds;
    private RelatedTypeEnum relatedType;

    public PagerAdapter(Activity activity, RelatedTypeEnum relatedType, List<String> relatedIds) {
        // The activity must be a FragmentActivity, or this cast throws.
        super((FragmentActivity) activity);
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                RecentFragment mRecentFragment = new RecentFragment();
                return mRecentFragment;
            case 1:
                TopFragment topFragment = new TopFragment();
                return topFragment;
            default:
                break;
        }
        // Any position outside the two cases falls back to a new recent page.
        RecentFragment mRecentFragment = new RecentFragment();
        return mRecentFragment;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Resolves the key through the main activity's shared instance; a position outside 0..1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int position) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String titleKey = titles[position];
        String titleValue = langUtils.getStringResourceByName(titleKey);
        return titleValue;
    }
}
