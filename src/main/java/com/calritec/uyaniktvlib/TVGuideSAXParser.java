/*
 * Turns guide XML into a list of channels, each holding its programs in document order, with a
 * streaming SAX handler. parseTVGuide builds a namespace-aware reader, attaches a fresh
 * TvGuideXMLHandler and returns the list that handler fills as Channel, Name, Program, unixtime
 * and ProgramName elements open and close. Text is gathered only inside the three text elements
 * and stored on the open channel or program when the element ends. Any parse error yields null
 * rather than a partial list.
 */
package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TVGuideSAXParser {
	
	/**
	 * Expects Channel to hold Name and Program, and Program to hold unixtime and ProgramName; a
	 * child met before its parent has ever opened hits a null object and aborts the parse.
	 */
	public class TvGuideXMLHandler extends DefaultHandler {
		
		Boolean inChannel, inChannelName, inProgram, inProgramTime, inProgramName;
		ChannelGuide currentChannelGuide = null;
		Program currentProgramValue = null;
		private ArrayList<ChannelGuide> channelGuidesList;
		String currentElementValue;
		
		public TvGuideXMLHandler() {
			inChannel = false;
			inChannelName = false;
			inProgram = false;
			inProgramTime = false;
			inProgramName = false;
			currentChannelGuide = null;
			currentProgramValue = null;
			currentElementValue = "";
			channelGuidesList = new ArrayList<ChannelGuide>();
		}
		
		public ArrayList<ChannelGuide> getChannelGuideList() {
			return this.channelGuidesList;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Matching uses localName, which is filled because the factory is namespace-aware, so
			// element prefixes do not matter.
			if (localName.equals("Channel")) {
				inChannel = true;
				currentChannelGuide = new ChannelGuide();
			} else if(localName.equals("Name")) {
				inChannelName = true;
				// Each text element starts from empty so the previous element's text is not
				// carried over.
				currentElementValue = "";
			} else if(localName.equals("Program")) {
				inProgram = true;
				currentProgramValue = new Program();
			} else if(localName.equals("unixtime")) {
				inProgramTime = true;
				currentElementValue = "";
			} else if(localName.equals("ProgramName")) {
				inProgramName = true;
				currentElementValue = "";
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("Channel")) {
				inChannel = false;
				channelGuidesList.add(currentChannelGuide);
			} else if(localName.equals("Name")) {
				inChannelName = false;
				currentChannelGuide.setName(currentElementValue);
			} else if(localName.equals("Program")) {
				inProgram = false;
				currentChannelGuide.addProgram(currentProgramValue);
			} else if(localName.equals("unixtime")) {
				inProgramTime = false;
				currentProgramValue.setTime(currentElementValue);
			} else if(localName.equals("ProgramName")) {
				inProgramName = false;
				currentProgramValue.setName(currentElementValue);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one element's text over several calls, so chunks are appended; text
			// outside the three elements, such as whitespace between tags, is ignored.
			if(inChannelName || inProgramTime || inProgramName) {
				currentElementValue += new String(ch, start, length);
			}
		}

	}

	/**
	 * A fresh handler per call keeps parses independent; failure of the factory, reader or
	 * document returns null.
	 */
	public ArrayList<ChannelGuide> parseTVGuide(InputStream inputStream) {
		ArrayList<ChannelGuide> channelGuidesList = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support switching these features; parse with its defaults
			}
			TvGuideXMLHandler myXMLHandler = new TvGuideXMLHandler();
			xr.setContentHandler(myXMLHandler);
			xr.parse(new InputSource(inputStream));
			channelGuidesList = myXMLHandler.getChannelGuideList();
		} catch (Exception e) {
			Log.w("parseTVGuide", e);
		}
		return channelGuidesList;
	}

	/**
	 * Programs in the order they appear in the file; the manager's searches rely on that being
	 * ascending start order.
	 */
	public class ChannelGuide {
		String name = null;
		private ArrayList<Program> programsList = new ArrayList<Program>();

		public String getName() {
			return name;
		}

		public void setName(String aName) {
			name = aName;
		}
		
		public ArrayList<Program> getProgramsList() {
			return programsList;
		}

		public void addProgram(Program aProgram) {
			programsList.add(aProgram);
		}
	}
	
	/**
	 * time keeps the unixtime text as read, Unix seconds in string form; both fields stay null
	 * when their elements are absent.
	 */
	public class Program {
		String time = null;
		String name = null;

		public String getTime() {
			return time;
		}

		public void setTime(String aTime) {
			time = aTime;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String aName) {
			name = aName;
		}
	}
}
