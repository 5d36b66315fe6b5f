/*
 * Lets the user send a soft or hard reset command to a connected device over the shared admin
 * socket, then acts on the device's replies. A confirmed choice builds an XML command with
 * makeEMECmd, writes it with sendEMEMsg, marks the command pending and shows a progress dialog
 * that cannot be cancelled. A listener thread started in onCreate posts replies to tcpHandler.
 * tcpHandler counts timeouts, reports disconnects, and reads the reply's Description element to
 * choose the next step. A soft reset reply returns to the main activity; a hard reset reply first
 * runs a worker that resets the admin password on two backends, and the worker's inner handler
 * then returns to the main activity.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_iHerculesTools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class muse_SettingMaintain extends Activity {
	private Button  btn_soft,btn_hard;
	private ImageView imview_title,imview_back;
	muse_tcpListener tcpEar1;
	private ProgressDialog dlg;
	private athena_Setting m_pSetting;
	private boolean bolAthenaPW;
	private boolean bolHerculesPW;
	private boolean thread_change_otherPW;
	private InputMethodManager keyboard;
	private ScrollView m_scrollView;
	/**
	 * Counts Timeout replies that arrive while cmdPending is set; tcpHandler gives up once it
	 * reaches two.
	 */
	int cmdTimeout = 0;
	boolean cmdPending = false;	
	/**
	 * Set when a reset is confirmed, so a later Disconnected reply skips the error dialog and
	 * falls through to the description parsing branch instead.
	 */
	private boolean isRestart = false;
	private Button btn_change_name;
	private EditText txt_MIOSB_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muse_activity_setting_maintain);
		
		btn_soft = (Button)findViewById(R.id.btn_softreset);
		btn_soft.setOnClickListener(btnListener);	
		btn_hard = (Button)findViewById(R.id.btn_hardreset);
		btn_hard.setOnClickListener(btnListener);	
		imview_title = (ImageView)findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnListener);
		imview_back = (ImageView)findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnListener);

		// The listener reads from the socket held in muse_adminActivity2.admskt and posts String
		// replies to tcpHandler. onDestroy interrupts and joins it without a null check, so it
		// must be created here.
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
		tcpEar1.start();

		dlg = new ProgressDialog(this);
		// The application object doubles as athena_Setting; the password worker uses it to submit
		// its request.
		m_pSetting = (athena_Setting)getApplicationContext();		
		keyboard = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_scrollView = (ScrollView) findViewById(R.id.scrollView1);
		// Touches on the scroll area hide the soft keyboard (see MyOnTouch).
		m_scrollView.setOnTouchListener(new MyOnTouch() );
	     
	}  

	private View.OnClickListener btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == btn_soft)
			{
				AlertDialog.Builder sdlg = new AlertDialog.Builder(muse_SettingMaintain.this);
				sdlg.setIcon(R.drawable.ic_config);
				sdlg.setTitle(R.string.softreset);
				sdlg.setMessage(R.string.lblRUsureSoft);
				sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				});
				sdlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before the write, so a disconnect that the reset itself causes is
						// not reported as a lost connection.
						isRestart = true;
						sendEMEMsg(makeEMECmd("SOFT RESET"));
						// Timeout counting in tcpHandler only applies while this flag is true.
						cmdPending = true;

						dlg.setMessage(getString(R.string.museSendData));
						dlg.setIndeterminate(true);
						// The dialog can only be closed by a reply, by the second timeout or by
						// the disconnect path.
						dlg.setCancelable(false);
						dlg.show();
					}
				});
				sdlg.show();
			}
			else if(v == btn_hard)
			{
				AlertDialog.Builder sdlg = new AlertDialog.Builder(muse_SettingMaintain.this);
				sdlg.setIcon(R.drawable.ic_config);
				sdlg.setTitle(R.string.hardreset);
				sdlg.setMessage(R.string.lblRUsureHard);
				sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				});
				sdlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						isRestart = true;
						sendEMEMsg(makeEMECmd("HARD RESET"));
						cmdPending = true;

						// Clears the password result flags, which the change_otherPW worker sets
						// again after a hard reset reply.
						bolAthenaPW = false;
						bolHerculesPW = false;
						thread_change_otherPW = false;

						dlg.setMessage(getString(R.string.museSendData));
						dlg.setIndeterminate(true);
						dlg.setCancelable(false);
						dlg.show();
					}
				});
				sdlg.show();
			}
			else if(v == imview_title || v == imview_back)
			{
				finish();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies can still arrive while the activity is closing; they are dropped so that no
			// dialog is built on a finishing window.
			if (isFinishing()) return;

			String reply = (String) msg.obj;
			
			// Example: with a command pending, the first Timeout sets cmdTimeout to 1 and does
			// nothing more; the second sets it to 2, which closes the progress dialog, stops the
			// listener and shows the timeout dialog.
			if(reply.contains("Timeout"))
			{
				if(cmdPending) {
					cmdTimeout++;
					if (cmdTimeout >= 2)
					{
						cmdPending = false;
						if(dlg.isShowing()){
							dlg.dismiss();
						}					
						tcpEar1.interrupt();
						
			          	new AlertDialog.Builder(muse_SettingMaintain.this).setIcon(R.drawable.ic_information)
			    			.setTitle(getString(R.string.cInformation))
			    			.setMessage(getString(R.string.lblTimeout))
			    			.setCancelable(false)
			   				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			   				public void onClick(DialogInterface dialog,	int which) 
			   				{
								if (tcpEar1 != null && tcpEar1.isAlive()) 
									tcpEar1.interrupt();
			    				Intent intent = new Intent(muse_SettingMaintain.this, muse_MainActivity.class);
								// Clear the activity stack above this one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Together with CLEAR_TOP, this reuses an existing main activity
								// instance on top of the stack instead of creating a new one.
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
			    			}	
			   			}).show();
					}
				}
			}
			else if(!isRestart && reply.contains("Disconnected"))
			{
				if(dlg.isShowing()){
					dlg.dismiss();
				}
				Log.i("\u8abf\u67e5timeout","muse_SettingMaintain");
				
				new AlertDialog.Builder(muse_SettingMaintain.this).setIcon(R.drawable.ic_information)
					  .setTitle(getString(R.string.cInformation))
					  .setMessage(getString(R.string.Disconnected))
					  .setCancelable(false)
					  .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
						  public void onClick(DialogInterface dialog, int which) 
						  {
							  if (tcpEar1 != null && tcpEar1.isAlive())
	   			    				tcpEar1.interrupt();
	   			    			
	   			    			Intent intent = new Intent(muse_SettingMaintain.this, muse_MainActivity.class);
	   			    			// Clear the activity stack above this one.
							  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   			    			startActivity(intent);
						  }
					  }).show();
				
			}
			else
			{
				// The branches match with contains, so a description such as "HARD RESET OK" still
				// selects the hard reset path. If parsing fails, getDescription returns "Error"
				// and no branch runs.
				String res = getDescription(reply);
				System.out.printf("Result: %s\n", res);
				if(res.contains("HARD RESET"))
				{
					// Password changes run off the UI thread. The progress dialog stays up until
					// the worker's inner handler dismisses it.
					Thread mThread1 = new Thread(change_otherPW);
					mThread1.start();
					
					if (tcpEar1 != null && tcpEar1.isAlive())
						tcpEar1.interrupt();
					
				}
				else if(res.contains("SOFT RESET"))
				{
					if(dlg.isShowing()){
						dlg.dismiss();
					}
					if (tcpEar1 != null && tcpEar1.isAlive())
	    				tcpEar1.interrupt();
	    			
	    			Intent intent = new Intent(muse_SettingMaintain.this, muse_MainActivity.class);
	    			// Clear the activity stack above this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			startActivity(intent);
				}
				else if(res.contains("CHANGE MG NAME"))
				{
					if(dlg.isShowing()){
						dlg.dismiss();
					}
					muse_adminActivity2.museName = txt_MIOSB_name.getText().toString();
					new AlertDialog.Builder(muse_SettingMaintain.this).setIcon(R.drawable.ic_information)
					  .setTitle(getString(R.string.cInformation))
					  .setMessage(getString(R.string.FuncSucceed))
					  .setCancelable(false)
					  .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
					  public void onClick(DialogInterface dialog, int which) {
					  }
					}).show();
				}
			}
		}
	};


	private Runnable change_otherPW = new Runnable() {
		// The handler is created while the activity is being constructed on the main thread, so it
		// binds to the main looper. Messages posted from run() on the worker thread therefore do
		// their dialog and navigation work on the main thread.
		private Handler gInnerHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				Log.i("handleMessage","gInnerHandler");
				if(dlg.isShowing()){
					dlg.dismiss();
					
				}
				Intent intent = new Intent(muse_SettingMaintain.this, muse_MainActivity.class);
				// Clear the activity stack above this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}    	
		};
		public void run(){
			String newPassWord = "12345";
			// A single MD5 hash of the fixed new password goes to both backends and is also stored
			// as hercules_Common.loginPwd.
			String szPwdMd5 = hercules_iHerculesTools.MD5(newPassWord);
			
			String szXML = "<UniMSG><Command>SaveAdminPwd</Command>" +
					"<Config><Admin>" + szPwdMd5 + "</Admin></Config>" +
					"</UniMSG>";
			
			// Only this exact fail document counts as a failure; any other reply text sets
			// bolAthenaPW to true.
			if (m_pSetting.SubmitRequest("SaveAdminPwd", szXML).compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0){
				Log.i("\u6e2c\u8a66\u4fee\u6539\u5bc6\u78bc", "athena pw error");
				bolAthenaPW = false;
			}
			else{
				Log.i("\u6e2c\u8a66\u4fee\u6539\u5bc6\u78bc", "athena pw OK");
				bolAthenaPW = true;
			}
				

			if (hercules_iHerculesTools.SAVE_PASSWORD("Admin", szPwdMd5)){
				hercules_Common.loginPwd = szPwdMd5;
				bolHerculesPW = true;
				Log.i("\u6e2c\u8a66\u4fee\u6539\u5bc6\u78bc", "Hercules pw OK");
			}
			else{
				Log.i("\u6e2c\u8a66\u4fee\u6539\u5bc6\u78bc", "hercules pw error");
				bolHerculesPW = false;
			}
			Message tMsg= new Message();
			// handleMessage never reads what, so any message sent here leads to the same
			// navigation.
			tMsg.what = 123456;
			gInnerHandler.sendMessage(tMsg);
		}
	};

	
	/**
	 * Writes the command's bytes in the platform default charset, with no delimiter or flush,
	 * straight to the socket's stream.
	 */
	protected void sendEMEMsg(String message)
    {
    	try {
			// A failed write is dropped here; the caller sets cmdPending, so the timeout path reports it.
			OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
	    	ostrm.write(message.getBytes());
		} catch (IOException e)
		{
		}
    }
	
	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String description)
	{
		// Produces timestamps such as 2000-01-31 23:05:09 in 24-hour local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String  strTime = sdf.format(new Date());

		// Only AlarmSource, Description and Time carry values; TagID, TagName, Type and Value are
		// sent as empty elements. For example, "SOFT RESET" becomes <Description>SOFT
		// RESET</Description>.
		String cmd = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
			"Muse Tools APP", "", "", "", description, strTime, "");
		return cmd;
	}
	
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
	    // Returns true without adding any items.
	    return true;  
	}
	
	@Override
	protected void onDestroy()
	{
		// Interrupts the listener, then blocks until its thread exits, so that it stops posting
		// replies to tcpHandler once the activity is gone.
		tcpEar1.interrupt();
		try
		{
			tcpEar1.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		tcpEar1 = null;
		super.onDestroy();
	}
	
	/**
	 * Returns the text of the first Description element, matched case-insensitively, or "" when
	 * that element is empty. It returns "Error" when the parser cannot be set up or no such
	 * element is found. For example, <UniMSG><Description>SOFT RESET</Description></UniMSG> yields
	 * "SOFT RESET".
	 */
	protected String getDescription(String xmlstr) {
		String result = "Error";
		
		XmlPullParserFactory fac;
		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			System.out.println("1 "+e.getMessage());
			return result;
		}
		fac.setNamespaceAware(true);
		XmlPullParser xpp;
		try {
			xpp = fac.newPullParser();
		} catch (XmlPullParserException e) {
			System.out.println("2 "+e.getMessage());
			return result;
		}
		try {
			xpp.setInput(new StringReader(xmlstr));
		} catch (XmlPullParserException e) {
			System.out.println("3 "+e.getMessage());
			return result;
		}
		
		try {
			// nextTag skips leading whitespace to the root element. Anything else first throws,
			// and the catch below leaves result as "Error".
			xpp.nextTag();
			int evType = xpp.getEventType();
			while (evType!=XmlPullParser.END_DOCUMENT) {
				if (evType==XmlPullParser.START_TAG) {
					if (xpp.getName().compareToIgnoreCase("Description")==0) {
						xpp.next();
						// After the start tag, an immediate END_TAG means an empty element;
						// otherwise the next event is the text content.
						result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
						break;
					}
				}
				evType = xpp.next();
			}
		} catch (Exception e) {
			System.out.println("4 "+e.getMessage());
		} 
		
		return result;
	}
	/**
	 * Hides the soft keyboard whenever a touch starts on the view this listener is attached to.
	 */
	public class MyOnTouch implements View.OnTouchListener 
	{  
		  
        @Override  
        public boolean onTouch(View v, MotionEvent event) { 
        	return pageFlip( v , event);
        }

		public boolean pageFlip(View v, MotionEvent event) 
		{
			switch(event.getAction())
			{
	        case MotionEvent.ACTION_DOWN:
	            if (event.getAction() == MotionEvent.ACTION_DOWN)
	            {
	                Log.d("onTouchEvent", "ACTION_DOWN");
	                if (muse_SettingMaintain.this.getCurrentFocus() != null && muse_SettingMaintain.this.getCurrentFocus().getWindowToken() != null)
	                {
	                    keyboard.hideSoftInputFromWindow(muse_SettingMaintain.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
	            	break;
	            }
            default: break;
		    }
			// Returns false so the scroll view still receives the event and keeps scrolling.
			return false;
		}	

    } 
}
