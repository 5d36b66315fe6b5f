/*
 * Lets the user change either the admin or the user password of a connected device. The chosen
 * command is wrapped in a UniMSG XML envelope and written to the shared socket
 * muse_adminActivity2.admskt. Replies come back through a muse_tcpListener thread that posts
 * strings to tcpHandler on the main thread. tcpHandler reads the reply's Description and then
 * handles one of four outcomes: two Timeout notices, OK, NG or Disconnected. On OK for the admin
 * path it stores the new password and logs the athena and hercules sides in again with it.
 * cmdPending, cmdTimeout and newPassWord are shared between the click listener and tcpHandler, and
 * the listener thread lives from onCreate until onDestroy joins it.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_LoginInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class muse_Settingpasswrod extends Activity {
public String tag = "Settingpasswrod";
/**
 * Counts Timeout replies received while a command is pending; it goes back to 0 only on OK or NG.
 */
int cmdTimeout = 0;
/**
 * Set after a command is written; Timeout replies are ignored while it is false.
 */
boolean cmdPending = false;
public CheckBox chk_admin;
public CheckBox chk_user;
public EditText txt_curtAdmin;
public EditText txt_Admin;
public EditText txt_AdminConfirm;
public EditText txt_curtUser;
public EditText txt_User;
public EditText txt_UserConfirm;
public Button btn_ChangePwd;
private InputMethodManager keyboard;
private ScrollView m_scrlview;
private athena_Setting m_pSetting;
private ProgressDialog dlg;
private ImageView imview_title;
private ImageView imview_back;
/**
 * Keeps the two boxes mutually exclusive: checking one enables its three fields and clears and
 * disables the other's, while unchecking one re-checks the other, so one box always stays checked.
 * setChecked only calls back when the state really changes, which stops the mutual calls from
 * looping.
 */
private CompoundButton.OnCheckedChangeListener chkListener  = new CompoundButton.OnCheckedChangeListener(){  
  
 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
 {  
 	 if(buttonView == chk_admin)
 	 {
 		 if(buttonView.isChecked())
 		 {
 			txt_curtAdmin.setEnabled(true);
 			txt_Admin.setEnabled(true);
 			txt_AdminConfirm.setEnabled(true);
 			
 			// This re-enters the listener for chk_user with isChecked false, which calls
 			// chk_admin.setChecked(true); admin is already checked, so no further callback
 			// follows.
 			chk_user.setChecked(false); 			
 			txt_curtUser.setEnabled(false);
 			txt_curtUser.setText("");
 			txt_User.setEnabled(false);
 			txt_User.setText("");
 			txt_UserConfirm.setEnabled(false);
 			txt_UserConfirm.setText("");
 		 }
 		 else
 		 {
			 // This enters the chk_user branch, which unchecks admin (already unchecked, so
			 // nothing more fires) and enables the user fields.
			 chk_user.setChecked(true);
 		 }
 	 }
 	 
 	 else if(buttonView == chk_user)
 	 {
 		 if(buttonView.isChecked())
 		 {
 			txt_curtUser.setEnabled(true);
 			txt_User.setEnabled(true);
 			txt_UserConfirm.setEnabled(true);
 			
			chk_admin.setChecked(false);
			txt_curtAdmin.setEnabled(false);
			txt_curtAdmin.setText("");
 			txt_Admin.setEnabled(false);
 			txt_Admin.setText("");
 			txt_AdminConfirm.setEnabled(false);
 			txt_AdminConfirm.setText("");
 		 }
 		 else
		 {
			 chk_admin.setChecked(true);
 		 }
 	   
 	 }  
 	 
}  
};
private View.OnClickListener btnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        if(v==btn_ChangePwd){
        	String str, curpin, newpin, confirmpin;
			if(chk_admin.isChecked())
			{
				// The admin command carries an empty current-PIN field, for example "CHANGE ADMIN
				// PASSWORD||1234" for a new PIN of 1234.
				curpin="";
				newpin=txt_Admin.getText().toString();
				confirmpin=txt_AdminConfirm.getText().toString();
				// Only checks that the new and confirm entries are identical; two empty entries
				// also pass.
				if(newpin.compareTo(confirmpin) == 0){

					dlg.setMessage(getString(R.string.museSendData));
					dlg.setIndeterminate(true);
					dlg.setCancelable(false);
					dlg.show();

					// Kept so that tcpHandler can reuse the new password once the device answers
					// OK.
					newPassWord = newpin;
					str = "CHANGE ADMIN PASSWORD|" + curpin + "|" + newpin;
					Log.i(tag+" "+"change muse PW", "CHANGE ADMIN PASSWORD");
					sendEMEMsg(makeEMECmd(str));           
					// Timeout replies count toward the two-timeout limit only from this point on.
					cmdPending = true;
				}
				else
				{
					doAdminPINmismatch();
				}
			}
			else if(chk_user.isChecked())
			{
				curpin=txt_curtUser.getText().toString();
				newpin=txt_User.getText().toString();
				confirmpin=txt_UserConfirm .getText().toString();
				if(newpin.compareTo(confirmpin) == 0){
					// For example, current "0000" and new "1111" give "CHANGE USER
					// PASSWORD|0000|1111".
					str = "CHANGE USER PASSWORD|" + curpin + "|" + newpin;
					sendEMEMsg(makeEMECmd(str));           
					cmdPending = true;

					dlg.setMessage(getString(R.string.museSendData));
					dlg.setIndeterminate(true);
					dlg.setCancelable(false);
					dlg.show();
				}
				else
				{
					doUserPINmismatch();
				}
			}

        }
		else if(v==imview_title || v==imview_back)
		{
			// Closing the activity leads to onDestroy, which stops the listener thread.
			finish();
		}
    }
};


