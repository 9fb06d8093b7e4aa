/*
 * Shows how the app's cache splits into non-downloaded book cache, downloaded books and everything
 * else as a pie chart, and offers a button that clears caches once. On creation the activity sets
 * up ads, the header, the chart and the button. Drawing the chart first calls calcStorage, which
 * fills the chartData array that the chart's entries and colors are read from. Pressing the button
 * moves the shared status from none to processing, starts a 500 ms animation timer and, one second
 * later, a background cleanup whose end sets status to done and redraws the chart. While files are
 * deleted, delete events update a notice line.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnDeleteFileEvent;
import com.nortazo.tamarind.model.formatter.PercentFormatter;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.OpenReviewService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StorageActivity extends NoInternetBarActivity {

    /**
     * One-way progress of the cleanup button: none lets it be pressed, processing shows the
     * cycling text, and done leaves it disabled. Nothing here sets status back to none, so the
     * cleanup can run once per activity instance.
     */
    private enum StatusType {none, processing, done}

    private Activity activity;
    private TextView txtTitle;
    private LinearLayout layoutClose;
    private LinearLayout layoutAction;

    private TextView txtNotice;

    private PieChart pieChart;
    /**
     * Filled by calcStorage with only the slices above zero percent, in the order book, downloaded
     * book, other. drawChart reads labels, values and colors from it by the same index.
     */
    private StorageValue[] chartData;

    /**
     * Written on the main thread and on the cleanup timer thread, and read by the animation timer
     * and by the UI runnable in updateActionStatus.
     */
    private StatusType status = StatusType.none;
    private LinearLayout layoutStart;
    private TextView txtActionStart;
    private LinearLayout layoutNotice;
    /**
     * Last text shown in the notice, so repeated events with the same text skip posting to the UI
     * thread.
     */
    private String lastNotice = "";

    /**
     * Slice colors are picked by index in calcStorage: 0 for book cache, 1 for downloaded books, 3
     * for other.
     */
    private static final int[] dataColors = new int[]{
            ColorTemplate.rgb("#2ecc71"),
            ColorTemplate.rgb("#f1c40f"),
            ColorTemplate.rgb("#e74c3c"),
            ColorTemplate.rgb("#3498db")
    };

    /**
     * Counts animation ticks; updateActionStatus picks one of four processing texts from its value
     * modulo 4 and then increments it. It is never reset.
     */
    private final AtomicLong processingCounter = new AtomicLong(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_storage);
        // Kept so the timer threads and the runOnUiThread calls can reach the activity through
        // this field.
        this.activity = this;
        this.init(this, savedInstanceState);
    }
    /**
     * Relies on the activity field already set in onCreate, since drawChart passes it to UIUtils
     * and calcStorage.
     */
    private void init(Activity activity,  Bundle savedInstanceState) {
        this.loadAds(activity);

        this.layoutClose = activity.findViewById(R.id.layoutClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        // Localized strings are resolved through the static MainActivity instance, here and
        // throughout the class.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String title = langUtils.getStringResourceByName("title_storage_prefix");
        txtTitle.setText(title);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                StorageActivity.this.finish();
            }
        });

        this.txtNotice= activity.findViewById(R.id.txtNotice);

        // The chart is drawn here with the current sizes and drawn again only after a cleanup
        // finishes.
        this.initChart(activity);
        this.initAction(activity);

        this.setBookCoverAlpha(0.15f);
        this.doOnChangeHomeCover();
    }
    private void initChart(Activity activity) {
        pieChart = activity.findViewById(R.id.pieChart);
        this.drawChart();
    }
    private void initAction(Activity activity) {
        layoutNotice = activity.findViewById(R.id.layoutNotice);
        layoutAction = activity.findViewById(R.id.layoutAction);
        layoutStart = activity.findViewById(R.id.layoutStart);
        txtActionStart= activity.findViewById(R.id.txtActionStart);

        // Applies the initial none state: button enabled, start text shown, notice hidden.
        updateActionStatus();

        layoutAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the timers start, so the first animation tick, scheduled with zero
                // delay, already sees processing.
                StorageActivity.this.status = StatusType.processing;

                // Refresh the processing animation while the cleanup runs
                final Timer timerAction = new Timer();
                // This fires every 500 ms from a background thread. Once the status leaves
                // processing, the timer is cancelled and the text is no longer changed.
                timerAction.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The first tick after status changes cancels this timer, so later ticks
                        // no longer post processing frames.
                        if (StorageActivity.this.status != StatusType.processing) {
                            timerAction.cancel();
                            return;
                        }
                        StorageActivity.this.updateActionStatus();
                    }
                }, 0, 500);

                // Clear cache
                Timer timer = new Timer();
                // Runs the cleanup on this Timer's background thread one second after the tap,
                // leaving the main thread free.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Clear server cache
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();

                            // Delete ebook cache
                            FileCacheUtils.deleteCacheIgnoreDownloadedBooks(StorageActivity.this.activity);

                            // Delete service cache
                            long expireTime = System.currentTimeMillis() - Const.ONE_DAY;
                            // cleanBeforeTime is given a cutoff of now minus Const.ONE_DAY, so
                            // with now at T the cutoff is T minus one day.
                            OpenBookService.getInstance().cleanBeforeTime(expireTime);
                            OpenReviewService.getInstance().cleanBeforeTime(expireTime);

                            // The done state and the redraw touch views, so they are posted to the
                            // main looper. The three-second delay keeps the processing animation
                            // running after the deletions return.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        StorageActivity.this.status = StatusType.done;
                                        StorageActivity.this.updateActionStatus();
                                        // Redrawing calls calcStorage again, so the slices and the
                                        // center total reflect what is left after cleanup.
                                        StorageActivity.this.drawChart();
                                    } catch (Exception ex) {
                                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                            }, 3000);
                        } catch (Exception ex) {
                            // On any failure status goes to done at once, with no delay and no
                            // redraw, and the button stays disabled.
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            StorageActivity.this.status = StatusType.done;
                            StorageActivity.this.updateActionStatus();
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Rebuilds the whole chart from calcStorage. The center text shows the total app cache size,
     * and each remaining slice becomes a PieEntry labelled through its type's string resource. Any
     * exception, including one from calcStorage, is only logged, leaving the chart as it was.
     */
    private void drawChart() {
        try {
            boolean isLandscape = UIUtils.isLandscape(activity);
            // Must come before the entry loops, since calcStorage replaces chartData as a side
            // effect.
            long appStorage = this.calcStorage();

            Typeface tfBold = Typeface.create("be_vietnam_bold", Typeface.BOLD);
            this.pieChart.setCenterTextTypeface(tfBold);
            this.pieChart.setCenterTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorText));
            this.pieChart.setCenterText(DataUtils.getFileSize(appStorage));
            // Landscape uses smaller sizes for the center text, the slice values and the legend.
            if (isLandscape) { // Landscape mode
                this.pieChart.setCenterTextSize(12f);
            } else {
                this.pieChart.setCenterTextSize(18f);
            }

            this.pieChart.setDrawHoleEnabled(true);
            this.pieChart.setHoleColor(MainActivity.mainActivityInstance.getColor(R.color.colorTransparent100));
            this.pieChart.setHoleRadius(65f);
            this.pieChart.setTransparentCircleRadius(65);

            this.pieChart.setDrawCenterText(true);
            // An angle of 270 degrees starts the first slice at the top of the circle.
            this.pieChart.setRotationAngle(270);
            this.pieChart.setRotationEnabled(false);
            this.pieChart.setHighlightPerTapEnabled(true);
            this.pieChart.setDescription(null);
            this.pieChart.setExtraOffsets(10, 0, 10, 10);

            List<PieEntry> entries = new ArrayList<>();
            // Entries and colors are built in two loops over the same array, so slice i gets
            // chartData[i]'s color.
            for (int i = 0; i < this.chartData.length; i++) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String text = langUtils.getStringResourceByName(this.chartData[i].getType().getName());
                // Values are the adjusted percentages from calcStorage, which sum to 100 when at
                // least one slice remains.
                float percent = (float) this.chartData[i].getPercent();
                entries.add(new PieEntry(percent, text));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(2f);
            dataSet.setSelectionShift(2f);

            List<Integer> colors = new ArrayList<>();
            for (int i = 0; i < this.chartData.length; i++) {
                colors.add(this.chartData[i].getColor());
            }

            dataSet.setColors(colors);
            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter(this.pieChart));
            data.setValueTypeface(tfBold);
            data.setValueTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorTextPrimaryLight));
            if (isLandscape) { // Landscape mode
                data.setValueTextSize(5.5f);
            } else {
                data.setValueTextSize(12f);
            }
            this.pieChart.setData(data);
            // With percent values on, the chart shows each slice as its share of the entry total.
            // Since the entries already sum to 100, the shown numbers match them.
            this.pieChart.setUsePercentValues(true);
            // Clears any slice highlight left from a previous draw.
            this.pieChart.highlightValues(null);
            this.pieChart.invalidate();
            this.pieChart.animateY(200, Easing.EaseInQuad);
            Typeface tfLegend = Typeface.create("be_vietnam", Typeface.NORMAL);

            // Configure the legend
            Legend legend = this.pieChart.getLegend();
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorText));
            legend.setTypeface(tfLegend);
            if (isLandscape) { // Landscape mode
                legend.setTextSize(8f);
            } else {
                legend.setTextSize(12f);
            }
            legend.setDrawInside(false);
            legend.setXEntrySpace(7f);
            legend.setYEntrySpace(0f);
            legend.setYOffset(0f);
            this.pieChart.getLegend().setWordWrapEnabled(true);
            this.pieChart.setDrawEntryLabels(false);
            this.pieChart.invalidate();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * One slice: its type, byte size, floored percentage and color. Only the percent changes, when
     * calcStorage makes the total 100.
     */
    private class StorageValue {
        private StorageType type;
        private long size;
        private double percent;
        private int color;

        public StorageValue(StorageType type, long size, double percent, int color) {
            this.type = type;
            this.size = size;
            this.percent = percent;
            this.color = color;
        }

        public StorageType getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public double getPercent() {
            return percent;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }

        public int getColor() {
            return color;
        }
    }

    private enum StorageType {
        /**
         * Each constant carries a string resource name that drawChart resolves to the slice label.
         */
        book("title_storage_type_book"), book_offline("title_storage_type_book_offline"), other("title_storage_type_other");

        private String name;

        StorageType(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Splits the app cache into three parts and returns the total. Each percent is computed in
     * float and floored to one decimal. A zero total makes the division NaN, which the BigDecimal
     * constructor rejects, so the exception reaches drawChart.
     */
    private long calcStorage() throws Exception {
        // Whole app cache
        long storage = FileCacheUtils.calcAppCache(activity);

        // Ebook cache, including downloaded books
        long bookStorage = FileCacheUtils.calcEbookCache(activity);
        long bookOfflineStorage = FileCacheUtils.calcDownloadedBooks(activity);
        // Taken from the full ebook size before downloaded books are subtracted below, so book,
        // downloaded and other add up to the total.
        long othersStorage = storage - bookStorage;

        bookStorage = bookStorage - bookOfflineStorage;

        // Example: a total of 3000 with 2000 of ebook cache, 1000 of it downloaded, gives 1000 for
        // each part, and each share of 33.33 floors to 33.3.
        BigDecimal bookPercent = new BigDecimal(((bookStorage * 1f)/storage) * 100f).setScale(1, RoundingMode.FLOOR);
        BigDecimal bookOfflinePercent = new BigDecimal(((bookOfflineStorage * 1f)/storage) * 100f).setScale(1, RoundingMode.FLOOR);
        BigDecimal otherPercent = new BigDecimal(((othersStorage * 1f)/storage) * 100f).setScale(1, RoundingMode.FLOOR);

        StorageValue book = new StorageValue(StorageType.book, bookStorage, bookPercent.doubleValue(), this.dataColors[0]);
        StorageValue bookOffline = new StorageValue(StorageType.book_offline, bookOfflineStorage, bookOfflinePercent.doubleValue(), this.dataColors[1]);
        StorageValue other = new StorageValue(StorageType.other, othersStorage, otherPercent.doubleValue(), this.dataColors[3]);

        List<StorageValue> chartData = new ArrayList<>();
        chartData.add(book);
        chartData.add(bookOffline);
        chartData.add(other);

        // Remove zero values
        List<StorageValue> chartRealData = new ArrayList<>();
        for (StorageValue item : chartData) {
            // Slices that floor to 0.0 percent, such as a share under 0.1 percent, are dropped
            // along with empty ones.
            if (item.getPercent() > 0) {
                chartRealData.add(item);
            }
        }

        // Update last element to make the total 100%
        double presTotal = 0;
        try {
            for (int i = 0; i < chartRealData.size() - 1; i++) {
                presTotal += chartRealData.get(i).getPercent();
            }

            // The last kept slice absorbs the flooring loss; in the example above, other becomes
            // 100 minus 66.6, about 33.4. With no slice kept, get(-1) throws, the ignored catch
            // skips the adjustment, and the array ends up empty, so the chart gets no entries.
            chartRealData.get(chartRealData.size() - 1).setPercent(100 - presTotal);
        } catch (Exception ignored) {
        }

        // Convert list to array
        this.chartData = chartRealData.toArray(new StorageValue[chartRealData.size()]);

        return storage;
    }

    /**
     * Skips a text equal to the last one. When called from onMessageEvent on the main thread,
     * runOnUiThread sets the text at once rather than queueing it.
     */
    private void updateNotice(final String notice) {
        if (notice.equals(lastNotice)) {
            return;
        }

        lastNotice = notice;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtNotice.setText(notice);
            }
        });
    }

    /**
     * Called from the main thread and from the animation timer thread, so all view changes are
     * posted to the UI thread. Status is read when the runnable runs, not when it is posted.
     */
    private void updateActionStatus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case none:
                        layoutAction.setEnabled(true);
                        layoutAction.setClickable(true);
                        layoutStart.setBackgroundResource(R.drawable.background_button_organe);
                        txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_start"));
                        layoutNotice.setVisibility(View.GONE);
                        break;
                    case processing:
                        layoutAction.setEnabled(false);
                        layoutAction.setClickable(false);
                        layoutStart.setBackgroundResource(R.drawable.background_button_gray);

                        // Each processing refresh shows the text for the counter modulo 4 and then
                        // increments it. With 500 ms ticks the four texts cycle every two seconds,
                        // from 0 to 3 and back to 0.
                        if (processingCounter.get() % 4 == 0) {
                            txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_processing"));
                        } else if (processingCounter.get() % 4 == 1) {
                            txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_processing1"));
                        } else if (processingCounter.get() % 4 == 2) {
                            txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_processing2"));
                        } else if (processingCounter.get() % 4 == 3) {
                            txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_processing3"));
                        }
                        processingCounter.incrementAndGet();
                        layoutNotice.setVisibility(View.VISIBLE);
                        break;
                    case done:
                        // Done keeps the button disabled and grey, so it cannot start a second
                        // cleanup.
                        layoutAction.setEnabled(false);
                        layoutAction.setClickable(false);
                        layoutStart.setBackgroundResource(R.drawable.background_button_gray);
                        txtActionStart.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage_done"));
                        layoutNotice.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /************************************** Listener for progressing ****************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFileEvent event) {
        // ThreadMode.MAIN makes EventBus deliver this on the main thread. Each deleted file path
        // is shown after a localized prefix and a colon.
        try {
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            updateNotice(langUtils.getStringResourceByName("title_storage_delete_file_prefix") + ": " + event.getFilePath());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }


    public String lastCacheCoverUrl = null;

    private void loadAds(Activity activity) {
        // If filter copyright, don't show ads
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // If not registered, show ads bottom
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstance = new BannerAdsInstance(this.activity, adContainerView, R.string.tamarind_book_related_bottom);
            adsInstance.setup();
        } else {
            LinearLayout layoutAdContainerView = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdContainerView.setVisibility(View.GONE);
        }
    }
}
