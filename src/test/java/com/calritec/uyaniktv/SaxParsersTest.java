/*
 * Runs the four SAX parsers on in-memory UTF-8 XML. Text containing entities such as &amp; can
 * arrive in several character events, so the expected values check that each parser joins those
 * pieces. Missing elements must come back as null fields or empty lists, and broken or truncated
 * documents make each parse method return null instead of partial data.
 */
package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calritec.uyaniktvlib.ChannelsSAXParser;
import com.calritec.uyaniktvlib.MessageSAXParser;
import com.calritec.uyaniktvlib.TVGuideSAXParser;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The four SAX parsers on good XML (text split by entities, missing elements) and on broken XML. */
@RunWith(RobolectricTestRunner.class)
public class SaxParsersTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    @Test
    public void channels() {
        // Three channels: the first has every field, the second has Type 1, and the third has no
        // Type at all.
        String xml = HEAD + "<Channels><Version>7</Version>\n"
                + "<Channel><Name>Haber &amp; Spor</Name><ChName>haber</ChName><Image>h.png</Image>"
                + "<Address>DVR/haber</Address><Type>0</Type><Subs>YES</Subs></Channel>\n"
                + "<Channel><Name>Mağaza</Name><ChName>magaza</ChName><Type>1</Type></Channel>\n"
                + "<Channel><Name>Yeni</Name><ChName>yeni</ChName></Channel></Channels>";
        // With false, all three channels are returned, in document order.
        ArrayList<ChannelsSAXParser.Channel> all = new ChannelsSAXParser().parseChannelsXML(in(xml), false);
        assertEquals(3, all.size());
        ChannelsSAXParser.Channel c = all.get(0);
        // All six fields joined with "|" in one comparison. "&amp;" in the name must come back as
        // "&".
        assertEquals("Haber & Spor|haber|h.png|DVR/haber|0|YES", c.getName() + "|" + c.getChName() + "|"
                + c.getImage() + "|" + c.getAddress() + "|" + c.getType() + "|" + c.getSubs());
        assertEquals("Mağaza", all.get(1).getName());
        ArrayList<ChannelsSAXParser.Channel> channels = new ChannelsSAXParser().parseChannelsXML(in(xml), true);
        // With true, the Type 1 channel is dropped but the one without a Type is kept, so "yeni"
        // moves to index 1.
        assertEquals(2, channels.size());
        assertEquals("yeni", channels.get(1).getChName());
        // An unclosed element gives null, not a partial list.
        assertNull(new ChannelsSAXParser().parseChannelsXML(in(HEAD + "<Channels><Channel><Name>x</Channels>"), true));
    }

    @Test
    public void message() {
        MessageSAXParser.MessageInfo info = new MessageSAXParser().parseMessageXML(in(HEAD
                + "<Messages><Message>Yeni &lt;kanal&gt; eklendi</Message>"
                + "<AdViewUrl>https://a/ad?x=1&amp;y=2</AdViewUrl></Messages>"));
        // &lt; and &gt; are decoded inside the message text.
        assertEquals("Yeni <kanal> eklendi", info.getUserMessage());
        assertEquals("https://a/ad?x=1&y=2", info.getAdViewUrl());
        info = new MessageSAXParser().parseMessageXML(in(HEAD + "<Messages><Message>Merhaba</Message></Messages>"));
        assertEquals("Merhaba", info.getUserMessage());
        // A document without AdViewUrl still parses, with a null ad URL.
        assertNull(info.getAdViewUrl());
        // A mismatched end tag makes the whole parse return null.
        assertNull(new MessageSAXParser().parseMessageXML(in(HEAD + "<Messages><Message>x</Messages>")));
    }

    @Test
    public void tvGuide() {
        ArrayList<TVGuideSAXParser.ChannelGuide> guide = new TVGuideSAXParser().parseTVGuide(in(HEAD + "<TVGuide>\n"
                + "<Channel><Name>Haber 1</Name>"
                + "<Program><unixtime>1000</unixtime><ProgramName>Ana &amp; Haber</ProgramName></Program>"
                + "<Program><unixtime>2800</unixtime><ProgramName>Belgesel</ProgramName></Program></Channel>\n"
                + "<Channel><Name>Film TV</Name></Channel></TVGuide>"));
        // Two channel guides, one per Channel element, in order.
        assertEquals(2, guide.size());
        assertEquals("Haber 1", guide.get(0).getName());
        ArrayList<TVGuideSAXParser.Program> programs = guide.get(0).getProgramsList();
        // Program times come back as the unixtime text, for example "1000".
        assertEquals("1000 Ana & Haber, 2800 Belgesel", programs.get(0).getTime() + " " + programs.get(0).getName()
                + ", " + programs.get(1).getTime() + " " + programs.get(1).getName());
        assertEquals("Film TV", guide.get(1).getName());
        // A channel without Program elements gets an empty list, not null.
        assertEquals(0, guide.get(1).getProgramsList().size());
        // A document cut off inside a Program returns null.
        assertNull(new TVGuideSAXParser().parseTVGuide(in(HEAD + "<TVGuide><Channel><Name>A</Name><Program>")));
    }

    @Test
    public void version() {
        // The five %s slots fill, in order, the SKU suffix, the image name, the price digits, the
        // title and the numeric type.
        String product = "<Product><SKU>abonelik_%s</SKU><Image>%s.png</Image><Price>₺%s</Price>"
                + "<Title>%s &amp; HD</Title><Type>%s</Type></Product>\n";
        String xml = HEAD + "<VersionInfo><Version>1.2</Version>"
                + "<ChannelsURL>https://h/channels.xml?a=1&amp;b=2</ChannelsURL>"
                + "<UserMessage>Merhaba</UserMessage><AppUrl>https://h/app</AppUrl>\n<Products>\n"
                + String.format(product, "1ay", "a", "49,99", "1 Ay", "1")
                + String.format(product, "1yil", "b", "449,99", "1 Yıl", "2") + "</Products><ProductsBox>"
                + String.format(product, "kutu", "k", "9", "Kutu", "3") + "</ProductsBox></VersionInfo>";
        VersionCurrentSAXParser.VersionInfo info = new VersionCurrentSAXParser().parseVersionCurrentXML(in(xml));
        assertEquals("1.2|https://h/channels.xml?a=1&b=2|Merhaba|https://h/app", info.getVersion() + "|"
                + info.getChannelsUrl() + "|" + info.getUserMessage() + "|" + info.getAppUrl());
        // Only the two Products entries go into getProducts; the ProductsBox entry goes into the
        // box list.
        assertEquals(2, info.getProducts().size());
        VersionCurrentSAXParser.Product p = info.getProducts().get(1);
        assertEquals("abonelik_1yil|b.png|₺449,99|1 Yıl & HD|2", p.getSKU() + "|" + p.getImage() + "|" + p.getPrice()
                + "|" + p.getTitle() + "|" + p.getType());
        assertEquals("abonelik_kutu", info.getBoxProductList().get(0).getSKU());
        // A non-numeric Type makes the whole parse return null, so Type is read as a number.
        assertNull(new VersionCurrentSAXParser().parseVersionCurrentXML(in(xml.replace("<Type>2<", "<Type>iki<"))));
        // A document cut off after the version returns null.
        assertNull(new VersionCurrentSAXParser().parseVersionCurrentXML(in(HEAD + "<VersionInfo><Version>1")));
    }

    private static InputStream in(String xml) {
        // The string is encoded as UTF-8 to match the encoding declared in HEAD, so Turkish
        // letters and the ₺ sign survive.
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
