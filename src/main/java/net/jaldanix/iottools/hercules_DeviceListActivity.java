/*
 * Shows one row per channel slot reported by the SDK, filling saved devices and marking the rest
 * Empty, and lets the user edit, delete or add devices, including devices found by a network
 * discovery scan. A scan runs on UPnP_Thread, which merges the SDK's Hercules, UPnP and ONVIF
 * discovery lists into m_lstDeviceInfo_Searched and then posts to handler_upnp. The handler opens
 * a multi-choice dialog whose OK button calls Add_UPnP_List, which saves the existing devices plus
 * the chosen ones through the SDK. Each change ends with the SDK reloading its device list,
 * m_nTotalChannels being reread and getData rebuilding mData before the same adapter is set again.
 * A TCP listener started in onCreate feeds tcpHandler, which on a disconnect notice sends the user
 * back to the main activity; onDestroy stops and joins that listener.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_DeviceInfo;
import net.jaldanix.herculestools.hercules_DeviceType;
import net.jaldanix.herculestools.hercules_GetServerType;
import net.jaldanix.herculestools.hercules_ONVIF;
import net.jaldanix.herculestools.hercules_UPnPInfo_Hercules;
import net.jaldanix.herculestools.hercules_UPnPInfo_Onvif;
import net.jaldanix.herculestools.hercules_UPnPInfo_UPnP;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class hercules_DeviceListActivity extends ListActivity
{
	/**
	 * Spinner built by dialog id 99; it is shown while a scan or a save runs.
	 */
	private ProgressDialog progressDialogLoading;
	/**
	 * Number of slots as text, taken from the first server type entry; it is parsed with
	 * Integer.parseInt wherever a count is needed, so it must hold digits once getData has run.
	 */
	private String channelNO = "";
	/**
	 * One map per slot with keys "title" and "info"; DeviceList reads it by position, so its size
	 * is the row count.
	 */
	private List<Map<String, Object>> mData;
	
	private Button uPnP_searchButton;
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	
	private EditText txtID;
	private EditText txtPWD;
	/**
	 * Check state parallel to m_lstDeviceInfo_Searched, sized when dialog 100 is built; index i
	 * always refers to the searched device at i.
	 */
	private boolean[] arrCheck;
	/**
	 * Index of the searched ONVIF-path entry whose credentials dialog 101 will write back.
	 */
	private int Onvif_INDEX;
	private View Onvif_VIEW;
	/**
	 * Names of chosen devices whose ONVIF load failed, separated by spaces; cleared when dialog
	 * 100 is built and shown by dialog 98.
	 */
	private String Onvif_ErrorList = "";
	private CharSequence[] items;
	/**
	 * Free slots left while picking: slots minus saved channels, lowered by each check and raised
	 * by each uncheck; below zero means too many are checked.
	 */
	private int checkMAX = 0;
	private int tag = 0;
	/**
	 * Scan thread currently running, if any; the refresh and search buttons replace it.
	 */
	private UPnP_Thread UPnPThread;
	/**
	 * Filled by UPnP_Thread off the UI thread and read by the dialogs after handler_upnp fires, so
	 * the dialogs see it only once the scan has finished.
	 */
	private ArrayList<hercules_DeviceInfo> m_lstDeviceInfo_Searched = new ArrayList<hercules_DeviceInfo>();
	
	/**
	 * Single adapter instance, set again after each data change so the list rebuilds from the new
	 * mData.
	 */
	DeviceList listAdapter;

	/**
	 * The SDK calls run in this order because getData reads m_nTotalChannels and device info,
	 * which exist only after LOAD_DEVICE and Get_TotalChannelNumber.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hercules_activity_devicesetting5);
		
		btn_titleback1 = ((ImageView)findViewById(R.id.titleback1_5));
		btn_titleback1.setOnClickListener(btnListener);
		btn_titleback2 = ((ImageView)findViewById(R.id.titleback2_5));
		btn_titleback2.setOnClickListener(btnListener);
		
		uPnP_searchButton= (Button)findViewById(R.id.butRefresh);
		// Same logic as the search button in an Empty-info row: refuse when every slot is taken,
		// otherwise restart the scan.
		uPnP_searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Example: with channelNO "8" and 8 saved channels there is no free slot, so
				// dialog 2 is shown and no scan starts.
				if(hercules_Common.m_nTotalChannels == Integer.parseInt(channelNO) )
				{
					showDialog(2);
				}
				else
				{
					// A still-running earlier scan is interrupted and dropped before a new one
					// starts, so only one thread fills the shared search list at a time.
					if(UPnPThread!=null)
					{
						if(UPnPThread.isAlive())
						{
							UPnPThread.interrupt();
							UPnPThread=null;
						}
					}
					// Removing the cached picker forces onCreateDialog to rebuild it, so it lists
					// this scan's results and not the previous ones.
					hercules_DeviceListActivity.this.removeDialog(100);
					showDialog(99);
					UPnPThread = new UPnP_Thread(handler_upnp);
					UPnPThread.start();
				}
			}
		});
		
		// Inflated once and reused as the body of dialog 101, so txtID and txtPWD stay the fields
		// that the dialog's OK button reads.
		Onvif_VIEW = LayoutInflater.from(this).inflate(R.layout.hercules_activity_devicesetting4, null);
		txtID =(EditText)Onvif_VIEW.findViewById(R.id.txt_ID);
		txtPWD  =(EditText)Onvif_VIEW.findViewById(R.id.txt_PWD);
		
		// Type list and saved devices are loaded first; the scan and getData both depend on them.
		hercules_Common.SDK.GET_TYPE();
		hercules_Common.SDK.LOAD_DEVICE();
		hercules_Common.m_nTotalChannels = hercules_Common.SDK.Get_TotalChannelNumber();
		
		mData = getData();
		listAdapter = new DeviceList(this);
	    setListAdapter(listAdapter);	
	    
	    // Listens on the socket held by muse_adminActivity2 and reports each message to tcpHandler
	    // on the UI thread.
	    tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
	    tcpEar1.start();
 	}
	
	/**
	 * Runs for any result from the edit or add screens, whatever the result code, and reloads
	 * devices so those changes appear.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
            hercules_Common.SDK.GET_TYPE();
		hercules_Common.SDK.LOAD_DEVICE();
		hercules_Common.m_nTotalChannels = hercules_Common.SDK.Get_TotalChannelNumber();
		mData = getData();
		setListAdapter(listAdapter);
	}

	/**
	 * Builds one row per slot: slots below m_nTotalChannels show the saved device's name and IP,
	 * the rest show "Empty" with blank info. Example: server type "4" with 2 saved channels gives
	 * two device rows followed by two Empty rows.
	 */
	private List<Map<String, Object>> getData() 
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Also refreshes channelNO, so every caller of getData updates the slot count as well.
		channelNO = ((hercules_GetServerType) hercules_Common.SDK.GET_SERVER_TYPE().get(0)).Type;
		
		hercules_Common.SDK.Get_TotalChannelNumber();

		for (int i = 0; i < Integer.parseInt(channelNO); i++) 
		{
			Map<String, Object> map;
			if(i<hercules_Common.m_nTotalChannels )
			{
				hercules_DeviceInfo deviceInfo = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(i);
				map = new HashMap<String, Object>();
				map.put("title", deviceInfo.DeviceName);
				map.put("info", deviceInfo.NetworkIP);
			}
			else
			{
				map = new HashMap<String, Object>();
				map.put("title", "Empty");
				map.put("info", "");
			}
			list.add(map);
		}
		return list;
	}
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        ListView l = (ListView) parent;
        Toast.makeText(this, "ID" + id + " - onItemClick - " + l.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Shows the title and info of the row at position in a simple alert whose button only closes
     * it.
     */
    public void showInfo(int position) 
    {
        new AlertDialog.Builder(this)
            .setTitle((String)mData.get(position).get("title"))
            .setMessage((String)mData.get(position).get("info"))
            .setPositiveButton("button_txt", new DialogInterface.OnClickListener() 
            {
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			}).show();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
    {
    	// Dialog 98 is kept once made, so it takes the latest failures each time it shows.
    	if(id == 98) ((AlertDialog) dialog).setMessage(Onvif_ErrorList);
    }
    
	/**
	 * Dialog ids: 0 save failure, 1 success, 2 too many devices, 98 ONVIF failures, 99 spinner,
	 * 100 scan picker, 101 ONVIF account and password.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
        switch (id) 
        {
        	// Shown when SAVE_DEVICE returns false in Add_UPnP_List or Delete.
        	case 0:
				return new AlertDialog.Builder(this)
	                .setIcon(R.drawable.ic_launcher_hercules)
	                .setTitle(getString(R.string.cWarning))
	                .setCancelable(false)
	                .setMessage(getString(R.string.FuncNetError))
	                .setPositiveButton(getString(R.string.cOK),new AlertDialog.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int which)
	                	{
	                		dialog.dismiss();
	                	}
	                	
					} ).show();
				
	        case 1:
	            return new AlertDialog.Builder(this)
	            	.setIcon(R.drawable.ic_launcher_hercules)
	                .setTitle(getString(R.string.cInformation))
	                .setCancelable(false)
	                .setMessage(getString(R.string.FuncSucceed))
	                .setPositiveButton(getString(R.string.cOK),new AlertDialog.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int which)
	                	{
	                		dialog.dismiss();
	                	}
	                	
					} ).show();
	            
	        // Shown when no slot is free, when checkMAX drops below zero while checking, or when
	        // OK is pressed with checkMAX below zero.
	        case 2:
	            return new AlertDialog.Builder(this)
	            	.setIcon(R.drawable.ic_launcher_hercules)
	                .setTitle(getString(R.string.cInformation))
	                .setMessage(getString(R.string.FuncOverNum))
	                .setCancelable(false)
	                .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int which)
	                	{
	                		dialog.dismiss();
	                	}
					} ).show();

	        // Edits the credentials of the searched entry at Onvif_INDEX through the shared
	        // Onvif_VIEW fields.
	        case 101:
	        	return new AlertDialog.Builder(this)
	        	.setIcon(R.drawable.ic_launcher_hercules)
	        	.setTitle(getString(R.string.lblPnP_defOnvifIDPWD))
	        	.setCancelable(false)
	        	.setView(Onvif_VIEW)
	        	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int which)
	        		{
	        			// Writing into the searched entry means Add_UPnP_List later copies these
	        			// values into the saved device and passes them to LOAD_ONVIF.
	        			m_lstDeviceInfo_Searched.get(Onvif_INDEX).DeviceAccount = txtID.getText().toString();
	        			m_lstDeviceInfo_Searched.get(Onvif_INDEX).DevicePassword = txtPWD.getText().toString();
	        		}
	        	} )
	        	.setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int which)
	        		{
	        			dialog.dismiss();
	        		}
				} ).show();
	        
	        // Built with the list at first use; onPrepareDialog refreshes the message on later
	        // shows.
	        case 98:
	            return new AlertDialog.Builder(this)
	            	.setIcon(R.drawable.ic_launcher_hercules)
	                .setTitle(getString(R.string.cWarning))
	                .setCancelable(false)
	                .setMessage(Onvif_ErrorList)
	                .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int which)
	                	{
	                		dialog.dismiss();
	                	}
					} ).show();
	            
	        // Not cancelable by back or outside touch, so it stays until code dismisses it.
	        case 99:
	        	progressDialogLoading = new ProgressDialog(this);
	        	progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	progressDialogLoading.setMessage(getString(R.string.lblSysPlzWait));
	        	progressDialogLoading.setCanceledOnTouchOutside(false);
	        	progressDialogLoading.setCancelable(false);
	        	return progressDialogLoading;
	        		           
	        // Built from the current search results each time, because removeDialog(100) runs
	        // before each scan.
	        case 100:
	        	arrCheck = new boolean[m_lstDeviceInfo_Searched.size()];
	        	items = new CharSequence[m_lstDeviceInfo_Searched.size()];
	        	String msg ="";
	        	
	        	// An empty result still shows the dialog, titled with the no-device text and
	        	// holding no items.
	        	if(m_lstDeviceInfo_Searched.size() == 0)
	        		msg = getString(R.string.lblNoDevAvailable);
	        	
	        	for(int i=0; i<m_lstDeviceInfo_Searched.size(); i++)
	    		{
	        		arrCheck[i] = false;	    			
	    			items[i] = m_lstDeviceInfo_Searched.get(i).DeviceName;
	    		}
	    		
	    		// Example: channelNO "8" and 5 saved channels leave checkMAX at 3, so checking a
	    		// fourth device takes it to -1.
	    		checkMAX = (	Integer.parseInt( channelNO ) - hercules_Common.m_nTotalChannels );
	    		Onvif_ErrorList ="";
	        	return new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.ic_launcher_hercules)
	    			.setTitle(msg)
	    			.setCancelable(false)
	    			.setMultiChoiceItems(items, arrCheck, 
	    			new DialogInterface.OnMultiChoiceClickListener() 
	    			{
	    				@Override
	    				public void onClick(DialogInterface dialog, int which,boolean isChecked) 
	    				{	
	    					// Dialog 2 warns at once when the limit is passed, but the check stays
	    					// set; the OK button enforces the limit.
	    					if(isChecked == true)
	    					{
	    						arrCheck[which] = true;
	    						checkMAX --;
	    						if(checkMAX < 0)
	    							showDialog(2);
	    						
	    						// Checking an entry with ParentDeviceKey "608" loads its current
	    						// account and password into the shared fields and opens dialog 101
	    						// so they can be changed before saving.
	    						if(m_lstDeviceInfo_Searched.get(which).ParentDeviceKey.equals("608")) 
	    						{
					    			Onvif_INDEX = which;
					    			txtID.setText(m_lstDeviceInfo_Searched.get(which).DeviceAccount);
						    		txtPWD.setText(m_lstDeviceInfo_Searched.get(which).DevicePassword);
						    		Add_Onvif(which);
				    			}
	    					}
	    					else 
	    					{
	    						arrCheck[which] = false;
	    						checkMAX ++;
	    					}
	    				}
	    			})
	    			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int which) 
	    				{
	    					// Order: spinner, then Add_UPnP_List, which closes this picker and
	    					// saves, then spinner dismissed; the error list is only complete after
	    					// the save has run.
	    					if(checkMAX >=0)
	    					{
	    						showDialog(99);
	    						Add_UPnP_List(arrCheck);
		    					dismissDialog(99);
		    					
		    					// Failures are reported only when at least one ONVIF load failed;
		    					// the trailing text is appended to the names collected by
		    					// Add_UPnP_List.
		    					if(Onvif_ErrorList.isEmpty() == false)
		    		    		{	
		    		    			Onvif_ErrorList += getString(R.string.NoOnvifData);	    		    					
		    		    			showDialog(98);
		    		    		}
	    						
	    						// Clearing the checks means a reshow of this cached dialog starts
	    						// with nothing selected.
	    						for(int i=0; i<m_lstDeviceInfo_Searched.size(); i++)
	    						{arrCheck[i] = false;}
	    					
	    						// Rebuilding rows after the save makes newly added devices appear
	    						// in the free slots.
	    						mData = getData();
	    					    setListAdapter(listAdapter);
	    					}
	    					else
	    					{
			    				showDialog(2);
	    					}
	    				}
			    	})
	    			.setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() 
	    			{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					})
	    			.show(); 
	    				
	        default:
	        	return null;
        }
	}
	
	/**
	 * Builds the full device list to save: copies of every saved channel first, then one entry per
	 * checked search result numbered after them, and replaces the SDK's stored list with it. With
	 * no search results it returns before saving, so nothing changes.
	 */
	private void Add_UPnP_List(boolean[] arrCheck)
	{
		// The picker is closed first so any dialog this method shows (0) is not hidden behind it.
		dismissDialog(100);
		ArrayList<hercules_DeviceInfo> forUPnPadd = new ArrayList<hercules_DeviceInfo>();
		int later_i=0;
		
		// Each saved channel is copied field by field into a new object, keeping its order and its
		// own ChNumber.
		for (int i = 0; i < hercules_Common.m_nTotalChannels; i++)/* 連線鏡頭 */
		{
			if( i < hercules_Common.m_nTotalChannels)
			{
				hercules_DeviceInfo tmp = new hercules_DeviceInfo();
				hercules_DeviceInfo info = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(i);
				
				tmp.ChNumber = info.ChNumber;
				tmp.DeviceName = info.DeviceName;
				tmp.NetworkIP = info.NetworkIP;
				tmp.NetworkPort = info.NetworkPort;
				tmp.DeviceAccount = info.DeviceAccount;
				tmp.DevicePassword = info.DevicePassword;
				tmp.DeviceLib = info.DeviceLib;
				// MAC is blanked both on the entry returned by the SDK and on the copy being
				// saved.
				info.MAC = "";
				tmp.MAC = "";
				
				tmp.DeviceKey = info.DeviceKey;
				tmp.ParentDeviceKey = info.ParentDeviceKey;
				
				tmp.VideoChannel = info.VideoChannel;	
				tmp.DetailXML = info.DetailXML;
				tmp.StreamXML = info.StreamXML;
				tmp.StreamPort = info.StreamPort;
				tmp.D_VEncodeType = info.D_VEncodeType;
				tmp.D_VideoSize = info.D_VideoSize;
				tmp.D_Profile = info.D_Profile;
				tmp.D_StreamParam = info.D_StreamParam;
				tmp.D_Type = info.D_Type;
				tmp.L_VEncodeType = info.L_VEncodeType;
				tmp.L_VideoSize = info.L_VideoSize;
				tmp.L_Profile = info.L_Profile;
				tmp.L_StreamParam = info.L_StreamParam;
				tmp.L_Type = info.L_Type;
				
				forUPnPadd.add(tmp);
				// After this loop later_i equals m_nTotalChannels, the count of channels already
				// saved.
				later_i = i+1;
			}
		}
		// arrCheck must be at least this long; it is sized from the same list when dialog 100 is
		// built.
		int total = m_lstDeviceInfo_Searched.size();
		if(total>0) {
			for(int i=0; i<total; i++) {
				Log.i("DeviceListACT", "arrCheck[" + i + "] = " + arrCheck[i] + ", DeviceName = " + m_lstDeviceInfo_Searched.get(i).DeviceName);
				if(arrCheck[i]) {
					hercules_DeviceInfo dlg_lstUPnP = m_lstDeviceInfo_Searched.get(i);
					
					hercules_DeviceInfo tmp = new hercules_DeviceInfo();
					// Reset runs before the copy, so fields not set below keep whatever values
					// Reset gives them.
					tmp.Reset();
					// Example: with 5 saved channels the first checked device gets ChNumber "6";
					// later_i then rises to 6, so the next gets "7".
					tmp.ChNumber = (later_i+1) + "";;
					tmp.DeviceName = dlg_lstUPnP.DeviceName;
					tmp.NetworkIP = dlg_lstUPnP.NetworkIP;
					tmp.NetworkPort = dlg_lstUPnP.NetworkPort;
					tmp.DeviceAccount = dlg_lstUPnP.DeviceAccount;
					tmp.DevicePassword = dlg_lstUPnP.DevicePassword;
					tmp.DeviceLib = dlg_lstUPnP.DeviceLib;
					tmp.ParentDeviceKey = dlg_lstUPnP.ParentDeviceKey;
					tmp.VideoChannel = "1";
					tmp.MAC = dlg_lstUPnP.MAC;
					tmp.StreamPort = dlg_lstUPnP.StreamPort;	
					tmp.DeviceKey = dlg_lstUPnP.DeviceKey;
					tmp.D_VEncodeType = dlg_lstUPnP.D_VEncodeType;
					tmp.D_VideoSize = dlg_lstUPnP.D_VideoSize;
					tmp.D_StreamParam = dlg_lstUPnP.D_StreamParam;
					tmp.D_Profile = dlg_lstUPnP.D_Profile;
					tmp.D_Type = dlg_lstUPnP.D_Type;
					tmp.L_VEncodeType = dlg_lstUPnP.L_VEncodeType;
					tmp.L_VideoSize = dlg_lstUPnP.L_VideoSize;
					tmp.L_StreamParam = dlg_lstUPnP.L_StreamParam;
					tmp.L_Profile = dlg_lstUPnP.L_Profile;
					tmp.L_Type = dlg_lstUPnP.L_Type;
					
					if( dlg_lstUPnP.ParentDeviceKey.equals("608") )//如果是 Onvif IPCAM 強制去等待取得 stream
					{
						Log.i("pDeviceListActivity", "Start to load ONVIF.");							
						// An ONVIF-path entry is saved only when LOAD_ONVIF succeeds and returns
						// at least one profile; the first profile supplies both stream settings.
						if( hercules_Common.SDK.LOAD_ONVIF(tmp) && hercules_Common.SDK.GET_ONVIF_INFO().size() != 0 )
						{
							hercules_ONVIF onvifinfo = (hercules_ONVIF) hercules_Common.SDK.GET_ONVIF_INFO().get(0);
							tmp.StreamPort = "0";
							tmp.D_VEncodeType = onvifinfo.EncodeType;
							// Example: Width 1280 and Height 720 give video size "1280x720" for
							// both D and L.
							tmp.D_VideoSize = onvifinfo.Width+"x"+onvifinfo.Height;
							tmp.D_Profile = onvifinfo.Token;
							tmp.D_StreamParam = "";
							tmp.D_Type = "1";
							
							tmp.L_VEncodeType = onvifinfo.EncodeType;
							tmp.L_VideoSize = onvifinfo.Width+"x"+onvifinfo.Height;
							tmp.L_Profile = onvifinfo.Token;
							tmp.L_StreamParam = "";
							tmp.L_Type = "1";
							
							Log.d("DeviceList", "tmp.ChNumber = " + tmp.ChNumber );
							Log.d("DeviceList", "tmp.DeviceName = " + tmp.DeviceName );
							Log.d("DeviceList", "tmp.DeviceAccount = " + tmp.DeviceAccount );
							Log.d("DeviceList", "tmp.NetworkIP = " + tmp.NetworkIP );
							Log.d("DeviceList", "tmp.NetworkPort = " + tmp.NetworkPort );
							Log.d("DeviceList", "tmp.DeviceLib = " + tmp.DeviceLib );
							Log.d("DeviceList", "tmp.DeviceKey = " + tmp.DeviceKey );
							Log.d("DeviceList", "tmp.ParentDeviceKey = " + tmp.ParentDeviceKey );
							Log.d("DeviceList", "tmp.VideoChannel = " + tmp.VideoChannel );	
							Log.d("DeviceList", "tmp.DetailXML = " + tmp.DetailXML );
							Log.d("DeviceList", "tmp.StreamXML = " + tmp.StreamXML );
							Log.d("DeviceList", "tmp.StreamPort = " + tmp.StreamPort );
							Log.d("DeviceList", "tmp.D_VEncodeType = " + tmp.D_VEncodeType );
							Log.d("DeviceList", "tmp.D_VideoSize = " + tmp.D_VideoSize );
							Log.d("DeviceList", "tmp.D_StreamParam = " + tmp.D_StreamParam );
							Log.d("DeviceList", "tmp.D_Profile = " + tmp.D_Profile );
							Log.d("DeviceList", "tmp.D_Type = " + tmp.D_Type );
							Log.d("DeviceList", "tmp.L_VEncodeType = " + tmp.L_VEncodeType );
							Log.d("DeviceList", "tmp.L_VideoSize = " + tmp.L_VideoSize );
							Log.d("DeviceList", "tmp.L_StreamParam = " + tmp.L_StreamParam );
							Log.d("DeviceList", "tmp.L_Profile = " + tmp.L_Profile );
							Log.d("DeviceList", "tmp.L_Type = " + tmp.L_Type );
							Log.d("DeviceList", "tmp.MAC = " + tmp.MAC );
							forUPnPadd.add(tmp);
						}
						else
						{
							// The name is added to the list shown by dialog 98, and the entry is
							// not added to forUPnPadd.
							Onvif_ErrorList += tmp.DeviceName + "   ";
							// The device left out takes no channel number.
							later_i--;
						}
					}
					else
					{
						forUPnPadd.add(tmp);
					}
					
					Log.d("DeviceList", "tmp.ChNumber = " + tmp.ChNumber );
					Log.d("DeviceList", "tmp.DeviceName = " + tmp.DeviceName );
					Log.d("DeviceList", "tmp.DeviceAccount = " + tmp.DeviceAccount );
					Log.d("DeviceList", "tmp.NetworkIP = " + tmp.NetworkIP );
					Log.d("DeviceList", "tmp.NetworkPort = " + tmp.NetworkPort );
					Log.d("DeviceList", "tmp.DeviceLib = " + tmp.DeviceLib );
					Log.d("DeviceList", "tmp.DeviceKey = " + tmp.DeviceKey );
					Log.d("DeviceList", "tmp.ParentDeviceKey = " + tmp.ParentDeviceKey );
					Log.d("DeviceList", "tmp.VideoChannel = " + tmp.VideoChannel );	
					Log.d("DeviceList", "tmp.DetailXML = " + tmp.DetailXML );
					Log.d("DeviceList", "tmp.StreamXML = " + tmp.StreamXML );
					Log.d("DeviceList", "tmp.StreamPort = " + tmp.StreamPort );
					Log.d("DeviceList", "tmp.D_VEncodeType = " + tmp.D_VEncodeType );
					Log.d("DeviceList", "tmp.D_VideoSize = " + tmp.D_VideoSize );
					Log.d("DeviceList", "tmp.D_StreamParam = " + tmp.D_StreamParam );
					Log.d("DeviceList", "tmp.D_Profile = " + tmp.D_Profile );
					Log.d("DeviceList", "tmp.D_Type = " + tmp.D_Type );
					Log.d("DeviceList", "tmp.L_VEncodeType = " + tmp.L_VEncodeType );
					Log.d("DeviceList", "tmp.L_VideoSize = " + tmp.L_VideoSize );
					Log.d("DeviceList", "tmp.L_StreamParam = " + tmp.L_StreamParam );
					Log.d("DeviceList", "tmp.L_Profile = " + tmp.L_Profile );
					Log.d("DeviceList", "tmp.L_Type = " + tmp.L_Type );
					Log.d("DeviceList", "tmp.MAC = " + tmp.MAC );
					// Paired with the decrement above, a failed ONVIF entry leaves later_i
					// unchanged, so the next added device takes the number it would have used.
					later_i++;
				}
			}
		}
		else
		{
			// Nothing is saved when the scan found no devices.
			return;
		}
		
		// SAVE_DEVICE replaces the whole stored list, which is why the saved channels were copied
		// in first; on success the device list and channel count are reread.
		if(hercules_Common.SDK.SAVE_DEVICE(forUPnPadd))
		{
			hercules_Common.SDK.LOAD_DEVICE();
			hercules_Common.m_nTotalChannels = hercules_Common.SDK.Get_TotalChannelNumber();
		}
		else
		{
			showDialog(0);
		}
	}
	
	
	/**
	 * Both title back images close this screen.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v==btn_titleback1||v==btn_titleback2)
			{
				finish();
			}
		}
	};

	/**
	 * Runs on the UI thread when a scan finishes; UPnP_Thread only ever sends total -1, so every
	 * finished scan closes the spinner and opens the picker.
	 */
	final Handler handler_upnp = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int t = msg.getData().getInt("total");
			if(t <= 0)
			{
				UPnPThread.interrupt();
				dismissDialog(99);
				// Recomputed here so the limit reflects the channel count at the end of the scan,
				// before dialog 100 is shown.
				checkMAX = (	Integer.parseInt( channelNO ) - hercules_Common.m_nTotalChannels );
				showDialog(100);
			}
		}
	};
	
	/**
	 * The index argument is not used; Onvif_INDEX and the credential fields are set by the caller
	 * before this opens dialog 101.
	 */
	void Add_Onvif(int i)
	{
		showDialog(101);
	}
	
	/**
	 * Runs discovery, then turns each found address into a new hercules_DeviceInfo unless its IP
	 * is already in the search list or among the saved channels, and always signals handler_upnp
	 * from finally.
	 */
	private class UPnP_Thread extends Thread {
		Handler mHandler;
		UPnP_Thread(Handler h) {
			mHandler = h;
		}
		
		public void run() {
			try {
				// Cleared first so results from an earlier scan do not mix with this one.
				m_lstDeviceInfo_Searched.clear();
				// The three SDK lists read below are filled by this call.
				Query_UPnP();
				
				int total = hercules_Common.SDK.GET_UPnP_Hercules().size();
				if(total > 0) {
					hercules_UPnPInfo_Hercules upnpInfo;
					hercules_DeviceType Type = null;
					boolean redundancy;
					int k = 0;
					String[] Split;
					
					for(int i = 0 ; i < total ; ++i)
					{
						upnpInfo = (hercules_UPnPInfo_Hercules) hercules_Common.SDK.GET_UPnP_Hercules().get(i);
						
						ArrayList<hercules_DeviceType> arrType = hercules_Common.SDK.GET_DEVICE_TYPE();
						
						// Condition reads as key match OR (type model and device model number both
						// eLookMobileCam), since && binds tighter than ||; the loop stops at the
						// first such type.
						for(int j = 0 ; j < arrType.size() ; j++)
						{
							Type = arrType.get(j);
							
							if(Type.DeviceKey.equals(upnpInfo.DeviceKey) 
							|| Type.DeviceModel.equals("eLookMobileCam") && upnpInfo.ModelNumber.equals("eLookMobileCam") )
							{
								break;
							}
						}
					
						//檢查 IP 是否已被使用
						redundancy = false;
						// Skips an IP that an earlier result in this scan already added, so each
						// IP appears once in the picker.
						for(hercules_DeviceInfo mDeviceInfo : m_lstDeviceInfo_Searched)
						{
							if(mDeviceInfo.NetworkIP.equals(upnpInfo.IP))
							{
								redundancy = true;
							}
						}						
			
						if(redundancy == false)
						{
							k = 0;
							// Starting j at -1 with a pre-increment test visits indexes 0 to
							// m_nTotalChannels-1; k becomes 1 if the IP is already saved.
							for(int j = -1 ; ++j < hercules_Common.m_nTotalChannels ; )
							{
								hercules_DeviceInfo tmpDevice = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(j);
								if(upnpInfo.IP.equals(tmpDevice.NetworkIP))
								{
									k = 1;
								}
							}
							
							if(k != 1)
							{
								Split = upnpInfo.IP.split("\\.");
								hercules_DeviceInfo tmp = new hercules_DeviceInfo();
								tmp.NetworkIP = upnpInfo.IP;
								tmp.NetworkPort = upnpInfo.Port;
								tmp.DeviceName = Type.DeviceModel + "-" +  Split[2] + "-" + Split[3] + "-" + upnpInfo.Port;
								tmp.MAC = upnpInfo.MAC;
								tmp.DeviceAccount = Type.DeviceAccount;
								tmp.DevicePassword =  Type.DevicePassword;
								tmp .DeviceLib = Type.DeviceLib;
								tmp.DeviceKey = "";
								tmp.ParentDeviceKey = Type.DeviceKey;
								tmp.DeviceNode = "";
								tmp.DetailXML = "";
								tmp.StreamPort = "0";
								
								tmp.D_VEncodeType = "";
								tmp.D_VideoSize = "";
								tmp.D_StreamParam = "";
								tmp.D_Profile ="";
								// D_Type and L_Type "-1" are set for Hercules and generic UPnP
								// entries; ONVIF entries get "1".
								tmp.D_Type = "-1";
								
								tmp.L_VEncodeType ="";
								tmp.L_VideoSize = "";
								tmp.L_StreamParam = "";
								tmp.L_Profile = "";
								tmp.L_Type = "-1";
								
								m_lstDeviceInfo_Searched.add(tmp);		
							}
						}
					}
					tag=total-1;
				}//Hercules
				
				total = hercules_Common.SDK.GET_UPnP_UPnP().size();
				if(total > 0) {
					hercules_UPnPInfo_UPnP uPnPInfo;
					hercules_DeviceType Type = null;
					String[] ipOctets;
					boolean redundancy;
					int k = 0;
					
					// Generic UPnP results match a type by DeviceKey only; their port is fixed at
					// "80".
					for(int i = 0 ; i < total ; ++i)
					{
						uPnPInfo = (hercules_UPnPInfo_UPnP) hercules_Common.SDK.GET_UPnP_UPnP().get(i);					
						
						ArrayList<hercules_DeviceType> arrType = hercules_Common.SDK.GET_DEVICE_TYPE();
						
						for(int j = 0 ; j < arrType.size() ; j++)
						{
							Type = arrType.get(j);
							
							if(Type.DeviceKey.equals(uPnPInfo.DeviceKey) )
							{
								break;
							}
						}
						
						ipOctets = uPnPInfo.IP.split("\\.");
						
						//檢查 IP 是否已被使用
						redundancy = false;
						for(hercules_DeviceInfo mDeviceInfo : m_lstDeviceInfo_Searched)
						{
							if(mDeviceInfo.NetworkIP.equals(uPnPInfo.IP))
							{
								redundancy = true;
							}
						}						
	
						if(redundancy == false)
						{
							k = 0;
							for(int j = 0 ; j < hercules_Common.m_nTotalChannels ; j++)
							{
								hercules_DeviceInfo tmpDevice = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(j);
								if(uPnPInfo.IP.equals(tmpDevice.NetworkIP))
								{
									k = 1;
								}
							}
							
							if(k != 1)
							{
								hercules_DeviceInfo tmp = new hercules_DeviceInfo();
								tmp.NetworkIP = uPnPInfo.IP;
								tmp.NetworkPort = "80";
								tmp.DeviceName = Type.DeviceModel + "-" +  ipOctets[2] + "-" + ipOctets[3] + "-" + tmp.NetworkPort;
								tmp.DeviceAccount = Type.DeviceAccount;
								tmp.DevicePassword =  Type.DevicePassword;
								tmp .DeviceLib = Type.DeviceLib;
								tmp.ParentDeviceKey = Type.DeviceKey;
								tmp.DeviceNode = "";
								uPnPInfo.Mac = "";
								tmp.MAC = "";
								tmp.DeviceKey = "";
								tmp.DetailXML = "";
								tmp.StreamPort = "0";
								
								// For types other than "624" and "626", the default stream is the
								// first encode type and the second H264 size. Example: "h264" and
								// "640x480" give "/h264/media.amp?resolution=640x480".
								if(Type.DeviceKey.equals("624") == false && Type.DeviceKey.equals("626") == false) 
								{
									tmp.D_VEncodeType = Type.m_lstSz_VEncodeType.get(0).toString();
									tmp.D_VideoSize = Type.m_lstSz_SizeH264.get(1).toString();
									tmp.D_StreamParam = "/" + tmp.D_VEncodeType + "/media.amp?resolution=" + tmp.D_VideoSize;
									tmp.D_Profile = "";							
									tmp.D_Type = "-1";
									
									tmp.L_VEncodeType = Type.m_lstSz_VEncodeType.get(0).toString();
									tmp.L_VideoSize = Type.m_lstSz_SizeH264.get(1).toString();
									// Built from the D values, so it is the same as D_StreamParam.
									tmp.L_StreamParam = "/" + tmp.D_VEncodeType + "/media.amp?resolution=" + tmp.D_VideoSize;
									tmp.L_Profile = "";
									tmp.L_Type = "-1";
								}
								else
								{
									tmp.D_VEncodeType = "";
									tmp.D_VideoSize = "";
									tmp.D_StreamParam = "";
									tmp.D_Profile ="";
									tmp.D_Type = "-1";
									
									tmp.L_VEncodeType ="";
									tmp.L_VideoSize = "";
									tmp.L_StreamParam = "";
									tmp.L_Profile = "";
									tmp.L_Type = "-1";
								}
								
								m_lstDeviceInfo_Searched.add(tmp);
							}
						}
					}
				}// End UPNP
				
				hercules_UPnPInfo_Onvif onvifLoaded;
				hercules_DeviceType Type = null;
				String[] ip_1to3;
				String[] ip_4;
				String[] ip_port;
				String IP;
				boolean redundancy;
				int k = 0;
				
				total = hercules_Common.SDK.GET_UPnP_Onvif().size();
				if(total > 0)
				{		
					for(int i = 0 ; i < total ; i++)
					{
						onvifLoaded = (hercules_UPnPInfo_Onvif) hercules_Common.SDK.GET_UPnP_Onvif().get(i);
						
						ArrayList<hercules_DeviceType> arrDeviceType = hercules_Common.SDK.GET_DEVICE_TYPE();
						//Filter
						for(int j = 0 ; j < arrDeviceType.size() ; j++)
						{
							Type = arrDeviceType.get(j);
							
							// Every ONVIF result uses the first device type whose maker is
							// "ONVIF".
							if(Type.DeviceMaker.equals("ONVIF"))
							{
								break;
							}
						}
						
						// IPv6 addresses are skipped
						if(onvifLoaded.XAddr.contains("::"))
							continue;
						
						ip_1to3 = onvifLoaded.XAddr.split("//")[1].split("\\.");
						ip_4 = ip_1to3[3].split(":");
						if(ip_4.length == 1)
						{
							ip_4 = ip_4[0].split("/");
							ip_port = "80/".split("/");
						}
						else
							ip_port = ip_4[1].split("/");
						
						IP = ip_1to3[0] + "." + ip_1to3[1] + "." + ip_1to3[2] + "." + ip_4[0];
						
						//檢查 IP 是否已被使用
						redundancy = false;
						for(hercules_DeviceInfo mDeviceInfo : m_lstDeviceInfo_Searched)
						{
							if(mDeviceInfo.NetworkIP.equals(IP))
							{
								redundancy = true;
							}
						}						
	
						if(redundancy == false)
						{
							k = 0;
							for(int j = -1 ; ++j < hercules_Common.m_nTotalChannels ; )
							{
								hercules_DeviceInfo tmpDevice = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(j);
								if(IP.equals(tmpDevice.NetworkIP))
								{
									k = 1;
								}
							}
							
							if(k != 1)
							{
								hercules_DeviceInfo tmp = new hercules_DeviceInfo();
								tmp.NetworkIP = ip_1to3[0] + "." + ip_1to3[1] + "." + ip_1to3[2] + "." + ip_4[0];
								tmp.NetworkPort = ip_port[0];
								tmp.DeviceName = Type.DeviceModel + "-" +  ip_1to3[2] + "-" + ip_4[0] + "-" + ip_port[0];
								tmp.DeviceAccount = Type.DeviceAccount;
								tmp.DevicePassword = Type.DevicePassword;
								tmp .DeviceLib = Type.DeviceLib;
								tmp.ParentDeviceKey = Type.DeviceKey;
								tmp.DeviceNode = "";
								tmp.MAC = "";
								tmp.DeviceKey = "";
								tmp.StreamPort = "0";
								// Type "1" for both streams here, matching what Add_UPnP_List sets
								// after a successful ONVIF load.
								tmp.D_Type = "1";
								tmp.L_Type = "1";
								
								m_lstDeviceInfo_Searched.add(tmp);
							}
						}
					}
					
					// The finally block still runs after this return, as it does when the method
					// ends normally or throws, so the handler is always signalled.
					return;
				}
			} finally {
				// Total -1 is the only value sent; handler_upnp treats any value at or below zero
				// as the end of the scan.
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", -1);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Fills the SDK's Hercules, ONVIF and generic UPnP discovery lists that UPnP_Thread then
	 * reads.
	 */
	private void Query_UPnP()
	{
		hercules_Common.SDK.LOAD_UPnP_Hercules();
		hercules_Common.SDK.LOAD_UPnP_Onvif();
		hercules_Common.SDK.LOAD_UPnP_UPnP();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	/**
	 * Rebuilding rows here means the list reflects SDK changes made while this screen was hidden.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		mData = getData();
		setListAdapter(listAdapter);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onRestart() 
	{
		super.onRestart();
	}	
	
	/**
	 * Handles text messages from the TCP listener; while the activity is not finishing, a message
	 * holding "Disconnected" and none of the status words shows a dialog that leads back to the
	 * main activity.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if( ( hercules_DeviceListActivity.this.isFinishing() ) == false ) {
			String str = (String)msg.obj;
			Log.i("Hercules_Device", "str = " + str);
			// Stored in the static field res, so the latest description stays readable after the
			// handler returns.
			res = getDescription(str);
			
			
			// Any reply whose description holds "QUERY MRS ID", or whose text holds "Timeout",
			// "OK" or "NG", is ignored here.
			if(res.contains("QUERY MRS ID")==false && str.contains("Timeout")==false && str.contains("OK")==false && str.contains("NG")==false)
			{
				if(str.contains("Disconnected") && ( hercules_DeviceListActivity.this.isFinishing() ) == false )
				{
					new AlertDialog.Builder(hercules_DeviceListActivity.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(getString(R.string.cInformation))
					.setMessage(getString(R.string.Disconnected))
					.setCancelable(false)
					.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							if(tcpEar1!=null){
								if(tcpEar1.isAlive()){
									tcpEar1.interrupt();
								}
							}
							// CLEAR_TOP with SINGLE_TOP returns to an existing main activity in
							// the task, closing the screens above it, instead of opening a new
							// one; the listener is interrupted first.
							Intent i = new Intent(hercules_DeviceListActivity.this, muse_MainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
							startActivity(i);
						}}).show();
				}}}}};
	
	/**
	 * Closes both SDK handles, then opens muse_adminActivity2 as a single-top activity and closes
	 * this screen.
	 */
	private void FORCE_CLOSE()
	{
		hercules_Common.SDK.Close_UniTaskSDK();
		hercules_Common.SDK.Close_UniMediaSDK();
		
		Intent  if_EZC  = new Intent();
		if_EZC.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if_EZC.setClass(this , muse_adminActivity2.class);
		startActivity(if_EZC);		
		finish();
		onDestroy();
	}
	
	/**
	 * Copies the given device into its own object at construction, with VideoChannel forced to
	 * "1", so the thread loads ONVIF data for that snapshot and not for an object changed later.
	 */
	public class LoadOnvif_Thread extends Thread 
    {
		hercules_DeviceInfo dev_info = new hercules_DeviceInfo();
		public LoadOnvif_Thread(hercules_DeviceInfo temp)
		{
			dev_info.ChNumber = temp.ChNumber;
			dev_info.DeviceName = temp.DeviceName;
			dev_info.NetworkIP = temp.NetworkIP;
			dev_info.NetworkPort = temp.NetworkPort;
			dev_info.DeviceAccount = temp.DeviceAccount;
			dev_info.DevicePassword = temp.DevicePassword;
			dev_info.DeviceLib = temp.DeviceLib;
			dev_info.ParentDeviceKey = temp.ParentDeviceKey;
			dev_info.VideoChannel = "1";
			dev_info.MAC = temp.MAC;
			dev_info.StreamPort = temp.StreamPort;	
			dev_info.DeviceKey = temp.DeviceKey;
			dev_info.D_VEncodeType = temp.D_VEncodeType;
			dev_info.D_VideoSize = temp.D_VideoSize;
			dev_info.D_StreamParam = temp.D_StreamParam;
			dev_info.D_Profile = temp.D_Profile;
			dev_info.D_Type = temp.D_Type;
			dev_info.L_VEncodeType = temp.L_VEncodeType;
			dev_info.L_VideoSize = temp.L_VideoSize;
			dev_info.L_StreamParam = temp.L_StreamParam;
			dev_info.L_Profile = temp.L_Profile;
			dev_info.L_Type = temp.L_Type;
		}
		public void run() 
		        {
			hercules_Common.SDK.LOAD_ONVIF(dev_info);
			super.run();
		 }
	}
    
	/**
	 * Returns the text of the first element named Description, compared without case, "" when that
	 * element is empty, and "Error" when no parser can be made, the input cannot be set, or
	 * parsing fails before a Description is found. Example: "<r><Description>QUERY MRS
	 * ID</Description></r>" returns "QUERY MRS ID".
	 */
	protected String getDescription(String xmlstr) 
	{
	   	String result = "Error";   
	    XmlPullParserFactory fac;
	    try {
	        fac = XmlPullParserFactory.newInstance();
	    } catch (XmlPullParserException e) {
	        System.out.println("1 " + e.getMessage());
	        return result;
	    }
	    fac.setNamespaceAware(true);
	    XmlPullParser xpp;
	    try {
	        xpp = fac.newPullParser();
	    } catch (XmlPullParserException e) {
	        System.out.println("2 " + e.getMessage());
	        return result;
	    }
	    try {
	        xpp.setInput(new StringReader(xmlstr));
	    } catch (XmlPullParserException e) {
	        System.out.println("3 " + e.getMessage());
	        return result;
	    }
	    try {
	        // nextTag throws unless the first non-whitespace event is a tag, so plain text such as
	        // a bare status word leaves the result as "Error".
	        xpp.nextTag();
	        int evType = xpp.getEventType();
	        while(evType != XmlPullParser.END_DOCUMENT)
	        {
	            if(evType == XmlPullParser.START_TAG)
	            {
	                if( xpp.getName().compareToIgnoreCase("Description") ==0 )  {
	                	xpp.next();
	                	// After a Description start tag, next() is either its text or, for an
	                	// empty element, its end tag.
	                	result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
	                    break;
	                }                
	            }
	            evType = xpp.next();
	        }
	    } catch (Exception e) {
	        System.out.println("4 " + e.getMessage());
	    }
	    return result;
	}
	
	/**
	 * Draws one row per mData entry, choosing buttons by the row's text, and handles add, edit,
	 * delete and search for that row.
	 */
	public class DeviceList extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public DeviceList(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// The row count follows mData, so a new mData shows only after the adapter is set
			// again.
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Reuses convertView and its ViewHolder when given, so findViewById runs only for newly
		 * inflated rows.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{	
			ViewHolder holder = null;
			
			if (convertView == null) 
			{				
				holder = new ViewHolder();				
				convertView = mInflater.inflate(R.layout.hercules_activity_devicesetting3, null);
				holder.title = (TextView) convertView.findViewById(R.id.deviceTitle01);
				holder.info = (TextView) convertView.findViewById(R.id.deviceTitle02);
				holder.btn_add=(Button) convertView.findViewById(R.id.btn_Add);
				holder.btn_del=(Button) convertView.findViewById(R.id.btn_Del);
				holder.btn_edit=(Button) convertView.findViewById(R.id.btn_Edit);
				holder.btn_UPnP=(Button) convertView.findViewById(R.id.btn_UPnP);
				
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText((String) mData.get(position).get("title"));
			holder.title.setTextSize(21.0f);
			
			holder.info.setText((String) mData.get(position).get("info"));
			holder.info.setTextSize(17.0f);
			


			// Rows titled "Empty" offer only Add; rows with blank info offer only the search
			// button; other rows offer Edit and Delete.
			if( holder.title.getText().equals("Empty") )
			{
				holder.btn_edit.setVisibility(View.GONE);
				holder.btn_del.setVisibility(View.GONE);
				holder.btn_UPnP.setVisibility(View.GONE);
				holder.btn_add.setVisibility(View.VISIBLE);
			}
			else if( holder.info.getText().equals("") )
			{
				holder.btn_edit.setVisibility(View.GONE);
				holder.btn_del.setVisibility(View.GONE);
				holder.btn_add.setVisibility(View.GONE);
				holder.btn_UPnP.setVisibility(View.VISIBLE);
			}
			else 
			{
				holder.btn_edit.setVisibility(View.VISIBLE);
				holder.btn_del.setVisibility(View.VISIBLE);
				holder.btn_add.setVisibility(View.GONE);
				holder.btn_UPnP.setVisibility(View.GONE);
			}
			holder.btn_UPnP.setBackgroundResource(R.drawable.ic_action_search);			

			// Same flow as the refresh button: refuse when full, else restart the scan with the
			// picker rebuilt.
			holder.btn_UPnP.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(hercules_Common.m_nTotalChannels == Integer.parseInt(channelNO) )
					{
						showDialog(2);
					}
					else
					{
						if(UPnPThread!=null)
						{
							if(UPnPThread.isAlive())
							{
								UPnPThread.interrupt();
								UPnPThread=null;
							}
						}
						hercules_DeviceListActivity.this.removeDialog(100);
						showDialog(99);
						UPnPThread = new UPnP_Thread(handler_upnp);
						UPnPThread.start();
					}
				}
			});
			
			holder.btn_del.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The shared whichPosition tells Delete, and the edit and add screens, which
					// slot was pressed.
					hercules_Common.whichPosition = position;
					Delete();
				}
			});
			
			holder.btn_edit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hercules_Common.whichPosition = position; 
					Intent intent = new Intent();
					intent.setClass(hercules_DeviceListActivity.this, hercules_DeviceSettingActivity.class);
				    // Request code 1 brings control back to onActivityResult, which reloads the
				    // device list.
				    startActivityForResult(intent,1);
				}
			});
			
			holder.btn_add.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hercules_Common.whichPosition = position; 
					Intent intent = new Intent();
					intent.setClass(hercules_DeviceListActivity.this,hercules_DeviceAddingActivity.class);
				    startActivityForResult(intent,1);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Saves every saved channel except the one at whichPosition, so later channels move up one
		 * place. Example: with 3 channels and position 1, channels 0 and 2 are saved.
		 */
		private void Delete()
		{
			int pos = hercules_Common.whichPosition;
			int Count = 0;
			
			ArrayList<hercules_DeviceInfo> forDelete = new ArrayList<hercules_DeviceInfo>();
				
			// Only indexes below m_nTotalChannels are copied, so deleting from an Empty row simply
			// saves the current list unchanged.
			for(int i=0 ; i<hercules_Common.m_nTotalChannels ; i++)
			{
				if( i==pos )
				{
					Count++;
					continue;
				}
				else
				{
					hercules_DeviceInfo tmp = new hercules_DeviceInfo();
					hercules_DeviceInfo info = (hercules_DeviceInfo) hercules_Common.SDK.GET_DEVICE_INFO().get(i); 
					
					tmp.NetworkIP = info.NetworkIP;
					tmp.NetworkPort = info.NetworkPort;
					tmp.MAC = info.MAC;
					tmp.DeviceName = info.DeviceName;
					tmp.DeviceAccount = info.DeviceAccount;
					tmp.DevicePassword = info.DevicePassword;
					tmp.DeviceKey = info.DeviceKey;
					tmp.ParentDeviceKey = info.ParentDeviceKey;
					tmp.DeviceLib = info.DeviceLib;
					tmp.VideoChannel = info.VideoChannel;
					tmp.DetailXML = info.DetailXML;
					tmp.StreamXML = info.StreamXML;
					tmp.StreamPort = info.StreamPort;
					tmp.D_VEncodeType = info.D_VEncodeType;
					tmp.D_VideoSize = info.D_VideoSize;
					tmp.D_Profile = info.D_Profile;
					tmp.D_StreamParam = info.D_StreamParam;
					tmp.D_Type = info.D_Type;
					tmp.L_VEncodeType = info.L_VEncodeType;
					tmp.L_VideoSize = info.L_VideoSize;
					tmp.L_Profile = info.L_Profile;
					tmp.L_StreamParam = info.L_StreamParam;
					tmp.L_Type = info.L_Type;
					
					forDelete.add(tmp);
				}
			}
	
			// On success whichPosition is reset to -1 and the list, count and rows are reloaded;
			// on failure dialog 0 is shown and nothing is reloaded.
			if(hercules_Common.SDK.SAVE_DEVICE(forDelete)) 
			{
				hercules_Common.whichPosition = -1;
				hercules_Common.SDK.LOAD_DEVICE();
				hercules_Common.m_nTotalChannels = hercules_Common.SDK.Get_TotalChannelNumber();
				mData = getData();
				setListAdapter(listAdapter);
			}
			else
			{
				showDialog(0);
			}
		}
		
	} // class DeviceList

	/**
	 * Holds the child views of one row so a recycled row can be filled without looking them up
	 * again.
	 */
	public final class ViewHolder
	{
		public ImageView img;
		public TextView title;
		public TextView info;
		public Button btn_add;
		public Button btn_del;
		public Button btn_edit;
		public Button btn_UPnP;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		}		
		else if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
		}
	}
	
	/**
	 * Interrupts the TCP listener and waits on this thread until its run has returned, then drops
	 * the reference before the activity is destroyed.
	 */
	@Override
    public void onDestroy() 
	{	
		tcpEar1.interrupt();
		try 
		{
			tcpEar1.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		tcpEar1 = null;
		super.onDestroy();	
    }
	
	/**
	 * Started in onCreate and stopped in onDestroy or in the disconnect dialog.
	 */
	muse_tcpListener tcpEar1;
	/**
	 * Last description parsed by tcpHandler.
	 */
	public static String res;
}
