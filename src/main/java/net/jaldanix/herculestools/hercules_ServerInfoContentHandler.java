/*
 * SAX handler that turns device discovery replies into server records. Each UniMSG message fills
 * one working record field by field from the trimmed text of matching elements. When the message
 * closes, a copy is appended to the shared hercules_iHerculesTools.ServerInfoArray list only if it
 * has both a message type and an IP. SetParam must be called before parsing, and startDocument
 * before any text arrives, since they create the record and the buffer.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_ServerInfoContentHandler implements ContentHandler{
	/**
	 * Working record reused for each message; while it is null, end tags are ignored.
	 */
	private hercules_ServerInfo    	 m_Serverinfo;
	private StringBuffer buf;

	public void SetParam() {
	 	m_Serverinfo   = new hercules_ServerInfo();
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
		if ( m_Serverinfo != null) {
			String nullStr = "";
			// Blank text never overwrites a field; the buffer also holds whitespace from before
			// the start tag, which trim removes.
			if(buf.toString().trim().equals(nullStr) == false) {
				String szValue = buf.toString().trim();
				if ( fullName.equals("MsgType") ) {						
					m_Serverinfo.MsgType = (szValue==null) ? "" : szValue;			
				} else if ( fullName.equals("IP") ) {
					m_Serverinfo.IP  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("Port") ) {
					m_Serverinfo.Port  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("Name") ) {
					m_Serverinfo.Name  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("Status") ) {
					m_Serverinfo.Status  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("DeviceMaker") ) {
					m_Serverinfo.DeviceMaker  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("ModelNumber") ) {
					m_Serverinfo.ModelNumber  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("MAC") ) {
					m_Serverinfo.MAC  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("OS") ) {
					m_Serverinfo.OS  = (szValue==null) ? "" : szValue;
				} else if ( fullName.equals("DeviceKey") ) {
					m_Serverinfo.DeviceKey  = (szValue==null) ? "" : szValue;
				}
			}
			// Clearing after every end tag keeps the text of one element out of the next.
			buf.setLength(0);
			if (fullName.equals("UniMSG")) { // end of a message: store a copy
				hercules_ServerInfo oSrvInfo = new hercules_ServerInfo();
				// Only Name is mapped from null to empty; the other fields are copied as they are,
				// so in the first message, before any Reset, a missing element leaves null in the
				// copy.
				oSrvInfo.MsgType = m_Serverinfo.MsgType;
				oSrvInfo.IP = m_Serverinfo.IP;
				oSrvInfo.Port = m_Serverinfo.Port;
				oSrvInfo.Name = m_Serverinfo.Name == null ? "" : m_Serverinfo.Name ;
				oSrvInfo.Status = m_Serverinfo.Status;
				oSrvInfo.DeviceMaker = m_Serverinfo.DeviceMaker;
				oSrvInfo.ModelNumber = m_Serverinfo.ModelNumber;
				oSrvInfo.MAC = m_Serverinfo.MAC;
				oSrvInfo.OS = m_Serverinfo.OS;
				oSrvInfo.DeviceKey = m_Serverinfo.DeviceKey;
				// Reset sets every field to an empty string, so later messages see empty rather
				// than null for absent elements.
				m_Serverinfo.Reset();
				
				// For example, a message with MsgType and Name but no IP element is dropped, since
				// IP is null or empty.
				if(oSrvInfo.MsgType != null && !oSrvInfo.MsgType.isEmpty() && oSrvInfo.IP != null && !oSrvInfo.IP.isEmpty())
				{				
					hercules_iHerculesTools.ServerInfoArray.add(oSrvInfo);
				}
			}						
			// Removes all null entries from the shared list on every end tag.
			hercules_iHerculesTools.ServerInfoArray.removeAll(Arrays.asList(new Object[1]));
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
