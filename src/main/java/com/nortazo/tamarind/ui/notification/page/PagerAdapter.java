/*
 * Supplies a ViewPager2 with two notification pages and their tab titles. createFragment builds a
 * new fragment for each request: position 0 gives SystemNotificationFragment, and every other
 * position gives MyselfNotificationFragment. The page count is the length of titles. getTitle
 * resolves a title by resource name through LangUtils with MainActivity.mainActivityInstance, so
 * that static must be set before titles are asked for.
 */
package com.nortazo.tamarind.ui.notification.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.notification.myself.MyselfNotificationFragment;
import com.nortazo.tamarind.ui.notification.system.SystemNotificationFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Each index lines up with a createFragment position, and the length sets getItemCount, so a
     * new page needs both a name here and a case there.
     */
    private static String[] titles = new String[]{"title_tab_notification_system", "title_tab_notification_myself"};

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: {
                return new SystemNotificationFragment();
            }
            case 1: {
                return new MyselfNotificationFragment();
            }
            default: {
                return new MyselfNotificationFragment();
            }
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int tabNo){
        // A tabNo outside 0..1 throws ArrayIndexOutOfBoundsException.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[tabNo]);
    }

}
