/*
 * Tracks whether the signed-in user counts as subscribed, using two static Optionals that
 * hasRegistered reads: a registered product loaded from StateRepository and a whitelist email.
 * runCheck loads the product first and then calls doCheckInSubscriptionWhitelist. That method
 * takes the whitelist email from a cached entry when it matches the current user; otherwise it
 * asks the remote service on a background thread and then saves or deletes the cached entry. reset
 * empties both fields and the cached whitelist entry.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.repository.StateRepository;

import java.util.Optional;

public class SubscriptionPlanService {
    private static SubscriptionPlanService INSTANCE;
    private static Optional<String> registeredProduct = Optional.empty();
    private static Optional<String> inWhitelist = Optional.empty();
    private Context context;

    /**
     * The first call's context is kept for the life of the instance; contexts passed to later
     * calls are ignored.
     */
    public static synchronized SubscriptionPlanService getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        INSTANCE = new SubscriptionPlanService(context);
        return INSTANCE;
    }

    private SubscriptionPlanService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        try {
            StateRepository stateRepository = new StateRepository(context.getApplicationContext());
            // The product is set here only when the key exists; a missing key leaves the field
            // with whatever value it already had.
            if (stateRepository.isExists("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT")) {
                registeredProduct = Optional.of(stateRepository.getValueById("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT"));
            }
            doCheckInSubscriptionWhitelist();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void doCheckInSubscriptionWhitelist() {
        try {
            // When nobody is signed in, the whitelist is cleared at once and no lookup is made.
            if (UserService.getInstance().getCurrentUser() == null) {
                setInWhitelist(Optional.empty());
                return;
            }

            User authUser = UserService.getInstance().getCurrentUser();
            final String email = authUser.getEmail();

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // The cached entry is used only if it passes the expiration check for Const.ONE_DAY
            // and holds the current email. A stored email that belongs to a different user falls
            // through to the remote check.
            if (stateRepository.isExistsWithExpiration("SUBSCRIPTION_PLAN_IN_WHITELIST", Const.ONE_DAY)
                    && stateRepository.getValueById("SUBSCRIPTION_PLAN_IN_WHITELIST").equals(email)) {

                setInWhitelist(Optional.of(email));

            } else {

                // The remote result is set later on this thread and the method returns at once, so
                // until the lookup finishes hasRegistered still reflects the previous whitelist
                // value.
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            boolean inWhiteList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).isInSubscriptionPlanWhitelist(email);
                            if (inWhiteList) {
                                SubscriptionPlanService.setInWhitelist(Optional.of(authUser.getEmail()));

                                // Stored so that the next check within the expiration window can
                                // skip the remote call.
                                stateRepository.save(new RealmState("SUBSCRIPTION_PLAN_IN_WHITELIST", email));

                            } else {
                                SubscriptionPlanService.setInWhitelist(Optional.empty());

                                // Deleting the entry makes the next check query the remote service
                                // again.
                                stateRepository.delete("SUBSCRIPTION_PLAN_IN_WHITELIST");

                            }

                        } catch (Exception e) {
                            // A failed lookup counts as not whitelisted and is not logged; the
                            // cached entry is left as it was.
                            SubscriptionPlanService.setInWhitelist(Optional.empty());
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            setInWhitelist(Optional.empty());
        }
    }

    /**
     * True when either a registered product or a whitelist email is present; the null checks cover
     * fields set to null through the public setters.
     */
    public static boolean hasRegistered() {
        if (
                (registeredProduct != null && registeredProduct.isPresent())
                        || (inWhitelist != null && inWhitelist.isPresent())
        ) {
            return true;
        }

        return false;
    }

    public static void setRegisteredProduct(Optional<String> registeredProduct) {
        SubscriptionPlanService.registeredProduct = registeredProduct;
    }

    public static void setInWhitelist(Optional<String> inWhitelist) {
        SubscriptionPlanService.inWhitelist = inWhitelist;
    }

    public static Optional<String> getRegisteredProduct() {
        return registeredProduct;
    }

    public static Optional<String> getInWhitelist() {
        return inWhitelist;
    }

    /**
     * The stored registered product key is not deleted, so a later runCheck loads it again.
     */
    public static void reset() {
        try {
            registeredProduct = Optional.empty();
            inWhitelist = Optional.empty();
            StateRepository stateRepository =
                    new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.delete("SUBSCRIPTION_PLAN_IN_WHITELIST");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
