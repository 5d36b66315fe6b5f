/*
 * Date, time and time zone values of one reply, kept as the received text. Reset sets all nine
 * fields to "" so the record can be reused.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_SysTimeInfo_II implements Serializable{
	public String Year;
	public String Month;
	public String Day;
	public String Hour;
	public String Minute;
	public String Second;
	public String TimeZone;
	public String NTPURL;
	public String UTC;

	public void Reset() {
		Year		= "";
		Month		= "";
		Day			= "";
		Hour		= "";
		Minute		= "";
		Second		= "";
		TimeZone	= "";
		NTPURL		= "";
		UTC			= "";
	}
}
