package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_LoginInfo implements Serializable {
	public String LoginStatus;		//login status
	public String ProductName;		//Product Name
	public String ProductID;		//Product ID
	public String SessionID;		//Session ID
	public String Version;			//Version Number
	
	/**
	 * Sets every field to "". Until this is called, all fields are null.
	 */
	public void Reset(){
		LoginStatus   = "";	
		ProductName   = ""; 		
		ProductID     = ""; 	
		SessionID     = ""; 	
		Version       = ""; 		
	}
}
