/*
 * Renders a list of Quotations as full-page highlight cards, one per position, with the quote as
 * HTML, the author name, an optional author note, a favourite count and a wrapping row of subject
 * chips. Each bind resets every view it touches, because holders are reused across positions.
 * Tapping the text or author name stores the quotation as JSON state under "LAST_BOOK_NAVIGATE"
 * and opens the quotation detail screen. Tapping the author note title opens either a subject list
 * or the author detail screen. The arrow buttons only post next/previous page events on the event
 * bus, leaving paging to whoever subscribes. Errors in binding, navigation and recycling are
 * logged under the "TAMARIND" tag and swallowed.
 */
package com.nortazo.tamarind.ui.quotations.activity.home.highlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnNextPageEvent;
import com.nortazo.tamarind.model.event.OnPreviousPageEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HighlightQuotationsAdapter extends RecyclerView.Adapter<HighlightQuotationsViewHolder> {

    private Context context;
    /**
     * Read by position in onBindViewHolder and by size in getItemCount, so both always reflect
     * whichever list was set last.
     */
    private List<Quotations> dataList;
    private AlertDialog progressDialog;
    private ViewPager2 viewPager;

    public HighlightQuotationsAdapter(Context context, List<Quotations> dataList, ViewPager2 viewPager) {
        this.context = context;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public HighlightQuotationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item itself, while the parent
        // still supplies its layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quotations_item_highlight, parent, false);
        return new HighlightQuotationsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull HighlightQuotationsViewHolder holder, int position) {
        // The whole bind sits in one try, so a failing item is logged and left partly bound
        // instead of crashing the list.
        try {
            final Quotations quotations = dataList.get(position);
            // A null description gets an empty string rather than leaving the previous item's text
            // on a reused holder.
            if (quotations.getDescription() != null) {
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }
            if (quotations.getAuthor() != null) {
                holder.txtAuthor.setText(quotations.getAuthor().getName());
                // The note appears only when the description is non-blank, meaning not null, not
                // empty and not just whitespace. Every branch sets the visibility explicitly so
                // recycled holders never keep a stale state.
                if(StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                    holder.layoutAuthorNoteParent.setVisibility(View.VISIBLE);
                    holder.txtAuthorNoteTitle.setText(quotations.getAuthor().getName());
                    holder.txtAuthorNoteDesc.setText(quotations.getAuthor().getDescription());
                } else {
                    holder.layoutAuthorNoteParent.setVisibility(View.GONE);
                }
            } else {
                holder.txtAuthor.setText("");
                holder.layoutAuthorNoteParent.setVisibility(View.GONE);
            }
            // A missing statistic or favourite count shows "0". Otherwise the long value is
            // formatted by NumberUtils.formatViewCount.
            if(quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }
            initCategory(holder, quotations);
            // One listener instance is shared by the content text and the author name, so both
            // open the same detail screen.
            View.OnClickListener showDetail = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutQuotations);
                    // The state write and the activity launch run on a new thread. The quotation
                    // is saved before startActivity, and its id travels as the "quotationsId"
                    // extra.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("quotationsId", quotations.getId());
                                // The repository is built from the application context, not from
                                // the adapter's context.
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(quotations)));
                                final Intent intent = new Intent(context, QuotationsDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };
            holder.txtContent.setOnClickListener(showDetail);
            holder.txtAuthor.setOnClickListener(showDetail);
            holder.txtAuthorNoteTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Author author = quotations.getAuthor();
                                // With a blank description, the author id, name and a localized
                                // "title_tab_author" prefix go to the subject list screen.
                                // Otherwise the author is saved as JSON under
                                // "LAST_AUTHOR_NAVIGATE" and AuthorDetailActivity is opened with
                                // only the id.
                                if(StringUtils.isBlank(author.getDescription())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", quotations.getAuthor().getId());
                                    bundle.putString("title", quotations.getAuthor().getName());
                                    // The prefix string is looked up through the static
                                    // MainActivity.mainActivityInstance, not through this
                                    // adapter's context.
                                    bundle.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author"));
                                    final Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", author.getId());
                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));
                                    final Intent intent = new Intent(context, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });
            // The card-tap and arrow listeners are reattached on every bind, so each one captures
            // the current holder.
            checkSlideButton(holder);
            QuotationsAdapter.adjustLayoutContent(context, holder.layoutContent);
            // Sizing uses the raw description, not the rendered HTML, and the description may be
            // null here.
            QuotationsAdapter.resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each bind builds a new layout manager and a new chip adapter, so chips wrap onto extra lines
     * instead of scrolling.
     */
    private void initCategory(HighlightQuotationsViewHolder holder, Quotations quotations) {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this.context);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        holder.recyclerViewCategory.setLayoutManager(flexboxLayoutManager);
        // This has to run before the adapter is created, because the adapter receives the holder's
        // list reference that this call replaces.
        prepareCategoryList(holder, quotations);
        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(this.context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    private void prepareCategoryList(HighlightQuotationsViewHolder holder, Quotations quotations) {
        try {
            // A fresh list on every bind stops chips from a previous item carrying over; any book
            // type other than quotations ends with an empty list.
            holder.dataListCategory = new ArrayList<>();
            if(BookType.quotations == quotations.getBookType()) {
                // Only supplement categories whose type is subject become chips. For example, two
                // subject categories and one of another type give two chips. An exception here is
                // logged and leaves the list empty.
                List<Category> categories = quotations.getSupplementCategories().stream().filter(s -> s.getType() == CategoryType.subject).collect(Collectors.toList());
                holder.dataListCategory.addAll(categories);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Tapping the card raises both arrows to full opacity. Each tap schedules its own dimming, so an
     * earlier one can dim the arrows before two seconds have passed since the latest tap.
     */
    private void checkSlideButton(HighlightQuotationsViewHolder holder) {
        holder.layoutQuotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap plays the alpha animation on the card itself before the arrows are
                // raised.
                AlphaAnimationUtils.start(view);
                holder.layoutNext.setAlpha(1F);
                holder.layoutPrevious.setAlpha(1F);
                // Dim the navigation buttons again after two seconds
                holder.layoutNext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 0.5 is the resting, half-transparent alpha the arrows return to.
                            holder.layoutNext.setAlpha(0.5F);
                            holder.layoutPrevious.setAlpha(0.5F);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }, 2000);
            }
        });
        holder.layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter does not move the pager itself; paging depends on a subscriber to
                // OnNextPageEvent.
                EventBusUtils.post(new OnNextPageEvent());
            }
        });
        holder.layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This mirrors the next button, using OnPreviousPageEvent.
                EventBusUtils.post(new OnPreviousPageEvent());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Only the reference is swapped; no notify call is made here, so the caller has to tell
     * RecyclerView that the data changed.
     */
    public void setDataList(List<Quotations> dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(@NonNull HighlightQuotationsViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clears any Glide request and resource tied to the background image, so a reused card
            // does not show an old image.
            Glide.with(this.context).clear(holder.layoutBackground);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
