/*
 * Shows a dialog where the signed-in user picks a new avatar image, previews it and uploads it, at
 * most once per Const.SEVEN_DAY window. onCreateView reads the last photo-change time on a
 * background thread, then posts init to the main thread to wire the views and listeners. The
 * picker's result is not delivered here; the host passes the chosen Uri to setSelectAvatarUri,
 * which refreshes the preview and the buttons. Upload runs on a worker thread and then updates the
 * Firebase profile photo; on success it posts OnChangedAvatarEvent and dismisses itself.
 */
package com.nortazo.tamarind.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.event.OnChangedAvatarEvent;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.service.StorageServiceFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.setting.SettingFragment;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class UpdateAvatarDialog extends DialogFragment {

    private LinearLayout layoutSelect, layoutSelectParent, layoutUpload, layoutUploadParent, layoutNotice, layoutClose;
    private TextView txtNotice;
    private ImageView imgUserAvatar;
    private View root;
    private Activity activity;
    private String avatarUrl;
    private Uri selectAvatarUri;
    /**
     * Millisecond timestamp of the last photo change, filled in by the background read in
     * onCreateView; 0 means none was read, which checkInAllowedPeriod treats as allowed.
     */
    private long updateProfileLastTime = 0;
    /**
     * Set once the profile photo update succeeds; from then on checkButtonStatus keeps the upload
     * button gray and disabled.
     */
    private boolean isUpload = false;
    private AlertDialog progressDialog;

    public UpdateAvatarDialog() {
        super();
    }

    /**
     * activity and avatarUrl are set only through this constructor; the no-argument one leaves
     * both null, and showAvatar, the picker and every toast use activity.
     */
    public UpdateAvatarDialog(Activity activity, String avatarUrl) {
        super();
        this.activity = activity;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_update_avatar, container, false);
        // The last-change time is read off the main thread. init is posted from finally, so the
        // views get wired even when the read throws, and updateProfileLastTime then stays 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    User user = UserService.getInstance().getCurrentUser();
                    IFirebaseRealtimeService service = RealtimeServiceFactory.pickService();
                    updateProfileLastTime = service.getChangePhotoLastTime(user.getId());
                }
                catch (Exception e)
                {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
                finally{
                    new Handler(Looper.getMainLooper()).post(()->{
                        init(root);
                    });
                }
            }
        }).start();

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is set, so it is done here while
        // the dialog is being created rather than after the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background means only the inflated layout's own background is
        // drawn, not the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void init(View view) {
        layoutSelect = view.findViewById(R.id.layoutSelect);
        layoutSelectParent = view.findViewById(R.id.layoutSelectParent);
        layoutUpload = view.findViewById(R.id.layoutUpload);
        layoutUploadParent = view.findViewById(R.id.layoutUploadParent);
        layoutNotice = view.findViewById(R.id.layoutNotice);
        txtNotice = view.findViewById(R.id.txtNotice);
        layoutClose = view.findViewById(R.id.layoutClose);
        imgUserAvatar = view.findViewById(R.id.imgUserAvatar);

        // The button state is computed from the fetched time before any listener exists, so the
        // first shown frame already has the right select or upload state.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        showAvatar();

        layoutSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                    String[] ALLOWED_MIME_TYPES = new String[]{
                            "image/png",
                            "image/jpg",
                            "image/jpeg"
                    };
                    List<String> mimeTypes = Arrays.asList(ALLOWED_MIME_TYPES);

                    // The picker is started on the host activity with
                    // SettingFragment.REQUEST_CODE_IMAGE_PICKER, so its result goes to that
                    // activity. The chosen Uri must come back through setSelectAvatarUri before
                    // the upload button appears.
                    ImagePicker.with(activity)
                            .crop()	    			//Crop image
                            .compress(1024)			//Final image size will be less than 1 MB
                            .maxResultSize(512, 512)	//Final image resolution will be at most 512 x 512
                            .galleryMimeTypes(mimeTypes.toArray(new String[mimeTypes.size()]))
                            .start(SettingFragment.REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception e) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        });

        layoutUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                    // A new waiting dialog is created for each upload attempt and kept in the
                    // field so the callbacks below can dismiss it.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                // uploadAvatar runs on this worker thread with the selected Uri
                                // and the user's uid, and returns the stored photo's Uri, or an
                                // empty Optional when none was produced.
                                Optional<Uri> photoUri = StorageServiceFactory.pickService().uploadAvatar(selectAvatarUri, user.getUid());

                                if (!photoUri.isPresent()) {
                                    new Handler(Looper.getMainLooper()).post(()->{
                                        AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                    });
                                }
                                else {
                                    // Only the photo URI is set on the change request, so the
                                    // other profile fields keep their values.
                                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setPhotoUri(photoUri.get())
                                            .build();

                                    user.updateProfile(profileUpdates)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // isUpload is set before the posted UI work, so
                                                    // checkButtonStatus inside it locks the upload
                                                    // button. dismissAllowingStateLoss closes the dialog
                                                    // without throwing if the host has already saved its
                                                    // state.
                                                    if (task.isSuccessful()) {
                                                        isUpload = true;
                                                        new Handler(Looper.getMainLooper()).post(()->{
                                                            AppToast.showDialog(activity, "title_update_avatar_success", CuteToast.SUCCESS);
                                                            showAvatar();
                                                            checkButtonStatus();
                                                            EventBusUtils.post(new OnChangedAvatarEvent());
                                                            dismissAllowingStateLoss();
                                                        });
                                                    }
                                                    // This runs for both outcomes of the task, so the
                                                    // waiting dialog closes whether or not the update
                                                    // succeeded.
                                                    new Handler(Looper.getMainLooper()).post(()->{
                                                        progressDialog.dismiss();
                                                    });
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.w("TAMARIND", "Update profile failed: " + e.getMessage());
                                                    new Handler(Looper.getMainLooper()).post(()->{
                                                        AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                                        progressDialog.dismiss();
                                                    });
                                                }
                                            });
                                }
                            }
                            catch (Exception e) {
                                // Any exception on the worker thread, such as a null current user,
                                // is reported through the main thread, because toasts and dialogs
                                // must be touched there.
                                new Handler(Looper.getMainLooper()).post(()->{
                                    AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                    progressDialog.dismiss();
                                });
                            }
                        }
                    }).start();


                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(()->{
                        AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                        progressDialog.dismiss();
                    });
                }
            }
        });
    }

    /**
     * Picks the image source in order of priority: a freshly picked Uri, then the avatarUrl given
     * at construction, then a round drawable showing the name's initial letter.
     */
    private void showAvatar() {
        String imageUrl = "";
        if (selectAvatarUri != null && StringUtils.isNotBlank(selectAvatarUri.toString())) {
            imageUrl = selectAvatarUri.toString();
        }
        else {
            imageUrl = avatarUrl;
        }

        if (StringUtils.isNotBlank(imageUrl)) {
            try {
                // Glide loads asynchronously. It shows the user drawable while loading, on error,
                // and when the model resolves to null.
                Glide.with(activity)
                        .load(imageUrl)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(imgUserAvatar);
            }
            catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }
        else {
            try {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // Takes the first character of the display name, so "Mina" gives "M". A null or
                // empty display name throws here; the exception is only logged and the image stays
                // as it was.
                String initialChar = String.valueOf(user.getDisplayName().charAt(0));
                // The color is derived from the uid, so the same user gets the same color on every
                // call.
                int color = ColorGenerator.MATERIAL.getColor(user.getUid());
                TextDrawable drawable = TextDrawable.builder()
                        .buildRound(initialChar, color);

                imgUserAvatar.setImageDrawable(drawable);
            }
            catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets one of three states. Locked (already uploaded, or inside the waiting window): the
     * upload button is shown gray and disabled, with the notice only when the window is the cause.
     * Open with no pick: the select button is shown. Open with a pick: the upload button is shown
     * enabled and orange. It touches the views, so it may run only after init.
     */
    private void checkButtonStatus() {
        UpdateProfilePeriodInfo periodInfo = checkInAllowedPeriod();
        layoutNotice.setVisibility(View.GONE);
        if (isUpload || !periodInfo.isAllowed()) {
            layoutSelectParent.setVisibility(View.GONE);
            layoutUploadParent.setVisibility(View.VISIBLE);
            layoutUpload.setEnabled(false);
            layoutUpload.setClickable(false);
            layoutUpload.setBackgroundResource(R.drawable.background_button_gray);

            if (!periodInfo.isAllowed()) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String noticeTemplate = langUtils.getStringResourceByName("title_update_profile_notice");
                // The notice fills the template's format argument with the next allowed time,
                // updateProfileLastTime plus Const.SEVEN_DAY, formatted as
                // Const.YYYY__MM__DD__HH__MM.
                String noticeContent = String.format(noticeTemplate, DateTimeUtils.formatTime(periodInfo.getNextTime(), Const.YYYY__MM__DD__HH__MM));
                txtNotice.setText(noticeContent);
                layoutNotice.setVisibility(View.VISIBLE);
            }
            else {
                layoutNotice.setVisibility(View.GONE);
            }
        }
        else {
            if (selectAvatarUri == null) {
                layoutSelectParent.setVisibility(View.VISIBLE);
                layoutUploadParent.setVisibility(View.GONE);
            }
            else {
                layoutSelectParent.setVisibility(View.GONE);
                layoutUploadParent.setVisibility(View.VISIBLE);

                layoutUpload.setEnabled(true);
                layoutUpload.setClickable(true);
                layoutUpload.setBackgroundResource(R.drawable.background_button_organe);
            }
        }
    }

    /**
     * A change is allowed when no last time is known (0) or when strictly more than
     * Const.SEVEN_DAY has passed. With a last change at T, a check at exactly T + SEVEN_DAY is
     * refused and one at T + SEVEN_DAY + 1 is allowed. nextTime is T + SEVEN_DAY even when the
     * change is allowed.
     */
    private UpdateProfilePeriodInfo checkInAllowedPeriod() {
        boolean isAllowed = false;
        if (updateProfileLastTime == 0 || System.currentTimeMillis() - updateProfileLastTime > Const.SEVEN_DAY)
            isAllowed = true;
        return new UpdateProfilePeriodInfo(isAllowed, updateProfileLastTime + Const.SEVEN_DAY);
    }

    /**
     * Entry point for the picked image. It refreshes the preview and the buttons, so it must be
     * called on the main thread after init has run.
     */
    public void setSelectAvatarUri(Uri selectAvatarUri) {
        this.selectAvatarUri = selectAvatarUri;

        showAvatar();
        checkButtonStatus();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
