/*
 * Parses the channel XML with a SAX reader into a list of Channel records. parseChannelsXML hands
 * the stream to a ChannelsXMLHandler. The handler starts a Channel at each Channel element,
 * collects the text of each known child element and stores it in the matching field when that
 * element closes, then adds the Channel to the list when Channel closes. With onlyChannels set,
 * entries whose Type is the store channel type are left out. Channel is serializable and compares
 * by ChName ignoring case.
 */
package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelsSAXParser {

    public ChannelsSAXParser() {
    }

    /**
     * Returns null if anything in parsing throws, so a partly read document yields no channels at
     * all.
     */
    public ArrayList<Channel> parseChannelsXML(InputStream inputXMLStream, boolean onlyChannels) {
        ArrayList<Channel> channelList = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader fill in localName, which startElement matches
            // on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ChannelsXMLHandler channelsXMLHandler = new ChannelsXMLHandler();
            channelsXMLHandler.setOnlyChannels(onlyChannels);
            xr.setContentHandler(channelsXMLHandler);
            InputSource inputSource = new InputSource(inputXMLStream);
            xr.parse(inputSource);
            channelList = channelsXMLHandler.getChannelList();

        } catch (Exception ex) {
            Log.w("parseChannelsXML", ex);
        }
        return channelList;
    }

    public class ChannelsXMLHandler extends DefaultHandler {

        private ArrayList<Channel> channelList;

        Boolean inChannel = false;
        Boolean inChannelName = false;
        Boolean inChannelChName = false;
        Boolean inChannelImage = false;
        Boolean inChannelAddress = false;
        Boolean inChannelType = false;
        Boolean inChannelSubs = false;

        Channel currentChannel = null;

        /**
         * Cleared at the start of each field element and appended to in characters, because SAX
         * may deliver one element's text in several pieces.
         */
        String currentElementValue = "";
        private boolean onlyChannels = false;

        public ChannelsXMLHandler() {
            this.channelList = new ArrayList<Channel>();
        }

        public ArrayList<Channel> getChannelList() {
            return this.channelList;
        }

        public void setOnlyChannels(boolean onlyChannels) {
            this.onlyChannels = onlyChannels;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                throws SAXException {

            // Field elements must sit inside a Channel, because endElement writes into
            // currentChannel, which is null until the first Channel starts.
            if (localName.equals("Channel")) {
                this.inChannel = true;
                currentChannel = new Channel();
            } else if (localName.equals("Name")) {
                this.inChannelName = true;
                this.currentElementValue = "";
            } else if (localName.equals("ChName")) {
                this.inChannelChName = true;
                this.currentElementValue = "";
            }  else if (localName.equals("Image")) {
                this.inChannelImage = true;
                this.currentElementValue = "";
            } else if (localName.equals("Address")) {
                this.inChannelAddress = true;
                this.currentElementValue = "";
            }  else if (localName.equals("Type")) {
                this.inChannelType = true;
                this.currentElementValue = "";
            } else if (localName.equals("Subs")) {
                this.inChannelSubs = true;
                this.currentElementValue = "";
            }
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            if (name.equals("Channel")) {
                this.inChannel = false;
                // With filtering on, a Channel whose Type equals the store type ignoring case is
                // dropped. For example, Type "1" is dropped, while a missing Type or "2" is kept.
                if (this.onlyChannels) {
                    String channelType = this.currentChannel.getType();
                    if (channelType == null || !channelType.equalsIgnoreCase(Constants.STORE_CHANNEL_TYPE))
                        channelList.add(this.currentChannel);
                } else {
                    channelList.add(this.currentChannel);
                }
            } else if (name.equals("Name")) {
                this.inChannelName =  false;
                this.currentChannel.setName(this.currentElementValue);
            } else if (name.equals("ChName")) {
                this.inChannelChName = false;
                this.currentChannel.setChName(this.currentElementValue);
            } else if (name.equals("Image")) {
                this.inChannelImage = false;
                this.currentChannel.setImage(this.currentElementValue);
            } else if (name.equals("Address")) {
                this.inChannelAddress = false;
                this.currentChannel.setAddress(this.currentElementValue);
            } else if (name.equals("Type")) {
                this.inChannelType = false;
                this.currentChannel.setType(this.currentElementValue);
            } else if (name.equals("Subs")) {
                this.inChannelSubs = false;
                this.currentChannel.setSubs(this.currentElementValue);
            }
        }

        /**
         * Text is kept only while inside one of the six field elements, so whitespace between
         * elements never reaches a field.
         */
        public void characters(char ch[], int start, int length) {

            if(this.inChannelName
                    || this.inChannelChName
                    || this.inChannelImage
                    || this.inChannelAddress
                    || this.inChannelType
                    || this.inChannelSubs) {
                this.currentElementValue += new String(ch, start, length);
            }

        }
    }

    public static class Channel implements Serializable {

        /**
         * A fixed serialVersionUID keeps saved favorites files readable as long as the serialized
         * fields stay compatible.
         */
        private static final long serialVersionUID = 0L;
        private String image = null;
        private String name = null;
        private String chname = null;
        private String address = null;
        private String type = null;
        private String subs = null;
        /**
         * 0 means shown and 1 means hidden, as ChannelListManager sets and reads it.
         */
        private int invisible = 0;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getChName() {
            return chname;
        }

        public void setChName(String chname) {
            this.chname = chname;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSubs() { return subs; }

        public void setSubs(String subs) {this.subs = subs; }

        public int getInvisible() {
            return invisible;
        }

        public void setInvisible(int invisible) {this.invisible = invisible; }

        /**
         * Two channels are equal when their ChName values match ignoring case, for example "ABC"
         * and "abc". Two channels with null ChName are also equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Channel)) {
                return false;
            }
            if (this.chname != null) {
                return this.chname.equalsIgnoreCase(((Channel) obj).chname);
            } else {
                return ((Channel) obj).chname == null;
            }
        }

        @Override
        public int hashCode() {
            // Dereferences chname, so it must be set before a Channel is hashed.
            return this.chname.hashCode();
        }
    }

}
