/*
 * Tests the DVR player started by tapping a channel in the grid. setUp starts the StandInServer,
 * lets the shadow media player accept the proxy's playlist source, and records every MediaPlayer
 * in creation order. The helpers run in sequence: watch opens the player, surface creates its
 * drawing surface, playing waits for the nth media player, and firstSegment reads the proxy's
 * playlist. The tests cover segments fetched through the proxy, chunked and failing downloads,
 * subscription alerts, seeking and channel switching, turning optimisation off, and moving slow
 * downloads to another server. tearDown destroys every opened player so the next test can start
 * its proxy.
 */
package com.calritec.uyaniktv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.HLSProxyServer;
import com.calritec.uyaniktvmobillib.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.StandInServer;

/** Watching a channel from the grid, the player controls, the proxy's segment URLs and server change. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /**
     * Base address of the player's proxy; /playlist.m3u8 and segment paths are appended to it.
     */
    private static final String PROXY = "http://127.0.0.1:52891";
    /**
     * A copy-on-write list, because playing polls it through Host.waitFor while players are added.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> opened = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        // The device's media player accepts the proxy's playlist address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLSProxyServer.DEFAULT_PROXY_URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy(); // the player stops its proxy, freeing port 52891
        }
    }

    @Test
    public void gridTapPlaysOwnStreamThroughProxy() throws Exception {
        GoogleDVRPlayerActivity player = watch(AppRun.start(), "haber1");
        playing(surface(player), 1);
        String segment = firstSegment();
        // haber1 at quality q0, served by the proxy under a /dvr/ path.
        assertTrue(segment, segment.startsWith("/dvr/haber1_q0/"));
        byte[] served = get(PROXY + segment);
        // The server's count is keyed by path without the query, so this expects the segment
        // address to carry a query string.
        assertEquals("downloaded by the proxy", 1, server.count(segment.substring(0, segment.indexOf('?'))));
        // The proxy's bytes must equal a direct fetch from the server.
        assertArrayEquals(get("https://127.0.0.1:18443" + segment), served);
    }

    @Test
    public void segmentsWithoutLengthAreServedWhole() throws Exception {
        ChannelList grid = AppRun.start();
        // The server now sends segments without a length, and the proxy must still pass on the
        // whole body.
        server.chunkedSegments = true;
        GoogleDVRPlayerActivity player = watch(grid, "haber1");
        playing(surface(player), 1);
        String segment = firstSegment();
        assertArrayEquals(get("https://127.0.0.1:18443" + segment), get(PROXY + segment));
    }

    @Test
    public void failedSegmentDownloadIsAnsweredAtOnce() throws Exception {
        ChannelList grid = AppRun.start();
        // Every server request containing /dvr/ fails, so the proxy must answer the segment with
        // 404.
        server.failing.add("/dvr/");
        GoogleDVRPlayerActivity player = watch(grid, "haber1");
        playing(surface(player), 1);
        long asked = System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(PROXY + firstSegment()).openConnection();
        assertEquals(404, c.getResponseCode());
        assertTrue("not after the proxy's 33 s wait", System.currentTimeMillis() - asked < 10000);
    }

    @Test
    public void subscriptionChannelWithoutSubscriptionShowsAlertThatOpensStore() {
        GoogleDVRPlayerActivity player = watch(AppRun.start(), "sporplus");
        DialogFragment alert = alert(player);
        assertTrue(alert instanceof GoogleDVRPlayerActivity.SubscriptionAlertDialogFragment);
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertEquals(GoogleStoreManagerActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriberPausesSeeksAndSwitchesChannel() throws Exception {
        ChannelList grid = AppRun.start();
        // Subscribing first allows the time-shift below.
        Purchases.subscribe();
        GoogleDVRPlayerActivity player = watch(grid, "haber1");
        playing(surface(player), 1);
        View pause = player.findViewById(R.id.pause);
        pause.performClick();
        assertFalse(player.isPlaying());
        pause.performClick();
        assertTrue(player.isPlaying());

        int live = player.getCurrentPosition();
        // Rewinding makes a new media player, the second one created, after a second of
        // main-looper time.
        player.findViewById(R.id.rew5).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        playing(player, 2);
        // The rewind moves the position back 300 from where it was live.
        assertEquals(live - 300, player.getCurrentPosition());

        ListView channels = player.findViewById(R.id.channelslist);
        int i = position("sporplus");
        // The list's click handler is given only a position, so no row view is needed.
        channels.performItemClick(null, i, i);
        playing(player, 3);
        // Switching asks the server to play sporplus once and starts a third media player.
        assertEquals(1, server.count("/playchannel?channel=sporplus"));
        assertTrue(firstSegment().startsWith("/dvr/sporplus_q"));

        // the controls stay up while the seek bar is dragged, however long the drag lasts
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(player.findViewById(R.id.mediacontroller_progress));
    }

    @Test
    public void nonSubscriberTimeShiftGetsSubscriptionAlert() {
        GoogleDVRPlayerActivity player = watch(AppRun.start(), "haber1");
        playing(surface(player), 1);
        int live = player.getCurrentPosition();
        player.findViewById(R.id.rew5).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alert(player) instanceof GoogleDVRPlayerActivity.SubscriptionAlertDialogFragment);
        assertEquals(live, player.getCurrentPosition());
        // Only the first media player exists, so the refused rewind never restarted playback.
        assertEquals(1, players.size());
    }

    @Test
    public void optimisationOffGivesServerSegmentUrls() throws Exception {
        ChannelList grid = AppRun.start();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Toggling optimisation off before watching makes the playlist hold server addresses
        // instead of proxy paths.
        settings.get().findViewById(R.id.toggleOptimizationButton).performClick();
        settings.pause().stop().destroy();
        GoogleDVRPlayerActivity player = watch(grid, "haber1");
        playing(surface(player), 1);
        String segment = firstSegment();
        assertTrue(segment, segment.startsWith("https://127.0.0.1:18443/dvr/haber1_q0/"));
        // The segment address points at the server itself, so none passes through the proxy.
        assertEquals("the proxy downloads no segment", 0, server.count("/dvr/"));
        get(segment);
    }

    @Test
    public void slowDownloadsMoveToTheServerTheAnswerNames() throws Exception {
        ChannelList grid = AppRun.start();
        // Segments arrive a second late, and the low-speed threshold is set high so these
        // downloads count as slow.
        server.segmentDelayMs = 1000;
        server.lowSpeedKbps = 100000;
        GoogleDVRPlayerActivity player = watch(grid, "haber1");
        playing(surface(player), 1);
        get(PROXY + firstSegment());
        // Waits until the same segment is requested on the server's second port, which this entry
        // in requests records.
        Host.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("18444 GET /dvr/haber1_q0/")), 20000);
        // The proxy asks the server once, through /requestsc, which server to move to.
        assertEquals(1, server.count("/requestsc"));
    }

    private static int position(String chName) {
        ChannelListManager channels = ChannelListManager.getInstance(null);
        int i = 0;
        // Expects chName among the visible channels; the loop stops only on a match.
        while (!channels.getVisibleChannel(i).getChName().equals(chName)) {
            i++;
        }
        return i;
    }

    /** Taps the channel in the grid and starts the player the tap asks for. */
    private GoogleDVRPlayerActivity watch(ChannelList grid, String chName) {
        ((ViewGroup) grid.findViewById(R.id.pagedgridview)).getChildAt(position(chName)).performClick();
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so tearDown destroys it.
        ActivityController<GoogleDVRPlayerActivity> c = Robolectric.buildActivity(GoogleDVRPlayerActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        opened.add(c);
        return c.get();
    }

    /** The device creates the player's drawing surface once its window is shown. */
    private static GoogleDVRPlayerActivity surface(GoogleDVRPlayerActivity player) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.player_surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Every registered callback gets surfaceCreated, as a device would call it.
            callback.surfaceCreated(holder);
        }
        return player;
    }

    /** Waits until the app's nth media player is started, then reports its video size as a device's would. */
    private void playing(GoogleDVRPlayerActivity player, int nth) {
        Host.waitFor(() -> players.size() >= nth
                && shadowOf(players.get(nth - 1)).getState() == ShadowMediaPlayer.State.STARTED, 20000);
        // The size is reported by calling the activity's listener directly.
        player.onVideoSizeChanged(players.get(nth - 1), 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment alert(GoogleDVRPlayerActivity player) {
        // The player shows its alerts under the "dialog" tag.
        Host.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("dialog") != null, 20000);
        return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The media player's part: loads the proxy's playlist and returns its first segment address. */
    private static String firstSegment() throws IOException {
        for (String line : new String(get(PROXY + "/playlist.m3u8"), UTF_8).split("\n")) {
            // The playlist's first line not starting with # is its first segment, either a proxy
            // path or a server address depending on optimisation.
            if (!line.startsWith("#")) {
                return line;
            }
        }
        throw new AssertionError("no segment");
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure shows which fetch failed.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
