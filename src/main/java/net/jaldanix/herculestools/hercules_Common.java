/*
 * Static fields shared across the app: a single hercules_iHerculesTools instance, flags for the
 * login and back/logout flow, login values for the Hermes and IP paths, and a broadcast address.
 */
package net.jaldanix.herculestools;

import java.net.InetAddress;

public class hercules_Common 
{		
	public static hercules_iHerculesTools SDK=new hercules_iHerculesTools();
	public static int m_nTotalChannels=0;
	public static boolean isPressBack=false;	
	public static boolean m_bUseIP=false;
	
	public static boolean isAutoLogin = false;
	public static boolean m_bLoginActivity = false;
	public static boolean isBACKPressed = false;
	public static boolean isLOGOUTPressed = false;
	public static boolean m_bUserLogout = true;
	public static boolean XXXXXXX = false;
	
	
	public static int whichPosition;
	public static String m_strProductVer="";	
	
	//hermes
	public static String loginID="";
	public static String loginPwd="";
	
	//ip
	public static String loginIP="";
	/**
	 * The port is kept as a string, with 8013 as the default for IP login.
	 */
	public static String loginPort="8013";
	
	public static InetAddress BroadCastIP;
}
