/*
 * Parses a message XML document with SAX into a MessageInfo that holds a user message and an ad
 * view URL. The handler collects the text inside Message and AdViewUrl elements and stores it when
 * each element closes, so a later element of the same name overwrites an earlier one.
 * parseMessageXML returns null if parsing throws. Otherwise it returns a MessageInfo whose fields
 * stay null for elements that never appeared.
 */
package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MessageSAXParser {

    public MessageInfo parseMessageXML(InputStream inputXMLStream) {

        MessageInfo messageInfo = null;
        Log.w("parseMessageXML", "Start");
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader fill in localName, which startElement matches
            // on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            MessageXMLHandler messageXMLHandler = new MessageXMLHandler();
            xr.setContentHandler(messageXMLHandler);
            InputSource inputSource = new InputSource(inputXMLStream);
            xr.parse(inputSource);
            Log.w("parseMessageXML", "Parse");
            // Taken only after parse returns normally, so a failure anywhere leaves messageInfo
            // null.
            messageInfo = messageXMLHandler.getMessageInfo();

        } catch (Exception ex) {
           Log.w("parseMessageXML", ex);
        }
        return messageInfo;
    }

    public class MessageXMLHandler extends DefaultHandler {

        Boolean inUserMessage = false;
        Boolean inAdViewUrl = false;

        MessageInfo messageInfo = null;

        /**
         * Reset when each tracked element starts and appended to in characters, because SAX may
         * split one element's text across several calls.
         */
        String currentElementValue = "";

        public MessageXMLHandler() {
            this.messageInfo = new MessageInfo();
        }

        public MessageInfo getMessageInfo() {
            return this.messageInfo;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                throws SAXException {

            // Element names are matched exactly, including case, and any other element is ignored.
            if (localName.equals("Message")) {
                this.inUserMessage = true;
                this.currentElementValue = "";
            } else if (localName.equals("AdViewUrl")) {
                this.inAdViewUrl = true;
                this.currentElementValue = "";
            }
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            if (name.equals("Message")) {
                this.inUserMessage =  false;
                this.messageInfo.setUserMessage(this.currentElementValue);
            } else if (name.equals("AdViewUrl")) {
                this.inAdViewUrl = false;
                this.messageInfo.setAdViewUrl(this.currentElementValue);
            }
        }

        public void characters(char ch[], int start, int length) {

            // Text outside the two tracked elements, such as whitespace between tags, is
            // discarded.
            if(this.inUserMessage || this.inAdViewUrl) {
                this.currentElementValue += new String(ch, start, length);
            }

        }
    }

    /**
     * Plain holder for the two parsed values, each null until its element is seen.
     */
    public static class MessageInfo {
        private String userMessage = null;
        private String adViewUrl = null;

        public String getUserMessage() {
            return userMessage;
        }

        public void setUserMessage(String userMessage) {
            this.userMessage = userMessage;
        }

        public String getAdViewUrl() {
            return adViewUrl;
        }

        public void setAdViewUrl(String adViewUrl) {
            this.adViewUrl = adViewUrl;
        }
    }

}
