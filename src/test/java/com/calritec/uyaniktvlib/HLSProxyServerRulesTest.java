/*
 * Robolectric tests of the rules inside HLSProxyServer: how a seek offset maps to a playlist
 * index, how the generated four-key playlist window moves with elapsed time, with pause and with
 * playlist updates, which end of the segment cache is evicted, and how download speed is averaged.
 * Each test gets a fresh proxy from setUp. It drives the proxy's inner PlaylistManager or
 * DownloadManager directly by setting their fields, and tearDown stops the proxy afterwards.
 */
package com.calritec.uyaniktvlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HLSProxyServer's playlist window, its segment cache eviction and its download speed figure. */
@RunWith(RobolectricTestRunner.class)
public class HLSProxyServerRulesTest {

    /**
     * Activity the proxy is built on; it also receives the proxy's errors and ignores them.
     */
    public static class Player extends Activity implements HLSProxyServer.ProxyListener {
        @Override
        public void onProxyError(int httpErrorCode) {
        }
    }

    private HLSProxyServer proxy;

    @Before
    public void setUp() throws IOException {
        proxy = new HLSProxyServer(Robolectric.buildActivity(Player.class).setup().get(), 2000, 40, "prefs");
        proxy.mServerOptimisation = false;
    }

    @After
    public void tearDown() {
        proxy.stop();
    }

    /** A playlist of keys 100..1000, 10 s each, sought to the given position. */
    private HLSProxyServer.PlaylistManager playlist(int seek) {
        HLSProxyServer.PlaylistResponse r = proxy.new PlaylistResponse();
        r.stream = "haber1_q0";
        r.td = 10;
        r.start = 100;
        r.end = 1000;
        // The manager is also stored in the proxy, whose isPlayingLive the tests check after
        // seeking this manager.
        return proxy.mPlaylistManager = proxy.new PlaylistManager(r, seek);
    }

    @Test
    public void seekCountsBackFromLiveAndCurrentPosInvertsIt() {
        // Seeking 330 s back from live lands on key 970. Any offset of -30 s or later ends at key
        // 995 and counts as live. A far earlier offset stops at 102, two keys after the start.
        HLSProxyServer.PlaylistManager pm = playlist(-330);
        assertEquals(970, pm.mPlaylistIndex);
        assertEquals(-330, pm.currentPos());
        assertFalse(proxy.isPlayingLive());
        for (int live : new int[] {-30, 0, 45}) {
            pm.seek(live);
            assertEquals(995, pm.mPlaylistIndex);
            assertEquals(-80, pm.currentPos());
            assertTrue(proxy.isPlayingLive());
        }
        pm.seek(-100000);
        assertEquals(102, pm.mPlaylistIndex);
    }

    @Test
    public void playlistWindowFollowsTimeAtMostThreeKeysAndStaysInRange() {
        HLSProxyServer.PlaylistManager pm = playlist(-330);
        // Moving the start time back 35 s stands for 35 s of playback, which is 3.5 keys of 10 s,
        // so the window moves from 970 to 973.
        pm.mStartTime -= 35000;
        String p = pm.generatePlaylist();
        assertTrue(p, p.contains("#EXT-X-MEDIA-SEQUENCE:973\n"));
        assertEquals(Arrays.asList(973, 974, 975, 976), keys(p));
        // A further 100 s still moves the window only three keys, from 973 to 976.
        pm.mStartTime -= 100000;
        assertEquals(Arrays.asList(976, 977, 978, 979), keys(pm.generatePlaylist()));

        pm.seek(-30);
        pm.mStartTime -= 35000;
        // From 995 the window would reach 998..1001, but it stops at the last key, 1000.
        assertEquals(Arrays.asList(997, 998, 999, 1000), keys(pm.generatePlaylist()));
        // While paused, the window stays at the seek position, 970, even though time has passed.
        proxy.mPaused = true;
        pm.seek(-330);
        pm.mStartTime -= 35000;
        assertEquals(Arrays.asList(970, 971, 972, 973), keys(pm.generatePlaylist()));

        HLSProxyServer.PlaylistResponse later = proxy.new PlaylistResponse();
        later.stream = "haber1_q0";
        later.td = 10;
        later.start = 990;
        later.end = 1010;
        pm.updatePlaylist(later);
        // A later playlist starting at 990 pulls the index up to 992, two keys after its start. An
        // earlier start does not pull the index back.
        assertEquals(992, pm.mPlaylistIndex);
        later.start = 900;
        pm.updatePlaylist(later);
        assertEquals(992, pm.mPlaylistIndex);
    }

    @Test
    public void cacheEvictsTheEndFarthestFromTheNextKeyAndKeepsOne() {
        HLSProxyServer.DownloadManager dm = proxy.new DownloadManager();
        for (int key = 10; key <= 20; key++) {
            HLSProxyServer.DownloadManager.DownloadItem item = dm.new DownloadItem("", key);
            item.sizeInKB = 100;
            dm.mCache.put(key, item);
        }
        dm.mCacheSizeInKB = 1100;
        dm.mMaxCacheSizeInKB = 1000;
        // The cache holds eleven 100 KB items, keys 10..20, over a 1000 KB limit. With next key 18
        // the low end is farthest, so 10 and 11 go, leaving 900 KB.
        dm.cleanupCache(18);
        assertEquals(900, dm.mCacheSizeInKB);
        assertEquals(12, dm.mCache.keyAt(0));
        dm.mMaxCacheSizeInKB = 800;
        // With next key 12 the high end is farthest, so 20 and 19 go, leaving 700 KB.
        dm.cleanupCache(12);
        assertEquals(700, dm.mCacheSizeInKB);
        assertEquals(18, dm.mCache.keyAt(dm.mCache.size() - 1));
        dm.mMaxCacheSizeInKB = 0;
        // Even a zero limit leaves one item.
        dm.cleanupCache(15);
        assertEquals(1, dm.mCache.size());
    }

    @Test
    public void speedIsKilobitsPerSecondOverTheLastMinuteAndKeptWithoutSamples() {
        HLSProxyServer.DownloadManager dm = proxy.new DownloadManager();
        long now = UtilsManager.currentTimeMillis();
        dm.mSpeedSampleList.add(dm.new SpeedSample(now - 61000, 9999, 1));
        dm.mSpeedSampleList.add(dm.new SpeedSample(now, 512, 2000));
        // The 61 s old sample is dropped. 512 KB in 2000 ms is 4096 kbit over 2 s, which is 2048
        // kbit/s.
        assertEquals(2048, dm.calculateSpeed());
        assertEquals(1, dm.mSpeedSampleList.size());
        dm.mSpeedSampleList.clear();
        // With no samples left, the last speed is kept.
        assertEquals(2048, dm.calculateSpeed());
    }

    private static List<Integer> keys(String playlist) {
        List<Integer> keys = new ArrayList<>();
        // Collects the segment keys of the URIs in playlist order.
        Matcher m = Pattern.compile("/dvr/haber1_q0/(\\d+)\\.ts").matcher(playlist);
        while (m.find()) {
            keys.add(Integer.valueOf(m.group(1)));
        }
        return keys;
    }
}
