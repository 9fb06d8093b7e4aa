/*
 * Shows the subscription plans the user can buy, in the order set by weights from a remote
 * setting, and starts the purchase flow for a chosen plan. On each resume it asks the billing
 * service for the current plan. When an OnInitSubscriptionProductsEvent arrives, it reads the
 * configured products and requests each one's details, which come back as
 * OnLoadedSubscriptionProductDetailEvent. Once details for every configured product have arrived,
 * they are sorted into the static dataList behind the RecyclerView adapter, and showResult
 * switches between progress, empty text and the plan list. Separately, a background check shows a
 * bottom sheet with the dates of the signed-in user's whitelist entry.
 */
package com.nortazo.tamarind.ui.activity.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.UserSubscriptionPlanWhitelist;
import com.nortazo.tamarind.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.tamarind.model.event.OnBillingResultErrorEvent;
import com.nortazo.tamarind.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.tamarind.model.event.OnLoadedSubscriptionProductDetailEvent;
import com.nortazo.tamarind.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.tamarind.model.event.OnPurchaseBuyEvent;
import com.nortazo.tamarind.model.subscriptionplan.BillingEnv;
import com.nortazo.tamarind.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.tamarind.model.subscriptionplan.SubscriptionProductRemoteConfig;
import com.nortazo.tamarind.service.BillingService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.subscriptionplan.listview.SubscriptionProductItemAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Both product lists are static, so details and items loaded by one instance remain for the next
 * one and count toward its completion check.
 */
@SuppressWarnings("Convert2Lambda")
public class SubscriptionPlanActivity extends NoInternetBarActivity {

    /**
     * Product details gathered from all detail responses, at most one per product id; being public
     * and static, it outlives this activity.
     */
    public static List<ProductDetails> subscriptionProductDetails = new LinkedList<>();
    private BillingService billingService;
    /**
     * Items shown by the adapter; the same list object is handed to the adapter and rebuilt in
     * place by initSubscriptionPlan.
     */
    private static List<SubscriptionProductItem> dataList = new ArrayList<>();
    private SubscriptionProductItemAdapter recyclerViewAdapter;
    private Activity activity;
    private RecyclerView recyclerView;
    private FloatingActionButton btnClose;
    private ProgressBar progressSearchResult;
    private ImageView imageViewAvatar;
    private TextView txtNoData;
    private NestedScrollView layoutSubscriptionParent;
    /**
     * Products listed in the remote setting; its size is the number of distinct product details
     * needed before the list is built.
     */
    private List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigs;

    private TextView txtIntroduction;
    private TextView txtPaymentNote;


