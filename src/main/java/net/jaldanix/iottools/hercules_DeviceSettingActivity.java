/*
 * Edits one saved channel entry, picked by hercules_Common.whichPosition, and writes the whole
 * channel list back when OK is pressed. The device types are grouped by maker into Classify. The
 * brand spinner fills the model spinner, and the model's parent key decides which settings panel
 * is shown and filled. The m_1st* counters make the first pass through each chooser restore the
 * saved values; Pass1st and TextChange switch later passes to defaults. Text fields are checked as
 * they change, and the ONVIF search runs on a ProgressThread that reports back through handler.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_DeviceInfo;
import net.jaldanix.herculestools.hercules_DeviceType;
import net.jaldanix.herculestools.hercules_ONVIF;
import net.jaldanix.herculestools.hercules_iHerculesTools;

public class hercules_DeviceSettingActivity extends Activity {
	public  String tag="DEVICE_SETTING";
	private Button btn_OK,btn_ONVIF;
	private ImageView btn_titleback1, btn_titleback2;
	private RelativeLayout m_pDeviceSettingActivityLayout;
	private ScrollView m_scrlview;
	private EditText txt_IP, txt_Port, txt_DeviceName, txt_DeviceID, txt_DevicePwd;
	private LinearLayout m_LinearLayout_JaldaNix, m_LinearLayout_USB_CAM, m_LinearLayout_SBT_IPC, m_LinearLayout_RTSP, m_LinearLayout_ONVIF, m_LinearLayout_SearchONVIF;
	private InputMethodManager keyboard;
	private TextView m_lblEncodeType_ONVIF_D, m_lblEncodeType_ONVIF_L, m_lblVideoSize_ONVIF_D, m_lblVideoSize_ONVIF_L;

	/**
	 * Working copy of the edited record, filled from info in onCreate, changed by the spinner
	 * listeners and written into the record in Save. The _D and _L fields hold the same values for
	 * the record's D_ and L_ stream sets.
	 */
	private String m_szDeviceBrand="", m_szDeviceModel="", m_szNetworkIP="", m_szNetworkPwd="", m_szNetworkMAC="", m_szDeviceName="", m_szDeviceAccount="", m_szDevicePassword="", m_szDeviceKey="",m_szParentDeviceKey="", m_szDeviceLib="", m_szDeviceMAC="";
	private String m_szVideoChannel="",m_szDetailXML="",m_szStreamXML="",m_szStreamPort="";
	private String m_szEncodeType_D="", m_szVideoSize_D="", m_szProfile_D="", m_szStreamParam_D="", m_szType_D="";
	private String m_szEncodeType_L="", m_szVideoSize_L="", m_szProfile_L="", m_szStreamParam_L="", m_szType_L="";

	/**
	 * idx0 is the index in Classify of the selected brand's group. ChooseDevice sets it, and the
	 * model listener reads it to find the chosen device type by spinner position.
	 */
	private int idx0=0,x=0;
	/**
	 * Gate counters, one per chooser. A chooser that finds its counter at 0 selects the saved
	 * value and then raises the counter, so every later call selects position 0 instead. Pass1st
	 * sets all of them to 1, and TextChange sets some of them.
	 */
	private int m_1stDeviceBrand=0, m_1stEncodeType_JaldaNix_D=0, m_1stEncodeType_JaldaNix_L=0, m_1stVideoSize_JaldaNix_D=0, m_1stVideoSize_JaldaNix_L=0, m_1stEncodeType_USBCAM_D=0, m_1stVideoSize_USBCAM_D=0, m_1stEncodeType_SBTIPC_D=0, m_1stEncodeType_SBTIPC_L=0,
			m_1stProtocol_RTSP_D=0,m_1stProtocol_RTSP_L=0,m_1stTokenONVIF_D=0,m_1stTokenONVIF_L=0;
	/**
	 * Counts model selections. The first selection restores the saved record, and every later one
	 * loads the chosen model's defaults through TextChange.
	 */
	int m_1stDeviceModel=0;

	/**
	 * Index of the saved record's maker in the brand spinner and of its model in the model
	 * spinner. Both stay 0 when no device type's DeviceKey matches the saved ParentDeviceKey.
	 */
	private int m_nDeviceBrand_Dft,m_nDeviceModel_Dft;
	private String m_szDeviceBrand_Def,m_szDeviceModel_Def;
	
	private  Spinner m_spnDeviceBrand,m_spnDeviceModel,m_spnToken_ONVIF_D,m_spnToken_ONVIF_L,m_spnVideoChannel;

	private Spinner m_spnEncodeType_JaldaNix_D,m_spnEncodeType_JaldaNix_L,m_spnVideoSize_JaldaNix_D,m_spnVideoSize_JaldaNix_L,m_spnEncodeType_USBCAM_D,m_spnVideoSize_USBCAM_D,m_spnEncodeType_SBTIPC_D,m_spnEncodeType_SBTIPC_L,
	m_spnProtocol_RTSP_D, m_spnProtocol_RTSP_L;

	/**
	 * Index of the edited entry in GET_DEVICE_INFO. Save and NO_USB_CAM use it to tell the edited
	 * channel apart from the others.
	 */
	private int m_nSelectedPos;
	private hercules_DeviceInfo info;

	private ArrayList<String> m_lstSz_Profile_SBTIPC,m_lstSz_EncodeType_JaldaNix,m_lstSz_VideoSize_H264_JaldaNix,m_lstSz_VideoSize_MJPEG_JaldaNix,m_lstSz_VideoSize_MPEG4_JaldaNix;
	/**
	 * List of lists of hercules_DeviceType copies, one inner list per maker, in the order each
	 * maker first appears. Element 0 of each inner list gives the maker name that the brand
	 * spinner shows.
	 */
	private ArrayList Classify = new ArrayList();
	private hercules_DeviceType searchDevice;
    private EditText m_txtStreamParam_RTSP_D, m_txtStreamParam_RTSP_L, m_txtPort_RTSP;

    /**
     * Despite the name, true means the field last passed its check. Save refuses to write unless
     * all eight are true, and each flag changes only in CustomTextWatcher or TextChange.
     */
    private boolean m_bCheckError_DeviceIP = false, m_bCheckError_DevicePort = false, m_bCheckError_DeviceName = false, m_bCheckError_DeviceID = false,
    		m_bCheckError_DevicePWD = false, m_bCheckError_StreamParam_RTSP_D = false, m_bCheckError_StreamParam_RTSP_L = false, m_bCheckError_Port_RTSP = false;

    private ProgressDialog progressDialogLoading;
    private ProgressThread progThread;
 
    /**
     * Shared by OK, the ONVIF search button and both title-back images. The handler tells them
     * apart by comparing the clicked view with the stored references.
     */
    private Button.OnClickListener btnListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==btn_OK) {

				// Saving is refused with dialog 5 when NO_USB_CAM finds that the saved list would
				// hold more than one channel with key "622".
				if(NO_USB_CAM()) Save();
				else showDialog(5);

			} else if(v==btn_ONVIF) {

		 		// A search that is still running is interrupted and its reference dropped, so that
		 		// progThread always names the newest search.
		 		if(progThread!=null && progThread.isAlive()) {

	                progThread.interrupt();
	                progThread = null;
		 		}

		 		// The button stays disabled until handler sees the search finish, which stops a
		 		// second search from starting while dialog 99 is shown.
		 		showDialog(99); btn_ONVIF.setEnabled(false);

		 		// The thread gets the UI-thread handler, so its finish message arrives on the main
		 		// thread, where it can touch the dialog and spinners.
		 		progThread = new ProgressThread(handler);
		 		// Each search adds another repeating task to _timer, which posts to
		 		// doActionHandler.
		 		setTimerTask();
                progThread.start();

			} else if(v==btn_titleback1 || v==btn_titleback2) {
				finish();
			}
		}
	};

    /**
     * Created on the main thread, so its messages run there. ProgressThread always sends total =
     * -1, so each message it sends ends the search: it interrupts the thread, closes dialog 99,
     * re-enables the button and rebuilds both token spinners from the new ONVIF results.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            if (total<=0) {

            	progThread.interrupt(); dismissDialog(99); btn_ONVIF.setEnabled(true); ChooseToken_ONVIF_D(); ChooseToken_ONVIF_L();
            }
        }
    };

    /**
     * One timer for the activity. setTimerTask schedules work on it.
     */
    private Timer _timer = new Timer();
    
    /**
     * Receives the timer's what=1 messages and only passes them to the base Handler.
     */
    Handler doActionHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    	}
    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hercules_activity_devicesetting2);
        // Each watcher is added before any setText call, so the saved values loaded below are
        // checked as soon as they are written.
        txt_IP = (EditText) findViewById(R.id.txt_IP);
        txt_IP.addTextChangedListener(new CustomTextWatcher(txt_IP));

        txt_Port = (EditText) findViewById(R.id.txt_Port);
        txt_Port.addTextChangedListener(new CustomTextWatcher(txt_Port));

        txt_DeviceName = (EditText) findViewById(R.id.txt_DeviceName);
        txt_DeviceName.addTextChangedListener(new CustomTextWatcher(txt_DeviceName));

        txt_DeviceID = (EditText) findViewById(R.id.txt_DeviceID);
        txt_DeviceID.addTextChangedListener(new CustomTextWatcher(txt_DeviceID));

        txt_DevicePwd = (EditText) findViewById(R.id.txt_DevicePwd);
        txt_DevicePwd.addTextChangedListener(new CustomTextWatcher(txt_DevicePwd));

        m_spnDeviceBrand = (Spinner)findViewById(R.id.spn_brand);
        m_spnDeviceModel = (Spinner)findViewById(R.id.spn_device);
        m_spnVideoChannel = (Spinner)findViewById(R.id.spn_ConnectChannel);

        m_spnEncodeType_JaldaNix_D = (Spinner)findViewById(R.id.spn_EncodeType_JaldaNix_D);
        m_spnEncodeType_JaldaNix_L = (Spinner)findViewById(R.id.spn_EncodeType_JaldaNix_L);
        m_spnVideoSize_JaldaNix_D = (Spinner)findViewById(R.id.spn_VideoSize_JaldaNix_D);
        m_spnVideoSize_JaldaNix_L = (Spinner)findViewById(R.id.spn_VideoSize_JaldaNix_L);

        m_spnEncodeType_USBCAM_D = (Spinner)findViewById(R.id.spn_EncodeType_USB_D);
        m_spnVideoSize_USBCAM_D = (Spinner)findViewById(R.id.spn_VideoSize_USB_D);

        m_spnEncodeType_SBTIPC_D = (Spinner)findViewById(R.id.spn_EncodeType_SBT_D);
        m_spnEncodeType_SBTIPC_L = (Spinner)findViewById(R.id.spn_EncodeType_SBT_L);
        
        m_txtStreamParam_RTSP_D = (EditText) findViewById(R.id.txt_StreamParam_RTSP_D);
        m_txtStreamParam_RTSP_D.addTextChangedListener(new CustomTextWatcher(m_txtStreamParam_RTSP_D));

        m_txtStreamParam_RTSP_L = (EditText) findViewById(R.id.txt_StreamParam_RTSP_L);
        m_txtStreamParam_RTSP_L.addTextChangedListener(new CustomTextWatcher(m_txtStreamParam_RTSP_L));
       
        m_spnProtocol_RTSP_D = (Spinner)findViewById(R.id.spn_Protocol_RTSP_D);
        m_spnProtocol_RTSP_L = (Spinner)findViewById(R.id.spn_Protocol_RTSP_L);
       
        m_txtPort_RTSP = (EditText) findViewById(R.id.txt_Port_RTSP);
        m_txtPort_RTSP.addTextChangedListener(new CustomTextWatcher(m_txtPort_RTSP));
        
        m_spnToken_ONVIF_D = (Spinner)findViewById(R.id.spn_ONVIF_D);
        m_spnToken_ONVIF_L = (Spinner)findViewById(R.id.spn_ONVIF_L);
        
        m_lblEncodeType_ONVIF_D = (TextView)findViewById(R.id.lbl_EncodeType_ONVIF_D);
		m_lblEncodeType_ONVIF_L = (TextView)findViewById(R.id.lbl_EncodeType_ONVIF_L);
		m_lblVideoSize_ONVIF_D = (TextView)findViewById(R.id.lbl_VideoSize_ONVIF_D);
		m_lblVideoSize_ONVIF_L = (TextView)findViewById(R.id.lbl_VideoSize_ONVIF_L);
        
        m_LinearLayout_JaldaNix = (LinearLayout)findViewById(R.id.LinearLayout_JaldaNix);
        m_LinearLayout_USB_CAM = (LinearLayout)findViewById(R.id.LinearLayout_USB_CAM);
        m_LinearLayout_SBT_IPC = (LinearLayout)findViewById(R.id.LinearLayout_SBT);
       	m_LinearLayout_RTSP = (LinearLayout)findViewById(R.id.LinearLayout_RTSP);
       	m_LinearLayout_ONVIF = (LinearLayout)findViewById(R.id.LinearLayout_ONVIF);
       	m_LinearLayout_SearchONVIF = (LinearLayout)findViewById(R.id.LinearLayout_SearchONVIF);

		// The buttons must be found before the setText calls further down, because the watchers
		// those calls trigger change btn_OK and btn_ONVIF.
		btn_OK = (Button) findViewById(R.id.btn_OK);
		btn_OK.setOnClickListener(btnListener);
	
		btn_ONVIF = (Button) findViewById(R.id.btn_ONVIF);
		btn_ONVIF.setOnClickListener(btnListener);
		
		m_nSelectedPos = hercules_Common.whichPosition;
		// The saved record at the selected position. Its text fields go straight into the
		// EditTexts, and its stream settings are copied into the m_sz fields.
		info = (hercules_DeviceInfo) hercules_iHerculesTools.GET_DEVICE_INFO().get(m_nSelectedPos);

		txt_DeviceName.setText(info.DeviceName);
		txt_DeviceID.setText(info.DeviceAccount);
		txt_DevicePwd.setText(info.DevicePassword);
		txt_IP.setText(info.NetworkIP);
		txt_Port.setText(info.NetworkPort);
		m_szDeviceLib = info.DeviceLib;
		m_szDeviceKey = info.DeviceKey; m_szDetailXML = info.DetailXML;
		m_szParentDeviceKey = info.ParentDeviceKey;
		m_szVideoChannel = info.VideoChannel;
		m_szStreamPort = info.StreamPort;
		m_szEncodeType_D = info.D_VEncodeType;
		m_szVideoSize_D = info.D_VideoSize;
		m_szProfile_D = info.D_Profile;
		m_szStreamParam_D = info.D_StreamParam;
		m_szType_D = info.D_Type;
		
		m_szEncodeType_L = info.L_VEncodeType;
		m_szVideoSize_L = info.L_VideoSize;
		m_szProfile_L = info.L_Profile;
		m_szStreamParam_L = info.L_StreamParam;
		m_szType_L = info.L_Type;
		
		// The model spinner stays unclickable until the brand listener has filled it for the first
		// time.
		m_spnDeviceModel.setClickable(false);

		btn_titleback1 = (ImageView) findViewById(R.id.titleback1);
		btn_titleback1.setOnClickListener(btnListener);

		btn_titleback2 = (ImageView) findViewById(R.id.titleback2);
		btn_titleback2.setOnClickListener(btnListener);

		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		m_pDeviceSettingActivityLayout = (RelativeLayout)findViewById(R.id.settingdevicelayout);
		// Both the outer layout and the scroll view get the touch handler, so a tap on either
		// closes the soft keyboard.
		m_pDeviceSettingActivityLayout.setOnTouchListener(new MyOnTouch());
		m_scrlview = (ScrollView)findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch());

		searchDevice = new hercules_DeviceType();
		// Groups the device types by maker. Each type is compared with element 0 of each existing
		// group; a match appends a copy to that group. Example: makers A, B, A in that order give
		// [[A1, A3], [B2]].
		for(int i=0,next=0,max_DevType = hercules_iHerculesTools.GET_DEVICE_TYPE().size();i<max_DevType;++i) { //DeviceTypes

			// The device type whose DeviceKey equals the saved ParentDeviceKey supplies the
			// default maker and model names. If several match, the last one wins.
			if(info.ParentDeviceKey.equals(((hercules_DeviceType) hercules_iHerculesTools.GET_DEVICE_TYPE().get(i)).DeviceKey)) {
				
				m_szDeviceBrand_Def = ((hercules_DeviceType) hercules_iHerculesTools.GET_DEVICE_TYPE().get(i)).DeviceMaker;
				m_szDeviceModel_Def = ((hercules_DeviceType) hercules_iHerculesTools.GET_DEVICE_TYPE().get(i)).DeviceModel;
				
			}

			if(Classify.size()!=0) {

				for(next=0;next<=Classify.size()-1;++next) {

					ArrayList Arr = (ArrayList) Classify.get(next);

					// searchDevice is set to type i inside the condition, so it still holds type i
					// after a loop with no match, and the block below can copy it into a new
					// group.
					if(( searchDevice = (hercules_DeviceType) hercules_iHerculesTools.GET_DEVICE_TYPE().get(i) ) .DeviceMaker.equals(((hercules_DeviceType)Arr.get(0)).DeviceMaker)) {

						hercules_DeviceType tmp= new hercules_DeviceType();
						tmp= tmp.Copy(searchDevice);
						Arr.add(tmp);
						next = 0; break;
					}
				}

				// After a match, next was reset to 0 before the break. A loop with no match ends
				// with next equal to the group count, which is at least 1, so a new group is
				// started.
				if(next!=0) {

					hercules_DeviceType tmp= new hercules_DeviceType();
					ArrayList Arr = new ArrayList();

					Arr.add(tmp.Copy(searchDevice));
					Classify.add(Arr); next = 0;
				}

			} else {

				hercules_DeviceType tmp= new hercules_DeviceType();
				ArrayList Arr = new ArrayList();

				Arr.add(tmp.Copy((hercules_DeviceType) hercules_iHerculesTools.GET_DEVICE_TYPE().get(i)));
				Classify.add(Arr);
			}
		}
		
		ArrayAdapter<String> adpt_Brand = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Brand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Brand entries follow the group order in Classify, so a spinner position equals a group
		// index. The default index is the group whose maker matches the saved maker.
		for(int x=0;x<Classify.size();++x) {
			String devicemaker = ((hercules_DeviceType) ((ArrayList) Classify.get(x)).get(0)).DeviceMaker;

			if(devicemaker.equals(m_szDeviceBrand_Def)) m_nDeviceBrand_Dft=x;
			
			adpt_Brand.add(devicemaker);
		}
		
		m_spnDeviceBrand.setAdapter(adpt_Brand);
		m_spnDeviceBrand.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szDeviceBrand = parent.getSelectedItem().toString();
				ChooseDevice();
				m_spnDeviceModel.setClickable(true);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The counter is still 0 here in onCreate, so this always selects the saved maker. Its
		// listener then calls ChooseDevice.
		if (m_1stDeviceBrand++==0) m_spnDeviceBrand.setSelection(m_nDeviceBrand_Dft);
        
		// The watchers fired by the setText calls above may already have shown OK. Hiding it here
		// means it appears only when a later check finds a valid value.
		btn_OK.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the model spinner for m_szDeviceBrand and attaches the listener that shows and
	 * fills the settings panel for the chosen model.
	 */
	private void ChooseDevice() {
        ArrayAdapter<String> adpt_Device = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
        adpt_Device.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		/* Find the position */
		for(idx0=0;!(((ArrayList<hercules_DeviceType>)Classify.get(idx0)).get(0).DeviceMaker).equals(m_szDeviceBrand);++idx0);
		
		for(int x=0;x<((ArrayList<hercules_DeviceType>)Classify.get(idx0)).size();++x) {
			String devModel=(((ArrayList<hercules_DeviceType>)Classify.get(idx0)).get(x)).DeviceModel;
			
			// Remembers the position of the saved model name within this brand. It is used only
			// when no model has been selected yet.
			if(devModel.equals(m_szDeviceModel_Def)) m_nDeviceModel_Dft=x;
			   
			adpt_Device.add(devModel);
		}
		
		m_spnDeviceModel.setAdapter(adpt_Device);
		m_spnDeviceModel.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Keeps the chosen type's option lists so that the encode, size and profile
				// choosers below can read them without the position.
				m_lstSz_Profile_SBTIPC = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).m_lstSz_Profile;
				m_lstSz_EncodeType_JaldaNix = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).m_lstSz_VEncodeType;
				m_lstSz_VideoSize_H264_JaldaNix = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).m_lstSz_SizeH264;
				m_lstSz_VideoSize_MJPEG_JaldaNix = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).m_lstSz_SizeMJPEG;
				m_lstSz_VideoSize_MPEG4_JaldaNix = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).m_lstSz_SizeMPEG4;

				// VideoCount must parse as an integer; otherwise Integer.parseInt throws here,
				// before any panel changes.
				int m_nMax_SpnVideoChannel = Integer.parseInt(((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).VideoCount);

				// Every panel is hidden and the shared fields are re-enabled first, so that only
				// the branch below decides what is shown. The RTSP fields are cleared while their
				// panel is hidden.
				m_LinearLayout_JaldaNix.setVisibility(View.GONE);
				m_LinearLayout_USB_CAM.setVisibility(View.GONE);
				m_LinearLayout_SBT_IPC.setVisibility(View.GONE);
				m_LinearLayout_RTSP.setVisibility(View.GONE);
				m_LinearLayout_ONVIF.setVisibility(View.GONE);
				m_LinearLayout_SearchONVIF.setVisibility(View.GONE);
				
				txt_IP.setEnabled(true); txt_Port.setEnabled(true); txt_DeviceID.setEnabled(true); txt_DevicePwd.setEnabled(true); m_spnVideoChannel.setEnabled(false);
				m_txtStreamParam_RTSP_D.setText(""); m_txtStreamParam_RTSP_L.setText(""); m_txtPort_RTSP.setText("");

				// First selection: restore the saved record into the form and select its saved
				// channel, then run the chooser chain for its parent key, whose gates are still
				// open.
				if(m_1stDeviceModel++==0) {
					
					txt_IP.setText(info.NetworkIP); txt_Port.setText(info.NetworkPort);
					txt_DeviceName.setText(info.DeviceName); txt_DeviceID.setText(info.DeviceAccount); txt_DevicePwd.setText(info.DevicePassword);
					ChooseVideoChannel(Integer.parseInt(m_szVideoChannel), m_nMax_SpnVideoChannel);
					
					// Keys 607 and 609 need no extra panel. Key 610 only enables the channel
					// spinner.
					if(m_szParentDeviceKey.equals("607")) {
						
						
						
					} else if(m_szParentDeviceKey.equals("609")) {
						
						
						
					} else if(m_szParentDeviceKey.equals("610")) {
						
						m_spnVideoChannel.setEnabled(true); 
						
					} else if(m_szParentDeviceKey.equals("615")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("616")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("617")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("618")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("622")) {
						
						txt_Port.setText("80");
						txt_IP.setText("127.0.0.1");
						txt_IP.setEnabled(false); txt_Port.setEnabled(false); txt_DeviceID.setEnabled(false); txt_DevicePwd.setEnabled(false);
						
						ChooseEncodeType_USBCAM_D(); m_LinearLayout_USB_CAM.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("623")) {
						
						ChooseEncodeType_SBTIPC_D(); ChooseEncodeType_SBTIPC_L(); m_LinearLayout_SBT_IPC.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("624")) {
						
						ChooseEncodeType_SBTIPC_D(); ChooseEncodeType_SBTIPC_L(); m_LinearLayout_SBT_IPC.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("625")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("626")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("628")) {
						
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("258")) { 
						
						ChooseProtocol_RTSP_D(); ChooseProtocol_RTSP_L(); 
						m_txtStreamParam_RTSP_D.setText(m_szStreamParam_D); m_txtStreamParam_RTSP_L.setText(m_szStreamParam_L);
						m_txtPort_RTSP.setText(m_szStreamPort);
						m_LinearLayout_RTSP.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("608")) {

						// The search button follows the IP flag, which was already set by the
						// watcher when txt_IP was filled above.
						if(m_bCheckError_DeviceIP) btn_ONVIF.setEnabled(true);
						else btn_ONVIF.setEnabled(false);
						
						ChooseToken_ONVIF_D(); ChooseToken_ONVIF_L(); m_LinearLayout_SearchONVIF.setVisibility(View.VISIBLE); m_LinearLayout_ONVIF.setVisibility(View.VISIBLE);

					}

				} else {

					// Later selections: TextChange clears the form and closes most gates, then the
					// chosen type's defaults are loaded and channel 1 is selected.
					TextChange();
					txt_DeviceName.setText(((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).DeviceModel);
					txt_DeviceID.setText(((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).DeviceAccount);
					txt_DevicePwd.setText(((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).DevicePassword);
					m_szVideoChannel = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).VideoCount;
					m_szDeviceLib = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).DeviceLib;
					m_szParentDeviceKey = ((ArrayList<hercules_DeviceType>) Classify.get(idx0)).get(position).DeviceKey;

					// The channel string is reset from VideoCount, so the spinner lists 1 to
					// VideoCount and selects "1", and its listener then stores the chosen entry.
					ChooseVideoChannel(1, Integer.parseInt(m_szVideoChannel));
					
					if(m_szParentDeviceKey.equals("607")) {
						
						txt_Port.setText("8080");
						
					} else if(m_szParentDeviceKey.equals("609")) {
						
						txt_Port.setText("8080");
						
					} else if(m_szParentDeviceKey.equals("610")) {
						
						txt_Port.setText("8080"); m_spnVideoChannel.setEnabled(true);
						
					} else if(m_szParentDeviceKey.equals("615")) {
						
						txt_Port.setText("80");
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("616")) {
						
						txt_Port.setText("80");
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("617")) {
						
						txt_Port.setText("80");
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("618")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("622")) {
						
						txt_Port.setText("80");
						txt_IP.setText("127.0.0.1");
						txt_IP.setEnabled(false); txt_Port.setEnabled(false); txt_DeviceID.setEnabled(false); txt_DevicePwd.setEnabled(false);
						ChooseEncodeType_USBCAM_D(); m_LinearLayout_USB_CAM.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("623")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_SBTIPC_D(); ChooseEncodeType_SBTIPC_L(); m_LinearLayout_SBT_IPC.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("624")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_SBTIPC_D(); ChooseEncodeType_SBTIPC_L(); m_LinearLayout_SBT_IPC.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("625")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("626")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("628")) {
						
						txt_Port.setText("80"); 
						ChooseEncodeType_JaldaNix_D(); ChooseEncodeType_JaldaNix_L(); m_LinearLayout_JaldaNix.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("258")) {
						
						txt_Port.setText("80");
						// Key 258 gets port 554 for the stream, which the RTSP watcher checks
						// because the panel becomes visible just after.
						m_txtPort_RTSP.setText("554");
						ChooseProtocol_RTSP_D(); ChooseProtocol_RTSP_L(); m_LinearLayout_RTSP.setVisibility(View.VISIBLE);
						
					} else if(m_szParentDeviceKey.equals("608")) {
						
						txt_Port.setText("80"); 
						if(m_bCheckError_DeviceIP) btn_ONVIF.setEnabled(true);
						else btn_ONVIF.setEnabled(false);
						
						m_LinearLayout_SearchONVIF.setVisibility(View.VISIBLE); m_LinearLayout_ONVIF.setVisibility(View.VISIBLE);
						// The token spinners stay disabled and the labels stay blank until a
						// search result arrives through handler.
						m_spnToken_ONVIF_D.setEnabled(false); m_spnToken_ONVIF_L.setEnabled(false);
						m_lblEncodeType_ONVIF_D.setText(""); m_lblEncodeType_ONVIF_L.setText("");
						m_lblVideoSize_ONVIF_D.setText(""); m_lblVideoSize_ONVIF_L.setText("");

					}					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Until the model listener has run once, the saved model is selected. After that, every
		// brand change selects the brand's first model.
		if (m_1stDeviceModel==0) m_spnDeviceModel.setSelection(m_nDeviceModel_Dft);
		else m_spnDeviceModel.setSelection(0);
	}
	
	/**
	 * Fills the channel spinner with "1" to max and selects the entry equal to idx. If idx is
	 * outside 1 to max, position 0 is selected. Example: idx 3 and max 4 give "1" to "4" with
	 * position 2 selected.
	 */
	private void ChooseVideoChannel(int idx, int max) {

		int x1=0;

		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int i=1;i<=max;i++) {

			if (idx==i) x1=i-1;
			
			adpt_Protocol.add(i+"");
		}

		m_spnVideoChannel.setAdapter(adpt_Protocol);
		m_spnVideoChannel.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szVideoChannel = parent.getSelectedItem().toString();

				// Choosing a channel resets both stream types to "1" and the stream port to "0".
				// Panels that run later may overwrite these values.
				m_szType_D = "1"; m_szType_L = "1"; m_szStreamPort = "0";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		m_spnVideoChannel.setSelection(x1);
	}
		
	/**
	 * Shows the model's encode types as labels and, on a choice, fills the matching size spinner.
	 * The gate decides whether the saved type or the first entry is selected.
	 */
	private void ChooseEncodeType_JaldaNix_D() {

		int x1 = 0, i = 0;
		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (Iterator<String> iter = m_lstSz_EncodeType_JaldaNix.iterator(); iter.hasNext(); ++i) {
			String str = iter.next().toString();
			// The saved value is compared with the raw entry, case-sensitively, before the label
			// is changed. Example: list [h264, mjpeg] shows H.264 and MJPEG, and a saved "mjpeg"
			// gives x1 = 1.
			if (m_szEncodeType_D.equals(str)) x1 = i;
			if (str.equalsIgnoreCase("h264")) str = "H.264";

			adpt_Protocol.add(str.toUpperCase());
		}

		m_spnEncodeType_JaldaNix_D.setAdapter(adpt_Protocol);
		m_spnEncodeType_JaldaNix_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The raw list entry is stored, not the label, so adapter positions must stay
				// aligned with m_lstSz_EncodeType_JaldaNix.
				m_szEncodeType_D = m_lstSz_EncodeType_JaldaNix.get(position);
				
				// Only h264, mjpeg and mpeg4 (any case) rebuild the size spinner. Any other type
				// leaves the size spinner as it was.
				if (m_szEncodeType_D.equalsIgnoreCase("h264")) ChooseVideoSize_JaldaNix_D(m_lstSz_VideoSize_H264_JaldaNix);
				else if (m_szEncodeType_D.equalsIgnoreCase("mjpeg")) ChooseVideoSize_JaldaNix_D(m_lstSz_VideoSize_MJPEG_JaldaNix);
				else if (m_szEncodeType_D.equalsIgnoreCase("mpeg4")) ChooseVideoSize_JaldaNix_D(m_lstSz_VideoSize_MPEG4_JaldaNix);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The post-increment reads 0 only on the first call, so only that call restores the saved
		// choice.
		if (m_1stEncodeType_JaldaNix_D ++ == 0) m_spnEncodeType_JaldaNix_D.setSelection(x1);
		else m_spnEncodeType_JaldaNix_D.setSelection(0);
	}

	private void ChooseEncodeType_JaldaNix_L() {

		int x1 = 0, i = 0;
		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (Iterator<String> iter = m_lstSz_EncodeType_JaldaNix.iterator(); iter.hasNext(); ++i) {
			String str = iter.next().toString();
			if (m_szEncodeType_L.equals(str)) x1 = i;
			if (str.equalsIgnoreCase("h264")) str = "H.264";

			adpt_Protocol.add(str.toUpperCase());
		}

		m_spnEncodeType_JaldaNix_L.setAdapter(adpt_Protocol);
		m_spnEncodeType_JaldaNix_L.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szEncodeType_L = m_lstSz_EncodeType_JaldaNix.get(position);
				
				if (m_szEncodeType_L.equalsIgnoreCase("h264")) ChooseVideoSize_JaldaNix_L(m_lstSz_VideoSize_H264_JaldaNix);
				else if (m_szEncodeType_L.equalsIgnoreCase("mjpeg")) ChooseVideoSize_JaldaNix_L(m_lstSz_VideoSize_MJPEG_JaldaNix);
				else if (m_szEncodeType_L.equalsIgnoreCase("mpeg4")) ChooseVideoSize_JaldaNix_L(m_lstSz_VideoSize_MPEG4_JaldaNix);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		if (m_1stEncodeType_JaldaNix_L++ == 0) m_spnEncodeType_JaldaNix_L.setSelection(x1);
		else m_spnEncodeType_JaldaNix_L.setSelection(0);
	}
	
    /**
     * Lists the given sizes and restores m_szVideoSize_D on the gated first call. A choice
     * rebuilds the D stream path from the current encode type.
     */
    private void ChooseVideoSize_JaldaNix_D(ArrayList<String> Arr) {

    	int x1 = 0, i = 0;
        ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
        adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (Iterator<String> iter = Arr.iterator(); iter.hasNext(); ++i) {
        	String str = iter.next().toString();
        	if (m_szVideoSize_D.equals(str)) x1 = i;
        	
        	adpt_Protocol.add(str);
        }
        
		m_spnVideoSize_JaldaNix_D.setAdapter(adpt_Protocol);
		m_spnVideoSize_JaldaNix_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szVideoSize_D = parent.getSelectedItem().toString();
				// Example: encode "h264" and size "640x480" give
				// "/h264/media.amp?resolution=640x480". The encode type must already be set, which
				// the encode listener does before it calls this method.
				m_szStreamParam_D = "/" + m_szEncodeType_D + "/media.amp?resolution=" + m_szVideoSize_D;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (m_1stVideoSize_JaldaNix_D++ == 0) m_spnVideoSize_JaldaNix_D.setSelection(x1);
		else m_spnVideoSize_JaldaNix_D.setSelection(0);
	}

    private void ChooseVideoSize_JaldaNix_L(ArrayList<String> Arr) {

    	int x1 = 0, i = 0;
        ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
        adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (Iterator<String> iter = Arr.iterator(); iter.hasNext(); ++i) {
        	String str = iter.next().toString();
        	if (m_szVideoSize_L.equals(str)) x1 = i;
        	
        	adpt_Protocol.add(str);
        }
        
		m_spnVideoSize_JaldaNix_L.setAdapter(adpt_Protocol);
		m_spnVideoSize_JaldaNix_L.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szVideoSize_L = parent.getSelectedItem().toString();
				// Same path as the D chooser, built from the L encode type and size.
				m_szStreamParam_L = "/" + m_szEncodeType_L + "/media.amp?resolution=" + m_szVideoSize_L;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// This L size chooser ends the JaldaNix setup chain, so Pass1st closes every gate after its
		// first restore.
		if (m_1stVideoSize_JaldaNix_L++ == 0) {
			m_spnVideoSize_JaldaNix_L.setSelection(x1); Pass1st();
		} else m_spnVideoSize_JaldaNix_L.setSelection(0);
	}
	
	/**
	 * Reads the same encode and size lists as the JaldaNix panel but writes only the _D values.
	 */
	private void ChooseEncodeType_USBCAM_D() {

		int x1 = 0, i = 0;
		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (Iterator<String> iter = m_lstSz_EncodeType_JaldaNix.iterator(); iter.hasNext(); ++i) {
			String str = iter.next().toString();
			if (m_szEncodeType_D.equals(str)) x1 = i;
			if (str.equalsIgnoreCase("h264")) str = "H.264";

			adpt_Protocol.add(str.toUpperCase());
		}

		m_spnEncodeType_USBCAM_D.setAdapter(adpt_Protocol);
		m_spnEncodeType_USBCAM_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szEncodeType_D = m_lstSz_EncodeType_JaldaNix.get(position);
				
				if (m_szEncodeType_D.equalsIgnoreCase("h264")) ChooseVideoSize_USBCAM_D(m_lstSz_VideoSize_H264_JaldaNix);
				else if (m_szEncodeType_D.equalsIgnoreCase("mjpeg")) ChooseVideoSize_USBCAM_D(m_lstSz_VideoSize_MJPEG_JaldaNix);
				else if (m_szEncodeType_D.equalsIgnoreCase("mpeg4")) ChooseVideoSize_USBCAM_D(m_lstSz_VideoSize_MPEG4_JaldaNix);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The USB panel reuses m_szEncodeType_D, so its saved value restores here just as it does
		// for the JaldaNix D spinner.
		if (m_1stEncodeType_USBCAM_D++ == 0) m_spnEncodeType_USBCAM_D.setSelection(x1);
		else m_spnEncodeType_USBCAM_D.setSelection(0);
	}
	
    private void ChooseVideoSize_USBCAM_D(ArrayList<String> Arr) {

    	int x1 = 0, i = 0;
        ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
        adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (Iterator<String> iter = Arr.iterator(); iter.hasNext(); ++i) {
        	String str = iter.next().toString();
        	if (m_szVideoSize_D.equals(str)) x1 = i;
        	
        	adpt_Protocol.add(str);
        }
        
		m_spnVideoSize_USBCAM_D.setAdapter(adpt_Protocol);
		m_spnVideoSize_USBCAM_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szVideoSize_D = parent.getSelectedItem().toString();
				// The USB stream takes no path, so choosing a size clears the D stream parameter.
				m_szStreamParam_D = "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		if (m_1stVideoSize_USBCAM_D++ == 0) {
			m_spnVideoSize_USBCAM_D.setSelection(x1); Pass1st();
		} else m_spnVideoSize_USBCAM_D.setSelection(0);
	}
    
	/**
	 * Lists the model's profiles. Choosing one stores it as both profile and encode type, clears
	 * size and stream path, and sets the type to "-1".
	 */
	private void ChooseEncodeType_SBTIPC_D() {

		int x1 = 0, i = 0;
		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (Iterator<String> iter = m_lstSz_Profile_SBTIPC.iterator(); iter.hasNext(); ++i) {
			String str = iter.next().toString();
			if (m_szProfile_D.equals(str)) x1 = i;
			
			adpt_Protocol.add(str);
		}

		m_spnEncodeType_SBTIPC_D.setAdapter(adpt_Protocol);
		m_spnEncodeType_SBTIPC_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szProfile_D = parent.getSelectedItem().toString();
				m_szEncodeType_D = m_szProfile_D; m_szStreamParam_D = ""; m_szVideoSize_D = ""; m_szType_D="-1";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (m_1stEncodeType_SBTIPC_D++ == 0) m_spnEncodeType_SBTIPC_D.setSelection(x1);
		else m_spnEncodeType_SBTIPC_D.setSelection(0);
	}

	private void ChooseEncodeType_SBTIPC_L() {

		int x1 = 0, i = 0;
		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (Iterator<String> iter = m_lstSz_Profile_SBTIPC.iterator(); iter.hasNext(); ++i) {
			String str = iter.next().toString();
			if (m_szProfile_L.equals(str)) x1 = i;
			
			adpt_Protocol.add(str);
		}

		m_spnEncodeType_SBTIPC_L.setAdapter(adpt_Protocol);
		m_spnEncodeType_SBTIPC_L.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szProfile_L = parent.getSelectedItem().toString();
				m_szEncodeType_L = m_szProfile_L; m_szStreamParam_L = ""; m_szVideoSize_L = ""; m_szType_L="-1";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (m_1stEncodeType_SBTIPC_L++ == 0) m_spnEncodeType_SBTIPC_L.setSelection(x1);
		else m_spnEncodeType_SBTIPC_L.setSelection(0);
	}
	
	/**
	 * Position 0 is UDP and position 1 is TCP, and the chosen position is stored as the stream
	 * type.
	 */
	private void ChooseProtocol_RTSP_D(){

		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adpt_Protocol.add("UDP");
		adpt_Protocol.add("TCP");

		m_spnProtocol_RTSP_D.setAdapter(adpt_Protocol);
		m_spnProtocol_RTSP_D.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szType_D = position + "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// On the first call only "0" restores UDP; any other saved type, including empty, selects
		// TCP. Later calls always select UDP.
		if (m_1stProtocol_RTSP_D++ == 0) {
			
			if(m_szType_D.equals("0")) m_spnProtocol_RTSP_D.setSelection(0);
			else m_spnProtocol_RTSP_D.setSelection(1); 
		
		} else m_spnProtocol_RTSP_D.setSelection(0);
	}

	private void ChooseProtocol_RTSP_L(){

		ArrayAdapter<String> adpt_Protocol = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_Protocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adpt_Protocol.add("UDP");
		adpt_Protocol.add("TCP");

		m_spnProtocol_RTSP_L.setAdapter(adpt_Protocol);
		m_spnProtocol_RTSP_L.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				m_szType_L = position + "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		if (m_1stProtocol_RTSP_L++ == 0) {
			
			if(m_szType_L.equals("0")) m_spnProtocol_RTSP_L.setSelection(0);
			else m_spnProtocol_RTSP_L.setSelection(1);
			
			Pass1st();
		
		} else m_spnProtocol_RTSP_L.setSelection(0);
	}
		
	/**
	 * The first call shows only the saved profile and its saved encode and size. Later calls, made
	 * by handler after a search, list the tokens found and let a choice fill every D stream field.
	 */
	private void ChooseToken_ONVIF_D(){
		
		ArrayAdapter<String> adpt_ONVIF = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_ONVIF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if(m_1stTokenONVIF_D++ == 0) {
			
			adpt_ONVIF.clear(); adpt_ONVIF.add(m_szProfile_D);

			m_spnToken_ONVIF_D.setAdapter(adpt_ONVIF);
			m_spnToken_ONVIF_D.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			m_spnToken_ONVIF_D.setSelection(0);
			m_lblEncodeType_ONVIF_D.setText(m_szEncodeType_D);
			m_lblVideoSize_ONVIF_D.setText(m_szVideoSize_D);

		} else {

			adpt_ONVIF.clear();

			// Tokens are added in the order of GET_ONVIF_INFO, so a spinner position indexes that
			// same list in the listener below.
			for(int i=0,max=hercules_iHerculesTools.GET_ONVIF_INFO().size();i<max;++i) {

				hercules_ONVIF info = (hercules_ONVIF) hercules_iHerculesTools.GET_ONVIF_INFO().get(i);
				if(m_szProfile_D.equals(info.Token)) {
				}

				adpt_ONVIF.add(info.Token);
			}

			if(!adpt_ONVIF.isEmpty()) {

				m_spnToken_ONVIF_D.setAdapter(adpt_ONVIF);
				m_spnToken_ONVIF_D.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

						// The record is read by position from the current search results, so the
						// results must not change between filling the spinner and the choice.
						hercules_ONVIF info = (hercules_ONVIF) hercules_iHerculesTools.GET_ONVIF_INFO().get(position);

						m_szEncodeType_D = info.EncodeType;
						// Example: Width 1280 and Height 720 give "1280x720". The stream path
						// comes from URL_Param of the stream address.
						m_szVideoSize_D = info.Width + "x" + info.Height;
						m_szProfile_D = parent.getSelectedItem().toString();
						m_szStreamParam_D = URL_Param(info.StreamURI);
						
						m_lblEncodeType_ONVIF_D.setText(m_szEncodeType_D);
						m_lblVideoSize_ONVIF_D.setText(m_szVideoSize_D);
						
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				m_spnToken_ONVIF_D.setSelection(0);
				// Dialog 3 reports results and dialog 4 reports none. The spinner is enabled only
				// when at least one token was found.
				m_spnToken_ONVIF_D.setEnabled(true); showDialog(3);
				
			} else {

				m_spnToken_ONVIF_D.setEnabled(false); showDialog(4);
			}
		}
	}
	
	private void ChooseToken_ONVIF_L(){
		
		ArrayAdapter<String> adpt_ONVIF = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item);
		adpt_ONVIF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if(m_1stTokenONVIF_L++ == 0) {
			
			adpt_ONVIF.clear(); adpt_ONVIF.add(m_szProfile_L);

			m_spnToken_ONVIF_L.setAdapter(adpt_ONVIF);
			m_spnToken_ONVIF_L.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			m_spnToken_ONVIF_L.setSelection(0);
			m_lblEncodeType_ONVIF_L.setText(m_szEncodeType_L);
			// The ONVIF L chooser ends the first ONVIF restore, so Pass1st closes every gate here.
			m_lblVideoSize_ONVIF_L.setText(m_szVideoSize_L); Pass1st();

		} else {

			adpt_ONVIF.clear();

			for(int i=0,max=hercules_iHerculesTools.GET_ONVIF_INFO().size();i<max;++i) {

				hercules_ONVIF info = (hercules_ONVIF) hercules_iHerculesTools.GET_ONVIF_INFO().get(i);
				if(m_szProfile_L.equals(info.Token)) {
				}

				adpt_ONVIF.add(info.Token);
			}

			if(!adpt_ONVIF.isEmpty()) {

				m_spnToken_ONVIF_L.setAdapter(adpt_ONVIF);
				m_spnToken_ONVIF_L.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

						hercules_ONVIF info = (hercules_ONVIF) hercules_iHerculesTools.GET_ONVIF_INFO().get(position);

						m_szEncodeType_L = info.EncodeType;
						m_szVideoSize_L = info.Width + "x" + info.Height;
						m_szProfile_L = parent.getSelectedItem().toString();
						m_szStreamParam_D = URL_Param(info.StreamURI);
						
						m_lblEncodeType_ONVIF_L.setText(m_szEncodeType_L);
						m_lblVideoSize_ONVIF_L.setText(m_szVideoSize_L);
						
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				m_spnToken_ONVIF_L.setSelection(0);
				m_spnToken_ONVIF_L.setEnabled(true); showDialog(3);
				
			} else {

				m_spnToken_ONVIF_L.setEnabled(false); showDialog(4);
			}
		}
	}
	
	/**
	 * Writes the whole channel list when every field flag is true, otherwise shows dialog 2. The
	 * edited position gets the form's values and every other position a field-by-field copy of its
	 * stored record.
	 */
	private void Save() {

		if (m_bCheckError_DeviceIP && m_bCheckError_DevicePort && m_bCheckError_Port_RTSP && m_bCheckError_DeviceName && m_bCheckError_DeviceID && m_bCheckError_DevicePWD &&
				m_bCheckError_StreamParam_RTSP_D && m_bCheckError_StreamParam_RTSP_L) {

			ArrayList<hercules_DeviceInfo> forEdit = new ArrayList<hercules_DeviceInfo>();
			m_szDeviceName = txt_DeviceName.getText().toString();

			// Loops over m_nTotalChannels, so GET_DEVICE_INFO must hold at least that many
			// entries.
			for(int i=0;i<hercules_Common.m_nTotalChannels;++i) {

				hercules_DeviceInfo tmp= new hercules_DeviceInfo();

				hercules_DeviceInfo info = (hercules_DeviceInfo) hercules_iHerculesTools.GET_DEVICE_INFO().get(i);
				
				if(i!=m_nSelectedPos) {

					tmp.ChNumber=info.ChNumber;
					tmp.DeviceName=info.DeviceName;
					tmp.NetworkIP=info.NetworkIP;
					tmp.NetworkPort=info.NetworkPort;
					tmp.DeviceAccount=info.DeviceAccount;
					tmp.DevicePassword=info.DevicePassword;
					tmp.DeviceLib=info.DeviceLib;
					// The MAC is cleared both in the stored record and in its copy, for every
					// channel except the edited one.
					info.MAC = "";
					tmp.MAC = "";
					tmp.DeviceKey=info.DeviceKey;
					tmp.ParentDeviceKey=info.ParentDeviceKey;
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
					forEdit.add(tmp);

				} else {

					// Per-key stream fixups before the record is built. Key 608 writes fixed
					// stream values, key 258 reads its stream port and paths from the RTSP fields,
					// and every other key clears the first RTSP path field.
					if(m_szParentDeviceKey.equals("607")) {
						
						m_txtStreamParam_RTSP_D.setText("");
						
					} else if(m_szParentDeviceKey.equals("608")) {
						
						// For key 608 the RTSP panel is hidden, so these setText calls leave the
						// RTSP flags true. The stream types become "1" and both stream paths
						// empty.
						m_txtStreamParam_RTSP_D.setText("/"); m_txtPort_RTSP.setText("0");
						m_szType_D = "1"; m_szType_L = "1";  m_szStreamPort = "0";
						m_szStreamParam_D = ""; m_szStreamParam_L = "";

					} else if(m_szParentDeviceKey.equals("258")) {
						
						m_szStreamPort = m_txtPort_RTSP.getText().toString();
	                    m_szStreamParam_D =  m_txtStreamParam_RTSP_D.getText().toString();
	                    m_szStreamParam_L =  m_txtStreamParam_RTSP_L.getText().toString();

					} else { m_txtStreamParam_RTSP_D.setText("");
					}

					// Channel numbers are 1-based, so position 0 is saved as "1".
					tmp.ChNumber = String.valueOf(i+1);
					tmp.DeviceName = m_szDeviceName;
					tmp.NetworkIP = txt_IP.getText().toString();
					tmp.NetworkPort = txt_Port.getText().toString();
					tmp.DeviceAccount = txt_DeviceID.getText().toString();
					tmp.DevicePassword = txt_DevicePwd.getText().toString();
					tmp.DeviceLib = m_szDeviceLib;
					tmp.MAC = m_szDeviceMAC;
					tmp.DeviceKey = m_szDeviceKey;
					tmp.ParentDeviceKey = m_szParentDeviceKey;
					tmp.VideoChannel = m_szVideoChannel;
					tmp.DetailXML = m_szDetailXML;
					tmp.StreamXML = m_szStreamXML;
					tmp.StreamPort = m_szStreamPort;
					tmp.D_VEncodeType = m_szEncodeType_D;
					tmp.D_VideoSize = m_szVideoSize_D;
					tmp.D_Profile = m_szProfile_D;
					tmp.D_StreamParam = m_szStreamParam_D;
					tmp.D_Type = m_szType_D;
					
					tmp.L_VEncodeType = m_szEncodeType_L;
					tmp.L_VideoSize = m_szVideoSize_L;
					tmp.L_Profile = m_szProfile_L;
					tmp.L_StreamParam = m_szStreamParam_L;
					tmp.L_Type = m_szType_L;
					forEdit.add(tmp);

				}
			}

			// SAVE_DEVICE decides the outcome: dialog 1 on success, dialog 0 otherwise. Both end
			// the activity with RESULT_OK.
			if(hercules_iHerculesTools.SAVE_DEVICE(forEdit)) showDialog(1);
			else showDialog(0);
			
		} else {
				
				showDialog(2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	/**
	 * showDialog calls this only the first time an id is shown, and later calls reuse the same
	 * Dialog. The alert cases also call show() on the builder.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cWarning))
			.setCancelable(false)
			.setMessage(getString(R.string.FuncNetError))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Both the failure and the success dialog set RESULT_OK before finishing, so
					// the result code does not tell the caller which one happened.
					setResult(RESULT_OK);
					finish();
				}
			}).show();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cInformation))
			.setCancelable(false)
			.setMessage(getString(R.string.FuncSucceed))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			}).show();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cInformation))
			.setCancelable(false)
			.setMessage(getString(R.string.FuncIncorrectValue))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
			break;
		case 3: // ONVIF: Succeed to search
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cInformation))
			.setCancelable(false)
			.setMessage(getString(R.string.lblONVIF_Success))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
			break;
		case 4: // ONVIF: Nothing found
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cInformation))
			.setCancelable(false)
			.setMessage(getString(R.string.lblONVIF_Fail))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
			break;
		case 5: // USB camera: only one allowed
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_hercules)
			.setTitle(getString(R.string.cInformation))
			.setCancelable(false)
			.setMessage(getString(R.string.lblUSB_OnlyONE))
			.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
			break;
		case 99:
			progressDialogLoading = new ProgressDialog(this);
			progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogLoading.setTitle(getString(R.string.lblSearching)+"...");
			progressDialogLoading.setMessage(getString(R.string.lblSysPlzWait));
			progressDialogLoading.setCanceledOnTouchOutside(false);
			// The back key can close the spinner dialog, but that does not stop the search thread,
			// and handler still runs when the thread ends.
			progressDialogLoading.setCancelable(true);
			dialog  = progressDialogLoading;
		}

		return dialog;
	}

	/**
	 * One watcher per field, told apart by the field's view id. Each check stores its result in a
	 * flag, shows or clears the field error, and on success shows OK.
	 */
	public class CustomTextWatcher implements TextWatcher{
		private View m_view;
		public CustomTextWatcher(View view){
			m_view = view;
		}
		public void afterTextChanged(Editable s) {
			switch(m_view.getId()) {
			case R.id.txt_IP:
				// Runs for every change, including the setText calls made by onCreate, the model
				// listener and TextChange, so the IP flag always matches the current text.
				m_bCheckError_DeviceIP = isIPValid(s.toString());
				// The ONVIF search needs a valid address, as on choosing the model.
				btn_ONVIF.setEnabled(m_bCheckError_DeviceIP);
				if (!m_bCheckError_DeviceIP) {
					txt_IP.setError(getString(R.string.lblIP)+" "+getString(R.string.lblIsNotValid));
				} else {
					txt_IP.setError(null);
					btn_ONVIF.setVisibility(View.VISIBLE);
					btn_OK.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.txt_Port:
				// More than five digits is past 65535, and parseInt may overflow on it.
				m_bCheckError_DevicePort = isNumberValid(s.toString()) && s.length()<=5;
				if(m_bCheckError_DevicePort) {

					// Reached only with at most five digits and no leading zero. Example: "0" and
					// "65536" fail the 1 to 65535 range, while "080" already failed the pattern.
					int i = Integer.parseInt(txt_Port.getText().toString());

					if(!(i>=1 && i<=65535)) m_bCheckError_DevicePort=false;
				}

				if (!m_bCheckError_DevicePort) {
					txt_Port.setError(getString(R.string.lblPort)+" "+getString(R.string.lblIsNotValid));
				} else {
					txt_Port.setError(null);
					btn_OK.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.txt_DeviceName:
				// isSpecialCharacter returns true for text free of the blocked characters, and the
				// empty string passes.
				m_bCheckError_DeviceName = isSpecialCharacter(s.toString());
				if (!m_bCheckError_DeviceName) {
					txt_DeviceName.setError(getString(R.string.strUnAcceptable));
				} else {
					txt_DeviceName.setError(null);
					btn_OK.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.txt_DeviceID:
				m_bCheckError_DeviceID = isSpecialCharacter(s.toString());
				if (!m_bCheckError_DeviceID) {
					txt_DeviceID.setError(getString(R.string.strUnAcceptable));
				} else {
					txt_DeviceID.setError(null);
					btn_OK.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.txt_DevicePwd:
				m_bCheckError_DevicePWD = isSpecialCharacter(s.toString());
				if (!m_bCheckError_DevicePWD) {
					txt_DevicePwd.setError(getString(R.string.strUnAcceptable));
				} else {
					txt_DevicePwd.setError(null);
					btn_OK.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.txt_StreamParam_RTSP_D:
				
				// While the RTSP panel is hidden, any text counts as valid, so non-RTSP devices
				// are never held back by these fields.
				if(m_LinearLayout_RTSP.getVisibility()==View.VISIBLE) {
				
					m_bCheckError_StreamParam_RTSP_D = isSpecialCharacter(s.toString());
					if (!m_bCheckError_StreamParam_RTSP_D) {
						m_txtStreamParam_RTSP_D.setError(getString(R.string.strUnAcceptable));
					} else {
						m_txtStreamParam_RTSP_D.setError(null);
						btn_OK.setVisibility(View.VISIBLE);
					}
				
				} else m_bCheckError_StreamParam_RTSP_D = true;
				
				break;
				
				
			case R.id.txt_StreamParam_RTSP_L:
				
				if(m_LinearLayout_RTSP.getVisibility()==View.VISIBLE) {
				
					m_bCheckError_StreamParam_RTSP_L = isSpecialCharacter(s.toString());
					if (!m_bCheckError_StreamParam_RTSP_L) {
						m_txtStreamParam_RTSP_L.setError(getString(R.string.strUnAcceptable));
					} else {
						m_txtStreamParam_RTSP_L.setError(null);
						btn_OK.setVisibility(View.VISIBLE);
					}
				
				} else m_bCheckError_StreamParam_RTSP_L = true;
				
				break;
				
				
				
			case R.id.txt_Port_RTSP:
	            
				if(m_LinearLayout_RTSP.getVisibility()==View.VISIBLE) {
					
					// Same port rule as txt_Port, used only while the RTSP panel is visible.
					m_bCheckError_Port_RTSP = isNumberValid(s.toString()) && s.length()<=5;
					if(m_bCheckError_Port_RTSP) {
	
						int i = Integer.parseInt(m_txtPort_RTSP.getText().toString());
	
						if(!(i>=1 && i<=65535)) m_bCheckError_Port_RTSP=false;
					}
	
					if (!m_bCheckError_Port_RTSP) {
						m_txtPort_RTSP.setError(getString(R.string.lblPort)+" "+getString(R.string.lblIsNotValid));
					} else {
						m_txtPort_RTSP.setError(null);
						btn_OK.setVisibility(View.VISIBLE);
					}
					
				} else m_bCheckError_Port_RTSP=true;
				
				break;
	            
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public boolean isIPValid(String IP){//判斷是否合法IP
		String regExpn001 =
			"((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";

		CharSequence inputStr = IP;

		Pattern pattern = Pattern.compile(regExpn001,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}

	public boolean isNumberValid(String num){// non-negative integer without leading zeros
		// Example: "0" and "554" match, while "", "05" and "-1" do not.
		String regExpn0 = "(0|[1-9][0-9]*)";

		CharSequence inputStr = num;

		Pattern pattern = Pattern.compile(regExpn0,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}

	/**
	 * Returns true when the text contains none of the blocked characters, the opposite of what the
	 * name says.
	 */
	public boolean isSpecialCharacter(String str) {
		// Inside the class only the first caret negates; the later carets are literal. So the
		// blocked characters are < > ' " & \ / : ? * | and ^, and any text containing a slash
		// fails.
		String regExpn =  "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

		CharSequence inputStr = str;

		Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}

	/**
	 * Attached to the outer layout and to the scroll view.
	 */
	public class MyOnTouch implements OnTouchListener{
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		// Hides the soft keyboard when the layout is touched
		public boolean pageFlip(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Log.d("onTouchEvent", "ACTION_DOWN");
					if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				break;
			}
			// Returning false leaves the event unconsumed, so the scroll view keeps scrolling
			// after the keyboard is hidden.
			return false;
		}

		
	}

	/**
	 * Builds a temporary record from the form's address, port and login and passes it to
	 * LOAD_ONVIF. Runs on the worker thread; the results are read back through GET_ONVIF_INFO in
	 * the token choosers.
	 */
	private void Query_ONVIF() {
		
		hercules_DeviceInfo info = new hercules_DeviceInfo();

		info.NetworkIP = txt_IP.getText().toString();
		info.NetworkPort = txt_Port.getText().toString();
		info.DeviceAccount = txt_DeviceID.getText().toString();
		info.DevicePassword = txt_DevicePwd.getText().toString();
		info.DeviceLib = m_szDeviceLib;

		hercules_iHerculesTools.LOAD_ONVIF(info);
	}

	/**
	 * Runs one ONVIF query off the main thread and reports its end to the handler given to it.
	 */
	private class ProgressThread extends Thread {

	    Handler mHandler;

	    ProgressThread(Handler h) {
	        mHandler = h;
	    }

	    /**
	     * Field initializers run in the constructor, which is called on the main thread, so this
	     * Handler is bound to the main looper rather than to this thread.
	     */
	    private Handler myThreadHandler = new Handler() {
	         public void handleMessage(Message msg) {
	         }
	    };
	    public Handler getHandler() {
	         return myThreadHandler;
	    }

	    public void run() {

	        // The message is sent in finally, so handler also closes dialog 99 and re-enables the
	        // search button when Query_ONVIF throws.
	        try {

	        	Query_ONVIF();

	        } finally {

	            // send a message to the Handler on the parent thread      
	            Message msg = mHandler.obtainMessage();
	            Bundle b = new Bundle();
	            b.putInt("total", -1);
	            msg.setData(b);
	            mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * The first message is posted after 777 ms and then one every 1000 ms.
	 */
	private void setTimerTask() {
        _timer.schedule(new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            doActionHandler.sendMessage(message);
            }
        }, 777, 1000);
    }
	
	/**
	 * Counts the channels with key "622" the saved list would hold: the form's choice and the saved
	 * channels other than the one being edited. Returns false when there would be two or more.
	 */
	boolean NO_USB_CAM() {
		// Example: the form holds key 622 (x = 1) and one other saved channel also has 622, so x
		// reaches 2 and false is returned. The edited position is skipped because the form
		// replaces it.
		int x=m_szParentDeviceKey.equals("622")?1:0; boolean b=true;
		
		for(int i = 0; i<hercules_Common.m_nTotalChannels; ++i) {

			hercules_DeviceInfo info = (hercules_DeviceInfo) hercules_iHerculesTools.GET_DEVICE_INFO().get(i);
			if(i!=m_nSelectedPos && info.ParentDeviceKey.equals("622")) ++x;
			if(x>1) { b=false; break; }
		}
		
		return b;
	}
	
	/**
	 * Closes every gate at once, so from now on each chooser selects its first entry and no longer
	 * restores a saved value.
	 */
	private void Pass1st() {
		
		m_1stEncodeType_JaldaNix_D=1; m_1stEncodeType_JaldaNix_L=1; m_1stVideoSize_JaldaNix_D=1; m_1stVideoSize_JaldaNix_L=1; m_1stEncodeType_USBCAM_D=1;
		m_1stVideoSize_USBCAM_D=1; m_1stEncodeType_SBTIPC_D=1; m_1stEncodeType_SBTIPC_L=1; m_1stProtocol_RTSP_D=1; m_1stProtocol_RTSP_L=1;
		m_1stTokenONVIF_D=1; m_1stTokenONVIF_L=1;
	}
	
	private void TextChange() {

		// The setText calls below rerun the watchers. While the RTSP panel is hidden, as it is
		// when the model listener calls this, they set these flags back to true.
		m_bCheckError_Port_RTSP=m_bCheckError_StreamParam_RTSP_D=false;

		// Clearing txt_IP marks the IP invalid and disables the search button until a valid
		// address is entered or set by the model branch.
		txt_IP.setText(""); txt_Port.setText(""); m_txtPort_RTSP.setText("554"); m_txtStreamParam_RTSP_D.setText(""); m_txtStreamParam_RTSP_L.setText("");
		
		m_szEncodeType_D= "";
		m_szEncodeType_L= "";
		m_szVideoSize_D= "";
		m_szVideoSize_L= "";
		m_szProfile_D= "";
		m_szProfile_L= "";
		m_szStreamParam_D= "";
		m_szStreamParam_L= "";
		m_szType_D= "";
		m_szType_L= "";
		m_szStreamPort= "";

		// Only the JaldaNix, RTSP and ONVIF gates are closed here. The USB and SBT gates are left as
		// they are.
		m_1stEncodeType_JaldaNix_D=1; m_1stEncodeType_JaldaNix_L=1; m_1stProtocol_RTSP_L=1; m_1stProtocol_RTSP_D=1; m_1stTokenONVIF_D=1; m_1stTokenONVIF_L=1;
		m_1stVideoSize_JaldaNix_D=1; m_1stVideoSize_JaldaNix_L=1;
	}
	
	 private String URL_Param(String str) {
			
		 	String[] s = str.split(":"); if(s.length<3) return ""; else s = s[2].split("/"); if(s.length<2) return ""; else return s[1];
		}
}
