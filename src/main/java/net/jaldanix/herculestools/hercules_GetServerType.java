/*
 * Holds a server's OS, type and label as strings; Reset sets all three fields to empty strings.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_GetServerType implements Serializable{
	
	public String OS;
	public String Type;
	public String CCLabel;
	
	public void Reset()
	{
		this.OS = "";
		this.Type = "";
		this.CCLabel="";
	}

}
