/*
 * Bottom sheet that tells the user about their whitelist entry, filling a localized HTML message
 * with the entry's start and expiry dates and closing on tap. The times come in through the
 * three-argument constructor and are read only when the view is built.
 */
package com.nortazo.tamarind.ui.activity.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SubscriptionPlanWhitelistBottomDialog extends BottomSheetDialogFragment {
    private Activity activity;
    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private View root;
    private TextView txtSubscriptionPlanWhitelistContent;
    private Long createdTime;
    private Long expiredTime;



    /**
     * This constructor leaves both times null, so the message shows "-" for each date.
     */
    public SubscriptionPlanWhitelistBottomDialog(){
        super();
    }
    public SubscriptionPlanWhitelistBottomDialog(Activity activity, Long createdTime, Long expiredTime){
        this.activity = activity;
        this.createdTime = createdTime;
        this.expiredTime = expiredTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the default frame and applies the whitelist bottom sheet theme.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogSubsPlanWhitelist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.dialog_subscription_plan_whitelist, container, false);
        init(this.root);
        return this.root;
    }

    private void init(View root) {
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtSubscriptionPlanWhitelistContent = root.findViewById(R.id.txtSubscriptionPlanWhitelistContent);

        // The resource is a format string that takes the created date and then the expired date,
        // each formatted with Const.YYYY__MM__DD, or "-" when missing.
        String content = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_whitelist_content");
        String createdTimeText = this.createdTime == null ? "-" : DateTimeUtils.formatTime(this.createdTime, Const.YYYY__MM__DD);
        String expiredTimeText = this.expiredTime == null ? "-" : DateTimeUtils.formatTime(this.expiredTime, Const.YYYY__MM__DD);
        content = String.format(content, createdTimeText, expiredTimeText);

        this.txtSubscriptionPlanWhitelistContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));


        layoutClose.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View v) {
                                               AlphaAnimationUtils.start(v);
                                               // Plays the alpha animation on the tapped view, then
                                               // closes the sheet.
                                               dismiss();
                                           }
                                       }
        );
    }

}
