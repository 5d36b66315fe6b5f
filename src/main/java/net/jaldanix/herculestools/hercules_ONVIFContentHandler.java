/*
 * SAX handler that builds one stream profile per Profile element, made of token, name, encoding,
 * frame size, bit rate, frame rate and stream URI, each taken from the trimmed text of the element
 * of that name. SetParam must be called first to create the working object, and startDocument
 * creates the buffer that characters fills. When a Profile element closes, a copy of the gathered
 * values goes into the shared hercules_iHerculesTools.ONVIF_Info list, and the working object is
 * reset to empty strings.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_ONVIFContentHandler implements ContentHandler{
	/**
	 * Reused for every profile; while null, endElement does nothing.
	 */
	private hercules_ONVIF info;
	private StringBuffer buf;

	public void SetParam() {
	 	info = new hercules_ONVIF();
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
		if ( info != null) {
			String nullStr = "";
			// Blank text is skipped, so an element with no text keeps the value already held. Tags
			// are matched exactly, so Bitrate and Framerate must use that casing, and BitRate
			// would be ignored.
			if(buf.toString().trim().equals(nullStr) == false) {
				String szValue = buf.toString().trim();
				if ( fullName.equals("Token") ) {						
					info.Token = (szValue==null) ? "" : szValue;			
				} else if ( fullName.equals("Name") ) {
					info.Name  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("EncodeType") ) {
					info.EncodeType  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("Width") ) {
					info.Width  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("Height") ) {
					info.Height  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("Bitrate") ) {
					info.BitRate  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("Framerate") ) {
					info.FrameRate  = (szValue==null) ? "0" : szValue;
				} else if ( fullName.equals("StreamURI") ) {
					info.StreamURI  = (szValue==null) ? "0" : szValue;
				}
			}
			// Emptied on every end tag, so each value holds only the text read since the previous
			// end tag.
			buf.setLength(0);
			// Profiles are bounded by Profile rather than UniMSG, so several profiles in one
			// document each become their own entry.
			if (fullName.equals("Profile")) { // end of a profile: store a copy
				hercules_ONVIF oSrvInfo = new hercules_ONVIF();
				oSrvInfo.Token = info.Token == null ? "" : info.Token;
				oSrvInfo.Name = info.Name == null ? "" : info.Name;
				oSrvInfo.EncodeType = info.EncodeType == null ? "" : info.EncodeType;
				oSrvInfo.Width = info.Width == null ? "" : info.Width;	
				oSrvInfo.Height = info.Height == null ? "" : info.Height;	
				oSrvInfo.BitRate = info.BitRate == null ? "" : info.BitRate;
				oSrvInfo.FrameRate = info.FrameRate == null ? "" : info.FrameRate;	
				oSrvInfo.StreamURI = info.StreamURI == null ? "" : info.StreamURI;
				info.Reset();
								
				hercules_iHerculesTools.ONVIF_Info.add(oSrvInfo);
			}						
			// Drops null entries from the shared list after every end tag.
			hercules_iHerculesTools.ONVIF_Info.removeAll(Arrays.asList(new Object[1]));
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
