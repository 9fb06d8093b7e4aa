/*
 * Lets the user name a collection and set whether it is public, in either create or edit mode. On
 * create, it builds a new collection and hands it to the detail activity. On update, it saves the
 * changed collection and posts an update event. On delete, it asks for confirmation first, then
 * removes the collection by id, closes the host activity and posts a delete event. Every text or
 * switch change runs checkButtonStatus. That method shows the create or update button row, turns
 * the button on or off, and refreshes the character counter.
 */
package com.nortazo.tamarind.ui.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.UserCollectionDetailActivity;
import com.nortazo.tamarind.model.CollectionStatistic;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.event.OnDeletedCollectionEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCollectionEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog for creating a new collection or editing an existing one. Edit mode is set by the
 * two-argument constructor and kept in the saved state. Create mode saves nothing itself: it
 * opens the detail activity with the new collection as JSON. Update and delete go through the
 * TAMARIND_FIREBASE service on background threads.
 */
public class CollectionNameDialog  extends DialogFragment {


    //-------------------------- Class/Static Input --------------------------

    /**
     * Max length of collection name.
     */
    public static final int MAX_NAME_LENGTH = 30;

    /**
     * Confirm message.
     */
    public static final int CONFIRM = 0;

    /**
     * Cancel message.
     */
    public static final int CANCEL = 1;

    //-------------------------- Project Declaration --------------------------
    private View root;
    /**
     * Set by a constructor or, when null, taken from the host in onCreateView. It is the context
     * for starting the detail activity and for building the delete prompt, and it is the activity
     * finished after a delete.
     */
    private Activity activity;

    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private TextInputLayout editDetail;

    private Switch btnPublicMode;

    private LinearLayout layoutCreateParent;
    private LinearLayout layoutCreate;

    private LinearLayout layoutUpdateParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutDelete;
    private TextView txtNameCount;

    /**
     * True only when constructed with a collection, or recreated from such a dialog.
     * userCollection must then be non-null, because init dereferences it without a check.
     */
    private boolean editMode;
    /**
     * In edit mode the update click changes this object in place before the remote save, so a
     * failed save still leaves the new name, access mode and time on it.
     */
    private UserCollection userCollection;

    //-------------------------- Implement --------------------------

    public CollectionNameDialog(final Activity activity) {
        this.activity = activity;
    }

    /**
     * The only place besides restored state that sets editMode; the given collection is what init
     * reads to fill the name and switch.
     */
    public CollectionNameDialog(final Activity activity, final UserCollection userCollection) {
        this.activity       = activity;
        this.userCollection = userCollection;
        this.editMode       = true;
    }

