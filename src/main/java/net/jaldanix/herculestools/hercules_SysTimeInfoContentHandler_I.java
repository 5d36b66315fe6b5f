/*
 * Turns system information replies into hercules_SysTimeInfo_I records and appends them to
 * hercules_iHerculesTools.SysTime_InfoI. The parser feeds character data into a buffer that
 * startDocument creates. Each end tag stores its trimmed text in the field that has the same name
 * as the tag. Each closing UniMSG adds a snapshot of the record to the shared list. SetParam must
 * run before parsing; otherwise endElement returns at once and nothing is stored.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_SysTimeInfoContentHandler_I implements ContentHandler {
	/**
	 * Holds the text seen since the last end tag. It is null until startDocument runs, so
	 * characters fails if it is called before that.
	 */
	private StringBuffer buf;
	private hercules_SysTimeInfo_I Info;

	public hercules_Common ptrCommon = null;

	/**
	 * Creates the working record. Calling it again partway through a message throws away any
	 * values already filled in.
	 */
	public void SetParam()
	{
		Info = new hercules_SysTimeInfo_I();
	}

	public void characters(char[] ch, int start, int length)
	throws SAXException {
		buf.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if( Info == null ) return;

		// Blank or whitespace-only text leaves the field as it was. An empty tag therefore keeps
		// the previous value, which is "" after a Reset or null before the first one.
		if ( buf.toString().trim().equals("")) {
		} else {
			String szValue = buf.toString().trim();
			if(qName.equals("NVRName"))	Info.NVRName = (szValue==null) ? "" : szValue;
			else if(qName.equals("NTP"))	Info.NTP = (szValue==null) ? "" : szValue;
			else if(qName.equals("ShowBoard"))	Info.ShowBoard = (szValue==null) ? "" : szValue;
			else if(qName.equals("ShowTime"))	Info.ShowTime = (szValue==null) ? "" : szValue;
			else if(qName.equals("ShowCH"))	Info.ShowCH = (szValue==null) ? "" : szValue;
			else if(qName.equals("DeviceID"))	Info.DeviceID = (szValue==null) ? "" : szValue;
			else if(qName.equals("DeviceIP"))	Info.DeviceIP = (szValue==null) ? "" : szValue;
			else if(qName.equals("NVRLabel"))	Info.NVRLabel = (szValue==null) ? "" : szValue;
			else if(qName.equals("Version"))	Info.Version = (szValue==null) ? "" : szValue;
			else if(qName.equals("NetType"))	Info.NetType = (szValue==null) ? "" : szValue;
			else if(qName.equals("DeviceTime"))	Info.DeviceTime = (szValue==null) ? "" : szValue;
			else if(qName.equals("CtrlPort"))	Info.CtrlPort = (szValue==null) ? "" : szValue;
			else if(qName.equals("MacAddr"))	Info.MacAddr = (szValue==null) ? "" : szValue;
			else if(qName.equals("UPNP"))	Info.UPNP = (szValue==null) ? "" : szValue;
		}

		// Clearing after every end tag keeps a parent's closing text free of its children's
		// values. For <UniMSG><NTP> on </NTP></UniMSG>, NTP gets "on" and UniMSG sees an empty
		// buffer.
		buf.setLength(0);

		if(qName.equals("UniMSG")){
			// Copies into a new object so the list entry stays unchanged when Info is reset and
			// reused for the next message. Null fields become "".
			hercules_SysTimeInfo_I	oSrvInfo = new hercules_SysTimeInfo_I();

			oSrvInfo.NVRName		= (Info.NVRName==null) ? "" : Info.NVRName;
			oSrvInfo.NTP			= (Info.NTP==null) ? "" : Info.NTP;
			oSrvInfo.ShowBoard		= (Info.ShowBoard==null) ? "" : Info.ShowBoard;
			oSrvInfo.ShowTime		= (Info.ShowTime==null) ? "" : Info.ShowTime;
			oSrvInfo.DeviceID		= (Info.DeviceID==null) ? "" : Info.DeviceID;
			oSrvInfo.ShowCH			= (Info.ShowCH==null) ? "" : Info.ShowCH;
			oSrvInfo.DeviceIP		= (Info.DeviceIP==null) ? "" : Info.DeviceIP;
			oSrvInfo.NVRLabel		= (Info.NVRLabel==null) ? "" : Info.NVRLabel;
			oSrvInfo.Version		= (Info.Version==null) ? "" : Info.Version;
			oSrvInfo.NetType		= (Info.NetType==null) ? "" : Info.NetType;
			oSrvInfo.DeviceTime		= (Info.DeviceTime==null) ? "" : Info.DeviceTime;
			oSrvInfo.CtrlPort		= (Info.CtrlPort==null) ? "" : Info.CtrlPort;
			oSrvInfo.MacAddr		= (Info.MacAddr==null) ? "" : Info.MacAddr;
			oSrvInfo.UPNP			= (Info.UPNP==null) ? "" : Info.UPNP;

			Info.Reset();

			hercules_iHerculesTools.SysTime_InfoI.add(oSrvInfo);
		}

        // drop any null entries from the list
        hercules_iHerculesTools.SysTime_InfoI.removeAll(Arrays.asList(new Object[]{null}));
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException {
	}

	public void processingInstruction(String target, String data)
	throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
		buf = new StringBuffer();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
}
