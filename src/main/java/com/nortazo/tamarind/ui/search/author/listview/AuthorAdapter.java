/*
 * RecyclerView adapter listing authors by name that, on tap, picks one of two screens depending on
 * whether the author has a description. onCreateViewHolder inflates author_item into an
 * AuthorViewHolder, onBindViewHolder sets the name and attaches a click listener to the name
 * layout, and getItemCount reports zero for a null list. On tap the parent layout is animated,
 * then a new thread builds the intent. An author with a blank description opens
 * BookRelatedActivity filtered to that author. Any other author is saved as JSON under a state key
 * and opens AuthorDetailActivity. setDataList replaces the list without notifying the
 * RecyclerView.
 */
package com.nortazo.tamarind.ui.search.author.listview;

import android.annotation.SuppressLint;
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

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuthorAdapter extends RecyclerView.Adapter<AuthorViewHolder> {
    private Context context;
    private List<Author> dataList;
    private AlertDialog progressDialog;
    private LayoutInflater mInflater;

    public AuthorAdapter(Context context, List<Author> dataList) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public AuthorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.author_item, parent, false);
        return new AuthorViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull final AuthorViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            final Author author = dataList.get(position);
            if (author.getName() != null) {
                // The name is set as plain text, not parsed as HTML.
                holder.txtName.setText(author.getName());
            } else {
                // Clearing the text stops a recycled holder from keeping a previous author's name.
                holder.txtName.setText("");
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutAuthorParent);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // isBlank is true for null, empty or whitespace-only text, so an
                                // author whose description is null, say, takes the related-books
                                // path.
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle bundle = new Bundle();
                                    // name() gives the constant's exact spelling, "AUTHOR", so the
                                    // receiver can turn it back into the enum by name.
                                    bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                    // The id is wrapped in a one-element list before serialising,
                                    // so the receiver gets a JSON array rather than a bare id
                                    // string.
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                                    bundle.putString("relatedNote", author.getName());
                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", author.getId());

                                    // The whole author is stored under LAST_AUTHOR_NAVIGATE
                                    // through the application context, and the save finishes on
                                    // this thread before startActivity is called.
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    Intent intent = new Intent(context, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                // A failure on either path is only logged as a warning; the tap
                                // then has no visible effect beyond the animation.
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    thread.start();
                }
            };
            holder.layoutAuthorName.setOnClickListener(onClickListener);
        } catch (Exception e) {
            // Any exception while binding, such as a bad position, is logged and the row keeps its
            // earlier content.
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void setDataList(List<Author> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

}
