/*
 * Serializable record of one discovered server, with each attribute kept as a string.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_ServerInfo implements Serializable {
	public String MsgType;
	public String IP;
	public String Port;
	public String Name;
	public String Status;
	public String DeviceMaker;
	public String ModelNumber;
	public String MAC;
	public String OS;
	public String DeviceKey;
	
	/**
	 * Sets all ten fields to empty strings, so a just-reset record holds no null.
	 */
	public void Reset(){
		MsgType = "";		
		IP = "";		
		Port = "";		
		Name = "";		
		Status = "";		
		DeviceMaker = "";		
		ModelNumber = "";		
		MAC = "";		
		OS = "";
		DeviceKey = "";		
	}
}
