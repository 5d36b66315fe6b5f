/*
 * SAX handler that collects login replies: for each UniMSG message it gathers login status,
 * product name, product ID, session ID and version, then appends a copy to the shared
 * hercules_iHerculesTools.LoginInfo list. SetParam must run before parsing so the working object
 * exists. startDocument creates the text buffer that characters appends to and that every end tag
 * clears.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_LoginInfoContentHandler implements ContentHandler{
	private StringBuffer buf;
    private hercules_LoginInfo    	 Info;

	public void SetParam() {
	 	Info   = new hercules_LoginInfo();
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
			if ( Info != null) {
				String nullStr = "";
				// Only non-blank trimmed text is assigned, so an empty element keeps the current
				// value; the status comes from the text of the LOGIN element and the product ID
				// from ProductOID.
				if(buf.toString().trim().equals(nullStr) == false) {
					String szValue = buf.toString().trim();
					if ( fullName.equals("ProductName") ) {						
						Info.ProductName = (szValue==null) ? "" : szValue;			
					} else if ( fullName.equals("ProductOID") ) {
						Info.ProductID   = (szValue==null) ? "" : szValue;
					} else if ( fullName.equals("SessionID") ) {
						Info.SessionID    = (szValue==null) ? "" : szValue;
					} else if ( fullName.equals("Version") ) {
						Info.Version    = (szValue==null) ? "" : szValue;
					} else if ( fullName.equals("LOGIN") ) {
						Info.LoginStatus    = (szValue==null) ? "" : szValue;
					}					
				}
				buf.setLength(0);
				if (fullName.equals("UniMSG")) { // end of a message: store a copy
					// Fields never filled in a message are null before the first Reset and empty
					// after it; both reach the list as empty strings.
					hercules_LoginInfo oSrvInfo = new hercules_LoginInfo();					
					oSrvInfo.ProductID = Info.ProductID == null ? "" : Info.ProductID;
					oSrvInfo.ProductName = Info.ProductName == null ? "" : Info.ProductName;
					oSrvInfo.SessionID = Info.SessionID == null ? "" : Info.SessionID;
					oSrvInfo.Version = Info.Version == null ? "" : Info.Version;	
					oSrvInfo.LoginStatus = Info.LoginStatus == null ? "" : Info.LoginStatus;	
					// Reset empties every field of the working object, so the next message starts
					// from empty strings and the stored copy is unaffected.
					Info.Reset();
					
					hercules_iHerculesTools.LoginInfo.add(oSrvInfo);
				}
				// Removes every null entry from the shared list on each end tag, not only after a
				// message.
				hercules_iHerculesTools.LoginInfo.removeAll(Arrays.asList(new Object[1]));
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
