/*
 * Robolectric tests of locked levels, rewarded ads and in-app purchases. The billing and ad
 * classes are driven through test hooks such as testListProduct, testSetFlowResponse,
 * testReportPurchase and testSetFill, which set what the store lists and reports. settle() idles
 * the main looper between short sleeps so that posted callbacks and background queries have
 * finished before anything is asserted. The @After method resets the store and the ad fill, so the
 * next test starts with nothing bought. latestPopup, text, dialogTitle and storeSells are static
 * and used by the tests of other classes as well.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaidStoreAgain() {
        // Clears the listed products and purchases, reconnects so the app queries the emptied
        // store, and turns ad fill off. settle() then lets that query finish.
        BillingClient.testReset();
        BillingClient.testReconnect();
        RewardedVideoAd.testSetFill(false);
        settle();
    }

    /** Lets posted callbacks and background tasks (billing's purchase query) finish. */
    static void settle() {
        // Ten rounds of idling and a 20 ms sleep give background work about 200 ms. The final idle
        // runs whatever the last round posted.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static PopupWindow latestPopup() {
        settle();
        // The application shadow keeps the most recent popup, which may be one from an earlier
        // step. The tests rely on this when they use assertSame.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // alertTitle is the title view inside an AlertDialog's layout.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The store lists these products at these prices, and a purchase flow opens. */
    static void storeSells(String... skusAndPrices) {
        // The arguments come in pairs. With "a", "£1", "b", "£2", the loop lists product a at £1
        // and product b at £2.
        for (int i = 0; i < skusAndPrices.length; i += 2) {
            BillingClient.testListProduct(skusAndPrices[i], skusAndPrices[i + 1]);
        }
        // With an OK flow response a purchase flow can open. The reconnect makes the app fetch the
        // new listing, and settle waits for it.
        BillingClient.testSetFlowResponse(BillingResponseCode.OK);
        BillingClient.testReconnect();
        settle();
    }

    @Test
    public void aLockedLevelExplainsItselfAndAnUnpaidPurchaseLeavesItLocked() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // A locked level gives null from pressLevel and opens the locked popup checked below.
        assertNull(QuizTest.pressLevel(menu, R.id.main_menu_americas, R.id.continent_button_easy));
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The unlock condition is formatted with "Europe" and 70 into the to_unlock_single_region
        // string.
        assertEquals(menu.getString(R.string.to_unlock_single_region, "Europe", 70), text(popup, R.id.locked_to_unlock));
        // No product is listed in this test, so the button shows no price. Compare "Unlock Africa
        // (£1.99)" in billingResultBranches, where a price is listed.
        assertEquals("Unlock Americas", text(popup, R.id.locked_buy_single));
        assertEquals(menu.getString(R.string.unlock_all_ad_free), text(popup, R.id.locked_buy_all));

        // No fill: the button gives way to the spinner, then comes back.
        View watch = popup.getContentView().findViewById(R.id.locked_watch_ad);
        View spinner = popup.getContentView().findViewById(R.id.locked_watch_ad_progress);
        watch.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, watch.getVisibility());
        // Lets the failed ad load report back, which swaps the button and spinner again.
        settle();
        assertEquals(View.VISIBLE, watch.getVisibility());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Nothing is listed, so the purchase closes the popup, starts no activity and leaves the
        // level locked.
        popup.getContentView().findViewById(R.id.locked_buy_single).performClick();
        settle();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(StartTest.locked(menu, R.id.main_menu_americas, R.id.continent_button_easy));
    }

    @Test
    public void aRewardedAdOpensAOneOffQuizThatSavesNoScore() {
        // With fill on, the watch button goes straight to the quiz without waiting.
        RewardedVideoAd.testSetFill(true);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        QuizTest.pressLevel(menu, R.id.main_menu_americas, R.id.continent_button_easy);
        PopupWindow popup = latestPopup();
        popup.getContentView().findViewById(R.id.locked_watch_ad).performClick();
        assertFalse(popup.isShowing());
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The quiz intent carries the one-off flag that the rest of this test checks the effect
        // of.
        assertTrue(intent.getBooleanExtra(MainActivity.QUIZ_ONE_OFF_PLAY, false));

        MainActivity quiz = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MapData.MapDataSet data = Maps.awaitData();
        // The loop below runs once per country returned by this filter call, so each question of
        // the quiz is answered.
        int total = data.getFilteredCountries(6, 10000000, -1).length;
        for (int q = 0; q < total; q++) {
            // asked finds the country the quiz is asking for, answer taps it, and quiz_next moves
            // on.
            QuizTest.answer(quiz, data, QuizTest.asked(quiz, data, 6));
            quiz.findViewById(R.id.quiz_next).performClick();
            ShadowLooper.idleMainLooper();
        }
        AlertDialog over = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(((TextView) over.findViewById(android.R.id.message)).getText().toString().contains("New high score"));
        // The game-over dialog has no Start again button, no score is stored for level 6, 1, and
        // the level stays locked.
        assertEquals(View.GONE, over.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility()); // no Start again
        assertNull(GameProgress.getInstance().getScore(6, 1));
        assertTrue(StartTest.locked(menu, R.id.main_menu_americas, R.id.continent_button_easy));
    }

    @Test
    public void aReportedPurchaseOfEverythingOpensEveryLevelAndHidesTheAds() {
        storeSells(BillingData.EVERYTHING_AND_AD_FREE, "£4.99");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.main_menu_remove_ads).performClick();
        // Reports a successful purchase as the store would after the remove-ads click opens the
        // flow.
        BillingClient.testReportPurchase(BillingResponseCode.OK, BillingData.EVERYTHING_AND_AD_FREE);
        settle();

        assertEquals(menu.getString(R.string.purchases_activated), dialogTitle());
        assertEquals(View.GONE, menu.findViewById(R.id.main_menu_remove_ads).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.main_menu_ad).getVisibility());
        assertFalse(StartTest.locked(menu, R.id.main_menu_world, R.id.continent_button_hard));
        assertFalse(StartTest.locked(menu, R.id.main_menu_oceania, R.id.continent_button_medium));
    }

    @Test
    public void earlyPlayersCanDonateFromTheMenu() {
        // Counting a version 2 game marks an early player, which makes the donation item visible.
        MapQuizConfig.getInstance().addV2GamesPlayed();
        storeSells(BillingData.DONATE_5, "£5.00");
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        assertTrue(((Toolbar) menu.findViewById(R.id.main_menu_appbar)).getMenu().findItem(R.id.appbar_main_menu_donation).isVisible());
        assertTrue(shadowOf(menu).clickMenuItem(R.id.appbar_main_menu_donation));
        PopupWindow popup = latestPopup();
        assertEquals("Donate £1", text(popup, R.id.donate_1));
        assertEquals("Donate £2", text(popup, R.id.donate_2));
        assertEquals("Donate £5", text(popup, R.id.donate_5)); // the store's price, ".00" dropped
        assertEquals("Donate £10", text(popup, R.id.donate_10));

        popup.getContentView().findViewById(R.id.donate_5).performClick();
        // The popup stays open until the store reports the purchase.
        assertTrue(popup.isShowing());
        BillingClient.testReportPurchase(BillingResponseCode.OK, BillingData.DONATE_5);
        settle();
        assertFalse(popup.isShowing());
        assertTrue(MapQuizConfig.getInstance().isDonated());
        // Pausing and resuming refreshes the toolbar, so the donation item is hidden once the
        // donation is recorded.
        controller.pause().resume();
        assertFalse(((Toolbar) menu.findViewById(R.id.main_menu_appbar)).getMenu().findItem(R.id.appbar_main_menu_donation).isVisible());
    }

    @Test
    public void billingResultBranches() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        BillingData billing = BillingData.getInstance();
        // One-element array that the purchase callbacks write the response code into.
        int[] got = new int[1];

        // The store does not list it: the caller hears ITEM_UNAVAILABLE and nothing shows.
        Dialog before = ShadowDialog.getLatestDialog();
        // ASIA is not listed, so the callback gets ITEM_UNAVAILABLE at once and no dialog opens.
        billing.startPurchase(menu, BillingData.ASIA, (response, sku) -> got[0] = response);
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, got[0]);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Listed, but the flow cannot start: purchasing unavailable.
        BillingClient.testListProduct(BillingData.ASIA, "£1.99");
        // The listing is fetched here, but the flow response is not set to OK, so the purchase
        // flow cannot start.
        BillingClient.testReconnect();
        settle();
        billing.startPurchase(menu, BillingData.ASIA, (response, sku) -> got[0] = response);
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, got[0]);
        assertEquals(menu.getString(R.string.purchasing_unavailable), dialogTitle());

        // The flow opens, the player cancels: no dialog; then a failure: the billing error dialog.
        storeSells(BillingData.AFRICA, "£1.99");
        billing.startPurchase(menu, BillingData.AFRICA, (response, sku) -> got[0] = response);
        before = ShadowDialog.getLatestDialog();
        BillingClient.testReportPurchase(BillingResponseCode.USER_CANCELED, BillingData.AFRICA);
        // A cancel reaches the callback but shows no dialog, as the assertSame below checks.
        assertEquals(BillingResponseCode.USER_CANCELED, got[0]);
        assertSame(before, ShadowDialog.getLatestDialog());
        billing.startPurchase(menu, BillingData.AFRICA, (response, sku) -> got[0] = response);
        // Response 6 is passed as a bare int. It opens the general billing error dialog and leaves
        // Africa locked.
        BillingClient.testReportPurchase(6, BillingData.AFRICA);
        assertEquals(menu.getString(R.string.billing_error_occurred), dialogTitle());
        assertFalse(billing.isRegionUnlocked(CountryInfo.REGION_AFRICA));

        // A region bought from the locked popup opens that region and starts the quiz.
        QuizTest.pressLevel(menu, R.id.main_menu_africa, R.id.continent_button_easy);
        PopupWindow popup = latestPopup();
        // The listed price now appears on the single-region button.
        assertEquals("Unlock Africa (£1.99)", text(popup, R.id.locked_buy_single));
        popup.getContentView().findViewById(R.id.locked_buy_single).performClick();
        BillingClient.testReportPurchase(BillingResponseCode.OK, BillingData.AFRICA);
        // The purchase unlocks level 16, 1 and not level 8, 1. The quiz that starts has region 16,
        // the same number as the unlocked level.
        assertTrue(GameProgress.getInstance().isLevelUnlocked(16, 1));
        assertFalse(GameProgress.getInstance().isLevelUnlocked(8, 1));
        assertEquals(16, shadowOf(menu).getNextStartedActivity().getIntExtra(MainActivity.QUIZ_REGION, 0));

        // South America and region 6 both map to the Americas product, Integer.MAX_VALUE maps to
        // the whole world, and open ocean has no product.
        assertEquals(BillingData.EUROPE, BillingData.skuToUnlockRegion(CountryInfo.REGION_EUROPE));
        assertEquals(BillingData.AMERICAS, BillingData.skuToUnlockRegion(CountryInfo.REGION_SOUTH_AMERICA));
        assertEquals(BillingData.AMERICAS, BillingData.skuToUnlockRegion(6));
        assertEquals(BillingData.ASIA, BillingData.skuToUnlockRegion(CountryInfo.REGION_ASIA));
        assertEquals(BillingData.WHOLE_WORLD, BillingData.skuToUnlockRegion(Integer.MAX_VALUE));
        assertNull(BillingData.skuToUnlockRegion(CountryInfo.REGION_OPEN_OCEAN));
    }
}
