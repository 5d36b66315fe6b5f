/*
 * Serializable pair of gateway IP strings, for the local and the internet side; Reset empties
 * both.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_IPInfo implements Serializable {
	public String GatewayLocalIP;
	public String GatewayInternetIP;
	
	public void Reset(){
		GatewayLocalIP = "";		
		GatewayInternetIP = "";		
	}
}
