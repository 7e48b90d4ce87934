package com.calritec.uyaniktv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UtilsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.StandInServer;

/** The app started as AppStart starts it, after clearing the app's singletons left by earlier tests. */
public final class AppRun {

    private AppRun() {
    }

    public static void resetSingletons() {
        for (Class<?> c : new Class<?>[] {ChannelListManager.class, TVGuideManager.class, UtilsManager.class,
                ImageLoader.class}) {
            ReflectionHelpers.setStaticField(c, "_instance", null);
        }
    }

    /** A fresh stand-in server state, the device id, ChannelList from the launcher, background work done. */
    public static ChannelList start() {
        resetSingletons();
        StandInServer.start().reset();
        Host.giveDeviceId(RuntimeEnvironment.getApplication());
        ChannelList list = Robolectric.buildActivity(ChannelList.class).setup().get();
        Host.settle();
        return list;
    }

    /** Taps a drawer row of the channel list; returns the intent it started. */
    public static Intent drawer(Activity activity, int row) {
        ListView menu = activity.findViewById(R.id.left_drawer);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message of the alert dialog shown last, once the main looper is idle; null if none shows. */
    public static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
