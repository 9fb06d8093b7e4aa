/*
 * Supplies the pages of the request-book pager: the request form at position 0 and the request
 * history at position 1, each with a tab title looked up by resource name through LangUtils.
 */
package com.nortazo.tamarind.ui.activity.requestbook.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.activity.requestbook.history.RequestBookHistoryFragment;
import com.nortazo.tamarind.ui.activity.requestbook.main.RequestBookFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {
    /**
     * Resource names of the tab titles. The array length sets the page count, so adding a page
     * needs an entry here and a case in createFragment.
     */
    private static String[] titles = new String[] { "title_tab_request_book_main", "title_tab_request_book_history" };

    public PagerAdapter(Activity activity) {
        super((FragmentActivity) activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new RequestBookFragment();
            case 1:
                return new RequestBookHistoryFragment();
            // Any other position falls back to the request form.
            default:
                return new RequestBookFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        // Only positions 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
        String title = titles[position];
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(title);
    }
}
