/*
 * Builds the settings screen. onCreateView inflates the layout and init wires up each row through
 * a check* method, which finds the view, picks its visibility from ConfigCacheService flags and
 * sets a click handler that opens another screen, often after a FirebaseAuth sign-in check. The
 * profile block is drawn by showLoginResult. That method runs again from onResume and from the
 * EventBus subscribers for login, name, avatar, logout and account-deletion events. Share-link
 * building and account deletion run on worker threads, and the review flow runs on task callbacks.
 * A static field caches one fragment instance, and onSaveInstanceState saves the hidden flag so
 * the screen can be recreated.
 */
package com.nortazo.tamarind.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProviders;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.HomeGuideActivity;
import com.nortazo.tamarind.HomeSettingActivity;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.SettingLanguageActivity;
import com.nortazo.tamarind.StorageActivity;
import com.nortazo.tamarind.WebViewActivity;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.event.OnChangedAvatarEvent;
import com.nortazo.tamarind.model.event.OnChangedDisplayNameEvent;
import com.nortazo.tamarind.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.tamarind.model.event.OnLoginSuccessEvent;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnMainActivityResultEvent;
import com.nortazo.tamarind.model.event.OnReLoginEvent;
import com.nortazo.tamarind.model.event.OnRestartMainActivityEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.UserProfileService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.backgroundsetting.BackgroundSettingActivity;
import com.nortazo.tamarind.ui.activity.backup.BackupActivity;
import com.nortazo.tamarind.ui.activity.login.UpdateAvatarDialog;
import com.nortazo.tamarind.ui.activity.login.UpdateDisplaynameDialog;
import com.nortazo.tamarind.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.tamarind.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.common.NoInternetFragment;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.ui.community.myself.MyselfActivityFragment;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.DeviceUtils;
import com.nortazo.tamarind.utils.EmailUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * More fragment
 */
