/*
 * Collects stream settings from a SAX parse into a caller-supplied hercules_DeviceInfo. SetParam
 * has to run before parsing, because endElement does nothing while the target is null. Text from
 * characters builds up in a shared buffer. Each end tag stores the trimmed, non-empty text in the
 * matching field of a scratch object and then clears the buffer. When UniMSG closes, the scratch
 * values are copied into the target, nulls become empty strings, and the scratch object is reset
 * for the next message.
 */
package net.jaldanix.herculestools;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_DeviceInfo_StreamXML_ContentHandler implements ContentHandler {
	
	/**
	 * Caller-owned destination; it is written only when a UniMSG element closes.
	 */
	private hercules_DeviceInfo info; 
	/**
	 * Scratch record that collects field values between UniMSG boundaries.
	 */
	private hercules_DeviceInfo tmp;
	/**
	 * Holds text since the last end tag, so text before a child tag joins the child's text: for
	 * <A>x<B>y</B></A>, the buffer holds "xy" at </B>.
	 */
	private StringBuffer buf;
	
	/**
	 * Binds the destination and starts a fresh scratch record; call this before parsing.
	 */
	public void SetParam(hercules_DeviceInfo src)
	{
		info = src;
		tmp = new hercules_DeviceInfo();
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		buf.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
 
	}

	/**
	 * Matches on the qualified name, so a prefixed tag such as s:StreamPort would not match any
	 * field.
	 */
	public void endElement(String uri, String localName, String fullName)
			throws SAXException {
		
		if ( info != null ) 
		{
			String nullStr = "";
			// Whitespace-only or empty elements are skipped, so a field keeps any value set
			// earlier in the same message.
			if ( !buf.toString().trim().equals(nullStr) )
			{
				String szValue = buf.toString().trim();
				
				if ( fullName.equals("StreamPort") )
	    		{
	    			tmp.StreamPort = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("D-VEncodeType") )
	    		{
	    			tmp.D_VEncodeType = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("D-VideoSize") )
	    		{
	    			tmp.D_VideoSize = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("D-Profile") )
	    		{
	    			tmp.D_Profile = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("D-StreamParam") )
	    		{
	    			tmp.D_StreamParam = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("D-Type") )
	    		{
	    			tmp.D_Type = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("L-VEncodeType") )
	    		{
	    			tmp.L_VEncodeType = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("L-VideoSize") )
	    		{
	    			tmp.L_VideoSize = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("L-Profile") )
	    		{
	    			tmp.L_Profile = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("L-StreamParam") )
	    		{
	    			tmp.L_StreamParam = szValue==null?"":szValue;
	    		}
	    		else if ( fullName.equals("L-Type") )
	    		{
	    			tmp.L_Type = szValue==null?"":szValue;
	    		}
				
			}
			
			// Clearing at every end tag keeps a closed child's text out of the parent's value.
			buf.setLength(0);
			
			if ( fullName.equals("UniMSG") )
			{
				info.StreamPort = tmp.StreamPort==null?"":tmp.StreamPort;
				info.D_VEncodeType = tmp.D_VEncodeType==null?"":tmp.D_VEncodeType;
				info.D_VideoSize = tmp.D_VideoSize==null?"":tmp.D_VideoSize;
				info.D_Profile = tmp.D_Profile==null?"":tmp.D_Profile;
				info.D_StreamParam = tmp.D_StreamParam==null?"":tmp.D_StreamParam;
				info.D_Type = tmp.D_Type==null?"":tmp.D_Type;
				info.L_VEncodeType = tmp.L_VEncodeType==null?"":tmp.L_VEncodeType;
				info.L_VideoSize = tmp.L_VideoSize==null?"":tmp.L_VideoSize;
				info.L_Profile = tmp.L_Profile==null?"":tmp.L_Profile;
				info.L_StreamParam = tmp.L_StreamParam==null?"":tmp.L_StreamParam;
				info.L_Type = tmp.L_Type==null?"":tmp.L_Type;
				// Resetting after the copy keeps one message's values from carrying into the next
				// UniMSG.
				tmp.Reset();
			}
		}
		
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

	/**
	 * The SAX parser calls this first, so the buffer exists before characters appends to it.
	 */
	public void startDocument() throws SAXException {
		buf = new StringBuffer();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}

}
