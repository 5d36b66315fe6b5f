/*
 * Shows the users held by the shared athena_Setting application object as a table, one row per
 * user with a change button and a delete button. Edits run in athena_UserSettingActivity. When it
 * returns result code 10, and after a delete that saves, the config and user list are reloaded and
 * the table is rebuilt in that order. A muse_tcpListener thread started in onCreate reports
 * strings through tcpHandler until onDestroy interrupts and joins it. Leaving by the back key, the
 * icon or the app name finishes with result code 10.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class athena_GeneralSetting extends Activity {
	private ImageView m_IVback;
	private ImageView m_IV_Iclauncher;
	private TextView m_lblapp_name;
	private Button m_btnAdd;
	
	private TableLayout table = null;
	/**
	 * -1 means no orientation has been requested yet; after the first configuration change it
	 * keeps the chosen value.
	 */
	private int m_nOrientation = -1;
	private athena_Setting m_pSetting;
	/**
	 * Index into m_lstUsers of the user waiting for delete confirmation, carried from DeleteUser
	 * to the OK click; -1 means none is pending.
	 */
	public int m_nUserID = -1;
	private athena_GeneralSetting myself;
	/**
	 * Static, so it holds the Description text of the most recent message from any instance of
	 * this activity.
	 */
	public static String res;
	boolean cmdPending = false;
	muse_tcpListener tcpEar1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.athena_activity_general_setting);
		setTitle(R.string.app_name);
		myself = this;

		// The cast throws unless the application object is an athena_Setting, so the user list and
		// config are shared across activities.
		m_pSetting = (athena_Setting) getApplicationContext();

		table = (TableLayout) findViewById(R.id.dictTable);

		// The config has to be loaded before LoadUsersList builds m_lstUsers, and
		// ShowUserItemsTable reads that list.
		m_pSetting.GetGWConfig();
		m_pSetting.LoadUsersList();
		ShowUserItemsTable();

		m_btnAdd = (Button) findViewById(R.id.btnAdd);
		m_btnAdd.setOnClickListener(listener);
		
		m_IVback = (ImageView) findViewById(R.id.IVback);
		m_IV_Iclauncher = (ImageView) findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView) findViewById(R.id.lblapp_name);	
		
		m_IVback.setOnClickListener(listener);
		m_IV_Iclauncher.setOnClickListener(listener);
		m_lblapp_name.setOnClickListener(listener);
		
		//tcp listen
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt,tcpHandler,getApplicationContext());
		// The thread posts its messages to tcpHandler and is stopped in onDestroy.
		tcpEar1.start();
	}

	/****************************************************************************************
	 * function onConfigurationChanged
	 * **************************************************************************************
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Only the first change picks a value: a landscape configuration requests portrait and a
		// portrait one requests landscape. Later changes reapply that same stored value.
		if (m_nOrientation == -1) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	
		setRequestedOrientation(m_nOrientation);

	}

	/*****************************************************************************************
	 * public method listener
	 * **************************************************************************************
	 */

	View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {

			Intent intent;

			// Add passes no extras, unlike the change button, which sends TYPE=MODIFY and an ID.
			// Request code 1 is the one onActivityResult refreshes on.
			if (v == m_btnAdd) {
				intent = new Intent(athena_GeneralSetting.this, athena_UserSettingActivity.class);
				startActivityForResult(intent, 1);
			}

			else if (v == m_IVback || v == m_IV_Iclauncher || v == m_lblapp_name)
			{
				Intent intent1 = new Intent();
				setResult(10, intent1);
				finish();
			}
			
		

		}
	};
	/****************************************************************************************
	 * function OnKeyDown 
	 * 
	 * @param nKeyCode
	 *            key code
	 * @param event
	 *            key event
	 * @return boolean
	 * **************************************************************************************
	 */
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {

		// Only the first press sets result 10 and finishes; auto-repeated presses skip this, and
		// every key still goes on to the superclass.
		if (nKeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			setResult(10, intent);
			finish();

		}

		return super.onKeyDown(nKeyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		try
		{
			//Menu Item A   
			menu.add(0, 1, 0, getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);    
		}
		catch(Exception ex)
		{
						
		}
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case 1:			
				bulideDialog(1);			
			break;			
		}
		
		return super.onOptionsItemSelected(item);		
	}
	
	// build display view in the table window
	public void ShowUserItemsTable() {
		// A null list leaves the table as it is, while an empty list clears every row.
		if (m_pSetting.m_lstUsers == null)
			return;

		if (m_pSetting.m_lstUsers.size() == 0) {
			table.removeAllViews();

		} else {
			table.removeAllViews();
			int nCount = 0;
			for (net.jaldanix.iottools.athena_Setting.JUserItem user : m_pSetting.m_lstUsers) {
				TableRow row = new TableRow(this);
				// Each view id is the user's list index plus an offset: 1000 for the row, 2000 for
				// change, 3000 for delete. For example, the third user (nCount 2) gets 1002, 2002
				// and 3002, and the listeners subtract the offset to get index 2 back.
				row.setId(nCount + 1000);

				Button btnModify = new Button(this);
				btnModify.setId(nCount + 2000);
				btnModify.setText(getString(R.string.lblChange));
				btnModify.setGravity(Gravity.CENTER);
				btnModify.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						Intent intent = new Intent(athena_GeneralSetting.this,
								athena_UserSettingActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("TYPE", "MODIFY");
						// The ID extra is the list index in m_lstUsers, not a stored user id.
						bundle.putInt("ID", v.getId() - 2000);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				});

				Button btnDelete = new Button(this);
				btnDelete.setId(nCount + 3000);
				btnDelete.setText(getString(R.string.lblDelete));
				btnDelete.setGravity(Gravity.CENTER);
				btnDelete.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						System.out.println(v.getId());
						// 3002 - 3000 gives index 2, which DeleteUser keeps until the user
						// confirms.
						DeleteUser(v.getId() - 3000);

					}
				});


				TextView txtUserName = new TextView(myself);
			
				txtUserName.setText(user.m_szUserName);
				txtUserName.setTextColor(Color.WHITE);
				txtUserName.setGravity(Gravity.CENTER);
				
				row.addView(txtUserName);
				row.addView(btnModify);
				row.addView(btnDelete);

				table.addView(row);
				nCount++;
			}
		}
	}

	public void DeleteUser(int nID) {
		m_nUserID = nID;
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
		alertbBuilder.setTitle(getString(R.string.lblWarningTitle)).setMessage(
				getString(R.string.lblDeleteWarningMessage));
		alertbBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (m_nUserID == -1)
							return;

						// m_nUserID is cleared as soon as the user is read, so a later OK without
						// a new DeleteUser call returns at the -1 check.
						athena_Setting.JUserItem user = m_pSetting.m_lstUsers.get(m_nUserID);
						m_nUserID = -1;

						if (user == null)
							return;
						m_pSetting.RemoveUser(user);
						// A return of 0 reloads the config and list and redraws the table. Any
						// other value leaves the table unchanged and shows the delete-failed
						// dialog.
						if (m_pSetting.SaveGWConfig() == 0) {
							m_pSetting.GetGWConfig();
							m_pSetting.LoadUsersList();
							ShowUserItemsTable();
						}
						else
						{
							bulideDialog(2);
						}

					}

				});

		alertbBuilder.setNegativeButton(getString(R.string.btn_Cancle),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertbBuilder.show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// Only a child started with request code 1 that returns result 10 triggers a reload.
			if (resultCode == 10) {
				m_pSetting.GetGWConfig();
				m_pSetting.LoadUsersList();
				ShowUserItemsTable();
			}
		}
	}
	/**
	 * Shows the dialog right away and always returns null. Id 1 shows About, id 2 shows the delete
	 * failure, and any other id does nothing.
	 */
	protected Dialog bulideDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		
		case 1://about
		{			
			try
			{
				// If the package lookup throws, the exception is swallowed and no About dialog
				// appears.
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);  
	            String myVerName = packageInfo.versionName;
	            showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion) + " " + myVerName + "\n\n" + getString(R.string.lblCopyright), R.drawable.ic_launcher);
			}
            catch(Exception ex)
            {
            	
            }
		}
		break;		
		case 2:// delete failed
		{
			showAlertDialog(getString(R.string.lblErrorTitle),getString(R.string.lblDeleteFailedWarningMessage), android.R.drawable.ic_dialog_alert);
		}
		break;
		
		default:
		{
			
		}
		break;
		
		}

		return dialog;
	}
	private void showAlertDialog(String Title, String message, int icLauncher)
	{
		new AlertDialog.Builder(athena_GeneralSetting.this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(
			icLauncher
		)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	
	/**
     * when activity destroy ,call the method
     */
    @Override
    protected void onDestroy() {
    	// Interrupts the listener, then blocks in join until that thread ends, before the activity
    	// is torn down.
    	tcpEar1.interrupt();

		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1 = null;
		
        super.onDestroy();
    }

    
    @SuppressLint("HandlerLeak")
	public Handler tcpHandler =new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive once the activity is finishing are dropped.
			if(!isFinishing()){
				String obj = (String) msg.obj;
				Log.i("GeneralSetting", "str = " + obj);
				// res becomes "Error" when obj has no Description element or cannot be parsed.
				res = getDescription(obj);
				
				// The first test checks the parsed description and the others check the raw
				// string. Matching messages are ignored, and only a raw string containing
				// "Disconnected" (and none of the earlier words) opens the dialog.
				if(res.contains("QUERY MRS ID") || obj.contains("Timeout") || obj.contains("OK") || obj.contains("NG")){
					
				}else if(obj.contains("Disconnected")  && !isFinishing()){
					new AlertDialog.Builder(athena_GeneralSetting.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(getString(R.string.cInformation))
					.setMessage(getString(R.string.Disconnected))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog,final int which) {
							
							// CLEAR_TOP with SINGLE_TOP brings back an existing muse_MainActivity
							// and closes the activities above it, this one included.
							if (tcpEar1 != null && tcpEar1.isAlive()) {
								tcpEar1.interrupt();
							}
							
							Intent intent = new Intent(athena_GeneralSetting.this, muse_MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
					})
					.show();
				}
			}
			
		}
		
    };
    
    /**
     * Returns the text of the first element named Description, ignoring case. That is "" when it
     * is empty and "Error" when there is none or parsing fails. For example,
     * <UniMSG><Description>OK</Description></UniMSG> yields "OK".
     */
    protected String getDescription(String xmlstr) {
		XmlPullParser xpp;
		String result = "Error";
		XmlPullParserFactory fac;	

		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			System.out.println("1 " + e.getMessage());
			return result;
		}
		
		fac.setNamespaceAware(true);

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
			// nextTag throws unless the first non-whitespace event is a tag, which sends plain
			// text input to the catch with result still "Error".
			xpp.nextTag();

			int evType = xpp.getEventType();

			while (evType != XmlPullParser.END_DOCUMENT) {
				if ((evType == XmlPullParser.START_TAG)) {								
					if (xpp.getName().compareToIgnoreCase("Description") == 0) {
						// Moves to the event after the start tag: the element's text, or its end tag when it is empty.
						xpp.next();
						result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
						break;
					}
				}
				// The loop advances one event at a time until the end of the document, so a
				// document without Description leaves result at "Error".
				evType = xpp.next();

			}
		} catch (Exception e) {
			System.out.println("4 " + e.getMessage());
		}
		return result;
	}
}
