/*
 * Wraps the Play Billing client for subscription products in one process-wide singleton and
 * reports most outcomes by posting events through EventBusUtils rather than returning them. init
 * stores the context and calls start, which builds the client and connects. Once setup succeeds,
 * getCurrentSubscriptionPlan queries owned subscriptions, and findRegisterProduct works out the
 * active product on a background thread. Purchase updates come back as OnPurchasesUpdatedEvent for
 * doProcessPurchasesUpdate, which acknowledges each purchase and posts records for saving. The
 * query, acknowledge and launch methods all use the billingClient field that start creates, so
 * init must run first.
 */
package com.nortazo.tamarind.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.UserPurchaseHistory;
import com.nortazo.tamarind.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.tamarind.model.event.OnBillingResultErrorEvent;
import com.nortazo.tamarind.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.tamarind.model.event.OnLoadedSubscriptionProductDetailEvent;
import com.nortazo.tamarind.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.tamarind.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.tamarind.model.event.OnQueryPurchaseStateEvent;
import com.nortazo.tamarind.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.tamarind.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.tamarind.model.subscriptionplan.BillingEnv;
import com.nortazo.tamarind.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class BillingService {
    /**
     * Created eagerly when the class loads; the context and client are filled in later by init.
     */
    private static final BillingService INSTANCE = new BillingService();

    private BillingClient billingClient;
    private Context context;
    /**
     * Every query and stored purchase record in this class uses subscriptions; getProductDetail
     * alone takes its product type from the caller.
     */
    public static final String PRODUCT_TYPE = BillingClient.ProductType.SUBS;
    /**
     * When false, findRegisterProduct takes the first purchased product straight from the billing
     * result. When true, it looks each purchased token up in the stored purchase history first. It
     * is set at startup from ConfigCacheService.
     */
    private boolean verifyPurchaseOrder = false;

    public static BillingService getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any query method, because start reads this context to build the client.
     */
    public void init(Context context) {
        this.context = context;
        this.start();
    }

    public void start() {
        try {
            // Builds a new client on each call and replaces the previous one in billingClient.
            // enablePendingPurchases lets purchases arrive in the PENDING state that
            // findRegisterProduct and doProcessPurchasesUpdate handle.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            // Any non-OK result, including a user cancelling the purchase screen,
                            // is posted as an error event. Only OK results carry the purchase list
                            // on to subscribers.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                            } else {
                                EventBusUtils.post(new OnPurchasesUpdatedEvent(purchases));
                            }
                        }
                    }).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The current plan is queried only after a successful connection. A failed
                    // setup is posted as an error event, and nothing here retries it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        getCurrentSubscriptionPlan();
                    } else {
                        EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * If start never ran, billingClient is null, and the resulting exception is only logged.
     */
    public void stopConnection() {
        try {
            billingClient.endConnection();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Affects only later calls of findRegisterProduct, which reads the field on its own thread.
     */
    public void setVerifyPurchaseOrder(boolean verifyPurchaseOrder) {
        this.verifyPurchaseOrder = verifyPurchaseOrder;
    }

    /**
     * Asynchronous: the answer goes to the listener below, which posts an error event for a non-OK
     * result.
     */
    public void getCurrentSubscriptionPlan() {
        getPurchaseState(new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                } else {
                    // An empty list posts OnNoPurchaseHistoryEvent but still reaches
                    // findRegisterProduct, so every OK answer also ends in an
                    // OnInitSubscriptionProductsEvent.
                    if (CollectionUtils.isEmpty(purchases)) {
                        EventBusUtils.post(new OnNoPurchaseHistoryEvent());
                    }
                    findRegisterProduct(purchases);
                }
            }
        });
    }

    /**
     * Runs on a new thread because the history lookup returns its result synchronously. The loop
     * stops at the first purchase that resolves to a product. The finally block posts that product
     * id, or empty, on every path, including the early returns and caught exceptions.
     */
    private void findRegisterProduct(List<Purchase> purchases) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Optional<String> productId = Optional.empty();
                try {
                    // Fetched before the empty check. With verification on, this user's email
                    // together with the purchase token selects the stored history record.
                    User user = UserService.getInstance().getCurrentUser();
                    if (CollectionUtils.isEmpty(purchases)) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        // Example: with verification off and purchases [PENDING, PURCHASED with
                        // product p1], the first posts a pending event and then a save-acknowledge
                        // event. The second returns below, and the finally block posts p1.
                        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                            if (!verifyPurchaseOrder) {
                                productId = Optional.of(purchase.getProducts().get(0));
                                return;
                            }
                            String purchaseToken = purchase.getPurchaseToken();
                            // Here the stored record decides the state, not the billing result.
                            // PURCHASED in history ends the search with the stored product id.
                            // PENDING posts a query-state event that carries the record. Any other
                            // state, or no record, falls through to the save-acknowledge event
                            // below.
                            Optional<UserPurchaseHistory> userPurchaseHistory = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getUserPurchaseHistoryByToken(user.getEmail(), purchaseToken);
                            if (userPurchaseHistory.isPresent()) {
                                UserPurchaseHistory history = userPurchaseHistory.get();
                                if (Purchase.PurchaseState.PURCHASED == history.getPurchaseState()) {
                                    productId = Optional.of(history.getProductId());
                                    return;
                                } else if (Purchase.PurchaseState.PENDING == history.getPurchaseState()) {
                                    EventBusUtils.post(new OnQueryPurchaseStateEvent(history));
                                }
                            }
                        } else if (Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
                            // A purchase still pending at the billing side is posted with no
                            // history record attached.
                            EventBusUtils.post(new OnQueryPurchaseStateEvent());
                        }
                        // Reached for every purchase that did not return above, including
                        // purchased ones whose history was missing or not PURCHASED. Its own try
                        // keeps one failing purchase from ending the loop.
                        try {
                            String orderId = purchase.getOrderId();
                            String purchaseToken = purchase.getPurchaseToken();
                            EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(orderId, purchaseToken));
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
                } finally {
                    // Posted exactly once per call, even after a caught error or an empty list, so
                    // subscribers always receive a result.
                    EventBusUtils.post(new OnInitSubscriptionProductsEvent(productId));
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the subscription query, and the listener receives the answer later. If building or
     * sending the query fails, the generic error event is posted and the listener is never called.
     */
    public void getPurchaseState(PurchasesResponseListener listener) {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(PRODUCT_TYPE)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Only a purchase that is PURCHASED and not yet acknowledged is sent for acknowledgement.
     * Null, pending and already acknowledged purchases do nothing.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        try {
            // Purchase retrieved from BillingClient#queryPurchasesAsync or your PurchasesUpdatedListener.
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Acknowledges by token alone, without checking state or acknowledged status, and reports
     * through the handler instead of the event bus.
     */
    public void acknowledgePurchaseLocal(String orderId, String purchaseToken, Handler callback) {
        try {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // The handler receives what 0 for an OK response and what 1 for any other
                    // code. An exception before the request is sent also gives what 1.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Message msg = new Message();
                        msg.what = 0;
                        callback.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 1;
                        callback.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            Message msg = new Message();
            msg.what = 1;
            callback.sendMessage(msg);
        }
    }

    /**
     * Re-reads all owned subscriptions. For each one it requests acknowledgement and posts a
     * history record to save; it does not post a save-acknowledge event or change the registered
     * product.
     */
    public void getAndUpdatePurchases() {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(PRODUCT_TYPE)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    try {
                        // An empty or null list ends the callback here without posting anything.
                        if (CollectionUtils.isEmpty(purchases)) {
                            return;
                        }
                        for (Purchase purchase : purchases) {
                            // The acknowledgement request is asynchronous, so isAcknowledged below
                            // still reads the value the query returned.
                            acknowledgePurchase(purchase);
                            User user = UserService.getInstance().getCurrentUser();
                            String orderId = purchase.getOrderId();
                            String productId = purchase.getProducts().get(0);
                            String purchaseToken = purchase.getPurchaseToken();
                            // The record id is the MD5 of the email and token joined by an
                            // underscore. Email E and token T hash the string E_T, so the same
                            // purchase for the same user always produces the same id.
                            String uid = DataUtils.MD5Hash(String.format("%s_%s", user.getEmail(), purchaseToken));
                            UserPurchaseHistory userPurchaseHistory = new UserPurchaseHistory();
                            userPurchaseHistory.setId(uid);
                            userPurchaseHistory.setUser(user);
                            userPurchaseHistory.setOrderId(orderId);
                            userPurchaseHistory.setProductId(productId);
                            userPurchaseHistory.setPurchaseToken(purchaseToken);
                            userPurchaseHistory.setPurchaseTime(purchase.getPurchaseTime());
                            userPurchaseHistory.setPurchaseJson(purchase.getOriginalJson());
                            userPurchaseHistory.setPurchaseState(purchase.getPurchaseState());
                            userPurchaseHistory.setAcknowledged(purchase.isAcknowledged());
                            userPurchaseHistory.setEnv(BillingEnv.PROD.name());
                            userPurchaseHistory.setTime(System.currentTimeMillis());
                            EventBusUtils.post(new OnSavePurchaseHistoryEvent(userPurchaseHistory));
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Queries one product of the given type, and the caller's listener receives the details. A
     * failure to send the query posts the generic subscription error event instead.
     */
    public void getProductDetail(String productId, String productType, ProductDetailsResponseListener listener) {
        try {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    Arrays.asList(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductType(productType)
                                                    .setProductId(productId)
                                                    .build()))
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Opens the purchase screen for one product and offer. The outcome arrives later through the
     * PurchasesUpdatedListener set in start, not from this method.
     */
    public void launchBillingFlow(ProductDetails productDetail, String offerToken, Activity activity) {
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Arrays.asList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .setOfferToken(offerToken)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Handles an OnPurchasesUpdatedEvent that came from start's listener. For each purchase it
     * requests acknowledgement, posts a save-acknowledge event, and posts a history record built
     * the same way as in getAndUpdatePurchases. An exception stops the rest of the list and posts
     * the generic error event.
     */
    public void doProcessPurchasesUpdate(OnPurchasesUpdatedEvent event) {
        try {
            if (CollectionUtils.isEmpty(event.getPurchases())) {
                return;
            }
            for (Purchase purchase : event.getPurchases()) {
                acknowledgePurchase(purchase);
                User user = UserService.getInstance().getCurrentUser();
                String orderId = purchase.getOrderId();
                String productId = purchase.getProducts().get(0);
                String purchaseToken = purchase.getPurchaseToken();
                String uid = DataUtils.MD5Hash(String.format("%s_%s", user.getEmail(), purchaseToken));
                // Posted for every purchase whatever its state, unlike findRegisterProduct, which
                // skips the purchases that resolved to a product.
                EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(orderId, purchaseToken));
                UserPurchaseHistory userPurchaseHistory = new UserPurchaseHistory();
                userPurchaseHistory.setId(uid);
                userPurchaseHistory.setUser(user);
                userPurchaseHistory.setOrderId(orderId);
                userPurchaseHistory.setProductId(productId);
                userPurchaseHistory.setPurchaseToken(purchaseToken);
                userPurchaseHistory.setPurchaseTime(purchase.getPurchaseTime());
                userPurchaseHistory.setPurchaseJson(purchase.getOriginalJson());
                userPurchaseHistory.setPurchaseState(purchase.getPurchaseState());
                userPurchaseHistory.setAcknowledged(purchase.isAcknowledged());
                userPurchaseHistory.setEnv(BillingEnv.PROD.name());
                userPurchaseHistory.setTime(System.currentTimeMillis());
                EventBusUtils.post(new OnSavePurchaseHistoryEvent(userPurchaseHistory));

                // Only PURCHASED changes the registered product and republishes the product
                // details with it. With several purchased items, the last one processed wins.
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                    SubscriptionPlanService.setRegisteredProduct(Optional.of(productId));
                    EventBusUtils.post(new OnLoadedSubscriptionProductDetailEvent(SubscriptionPlanActivity.subscriptionProductDetails, SubscriptionPlanService.getRegisteredProduct()));
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

}
