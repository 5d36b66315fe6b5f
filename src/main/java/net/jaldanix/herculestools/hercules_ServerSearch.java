package net.jaldanix.herculestools;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class hercules_ServerSearch {
	private static String tag		= "SERVERSEARCH";

	private static boolean finished	= false;

	private static InetAddress address;
	private static DatagramSocket sock = null;

	private static int send_times = 0;
	private static int receive_times = 0;

	private static byte[] data 		= null;
	private static byte[] recvData 	= null;
	private static DatagramPacket m_DataPack = null;
	private static DatagramPacket recvPacket = null;

	private static int	m_nPort 		= 9529;
	private static int	m_nTimeout 		= 100;
	public static String m_strSearchCode = "30";

	private static String m_strRet = "<Data>";

	// Sends a UDP discovery message and parses the collected replies
	public static void SearchServer(InetAddress addressBroad, String strHostIP, ProgressDialog progressDialogSearching, boolean isNameSearch){
		m_strRet = "<Data>";

		String szSendMSG = "<UniMSG><MsgType>DISCOVERY</MsgType><ProductType></ProductType></UniMSG>";
		try {
			boolean isReceiveData = false;

			sock = new DatagramSocket(0);
			sock.setBroadcast(true);
			sock.setSoTimeout(m_nTimeout);

			String temp;
			String[] ip4= strHostIP.split("\\.");

			if(isNameSearch)
				temp = ip4[0]+"."+ip4[1]+"."+ip4[2]+"."+ip4[3];
			else
				temp = ip4[0]+"."+ip4[1]+"."+ip4[2]+"."+255;

			String strtempMsg = "";
			address = InetAddress.getByName(temp);

			m_DataPack  = new DatagramPacket(szSendMSG.getBytes(), szSendMSG.getBytes().length, address, m_nPort);

			if(isNameSearch){
				send_times = 2;
				receive_times = 2;
			}
			else {
				send_times = 3;
				receive_times = 8;
			}


			for(int j=0; j<send_times; j++){
				sock.send(m_DataPack);
				Log.i("", "Send UDP: "+(j+1));

				for(int i=0; i<receive_times; i++){
					try {
						data = new byte[2048];
						recvPacket = new DatagramPacket(data, data.length);
						sock.receive(recvPacket);

						Log.i("", "Receive UDP: "+"0"+"-"+(i+1));
						recvData = recvPacket.getData();

						byte[] fullDeviceName = (new String(recvData, hercules_iHerculesTools.Get_StringEncodeType())).getBytes("UTF-8");

						strtempMsg  = new String(fullDeviceName).replace("\u0000", "");
						isReceiveData = (strtempMsg!=null) ? true : false;
						Log.i("", "isReceiveData="+isReceiveData+", strtempMsg=["+strtempMsg+"]");
			        }
			        catch (SocketTimeoutException e)
			        {
			        	Log.i("", "Receive UDP: "+"0"+"-"+(i+1)+" (timeout)");
			        	isReceiveData = false;
			            Log.i("","Socket receive time out :"+e.getMessage()) ;
			        }
			        finally
			        {
			        	if(isReceiveData)
				        {
				        	if(strtempMsg.startsWith("<UniMSG>")&&strtempMsg.endsWith("</UniMSG>") ) {
				        		m_strRet = m_strRet + strtempMsg;
				        		Log.i(tag, "m_strRet=" + m_strRet);
				        	}
				        }
				        else
							Log.i("", "nothing received, strtempMsg="+strtempMsg);

			        	data 		=  null;
			        	recvPacket	=  null;
			        	recvData 	=  null;
			        	strtempMsg 	=  null;
			        	isReceiveData	=  false;
			        }
				}
			}

			if(sock != null)
				sock.close();
		}
		catch (SocketException e) {
			Log.e(tag, "SocketException :" + e.getMessage());
		}
		catch (UnknownHostException e) {
			Log.e(tag, "UnknownHostException :" + e.getMessage());
		}
		catch (IOException e) {
			Log.e(tag, "IOException :" + e.getMessage());
		}
		finally {
			m_strRet = m_strRet + "</Data>";
			if(sock != null)
				sock.close();
			sock 		= null;
			data 		=  null;
			m_DataPack	= null;
		}

		if(m_strRet.compareTo("<Data></Data>") != 0){
			if(m_strRet.contains("UniMSG")){
				try {
					/** 得到解析器工厂*/
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// Give the factory an XML namespace awareness.
					factory.setNamespaceAware(false);
					// Give the factory non-validating behavior.
					factory.setValidating(false);
					// Using the factory, get a SAX parser instance.
					SAXParser parser = factory.newSAXParser();

					XMLReader reader = parser.getXMLReader();
					hercules_ServerInfoContentHandler contentHandler = new hercules_ServerInfoContentHandler();
					contentHandler.SetParam();
					reader.setContentHandler(contentHandler);
					InputSource inputSource = new InputSource(new StringReader(m_strRet));  // 表明从一个Reader对象进行解析
					reader.parse(inputSource);
				} catch (IOException e) {
					System.out.println("读入文档时错: " + e.getMessage());
				} catch (SAXException e) {
					System.out.println("SAXException: " + e.getMessage());
				} catch (ParserConfigurationException e) {
					System.out.println("ParserConfigurationException: " + e.getMessage());
				}
			}
		}
	}
	
	
    public static String XML_Parsing(String str, String srcIP){
		DocumentBuilderFactory iFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder iBuilder;
        Document iDoc;
        NodeList iNode;
        
        InputSource iSource = new InputSource();
        
        String MsgType="";
        String Port="";
        String Name="";
        String DeviceMaker="";
        String Status="";
        String OS="";
        String MAC="";
        String ModelNumber="";
        String DeviceKey="";

    	try {
			iSource.setCharacterStream(new StringReader(str));

			try {
				// Reject DOCTYPE declarations so external entities are never resolved
				iFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}

			iBuilder = iFactory.newDocumentBuilder();
	        iDoc=iBuilder.parse(iSource);
	
	        iNode = iDoc.getElementsByTagName("MsgType");
	         MsgType = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("IP");
	        ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("Port");
	        Port = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("Name");
	        Name = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("Status");
	        Status = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	                
	        iNode = iDoc.getElementsByTagName("DeviceMaker");
	        DeviceMaker = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("ModelNumber");
	        ModelNumber = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	         
	        iNode = iDoc.getElementsByTagName("MAC");
	        MAC = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	         
	        iNode = iDoc.getElementsByTagName("OS");
	        OS = ((Element) iNode.item(0)).getFirstChild().getNodeValue();
	        
	        iNode = iDoc.getElementsByTagName("DeviceKey");
	        DeviceKey = ((Element) iNode.item(0)).getFirstChild().getNodeValue();

		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
		String data = "<UniMSG>" +
				"<MsgType>"+MsgType+"</MsgType>" +
				"<IP>"+srcIP+"</IP>" +
				"<Port>"+Port+"</Port>" +
				"<Name>"+Name+"</Name>" +
				"<Status>"+Status+"</Status>" +
				"<DeviceMaker>"+DeviceMaker+"</DeviceMaker>" +
				"<ModelNumber>"+ModelNumber+"</ModelNumber>" +
				"<MAC>"+MAC+"</MAC>" +
				"<OS>"+OS+"</OS>" +
				"<DeviceKey>"+DeviceKey+"</DeviceKey>" +
				"</UniMSG>";
    	
        return data;
        
     }
}
