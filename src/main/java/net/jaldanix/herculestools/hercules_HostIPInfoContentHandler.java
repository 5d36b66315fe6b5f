/*
 * SAX handler that turns UniMSG messages into host network settings. SetParam must be called
 * before parsing so the working object exists, and startDocument creates the buffer that
 * characters fills. Each end tag stores the trimmed buffered text in the field that matches the
 * element's name. The closing UniMSG tag copies the working object into the shared
 * hercules_iHerculesTools.Host_Info list and resets it for the next message.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_HostIPInfoContentHandler implements ContentHandler{
    /**
     * Working object reused across messages; while it is null, endElement ignores every event.
     */
    private hercules_HostIPInfo    	 ipInfo;
	public hercules_Common ptrCommon = null;
	/**
	 * Text collected since the last end tag; created in startDocument and emptied on every end
	 * tag.
	 */
	private StringBuffer buf;
	
	public void SetParam() {
	 	ipInfo   = new hercules_HostIPInfo();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
					throws SAXException {		
			buf.append(ch,start,length);
	}

	@Override
	public void endDocument() throws SAXException {		
	}

	@Override
	public void endElement(String uri, String localName, String fullName)
					throws SAXException {
				if ( ipInfo != null) {
					String nullStr = "";
					// Blank text leaves the field as it was, so an empty <Hostname/> keeps any
					// earlier value. Whitespace from before the start tag is also in the buffer:
					// for "\n  <Hostname>cam1</Hostname>" it holds "\n  cam1", which trims to
					// "cam1".
					if(buf.toString().trim().equals(nullStr) == false) {
						String szValue = buf.toString().trim();
						// Names are matched against the qualified name exactly and
						// case-sensitively, so a prefixed tag such as x:IP matches none of these.
						if ( fullName.equals("IP") ) {						
							ipInfo.IP      = (szValue==null) ? "" : szValue;			
						} else if ( fullName.equals("Hostname") ) {
							ipInfo.HostName = (szValue==null) ? "" : szValue;
						} else if ( fullName.equals("SubMask") ) {
							ipInfo.Mask = (szValue==null) ? "" : szValue;
						} else if ( fullName.equals("Gateway") ) {
							ipInfo.Gateway   = (szValue==null) ? "" : szValue;
						} else if ( fullName.equals("DNSI") ) {
							ipInfo.DNS1    = (szValue==null) ? "" : szValue;
						} else if ( fullName.equals("DNSII") ) {
							ipInfo.DNS2    = (szValue==null) ? "" : szValue;
						} else if ( fullName.equals("DHCP") ) {
							ipInfo.DHCP    = (szValue==null) ? "" : szValue;
						}
					}
					// Clearing on every end tag, including unmatched ones, keeps one element's
					// text out of the next value.
					buf.setLength(0);
					if (fullName.equals("UniMSG")) { // end of a message: store a copy
						// A fresh copy is stored because ipInfo is reused after Reset; a null
						// field, such as one never set in a message, becomes an empty string.
						hercules_HostIPInfo oSrvInfo = new hercules_HostIPInfo();
						oSrvInfo.DHCP = ipInfo.DHCP == null ? "" : ipInfo.DHCP;						
						oSrvInfo.IP = ipInfo.IP == null ? "" : ipInfo.IP;
						oSrvInfo.HostName = ipInfo.HostName == null ? "" : ipInfo.HostName;
						oSrvInfo.Mask = ipInfo.Mask == null ? "" : ipInfo.Mask;
						oSrvInfo.Gateway = ipInfo.Gateway == null ? "" : ipInfo.Gateway;
						oSrvInfo.DNS1 = ipInfo.DNS1 == null ? "" : ipInfo.DNS1;						
						oSrvInfo.DNS2 = ipInfo.DNS2 == null ? "" : ipInfo.DNS2;		
						ipInfo.Reset();
						hercules_iHerculesTools.Host_Info.add(oSrvInfo);
					}
					hercules_iHerculesTools.Host_Info.removeAll(Arrays.asList(new Object[1])); // drop null entries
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
