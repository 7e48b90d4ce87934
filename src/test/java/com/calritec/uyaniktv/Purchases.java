package com.calritec.uyaniktv;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.calritec.uyaniktvlib.StatefulButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** A paid purchase as a user makes it: the store opened after the app start, a product bought and verified. */
public final class Purchases {

    private Purchases() {
    }

    /** Runs the app start unless it has run, buys the first product paid, closes the store; asserts "subscriber". */
    public static void subscribe() {
        Context app = RuntimeEnvironment.getApplication();
        if (!new File(app.getFilesDir(), app.getString(R.string.version_file_name)).isFile()) {
            Host.giveDeviceId(app);
            ActivityController<ChannelList> start = Robolectric.buildActivity(ChannelList.class).setup();
            Host.settle();
            start.pause().stop().destroy();
        }
        ActivityController<GoogleStoreManagerActivity> store =
                Robolectric.buildActivity(GoogleStoreManagerActivity.class).setup();
        Host.settle();
        ListView list = store.get().findViewById(R.id.products_list);
        StatefulButton buy = list.getAdapter().getView(1, null, list).findViewById(R.id.button_purchase);
        BillingClient.setPaidForTests(true);
        try {
            buy.performClick();
            Host.settle();
        } finally {
            BillingClient.setPaidForTests(false);
        }
        store.pause().stop().destroy();
        assertTrue("purchase made the device a subscriber", app.getSharedPreferences(
                "com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE).getBoolean("subscriber", false));
    }
}
