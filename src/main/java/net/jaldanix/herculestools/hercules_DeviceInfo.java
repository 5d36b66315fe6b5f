/*
 * A serializable record of one device's network, account, identity and stream settings, with every
 * field a String. A new instance starts with all fields null. Reset sets each field to the empty
 * string. The device list content handler fills one working instance from XML and copies it into a
 * fresh instance for each device.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;

public class hercules_DeviceInfo implements Serializable {
	
	public String NetworkIP;
	public String NetworkPort;
	public String MAC;
	public String DeviceName;
	public String DeviceAccount;
	public String DevicePassword;
	public String DeviceLib;
	public String DeviceNode;
	public String DevicePort;
	public String DeviceModel;
	public String DeviceOID;
	public String DeviceDetailOID;
    /**
     * Set by the content handler only when matching elements appear. It leaves ChNumber alone,
     * because ChNumber is assigned from the device's position in the list.
     */
    public String DeviceKey;
    public String ParentDeviceKey;
    public String OID;
    public String ONVIF;
    public String AudioOn;
    public String Rotation;
    public String ServiceID;
    public String VideoChannel;
    public String RecordMethod;
    public String ChNumber;
	
	/**
	 * StreamXML keeps the unescaped nested stream document. The StreamPort, D_ and L_ fields below
	 * are grouped with it as stream settings.
	 */
	public String DetailXML;
	public String StreamXML;
    public String StreamPort;
    public String D_VEncodeType;
    public String D_VideoSize;
    public String D_Profile;
    public String D_StreamParam;
    public String D_Type;
    public String L_VEncodeType;
    public String L_VideoSize;
    public String L_Profile;
    public String L_StreamParam;
    public String L_Type;
	
	/**
	 * Clears every field, ChNumber and the stream fields included. The content handler calls this
	 * after copying a device, so values from one device never carry into the next.
	 */
	public void Reset(){
		
		this.NetworkIP="";
		this.NetworkPort="";
		this.MAC="";
		this.DeviceName="";
		this.DeviceAccount = "";
		this.DevicePassword = "";
		this.DeviceLib = "";
		this.DeviceNode = "";
		this.DevicePort = "";
		this.DeviceModel = "";
		this.DeviceOID = "";
		this.DeviceDetailOID = "";
		this.DeviceKey = "";
		this.ParentDeviceKey = "";
		this.OID = "";
		this.ONVIF = "";
		this.AudioOn = "";
		this.Rotation = "";
		this.ServiceID = "";
		this.VideoChannel = "";
		this.RecordMethod = "";
		this.ChNumber = "";
		
		this.DetailXML="";	
		this.StreamXML="";	
		this.StreamPort="";	
	    this.D_VEncodeType="";	
	    this.D_VideoSize="";	
	    this.D_Profile="";	
	    this.D_StreamParam="";	
	    this.D_Type="";	
	    this.L_VEncodeType="";	
	    this.L_VideoSize="";	
	    this.L_Profile="";	
	    this.L_StreamParam="";	
	    this.L_Type="";	
	}//end of public void Reset ()
	
}
