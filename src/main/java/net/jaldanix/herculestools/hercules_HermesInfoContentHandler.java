/*
 * Parses Hermes settings from SAX events into a working hercules_HermesInfo and appends a snapshot
 * to hercules_iHerculesTools.HermesInfo when each UniMSG element closes. SetParam must create the
 * working record before parsing, and startDocument creates the text buffer. Each end tag stores
 * the trimmed, non-empty text in the field of the same name, then clears the buffer. The snapshot
 * turns null fields into empty strings, and the working record is reset so the next message starts
 * blank.
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_HermesInfoContentHandler implements ContentHandler 
{
    private StringBuffer buf;
    private hercules_HermesInfo hermesinfo;
    
    /**
     * Without this call the working record stays null and endElement ignores every tag.
     */
    public void SetParam()
    {
    	hermesinfo = new hercules_HermesInfo();;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException 
    {
    	buf.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException 
    {
        
    }

    /**
     * Names are matched against the qualified name; unmatched tags only clear the buffer.
     */
    @Override
    public void endElement(String uri, String localName, String fullName)
            throws SAXException 
    {
        if ( hermesinfo != null ) 
        {
        	String nullStr = "";
        	// Empty or whitespace-only elements leave the field with its earlier value in the same
        	// message.
        	if ( !buf.toString().trim().equals(nullStr) )
        	{
        		String szValue = buf.toString().trim();
        		
        		if ( fullName.equals("HermesEnable") )
        		{
        			hermesinfo.HermesEnable = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("RoleID") )
        		{
        			hermesinfo.RoleID = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("RoleName") )
        		{
        			hermesinfo.RoleName = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("Pwd") )
        		{
        			hermesinfo.Pwd = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("EnableStatic") )
        		{
        			hermesinfo.EnableStatic = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("ExternalPort") )
        		{
        			hermesinfo.ExternalPort = szValue==null?"":szValue;
        		}
        	}
        	
        	// Clearing here keeps a closed child's text out of the parent's value.
        	buf.setLength(0);
            
            // A new object is built for each message, so entries already in the shared list are
            // not changed by later parsing.
            if ( fullName.equals("UniMSG") )
            {
            	hercules_HermesInfo oSrvInfo = new hercules_HermesInfo();
            	oSrvInfo.HermesEnable = hermesinfo.HermesEnable==null?"":hermesinfo.HermesEnable;
            	oSrvInfo.RoleID = hermesinfo.RoleID==null?"":hermesinfo.RoleID;
            	oSrvInfo.RoleName = hermesinfo.RoleName==null?"":hermesinfo.RoleName;
            	oSrvInfo.Pwd = hermesinfo.Pwd==null?"":hermesinfo.Pwd;
            	oSrvInfo.EnableStatic=hermesinfo.EnableStatic==null?"":hermesinfo.EnableStatic;
            	oSrvInfo.ExternalPort=hermesinfo.ExternalPort==null?"":hermesinfo.ExternalPort;
            	// Resetting after the snapshot keeps values from one UniMSG out of the next.
            	hermesinfo.Reset();
                
                hercules_iHerculesTools.HermesInfo.add(oSrvInfo);
            }
            // Runs after every end tag and removes any null entries from the shared list.
            hercules_iHerculesTools.HermesInfo.removeAll(Arrays.asList((hercules_HermesInfo) null));
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException 
    {
    
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException 
    {
    
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException 
    {
    
    }

    @Override
    public void setDocumentLocator(Locator locator) 
    {
    
    }

    @Override
    public void skippedEntity(String name) throws SAXException 
    {
    
    }

    @Override
    public void startDocument() throws SAXException 
    {
        buf = new StringBuffer();
    }

    @Override
    public void startElement(String uri, String localName, String fullName,
            Attributes atts) throws SAXException 
    {
    
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException 
    {
    
    }
}
