/*
 * Tests the TV guide list opened from drawer entry 3 and the detailed guide it leads to. Expected
 * values come from savedGuide, which reads the guide XML the app saved with regexes, independently
 * of the app's parser. Each channel maps to a TreeMap from start time to name, so floorEntry(now)
 * is the programme on air. The first test checks each channel row's current programme, then the
 * Watch and Details buttons. The second checks the detailed list's day headers, marking,
 * subscriber-only playback of past programmes, and the alert for a channel without programmes.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The TV guide list from the drawer and the detailed guide it opens, checked against the guide file saved. */
@RunWith(RobolectricTestRunner.class)
public class TVGuideTest {

    /**
     * Intent extras every started activity must carry, compared in assertChannel.
     */
    private static final String PLAYER = GoogleDVRPlayerActivity.class.getName();
    private static final String URL = "com.calritec.uyaniktv.CHANNEL_URL";
    private static final String NAME = "com.calritec.uyaniktv.CHANNEL_NAME";
    private static final String GUIDE = "com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME";

    @Test
    public void channelsWithGuideShowCurrentProgrammeWatchAndDetails() throws IOException {
        GoogleTVGuideViewActivity guide = openGuide(AppRun.start());
        Map<String, TreeMap<Long, String>> saved = savedGuide(guide);
        ListView list = guide.findViewById(R.id.tvguidelist);
        String[] names = {"Haber 1", "Spor Plus", "Film TV", "Muzik TV"};
        assertEquals(names.length, list.getChildCount());
        // Seconds, to match the unixtime keys of the saved guide.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < names.length; i++) {
            // floorEntry picks the latest start at or before now. With starts at 11:00 and 12:30
            // and now at 12:00, the 11:00 programme is current.
            Map.Entry<Long, String> current = saved.get(names[i]).floorEntry(now);
            assertEquals(current.getValue(), text(list.getChildAt(i), R.id.titleProgram));
            assertEquals(hourMinute(current.getKey()), text(list.getChildAt(i), R.id.titleTime));
        }
        list.getChildAt(0).findViewById(R.id.button_watch).performClick();
        // Watch on Haber 1 opens the DVR player with the DVR path. Details on Film TV passes its
        // live path instead.
        assertChannel(shadowOf(guide).getNextStartedActivity(), PLAYER, "DVR/haber1", "haber1", "Haber 1");
        list.getChildAt(2).findViewById(R.id.button_details).performClick();
        assertChannel(shadowOf(guide).getNextStartedActivity(), GoogleTVGuideDetailedViewActivity.class.getName(),
                "live/filmtv", "filmtv", "Film TV");
    }

    @Test
    public void dayHeadersCurrentMarkedPastTapPlaysForSubscriberOnlyNoProgrammesCloses() throws IOException {
        ChannelList channels = AppRun.start();
        GoogleTVGuideViewActivity guide = openGuide(channels);
        ListView channelRows = guide.findViewById(R.id.tvguidelist);
        channelRows.getChildAt(0).findViewById(R.id.button_details).performClick();
        // The details intent is kept so the same screen can be reopened after subscribing.
        Intent details = shadowOf(guide).getNextStartedActivity();
        GoogleTVGuideDetailedViewActivity detailed = open(details);

        // a DVR channel lists the programme on air 24 hours ago and all after it, a header before each day
        TreeMap<Long, String> programmes = savedGuide(guide).get("Haber 1");
        long now = System.currentTimeMillis() / 1000;
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH);
        List<String> expected = new ArrayList<>();
        String day = null;
        // Starts from the programme on air 86393 s before now and takes all later ones. A day
        // string is added whenever it changes, mirroring the header rows.
        for (Map.Entry<Long, String> p : programmes.tailMap(programmes.floorKey(now - 86393), true).entrySet()) {
            String d = dayFormat.format(new Date(p.getKey() * 1000));
            if (!d.equals(day)) {
                expected.add(day = d);
            }
            expected.add(hourMinute(p.getKey()) + " " + p.getValue());
        }
        ListView list = detailed.findViewById(R.id.tvguidelist);
        ListAdapter rows = list.getAdapter();
        List<String> shown = new ArrayList<>();
        Map<Integer, Integer> colours = new HashMap<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Building each row from the adapter reaches rows that are off screen, which list
            // children would not include.
            View row = rows.getView(i, null, list);
            TextView name = row.findViewById(R.id.list_content_name);
            // Header rows have no list_content_name, so they are read by their separator text
            // instead.
            shown.add(name == null ? text(row, R.id.separator)
                    : text(row, R.id.list_content_time) + " " + name.getText());
            if (name != null) {
                // Counts how many programme rows share each text colour.
                colours.merge(name.getCurrentTextColor(), 1, Integer::sum);
            }
        }
        assertEquals(expected, shown);
        int current = shown.indexOf(hourMinute(programmes.floorKey(now)) + " " + programmes.floorEntry(now).getValue());
        TextView currentName = rows.getView(current, null, list).findViewById(R.id.list_content_name);
        // The current programme's colour must occur on exactly one row, so no other row shares its
        // marking.
        assertEquals("current programme marked alone", 1, (int) colours.get(currentName.getCurrentTextColor()));

        // The row above current, stepping over a day header if one sits between. For example,
        // current at 5 with a header at 4 gives past = 3.
        int past = current - 1 - (rows.getView(current - 1, null, list).findViewById(R.id.separator) != null ? 1 : 0);
        assertTrue(rows.isEnabled(past));
        list.performItemClick(rows.getView(past, null, list), past, past);
        // Without a subscription, tapping a past programme only shows the subscription alert and
        // starts nothing.
        assertEquals(detailed.getString(R.string.subscription_error), AppRun.alert());
        assertNull(shadowOf(detailed).getNextStartedActivity());

        // Cocuk TV has no programmes in the saved guide, so the screen shows its no-programmes
        // alert.
        Intent noGuide = new Intent(channels, GoogleTVGuideDetailedViewActivity.class)
                .putExtra(URL, "live/cocuktv").putExtra(NAME, "cocuktv").putExtra(GUIDE, "Cocuk TV");
        GoogleTVGuideDetailedViewActivity empty = open(noGuide);
        assertEquals(empty.getString(R.string.tvguide_no_programs), AppRun.alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the button's handler, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        Purchases.subscribe();
        // Same intent, same rows, so the index past still names the same programme.
        detailed = open(details);
        list = detailed.findViewById(R.id.tvguidelist);
        list.performItemClick(list.getAdapter().getView(past, null, list), past, past);
        Intent play = shadowOf(detailed).getNextStartedActivity();
        assertChannel(play, PLAYER, "DVR/haber1", "haber1", "Haber 1");
        // lowerKey of the current start is the previous programme's start, which is the one at row
        // past.
        long start = programmes.lowerKey(programmes.floorKey(now));
        long offset = play.getLongExtra("com.calritec.uyaniktv.CHANNEL_START_TIME", 0);
        long ago = System.currentTimeMillis() / 1000 - start;
        // The extra is negative, seconds back from now. A programme begun 1800 s ago gives about
        // -1800, so offset + ago is near zero, with 2 s of slack for elapsed time.
        assertTrue("starts at the programme: " + offset, Math.abs(offset + ago) <= 2);
    }

    private static GoogleTVGuideViewActivity openGuide(ChannelList channels) {
        Intent intent = AppRun.drawer(channels, 3);
        assertEquals(GoogleTVGuideViewActivity.class.getName(), intent.getComponent().getClassName());
        GoogleTVGuideViewActivity guide =
                Robolectric.buildActivity(GoogleTVGuideViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    private static GoogleTVGuideDetailedViewActivity open(Intent intent) {
        return Robolectric.buildActivity(GoogleTVGuideDetailedViewActivity.class, intent).setup().get();
    }

    private static void assertChannel(Intent intent, String activity, String url, String name, String guide) {
        assertEquals(activity, intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(URL));
        assertEquals(name, intent.getStringExtra(NAME));
        assertEquals(guide, intent.getStringExtra(GUIDE));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String hourMinute(long unixSeconds) {
        // Hour and minute in the JVM's default zone, the same format the rows show.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(unixSeconds * 1000));
    }

    /** The unzipped guide the app saved, read here on its own: channel name to programme start and name. */
    private static Map<String, TreeMap<Long, String>> savedGuide(Context context) throws IOException {
        String xml = new String(Files.readAllBytes(new File(context.getFilesDir(), "tvguide.xml").toPath()),
                StandardCharsets.UTF_8);
        Map<String, TreeMap<Long, String>> guide = new HashMap<>();
        // Each chunk after a <Channel> holds one channel; chunks without a <Name> are skipped.
        for (String channel : xml.split("<Channel>")) {
            Matcher name = Pattern.compile("<Name>(.*?)</Name>").matcher(channel);
            // The pattern needs <unixtime> directly followed by <ProgramName>, with no whitespace
            // between them.
            Matcher p = Pattern.compile("<unixtime>(\\d+)</unixtime><ProgramName>(.*?)</ProgramName>").matcher(channel);
            if (name.find()) {
                TreeMap<Long, String> programmes = new TreeMap<>();
                while (p.find()) {
                    // A repeated start time keeps the name that comes last.
                    programmes.put(Long.parseLong(p.group(1)), p.group(2));
                }
                guide.put(name.group(1), programmes);
            }
        }
        return guide;
    }
}
