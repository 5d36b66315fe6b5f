/*
 * Holds application-wide state for a gateway client. It wraps libUniFileTransfer for login,
 * requests and MD5 hashing. It reads and writes the gateway configuration by scanning and building
 * XML strings, runs LAN discovery through athena_ServerSearch, and removes duplicate results. It
 * also sends Hermes settings through a shared athena_libUniTask. Call order matters: InitSDK
 * before the SDK-backed methods, GetGWConfig before LoadUsersList, and Init_UniTaskSDK before the
 * Hermes save and load calls.
 */
package net.jaldanix.iottools;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.SDK.libUniFileTransfer;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class athena_Setting extends Application {

    private static final String DEVICE_NAME = "Device_name";
    private static final String HERMES_ACCOUNT = "account";
    private static final String HERMES_PASSWORD = "password";
    private static final String DEVICE_ID = "device_id";
    private static final String NickName = "nick_name";
    private static final String clientIP = "clientIP";
    public String m_szSysSharePath;                        //gateway setting SharePath
    public List<JUserItem> m_lstUsers;                    //gateway setting saved account and password
    public  String m_szClientPath = "/sdcard";  //app setting, custom path
    public static String m_szServerPath = "\\";              //gateway Path
    public String m_szOSType;
    public  String m_szGWLang = "UTF-8";
    public String m_szGWSetting;                    //gateway username and password setting [cfg]
    private athena_ServerSearch m_pServerSearch = null;
    private libUniFileTransfer m_pSDK = null;

    public static ArrayList HermesInfo = new ArrayList();
    public static athena_libUniTask m_Task = null;
    public static String JOB_PROG_ID = "bs_DBAccess.DBAccess";
    /**
     * %JobProgID%, %Command% and %Msg% are filled by SAVE_HERMES_INFO and LOAD_HERMES_INFO.
     */
    public static String Service_Protocol = "<UniMSG><MsgType>RunOnlineJob</MsgType>"
            + "<JobProgID>%JobProgID%</JobProgID>"
            + "<JobCommand>%Command%</JobCommand>"
            + "<JobUniMsg>%Msg%</JobUniMsg></UniMSG>";

    public athena_Setting() {
    }

    /**
     * Returns the shared static list itself, so callers see the clear and refill done by each
     * later LOAD_HERMES_INFO.
     */
    public static ArrayList GET_HERMES_INFO() {
        return HermesInfo;
    }

    /**
     * Cleared at the start of each SearchServer, filled during discovery, then reduced by
     * FilterServerInfoArray.
     */
    public ArrayList <athena_ServerInfo> m_ServerInfoArray = new ArrayList<athena_ServerInfo>();
    public WifiManager m_pWifiManager = null;
    public WifiManager.MulticastLock m_pmcLock;
    /**
     * Charset that athena_ServerSearch uses to decode discovery replies.
     */
    public String m_strEncodetype = "BIG5";
    public int m_nPort = 8016;

    /**
     * Creates and initialises the SDK once; later calls do nothing while m_pSDK is set.
     */
    public void InitSDK(){
        if(m_pSDK==null){
            m_pSDK=new libUniFileTransfer();			// 開始 UniFileTransfer 程式
            m_pSDK.Init();
        }
    }
    /**
     * m_pSDK stays assigned after StopHermes and Clear, so a later InitSDK does not create a new
     * instance.
     */
    public void ClearSDK(){
        if(m_pSDK!=null){
            m_pSDK.StopHermes();
            m_pSDK.Clear();
        }
    }

    /**
     * Returns an empty string when the SDK is absent, so callers that search the reply for tags
     * find none.
     */
    public String SubmitRequest(String szCommand, String szData){
        String szRet = "";
        if(m_pSDK!=null){
            szRet = m_pSDK.SubmitRequest(szCommand, szData);
        }
        else {
            Log.i("檢查","m_pSDK == null");
        }
        Log.i("檢查 ","szRet="+szRet);
        return szRet;
    }

    /**
     * Returns 0 when the SDK is absent; otherwise it returns LoginViaIP's result unchanged.
     */
    public int Login(String szIP, int nPort, String szAuth, String szPwd){
        int nRet=0;

        if(m_pSDK!=null)
            nRet=m_pSDK.LoginViaIP(szIP, nPort, szAuth, szPwd);
        return nRet;
    }

    public String EncodeMD5(String szPwd){
        String szRet="";
        if(m_pSDK!=null)
            szRet=m_pSDK.MD5Encode(szPwd);
        return szRet;
    }

    /**
     * Encodes the text as GBK bytes and reads those bytes back in the gateway charset m_szGWLang.
     * The UTF-8 encode and decode that follow cancel each other. If any charset name is
     * unsupported, it returns an empty string.
     */
    public String TxtEncodeToUTF8(String szText){
        String szResult;
        try{
            byte[] fullByte = new String (szText.getBytes("GBK"), m_szGWLang).getBytes("UTF-8");
            szResult=new String(fullByte,"UTF-8");
        }catch (UnsupportedEncodingException e){
            Log.e("ServerDirectoryHandler", "Error Encoding");
            szResult="";
        }
        return szResult;
    }

    /**
     * Example: a reply "<OS>Win</OS><OSLang>BIG5</OSLang>" sets m_szOSType to "Win" (skipping the
     * 4 chars of "<OS>") and m_szGWLang to "BIG5" (skipping the 8 chars of "<OSLang>"). OSLang is
     * only read when an OS tag exists.
     */
    public void GetGWType(){
        String szCmd = "<UniMSG></UniMSG>";
        szCmd=SubmitRequest("GetGatewayType", szCmd);
        int nPos1, nPos2;
        nPos1 = szCmd.indexOf("<OS>");
        if (nPos1 != -1) {
            nPos2 = szCmd.indexOf("</OS>", nPos1);
            m_szOSType = szCmd.substring(nPos1 + 4, nPos2);

            nPos1 = szCmd.indexOf("<OSLang>");
            if (nPos1 != -1) {
                nPos2 = szCmd.indexOf("</OSLang>", nPos1);
                m_szGWLang = szCmd.substring(nPos1 + 8, nPos2);
            }
        }
    }

    public void GetGWConfig() {
        String szCmd = "<UniMSG></UniMSG>";
        m_szGWSetting = SubmitRequest("GetAFSSConfig", szCmd);
        Log.d("GetGWConfig 1","m_szGWSetting="+m_szGWSetting);
        int nPos1, nPos2;
        nPos1 = m_szGWSetting.indexOf("<FileTransferSharePath>");
        nPos2 = m_szGWSetting.indexOf("</FileTransferSharePath>", nPos1);
        if (nPos1 != -1 && nPos2 != -1)
            m_szSysSharePath = m_szGWSetting.substring(nPos1+23, nPos2);
        Log.d("GetGWConfig",m_szGWSetting);
    }

    /**
     * Walks separate cursors for Account, SharePath, Role and Pwd, pairing the nth match of each
     * into the nth user. Each cursor moves one past its match so the next indexOf finds the
     * following tag. The walk stops at the first missing Account, SharePath or Role; Pwd is
     * optional. m_szGWSetting must be non-null, so GetGWConfig runs first.
     */
    public void LoadUsersList() {
        if(m_szGWSetting.length()==0) return;
        if(m_lstUsers==null) m_lstUsers=new ArrayList();
        m_lstUsers.clear();

        int nPosAccount=0;
        int nPosPwd=0;
        int nPosSharePath=0;
        int nPosRole=0;

        int nPosEnd;
        int nID=0;
        String szValue;
        // If "<Users>" is absent this yields -1, and indexOf treats a negative start as 0, so the
        // scan begins at the start of the string.
        nPosAccount=m_szGWSetting.indexOf("<Users>", nPosAccount);
        while(true){
            nPosAccount=m_szGWSetting.indexOf("<Account>", nPosAccount);
            if (nPosAccount == -1) break;
            nPosEnd=m_szGWSetting.indexOf("</Account>",nPosAccount);
            JUserItem pUser=new JUserItem();
            // 9 is the length of "<Account>"; entities are decoded after the value is cut out.
            szValue=unescapeXml(m_szGWSetting.substring(nPosAccount+9,nPosEnd));
            pUser.m_szUserName=szValue;
            pUser.m_nID=nID;
            nPosAccount++;

            nPosSharePath=m_szGWSetting.indexOf("<SharePath>", nPosSharePath);
            if (nPosSharePath == -1) break;
            nPosEnd = m_szGWSetting.indexOf("</SharePath>",nPosSharePath);
            // 11 is the length of "<SharePath>".
            szValue=unescapeXml(m_szGWSetting.substring(nPosSharePath+11,nPosEnd));
            int nPos2= szValue.indexOf(m_szGWSetting);
            if (nPos2!=-1){
                szValue=szValue.substring(m_szGWSetting.length());
            }
            pUser.m_szSharePath=szValue;
            nPosSharePath++;

            nPosRole=m_szGWSetting.indexOf("<Role>",nPosRole);
            if(nPosRole==-1) break;
            nPosEnd=m_szGWSetting.indexOf("</Role>", nPosRole);
            // 6 is the length of "<Role>"; a non-numeric role throws NumberFormatException out of
            // this method.
            pUser.m_nRole=Integer.valueOf(m_szGWSetting.substring(nPosRole+6, nPosEnd));
            nPosRole++;

            nPosPwd=m_szGWSetting.indexOf("<Pwd>", nPosPwd);
            if(nPosPwd!=-1){
                nPosEnd=m_szGWSetting.indexOf("</Pwd>", nPosPwd);
                szValue=unescapeXml(m_szGWSetting.substring(nPosPwd+5, nPosEnd));
                pUser.m_szPassword=szValue;
                nPosPwd++;
            }else{
                // Without a Pwd tag, the next password search starts from the role cursor.
                nPosPwd=nPosRole;
            }

            m_lstUsers.add(pUser);
            // IDs follow document order starting at 0. Users added through AddUser keep the
            // default 0.
            nID++;
        }
    }

    /**
     * Stores the SDK's MD5 of the password, not the plain text. Needs InitSDK and a list already
     * created by LoadUsersList, and always returns 0.
     */
    public int AddUser(String szUserName, String szSharePath, String szPassword, int nRole) {
        JUserItem user = new JUserItem();
        user.m_szUserName = szUserName;
        user.m_szSharePath = szSharePath;
        user.m_szPassword = m_pSDK.MD5Encode(szPassword);
        user.m_nRole = nRole;

        m_lstUsers.add(user);
        return 0;
    }

    /**
     * JUserItem does not override equals, so only the same object reference is removed.
     */
    public int RemoveUser(JUserItem user) {
        m_lstUsers.remove(user);
        return 0;
    }

    /**
     * Sends every user in m_lstUsers with their stored (hashed) password. It returns 0 only for
     * the exact OK reply; any other text, including the empty string returned without an SDK,
     * gives -1.
     */
    public int SaveGWConfig()
    {
        String szXML;
        String szCmd;
        String szRet;
        szXML="<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        szXML+="<UniMSG>";
        szCmd="SaveGeneralSettings";
        szXML+="<Command>"+szCmd+"</Command>";
        szXML+="<Config><MinimizeAfterStart>N</MinimizeAfterStart><AutoRun>N</AutoRun></Config>";
        szXML+="<Users>";
        for (JUserItem puser : m_lstUsers) {
            szXML+="<Line>";
            szXML+="<Account>"+escapeXml(puser.m_szUserName)+"</Account>";
            szXML+="<SharePath>"+escapeXml(puser.m_szSharePath)+"</SharePath>";
            szXML+="<Pwd>"+escapeXml(puser.m_szPassword)+"</Pwd>";
            szXML+="<Role>"+String.valueOf(puser.m_nRole)+"</Role>";
            szXML+="</Line>";
        }
        szXML+="</Users>";
        szXML+="</UniMSG>";
        Log.i("Athena_Setting SaveGWConfig","檢查.傳出檔案="+szXML);
        szRet=SubmitRequest(szCmd, szXML);
        if(szRet.compareTo("<UniMSG><Result>OK</Result></UniMSG>")==0){
            return 0;
        }
        return -1;
    }

    /**
     * & is replaced first, so the entities produced by the later replacements are not escaped
     * again.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private static String unescapeXml(String s) {
        if (s == null) return null;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * m_lstUsers must already exist; it is only created by LoadUsersList.
     */
    public void Clear() {
        m_lstUsers.clear();
        m_ServerInfoArray.clear();
        ClearSDK();
    }

    public void appendLog(String text){
        Log.e("Setting123",text);
    }

    /**
     * Runs the whole discovery on the calling thread, which blocks for several seconds while
     * receives time out.
     */
    public void SearchServer(String strHostIP){
        if(m_pServerSearch == null)
            m_pServerSearch = new athena_ServerSearch();

        m_ServerInfoArray.clear();

        m_pServerSearch.m_pMain=this;
        if(m_pWifiManager==null){
            m_pWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        }
        try {
            m_pServerSearch.SearchServer(getBroadcastAddress(),strHostIP);
        } catch (IOException e) {
            appendLog(e.getMessage());
            Log.e("", "Discovery thread, error="+e.getMessage());
        }
    }

    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = m_pWifiManager.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    //mobile's IP
    public String GetLocalIP() {
        if(m_pWifiManager==null)
            m_pWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo mwifiInfo = m_pWifiManager.getConnectionInfo();
        long nIPAddress = mwifiInfo.getIpAddress(); // 取得整數的網路位址
        String szIP;
        if(nIPAddress!=0){				// wifi mode
            szIP=String.format("%d.%d.%d.%d",
                    (nIPAddress & 0xff), 			// .IP[0]
                    (nIPAddress >> 8 & 0xff), 		// .IP[1]
                    (nIPAddress >> 16 & 0xff),		// .IP[2]
                    (nIPAddress >> 24 & 0xff));		// .IP[3]
        }else{
            szIP=getLocalIpV4Address(); 	// get local IP
        }
        return szIP;
    }

    private String getLocalIpV4Address(){
        try{
            List<NetworkInterface> nilist=Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface ni : nilist){
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for(InetAddress address : ialist){
                    if(!address.isLoopbackAddress()){
                        String ipv4=address.getHostAddress();
                        if(InetAddressUtils.isIPv4Address(ipv4))
                            return ipv4;
                    }
                }
            }
        }catch(SocketException e){
            Log.d("Setting:getLocalIpV4Address", e.toString());
        }
        return "0.0.0.0";
    }

    /**
     * athena_ServerSearch calls this at the end of every search, after XML parsing.
     */
    public void OnSearchOK(){
        FilterServerInfoArray();        // 濾除多餘的 IP
        Runnable run = new Runnable(){
            public void run(){

            }
        };
    }

    public void FilterServerInfoArray(){			//過濾重複的主機列表
        Log.e("ip問題尋找", "setting ,FilterServerInfoArray");
        int nSize=m_ServerInfoArray.size();
        if(nSize>0){
            // 去除多餘的項目
            ArrayList tempArrayList = ( ArrayList ) m_ServerInfoArray.clone( ) ;
            m_ServerInfoArray.clear();

            for(int i=0; i<tempArrayList.size(); i++){
                boolean bNew=true;
                String strIP1 = ((athena_ServerInfo) tempArrayList.get(i)).IP;
                String strName1 = ((athena_ServerInfo) tempArrayList.get(i)).Name;
                String strMAC1 = ((athena_ServerInfo) tempArrayList.get(i)).MAC;

                for(int j=0; j<i; j++){
                    String strIP2 = ((athena_ServerInfo) tempArrayList.get(j)).IP;
                    String strName2 = ((athena_ServerInfo) tempArrayList.get(j)).Name;
                    if( strIP1.equals(strIP2) && strName1.equals(strName2)){			//ip and name
                        bNew=false;
                        break;
                    }
                }

                if(bNew){
                    m_ServerInfoArray.add(((athena_ServerInfo) tempArrayList.get(i)));
                }
            }
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an athena_Setting.
     */
    public class JUserItem
    {
        // 空間分享的使用者資訊
        public int m_nID;
        public String  m_szUserName;
        public String  m_szSharePath;
        public String  m_szPassword;
        public int m_nRole;
    }

    /**
     * Escapes the field values, then escapes the whole inner UniMSG once more so it sits as text
     * inside JobUniMsg. A "&" in RoleName therefore becomes "&amp;amp;". Requires Init_UniTaskSDK
     * first.
     */
    public static boolean SAVE_HERMES_INFO(athena_HermesInfo  HermesInfo){

        String HE ="<HermesEnable>"   +HermesInfo.HermesEnable  +"</HermesEnable>";
        String RI ="<RoleID>"        +escapeXml(HermesInfo.RoleID)       +"</RoleID>";
        String RN ="<RoleName>"          +escapeXml(HermesInfo.RoleName)     +"</RoleName>";
        String PD ="<Pwd>"        +escapeXml(HermesInfo.Pwd)       +"</Pwd>";
        String ES ="<EnableStatic>"   +HermesInfo.EnableStatic   +"</EnableStatic>";
        String EP ="<ExternalPort>"  +HermesInfo.ExternalPort   +"</ExternalPort>";

        String Service_Msg ="<UniMSG>"+HE+RI+RN+PD+ES+EP+"</UniMSG>";
        Service_Msg =  Service_Msg.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
        String  SAVE_HERMES_INFO = "SaveHermesInfo";
        String Context = Service_Protocol.replace("%Command%",SAVE_HERMES_INFO);
        Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", Service_Msg);

        return  m_Task.SaveHermesInfo(Context);
    }

    public static void LOAD_HERMES_INFO(){

        String LOAD_HERMES_INFO = "LoadHermesInfo";
        String Context = Service_Protocol.replace("%Command%", LOAD_HERMES_INFO);
        Context= Context.replace("%JobProgID%", JOB_PROG_ID).replace("%Msg%", "");
        String str = m_Task.LoadHermesInfo(Context);
        // The shared list is emptied before parsing, so a failed parse leaves it without the
        // earlier entries.
        HermesInfo.clear();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(false);
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support these features
            }
            athena_HermesInfoContentHandler hermesInfoHandler = new athena_HermesInfoContentHandler();
            hermesInfoHandler.SetParam();
            xr.setContentHandler(hermesInfoHandler);

            InputSource inputSource = new InputSource(new StringReader(str));
            xr.parse(inputSource);
        } catch (IOException e) {
            System.out.println("IOException: " + e.getMessage());
        } catch (SAXException e) {
            System.out.println("SAXException: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            System.out.println("ParserConfigurationException: " + e.getMessage());
        }

    }


    /**
     * Must run before SAVE_HERMES_INFO or LOAD_HERMES_INFO, which call m_Task directly.
     */
    public static void Init_UniTaskSDK(){
        m_Task = new athena_libUniTask();
        m_Task.Init(0);
    }

    /**
     * m_Task is set to null after Release, so a second call does nothing.
     */
    public static void Close_UniTaskSDK(){
        if (m_Task!=null){
            m_Task.Release();
            m_Task  =  null;
        }
    }
}
