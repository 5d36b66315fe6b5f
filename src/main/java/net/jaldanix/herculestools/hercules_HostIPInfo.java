/*
 * Holds a host's network address settings and host name as strings; Reset sets all seven fields to
 * empty strings.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_HostIPInfo implements Serializable{

	public String DHCP;
	public String IP;
	public String Mask;
	public String Gateway;
	public String DNS1;
	public String DNS2;
	public String HostName;
	
	/**
	 * Gives every field a known empty value so reused instances carry no earlier settings.
	 */
	public void Reset()
	{
		this.DHCP = "";
		this.IP = "";
		this.HostName = "";
		this.Mask = "";
		this.Gateway = "";
		this.DNS1 = "";
		this.DNS2 = "";
	}
}
