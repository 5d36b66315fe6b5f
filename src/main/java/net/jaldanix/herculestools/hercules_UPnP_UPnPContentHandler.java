/*
 * Fills a working hercules_UPnPInfo_UPnP from the IP, Mac and DeviceKey elements of each UniMSG as
 * a SAX handler. Each closing UniMSG appends a copy to the shared static list. characters gathers
 * text, and each endElement assigns the trimmed text to the matching field before emptying buf.
 * The outer Data end tag finds only whitespace and adds nothing. SetParam must run before parsing.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds one hercules_UPnPInfo_UPnP per UniMSG element and appends a copy to the static list
 * hercules_iHerculesTools.UPnP_UPnP. This class never clears that list. The reply holds one
 * UniMSG per device inside an outer Data element.
 */
public class hercules_UPnP_UPnPContentHandler implements ContentHandler{
	private StringBuffer buf;
	/**
	 * Working object reused for every device; Reset after each copy stops a device missing an
	 * element from inheriting the previous device's value.
	 */
	private hercules_UPnPInfo_UPnP    	 Info;

	/**
	 * Call this before parsing. While Info is null, endElement does nothing.
	 */
	public void SetParam() {
	 	Info   = new hercules_UPnPInfo_UPnP();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
					throws SAXException {		
			// Joins text delivered in pieces, plus any whitespace before a child's start tag,
			// since startElement does not clear buf.
			buf.append(ch,start,length);
	}

	@Override
	public void endDocument() throws SAXException {		
	}

	@Override
	public void endElement(String uri, String localName, String fullName)
					throws SAXException {
			if ( Info != null) {
				String nullStr = "";
				// Blank or whitespace-only text is skipped, so the field keeps its earlier value.
				if(buf.toString().trim().equals(nullStr) == false) {
					String szValue = buf.toString().trim();
					// Names are compared exactly, case included, so this reads Mac but not MAC.
					if ( fullName.equals("IP") ) {						
						Info.IP = (szValue==null) ? "" : szValue;			
					} else if ( fullName.equals("Mac") ) {
						Info.Mac   = (szValue==null) ? "" : szValue;
					} else if ( fullName.equals("DeviceKey") ) {
						Info.DeviceKey    = (szValue==null) ? "" : szValue;
					}					
				}
				// Emptied at every end tag, so each field sees only text since the previous end
				// tag.
				buf.setLength(0);
				if (fullName.equals("UniMSG")) { // end of a device: store a copy
					// A new object per device keeps stored entries independent of Info; null
					// fields become "".
					hercules_UPnPInfo_UPnP oSrvInfo = new hercules_UPnPInfo_UPnP();					
					oSrvInfo.IP = Info.IP == null ? "" : Info.IP;
					oSrvInfo.Mac = Info.Mac == null ? "" : Info.Mac;
					oSrvInfo.DeviceKey = Info.DeviceKey == null ? "" : Info.DeviceKey;
					Info.Reset();
					
					hercules_iHerculesTools.UPnP_UPnP.add(oSrvInfo);
				}
				// Removes every null element, because the argument is a list holding one null.
				hercules_iHerculesTools.UPnP_UPnP.removeAll(Arrays.asList(new Object[1]));
			}
	}
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {		
	}

	@Override
	public void processingInstruction(String target, String data)
					throws SAXException {		
	}

	@Override
	public void setDocumentLocator(Locator locator) {		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {		
	}

	@Override
	public void startDocument() throws SAXException {
		buf = new StringBuffer();		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
					Attributes atts) throws SAXException {		
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
					throws SAXException {		
	}

}
