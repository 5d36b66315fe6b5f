/*
 * Holds a device model's identity and login strings plus lists of supported profiles, encoders and
 * per-codec video sizes; Reset blanks it in place and Copy fills it from another instance.
 */
package net.jaldanix.herculestools;

import java.io.Serializable;
import java.util.ArrayList;

public class hercules_DeviceType implements Serializable{
	
	public String DeviceMaker;
	public String DeviceModel;
	public String DeviceLib;
	public String DeviceKey;
	public String DeviceAccount;
	public String DevicePassword;
	public String VideoCount;
	
	public ArrayList<String> m_lstSz_Profile = new ArrayList<String>();
	public ArrayList<String> m_lstSz_VEncodeType = new ArrayList<String>();
	public ArrayList<String> m_lstSz_SizeH264 = new ArrayList<String>();
	public ArrayList<String> m_lstSz_SizeMJPEG = new ArrayList<String>();
	public ArrayList<String> m_lstSz_SizeMPEG4 = new ArrayList<String>();
	
	
	
	/**
	 * Clears the lists in place rather than replacing them, so any other holder of these list
	 * references sees them emptied too.
	 */
	public void Reset()
	{
		this.DeviceMaker = "";
		this.DeviceModel = "";
		this.DeviceLib = "";
		this.DeviceKey = "";
		this.DeviceAccount = "";
		this.DevicePassword = "";
		this.VideoCount = "";
		this.m_lstSz_Profile.clear();
		this.m_lstSz_VEncodeType.clear();
		this.m_lstSz_SizeH264.clear();
		this.m_lstSz_SizeMJPEG.clear();
		this.m_lstSz_SizeMPEG4.clear();
		
	}
	
	/**
	 * Strings are shared by reference, but each list is replaced by a shallow clone, so a later
	 * Reset or add on tmp does not change this object; returns this so calls can be chained.
	 */
	public hercules_DeviceType Copy(hercules_DeviceType tmp)
	{
		this.DeviceAccount = tmp.DeviceAccount;
		this.DeviceKey = tmp.DeviceKey;
		this.DeviceLib = tmp.DeviceLib;
		this.DeviceMaker = tmp.DeviceMaker;
		this.DeviceModel = tmp.DeviceModel;
		this.DevicePassword = tmp.DevicePassword;
		this.VideoCount = tmp.VideoCount;
		this.m_lstSz_Profile = (ArrayList<String>) tmp.m_lstSz_Profile.clone();
		this.m_lstSz_VEncodeType = (ArrayList<String>) tmp.m_lstSz_VEncodeType.clone();
		this.m_lstSz_SizeH264 = (ArrayList<String>) tmp.m_lstSz_SizeH264.clone();
		this.m_lstSz_SizeMJPEG = (ArrayList<String>) tmp.m_lstSz_SizeMJPEG.clone();
		this.m_lstSz_SizeMPEG4 = (ArrayList<String>) tmp.m_lstSz_SizeMPEG4.clone();
		
		return this;
	}
	

}
