/*
 * Serializable set of string settings for one Hermes record; Reset sets every field to an empty
 * string.
 */
package net.jaldanix.iottools;

import java.io.Serializable;

public class athena_HermesInfo implements Serializable {
	public String HermesEnable;
	public String RoleID;
	public String RoleName;
	public String Pwd;	
	public String EnableStatic;
	public String ExternalPort;

	public void Reset() {
		HermesEnable = "";
		RoleID = "";
		RoleName = "";
		Pwd = "";		
		EnableStatic = "";
		ExternalPort = "";
	}
}
