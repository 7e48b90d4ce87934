/*
 * Robolectric tests that drive the ChannelList activity against a StandInServer, which is started
 * and reset before each test. They check the channel grid, drag-and-drop reordering, the
 * navigation drawer and the screens its rows open, and dialogs that are limited by time.
 * Activities are opened through open, which records each controller so tearDown can pause, stop
 * and destroy it after Host.settle has let background tasks finish. Screens opened from the drawer
 * are read back from the application's queue of started intents through next.
 * AppRun.resetSingletons clears shared state before each test, and some tests call it again to
 * stand for a new process.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calritec.uyaniktvlib.AdViewActivity;
import com.calritec.uyaniktvlib.HelpViewActivity;
import com.calritec.uyaniktvmobillib.EditChannelsActivity;
import com.calritec.uyaniktvmobillib.LoginView;
import com.calritec.uyaniktvmobillib.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.StandInServer;

/** The channel grid and the screens reached from it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    private static final List<String> VISIBLE = Arrays.asList("Haber 1", "Spor Plus", "Film TV", "Cocuk TV", "Muzik TV");
    /**
     * Account that logIn registers on the server and then types into the login screen; the drawer
     * header must show EMAIL afterwards.
     */
    private static final String EMAIL = "ayse@example.com", PASSWORD = "gizli123";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file. Tests read and edit it directly: device id, the optimization
     * toggle, and the timestamps that decide whether a message, ad or reminder is due.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
    /**
     * Every controller built through open, so tearDown can take each one down even when an
     * assertion failed midway.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        // Clears request counters, failing paths and overrides such as serverOptimization left by
        // an earlier test on the same server.
        server.reset();
        AppRun.resetSingletons();
    }

    @After
    public void tearDown() {
        // Background tasks are let finish first, so none delivers a result to an activity that is
        // being destroyed.
        Host.settle();
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; settle then waits for the loads these start, so
        // assertions see the grid already filled.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        Host.settle();
        return c.get();
    }

    private ChannelList start() {
        return open(ChannelList.class, null);
    }

    private ChannelList startWithId() {
        // ANDROID_ID has to be written before the activity starts. Without it ChannelList shows
        // the unsupported-device dialog and sends no /serverinfo request, as
        // withoutDeviceIdDialogsClose checks.
        Host.giveDeviceId(app);
        return start();
    }

    private Intent next() {
        // Pops the next intent recorded by the shadow application, or returns null once the queue
        // is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void drain() {
        // The empty body is intended: the loop only discards queued intents until next() returns
        // null.
        while (next() != null) {
        }
    }

    private static List<String> names(ViewGroup grid) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid cell is a ViewGroup whose child at index 1 is the name label. All children
            // are read, including those scrolled off to later pages, so the list gives the full
            // order.
            n.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return n;
    }

    private static View row(ChannelList a, int position) {
        ListView list = a.findViewById(R.id.left_drawer);
        // A fresh row view comes from the adapter instead of a laid-out child, so rows can be read
        // while the drawer is closed or off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a drawer row; returns the intent of the screen it opened. */
    private Intent tap(ChannelList a, int position) {
        // The queue is emptied first so the intent returned below comes from this click; null
        // means the row started nothing.
        drain();
        ListView list = a.findViewById(R.id.left_drawer);
        list.performItemClick(row(a, position), position, position);
        return next();
    }

    private static String opened(Intent i) {
        return i.getComponent().getClassName();
    }

    private void logIn(ChannelList a) {
        server.addAccount(EMAIL, PASSWORD);
        // While logged out the account row is at position 1, and its intent opens LoginView.
        LoginView login = open(LoginView.class, tap(a, 1));
        ((EditText) login.findViewById(R.id.edtUsernameInput)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.edtPasswordInput)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // Login makes a server round trip, so settle is needed before the drawer header shows the
        // account.
        Host.settle();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Running the main looper lets work posted by the button's handler happen before the
        // caller checks isFinishing or next().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogOf(Fragment f) {
        return (AlertDialog) ((DialogFragment) f).getDialog();
    }

    private static void touch(ViewGroup grid, int action, View cell) {
        // The cell's left edge is in scrolled content coordinates, so scrollX is subtracted to get
        // the point the grid receives. For example, a cell at left 1080, width 180, with the grid
        // scrolled by 1080, is touched at x = 90. Only the horizontal scroll is subtracted.
        touch(grid, action, cell.getLeft() - grid.getScrollX() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
    }

    private static void touch(ViewGroup grid, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0. The event is recycled
        // once the grid has handled it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        grid.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void holdLongPress() {
        // Advances the main looper's clock 50 ms past the long-press timeout, so the grid's
        // pending long-press callback runs. With a 500 ms timeout the clock moves by 550 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
    }

    @Test
    public void gridShowsTheServersVisibleChannels() {
        ChannelList a = startWithId();
        ViewGroup grid = a.findViewById(R.id.pagedgridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(VISIBLE, names(grid));
        // Start-up must fetch the channel list exactly once.
        assertEquals(1, server.count("/channels.xml"));
        // Logos load in the background. This waits up to 10 s until the server has counted at
        // least one /images/ request per visible channel.
        Host.waitFor(() -> server.count("/images/") >= VISIBLE.size(), 10000);

        View banner = a.findViewById(R.id.linlaSwapChannels);
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.findViewById(R.id.button_closeswapbanner).performClick();
        // The close button hides the swap banner as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void serverInfoReplyLongerThanOneReadIsRead() {
        // The padding makes the /serverinfo reply longer than a single read, so the grid only
        // fills if the client keeps reading to the end.
        server.serverInfoPadding = 3000;
        assertEquals(VISIBLE, names((ViewGroup) startWithId().findViewById(R.id.pagedgridview)));
    }

    @Test
    public void failedChannelsDownloadKeepsTheSavedChannels() throws Exception {
        // Two channels are saved locally while the server reports a newer version. The failed
        // download leaves the saved K0 and K1 in the grid, after exactly one attempt.
        ChannelListManagerTest.save("k0:K0:NO", "k1:K1:NO");
        server.channelsVersion = "2";
        server.failing.add("/channels.xml");
        assertEquals(Arrays.asList("K0", "K1"), names((ViewGroup) startWithId().findViewById(R.id.pagedgridview)));
        assertEquals(1, server.count("/channels.xml"));
    }

    @Test
    public void noServerReachableGivesConnectionFailedDialog() {
        server.failing.add("/serverinfo");
        ChannelList a = startWithId();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error_message_server_conn_failed), shadowOf(d).getMessage().toString());
        // The client tries /serverinfo four times before giving up and showing the dialog.
        assertEquals(4, server.count("/serverinfo"));
        // The dialog's positive button finishes the activity.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Without a device id: the start-up dialog, and the help screen closes behind its dialog. */
    @Test
    public void withoutDeviceIdDialogsClose() {
        ChannelList a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error_message_device_not_supported), shadowOf(d).getMessage().toString());
        // Without a device id the app sends no request at all.
        assertEquals(0, server.count("/serverinfo"));

        // While logged out, help is drawer row 6. Without a device id it loads no URL and shows
        // its own dialog under the tag "dialog".
        HelpViewActivity help = open(HelpViewActivity.class, tap(a, 6));
        assertNull(shadowOf((WebView) help.findViewById(R.id.helpView)).getLastLoadedUrl());
        AlertDialog h = dialogOf(help.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(help.getString(R.string.usermessage_no_uid), shadowOf(h).getMessage().toString());
        click(h, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(help.isFinishing());

        // The start-up dialog is still open behind help, and its positive button finishes
        // ChannelList.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void longPressDragSwapsAndSurvivesRestart() {
        ChannelList a = startWithId();
        ViewGroup grid = a.findViewById(R.id.pagedgridview);
        View from = grid.getChildAt(0), to = grid.getChildAt(2);
        // Down on cell 0, the long-press hold, a move onto cell 2, then up. Cells 0 and 2 trade
        // places and cell 1 stays where it was.
        touch(grid, MotionEvent.ACTION_DOWN, from);
        holdLongPress();
        touch(grid, MotionEvent.ACTION_MOVE, to);
        touch(grid, MotionEvent.ACTION_UP, to);
        List<String> swapped = Arrays.asList("Film TV", "Spor Plus", "Haber 1", "Cocuk TV", "Muzik TV");
        assertEquals(swapped, names(grid));

        AppRun.resetSingletons(); // a new process
        // start() without giveDeviceId again: the id written earlier in this test is still there,
        // and the swapped order must come back after the reset.
        assertEquals(swapped, names((ViewGroup) start().findViewById(R.id.pagedgridview)));
    }

    @Test
    public void channelHeldAtRightEdgeMovesToNextPageAndSurvivesRestart() throws Exception {
        // Fourteen channels named k0..k13, shown as K0..K13, so the grid has cells past its first
        // page.
        String[] channels = new String[14];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = "k" + i + ":K" + i + ":NO";
        }
        ChannelListManagerTest.save(channels); // the server's version: start-up keeps it
        ViewGroup grid = startWithId().findViewById(R.id.pagedgridview);
        View from = grid.getChildAt(0);
        touch(grid, MotionEvent.ACTION_DOWN, from);
        holdLongPress();
        // Holding the dragged cell at the grid's last pixel column for another long-press period
        // turns the grid to the next page, one full grid width.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getWidth() - 1, from.getTop());
        holdLongPress();
        touch(grid, MotionEvent.ACTION_UP, grid.getWidth() - 1, from.getTop());
        assertEquals(grid.getWidth(), grid.getScrollX());
        List<String> moved = names(grid);
        // The dragged K0 trades places with the cell at index 12. K12 lands at index 0 and K13
        // stays at index 13.
        assertEquals(Arrays.asList("K12", "K0", "K13"), Arrays.asList(moved.get(0), moved.get(12), moved.get(13)));

        AppRun.resetSingletons(); // a new process
        assertEquals(moved, names((ViewGroup) start().findViewById(R.id.pagedgridview)));
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        ChannelList a = startWithId();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The home item toggles the drawer, and onOptionsItemSelected returns true to show it was
        // handled.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // the frame the host would draw once the slide animation has run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the drawer's slide once the clock has moved on, and the following
        // idle() runs what that posts, so isDrawerOpen reports the end state.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Row 0 is the account header. While logged out it shows placeholder texts for the name
        // and the expiry.
        assertEquals(a.getString(R.string.no_loggedin_username), ((TextView) row(a, 0).findViewById(R.id.account_name)).getText());
        assertEquals(a.getString(R.string.no_expiry_date_info), ((TextView) row(a, 0).findViewById(R.id.account_subs_info)).getText());
        String[] titles = a.getResources().getStringArray(R.array.menu_array);
        Class<?>[] screens = {LoginView.class, GoogleStoreManagerActivity.class, GoogleTVGuideViewActivity.class,
                EditChannelsActivity.class, SettingsActivity.class, HelpViewActivity.class};
        // Logged out, row i shows menu_array title i-1 and opens screens[i-1], from LoginView at
        // row 1 to HelpViewActivity at row 6.
        for (int i = 1; i <= screens.length; i++) {
            assertEquals(titles[i - 1], ((TextView) row(a, i)).getText().toString());
            assertEquals(screens[i - 1].getName(), opened(tap(a, i)));
        }

        logIn(a);
        assertEquals(EMAIL, ((TextView) row(a, 0).findViewById(R.id.account_name)).getText().toString());
        // Once logged in, row i shows title i, so the store moves to row 1 and the account screen
        // to row 6.
        assertEquals(titles[1], ((TextView) row(a, 1)).getText().toString());
        assertEquals(GoogleStoreManagerActivity.class.getName(), opened(tap(a, 1)));
        assertEquals(titles[6], ((TextView) row(a, 6)).getText().toString());
        assertEquals(LoginView.class.getName(), opened(tap(a, 6)));
    }

    @Test
    public void hiddenChannelLeavesTheGrid() {
        Host.giveDeviceId(app);
        // The controller is built by hand so the lifecycle can follow a real switch: main paused
        // before the editor is created, stopped after.
        ActivityController<ChannelList> main = Robolectric.buildActivity(ChannelList.class).setup();
        started.add(main);
        Host.settle();
        assertEquals(VISIBLE, names((ViewGroup) main.get().findViewById(R.id.pagedgridview)));
        Intent i = tap(main.get(), 4);
        assertEquals(EditChannelsActivity.class.getName(), opened(i));
        main.pause();
        ActivityController<EditChannelsActivity> edit = Robolectric.buildActivity(EditChannelsActivity.class, i).setup();
        main.stop();
        ListView list = edit.get().getListView();
        int film = VISIBLE.indexOf("Film TV");
        // Every channel starts checked. Clicking Film TV's row unchecks it.
        assertTrue(list.isItemChecked(film));
        list.performItemClick(list.getAdapter().getView(film, null, list), film, film);
        edit.pause();
        // The editor pauses before main restarts and resumes. On resume the grid is rebuilt
        // without Film TV.
        main.restart().resume();
        edit.stop().destroy();
        Host.settle();
        List<String> shown = new ArrayList<>(VISIBLE);
        shown.remove("Film TV");
        assertEquals(shown, names((ViewGroup) main.get().findViewById(R.id.pagedgridview)));
    }

    @Test
    public void settingsToggleIsSaved() {
        ChannelList a = startWithId();
        Intent i = tap(a, 5);
        ToggleButton toggle = open(SettingsActivity.class, i).findViewById(R.id.toggleOptimizationButton);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The click alone writes serveroptimizationv2 as false, with no other step needed.
        assertFalse(prefs.getBoolean("serveroptimizationv2", true));
        // A new SettingsActivity from the same intent reads the stored value, so the toggle comes
        // up unchecked.
        assertFalse(((ToggleButton) open(SettingsActivity.class, i).findViewById(R.id.toggleOptimizationButton)).isChecked());
    }

    @Test
    public void helpLoadsHelpUrlWithParameters() throws Exception {
        ChannelList a = startWithId();
        String[] p = helpParams(a);
        // Field 0 is the stored unique device id, which begins with the Settings id that Host
        // wrote. Field 1 is empty here, before any login.
        assertEquals(prefs.getString("uniquedeviceid", null), p[0]);
        assertTrue(p[0].startsWith(Host.DEVICE_ID));
        assertEquals("", p[1]);
        assertEquals("AppVersion=" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, p[5]);
        assertEquals("so=true", p[6]);

        // The server's optimization setting is reflected in field 6 the next time the app starts.
        server.serverOptimization = 1;
        assertEquals("so=false", helpParams(start())[6]);
    }

    private String[] helpParams(ChannelList a) {
        HelpViewActivity help = open(HelpViewActivity.class, tap(a, 6));
        String url = shadowOf((WebView) help.findViewById(R.id.helpView)).getLastLoadedUrl();
        String base = "https://127.0.0.1:18443/help?p=";
        // No raw ';' may appear in the URL, so the separators must be percent-encoded. Decoding
        // comes first, then split(";", -1) keeps trailing empty fields.
        assertTrue(url, url.startsWith(base) && !url.contains(";"));
        return URLDecoder.decode(url.substring(base.length()), StandardCharsets.UTF_8).split(";", -1);
    }

    /** The user message at most once per 6 h, the ad at most once per 3 days, for a non-subscriber. */
    @Test
    public void userMessageAndAdShowAtMostOncePerPeriod() {
        server.userMessage = "Yeni sürüm çıktı";
        server.appUrl = "https://127.0.0.1:18443/app";
        server.adViewUrl = "https://127.0.0.1:18443/ad";
        // Emptying the queue first means the first intent after start-up is the ad.
        drain();
        ChannelList a = startWithId();
        Intent ad = next();
        assertEquals(AdViewActivity.class.getName(), opened(ad));
        assertEquals(server.adViewUrl, ad.getStringExtra("com.calritec.uyaniktvlib.AD_VIEW_URL"));
        // The ad is the only screen started; the message shows as a dialog instead.
        assertNull(next());
        AlertDialog d = dialogOf(a.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(server.userMessage, shadowOf(d).getMessage().toString());
        // The neutral button opens the server's app URL with ACTION_VIEW.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.appUrl, link.getDataString());

        ChannelList b = start();
        // A second start straight away shows neither the message nor the ad.
        assertNull(b.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(next());
        assertEquals(VISIBLE, names((ViewGroup) b.findViewById(R.id.pagedgridview)));

        // seven hours later: the message is due again, the ad is not
        long sevenHoursAgo = prefs.getLong("lasttimeusermessageshown", 0) - 7 * 3600;
        // Both stored timestamps are in seconds, so 7 * 3600 moves them back seven hours. That
        // passes the 6 h gate for the message but not the 3-day gate for the ad.
        prefs.edit().putLong("lasttimeusermessageshown", sevenHoursAgo).putLong("lasttimeadshown", sevenHoursAgo).commit();
        ChannelList c = start();
        assertNotNull(c.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(next());
    }

    private static Fragment reminder(ChannelList a) {
        // The reminder is found by its type rather than a tag, so other dialogs under "dialog" do
        // not count.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelList.SubscriptionAlertDialogFragment) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void subscriptionRemindersNearAndAfterExpiry() {
        ChannelList a = startWithId();
        logIn(a);
        Purchases.subscribe();
        // The expiry is set three days ahead in seconds, and multiplied by 1000 for Date when
        // formatting.
        long expiry = StandInServer.now() + 3 * 86400;
        server.setExpiry(EMAIL, expiry);
        drain();
        ChannelList b = start();
        AlertDialog d = dialogOf(reminder(b));
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(expiry * 1000));
        assertEquals(app.getString(R.string.subscription_expiring_reminder, date), shadowOf(d).getMessage().toString());
        // The drawer header shows the same formatted expiry date as the reminder.
        assertEquals(app.getString(R.string.expiry_date_info, date), ((TextView) row(b, 0).findViewById(R.id.account_subs_info)).getText());
        click(d, AlertDialog.BUTTON_NEUTRAL);
        // The reminder's neutral button opens the store.
        assertEquals(GoogleStoreManagerActivity.class.getName(), opened(next()));

        // expired: one reminder a day, three in all
        server.setExpiry(EMAIL, StandInServer.now() - 60);
        int shown = 0;
        for (int day = 0; day < 4; day++) {
            // The once-a-day gate is reset before each of four starts, yet only three reminders
            // appear, so their total is capped separately.
            prefs.edit().putLong("lasttimesubsoffershown", 0).commit();
            Fragment r = reminder(start());
            if (r != null) {
                assertEquals(app.getString(R.string.subscription_expired_reminder), shadowOf(dialogOf(r)).getMessage().toString());
                shown++;
            }
        }
        assertEquals(3, shown);
    }
}
