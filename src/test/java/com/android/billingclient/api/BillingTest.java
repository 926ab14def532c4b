/*
 * Tests the remove-ads menu item of MainActivity against BillingManager's purchase handling. The
 * class sits in com.android.billingclient.api, where it builds BillingResult, Purchase and
 * PurchaseHistoryRecord objects directly and reads the client's acknowledgedTokens list.
 */
package com.android.billingclient.api;

import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.velmeren.population.BillingManager;
import com.velmeren.population.MainActivity;
import com.velmeren.population.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the stand-in's own package: only here can a purchase be handed to the app. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Response code 0 is the one passed with every update below.
     */
    private static final BillingResult OK = new BillingResult(0);
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the callbacks queued during start-up, which the first test
        // needs for the item to show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem removeAds() {
        // The menu is created and then prepared as the framework would do; onPrepareOptionsMenu
        // sets the item's visibility.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_remove_ads);
    }

    private static Purchase purchase(int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"token\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + "}", "");
    }

    private static List<String> acknowledged() throws ReflectiveOperationException {
        // billingClient is private, so it is read by reflection from the singleton.
        Field client = BillingManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        return ((BillingClient) client.get(BillingManager.getInstance())).acknowledgedTokens;
    }

    @Test
    public void removeAdsShowsAfterStartAndItsFlowEndsUnpaid() {
        assertTrue(removeAds().isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        // After the purchase flow is launched with nothing bought, the item stays visible.
        assertTrue(removeAds().isVisible());
    }

    @Test
    public void onlyACompletedPurchaseCountsAndIsAcknowledgedOnce() throws Exception {
        BillingManager manager = BillingManager.getInstance();
        // A purchase in state 2 leaves the item shown and is not acknowledged.
        manager.onPurchasesUpdated(OK, List.of(purchase(2, false)));
        assertTrue(removeAds().isVisible());
        assertTrue(acknowledged().isEmpty());

        manager.onPurchasesUpdated(OK, List.of(purchase(1, false)));
        assertFalse(removeAds().isVisible());
        // A state-1 purchase hides the item. Sending it again, now marked acknowledged, adds no
        // second token.
        manager.onPurchasesUpdated(OK, List.of(purchase(1, true)));
        assertEquals(List.of("token"), acknowledged());
    }

    @Test
    public void anOwnedPurchaseInTheHistoryHidesRemoveAds() throws Exception {
        // A history record for remove_ads alone is enough to hide the item.
        BillingManager.getInstance().onPurchaseHistoryResponse(OK,
                List.of(new PurchaseHistoryRecord("{\"productId\":\"remove_ads\"}", "")));
        assertFalse(removeAds().isVisible());
    }
}
