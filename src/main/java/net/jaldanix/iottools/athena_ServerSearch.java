/*
 * Broadcasts a fixed discovery datagram on the local subnet, collects the replies wrapped in
 * UniMSG tags into one Data XML string, then parses that string with a SAX content handler tied to
 * the owning athena_Setting. While sending, it holds a multicast lock created from the owner's
 * WifiManager. It relies on m_pMain for logging, for the charset used to decode replies, and for
 * the closing OnSearchOK callback. Every working field is static, so all instances share one
 * socket, buffer and result string.
 */
package net.jaldanix.iottools;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class athena_ServerSearch {
	private static InetAddress address;
	private static byte[] data;
	private static byte[] recvData;
	private static DatagramSocket sock = null;
	private static DatagramPacket m_DataPack=null;
	private static DatagramPacket recvPacket=null;

	private static int[] m_nPort={9539};

	/**
	 * Read timeout in milliseconds for each receive. With 3 sends and 10 receives per send, one
	 * silent port costs about 3 × 10 × 200 = 6000 ms.
	 */
	private static int m_nTimeout = 200;
	public static String m_strSearchCode = "30";    // 要搜尋的機器

	private static String m_strRet="<Data>";
	private static String tag="SERVERSEARCH";
	private static boolean finished=false;
	private static int m_nFound=0;

	public athena_Setting m_pMain = null;

	public void SearchServer(InetAddress addressBroad, String strHostIP) {
		Log.i("SearchServer","started");
		// The rest of the method dereferences m_pMain, so without it the search does nothing.
		if (m_pMain==null)
			return;
		if(m_pMain.m_pWifiManager != null) {
			m_pMain.m_pmcLock=m_pMain.m_pWifiManager.createMulticastLock("AFSS_Discovery");
			m_pMain.m_pmcLock.acquire();
			Log.i("","mclock="+m_pMain.m_pmcLock);
		}else{
			Log.i("","mclock=(no wifi?)");
		}
		// The result string is static, so it is reset here to drop replies from an earlier search.
		m_strRet="<Data>";

		String szSendMSG="JALDANIX_UDP|DISCOVERY";
		boolean isReceiveData=false;
		String strtempMsg="";

		// broadcast address x.y.z.255 built from the host IP
		Log.i("","strHostIP="+strHostIP);
		String[] s_ip = strHostIP.split("\\.");
		byte[]  quads = {(byte)(Integer.parseInt(s_ip[0])), (byte)(Integer.parseInt(s_ip[1])), (byte)(Integer.parseInt(s_ip[2])), (byte)255	};
		try {
			address =  InetAddress.getByAddress(quads);
		}catch (Exception e){

		}
		Log.i("","broadcast address="+address);

		int nProg=0;
		try{
			for (int n=0; n<m_nPort.length; n++)
			{
				Log.i("","port="+m_nPort[n]);
				// Port 0 lets the system pick a free local port; replies come back to that port.
				sock = new DatagramSocket(0);

				sock.setBroadcast(true);
				sock.setSoTimeout(m_nTimeout);

				m_DataPack = new DatagramPacket(
						szSendMSG.getBytes(), szSendMSG.getBytes().length,
						address, m_nPort[n]);

				for(int j=0; j < 3; j++){
					sock.send(m_DataPack);
					Log.i("","Send UDP: "+(j+1));

					for (int k=0; k<10; k++)
					{
						try{
							// A new 2048-byte buffer is used for each receive; a longer datagram
							// is cut to this size.
							data = new byte[2048];
							recvPacket = new DatagramPacket(data, data.length);
							sock.receive(recvPacket);
							Log.i("","Receive UDP: "+"0-"+(k+1));
							// getData returns the whole buffer, not just the received length, so
							// the unused zero bytes are stripped with replace below.
							recvData = recvPacket.getData();
							byte[] fullByte = new String (recvData, m_pMain.m_strEncodetype).getBytes("UTF-8");
							strtempMsg = new String(fullByte).replace("\0","");
							if(strtempMsg != null){
								isReceiveData=true;
							}else{
								isReceiveData=false;
							}
							Log.i("","isReceiveData="+isReceiveData+", strtempMsg=["+strtempMsg+"]");
						}catch (SocketTimeoutException e){
							Log.i("","Receive UDP: "+"0-"+(k+1) + " (timeout)");
							isReceiveData=false;
							Log.i("", "Socket receive time out :" + e.getMessage());

						}finally{

							// This finally block also runs after a timeout. Only a reply that both
							// starts with <UniMSG> and ends with </UniMSG> is appended, so each
							// accepted reply becomes one child of Data.
							if(isReceiveData){

								if (strtempMsg.startsWith("<UniMSG>")&&(strtempMsg.endsWith("</UniMSG>")))
								{
									m_strRet+=strtempMsg;
									++m_nFound;
								}
							}else{
								Log.i("","nothing received, strtempMsg="+strtempMsg);
							}
							data = null;
							recvPacket = null;
							recvData = null;
						}
						strtempMsg = null;

						nProg += 1;
					}			//wait timeout
				}				// for j
				if (sock != null)
					sock.close();
				sock=null;
			}					// for m_nPort.length
		} catch (SocketException e) {
			m_pMain.appendLog(e.getMessage());
			Log.e(tag, "SocketException :" + e.getMessage());
		} catch (UnknownHostException e) {
			m_pMain.appendLog(e.getMessage());
			Log.e(tag, "UnknownHostException :" + e.getMessage());
		} catch (IOException e) {
			m_pMain.appendLog(e.getMessage());
			Log.e(tag, "IOException :" + e.getMessage());
		} finally {

			// The root is closed here even when an exception ended the loop, so the parser below
			// always sees a complete Data element.
			m_strRet+="</Data>";
			m_pMain.appendLog("\nReceived : "+m_strRet);
			Log.i(tag,"Discovery result: m_strRet="+m_strRet);
			if (sock != null)
				sock.close();
			sock = null;
			data = null;
			m_DataPack=null;

			Log.i(tag, "Release udp socket");
		}
		if(m_pMain.m_pmcLock.isHeld()){
			m_pMain.m_pmcLock.release();
			Log.i(tag,"mcLock.released(), "+m_pMain.m_pmcLock);
		}

		//解XML
		Log.i("","To phase XML, m_strRet="+m_strRet);
		// Parsing is skipped when no reply was accepted, which leaves m_ServerInfoArray as the
		// caller cleared it.
		if(!(m_strRet.compareTo("<Data></Data>") == 0) && m_strRet.contains("UniMSG")){
			try{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(false);
				spf.setValidating(false);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					// Replies come from the network, so external entity loading is turned off
					// before any parse.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features
				}
				athena_ServerInfoContentHandler serverInfoHandler=new athena_ServerInfoContentHandler();
				serverInfoHandler.SetParam(m_pMain);
				xr.setContentHandler(serverInfoHandler);

				InputSource inputSource = new InputSource ( new StringReader(m_strRet));
				xr.parse(inputSource);				// phase, fill server_ip into ServerInfoArray
			} catch (IOException e){
				m_pMain.appendLog(e.getMessage());
				System.out.println("IOException: " + e.getMessage());
			} catch (SAXException e){
				m_pMain.appendLog(e.getMessage());
				System.out.println("SAXException: " + e.getMessage());
			} catch (ParserConfigurationException e){
				m_pMain.appendLog(e.getMessage());
				System.out.println("ParserConfigurationException: " + e.getMessage());
			}finally{
				Log.i(tag,"XML phase done.");
			}
		}
		m_pMain.appendLog("\n========== END SearchServer ======\n");
		// Called in every case, including no replies and parse errors.
		m_pMain.OnSearchOK();
	}
}