//load library
static 
{
    // Runs when the class is loaded, so the native libraries are in place before onCreate and
    // before any hercules SDK call.
    System.loadLibrary("UniTask");
    System.loadLibrary("ffmpeg");
    System.loadLibrary("UAMediaSDK");
}

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muse_activity_passwords);

        chk_admin=(CheckBox) findViewById(R.id.chk_Admin); //註冊事件
        chk_admin.setOnCheckedChangeListener(chkListener); 
        chk_admin.setChecked(false); 
        chk_user=(CheckBox) findViewById(R.id.chk_Client); //註冊事件
        chk_user.setOnCheckedChangeListener(chkListener); 
        chk_user.setChecked(false);         

        txt_curtAdmin=(EditText) findViewById(R.id.txt_curtAdmPwd);
        txt_curtAdmin.setText("");
        txt_Admin=(EditText)findViewById(R.id.txt_newAdmPwd); 
        txt_AdminConfirm=(EditText) findViewById(R.id.txt_admPwdConfirm);
        txt_curtUser=(EditText) findViewById(R.id.txt_curtClientPwd);
        txt_curtUser.setText("");
        txt_User=(EditText)findViewById(R.id.txt_newClientPwd);        
        txt_UserConfirm=(EditText)findViewById(R.id.txt_clientPwdConfirm);
        
        btn_ChangePwd=(Button)findViewById(R.id.btn_ChangePwd);
        btn_ChangePwd.setOnClickListener(btnClickListener);
        
        imview_title=(ImageView) findViewById(R.id.titleback2);
        imview_back=(ImageView) findViewById(R.id.titleback1);
        imview_title.setOnClickListener(btnClickListener);
        imview_back.setOnClickListener(btnClickListener);
        keyboard = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        m_scrlview = (ScrollView)findViewById(R.id.sclview);
        m_scrlview.setOnTouchListener(new MyOnTouch());        
        m_pSetting=(athena_Setting) getApplicationContext();
        // Must come after all the EditText lookups, because the listener touches every password
        // field; it enables the admin fields and clears the user ones.
        chk_admin.setChecked(true);

        //tcp socket init
        
        tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
        // The listener reads from the same socket that sendEMEMsg writes to, and it hands each
        // reply to tcpHandler.
        tcpEar1.start();
        // The dialog is shared by the click listener, which shows it, and tcpHandler, which
        // dismisses it.
        dlg = new ProgressDialog(this);

    }
    
	
