/*
 * Keeps the app-wide SDK handles, shared result lists and XML message templates, and turns each
 * device-management action into a UniMSG request string. Load methods fill a template, submit it
 * through m_Task, empty the matching static ArrayList and pass the reply to a SAX content handler.
 * Save and maintenance methods build an inner message, escape its angle brackets, wrap it in
 * Service_Protocol or Maintain_Protocol and return the task SDK's boolean. Video playback goes
 * through m_Sdk instead. Init_UniTaskSDK must run before any load or save call, and
 * Init_UniMediaSDK before any video call; the Close methods release the SDKs and null them, after
 * which those calls would dereference null.
 */
package net.jaldanix.herculestools;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.iottools.athena_libUniTask;
import net.jaldanix.iottools.hercules_Viewer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class hercules_iHerculesTools 
{
	/**
	 * Charset name handed out by Get_StringEncodeType; nothing in this class reassigns it, so
	 * every caller of the getter sees the same value.
	 */
	private static String strEncodeType = "BIG5";
	
	private static int TotalChannels = 0;	//存取目前有幾個 Channel
	
	/**
	 * Null until LOAD_HERMES_LOGIN_STATE runs; from then on it is never null, because that method
	 * turns a null reply into text.
	 */
	private static String HermesLoginState;
	
	//Media SDK
	public static libUAMediaSDK 			m_Sdk = null;
	//Task SDK
	public static athena_libUniTask				m_Task = null;
	//Search Server
	public static hercules_ServerSearch		m_Svr = null;
	
	public static String 	Get_StringEncodeType()		{ return strEncodeType; };
	public static String	Get_HermesLoginState()		{ return HermesLoginState;};
	
	public static int 	Get_TotalChannelNumber() 	{ return TotalChannels;};
	/**
	 * LOAD_DEVICE also writes this from DeviceInfo.size() in its finally block, so a value set
	 * here is overwritten by the next device load.
	 */
	public static void	Set_TotalChannelNumber(int val)	{ TotalChannels = val;};
	
	
	private static String String_for_HermesLoginState 	= "";
	private static String String_for_LoadGatewayName 	= "";
	
	/**
	 * These public static lists are shared by the whole app. The GET_ accessors return these same
	 * objects rather than copies, and each load method below empties its own list before parsing a
	 * new reply.
	 */
	public static ArrayList LoginInfo		= new ArrayList();
	public static ArrayList ServerInfoArray	= new ArrayList();
	public static ArrayList General			= new ArrayList();
	public static ArrayList HermesInfo		= new ArrayList();
	public static ArrayList DeviceInfo		= new ArrayList();
	public static ArrayList DeviceType		= new ArrayList();
	public static ArrayList IP_Info			= new ArrayList();
	public static ArrayList Host_Info		= new ArrayList();
	public static ArrayList SysTime_InfoI	= new ArrayList();
	public static ArrayList SysTime_InfoII	= new ArrayList();
	public static ArrayList GetServerType	= new ArrayList();
	public static ArrayList ONVIF_Info		= new ArrayList();
	public static ArrayList UPnP_Onvif		= new ArrayList();
	public static ArrayList UPnP_Hercules	= new ArrayList();
	public static ArrayList UPnP_UPnP		= new ArrayList();
	
	/**
	 * A caller that modifies a returned list changes what every other caller and accessor sees,
	 * because no copy is made.
	 */
	public static ArrayList	 GET_LOGIN_INFO()		{ return LoginInfo; };
	public static  ArrayList GET_SERVER_SEARCH()	{ return ServerInfoArray; };
	public static  ArrayList GET_GENERAL_INFO()		{ return General; };
	public static  ArrayList GET_HERMES_INFO()		{ return HermesInfo; };
	public static  ArrayList GET_DEVICE_INFO()		{ return DeviceInfo; };
	public static  ArrayList GET_DEVICE_TYPE()		{ return DeviceType; };
	public static  ArrayList GET_HOST_INFO()		{ return Host_Info; };
	public static  ArrayList GET_IP_INFO()			{ return IP_Info; };
	public static  ArrayList GET_SYSTIME_INFO1()	{ return SysTime_InfoI; };
	public static  ArrayList GET_SYSTIME_INFO2()	{ return SysTime_InfoII; };
	public static  ArrayList GET_SERVER_TYPE()		{ return GetServerType; };
	public static  ArrayList GET_ONVIF_INFO()		{ return ONVIF_Info; };
	public static  ArrayList GET_UPnP_Onvif()		{ return UPnP_Onvif; };
	public static  ArrayList GET_UPnP_Hercules()	{ return UPnP_Hercules; };
	public static  ArrayList GET_UPnP_UPnP()		{ return UPnP_UPnP; };
	
	
	/**
	 * Each CLEAR_ method empties a list in place. ServerInfoArray is not cleared by any load
	 * method in this class, so this is how a new search starts from an empty list; LoginInfo has
	 * no CLEAR_ method and is emptied only inside LOGIN.
	 */
	public static void	CLEAR_SERVER_SEARCH()	{ ServerInfoArray.clear(); };
	public static void 	CLEAR_GENERAL_INFO()	{ General.clear();};	
	public static void 	CLEAR_HERMES_INFO()		{ HermesInfo.clear();};	
	public static void 	CLEAR_DEVICE_INFO()		{ DeviceInfo.clear();};
	public static void	CLEAR_DEVICE_TYPE()		{ DeviceType.clear();};
	public static void CLEAR_HOST_INFO()		{ Host_Info.clear();};
	public static void CLEAR_IP_INFO()			{ IP_Info.clear();};
	public static void CLEAR_SYSTIME_INFO1()	{ SysTime_InfoI.clear();};
	public static void CLEAR_SYSTIME_INFO2()	{ SysTime_InfoII.clear();};
	public static void CLEAR_SERVER_TYPE()		{ GetServerType.clear();};
	public static void CLEAR_ONVIF_INFO()		{ ONVIF_Info.clear();};
	public static void CLEAR_UPnP_Onvif()		{ UPnP_Onvif.clear();};
	public static void CLEAR_UPnP_Hercules()	{ UPnP_Hercules.clear();};
	public static void CLEAR_UPnP_UPnP()		{ UPnP_UPnP.clear();};
	
	/*******************************************************************************/
	//SERVER_SEARCH  
	
	public static String JOB_PROG_ID = "bs_DBAccess.DBAccess";
	
	/**
	 * Delegates to the static hercules_ServerSearch.SearchServer with the last argument fixed to
	 * false; this path does not assign m_Svr.
	 */
	public static void Init_ServerSearch( InetAddress addr, String mask, ProgressDialog waitingPopup){
		hercules_ServerSearch.SearchServer(addr, mask, waitingPopup, false);
	}
	/**
	 * Only drops the m_Svr reference; no release method is called on the search object.
	 */
	public static void Close_ServerSearch(){
		if(m_Svr != null){
			m_Svr=null;
		}
	}
	
	/**
	 * Builds a new media SDK on every call, initialises it, then binds the viewer. The order
	 * matters: setPlayer is called on the SDK that InitSDK has just prepared. A previous m_Sdk is
	 * replaced, not released, so call Close_UniMediaSDK first when re-initialising.
	 */
	public static void Init_UniMediaSDK(hercules_Viewer player){
		m_Sdk = new libUAMediaSDK();
		m_Sdk.InitSDK();
		m_Sdk.setPlayer(player);
	}
	
	/**
	 * Releases the SDK's task and clears the reference. Every media wrapper below dereferences
	 * m_Sdk without a null check, so none of them may run until Init_UniMediaSDK is called again.
	 */
	public static void Close_UniMediaSDK(){
		if(m_Sdk != null){
			m_Sdk.ReleaseTask();
			m_Sdk=null;
		}
	}
	
	/**
	 * Media-channel login. Unlike LOGIN, it sends ServiceID V, uses a Password element rather than
	 * Pass, goes through m_Sdk.Submit instead of m_Task, and returns the raw reply unparsed, so
	 * the caller decides what counts as success.
	 */
	public static String Media_LOGIN(String account, String password, String obj_addr, int port)
	{
		String LoginMsg = 
			"<UniMSG>" 			+
			"<APP>UARGBASIC</APP>" 	+	
			"<ServiceID>V</ServiceID>"  	+
			"<ClientType>I</ClientType>" 	+ 
			
			"<UserID>" + account + "</UserID>"		+	 	
			"<Password>" + password + "</Password>"	+ 	
			"</UniMSG>" ;
		
		return m_Sdk.Submit(obj_addr,LoginMsg,port);	
	}
	
	/**
	 * Passes the instance handle and connection settings straight to the SDK; this class keeps no
	 * copy of them.
	 */
	public static void Set_Hercules(int Inst, int Nvrid, String IP, int port, String Account, String Passwd){
		m_Sdk.HerculesSetting(Inst, Nvrid, IP, port, Account, Passwd);
	}
	
	public static void Set_Player(hercules_Viewer player){
		m_Sdk.setPlayer(player);
	}
	
	public static void Stop_Video(int Inst){
		m_Sdk.StopVideo(Inst);
	}
	
	/**
	 * The returned handle is the Inst value that the other video wrappers take; this class does no
	 * bookkeeping of its own for instances.
	 */
	public static int New_Instance(){
		return m_Sdk.NewInstance();
	}
	
	/**
	 * channel and protocol are forwarded to HRStartVideo unchanged.
	 */
	public static void Start_Video(int Inst, String channel, int protocol)
	{
		m_Sdk.HRStartVideo(Inst, channel, protocol);
	}
	
	public static void Pause_Video(int Inst){
		m_Sdk.PauseVideo(Inst);
	}
	
	public static void Resume_Video(int Inst){
		m_Sdk.ResumeVideo(Inst);
	}
	
	public static void Del_Instance(int Inst){
		m_Sdk.DelInstance(Inst);
	}
	
	/**
	 * Returns the SDK's status code for the instance as-is.
	 */
	public static int Check_Video_Status(int Inst){
			return m_Sdk.CheckVideoStatus(Inst);
	}
	
	/**
	 * Rebuilds ServerInfoArray so that each non-empty IP appears once, keeping the first
	 * occurrence and its position. Example: IPs [A, "", A, B, null] become [A, B], because the
	 * empty and null entries are dropped and the second A matches the earlier one.
	 */
	public static void FilterServerInfoArray(){
		
		// Iterates over a shallow copy, so ServerInfoArray can be emptied and refilled while the
		// loop still reads the original order.
		ArrayList tempArrayList = (ArrayList)ServerInfoArray.clone();

		int listCount = tempArrayList.size();
		
		ServerInfoArray.clear();

		for(int n=0;n<tempArrayList.size();n++)
		{
			//先取出第n個
			String strIP1 = ((hercules_ServerInfo)tempArrayList.get(n)).IP;
			// Logs every candidate IP, including the ones that end up dropped.
			Log.i("===============", "strIP1 = "+strIP1);
			// Entries with a null or empty IP are left out entirely rather than compared.
			if(strIP1!=null && strIP1.equals("")==false)
			{
				boolean bNoDup = true;
				// Compares only against earlier entries of the copy. That is what keeps the first
				// occurrence, and it costs O(n²) comparisons for n entries.
				for(int x=0;x<n;x++)
				{
					//取出前面的項目
					String strIP2 = ((hercules_ServerInfo)tempArrayList.get(x)).IP;
									
					if(strIP1.equals(strIP2))
					{
						bNoDup = false;//有重複
						break;					
					}						
				}

				if(bNoDup){
					ServerInfoArray.add(tempArrayList.get(n));
				}														
			}			
		}
	}
	
	/**
	 * Appends one timestamped line to a log file. Each call opens the file, writes a single line
	 * and closes it, so nothing stays buffered between calls. IO errors are printed and swallowed,
	 * so logging never throws to the caller.
	 */
	public static void appendLog(String text)
	{       
		File logFile = new File("sdcard/hbsettingtoolslog.file");
		// The timestamp uses the default locale's date-time format, producing lines of the form
		// "[<date time>] text".
		String szCurrentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		String szLog = "["+szCurrentDate+"] "+text;
		
		// If creation fails, the stack trace is printed and the append below is still attempted.
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		try
		{
			//BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			buf.append(szLog);
			buf.newLine();
			buf.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Creates the task SDK that every load, save and maintenance method below calls, so it must
	 * run before any of them. Calling it again replaces m_Task without releasing the earlier
	 * instance.
	 */
	public static void Init_UniTaskSDK(){
		m_Task = new athena_libUniTask();
		m_Task.Init(0);
	}
	
	/**
	 * Releases and nulls m_Task. Any later load or save call would dereference null until
	 * Init_UniTaskSDK runs again.
	 */
	public static void Close_UniTaskSDK(){
		
		if(m_Task != null){
			m_Task.Release();
			m_Task=null;
		}
	}
	

	/**
	 * Template for LOGIN with %ID% and %PWD% placeholders. It is public and non-final, so
	 * reassigning it changes every later login request.
	 */
	public static  String str_LoginMsg = 
			
		"<UniMSG>" 					+
		
			"<APP>UARGBASIC</APP>" 	+
			"<UserID>%ID%</UserID>" 	+
			"<Pass>%PWD%</Pass>"		+
			"<ServiceID>C</ServiceID>"  +
			"<ClientType>I</ClientType>" 	+
			
		"</UniMSG>" ;
	
	/**
	 * Builds the login message from str_LoginMsg, submits it through the task SDK, then parses the
	 * reply into LoginInfo with hercules_LoginInfoContentHandler. There is no return value, so
	 * callers learn the outcome only from what the shared list holds afterwards.
	 */
	public static void LOGIN(String obj_addr, String account, String password, int port)
	{
		Log.i("in LOGIN", "");
		
		//取代
		String Context = str_LoginMsg;
		
		// The replacements run in sequence. If the account text itself contains %PWD%, the second
		// replace rewrites that too, because it scans the already-substituted string.
		Context = Context.replace("%ID%", account).replace("%PWD%", password);
		// The reply is not checked before parsing. A reply that is not well-formed XML ends up in
		// the SAXException branch below.
		String response = m_Task.Submit(obj_addr,Context,port);
		
	      /* Get a SAXParser from the SAXPArserFactory. */
	      
		LoginInfo.clear();
		
	      try 
	      {	    	 
	    	    Log.i("in LOGIN", "try");
	    	    
	    	 	// A new factory and parser are built on every call; nothing is cached between
	    	 	// requests.
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				// With namespace awareness and validation off, the parser does not process
				// namespaces and does not validate against a DTD.
				factory.setNamespaceAware(false);
				factory.setValidating(false);
    
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
				Log.i("in LOGIN", "XMLReader");
				
  
	        //Create a content handler  
	         
            hercules_LoginInfoContentHandler handler = new hercules_LoginInfoContentHandler();
            // SetParam is called on each handler before parsing, here and in every other load
            // method in this class.
            handler.SetParam();
            
            xr.setContentHandler(handler);
            
            Log.i("in LOGIN", "setContentHandler");
         	          
	        // The whole reply string is parsed in memory from a StringReader, with no file or
	        // network stream.
	        InputSource is = new InputSource(new StringReader(response));
	        
	        xr.parse(is);
	        
	        Log.i("in LOGIN", "inputSource");
	       
	        
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          // Errors are printed to standard output and the method returns normally, leaving
	          // LoginInfo with whatever was added before the failure.
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	/**
	 * The hash is computed by the task SDK, so this depends on Init_UniTaskSDK having run.
	 */
	public static String MD5(String password){
		String MD5 = m_Task.MD5(password);
		return MD5;
	}
	
	/**
	 * Sends a ChangePwd job. The inner message <UniMSG><UserID>…</UserID><Pass>…</Pass></UniMSG>
	 * is escaped and placed in the JobUniMsg element of Service_Protocol, with JobProgID set to
	 * JOB_PROG_ID. The boolean comes straight from m_Task.ChangePassword.
	 */
	public static boolean SAVE_PASSWORD( String account, String password)
	{
		   
	    boolean result = false;
	    
	    String msgContext = 
	    	"<UniMSG><UserID>"+account+"</UserID><Pass>"+password+"</Pass></UniMSG>";
			
		// Escaping turns the inner message into text, so it travels as the single value of
		// JobUniMsg rather than as child elements. Example: <Pass>x</Pass> becomes
		// &lt;Pass&gt;x&lt;/Pass&gt;. The outer envelope is added afterwards and stays unescaped,
		// which is why this must happen before the %Msg% substitution.
		msgContext = msgContext.replace("<","&lt;").replace(">", "&gt;");
		
		String Service_Command = "ChangePwd";
		
		// Service_Protocol itself is left unchanged, because String.replace returns a new string;
		// each call starts from the clean template.
		String Context = Service_Protocol.replace("%Command%", Service_Command);
		
		
		Context = Context.replace("%JobProgID%", JOB_PROG_ID).replace("%Msg%", msgContext);
		
		result = m_Task.ChangePassword(Context);
		
		return result;
	}
	
	/**
	 * Shared envelope for the JobProgID-based commands. %JobProgID% takes JOB_PROG_ID, %Command%
	 * takes the job command name, and %Msg% takes an inner message that has already been escaped,
	 * or nothing for plain reads.
	 */
	public static String Service_Protocol =
			
		"<UniMSG>" 							+
			"<MsgType>RunOnlineJob</MsgType>" + 
			
			"<JobProgID>%JobProgID%</JobProgID>"+
			"<JobCommand>%Command%</JobCommand>"	+
			             
			"<JobUniMsg>%Msg%</JobUniMsg>" 		+
		"</UniMSG>"	;
			
	
	/**
	 * Requests LoadGatewayName and parses the reply into General with
	 * hercules_GeneralSettingContentHandler.
	 */
	public static void LOAD_GATEWAY_NAME()
	{
		String LOAD_GATEWAY_NAME = "LoadGatewayName";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", LOAD_GATEWAY_NAME);
		
		// %Msg% is replaced with nothing, so the read request carries no inner message.
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		// The request goes through a dedicated SDK method rather than Submit; its reply string is
		// parsed as-is.
		String response = m_Task.LoadGateWayName(Context);
		
	      /* Get a SAXParser from the SAXPArserFactory. */
	      
		General.clear();
		
	      // General was emptied just above, after the request returned. During the request the
	      // list therefore still holds the previous values, and after a failed parse it keeps only
	      // what the handler added before the error.
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
   
				SAXParser parser = factory.newSAXParser();
			   
				XMLReader xr = parser.getXMLReader();
				
	        //Create a content handler  
	         
				hercules_GeneralSettingContentHandler handler = new hercules_GeneralSettingContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	            	          
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	/**
	 * Sends SaveGatewayName with the name, audio, auto-run and minimize values of ptr as the inner
	 * message. Fields are inserted with their string form, so a null field goes out as the text
	 * "null".
	 */
	public static boolean SAVE_GATEWAY_NAME(hercules_GeneralSetting ptr)
	{
	    boolean result = false;
	    
	    String Service_Msg = 
	    	"<UniMSG>" + 
			"<HBName>"+ptr.HB_Name+"</HBName>" +  
			"<Audio>"+ptr.Audio+"</Audio>" +
			"<AutoRun>" + ptr.AutoRun + "</AutoRun>" + 
			"<Minimize>" + ptr.Minimize + "</Minimize>" + 
			
	        "</UniMSG>";
		
		// Escaping happens before wrapping, for the same reason as in SAVE_PASSWORD: only the
		// inner message becomes text, and the envelope tags stay real elements.
		Service_Msg = Service_Msg.replace("<","&lt;").replace(">", "&gt;");
		
		String SaveGatewayName = "SaveGatewayName";
		
		String Context = Service_Protocol.replace("%Command%", SaveGatewayName);
		
		
		Context = Context.replace("%JobProgID%", JOB_PROG_ID).replace("%Msg%", Service_Msg);

		
		result = m_Task.SaveGateWayName(Context);
		
		return result;
		
	}
	
	/**
	 * Requests LoadHermesInfo and parses the reply into HermesInfo with
	 * hercules_HermesInfoContentHandler, following the same build, submit, clear and parse
	 * sequence as LOAD_GATEWAY_NAME.
	 */
	public static void LOAD_HERMES_INFO()
	{
		String LOAD_HERMES_INFO = "LoadHermesInfo";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", LOAD_HERMES_INFO);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		// The reply is parsed even if it is empty or an error text; such input lands in one of the
		// printed catch branches.
		String response = m_Task.LoadHermesInfo(Context);
		
	      /* Get a SAXParser from the SAXPArserFactory. */
	      
		HermesInfo.clear();
		
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        //Create a content handler  
	         
				hercules_HermesInfoContentHandler handler = new hercules_HermesInfoContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	            	          
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	/**
	 * Sends SaveHermesInfo with six fields of ptr in a fixed element order. The whole inner
	 * message is escaped and wrapped in Service_Protocol, and the SDK's boolean is returned.
	 */
	public static boolean SAVE_HERMES_INFO(hercules_HermesInfo ptr)
	{
	    boolean result = false;
	    
	    String Service_Msg = 
	    	"<UniMSG>" 	         		+ 
				"<HermesEnable>"    + ptr.HermesEnable 		+"</HermesEnable>" +  
				"<RoleID>"      		+ ptr.RoleID 			+"</RoleID>" +
				"<RoleName>"  			+ ptr.RoleName 			+"</RoleName>" + 
				"<Pwd>"     			+ ptr.Pwd 	+"</Pwd>" + 
				"<EnableStatic>"  		+ ptr.EnableStatic	+"</EnableStatic>" +
				"<ExternalPort>"     	+ ptr.ExternalPort 	+"</ExternalPort>" + 
			"</UniMSG>" ;
		
		Service_Msg = Service_Msg.replace("<","&lt;").replace(">", "&gt;");
		
		String SaveHermesInfo = "SaveHermesInfo";
		
		String Context = Service_Protocol.replace("%Command%", SaveHermesInfo);
		
		
		Context = Context.replace("%JobProgID%", JOB_PROG_ID).replace("%Msg%", Service_Msg);

		
		result = m_Task.SaveHermesInfo(Context);
		
		return result;
		
	}
	
	/**
	 * Requests LoadVideo, retrying on bad replies, then parses the result into DeviceInfo and
	 * records the channel count from the parsed list.
	 */
	public static void LOAD_DEVICE()
	{
		String LOAD_DEVICE = "LoadVideo";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", LOAD_DEVICE);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		String response;
		int tries = 0;
		// Up to three attempts: the loop stops as soon as a reply contains <UniMSG>. Trace: a
		// first reply without the tag gives tries=1 and a resend; a second without it gives
		// tries=2 and a resend; a third ends the loop with tries=3 whatever it contains. That last
		// reply is still parsed below.
		do{
			response = m_Task.LoadDevice(Context);
		}
		while(response.contains("<UniMSG>")==false && ++tries < 3);
			

		      
		// Logs the reply from whichever attempt ended the loop.
		Log.i("",response);
		/* Get a SAXParser from the SAXPArserFactory. */
	      
		
		DeviceInfo.clear();
		
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        //Create a content handler  
	         
				hercules_DeviceInfoContentHandler handler = new hercules_DeviceInfoContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	            	          
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	            
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	      finally
	      {
	    	  // Runs whether or not parsing succeeded, so TotalChannels always matches DeviceInfo
	    	  // after this method; a failed parse before any entries were added gives 0.
	    	  Set_TotalChannelNumber(DeviceInfo.size());
	      }

	}
	
	/**
	 * Serialises every device into numbered channel elements inside <Device> and sends them as one
	 * UpdateDevice job. Field values are concatenated unescaped, so a null field appears as the
	 * text "null". An empty list produces <Device></Device>.
	 */
	public static boolean SAVE_DEVICE(ArrayList<hercules_DeviceInfo> info )
	{
		boolean result = false;
		String msgContext = "";
		
		int Count = info.size();
		
		for(int i = 0 ; i < Count ; i++){
			
			hercules_DeviceInfo device = info.get(i);
			
			// Channel numbers are 1-based list positions. For two devices the result is
			// <Ch1>…</Ch1><Ch2>…</Ch2>, so the list order decides which device gets which channel
			// number.
			msgContext += "<Ch"+(i+1)+">";
			msgContext += "<NetworkIP>"+device.NetworkIP+"</NetworkIP>"
						+"<NetworkPort>"+device.NetworkPort+"</NetworkPort>"
						+"<MAC>"+device.MAC+"</MAC>"
						+"<DeviceName>"+device.DeviceName+"</DeviceName>"
						+"<DeviceAccount>"+device.DeviceAccount+"</DeviceAccount>"
						+"<DevicePassword>"+device.DevicePassword+"</DevicePassword>"
						+"<DeviceKey>"+device.DeviceKey+"</DeviceKey>"
						+"<ParentDeviceKey>"+device.ParentDeviceKey+"</ParentDeviceKey>"
						+"<DeviceLib>"+device.DeviceLib+"</DeviceLib>"
						+"<VideoChannel>"+device.VideoChannel+"</VideoChannel>"
						+"<DetailXML>"+device.DetailXML+"</DetailXML>"
						+"<StreamXML>"
						+"<StreamPort>"+device.StreamPort+"</StreamPort>"
						+"<D-VEncodeType>"+device.D_VEncodeType+"</D-VEncodeType>"
						+"<D-VideoSize>"+device.D_VideoSize+"</D-VideoSize>"
						+"<D-Profile>"+device.D_Profile+"</D-Profile>"
						+"<D-StreamParam>"+device.D_StreamParam+"</D-StreamParam>"
						+"<D-Type>"+device.D_Type+"</D-Type>"
						+"<L-VEncodeType>"+device.L_VEncodeType+"</L-VEncodeType>"
						+"<L-VideoSize>"+device.L_VideoSize+"</L-VideoSize>"
						+"<L-Profile>"+device.L_Profile+"</L-Profile>"
						+"<L-StreamParam>"+device.L_StreamParam+"</L-StreamParam>"
						+"<L-Type>"+device.L_Type+"</L-Type>"
						+"</StreamXML>"
						;
			
			msgContext += "</Ch"+(i+1)+">";

		}
		
		// The Device wrapper is added only after all channels are built, and escaping runs only
		// after this line, so the channel tags and the wrapper are escaped together.
		String msg = "<UniMSG>" + "<Device>"+msgContext+"</Device>" + "</UniMSG>" ;

		
		//謹記!!:UTF-8每一個字容量可以為1到4個Bytes;-BIG5每一個中文字容量為2個bytes;
		
		
		msg = msg.replace("<","&lt;").replace(">", "&gt;");
		
		// Each channel also carries a StreamXML block with the D- and L- stream settings, all
		// flattened into this single escaped message.
		String Update_Device = "UpdateDevice";
		
		String Context = Service_Protocol.replace("%Command%", Update_Device);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", msg);

		result = m_Task.SaveDevice(Context);
		
		return result;
		
	}
	
	/**
	 * Envelope for the UPnP requests. The three LOAD_UPnP methods replace the literal RunOnlineJob
	 * with their own message type, then fill %Command% and leave %Msg% empty.
	 */
	static  public String UPnP_Protocol =
		
		"<UniMSG>" 							+
			"<MsgType>RunOnlineJob</MsgType>" +

			"<Command>%Command%</Command>"	+
			             
			"<CommandMsg>%Msg%</CommandMsg>" 		+
		"</UniMSG>";

	/**
	 * Requests the Onvif list from the UPnP message type and parses it into UPnP_Onvif with
	 * hercules_UPnP_OnvifContentHandler.
	 */
	public static void LOAD_UPnP_Onvif()
	{
		// This value is substituted for the MsgType text RunOnlineJob. It works by plain string
		// replacement, so the template must keep that exact literal.
		String MSG_TYPE = "UniUPNPLib.UniUPNP";
		String LOAD_DEVICE = "Onvif";
		
		//取代
		String Context = UPnP_Protocol.replace("RunOnlineJob", MSG_TYPE);
		
		Context = Context.replace("%Command%", LOAD_DEVICE).replace("%Msg%", "");
		
		String response = m_Task.LoadUPnPOnvif(Context);
		
	    /* Get a SAXParser from the SAXPArserFactory. */
	      
		UPnP_Onvif.clear();
		
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        //Create a content handler  
	         
				hercules_UPnP_OnvifContentHandler handler = new hercules_UPnP_OnvifContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	           
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	            
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	/**
	 * Same request shape as LOAD_UPnP_Onvif with command Hercules; the reply fills UPnP_Hercules
	 * through hercules_UPnP_HerculesContentHandler.
	 */
	public static void LOAD_UPnP_Hercules()
	{
		String MSG_TYPE = "UniUPNPLib.UniUPNP";
		String LOAD_DEVICE = "Hercules";
		
		//取代
		String Context = UPnP_Protocol.replace("RunOnlineJob", MSG_TYPE);
		
		Context = Context.replace("%Command%", LOAD_DEVICE).replace("%Msg%", "");
		
		String response = m_Task.LoadUPnPHercules(Context);
		
	    /* Get a SAXParser from the SAXPArserFactory. */
	      
		UPnP_Hercules.clear();
		
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        	//Create a content handler  
	         
				hercules_UPnP_HerculesContentHandler handler = new hercules_UPnP_HerculesContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	           
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	            
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }

	}

	/**
	 * Same request shape with command UPNP, sent through LoadUPnPJaldaNix; the reply fills
	 * UPnP_UPnP through hercules_UPnP_UPnPContentHandler.
	 */
	public static void LOAD_UPnP_UPnP()
	{
		String MSG_TYPE = "UniUPNPLib.UniUPNP";
		String LOAD_DEVICE = "UPNP";
		
		//取代
		String Context = UPnP_Protocol.replace("RunOnlineJob", MSG_TYPE);
		
		Context = Context.replace("%Command%", LOAD_DEVICE).replace("%Msg%", "");
		
		String response = m_Task.LoadUPnPJaldaNix(Context);

	    /* Get a SAXParser from the SAXPArserFactory. */
	      
		UPnP_UPnP.clear();
		
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        	//Create a content handler  
	         
				hercules_UPnP_UPnPContentHandler handler = new hercules_UPnP_UPnPContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	           
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	            
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }

	}

	/**
	 * Envelope for console-style maintenance requests. %Msg% takes an escaped inner message, and
	 * LOAD_ONVIF also swaps the SubmitConsole text for another message type.
	 */
	public static  String Maintain_Protocol =
		
		"<UniMSG>" 							+
			"<MsgType>SubmitConsole</MsgType>" 	+

			"<Parameter>%Msg%</Parameter>" 		+
		"</UniMSG>";
		
	/**
	 * Asks for a device's basic information using its library, address, port and credentials. It
	 * returns false only when the reply contains ERROR:. Otherwise it parses the reply into
	 * ONVIF_Info and returns true, whether or not the parse succeeded.
	 */
	public static boolean LOAD_ONVIF( hercules_DeviceInfo device )
	{
		boolean result = false;
		
/*		
		<UniMSG>
			<Command>GetBasicInfo</Command>
			<ServiceID>V</ServiceID>
			<DeviceLib>%DeviceLib%</DeviceLib>
			<NetworkIP>%NetworkIP%</NetworkIP>
			<NetworkPort>%NetworkPort%</NetworkPort>
			<DeviceAccount>%DeviceAccount%</DeviceAccount>
			<DevicePassword>%DevicePassword%</DevicePassword>
		</UniMSG>
*/
			    
	    String msgContext = 
	    	"<UniMSG>" 						+
			"<Command>GetBasicInfo</Command>" 	+
			"<ServiceID>V</ServiceID>" 	+
			"<DeviceLib>"+device.DeviceLib+"</DeviceLib>"	+
	    	"<NetworkIP>"+device.NetworkIP+"</NetworkIP>" 	+
			"<NetworkPort>"+device.NetworkPort+"</NetworkPort>"	+
			"<DeviceAccount>"+device.DeviceAccount+"</DeviceAccount>" 	+
			"<DevicePassword>"+device.DevicePassword+"</DevicePassword>"	+
	        "</UniMSG>" ;
		
		// Escaped before substitution so that the GetBasicInfo message travels as the text of
		// Parameter.
		msgContext = msgContext.replace("<","&lt;").replace(">", "&gt;");
		
		String ExecParameter = "ExecParameter";
		
		// Replaces the MsgType value SubmitConsole with ExecParameter; only the first envelope
		// element changes.
		String Context = Maintain_Protocol.replace("SubmitConsole", ExecParameter);
		
		Context = Context.replace("%Msg%", msgContext);

		Log.i("iHerculesTools","Start to send load ONVIF.");
		
		String response = m_Task.LoadONVIF(Context);
		
		Log.i("iHerculesTools","Get response from load ONVIF.");
		
		
	      /* Get a SAXParser from the SAXPArserFactory. */
	      
		ONVIF_Info.clear();

		// ONVIF_Info has already been cleared at this point, so an error reply leaves it empty.
		if(response.contains(("ERROR:")))
		{
			return false;
		}
		else
		{	
			
		      try
		      {
		    	  
		    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
				
					factory.setNamespaceAware(false);
					factory.setValidating(false);
  
					SAXParser parser = factory.newSAXParser();
				 
					XMLReader xr = parser.getXMLReader();
				
		        //Create a content handler  
		         
					hercules_ONVIFContentHandler handler = new hercules_ONVIFContentHandler();
		            handler.SetParam();
		            	            
		            xr.setContentHandler(handler);
		           
		            InputSource is = new InputSource(new StringReader(response));
		            
		            xr.parse(is);
		            	          
		      } 
		      catch (IOException e) //Catch errors related to IO operation.
		      {
		          System.out.println("IOException: " + e.getMessage());
		      } 
		      catch (SAXException e) //Catch errors related to SAX operation.
		      {
		          System.out.println("SAXException: " + e.getMessage());
		      } 
		      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
		      {
		          System.out.println("ParserConfigurationException: " + e.getMessage());
		      }
		      
		      // Set after the try block, so it is reached even when one of the catches ran.
		      result = true;
		      
		}
			          	    	
		return result;

		
	}
	
	/**
	 * Inner command template for the maintenance requests. %Connect%, %Job% and %Command% fill
	 * ConnectType, JobType and CommandType, and Command stays an empty element. The filled result
	 * is escaped and then placed inside Maintain_Protocol.
	 */
	public static  String Maintain_Command =
		
		"<UniMSG>" 	+
			"<ConnectType>%Connect%</ConnectType>" +
			"<TaskType>"	+
				"<JobType>%Job%</JobType>" +
				"<CommandType>%Command%</CommandType>" +
				"<Command/>"	+
			"</TaskType>" +
		"</UniMSG>";
	
	/**
	 * Sends Control/IP/IPStatus and parses the reply into Host_Info with
	 * hercules_HostIPInfoContentHandler.
	 */
	public static void LOAD_HOST_IP()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "IP";
		String COMMAND_TYPE = "IPStatus";
				
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		// Escaping must run on the filled inner command before it is embedded. Swapping these two
		// lines would also escape the Maintain_Protocol tags.
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		// Context is reused: it now holds the full envelope, with the escaped command inside
		// Parameter.
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		String response = m_Task.LoadHostIP(Context);
		
		 Host_Info.clear();

	      /* Get a SAXParser from the SAXPArserFactory. */

	      try 
	      {
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				   
				hercules_HostIPInfoContentHandler handler = new hercules_HostIPInfoContentHandler();
		        handler.SetParam();
		            	            
		        xr.setContentHandler(handler);
		           
		        InputSource is = new InputSource(new StringReader(response));
		            
		        xr.parse(is);
		            	          
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	
	
	
	/**
	 * Two request shapes. With isDHCP true it sends an IP/DHCP command with an empty Command, and
	 * ptr is not read, so it may be null. Otherwise it sends IPSet with ptr's IP, mask, gateway
	 * and two DNS values. Both return SaveHostIP's boolean.
	 */
	public static boolean SAVE_HOST_IP(boolean isDHCP, hercules_HostIPInfo ptr)
	{
		boolean result = false;
	    
		if(isDHCP){
			
			String msgContext= 
	    		"<UniMSG>" 							+
					"<ConnectType>Control</ConnectType>" 			+
					"<TaskType>"          + 
						"<JobType>IP</JobType>"              + 
						"<CommandType>DHCP</CommandType>"  	+
						"<Command></Command>"	+
					"</TaskType>" +
				"</UniMSG>" ;
			
			msgContext = msgContext.replace("<","&lt;").replace(">", "&gt;");
			
			String Context = Maintain_Protocol.replace("%Msg%", msgContext);
			result = m_Task.SaveHostIP(Context);
		}
		else{
			
			// Element names differ from the field names: Mask goes out as SubMask, and DNS1 and
			// DNS2 as DNSI and DNSII.
			String msgContext = 
		    	"<UniMSG>" 							+
					"<ConnectType>Control</ConnectType>" 		+
						"<TaskType>"          	+ 
							"<JobType>IP</JobType>"						+
							"<CommandType>IPSet</CommandType>"	+
							"<Command>" +
										"<IP>"		     			+ptr.IP+"</IP>"   					+
										"<SubMask>"  		+ptr.Mask+"</SubMask>" 		+
										"<Gateway>"     		+ptr.Gateway+"</Gateway>" 		+
										"<DNSI>"  			+ptr.DNS1+"</DNSI>"  		+
										"<DNSII>"			+ptr.DNS2+"</DNSII>"  		+
							"</Command>"	+
						"</TaskType>" +
				"</UniMSG>" ;	
			
			msgContext = msgContext.replace("<","&lt;").replace(">", "&gt;");
			
			String Context = Maintain_Protocol.replace("%Msg%", msgContext);
			result = m_Task.SaveHostIP(Context);
		}
		
		
	    return result;
	    		
	}
    
	
	/**
	 * Sends Control/SYSTEM/NVRStatus and parses the reply into SysTime_InfoI with
	 * hercules_SysTimeInfoContentHandler_I.
	 */
	public static void LOAD_TIME1()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "SYSTEM";
		String COMMAND_TYPE = "NVRStatus";
				
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		String response = m_Task.LoadSysTime(Context);
		
		SysTime_InfoI.clear();

	      /* Get a SAXParser from the SAXPArserFactory. */

	      try 
	      {
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				   
				hercules_SysTimeInfoContentHandler_I handler = new hercules_SysTimeInfoContentHandler_I();
		        handler.SetParam();
		            	            
		        xr.setContentHandler(handler);
		           
		        InputSource is = new InputSource(new StringReader(response));
		            
		        xr.parse(is);
		            	          
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	
	/**
	 * Sends Control/TIME/TimeStatus through the same LoadSysTime call as LOAD_TIME1, but parses
	 * into SysTime_InfoII with the _II handler, so the two lists come from separate requests.
	 */
	public static void LOAD_TIME2()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "TIME";
		String COMMAND_TYPE = "TimeStatus";
				
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		String response = m_Task.LoadSysTime(Context);
		
		SysTime_InfoII.clear();

	      /* Get a SAXParser from the SAXPArserFactory. */

	      try 
	      {
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
  
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				   
				hercules_SysTimeInfoContentHandler_II handler = new hercules_SysTimeInfoContentHandler_II();
		        handler.SetParam();
		            	            
		        xr.setContentHandler(handler);
		           
		        InputSource is = new InputSource(new StringReader(response));
		            
		        xr.parse(is);
		            	          
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	
	/**
	 * Sends two maintenance commands chosen by Type: Manual, Time or Sync. Any other value sends
	 * nothing and returns false, and Type must not be null. Only ptr2 is read. Because of &&, if
	 * the first command fails the second is never sent, and the method returns false.
	 */
	public static boolean SAVE_TIME( String Type, hercules_SysTimeInfo_I ptr1 ,hercules_SysTimeInfo_II ptr2 )
	{
		boolean result = true;
		
		// Manual sets the clock from ptr2's Year through Minute, then sends SYSTEM/NTPSet with an
		// empty NTP element.
		if(Type.equals("Manual") )
		{
			//送出兩個命令: 一個設定時間, 一個清除 NTP
			
			/*
			<UniMSG>
				<ConnectType>Control</ConnectType>
				<TaskType>
					<JobType>TIME</JobType>
					<CommandType>ChangeTime</CommandType>
					<Command>
						<Year>2003</Year>
						<Month>3</Month>
						<Day>10</Day>
						<Hour>10</Hour>
						<Minute>23</Minute>
					</Command>
				</TaskType>
			</UniMSG>
			*/
			
			String msgManual1 = 
						"<UniMSG>" 							+
						"<ConnectType>Control</ConnectType>" 			+
						"<TaskType>"          + 
							"<JobType>TIME</JobType>"              + 
							"<CommandType>ChangeTime</CommandType>"  	+
							"<Command>" +											
								"<Year>"     	+ptr2.Year+"</Year>"  		+
								"<Month>"   	+ptr2.Month+"</Month>"  		+
								"<Day>"  			+ptr2.Day+"</Day>"    +
								"<Hour>"     	+ptr2.Hour+"</Hour>"  		+
								"<Minute>"  		+ptr2.Minute+"</Minute>" 		+
								
							"</Command>" 	 +
						"</TaskType>" +
					"</UniMSG>" ;
			
			
			String msgManual2 = 
						"<UniMSG>" 							+
						"<ConnectType>Control</ConnectType>" 			+
						"<TaskType>"          + 
							"<JobType>SYSTEM</JobType>"              + 
							"<CommandType>NTPSet</CommandType>"  	+
							"<Command>" +											
								"<NTP/>"	+
							"</Command>" 	 +
						"</TaskType>" +
					"</UniMSG>" ;
			
			msgManual1 = msgManual1.replace("<","&lt;").replace(">", "&gt;");
			msgManual2 = msgManual2.replace("<","&lt;").replace(">", "&gt;");
			
			String Context1 = Maintain_Protocol.replace("%Msg%", msgManual1);	
			String Context2 = Maintain_Protocol.replace("%Msg%", msgManual2);	
			
			// Order matters: the clock is set first, then the NTP setting. The empty branch leaves
			// result at its initial true.
			if( m_Task.SaveSysTime(Context1) && m_Task.SaveSysTime(Context2))
			{
				//邏輯判斷
			}	
			else{
				result = false;
			}
			
		}
		else if(Type.equals("Time") )
		{
			//<UniMSG>
			//<ConnectType>Control</ConnectType>
			//<TaskType><JobType>TIME</JobType><CommandType>UTCTimeZone</CommandType>
			//<Command><UTC>yes</UTC><TimeZone>+08:00</TimeZone>
			//</Command></TaskType>
			//</UniMSG>
			
			String msgAuto1 = 
						"<UniMSG>" 							+
						"<ConnectType>Control</ConnectType>" 			+
						"<TaskType>"          + 
							"<JobType>TIME</JobType>"              + 
							"<CommandType>UTCTimeZone</CommandType>"  	+
							"<Command>" +											
								"<UTC>yes</UTC>"     	+
								"<TimeZone>"+ptr2.TimeZone+"</TimeZone>"  		+
							"</Command>" 	 +
						"</TaskType>" +
					"</UniMSG>" ;
			
			/*
			<UniMSG>
				<ConnectType>Control</ConnectType>
				<TaskType>
					<JobType>TIME</JobType>
					<CommandType>NTPSet</CommandType>
					<Command>
						<NTPURL>%NTPURL%</NTPURL>
					</Command>
				</TaskType>
			</UniMSG>
			*/
			
			String msgAuto2 = 
						"<UniMSG>" 							+
						"<ConnectType>Control</ConnectType>" 			+
						"<TaskType>"          + 
							"<JobType>TIME</JobType>"              + 
							"<CommandType>NTPSet</CommandType>"  	+
							"<Command>" +											
								"<NTPURL>"+ptr2.NTPURL+"</NTPURL>"  		+
							"</Command>" 	 +
						"</TaskType>" +
					"</UniMSG>" ;
			
			msgAuto1 = msgAuto1.replace("<","&lt;").replace(">", "&gt;");
			msgAuto2 = msgAuto2.replace("<","&lt;").replace(">", "&gt;");
			
			String Context1 = Maintain_Protocol.replace("%Msg%", msgAuto1);	
			String Context2 = Maintain_Protocol.replace("%Msg%", msgAuto2);	
			
			// Time mode first sends UTCTimeZone with UTC fixed to yes and ptr2.TimeZone, then
			// TIME/NTPSet with ptr2.NTPURL. Note that this NTPSet uses JobType TIME, while Manual
			// and Sync use SYSTEM.
			if( m_Task.SaveSysTime(Context1) && m_Task.SaveSysTime(Context2))
			{ 
				//邏輯判斷
			}	
			else{
				result = false;
			}
		}
		else if(Type.equals("Sync") )
		{
			/*
			<UniMSG>
				<ConnectType>Control</ConnectType>
				<TaskType>
					<JobType>TIME</JobType>
					<CommandType>ChangeTime</CommandType>
					<Command>
						<Year>2003</Year>
						<Month>3</Month>
						<Day>10</Day>
						<Hour>10</Hour>
						<Minute>23</Minute>
					</Command>
				</TaskType>
			</UniMSG>
			*/
			
			String msgSync1 = 
					"<UniMSG>" 							+
					"<ConnectType>Control</ConnectType>" 			+
					"<TaskType>"          + 
						"<JobType>TIME</JobType>"              + 
						"<CommandType>ChangeTime</CommandType>"  	+
						"<Command>" +											
							"<Year>"     	+ptr2.Year+"</Year>"  		+
							"<Month>"   	+ptr2.Month+"</Month>"  		+
							"<Day>"  			+ptr2.Day+"</Day>"    +
							"<Hour>"     	+ptr2.Hour+"</Hour>"  		+
							"<Minute>"  		+ptr2.Minute+"</Minute>" 		+
							
						"</Command>" 	 +
					"</TaskType>" +
				"</UniMSG>" ;
		
		
			/*NTPSet
            <UniMSG>
				<ConnectType>Control</ConnectType>
				<TaskType>
					<JobType>SYSTEM</JobType>
					<CommandType>NTPSet</CommandType>
					<Command>
						<NTP>Sync PC</NTP> 
					</Command>
				</TaskType>
			</UniMSG>
			*/
		
			String msgSync2 = 
					"<UniMSG>" 							+
					"<ConnectType>Control</ConnectType>" 			+
					"<TaskType>"          + 
						"<JobType>SYSTEM</JobType>"              + 
						"<CommandType>NTPSet</CommandType>"  	+
						"<Command>" +											
							"<NTP>Sync PC</NTP>"	+
						"</Command>" 	 +
					"</TaskType>" +
				"</UniMSG>" ;
		
			msgSync1 = msgSync1.replace("<","&lt;").replace(">", "&gt;");
			msgSync2 = msgSync2.replace("<","&lt;").replace(">", "&gt;");
			
			String Context1 = Maintain_Protocol.replace("%Msg%", msgSync1);	
			String Context2 = Maintain_Protocol.replace("%Msg%", msgSync2);	
			
			// Sync sends the same ChangeTime as Manual, then SYSTEM/NTPSet with the fixed NTP text
			// "Sync PC".
			if( m_Task.SaveSysTime(Context1) && m_Task.SaveSysTime(Context2))
			{
				//邏輯判斷
			}	
			else{
				result = false;
			}
			
		}
		else{
			// Reached for an unrecognised Type; no request is sent.
			result = false;
		}

		return result;
	}
	
	/**
	 * Sends Control/SYSTEM/ResetMachine through MaintainConfig and returns its boolean.
	 */
	public static boolean SYS_RESTART()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "SYSTEM";
		String COMMAND_TYPE = "ResetMachine";
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		return m_Task.MaintainConfig(Context);
	}	
		
	/**
	 * Sends Control/SYSTEM/ResetService. It goes through MaintainConfigX, not the MaintainConfig
	 * used by SYS_RESTART.
	 */
	public static boolean SYS_RESERVICE()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "SYSTEM";
		String COMMAND_TYPE = "ResetService";
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		return m_Task.MaintainConfigX(Context);
	}
	
	/**
	 * Sends Control/DB/LoadDefault through MaintainConfigX and returns its boolean.
	 */
	public static boolean SYS_RESET()
	{
		String CONNECT_TYPE = "Control";
		String JOB_TYPE = "DB";
		String COMMAND_TYPE = "LoadDefault";
				
		String Context = Maintain_Command.replace("%Connect%", CONNECT_TYPE);
		Context = Context.replace("%Job%",JOB_TYPE).replace("%Command%", COMMAND_TYPE);
		Context = Context.replace("<","&lt;").replace(">", "&gt;");
		Context = Maintain_Protocol.replace("%Msg%", Context);
		
		return m_Task.MaintainConfigX(Context);
	}
	
	
	/**
	 * Requests LoadDeviceType and parses the reply into DeviceType with
	 * hercules_DeviceTypeContentHandler.
	 */
	public static void LOAD_DEVICE_TYPE()
	{
		String LOAD_DEVICE_TYPE = "LoadDeviceType";
		
		
		String Context = Service_Protocol.replace("%Command%", LOAD_DEVICE_TYPE);
		
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		String response = m_Task.LoadDeviceType(Context);
		
	      /* Get a SAXParser from the SAXPArserFactory. */
		DeviceType.clear();
	      
	      try 
	      {	    	 
		
	    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
			
				factory.setNamespaceAware(false);
				factory.setValidating(false);
 
				SAXParser parser = factory.newSAXParser();
			 
				XMLReader xr = parser.getXMLReader();
				
	        //Create a content handler  
	         
				hercules_DeviceTypeContentHandler handler = new hercules_DeviceTypeContentHandler();
	            handler.SetParam();
	            
	            xr.setContentHandler(handler);
	            	          
	            InputSource is = new InputSource(new StringReader(response));
	            
	            xr.parse(is);
	            
	      } 
	      catch (IOException e) //Catch errors related to IO operation.
	      {
	          System.out.println("IOException: " + e.getMessage());
	      } 
	      catch (SAXException e) //Catch errors related to SAX operation.
	      {
	          System.out.println("SAXException: " + e.getMessage());
	      } 
	      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
	      {
	          System.out.println("ParserConfigurationException: " + e.getMessage());
	      }
	}
	
	
	//PROTOCOL check GetIP Get Type GetHermesLoginState
	
	
	public static void LOAD_IP_INFO()
	{
		// Requests GetIPInfo and parses the reply into IP_Info with hercules_IPInfoContentHandler.
		String GET_IP_INFO = "GetIPInfo";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", GET_IP_INFO);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		String response = m_Task.GetIPInfo(Context);
		
      /* Get a SAXParser from the SAXPArserFactory. */
      
		IP_Info.clear();
		
      try 
      {	    	 
	
    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
		
			factory.setNamespaceAware(false);
			factory.setValidating(false);

			SAXParser parser = factory.newSAXParser();
		 
			XMLReader xr = parser.getXMLReader();
			
        //Create a content handler  
         
			hercules_IPInfoContentHandler handler = new hercules_IPInfoContentHandler();
            handler.SetParam();
            
            xr.setContentHandler(handler);
            	          
            InputSource is = new InputSource(new StringReader(response));
            
            xr.parse(is);
            
      } 
      catch (IOException e) //Catch errors related to IO operation.
      {
          System.out.println("IOException: " + e.getMessage());
      } 
      catch (SAXException e) //Catch errors related to SAX operation.
      {
          System.out.println("SAXException: " + e.getMessage());
      } 
      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
      {
          System.out.println("ParserConfigurationException: " + e.getMessage());
      }
	}
	
	/**
	 * Requests GetType and parses the reply into GetServerType with
	 * hercules_GetServerTypeContentHandler.
	 */
	public static void GET_TYPE()
	{
		String GET_TYPE = "GetType";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", GET_TYPE);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		String response = m_Task.GetType(Context);
		
      /* Get a SAXParser from the SAXPArserFactory. */
      
		GetServerType.clear();
		
      try 
      {	    	 
	
    	 	SAXParserFactory factory = SAXParserFactory.newInstance();
		
			factory.setNamespaceAware(false);
			factory.setValidating(false);

			SAXParser parser = factory.newSAXParser();
		 
			XMLReader xr = parser.getXMLReader();
			
        //Create a content handler  
         
			hercules_GetServerTypeContentHandler handler = new hercules_GetServerTypeContentHandler();
            handler.SetParam();
            
            xr.setContentHandler(handler);
            	          
            InputSource is = new InputSource(new StringReader(response));
            
            xr.parse(is);
            
      } 
      catch (IOException e) //Catch errors related to IO operation.
      {
          System.out.println("IOException: " + e.getMessage());
      } 
      catch (SAXException e) //Catch errors related to SAX operation.
      {
          System.out.println("SAXException: " + e.getMessage());
      } 
      catch (ParserConfigurationException e) //Catch errors related to the parser configuration.
      {
          System.out.println("ParserConfigurationException: " + e.getMessage());
      }
	}
	
	
	/**
	 * Unlike the other loads, the reply is stored as a plain string in HermesLoginState and is not
	 * parsed. Callers read it through Get_HermesLoginState.
	 */
	public static void LOAD_HERMES_LOGIN_STATE()
	{
		String GET_HLOGIN_STATE = "GetHLoginState";
		
		//取代
		String Context = Service_Protocol.replace("%Command%", GET_HLOGIN_STATE);
		
		Context = Context.replace("%JobProgID%",JOB_PROG_ID).replace("%Msg%", "");
		
		//SUBMIT
		String_for_HermesLoginState = Context;
		
		// The request text is also kept in String_for_HermesLoginState before sending.
		HermesLoginState = m_Task.GetHermesLoginState(Context);
		
		//轉成字串 (null 會變成 "null")
		HermesLoginState = "" + HermesLoginState;

	}
	/**
	 * Forwards straight to the task SDK; like every m_Task wrapper it needs Init_UniTaskSDK to
	 * have run.
	 */
	public static void LoadingInterrupt(){
		m_Task.LoadingInterrupt();
	}
	/**
	 * Forwards to m_Task.ReConnect with no state change in this class; the shared lists keep their
	 * contents.
	 */
	public static void ReConnect(){
		m_Task.ReConnect();
	}
}
