/*
 * Holds Hermes role and port settings as plain strings so they can be stored in a list or
 * serialized.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_HermesInfo implements Serializable {
	
	public String HermesEnable;
	public String RoleID;
	public String RoleName;
	public String Pwd;
	public String EnableStatic;
	public String ExternalPort;
	
	/**
	 * Sets every field to an empty string so the next message starts from known values.
	 */
	public void Reset()
	{
		this.HermesEnable = "";
		this.RoleID= "";
		this.RoleName = "";
		this.Pwd = "";
		this.EnableStatic="";
		this.ExternalPort="";
	}

}
