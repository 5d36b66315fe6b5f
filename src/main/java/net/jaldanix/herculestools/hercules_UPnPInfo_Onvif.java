/*
 * Holds one device's XAddr string, filled by hercules_UPnP_OnvifContentHandler, which stores a
 * fresh copy per UniMSG.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

/**
 * One ONVIF device found by the gateway's search. XAddr is its device-service URL.
 */
public class hercules_UPnPInfo_Onvif implements Serializable {
	public String XAddr;
	
	/**
	 * Sets XAddr to "". Before the first call it is null.
	 */
	public void Reset(){
		// After Reset, a message with no XAddr element is stored with "".
		XAddr = "";		
	}
}