    /**
     * Leaves userCollection null and editMode false, so the dialog opens in create mode; activity
     * is taken from the host when the view is built, and a recreated dialog gets its collection
     * and edit mode back from the saved state.
     */
    public CollectionNameDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }
        // Restore must run before init, because init and checkButtonStatus branch on editMode and
        // read userCollection. The saved collection is only read back when the saved flag says
        // edit mode.
        if (savedInstanceState != null && savedInstanceState.getBoolean("editMode")) {
            editMode = true;
            userCollection = JsonUtils.jsonToObject(savedInstanceState.getString("userCollection"), new TypeToken<UserCollection>() {});
        }

        root = inflater.inflate(R.layout.dialog_add_collection, container, false);

        init(root);
        return root;
    }

    /**
     * Writes the collection as JSON in both modes, but onCreateView reads it back only when
     * editMode was saved as true.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editMode", editMode);
        outState.putString("userCollection", JsonUtils.objectToJson(userCollection));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before the dialog's content is set, so this happens
        // here and not after the view exists. The transparent background lets the layout's own
        // background show, and the width fills the screen.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Binds the views, fills the name and switch for the current mode, syncs the buttons once,
     * then attaches the listeners. Text set here does not trigger the watcher, which is attached
     * only afterwards.
     */
    private void init(View root) {

        //Parameters
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose    = root.findViewById(R.id.layoutClose);
        editDetail     = root.findViewById(R.id.editDetail);

        btnPublicMode  = root.findViewById(R.id.btnPublicMode);
        layoutCreateParent = root.findViewById(R.id.layoutCreateParent);
        layoutCreate       = root.findViewById(R.id.layoutCreate);

        layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
        layoutUpdate       = root.findViewById(R.id.layoutUpdate);
        layoutDelete       = root.findViewById(R.id.layoutDelete);
        txtNameCount       = root.findViewById(R.id.txtNameCount);

        //Setting Fields
        if(this.editMode) {
            //Show update button.
            txtDialogTitle.setText(R.string.title_update_collection);

            // A null stored name shows as empty text. isChange then throws on the null name,
            // catches it and reports a change, so the update button depends only on the length and
            // blank checks.
            if(this.userCollection.getName() != null) {
                editDetail.getEditText().setText(this.userCollection.getName());
            } else {
                editDetail.getEditText().setText("");
            }

            //BtnPublicMode
            if(this.userCollection.getPublicAccess() != null) {
                // With a null access value the switch keeps its layout default.
                if(PublicAccessEnum.public_mode == this.userCollection.getPublicAccess()) {
                    btnPublicMode.setChecked(true);
                } else {
                    btnPublicMode.setChecked(false);
                }
            }

        } else {
            //Show create button.
            txtDialogTitle.setText(R.string.title_add_collection);

            // The suggested name comes from a localized format string filled with the current
            // user's name. Any exception is logged and the field keeps the layout's text, so
            // create mode still opens.
            try {
                String defaultName = String.format(
                        new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_add_collection_name_suggestion")
                        , UserService.getInstance().getCurrentUser().getName());

                editDetail.getEditText().setText(defaultName);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
        // Needed because the text was set before the watcher existed; without it the buttons and
        // counter would not match the prefilled name until the first edit.
        checkButtonStatus();


        //functionality
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-runs on every edit, so the counter and button state follow each keystroke.
                checkButtonStatus();
            }
        });

        btnPublicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch matters for edit mode, where flipping it alone counts as a change in
                // isChange.
                checkButtonStatus();
            }
        });


        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                CollectionNameDialog.this.dismiss();
            }
        });

        // Builds a new collection from the current text and switch, with a random UUID, keywords
        // from Normalizer, the current time and user, and a statistic object. It then opens the
        // detail activity with that collection as JSON. The dialog is dismissed only after the
        // activity starts; on any exception it is logged and the dialog stays open.
        layoutCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                try {
                    UserCollection newCollection = new UserCollection();
                    newCollection.setId(UUID.randomUUID().toString());
                    newCollection.setName(editDetail.getEditText().getText().toString());
                    newCollection.setPublicAccess(btnPublicMode.isChecked() ?
                            PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);

                    // Both keyword lists come from the name alone, so they must be rebuilt
                    // whenever the name changes, as the update click also does.
                    newCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(newCollection.getName())));
                    newCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(newCollection.getName())));
                    newCollection.setTime(System.currentTimeMillis());

                    newCollection.setUser(UserService.getInstance().getCurrentUser());

                    CollectionStatistic collectionStatistic = new CollectionStatistic();
                    // The statistic shares the collection's id, which links the two records.
                    collectionStatistic.setId(newCollection.getId());

                    newCollection.setStatistic(collectionStatistic);

                    Bundle bundle = new Bundle();
                    bundle.putString("collection", JsonUtils.objectToJson(newCollection));

                    Intent intent = new Intent(activity, UserCollectionDetailActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);

                    CollectionNameDialog.this.dismiss();
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Copies the edited name, access mode, rebuilt keywords and timestamp onto the existing
        // collection on the UI thread. It then saves on a new thread. An exception before the
        // thread starts is only logged, and the dialog stays open.
        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    userCollection.setName(editDetail.getEditText().getText().toString());
                    userCollection.setPublicAccess(btnPublicMode.isChecked() ?
                            PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                    userCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(userCollection.getName())));
                    userCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(userCollection.getName())));
                    userCollection.setTime(System.currentTimeMillis());

                    final INewsSearchService inst = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                inst.addUserCollection(userCollection);
                                // The update event is posted from a Timer thread 1000 ms after the
                                // save returns, not straight away.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        EventBusUtils.post(new OnUpdateCollectionEvent(userCollection));
                                    }
                                }, 1000);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                // A failed save shows an error toast through an event, since this
                                // runs off the UI thread.
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            } finally {
                                // Runs after success and failure alike, so the dialog always
                                // closes once the save attempt ends. The state-loss variant does
                                // not fail if the host has already saved its state.
                                CollectionNameDialog.this.dismissAllowingStateLoss();
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                // Nothing is deleted here; the delete only happens if the prompt's positive button
                // sends CONFIRM to the handler.
                newAskOption(new ConfirmDeletedItem()).show();
            }
        });
    }

    /**
     * Created inside the delete click listener on the UI thread, so its messages are handled on
     * that thread's looper. Only CONFIRM does anything; CANCEL is received and ignored.
     */
    private class ConfirmDeletedItem extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == CONFIRM)  {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final INewsSearchService inst = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // Deletes by id on a worker thread. Only after a successful delete
                            // does it dismiss the dialog, finish the host activity, and post the
                            // delete event 1000 ms later from a Timer thread. An exception at any
                            // of these steps is only logged.
                            inst.deleteUserCollection(userCollection.getId());

                            CollectionNameDialog.this.dismissAllowingStateLoss();
                            activity.finish();

                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    EventBusUtils.post(new OnDeletedCollectionEvent(userCollection));
                                }
                            }, 1000);
                        } catch (Exception ex){
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Builds, but does not show, a yes/no prompt whose text is looked up by resource name. Each
     * button sends its code to the given handler and then closes the prompt.
     */
    private AlertDialog newAskOption(final Handler handler) {

        String mainText = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete");

        String btnConfirm = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");

        String btnCancel = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        AlertDialog askForDeleteDialog = new AlertDialog.Builder(this.activity)
                .setMessage(mainText)
                .setPositiveButton(btnConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();

        return askForDeleteDialog;
    }

    /**
     * Reports whether the name or the public flag differs from the stored collection. Example:
     * stored "Trips" as private, text still "Trips", switch turned on gives changePublic true, so
     * the result is true. Any exception, such as a null stored name, also returns true.
     */
    private boolean isChange() {
        try {
            boolean changeName = false;
            boolean changePublic = false;

            // compareTo is an exact, case-sensitive match, so "trips" against a stored "Trips"
            // counts as a change.
            changeName = this.userCollection.getName()
                    .compareTo(editDetail.getEditText().getText().toString()) != 0 ? true : false;

            // A null stored access value counts as not public, so it matches the switch only while
            // the switch is off.
            boolean isStoredPublic = PublicAccessEnum.public_mode.equals(this.userCollection.getPublicAccess());
            changePublic = isStoredPublic != btnPublicMode.isChecked() ? true : false;

            return changePublic || changeName;
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }

        return true;
    }

    /**
     * A name is valid when it is not blank and has at least 3 characters, spaces included.
     * Example: "ab" disables the button, while "  a" is not blank and has length 3, so it enables
     * it. In edit mode isChange must also be true. MAX_NAME_LENGTH is used here only for the
     * counter text.
     */
    private void checkButtonStatus() {
        if(editMode) {
            boolean status =
                    !StringUtils.isBlank(editDetail.getEditText().getText().toString()) &&
                    editDetail.getEditText().getText().toString().length() >= 3 && isChange();

            if(status) {
                layoutUpdate.setEnabled(true);
                layoutUpdate.setClickable(true);

                layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutUpdate.setEnabled(false);
                layoutUpdate.setClickable(false);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            }

            // Shows the current length over the limit, for example "5/30" for "Trips".
            txtNameCount.setText(editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);

            //Show update.
            layoutUpdateParent.setVisibility(View.VISIBLE);
            // Both rows are set on every call, so only the button row for the current mode is ever
            // visible.
            layoutCreateParent.setVisibility(View.GONE);

        } else {
            boolean status = !StringUtils.isBlank(editDetail.getEditText().getText().toString())
                    && editDetail.getEditText().getText().toString().length() >= 3;
            if(status) {
                layoutCreate.setEnabled(true);
                layoutCreate.setClickable(true);

                layoutCreate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutCreate.setEnabled(false);
                layoutCreate.setClickable(false);
                layoutCreate.setBackgroundResource(R.drawable.background_button_gray);
            }

            txtNameCount.setText(editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);

            //Show create.
            layoutUpdateParent.setVisibility(View.GONE);
            layoutCreateParent.setVisibility(View.VISIBLE);
        }
    }
}
