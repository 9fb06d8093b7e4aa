/*
 * Runs the subscription flows through the Account tab and checks whether SubscriptionPlanService
 * reports a paid user. Most tests seed the whitelist, Remote Config or store data, start the app
 * through Steps, sign in and settle the background work. setUp has to run before any start so that
 * static plan state from the previous test is gone. tearDown dismisses open dialogs so that the
 * next test can destroy this activity. The cases are the whitelist notice, the plan-required
 * prompt, the seeded plan list with a cancelled buy, a purchase update reaching acknowledgement
 * and purchase history, and the prompt rebuilt after rotation.
 */
package com.nortazo.tamarind.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.nortazo.tamarind.AppStartTest;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.RequiredSubsPlanBottomDialog;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmAcknowledgePurchase;
import com.nortazo.tamarind.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.repository.AcknowledgePurchaseRepository;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Collections;

@RunWith(AppTestRunner.class)
public class SubscriptionTest {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000. It is used to place whitelist dates
     * relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() throws Exception {
        // The whitelist and registered-product flags must be empty here, or hasRegistered could
        // report a result left by an earlier test.
        Steps.newProcess();
    }

    @After
    public void tearDown() {
        Steps.closeDialogs();
    }

    private static MainActivity start(long expiry) throws Exception {
        long now = System.currentTimeMillis();
        // The common_config value is itself a JSON string inside the seed JSON, which is why its
        // inner quotes are escaped twice.
        TestApp.seed("{\"firestore\": {\"user_subscription_plan_whitelist\": {\"w1\": {\"email\": \"vip@example.com\","
                + " \"created_time\": " + (now - DAY) + ", \"expired_time\": " + expiry + "}}},"
                + " \"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_BLOCK_ADS\\\": true}\"}}");
        // Steps.start refetches until this key is present, so its presence shows that this test's
        // seed was read.
        return Steps.start("SETTING_ENABLE_BLOCK_ADS");
    }

    /** A whitelisted user passes the gate and the plan screen from the "block ads" row says since and until when. */
    @Test
    public void whitelistedUserOpensThePlansAndSeesTheWhitelistNotice() throws Exception {
        // Created now − 1 day and expiring now + 30 days, so the notice should read from yesterday
        // until the day 30 days from today.
        MainActivity main = start(System.currentTimeMillis() + 30 * DAY);
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, "vip@example.com");
        // Registration is set asynchronously after sign-in, so it is polled with a bounded wait
        // instead of being checked once.
        assertTrue(TestApp.await(SubscriptionPlanService::hasRegistered));

