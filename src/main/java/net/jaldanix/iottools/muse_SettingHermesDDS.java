package net.jaldanix.iottools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.WebServices.WebServicesApi_athena;
import net.jaldanix.WebServices.WebServicesApi_hercules;
import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_HermesInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.conn.util.InetAddressUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only three pieces of work run off the main thread: getDeviceList, runnable and the thread
 * started inside one_key_register. They report back through gInnerHandler or handler, whose
 * handleMessage runs on the main thread because both handlers are created while the activity is
 * built. Every other web service request in this class runs synchronously inside a click handler
 * on the main thread.
 */
public class muse_SettingHermesDDS extends Activity {
	/**
	 * cmdTimeout counts the Timeout replies tcpHandler receives while cmdPending is true. When it
	 * reaches 2, the pending command is abandoned. It is reset to 0 when an OK reply arrives.
	 */
	int cmdTimeout=0;
	int cmdOK=0;
	private EditText txt_HDDSid,txt_HDDSpwd,txt_HDDSdev,txt_DDSName_hercules,txt_DDSName_athena;
	/**
	 * m_progressDialogLoading is built once in onCreate and is used only by the one-key
	 * registration flow and by handler. dlg is replaced on every commit and every Athena search.
	 * Whichever step finishes or fails dismisses it, usually through bulideDialog.
	 */
	private ProgressDialog m_progressDialogLoading,dlg;
	private Button btn_HDDSDevicesSearch_athena,btn_HDDSDevicesSearch_muse,btn_HDDSDevicesSearch_Hercules,btn_commit,
	               registerDDS,btn_RegisterSN,btn_RegisterSN2,btn_ShareDevice;
	private AlertDialog one_key_reg;
	private EditText GC_DDSID,GC_DDSpwd;
	private CheckBox chk_useHDDS,chk_useHDDS_hercules,chk_useHDDS_athena;
	private LinearLayout athena_DeviceLayout,hercules_DeviceLayout;
	private ImageView imview_title,imview_back;
	private InputMethodManager keyboard;
	private ScrollView m_scrlview;
	private SharedPreferences prefs;
	/**
	 * The listener reads the shared admin socket muse_adminActivity2.admskt and hands each reply
	 * to tcpHandler. onDestroy interrupts it and joins it.
	 */
	private muse_tcpListener tcpEar1;
	private athena_Setting m_pSetting;
	private String client_IP,m_szHmsPwd;
	/**
	 * The getDeviceList thread rebuilds this list, and gInnerHandler message 3 reads it
	 * afterwards. The Muse and Hercules search handlers declare local lists of the same name and
	 * never touch this field.
	 */
	private List<String> devList;
	private List<String> planlist;
	/**
	 * threadEvent selects the branch getDeviceList takes after a successful validation. The value
	 * "m_btn_HDDSDevicesSearch" lists devices and "m_btnSave" requests a save. It must be assigned
	 * before the thread starts.
	 */
	private String  Device_Mac,threadEvent,szHmsStaticPort;
	/**
	 * dlgMaxNum is the number of save steps a commit expects: 1 for Muse, plus 1 if
	 * hercules_login, plus 1 if athena_login. dlgNowNum counts the steps that have finished.
	 * Example: with both products logged in, max is 3, and the success dialog appears on the third
	 * completion.
	 */
	private int dlgMaxNum,dlgNowNum ;
	private int chkFirstHermessID;
    /**
     * setHerculse fills this map from plan titles to plan ids while it looks for the trial plan.
     */
    private HashMap<String, String> PlanMap = new HashMap<String, String>();
    /**
     * Request code passed to the QR scanner. onActivityResult accepts scan data only when the
     * request code matches it.
     */
    private static final int CAMERA = 0x42;
    /**
     * The text watcher on the ID field updates this flag with isEmailValid. It starts true, so a
     * prefilled ID that is never edited counts as valid.
     */
    private boolean isMailValid = true;
    /**
     * True from the moment a command is written to the box until an OK reply arrives or two
     * Timeout replies have been seen. Timeout replies are counted only while it is true.
     */
    boolean cmdPending = false;
    private String m_strGoogleAccount = "";
	/**
	 * Set when the Hercules search button is pressed. Once it is true, tcpHandler no longer shows
	 * the Disconnected alert.
	 */
	private boolean NeedtoRestart = false;
	/**
	 * Index chosen in whichever single-choice device dialog is open. It is reset to 0 before each
	 * dialog, so pressing OK without tapping an entry picks the first name.
	 */
	private int which_device =0 ;
	private String GreenCardSN = "";
	private String success_message = "";
	/**
	 * Set by RegisterGreenCardSuccess just before it clicks commit programmatically. The commit
	 * branch then sends the settings straight to the box with SendMessage2Box, skips the web-side
	 * Muse step, and clears the flag.
	 */
	private boolean GreenCardSuccess = false;
	private String oriPasswprd = "";
	private String m_szDispPwd = "";
	private String error_msg = "";
	/**
	 * Written by the getDeviceList thread before it posts messageType 1. bulideDialog(6) turns it
	 * into a readable message with ErrorMapping.
	 */
	private String errorCodeValidator_message;
	private Boolean m_bVerified = false;
	private String GreenCardSN2 = "";
	/**
	 * Set by click_RegisterSN2 before it calls Save. While it is true, Save shows success_message,
	 * and tcpHandler's OK branch no longer advances the step counter.
	 */
	private boolean save_from_enterSN = false;
	//檢查是否有寫入特殊字元
	private boolean isSpecialCharacter01 = true,isSpecialCharacter02 = true,
	                isSpecialCharacter03 = true,isSpecialCharacter04 = true;
	/**
	 * Serial number and MAC taken from the box's REGISTRATION OK reply. The serial is sent to
	 * Package_SN_Service and the MAC is stored in the credential store.
	 */
	private String sn_one_key_registration = "";
	private String mac_one_key_registration = "";
	private String hisb_Name = "";	
	private String muse_Name = "";
	private String Athena_Name = "";
	private SharedPreferencesCredentialStore cs1;
	/**
	 * handler stores the Package_SN_Service result code here. When the box later answers CHANGE
	 * SERIALNO and this value is I00001, tcpHandler clears it, refills the screen from the
	 * credential store and clicks commit.
	 */
	private String web_SN_errorCode = "";