public class SettingFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Public codes for a dialog outcome that other classes can use: CONFIRM is 0 and CANCEL is 1.
     */
    public static final int CANCEL = 1;
    public static final int CONFIRM = 0;

    /**
     * One instance for the whole process, handed out by getInstance. onDestroy sets it back to
     * null only while it still points at the instance being destroyed, so a later getInstance call
     * builds a fresh fragment.
     */
    private static SettingFragment INSTANCE;

    /**
     * Creates the shared instance on first use. Every call, including one that returns an existing
     * instance, then resets lastCacheCoverUrl, so the caller gets a fragment whose cover URL
     * starts empty.
     */
    public static SettingFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SettingFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    /**
     * The tooltips and their dismissal flags are static, so they outlive one fragment instance and
     * last for the process. Once a dismiss flag is true, the matching show method returns early
     * until the process restarts.
     */
    private static Tooltip oldVersionTooltip;
    private static Tooltip customHomeTooltip;
    private static boolean oldVersionTooltipDismiss;
    private static boolean customHomeTooltipDismiss;

    /**
     * Starts true, is updated through setHidden and is saved under NAVIGATION_FRAGMENT_HIDDEN.
     * onCreate reads that key to hide a restored instance again.
     */
    private boolean isHidden = true; // default is true
    /**
     * Reset to null by cleanCacheCover, which getInstance calls on every fetch.
     */
    private String lastCacheCoverUrl = null;
    /**
     * Scoped to this fragment through ViewModelProviders in onCreateView.
     */
    private SettingViewModel moreViewModel;
    /**
     * The inflated layout, kept so that event subscribers, timer ticks and delayed handler
     * callbacks running after onCreateView can look up views. It is null until onCreateView has
     * run.
     */
    private View root;
    /**
     * The host activity, captured in onCreateView. It serves as the Context for intents, dialogs,
     * the review manager and the package lookup.
     */
    private Activity activity;
    // main menu
    private Switch btnNightMode;
    private CardView layoutBlockAds;
    private LinearLayout layoutHomeSetting;
    private LinearLayout layoutBackgroundSetting;
    private LinearLayout layoutBackupRestore;
    private LinearLayout layoutLanguage;
    private FloatingActionButton btnFbMessenger;
    private LinearLayout layoutReview;
    private LinearLayout layoutShare;
    private LinearLayout layoutRequest;
    private LinearLayout layoutGuide;
    private LinearLayout layoutPolicy;
    private LinearLayout layoutCleanStorage;
    private TextView txtAppVersion;

    // profile menu
    private ImageView imageViewAvatar;
    private ImageView imageViewAvatarSignUp;
    private TextView txtUserName;
    private LinearLayout layoutSignUp;
    private LinearLayout layoutSignUpParent;
    private LinearLayout layoutSignOut;
    private LinearLayout layoutSignOutParent;
    private LinearLayout layoutEditProfile;
    private LinearLayout layoutEditProfilePadding;
    private LinearLayout layoutDeleteAccount;
    /**
     * The avatar dialog that is currently open. It is replaced, after the previous one is
     * dismissed, each time Change avatar is picked. The OnMainActivityResultEvent subscriber
     * passes the picked image URI into it.
     */
    private UpdateAvatarDialog updateAvatarDialog;

    // others
    private FirebaseAuth firebaseAuth;
    /**
     * Cached Firebase user. showLoginResult and the delete handler read it again from firebaseAuth
     * before use, so this value only reflects the last refresh.
     */
    private FirebaseUser currentUser;
    /**
     * Spinner shared by the share action and doSignOut; each one creates a new dialog into this
     * field before showing it.
     */
    private AlertDialog progressDialog;

    /**
     * The request code the OnMainActivityResultEvent subscriber matches; activity results with any
     * other code are ignored by this fragment.
     */
    public static final int REQUEST_CODE_IMAGE_PICKER = 102;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state exists only when the fragment is recreated. If it was hidden at save time,
        // a hide transaction is committed right away so the restored fragment keeps the hidden
        // state it had.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model and the layout are created first, and the activity is captured before
        // init, because every check* step uses this.activity for intents and lookups.
        moreViewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        root = inflater.inflate(R.layout.fragment_more, container, false);
        this.activity = getActivity();
        init(root);
        return root;
    }

    /**
     * Fills the version label, then runs each row's check step. Every check method except
     * checkLogin catches its own exceptions, so one failing row does not stop the rows after it.
     * checkLogin runs last and ends with showLoginResult, which needs the profile views and
     * firebaseAuth that it sets up.
     */
    private void init(View root) {
        txtAppVersion = root.findViewById(R.id.txtAppVersion);
        this.activity.getPackageManager();
        try {
            // The label is the localized title, a space, then versionName. For example, a title of
            // Version and a versionName of 2.3.1 give "Version 2.3.1". Only NameNotFoundException
            // is caught here; any other exception leaves init.
            String appVersion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName() , 0 ).versionName;
            // The title is resolved through the static MainActivity.mainActivityInstance rather
            // than this.activity, so it follows whatever language LangUtils applies to that
            // instance.
            String appVersionTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_version");
            txtAppVersion.setText(appVersionTitle + " " + appVersion );
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        txtAppVersion = root.findViewById(R.id.txtAppVersion);
        checkNightMode(root);
        checkBlockAds(root);
        checkHomeSetting(root);
        checkBackgroundSetting(root);
        checkBackupRestore(root);
        checkLanguage(root);
        checkSupport(root);
        checkReview(root);
        checkShare(root);
        checkRequest(root);
        checkGuide(root);
        checkPrivacyPolicy(root);
        checkCleanStorage(root);
        checkLogin(root);
    }

    /**
     * Reads NIGHT_MODE from StateRepository as a boolean string and stores false the first time,
     * so the key exists afterwards. The switch is set before the listener is attached, so the
     * initial setChecked neither saves nor asks for a restart. Turning the switch saves the new
     * value, shows a toast and then asks for a main-activity restart by event.
     */
    private void checkNightMode(View root) {
        try {
            btnNightMode = root.findViewById(R.id.btnNightMode);

            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Boolean btnValue = false;
            if (stateRepository.isExists("NIGHT_MODE")) {
                // Boolean.valueOf returns true only for the text "true" in any letter case; any
                // other stored value, including null, reads as false.
                btnValue = Boolean.valueOf(stateRepository.getValueById("NIGHT_MODE"));
            } else {
                stateRepository.save(new RealmState("NIGHT_MODE", btnValue.toString()));
            }
            btnNightMode.setChecked(btnValue);
            btnNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    try {
                        stateRepository.save(new RealmState("NIGHT_MODE", Boolean.valueOf(value).toString()));
                        EventBusUtils.post(new OnShowToastEvent("title_restart_when_change_night_mode", CuteToast.INFO));
                        // re-create activity after have a little delay
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The two-second delay gives the restart toast time on screen before
                        // OnRestartMainActivityEvent is posted. The main-looper Handler makes the
                        // post happen on the UI thread.
                        handler.postDelayed(() -> {
                            EventBusUtils.post(new OnRestartMainActivityEvent());
                        }, 2000L);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkBlockAds(View root) {
        try {
            layoutBlockAds = root.findViewById(R.id.layoutBlockAds);
            if (ConfigCacheService.getSettingEnableBlockAds()) {
                if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                    if (ConfigCacheService.getSettingEnableBlockAdsInReview()) {
                        layoutBlockAds.setVisibility(View.VISIBLE);
                    } else {
                        layoutBlockAds.setVisibility(View.GONE);
                    }
                } else {
                    layoutBlockAds.setVisibility(View.VISIBLE);
                }
            } else {
                // Without the force-enable key the threshold stays at Integer.MAX_VALUE, so only a
                // version code of exactly that value could pass the check below.
                int limitAds = Integer.MAX_VALUE;
                if (ConfigCacheService.hasSettingKey("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE")) {
                    // The setting is read as a string and parsed. For example, "120" shows the row
                    // on version code 125 and hides it on 118. A non-numeric value throws
                    // NumberFormatException into the outer catch, which happens before the click
                    // listener is set, so the row keeps its layout visibility and does nothing
                    // when tapped.
                    limitAds = Integer.parseInt((String) ConfigCacheService.getSettingValue("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE"));
                }
                if (AppUtils.getVersionCode() >= limitAds) {
                    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                        if (ConfigCacheService.getSettingEnableBlockAdsInReview()) {
                            layoutBlockAds.setVisibility(View.VISIBLE);
                        } else {
                            layoutBlockAds.setVisibility(View.GONE);
                        }
                    } else {
                        layoutBlockAds.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutBlockAds.setVisibility(View.GONE);
                }
            }

            // The sign-in check reads FirebaseAuth when the row is tapped, not the cached
            // currentUser field, so it reflects a sign-in or sign-out since the screen was built.
            // Signed-out users get a toast and the login screen; signed-in users go to the
            // subscription plans.
            layoutBlockAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, LoginActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                    } else {
                        try {
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, SubscriptionPlanActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkHomeSetting(View root) {
        try {
            layoutHomeSetting = root.findViewById(R.id.layoutHomeSetting);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutHomeSetting.setVisibility(View.GONE);
            } else {
                layoutHomeSetting.setVisibility(View.VISIBLE);
            }

            layoutHomeSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        Intent intent = new Intent(SettingFragment.this.activity, HomeSettingActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * This row has no visibility rule of its own, so the layout decides whether it shows.
     */
    private void checkBackgroundSetting(View root) {
        try {
            layoutBackgroundSetting = root.findViewById(R.id.layoutBackgroundSetting);

            layoutBackgroundSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        Intent intent = new Intent(SettingFragment.this.activity, BackgroundSettingActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                        // Opening the background screen also stores HAS_READ_CUSTOM_HOME_HINT.
                        // showCustomHomeTooltip checks that key, so the custom-home hint stops
                        // appearing once this row has been used. The save runs only if
                        // startActivity did not throw.
                        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkBackupRestore(View root) {
        try {
            layoutBackupRestore = root.findViewById(R.id.layoutBackupRestore);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutBackupRestore.setVisibility(View.GONE);
            } else {
                layoutBackupRestore.setVisibility(View.VISIBLE);
            }
            layoutBackupRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, LoginActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                    } else {
                        try {
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, BackupActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Hidden on the devices the DeviceUtils check matches and shown everywhere else. A tap opens
     * SettingLanguageActivity.
     */
    private void checkLanguage(View root) {
        try {
            layoutLanguage = root.findViewById(R.id.layoutLanguage);
            if (DeviceUtils.isXiaomi()) {
                layoutLanguage.setVisibility(View.GONE);
            } else {
                layoutLanguage.setVisibility(View.VISIBLE);
            }
            layoutLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        Intent intent = new Intent(SettingFragment.this.activity, SettingLanguageActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The support button shows only when the version is not filtered and UserService reports a
     * current user. This method runs again from onResume and on logout, so visibility follows the
     * sign-in state, and each run replaces the earlier click listener. Note that this check asks
     * UserService, not FirebaseAuth as the other rows do.
     */
    private void checkSupport(View root) {
        try {
            btnFbMessenger = root.findViewById(R.id.btnFbMessenger);

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnFbMessenger.setVisibility(View.GONE);
            } else {
                if (UserService.getInstance().getCurrentUser() == null) {
                    btnFbMessenger.setVisibility(View.GONE);
                } else {
                    btnFbMessenger.setVisibility(View.VISIBLE);
                }
            }
            btnFbMessenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        String fbMsgId = null;
                        // The Messenger id comes from remote config at tap time. With no key,
                        // fbMsgId stays null and the user gets the error toast instead of an
                        // intent.
                        if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID")) {
                            fbMsgId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");
                        }
                        if (fbMsgId == null) {
                            EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                            return;
                        }
                        Uri uri = Uri.parse("fb://messaging/" + fbMsgId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        SettingFragment.this.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shown only when remote config enables reviews; a tap goes through askRatings.
     */
    private void checkReview(View root) {
        try {
            layoutReview = root.findViewById(R.id.layoutReview);
            if (ConfigCacheService.getSettingEnableReview()) {
                layoutReview.setVisibility(View.VISIBLE);
            } else {
                layoutReview.setVisibility(View.GONE);
            }

            layoutReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    askRatings();
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Asks Play Core for a ReviewInfo and, on success, launches the in-app review flow from the
     * task callback. If the request fails, only a warning toast appears and the store page is not
     * opened.
     */
    private void askRatings() {
        // Taken before the request starts, so the two-second window below covers both getting the
        // ReviewInfo and the launched flow.
        final long askTime = System.currentTimeMillis();
        ReviewManager manager = ReviewManagerFactory.create(this.activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this.activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown.
                    // If the flow ends too quickly, the review panel was probably not shown,
                    // so fall back to opening the store page.
                    Log.i("TAMARIND", "Review done!");
                    // For example, asking at time t and finishing at t+800 ms opens the store
                    // page, while finishing at t+5000 ms does nothing more. The check runs whether
                    // or not the flow task succeeded.
                    if (System.currentTimeMillis() - askTime < 2000L) {
                        openChPlay();
                    }
                });
            } else {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_open_chplay", CuteToast.WARN));
            }
        });
    }

    /**
     * Tries the https store page first. Only when no activity handles it does the code fall back
     * to the market: URI. Any other failure, including an ActivityNotFoundException from the
     * fallback, is logged by the outer catch.
     */
    private void openChPlay() {
        try {
            final String appPackageName = this.activity.getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shown only when remote config enables sharing. A tap shows a non-cancelable spinner, then
     * builds and sends the share intent on a new thread, so link generation does not run on the
     * main thread.
     */
    private void checkShare(View root) {
        try {
            layoutShare = root.findViewById(R.id.layoutShare);
            if (ConfigCacheService.getSettingEnableShare()) {
                layoutShare.setVisibility(View.VISIBLE);
            } else {
                layoutShare.setVisibility(View.GONE);
            }

            layoutShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // The deep link, title and description come from localized
                                    // string resources, and the preview image URL comes from
                                    // remote config. All four are passed to the dynamic-link
                                    // service to build the short share link.
                                    Uri deepLink = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri"));
                                    String shareTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                    String shareDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                    Uri shareImageUrl = Uri.parse(ConfigCacheService.getSettingShareIconUrl());

                                    Uri shareLink = MyFirebaseDynamicLinksService.getInstance().generateSharingLink(deepLink, shareTitle, shareDescription, shareImageUrl);

                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                                    // The text is the title, a blank line, the description, a
                                    // blank line, then the link. For example, title T, description
                                    // D and link L give "T\n\nD\n\nL". The subject carries the
                                    // title on its own.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + '\n' + '\n' + shareDescription + '\n' + '\n' + shareLink);
                                    try {
                                        // The chooser title is a fixed literal, not a localized
                                        // resource. When no app can receive ACTION_SEND, a warning
                                        // toast is shown instead.
                                        startActivity(Intent.createChooser(shareIntent, "Chia sẻ"));
                                    } catch (ActivityNotFoundException anfe) {
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                    }

                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    // The finally closes the spinner whether link generation
                                    // succeeded, failed or found no share app.
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        thread.start();
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shown only when remote config enables requests. Signed-out users are sent to LoginActivity
     * with a toast, and signed-in users open RequestBookActivity.
     */
    private void checkRequest(View root) {
        try {
            layoutRequest = root.findViewById(R.id.layoutRequest);
            if (ConfigCacheService.getSettingEnableRequest()) {
                layoutRequest.setVisibility(View.VISIBLE);
            } else {
                layoutRequest.setVisibility(View.GONE);
            }

            layoutRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, LoginActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                    } else {
                        try {
                            Bundle args = new Bundle();
                            Intent intent = new Intent(SettingFragment.this.activity, RequestBookActivity.class);
                            intent.putExtras(args);
                            SettingFragment.this.activity.startActivity(intent);
                        } catch (Exception ex) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkGuide(View root) {
        try {
            layoutGuide = root.findViewById(R.id.layoutGuide);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutGuide.setVisibility(View.GONE);
            } else {
                if (ConfigCacheService.getSettingEnableGuide()) {
                    layoutGuide.setVisibility(View.VISIBLE);
                } else {
                    layoutGuide.setVisibility(View.GONE);
                }
            }

            layoutGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        Intent intent = new Intent(SettingFragment.this.activity, HomeGuideActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shown only when the policy flag is on and the configured URL is not blank. The tap handler
     * reads the URL again at click time and passes it to WebViewActivity under the key "url", so a
     * changed config value is picked up without rebuilding the screen.
     */
    private void checkPrivacyPolicy(View root) {
        try {
            layoutPolicy = root.findViewById(R.id.layoutPolicy);
            if (ConfigCacheService.getSettingEnablePolicy() && StringUtils.isNotBlank(ConfigCacheService.getSettingEnablePolicyUrl())) {
                layoutPolicy.setVisibility(View.VISIBLE);
            } else {
                layoutPolicy.setVisibility(View.GONE);
            }

            layoutPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        args.putString("url", ConfigCacheService.getSettingEnablePolicyUrl());
                        Intent intent = new Intent(SettingFragment.this.activity, WebViewActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkCleanStorage(View root) {
        try {
            layoutCleanStorage = root.findViewById(R.id.layoutCleanStorage);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutCleanStorage.setVisibility(View.GONE);
            } else {
                if (ConfigCacheService.getSettingEnableCleanStorage()) {
                    layoutCleanStorage.setVisibility(View.VISIBLE);
                } else {
                    layoutCleanStorage.setVisibility(View.GONE);
                }
            }

            layoutCleanStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle args = new Bundle();
                        Intent intent = new Intent(SettingFragment.this.activity, StorageActivity.class);
                        intent.putExtras(args);
                        SettingFragment.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Looks up all the profile views before any listener or showLoginResult runs, because
     * showLoginResult and the event subscribers write to them. This method has no try/catch of its
     * own, so a failure here leaves init and onCreateView.
     */
    private void checkLogin(View root) {
        imageViewAvatarSignUp = root.findViewById(R.id.imageViewAvatarSignUp);
        imageViewAvatar = root.findViewById(R.id.imageViewAvatar);
        txtUserName = root.findViewById(R.id.txtUserName);
        layoutSignUp = root.findViewById(R.id.layoutSignUp);
        layoutSignUpParent = root.findViewById(R.id.layoutSignUpParent);
        layoutSignOut = root.findViewById(R.id.layoutSignOut);
        layoutSignOutParent = root.findViewById(R.id.layoutSignOutParent);
        layoutEditProfile = root.findViewById(R.id.layoutEditProfile);
        layoutEditProfilePadding = root.findViewById(R.id.layoutEditProfilePadding);
        layoutDeleteAccount = root.findViewById(R.id.layoutDeleteAccount);

        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        layoutSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                doSignIn();
            }
        });

        layoutSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                doSignOut();
            }
        });

        layoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // The actual deletion happens in the OnConfirmDeleteUserEvent subscriber below.
                // The dialog is non-cancelable and is shown with the activity's fragment manager,
                // not this fragment's child manager.
                DeleteAccountDialog dialog = new DeleteAccountDialog(SettingFragment.this.getActivity());
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "deleteAccountDialog");
            }
        });

        checkEditProfile();
        showLoginResult();
    }

    /**
     * Opens a popup anchored to the edit-profile row. This method is called from checkLogin and
     * again from every showLoginResult with a signed-in user, and each call replaces the listener.
     * onMenuItemClick returns true for every item, so every selection counts as handled.
     */
    private void checkEditProfile() {
        try {
            layoutEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AlphaAnimationUtils.start(view);
                        PopupMenu popupMenu = new PopupMenu(SettingFragment.this.activity, SettingFragment.this.layoutEditProfile);
                        popupMenu.getMenuInflater().inflate(R.menu.profile_options_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.btnChangeAvatar:
                                        String userAvatarUrl = null;
                                        // Change avatar passes the current Firebase photo URL, or
                                        // null when there is no user or photo, and dismisses any
                                        // earlier avatar dialog first so that updateAvatarDialog
                                        // tracks only one.
                                        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                                        if (firebaseUser != null && firebaseUser.getPhotoUrl() != null) {
                                            userAvatarUrl = firebaseUser.getPhotoUrl().toString();
                                        }
                                        if (updateAvatarDialog != null) {
                                            updateAvatarDialog.dismiss();
                                        }
                                        updateAvatarDialog = new UpdateAvatarDialog(SettingFragment.this.activity, userAvatarUrl);
                                        updateAvatarDialog.setCancelable(false);
                                        updateAvatarDialog.show(getChildFragmentManager(), "updateAvatarDialog");
                                        break;
                                    case R.id.btnChangeName:
                                        // Change name fills the dialog with the text shown in
                                        // txtUserName, which may be the email-derived fallback and
                                        // not the stored profile name.
                                        UpdateDisplaynameDialog updateDisplaynameDialog = new UpdateDisplaynameDialog(SettingFragment.this.activity, SettingFragment.this.txtUserName.getText().toString());
                                        updateDisplaynameDialog.setCancelable(false);
                                        updateDisplaynameDialog.show(getChildFragmentManager(), "updateDisplaynameDialog");
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });
                        popupMenu.setGravity(Gravity.END);
                        popupMenu.show();
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens LoginActivity with an empty bundle. A failure to start it is logged and shown as a
     * sign-in error toast.
     */
    private void doSignIn() {
        try {
            Bundle args = new Bundle();
            Intent intent = new Intent(this.activity, LoginActivity.class);
            intent.putExtras(args);
            this.activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Synchronous sign-out. It shows a spinner, signs out of Firebase, clears the cached user,
     * redraws the profile block and posts OnLogoutSuccessEvent, which this fragment also receives
     * to run checkSupport again. The finally dismisses the spinner on every path, so the spinner
     * shows only while this call runs.
     */
    private void doSignOut() {
        try {
            progressDialog = new SpotsDialog(this.activity, R.style.CustomWaiting);
            progressDialog.show();

            firebaseAuth.signOut();
            this.currentUser = null;
            showLoginResult();
            EventBusUtils.post(new OnLogoutSuccessEvent());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Re-reads the Firebase user each time instead of trusting the cached field. When the profile
     * name is blank, the display name falls back to EmailUtils.getSubject of the email. The avatar
     * is the account photo if there is one, otherwise a letter tile. The method ends by switching
     * between the sign-up row and the sign-out and delete rows.
     */
    private void showLoginResult() {
        currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            String displayName;
            if (StringUtils.isBlank(currentUser.getDisplayName())) {
                displayName = EmailUtils.getSubject(currentUser.getEmail());
            } else {
                displayName = currentUser.getDisplayName();
            }

            // load user avatar
            Uri photoUrl = currentUser.getPhotoUrl();
            if (photoUrl != null) {
                // Load the account photo
                try {
                    // Uses the application context, so Glide ties the load to the application and
                    // not to this fragment's lifecycle. The photo is cropped to a circle, with
                    // default_image shown when the load fails or the model is null.
                    Glide.with(activity.getApplicationContext())
                            .load(photoUrl)
                            .transform(new CircleCrop())
                            .apply(GlideConst.avatarRequestOptions())
                            .error(com.nortazo.tamarind.R.drawable.default_image)
                            .fallback(com.nortazo.tamarind.R.drawable.default_image)
                            .into(imageViewAvatar);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            } else {
                // No photo: build a round avatar from the first letter of the name
                try {
                    // For example, a display name of Reader gives the letter R. The tile colour is
                    // chosen from the UID by ColorGenerator.MATERIAL, so the same account gets the
                    // same colour each time. An empty or null name makes charAt throw, and the
                    // catch keeps the previous image.
                    String firstLetter = String.valueOf(displayName.charAt(0));
                    ColorGenerator generator = ColorGenerator.MATERIAL;
                    int color = generator.getColor(this.currentUser.getUid());
                    TextDrawable drawable = TextDrawable.builder()
                            .buildRound(firstLetter, color);
                    imageViewAvatar.setImageDrawable(drawable);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
            txtUserName.setText(displayName);
            // Run again here so the popup listener is in place after each sign-in.
            checkEditProfile();

            layoutSignUpParent.setVisibility(View.GONE);
            layoutSignOutParent.setVisibility(View.VISIBLE);
            layoutDeleteAccount.setVisibility(View.VISIBLE);
        } else {
            // When signed out, the avatar becomes the launcher icon and the name text is left as
            // it was.
            imageViewAvatar.setImageResource(R.drawable.ic_launcher_xxxhdpi);
            layoutSignUpParent.setVisibility(View.VISIBLE);
            layoutSignOutParent.setVisibility(View.GONE);
            layoutDeleteAccount.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the main thread, so it can update the profile views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        showLoginResult();
    }

    /**
     * Redraws the header, pushes the new name through UserProfileService, then clearCacheData
     * drops the community lists and saved comment and related data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedDisplayNameEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserName();
            clearCacheData();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same steps as the name change, but UserProfileService is asked to update the photo instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedAvatarEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserPhoto();
            clearCacheData();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Empties the static recycler pools and data lists of both community fragments, resets their
     * lastDocument cursors to null, then deletes every StateRepository key that starts with each
     * listed prefix. All of this is in one try, so if either fragment's static recyclerView is
     * still null, the steps after it, including the repository deletes, are skipped.
     */
    private void clearCacheData() {
        try {
            AllActivityFragment.recyclerView.getRecycledViewPool().clear();
            AllActivityFragment.dataList.clear();
            AllActivityFragment.lastDocument = null;
            MyselfActivityFragment.recyclerView.getRecycledViewPool().clear();
            MyselfActivityFragment.dataList.clear();
            MyselfActivityFragment.lastDocument = null;
            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The delete handler below posts this when Firebase asks for a recent login. It warns the
     * user, signs out and then opens the login screen, in that order, so the user signs in again
     * before trying to delete again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReLoginEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require_again", CuteToast.WARN));
            doSignOut();
            doSignIn();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * After a logout, runs the support check again so the Messenger button hides for a signed-out
     * user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        try {
            checkSupport(root);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Deletion runs on a new thread because Tasks.await blocks until the Firebase task ends, and
     * it throws IllegalStateException if called on the main thread. Nothing happens when no user
     * is signed in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnConfirmDeleteUserEvent event) {
        try {
            currentUser = firebaseAuth.getCurrentUser();
            if (currentUser != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The UID is read before deleting, so it is still available for the
                            // comment-cleanup event after currentUser is set to null.
                            String userUid = currentUser.getUid();
                            Task<Void> deleteAccountTask = currentUser.delete();
                            Tasks.await(deleteAccountTask);
                            currentUser = null;
                            // account deleted
                            SettingFragment.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBusUtils.post(new OnLogoutSuccessEvent());
                                    EventBusUtils.post(new OnDeleteCommentsByUserEvent(userUid));
                                    showLoginResult();
                                    EventBusUtils.post(new OnShowToastEvent("title_setting_delete_account_success", CuteToast.SAD));
                                }
                            });
                        } catch (Exception e) {
                            // Tasks.await wraps the failure in an ExecutionException whose message
                            // contains the cause's class name, so matching that name in the text
                            // detects the recent-login case and starts a sign-in again. Any other
                            // failure shows a generic error toast.
                            if (e instanceof ExecutionException && e.getMessage().contains("com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException")) {
                                EventBusUtils.post(new OnReLoginEvent());
                            } else {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Refreshes what can change while another screen is on top: the profile, the support
        // button, the cover alpha at 0.15 and the home cover. It then schedules the new-version
        // banner check.
        super.onResume();
        showLoginResult();
        checkSupport(root);
        setBookCoverAlpha(0.15F);
        doOnChangeHomeCover();
        checkShowNewVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHidden(boolean isHidden) {
        // Called through IHiddenFragment; the value is only stored so that onSaveInstanceState can
        // write it.
        this.isHidden = isHidden;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads to hide the restored fragment.
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points at this instance, so destroying an
        // older instance does not drop a newer cached one.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    /**
     * Called from getInstance on every fetch.
     */
    private void cleanCacheCover() {
        lastCacheCoverUrl = null;
    }

    private void checkShowOldVersionHint() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == true) {
            return;
        }
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        TextView view = root.findViewById(R.id.txtAppVersion);
                        if (UIUtils.isVisible(root, view)) {
                            checkOldVersion();
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 0L);
            }
        }, 2000L, 4000L);

    }

    /**
     * Guards run in order: the version must be old, the version label must be visible, no tooltip
     * may be showing, and the user must not have tapped one in this process. Only a tap sets
     * oldVersionTooltipDismiss. A tooltip closed any other way leaves the flag false, so a later
     * tick can show it again.
     */
    private void checkOldVersion() {
        try {
            if (!ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
                return;
            }
            Optional<String> newestVersion = ConfigCacheService.getNewestVersion();
            TextView view = root.findViewById(R.id.txtAppVersion);
            if (!UIUtils.isVisible(root, view)) {
                return;
            }
            if (oldVersionTooltip != null && oldVersionTooltip.isShowing()) {
                return;
            }
            if (oldVersionTooltipDismiss == true) {
                return;
            }
            // Falls back to the application context when the main activity instance is null, so
            // the colour lookups still have resources.
            Context context = MainActivity.mainActivityInstance;
            if (context == null) {
                context = MyApplication.getAppContext();
            }
            int bgColor = context.getResources().getColor(R.color.colorSearchNewestVersion, null);
            int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
            String tooltipTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_old_version");
            // String.format puts in the newest version from config, or an empty string when config
            // has none.
            String desTitle = String.format(tooltipTitle, newestVersion.isPresent() ? newestVersion.get() : "");

            oldVersionTooltip = new Tooltip.Builder(view)
                    .setText(desTitle)
                    .setTextColor(textColor)
                    .setBackgroundColor(bgColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(Tooltip tooltip) {
                            try {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // Opening the store is posted to the main looper, and the finally
                                // then marks the tooltip dismissed for the process and closes it,
                                // even if the post throws.
                                handler.postDelayed(() -> {openChPlay();}, 0L);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                oldVersionTooltipDismiss = true;
                                oldVersionTooltip.dismiss();
                            }
                        }
                    })
                    .show();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkShowNewVersion() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == true) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                checkNewVersion();
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        }, 2000L);
    }

    /**
     * Hides the banner when the running version is not old. Otherwise it shows the banner with the
     * newest version, or an empty string when config has none, put into the localized title, and a
     * tap opens the store page.
     */
    private void checkNewVersion() {
        try {
            LinearLayout layoutNewVersion = root.findViewById(R.id.layoutNewVersion);
            if (!ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
                layoutNewVersion.setVisibility(View.GONE);
                return;
            }
            Optional<String> newestVersion = ConfigCacheService.getNewestVersion();
            layoutNewVersion.setVisibility(View.VISIBLE);
            TextView txtNewVersion = root.findViewById(R.id.txtNewVersion);
            String newVersionTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_install_new_version_");
            String txtNewVersionTitle = String.format(newVersionTitle, newestVersion.isPresent() ? newestVersion.get() : "");

            txtNewVersion.setText(txtNewVersionTitle);

            layoutNewVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {openChPlay();}, 0L);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same timer pattern as the old-version hint, but it starts after 2000 ms and then repeats
     * every 1000 ms. It shows the custom-home tooltip while the home-setting row is visible.
     */
    private void checkShowCustomHomeHint() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        LinearLayout layout = root.findViewById(R.id.layoutHomeSetting);
                        if (UIUtils.isVisible(root, layout)) {
                            showCustomHomeTooltip();
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 0L);
            }
        }, 2000L, 1000L);
    }

    /**
     * Guards: a tooltip is already showing, or one was dismissed in this process. After these, the
     * first-seen time is recorded once. The method then stops for good once
     * HAS_READ_CUSTOM_HOME_HINT exists, which is set by tapping this tooltip or by opening the
     * background screen.
     */
    private void showCustomHomeTooltip() {
        if (customHomeTooltip != null && customHomeTooltip.isShowing()) {
            return;
        }
        if (customHomeTooltipDismiss == true) {
            return;
        }
        LinearLayout layout = root.findViewById(R.id.layoutHomeSetting);
        Context context = MainActivity.mainActivityInstance;
        if (context == null) {
            context = MyApplication.getAppContext();
        }
        int bgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
        String tooltipTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_home_setting_hint_tooltip");

        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (!stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME")) {
            // The first-seen time is saved as epoch milliseconds before the read-hint check, so it
            // is recorded even for users who have already read the hint.
            stateRepository.save(new RealmState("READ_CUSTOM_HOME_HINT_FIRST_TIME", String.valueOf(System.currentTimeMillis())));
        }
        if (stateRepository.isExists("HAS_READ_CUSTOM_HOME_HINT")) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstTime = now;
        if (stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME")) {
            // Since the key was saved above, this normally reads the stored time. A corrupt value
            // throws NumberFormatException, which this method does not catch; the timer callback's
            // catch logs it.
            firstTime = Long.parseLong(stateRepository.getValueById("READ_CUSTOM_HOME_HINT_FIRST_TIME"));
        }
        // idle is in milliseconds and is compared with the product of the two Const values. The
        // test is strictly greater than, so a first time exactly that product ago still shows the
        // tooltip, and one millisecond later it does not.
        long idle = (now - firstTime);
        if (idle > Const.ONE_DAY * Const.READ_CUSTOM_HOME_HINT_MAX_DAYS) {
            return;
        }

        customHomeTooltip = new Tooltip.Builder(layout)
                .setText(tooltipTitle)
                .setTextColor(textColor)
                .setBackgroundColor(bgColor)
                .setCornerRadius(16f)
                .setPadding(14f)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(Tooltip tooltip) {
                        try {
                            // A tap saves the read flag for good and sets the static dismiss flag
                            // for this process. The finally closes the tooltip even if saving
                            // fails.
                            stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        } finally {
                            customHomeTooltipDismiss = true;
                            customHomeTooltip.dismiss();
                        }
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        try {
            // Only image-picker results are handled, since the main activity forwards its results
            // through this event.
            if (event.getRequestCode() != SettingFragment.REQUEST_CODE_IMAGE_PICKER) {
                return;
            }
            if (event.getResultCode() == Activity.RESULT_OK) {
                // RESULT_OK hands the picked URI to the open avatar dialog. With no open dialog or
                // no intent data, the resulting NullPointerException goes to the catch, which
                // shows the error dialog.
                Uri fileUri = event.getData().getData();
                updateAvatarDialog.setSelectAvatarUri(fileUri);
            } else {
                // image picker error result
                if (event.getResultCode() == 64) {
                    AppToast.showDialog(this.activity, "title_error", CuteToast.ERROR);
                }
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(this.activity, "title_error", CuteToast.ERROR);
        }
    }
}
