package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_ONVIF implements Serializable {
	public String Token;//Token
	public String Name; //Name
	public String EncodeType; //Encode Type
	public String Width; //frame width
	public String Height; //frame height
	public String BitRate; //Bit Rate
	public String FrameRate; //frame rate	
	public String StreamURI; //stream URI
	/**
	 * Clears all profile fields to "". Before the first call they are null. Width, Height, BitRate
	 * and FrameRate are kept as text.
	 */
	public void Reset(){
		Token = ""; 		
		Name = "";
		EncodeType = "";		
		Width = "";
		Height = "";
		BitRate = "";
		FrameRate = "";
		StreamURI = "";		
	}
}
