/*
 * Checks when the channel grid downloads the TV guide zip. A fresh start fetches it once, and the
 * parsed guide covers Haber 1 but not Cocuk TV. Coming back from the player inside six hours
 * fetches nothing. Once server time is past six hours, the next return fetches again. A transfer
 * cut short still counts as a fetch but leaves the earlier guide usable.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UtilsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.StandInServer;

/** The TV guide zip is fetched at start, unzipped and parsed, and fetched again only after 6 hours. */
@RunWith(RobolectricTestRunner.class)
public class TVGuideDownloadTest {

    @Test
    public void guideZipParsedAndFetchedAtMostEverySixHours() {
        AppRun.resetSingletons();
        StandInServer server = StandInServer.start();
        // Resetting clears the request counts, so the first assertion sees only this start's
        // fetch.
        server.reset();
        Host.giveDeviceId(RuntimeEnvironment.getApplication());
        ActivityController<ChannelList> grid = Robolectric.buildActivity(ChannelList.class).setup();
        Host.settle();
        assertEquals(1, server.count("/tvguide.zip"));
        TVGuideManager guide = TVGuideManager.getInstance(grid.get(), null, false);
        assertTrue(guide.isTVGuideExistForChannel("Haber 1"));
        assertFalse(guide.isTVGuideExistForChannel("Cocuk TV"));

        backFromPlayer(grid);
        assertEquals(1, server.count("/tvguide.zip"));

        // 6 * 3600 + 60 = 21660 s, one minute past the six-hour limit since the first fetch.
        UtilsManager.getInstance(null).setServerTime(StandInServer.now() + 6 * 3600 + 60);
        backFromPlayer(grid);
        assertEquals(2, server.count("/tvguide.zip"));

        // a download that breaks off halfway keeps the guide there is
        server.guideCutShort = true;
        // Twelve hours and two minutes is more than six hours after the second fetch at six hours
        // one minute, so a third fetch is due.
        UtilsManager.getInstance(null).setServerTime(StandInServer.now() + 12 * 3600 + 120);
        backFromPlayer(grid);
        assertEquals(3, server.count("/tvguide.zip"));
        assertTrue(guide.isTVGuideExistForChannel("Haber 1"));
        grid.pause().stop().destroy();
    }

    /** The user watches the first channel and comes back to the grid. */
    private static void backFromPlayer(ActivityController<ChannelList> grid) {
        ((ViewGroup) grid.get().findViewById(R.id.pagedgridview)).getChildAt(0).performClick();
        // The grid's return path; the fetch check runs somewhere in this sequence, as the rising
        // counts show.
        grid.pause().stop().restart().start().resume();
        Host.settle();
    }
}
