/*
 * Reads general settings from a SAX parse into a working hercules_GeneralSetting and appends a
 * snapshot to hercules_iHerculesTools.General each time a UniMSG element closes. SetParam has to
 * run first. Element text builds up in a buffer that every end tag clears after routing any
 * non-empty trimmed value to HBName, Audio, AutoRun or Minimize. In the snapshot, a null HB_Name
 * becomes "" and the other three become "0".
 */
package net.jaldanix.herculestools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_GeneralSettingContentHandler implements ContentHandler 
{
    private StringBuffer buf;
    private hercules_GeneralSetting general;
    
    /**
     * Creates the working record with null fields; without this call endElement ignores every tag.
     */
    public void SetParam()
    {
    	general = new hercules_GeneralSetting();
    	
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

    @Override
    public void endElement(String uri, String localName, String fullName)
            throws SAXException 
    {
        if ( general != null ) 
        {
        	String nullStr = "";
        	if ( !buf.toString().trim().equals(nullStr) )
        	{
        		String szValue = buf.toString().trim();
        		
        		if ( fullName.equals("HBName") )
        		{
        			general.HB_Name = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("Audio") )
        		{
        			general.Audio = szValue==null?"0":szValue;
        		}
        		else if ( fullName.equals("AutoRun") )
        		{
        			general.AutoRun = szValue==null?"0":szValue;
        		}
        		else if ( fullName.equals("Minimize") )
        		{
        			general.Minimize = szValue==null?"0":szValue;
        		}
        	}
        	
        	buf.setLength(0);
            
            // Null defaults apply only before the first Reset. The first message missing Audio
            // stores "0", but after Reset the field is "", so a later message missing Audio stores
            // "".
            if ( fullName.equals("UniMSG") )
            {
            	hercules_GeneralSetting oSrvInfo = new hercules_GeneralSetting();
            	oSrvInfo.HB_Name = general.HB_Name==null?"":general.HB_Name;
            	oSrvInfo.Audio = general.Audio==null?"0":general.Audio;
            	oSrvInfo.AutoRun = general.AutoRun==null?"0":general.AutoRun;
            	oSrvInfo.Minimize = general.Minimize==null?"0":general.Minimize;
            	general.Reset();
                
                hercules_iHerculesTools.General.add(oSrvInfo);
            }
            // After every end tag, strips null entries from the shared list.
            hercules_iHerculesTools.General.removeAll(Arrays.asList((hercules_GeneralSetting) null));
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
