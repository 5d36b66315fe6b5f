/*
 * Wraps a native task library in a small Java class: Init and Release forward to CreateUniTask and
 * ReleaseUniTask, the two SubmitMsg overloads forward to Submit and SubmitHermes, and GetAlmEvent
 * forwards to GetEvent. All other operations are native methods called directly, most taking one
 * string parameter and returning a string or a success flag. Every native method is synchronized
 * on the instance, so calls made through one shared object run one at a time.
 */
package net.jaldanix.iottools;

public class athena_libUniTask 
{
	public static final String tag = "libUniTask"; 
	
	public void Init( int nTaskType )
	{
		CreateUniTask( nTaskType );
	}
	
	public void Release( )
	{
		ReleaseUniTask(  );
	}
	
	/**
	 * Sends a message to a host address and port and hands back the native reply string unchanged.
	 */
	public String SubmitMsg( String szHostAddr, String szUniMSG, int nHostPort )
	{
		return  Submit( szHostAddr, szUniMSG, nHostPort );
	}
	
	/**
	 * Variant carrying a command type plus source and destination role fields, passed to
	 * SubmitHermes in the same order.
	 */
	public String SubmitMsg(String strDestRoleIP, String strMsg, int nCmdType, String strSrcRoleID, String strSrcPwd, String strDstRoleID, String strDstRoleName )
	{
		return  SubmitHermes( strDestRoleIP, strMsg, nCmdType, strSrcRoleID, strSrcPwd, strDstRoleID , strDstRoleName );
	}	
	public String GetAlmEvent( )
	{
		return GetEvent( );
	}
	
	//<--------------------------------------------------------------------->
	//Native methods.
	public synchronized native void CreateUniTask(int nTaskType );
	/**
	 * The instance lock is held for the whole native call, so a slow call blocks every other
	 * native method on the same object.
	 */
	public synchronized native void ReConnect(  );
	public synchronized native void ReleaseUniTask(  );
	public synchronized native void LoadingInterrupt(  );
	
	public synchronized native String Submit( String szHostAddr, String szUniMSG, int nHostPort );
	public synchronized native String SubmitHermes(String strDestRoleIP, String strMsg, int nCmdType, String strSrcRoleID, String strSrcPwd, String strDstRoleID, String strDstRoleName );

 	
	public synchronized native boolean MaintainConfig(String param);
	public synchronized native boolean MaintainConfigX(String param);
 
	public synchronized native String GetEvent(  );
	 
	public synchronized native String MD5PWD(String param);
	public synchronized native String MD5( String szString );
	public synchronized native boolean ChangePassword(String param);
 
	public synchronized native String LoadUPnPHercules(String param);
	public synchronized native String LoadUPnPJaldaNix(String param);
	public synchronized native String LoadUPnPOnvif(String param);
	public synchronized native String LoadONVIF(String param);
	public synchronized native String LoadDevice(String param);
	public synchronized native boolean SaveDevice(String param);
 	
	public synchronized native String LoadGateWayName(String param);
	public synchronized native boolean SaveGateWayName(String param);

	public synchronized native String GetHermesLoginState(String param);
	public synchronized native String LoadHermesInfo(String param);
	public synchronized native boolean SaveHermesInfo(String param);
	 
	public synchronized native String LoadDeviceType(String param);
	public synchronized native String GetType(String param);
	public synchronized native String LoadSysTime(String param);
	public synchronized native boolean SaveSysTime(String param);
	  
	public synchronized native String LoadHostIP(String param);
	public synchronized native String GetIPInfo(String param);
	public synchronized native boolean SaveHostIP(String param);	
}
