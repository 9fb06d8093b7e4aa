/*
 * Supplies a ViewPager2 with five chart pages: day, week, month, year and lifetime. Each fragment
 * is created by its position, and tab titles are looked up from string resource names. The page
 * count comes from the titles array, so the array order must match the switch in createFragment.
 */
package com.nortazo.tamarind.ui.activity.chart.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.ui.activity.chart.day.DayFragment;
import com.nortazo.tamarind.ui.activity.chart.lifetime.LifetimeFragment;
import com.nortazo.tamarind.ui.activity.chart.month.MonthFragment;
import com.nortazo.tamarind.ui.activity.chart.week.WeekFragment;
import com.nortazo.tamarind.ui.activity.chart.year.YearFragment;
import com.nortazo.tamarind.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

  /**
   * Resource names that are resolved by name at runtime. Their order is the tab order, and the
   * array length sets getItemCount.
   */
  private static String[] titles = new String[] {
      "title_tab_day",
      "title_tab_week",
      "title_tab_month",
      "title_tab_year",
      "title_tab_lifetime"
  };

  public PagerAdapter(@NonNull Activity fragmentActivity) {
    // The cast means callers must pass a FragmentActivity; any other Activity throws
    // ClassCastException here.
    super((FragmentActivity) fragmentActivity);
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) {
    switch (position) {
      case 0:
        return new DayFragment();
      case 1:
        return new WeekFragment();
      case 2:
        return new MonthFragment();
      case 3:
        return new YearFragment();
      case 4:
        return new LifetimeFragment();
      default:
        // Any position outside 0–4 falls back to the day page.
        return new DayFragment();
    }
  }

  @Override
  public int getItemCount() {
    return titles.length;
  }

  public String getTitle(int position) {
    // Titles are resolved through the static MainActivity instance rather than the activity given
    // to the constructor, and a new LangUtils is built on every call.
    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
    // A position outside 0–4 throws ArrayIndexOutOfBoundsException.
    return langUtils.getStringResourceByName(titles[position]);
  }
}
