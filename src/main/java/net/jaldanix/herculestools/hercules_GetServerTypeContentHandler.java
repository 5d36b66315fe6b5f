/*
 * Fills a working hercules_GetServerType from the OS, Type and CCLabel elements of each UniMSG as
 * a SAX handler. When the UniMSG closes, it appends a copy of that object to the shared static
 * list. characters gathers text into buf, and every endElement takes the trimmed text for the
 * element just closed and then empties buf. SetParam must run before parsing starts.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds one hercules_GetServerType per UniMSG element and appends a copy to the static list
 * hercules_iHerculesTools.GetServerType. This class never clears that list.
 */
public class hercules_GetServerTypeContentHandler implements ContentHandler{
	private StringBuffer buf;
	/**
	 * Working object reused for every UniMSG; each copy is taken from it, and Reset is called on
	 * it before the next message fills it.
	 */
	private hercules_GetServerType    	 Info;

	/**
	 * Call this before parsing. While Info is null, endElement does nothing.
	 */
	public void SetParam() {
	 	Info   = new hercules_GetServerType();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
					throws SAXException {		
			// A parser may deliver one text in several calls, so appending rebuilds it;
			// startElement does not clear buf, so whitespace before a child element joins that
			// child's text.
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
					// Trimming drops that joined whitespace: for <OS>x</OS> indented inside
					// UniMSG, buf holds "\n  x" and OS gets "x".
					String szValue = buf.toString().trim();
					// Matches on the qualified name, so a prefixed element such as ns:OS is not
					// recognized.
					if ( fullName.equals("OS") ) {						
						Info.OS = (szValue==null) ? "" : szValue;			
					} else if ( fullName.equals("Type") ) {
						Info.Type   = (szValue==null) ? "" : szValue;
					} else if ( fullName.equals("CCLabel") ) {
						Info.CCLabel    = (szValue==null) ? "" : szValue;
					}					
				}
				// Cleared after every element, named or not, so each element sees only the text
				// since the previous end tag.
				buf.setLength(0);
				if (fullName.equals("UniMSG")) { // end of a message: store a copy
					// A fresh object, so entries already in the list do not change when Info is
					// reset and refilled; null fields are stored as "".
					hercules_GetServerType oSrvInfo = new hercules_GetServerType();					
					oSrvInfo.OS = Info.OS == null ? "" : Info.OS;
					oSrvInfo.Type = Info.Type == null ? "" : Info.Type;
					oSrvInfo.CCLabel = Info.CCLabel == null ? "" : Info.CCLabel;
					Info.Reset();
					
					hercules_iHerculesTools.GetServerType.add(oSrvInfo);
				}
				// Removes every null element, because the argument is a list holding one null.
				hercules_iHerculesTools.GetServerType.removeAll(Arrays.asList(new Object[1]));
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
