/*
 * A bottom sheet with two backup actions: a row that opens the backup history screen and a switch
 * for a daily automatic backup. Both actions first require a registered subscription plan; without
 * one they post a plan-required event on the event bus. The switch state is stored per current
 * user in the state repository. checkEnableAutoDailyBackup reads that stored state to set the
 * switch before its listener is attached. Turning the switch on or off posts a create or cancel
 * schedule event and then saves the choice; other code does the actual scheduling.
 */
package com.nortazo.tamarind.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.tamarind.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

public class BackupBottomDialog extends BottomSheetDialogFragment {
    /**
     * Host activity used for intents and events; set either by the one-argument constructor or by
     * the fallback in onCreate.
     */
    private Activity activity;
    private View root;
    private LinearLayout layoutBackupHistory;
    private Switch btnAutoDaily;

    private AlertDialog progressDialog;

    // Required empty public constructor for fragment re-creation.
    public BackupBottomDialog() {
    }

    public BackupBottomDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the framework re-creates the fragment, only the no-argument constructor runs and
        // this field is null, so the listeners would have no activity without this fallback.
        if (activity == null) {
            activity = getActivity();
        }
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        root = inflater.inflate(R.layout.dialog_menu_backup, container, false);
        init(root);

        return root;
    }


    private void init(View view) {
        layoutBackupHistory = view.findViewById(R.id.layoutBackupHistory);
        btnAutoDaily = view.findViewById(R.id.btnAutoDaily);

        layoutBackupHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // Any exception from the plan check or from starting the activity becomes an error
                // toast instead of a crash.
                try {
                    if (!SubscriptionPlanService.hasRegistered()) {
                        // Open Subscription plan page
                        EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                        return;
                    }

                    // The bundle is empty, so the history screen receives no extras.
                    Bundle bundle = new Bundle();
                    Intent instance = new Intent(activity, BackupHistoryActivity.class);
                    instance.putExtras(bundle);
                    activity.startActivity(instance);
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }

        });

        // The stored state is applied before the listener is registered, so this initial
        // setChecked does not post schedule events or save anything.
        btnAutoDaily.setChecked(checkEnableAutoDailyBackup());
        btnAutoDaily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlphaAnimationUtils.start(buttonView);
                try {
                    // Calling setChecked(false) inside this listener re-enters onCheckedChanged
                    // with isChecked false, which posts a cancel event and saves "false" before
                    // the outer call returns.
                    if (isChecked) {
                        if (!SubscriptionPlanService.hasRegistered()) {
                            // Open Subscription plan page
                            btnAutoDaily.setChecked(false);
                            EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                            return;
                        }

                        // A second gate: without a Drive sign-in the switch reverts and a warning
                        // toast is shown instead of a schedule being created.
                        if (!DriveServiceHelper.getInstance().isSignIn()) {
                            btnAutoDaily.setChecked(false);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                            return;
                        }

                        EventBusUtils.post(new OnCreateBackupScheduleEvent(2));
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_create_periodic_successful", CuteToast.SUCCESS));
                    } else {
                        EventBusUtils.post(new OnCancelBackupScheduleEvent());
                    }

                    // save config
                    saveEnableAutoDailyBackup(isChecked);

                } catch (Exception ex) {
                    // Reverting here also re-enters the listener through its else branch, so a
                    // cancel event is posted and false is saved.
                    btnAutoDaily.setChecked(false);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }

            }
        });
    }

    /**
     * Nothing is stored when no user is signed in. For example, user id 42 enabling the switch
     * stores "true" under BACKUP_AUTO_DAILY_ENABLE_42.
     */
    private void saveEnableAutoDailyBackup(Boolean isEnable) {
        if (UserService.getInstance().getCurrentUser() == null) {
            return;
        }

        String key = "BACKUP_AUTO_DAILY_ENABLE_" + UserService.getInstance().getCurrentUser().getId();
        RealmState realmState = new RealmState(key, isEnable.toString());
        StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        repository.save(realmState);
    }

    /**
     * Returns false when there is no current user, when no entry exists yet, or when any exception
     * is thrown. The first read for a user also writes a "false" entry so later reads find a
     * stored value.
     */
    public static boolean checkEnableAutoDailyBackup() {
        try {
            if (UserService.getInstance().getCurrentUser() == null) {
                return false;
            }

            String key = "BACKUP_AUTO_DAILY_ENABLE_" + UserService.getInstance().getCurrentUser().getId();
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            Boolean result = false;
            if (repository.isExists(key)) {
                // Boolean.valueOf is true only for the string "true" in any letter case; any other
                // stored text, including null, reads as false.
                result = Boolean.valueOf(repository.getValueById(key));
            } else {
                repository.save(new RealmState(key, result.toString()));
            }

            return result;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
