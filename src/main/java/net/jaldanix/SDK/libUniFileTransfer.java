/*
 * Loads four native libraries once, when the class is first initialized, and exposes native
 * methods for login, requests, actions and file transfer. The no-argument Init() records this
 * instance in myself and passes a WeakReference to it into the native Init. Transfer progress goes
 * through the static stcFileTransferMessage, which formats a text line and posts it to the Handler
 * most recently given to SetMessageHandle. When no handler is set, progress reports are dropped.
 */
package net.jaldanix.SDK;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class libUniFileTransfer extends Application
{
	static String tag = "libUniFileTransfer";
	static{
		// The libraries load in this order, and the first failure skips the rest. The error is
		// only logged, so the class still initializes, and a later call to a native method whose
		// library is missing throws UnsatisfiedLinkError.
		try {
			Log.i("","LoadLibrary   libgnustl_shared.so   Start.");
			System.loadLibrary("gnustl_shared");	
			Log.i("","LoadLibrary   libgnustl_shared.so   Successfuly");
			Log.i("","LoadLibrary   HermesProxy ");
			System.loadLibrary("HermesProxy");	
			Log.i("","LoadLibrary   HermesProxy Succefuly");
			Log.i("","LoadLibrary   HermesSDK");
			System.loadLibrary("HermesSDK");
			Log.i("","LoadLibrary   HermesSDK Succefuly");
			Log.i("","LoadLibrary   UniFileTransfer ");
			System.loadLibrary("UniFileTransfer");
			Log.i("","LoadLibrary   UniFileTransfer Succefuly");
			
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "LoadLibrary Error");
			Log.e(tag, ule.getMessage());
			Log.e(tag, ule.toString());
		}
	}
	
	/**
	 * Set by Init(), so this field holds a strong reference to the instance whose weak reference
	 * was handed to native code.
	 */
	public libUniFileTransfer myself;
	
	public String m_szMessage;
	private String m_szAppPath;
	private String m_szLogPath;
	public String m_szClientPath = "/sdcard";
	public String m_szServerPath = "\\";
	
	private String m_szHmsDirSvr = "dirsvr.example";
	private String m_szHmsDirSvrPort = "8200"; 
	private String m_szHmsDirSvrPort2 = "80";
	private String m_szHmsLSPort = "6016"; 
	private String m_szHmsUpnpPort = "0";
	private String m_szTextEncodeType = "GB2312";
	
	public native int GetRole();
	public native void Clear();
	public native boolean Init(Object weak_this);
	public native String SubmitRequest(String Param1, String Param2) ;
	public native boolean SubmitAction(String Param1, String Param2);
	public native void BreakFiletransfer();
	public native boolean IsLogined();
	public native void Logout();
	public native boolean LoginViaHermes(String siteName, String userId, int siteId, String server1, String server2, String licAppID, String licAppType, String licDomain);
	public native int LoginViaIP(String ip, int port, String id, String pwd);
	public native int StartHermes(String siteName, String user, String pwd, int port);
	public native boolean StopHermes();
	public native boolean TestInterface();
	
	public native String MD5Encode(String password);
	
	/**
	 * Static, so it is shared by every instance: calling SetMessageHandle on any instance replaces
	 * the handler for all of them.
	 */
	public static Handler m_handle = null;
	
	public void SetMessageHandle(Handler h){
		m_handle = h;
	}
	
	/**
	 * The percentage is passed in, not computed. For example, ("Get", 50, 200, 25) posts "Get: 25%
	 * (50/200)" under the Bundle key "MESSAGE".
	 */
	public static void stcFileTransferMessage(String szCommand, int nCurrent, int nTotal, int nPercent){
		if(m_handle != null){
			String msg = szCommand + ": " + String.valueOf(nPercent) + "% (" +String.valueOf(nCurrent)+"/" + String.valueOf(nTotal)+")" ;
			
			Message m = m_handle.obtainMessage();
			Bundle b1 = new Bundle();
			b1.putString("MESSAGE", msg);
			m.setData(b1);
			m_handle.sendMessage(m);
		}
	}
	
	/**
	 * Must run before the other native calls that depend on native setup. It returns whatever the
	 * native Init reports.
	 */
	public boolean Init(){
		myself = this;
		return Init(new WeakReference<libUniFileTransfer>(myself));
	}
}
