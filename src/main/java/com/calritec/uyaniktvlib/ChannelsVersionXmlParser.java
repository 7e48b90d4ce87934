package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the list version from the saved channels XML: the text of the Version element under the
 * root, as in <Channels><Version>12</Version><Channel>...</Channel></Channels>.
 */
public class ChannelsVersionXmlParser {

    /**
     * Returns null if the file has no Version element or cannot be parsed.
     */
    public String parseVersion(InputStream inputXMLStream) {
        VersionHandler handler = new VersionHandler();
        try {
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(inputXMLStream));
        } catch (Exception ex) {
            Log.w("parseVersion", ex);
            return null;
        }
        return handler.version;
    }

    /**
     * Matches by qName, so it works with or without namespace awareness.
     */
    private static class VersionHandler extends DefaultHandler {

        String version = null;
        StringBuilder currentValue = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            if (qName.equals("Version") && version == null)
                currentValue = new StringBuilder();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("Version") && currentValue != null) {
                version = currentValue.toString();
                currentValue = null;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) {
            if (currentValue != null)
                currentValue.append(ch, start, length);
        }
    }
}