/**
 * Hides the soft keyboard when the scroll view is touched down.
 */
public class MyOnTouch implements android.view.View.OnTouchListener {
	    public boolean onTouch(View v, MotionEvent event) {
	    	return pageFlip(v,event);    
	    }
		      public boolean pageFlip(View v, MotionEvent event) {
		    	  switch (event.getAction()) {
		      case MotionEvent.ACTION_DOWN: {
		        // Starting point
		        if (event.getAction() == MotionEvent.ACTION_DOWN){
		          Log.d("onTouchEvent", "ACTION_DOWN");
		          // hide the soft keyboard when the page is touched
		          if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
		        	  keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		          }

		        }
		        ;
		      };
		      }
		    	  // Returning false leaves the event unconsumed, so the scroll view still scrolls.
		    	  return false;
		    	  		}
	    }
	/**
	 * Writes the string's bytes in the platform default charset to the shared socket. An
	 * IOException is caught with no action, so the caller still sets cmdPending and the outcome
	 * then depends on later replies.
	 */
	protected void sendEMEMsg(String str) {
		Log.i(tag+" "+"檢查sendEMEMsg", "length="+str.length());
		try{
			OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
		    
		    
		    ostrm.write(str.getBytes());
		}catch(IOException e)
		{			
		}
    }
	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime= sdf.format(new java.util.Date());
    			
    	String val = String.format("<?xml version='1.0' encoding='UTF-8'?>" +
    			"<UniMSG>" +
    			"<AlarmSource>%s</AlarmSource>" +
    			"<TagID>%s</TagID>" +
    			"<TagName>%s</TagName>" +
    			"<Type>%s</Type>" +
    			"<Description>%s</Description>" +
    			"<Time>%s</Time>"+
    			"<Value>%s</Value>"+
    			"</UniMSG>",
    			"Muse Tools APP",
    			"", "", "", TextUtils.htmlEncode(str),strTime,"");
    	return val;
    }
	/**
	 * Shown when the new admin PIN and its confirmation differ; nothing is sent.
	 */
	private void doAdminPINmismatch() {
        AlertDialog.Builder wd = new AlertDialog.Builder(this);
        wd.setIcon(R.drawable.ic_password);
        wd.setTitle(R.string.adminPassword);
        wd.setMessage(R.string.pinmismatch);
        wd.setPositiveButton(R.string.ok, null);
        wd.show();
    }
    /**
     * Same as the admin case, with the user password title.
     */
    private void doUserPINmismatch() {
        AlertDialog.Builder wd = new AlertDialog.Builder(this);
        wd.setIcon(R.drawable.ic_password);
        wd.setTitle(R.string.userPassword);
        wd.setMessage(R.string.pinmismatch);
        wd.setPositiveButton(R.string.ok, null);
        wd.show();
    }
    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return true;
          }
    
	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy");
		tcpEar1.interrupt();
		try{
			tcpEar1.join();
		}catch(InterruptedException e)
		{e.printStackTrace();}
		tcpEar1=null;
		super.onDestroy();
	}
	void showToast(String str) {
	  Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Returns the text of the first Description element, or "" if that element is empty. It
     * returns "Error" when no parser can be made, the input is rejected or no Description exists.
     * Exceptions during the walk are printed, and whatever result was reached is returned.
     */
    protected String getDescription(String xmlstr)
	{
	  				XmlPullParserFactory fac;
	  				try {
	  					fac = XmlPullParserFactory.newInstance();
	  				}
	  				catch (XmlPullParserException e) {
	  					System.out.println("1 " + e.getMessage());
	  					return "Error";
	  				}
	    			fac.setNamespaceAware(true);
	    			XmlPullParser xpp;
	    			
	    			try {
	    				xpp = fac.newPullParser();
	    			}
	    			catch (XmlPullParserException e) {
	    				System.out.println("2 " + e.getMessage());
	    				return "Error";
	    			}
	    			
	    			try {
	    				xpp.setInput(new StringReader(xmlstr));
	    			} catch (XmlPullParserException e) {
	    				System.out.println("3 " + e.getMessage());
	    				return "Error";
	    			}

	    			String result = "Error";
	    			boolean found = false;
	    			try {

	    		// nextTag moves to the first start tag (the root), and getEventType re-reads that
	    		// same event so the loop starts on it.
	    		int 	xmlEvent = xpp.nextTag();
	    		xmlEvent = xpp.getEventType();
	    	while (xmlEvent != XmlPullParser.END_DOCUMENT && found == false) {
		    				switch(xmlEvent){
		    					case XmlPullParser.START_TAG:
		    						if (xpp.getName().compareToIgnoreCase("Description") ==0)
		    						{
		    							// The event after the Description start tag is either its
		    							// text or, for an empty element, its END_TAG.
		    							xmlEvent = xpp.next();
		    							result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
		    							found = true;
		    						}		    						
		    						break;
		    				}
		    				if (found)
		    					break;
		    				xmlEvent = xpp.next();
	    				
	    			}
	    		}
	    			catch (Exception e) {
	    				System.out.println("4 " + e.getMessage());
	    			}	
						return result;	
    		
	}
/**
 * The no-argument Handler binds to the looper of the thread creating the activity, so replies are
 * handled on the main thread, where the views can be touched.
 */
@SuppressLint("HandlerLeak")
public Handler tcpHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// Replies arriving while the activity closes are dropped so no dialog opens on a
	    	// finishing window.
	    	if (isFinishing()) return;
	    	String str = (String) msg.obj;
	    	Log.i(tag, "接收到的資料 in tcpHandler" + " str=" + str);
	    	// res keeps the last Description statically; replies about QUERY MRS ID are skipped
	    	// entirely.
	    	res = getDescription(str);
	    	if (res.contains("QUERY MRS ID"))
	    		return;
	    	// The raw reply, not its Description, is matched, and the first match wins in the
	    	// order Timeout, OK, NG, Disconnected.
	    	if (str.contains("Timeout"))
	    	{
	    		if (cmdPending == true) {
	    			cmdTimeout++;
	    			// Example: the first Timeout raises cmdTimeout to 1 and nothing else happens;
	    			// the second gives 2, which gives up, stops the listener and offers a way back
	    			// to the main screen.
	    			if (cmdTimeout >= 2)
	 				{
						cmdPending = false;
						if (dlg.isShowing()) {
				       		dlg.dismiss();
				        }
	 					tcpEar1.interrupt();
			            AlertDialog alertDialog = new AlertDialog.Builder(muse_Settingpasswrod.this).
				                setIcon(R.drawable.ic_information).
				                setTitle(getString(R.string.cInformation)).
				                setMessage(getString(R.string.lblTimeout)).
				                setCancelable(false).
				                setPositiveButton("OK", 
				                new DialogInterface.OnClickListener() {
				                    public void onClick(
				                    DialogInterface dialog, int id) {
				                    	
			    						if (tcpEar1 != null && tcpEar1.isAlive()) {
			    							tcpEar1.interrupt();
			    						}
			    						Intent intent = new Intent(muse_Settingpasswrod.this, muse_MainActivity.class);
			    						// CLEAR_TOP together with SINGLE_TOP reuses a running main
			    						// activity and finishes the activities above it.
			    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    						startActivity(intent);
				                    }
				                }).
				                show();	

	    			}
	    		}
	    	}
 			
			else if (str.contains("OK")) {
 					// Clearing both counters lets a later command start a fresh timeout count.
 					cmdPending = false;
 					cmdTimeout = 0;
 					if (dlg.isShowing()) {
 			       		dlg.dismiss();
 			        }
 					Log.i("檢查","ok");
				if(chk_admin.isChecked()){//athena
					Log.i("檢查","chk_admin ok ");
					SharedPreferences Login_pass = getSharedPreferences("Login_pass", 0);
					// udpstr is split on a literal pipe, and the IP and NAME positions come from
					// udpField.
					String[] tks = muse_adminActivity2.udpstr.split("\\|");
					String ip = tks[muse_MainActivity.udpField.IP.value()];
					String server_NameString = tks[muse_MainActivity.udpField.NAME.value()];
	
					muse_adminActivity2.adminPassword = newPassWord;
					// The locally saved login password is rewritten only when saving was enabled
					// for this server name.
					if(Login_pass.getBoolean(server_NameString+"_isSave", false))
					{
						SharedPreferences.Editor PE = Login_pass.edit();	
						PE.putString(server_NameString, txt_Admin.getText().toString());
 						PE.commit();
					}
					
					Log.i("檢查", "muse_adminActivity2.athena_login="+muse_adminActivity2.athena_login);

					// When athena is already logged in, the MD5 of the new password is submitted
					// as SaveAdminPwd. Only a reply exactly matching the Fail envelope counts as
					// an error, and a login with the new password follows either way.
					if(muse_adminActivity2.athena_login)
					{
						String szPwdMd5 = m_pSetting.EncodeMD5(newPassWord);
						String szXML = "<UniMSG><Command>"+"SaveAdminPwd"+"</Command><Config><Admin>"+szPwdMd5+"</Admin></Config></UniMSG>";
						String szRet = m_pSetting.SubmitRequest("SaveAdminPwd", szXML);
						if(szRet.compareTo("<UniMSG><Result>Fail</Result></UniMSG>")==0){
							showToast("Athena error");
							Log.i("測試修改密碼", "athena pw error");
						}else{
							Log.i("測試修改密碼", "athena pw OK");					
						}
						int nError = m_pSetting.Login(ip, 8016, "Admin", newPassWord);
						Log.i("測試修改密碼", "athena pw nError="+nError);
						if( nError == 0){
							muse_adminActivity2.athena_login=true;
							m_pSetting.GetGWType();
						}
						else{ 
							muse_adminActivity2.athena_login=false;
						}
							
					}
					else//save and try login
					{
						// When athena is not logged in, changePWD is flagged and a login with the
						// new password is tried; success sets athena_login.
						muse_adminActivity2.changePWD = true;
						int nError = m_pSetting.Login(ip, 8016, "Admin", newPassWord);//push athena to try login
						Log.i("檢查", "athena nError="+nError);
						if( nError == 0){
							muse_adminActivity2.athena_login=true;
							m_pSetting.GetGWType();
						}
						else{ 
							muse_adminActivity2.athena_login=false;
						}
					}
					
					String pwdAdmin = hercules_Common.SDK.MD5(newPassWord);
					Log.i("檢查", "muse_adminActivity2.hercules_login="+muse_adminActivity2.hercules_login);
					// A logged-in hercules session only needs the hashed password saved; loginPwd
					// follows only when the save succeeds.
					if(muse_adminActivity2.hercules_login)
					{
						if(hercules_Common.SDK.SAVE_PASSWORD("Admin", pwdAdmin))
						{
							hercules_Common.loginPwd=pwdAdmin;
							Log.i("測試修改密碼", "hercules pw OK");
						}
						else 
							Log.i("測試修改密碼", "hercules pw error");
					}
					else
					{
						// Otherwise the SDK is initialised for IP login and logs in on port 8013.
						// Success is read from the first login-info entry's LoginStatus, and on
						// success the login globals and hercules info are refreshed.
						hercules_Common.m_bLoginActivity = true;
						hercules_Common.m_bUseIP=true;
						hercules_Common.SDK.Init_UniTaskSDK();
						Log.i("檢查", "ip="+ip);
						muse_adminActivity2.changePWD = true;
						Log.i("檢查", "ip="+ip);
						hercules_Common.SDK.LOGIN(ip, "Admin", pwdAdmin, 8013);
						Log.i("檢查", "ip2="+ip);
						Log.i("檢查", "ip3="+ip);	
						if (hercules_Common.SDK.GET_LOGIN_INFO().size()!=0){//成功連接
							Log.i("檢查", "hercules_Common.SDK.GET_LOGIN_INFO().size() != 0 ");
							if(((hercules_LoginInfo) hercules_Common.SDK.GET_LOGIN_INFO().get(0)).LoginStatus.contains("OK"))
									{
									     Log.i("檢查", "hercules_info.LoginStatus.contains(\"OK\")");
									     muse_adminActivity2.hercules_login=true;
									     muse_adminActivity2.load_Hercules_info();
									     hercules_Common.loginPwd=pwdAdmin;
									     hercules_Common.loginIP=ip;
									     hercules_Common.loginID="Admin";
									
									}
							else{ 
									muse_adminActivity2.hercules_login=false;
								}
							
							}
						else{ 
								muse_adminActivity2.hercules_login=false;
						
							}
						
						}
				}
				else if(chk_user.isChecked() && muse_adminActivity2.hercules_login)//hercules check and save
				{
					String pwdUser = hercules_Common.SDK.MD5(txt_User.getText().toString());
					if(hercules_Common.SDK.SAVE_PASSWORD("User", pwdUser))
					{
						Log.i("檢查", "herculer USER Password OK");
					}
					else
					{
						Log.i("檢查", "herculer USER Password error");
					}

				}

				// Shown for both paths; confirming it closes this screen.
				AlertDialog alertDialog = new AlertDialog.Builder(muse_Settingpasswrod.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.FuncSucceed))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								
								finish();
							}
						}).show();

			} else if (str.contains("NG")) 
			{
					// NG leaves the screen open with its entries, so the user can correct the
					// current password and send again.
					cmdPending = false;
					cmdTimeout = 0;
					if (dlg.isShowing()) {
			       		dlg.dismiss();
			        }
	                AlertDialog alertDialog = new AlertDialog.Builder(muse_Settingpasswrod.this).
	                        setIcon(R.drawable.ic_information).
	                        setTitle(getString(R.string.cInformation)).
	                        setMessage(getString(R.string.pwdnotcorrect)).
	                        setCancelable(false).
	                        setPositiveButton("OK", 
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(
	                            DialogInterface dialog, int id) {

	                            }
	                        }).
	                        show();
	            }
			else if (str.contains("Disconnected")) 
	    	{
					// Disconnected dismisses the progress dialog but leaves cmdPending and
					// cmdTimeout unchanged; confirming goes back to the main screen.
					if (dlg.isShowing()) {
			       		dlg.dismiss();
			        }
	                AlertDialog alertDialog = new AlertDialog.Builder(muse_Settingpasswrod.this).
	                        setIcon(R.drawable.ic_information).
	                        setTitle(getString(R.string.cInformation)).
	                        setMessage(getString(R.string.Disconnected)).
	                        setCancelable(false).
	                        setPositiveButton("OK", 
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(
	                            DialogInterface dialog, int id) {

		    						if (tcpEar1 != null && tcpEar1.isAlive()) {
		    							tcpEar1.interrupt();
		    						}
		    						Intent intent = new Intent(muse_Settingpasswrod.this, muse_MainActivity.class);
		    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    						startActivity(intent);
	                            }
	                        }).
	                        show();	
			}
	 	
	    }

};
/**
 * Created in onCreate, and set to null in onDestroy after the join.
 */
muse_tcpListener tcpEar1;
public static String res;
/**
 * Holds the admin password typed for the pending command, for use when the OK reply arrives.
 */
private String newPassWord;
}