        View blockAds = tab.findViewById(R.id.layoutBlockAds);
        assertEquals(View.VISIBLE, blockAds.getVisibility());
        blockAds.performClick();
        SubscriptionPlanActivity plans = Steps.next(main, SubscriptionPlanActivity.class);
        // The plan screen shows the whitelist notice some time after it starts, so the test waits
        // for the fragment tag before reading the text.
        assertTrue(TestApp.await(() -> plans.getSupportFragmentManager().findFragmentByTag("planWhitelistBottomDialog") != null));
        TestApp.idle();
        DialogFragment notice = (DialogFragment) plans.getSupportFragmentManager().findFragmentByTag("planWhitelistBottomDialog");
        String text = ((TextView) notice.getView().findViewById(R.id.txtSubscriptionPlanWhitelistContent)).getText().toString();
        java.time.LocalDate today = java.time.LocalDate.now();
        // If today is D, the expected text is "from D−1 until D+30" in ISO yyyy-MM-dd form, as
        // LocalDate prints it. The whole notice is passed as the failure message so that a
        // mismatch shows it.
        assertTrue(text, text.contains("from " + today.minusDays(1) + " until " + today.plusDays(30)));
        // Dismissed here because tearDown only closes dialogs of the main activity, not of the
        // plan activity.
        notice.dismiss();
    }

    /** Billing here holds no purchase, so an ordinary or expired-whitelist user stays unpaid and meets the prompt. */
    @Test
    public void unpaidUserMeetsThePromptAtAPaidFeature() throws Exception {
        // Expired one day ago, so the whitelist should not make this user paid.
        MainActivity main = start(System.currentTimeMillis() - DAY); // the whitelist entry has expired
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, "vip@example.com");
        // A bounded wait cannot be used because the expected value, false, already holds at the
        // start. settle gives the background work about a second to turn it true if it wrongly
        // would.
        Steps.settle(); // the whitelist lookup and billing set-up run in the background
        assertFalse(SubscriptionPlanService.hasRegistered());

        // Posting the required-plan event brings up the prompt without opening a paid feature.
        // idle lets the subscriber show the dialog.
        EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(null, null));
        TestApp.idle();
        RequiredSubsPlanBottomDialog prompt = (RequiredSubsPlanBottomDialog) main.getSupportFragmentManager()
                .findFragmentByTag("requiredSubsPlanBottomDialog");
        assertNotNull(prompt);
        // The user is signed in, so Register must lead to the plan screen. next fails if any other
        // activity was started.
        prompt.getView().findViewById(R.id.layoutRegister).performClick();
        Steps.next(main, SubscriptionPlanActivity.class);
    }

    /** The start seed's plans are listed with their prices on the "block ads" screen; buying one ends cancelled, unpaid. */
    @Test
    public void plansScreenListsTheSeededPlansAndABuyLeavesTheUserUnpaid() throws Exception {
        // The app-start seed has no whitelist entry. The plans come from its config, and
        // SETTING_PURCHASE_PROD is the key that shows the config was loaded.
        TestApp.seed(AppStartTest.seedFile());
        MainActivity main = Steps.start("SETTING_PURCHASE_PROD");
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, "reader@example.com");
        Steps.settle();
        tab.findViewById(R.id.layoutBlockAds).performClick();
        SubscriptionPlanActivity plans = Steps.next(main, SubscriptionPlanActivity.class);
        RecyclerView list = plans.findViewById(R.id.recyclerView);
        // Rows are bound only after the products load, so the test waits for exactly two children.
        assertTrue(TestApp.await(() -> list.getChildCount() == 2));
        String[][] shown = {{"VIP monthly", "$1.99"}, {"VIP yearly", "$14.99"}}; // by the config's weights
        for (int i = 0; i < 2; i++) {
            assertEquals(shown[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.txtProductTitle)).getText().toString());
            assertEquals(shown[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.txtProductPrice)).getText().toString());
        }

        // Billing holds no purchase here, so the buy ends in the user-cancelled toast and the user
        // stays unpaid.
        list.getChildAt(0).findViewById(R.id.layoutProductRegister).performClick();
        TestApp.idle();
        assertEquals(main.getString(R.string.title_subscription_plan_user_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionPlanService.hasRegistered());
    }

    /**
     * A purchase that the store holds, delivered as the billing client's update listener delivers
     * it, is acknowledged (kept locally until then), written to the purchase history, and makes the
     * user paid.
     */
    @Test
    public void updatedPurchaseGoesToAcknowledgeAndHistory() throws Exception {
        MainActivity main = start(System.currentTimeMillis() - DAY);
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, "buyer@example.com");
        Steps.settle();
        assertFalse(SubscriptionPlanService.hasRegistered());

        // purchaseState 0 with acknowledged false, so the app still has to acknowledge it. The
        // orderId GPA.1 is the key later used to look up the acknowledgement record.
        Purchase purchase = new Purchase("{\"orderId\": \"GPA.1\", \"productId\": \"vip_monthly\","
                + " \"purchaseToken\": \"tok1\", \"purchaseState\": 0, \"purchaseTime\": 1,"
                + " \"acknowledged\": false}", "sig");
        // Adding the purchase to the billing client lets later store queries find it. The event is
        // then posted as the update listener would post it.
        BillingClient.addPurchase(purchase);
        EventBusUtils.post(new OnPurchasesUpdatedEvent(Collections.singletonList(purchase)));
        TestApp.idle();
        // The user is already paid after the update, before any acknowledgement has run.
        assertTrue(SubscriptionPlanService.hasRegistered());

        // Moves the main looper clock 6 s ahead so that the acknowledgement scheduled 5 s later
        // runs. settle then lets its background completion finish.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the acknowledgement runs 5 s later
        Steps.settle();
        // The record is stored under the orderId, and the state "done" marks it as acknowledged.
        // getSate is the accessor as it stands.
        RealmAcknowledgePurchase ack = new AcknowledgePurchaseRepository(main).getById("GPA.1").get();
        assertEquals("tok1", ack.getPurchaseToken());
        assertEquals("done", ack.getSate());

        // The test reads Firestore writes from firestore.json in the files directory. Steps.read
        // returns "" while the file is missing, so the poll tolerates it not existing yet.
        File store = new File(main.getFilesDir(), "firestore.json");
        assertTrue(TestApp.await(() -> Steps.read(store).contains("user_purchase_history") && Steps.read(store).contains("tok1")));
    }

    /** The prompt rebuilt by the system, as on rotation, still sends a signed-out user to sign in. */
    @Test
    public void promptRecreatedByRotationStillOpensSignIn() throws Exception {
        // The dialog is built with its no-argument constructor, as the system does on restore, and
        // fetched back by tag. No one has signed in, so Register must open LoginActivity.
        DialogFragment rebuilt = TestApp.recreated(RequiredSubsPlanBottomDialog::new, "requiredSubsPlanBottomDialog");
        rebuilt.getView().findViewById(R.id.layoutRegister).performClick();
        Steps.next(rebuilt.requireActivity(), LoginActivity.class);
    }
}
