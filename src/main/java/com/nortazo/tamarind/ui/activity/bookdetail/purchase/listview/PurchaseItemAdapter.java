/*
 * Shows one row per affiliate link, labelled with its provider name in capitalized form. Tapping a
 * row animates it, shows a spinner dialog, and opens the link's URL with an ACTION_VIEW intent on
 * a new thread, which closes the spinner when it finishes. setDataList only swaps the list
 * reference and does not notify the RecyclerView, and getItemCount treats a null list as empty.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.purchase.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.AffilicateLink;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemViewHolder> {

    private Context context;
    private List<AffilicateLink> dataList;
    private LayoutInflater mInflater;
    /**
     * Set on each tap to the spinner just shown, so a later tap replaces the reference.
     */
    private AlertDialog progressDialog;

    public PurchaseItemAdapter(Context context, List<AffilicateLink> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public PurchaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent so the row gets the parent's layout params, but not
        // attached, because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item, parent, false);
        return new PurchaseItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PurchaseItemViewHolder holder, int position) {
        try {
            final AffilicateLink affilicateLink = dataList.get(position);
            // A null provider sets empty text so a recycled row does not keep the previous row's
            // name; capitalize turns "book store" into "Book Store".
            if (affilicateLink.getProvider() != null) {
                holder.txtName.setText(WordUtils.capitalize(affilicateLink.getProvider()));
            } else {
                holder.txtName.setText("");
            }

            // Set on every bind, replacing the listener from the row's earlier binding, and
            // captures this position's link.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);

                    final AlertDialog dialog = new SpotsDialog(context, R.style.Custom);
                    progressDialog = dialog;
                    dialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                String url = affilicateLink.getUrl();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                context.startActivity(i);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Dismissed in finally so the spinner closes even when parsing the
                                // URL or starting the activity throws.
                                dialog.dismiss();
                            }
                        }
                    }).start();
                }
            });

        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    public void setDataList(List<AffilicateLink> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
