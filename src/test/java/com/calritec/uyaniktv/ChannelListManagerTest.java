/*
 * Tests ChannelListManager on channels files written directly into app storage. save builds the
 * XML, and each test resets the singletons so getInstance reads that file. names flattens a list
 * into one space-separated string for one-line assertions. The first test covers
 * UpdateChannelsList's merge, the second swapItems over a list with a hidden favourite.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** ChannelListManager's merge of a new channels file into the favourites, and its swap through hidden channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void fresh() {
        AppRun.resetSingletons();
    }

    @Test
    public void mergePutsNewSubsYesFirstKeepsPlacesAndHiddenFlagsDropsRemoved() throws IOException {
        save("a:A:NO", "b:B:NO", "c:C:YES", "d:D:NO");
        ChannelListManager manager = ChannelListManager.getInstance(app);
        // Hides b, the second favourite. The later visible-list checks show it stays hidden.
        manager.setFavoriteChannelVisible(1, false);

        save("n1:N1:YES", "A:A yeni:NO", "b:B yeni:NO", "n2:N2:NO", "c:C:YES", "n3:N3:yes");
        manager.UpdateChannelsList();
        // Trace: n3 and n1, whose Subs are YES in either case, come first with n3 ahead. A sits
        // where a was, b and c keep their places, the new NO channel n2 goes last, and d, absent
        // from the new file, is gone.
        assertEquals("n3 n1 A b c n2", names(manager.getFavoriteChannels(), true));
        // Names come from the new file, so B becomes "B yeni".
        assertEquals("N3 N1 A yeni B yeni C N2", names(manager.getFavoriteChannels(), false));
        assertEquals("n3 n1 A c n2", names(manager.getFavoriteVisibleChannels(), true));
    }

    @Test
    public void swapOfVisibleChannelsLeavesHiddenOneInPlace() throws IOException {
        save("a:A:NO", "b:B:NO", "c:C:NO", "d:D:NO");
        ChannelListManager manager = ChannelListManager.getInstance(app);
        manager.setFavoriteChannelVisible(1, false);
        // After hiding a channel, the visible list must be rebuilt before visible positions are
        // swapped.
        manager.populateVisibleFavoritesList();

        // Visible a c d: slots 0 and 1 swap a and c, giving favourites c b a d with b still at
        // index 1.
        manager.swapItems(0, 1);
        assertEquals("c b a d", names(manager.getFavoriteChannels(), true));
        assertEquals("c a d", names(manager.getFavoriteVisibleChannels(), true));
        // Visible c a d: slots 2 and 1 swap d and a, giving c d a visible and c b d a in all.
        manager.swapItems(2, 1);
        assertEquals("c b d a", names(manager.getFavoriteChannels(), true));
    }

    /** Writes the channels file start-up downloads; each channel as "chname:name:subs". */
    static void save(String... channels) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Channels><Version>1</Version>");
        for (String c : channels) {
            // Fields are split on ":", so they must hold no colon. They go into the XML unescaped,
            // so they must hold no < or &.
            String[] f = c.split(":");
            xml.append("<Channel><Name>").append(f[1]).append("</Name><ChName>").append(f[0])
                    .append("</ChName><Address>live/").append(f[0]).append("</Address><Type>0</Type><Subs>")
                    .append(f[2]).append("</Subs></Channel>");
        }
        // The same resource name the app reads, so the manager loads this file.
        String file = app.getString(R.string.channels_file_name);
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(xml.append("</Channels>").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String names(List<ChannelsSAXParser.Channel> channels, boolean chName) {
        StringBuilder s = new StringBuilder();
        for (ChannelsSAXParser.Channel c : channels) {
            // Spaces go only between items; an empty list gives "".
            s.append(s.length() > 0 ? " " : "").append(chName ? c.getChName() : c.getName());
        }
        return s.toString();
    }
}
