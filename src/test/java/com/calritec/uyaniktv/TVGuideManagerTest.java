/*
 * Tests TVGuideManager with server time pinned at today's local noon. The first test writes a
 * one-channel guide into the app's guide file and parses it. It then flattens guide items into a
 * string of bracketed day headers and name:type pairs, so a whole list is checked in one
 * assertion. The second test builds programme lists of every length from 1 to 6 and every count of
 * started programmes, then checks the binary search. Singletons are reset before and after each
 * test so the pinned clock and the parsed guide do not carry over.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.TVGuideSAXParser;
import com.calritec.uyaniktvlib.UtilsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** TVGuideManager's PREVIOUS/CURRENT/NEXT split with day headers, and its binary search for the current programme. */
@RunWith(RobolectricTestRunner.class)
public class TVGuideManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /** Today 12:00 local time, the clock the app runs on here (through the server time). */
    private final long noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();

    @Before
    public void clock() {
        AppRun.resetSingletons();
        // Pinning server time makes the manager's notion of now equal noon, which the start times
        // below are placed around.
        UtilsManager.getInstance(null).setServerTime(noon);
    }

    @After
    public void fresh() {
        AppRun.resetSingletons();
    }

    @Test
    public void rowsSplitIntoPreviousCurrentNextUnderDayHeaders() throws IOException {
        // Around today's noon: three programmes yesterday, P3 at 11:30 already on air, P4 at 13:00
        // not yet started, and P5 at 00:30 tomorrow.
        long[] starts = {at(-1, 10, 0), at(-1, 14, 0), at(-1, 23, 30), at(0, 11, 30), at(0, 13, 0), at(1, 0, 30)};
        StringBuilder xml = new StringBuilder("<TVGuide><Channel><Name>Haber 1</Name>");
        for (int i = 0; i < starts.length; i++) {
            xml.append("<Program><unixtime>").append(starts[i]).append("</unixtime><ProgramName>P").append(i)
                    .append("</ProgramName></Program>");
        }
        String file = app.getString(R.string.tvguide_file_name);
        // The guide is written straight into the file the manager reads, under the name from
        // resources.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(xml.append("</Channel></TVGuide>").toString().getBytes(StandardCharsets.UTF_8));
        }
        TVGuideManager manager = TVGuideManager.getInstance(app, "https://127.0.0.1:18443/tvguide.zip", false);
        manager.processTVGuideXML();

        // a DVR channel's 24 hours: the programme on air when they begin (P0) and all after
        assertEquals(day(-1) + " P0:PREVIOUS P1:PREVIOUS P2:PREVIOUS " + day(0) + " P3:CURRENT P4:NEXT " + day(1)
                + " P5:NEXT", rows(manager.getGuideItemsListForChannel("Haber 1", 86393000)));
        // With 0 the list begins at the current programme, so yesterday's programmes and their
        // header are dropped.
        assertEquals(day(0) + " P3:CURRENT P4:NEXT " + day(1) + " P5:NEXT",
                rows(manager.getGuideItemsListForChannel("Haber 1", 0)));
        // A channel absent from the guide gives an empty list, which rows turns into an empty
        // string.
        assertEquals("", rows(manager.getGuideItemsListForChannel("Film TV", 0)));
        assertEquals("P3", manager.getCurrentProgramForChannel("Haber 1").getName());
        assertNull(manager.getCurrentProgramForChannel("Film TV"));
    }

    @Test
    public void binarySearchFindsTheLastStartedProgramme() {
        TVGuideManager manager = TVGuideManager.getInstance(app, "https://127.0.0.1:18443/tvguide.zip", false);
        TVGuideSAXParser parser = new TVGuideSAXParser();
        for (int n = 1; n <= 6; n++) {
            // started runs from 0 (none begun) to n (all begun), covering both ends of the search.
            for (int started = 0; started <= n; started++) {
                ArrayList<TVGuideSAXParser.Program> programs = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    TVGuideSAXParser.Program p = parser.new Program();
                    // Programme i starts at noon + (i - started) h + 30 min, so index started-1
                    // began half an hour before noon and index started begins half an hour after.
                    // For n = 3 and started = 2, the starts are 10:30, 11:30 and 12:30, and index
                    // 1 is expected.
                    p.setTime(String.valueOf(noon + (i - started) * 3600 + 1800));
                    programs.add(p);
                }
                // The bounds are inclusive indices, 0 to n - 1.
                TVGuideSAXParser.Program found = manager.binarySearchCurrentProgram(programs, 0, n - 1);
                // assertSame requires the very list element, or null when nothing has started.
                assertSame(n + " programmes, " + started + " started",
                        started == 0 ? null : programs.get(started - 1), found);
            }
        }
    }

    private long at(int days, int hour, int minute) {
        // Epoch seconds for the given local day offset and time, in the JVM's default zone, as the
        // manager reads it.
        return LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private String day(int days) {
        // Header text for a day, taken from its noon, in English and bracketed the way rows
        // brackets headers.
        return "[" + new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH).format(new Date(at(days, 12, 0) * 1000)) + "]";
    }

    private String rows(ArrayList<TVGuideManager.GuideItem> items) {
        StringBuilder s = new StringBuilder();
        for (TVGuideManager.GuideItem item : items) {
            s.append(s.length() > 0 ? " " : "");
            if (item.getRowType() == TVGuideManager.RowType.HEADER_ITEM) {
                // Header text is read from the row's inflated view, since the item exposes it only
                // there.
                TextView header = item.getView(LayoutInflater.from(app), null).findViewById(R.id.separator);
                s.append('[').append(header.getText()).append(']');
            } else {
                // Programme rows print as name:type, where the type is PREVIOUS, CURRENT or NEXT.
                s.append(((TVGuideManager.ListGuideItem) item).getName()).append(':').append(item.getItemType());
            }
        }
        return s.toString();
    }
}
