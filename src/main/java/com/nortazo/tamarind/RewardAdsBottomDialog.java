/*
 * The sheet inflates dialog_ask_reward_ads and wires three buttons, each of which fades the tapped
 * view and dismisses the sheet before acting. Continue adds the book id and, when a chapter was
 * given, the chapter as JSON to adsExtras, then passes adsExtras and adsMeta to
 * MainActivity.mainActivityInstance.showReward. Register checks the Firebase current user and
 * starts an activity through the stored activity, posting a toast event when sign-in is needed or
 * when anything fails. The setters must run before Continue is tapped, because the maps are read
 * only at tap time.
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

import androidx.annotation.Nullable;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.ads.FullscreenAdsEnum;
import com.nortazo.tamarind.model.event.OnShowRewardAdsEventConst;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom sheet asking to watch a reward ad before a book or chapter opens. Continue shows the ad;
 * OnShowRewardAdsDoneEvent, posted when it ends (or at once when no ad is ready), opens the book.
 * Register opens the subscription plan, or login for signed-out users. Close opens nothing.
 */
public class RewardAdsBottomDialog extends BottomSheetDialogFragment {

    /**
     * Used only by Register, as the context for both startActivity calls.
     */
    private Activity activity;
    private String bookId;
    private Chapter chapter;
    /**
     * Starts as an empty mutable map; Continue writes BOOK_ID and CHAPTER into whichever map is
     * held here, so a map given to setAdsExtras must accept put.
     */
    private Map<String, String> adsExtras = new HashMap<>();
    private Map<String, Object> adsMeta = new HashMap<>();

    /**
     * The framework recreates fragments through this no-argument constructor, and activity stays
     * null in that case.
     */
    public RewardAdsBottomDialog() {

    }

    /**
     * Only the activity, book id and chapter are kept; the chapter is turned into JSON only when
     * Continue is tapped.
     */
    public RewardAdsBottomDialog(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        this.activity = activity;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    /**
     * Replaces the default map rather than merging into it, and this is the map that Continue
     * later changes and sends; a null map would make Continue throw at putIfAbsent.
     */
    public void setAdsExtras(Map<String, String> adsExtras) {
        this.adsExtras = adsExtras;
    }

    /**
     * Passed to showReward unchanged, next to the extras.
     */
    public void setAdsMeta(Map<String, Object> adsMeta) {
        this.adsMeta = adsMeta;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because a DialogFragment style must be set before its dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogReward);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        View root = inflater.inflate(R.layout.dialog_ask_reward_ads, container, false);

        init(root);

        return root;
    }

    private void init(View root) {
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        LinearLayout layoutContinue = root.findViewById(R.id.layoutContinue);
        LinearLayout layoutRegister = root.findViewById(R.id.layoutRegister);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                RewardAdsBottomDialog.this.dismiss();
            }
        });

        layoutContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                RewardAdsBottomDialog.this.dismiss();
                // The same keys OnShowInterstitialAdsEvent.from fills: the done handler opens the
                // chapter when CHAPTER is present, else the whole book.
                adsExtras.putIfAbsent(OnShowRewardAdsEventConst.BOOK_ID, bookId);
                // The putIfAbsent above keeps a BOOK_ID the caller already placed, while CHAPTER
                // is always overwritten; for example, extras {BOOK_ID: a} with bookId b still send
                // a.
                if (chapter != null) {
                    adsExtras.put(OnShowRewardAdsEventConst.CHAPTER, JsonUtils.objectToJson(chapter));
                }
                // The sheet is already dismissed at this point, so any result of the ad has to
                // reach the app outside this fragment.
                MainActivity.mainActivityInstance.showReward(adsExtras, adsMeta);
            }
        });

        layoutRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                RewardAdsBottomDialog.this.dismiss();
                try {
                    // A signed-out user gets an info toast and the login screen instead of the
                    // plan screen.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, SubscriptionPlanActivity.class));
                    }
                } catch (Exception ex) {
                    // Any exception, such as a null activity after the framework re-created the
                    // sheet, is logged and shown as a generic error toast instead of crashing the
                    // tap.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }
}
