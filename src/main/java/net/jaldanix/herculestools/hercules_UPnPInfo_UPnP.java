/*
 * Holds one device's IP, Mac and DeviceKey strings, filled by hercules_UPnP_UPnPContentHandler,
 * which stores a fresh copy per UniMSG.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

/**
 * One plain UPnP device found by the gateway's UPnP search.
 */
public class hercules_UPnPInfo_UPnP implements Serializable {
	public String IP;
	public String Mac;
	public String DeviceKey;
	
	/**
	 * Sets all three fields to "". Before the first call they are null.
	 */
	public void Reset(){
		// After Reset, a message lacking one of these elements is stored with "" for it.
		IP = "";		
		Mac = "";		
		DeviceKey = "";		
	}
}
