/*
 * Lets the user change the device admin password over the TCP socket already opened by
 * muse_adminActivity2. A button click checks the new and confirm fields, shows a blocking progress
 * dialog, wraps a pipe-delimited command in an XML envelope and writes it to that shared socket.
 * The muse_tcpListener thread started in onCreate posts replies to tcpHandler, which branches on
 * the substrings "Timeout", "OK", "NG" and "Disconnected". On "OK" it stores the new password and
 * logs back in to the athena and hercules services, updating the static login flags and layout
 * enablement in muse_adminActivity2. onDestroy interrupts and joins the listener thread.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_LoginInfo;

public class athena_ChangePwdActivity2 extends Activity {
	public EditText txt_curtAdmin;
	public EditText txt_Admin;
	public EditText txt_AdminConfirm;
	public Button btn_ChangePwd;
	private ImageView imview_title;
	private ImageView imview_back;
	
	private InputMethodManager keyboard;
    private ScrollView m_scrlview;
    /**
     * The application object itself, cast in onCreate; it provides the MD5 encoding, the request
     * submission and the login calls used after a successful change.
     */
    private athena_Setting m_pSetting;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.athena_activity_changepwd2);
        
        txt_curtAdmin=(EditText)findViewById(R.id.txt_curtAdmPwd_athena);
        txt_Admin=(EditText)findViewById(R.id.txt_newAdmPwd_athena);
        txt_AdminConfirm=(EditText)findViewById(R.id.txt_admPwdConfirm_athena);
        btn_ChangePwd=(Button)findViewById(R.id.btn_ChangePwd_athena);
        btn_ChangePwd.setOnClickListener(btnClickListener);
        imview_title = (ImageView) findViewById(R.id.titleback2);
        imview_title.setOnClickListener(btnClickListener);
        imview_back = (ImageView) findViewById(R.id.titleback1);
	    imview_back.setOnClickListener(btnClickListener);
	    keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m_scrlview = (ScrollView)findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch());
	    // This cast needs the manifest's application class to be athena_Setting, or it throws
	    // ClassCastException.
	    m_pSetting = (athena_Setting)getApplicationContext(); 
	    // tcpHandler is a field initializer, so it already exists here; the listener reads replies
	    // from the same socket that sendEMEMsg writes to.
	    tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
	    tcpEar1.start();
	    dlg = new ProgressDialog(this);
    }
   
    /**
     * Set when the command is sent, so the "OK" branch uses the password that was actually sent.
     */
    private String newPassWord;
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			if (v == btn_ChangePwd)
			{
				String curpin;
				String newpin;
				String confirmpin;

				curpin=txt_curtAdmin.getText().toString();
				newpin=txt_Admin.getText().toString();
				confirmpin=txt_AdminConfirm.getText().toString();
				// Only an empty new password is refused; the current password may be empty and is
				// still sent.
				if (newpin.length()==0)
				{
					AlertDialog.Builder wd=new AlertDialog.Builder(athena_ChangePwdActivity2.this);
					wd.setIcon(R.drawable.ic_password);
					wd.setTitle(R.string.adminPassword);
					wd.setMessage(R.string.lblpwdblank);
					wd.setPositiveButton(R.string.ok, null);
					wd.show();
					return;
				}
				// compareTo is an exact, case-sensitive match, so "abc" and "abc " count as a
				// mismatch.
				if (newpin.compareTo(confirmpin) != 0) {
					doAdminPINmismatch();
					return;
				}
				
	    		dlg.setMessage(getString(R.string.museSendData));
	    		dlg.setIndeterminate(true);
	    		dlg.setCancelable(false);
	    		dlg.show();
				
				
				newPassWord = newpin;
				// For example, current "1234" and new "5678" give "CHANGE ADMIN
				// PASSWORD|1234|5678".
				String Scmd = "CHANGE ADMIN PASSWORD|"+curpin+"|"+newpin;
				sendEMEMsg(makeEMECmd(Scmd)); 
				// Timeout replies are counted only while this flag is true.
				cmdPending = true;
			}
			else if (v == imview_title || v == imview_back){
				finish();
			}
		}
    };
    
    muse_tcpListener  tcpEar1;
    private ProgressDialog dlg;
    
    
	/**
	 * Writes the string's bytes in the platform default charset with no terminator or flush. An
	 * IOException is ignored, so the progress dialog stays up until a "Timeout" or "Disconnected"
	 * reply arrives.
	 */
	protected void sendEMEMsg(String message)
    { 
        try {
            OutputStream ostrm;
			ostrm = muse_adminActivity2.admskt.getOutputStream();
			ostrm.write(message.getBytes()); 
		} catch (IOException e) {
		}
    }
    
    @SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String description)
    {
        // Device local time, to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(new Date());
        // htmlEncode escapes <, >, & and quotes in the command, so password characters cannot
        // break the XML; the other fields are empty strings.
        return String.format(
                "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
                "Muse Tools APP", "", "", "", TextUtils.htmlEncode(description), strTime, "");
    }
    
    /**
     * Counts "Timeout" replies received while a command is pending; the second one ends the wait.
     */
    int cmdTimeout = 0;
    boolean cmdPending = false;
    @SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// Ignores replies that arrive after finish() so no dialog is opened on a closing
        	// activity.
        	if (isFinishing()) return;
        	String text = (String)msg.obj;
        	// The checks run in order, so a reply containing both "Timeout" and "OK" takes the
        	// timeout branch.
        	if (text.contains("Timeout"))
        	{
        		if (cmdPending != true) return;
	    		cmdTimeout++;
    			// The first Timeout makes the count 1 and the screen keeps waiting; the second
    			// makes it 2 and the screen gives up.
    			if (cmdTimeout >= 2) {
    				cmdPending = false;
    				if (dlg.isShowing()) dlg.dismiss();
    				tcpEar1.interrupt();
        			new AlertDialog.Builder(athena_ChangePwdActivity2.this)
    	            .setIcon(R.drawable.ic_information)
    	            .setTitle(getString(R.string.cInformation))
    	            .setMessage(getString(R.string.lblTimeout))
    	            .setCancelable(false)
    	    		.setPositiveButton("OK", 
    	    			new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int which) { 
    	    				if (tcpEar1 != null && tcpEar1.isAlive() == true)
    	    					tcpEar1.interrupt();
    	    				// CLEAR_TOP with SINGLE_TOP returns to the existing main activity and
    	    				// removes the activities above it, this one included.
    	    				Intent intent = new Intent(athena_ChangePwdActivity2.this, muse_MainActivity.class); 
    	    		 		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    		 		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	    				startActivity(intent);
    	    			}
    	            }).show();
            	}
        	}
        	else if (text.contains("OK"))
        	{
        		cmdPending = false;
        		cmdTimeout = 0;
        		if (dlg.isShowing()) dlg.dismiss();
        		SharedPreferences Login_pass = getSharedPreferences("Login_pass",MODE_PRIVATE);
        		// split takes a regex, so the pipe is escaped; the IP and name positions come from
        		// the udpField enum.
        		String[] tks = muse_adminActivity2.udpstr.split("\\|");
        		String ip  = tks[muse_MainActivity.udpField.IP.value()];
        		String server_NameString  = tks[muse_MainActivity.udpField.NAME.value()];
        		muse_adminActivity2.adminPassword = newPassWord;
        		
        		// The saved login entry for this server name is rewritten only when its
        		// "<name>_isSave" flag is set.
        		if(Login_pass.getBoolean(server_NameString+"_isSave", false)) {
        			SharedPreferences.Editor PE = Login_pass.edit();
            		PE.putString(server_NameString, txt_Admin.getText().toString());
            		PE.commit();
        		}

        			// If athena is already logged in, the MD5 of the new password is pushed first
        			// and then a new login is made. If athena is not logged in, only the login
        			// with the new password is tried.
        			if (muse_adminActivity2.athena_login) {
        				String szPwdMd5 = m_pSetting.EncodeMD5(newPassWord);
    	    			String szXML = "<UniMSG><Command>SaveAdminPwd</Command><Config><Admin>"+szPwdMd5+"</Admin></Config></UniMSG>";
    	    			String szRet = m_pSetting.SubmitRequest("SaveAdminPwd", szXML);
    	    			// Only this exact fail string counts as failure. It returns before the
    	    			// hercules step and the success dialog, with the progress dialog already
    	    			// dismissed.
    	    			if ( szRet.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0)
    	    			{
    	    				showToast("Athena error");
    	    				return;
    	    			}

    	    			// Login returns 0 on success on port 8016; the result sets the athena flag
    	    			// and enables or disables its layout to match.
    	    			if (m_pSetting.Login(ip, 8016, "Admin", newPassWord) == 0) {
    	    				muse_adminActivity2.athena_login = true;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);
    	    				m_pSetting.GetGWType();
    	    			}else {
    	    				muse_adminActivity2.athena_login = false;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);
    	    			}
        			} else {
        				if (m_pSetting.Login(ip, 8016, "Admin", newPassWord) == 0) {
	    					muse_adminActivity2.athena_login = true;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);
	    					m_pSetting.GetGWType();
	    				}else {
	    					muse_adminActivity2.athena_login = false;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);
	    				}
        			}
        			
        			// Hercules receives its own MD5 of the password, which is also stored as
        			// loginPwd.
        			String pwdAdmin = hercules_Common.SDK.MD5(newPassWord);        			
        			// If hercules is logged in, the new password is saved there. If not, a fresh
        			// login is tried on port 8013.
        			if (muse_adminActivity2.hercules_login) {
        				if (hercules_Common.SDK.SAVE_PASSWORD("Admin", pwdAdmin)) {
    						hercules_Common.loginPwd = pwdAdmin;
    					} else {
    						showToast("hercules error");
    					}        			
        			} else { 
    					hercules_Common.SDK.LOGIN(ip, "Admin", pwdAdmin, 8013);
    					// The size check comes before get(0), so an empty login-info list counts
    					// as failure instead of throwing.
    					if (hercules_Common.SDK.GET_LOGIN_INFO().size() != 0 && 
    							((hercules_LoginInfo) hercules_Common.SDK.GET_LOGIN_INFO().get(0)).LoginStatus.contains("OK")) {
    						muse_adminActivity2.hercules_login = true;
							muse_adminActivity2.m_clickHercules_LinerLayout.setEnabled(true);
    						muse_adminActivity2.load_Hercules_info();
    						hercules_Common.loginPwd = pwdAdmin;
        					hercules_Common.loginIP = ip;
        					hercules_Common.loginID = "Admin";
    					}else {
    						muse_adminActivity2.hercules_login = false;
							muse_adminActivity2.m_clickHercules_LinerLayout.setEnabled(false);
    					}
        			}

        		new AlertDialog.Builder(athena_ChangePwdActivity2.this)
	            .setIcon(R.drawable.ic_information)
	            .setTitle(getString(R.string.cInformation))
	            .setMessage(getString(R.string.FuncSucceed))
	            .setCancelable(false)
	    		.setPositiveButton("OK", 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) { 
	    				Intent intent = new Intent();
		    			// Result code 10 tells the calling activity that the change succeeded.
		    			setResult(10, intent);
	    				finish();
	    			}
	    			}).show();
        	}
        	else if (text.contains("NG"))
        	{
        		// A refused change clears the pending state; the dialog only informs, so the user
        		// stays on this screen and can retry.
        		cmdPending = false;
        		cmdTimeout = 0;
        		if (dlg.isShowing()) dlg.dismiss();
	            new AlertDialog.Builder(athena_ChangePwdActivity2.this)
	            .setIcon(R.drawable.ic_information)
	            .setTitle(getString(R.string.cInformation))
	            .setMessage(getString(R.string.pwdnotcorrect))
	            .setCancelable(false)
	    		.setPositiveButton("OK", 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) { 
	    			}
	    			}).show();            	
        	}
        	else if (text.contains("Disconnected"))
        	{
	    		// Unlike the other branches, this one leaves cmdPending set, because the user is
	    		// sent back to the main activity.
	    		if (dlg.isShowing()) dlg.dismiss();
	            new AlertDialog.Builder(athena_ChangePwdActivity2.this)
	            .setIcon(R.drawable.ic_information)
	            .setTitle(getString(R.string.cInformation))
	            .setMessage(getString(R.string.Disconnected))
	            .setCancelable(false)
	    		.setPositiveButton("OK", 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) { 
	    				if (tcpEar1 != null && tcpEar1.isAlive() == true)
	    					tcpEar1.interrupt();
	    				Intent intent = new Intent(athena_ChangePwdActivity2.this, muse_MainActivity.class); 
	    		 		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		 		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    				startActivity(intent);
	    			}
	    			}).show();
	        }
        }
    };


    

    
    
    /**
     * A null button listener means the dialog only closes, so the user can edit the fields and try
     * again.
     */
    private void doAdminPINmismatch()
	{
	   	AlertDialog.Builder wd=new AlertDialog.Builder(this);
	   	
	   	wd.setIcon(R.drawable.ic_password);
	   	wd.setTitle(R.string.adminPassword);
	   	wd.setMessage(R.string.pinmismatch);
	   	wd.setPositiveButton(R.string.ok, null);
	   	wd.show();
	}

   private void doUserPINmismatch()
	{
	   	AlertDialog.Builder wd=new AlertDialog.Builder(this);
	   	
	   	wd.setIcon(R.drawable.ic_password);
	   	wd.setTitle(R.string.userPassword);
	   	wd.setMessage(R.string.pinmismatch);
	   	wd.setPositiveButton(R.string.ok, null);
	   	wd.show();
	}

    /**
     * Returns true without adding items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * Attached to the scroll view; a tap anywhere on it hides the soft keyboard.
     */
    public class MyOnTouch implements  View.OnTouchListener {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		return pageFlip(v,event);
    	}

    	public boolean pageFlip(View v, MotionEvent event) {
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			if (event.getAction() == MotionEvent.ACTION_DOWN) {
    				Log.d("onTouchEvent", "ACTION_DOWN");
    				// getCurrentFocus is null when no field has focus, so the keyboard is hidden
    				// only when a focused view with a window token exists.
    				if (athena_ChangePwdActivity2.this.getCurrentFocus()!=null && athena_ChangePwdActivity2.this.getCurrentFocus().getWindowToken()!=null) 
    					keyboard.hideSoftInputFromWindow(athena_ChangePwdActivity2.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    			}
    		default:
    			break;
    		}

    		// Returning false leaves the event unconsumed, so the scroll view still scrolls.
    		return false;
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Interrupting and then joining makes the listener thread end before the activity is torn
    	// down; join blocks the UI thread until it does.
    	tcpEar1.interrupt();
    	try {
    		tcpEar1.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	tcpEar1 = null;        
        super.onDestroy();
    }
    /**
     * Uses the application context, so the toast is not tied to this activity's window.
     */
    void showToast(String message) {
		Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_SHORT).show();
	}
}
