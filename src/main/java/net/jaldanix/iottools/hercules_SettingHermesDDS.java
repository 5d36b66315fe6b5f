/*
 * Runs the settings screen for a device's DDS connection. It loads the first saved
 * hercules_HermesInfo into the form and checks input as the user types, using CustomTextWatcher
 * and chkListener. Their results land in boolean flags, and Save() reads those flags before
 * writing a new record with SAVE_HERMES_INFO and reporting the outcome through showDialog ids 0, 1
 * or 3. The buttons call named WebServicesApi_hercules services such as Member_Validator and
 * Member_Device_List. Before those requests, each button fills the shared
 * SharedPreferencesCredentialStore_hercules instance with account, password and client IP.
 * onResume reads a registration result that the store may hold after hercules_Login_google
 * returns.
 */
package net.jaldanix.iottools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi_hercules;
import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_HermesInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore_hercules;

public class hercules_SettingHermesDDS extends Activity
{
	/**
	 * Log tag used when OK is pressed to record whether the password field is empty.
	 */
	public String tag = "SETTING_DDS";
	private boolean BACK =false;	
	/**
	 * Password value read from the saved record in onCreate. Save() writes it back into the
	 * password field when DDS is off or when the fixed string compared there is entered.
	 */
	private String oriPasswprd ="";
	private boolean can = false;
	/**
	 * Result of the last email check on txt_DDSID made by the watcher. It starts true, so an ID
	 * that is never re-checked passes the gate in Save().
	 */
	private boolean isMailValid= true;
	/**
	 * Port validity flag consulted by Save() only when the static port box is ticked. chkListener
	 * sets it false on ticking, and the watcher then decides it from the port text.
	 */
	private boolean isPortValid= false;
	/**
	 * True when the password text holds none of the characters rejected by isSpecialCharact. The
	 * password watcher updates it and Save() requires it.
	 */
	private boolean isSpecialCharacter01 = true;
	/**
	 * Same flag as isSpecialCharacter01, but for the device name field.
	 */
	private boolean isSpecialCharacter02 = true;
	private InputMethodManager keyboard;
	/**
	 * First Google account name that looks like an email. It is filled only when the saved record
	 * has no RoleID, and stays empty if no such account exists.
	 */
	private String m_strGoogleAccount = "";
	/**
	 * Plan title to plan id, filled from the Member_App_Plan reply during the OK flow.
	 */
	private HashMap<String,String> PlanMap = new HashMap<String,String>();
	private Button btn_registerDDS;
	private Button btn_HDDSDevicesSearch;
	private Button btn_ShareDevice;
	private Button btn_registerGreenCardSN;
	/**
	 * Always false in this class; onCreate pushes it into the credential store.
	 */
	private Boolean m_bVerified = false;
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	private ProgressDialog m_Dialog;
	private InetAddress addressBroad;
	private String Device_Mac;
	private SharedPreferences prefs;
	private String GreenCardSN = "";
	private	ScrollView m_scrlview;
	private RelativeLayout m_pSettingHermesDDSLayout;
	/**
	 * Set before a save triggered by a serial-number registration. It makes dialog id 1 show
	 * success_message instead of the plain success text.
	 */
	private boolean save_from_enterSN = false;
	/**
	 * Success text built from the endDate and servicePlan of the reply's device0 bundle after a
	 * serial-number add or edit.
	 */
	private String success_message = "";
	/**
	 * Index chosen in the device search list. It is reset to 0 before each list is shown, so
	 * pressing OK without picking uses the first entry.
	 */
	private int which_device = 0 ;
	public EditText txt_DDSID;
	public CheckBox chk_EnableStaticPort;
	public EditText txt_DDSPwd;
	public EditText txt_DDSName;
	public EditText txt_Port;
	public Button btn_OK;
	public CheckBox chk_EnableDDS;
	
	 /**
	  * Inflates the layout and loads the stored record, then wires listeners before filling
	  * fields. Because of that order, the setText and setChecked calls below fire the same
	  * validation and enable/disable logic as user edits. It also resets the credential store and,
	  * when the record has no ID or name, fills defaults from the Google account and the login
	  * address.
	  */
	 @Override
     public void onCreate(Bundle savedInstanceState) 
     {
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.hercules_activity_hermesdds);
         // Must run before GET_HERMES_INFO().get(0) below, which reads the first loaded record and
         // assumes at least one exists.
         hercules_iHerculesTools.LOAD_HERMES_INFO();
         txt_DDSID = (EditText)findViewById(R.id.txt_DDSID);
         txt_DDSPwd = (EditText)findViewById(R.id.txt_DDSPwd);
         txt_DDSName = (EditText)findViewById(R.id.txt_DDSName);
         txt_Port = (EditText)findViewById(R.id.txt_Port);
         // Each field gets its own watcher instance holding that view, so afterTextChanged can
         // branch on the view id.
         txt_DDSID.addTextChangedListener(new CustomTextWatcher(txt_DDSID));
         txt_DDSPwd.addTextChangedListener(new CustomTextWatcher(txt_DDSPwd));
         txt_DDSName.addTextChangedListener(new CustomTextWatcher(txt_DDSName));
         txt_Port.addTextChangedListener(new CustomTextWatcher(txt_Port));
         
         chk_EnableDDS = (CheckBox)findViewById(R.id.chk_EnableDDS);
         // The same listener serves both checkboxes and also runs on the programmatic setChecked
         // calls further down.
         chk_EnableDDS.setOnCheckedChangeListener(chkListener);
         chk_EnableStaticPort = (CheckBox)findViewById(R.id.chk_StaticPortEnable);
         chk_EnableStaticPort.setOnCheckedChangeListener(chkListener);
                
         btn_OK = (Button)findViewById(R.id.btn_OK);
         btn_OK.setOnClickListener(btnListener);    
         
         hercules_HermesInfo info=(hercules_HermesInfo) hercules_iHerculesTools.GET_HERMES_INFO().get(0);
         
         // Kept so Save() can restore the stored value when no new password is to be hashed.
         oriPasswprd = info.Pwd;
         // Taken from muse_adminActivity2.login_IP; here it is used only to build the default
         // device name "HISB-" plus this value.
         Device_Mac = muse_adminActivity2.login_IP;
         
         // Static namespace shared by every WebServicesApi_hercules request made from this screen.
         WebServicesApi_hercules.m_strNameSpace = getString(R.string.WSServer); 
       
         prefs = PreferenceManager.getDefaultSharedPreferences(this);
                  
