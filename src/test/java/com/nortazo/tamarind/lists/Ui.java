package com.nortazo.tamarind.lists;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Steps shared by the list, chart, history, snap and tool tests. */
final class Ui {

    private Ui() {
    }

    /** Lets background threads finish and the main looper run, up to about 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            TestApp.idle();
        }
    }

    /** The activity that the last tap asked Android to start, launched as Android would. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!type.getName().equals(intent[0].getComponent().getClassName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(type, intent[0]).setup().get();
        TestApp.idle();
        return activity;
    }

    /** Opens the home screen's "show more" sheet and taps one of its rows. */
    static void tapShowMore(MainActivity home, int rowId) {
        home.findViewById(R.id.layoutNavShowMore).performClick();
        TestApp.idle();
        DialogFragment sheet = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("showMoreMenuBottomDialog");
        sheet.getView().findViewById(rowId).performClick();
    }

    /** Shows this tab of the screen's pager and returns its list once it shows rows. */
    static RecyclerView tabList(FragmentActivity activity, int tab) throws InterruptedException {
        ViewPager2 pager = activity.findViewById(R.id.fragmentContainer);
        pager.setCurrentItem(tab, false);
        TestApp.idle();
        RecyclerView[] list = new RecyclerView[1];
        Ui.await(() -> {
            androidx.fragment.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
            list[0] = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recyclerView);
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /** The txtTitle of each shown row, joined with ';'. */
    static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.txtTitle);
            if (title != null) {
                titles.append(((TextView) title).getText()).append(';');
            }
        }
        return titles.toString();
    }

    /** Runs blocking store work off the main thread, as the app does, and returns its result. */
    static <T> T off(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    static String book(String id, String name, long time, long stars, String extra) {
        return "\"" + id + "\": {\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"time\": " + time
                + ", \"statistic\": {\"favorite_count\": " + stars + "}" + extra + "}";
    }
}
