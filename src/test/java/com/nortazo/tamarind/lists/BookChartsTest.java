/*
 * Opens the book charts screen from the home tile and checks that the today and all-time tabs rank
 * books by the favorite_count of their chart documents. Tapping a ranked book must start its
 * detail screen and record it as the last book navigated to. A second test pins each chart's
 * collection name to the current day, week, month and year in the Asia/Jakarta zone.
 */
package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookChartActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.ui.activity.chart.day.DayFragment;
import com.nortazo.tamarind.ui.activity.chart.lifetime.LifetimeFragment;
import com.nortazo.tamarind.ui.activity.chart.month.MonthFragment;
import com.nortazo.tamarind.ui.activity.chart.week.WeekFragment;
import com.nortazo.tamarind.ui.activity.chart.year.YearFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** The charts of today, this week, month, year and all time. */
@RunWith(AppTestRunner.class)
public class BookChartsTest {

    /**
     * Takes alternating id and count arguments, e.g. top("b1", "2", "b2", "7") gives {"b1":
     * {"statistic": {"favorite_count": 2}}, "b2": {...}}; an odd number of arguments runs past the
     * array on the last count.
     */
    static String top(String... idAndCount) {
        StringBuilder docs = new StringBuilder();
        for (int i = 0; i < idAndCount.length; i += 2) {
            docs.append(i == 0 ? "" : ",").append('"').append(idAndCount[i]).append("\": {\"statistic\": {\"favorite_count\": ")
                    .append(idAndCount[i + 1]).append("}}");
        }
        return "{" + docs + "}";
    }

    @Test
    public void chartTileRanksTodayAndAllTimeByTheirCounters() throws Exception {
        // The today collection is seeded under DayFragment.COLLECTION_NAME so the seed matches
        // whatever day the test runs on; "gone" in the all-time chart has no book document.
        TestApp.seed("{\"firestore\": {\"book\": {"
                + Ui.book("b1", "Alpha", 1, 100, "") + "," + Ui.book("b2", "Beta", 2, 3, "") + "," + Ui.book("b3", "Gamma", 3, 0, "") + "},"
                + "\"" + DayFragment.COLLECTION_NAME + "\": " + top("b1", "2", "b2", "7") + ","
                + "\"top_lifetime\": " + top("b1", "10", "b3", "20", "gone", "30") + "}}");
        MainActivity home = TestApp.start();
        // The tap at the end is checked as a started activity, so quick view is switched off
        // first.
        HomeSettingService.setEnableQuickView(false);

        home.findViewById(R.id.layoutNavBxh).performClick();
        BookChartActivity charts = Ui.next(BookChartActivity.class);
        assertEquals("Book charts", ((TextView) charts.findViewById(R.id.txtTitle)).getText().toString());

        RecyclerView today = Ui.tabList(charts, 0);
        // b2 counts 7 and b1 counts 2 today, so Beta ranks above Alpha.
        Ui.await(() -> Ui.titles(today).equals("Beta;Alpha;"));
        assertEquals("Beta;Alpha;", Ui.titles(today));
        assertEquals("7", ((TextView) today.getChildAt(0).findViewById(R.id.txtFavourite)).getText().toString());
        // The second row's rank is shown as "2".
        assertEquals("2", ((TextView) today.getChildAt(1).findViewById(R.id.txtRank)).getText().toString());

        RecyclerView allTime = Ui.tabList(charts, 4);
        // "gone" has the highest count, 30, but no book, so it is left out and Gamma (20) leads
        // Alpha (10).
        Ui.await(() -> Ui.titles(allTime).equals("Gamma;Alpha;"));
        assertEquals("Gamma;Alpha;", Ui.titles(allTime));

        allTime.getChildAt(1).findViewById(R.id.layoutBook).performClick();
        Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Bundle extras = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras();
        assertEquals("b1", extras.getString("bookId"));
        assertTrue(extras.getBoolean("fromChartScreen"));
        // Opening the book also stores it under LAST_BOOK_NAVIGATE, whose JSON holds the quoted
        // title.
        assertTrue(new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_BOOK_NAVIGATE").contains("\"Alpha\""));
    }

    @Test
    public void chartCollectionsAreNamedByTheDayWeekMonthAndYearInJakarta() {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Jakarta"));
        assertEquals("top_day_" + today.format(DateTimeFormatter.ofPattern("yyyyMMdd")), DayFragment.COLLECTION_NAME);
        // The week number is formatted with two digits, e.g. week 5 gives "top_week_05", using the
        // default locale's week fields.
        assertEquals(String.format("top_week_%02d", today.get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear())), WeekFragment.COLLECTION_NAME);
        assertEquals("top_month_" + today.format(DateTimeFormatter.ofPattern("yyyyMM")), MonthFragment.COLLECTION_NAME);
        assertEquals("top_year_" + today.getYear(), YearFragment.COLLECTION_NAME);
        assertEquals("top_lifetime", LifetimeFragment.COLLECTION_NAME);
    }
}
