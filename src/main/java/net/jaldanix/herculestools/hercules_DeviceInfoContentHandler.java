/*
 * A SAX handler that flattens a device list XML document into hercules_DeviceInfo entries appended
 * to the static hercules_iHerculesTools.DeviceInfo list. Character data builds up in buf, and at
 * each end tag the trimmed text is stored into the field of a working info object named like the
 * tag. A "Video" end tag copies the working object into a new list entry, numbered by position,
 * and resets it. StreamXML text is unescaped and parsed by a second handler that is given the same
 * working object. SetParam must be called before parsing; otherwise info is null and nothing is
 * recorded.
 */
package net.jaldanix.herculestools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class hercules_DeviceInfoContentHandler implements ContentHandler 
{

	/**
	 * Holds the text since the last end tag. It is not cleared at start tags, so a parent's text
	 * merges into the next child: "<Video>x<MAC>ab</MAC>" gives MAC the value "xab". Plain
	 * whitespace is harmless because it is trimmed.
	 */
	private StringBuffer buf;
	
	/**
	 * The number of Video elements finished since SetParam. It drives both ChNumber and the total
	 * channel count.
	 */
	private int count = 0;

    private hercules_DeviceInfo info;


	/**
	 * Call this before each parse. It resets count and the working object but not the static
	 * DeviceInfo list, so a second parse appends to the first one's entries.
	 */
	public void SetParam() 
	{
		info = new hercules_DeviceInfo();
		count=0;
	}

	
	/**
	 * A parser may deliver one text node in several calls, so the pieces are appended rather than
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		buf.append(ch, start, length);
	
	}

	
	public void endDocument() throws SAXException 
	{
		
	}

	
	/**
	 * Matching uses the qualified name, exactly and case-sensitively. Because start tags are not
	 * tracked, a tag of a known name at any depth writes the same field.
	 */
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		

		if(info != null)
		{
			String szTemp=buf.toString().trim();
			// Empty or all-whitespace text leaves the field unchanged. For example, "<MAC></MAC>"
			// keeps MAC at its earlier value, or at null for a first device.
			if( !szTemp.equals("") )				
			{
				// Names not listed here are ignored, apart from the Video check below.
				if (name.equals("NetworkIP") ) 
			    {
					info.NetworkIP=(szTemp == null ? "": 	szTemp);
			    }
			    else if (name.equals("NetworkPort") ) 
			    {
			    	info.NetworkPort=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("MAC") ) 
			    {
					info.MAC=(szTemp == null ? "" : szTemp);
			    }
				else if (name.equals("DeviceName") ) 
			    {
					info.DeviceName=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceAccount") ) 
			    {
					info.DeviceAccount=(szTemp == null ? "" : szTemp);
			    }	 
			    else if (name.equals("DevicePassword") ) 
			    {
					info.DevicePassword=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceLib") ) 
			    {
					info.DeviceLib=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceNode") ) 
			    {
					info.DeviceNode=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DevicePort") ) 
			    {
					info.DevicePort=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceModel") ) 
			    {
					info.DeviceModel=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceOID") ) 
			    {
					info.DeviceOID=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceDetailOID") ) 
			    {
					info.DeviceDetailOID=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DeviceKey") ) 
			    {
					info.DeviceKey=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("ParentDeviceKey") ) 
			    {
					info.ParentDeviceKey=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("OID") ) 
			    {
					info.OID=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("ONVIF") ) 
			    {
					info.ONVIF=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("AudioOn") ) 
			    {
					info.AudioOn=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("Rotation") ) 
			    {
					info.Rotation=(szTemp == null? "" : szTemp);
			    }
			    else if (name.equals("ServiceID") ) 
			    {
					info.ServiceID=(szTemp == null ? "" : szTemp);
			    }
			    
			    else if (name.equals("VideoChannel") ) 
			    {
					info.VideoChannel=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("RecordMethod") ) 
			    {
					info.RecordMethod=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("DetailXML") ) 
			    {
					info.DetailXML=(szTemp == null ? "" : szTemp);
			    }
			    else if (name.equals("StreamXML") ) 
			    {

					szTemp=(szTemp == null ? "" : szTemp);
					if(!szTemp.equals("")) //exist
					{
						// Only &lt; and &gt; are unescaped before the nested parse; other entities
						// in the text stay as they are.
						szTemp=szTemp.replace("&lt;", "<").replace("&gt;", ">") ; 

						
						info.StreamXML=szTemp;	
						
						
						//----xml parser
						try            
						{
					    	// A fresh parser is built for each StreamXML element, with external
					    	// general and parameter entities switched off.
					    	SAXParserFactory spf=SAXParserFactory.newInstance();
					        spf.setNamespaceAware(false);
					        spf.setValidating(false);
					        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					        SAXParser sp = spf.newSAXParser();
					        XMLReader xr=sp.getXMLReader();  
					        hercules_DeviceInfo_StreamXML_ContentHandler parser=new hercules_DeviceInfo_StreamXML_ContentHandler();
					        // The nested handler receives this same working object, so whatever it
					        // sets is included in the copy made at the enclosing Video end tag.
					        parser.SetParam(info);
					        
					                
					        xr.setContentHandler(parser);  
					        	
					        InputSource ins = new InputSource(  new StringReader(szTemp) );
					        
					        xr.parse(ins);  
					      
						}
						catch (IOException e) 
						{ 
					    	System.out.println("IOException: " + e.getMessage());
					    } 
						catch (SAXException e) 
						{
					    	System.out.println("SAXException: " + e.getMessage());
					    }
						catch (ParserConfigurationException e)
						{ 
					    	System.out.println("ParserConfigurationException: " + e.getMessage());
					    }
					}
					else
					{
						info.StreamXML = "";
				        info.StreamPort = ""; 
				        info.D_VEncodeType = ""; 
				        info.D_VideoSize = ""; 
				        info.D_Profile = ""; 
				        info.D_StreamParam = ""; 
				        info.D_Type = ""; 
				        info.L_VEncodeType = ""; 
				        info.L_VideoSize = ""; 
				        info.L_Profile = ""; 
				        info.L_StreamParam = ""; 
				        info.L_Type = ""; 
					}

			    }
				
			}
			// Cleared after every end tag, including tags with empty text or unknown names, so
			// their text cannot leak into a later field.
			buf.setLength(0);
			
			
			
			/////////////////
			if (name.equals("Video"))    // video server 
			{
				// Fields the XML never set are still null in the first device, because a new
				// working object starts null and only Reset turns them into "". Each one is copied
				// as "" instead.
				hercules_DeviceInfo inf=new hercules_DeviceInfo();
				inf.NetworkIP=(info.NetworkIP == null ? "" : info.NetworkIP);
				inf.NetworkPort=(info.NetworkPort == null ? "" : info.NetworkPort);
				inf.MAC=(info.MAC == null ? "" : info.MAC);
				inf.DeviceName=(info.DeviceName == null ? "" : info.DeviceName);
				inf.DeviceAccount = (info.DeviceAccount == null ? "" : info.DeviceAccount);
				inf.DevicePassword = (info.DevicePassword == null ? "" : info.DevicePassword);
				inf.DeviceLib = (info.DeviceLib == null ? "" : info.DeviceLib);
				inf.DeviceNode = (info.DeviceNode == null ? "" : info.DeviceNode);
				inf.DevicePort = (info.DevicePort == null ? "" : info.DevicePort);
				inf.DeviceModel = (info.DeviceModel == null ? "" : info.DeviceModel);
				inf.DeviceOID = (info.DeviceOID == null ? "" : info.DeviceOID);
				inf.DeviceDetailOID = (info.DeviceDetailOID == null ? "" : info.DeviceDetailOID);
				inf.DeviceKey = (info.DeviceKey == null ? "" : info.DeviceKey);
				inf.ParentDeviceKey = (info.ParentDeviceKey == null ? "" : info.ParentDeviceKey);
				inf.OID = (info.OID == null ? "" : info.OID);
				inf.ONVIF = (info.ONVIF == null ? "" : info.ONVIF);
				inf.AudioOn = (info.AudioOn == null ? "" : info.AudioOn);
				inf.Rotation = (info.Rotation == null ? "" : info.Rotation);
				inf.ServiceID = (info.ServiceID == null ? "" : info.ServiceID);
				inf.VideoChannel = (info.VideoChannel == null ? "" : info.VideoChannel);
				inf.RecordMethod = (info.RecordMethod == null ? "" : info.RecordMethod);
				// For example, the third Video element finishes with count 2, so its ChNumber is
				// "3".
				inf.ChNumber = String.valueOf(count+1);   //1-based position in the list
				inf.DetailXML = (info.DetailXML == null ? "" : info.DetailXML);
				inf.StreamXML = (info.StreamXML == null ? "" : info.StreamXML);
				
				inf.StreamPort = (info.StreamPort == null ? "" : info.StreamPort);
				inf.D_VEncodeType = (info.D_VEncodeType == null ? "" : info.D_VEncodeType);
				inf.D_VideoSize = (info.D_VideoSize == null ? "" : info.D_VideoSize);
				inf.D_Profile = (info.D_Profile == null ? "" : info.D_Profile);
				inf.D_StreamParam = (info.D_StreamParam == null ? "" : info.D_StreamParam);
				inf.D_Type = (info.D_Type == null ? "" : info.D_Type);
				inf.L_VEncodeType = (info.L_VEncodeType == null ? "" : info.L_VEncodeType);
				inf.L_VideoSize = (info.L_VideoSize == null ? "" : info.L_VideoSize);
				inf.L_Profile = (info.L_Profile == null ? "" : info.L_Profile);
				inf.L_StreamParam = (info.L_StreamParam == null ? "" : info.L_StreamParam);
				inf.L_Type = (info.L_Type == null ? "" : info.L_Type);
					
				info.Reset();
				
				
				
				// The fresh copy goes into the list, so the later Reset of the working object does
				// not change entries already added.
				hercules_iHerculesTools.DeviceInfo.add(inf);
				count++;   //count video server  
			} 
			// This and the null removal run after every end tag, not only Video. The total
			// therefore ends equal to the number of Video elements.
			hercules_iHerculesTools.Set_TotalChannelNumber(count);
			hercules_iHerculesTools.DeviceInfo.removeAll(Arrays.asList(new Object[1]));   //remove null entries
		}//end of 	if(info != null)		

	}//end of public void endElement

	
	
	public void endPrefixMapping(String prefix) throws SAXException 
	{
		

	}
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException 
	{
		
	}
	
	public void processingInstruction(String target, String data) throws SAXException 
	{
		
	
	}
	
	
	public void setDocumentLocator(Locator locator) 
	{
		

	}
	
	public void skippedEntity(String name) throws SAXException 
	{
		

	}

	
	/**
	 * Each parse gets a new buffer. It has to exist before characters or endElement run.
	 */
	public void startDocument() throws SAXException 
	{
		buf = new StringBuffer();
		
	}

	
	/**
	 * Nothing is tracked here; fields are chosen purely from the end tag name.
	 */
	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException 
	{
		
	}
	public void startPrefixMapping(String prefix, String uri) throws SAXException 
	{
		
	}
	
	
}//end of public class hercules_DeviceInfoContentHandler implements ContentHandler
