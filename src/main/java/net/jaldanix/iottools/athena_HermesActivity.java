/*
 * An Android screen for viewing and changing the gateway's Hermes settings: the enable flag,
 * account, password, device name and optional static port. onCreate fills the form from the
 * gateway configuration held by the shared athena_Setting application object. Text watchers and
 * checkbox listeners keep a set of validity flags current as the user edits. Save and device
 * search both start the getDeviceList worker thread, which validates the member with a web service
 * and reports back through gInnerHandler. On the UI thread, that handler either shows a device
 * picker or calls Save, which sends a SaveHermesSetting XML request and shows the outcome in a
 * dialog.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi_athena;
import net.jaldanix.store.SharedPreferencesCredentialStore_athena;

public class athena_HermesActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled by the worker with the names of entries whose roleType is 9, then read on the UI
	 * thread to build the device picker; it is replaced with a new list on every worker run.
	 */
	private List<String>  devList;
	private List<String>  planlist;
	/**
	 * Index of the device currently chosen in the picker; reset to 0 each time the picker opens,
	 * so pressing OK with no choice uses the first name.
	 */
	private int which_device = 0; 
	/**
	 * Password exactly as stored in the gateway configuration, resent unchanged by Save when the
	 * user has not edited the password field.
	 */
	private String m_szHmsPwd;
	/**
	 * Text put into the password field in place of the real password; Save compares the field
	 * against it to decide whether the user typed a new password.
	 */
	static String m_szDispPwd = "";
	private String m_szSysConfig;
	private HashMap<String,String> PlanMap = new HashMap<String, String>();
	private Button m_btnSave;
	private CheckBox m_chkEnableHermes;
	private CheckBox m_chkEnableStaticPor;
	private EditText m_txtHmsAccount;
	private EditText m_txtHmsPwd;
	private EditText m_txtHmsDevice;
	private EditText m_txtHmsStaticPort;
	private SharedPreferences prefs;
	private SharedPreferences m_share;
	private athena_Setting		m_pSetting;
	private String szEnableHermes;
	private ProgressDialog m_progressDialogSearching;
	private ProgressDialog m_SaveprogressDialogSearching;
	/**
	 * Set to true only by chkUIInputIsNotNull when every check passes with Hermes enabled; onClick
	 * reads it to decide whether to start the save worker.
	 */
	private boolean continueProcess=false;
	private Button   m_btn_HDDSDevicesSearch;
	/**
	 * Orientation requested on the first configuration change and requested again on every later
	 * change; -1 means none has been chosen yet.
	 */
	private int m_nOrientation 				= -1;
	private ImageView m_IVback;
	private ImageView m_IV_Iclauncher;
	private TextView  m_lblapp_name;
	private String oriPasswprd="";
	private boolean can=false;
	/**
	 * Validity flags kept up to date by CustomTextWatcher and chkListener and checked together in
	 * Save; the two special-character flags cover the password and device fields.
	 */
	private  boolean isMailValid = true;
	private  boolean isPortValid = false;
	private  boolean isSpecialCharacter01 = true;
	private  boolean isSpecialCharacter02 = true;
	/**
	 * Error code from a failed member validation, kept so that dialog 5 can map it to a message.
	 */
	private String errorCodeValidator_message;
	/**
	 * Tells the shared getDeviceList worker which button started it, either
	 * "m_btn_HDDSDevicesSearch" or "m_btnSave"; it must be set before the thread starts.
	 */
	private String threadEvent;
	/**
	 * Builds the form and fills it from the gateway configuration. The cast of the application
	 * context requires the app's Application class to be athena_Setting, otherwise it throws
	 * ClassCastException. GetGWConfig is called before any GetValueByTag lookup, since those
	 * lookups read m_pSetting.m_szGWSetting. The checkbox listener is attached before the saved
	 * state is applied. setChecked(true) therefore runs chkListener, which clears the password and
	 * sets the port to "0", and the setText calls that come after it restore the stored values
	 * over those resets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.athena_activity_hermes);
		setTitle(R.string.app_name);
	
		// Sets the static namespace from a string resource before any WebServicesApi_athena
		// instance is created by this screen.
		WebServicesApi_athena.m_strNameSpace=getString(R.string.WSServer);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_pSetting = (athena_Setting) getApplicationContext();

		m_btnSave = (Button)this.findViewById(R.id.button1);
		m_btnSave.setOnClickListener( this );

		m_btn_HDDSDevicesSearch=(Button)findViewById(R.id.btn_HDDSDevicesSearch);
		m_btn_HDDSDevicesSearch.setOnClickListener( this );
		
		SharedPreferencesCredentialStore_athena.getInstance(prefs);
		m_txtHmsAccount = (EditText)this.findViewById(R.id.editUserName2);
		m_txtHmsAccount.addTextChangedListener(new CustomTextWatcher(m_txtHmsAccount));
		
		m_txtHmsPwd = (EditText)this.findViewById(R.id.editText2);
		m_txtHmsPwd.addTextChangedListener(new CustomTextWatcher(m_txtHmsPwd));
		
		m_txtHmsDevice = (EditText)this.findViewById(R.id.editText3);
		m_txtHmsDevice.addTextChangedListener(new CustomTextWatcher(m_txtHmsDevice));
		
		m_txtHmsStaticPort = (EditText)this.findViewById(R.id.editText4);
		m_txtHmsStaticPort.addTextChangedListener(new CustomTextWatcher(m_txtHmsStaticPort));
		
		m_chkEnableHermes = (CheckBox)this.findViewById(R.id.checkBox1);
		m_chkEnableStaticPor = (CheckBox)this.findViewById(R.id.chk_StaticPortEnable);
		
		m_chkEnableHermes.setOnCheckedChangeListener(chkListener);
		m_chkEnableStaticPor.setOnCheckedChangeListener(chkListener);
		m_pSetting.GetGWConfig();
			
		m_IVback = (ImageView) findViewById(R.id.IVback);
		m_IV_Iclauncher = (ImageView) findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView) findViewById(R.id.lblapp_name);
		
		m_IVback.setOnClickListener(this);
		m_IV_Iclauncher.setOnClickListener(this);
		m_lblapp_name.setOnClickListener(this);
			
		String szValue;
		if(GetValueByTag("Enable").compareTo("Y") == 0)	{
			m_chkEnableHermes.setChecked(true);
			szValue = GetValueByTag("Account");
			m_txtHmsAccount.setText(szValue);
			szValue = GetValueByTag("Password");
			m_szHmsPwd = szValue;
			// The field shows m_szDispPwd and not the stored password, which stays only in
			// m_szHmsPwd.
			m_txtHmsPwd.setText(m_szDispPwd);
			szValue = GetValueByTag("DeviceName");
			m_txtHmsDevice.setText(szValue);
			szValue = GetValueByTag("StaticPort");	
			m_txtHmsStaticPort.setText(szValue);
			// A stored port of "0" or an empty one means the static port is off, so the checkbox
			// is left unchecked and the field stays disabled.
			if(szValue.equals("0")|| szValue.equals(""))	{
				m_chkEnableStaticPor.setChecked(false);
				m_txtHmsStaticPort.setEnabled(false);	
			}
			else	{
				isPortValid = true;
				m_chkEnableStaticPor.setChecked(true);	
				m_txtHmsStaticPort.setEnabled(true);	
				m_chkEnableStaticPor.setEnabled(true);	
			}
		}
		else	{
			// The Hermes checkbox starts unchecked, so this setChecked(false) does not change its
			// state and chkListener does not run; each control is therefore disabled here by hand.
			m_chkEnableHermes.setChecked(false);
			m_txtHmsAccount.setEnabled(false);
			m_txtHmsPwd.setEnabled(false);
			m_txtHmsDevice.setEnabled(false);
			m_chkEnableStaticPor.setChecked(false);	
			m_chkEnableStaticPor.setEnabled( false );	
			m_txtHmsStaticPort.setEnabled(false);	
			m_btn_HDDSDevicesSearch.setVisibility(View.GONE);
			
			szValue = GetValueByTag("Account");
			m_txtHmsAccount.setText(szValue);
			szValue = GetValueByTag("Password");
			m_szHmsPwd = szValue;
			m_txtHmsPwd.setText(m_szDispPwd);
			szValue = GetValueByTag("DeviceName");
			m_txtHmsDevice.setText(szValue);
			// With Hermes off, the port field is shown as "0" whatever the stored StaticPort is.
			m_txtHmsStaticPort.setText("0");
		}
		
	}
	
	/**
	 * On the first change, asks for the orientation opposite to the one the resources now report;
	 * landscape leads to a portrait request and portrait to a landscape request. Later changes
	 * request that same saved value again. If the first report is neither landscape nor portrait,
	 * -1 is passed to setRequestedOrientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)	
	{
		super.onConfigurationChanged(newConfig);
	    // 檢查螢幕方向
		if (m_nOrientation == -1)	{
	        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)	{
	        	m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        }				
	        else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	}
		}
		setRequestedOrientation(m_nOrientation);
	}
	
	/**
	 * Back without key repeat sets result code 10 with an empty intent and finishes, the same as
	 * the back icon, launcher icon and title in onClick.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 		{
        if (keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0) 		{
        	Intent intent = new Intent();
    		this.setResult(10, intent);
    		finish();
        }    
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Adds a single menu item with id 1, which onOptionsItemSelected maps to the version dialog,
	 * bulideDialog(1).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		try {
			menu.add(	0, 1, 0,  getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);
		} 		
		catch (Exception e) 		{
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 		{
	        case 1:
	        		bulideDialog(1);
	                break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Routes clicks. Save runs chkUIInputIsNotNull and starts the worker only when that sets
	 * continueProcess. The three header views close the screen with result 10. Device search needs
	 * a password and an account; it then shows a non-cancelable spinner, disables the search
	 * button and starts the same worker with threadEvent set for search.
	 */
	@Override
	public void onClick(View arg0) {
		
		if(arg0 == m_btnSave)		{
			// Reset before each check, so that a value left by an earlier click cannot let a
			// failed check go on to the worker.
			szEnableHermes = "";
			continueProcess = false;
			chkUIInputIsNotNull();
			if(continueProcess)		{						
				threadEvent = "m_btnSave";
				m_progressDialogSearching = new ProgressDialog(athena_HermesActivity.this);
				m_progressDialogSearching.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_progressDialogSearching.setMessage(getString(R.string.SaveHermes));
				m_progressDialogSearching.setMax(100);
				m_progressDialogSearching.setCancelable(false);
				m_progressDialogSearching.show();
				Thread mThread2 = new Thread(getDeviceList);
				mThread2.start();
			}
		}
		else if (arg0 == m_IVback || arg0 == m_IV_Iclauncher || arg0 == m_lblapp_name )		{
			Intent intent = new Intent();
			athena_HermesActivity.this.setResult(10, intent);
			finish();
		}
		else if (arg0 == m_btn_HDDSDevicesSearch)		{
			String strMemberPSW  = m_txtHmsPwd.getText().toString();
			if(strMemberPSW.equals("") )	{
				bulideDialog(4);
			}
			else if(m_txtHmsAccount.getText().toString().equals(""))	{
				bulideDialog(7);
			}
			else	{
				// 取得裝置清單
				m_progressDialogSearching = new ProgressDialog(athena_HermesActivity.this);
				m_progressDialogSearching.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_progressDialogSearching.setMessage(getString(R.string.lbl_Searching));
				m_progressDialogSearching.setMax(100);
				m_progressDialogSearching.setCancelable(false);
				m_progressDialogSearching.show();
				// The search button stays disabled until dialog 5, dialog 6 or the device picker
				// enables it again.
				m_btn_HDDSDevicesSearch.setEnabled(false);
				threadEvent = "m_btn_HDDSDevicesSearch";
				Thread mThread1 = new Thread(getDeviceList);
				mThread1.start();	
			}			
		}
	}
	
	/**
	 * Sends a fixed GetAFSSConfig request through m_pSetting and keeps the raw reply in
	 * m_szSysConfig.
	 */
	public void GetAFSSConfig()	{
		m_szSysConfig = m_pSetting.SubmitRequest("GetAFSSConfig", "<UniMSG><Command>GetAFSSConfig</Command></UniMSG>");
	}
	
	/**
	 * Returns the text between the first <tag> and the first </tag> in m_pSetting.m_szGWSetting,
	 * or "" if either one is missing. For example, with "<Hermes><Enable>Y</Enable></Hermes>", the
	 * tag "Enable" gives nPos1 = 8, the start becomes 8 + 8 = 16, and the result is "Y".
	 */
	public String GetValueByTag(String szTag)	{
		int nPos1, nPos2;
		String szTag1 = "<" + szTag + ">";
		String szTag2 = "</" + szTag + ">";
		nPos1 = m_pSetting.m_szGWSetting.indexOf(szTag1);
		nPos2 = m_pSetting.m_szGWSetting.indexOf(szTag2);
		if(nPos1 != -1 && nPos2 != -1)
			 return m_pSetting.m_szGWSetting.substring(nPos1 + szTag1.length(), nPos2);
		else
			 return "";
	}
	
	/**
	 * Shows the dialog for a numeric id and always returns null. Any open progress spinner is
	 * dismissed first so the dialog is not hidden behind it. Most ids go through showAlertDialog
	 * with an OK button; ids 5, 6 and 11 build their own dialogs with extra actions.
	 */
	protected Dialog bulideDialog(int id) 	{
		if(m_progressDialogSearching!= null )	{
			if(m_progressDialogSearching.isShowing())	{
				m_progressDialogSearching.dismiss();
				Log.i("test","bulideDialog 結束m_progressDialogSearching");
			}
		}
		
		switch(id)	{
			
			case 1:
				Log.i("test","in bulideDialog 1");
				try 	{
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					final int versionCode = packageInfo.versionCode;
					final String myVerName = packageInfo.versionName;
			
					showAlertDialog(
							getString(R.string.app_name),
							getString(R.string.lblVersion) + " " +
							myVerName + "\n\n" +   //version
							getString(R.string.lblCopyright)
							,
							R.drawable.ic_launcher);
				}
				catch (Exception e)		{				
				}
				break;				

			case 2:
				Log.i("test","in bulideDialog 2");
				showAlertDialog(
						getString(R.string.lblWarningTitle),
						getString(R.string.lblSaveHermessettingFailedMessage), 
							android.R.drawable.ic_dialog_alert);
				break;	

			case 3:
				Log.i("test","in bulideDialog 3");
				showAlertDialog(
						getString(R.string.lblSuccessedTitle),
						getString(R.string.lblSaveHermessettingOKMessage),
							android.R.drawable.ic_dialog_info);
				break;	

			case 4:
				Log.i("test","in bulideDialog 4");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblNoPasswordWarning), 
							android.R.drawable.ic_dialog_info);
				break;	

			case 5:
				Log.i("test","in bulideDialog 5");
				
				 // Login-failure dialog. The message comes from ErrorMapping for the saved code,
				 // and both OK and cancel enable the search button again.
				 new AlertDialog.Builder(athena_HermesActivity.this)
				 .setIcon(R.drawable.ic_information)
		         .setTitle(R.string.cInformation)
		         .setOnCancelListener(onCancelListener)
		         .setMessage( ErrorMapping.getErrorCodeString(athena_HermesActivity.this,errorCodeValidator_message))
		         .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
		                    public  void onClick(DialogInterface dialog, int whichButton) {
		            			m_btn_HDDSDevicesSearch.setEnabled(true);
		                    }
		         }).show();
		         
				break;	
			
			case 6:
				Log.i("test","in bulideDialog 6");
				
				 // No-device dialog. OK and cancel both enable the search button again, the same
				 // as in case 5.
				 new AlertDialog.Builder(athena_HermesActivity.this)
				 .setIcon(R.drawable.ic_information)
		         .setTitle(R.string.cInformation)
		         .setMessage(R.string.lblnoDeviceExist)
		         .setOnCancelListener(onCancelListener)
		         .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
		                    public  void onClick(DialogInterface dialog, int whichButton) {

		            			m_btn_HDDSDevicesSearch.setEnabled(true);
		                    }
		         }).show();

				break;	

			case 7:
				Log.i("test","in bulideDialog 7");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblNoMemberIDWarning), 
							android.R.drawable.ic_dialog_info);
				break;	

			case 8:
				Log.i("test","in bulideDialog 8");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblNoDeviceWarning),
							android.R.drawable.ic_dialog_info);
				break;	

			case 9:
				Log.i("test","in bulideDialog 9");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblNoStaticPortWarning), 
							android.R.drawable.ic_dialog_info);
				break;		
	
			case 10:
				Log.i("test","in bulideDialog 10");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblPortIsNotValid), 
							android.R.drawable.ic_dialog_info);
				break;		
		
			case 11:
				Log.i("test","in bulideDialog 11");
				
				     // Confirmation dialog. On OK it registers the device, may add a service plan,
				     // and then always calls Save, whatever the web service answers. Cancel only
				     // closes the dialog.
				     new AlertDialog.Builder(athena_HermesActivity.this)
				     .setIcon(R.drawable.ic_information)
					 .setTitle(R.string.cInformation)
					 .setMessage(R.string.lbladdDevice)
					 .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
					                    public  void onClick(DialogInterface dialog, int whichButton) {
					                    	  String m_strInternalDeviceID;
					                    	  
					                    	  SharedPreferencesCredentialStore_athena cs1 = SharedPreferencesCredentialStore_athena.getInstance(prefs);
						                      
					                    	  String[] tks = m_txtHmsAccount.getText().toString().split("@");
					                    	  cs1.setDeviceName(m_txtHmsDevice.getText().toString());
					               	 		 	WebServicesApi_athena addDevice = new WebServicesApi_athena(athena_HermesActivity.this,"Member_App_AddDevice");
					               	 		 	Bundle bundle_ws=addDevice.webServiceRequest(tks[0]);
					    					 	String strErrorCode = bundle_ws.getString("errorCode");
					    					 	m_strInternalDeviceID = bundle_ws.getString("deviceId");
					    					 	cs1.setDeviceId(m_strInternalDeviceID);
					    					 	// The plan is added only when the AddDevice reply
					    					 	// code is I00006 and the stored plan id does not
					    					 	// contain "-1". Any reply code that contains an "I"
					    					 	// is then logged as success.
					    					 	if(strErrorCode.equals("I00006"))	{
					    					 		Log.i("","Add device OK.");
					    					 		if(!cs1.getPlanId().trim().toString().contains("-1"))	{
					    					 				WebServicesApi_athena addService = new WebServicesApi_athena(athena_HermesActivity.this,"Member_App_AddService");
					    					 				Bundle bundle_Service = addService.webServiceRequest(cs1.getPlanId());
					    					 				String str = bundle_Service.getString("errorCode");
					    					 				if( str.lastIndexOf("I") !=-1	)	{
					    					 						Log.i("","Add service OK.");
					    					 						
					    					 				}
					    					 				
						    					 		}
					    					 	}
					    					 	
											Log.i("test","in bulideDialog(11) Save()");
					                    	 Save();
					                    }
					 }).setNegativeButton(R.string.btn_Cancle, null).show();
					break;	
			
			case 12:
				Log.i("test","in bulideDialog 12");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lbltheSameName),
						android.R.drawable.ic_dialog_info);
				break;		
			
			case 13:
				Log.i("test","in bulideDialog 13");
				showAlertDialog(
						getString(R.string.lblWarningTitle),
						getString(R.string.FuncIncorrectValue),
						R.drawable.ic_launcher);
				break;
			case 14:
				Log.i("test","in bulideDialog 14");
				showAlertDialog(
						getString(R.string.cInformation),
						getString(R.string.lblSuccessedTitle),
						android.R.drawable.ic_dialog_info);
				break;	
			case 15:
				Log.i("test","in bulideDialog 15");
				showAlertDialog(
						getString(R.string.lblWarningTitle),
						getString(R.string.FuncNetError), 
						R.drawable.ic_launcher);
				break;	
		}
		return null;
	}
	
	
	  /**
	   * Shared cancel handler for dialogs 5 and 6, so that dismissing them with back also enables
	   * the search button again.
	   */
	  private DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			
			m_btn_HDDSDevicesSearch.setEnabled(true);
		}
	};
	
	
	/**
	 * Dismisses the progress spinner if it is showing, then shows a simple alert that has only an
	 * OK button.
	 */
	private void showAlertDialog(String Title, String message, int icon) 	{
		if(m_progressDialogSearching!= null )	{
			if(m_progressDialogSearching.isShowing())
				m_progressDialogSearching.dismiss();
		}
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(icon)
		.setPositiveButton(android.R.string.ok,null)
		.show();
	}
		
	/**
	 * Runs on a background thread for both the search and the save buttons. It copies the form
	 * values into the credential store, validates the member with the MD5 of the password, and for
	 * search lists the member's devices. It ends by posting one message to gInnerHandler, whose
	 * messageType is 1 for a failed login, 2 for no device, 3 when the device list is ready, 6 to
	 * save, and 0 when threadEvent matches neither button.
	 */
	private Runnable getDeviceList = new Runnable() {
		@Override
		public void run() {
				// The comment lists only some of the values this variable can hold; 0 stays when
				// the login succeeds but threadEvent names neither button.
				int m_messageType = 0; // 1:login error, 2:no device, 3:device list ok, 6:save
				
					m_share = getSharedPreferences("preferences",MODE_PRIVATE);
					SharedPreferencesCredentialStore_athena cs1 = SharedPreferencesCredentialStore_athena.getInstance(prefs);
					devList = new ArrayList<String>();
					planlist = new ArrayList<String>();
					
					cs1.setclientIp(muse_adminActivity2.login_IP);
					cs1.setPassword(m_txtHmsPwd.getText().toString());
					cs1.setAccount(m_txtHmsAccount.getText().toString());
						
					WebServicesApi_athena appValidator = new WebServicesApi_athena(athena_HermesActivity.this,"Member_Validator");
					Bundle bundleValidator =appValidator.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
					String errorCodeValidator = bundleValidator.getString("errorCode");
					
					// Only the code I00018 counts as a successful login; any other code is kept
					// for dialog 5 and the run ends with type 1.
					if (!errorCodeValidator.equals("I00018")) {//登入錯誤
						m_messageType=1;
						errorCodeValidator_message=errorCodeValidator;
					} else {//登入成功
						
						if(threadEvent.equals("m_btn_HDDSDevicesSearch"))	{
							
							WebServicesApi_athena DeviceList = new WebServicesApi_athena(athena_HermesActivity.this,"Member_Device_List");
							Bundle bundleDeviceList =DeviceList.webServiceRequest(m_pSetting.EncodeMD5(cs1.getPassword()));
							int total_number =bundleDeviceList.getInt("memberCount");
							String m_DeviceName=m_txtHmsDevice.getText().toString();
								Boolean isDeviceExist=false;
								// Reads the nested Bundles member0 to member{memberCount-1}. For
								// example, memberCount 3 with roleTypes 9, 1, 9 puts two names
								// into devList and gives type 3, while no roleType 9 at all gives
								// type 2.
								for(int i=0;i<total_number;i++){
									int role_type=bundleDeviceList.getBundle("member"+String.valueOf(i)).getInt("roleType");
									String role_name=bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("roleName");
									
									if(role_type==9){
										isDeviceExist=true;
										devList.add(role_name);
									}
								}
								if(!isDeviceExist){
									m_messageType=2;
								}
								else{
									m_messageType=3;
								}
							
						}
						
						else if( threadEvent.equals("m_btnSave") )	{		
							m_messageType = 6;					
						}
					}
			// The handler reads only the messageType extra from the data Bundle; it does not check
			// what or obj.
			Message m = new Message();
			m.what = 18723;
			m.obj = new Object();
			Bundle b = new Bundle();
			b.putInt("messageType", m_messageType);
			m.setData(b);
			gInnerHandler.sendMessage(m);
		}
	};
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread, where dialogs and Save can touch the views. It always
	 * dismisses the spinner and then picks a dialog or a Save from messageType.
	 */
	private Handler gInnerHandler = new Handler() {
		public void handleMessage(Message msg) {
			int messageType = msg.getData().getInt("messageType");
			if(m_progressDialogSearching!= null )	{
				if(m_progressDialogSearching.isShowing())
					m_progressDialogSearching.dismiss();
			}
			
			
			if( messageType == 1 ) {

				bulideDialog(5);
				
				
			} else if( messageType == 2 ) {

				bulideDialog(6);
			}
			else if( messageType == 3 ) {
				// Copies devList into a final array so the dialog listeners can index it by the
				// position the user picks.
				final String[] devicelist_tmp = new String[devList.size()];
				for(int j=0; j<devList.size(); j++ )	{
					devicelist_tmp[j]=devList.get(j).toString();
				}
				which_device=0;
				 // The picker cannot be cancelled, so the search button is enabled again only
				 // through a choice or OK. Each choice also writes the chosen name into the device
				 // field at once.
				 new AlertDialog.Builder(athena_HermesActivity.this)
			      .setIcon(R.drawable.ic_information)
				  .setTitle(R.string.cInformation)
				  .setCancelable(false)
				  .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
				                    public  void onClick(DialogInterface dialog, int whichButton) {
				                    	 m_txtHmsDevice.setText(devicelist_tmp[which_device]);
							             m_btn_HDDSDevicesSearch.setEnabled(true);
				             
				                    }
				 })
				  .setSingleChoiceItems(devicelist_tmp, 0,
				   	   new  DialogInterface.OnClickListener() {
				     public  void onClick(DialogInterface dialog, int whichButton) {
				    	 	which_device=whichButton;
				    	 	m_txtHmsDevice.setText(devicelist_tmp[whichButton]);
				            m_btn_HDDSDevicesSearch.setEnabled(true);
				           
				          }
				    }
				).show();
					
			}
			else if( messageType == 4 ) {

				bulideDialog(11);
			}
			
			else if( messageType == 5 ) {

				bulideDialog(12);
			}
			
			else if( messageType == 6 ) {
				// A save reaches here only after the worker has validated the member, so Save runs
				// on the UI thread with the spinner already dismissed.
				Log.i("test","in handleMessage ,messageType==6, Save()");
				Save();
			}	
		};
	};
		
	/**
	 * Checks the form before a save. With Hermes off, it saves at once with Enable "N" and leaves
	 * continueProcess false, so no worker runs. With Hermes on, it checks password, account and
	 * device name in that order, showing the first missing one. When the static port is checked,
	 * the port must also parse to a value from 1 to 65535 before continueProcess becomes true.
	 */
	private void chkUIInputIsNotNull()		{		
			if(!m_chkEnableHermes.isChecked()) {
				can = true;
				szEnableHermes = "N";
				Log.i("test","in chkUIInputIsNotNull ,!m_chkEnableHermes.isChecked(), Save()");
				Save();
			}
			else		{
				szEnableHermes = "Y";	
				if( m_txtHmsPwd.getText().toString().equals("") )	{
					bulideDialog(4);
				}
				else if( m_txtHmsAccount.getText().toString().equals("") )	{
					bulideDialog(7);
				}
				else if( m_txtHmsDevice.getText().toString().equals("") )	{
					bulideDialog(8);
				}
				else if( m_chkEnableStaticPor.isChecked() )		{
					if( m_txtHmsStaticPort.getText().toString().equals("") )	{
						bulideDialog(9);	
					}
					else		{
						try 	{
							// Parsing accepts leading zeros, so "0080" becomes 80 and is written
							// back to the field as "80". Text that does not parse throws and leads
							// to dialog 10.
							int num_port = Integer.valueOf(m_txtHmsStaticPort.getText().toString());
							if ( num_port < 1 || num_port > 65535 ) {
								bulideDialog(10);
							}
							else	
							{
								m_txtHmsStaticPort.setText( String.valueOf(num_port) );
								continueProcess = true;
							}
						}
						catch(Exception e) {
							bulideDialog(10);
						}	
					}
				}
				else
				{
					continueProcess = true;
					can = true;
				}
					
			}
		}
		
		/**
		 * Builds and sends the SaveHermesSetting request. With Hermes on, it goes ahead only if
		 * isMailValid is true and the static port is either unchecked or isPortValid is true. For
		 * example, Hermes on, port checked and isPortValid false gives dialog 13. After that, both
		 * special-character flags must be true. Only the exact reply
		 * "<UniMSG><Result>OK</Result></UniMSG>" counts as success.
		 */
		private void Save() {		
			// Reject an invalid member ID, or an invalid static port when one is enabled
			if(m_chkEnableHermes.isChecked() && !(m_chkEnableHermes.isChecked() && !m_chkEnableStaticPor.isChecked() && isMailValid == true) && !(m_chkEnableHermes.isChecked() && m_chkEnableStaticPor.isChecked() && isMailValid == true && isPortValid == true))
			{
				
				if(m_progressDialogSearching!= null )	{
					m_progressDialogSearching.dismiss();
				}
				Log.i("test"," XXX,bulideDialog(13),isMailValid=");
				bulideDialog(13);
			}
			else
			{
				if(isSpecialCharacter01 == true && isSpecialCharacter02 == true)
				{
					
					String 	szHmsAccount, szHmsPwd, szHmsDevice, szHmsStaticPort;
					String  szXML, szResult;
					szHmsAccount = m_txtHmsAccount.getText().toString();
					szHmsPwd = m_txtHmsPwd.getText().toString();
					
					// A password field still equal to m_szDispPwd means it was not edited, so the
					// stored value is sent as it is; any other text is MD5-encoded through
					// m_pSetting first.
					if(szHmsPwd.compareTo(m_szDispPwd) != 0)		{
						szHmsPwd = m_pSetting.EncodeMD5(szHmsPwd);
					}
					else
						szHmsPwd = m_szHmsPwd;
					
					szHmsDevice = m_txtHmsDevice.getText().toString();
					szHmsStaticPort = m_txtHmsStaticPort.getText().toString();
				
					// Field values are appended without any escaping, which is why the password
					// and device name are checked for special characters before this point.
					szXML = "<UniMSG><Command>SaveHermesSetting</Command><Config><Hermes><Enable>";
					szXML += szEnableHermes;
					szXML += "</Enable>";
				
					szXML += "<Account>";
					szXML += szHmsAccount;
					szXML += "</Account>";
					szXML += "<Password>";
					szXML += szHmsPwd;
					szXML += "</Password>";
					szXML += "<DeviceName>";
					szXML += szHmsDevice;
					szXML += "</DeviceName>";
					szXML += "<StaticPort>";
					szXML += szHmsStaticPort;
					szXML += "</StaticPort>";
					szXML += "</Hermes>";
					szXML += "</Config>";
					szXML += "</UniMSG>";
					
					// Compared as a whole string, so a reply with extra whitespace or more
					// elements counts as a failure and shows dialog 2.
					szResult = m_pSetting.SubmitRequest("SaveHermesSetting", szXML);
					if(szResult.compareTo("<UniMSG><Result>OK</Result></UniMSG>") != 0){		
						if(m_progressDialogSearching!= null )	{
							m_progressDialogSearching.dismiss();
						}
						bulideDialog(2);
					}
					else	{
						if(m_progressDialogSearching!= null )	{
							if(m_progressDialogSearching.isShowing())						
								m_progressDialogSearching.dismiss();
						}
						
						bulideDialog(3);
					}
					
				}
				else
				{
					
					if(m_progressDialogSearching!= null )	{
						m_progressDialogSearching.dismiss();
					}
					Log.i("test"," isSpecialCharacter01 == false || isSpecialCharacter02  == false,bulideDialog(13)");
					bulideDialog(13);
				}
				
			}
		}

		public boolean isEmailValid(String email) {    
			boolean isValid = false;    
			String regExpn = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";    
			CharSequence inputStr = email;    
			Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);    
			Matcher matcher = pattern.matcher(inputStr);    
			if(matcher.matches()){        
				isValid = true;    
			}
			return isValid;	
		}
		
		public boolean isNumberValid(String num)
		{
			boolean isValid = false;
			// Accepts "0" or a number with no leading zero; "80" passes, while "080", "-1" and ""
			// fail. The length is not limited, so a range check must follow.
			String regExpn0 = "(0|[1-9][0-9]*)";
			CharSequence inputStr = num;
			Pattern pattern = Pattern.compile(regExpn0, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
			    isValid = true;
			}
			return isValid;
		}
		public boolean isSpecialCharact(String str)		{
			boolean isValid = false;

			// After the first caret, the other carets in the bracket are literal, so the class
			// rejects < > ' " & \ / : ? * | and ^. The * quantifier lets an empty string pass.
			String regExpn0 = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

			CharSequence inputStr = str;
			Pattern pattern = Pattern.compile(regExpn0, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches())
			    isValid = true;
			
			return isValid;
		}
		
		/**
		 * One instance is attached to each of the four text fields, and it branches on the view id
		 * of the field it watches. Validation happens in afterTextChanged, so it also runs for
		 * programmatic setText calls, for example those in onCreate and chkListener.
		 */
		public class CustomTextWatcher implements TextWatcher {
			private View m_view;
			
		    public CustomTextWatcher(View view){
		    	m_view = view;
		    }

			@Override
			public void afterTextChanged(Editable editable) {
				switch (m_view.getId()) {	 
					case R.id.editUserName2:
						// The account is checked only while Hermes is enabled, so isMailValid
						// keeps its last value while the checkbox is off.
						if(m_chkEnableHermes.isChecked())	{
							isMailValid = isEmailValid(editable.toString());
							if( !isMailValid )	{
								m_txtHmsAccount.setError(getString(R.string.lblHermesDDSMemberID)+" "+getString(R.string.lblIsNotValid));
							}
							else
							{
								m_txtHmsAccount.setError(null);
								m_btnSave.setVisibility(View.VISIBLE);
							}
						}
					break;
					
					case R.id.editText2:
						// The password and device fields are checked even while disabled, since
						// their setText calls in onCreate and chkListener also come through here.
						isSpecialCharacter01 = isSpecialCharact(editable.toString());
						if(!isSpecialCharacter01)
						{
							m_txtHmsPwd.setError(getString(R.string.strUnAcceptable));
						}
						else
						{
							 m_txtHmsPwd.setError(null);
						}
					break;
					
					case R.id.editText3:
						isSpecialCharacter02 = isSpecialCharact(editable.toString());
						if(!isSpecialCharacter02)
						{
							m_txtHmsDevice.setError(getString(R.string.strUnAcceptable));
						}
						else
						{
							 m_txtHmsDevice.setError(null);
						}
					break;
					
					case R.id.editText4:
						// The port is checked only while the static-port checkbox is on. The regex
						// rules out signs and leading zeros, and parsing then checks the range.
						// For example, "70000" passes the regex but fails the range test, and
						// "99999999999" passes the regex but throws on parsing.
						if(m_chkEnableStaticPor.isChecked()){
						isPortValid = isNumberValid(editable.toString());
						Log.i("test","isNumberValid(arg0.toString()); >> isPortValid = "+isPortValid);
						if(isPortValid){
							try {
								int i1 = Integer.parseInt(m_txtHmsStaticPort.getText().toString());
								if (  i1 < 1 || i1 > 65535  ) {
									Log.i("test","afterTextChanged,R.id.editText4,f( i < 1 || i > 65535 ) >> isPortValid = false");
									isPortValid = false;
								}
							}
							catch(NumberFormatException e) {
								// too many digits for an int
								isPortValid = false;
							}
						}
						if( !isPortValid )	{
							Log.i("test","!isPortValid  >> isPortValid = false");
							m_txtHmsStaticPort.setError(getString(R.string.lblPort)+" "+getString(R.string.lblIsNotValid));
						}
						else
						{
							Log.i("test","isPortValid  >> isPortValid = true");
							m_txtHmsStaticPort.setError(null);
							m_btnSave.setVisibility(View.VISIBLE);
						}
						}
					break;
					
					default:
						
					break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		}
	/**
	 * Keeps field enablement and validity flags in step with the two checkboxes. It also runs for
	 * programmatic setChecked calls that change state, including those in onCreate.
	 */
	private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) 		{
			
			// Turning Hermes on or off clears the password field and resets the static port to off
			// with "0". Re-enabling therefore requires the password to be typed again, and Save
			// will then MD5 it.
			if( arg0 == m_chkEnableHermes )	{
				if( m_chkEnableHermes.isChecked()==true )	{
					Log.i("test","chkListener,if( arg0 == m_chkEnableHermes ),if( m_chkEnableHermes.isChecked() == true ) >> isPortValid = true");
					isPortValid = true;
					m_txtHmsAccount.setEnabled(true);
					m_txtHmsDevice.setEnabled(true);
					m_txtHmsPwd.setEnabled(true);
					m_txtHmsPwd.setText("");
					m_chkEnableStaticPor.setEnabled(true);			
					// If the static-port box was checked, this call runs chkListener again for
					// that box, which takes the branch that disables the port field.
					m_chkEnableStaticPor.setChecked( false );
					m_txtHmsStaticPort.setText("0");
					m_btn_HDDSDevicesSearch.setVisibility(View.VISIBLE);
				} 
				else {
					m_txtHmsAccount.setError(null);
					isPortValid = true;
					m_txtHmsStaticPort.setError(null);
					m_txtHmsAccount.setEnabled(false);
					m_txtHmsDevice.setEnabled(false);
					m_txtHmsPwd.setEnabled(false);
					m_txtHmsPwd.setText("");
					m_chkEnableStaticPor.setEnabled(false);			
					m_chkEnableStaticPor.setChecked( false );
					m_txtHmsStaticPort.setText("0");
					m_txtHmsStaticPort.setEnabled(false);
					m_btn_HDDSDevicesSearch.setVisibility(View.GONE);
				}
			}		
			else if( arg0 == m_chkEnableStaticPor ) {
				// Checking the static-port box marks the port invalid until the watcher accepts
				// some input in the port field.
				if( m_chkEnableStaticPor.isChecked() )	{
					Log.i("test","chkListener,if( arg0 == m_chkEnableStaticPor ),if( m_chkEnableStaticPor.isChecked() ) >> isPortValid = false");
					isPortValid = false;
					m_txtHmsStaticPort.setEnabled(true);
					
				}
				else	{
					// Unchecking sets the port back to "0" and clears its error. The watcher
					// ignores that text because the box is now unchecked.
					isPortValid = true;
					m_txtHmsStaticPort.setError(null);
					m_txtHmsStaticPort.setEnabled(false);	
					m_txtHmsStaticPort.setText("0");
				}
			}

		}
		
	};

}
