/*
 * Turns date and time replies into hercules_SysTimeInfo_II records and appends each one to
 * hercules_iHerculesTools.SysTime_InfoII when its UniMSG closes. The trimmed text of each end tag
 * from Year to UTC fills the field of the same name. startDocument creates the text buffer and
 * SetParam creates the record. Without SetParam, every tag is ignored.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_SysTimeInfoContentHandler_II implements ContentHandler {
	/**
	 * Holds the text seen since the previous end tag. It is created in startDocument.
	 */
	private StringBuffer buf;
	private hercules_SysTimeInfo_II Info;

	public hercules_Common ptrCommon = null;

	public void SetParam()
	{
		Info = new hercules_SysTimeInfo_II();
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

		// Whitespace-only content, such as the newline between two closing tags, stores nothing.
		// An empty <Hour/> therefore leaves Hour unchanged.
		if ( buf.toString().trim().equals("")) {
		} else {
			String szValue = buf.toString().trim();
			if(qName.equals("Year"))	Info.Year = (szValue==null) ? "" : szValue;
			else if(qName.equals("Month"))	Info.Month = (szValue==null) ? "" : szValue;
			else if(qName.equals("Day"))	Info.Day = (szValue==null) ? "" : szValue;
			else if(qName.equals("Hour"))	Info.Hour = (szValue==null) ? "" : szValue;
			else if(qName.equals("Minute"))	Info.Minute = (szValue==null) ? "" : szValue;
			else if(qName.equals("Second"))	Info.Second = (szValue==null) ? "" : szValue;
			else if(qName.equals("TimeZone"))	Info.TimeZone = (szValue==null) ? "" : szValue;
			else if(qName.equals("NTPURL"))	Info.NTPURL = (szValue==null) ? "" : szValue;
			else if(qName.equals("UTC"))	Info.UTC = (szValue==null) ? "" : szValue;
		}

		// The buffer is cleared after every end tag. For <Hour> 7 </Hour> it holds " 7 " plus any
		// whitespace since the previous tag, and trim leaves "7".
		buf.setLength(0);

		if(qName.equals("UniMSG")){
			// A separate copy goes into the list because Info is reset and refilled for the next
			// UniMSG. Fields still null on the first message become "".
			hercules_SysTimeInfo_II	oSrvInfo = new hercules_SysTimeInfo_II();

			oSrvInfo.Year		= (Info.Year==null) ? "" : Info.Year;
			oSrvInfo.Month		= (Info.Month==null) ? "" : Info.Month;
			oSrvInfo.Day		= (Info.Day==null) ? "" : Info.Day;
			oSrvInfo.Hour		= (Info.Hour==null) ? "" : Info.Hour;
			oSrvInfo.Minute		= (Info.Minute==null) ? "" : Info.Minute;
			oSrvInfo.Second		= (Info.Second==null) ? "" : Info.Second;
			oSrvInfo.TimeZone	= (Info.TimeZone==null) ? "" : Info.TimeZone;
			oSrvInfo.NTPURL	= (Info.NTPURL==null) ? "" : Info.NTPURL;
			oSrvInfo.UTC		= (Info.UTC==null) ? "" : Info.UTC;

			Info.Reset();

			hercules_iHerculesTools.SysTime_InfoII.add(oSrvInfo);
		}

        // drop any null entries from the list
        hercules_iHerculesTools.SysTime_InfoII.removeAll(Arrays.asList(new Object[]{null}));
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
