/*
 * Serializable set of strings describing one server entry; Reset sets all eight fields to empty
 * strings.
 */
package net.jaldanix.iottools;

import java.io.Serializable;

public class athena_ServerInfo implements Serializable {
	public String MsgType;
	public String IP;
	public String Port;
	public String Name;
	public String Status;
	public String DeviceMaker;
	public String ModelNumber;
	public String MAC;

	public void Reset() {
		MsgType = "";
		IP = "";
		Port = "";
		Name = "";
		Status = "";
		DeviceMaker = "";
		ModelNumber = "";
		MAC = "";
	}
}