	/**
	 * One listener serves every button and both title images. It dispatches by comparing the
	 * clicked view with the fields, so a button whose section was never bound stays null and
	 * cannot match.
	 */
	private OnClickListener btnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Commit shows a spinner first. It then collects every invalid field into error_msg,
			// so the user sees all problems at once in dialog 13 instead of one at a time.
			if (v == btn_commit) 
			{
				error_msg = "";
				dlgNowNum=0;
				// Muse always counts as one step. Each logged-in product adds one more below.
				dlgMaxNum=1;//default max value: Muse
				dlg = new ProgressDialog(muse_SettingHermesDDS.this);
				dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlg.setMessage(getString(R.string.SaveHermes));
				dlg.setMax(100);
				dlg.setCancelable(false);
				dlg.show();
				//Check password
				if (!isSpecialCharacter01 || txt_HDDSpwd.getText().toString().equals("")  ) {
					error_msg = error_msg +getString(R.string.lblHermesPwd) + "\n";
					txt_HDDSpwd.setError(getString(R.string.lblIsNotValid));	
				}
				// isMailValid is maintained by CustomTextWatcher, so the ID is not re-checked
				// here.
				if (!isMailValid){
					error_msg = error_msg +getString(R.string.lblHermesID) + "\n";
				}
				//Check Muse Device Name
				if (!isSpecialCharacter02&&chk_useHDDS.isChecked() || (txt_HDDSdev.getText().length() == 0&&chk_useHDDS.isChecked())) {
					error_msg = error_msg +getString(R.string.lblDDSDevice_Muse) + "\n";
					txt_HDDSdev.setError(getString(R.string.DeviceIdEmpty));	
				}
				//Check Hercules Device Name
				if(muse_adminActivity2.hercules_login){
					dlgMaxNum++;
					if (chk_useHDDS_hercules.isChecked() && !isSpecialCharacter03||(chk_useHDDS_hercules.isChecked()&&txt_DDSName_hercules.getText().length() == 0)) {
					    error_msg = error_msg +getString(R.string.lblDDSDevice_Hercules) + "\n";
					    txt_DDSName_hercules.setError(getString(R.string.DeviceIdEmpty));	
				    }
		        }
				//Check Athena Device Name
			    if(muse_adminActivity2.athena_login){
			    	dlgMaxNum++;
			    	if (chk_useHDDS_athena.isChecked() && !isSpecialCharacter04||(chk_useHDDS_athena.isChecked()&&txt_DDSName_athena.getText().length() == 0)) {
					    error_msg = error_msg +getString(R.string.lblDDSDevice_athena) + "\n";
					    txt_DDSName_athena.setError(getString(R.string.DeviceIdEmpty));	
				    } 
		        } 
				Log.i("觀察", "dlgMaxNum="+dlgMaxNum);
				// On any validation error, nothing is stored or sent. bulideDialog dismisses the
				// spinner before showing the list.
				if (!error_msg.equals("")) {
					bulideDialog(13);
				} else {
						Log.i("觀察", "txt_HDDSid.getText().toString()="+txt_HDDSid.getText().toString());
						// The credentials are stored before any step starts, because the later
						// steps read the account and password back from cs1, for example when they
						// hash cs1.getPassword().
						cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
						cs1.setAccount(txt_HDDSid.getText().toString());
						cs1.setPassword(txt_HDDSpwd.getText().toString());
						cs1.setclientIp(client_IP);
						// Set only after a serial number registration succeeded. In that case the
						// settings go to the box directly and the web-side device check in
						// runnable is skipped.
						if(GreenCardSuccess){
							SendMessage2Box();
							GreenCardSuccess = false;
						}else{
							// Commit stays disabled until a failure dialog re-enables it, either
							// through its OK button or through cancelListener.
							btn_commit.setEnabled(false);
							// With Muse enabled, runnable validates the account and adds the
							// device off the main thread, and handler finishes the step. With Muse
							// disabled, the box is only told to turn the feature off.
							if(chk_useHDDS.isChecked()){
						      new Thread(runnable).start();
							}else {
								String cmd="CHANGE MRS";
								cmdPending = true;
								// If the box already has the feature disabled, a bare "CHANGE MRS"
								// is sent. Otherwise "|ENABLE MRS|FALSE" is appended and the
								// cached flag is updated. Example: with a cached "TRUE", the
								// command becomes "CHANGE MRS|ENABLE MRS|FALSE". The box's OK
								// reply counts as the Muse step.
								if(muse_adminActivity2.hermesEnable.compareTo("FALSE")==0){//if Hermes ID Disabled
									sendEMEMsg(makeEMECmd(cmd));
								}else{ 
									cmd=cmd+"|"+"ENABLE MRS"+"|"+"FALSE";								
									muse_adminActivity2.hermesEnable="FALSE";
									sendEMEMsg(makeEMECmd(cmd));
								}
							    
							 }
							//Check Hercules Device Name
							if(muse_adminActivity2.hercules_login){
							   setHerculse();
						    }
							 //Check Athena Device Name
							if(muse_adminActivity2.athena_login){
								setAthena();
							}
						}
						
					}
				} else if (v == imview_title || v == imview_back) {
					finish();
				}else if (v == registerDDS){
					SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore.getInstance(prefs);
					store.setclientIp(client_IP);
					registerDDS.setEnabled(false);
	            	Intent intent = new Intent();
					intent.setClass(muse_SettingHermesDDS.this, muse_Login_google.class);
					startActivity(intent);
				}else if(v == btn_RegisterSN){
					btn_RegisterSN.setEnabled(false);
					new AlertDialog.Builder(muse_SettingHermesDDS.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.lblEnterSN).setMessage(R.string.lblUseQRcode)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					// The scanner is started by intent action, and its result arrives in
					// onActivityResult under "SCAN_RESULT".
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, CAMERA);
				}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RegisterGreenCard();
				}
				}).show();
					
				}else if (v == btn_HDDSDevicesSearch_Hercules) {
					// The flag is set before the password check, so even an aborted search stops
					// later Disconnected replies from showing their alert.
					NeedtoRestart = true;
					if (txt_HDDSpwd.getText().toString().equals("")) {
						new AlertDialog.Builder(muse_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null).show();
					} else {// Go to load Hermes info
						btn_HDDSDevicesSearch_Hercules.setEnabled(false);
						final List<String> devList = new ArrayList<String>();
						// cs1 is the store assigned in loadHercules_info. This button exists only
						// when hercules_login is true, so loadHercules_info has always run before
						// this point.
						cs1.setAccount(txt_HDDSid.getText().toString());
						cs1.setPassword(txt_HDDSpwd.getText().toString());
						cs1.setclientIp(muse_adminActivity2.str_IPAddress);
						WebServicesApi_hercules appValidator; 
						appValidator = new WebServicesApi_hercules(muse_SettingHermesDDS.this,
								    "Member_Validator");
						// The password is hashed with MD5 before it is sent to the Hercules
						// service.
						Bundle bundleValidator = appValidator.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
						String errorCodeValidator = bundleValidator.getString("errorCode");
						// Only I00018 lets the search continue. Any other code is shown through
						// ErrorMapping and re-enables the button.
						if (errorCodeValidator.equals("I00018")) {
							WebServicesApi_hercules DeviceList = new WebServicesApi_hercules(muse_SettingHermesDDS.this,
							    "Member_Device_List");
							Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
							int total_number = bundleDeviceList.getInt("memberCount");
							String DevName = txt_DDSName_hercules.getText().toString();
							int role_type = 1;
							Boolean isDeviceExist = false;
						// Members are bundled under the keys "member0" to "member{N-1}", where N
						// is memberCount. Example: memberCount 3 reads member0, member1 and
						// member2. A count of 0 leaves the list empty and shows the no-device
						// dialog.
						for (int i = 0; i < total_number; i++) {
							role_type = bundleDeviceList.getBundle("member" + String.valueOf(i)).getInt("roleType");
							String role_name = bundleDeviceList.getBundle("member" + String.valueOf(i)).getString("roleName");
								// Only roleType 4 entries are offered. Their names are collected
								// in list order, including duplicates.
								if (role_type==4) {
									devList.add(role_name);
									isDeviceExist = true;
								}
							}
							if (isDeviceExist) {
								String[] devicelist_tmp = new String[devList.size()];
							    for (int j = 0; j < devList.size(); j++) {
								    devicelist_tmp[j] = devList.get(j);
							    }
							    // The selection is reset so that OK without a tap takes index 0,
							    // the item the dialog shows as checked.
							    which_device = 0;
							    new AlertDialog.Builder(muse_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
							    .setCancelable(false)
								.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Every tap on an item already fills the field and re-enables
									// the button, so OK only confirms the last choice or the first
									// one.
									txt_DDSName_hercules.setText(devicelist_tmp[which_device]);
									btn_HDDSDevicesSearch_Hercules.setEnabled(true);}
								}).setSingleChoiceItems(devicelist_tmp, 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										which_device = which;
										txt_DDSName_hercules.setText(devicelist_tmp[which]);
										btn_HDDSDevicesSearch_Hercules.setEnabled(true);
									}
								}).show();
							} else {
								// Without matching devices, the button comes back through OK or,
								// when the dialog is cancelled, through onCancelListener.
								new AlertDialog.Builder(muse_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lblnoDeviceExist)
								.setOnCancelListener(onCancelListener)
								.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								btn_HDDSDevicesSearch_Hercules.setEnabled(true);
								}
								}).show();
							}
						} else {// webserver fail
							// Validator failure: the code is mapped to text, and the button is
							// restored through OK or cancel.
							new AlertDialog.Builder(muse_SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setOnCancelListener(onCancelListener)
							.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
							.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							btn_HDDSDevicesSearch_Hercules.setEnabled(true);
							}
						}).show();
						}
					}
				}else if (v == btn_RegisterSN2) {
					// The remaining buttons are handled in their own methods.
					click_RegisterSN2();
				}else if(v == btn_ShareDevice){
					 click_ShareDevice();
				}else if (v == btn_HDDSDevicesSearch_athena) {
					click_HDDSDevicesSearch_athena();
				}else if (v == btn_HDDSDevicesSearch_muse) {
				    click_HDDSDevicesSearch_Muse();
			    }
		}
	};
	
	/**
	 * Empty password leads to dialog 4 and empty ID to dialog 5. Otherwise the web calls run on
	 * the getDeviceList thread in search mode, and the spinner stays up until gInnerHandler
	 * dismisses it.
	 */
	private void click_HDDSDevicesSearch_athena() {
		if (txt_HDDSpwd.getText().toString().equals("")) {
			bulideDialog(4);
		} else if (txt_HDDSid.getText().toString().equals("")) {
			bulideDialog(5);
		} else {// Go to load Hermes info
			dlg = new ProgressDialog(muse_SettingHermesDDS.this);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage(getString(R.string.lbl_Searching));
			dlg.setMax(100);
			dlg.setCancelable(false);
			dlg.show();
			btn_HDDSDevicesSearch_athena.setEnabled(false);
			// cs1 is fetched again here because the Athena section may be shown without the
			// Hercules section, whose loader is the other place cs1 is assigned.
			cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
			// This must be assigned before the thread starts, because run() picks its branch from
			// it.
			threadEvent = "m_btn_HDDSDevicesSearch";
			Thread mThread1 = new Thread(getDeviceList);
            mThread1.start();
		}
	}
	
		/**
		 * Background worker for the Athena search and the Athena save. It validates the account
		 * through WebServicesApi_athena and then either collects roleType 9 device names or just
		 * signals a save. It never touches dialogs itself: every outcome is reduced to a
		 * messageType that gInnerHandler acts on.
		 */
		private Runnable getDeviceList = new Runnable() {
	// This handler is created while the activity is constructed on the main thread, so
	// handleMessage runs there and may show dialogs and edit views.
	private Handler gInnerHandler = new Handler() {	
	@Override
	public void handleMessage(Message msg) {
			int messageType;
			messageType = msg.getData().getInt("messageType");
			// The spinner is closed for every messageType before a branch opens its own dialog.
			if (dlg != null && dlg.isShowing()) {
				dlg.dismiss();
		  	}
			// For messageType 1 (validation failed), commit is also re-enabled, because a failed
			// save-mode validation would otherwise leave it disabled.
			if(messageType==1){
				btn_commit.setEnabled(true);
				bulideDialog(6);
			}else if(messageType==2){
			    bulideDialog(7);			
			}else if(messageType==3){
				// devList was filled completely by run() before the message was posted, so it is
				// copied once into the array the dialog needs.
				String[] devicelist_tmp = new String[devList.size()];
				for(int i=0;i<devList.size();i++){
				devicelist_tmp[i] = devList.get(i);
				}
				// The selection resets to 0 to match the initially checked item. OK uses
				// which_device, so OK without a tap takes the first device.
				which_device = 0;
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				txt_DDSName_athena.setText(devicelist_tmp[which_device]);
				btn_HDDSDevicesSearch_athena.setEnabled(true);
				}
				}).setSingleChoiceItems(devicelist_tmp, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				which_device = which;
				txt_DDSName_athena.setText(devicelist_tmp[which]);
				btn_HDDSDevicesSearch_athena.setEnabled(true);
				}
				}).show();
			}else if(messageType==4){
							bulideDialog(8) ;				
			}else if(messageType==5){
							bulideDialog(9);
			}else if(messageType==6){
					 Log.i("檢查athena", "in handleMessage ,messageType==6, Save()");
				     Save_athena();
			}
		}
	};

	// Runs on a fresh thread for every search or save. The account, password and client IP are
	// written into cs1 before the validator request, so the request sees the values currently
	// typed.
	public void run() {
				SharedPreferences sp = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
				devList = new ArrayList<String>();
				planlist = new ArrayList<String>();
				Bundle bundleValidator;

				// This path uses muse_adminActivity2.login_IP as the client IP. Other paths use
				// client_IP or str_IPAddress.
				cs1.setclientIp(muse_adminActivity2.login_IP);
				cs1.setPassword(txt_HDDSpwd.getText().toString());
				cs1.setAccount(txt_HDDSid.getText().toString());
				WebServicesApi_athena appValidator = new WebServicesApi_athena(muse_SettingHermesDDS.this, "Member_Validator");
				// The Athena path hashes with m_pSetting.EncodeMD5, while the Muse and Hercules
				// paths use hercules_Common.SDK.MD5.
				bundleValidator = appValidator.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
				String errorCodeValidator = bundleValidator.getString("errorCode");
				Log.i("檢查athena", "threadEvent="+threadEvent+",errorCodeValidator="+errorCodeValidator+","+txt_HDDSid.getText().toString());
				// messageTypeNo stays 0 if validation passes but threadEvent matches neither
				// branch. gInnerHandler then only closes the spinner.
				int messageTypeNo = 0;
				// Only I00018 counts as a successful validation. Every other code, including the
				// three listed below, becomes messageType 1 with the code saved for dialog 6.
				if (errorCodeValidator.equals("I00018")) {
				if (threadEvent.equals("m_btn_HDDSDevicesSearch")) {
					int total_number;
					WebServicesApi_athena DeviceList = new WebServicesApi_athena(muse_SettingHermesDDS.this,"Member_Device_List");
					Bundle bundleDeviceList = DeviceList.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
					int role_type = 1;
					total_number = bundleDeviceList.getInt("memberCount");
					String DevName = txt_DDSName_athena.getText().toString();
					Boolean isDeviceExist = false;
						for (int i = 0; i < total_number; i++) {
							role_type = bundleDeviceList.getBundle("member" + String.valueOf(i)).getInt("roleType");
							String role_name = bundleDeviceList.getBundle("member"+ String.valueOf(i)).getString("roleName");
								// Only roleType 9 entries are offered for Athena. If none exist,
								// messageType 2 shows the no-device dialog.
								if (role_type==9) {
									devList.add(role_name);
									isDeviceExist = true;
							}
					    }
						if (!isDeviceExist) {
							messageTypeNo = 2;
						}else{
							messageTypeNo = 3;
						}
			    }else if (threadEvent.equals("m_btnSave")) {
					    // In save mode the thread only confirms the credentials. Save_athena then
					    // runs on the main thread through messageType 6.
					    Log.i("檢查athena", "in thread m_btnSave");
				        messageTypeNo = 6;
			    }
				}else if (errorCodeValidator.equals("W00017")||
		                         errorCodeValidator.equals("W00021")||
		                         errorCodeValidator.equals("W00005")){
			
						errorCodeValidator_message = errorCodeValidator;
						
						messageTypeNo = 1;
						
		        } else {
		            errorCodeValidator_message = errorCodeValidator;
		            messageTypeNo = 1;
	            }
				// gInnerHandler reads only the "messageType" int from the data bundle. what and
				// obj play no part in the dispatch.
				Message tMsg = new Message();
				tMsg.what = 18723;
				tMsg.obj = new Object();
				Bundle b = new Bundle();
				Log.i("檢查athena", "messageTypeNo="+messageTypeNo);
				b.putInt("messageType", messageTypeNo);
				tMsg.setData(b);
				gInnerHandler.sendMessage(tMsg);
			}
		};
		
		/**
		 * This handler serves three senders. what 1 carries the Package_SN_Service result from
		 * one_key_register, what 2 carries the Package_SNDevice_Modify result, and any other what
		 * (runnable sends 0) carries the Muse commit result in "value".
		 */
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	// web_SN_errorCode is recorded before branching, so the CHANGE SERIALNO reply
		    	// handled later in tcpHandler can tell whether this registration succeeded.
		    	if(msg.what == 1){
		    	Bundle bundle = msg.getData();
		    	String errorCodeValidator =  bundle.getString("errorCode");
		    	web_SN_errorCode = errorCodeValidator;
		    	if(errorCodeValidator.equals("I00001")){
		    	// Each "planN" bundle names a device by deviceRoleName. A name containing HISS
		    	// supplies the Hercules device id, one containing AFSS the Athena id, and any
		    	// other name the Muse id. HISS is tested first, so a name containing both counts
		    	// as Hercules.
		    	for(int i = 0;i < bundle.getInt("memberCount");i++) {
                Bundle device = bundle.getBundle("plan"+String.valueOf(i));
	            String roleName = device.getString("deviceRoleName");
	            String oid = device.getString("deviceId");
	            Log.d("SettingHermesDDS","RoleName = "+roleName);
	            Log.d("SettingHermesDDS","oid = "+oid);
	            if (roleName.contains("HISS")){
	            	cs1.setHerculesDeviceId(oid);
	            }else if (roleName.contains("AFSS")){
					cs1.setAthenaDeviceId(oid);
	            }else {
	            	cs1.setDeviceId(oid);
	            }
	           }
	// With the ids stored, Package_SNDevice_Modify runs on a new thread using the MD5 password set
	// in one_key_register. Its result returns to this handler as what 2.
	Thread m_Thread = new Thread(new Runnable() {
		@Override
		public void run() {
		WebServicesApi snServicesApi = new WebServicesApi(muse_SettingHermesDDS.this, "Package_SNDevice_Modify");
		Bundle bundleValidator =  snServicesApi.webServiceRequest(cs1.getMD5Password());
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.setData(bundleValidator);
		handler.sendMessage(msg);
			}
		});
		m_Thread.start();
		}else{
			// Any code other than I00001 ends the registration here, so the loading dialog is
			// closed first.
			if (m_progressDialogLoading.isShowing()) {
				m_progressDialogLoading.dismiss();	
			}
			// E00009 still makes the box store the fixed serial string and tells the user the box
			// is already registered. The box's reply then reaches tcpHandler, but because
			// web_SN_errorCode is not I00001 nothing is auto-filled.
			if(errorCodeValidator.equals("E00009")){
				String cmd = "CHANGE SERIALNO|11111-11111-11111";
				sendEMEMsg(makeEMECmd(cmd));
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.cInformation)
				.setMessage(R.string.lblalreadyRegister)
				.setPositiveButton(android.R.string.ok,null).show();
			}else{
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
		    	.setIcon(android.R.drawable.ic_dialog_info)
		    	.setTitle(R.string.cInformation)
		    	.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
		    	.setPositiveButton(android.R.string.ok,null).show();
			}
	     }
		}
		else if(msg.what == 2){
         // what 2: any code other than I00002 is shown as an error. I00002 makes the box store the
         // fixed serial string, and the box's CHANGE SERIALNO reply then triggers the auto-fill
         // and commit in tcpHandler.
         Bundle bundle = msg.getData();
		 String errorCodeValidator =  bundle.getString("errorCode");
		 if(!errorCodeValidator.equals("I00002")){
		   if (m_progressDialogLoading.isShowing()) {
			  m_progressDialogLoading.dismiss();	
		   }
	       new AlertDialog.Builder(muse_SettingHermesDDS.this)
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setTitle(R.string.cInformation)
		   .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
		   .setPositiveButton(android.R.string.ok,null).show();
		 }else{
	       final String cmd = "CHANGE SERIALNO|11111-11111-11111";
		   sendEMEMsg(makeEMECmd(cmd));
    	}
	  }else{
		// Muse commit result from runnable. Add_New_Device and an existing Muse device (roleType
		// 3) both send the settings to the box. Any other existing type means the name belongs to
		// another kind of device.
		Bundle data = msg.getData();
		String val = data.getString("value");
		String cmd = data.getString("cmd");
		Log.i("muse","val="+val);
		if (val.equals("Add_New_Device")) {
			SendMessage2Box();
	        
		}else if (val.equals("Device_Exist")) {
			// roleType 3: Muse device
			int roleType = data.getInt("roleType");
			// Only an existing device of roleType 3 may be reused. For example, roleType 4 or the
			// 0 that runnable sends when the name was not listed leads to the duplicate-name
			// dialog.
			if (roleType==3) {
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				SendMessage2Box();
				dlg.setMessage(getString(R.string.museSendData));
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				dlg.show();
			}else{
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// Commit is re-enabled either by OK or by cancelListener when the dialog is
				// cancelled, so the user can change the name and retry.
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setMessage(R.string.lblMessageDeviceNameDuplicate)
				.setOnCancelListener(cancelListener)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btn_commit.setEnabled(true);
						}
					}).show();
				}
			}else if (!val.equals("I00018")) {
				// Any value other than I00018 is an error code from the validator or from
				// Member_GW_AddDevice, and is mapped to text.
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, val))
				.setOnCancelListener(cancelListener)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btn_commit.setEnabled(true);
						}
					}).show();
				}
			if (dlg != null && dlg.isShowing()) {
				dlg.dismiss();
		    }
			super.handleMessage(msg);
			}
		    }
		};
		/**
		 * Used by error dialogs of the Muse commit path, so that dismissing them with back still
		 * restores the commit button.
		 */
		private OnCancelListener cancelListener = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			    btn_commit.setEnabled(true);
		    }
		};
		
		/**
		 * Background Muse step. It finds the typed device name in the member list (ignoring case)
		 * to learn its roleType, then asks Member_GW_AddDevice to add it. I00006 becomes
		 * Add_New_Device, W00018 becomes Device_Exist carrying the roleType, and any other code is
		 * passed on unchanged.
		 */
		Runnable  runnable = new Runnable() {
			public void run() {
				WebServicesApi appValidator = new WebServicesApi(muse_SettingHermesDDS.this,"Member_Validator");
				Bundle bundleValidator = appValidator.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
				String errorCodeValidator = bundleValidator.getString("errorCode");
				if (errorCodeValidator.equals("I00018")) {
					WebServicesApi DeviceList = new WebServicesApi(muse_SettingHermesDDS.this,"Member_Device_List");
					Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
					int total_number = bundleDeviceList.getInt("memberCount");
					// role_type stays 0 when no listed name matches. A W00018 answer in that case
					// therefore ends in the duplicate-name dialog.
					int role_type = 0;
					String DevName = txt_HDDSdev.getText().toString();
					// The loop stops at the first case-insensitive match, so of two members with
					// the same name only the first one's roleType is used.
					for (int i=0;i<total_number;i++) {
						if (DevName .equalsIgnoreCase(bundleDeviceList.getBundle("member" + String.valueOf(i)).getString("roleName"))) {
							role_type = bundleDeviceList.getBundle("member" + String.valueOf(i)).getInt("roleType");
							break ;
						}
					}
					// The device name is stored before the add request is made.
					cs1.setDeviceName(txt_HDDSdev.getText().toString());
					WebServicesApi addDevice = new WebServicesApi(muse_SettingHermesDDS.this,"Member_GW_AddDevice");
					Bundle bundle_ws = addDevice.webServiceRequest(txt_HDDSid.getText().toString().split("@")[0]);
					String strErrorCode = bundle_ws.getString("errorCode");
					if (strErrorCode.equals("I00006")) {// device added
					    Log.i("", "Add device OK.");
					    Message msg = new Message();
					    Bundle data = new Bundle();
					    data.putString("value", "Add_New_Device");
					    msg.setData(data);
					    handler.sendMessage(msg);
					}else if (strErrorCode.equals("W00018")) {// device already exists
					    Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("value", "Device_Exist");
							data.putInt("roleType", role_type);
						msg.setData(data);
						handler.sendMessage(msg);
					}else {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("value", strErrorCode);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				} else { // webserver fail
					// A failed validation reaches handler the same way as an add error, as a bare
					// error code in "value".
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("value", errorCodeValidator);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		};

		// the Muse, Hercules and Athena search dialogs share it; a part not logged in has no button
		private OnCancelListener onCancelListener = new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				for (Button btn : new Button[] {btn_HDDSDevicesSearch_muse, btn_HDDSDevicesSearch_Hercules, btn_HDDSDevicesSearch_athena})
					if (btn != null)
						btn.setEnabled(true);
	}};
	
		/**
		 * Each checkbox only shows or hides its own search button. The name fields keep whatever
		 * enabled state their loader gave them.
		 */
		private CompoundButton.OnCheckedChangeListener chkListener = new CheckBox.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) 
		{	                			
			if (v == chk_useHDDS) 
			{
				if (!isChecked)
					btn_HDDSDevicesSearch_muse.setVisibility(View.GONE);
				else
					btn_HDDSDevicesSearch_muse.setVisibility(View.VISIBLE);
			} else if (v == chk_useHDDS_hercules) 
			{				
				if (!isChecked)
					btn_HDDSDevicesSearch_Hercules.setVisibility(View.GONE);
				else 
					btn_HDDSDevicesSearch_Hercules.setVisibility(View.VISIBLE);
			} else if (v == chk_useHDDS_athena) 
			{
				if (!isChecked)
				    btn_HDDSDevicesSearch_athena.setVisibility(View.GONE);
				else
				    btn_HDDSDevicesSearch_athena.setVisibility(View.VISIBLE);
			} 
		}
	};
	
		/**
		 * The views of the Hercules and Athena sections are bound only when their login flags are
		 * set. Those fields stay null otherwise, and every later use is guarded by the same flags.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.muse_activity_setting_hermes_dds);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();// 設定執行緒原則, 讓WEB Service在背景執行時, 不會發出錯誤訊息
			StrictMode.setThreadPolicy(policy);
			chkFirstHermessID = 0;
			// Default shared preferences back the SharedPreferencesCredentialStore singleton that
			// every flow writes to.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The application object is athena_Setting, which provides EncodeMD5, the gateway
			// config and SubmitRequest.
			m_pSetting = ((athena_Setting)getApplicationContext());
			SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore.getInstance(prefs);
			store.setRegisterSuccess(false);
			// The namespace is static and must be set before any WebServicesApi request is made.
			WebServicesApi.m_strNameSpace = getString(R.string.WSServer);
			txt_HDDSid = (EditText) findViewById(R.id.edHermesID);
			// Each watcher keeps one validity flag and error marker in step with its field, and
			// commit reads those flags instead of re-checking.
			txt_HDDSid.addTextChangedListener(new CustomTextWatcher(txt_HDDSid));
			txt_HDDSpwd = (EditText) findViewById(R.id.edHermesPWD);
			txt_HDDSpwd.addTextChangedListener(new CustomTextWatcher(txt_HDDSpwd));
			btn_commit = (Button) findViewById(R.id.btn_OK);
			btn_commit.setOnClickListener(btnClickListener);
			chk_useHDDS = (CheckBox) findViewById(R.id.chk_EnableDDS);
			chk_useHDDS.setOnCheckedChangeListener(chkListener);
			txt_HDDSdev = (EditText) findViewById(R.id.edDevId);
			txt_HDDSdev.addTextChangedListener(new CustomTextWatcher(txt_HDDSdev));
			registerDDS = (Button)findViewById(R.id.registerDDS);
			registerDDS.setOnClickListener(btnClickListener);
			btn_RegisterSN = (Button)findViewById(R.id.btn_RegisterSN);
			btn_RegisterSN.setOnClickListener(btnClickListener);
			btn_HDDSDevicesSearch_muse = (Button) findViewById(R.id.btn_HDDSDevicesSearch_muse);
			btn_HDDSDevicesSearch_muse.setOnClickListener(btnClickListener);
			
	        athena_DeviceLayout = (LinearLayout) findViewById(R.id.athena_DeviceLayout);
	        hercules_DeviceLayout = (LinearLayout)findViewById(R.id.hercules_DeviceLayout);
	        imview_title = (ImageView)findViewById(R.id.titleback2);
			imview_title.setOnClickListener(btnClickListener);
			imview_back = (ImageView)findViewById(R.id.titleback1);
			imview_back.setOnClickListener(btnClickListener);
			keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			m_scrlview = (ScrollView)findViewById(R.id.sclview);
			m_scrlview.setOnTouchListener(new MyOnTouch());			

	         // The Muse section starts from the values the admin screen cached from the box.
	         txt_HDDSdev.setText(muse_adminActivity2.hermesdev);

	         // The checkbox is ticked only for an exact "TRUE", because compareTo is
	         // case-sensitive.
	         if (muse_adminActivity2.hermesEnable.compareTo("TRUE")==0) {
		          chk_useHDDS.setChecked(true);
		          btn_HDDSDevicesSearch_muse.setVisibility(View.VISIBLE);
	         } else {
		          chk_useHDDS.setChecked(false);
	        	  btn_HDDSDevicesSearch_muse.setVisibility(View.GONE);
	         }
			
	         String[] param = muse_adminActivity2.udpstr.split("\\|");
	         // Listener on the shared admin socket. Its replies are processed on the main thread
	         // by tcpHandler.
	         tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler,getApplicationContext());
	         tcpEar1.start();
			 // The phone's address comes from the DHCP info and is converted by intToIp. It is
			 // stored with the credentials as client_IP.
			 WifiManager wifi =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	         DhcpInfo dinfo = wifi.getDhcpInfo();
	         client_IP = intToIp(dinfo.ipAddress);
	         // The first account of type "com.google" whose name looks like an email address
	         // becomes the default ID.
	         if (m_strGoogleAccount .equals("")) {
				//檢查帳號
		         Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		         Account[] accounts = AccountManager.get(this).getAccounts();
		         for (Account account : accounts) {
		      	   if (emailPattern.matcher(account.name).matches()&&
		      	   account.type.equals("com.google")) {
		      	      m_strGoogleAccount = account.name;
		      	      break;
			       }
		         }
			}
            Log.d("HermesDDS","m_strGoogleAccount = "+m_strGoogleAccount);
            Log.d("HermesDDS","muse_adminActivity2.hermesid = "+muse_adminActivity2.hermesid);
	        // The cached ID wins. The Google account is used only when the cached ID is null or
	        // empty.
	        if (muse_adminActivity2.hermesid == null) {
	        	txt_HDDSid.setText(m_strGoogleAccount);
	        } else {
			    if (muse_adminActivity2.hermesid.equalsIgnoreCase(""))
			    	txt_HDDSid.setText(m_strGoogleAccount);
			    else
		    		txt_HDDSid.setText(muse_adminActivity2.hermesid);
	        }
			// Created here so that the dlg.isShowing() calls in tcpHandler have an object even
			// before the first commit.
			dlg = new ProgressDialog(this);
			Log.i("觀察", "muse_adminActivity2.hercules_login="+muse_adminActivity2.hercules_login);
			// Each product section is shown and loaded only when the admin screen reports that
			// product as logged in.
			if(muse_adminActivity2.hercules_login){
				hercules_DeviceLayout.setVisibility(LinearLayout.VISIBLE);
				loadHercules_info();
			}else{
				hercules_DeviceLayout.setVisibility(LinearLayout.GONE);
			}
			
			if(muse_adminActivity2.athena_login){
				athena_DeviceLayout.setVisibility(LinearLayout.VISIBLE);
				loadAthena_info();
			}else{
				athena_DeviceLayout.setVisibility(LinearLayout.GONE);
		     }
			
			// Built once and reused. setCanceledOnTouchOutside(false) stops a stray tap from
			// hiding it while the registration thread runs.
			m_progressDialogLoading = new ProgressDialog(muse_SettingHermesDDS.this);
			m_progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialogLoading.setMessage(getString(R.string.lblSendindData) + "...");
			m_progressDialogLoading.setCanceledOnTouchOutside(false);
			
		}
		
		/**
		 * With scan data and request code CAMERA, the scanned text becomes the serial number and
		 * the manual entry dialog opens prefilled. Without data, for example when the scanner was
		 * backed out of, only the button is re-enabled.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			    if (requestCode == CAMERA && null != data) {
				    String contents = data.getStringExtra("SCAN_RESULT");
				    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				    Log.d("xZing", "contents: " + contents + " format: " + format);
				    GreenCardSN = contents;
				    RegisterGreenCard();
			}else {
				btn_RegisterSN.setEnabled(true);
			}
			      super.onActivityResult(requestCode, resultCode, data);
		}
	   //Reload the stored credentials after a registration and ask the box for its serial number
		@Override
		protected void onResume() {
			// The button was disabled when the login screen opened. Coming back here re-enables
			// it.
			registerDDS.setEnabled(true);
			SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore.getInstance(prefs);
			// After a successful registration on the login screen, the returned account and
			// password are filled in and Muse is unticked.
			if(store.getRegisterSuccess()){
				txt_HDDSid.setText(store.getAccount());
				txt_HDDSpwd.setText(store.getPassword());
				chk_useHDDS.setChecked(false);
			}
			Log.d("HermesDDS","Start to get SN");
			// On every resume the box is asked for QUICK REGISTRATION, unless the one-key dialog
			// is open. In that case the user returned from the login screen launched inside the
			// dialog, so its fields are refilled from the store instead.
			if(one_key_reg != null){
				if(!one_key_reg.isShowing()){
					Log.d("HermesDDS","Start to get SN1");
					sendEMEMsg(makeEMECmd("QUICK REGISTRATION"));
				}else {
					Log.d("HermesDDS","Start to get SN2");
					GC_DDSID.setText(store.getAccount());
					GC_DDSpwd.setText(store.getPassword());
				}
			}else{
				Log.d("HermesDDS","Start to get SN3");
				sendEMEMsg(makeEMECmd("QUICK REGISTRATION"));
			}
			
			super.onResume();
		}
		/**
		 * Writes the already wrapped command to the shared admin socket on the calling thread. An
		 * IOException is swallowed, so the caller gets no failure. The box's answer, or a Timeout,
		 * arrives later through tcpHandler.
		 */
		protected void sendEMEMsg(String cont) {
			try {
				OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
		        ostrm.write(cont.getBytes());
			} catch (IOException e) {				
		    } 
		}

		/**
		 * Wraps a command in the UniMSG XML the box expects. Only Description and Time are filled,
		 * and Description is HTML-escaped. Example: "A&B" is sent as
		 * <Description>A&amp;B</Description> with the current time as "yyyy-MM-dd HH:mm:ss".
		 */
		@SuppressLint("SimpleDateFormat")
		protected String makeEMECmd(String msg) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String strTime = sdf.format(new Date());
			String umsg = "<?xml version='1.0' encoding='UTF-8'?>" +
			              "<UniMSG><AlarmSource>%s</AlarmSource>" +
				          "<TagID>%s</TagID><TagName>%s</TagName>" +
			              "<Type>%s</Type><Description>%s</Description>" +
				          "<Time>%s</Time><Value>%s</Value></UniMSG>";
            umsg = String.format(umsg, "Muse Tools APP", "", "", "", TextUtils.htmlEncode(msg), strTime, "");

			return umsg;
		}

	    /**
	     * Handles every socket reply while the activity is not finishing. The checks are ordered:
	     * a reply containing both REGISTRATION and OK, or both CHANGE SERIALNO and OK, is handled
	     * by its own branch and never counts as a save step in the generic OK branch.
	     */
	    @SuppressLint("HandlerLeak")
	    public Handler tcpHandler = new Handler() {	    
		    @Override
		    public void handleMessage(Message msg) {
			    if (!isFinishing()) {
				    String str = (String)msg.obj;
				    // The parsed Description is kept in the static res field. Only the QUERY MRS
				    // ID check uses it; the later checks search the raw reply string.
				    res = getDescription(str);
				    Log.i("HermesDDS","str = "+str);
					if (res.contains("QUERY MRS ID")) {
				    	// QUERY MRS ID replies are ignored here
				    }else if (str.contains("Timeout")) {
				        // One Timeout is tolerated. Example: the first sets cmdTimeout to 1 and
				        // keeps waiting, and the second reaches 2, which abandons the command,
				        // stops the listener and offers a return to the main screen.
				        if (cmdPending) {
				        	cmdTimeout++;
				        	if (cmdTimeout>=2) {
				        		cmdPending = false;
				        		if (dlg.isShowing())
				        			dlg.dismiss();
				        		tcpEar1.interrupt();
								new AlertDialog.Builder(muse_SettingHermesDDS.this)
								    .setIcon(R.drawable.ic_information)
								    .setTitle(getString(R.string.cInformation))
								    .setMessage(getString(R.string.lblTimeout))
								    .setCancelable(false)
								    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int which) {
									        if (tcpEar1 != null && tcpEar1.isAlive()) {										        	
									    	    tcpEar1.interrupt();
								    	    }
									        // CLEAR_TOP together with SINGLE_TOP returns to the
									        // existing main activity and finishes every activity
									        // above it, this one included.
									        Intent intent = new Intent(muse_SettingHermesDDS.this, muse_MainActivity.class);
									        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									        startActivity(intent);
									    };
								    }).show();
								}
								}
					 }else if (str.contains("REGISTRATION")) {
						 if (str.contains("OK")){
							 // The reply is split on "|". Field 1 is taken as the serial number
							 // and field 2 as the MAC.
							 String[] sn_infoStrings = str.split("\\|");
							 sn_one_key_registration = sn_infoStrings[1];
							 mac_one_key_registration = sn_infoStrings[2];
							 // No registration dialog is shown when the box reports the fixed
							 // serial string, which is the value the registration flow writes to
							 // the box once it has succeeded.
							 if(!sn_one_key_registration.equals("11111-11111-11111"))
								 one_key_register();
							 Log.d("HermesDDS","SN = "+sn_one_key_registration);
							 Log.d("HermesDDS","MAC = "+mac_one_key_registration);
						 }
					}else if (str.contains("CHANGE SERIALNO")) {
						 if (str.contains("OK")){
							 Log.d("HermesDDS","Change Serial number OK");
						 }else{
							 Log.d("HermesDDS","Change Serial number NG");
						 }
						 // After a successful one-key registration, every product is ticked, the
						 // fields are refilled from the store, and commit is clicked so the new
						 // settings are validated and saved like a manual commit.
						 if(web_SN_errorCode.equals("I00001")){
	 						web_SN_errorCode = "";
	 						chk_useHDDS.setChecked(true);
	 						chk_useHDDS_hercules.setChecked(true);
	 						chk_useHDDS_athena.setChecked(true);
	 						btn_HDDSDevicesSearch_muse.setVisibility(View.VISIBLE);
	 						btn_HDDSDevicesSearch_Hercules.setVisibility(View.VISIBLE);
	 						btn_HDDSDevicesSearch_athena.setVisibility(View.VISIBLE);
	 						cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
	 						txt_HDDSid.setEnabled(true);
	 						txt_HDDSid.setText(cs1.getAccount());
	 						txt_HDDSpwd.setEnabled(true);
	 						txt_HDDSpwd.setText(cs1.getPassword());
	 						txt_HDDSdev.setText(cs1.getDevice());
	 						txt_DDSName_athena.setText(cs1.getAthenaDevice());
	 						txt_DDSName_hercules.setText(cs1.getHerculesDevice());
	 						btn_commit.performClick();
						 }
					}else if (str.contains("OK")) {
						   cmdPending = false;
						   cmdTimeout = 0;
			               if (dlg.isShowing())
				               dlg.dismiss();
			               Log.i("檢查","NeedtoRestart="+NeedtoRestart+",dlgNowNum="+dlgNowNum+",dlgMaxNum="+dlgMaxNum+",isFinishing()="+isFinishing());
					   // Example: with dlgMaxNum 2 (Muse and Hercules), Save usually finishes
					   // first because setHerculse runs synchronously during commit, making the
					   // count 1. The box's OK then makes it 2 and shows the success dialog, whose
					   // OK closes the screen.
					   if(!save_from_enterSN){
						   dlgNowNum++;
						   if(dlgNowNum == dlgMaxNum){
				               if (dlg.isShowing())
					               dlg.dismiss();
				               new AlertDialog.Builder(muse_SettingHermesDDS.this)
						       .setIcon(R.drawable.ic_information)
						       .setTitle(getString(R.string.cInformation))
						       .setMessage(getString(R.string.FuncSucceed))
						       .setCancelable(false)
						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int which) {
							           finish();
						       }	;
					           }).show();
					        }
					  }
				} else if (!NeedtoRestart && str.contains("Disconnected")) {
			            if (dlg.isShowing())
				    	    dlg.dismiss();
			            Log.i("調查timeout", "muse_SettingHermesDDS");
				
					    new AlertDialog.Builder(muse_SettingHermesDDS.this)
					    .setIcon(R.drawable.ic_information)
					    .setTitle(getString(R.string.cInformation))
					    .setMessage(getString(R.string.Disconnected))
					    .setCancelable(false)
					    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int which) {
							    if (tcpEar1 != null && tcpEar1.isAlive()) {										        	
							        tcpEar1.interrupt();
						        }
							    Intent intent = new Intent(muse_SettingHermesDDS.this, muse_MainActivity.class);
							    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							    startActivity(intent);
						    };
					     }).show();
					}
				}
			}	
	    };
	    
		/**
		 * Static, so it is shared by every instance of this activity. Only tcpHandler writes it.
		 */
		public static String res;
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			return true;
		}
  		/**
  		 * The listener is interrupted and then joined on the main thread, so onDestroy waits until
  		 * the listener thread has ended before dropping the reference.
  		 */
  		@Override
  		protected void onDestroy() {
  			Log.d("HermesDDS","onDestroy");
  			tcpEar1.interrupt();
	  		try {
	  			tcpEar1.join();
  		    } catch (InterruptedException e) {
			    e.printStackTrace();
  		    }
  			Log.d("HermesDDS","onDestroy1");
  			tcpEar1 = null;
  			Log.d("HermesDDS","tcpEar1 = "+tcpEar1);
  			super.onDestroy();
  		}
  		
  		public String intToIp(int i) {
  		       return ( i & 0xFF) + "." + ((i >> 8 ) & 0xFF) + "." +
  		              ((i >> 16 ) & 0xFF) + "."+ ( i >> 24 & 0xFF);
  		    }
  		
  		/**
  		 * Builds one "|"-joined command containing only what differs from the values cached in
  		 * muse_adminActivity2, and updates that cache at the same time. Example: same ID, password
  		 * "pw", new name "Cam1", same enable flag gives "CHANGE MRS|CHANGE MRS MEMBER
  		 * PASSWORD|pw|CHANGE MRS DEVICE NAME|Cam1".
  		 */
  		private void SendMessage2Box(){
  			String cmd ="CHANGE MRS";
  			String setid = txt_HDDSid.getText().toString();
			if(setid.compareTo(muse_adminActivity2.hermesid)!=0){
				cmd=cmd+"|"+"CHANGE MRS MEMBER ID"+"|"+setid;
				muse_adminActivity2.hermesid = setid;
			}
  			// The password is appended whenever it is non-empty, because there is no cached value
  			// to compare it with.
  			String newpw = txt_HDDSpwd.getText().toString();
  			if(newpw.length()>0){
			    cmd=cmd+"|"+"CHANGE MRS MEMBER PASSWORD"+"|"+newpw;
		    }
  			String  devid =txt_HDDSdev.getText().toString();
			if(devid.compareTo(muse_adminActivity2.hermesdev)!=0){
				cmd=cmd+"|"+"CHANGE MRS DEVICE NAME"+"|"+devid;
				muse_adminActivity2.hermesdev = devid;
			}
			boolean henable = chk_useHDDS.isChecked();
			String  henablestring;
			if (henable)
				henablestring = "TRUE";
			else
				henablestring = "FALSE";
			// The enable flag is sent only when it differs from the cached "TRUE" or "FALSE".
			if(muse_adminActivity2.hermesEnable.compareTo(henablestring)!=0){
					if(henable) {
					    cmd=cmd+"|"+"ENABLE MRS"+"|"+"TRUE";
					    muse_adminActivity2.hermesEnable="TRUE";
				    }else{
					    cmd=cmd+"|"+"ENABLE MRS"+"|"+"FALSE";								
					    muse_adminActivity2.hermesEnable="FALSE";
				    }
			}
			// Marks the command as pending so that Timeout replies are counted until the box
			// answers OK.
			cmdPending = true;
			sendEMEMsg(makeEMECmd(cmd));
  		}
  		
  		/**
  		 * Returns the text of the first Description element, or "" when that element is empty. It
  		 * returns "Error" when no parser can be made, when the input cannot be set, when no
  		 * Description exists, or when parsing fails before one is reached.
  		 */
  		protected String getDescription(String xstr) {
		    String res = "Error";
		    XmlPullParserFactory fac = null;
		
		    try {
			    fac = XmlPullParserFactory.newInstance();
		    } catch (XmlPullParserException e) {
			    System.out.println("1 " + e.getMessage());
			    return res;
		    }
		
		    fac.setNamespaceAware(true);
		    XmlPullParser xpp = null;
		
		    try {
		        xpp = fac.newPullParser();
		    } catch (XmlPullParserException e) {
			    System.out.println("2 " + e.getMessage());
			    return res;
		    }
		
		    try {
		        xpp.setInput(new StringReader(xstr));
		    } catch (XmlPullParserException e) {
			    System.out.println("3 " + e.getMessage());
			    return res;
		    }
		
		    try {
			    // nextTag moves to the root start tag. From there every event is visited until the
			    // Description start tag or the end of the document.
			    xpp.nextTag();
		        int evType = xpp.getEventType();
		
			    while (evType != XmlPullParser.END_DOCUMENT) {
			        // The tag name is matched without regard to case, so <description> is accepted
			        // too.
			        if (evType == XmlPullParser.START_TAG && xpp.getName().compareToIgnoreCase("Description") == 0) { 
					    xpp.next();
					    res = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
					    break;
				    }					
					evType = xpp.next();
				}	
			} catch (Exception e) {
			    System.out.println("4 " + e.getMessage());
			}
			return res;
		}
  		
  		/**
  		 * Returns true when the string contains none of the rejected characters, so true means
  		 * acceptable. The class rejects < > ' " & \ / : ? * | and ^. Example: "Cam_1" gives true,
  		 * "a/b" false, and "" true.
  		 */
  		public boolean isSpecialCharact(String str) {
            Pattern pattern; 
            Matcher matcher;

            String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

            pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(str);
    	    return matcher.matches();
        }
    	 
  		/**
  		 * Manual serial number registration for Muse. It requires a name of 3 to 40 characters, a
  		 * Member_SN_Pay answer of I00021 with roleType 3 and planPay "0", and a Member_Device_List
  		 * answer of I00014. A listed name of roleType 3 is then edited and an unlisted one added.
  		 * Only I00023 counts as success, which copies the dialog values to the screen and calls
  		 * RegisterGreenCardSuccess.
  		 */
  		private void RegisterGreenCard(){
  		    LayoutInflater factory = LayoutInflater
		    .from(muse_SettingHermesDDS.this);
		    final View gcView = factory.inflate(
			R.layout.muse_activity_register_sn, null);
			// These locals shadow the GC_DDSID and GC_DDSpwd fields, which belong to the one-key
			// dialog that onResume updates.
			final EditText GC_DDSID = (EditText)gcView.findViewById(R.id.txt_DDSID);
			final EditText GC_DDSpwd = (EditText)gcView.findViewById(R.id.txt_DDSPwd);
			final EditText GC_DDSName = (EditText)gcView.findViewById(R.id.txt_DDSName);
			final EditText GC_SN = (EditText)gcView.findViewById(R.id.txt_GreenCardSN);
			GC_DDSID.setText(txt_HDDSid.getText().toString());
			GC_DDSpwd.setText(txt_HDDSpwd.getText().toString());
			GC_DDSName.setText(txt_HDDSdev.getText().toString());
			GC_SN.setText(GreenCardSN);
			// A local store reference shadows the field for use inside the dialog callbacks.
			final SharedPreferencesCredentialStore cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
			cs1.setAccount(txt_HDDSid.getText().toString());
			cs1.setPassword(txt_HDDSpwd.getText().toString());
			cs1.setclientIp(client_IP);
			// The button stays disabled while the dialog is open. Every exit path below re-enables
			// it.
			btn_RegisterSN.setEnabled(false);
			new AlertDialog.Builder(muse_SettingHermesDDS.this)
			.setIcon(R.drawable.ic_information)
			.setTitle(R.string.lblEnterSN)
			.setView(gcView)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			// The values typed in the dialog, not the screen fields, go into the store, because
			// the requests below read the password from it.
			GreenCardSN = GC_SN.getText().toString();
	        cs1.setGreenCardSN(GreenCardSN);
		    cs1.setAccount(GC_DDSID.getText().toString());
            cs1.setPassword(GC_DDSpwd.getText().toString());
                  
            // The bounds are inclusive: 3 and 40 characters pass, while 2 or 41 show the length
            // message.
            if(GC_DDSName.getText().length()>=3&&GC_DDSName.getText().length()<=40){
		       //Check Service Flow 
		       WebServicesApi appValidator; 
		       appValidator = new WebServicesApi(muse_SettingHermesDDS.this,"Member_SN_Pay");
			   Bundle bundleValidator = appValidator.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
			   String errorCodeValidator = bundleValidator.getString("errorCode");
			   if(!errorCodeValidator.equals("I00021")){ 
			        new AlertDialog.Builder(muse_SettingHermesDDS.this)
			        .setIcon(R.drawable.ic_information)
				    .setTitle(R.string.cInformation)
				    .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))	
				    .setPositiveButton(R.string.ok,null).show(); 
		        }else{	   
        		String month = bundleValidator.getBundle("plan0").getString("planMonth");
	            String planPay = bundleValidator.getBundle("plan0").getString("planPay");
	            // Only a plan bundle with roleType 3 and planPay "0" is accepted. Anything else is
	            // reported as a serial number of the wrong kind.
	            if(bundleValidator.getInt("roleType") != 3|| !planPay.equals("0")){
	             	new AlertDialog.Builder(muse_SettingHermesDDS.this)
	             	.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.lblSNnotMIOSB)	
					.setPositiveButton(R.string.ok,null).show(); 
	             }else{//Start Register
	             	WebServicesApi appValidator2;
	            	//Member_Device_List for check Duplicate device name
               	 	appValidator2 = new WebServicesApi(muse_SettingHermesDDS.this,"Member_Device_List");
           	 		Bundle bundleValidator2 = appValidator2.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
           	 		String errorCodeValidator2 = bundleValidator2.getString("errorCode");
           	 		
           	 		// Every request in this flow runs synchronously inside the dialog's click
           	 		// handler on the main thread.
           	 		if(errorCodeValidator2.equals("I00014")){	 		    
           	 		    int total_number = bundleValidator2.getInt("memberCount");
                   	    String DevName =  GC_DDSName.getText().toString();
                   	    int role_type = 1 ;
                   	    String Oid = "";
                   	    Boolean isDeviceExist = false;
                   	    
                     	// The loop stops at the first name that matches ignoring case, and
                     	// role_type then holds that member's type. Without a match, role_type
                     	// keeps the last member's type, but isDeviceExist stays false and the add
                     	// path is taken.
                     	for (int i = 0; i < total_number; i++) {
                           
                           role_type = bundleValidator2.getBundle("member" + String.valueOf(i)).getInt("roleType");
                       
                           String role_name = bundleValidator2.getBundle("member"+ String.valueOf(i)).getString("roleName");
                       
                           if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name))) {
                    	       isDeviceExist = true;
      	  	                   Oid = bundleValidator2.getBundle("member" + String.valueOf(i)).getString("oid");
      	  	                   break;     
                           }
                      }
                    
		              Bundle bundleValidator3 = new Bundle();
                      if(isDeviceExist){
                   	    // An existing name may be reused only if it is a roleType 3 device. Its
                   	    // oid is stored as the device id before the edit request.
                   	    if(role_type == 3){
      	                	cs1.setDeviceId(Oid);
      	                	//Change package state
                  	        WebServicesApi appValidator3;
    	                	appValidator3 = new WebServicesApi(muse_SettingHermesDDS.this,"Member_App_SN_edit");
    	                	bundleValidator3 = appValidator3.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));	 	
    	                	String errorCodeValidator3 = bundleValidator3.getString("errorCode");
    	                	Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator3);
            	        	if(!errorCodeValidator3.equals("I00023")){ 
            	        		// On a failed edit, the message depends on the length of the
            	        		// screen's device field: within 3 to 40 the server code is shown,
            	        		// otherwise the length message.
            	        		if(txt_HDDSdev.getText().toString().length()>=3&&txt_HDDSdev.getText().toString().length()<=40){
            	        		    new AlertDialog.Builder(muse_SettingHermesDDS.this)
            	        		    .setIcon(R.drawable.ic_information)
            	        		    .setTitle(R.string.cInformation)
            	        		    .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator3))
            	        		    .setPositiveButton(R.string.ok,null).show();
            	        		}else{
            	              		new AlertDialog.Builder(muse_SettingHermesDDS.this)
            	              		.setIcon(R.drawable.ic_information)
            	              		.setTitle(R.string.cInformation)
            	              		.setMessage(R.string.lblDeviceNameErrorLength)
            	              		.setPositiveButton(R.string.ok,null).show();
            	              	}
            		        }else{
            		        	// On success the screen takes over the dialog's values and Muse is
            		        	// ticked, so the commit that RegisterGreenCardSuccess triggers
            		        	// sends them to the box.
            		        	chk_useHDDS.setChecked(true);
            		        	txt_HDDSid.setText(GC_DDSID.getText().toString());
                                txt_HDDSpwd.setText(GC_DDSpwd.getText().toString());
                                txt_HDDSdev.setText(GC_DDSName.getText().toString());
            		        	// The success text ends with the end date and service plan from
            		        	// the response's "device0" bundle.
            		        	success_message = getString(R.string.FuncSucceed) +"\n"
                                                + getString(R.string.lblExpiryDate)+bundleValidator3.getBundle("device0").getString("endDate")+"\n"
                                                + getString(R.string.lblServicePlan)+bundleValidator3.getBundle("device0").getString("servicePlan");
            		                RegisterGreenCardSuccess();
            		        }
                        }else{
                        	new AlertDialog.Builder(muse_SettingHermesDDS.this)
            		    	.setIcon(R.drawable.ic_information)
            		    	.setTitle(R.string.cInformation)
            		    	.setMessage(R.string.lbltheSameName)
            		    	.setPositiveButton(R.string.ok,null).show();
                        }
                  }else{
                  	    //Add new device
                    	new AlertDialog.Builder(muse_SettingHermesDDS.this)
                    	.setIcon(R.drawable.ic_information)
                    	.setTitle(R.string.cInformation)
                    	.setMessage(R.string.lbladdDevice)
                    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {							
                    		@Override
					        public void onClick(DialogInterface dialog, int which) { 
                    		//Add new device
                    		cs1.setDeviceName(GC_DDSName.getText().toString());
                            WebServicesApi appValidator3;
                			// The name is stored before the add request. Success and failure then
                			// follow the same rules as the edit path.
                			appValidator3 = new WebServicesApi(muse_SettingHermesDDS.this,"Member_App_SN_add");
                			Bundle bundleValidator5 = appValidator3.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));	
                			String errorCodeValidator5 = bundleValidator5.getString("errorCode");
                			Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator5);
            		        if(!errorCodeValidator5.equals("I00023")){ 
              		          if(txt_HDDSdev.getText().toString().length()>=3&&txt_HDDSdev.getText().toString().length()<=40){
            		            new AlertDialog.Builder(muse_SettingHermesDDS.this)
		    		            .setIcon(R.drawable.ic_information)
		    		            .setTitle(R.string.cInformation)
		    		            .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator5))
		    		            .setPositiveButton(R.string.ok,null).show(); 	               
            		          }else{	
		    		            new AlertDialog.Builder(muse_SettingHermesDDS.this)
		    		            .setIcon(R.drawable.ic_information)
		    		            .setTitle(R.string.cInformation)
		    		            .setMessage(R.string.lblDeviceNameErrorLength)
		    		            .setPositiveButton(R.string.ok,null).show();
              		          }
            		        }else{
            		        	
            		        	chk_useHDDS.setChecked(true);
            		        	txt_HDDSid.setText(GC_DDSID.getText().toString());
                                txt_HDDSpwd.setText(GC_DDSpwd.getText().toString());
                                txt_HDDSdev.setText(GC_DDSName.getText().toString());
            		        	
            		        	success_message = getString(R.string.FuncSucceed) +"\n"
                                        + getString(R.string.lblExpiryDate)+bundleValidator5.getBundle("device0").getString("endDate")+"\n"
                                        + getString(R.string.lblServicePlan)+bundleValidator5.getBundle("device0").getString("servicePlan");

            		        	RegisterGreenCardSuccess();
            		  }
            		  }
                }).setNegativeButton(R.string.cancel, null).show();
              }
           	 		}else{
           	 			new AlertDialog.Builder(muse_SettingHermesDDS.this)
           	 			.setIcon(R.drawable.ic_information)
           	 			.setTitle(R.string.cInformation)
           	 			.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator2))
           	 			.setPositiveButton(R.string.ok,null).show();
           	 		}
         }  
                }
                // Reached once the synchronous checks are done. When the add confirmation is open,
                // the button is already enabled while the user decides.
                btn_RegisterSN.setEnabled(true);
            }else{
            	new AlertDialog.Builder(muse_SettingHermesDDS.this)
            	.setIcon(R.drawable.ic_information)
            	.setTitle(R.string.cInformation)
            	.setMessage(R.string.lblDeviceNameErrorLength)
            	.setPositiveButton(R.string.ok,null).show();
            	btn_RegisterSN.setEnabled(true);
            }
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    btn_RegisterSN.setEnabled(true);
			}
		}).show();	
	    }
  		
  		/**
  		 * Its OK sets GreenCardSuccess and clicks commit. Commit still validates every field, then
  		 * sends the settings straight to the box instead of running the web-side Muse step.
  		 */
  		private void RegisterGreenCardSuccess(){
  			new AlertDialog.Builder(muse_SettingHermesDDS.this)
            .setIcon(R.drawable.ic_information)
            .setTitle(getString(R.string.cInformation))
            .setMessage(success_message)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GreenCardSuccess = true;
                    btn_commit.performClick();
                }
            }).show();
  		}
	    
  		/**
  		 * Binds the Hercules views and resets the credential store, including its credentials,
  		 * verified flag and registration flag. It then loads the Hermes info from the hercules SDK
  		 * and uses its first entry. If that entry has no RoleID, the device's Google account is
  		 * recorded in the store instead.
  		 */
  		private void loadHercules_info() {
  			//Initial UI
  			chk_useHDDS_hercules = (CheckBox) findViewById(R.id.chk_EnableDDS_hercules);
  			chk_useHDDS_hercules.setOnCheckedChangeListener(chkListener);
  			txt_DDSName_hercules = (EditText) findViewById(R.id.txt_DDSName_hercules);
  			txt_DDSName_hercules.addTextChangedListener(new CustomTextWatcher(txt_DDSName_hercules));
  			btn_HDDSDevicesSearch_Hercules = (Button) findViewById(R.id.btn_HDDSDevicesSearch_Hercules);
  			btn_HDDSDevicesSearch_Hercules.setOnClickListener(btnClickListener);
  			btn_RegisterSN2 = (Button)findViewById(R.id.btn_RegisterSN2);
  			btn_RegisterSN2.setOnClickListener(btnClickListener);
  			btn_ShareDevice = (Button)findViewById(R.id.btn_ShareDevice);
  			btn_ShareDevice.setOnClickListener(btnClickListener);
  			// This runs during onCreate, so clearing the store happens before onResume reads
  			// getRegisterSuccess.
  			cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
  			cs1.setVerified(m_bVerified);
  			cs1.clearCredentials();
  			cs1.setRegisterSuccess(false);
  			// LOAD_HERMES_INFO must come before GET_HERMES_INFO, which returns the loaded list.
  			// Only index 0 is used here and in Save.
  			hercules_Common.SDK.LOAD_HERMES_INFO();
  			hercules_HermesInfo info = (hercules_HermesInfo) hercules_Common.SDK.GET_HERMES_INFO().get(0);
  			oriPasswprd = info.Pwd;
  			// 抓本機IP
  			Device_Mac = muse_adminActivity2.login_IP;
  			// 設定nameSpace
  			WebServicesApi_hercules.m_strNameSpace = getString(R.string.WSServer);
  			// 設定Preferences
  			prefs = PreferenceManager.getDefaultSharedPreferences(muse_SettingHermesDDS.this);
  			// 自動帶入資料
  			txt_DDSName_hercules.setText(info.RoleName);
  			// Only the exact value "Y" enables the section. Otherwise the name field is disabled
  			// and the search button hidden.
  			if (info.HermesEnable.equals("Y")) {
				chk_useHDDS_hercules.setChecked(true);
				btn_HDDSDevicesSearch_Hercules.setVisibility(View.VISIBLE);
			} else {
				chk_useHDDS_hercules.setChecked(false);
				txt_DDSName_hercules.setEnabled(false);
				btn_HDDSDevicesSearch_Hercules.setVisibility(View.GONE);
			}
			if (info.RoleID == null || info.RoleID.equals("")) {
				// 檢查帳號
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(muse_SettingHermesDDS.this).getAccounts();
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()&& account.type.equals("com.google")) {
					    m_strGoogleAccount = account.name;
						break;
					}
				}
				cs1.setGoogleEmail(m_strGoogleAccount);
			}
		}
  		
  		
  		/**
  		 * Reads the gateway configuration through m_pSetting and fills the Athena section from its
  		 * tags. m_szHmsPwd and szHmsStaticPort are kept for Save_athena.
  		 */
  		private void loadAthena_info(){
  			m_pSetting = ((athena_Setting)getApplicationContext());
  			//Initial UI
  			chk_useHDDS_athena = (CheckBox) findViewById(R.id.chk_EnableDDS_athena);
  			chk_useHDDS_athena.setOnCheckedChangeListener(chkListener);
  			txt_DDSName_athena = (EditText) findViewById(R.id.txt_DDSName_athena);
  			txt_DDSName_athena.addTextChangedListener(new CustomTextWatcher(txt_DDSName_athena));
  			btn_HDDSDevicesSearch_athena = (Button) findViewById(R.id.btn_HDDSDevicesSearch_athena);
  			btn_HDDSDevicesSearch_athena.setOnClickListener(btnClickListener);
  			// 設定nameSpace
  			WebServicesApi_athena.m_strNameSpace = getString(R.string.WSServer);
  			// 設定Preferences
  			prefs = PreferenceManager.getDefaultSharedPreferences(muse_SettingHermesDDS.this);
  			m_pSetting = ((athena_Setting)getApplicationContext());
  	
  			// GetGWConfig fills m_pSetting.m_szGWSetting, which every GetValueByTag call below
  			// reads, so it must run first.
  			m_pSetting.GetGWConfig();
  			String szValue="";
  			if(GetValueByTag("Enable").compareTo("Y")==0)
  			{
  				 chk_useHDDS_athena.setChecked(true);
  				 btn_HDDSDevicesSearch_athena.setVisibility(View.VISIBLE);
  			     szValue=GetValueByTag("DeviceName");
  			     txt_DDSName_athena.setText(szValue);
  			     szValue=GetValueByTag("Password");
  			     m_szHmsPwd=szValue;		
  			     szValue=GetValueByTag("StaticPort");
  			     szHmsStaticPort = szValue;
  			}else{ //No set athena
  				 // When the feature is off, the name and password are still loaded, but the static
  				 // port is forced to "0".
  				 chk_useHDDS_athena.setChecked(false);
  	             txt_DDSName_athena.setEnabled(false);
  	             btn_HDDSDevicesSearch_athena.setVisibility(View.GONE);
  	             szValue=GetValueByTag("DeviceName");
  			     txt_DDSName_athena.setText(szValue);
  			     szValue=GetValueByTag("Password");
  			     m_szHmsPwd=szValue;
  			     szHmsStaticPort = "0";
  		    }
	    }
  		
  		/**
  		 * Hercules save. It writes the enable flag, account, name and hashed password through
  		 * SAVE_HERMES_INFO, keeping EnableStatic and ExternalPort from the stored first entry.
  		 * Success counts one step, or shows the serial number success text in that flow. Failure
  		 * leads to dialog 0.
  		 */
  		private void Save() {
  			// The condition reduces to ticked && !isMailValid. Dialog 3 is shown but does not end
  			// the method.
  			if (chk_useHDDS_hercules.isChecked()&&(!chk_useHDDS_hercules.isChecked()||!isMailValid))
  				bulideDialog(3);
		    // Both the password and the Hercules name must have passed the watcher's character
		    // check.
		    if(isSpecialCharacter01&&isSpecialCharacter03){
			// 存MD5
			    String password_MD5 = "";
			    // The password is hashed only when Hercules is enabled and the password differs
			    // from one fixed literal. Otherwise Pwd is stored as "".
			    if (chk_useHDDS_hercules.isChecked() 
				        && !txt_HDDSpwd.getText().toString().equals("GG14f9k3 70f-"))
				    password_MD5 = hercules_Common.SDK.MD5(txt_HDDSpwd.getText().toString());
            // 如果沒有勾選Enable, 也要把資訊存起來
			    hercules_HermesInfo info = new hercules_HermesInfo();
			    // The info is saved even when disabled, so the account and name stay in the store
			    // with the flag "N".
			    info.HermesEnable = chk_useHDDS_hercules.isChecked() ? "Y" : "N";
			    info.RoleID = txt_HDDSid.getText().toString();
			    info.RoleName = txt_DDSName_hercules.getText().toString();
			    info.Pwd = password_MD5;
			    // EnableStatic and ExternalPort are copied from the stored entry so that saving
			    // from this screen keeps them.
			    hercules_HermesInfo ori = (hercules_HermesInfo) hercules_Common.SDK.GET_HERMES_INFO().get(0);
			    info.EnableStatic = ori.EnableStatic;
			    info.ExternalPort = ori.ExternalPort;
			    if (hercules_Common.SDK.SAVE_HERMES_INFO(info)) {
				    dlgNowNum++;
				    Log.i("Hercules", "dlgNowNum="+dlgNowNum+"dlgMaxNum="+dlgMaxNum+"顯示ok");
				    if(dlgNowNum == dlgMaxNum){
				        if (dlg.isShowing())
					        dlg.dismiss();
				        bulideDialog(1);
				    }else if(save_from_enterSN){
				    	bulideDialog(1);
				    }
			    } else {
			    	bulideDialog(0);
			   }
		   }else{
			    bulideDialog(3);
		   }
		}
	    /**
	     * Dismisses the spinner first, then shows the dialog for the given id, and always returns
	     * null. Ids 0 to 1 cover the Hercules save, 3 to 5 input errors, 6 to 9 the Athena search
	     * and add, 10 to 12 the Athena save, and 13 the commit error list. Ids 0, 1 and 12 close
	     * the screen with RESULT_OK.
	     */
	    protected Dialog bulideDialog(int id) {
		    if (dlg != null && dlg.isShowing())
		        dlg.dismiss();
		    switch (id) {
		        case 0 : // 儲存Hermes設定失敗
			        new AlertDialog.Builder(muse_SettingHermesDDS.this)
					.setIcon(R.drawable.ic_launcher_hercules)
					.setTitle(getString(R.string.cWarning))
					.setMessage(getString(R.string.FuncNetError))	
					.setPositiveButton(getString(R.string.cOK),
							new DialogInterface.OnClickListener() {
					            @Override
						        public void onClick(DialogInterface dialog, int which) {
					            	dialog.dismiss();
					            	setResult(RESULT_OK);
									finish();
					           }	
						   }).show();
		        	break;
		        // In the serial number flow, success_message shows the end date and plan.
		        // Otherwise the generic success text is shown.
		        case 1 : // 儲存Hermes設定成功
		        	if (save_from_enterSN){
		        		new AlertDialog.Builder(muse_SettingHermesDDS.this)
				        .setIcon(R.drawable.ic_information)
				        .setTitle(getString(R.string.cInformation))
				        .setMessage(success_message)
				        .setPositiveButton(getString(R.string.cOK),
						    new DialogInterface.OnClickListener() {
						        @Override
					            public void onClick(DialogInterface dialog, int which) {
							        dialog.dismiss();
							        setResult(RESULT_OK);
							        finish();
						        }	
						    }).show();
		        	}else{
					    new AlertDialog.Builder(muse_SettingHermesDDS.this)
					    .setIcon(R.drawable.ic_information)
					    .setTitle(getString(R.string.cInformation))
					    .setMessage(getString(R.string.FuncSucceed))
					    .setPositiveButton(getString(R.string.cOK),
							    new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
							            dialog.dismiss();
							            setResult(RESULT_OK);
							            finish();
						            }	
						        }).show();
		        	}
				    break;
		        case 2:// 輸入格式錯誤
			        showAlertDialog(getString(R.string.cWarning),
			        getString(R.string.FuncIncorrectValue), R.drawable.ic_launcher_hercules);
		        case 3:// 輸入格式錯誤
			        showAlertDialog(getString(R.string.cWarning),
			    	getString(R.string.FuncIncorrectValue), R.drawable.ic_launcher_hercules);
			        break;
		        case 4 : // 密碼空白
			        showAlertDialog(getString(R.string.cInformation),
			        getString(R.string.lblNoPasswordWarning),
			        android.R.drawable.ic_dialog_info);		
			        break;
		        case 5 : // no according memberID
			        showAlertDialog(getString(R.string.cInformation),
			        getString(R.string.lblNoMemberIDWarning),
			        android.R.drawable.ic_dialog_info);
			
			        break;
			     // Buttons reached through this dialog's OK come back through onCancelListener
			     // when the dialog is cancelled instead.
			     case 6: //Validator失敗
			 	    new AlertDialog.Builder(muse_SettingHermesDDS.this)
					    .setIcon(R.drawable.ic_information)
					    .setTitle(R.string.cInformation)
					    .setOnCancelListener(onCancelListener)
					    .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator_message))
					    .setPositiveButton(android.R.string.ok, 
						    new DialogInterface.OnClickListener() {
						        @Override
							    public void onClick(DialogInterface dialog, int which) {
							        btn_HDDSDevicesSearch_athena.setEnabled(true);
						        }
					    }).show();
					    break;
			     case 7: //member_device_list沒裝置
				    new AlertDialog.Builder(muse_SettingHermesDDS.this)
				        .setIcon(R.drawable.ic_information)
				    	.setTitle(R.string.cInformation)
					    .setMessage(R.string.lblnoDeviceExist)
					    .setOnCancelListener(onCancelListener)
					    .setPositiveButton(android.R.string.ok, 
						    new DialogInterface.OnClickListener() {
						        @Override
					        	public void onClick(DialogInterface dialog, int which) {
						    	   btn_HDDSDevicesSearch_athena.setEnabled(true);
			            		}
						}).show();
						break;
				 // Adds the typed Athena name under the account's local part, stores the returned
				 // device id, and attaches a service plan only when the stored plan id does not
				 // contain "-1". Save_athena runs whatever codes come back.
				 case 8:{//asked to add device	
					new AlertDialog.Builder(muse_SettingHermesDDS.this)
					    .setIcon(R.drawable.ic_information)
					    .setTitle(R.string.cInformation)
					    .setMessage(R.string.lbladdDevice)
					    .setPositiveButton(android.R.string.ok, 
						    new DialogInterface.OnClickListener() {
						        @Override
							    public void onClick(DialogInterface dialog, int which) {
							        String tks[] = txt_HDDSid.getText().toString().split("@");
							        cs1.setAthenaDeviceName(txt_DDSName_athena.getText().toString());
							        WebServicesApi_athena addDevice = new WebServicesApi_athena(muse_SettingHermesDDS.this,"Member_App_AddDevice");
							        Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
							        String strErrorCode = bundle_ws.getString("errorCode");
							        String m_strInternalDeviceID = bundle_ws.getString("deviceId");	
							        cs1.setAthenaDeviceId(m_strInternalDeviceID);
							        if (strErrorCode.equals("I00006")) {
								        Log.i("", "Add device OK.");
								        // The plan id comes from setHerculse, which stores "-1"
								        // unless it found a plan titled with "90 Day-Trial".
								        if(!cs1.getPlanId().trim().toString().contains("-1")){
								    	//Add service
								            WebServicesApi_athena addService = new WebServicesApi_athena(muse_SettingHermesDDS.this,"Member_App_AddService");
								            Bundle bundle_ws2 = addService.webServiceRequest(cs1.getPlanId());
								            String string3 = bundle_ws2.getString("errorCode");
								            if(string3.lastIndexOf("I")!=-1){						 		               
								                Log.i("", "Add service OK.");
								            }
								        }	
								    } 
							        Save_athena();
							    }
								}).setNegativeButton(R.string.btn_Cancle, null).show(); 								
						        break;
						    }
						case 9: //已有相同名稱的裝置
							showAlertDialog(getString(R.string.cInformation),
							getString(R.string.lbltheSameName),
							android.R.drawable.ic_dialog_info);
							break;					
						case 10 : // Athena setting錯誤
							showAlertDialog(getString(R.string.lblWarningTitle),
							getString(R.string.FuncIncorrectValue), R.drawable.ic_launcher_athena);
							break;
						case 11 : // 儲存Athena設定失敗
							showAlertDialog(getString(R.string.lblWarningTitle),
							getString(R.string.lblSaveHermessettingFailedMessage),
							android.R.drawable.ic_dialog_alert);
						    break;
						
						// The Athena success dialog closes the screen with RESULT_OK. Save_athena
						// shows it only once every step has finished.
						case 12 : {// 儲存Athena設定成功
							new AlertDialog.Builder(muse_SettingHermesDDS.this)
							    .setIcon(android.R.drawable.ic_dialog_info)
							    .setTitle(getString(R.string.lblSuccessedTitle))
							    .setMessage(getString(R.string.lblSaveHermessettingOKMessage))
							    .setPositiveButton(getString(R.string.cOK),
									new DialogInterface.OnClickListener() {
									    @Override
										public void onClick(DialogInterface dialog, int which) {
									    dialog.dismiss();
									    setResult(RESULT_OK);
									    finish();
										}
									}).show();
								break;
						}
								// error_msg already ends with a newline for each invalid field, so
								// each field appears on its own line.
								case 13 : // error_msg 錯誤
							showAlertDialog(getString(R.string.cWarning),
							getString(R.string.FuncIncorrectValue)+":\n"+error_msg,
							R.drawable.ic_hermesdds1);
							break;
				    }
			       return null;
		    }
	
    	public boolean isEmailValid(String email) {
           Pattern pattern; 
           Matcher matcher;

           String regExpn = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

           pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
           matcher = pattern.matcher(email);
    	   return matcher.matches();
        }	

		/**
		 * Touching the scroll view hides the soft keyboard on ACTION_DOWN. onTouch returns false
		 * so that the scroll view still scrolls.
		 */
		public class MyOnTouch implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		return pageFlip(v, event);
		}
		public boolean pageFlip(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		Log.d("onTouchEvent", "ACTION_DOWN");
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
    		            keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
    		             InputMethodManager.HIDE_NOT_ALWAYS);
                }	
		break;
		}
		}
		}
		// false leaves the event to the view, so scrolling and taps keep working.
		return false;
		}}

		/**
		 * One watcher per field, chosen by view id after every edit. It updates the validity flags
		 * that commit, Save and Save_athena read, and sets or clears the field's error marker.
		 */
		public class CustomTextWatcher implements TextWatcher { 
		private View m_view = null;
		public CustomTextWatcher(View view) {
		m_view = view;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		switch (m_view.getId()) {
		case R.id.edHermesID:
			    Log.i("檢查","ID檢查");
			    //mail 資料內容
			    isMailValid = isEmailValid(s.toString());
			    if (!isMailValid) {
				   txt_HDDSid.setError(getString(R.string.lblHermesID) +" "+getString(R.string.lblIsNotValid));
				   btn_commit.setVisibility(View.GONE);
			    } else {
				   txt_HDDSid.setError(null);
				   btn_commit.setVisibility(View.VISIBLE);
			   }
		break;
		case R.id.edHermesPWD:
			// A valid password also clears the error markers that a failed commit placed on the
			// device name fields.
			isSpecialCharacter01 = isSpecialCharact(s.toString());
			if(!isSpecialCharacter01){
				txt_HDDSpwd.setError(getString(R.string.strUnAcceptable));
			}else{
				txt_HDDSdev.setError(null);
				if(muse_adminActivity2.athena_login)				
				    txt_DDSName_athena.setError(null);
				if(muse_adminActivity2.hercules_login)
			        txt_DDSName_hercules.setError(null);
			}
		break;
		case R.id.edDevId:
			// The Muse name is checked only for emptiness, and only while its checkbox is ticked.
			if(chk_useHDDS.isChecked()){
			    if(s.toString().equals("")){				    
				    isSpecialCharacter02 = false;
				    txt_HDDSdev.setError(getString(R.string.strUnAcceptable));
			    }else{
			    	isSpecialCharacter02 = true;
				    txt_HDDSdev.setError(null);
			    }
		    }else{
		    	 txt_HDDSdev.setError(null);
		    }
	     break;
		case R.id.txt_DDSName_hercules:
			// The Hercules and Athena names are checked with isSpecialCharact only while their
			// checkbox is ticked. Unticked, the error marker is cleared and the flag keeps its
			// last value.
			if(chk_useHDDS_hercules.isChecked()){
				isSpecialCharacter03 = isSpecialCharact(s.toString());
				if(!isSpecialCharacter03){
					txt_DDSName_hercules.setError(getString(R.string.strUnAcceptable));
				}else{
					txt_DDSName_hercules.setError(null);
				}
			}else{
				txt_DDSName_hercules.setError(null);
			}
		break;
		case R.id.txt_DDSName_athena:
			if(chk_useHDDS_athena.isChecked()){
				isSpecialCharacter04 = isSpecialCharact(s.toString());
				if(!isSpecialCharacter04){
					txt_DDSName_athena.setError(getString(R.string.strUnAcceptable));
				}else{
					txt_DDSName_athena.setError(null);
				}
			}else{
				txt_DDSName_athena.setError(null);
			}
		break;
		default:
		break;
		}
		}
	    }       

	/**
	 * Athena save. It builds a SaveHermesSetting UniMSG and submits it through
	 * m_pSetting.SubmitRequest. Only the exact reply "<UniMSG><Result>OK</Result></UniMSG>" counts
	 * as success, which advances the step counter and shows dialog 12 on the last step. Any other
	 * reply leads to dialog 11.
	 */
	private void Save_athena(){
		Log.i("檢查Save_athena  athena", "in Save_athena");
		// The condition reduces to ticked && !isMailValid and leads to dialog 10.
		if (chk_useHDDS_athena.isChecked() && (!chk_useHDDS_athena.isChecked() || !isMailValid)){
		    if (dlg != null )
		        dlg.dismiss();
		    bulideDialog(10);
		}else if(isSpecialCharacter01&&isSpecialCharacter04){//帳號、密碼不含特殊字元
			// 判斷是否使用混碼, 若密碼和原本的相同，就使用原本混碼後的密碼, 若不同, 就使用MD5編碼
			String szHmsAccount = txt_HDDSid.getText().toString();
			String	szHmsPwd 		= txt_HDDSpwd.getText().toString();
            // A password that still equals m_szDispPwd is sent as the stored m_szHmsPwd from the
            // gateway config. Any other value is sent as its EncodeMD5 hash.
            if(szHmsPwd.compareTo(m_szDispPwd)!=0){
			    szHmsPwd=m_pSetting.EncodeMD5(szHmsPwd);
	        }else{
		        szHmsPwd=m_szHmsPwd;
	        }
            String szHmsDevice	= txt_DDSName_athena.getText().toString();
            // The account and device name are HTML-escaped, while the password hash and static
            // port are inserted as they are. Example shape:
            // <Enable>Y</Enable><Account>…</Account><Password>…</Password><DeviceName>…</DeviceName><StaticPort>0</StaticPort>.
            String szXML = "<UniMSG><Command>SaveHermesSetting</Command><Config><Hermes><Enable>";
            szXML += (chk_useHDDS_athena.isChecked()? "Y" : "N");
            szXML += "</Enable><Account>" + TextUtils.htmlEncode(szHmsAccount) + "</Account>";
            szXML += "<Password>";
            szXML += szHmsPwd + "</Password>";
            szXML += "<DeviceName>" + TextUtils.htmlEncode(szHmsDevice) + "</DeviceName>";
            szXML += "<StaticPort>" + szHmsStaticPort + "</StaticPort>";
            szXML += "</Hermes>";
            szXML += "</Config>";
            szXML += "</UniMSG>";
            String szRet = m_pSetting.SubmitRequest("SaveHermesSetting",szXML);
            
            if(szRet.compareTo("<UniMSG><Result>OK</Result></UniMSG>")!=0){
            	if (dlg != null )
            	    dlg.dismiss();
            	bulideDialog(11);
            }else{
            	if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
		  	    }
	            Log.i("Athena", "dlgNowNum="+dlgNowNum+"dlgMaxNum="+dlgMaxNum+"顯示ok");
	            // The counter is shared with the Muse and Hercules steps, so the success dialog
	            // appears only from whichever step finishes last.
	            dlgNowNum++;
	            if(dlgNowNum == dlgMaxNum){
				   if (dlg.isShowing())
					  dlg.dismiss();
				   bulideDialog(12); 
			    }
	        }
		}else{
		   if (dlg != null )
		       dlg.dismiss(); 
		   bulideDialog(10);
	    }
    }

	/**
	 * Disabled Athena is saved at once with Enable N. Enabled Athena is first validated on the
	 * getDeviceList thread in save mode, whose messageType 6 calls Save_athena.
	 */
	private void setAthena() {
		Log.i("測試", "in setAthena chk_useHDDS_athena.isChecked()="+chk_useHDDS_athena.isChecked());
		if(!chk_useHDDS_athena.isChecked()){
			Save_athena();
		}else if(isSpecialCharacter01&&isSpecialCharacter04){
			// The mode is set before the thread starts, and the commit's spinner stays up until
			// gInnerHandler dismisses it.
			threadEvent = "m_btnSave";
			Thread mThread2 = new Thread(getDeviceList);
            mThread2.start();
		}else{
			bulideDialog(3);
		}
	}
	/**
	 * Returns the text between the first opening tag and the first closing tag of that name in the
	 * gateway config, or "" if either is missing. Example: "<Enable>Y</Enable>" with "Enable"
	 * gives "Y".
	 */
	public String GetValueByTag(String szTag)
    {
    	String szTag1 = "<" + szTag +">";
    	String szTag2 = "</" + szTag +">";
    	int nPos1 = m_pSetting.m_szGWSetting.indexOf(szTag1);
    	int nPos2 = m_pSetting.m_szGWSetting.indexOf(szTag2);
    	if(nPos1!=-1 && nPos2!= -1){
    		return m_pSetting.m_szGWSetting.substring(nPos1+szTag1.length(),nPos2);
    	}else {
    		return "";
    	}
    }
    /**
     * Plain dialog with an OK button that only closes it.
     */
    private void showAlertDialog(String Title, String message, int icon)
	{
		new AlertDialog.Builder(muse_SettingHermesDDS.this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(icon)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
    /**
     * Returns every section to disabled and empty. The Hercules and Athena views are touched only
     * when their login flags show they were bound.
     */
    public void refreshDefault(){
  	  Log.i("", "in refreshDefault");
  	  chk_useHDDS.setChecked(false);	                
      txt_HDDSdev.setText("");
      btn_HDDSDevicesSearch_muse.setVisibility(View.GONE);
      if(muse_adminActivity2.hercules_login){
   	      chk_useHDDS_hercules.setChecked(false);	                
          txt_DDSName_hercules.setEnabled(false);
          btn_HDDSDevicesSearch_Hercules.setVisibility(View.GONE);
          txt_DDSName_hercules.setText("");
      }
      if(muse_adminActivity2.athena_login) {  	    
   	      chk_useHDDS_athena.setChecked(false);	                
          txt_DDSName_athena.setEnabled(false);
          btn_HDDSDevicesSearch_athena.setVisibility(View.GONE);
          txt_DDSName_athena.setText("");
          szHmsStaticPort = "0";
      }
    }
    
    
    /**
     * Serial number registration for Hercules. It requires a password, a non-empty serial and a
     * name of 3 to 40 characters. A Member_SN_Pay plan must have roleType 4 and planPay "0". A
     * listed roleType 4 name is edited and an unlisted name added. Success with I00023 sets
     * save_from_enterSN and calls Save, whose dialog shows the end date and plan and closes the
     * screen.
     */
    private void click_RegisterSN2() {
		if (txt_HDDSpwd.getText().toString().equals("")) {
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null).show();
		}else{
				LayoutInflater factory = LayoutInflater
				    .from(muse_SettingHermesDDS.this);
				final View gcView = factory.inflate(
				    R.layout.muse_activity_register_sn, null);
				final EditText GC_DDSID = (EditText)gcView.findViewById(R.id.txt_DDSID);
				final EditText GC_DDSpwd = (EditText)gcView.findViewById(R.id.txt_DDSPwd);
				final EditText GC_DDSName = (EditText)gcView.findViewById(R.id.txt_DDSName);
				final EditText GC_SN = (EditText)gcView.findViewById(R.id.txt_GreenCardSN);
				GC_DDSID.setText(txt_HDDSid.getText().toString());
				GC_DDSpwd.setText(txt_HDDSpwd.getText().toString());
				GC_DDSName.setText(txt_DDSName_hercules.getText().toString());
				GC_SN.setText(GreenCardSN2);
				// The store gets the screen values now and is overwritten with the dialog's values
				// when OK is pressed.
				cs1.setAccount(txt_HDDSid.getText().toString());
				cs1.setPassword(txt_HDDSpwd.getText().toString());
				cs1.setclientIp(muse_adminActivity2.str_IPAddress);
				btn_RegisterSN2.setEnabled(false);
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				    .setIcon(R.drawable.ic_information)
				    .setTitle(R.string.lblEnterSN)
					.setView(gcView)
					.setCancelable(false)
					.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		        	    // An empty serial number warns and re-enables the button without calling
		        	    // any service.
		        	    if(GC_SN.getText().toString().equals("")){
		        	        new AlertDialog.Builder(muse_SettingHermesDDS.this)
							    .setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lblNoSNWarning)
								.setPositiveButton(R.string.cOK, null).show();
							btn_RegisterSN2.setEnabled(true);
		                }else{
			                GreenCardSN = GC_SN.getText().toString();
							cs1.setGreenCardSN(GreenCardSN);
							cs1.setAccount(GC_DDSID.getText().toString());
							cs1.setPassword(GC_DDSpwd.getText().toString());
								
							if(GC_DDSName.getText().length()>=3&&GC_DDSName.getText().length()<=40){
				                //Check Service Flow 
				                WebServicesApi_hercules DeviceList = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_Device_List");
				                // The member list is fetched before the plan check, even though it
				                // is used only when the plan check passes.
				                Bundle bundleValidator2 = DeviceList.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));

								WebServicesApi_hercules appValidator2 = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_SN_Pay");
			    	            Bundle bundleValidator = appValidator2.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
			    	            String errorCodeValidator = bundleValidator.getString("errorCode");
			    	            if(!errorCodeValidator.equals("I00021")){
			                        new AlertDialog.Builder(muse_SettingHermesDDS.this)
							        .setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this,errorCodeValidator))
									.setPositiveButton(R.string.btnOK, null).show();
			    	            }else{
								String month = bundleValidator.getBundle("plan0").getString("planMonth");
							    String planPay = bundleValidator.getBundle("plan0").getString("planPay");	
							    int role_type = bundleValidator.getInt("roleType");
							    // Only a plan with roleType 4 and planPay "0" is accepted for
							    // Hercules.
							    if(role_type !=4 || !planPay.equals("0")){
							        new AlertDialog.Builder(muse_SettingHermesDDS.this)
									.setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(R.string.lblSNnotHISB)
									.setPositiveButton(R.string.btnOK, null).show();
							    }else{
							    	
								    int total_number = bundleValidator2.getInt("memberCount");
								    String DevName = GC_DDSName.getText().toString();
								    int role_type2 = 1 ;
								    String Oid = "";
								    Boolean isDeviceExist = false;
									// The loop stops at the first name that matches ignoring case,
									// and role_type2 then holds that member's type.
									for (int i = 0; i < total_number; i++) {
										role_type2 = bundleValidator2.getBundle("member" + String.valueOf(i)).getInt("roleType");
										String role_name = bundleValidator2.getBundle("member"+ String.valueOf(i)).getString("roleName");
										if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name))) {
										    isDeviceExist = true;
										    Oid = bundleValidator2.getBundle("member" + String.valueOf(i)).getString("oid");
										    break;
										}
									}
									if(isDeviceExist){
										if(role_type2 == 4){
									    	cs1.setHerculesDeviceId(Oid);
									    	//Change package state
								        	WebServicesApi_hercules appValidator3;
								        	appValidator3 = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_SN_edit");
								        	Bundle bundleValidator1 = appValidator3.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));	 	
								        	String errorCodeValidator3 = bundleValidator1.getString("errorCode");
								        	Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator3);
									          if(!errorCodeValidator3.equals("I00023")){ 
									        	  if((txt_DDSName_hercules.getText().toString().length()>=3)&&(txt_DDSName_hercules.getText().toString().length()<=40)){
									        		  new AlertDialog.Builder(muse_SettingHermesDDS.this)
										              .setIcon(R.drawable.ic_information)
										              .setTitle(R.string.cInformation)
										              .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator3))
										              .setPositiveButton(R.string.btnOK, null).show();
									        	  }else{
										              new AlertDialog.Builder(muse_SettingHermesDDS.this)
										              .setIcon(R.drawable.ic_information)
										              .setTitle(R.string.cInformation)
										              .setMessage(R.string.lblDeviceNameErrorLength)
										              .setPositiveButton(R.string.cOK, null).show();
									              }
							                  }else{
							                	    txt_HDDSid.setText(GC_DDSID.getText().toString());
									                txt_HDDSpwd.setText(GC_DDSpwd.getText().toString());
									                txt_DDSName_hercules.setText(GC_DDSName.getText().toString());
									                success_message = getString(R.string.FuncSucceed) +"\n"
									                                + getString(R.string.lblExpiryDate)+bundleValidator1.getBundle("device0").getString("endDate")+"\n"
									                                + getString(R.string.lblServicePlan)+bundleValidator1.getBundle("device0").getString("servicePlan");
	                                                // Set before Save so that Save shows success_message
	                                                // even though dlgNowNum will not reach dlgMaxNum.
	                                                save_from_enterSN = true;
									                Save();
									              }
											   }else{
										          new AlertDialog.Builder(muse_SettingHermesDDS.this)
									              .setIcon(R.drawable.ic_information)
									              .setTitle(R.string.cInformation)
									              .setMessage(R.string.lbltheSameName)
									              .setPositiveButton(R.string.cOK, null).show();
										       }
								          }else{
									        //Add new device
									       new AlertDialog.Builder(muse_SettingHermesDDS.this)
							               .setIcon(R.drawable.ic_information)
								            .setTitle(R.string.cInformation)
								            .setMessage(R.string.lbladdDevice)
								            .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {							
									      @Override
									      public void onClick(DialogInterface dialog, int which) { 
										      //Add new device
									    	  cs1.setHerculesDeviceName(GC_DDSName.getText().toString());
										      WebServicesApi_hercules appValidator3;
										      // The name is stored before Member_App_SN_add. On
										      // I00023 the screen fields take over the dialog
										      // values and Save runs in serial number mode.
										      appValidator3 = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_SN_add");
										      Bundle bundleValidator5 = appValidator3.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));	
									          String errorCodeValidator5 = bundleValidator5.getString("errorCode");
									          Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator5);
									          if(!errorCodeValidator5.equals("I00023")){ 
										          if((txt_DDSName_hercules.getText().toString().length()>=3)&&(txt_DDSName_hercules.getText().toString().length()<=40)){
										            new AlertDialog.Builder(muse_SettingHermesDDS.this)
										            .setIcon(R.drawable.ic_information)
										            .setTitle(R.string.cInformation)
										            .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator5))
										            .setPositiveButton(R.string.btnOK, null).show(); 	               
										          }else{	
										            new AlertDialog.Builder(muse_SettingHermesDDS.this)
										            .setIcon(R.drawable.ic_information)
										            .setTitle(R.string.cInformation)
										            .setMessage(R.string.lblDeviceNameErrorLength)
										            .setPositiveButton(R.string.cOK, null).show();
										          }
									            }else{	
										            
										            txt_HDDSid.setText(GC_DDSID.getText().toString());
										            txt_HDDSpwd.setText(GC_DDSpwd.getText().toString());
										            txt_DDSName_hercules.setText(GC_DDSName.getText().toString());
										            success_message = getString(R.string.FuncSucceed) +"\n"
				                                              + getString(R.string.lblExpiryDate)+bundleValidator5.getBundle("device0").getString("endDate")+"\n"
				                                              + getString(R.string.lblServicePlan)+bundleValidator5.getBundle("device0").getString("servicePlan");
				                                            save_from_enterSN = true;
				                                            Save();
									             }
			                                 }
		                                     }).setNegativeButton(R.string.cCancel, null).show(); 
							                }
	            	                    }
						            }
						            // Reached once the synchronous checks are done. When the add
						            // confirmation is open, the button is already enabled.
						            btn_RegisterSN2.setEnabled(true);
				    	        }else{
									        new AlertDialog.Builder(muse_SettingHermesDDS.this)
									        .setIcon(R.drawable.ic_information)
									        .setTitle(R.string.cInformation)
									        .setMessage(R.string.lblDeviceNameErrorLength)
									        .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog,int which) {		
									            btn_RegisterSN2.setEnabled(true);
					                        }
								            }).show();
									     }
					                }
					               }
						        }).setNegativeButton(R.string.cCancel,new DialogInterface.OnClickListener(){
							     @Override
							     public void onClick(DialogInterface dialog,int which) {		
							     btn_RegisterSN2.setEnabled(true);
					            }
					        }).show();
			}
	}
    
    /**
     * Opens the share screen for the Hercules device. It needs a password and a name of 3 to 40
     * characters, then validates the account and looks the name up. An unlisted name is added
     * first after confirmation. A listed roleType 4 name is added again to obtain its deviceId.
     * Any other type shows the same-name dialog.
     */
    private void click_ShareDevice() {
		if (txt_HDDSpwd.getText().toString().equals("")) {
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setMessage(R.string.lblNoPasswordWarning)
				.setPositiveButton(R.string.cOK, null).show();
		} else if(txt_DDSName_hercules.getText().toString().length()>=3&&
		           txt_DDSName_hercules.getText().toString().length()<=40){
				// The current screen values go into the store because the validator hashes
				// cs1.getPassword().
				cs1.setAccount(txt_HDDSid.getText().toString());
				cs1.setPassword(txt_HDDSpwd.getText().toString());
				cs1.setclientIp(muse_adminActivity2.str_IPAddress);
				WebServicesApi_hercules appValidator; 
				appValidator = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_Validator");
				Bundle bundleValidator = appValidator.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
				String errorCodeValidator = bundleValidator.getString("errorCode");
				if (errorCodeValidator.equals("I00018")) {
					WebServicesApi_hercules DeviceList = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_Device_List");
				    Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
				    int total_number = bundleDeviceList.getInt("memberCount");
				    String DevName = txt_DDSName_hercules.getText().toString();
				    int role_type = 1 ;
				    Boolean isDeviceExist = false;
					for (int i = 0; i < total_number; i++) {
						role_type = bundleDeviceList.getBundle("member" + String.valueOf(i)).getInt("roleType");
						String role_name = bundleDeviceList.getBundle("member"+ String.valueOf(i)).getString("roleName");
						// Matching ignores case and stops at the first match, leaving role_type as
						// that member's type.
						if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name))) {
							isDeviceExist = true;
							String Oid = bundleDeviceList.getBundle("member" + String.valueOf(i)).getString("oid");
							break;
						}
					}
					if(!isDeviceExist){
						//Add new device
				        new AlertDialog.Builder(muse_SettingHermesDDS.this)
				        .setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lbladdDevice)
						.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {							
						    @Override
						    public void onClick(DialogInterface dialog, int which) { 
						        //Add new device
						    	String tks[] = txt_HDDSid.getText().toString().split("@");
							    cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
						        WebServicesApi_hercules addDevice = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_AddDevice");
						        // The account's local part is sent. The share screen opens only
						        // when the add returns I00006, after the name and new deviceId are
						        // stored.
						        Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
						        String strErrorCode = bundle_ws.getString("errorCode");
						        if (strErrorCode.equals("I00006")) {
								    Log.i("", "Add device OK.");
								    Intent intent = new Intent(muse_SettingHermesDDS.this,hercules_ShareDevices.class);
								    cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
								    cs1.setHerculesDeviceId(bundle_ws.getString("deviceId"));
								    startActivity(intent);
							    }
						    }		
						}).setNegativeButton(R.string.cCancel, null).show();
					   }else{
						   if(role_type == 4){
			                   // For a device that already exists, Member_App_AddDevice is called
			                   // to obtain its deviceId. The share screen opens without checking
			                   // the returned code.
			                   String tks[] = txt_HDDSid.getText().toString().split("@");
						       cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
					           WebServicesApi_hercules addDevice = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_AddDevice");
					           Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
					           Intent intent = new Intent(muse_SettingHermesDDS.this,hercules_ShareDevices.class);
						       cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
						       cs1.setHerculesDeviceId(bundle_ws.getString("deviceId"));
						       startActivity(intent);
						   }else{
							   new AlertDialog.Builder(muse_SettingHermesDDS.this)
							   .setIcon(R.drawable.ic_information)
							   .setTitle(R.string.cInformation)
							   .setMessage(R.string.lbltheSameName)
							   .setPositiveButton(R.string.cOK, null).show();
						   }
					    }
				}else{
						    new AlertDialog.Builder(muse_SettingHermesDDS.this)				              								    
						    .setIcon(R.drawable.ic_information)
						    .setTitle(R.string.cInformation)
						    .setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
						    .setPositiveButton(R.string.btnOK, null).show();
				    }	
		}else{
				    new AlertDialog.Builder(muse_SettingHermesDDS.this)
			        .setIcon(R.drawable.ic_information)
			        .setTitle(R.string.cInformation)
			        .setMessage(R.string.lblDeviceNameErrorLength)
			        .setPositiveButton(R.string.cOK, null).show();
				}
    }
    
    /**
     * Hercules step of the commit, run synchronously on the main thread. Disabled Hercules is
     * saved directly. Enabled Hercules first validates the account and looks up a trial plan. An
     * unlisted name is then added with that plan, a listed roleType 4 name is re-added to refresh
     * its device id, and Save follows both. Any other type shows the same-name dialog.
     */
    private void setHerculse() {
		Log.i("觀察", "in setHerculse,chk_useHDDS_hercules.isChecked()="+chk_useHDDS_hercules.isChecked());
		if(!chk_useHDDS_hercules.isChecked()){
			Save();
		}else{
			// planlist is rebuilt for every commit, while PlanMap keeps entries from earlier
			// commits.
			planlist = new ArrayList<String>();
			cs1.setAccount(txt_HDDSid.getText().toString());
			cs1.setPassword(txt_HDDSpwd.getText().toString());
			cs1.setclientIp(muse_adminActivity2.str_IPAddress);
			WebServicesApi_hercules appValidator = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_Validator");
			Bundle bundleValidator = appValidator.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
			String errorCodeValidator = bundleValidator.getString("errorCode");
			if (errorCodeValidator.equals("I00018")) {
				//Look for the trial plan
				WebServicesApi_hercules appPlan = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_Plan");
				// The plan list is requested with a null argument.
				Bundle bundle = appPlan.webServiceRequest(null);
				int planCount = bundle.getInt("planCount");
				String errorCode = bundle.getString("errorCode");
				if(errorCode.lastIndexOf("I")!=-1 && planCount>0){
					for (int i = 0; i < planCount; i++) {
						Bundle b = bundle.getBundle("plan" + String.valueOf(i));
						planlist.add(b.getString("planTitle"));
						PlanMap.put(b.getString("planTitle"), b.getString("id"));
						// Example: plans "Basic" then "90 Day-Trial" set "-1" on the first pass,
						// then the trial plan's id on the second, and stop. With no trial plan the
						// id stays "-1", which makes the Add service step below skip itself.
						if(b.getString("planTitle").trim().toString().contains("90 Day-Trial")){
							cs1.setPlanId(b.getString("id"));
							break;
						}
						cs1.setPlanId("-1");
						Log.i("觀察", "Set planID to -1.");
					}
				}
				WebServicesApi_hercules DeviceList = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_Device_List");
				Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
				int total_number = bundleDeviceList.getInt("memberCount");
				String DevName = txt_DDSName_hercules.getText().toString();
				int role_type = 1 ;
				Boolean isDeviceExist = false;
				// Matching ignores case and stops at the first match, so role_type is the type of
				// the device that carries this name.
				for (int i = 0; i < total_number; i++) {
					role_type = bundleDeviceList.getBundle("member" + String.valueOf(i)).getInt("roleType");
					String role_name = bundleDeviceList.getBundle("member"+ String.valueOf(i)).getString("roleName");
					if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name))) {
						isDeviceExist = true;
						break;
					}
				}
				if(!isDeviceExist){
					Log.i("觀察", "Set 不存在");
					//Add new device
					String tks[] = txt_HDDSid.getText().toString().split("@");
					cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
					WebServicesApi_hercules addDevice = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_AddDevice");
					Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
					String strErrorCode = bundle_ws.getString("errorCode");
					// The returned deviceId is stored whatever code came back.
					cs1.setHerculesDeviceId(bundle_ws.getString("deviceId"));
					if (strErrorCode.equals("I00006")) {
						Log.i("", "Add device OK.");
						if(!cs1.getPlanId().trim().toString().contains("-1")){
							//Add service
							WebServicesApi_hercules addService = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_AddService");
							Bundle bundle_ws2 = addService.webServiceRequest(cs1.getPlanId());
							if(bundle_ws2.getString("errorCode").lastIndexOf("I")!=-1){
								Log.i("", "Add service OK.");
							}
						}
					}
					// Save runs whether or not the add and the service request succeeded.
					Save();
				}else if(role_type == 4){
					// For an existing roleType 4 name, the add request is repeated only to obtain
					// the internal device id used by later Hercules calls.
					String tks[] = txt_HDDSid.getText().toString().split("@");
					cs1.setHerculesDeviceName(txt_DDSName_hercules.getText().toString());
					WebServicesApi_hercules addDevice = new WebServicesApi_hercules(muse_SettingHermesDDS.this,"Member_App_AddDevice");
					Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
					String m_strInternalDeviceID = bundle_ws.getString("deviceId");
					cs1.setHerculesDeviceId(m_strInternalDeviceID);
					Save();
				}else{
					// The name belongs to another kind of device. The spinner closes, but commit
					// stays disabled.
					if (dlg.isShowing())
						dlg.dismiss();
					new AlertDialog.Builder(muse_SettingHermesDDS.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.lbltheSameName)
					.setPositiveButton(R.string.cOK, null).show();
				}
			}else{// webserver fail
				// A failed validation closes the spinner, re-enables commit and shows the mapped
				// code.
				if (dlg.isShowing())
					dlg.dismiss();
				btn_commit.setEnabled(true);
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
				.setPositiveButton(R.string.btnOK, null).show();
			}
		}
	}

    /**
     * Muse device search. It works like the Hercules search, but with WebServicesApi and roleType
     * 3, and fills txt_HDDSdev with the chosen name.
     */
    private void click_HDDSDevicesSearch_Muse() {
		if (txt_HDDSpwd.getText().toString().equals("")) {
			new AlertDialog.Builder(muse_SettingHermesDDS.this)
			.setIcon(R.drawable.ic_information)
			.setTitle(R.string.cInformation)
			.setMessage(R.string.lblNoPasswordWarning)
			.setPositiveButton(R.string.cOK, null).show();
		} else {
			// The button stays disabled until a dialog below is confirmed or cancelled.
			btn_HDDSDevicesSearch_muse.setEnabled(false);
			cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
			cs1.setAccount(txt_HDDSid.getText().toString());
			cs1.setPassword(txt_HDDSpwd.getText().toString());
			List<String> devList = new ArrayList<String>();
			cs1.setAccount(txt_HDDSid.getText().toString());
			cs1.setPassword(txt_HDDSpwd.getText().toString());
			cs1.setclientIp(muse_adminActivity2.str_IPAddress);
			WebServicesApi appValidator = new WebServicesApi(muse_SettingHermesDDS.this,"Member_Validator");
			Bundle bundleValidator = appValidator.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
			String errorCodeValidator = bundleValidator.getString("errorCode");
			if (errorCodeValidator.equals("I00018")) {
				WebServicesApi memberDevices = new WebServicesApi(muse_SettingHermesDDS.this,"Member_Device_List");
				Bundle devicesBundle = memberDevices.webServiceRequest(hercules_Common.SDK.MD5(cs1.getPassword()));
				int total_number = devicesBundle.getInt("memberCount");
				Boolean isDeviceExist = false;
				for (int i = 0; i < total_number; i++) {
					int role_type = devicesBundle.getBundle("member" + String.valueOf(i)).getInt("roleType");
					String role_name = devicesBundle.getBundle("member" + String.valueOf(i)).getString("roleName");
					// roleType 3 members are offered in list order.
					if (role_type==3) {
						devList.add(role_name);
						isDeviceExist = true;
					}
				}
				if (isDeviceExist) {
					String[] devicelist_tmp = new String[devList.size()];
					for (int j = 0; j < devList.size(); j++) {
						devicelist_tmp[j] = devList.get(j);
					}
					which_device = 0;
					new AlertDialog.Builder(muse_SettingHermesDDS.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setCancelable(false)
					.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							txt_HDDSdev.setText(devicelist_tmp[which_device]);
							btn_HDDSDevicesSearch_muse.setEnabled(true);
						}
					}).setSingleChoiceItems(devicelist_tmp, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							which_device = which;
							txt_HDDSdev.setText(devicelist_tmp[which]);
							btn_HDDSDevicesSearch_muse.setEnabled(true);
						}
					}).show();
				} else {
					new AlertDialog.Builder(muse_SettingHermesDDS.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.lblnoDeviceExist)
					.setOnCancelListener(onCancelListener)
					.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							btn_HDDSDevicesSearch_muse.setEnabled(true);
						}
					}).show();
				}
			} else {// webserver fail
				new AlertDialog.Builder(muse_SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.cInformation)
				.setOnCancelListener(onCancelListener)
				.setMessage(ErrorMapping.getErrorCodeString(muse_SettingHermesDDS.this, errorCodeValidator))
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btn_HDDSDevicesSearch_muse.setEnabled(true);
					}
				}).show();
			}
		}
	}

    /**
     * One-key registration dialog for all three products, opened when the box reports a serial
     * number. A new dialog is built only if none is showing. The OK handler checks every field
     * locally, then a background thread rejects names already on the account and sends the serial
     * to Package_SN_Service. handler finishes the flow.
     */
    private void one_key_register() {
		if (one_key_reg == null || !one_key_reg.isShowing()) {
			// This layout differs from the one the manual registration dialogs inflate. Its serial
			// input row is hidden below because the serial comes from the box.
			View gcView = LayoutInflater.from(muse_SettingHermesDDS.this).inflate(R.layout.activity_register_sn, null);
			GC_DDSID = (EditText)gcView.findViewById(R.id.txt_DDSID);
			GC_DDSpwd = (EditText)gcView.findViewById(R.id.txt_DDSPwd);
			final EditText GC_DDSName_Muse = (EditText)gcView.findViewById(R.id.txt_DDSName);
			final EditText GC_DDSName_Hercules = (EditText)gcView.findViewById(R.id.txt_DDS_Hercules);
			final EditText GC_DDSName_Athena = (EditText)gcView.findViewById(R.id.txt_DDS_athena);
			TextView GC_RegisterDDS = (TextView)gcView.findViewById(R.id.txt_Register_DDS);
			LinearLayout layout_input_sn = (LinearLayout)gcView.findViewById(R.id.input_SN);
			GC_DDSID.setText(txt_HDDSid.getText().toString());
			GC_DDSpwd.setText(txt_HDDSpwd.getText().toString());
			GC_DDSName_Muse.setText(txt_HDDSdev.getText().toString());
			GC_DDSName_Hercules.setText(txt_DDSName_hercules.getText().toString());
			GC_DDSName_Athena.setText(txt_DDSName_athena.getText().toString());
			// The serial number is not typed here; sn_one_key_registration is used instead.
			layout_input_sn.setVisibility(View.GONE);
			GC_RegisterDDS.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(muse_SettingHermesDDS.this, muse_Login_google.class);
					startActivity(intent);
				}
			});
			// The client IP for this flow comes from getLocalIpV4Address rather than from the DHCP
			// value used by commit.
			cs1 = SharedPreferencesCredentialStore.getInstance(prefs);
			cs1.setclientIp(getLocalIpV4Address());
			one_key_reg = new AlertDialog.Builder(muse_SettingHermesDDS.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.lblRegisterForBox)
			.setView(gcView)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
			// The dialog must be shown before getButton returns its positive button. Replacing
			// that button's listener keeps the dialog open on invalid input.
			one_key_reg.show();
			// replace the OK handler so the dialog stays open while the input is invalid
			one_key_reg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The credentials and all three names are stored as soon as none is empty,
					// even if a later length or duplicate check fails.
					if (!GC_DDSID.getText().toString().equals("")
							&& !GC_DDSpwd.getText().toString().equals("")
							&& !GC_DDSName_Muse.getText().toString().equals("")
							&& !GC_DDSName_Hercules.getText().toString().equals("")
							&& !GC_DDSName_Athena.getText().toString().equals("")) {
						cs1.setAccount(GC_DDSID.getText().toString());
						cs1.setPassword(GC_DDSpwd.getText().toString());
						cs1.setMD5Password(hercules_Common.SDK.MD5(cs1.getPassword()));
						cs1.setDeviceName(GC_DDSName_Muse.getText().toString());
						cs1.setHerculesDeviceName(GC_DDSName_Hercules.getText().toString());
						cs1.setAthenaDeviceName(GC_DDSName_Athena.getText().toString());
						cs1.setMacAddress(mac_one_key_registration);
						// Each name must be 3 to 40 characters long, inclusive.
						if (GC_DDSName_Muse.getText().length()>=3 && GC_DDSName_Muse.getText().length()<=40) {
							if (GC_DDSName_Hercules.getText().length()>=3 && GC_DDSName_Hercules.getText().length()<=40) {
								if (GC_DDSName_Athena.getText().length()>=3 && GC_DDSName_Athena.getText().length()<=40) {
									// The three names must be pairwise different. This comparison
									// is case-sensitive, while the account check below ignores
									// case.
									if (!GC_DDSName_Muse.getText().toString().equals(GC_DDSName_Hercules.getText().toString())
											&& !GC_DDSName_Muse.getText().toString().equals(GC_DDSName_Athena.getText().toString())
											&& !GC_DDSName_Hercules.getText().toString().equals(GC_DDSName_Athena.getText().toString())) {
										// The loading dialog is shown before the thread starts.
										// Every failure path below and handler's failure branches
										// dismiss it.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (!m_progressDialogLoading.isShowing()) {
													m_progressDialogLoading.show();
												}
											}
										});
										Thread m_Thread = new Thread(new Runnable() {
											@Override
											public void run() {
												//Check that none of the names is already in use
												WebServicesApi deviceApi = new WebServicesApi(muse_SettingHermesDDS.this, "Member_Device_List");
												Bundle deviceBundle = deviceApi.webServiceRequest(cs1.getMD5Password());
												// For each member on the account, the Muse, Hercules
												// and Athena names are each compared ignoring case.
												// The first hit shows "<name> already exists" and
												// ends the thread without registering.
												for (int i = 0; i < deviceBundle.getInt("memberCount"); i++) {
													String device_in_list = deviceBundle.getBundle("member" + String.valueOf(i)).getString("roleName");
													if (GC_DDSName_Muse.getText().toString().equalsIgnoreCase(device_in_list)) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (m_progressDialogLoading.isShowing()) {
																	m_progressDialogLoading.dismiss();
																}
																new AlertDialog.Builder(muse_SettingHermesDDS.this)
																.setIcon(android.R.drawable.ic_dialog_info)
																.setTitle(R.string.cInformation)
																.setMessage(GC_DDSName_Muse.getText().toString() + getString(R.string.lbldeviceNameExist))
																.setPositiveButton(android.R.string.ok, null).show();
															}
														});
														return;
													}
													if (GC_DDSName_Hercules.getText().toString().equalsIgnoreCase(device_in_list)) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (m_progressDialogLoading.isShowing()) {
																	m_progressDialogLoading.dismiss();
																}
																new AlertDialog.Builder(muse_SettingHermesDDS.this)
																.setIcon(android.R.drawable.ic_dialog_info)
																.setTitle(R.string.cInformation)
																.setMessage(GC_DDSName_Hercules.getText().toString() + getString(R.string.lbldeviceNameExist))
																.setPositiveButton(android.R.string.ok, null).show();
															}
														});
														return;
													}
													if (GC_DDSName_Athena.getText().toString().equalsIgnoreCase(device_in_list)) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (m_progressDialogLoading.isShowing()) {
																	m_progressDialogLoading.dismiss();
																}
																new AlertDialog.Builder(muse_SettingHermesDDS.this)
																.setIcon(android.R.drawable.ic_dialog_info)
																.setTitle(R.string.cInformation)
																.setMessage(GC_DDSName_Athena.getText().toString() + getString(R.string.lbldeviceNameExist))
																.setPositiveButton(android.R.string.ok, null).show();
															}
														});
														return;
													}
												}
												// Only when no name is taken is the serial sent. The
												// result reaches handler as what 1, which stores the
												// device ids and continues with
												// Package_SNDevice_Modify.
												WebServicesApi snServicesApi = new WebServicesApi(muse_SettingHermesDDS.this, "Package_SN_Service");
												Bundle bundleValidator = snServicesApi.webServiceRequest(sn_one_key_registration);
												Message msg = handler.obtainMessage();
												msg.what = 1;
												msg.setData(bundleValidator);
												handler.sendMessage(msg);
												// The registration dialog is closed from the main
												// thread only after the result has been posted.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (one_key_reg.isShowing()) {
															one_key_reg.dismiss();
														}
													}
												});
											}
										});
										m_Thread.start();
									} else {
										new AlertDialog.Builder(muse_SettingHermesDDS.this)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setTitle(R.string.cInformation)
										.setMessage(R.string.lblDeviceNameDuplicate)
										.setPositiveButton(R.string.cOK, null).show();
									}
								} else {
									new AlertDialog.Builder(muse_SettingHermesDDS.this)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(R.string.cInformation)
									.setMessage(R.string.lblDeviceNameErrorLength)
									.setPositiveButton(R.string.cOK, null).show();
								}
							} else {
								new AlertDialog.Builder(muse_SettingHermesDDS.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lblDeviceNameErrorLength)
								.setPositiveButton(R.string.cOK, null).show();
							}
						} else {
							new AlertDialog.Builder(muse_SettingHermesDDS.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.cInformation)
							.setMessage(R.string.lblDeviceNameErrorLength)
							.setPositiveButton(R.string.cOK, null).show();
						}
					} else {
						new AlertDialog.Builder(muse_SettingHermesDDS.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblHaveBlank)
						.setPositiveButton(android.R.string.ok, null).show();
					}
				}
			});
		}
	}

    /**
     * Returns the phone's IPv4 address for the active network type. Wifi uses WifiManager's
     * address formatted as dotted decimal. Mobile and ethernet use the first non-loopback IPv4
     * address of any interface. A SocketException returns an error string, and any other type or
     * no match returns null.
     */
    public String getLocalIpV4Address() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		Log.d("NetworkType", info.getTypeName());
		// The type name is compared ignoring case against "wifi", "mobile" and "ethernet".
		if (info.getTypeName().equalsIgnoreCase("wifi")) {
			Log.d("NetworkType", "get in wifi");
			WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			Log.d("WIFI", Formatter.formatIpAddress(myWifiInfo.getIpAddress()));
			return Formatter.formatIpAddress(myWifiInfo.getIpAddress());
		} else if (info.getTypeName().equalsIgnoreCase("mobile")) {
			Log.d("NetworkType", "get in moblile");
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface intface = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intface.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddr = enumIpAddr.nextElement();
						// Loopback addresses are skipped, and isIPv4Address leaves out IPv6
						// entries of the same interface.
						if (!inetAddr.isLoopbackAddress()) {
							String sAddr = inetAddr.getHostAddress();
							if (InetAddressUtils.isIPv4Address(sAddr)) {
								Log.d("Mobile", inetAddr.getHostAddress());
								return inetAddr.getHostAddress();
							}
						}
					}
				}
			} catch (SocketException e) {
				return "ERROR Obtaining Mobile IP";
			}
		} else if (info.getTypeName().equalsIgnoreCase("ethernet")) {
			Log.d("NetworkType", "get in ethernet");
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
							return inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (SocketException e) {
				return "ERROR Obtaining ETHERNET IP";
			}
		}
		// Reached for other network types or when no interface has a non-loopback IPv4 address.
		return null;
	}
  		
}
