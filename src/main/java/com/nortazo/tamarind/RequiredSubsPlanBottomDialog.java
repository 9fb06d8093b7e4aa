/*
 * Bottom sheet telling the user a feature needs a subscription plan. The close button dismisses
 * it; the register button sends signed-out users to LoginActivity with a sign-in toast and
 * signed-in users to SubscriptionPlanActivity. The activity used to start these screens comes from
 * the constructor, or from the host when the framework recreated the fragment.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import org.jetbrains.annotations.NotNull;

public class RequiredSubsPlanBottomDialog extends BottomSheetDialogFragment {

    // region content bottom dialog
    private LinearLayout layoutClose;
    private LinearLayout layoutRegister;
    private View root;
    private TextView txtDialogTitle;

    /**
     * Used as the Context for both Intents; it must be non-null by the time a button is tapped.
     */
    private Activity activity;

    /**
     * The framework recreates fragments through this no-argument constructor; activity is then
     * taken from the host when the view is built.
     */
    public RequiredSubsPlanBottomDialog() {

    }

    /**
     * Used when the caller already has the activity; it is kept as given and not replaced in
     * onCreateView.
     */
    public RequiredSubsPlanBottomDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, with the theme overlay supplying the sheet's look.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogReward);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Null after recreation through the no-argument constructor, so the host activity is taken
        // here.
        if (activity == null) {
            activity = getActivity();
        }
        // Inflated without attaching, as the dialog adds the returned view itself.
        root = inflater.inflate(R.layout.dialog_ask_by_subs_plan, container, false);

        init(root);

        return root;
    }

    private void init(View root) {
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutRegister = root.findViewById(R.id.layoutRegister);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the tap animation on the pressed view, then closes the sheet.
                AlphaAnimationUtils.start(view);
                RequiredSubsPlanBottomDialog.this.dismiss();
            }
        });

        layoutRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                // A null Firebase user means nobody is signed in, so the plan screen is not
                // offered yet.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        // The toast is posted through the event bus and shown by whichever
                        // subscriber handles OnShowToastEvent, before LoginActivity opens.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);


                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }

                    // Returns so a signed-out user never reaches the plan screen; the sheet stays
                    // open in both branches.
                    return;
                }

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // A failure to open the plan screen shows a generic error toast.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }
    // endregion

}
