/*
 * Mutable record of one system information reply, filled one field at a time by the SAX handler.
 * Fields start null, and Reset sets every field to "" so the next message starts blank.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_SysTimeInfo_I implements Serializable{
	public String NVRName;
	public String NTP;
	public String ShowBoard;
	public String ShowTime;
	public String DeviceID;
	public String ShowCH;
	public String DeviceIP;
	public String NVRLabel;
	public String Version;
	public String NetType;
	public String DeviceTime;
	public String CtrlPort;
	public String MacAddr;
	public String UPNP;
	
	public void Reset() {
		NVRName	= "";
		NTP			= "";
		ShowBoard	= "";
		ShowTime	= "";
		ShowCH		= "";
		DeviceID	= "";
		DeviceIP	= "";
		NVRLabel	= "";
		Version		= "";
		NetType		= "";
		DeviceTime	= "";
		CtrlPort	= "";
		MacAddr		= "";
		UPNP		= "";
	}
}