         btn_titleback1 = (ImageView)findViewById(R.id.titleback1);
         btn_titleback1.setOnClickListener(btnListener);
         btn_titleback2 = (ImageView)findViewById(R.id.titleback2);
         btn_titleback2.setOnClickListener(btnListener);
         btn_registerDDS = (Button)findViewById(R.id.RgstrDDS);
         btn_registerDDS.setOnClickListener(btnListener);
         btn_registerGreenCardSN = (Button)findViewById(R.id.btn_RegisterSN);
         btn_registerGreenCardSN.setOnClickListener(btnListener);
         
         keyboard= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         
         m_pSettingHermesDDSLayout = (RelativeLayout)findViewById(R.id.settinghermesddslayout);
         // Both the outer layout and the scroll view get a MyOnTouch, so a touch on either hides
         // the soft keyboard.
         m_pSettingHermesDDSLayout.setOnTouchListener(new MyOnTouch());
         m_scrlview = (ScrollView)findViewById(R.id.sclview);
        
         
         m_scrlview.setOnTouchListener(new MyOnTouch());
         
         //Credential store
         SharedPreferencesCredentialStore_hercules cs =
                 SharedPreferencesCredentialStore_hercules.getInstance(prefs);
         // Resets the store so onResume does not treat a register-success flag left from an
         // earlier visit as new. onResume only fills the ID and password when getRegisterSuccess()
         // is true.
         cs.setVerified(m_bVerified);
         cs.clearCredentials();
         cs.setRegisterSuccess(false);
         
         btn_HDDSDevicesSearch = (Button)findViewById(R.id.btn_HDDSDevicesSearch);
         btn_HDDSDevicesSearch.setOnClickListener(btnListener);
         
         btn_ShareDevice = (Button) findViewById(R.id.btn_ShareDevice);
         btn_ShareDevice.setOnClickListener(btnListener);
                  
         txt_DDSID.setText(info.RoleID);
         txt_DDSName.setText(info.RoleName);

         // "0" is what Save() writes for an empty port, so the field stays empty in that case
         // instead of showing 0.
         if (!info.ExternalPort.equals("0"))
         {
        	 txt_Port.setText(info.ExternalPort);
         }
         
         // Ticking chk_EnableDDS fires chkListener, which clears the password and unticks the
         // static port box. The static port state is therefore applied after it, or the listener
         // would undo it.
         if (info.HermesEnable.equals("Y"))
         {           
            chk_EnableDDS.setChecked(true);

            if (info.EnableStatic.equals("Y"))
            {
            	// Marked invalid first so the port watcher, run by the setText below, decides
            	// validity from the saved value.
            	isPortValid=false;
            	chk_EnableStaticPort.setChecked(true);
            	txt_Port.setText(txt_Port.getText().toString()); // the watcher checks the saved port now that the box is ticked
                txt_Port.setEnabled(true);
            }
            else
            {
            	// With the static port off, Save() does not need a port, so the flag is set valid.
            	isPortValid=true;
            	chk_EnableStaticPort.setChecked(false);
                txt_Port.setEnabled(false);
            }
         }
         else
         {
         	// Unticking only fires chkListener if the box was ticked in the layout, so every
         	// control is disabled explicitly here.
         	chk_EnableDDS.setChecked(false);
         	txt_DDSID.setEnabled(false);      
         	txt_DDSPwd.setEnabled(false);      
         	txt_DDSName.setEnabled(false);    
            chk_EnableStaticPort.setChecked(false);
            chk_EnableStaticPort.setEnabled(false);
            txt_Port.setEnabled(false);
            btn_registerGreenCardSN.setVisibility(View.GONE);
            btn_ShareDevice.setVisibility(View.GONE);
            btn_HDDSDevicesSearch.setVisibility(View.GONE);
         }
         
         // With no saved ID, the code scans device accounts and takes the first one of type
         // com.google whose name matches the email pattern. If none matches, the field and the
         // store's Google email receive the empty initial value.
         if (info.RoleID==null || info.RoleID.equals(""))
         {
        	 	String possibleEmail;
        	 	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        	 	
        	 	Account[] accounts = AccountManager.get(this).getAccounts();
        	 	for (Account account : accounts) 
        	 	{
        	 		if (emailPattern.matcher(account.name).matches()&& account.type.equals("com.google")) 
        	 		{
        	 			possibleEmail = account.name;
        	 			m_strGoogleAccount = possibleEmail;
        	 			break;
        	 		}
        	 	}  
        	 	txt_DDSID.setText(m_strGoogleAccount);
        	 	cs.setGoogleEmail(m_strGoogleAccount);
         }
         