    public SubscriptionPlanActivity() {
        super();
        subscriptionProductRemoteConfigs = new LinkedList<>();
        this.billingService = BillingService.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();

        setContentView(R.layout.activity_subscription_plan);
        // Kept in a field so the event handlers and the whitelist thread can reach this activity.
        activity = SubscriptionPlanActivity.this;
        setAdjustMarginBottom(false);


        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        imageViewAvatar = activity.findViewById(R.id.imageViewAvatar);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        layoutSubscriptionParent = activity.findViewById(R.id.layoutSubscriptionParent);

        txtIntroduction = activity.findViewById(R.id.txtIntroduction);
        txtPaymentNote = activity.findViewById(R.id.txtPaymentNote);
        // The two text views must be found before initPaymentNote fills them.
        initPaymentNote();


        btnClose.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            AlphaAnimationUtils.start(v);
                                            finish();
                                        }
                                    }
        );

        checkLoginAvatar(activity);

        // initDataList must run before showResult, which uses the adapter and recycler view
        // whenever product details already exist.
        initDataList(activity);

        // With isShowLists false and no details yet, only the plan layout is hidden and the
        // progress bar set by initDataList stays visible; if static details survive from an
        // earlier visit, the stored items are shown at once.
        showResult(activity, false);

        // check subscription whitelist
        checkSubscriptionPlanWhiteList();

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * Fills the introduction and the payment note from string resources looked up by name through
     * MainActivity's instance, and renders both as HTML.
     */
    private void initPaymentNote() {
        String text_notice_top = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_top");
        String text_notice_bottom = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_bottom");
        String text_notice_bankTransfer = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_bank_transfer");

        if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            text_notice_bottom = text_notice_bankTransfer + "<br>" + text_notice_bottom;
        }

        txtIntroduction.setText(Html.fromHtml(text_notice_top, Html.FROM_HTML_MODE_COMPACT));
        txtPaymentNote.setText(Html.fromHtml(text_notice_bottom, Html.FROM_HTML_MODE_COMPACT));
        // Lets links inside the rendered payment note be tapped.
        txtPaymentNote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * isShowLists true means loading has ended, by success or failure, so the progress bar is
     * hidden and the empty text is shown when there are no details; false only hides the plan
     * layout and leaves the progress bar and empty text as they are.
     */
    private void showResult(Activity activity, boolean isShowLists) {

        if (CollectionUtils.isEmpty(SubscriptionPlanActivity.subscriptionProductDetails)) {

            if (isShowLists) {
                txtNoData.setVisibility(View.VISIBLE);

                progressSearchResult.setVisibility(View.GONE);
            }

            layoutSubscriptionParent.setVisibility(View.GONE);

        } else {

            recyclerViewAdapter.setDataList(dataList);
            // Emptying the pool makes the rows be rebuilt for the new items instead of reusing
            // held views.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            if (isShowLists) {
                txtNoData.setVisibility(View.GONE);

                progressSearchResult.setVisibility(View.GONE);
            }

            // The progress bar is hidden whenever details exist, even when isShowLists is false,
            // such as after OnNoPurchaseHistoryEvent.
            progressSearchResult.setVisibility(View.GONE);


            layoutSubscriptionParent.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = this.activity.findViewById(R.id.recyclerView);
        // A grid with one column, so plans stack as a single vertical list.
        RecyclerView.LayoutManager linearLayoutManager = new NoCrashGridLayoutManager(this.activity, 1);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new SubscriptionProductItemAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Stays visible until showResult hides it after loading or on an error.
        progressSearchResult.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the user's photo cropped to a circle, or, without a photo URL, a round badge with the
     * first letter of the name; any failure is logged and the layout's image is left.
     */
    private void checkLoginAvatar(Activity activity) {
        try {
            User user = UserService.getInstance().getCurrentUser();
            if (user != null) {
                String photoUrl = user.getPhotoUrl();
                if (photoUrl != null) {
                    try {
                        Glide.with(activity.getApplicationContext())
                                .load(photoUrl)
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(imageViewAvatar);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // An empty name makes charAt throw; the catch below logs it and no badge
                        // is set.
                        String firstWord = String.valueOf(user.getName().charAt(0));
                        // The color is picked from the user id, so the same user always gets the
                        // same badge color.
                        int color = ColorGenerator.MATERIAL.getColor(user.getId());
                        TextDrawable drawable = TextDrawable.builder().buildRound(firstWord, color);
                        imageViewAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only starts the lookup; its outcome reaches this activity through the event handlers.
     */
    private void getPurchaseHistory() {
        this.billingService.getCurrentSubscriptionPlan();
    }

    private void getProductList(Activity activity, Optional<String> registerProductId) {
        try {
            // With the PROD environment the key is "SETTING_PURCHASE_PROD".
            final String adminConfigSettingKey = "SETTING_PURCHASE_" + BillingEnv.PROD.name();
            if (!ConfigCacheService.hasSettingKey(adminConfigSettingKey)) {
                // Without the setting no request is sent and nothing is posted, so the progress
                // bar stays visible.
                return;
            }
            final Object adminConfigSettingKeyObj = ConfigCacheService.getSettingValue(adminConfigSettingKey);
            // The setting value is an untyped object; a round trip through JSON turns it into
            // typed product configs.
            final String adminConfigSettingKeyStr = JsonUtils.objectToJson(adminConfigSettingKeyObj);
            List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigList = JsonUtils.jsonToObject(adminConfigSettingKeyStr, new TypeToken<List<SubscriptionProductRemoteConfig>>() {
            });
            // Replaced before any request starts, so the loaded handler counts against this new
            // list.
            this.subscriptionProductRemoteConfigs = subscriptionProductRemoteConfigList;

            for (SubscriptionProductRemoteConfig subscriptionProductRemoteConfig : this.subscriptionProductRemoteConfigs) {

                String productId = subscriptionProductRemoteConfig.getId();
                String productType = subscriptionProductRemoteConfig.getType();
                // One asynchronous request per configured product; each response is posted
                // separately, and the loaded handler decides when all have arrived.
                this.billingService.getProductDetail(productId, productType, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                            EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                            // Shows the empty text when no details are stored yet, otherwise the
                            // stored list.
                            showResult(activity, true);
                            return;
                        }

                        // The registered product id travels with the details so the built item can
                        // be marked as the current plan.
                        EventBusUtils.post(new OnLoadedSubscriptionProductDetailEvent(list, registerProductId));
                    }
                });
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            // Posts an error event carrying a string resource name and the error toast type.
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    private void initSubscriptionPlan(Activity activity, List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigs, List<ProductDetails> productDetails, Optional<String> registerProductId) {
        try {
            // Collectors.toMap throws on a duplicate id or a null weight; the outer catch then
            // posts the error event and dataList is left untouched.
            Map<String, Integer> productRemoteConfigMap = subscriptionProductRemoteConfigs.stream()
                    .collect(Collectors.toMap(SubscriptionProductRemoteConfig::getId, SubscriptionProductRemoteConfig::getWeight));
            // Sorts by ascending weight: with weights 10 for A and 5 for B, B comes first. A
            // detail whose id has no weight makes the comparator throw, which the outer catch
            // handles.
            List<ProductDetails> sortedProductDetails = productDetails.stream()
                    .sorted((productDetail1, productDetail2) -> productRemoteConfigMap.get(productDetail1.getProductId()).compareTo(productRemoteConfigMap.get(productDetail2.getProductId())))
                    .collect(Collectors.toCollection(LinkedList::new));

            // Cleared in place so the adapter's reference to this list stays valid.
            dataList.clear();
            for (int j = 0; j < sortedProductDetails.size(); j++) {
                try {
                    ProductDetails productDetail = sortedProductDetails.get(j);

                    if (!productRemoteConfigMap.containsKey(productDetail.getProductId())) {
                        continue;
                    }

                    SubscriptionProductItem dataListItem = new SubscriptionProductItem();
                    dataListItem.setId(productDetail.getProductId());
                    dataListItem.setProduct(productDetail);
                    dataListItem.setName(productDetail.getName());
                    dataListItem.setDescription(productDetail.getDescription());
                    dataListItem.setType(productDetail.getProductType());
                    // Price and offer token come from the first offer and its first pricing phase;
                    // a product with no offers throws here, and the inner catch skips that item.
                    dataListItem.setFormattedPrice(productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    // Only the product whose id equals the current plan id is marked; an empty
                    // Optional marks none.
                    dataListItem.setRegistered(registerProductId.isPresent() && registerProductId.get().equals(productDetail.getProductId()));
                    dataListItem.setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken());
                    dataListItem.setWeight(productRemoteConfigMap.get(productDetail.getProductId()));

                    dataList.add(dataListItem);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            showResult(activity, true);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Returns early when no user is signed in or the service holds no whitelist value; otherwise
     * fetches the user's whitelist entry by email on a new thread, off the main thread.
     */
    private void checkSubscriptionPlanWhiteList() {
        try {
            if (UserService.getInstance().getCurrentUser() == null) {
                return;
            }

            final String userEmail = UserService.getInstance().getCurrentUser().getEmail();

            if (!SubscriptionPlanService.getInWhitelist().isPresent()) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserSubscriptionPlanWhitelist entity = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getInSubscriptionPlanWhitelist(userEmail);

                        // An entry without an expiry time shows nothing.
                        if (entity == null || entity.getExpiredTime() == null) {
                            return;
                        }

                        Long createdTime = entity.getCreatedTime();
                        Long expiredTime = entity.getExpiredTime();


                        SubscriptionPlanWhitelistBottomDialog planWhitelistBottomDialog = new SubscriptionPlanWhitelistBottomDialog(SubscriptionPlanActivity.this.activity, createdTime, expiredTime);
                        // The cast needs the activity to be a FragmentActivity; otherwise the
                        // exception is caught and logged and no sheet appears.
                        planWhitelistBottomDialog.show((((FragmentActivity) SubscriptionPlanActivity.this.activity)).getSupportFragmentManager(), "planWhitelistBottomDialog");

                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handlers receive events only between onStart and onStop; onResume runs after onStart, so
        // they are registered before the plan lookup begins.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get current purchase detail
        getPurchaseHistory();

    }

    /**
     * Merges each response into the static details and builds the list once their count equals the
     * number of configured products, for example after the third single-product response when
     * three are configured.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadedSubscriptionProductDetailEvent event) {
        if (CollectionUtils.isEmpty(event.getProductDetails())) {
            return;
        }

        for (ProductDetails product : event.getProductDetails()) {
            // Matching by product id keeps repeated responses, such as those after another resume,
            // from adding duplicates.
            if (subscriptionProductDetails.stream().noneMatch(it -> it.getProductId().equals(product.getProductId()))) {
                subscriptionProductDetails.add(product);
            }
        }

        // The count must match exactly; if a request fails or returns no product, the list is not
        // built from this path.
        if (!CollectionUtils.isEmpty(subscriptionProductDetails) && subscriptionProductDetails.size() == this.subscriptionProductRemoteConfigs.size()) {

            initSubscriptionPlan(activity, this.subscriptionProductRemoteConfigs, subscriptionProductDetails, event.getRegisterProductId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent event) {

        // The registered id is stored in the service before products are requested.
        SubscriptionPlanService.setRegisteredProduct(event.getRegisteredProductId());

        getProductList(activity, event.getRegisteredProductId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchaseBuyEvent event) {

        // Starts the purchase with the tapped item's product details and offer token.
        billingService.launchBillingFlow(event.getPurchaseItem().getProduct(), event.getPurchaseItem().getOfferToken(), activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoPurchaseHistoryEvent event) {
        // Hides the plan layout when no details exist, or shows the stored list and hides the
        // progress bar when they do.
        showResult(activity, false);
    }

}
