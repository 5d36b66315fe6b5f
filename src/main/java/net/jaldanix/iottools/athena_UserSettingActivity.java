/*
 * Shows a form for editing or adding one user account in the shared athena_Setting application
 * object and writes the change back with SaveGWConfig. onCreate picks the mode: with an "ID" extra
 * it loads that user from m_lstUsers into the fields and sets m_nType to 0, otherwise it fills a
 * default share path and sets m_nType to 1. One click listener handles save, back and info; save
 * checks the fields, maps the share path by m_szOSType and either updates m_pCurrUser or calls
 * AddUser. Every exit, including the back key, returns result code 10 to the caller before
 * finishing.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class athena_UserSettingActivity extends Activity
{
	/**
	 * Static, so all instances share it; onCreate overwrites it with the value from m_pSetting
	 * each time the screen opens.
	 */
	public static String m_szSysSharePath = "";//系統設置的SharePath
	/**
	 * Holds the stored share path of the user being edited; onCreate reads it to fill the
	 * share-path field.
	 */
	public static String m_szFileSharePath;
	private ImageView m_IVback;
	private ImageView m_IV_Iclauncher;
	private TextView m_lblapp_name;
	private RadioGroup m_rdoGroupRole;
	private RadioButton m_rdoDU;
	private RadioButton m_rdoD;
	private RadioButton m_rdoU;
	private Button m_btnSave;
	private Button m_btnInfo;
	private Button m_btn_path;
	private EditText m_edtUserName;
	private EditText m_edtSharePath;
	private EditText m_edtPassword;

	/**
	 * Index into m_pSetting.m_lstUsers taken from the "ID" extra.
	 */
	public int m_nID;
	/**
	 * The user edited in modify mode; the save handler writes into this object directly before
	 * calling SaveGWConfig.
	 */
	public athena_Setting.JUserItem m_pCurrUser;
	private List<String> m_lstsz_PathHistory_local = null;
	private	 List<athena_PathItem> m_lstFileItem_Local = new ArrayList<athena_PathItem>(); 
	
    public athena_Setting m_pSetting;
    public String m_szClientPath = "/sdcard";//client 端的使用者目錄
    public String m_firstszClientPath = "/sdcard";
    public athena_UserSettingActivity myself;
    
	/**
	 * Stays -1 when an "ID" extra was given but the list entry was null; then save changes nothing
	 * and only returns result 10.
	 */
	public int m_nType = -1; // 0:Modify   1:Add
	private ListView m_lv_pathlist;
	private TextView m_listpath_title;
	private AlertDialog dialog;
	public String m_szTest;
	/**
	 * Placeholder shown instead of the password; save hashes the field only when its text differs
	 * from this, so leaving "******" keeps the stored hash.
	 */
	public String m_szTempPwd = "******";
	/**
	 * Holds an ActivityInfo.SCREEN_ORIENTATION_* value picked on the first configuration change;
	 * -1 means none picked yet.
	 */
	private int m_nOrientation = -1;// 0:landscape 1:portrait

	View.OnClickListener listener = new View.OnClickListener( )
	{
		@Override
		public void onClick(View v)
		{
 			/*  Modify Save Button    */
			if( v == m_btnSave )
			{
				// The empty check uses trimmed text, so a name made only of spaces is rejected
				// with dialog 2.
				String szValue = m_edtUserName.getText( ).toString( );
				//如果 userName 為空
				if ( szValue.trim( ).isEmpty( ) == true )
				{
			        bulideDialog(2);
 				}
				//如果 SharePath 為空
				else if ( m_edtSharePath.getText( ).toString( ).isEmpty( ) == true  )
				{
			        // The share-path check does not trim, so a path of only spaces passes.
			        bulideDialog(3);
 				}
				else
				{
					//Modify UserItem Info.
					if (m_nType == 0)
					{
						if( m_pCurrUser == null )
							return;
						
						String szUserName = m_edtUserName.getText( ).toString( ).trim( );
						// The duplicate check runs only when the name changed, so saving a user
						// under its own name does not raise dialog 5.
						if (szUserName.compareTo(m_pCurrUser.m_szUserName) != 0 && CheckUserName(szUserName))
						{
							bulideDialog(5);
							return;
						}
						m_pCurrUser.m_szUserName = szUserName;
						m_pCurrUser.m_szSharePath = m_szSysSharePath;
						
						String path=m_edtSharePath.getText( ).toString();
						
						// For "L" the editor shows the path without the "/home/FileSharePath"
						// prefix, so it is put back here: the field "/data" is stored as
						// "/home/FileSharePath/data". The other types keep the text as typed.
						if (m_pSetting.m_szOSType.equals("W"))
						{
						   //win os
							path=path;
						}
						else if(m_pSetting.m_szOSType.equals("L"))
						{
							//linux os, add the prefix
							path="/home/FileSharePath"+path;
						}
						else if(m_pSetting.m_szOSType.equals("A"))
						{
							//Android os
								path=path;
						}
						m_pCurrUser.m_szSharePath = path;
						
						String szValue1 = m_edtPassword.getText( ).toString( );
						// Only a changed field is hashed with EncodeMD5; the placeholder text
						// leaves m_szPassword as it was.
						if (szValue1.compareTo(m_szTempPwd)!= 0)
						m_pCurrUser.m_szPassword = m_pSetting.EncodeMD5(szValue1);
						
						// Role codes 0, 1, 2 match the radio checks in onCreate; if no button is
						// checked the old role stays.
						if (m_rdoDU.isChecked( ) == true)
							m_pCurrUser.m_nRole = 0;
						else if (m_rdoD.isChecked( ) == true)
							m_pCurrUser.m_nRole = 1; 
						else if (m_rdoU.isChecked( ) == true)
							m_pCurrUser.m_nRole = 2;
						
						// A nonzero return from SaveGWConfig counts as failure: dialog 4 shows and
						// the screen stays open, while the in-memory user already holds the new
						// values.
						if (m_pSetting.SaveGWConfig( ) != 0)
						{
							bulideDialog(4);
							return ;
						}
					}
					//Add UserItem Info.
					else if (m_nType == 1)
					{
						 //get edittext username string
						String szUserName =m_edtUserName.getText( ).toString( );
						// Trimming before the duplicate check makes " bob" and "bob" count as the
						// same name.
						szUserName=szUserName.trim(); // trim space please
						
						//check if exist
						if(athena_UserSettingActivity.this.CheckUserName(szUserName)==true)
						{
							// show dialog
							 bulideDialog(5);
							//return
							return;
						}
						
						//get share path
						String path=m_edtSharePath.getText( ).toString();
						
						//add file sharing path+path
						if (m_pSetting.m_szOSType.equals("W"))
						{
						   //win os
							path=path;
						}
						else if(m_pSetting.m_szOSType.equals("L"))
						{
							//linux os, add the prefix
							String name="/home/FileSharePath";
							int len1,len2;
							len1=name.length();
							len2=path.length();
							path.toCharArray();
							path="/home/FileSharePath"+path;
						}
						else if(m_pSetting.m_szOSType.equals("A"))
						{
							//Android os
								path=path;
						}
						 
						// The plain field text goes to AddUser; the add path does not call
						// EncodeMD5 here.
						String szPassword = m_edtPassword.getText( ).toString( );
						//add user item
				        int nRole = 0;
				        Log.i("",m_szSysSharePath);

				        // nRole keeps 0 when no radio button is checked.
				        if (m_rdoDU.isChecked( ) == true) 
						{
					          nRole = 0;
						}
						else if (m_rdoD.isChecked( ) == true)
						{
					          nRole = 1; 
						}
						else if (m_rdoU.isChecked( ) == true)
						{
					          nRole = 2;
						}
				        //不存在 Add User
						m_pSetting.AddUser(szUserName,path, szPassword, nRole);
						//save
						  if (m_pSetting.SaveGWConfig( ) != 0)
					        {
					        	 // On failure dialog 6 shows and the screen stays open; AddUser
					        	 // has already been called by this point.
					        	 bulideDialog(6);
						        return;
					        }
					}
					
					// back to userlist activity
					Intent intent = new Intent( ); 
					// Result code 10 with an empty intent is what every exit sends back.
					myself.setResult(10, intent);
					myself.finish( );
				}
			}
			else if (v == m_IVback || v == m_IV_Iclauncher || v == m_lblapp_name)
			{
				// The back arrow, launcher icon and app name all leave without saving.
				Intent intent = new Intent( );
				myself.setResult(10, intent);
				myself.finish( );
			}
			else if (v == m_btnInfo)
			{
				// Dialog 1 is the about box with the version name.
				bulideDialog(1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.athena_activity_user_setting);
		setTitle( R.string.app_name );
		
		// The application object must be an athena_Setting, or this cast throws
		// ClassCastException.
		m_pSetting = (athena_Setting) getApplicationContext( );
		
		m_edtUserName = (EditText) findViewById(R.id.editText1);
		m_edtSharePath = (EditText) findViewById(R.id.editText2);
		m_edtPassword = (EditText) findViewById(R.id.editText3);
		m_rdoGroupRole = (RadioGroup) findViewById(R.id.radioGroup1);
		m_rdoGroupRole.setOnCheckedChangeListener(rdoListener);
		m_rdoDU = (RadioButton) findViewById(R.id.radio0);
		// m_rdoD is radio2 and m_rdoU is radio1, so the view ids do not follow the role order 0,
		// 1, 2.
		m_rdoD = (RadioButton) findViewById(R.id.radio2);
		m_rdoU = (RadioButton) findViewById(R.id.radio1);
		
		m_btnSave = (Button) findViewById(R.id.button1);
		m_btnSave.setOnClickListener(listener);
		
		m_IVback = (ImageView)findViewById(R.id.IVback);
		m_IV_Iclauncher = (ImageView)findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView)findViewById(R.id.lblapp_name);
		
		//btn info
		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(listener);
		
		//add listener
		m_IVback.setOnClickListener(listener);
		m_IV_Iclauncher.setOnClickListener(listener);
		m_lblapp_name.setOnClickListener(listener);

		// myself lets the anonymous listener call setResult and finish on this activity.
		myself = this;
		
		// Load Data
		Bundle bundle = this.getIntent( ).getExtras( );	
		// Copied before the bundle check, so both modes see the current system share path.
		m_szSysSharePath = m_pSetting.m_szSysSharePath;/*系統設置的SharePath*/
		if ( bundle != null )
		{
			m_nID = bundle.getInt("ID");
			
			// "ID" is a list index; a missing key gives getInt's default of 0, the first user.
			m_pCurrUser = m_pSetting.m_lstUsers.get(m_nID);
			
			if( m_pCurrUser != null )
			{
				m_szFileSharePath = m_pCurrUser.m_szSharePath;//存到編輯状态下的使用者目錄
				Log.d("",m_pCurrUser.m_szSharePath);
				
				m_edtUserName.setText(m_pCurrUser.m_szUserName);
				// Only the placeholder is shown because the stored value is an MD5 hash, not the
				// password.
				m_edtPassword.setText(m_szTempPwd); //顯示給client端的password是顯示給使用者看的，we don't have user's true password,we only have the heavy md5 password which by we encode
				
				/*判斷若為Linux 可顯示不同於Windows, 將前面的prefix 除掉 顯示*/
				/*如果選到某個使用者帳號, 則初始顯示於editTxt */
				if (m_pSetting.m_szOSType.equals("W"))
				{
				   //win os
					m_edtSharePath.setText(m_szFileSharePath);//存于路径下
				}
				else if(m_pSetting.m_szOSType.equals("L"))
				{
					   //linux os,并把开头的'跟掉!
						String name="/home/FileSharePath";
						// Strips the prefix for display: for stored "/home/FileSharePath/data" the
						// prefix length is 19, so copyValueOf starts at offset 19 and gives
						// "/data"; a path the same length as the prefix shows as "/".
						int ss=name.length();
						int aa=m_szFileSharePath.length();
						String path="";
						if(ss==aa)
							path="";
						else
							path=String.copyValueOf(m_szFileSharePath.toCharArray(),name.length(),m_szFileSharePath.length()-name.length());

						if(path.equals(""))
							path="/";//增加'/'这个符号
						
						m_edtSharePath.setText(path);//存于路径下
				}
				else if(m_pSetting.m_szOSType.equals("A"))
				{
					//Android os
					m_edtSharePath.setText(m_szFileSharePath);//存于路径下
				}
													
				
				//set which role button
				if( m_pCurrUser.m_nRole == 0 )
					m_rdoDU.setChecked(true);
				else if( m_pCurrUser.m_nRole == 1 )
					m_rdoD.setChecked(true); 
				else if (m_pCurrUser.m_nRole == 2 )
					m_rdoU.setChecked(true);
				
				//Modify User
				m_nType = 0;
			}
		}
		else
		{
			//根據profile OS type顯示SPATH.
			//add Linux & Android 的顯示模式
			if (m_pSetting.m_szOSType.equals("W"))
				m_edtSharePath.setText("C:\\Athena File Sharing Software\\FileSharePath");
			else if (m_pSetting.m_szOSType.equals("L"))
				m_edtSharePath.setText("/");
			else if (m_pSetting.m_szOSType.equals("A"))
				m_edtSharePath.setText("/");
			
			// Add User
			m_nType = 1;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);	
		
	 	// On the first change the requested orientation is set opposite to the current one
	 	// (landscape gives portrait, portrait gives landscape), and every later change requests
	 	// that same value again.
	 	if ( m_nOrientation == -1 )
	 	{
	 		if ( getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_LANDSCAPE )
	 			m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	 		else if ( getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_PORTRAIT )
	 			m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	 	}
	 	 
	 	setRequestedOrientation( m_nOrientation );
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 keeps a held key from firing twice; the event still goes on to
		// super.onKeyDown.
		if( keyCode == KeyEvent.KEYCODE_BACK &&  event.getRepeatCount( ) == 0 )
		{
			Intent intent = new Intent( ); 
			myself.setResult(10, intent);
			myself.finish( );
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			// Item id 1 is the one onOptionsItemSelected maps to the about dialog.
			menu.add( 0, 1, 0, getString( R.string.lblAbout ) ).setIcon(android.R.drawable.ic_menu_info_details );
		}
		catch (Exception e)
		{
			
		}

		return true;
	}
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ( item.getItemId() )
		{
			case 1:
				bulideDialog(1);
			break;			
		}
		return super.onOptionsItemSelected(item); 
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch ( requestCode )
		{
			// Request code 11 carries the chosen folder in the "RetutnPath" extra; the literal
			// text "null" leaves the field unchanged.
			case 11:
		    if (!data.getExtras( ).getString("RetutnPath").equals("null"))
		    m_edtSharePath.setText( data.getExtras( ).getString("RetutnPath"));
			 return;
		}
	}
	
	//Check UserName exist
	public boolean CheckUserName(String szUserName)
	{
		int i, n;
		athena_Setting.JUserItem ptem;
		boolean checkuserexist=false;
		
		// Linear scan over all users that skips null entries; compareTo is exact and
		// case-sensitive, so "Bob" and "bob" are different names.
		n = m_pSetting.m_lstUsers.size( );
		for (i = 0; i < n; i++)
		{
			ptem = m_pSetting.m_lstUsers.get(i);

			if( ptem == null )
				continue;
			else if (szUserName.compareTo(ptem.m_szUserName)== 0)
			{
				// exist user name
				checkuserexist=true;
				break;
			}
		}
		
		return checkuserexist;//false: no dup user name
	}
	
	//Observer.
	private RadioGroup.OnCheckedChangeListener rdoListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (m_rdoDU.isChecked() == true || m_rdoD.isChecked() == true || m_rdoU.isChecked() == true)
			{
			}				
		}
	};
	
	/**
	 * Shows the alert for the id at once instead of building a Dialog, and always returns null.
	 * Ids: 1 about, 2 empty name, 3 empty share path, 4 modify save failed, 5 name exists, 6 add
	 * save failed; any other id shows nothing.
	 */
	protected Dialog bulideDialog(int id)
	{
		switch (id) {
		case 1:
			try
			{		
				PackageInfo packageInfo = null;
				
				// Any failure in the lookup is swallowed and no dialog appears.
				packageInfo = getPackageManager( ).getPackageInfo( getPackageName( ), 0);
				int versionCode = packageInfo.versionCode;
				String myVerName = packageInfo.versionName;
				
				showAlertDialog( getString( R.string.app_name ), 
						  		 getString( R.string.lblVersion ) + " " + myVerName + "\n\n" + getString(R.string.lblCopyright ), 
						R.drawable.ic_launcher );
			}
			catch ( Exception e )
			{
				
			}
			break;
		case 2:
			showAlertDialog( getString( R.string.lblWarningTitle ), 
					getString( R.string.lblUserNameIsNaMseeage ), 
			 		android.R.drawable.ic_dialog_alert );
			break;
		case 3:
			showAlertDialog( getString( R.string.lblWarningTitle ), 
					getString( R.string.lblSharePathIsNaMseeage ), 
			 		android.R.drawable.ic_dialog_alert );
			break;
		case 4:
			showAlertDialog( getString( R.string.lblErrorTitle ), 
					getString( R.string.lblModifyUserFailedMseeage ), 
			 		android.R.drawable.ic_dialog_alert );
			break;			
		case 5:
			showAlertDialog( getString( R.string.lblWarningTitle ), 
					getString( R.string.lblUserExistMseeage ), 
			 		android.R.drawable.ic_dialog_alert );			
			break;
			case 6:
			showAlertDialog( getString( R.string.lblErrorTitle ), 
					getString( R.string.lblAddUserFailedMseeage ), 
			 		android.R.drawable.ic_dialog_alert );
				break;
		}
		return null;
	}
	
	private void showAlertDialog( String Title, String message, int icLauncher )
	{
		// A single OK button with a null listener just closes the alert.
		new AlertDialog.Builder( this )
			.setTitle( Title )
			.setMessage( message )
			.setIcon( icLauncher )
			.setPositiveButton( android.R.string.ok, null ).show( );
	}

}
