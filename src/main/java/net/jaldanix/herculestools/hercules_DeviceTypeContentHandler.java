/*
 * Builds hercules_DeviceType entries from a SAX parse and appends each one to the shared list
 * hercules_iHerculesTools.DeviceType. SetParam creates the working record. Element text then
 * builds up in a buffer, and each end tag routes the trimmed text either into a string field or,
 * after splitting on "#", into one of the lists. When a Line element closes, a snapshot with
 * cloned lists is appended to the shared list and the working record is reset.
 */
package net.jaldanix.herculestools;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class hercules_DeviceTypeContentHandler implements ContentHandler 
{
    private StringBuffer buf;
    private hercules_DeviceType DeviceType;
    
    /**
     * Parsing before this call leaves the working record null, and every end tag is then ignored.
     */
    public void SetParam()
    {
    	DeviceType = new hercules_DeviceType();
    	DeviceType.Reset();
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
     * Element names are compared by qualified name; unknown names only clear the buffer.
     */
    @Override
    public void endElement(String uri, String localName, String fullName)
            throws SAXException 
    {
        if ( DeviceType != null ) 
        {
        	String nullStr = "";
        	// Empty or whitespace-only text assigns nothing and appends nothing to any list.
        	if ( !buf.toString().trim().equals(nullStr) )
        	{
        		String szValue = buf.toString().trim();
        		
        		if ( fullName.equals("DeviceMaker") )
        		{
        			DeviceType.DeviceMaker = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("DeviceModel") )
        		{
        			DeviceType.DeviceModel = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("DeviceLib") )
        		{
        			DeviceType.DeviceLib = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("DeviceKey") )
        		{
        			DeviceType.DeviceKey = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("DeviceAccount") )
        		{
        			DeviceType.DeviceAccount = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("DevicePassword") )
        		{
        			DeviceType.DevicePassword = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("Profile") )
        		{
        			// Profile entries are appended, so several Profile elements within one Line
        			// add up in a single list.
        			StringSplit(DeviceType.m_lstSz_Profile, szValue);
        		}
        		else if ( fullName.equals("VideoCount") )
        		{
        			DeviceType.VideoCount = szValue==null?"":szValue;
        		}
        		else if ( fullName.equals("VEncodeType") )
        		{
        			// Only the first non-empty VEncodeType in a Line is kept; later ones are
        			// ignored until Reset clears the list.
        			if ( szValue!=null && DeviceType.m_lstSz_VEncodeType.isEmpty() )
        			{
        				StringSplit(DeviceType.m_lstSz_VEncodeType, szValue);
        			}
        		}
        		else if ( fullName.equals("H.264") )
        		{
        			if ( szValue!=null )
        			{
        				StringSplit(DeviceType.m_lstSz_SizeH264, szValue);
        			}
        			
        		}
        		else if ( fullName.equals("MJPEG") )
        		{
        			if ( szValue!=null )
        			{
        				StringSplit(DeviceType.m_lstSz_SizeMJPEG, szValue);
        			}
        			
        		}
        		else if ( fullName.equals("MPEG4") )
        		{
        			if ( szValue!=null )
        			{
        				StringSplit(DeviceType.m_lstSz_SizeMPEG4, szValue);
        			}
        			
        		}
        	}
        	
        	// Clearing at each end tag stops a child's text from leaking into the next element's
        	// value.
        	buf.setLength(0);
            
            // The lists are cloned because Reset clears them in place; without the clones, the
            // stored entry would lose its lists.
            if ( fullName.equals("Line") )
            {
            	hercules_DeviceType oSrvInfo = new hercules_DeviceType();
            	oSrvInfo.DeviceMaker = DeviceType.DeviceMaker==null?"":DeviceType.DeviceMaker;
            	oSrvInfo.DeviceModel = DeviceType.DeviceModel==null?"":DeviceType.DeviceModel;
            	oSrvInfo.DeviceLib = DeviceType.DeviceLib==null?"":DeviceType.DeviceLib;
            	oSrvInfo.DeviceKey = DeviceType.DeviceKey==null?"":DeviceType.DeviceKey;
            	oSrvInfo.DeviceAccount = DeviceType.DeviceAccount==null?"":DeviceType.DeviceAccount;
            	oSrvInfo.DevicePassword = DeviceType.DevicePassword==null?"":DeviceType.DevicePassword;
            	oSrvInfo.VideoCount=DeviceType.VideoCount==null?"":DeviceType.VideoCount;
            	oSrvInfo.m_lstSz_Profile = (ArrayList<String>) DeviceType.m_lstSz_Profile.clone();
            	oSrvInfo.m_lstSz_VEncodeType = (ArrayList<String>) DeviceType.m_lstSz_VEncodeType.clone();
            	oSrvInfo.m_lstSz_SizeH264 = (ArrayList<String>) DeviceType.m_lstSz_SizeH264.clone();
            	oSrvInfo.m_lstSz_SizeMJPEG = (ArrayList<String>) DeviceType.m_lstSz_SizeMJPEG.clone();
            	oSrvInfo.m_lstSz_SizeMPEG4  = (ArrayList<String>) DeviceType.m_lstSz_SizeMPEG4.clone();
            	DeviceType.Reset();
                
                hercules_iHerculesTools.DeviceType.add(oSrvInfo);
            }
            // Runs after every end tag and strips any null entries from the shared list.
            hercules_iHerculesTools.DeviceType.removeAll(Arrays.asList((hercules_DeviceType) null));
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
    
    /**
     * Splits on "#" and normalises each piece: "1280X720#H.264#MJPEG" yields "1280x720", "h264"
     * and "mjpeg". String.split drops trailing empty pieces but keeps inner ones, so "a##b" adds
     * an empty string. Every uppercase X becomes x.
     */
    private void StringSplit(ArrayList<String> Arr, String value)
	{
    	String[] Split = value.split("#");
		
		for (String sz:Split)
		{
			sz = sz.replace("X", "x");
			sz = sz.replace("H.264", "h264");
			sz = sz.replace("MJPEG", "mjpeg");
			sz = sz.replace("MPEG4", "mpeg4");
			Arr.add(sz);
		}
	}
}