         if (info.RoleName==null || info.RoleName.equals(""))
         {        	 
        	 // Default device name, used only when the saved record has no name.
        	 txt_DDSName.setText("HISB-"+ Device_Mac);
         }           
     }
	 
	 /**
	  * Re-enables the search button when a search result dialog is dismissed without pressing its
	  * button.
	  */
	 private DialogInterface.OnCancelListener onCancelListener= new DialogInterface.OnCancelListener()
	 {
		 public void onCancel(DialogInterface dialog)
		 {
			 btn_HDDSDevicesSearch.setEnabled(true);
		 }
	 };
	 
	 /**
	  * One listener for all buttons, dispatched by comparing the clicked view with each field.
	  * Every web call inside runs synchronously in the click handler, and its reply Bundle is read
	  * right away.
	  */
	 private View.OnClickListener btnListener = new View.OnClickListener() 
	 {
		public void onClick(View v) 
		{
			// OK flow. With DDS off it saves directly. With DDS on it validates the port, checks
			// the member, picks a trial plan, finds or adds the device by name, and then saves.
			if (v==btn_OK)
			{
				Log.i(tag, "txt_DDSPwd.getText().toString.equals(\"\") = "+txt_DDSPwd.getText().toString().equals(""));
				// A password is required only when DDS is enabled; with DDS off the click can save
				// with an empty password.
				if (chk_EnableDDS.isChecked() && txt_DDSPwd.getText().toString().equals("")) 
				{
					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null)
						.show();
				}
				else 
				{
					// DDS off needs no web check; Save() then stores the record with the original
					// password restored.
					if (!chk_EnableDDS.isChecked())
					{
						can = true;
						Save();
					}
					else
					{
						// The password is known to be non-empty at this point, so this condition
						// holds whenever DDS is enabled and the port checks always run.
						if (!txt_DDSID.getText().toString().equals("") ||
							!txt_DDSName.getText().toString().equals("") ||
							!txt_DDSPwd.getText().toString().equals("")
							)
						{
							if (!chk_EnableStaticPort.isChecked())
							{
								can = true;
							}
							else
							{
								try
								{
									// Example: "70000" parses but exceeds 0xffff (65535), so an
									// alert is shown and the click ends. "abc" throws and is
									// caught with the same alert. "080" parses to 80 and passes.
									int num_port = Integer.valueOf(txt_Port.getText().toString());
									if (num_port < 1  || num_port >  0xffff)
									{
										new AlertDialog.Builder(hercules_SettingHermesDDS.this)
											.setIcon(R.drawable.ic_information)
											.setTitle(R.string.cInformation)
											.setMessage(getString(R.string.lblPortIsNotValid))
											.setPositiveButton(R.string.btnOK, null)
											.show();
										return;
									}
									else
									{
										// Rewriting the text fires the port watcher, which sets
										// isPortValid from the normalised value. Ticking the box
										// alone leaves the flag false, and Save() would then show
										// dialog 3.
										txt_Port.setText(String.valueOf(num_port));
									}
								}
								catch(Exception e)
								{
									new AlertDialog.Builder(hercules_SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.cInformation)
										.setMessage(getString(R.string.lblPortIsNotValid))
										.setPositiveButton(R.string.btnOK, null)
										.show();
									return;
								}
							}
						}
						// Account, password and client IP go into the shared store before any
						// request in this flow.
						SharedPreferencesCredentialStore_hercules cs1 =
								SharedPreferencesCredentialStore_hercules.getInstance(prefs);
						List<String> planlist = new ArrayList<String>();
						cs1.setAccount(txt_DDSID.getText().toString());
						cs1.setPassword(txt_DDSPwd.getText().toString());
						cs1.setclientIp(muse_adminActivity2.str_IPAddress);

						WebServicesApi_hercules appValidator = 
								new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Validator");
						// The validator is given the MD5 of the entered password.
						Bundle bundleValidator = appValidator.webServiceRequest(hercules_iHerculesTools.MD5(cs1.getPassword()));
						String errorCodeValidator =bundleValidator.getString("errorCode");
						// Only reply code I00018 continues the flow. Any other code is mapped to a
						// message through ErrorMapping in the final else branch.
						if(errorCodeValidator.equals("I00018"))
						{
							WebServicesApi_hercules appPlan = 
									new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_Plan");
							Bundle bundle =  new Bundle();
							bundle = appPlan.webServiceRequest(null);
							int planCount = bundle.getInt("planCount");
							String errorCode = bundle.getString("errorCode");
							Log.d("","Call Member_App_Plan result:");
							Log.d("","planCount="+String.valueOf(planCount));
							Log.d("","errorCode="+bundle.getString("errorCode"));
							if(errorCode.lastIndexOf("I") != -1)
							{
								if (planCount > 0)
								{
									for(int i =0 ;i < planCount;i++)
									{
										Bundle b = bundle.getBundle("plan"+String.valueOf(i));
										planlist.add(b.getString("planTitle"));
										PlanMap.put(b.getString("planTitle"),b.getString("id"));
										if (b.getString("planTitle").trim().toString().contains("90 Day-Trial"))
										{
											cs1.setPlanId(b.getString("id"));
											break;
										}
										else
										{
											cs1.setPlanId("-1");
											Log.i("","Set planID to -1." );
										}
									}
								}
							}

							// Looks for a member whose roleName equals the device name, ignoring
							// case; "hisb-1" matches "HISB-1". Because of the break, role_type
							// holds the matched member's type. String.valueOf turns a null name
							// into the text "null".
							WebServicesApi_hercules DeviceList = 
									new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Device_List");
							Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_iHerculesTools.MD5(cs1.getPassword()));
							int total_number = bundleDeviceList.getInt("memberCount");
							int role_type = 1;
							String DevName = txt_DDSName.getText().toString();
							String strTmp = "";
							Boolean isDeviceExist = false;
							for (int i = 0 ; i < total_number  ; i++)
							{
								role_type = bundleDeviceList.getBundle("member"+String.valueOf(i)).getInt("roleType");
								String role_name = bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("roleName");
								if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name)))
								{
									isDeviceExist = true;
									strTmp = bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("oid");
									break;
								}
							}
							// No member has this name, so the user is asked to confirm adding it.
							// The return leaves the click before the existing-device branch.
							if (!isDeviceExist)
							{
								new AlertDialog.Builder(hercules_SettingHermesDDS.this)
									.setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(R.string.lbladdDevice)
									.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Argument for the add request is the ID text before
											// the first "@"; without an "@" it is the whole ID.
											String tks[] = txt_DDSID.getText().toString().split("@");

											//Add device
											cs1.setDeviceName(txt_DDSName.getText().toString());

											WebServicesApi_hercules addDevice = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_AddDevice");
											Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
											String strErrorCode = bundle_ws.getString("errorCode");
											String m_strInternalDeviceID = bundle_ws.getString("deviceId");
											cs1.setDeviceId(m_strInternalDeviceID);

											// Reply code I00006 is the only one that leads on to
											// adding a service.
											if(strErrorCode.equals("I00006"))
											{
												Log.i("", "Add device OK.");
												//Add service
												if(!cs1.getPlanId().trim().toString().contains("-1"))
												{
													// Reached only when the stored plan id does not
													// contain "-1", so the trial plan found above is
													// added as a service.
													WebServicesApi_hercules addService = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_AddService");
													bundle_ws = addService.webServiceRequest(cs1.getPlanId());

													if(bundle_ws.getString("errorCode").lastIndexOf("I") != -1)
													{
														Log.i("", "Add service OK.");
													}
												}
											}

											// Runs whatever the add replies were, so local
											// settings are saved even if the device or service was
											// not added.
											Save();
										}
									})
									.setNegativeButton(R.string.cCancel, null)
									.show();
								return;
							}
							else
							{
								// A member with this name and role type 4 is added again to obtain
								// its deviceId for the store, then settings are saved without a
								// prompt. Any other role type gets the same-name alert and no
								// save.
								if (role_type == 4)
								{
									String tks[] = txt_DDSID.getText().toString().split("@");

									//Add device
									cs1.setDeviceName(txt_DDSName.getText().toString());
									WebServicesApi_hercules addDevice = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_AddDevice");
									Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
									String m_strInternalDeviceID = bundle_ws.getString("deviceId");
									cs1.setDeviceId(m_strInternalDeviceID);

									Save();
								}
								else
								{
									new AlertDialog.Builder(hercules_SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.cInformation)
										.setMessage(R.string.lbltheSameName)
										.setPositiveButton(R.string.cOK, null)
										.show();
								}
							}
						}
						else
						{
							new AlertDialog.Builder(hercules_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator))
								.setPositiveButton(R.string.btnOK, null)
								.show();
						}
					}
				}
			}
			else if (v==btn_titleback1 || v==btn_titleback2)
			{
				// Either title-back image closes the screen without saving.
				finish();
			}
			else if (v==btn_registerGreenCardSN)//Register Green card SN//
			{
				// Serial-number flow needs a password because every request below sends its MD5.
				if ( txt_DDSPwd.getText().toString().equals("")) 
				{
					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null)
						.show();
				}
				else 
				{
					// setup a dialog window
					LayoutInflater factory = LayoutInflater.from(hercules_SettingHermesDDS.this);
					// Dialog fields start from the main form and the last entered serial number.
					// The main form is updated only after the server accepts the number.
					final View gcView = factory.inflate(R.layout.muse_activity_register_sn, null);

					final EditText GC_DDSID = (EditText) gcView.findViewById(R.id.txt_DDSID);
					final EditText GC_DDSpwd = (EditText) gcView.findViewById(R.id.txt_DDSPwd);
					final EditText GC_DDSName = (EditText) gcView.findViewById(R.id.txt_DDSName);
					final EditText GC_SN= (EditText) gcView.findViewById(R.id.txt_GreenCardSN);

					GC_DDSID.setText(txt_DDSID.getText().toString());
					GC_DDSpwd.setText(txt_DDSPwd.getText().toString());
					GC_DDSName.setText(txt_DDSName.getText().toString());
					GC_SN.setText(GreenCardSN);

					// Store is filled from the main form first. When OK is pressed it is
					// overwritten with the dialog's ID and password.
					SharedPreferencesCredentialStore_hercules cs =
							SharedPreferencesCredentialStore_hercules.getInstance(prefs);
					cs.setAccount(txt_DDSID.getText().toString());
					cs.setPassword(txt_DDSPwd.getText().toString());
					cs.setclientIp(muse_adminActivity2.str_IPAddress);

					// Disabled while the dialog is open. Each exit re-enables it: cancel, empty
					// serial, bad name length, and the common line after the server checks.
					btn_registerGreenCardSN.setEnabled(false);

					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.lblEnterSN)
						.setView(gcView)
						.setCancelable(false)
						.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
						{ 
							public void onClick(DialogInterface dialog, int which) 
							{ 
								if (GC_SN.getText().toString().equals(""))
								{
									new AlertDialog.Builder(hercules_SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.cInformation)
										.setMessage(R.string.lblNoSNWarning)
										.setPositiveButton(R.string.cOK, null)
										.show();
									btn_registerGreenCardSN.setEnabled(true);
								}
								else
								{
									GreenCardSN = GC_SN.getText().toString();
									cs.setGreenCardSN(GreenCardSN);
									cs.setAccount(GC_DDSID.getText().toString());
									cs.setPassword(GC_DDSpwd.getText().toString());

									// Name length must be 3 to 40 inclusive; "AB" fails and gets
									// the length alert.
									if (GC_DDSName.getText().length()>=3 && GC_DDSName.getText().length() <= 40)
									{
										WebServicesApi_hercules appValidator = 
												new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Device_List");
										// Device list fetched first; its error code is read but
										// not checked. Its member bundles are used further down.
										Bundle bundleValidator = appValidator.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
										bundleValidator.getString("errorCode");

										//Check User Role Type
										WebServicesApi_hercules appValidator2 = 
												new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_SN_Pay");
										Bundle bundleValidator2 = appValidator2.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
										String errorCodeValidator2 = bundleValidator2.getString("errorCode");
										// Code I00021 continues. The first plan must have planPay
										// "0" and the reply roleType must be 4, otherwise the
										// lblSNnotHISB alert is shown.
										if(errorCodeValidator2.equals("I00021"))
										{
											String planMonth = bundleValidator2.getBundle("plan0").getString("planMonth");
											String planPay = bundleValidator2.getBundle("plan0").getString("planPay");
											if (bundleValidator2.getInt("roleType") == 4 && planPay.equals("0") )
											{
												// Same case-insensitive name lookup as in the OK
												// flow, but over the device list fetched above.
												int total_number = bundleValidator.getInt("memberCount");

												int role_type = 1;
												String DevName = GC_DDSName.getText().toString();
												String Oid="";

												Boolean isDeviceExist = false;
												for (int i = 0 ; i < total_number  ; i++)
												{
													role_type = bundleValidator.getBundle("member"+String.valueOf(i)).getInt("roleType");
													String role_name = bundleValidator.getBundle("member"+String.valueOf(i)).getString("roleName");
													if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name)))
													{
														isDeviceExist = true;
														Oid = bundleValidator.getBundle("member"+String.valueOf(i)).getString("oid");
														break;
													}
												}
												Bundle bundle = new Bundle();
												// An existing name with role type 4 is edited
												// through Member_App_SN_edit with its oid as device
												// id. A missing name is offered for adding through
												// Member_App_SN_add. Any other role type gets the
												// same-name alert.
												if (isDeviceExist)
												{
													if (role_type ==4)
													{
														//devices found existed
														cs.setDeviceId(Oid);
														WebServicesApi_hercules appValidator3 = 
																new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_SN_edit");

														Bundle bundleValidator1 = appValidator3.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
														String errorCodeValidator1 = bundleValidator1.getString("errorCode");

														Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator1);
														// Code I00023 counts as success here and in the add
														// branch below.
														if (errorCodeValidator1.equals("I00023"))
														{
															// Dialog values are copied into the main fields
															// before Save(), because Save() reads only the main
															// fields and their watcher flags.
															txt_DDSID.setText(GC_DDSID.getText().toString());
															txt_DDSPwd.setText(GC_DDSpwd.getText().toString());
															txt_DDSName.setText(GC_DDSName.getText().toString());

															success_message = getString(R.string.FuncSucceed)+"\n"+getString(R.string.lblExpiryDate)
																	+bundleValidator1.getBundle("device0").getString("endDate")
																	+"\n"
																	+getString(R.string.lblServicePlan)
																	+bundleValidator1.getBundle("device0").getString("servicePlan");

															save_from_enterSN = true;
															Save();
														}
														else
														{
															// The length check reads the main name field, not
															// the dialog's. It picks between the mapped server
															// error and the length alert.
															if(txt_DDSName.getText().toString().length()>=3 && txt_DDSName.getText().toString().length() <= 40)
															{
																new AlertDialog.Builder(hercules_SettingHermesDDS.this)
																	.setIcon(R.drawable.ic_information)
																	.setTitle(R.string.cInformation)
																	.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator1))
																	.setPositiveButton(R.string.btnOK, null)
																	.show();
															}
															else
															{
																new AlertDialog.Builder(hercules_SettingHermesDDS.this)
																	.setIcon(R.drawable.ic_information)
																	.setTitle(R.string.cInformation)
																	.setMessage(R.string.lblDeviceNameErrorLength)
																	.setPositiveButton(R.string.cOK, null)
																	.show();
															}
														}
													}
													else
													{
														new AlertDialog.Builder(hercules_SettingHermesDDS.this)
															.setIcon(R.drawable.ic_information)
															.setTitle(R.string.cInformation)
															.setMessage(R.string.lbltheSameName)
															.setPositiveButton(R.string.cOK, null)
															.show();
													}
												}
												else
												{
													// This confirmation dialog is answered after the
													// button has already been re-enabled below.
													new AlertDialog.Builder(hercules_SettingHermesDDS.this)
														.setIcon(R.drawable.ic_information)
														.setTitle(R.string.cInformation)
														.setMessage(R.string.lbladdDevice)
														.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																// Device name from the dialog goes into the store
																// before the add request.
																cs.setDeviceName(GC_DDSName.getText().toString());
																WebServicesApi_hercules appValidator3 = 
																		new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_SN_add");
																Bundle bundleValidator5 = appValidator3.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
																String errorCodeValidator5 = bundleValidator5.getString("errorCode");

																Log.i("pSettingHermesDDS", "errorCodeValidator = "+errorCodeValidator5);
																if (errorCodeValidator5.equals("I00023"))
																{
																	txt_DDSID.setText(GC_DDSID.getText().toString());
																	txt_DDSPwd.setText(GC_DDSpwd.getText().toString());
																	txt_DDSName.setText(GC_DDSName.getText().toString());

																	success_message = getString(R.string.FuncSucceed)+"\n"+getString(R.string.lblExpiryDate)
																			+bundleValidator5.getBundle("device0").getString("endDate")
																			+"\n"
																			+getString(R.string.lblServicePlan)
																			+bundleValidator5.getBundle("device0").getString("servicePlan");

																	save_from_enterSN = true;
																	Save();
																}
																else
																{
																	if(txt_DDSName.getText().toString().length()>=3 && txt_DDSName.getText().toString().length() <= 40)
																	{
																		new AlertDialog.Builder(hercules_SettingHermesDDS.this)
																			.setIcon(R.drawable.ic_information)
																			.setTitle(R.string.cInformation)
																			.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator5))
																			.setPositiveButton(R.string.btnOK, null)
																			.show();
																	}
																	else
																	{
																		new AlertDialog.Builder(hercules_SettingHermesDDS.this)
																			.setIcon(R.drawable.ic_information)
																			.setTitle(R.string.cInformation)
																			.setMessage(R.string.lblDeviceNameErrorLength)
																			.setPositiveButton(R.string.cOK, null)
																			.show();
																	}
																}
															}
														})
														.setNegativeButton(R.string.cCancel, null)
														.show();
												}
											}
											else
											{
												new AlertDialog.Builder(hercules_SettingHermesDDS.this)
													.setIcon(R.drawable.ic_information)
													.setTitle(R.string.cInformation)
													.setMessage(R.string.lblSNnotHISB)
													.setPositiveButton(R.string.btnOK, null)
													.show();
											}
										}
										else
										{
											new AlertDialog.Builder(hercules_SettingHermesDDS.this)
												.setIcon(R.drawable.ic_information)
												.setTitle(R.string.cInformation)
												.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator2))
												.setPositiveButton(R.string.btnOK, null)
												.show();
										}

										// Re-enabled once the server checks finish, whichever
										// alert was shown.
										btn_registerGreenCardSN.setEnabled(true);
									}
									else
									{
										new AlertDialog.Builder(hercules_SettingHermesDDS.this)
											.setIcon(R.drawable.ic_information)
											.setTitle(R.string.cInformation)
											.setMessage(R.string.lblDeviceNameErrorLength)
											.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
											{ 
												public void onClick(DialogInterface dialog, int which)
												{
													btn_registerGreenCardSN.setEnabled(true);
												}
											})
											.show();
									}
								}
							}
						})
						.setNegativeButton(R.string.cCancel, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								btn_registerGreenCardSN.setEnabled(true);
							}
						}).show(); 
				}
			}
			else if (v==btn_registerDDS)
			{
				// Only the client IP is stored before launching hercules_Login_google. The button
				// stays disabled until onResume re-enables it when the user returns.
				SharedPreferencesCredentialStore_hercules cs =
						SharedPreferencesCredentialStore_hercules.getInstance(prefs);
				cs.setclientIp(muse_adminActivity2.str_IPAddress);
				btn_registerDDS.setEnabled(false);
				Intent intent = new Intent();
				intent.setClass(hercules_SettingHermesDDS.this,hercules_Login_google.class);
				startActivity(intent);
			}
			else if (v==btn_HDDSDevicesSearch)
			{
				// Device search lists every member of role type 4, whatever the current name, and
				// lets the user pick one as the device name.
				if ( txt_DDSPwd.getText().toString().equals("")) 
				{
					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null)
						.show();
				}
				else
				{
					// Disabled during the lookup. Re-enabled by each result dialog's button, by
					// onCancelListener, or by picking a list item.
					btn_HDDSDevicesSearch.setEnabled(false);
					SharedPreferencesCredentialStore_hercules cs =
							SharedPreferencesCredentialStore_hercules.getInstance(prefs);
					List<String> devList = new ArrayList<String>();
					cs.setAccount(txt_DDSID.getText().toString());
					cs.setPassword(txt_DDSPwd.getText().toString());
					cs.setclientIp(muse_adminActivity2.str_IPAddress);

					WebServicesApi_hercules appValidator =  new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Validator");
					Bundle bundleValidator = appValidator.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
					String errorCodeValidator =bundleValidator.getString("errorCode");

					if(errorCodeValidator.equals("I00018"))
					{
						WebServicesApi_hercules DeviceList = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Device_List");
						Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
						int total_number = bundleDeviceList.getInt("memberCount");
						String DevName = txt_DDSName.getText().toString();
						Boolean isDeviceExist = false;
						// Every role type 4 member is collected, in reply order.
						for (int i = 0 ; i < total_number; i++)
						{
							int role_type = bundleDeviceList.getBundle("member"+String.valueOf(i)).getInt("roleType");
							String role_name = bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("roleName");
							if (role_type == 4)
							{
								devList.add(role_name);
								isDeviceExist = true;
							}
						}

						if (!isDeviceExist)
						{
							new AlertDialog.Builder(hercules_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lblnoDeviceExist) 
								.setOnCancelListener(onCancelListener)
								.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
								{ 
									public void onClick(DialogInterface dialog, int which) {
										btn_HDDSDevicesSearch.setEnabled(true);
									}
								}).show();
						}
						else //show list
						{
							// setSingleChoiceItems takes an array, so the list is copied into one.
							final String devicelist_tmp[] = new String[devList.size()];
							for(int j = 0;j<devList.size();j++)
							{
								devicelist_tmp[j] = devList.get(j);
							}
							which_device = 0;
							new AlertDialog.Builder(hercules_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setCancelable(false)
								.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										txt_DDSName.setText(devicelist_tmp[which_device]);

										btn_HDDSDevicesSearch.setEnabled(true);
									}
								})
								.setSingleChoiceItems(devicelist_tmp, 0, new DialogInterface.OnClickListener()
								{ 
									public void onClick(DialogInterface dialog, int which) 
									{
										// Picking an item fills the name at once and records the
										// index. OK then applies the same entry again, or entry 0
										// if nothing was picked.
										which_device = which;
										txt_DDSName.setText(devicelist_tmp[which]);
										btn_HDDSDevicesSearch.setEnabled(true);
									}
								}).show();
						}
					}
					else
					{
						new AlertDialog.Builder(hercules_SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setOnCancelListener(onCancelListener)
							.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator))
							.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) {
									btn_HDDSDevicesSearch.setEnabled(true);
								}
							})
							.show();
					}
				}
			}
			else if (v == btn_ShareDevice)
			{
				// Share flow needs a password and a name of 3 to 40 characters. It then matches
				// the name against the member list like the OK flow, and opens
				// hercules_ShareDevices after storing the device id.
				if ( txt_DDSPwd.getText().toString().equals("")) 
				{
					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblNoPasswordWarning)
						.setPositiveButton(R.string.cOK, null)
						.show();
				}
				else if(txt_DDSName.getText().toString().length()>=3 && txt_DDSName.getText().toString().length() <= 40)
				{
					SharedPreferencesCredentialStore_hercules cs =
							SharedPreferencesCredentialStore_hercules.getInstance(prefs);

					cs.setAccount(txt_DDSID.getText().toString());
					cs.setPassword(txt_DDSPwd.getText().toString());
					cs.setclientIp(muse_adminActivity2.str_IPAddress);

					WebServicesApi_hercules appValidator = 
							new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Validator");
					Bundle bundleValidator = appValidator.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
					String errorCodeValidator =bundleValidator.getString("errorCode");
					// Only validator code I00018 continues; other codes show the mapped error.
					if(errorCodeValidator.equals("I00018"))
					{
						WebServicesApi_hercules DeviceList = 
								new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_Device_List");
						Bundle bundleDeviceList = DeviceList.webServiceRequest(hercules_iHerculesTools.MD5(cs.getPassword()));
						int total_number = bundleDeviceList.getInt("memberCount");
						int role_type = 1;
						String DevName = txt_DDSName.getText().toString();
						String strTmp = "";
						Boolean isDeviceExist = false;
						for (int i = 0 ; i < total_number  ; i++)
						{
							role_type = bundleDeviceList.getBundle("member"+String.valueOf(i)).getInt("roleType");
							String role_name = bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("roleName");
							if (String.valueOf(DevName).equalsIgnoreCase(String.valueOf(role_name)))
							{
								isDeviceExist = true;
								strTmp = bundleDeviceList.getBundle("member"+String.valueOf(i)).getString("oid");
								break;
							}
						}
						// For an unknown name the share screen opens only if the add request
						// returns I00006. A cancelled or failed add stays on this screen.
						if (!isDeviceExist)
						{
							new AlertDialog.Builder(hercules_SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lbladdDevice)
								.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										String tks[] = txt_DDSID.getText().toString().split("@");
										//Add device
										cs.setDeviceName(txt_DDSName.getText().toString());

										WebServicesApi_hercules addDevice = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_AddDevice");
										Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
										if(bundle_ws.getString("errorCode").equals("I00006"))
										{
											Log.i("", "Add device OK.");
											Intent intent = new Intent(hercules_SettingHermesDDS.this,hercules_ShareDevices.class);
											cs.setDeviceName(txt_DDSName.getText().toString());
											cs.setDeviceId(bundle_ws.getString("deviceId"));
											startActivity(intent);
										}
									}
								}) 
								.setNegativeButton(R.string.cCancel, null)
								.show();
							return;
						}
						else
						{
							// A member with role type 4 is added again to obtain the deviceId that
							// hercules_ShareDevices gets through the store. Other role types get
							// the same-name alert.
							if (role_type == 4)
							{
								String tks[] = txt_DDSID.getText().toString().split("@");
								//Add device
								cs.setDeviceName(txt_DDSName.getText().toString());
								WebServicesApi_hercules addDevice = new WebServicesApi_hercules(hercules_SettingHermesDDS.this, "Member_App_AddDevice");
								Bundle bundle_ws = addDevice.webServiceRequest(tks[0]);
								Intent intent = new Intent(hercules_SettingHermesDDS.this,hercules_ShareDevices.class);
								cs.setDeviceName(txt_DDSName.getText().toString());
								cs.setDeviceId(bundle_ws.getString("deviceId"));
								startActivity(intent);
							}
							else
							{
								new AlertDialog.Builder(hercules_SettingHermesDDS.this)
									.setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(R.string.lbltheSameName)
									.setPositiveButton(R.string.cOK, null)
									.show();
							}
						}
					}
					else
					{
						new AlertDialog.Builder(hercules_SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setMessage(ErrorMapping.getErrorCodeString(hercules_SettingHermesDDS.this, errorCodeValidator))
							.setPositiveButton(R.string.btnOK, null)
							.show();
					}
				}
				else
				{
					new AlertDialog.Builder(hercules_SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblDeviceNameErrorLength)
						.setPositiveButton(R.string.cOK, null)
						.show();
				}
			}
		}
	};
  	
    /**
     * Keeps enabled state, visibility and validity flags in step with the two checkboxes. It runs
     * on user taps and on programmatic setChecked in onCreate and onResume.
     */
    private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() 
    {
  	  // called when a checkbox's checked state changes
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
        {
            if (buttonView==chk_EnableDDS)
            {
            	// Enabling DDS clears the password, so one must be entered again before OK. It
            	// also unticks the static port box, and since the port is then optional
            	// isPortValid is true.
            	if (chk_EnableDDS.isChecked() )
                {
            		isPortValid=true;
                	txt_DDSID.setEnabled(true); 
                	txt_DDSName.setEnabled(true);
                	txt_DDSPwd.setEnabled(true);
                	txt_DDSPwd.setText("");
                	chk_EnableStaticPort.setEnabled(true);
                	chk_EnableStaticPort.setChecked(false);
                	btn_registerGreenCardSN.setVisibility(View.VISIBLE);
                	btn_ShareDevice.setVisibility(View.VISIBLE);
                	btn_HDDSDevicesSearch.setVisibility(View.VISIBLE);
                }
            	else
            	{
            		// Disabling DDS clears field errors and disables every DDS control. Save()
            		// then skips the email and port checks.
            		txt_DDSID.setError(null);
            		isPortValid=true;
            		txt_Port.setError(null);
                	txt_DDSID.setEnabled(false);    
                	txt_DDSName.setEnabled(false);
                	txt_DDSPwd.setEnabled(false);
                	txt_DDSPwd.setText("");
                	chk_EnableStaticPort.setEnabled(false);
                	chk_EnableStaticPort.setChecked(false);
                	txt_Port.setEnabled(false);
                	btn_registerGreenCardSN.setVisibility(View.GONE);
                	btn_ShareDevice.setVisibility(View.GONE);
                	btn_HDDSDevicesSearch.setVisibility(View.GONE);
            	}
            }
            else if  (buttonView==chk_EnableStaticPort)
            {
            	// Ticking the box marks the port invalid until the port text changes and the
            	// watcher validates it.
            	if (chk_EnableStaticPort.isChecked())
                {
            		isPortValid=false;
                	txt_Port.setEnabled(true);
                }
                else
                {
                	// Unticking clears the port error, since Save() ignores the port when the box
                	// is off.
                	isPortValid=true;
                	txt_Port.setError(null);
                	txt_Port.setEnabled(false);
                }
            }
        }
  	};

  	/**
  	 * Per-field watcher that re-validates after every edit. It sets the matching flag read by
  	 * Save(), and an error icon on the field when the value fails.
  	 */
  	public class CustomTextWatcher implements TextWatcher
  	{
  		private View m_view;
  		public CustomTextWatcher(View view)
  		{
  			m_view = view;
  		}
  		public void afterTextChanged (Editable s) 
  		{
  		    switch(m_view.getId())
  		    {
  		    	// ID is checked only while DDS is enabled; with DDS off isMailValid keeps its last
  		    	// value, which Save() does not use.
  		    	case R.id.txt_DDSID:
  		    		if (chk_EnableDDS.isChecked())
  	                {
  				    	isMailValid = isEmailValid(s.toString());	  				    	
  				    	if (!isMailValid)
  				    	{
  				    		txt_DDSID.setError(new StringBuilder(getString(R.string.lblHermesID)).append(" ").append(getString(R.string.lblIsNotValid)).toString());
  				    	}
  		    			else
  		    			{
  		    				txt_DDSID.setError(null);
    		            	btn_OK.setVisibility(View.VISIBLE);
  		    			}
  	                }
    		    	break;    	
  		    // Any forbidden character in the name, such as ":" in "a:b", sets the error and makes
  		    // Save() show dialog 3.
  		    case R.id.txt_DDSName:
  		    	isSpecialCharacter02 = isSpecialCharact(s.toString());  				    	
  				if (!isSpecialCharacter02)
  					txt_DDSName.setError(getString(R.string.strUnAcceptable));
    			else
    				txt_DDSName.setError(null);
  		    	break; 
  		    // Password gets the same forbidden-character check. The result feeds
  		    // isSpecialCharacter01.
  		    case R.id.txt_DDSPwd:
  		    	isSpecialCharacter01 = isSpecialCharact(s.toString());  				    	
  				if (!isSpecialCharacter01)
  					txt_DDSPwd.setError(getString(R.string.strUnAcceptable));
    			else
    				txt_DDSName.setError(null);
  		    	break;  
  			// Port is checked only while the static box is ticked. Examples: "0" passes the digit
  			// pattern but fails the 1 to 65535 range; "65535" passes; "65536" and "" fail.
  			case R.id.txt_Port:
  				if (chk_EnableStaticPort.isChecked())
  	            {
	  		    	isPortValid = isNumberValid(s.toString());
	  		    	if (isPortValid)
	  		    	{
	  		    		int i = Integer.parseInt(txt_Port.getText().toString());
	  	    			if (i < 1 || i >  0xffff)
	  	    			{
	  	    				isPortValid=false;
	  	    			}
	  	    			
	  		    	}	  		    	
	  		    	if (!isPortValid)
	  		    	{
	  		    		txt_Port.setError(new StringBuilder(getString(R.string.lblPort)).append(" ").append(getString(R.string.lblIsNotValid)).toString());
	  		    	}
	  		    	else
	  		    	{  
	  		    		txt_Port.setError(null);
		            	btn_OK.setVisibility(View.VISIBLE);
	  		    	}
  	            }
  		  
  		    	break;
  		    	
  		    	
  		    }
  		}
  		
  		public void beforeTextChanged (CharSequence s, int start, int count, int after){}
		public void onTextChanged	 (CharSequence s, int start, int before, int count){}
  	}
  	
  	/**
  	 * Save gate: with DDS off it always proceeds. With DDS on it needs a valid ID, plus a valid
  	 * port if the static port is ticked. Both forbidden-character flags must also be true,
  	 * otherwise dialog 3 is shown and nothing is written.
  	 */
  	private void Save()
  	{
  		if (!chk_EnableDDS.isChecked()
  				|| (chk_EnableDDS.isChecked() && !chk_EnableStaticPort.isChecked() && isMailValid)
  				|| (chk_EnableDDS.isChecked() && chk_EnableStaticPort.isChecked() && isMailValid && isPortValid))
  		{	
  			if (isSpecialCharacter01 && isSpecialCharacter02)
  			{
  				String password_MD5 ="";
	  			// The password is hashed only with DDS on and a password other than the fixed
	  			// string compared here. Otherwise the field is reset to the original stored value
	  			// and password_MD5 stays empty.
	  			if (chk_EnableDDS.isChecked() && !txt_DDSPwd.getText().toString().equals("GG14f9k3 70f-"))
	  			{
	  				password_MD5 = hercules_iHerculesTools.MD5(txt_DDSPwd.getText().toString());
	  			}
	  			else
	  			{
	  				txt_DDSPwd.setText(oriPasswprd);
	  			}
  			
            	hercules_HermesInfo info=new hercules_HermesInfo();
                
            	// Checkbox states are stored as "Y" or "N", the same values onCreate compares
            	// against.
            	info.HermesEnable=(chk_EnableDDS.isChecked()) ? "Y" : "N";
            	info.RoleID = txt_DDSID.getText().toString();
            	info.RoleName=txt_DDSName.getText().toString();
            	info.Pwd=password_MD5;
            	info.EnableStatic=(chk_EnableStaticPort.isChecked()) ? "Y" : "N";
            	// Empty port is stored as "0", which onCreate treats as no port.
            	info.ExternalPort=(txt_Port.getText().toString().equals("")) ? "0" : txt_Port.getText().toString();
                
                // Id 1 shows success and id 0 a network error; both dialogs finish the screen with
                // RESULT_OK.
                if (hercules_iHerculesTools.SAVE_HERMES_INFO(info))
         		{  
                	showDialog(1);
                }
         		else
         		{
         			showDialog(0);
         		}
  			}
  			else
  			{
  				showDialog(3);
  			}
  		}
        else
        {
        	showDialog(3);
        }
  	}
  	/**
  	 * Builds the dialog for each id used by Save(). Ids 0 and 1 finish the activity when OK is
  	 * pressed; ids 2 and 3 only dismiss. The framework calls this once per id and reuses the
  	 * result for later showDialog calls with that id.
  	 */
  	@Override
  	protected Dialog onCreateDialog(int id) 
  	{  
     	final AlertDialog dialog = null;
  		
     	switch (id) 
     	{
     		case 0:
     		   return new AlertDialog.Builder(hercules_SettingHermesDDS.this)
     			 	.setIcon(R.drawable.ic_launcher_hercules)
     			 	.setTitle(getString(R.string.cWarning))
     			 	.setMessage(getString(R.string.FuncNetError))
     			 	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
     			 	{ 
     			 		public void onClick(DialogInterface dialog, int whichButton) 
     			 		{ 
     			 			dialog.dismiss();
     			 			hercules_SettingHermesDDS.this.setResult(RESULT_OK);
     			 			hercules_SettingHermesDDS.this.finish();
     			 		} 
     			 	})
     			 	.show();
     		case 1:
     			// The flag set by the serial-number flow chooses the detailed message with expiry
     			// date and plan over the plain success text.
     			if (save_from_enterSN == true)
     			{
     				return new AlertDialog.Builder(hercules_SettingHermesDDS.this)
     			 	.setIcon(R.drawable.ic_information)
     			 	.setTitle(getString(R.string.cInformation))
     			 	.setMessage(success_message)
     			 	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
     			 	{ 
     			 		public void onClick(DialogInterface dialog, int whichButton) 
     			 		{ 
     			 			dialog.dismiss();
     			 			hercules_SettingHermesDDS.this.setResult(RESULT_OK);
     			 			hercules_SettingHermesDDS.this.finish();
     			 		} 
     			 	})
     			 	.show();
     			}
     			else	
     			{
     				return new AlertDialog.Builder(hercules_SettingHermesDDS.this)
     			 	.setIcon(R.drawable.ic_information)
     			 	.setTitle(getString(R.string.cInformation))
     			 	.setMessage(getString(R.string.FuncSucceed))
     			 	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
     			 	{ 
     			 		public void onClick(DialogInterface dialog, int whichButton) 
     			 		{ 
     			 			dialog.dismiss();
     			 			hercules_SettingHermesDDS.this.setResult(RESULT_OK);
     			 			hercules_SettingHermesDDS.this.finish();
     			 		} 
     			 	})
     			 	.show();
     			}
     		case 2:
     		   return new AlertDialog.Builder(hercules_SettingHermesDDS.this)
     			 	.setIcon(R.drawable.ic_launcher_hercules)
     			 	.setTitle(getString(R.string.cWarning))
     			 	.setMessage(getString(R.string.FuncIncorrectValue))
     			 	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
     			 	{ 
     			 		public void onClick(DialogInterface dialog, int whichButton) 
     			 		{ 
     			 			dialog.dismiss();
     			 		} 
     			 	})
     			 	.show();     
     		case 3:
     		   return new AlertDialog.Builder(hercules_SettingHermesDDS.this)
      			 	.setIcon(R.drawable.ic_launcher_hercules)
      			 	.setTitle(getString(R.string.cWarning))
      			 	.setMessage(getString(R.string.FuncIncorrectValue))
      			 	.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() 
      			 	{ 
      			 		public void onClick(DialogInterface dialog, int whichButton) 
      			 		{ 
      			 			dialog.dismiss();
      			 		} 
      			 	})
      			 	.show();     
     			
     	}     		
     	return dialog; 
  	} 
  	
  	
  	public  boolean isEmailValid(String email)
  	{  
		boolean isValid = false;  
		String regExpn = "\\w+([-+.\']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches())
		{
		  isValid = true;
		}
		return isValid;  

	} 

  	/**
  	 * Accepts "0" or digits without a leading zero; "080", "" and "-1" fail. It does not check the
  	 * range; the port watcher does that.
  	 */
  	public  boolean isNumberValid(String num)
  	{  
		boolean isValid = false;
		String regExpn0 = "(0|[1-9][0-9]*)";
		CharSequence inputStr = num;
		Pattern pattern = Pattern.compile(regExpn0,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		if(matcher.matches())
		{
			isValid = true;
		}
			
		return isValid;  

	} 
  	
  	/**
  	 * True when the text contains none of < > ' " & \ / : ? * | or ^. The first ^ negates the
  	 * class and each later ^ is a literal. "home" and the empty string pass; "a:b" fails.
  	 */
  	public  boolean isSpecialCharact(String str)
  	{  
		boolean isValid = false;
		String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";
		CharSequence inputStr = str;
		Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		if(matcher.matches())
		{
			isValid = true;
		}
			
		return isValid;  

	} 
  	
  	/**
  	 * Touch listener that hides the soft keyboard on a press outside the inputs.
  	 */
  	public class MyOnTouch implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			
			// Returns false so the touch is not consumed and the scroll view still scrolls.
			return pageFlip(v,event);
		}
	
		public boolean pageFlip(View v, MotionEvent event) 
		{
		
			switch (event.getAction())
			{
				// hide the soft keyboard when the user touches outside the inputs
			    case MotionEvent.ACTION_DOWN:
	            {
	            	if(event.getAction()==MotionEvent.ACTION_DOWN)
	            	{
	            		Log.d("onTouchEvent", "ACTION_DOWN");
	           		 // Hides the keyboard only when some view has focus and is attached to a
	           		 // window.
	           		 if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
	           		 {
	           			 keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	           		 }
	            	}
	            }
		    }    	 
			return false;
		}
	
    }
  	/**
  	 * On return from hercules_Login_google, a register-success flag in the store ticks DDS and
  	 * fills the ID and password. The password is set after setChecked, because chkListener clears
  	 * it. It then re-enables the register button.
  	 */
  	@Override
  	protected void onResume() 
  	{
  		if (SharedPreferencesCredentialStore_hercules.getInstance(prefs).getRegisterSuccess())
    	{
			chk_EnableDDS.setChecked(true);
    		txt_DDSID.setText(SharedPreferencesCredentialStore_hercules.getInstance(prefs).getGoogleEmail());
    		txt_DDSPwd.setText(SharedPreferencesCredentialStore_hercules.getInstance(prefs).getPassword());
    		
    	}
  		btn_registerDDS.setEnabled(true);
  		super.onResume();
  
  	}
     
}
