/*
 * Shows a list of book sections, each row with a formatted title, a sideways list of books and a
 * "show all" action. Each bind creates a new inner adapter and fills it from a static map of
 * config id to books. If the map has no books for that id, a worker thread reads the cache service
 * or, failing that, the search service, stores the rows in the map, and posts back to the UI
 * thread to refresh the row. The inner adapter reference captured at fetch time lets a late result
 * for a recycled holder be dropped. Tapping "show all" opens BookRelatedActivity for the section's
 * category ids.
 */
package com.nortazo.tamarind.ui.activity.extend.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ExtendBookConfig;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.TopTypeEnum;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ExtendBookAdapter
        extends RecyclerView.Adapter<ExtendBookViewHolder> {
    private LayoutInflater mInflater;
    private Activity activity;
    private Context context;
    private List<ExtendBookConfig> dataList;
    /**
     * Static, so every adapter instance shares the fetched books and a section loaded once shows
     * at once on later binds. It is concurrent because fetch threads write it while the UI thread
     * reads it.
     */
    private static Map<String, List<Book>> bookDataList = new ConcurrentHashMap<>();
    /**
     * Holds only the dialog of the latest "show all" tap; each tap overwrites it.
     */
    private AlertDialog progressDialog;

    /**
     * The activity serves the layout manager, network lookup, resources and UI-thread posts; the
     * context serves dialogs and starting the related screen.
     */
    public ExtendBookAdapter(Activity activity, Context context, List<ExtendBookConfig> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ExtendBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.extend_item, parent, false);
        ExtendBookViewHolder vh = new ExtendBookViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ExtendBookViewHolder holder, final int position) {
        try {
            ExtendBookConfig model = dataList.get(position);

            String tatca = model.getName();
            // The inner list is reset before the title is formatted, so a failure in formatting,
            // caught below, still leaves the row showing this position's books.
            initListview(holder, model);

            if (model.getName() != null) {
                // The formatted title is also passed to checkShowAll as the note for the related
                // screen; when the name is null, the null name is passed instead.
                tatca = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_extend_item_name_pattern"), model.getName());
                holder.txtName.setText(tatca);
            } else {
                holder.txtName.setText("");
            }

            checkShowAll(holder, model, tatca);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A new listener is set on every bind, so the captured config always matches the position the
     * row now shows.
     */
    private void checkShowAll(final ExtendBookViewHolder holder, final ExtendBookConfig extendBookConfig, final String relatedNote) {
        View.OnClickListener showAllActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                progressDialog = new SpotsDialog(ExtendBookAdapter.this.context, R.style.Custom);
                progressDialog.show();
                // The bundle is built and the activity started on a worker thread; the finally
                // dismisses the dialog whether or not the launch succeeded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            // The whole category id list is sent as one JSON string under
                            // relatedId.
                            bundle.putString("relatedId", JsonUtils.objectToJson(extendBookConfig.getCategoryIds()));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", relatedNote);
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent myIntent = new Intent(context, BookRelatedActivity.class);
                            myIntent.putExtras(bundle);
                            context.startActivity(myIntent);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        };
        holder.layoutTatCa.setOnClickListener(showAllActionListener);
    }

    /**
     * Order matters: the data step replaces the adapter and may start a fetch, then showResult
     * shows any books already in the map without touching the no-data text.
     */
    private void initListview(final ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig) {
        //init listview container
        initListviewDataList(holder, extendBookConfig);

        //show exist result first if available
        showResult(holder, extendBookConfig, false);
    }

    /**
     * With isUpdateMessage false, as on bind, txtNoData is left as fetchListviewDataList set it.
     * With true, as after a fetch, an empty result shows the no-data text. Clearing the recycled
     * pool makes the inner list rebuild item views rather than reuse ones from another section.
     */
    private void showResult(ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig, boolean isUpdateMessage) {
        if (CollectionUtils.isEmpty(getBookListByExtendConfig(extendBookConfig.getId()))) {
            holder.layoutData.setVisibility(View.GONE);
            if (isUpdateMessage) {
                holder.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            holder.recyclerViewAdapter.setDataList(getBookListByExtendConfig(extendBookConfig.getId()));
            holder.recyclerViewData.getRecycledViewPool().clear();
            holder.recyclerViewAdapter.notifyDataSetChanged();
            holder.layoutData.setVisibility(View.VISIBLE);
            if (isUpdateMessage) {
                holder.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initListviewDataList(final ExtendBookViewHolder holder,
                                      final ExtendBookConfig extendBookConfig) {
        // Set adapter to recycle view
        int span = 1;
        // A span of 1 with horizontal orientation gives a single row that scrolls sideways.
        NoCrashGridLayoutManager cfgGridLayout =
                new NoCrashGridLayoutManager(activity, span, RecyclerView.HORIZONTAL, false);

        holder.recyclerViewData.setLayoutManager(cfgGridLayout);
        holder.recyclerViewData.setHasFixedSize(true);

        // A new adapter on each bind is what the fetch compares against to spot a stale result;
        // its initial list is null when the map has no entry yet.
        holder.recyclerViewAdapter = new FavouriteAdapter(activity, bookDataList.get(extendBookConfig.getId()), ListItemSizeTypeEnum.SCREEN_1_3);
        holder.recyclerViewData.setAdapter(holder.recyclerViewAdapter);

        fetchListviewDataList(holder, extendBookConfig);
    }

    /**
     * Returns null when no network is active; the fetch then gives up.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        return nwInfo;
    }

    /**
     * Skips loading when the map already holds a non-empty list for this config; an empty stored
     * list counts as missing, so it is fetched again on the next bind.
     */
    private void fetchListviewDataList(final ExtendBookViewHolder holder, final ExtendBookConfig extendBookConfig) {
        //exist data
        if (!CollectionUtils.isEmpty(bookDataList.get(extendBookConfig.getId()))) {
            // A recycled holder may still show the spinner or no-data text of its last section.
            holder.progressData.setVisibility(View.GONE);
            holder.txtNoData.setVisibility(View.GONE);
            return;
        }

        //set loading section
        holder.progressData.setVisibility(View.VISIBLE);
        // Each bind creates a new inner adapter, so this identifies the bind that started the fetch.
        final Object boundAdapter = holder.recyclerViewAdapter;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo nwInfo = getNetwork(activity);
                    // With no network nothing is stored and the no-data text is not shown; the
                    // finally still hides the spinner.
                    if (nwInfo == null) {
                        return;
                    }

                    // Sections with the same categories share one cache entry; for example ids [a,
                    // b] give "LAST_DATA_RELATED_EXTEND_TOP_a:b". The cache load passes
                    // Const.ONE_DAY, and only when it returns null is the search service queried
                    // and its rows saved under this key.
                    final String cacheKey = "LAST_DATA_RELATED_EXTEND_TOP_" + StringUtils.join(extendBookConfig.getCategoryIds(), ":");

                    //load cache data
                    Page searchResultDTO = BookCacheService.getInstance().loadCacheData(MainActivity.mainActivityInstance,
                            cacheKey, Const.ONE_DAY, new TypeToken<List<Book>>() {});

                    //force reload data
                    if (searchResultDTO == null) {
                        //load list book from service
                        searchResultDTO = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null,
                                null,
                                extendBookConfig.getCategoryIds(),
                                0,
                                getPageSize(),
                                null);

                        //save cache
                        BookCacheService.getInstance().saveCacheData(MainActivity.mainActivityInstance,
                                                                     cacheKey,
                                                                     searchResultDTO.getRows());
                    }

                    // Stored before posting, so showResult on the UI thread reads the new rows
                    // through getBookListByExtendConfig.
                    ExtendBookAdapter.bookDataList.put(extendBookConfig.getId(), searchResultDTO.getRows());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The holder was rebound to another section since this fetch began, so
                            // its views are left alone.
                            if (holder.recyclerViewAdapter != boundAdapter) {
                                return;
                            }
                            showResult(holder, extendBookConfig, true);
                            holder.progressData.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every outcome, including errors and no network, so the spinner of
                    // the bind that started the fetch is always hidden.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (holder.recyclerViewAdapter == boundAdapter) {
                                holder.progressData.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private int getPageSize() {
        try {
            // Page size is 8 when the isTablet resource is true, 4 otherwise or if reading it
            // throws.
            return this.activity.getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_8 : Const.PAGE_SIZE_4;
        } catch (Exception e) {
            return Const.PAGE_SIZE_4;
        }
    }

    /**
     * Never returns null: a ConcurrentHashMap cannot hold null values, and a missing key gives a
     * new empty list.
     */
    public static List<Book> getBookListByExtendConfig(String extendConfigId) {
        return bookDataList.containsKey(extendConfigId) ? bookDataList.get(extendConfigId) : new ArrayList<>();
    }

    /**
     * Does not notify; the caller must refresh the adapter after swapping the list.
     */
    public void setDataList(List<ExtendBookConfig> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.dataList == null ? 0 : this.dataList.size();
    }
}
