/*
 * Holds four general settings as strings; Reset sets every field to an empty string.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_GeneralSetting implements Serializable{
	
	public String HB_Name;
	public String Audio;
	public String AutoRun;
	public String Minimize;
	
	public void Reset()
	{
		this.HB_Name = "";
		this.Audio = "";
		this.AutoRun = "";
		this.Minimize = "";
		
	}

}
