/*
 * Holds one device's fields as strings, filled by hercules_UPnP_HerculesContentHandler, which
 * keeps one instance as a working object and stores field-by-field copies.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

/**
 * One Hercules device found by the gateway's UPnP search.
 */
public class hercules_UPnPInfo_Hercules implements Serializable {
	public String IP;
	public String Port;
	public String MAC;
	public String DeviceKey;
	public String ModelNumber;
	
	/**
	 * Sets all five fields to "". Before the first call they are null.
	 */
	public void Reset(){
		// Reset gives "", not null, so the handler's later copies never see null from a reset
		// object.
		IP = "";		
		Port = "";		
		MAC = "";		
		DeviceKey = "";		
		ModelNumber = "";		
	}
}
