/*
 * Drives the store service through its purchase, restore and refund paths and checks what reaches
 * the engine. Each test but the last begins with startWithBanners, which waits for prices, for
 * this start's first purchase state and for a shown banner. Banner calls made later can then be
 * compared against that shown banner. The purchasing library's test entitlements decide the
 * outcome: one granted before purchase lets it succeed, and one revoked before a pause and resume
 * is taken back by the restore that follows. Offsets into received() limit each wait to the calls
 * made after the step being tested.
 */
package com.privotec.mpandroid;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Product keys shared by the service and the engine; the same string names the engine variable
     * that engineVar reads.
     */
    private static final String FULL_VERSION = "inAppProductFullVersion";
    private static final String REMOVE_ADS = "inAppProductRemoveAds";
    /**
     * Engine call sent when a purchase does not go through, or when a restore finds an entitlement
     * revoked.
     */
    private static final String REFUND = "ActionUtilsWrapperJni.inAppPurchaseRefund()";
    private static final String BANNER_HIDDEN = "BannersDelegateWrapperJni.onBannerHidden()";

    private Launch game;
    /**
     * Taken from the root injector after start, so it is the instance the running game uses.
     */
    private InAppPurchaseServiceBase store;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    // the store's item data has come in and this start's purchase state has gone to the engine
    // (the service keeps its prices in static fields, which outlive an earlier test's game)
    private void startWithBanners() {
        game = Launch.start();
        store = DI.getRootInjector().getInstance(InAppPurchaseServiceBase.class);
        // A price alone could come from an earlier test, so the check also needs the setVar call,
        // which received() only holds for this start.
        assertTrue(game.runUntil(() -> "$2.99".equals(store.getProductPriceAndCurrencyString(FULL_VERSION))
                && game.received().contains("ActionUtilsWrapperJni.setVar(inAppProductRemoveAds"), 10000));
        PSDKBannersServiceWrapper banners = DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class);
        // show() is called again every 20 ms until it returns true or 10 s pass.
        assertTrue(game.runUntil(banners::show, 10000));
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerShown()", 0, 5000));
    }

    private float engineVar(String key) {
        // Reads through a fresh wrapper each time. In these tests 0 means the product is locked on
        // the engine side and 1 that it is unlocked.
        return new ActionUtilsWrapperJni().getVar(key);
    }

    @Test
    public void fromTheStartNothingIsPurchasedAndAnUnpaidPurchaseIsRefunded() {
        startWithBanners();
        assertEquals("$0.99", store.getProductPriceAndCurrencyString(REMOVE_ADS));
        assertEquals("$0.99", store.getProductPriceAndCurrencyString("inAppProduct_coins"));
        assertFalse(store.isPurchased(FULL_VERSION));
        assertTrue(store.isAdsActive());

        int before = game.received().length();
        // No entitlement was granted, so the purchase is not paid and ends in the refund call.
        store.purchase(FULL_VERSION);
        assertTrue(game.runUntil(REFUND, before, 5000));
        // An extra half second lets late state changes arrive before the checks that nothing was
        // unlocked.
        game.run(500);
        assertFalse(store.isPurchased(FULL_VERSION));
        assertFalse(store.isPurchased(REMOVE_ADS));
        assertEquals(0f, engineVar(FULL_VERSION), 0f);
        assertTrue(store.isAdsActive());
        // No hidden-banner call after the purchase began: the unpaid purchase leaves the ads
        // running.
        assertTrue(game.received().indexOf(BANNER_HIDDEN, before) < 0);
    }

    // remove-ads alone is not every feature product: the full version stays locked, and a restore without it brings the
    // banners back; with every feature product, the full version counts as bought
    @Test
    public void aGrantedRemoveAdsHidesBannersUntilRevokedAndEveryFeatureUnlocksTheFullVersion() {
        startWithBanners();
        // The store's item id differs from the game's product key; inAppProductRemoveAds is bought
        // under this suffixed id.
        PurchasingManager.grantEntitlement("com.privotec.mpandroid_removeads");
        int before = game.received().length();
        store.purchase(REMOVE_ADS);
        assertTrue(game.runUntil("ActionUtilsWrapperJni.inAppPurchaseComplete(inAppProductRemoveAds)", before, 5000));
        assertTrue(game.received().indexOf("ActionUtilsWrapperJni.setVar(inAppProductRemoveAds, 1)", before) > 0);
        assertEquals(1f, engineVar(REMOVE_ADS), 0f);
        assertEquals(0f, engineVar(FULL_VERSION), 0f);
        assertFalse(store.isPurchased(FULL_VERSION));
        assertFalse(store.isAdsActive());
        assertTrue(game.runUntil(BANNER_HIDDEN, before, 5000));

        PurchasingManager.revokeEntitlement("com.privotec.mpandroid_removeads");
        before = game.received().length();
        // Pausing and resuming the activity makes the service restore purchases, and the restore
        // now finds remove-ads revoked.
        game.controller.pause().resume();
        assertTrue(game.runUntil(REFUND, before, 5000));
        assertEquals(0f, engineVar(REMOVE_ADS), 0f);
        assertTrue(store.isAdsActive());
        // With ads active again, show is accepted on the first call.
        assertTrue(DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).show());
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerShown()", before, 5000));

        PurchasingManager.grantEntitlement("com.privotec.mpandroid_removeads");
        // Both feature entitlements are granted, so once the second purchase completes the full
        // version counts as bought. The wait is on the service's state, not on an engine call.
        PurchasingManager.grantEntitlement("com.privotec.mpandroid_bonuslevels");
        before = game.received().length();
        store.purchase(REMOVE_ADS);
        assertTrue(game.runUntil("ActionUtilsWrapperJni.inAppPurchaseComplete(inAppProductRemoveAds)", before, 5000));
        store.purchase("inAppProduct_bonuslevels");
        assertTrue(game.runUntil(() -> store.isPurchased(FULL_VERSION), 5000));
        assertEquals(1f, engineVar(FULL_VERSION), 0f);
    }

    @Test
    public void aRestoreWithTheFullVersionRevokedRefundsAndLocksAgain() {
        startWithBanners();
        // Buying the full version also sets the remove-ads engine variable to 1.
        PurchasingManager.grantEntitlement("com.privotec.mpandroid_fullversion");
        int before = game.received().length();
        store.purchase(FULL_VERSION);
        assertTrue(game.runUntil("ActionUtilsWrapperJni.notifyInAppPurchaseSuccessGeneral()", before, 5000));
        assertTrue(store.isPurchased(FULL_VERSION));
        assertEquals(1f, engineVar(REMOVE_ADS), 0f);

        PurchasingManager.revokeEntitlement("com.privotec.mpandroid_fullversion");
        before = game.received().length();
        game.controller.pause().resume();
        assertTrue(game.runUntil(REFUND, before, 5000));
        assertFalse(store.isPurchased(FULL_VERSION));
        assertEquals(0f, engineVar(FULL_VERSION), 0f);
        // The revoke resets the remove-ads variable to 0 as well, not only the full version's.
        assertEquals(0f, engineVar(REMOVE_ADS), 0f);
    }

    @Test
    public void aGrantedConsumableCountsUpInTheGamesScore() {
        startWithBanners();
        GameDataManagerWrapperJni gameData = new GameDataManagerWrapperJni();
        // Coins are a score in the game data, read before the purchase so that the check is
        // relative.
        int coins = gameData.getScore("coins");
        PurchasingManager.grantEntitlement("com.privotec.mpandroid_coins");
        int before = game.received().length();
        store.purchase("inAppProduct_coins");
        // A consumable reaches the engine as newPurchase with the part of its key after
        // inAppProduct_, not as inAppPurchaseComplete.
        assertTrue(game.runUntil("ActionUtilsWrapperJni.newPurchase(coins)", before, 5000));
        assertEquals(coins + 1, gameData.getScore("coins"));
        // The granted consumable is not kept as purchased, unlike the feature products.
        assertFalse(store.isPurchased("inAppProduct_coins"));
    }

    @Test
    public void withoutANetworkAPurchaseIsRefused() {
        startWithBanners();
        PurchasingManager.grantEntitlement("com.privotec.mpandroid_fullversion");
        // the connectivity the store's network check reads (the services' context), given back after the test
        ConnectivityManager connectivity = (ConnectivityManager) DI.getRootInjector().getInstance(ApplicationService.class)
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The earlier network info is saved first and put back in finally, even when an assertion
        // fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            int before = game.received().length();
            store.purchase(FULL_VERSION);
            // Fixed wait instead of runUntil, since both the refund call and the alert are checked
            // afterwards.
            game.run(1000);
            assertTrue(game.received().indexOf(REFUND, before) > 0);
            // The latest alert dialog must be the store's missing-network alert, identified by its
            // title.
            assertEquals("Internet Connection Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            assertFalse(store.isPurchased(FULL_VERSION));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void theBusyIndicatorShowsAfterItsDelayAndHides() {
        game = Launch.start();
        ProgressDialogService progress = DI.getRootInjector().getInstance(ProgressDialogService.class);
        // The indicator must not appear within the first 500 ms but must appear within 3 s after
        // that.
        progress.showProgressDialog(false);
        game.run(500);
        assertFalse(progress.isProgressDialogShown());
        assertTrue(game.runUntil(progress::isProgressDialogShown, 3000));
        // A further 100 ms lets the dialog show on the looper before the latest dialog is fetched.
        game.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The progressDialog view in its layout tells this dialog apart from any other.
        assertNotNull(dialog.findViewById(R.id.progressDialog));

        progress.hideProgressDialog();
        // Hiding also runs on the looper, so the check waits 100 ms first.
        game.run(100);
        assertFalse(dialog.isShowing());
    }
}
