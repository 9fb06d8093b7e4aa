/*
 * Binds a list of QuotationsAlphabet entries into RecyclerView rows built from the alphabet_item
 * layout, each row showing the entry's name. Tapping a row plays a fade animation on its outer
 * layout, then a background thread builds a Bundle with the adapter's parentId and categoryType,
 * the tapped name and a localized note, and starts QuotationsSubjectActivity with it. In the same
 * click an OnSaveFavouriteCategoryEvent carrying the entry's id is posted through EventBusUtils.
 * setDataList only swaps the list reference and does not notify the RecyclerView, so the owner
 * must call notifyDataSetChanged afterwards.
 */
package com.nortazo.tamarind.ui.quotations.activity.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.QuotationsAlphabet;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetViewHolder> {
    private LayoutInflater mInflater;
    private List<QuotationsAlphabet> dataList;
    private AlertDialog progressDialog;
    /**
     * parentId and categoryType are fixed at construction and copied into every launched screen's
     * extras, so all rows of one adapter lead to the same parent and category and differ only by
     * the tapped name.
     */
    private String parentId;
    private String categoryType;
    private Context context;

    // data is passed into the constructor
    public AlphabetAdapter(Context context, List<QuotationsAlphabet> data, String parentId, String categoryType) {
        // The given list reference is kept as is, so items the owner later adds to that same list
        // appear once it calls notifyDataSetChanged.
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.parentId = parentId;
        this.categoryType = categoryType;
    }


    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R
                .layout.alphabet_item, viewGroup, false);
        return new AlphabetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlphabetViewHolder holder, int position) {
        try {
            // Any exception while binding is caught below and only logged, so a failing row keeps
            // whatever its recycled view showed before.
            final QuotationsAlphabet alphabet = dataList.get(position);

            if (alphabet.getName() != null) {
                holder.txtName.setText(alphabet.getName());
            } else {
                // A null name clears the text so a recycled row does not keep the previous entry's
                // name.
                holder.txtName.setText("");
            }

            // The listener is set again on every bind so it captures the entry at this position
            // rather than the one the recycled view held earlier.
            holder.layoutName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimationUtils.start(holder.layoutNameParent);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle data = new Bundle();
                                data.putString("parentId", parentId);
                                data.putString("categoryType", categoryType);
                                data.putString("alphabet", alphabet.getName());
                                // The note joins a title looked up by resource name with the
                                // entry's name, giving text of the form "<localized title>: A" for
                                // an entry named A.
                                data.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance)
                                        .getStringResourceByName("title_nav_quotations_subject_alphabet")
                                        + ": " + alphabet.getName());

                                Intent intent = new Intent(context, QuotationsSubjectActivity.class);
                                intent.putExtras(data);
                                // The context given to the constructor is used to start the
                                // screen, so it must be one that can launch activities.
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();

                    //post event
                    OnSaveFavouriteCategoryEvent event = new OnSaveFavouriteCategoryEvent(alphabet.getId());
                    // The event is posted right after the thread starts, without waiting for
                    // navigation to happen.
                    EventBusUtils.post(event);
                }
            });

        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public void setDataList(List<QuotationsAlphabet> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

}
