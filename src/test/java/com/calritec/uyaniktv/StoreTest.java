/*
 * Robolectric tests of the store screen opened from the drawer entry at index 2. The first test
 * checks the three product titles and prices and then clicks the first purchase button twice.
 * Unpaid, the click must end in the cancellation alert with no /purchase request to the
 * StandInServer. Paid, it must end in the success alert, one verification request, a server expiry
 * over 29 days ahead for this device, no in-app purchase left, and the subscriber flag set. The
 * second test walks the D-pad through the buttons.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

/** The store from the drawer, priced by the billing stand-in, purchases verified by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void unpaid() {
        // The paid switch is static state on BillingClient, so it is reset here; otherwise a later
        // test would start with purchases succeeding.
        BillingClient.setPaidForTests(false);
    }

    @Test
    public void productsListedUnpaidCancelledPaidVerifiedConsumedSubscribed() {
        GoogleStoreManagerActivity store = openStore();
        ListView list = store.findViewById(R.id.products_list);
        // Four children, but products are read from child 1 on, so child 0 is not one of the three
        // product rows checked.
        assertEquals(4, list.getChildCount());
        String[][] expected = {{"1 Aylık Abonelik", "₺49,99"}, {"3 Aylık Abonelik", "₺129,99"},
                {"1 Yıllık Abonelik", "₺449,99"}};
        for (int i = 0; i < 3; i++) {
            // Offset by one because products start at child 1.
            View row = list.getChildAt(i + 1);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.product_title)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.button_purchase)).getText().toString());
        }
        // The first product, the monthly subscription, is bought in both halves of the test.
        View buy = list.getChildAt(1).findViewById(R.id.button_purchase);
        assertTrue(buy.isEnabled());

        buy.performClick();
        // Settling lets the billing flow and its alert finish before the alert is read.
        Host.settle();
        assertEquals(store.getString(R.string.error_message_purchase_cancelled), AppRun.alert());
        StandInServer server = StandInServer.start();
        // Zero requests proves a cancelled purchase is never sent for verification.
        assertEquals(0, server.count("/purchase"));

        // From here the billing flow completes as paid.
        BillingClient.setPaidForTests(true);
        buy.performClick();
        Host.settle();
        assertEquals(store.getString(R.string.successful_purchase_message), AppRun.alert());
        assertEquals(1, server.count("/purchase"));
        SharedPreferences prefs = store.getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
        // The expiry is looked up by the device id the app stored. 29 * 86400 = 2505600 s, so a
        // one-month subscription must run at least 29 days past the server's now.
        assertTrue(server.expiryOf(prefs.getString("uniquedeviceid", "")) > StandInServer.now() + 29 * 86400);
        // A fresh client finds no in-app purchase left, so the app consumed the purchase after the
        // server verified it.
        assertTrue("consumed", BillingClient.newBuilder(store).build().queryPurchases(BillingClient.SkuType.INAPP)
                .getPurchasesList().isEmpty());
        // The subscriber flag is read from the app's own preferences file.
        assertTrue(prefs.getBoolean("subscriber", false));
    }

    /** StoreManagerActivity's D-pad: up and down move between the purchase buttons, clamped at both ends. */
    @Test
    public void dpadMovesBetweenPurchaseButtonsClamped() {
        GoogleStoreManagerActivity store = openStore();
        ListView list = store.findViewById(R.id.products_list);
        List<View> buttons = new ArrayList<>();
        // Children 1 to 3 are the product rows, as in the first test.
        for (int i = 1; i < 4; i++) {
            buttons.add(list.getChildAt(i).findViewById(R.id.button_purchase));
        }
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_UP};
        // Focus index expected after each key. The first DOWN lands on button 0, the next two
        // reach 2, and a fourth DOWN stays at 2 (clamped). The UPs go 1, 0, then stay at 0.
        int[] focused = {0, 1, 2, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            // Calls the activity's key handler directly instead of dispatching through the window.
            store.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            assertTrue("key " + i, buttons.get(focused[i]).isFocused());
        }
    }

    private static GoogleStoreManagerActivity openStore() {
        // AppRun.start gives the running channel grid, whose drawer builds the intent for entry 2.
        ChannelList channels = AppRun.start();
        GoogleStoreManagerActivity store = Robolectric.buildActivity(GoogleStoreManagerActivity.class,
                AppRun.drawer(channels, 2)).setup().get();
        // Settling lets the product prices load before rows are read.
        Host.settle();
        return store;
    }
}
