/*
 * Gives a maintenance screen for three gateway operations: machine restart, service restart and
 * reset, each confirmed in a dialog and followed by a countdown. Clicks go through btnListener to
 * bulideDialog or showDialog. A confirmed action calls the matching hercules_Common.SDK method
 * and, on success, calls Progressing, which shows dialog 99, starts the one-second Timer ticking
 * through doActionHandler and starts ProgressThread. When that thread's sleep ends, handler closes
 * the SDK and returns to muse_MainActivity. Service restart and reset also write an XML notice to
 * muse_adminActivity2.admskt, the socket given to the listener thread started in onCreate.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_iHerculesTools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class hercules_MaintainActivity extends Activity{

	public static String res;
	public String tag = "MAINTAIN";
	private athena_Setting  m_pSetting = null;
	public int m_nUserID = -1;
	private String Command = "";
	/**
	 * Started in onCreate on the shared admin socket with tcpHandler. onDestroy stops it by
	 * interrupting it and then joining it.
	 */
	muse_tcpListener tcpEar1;
	int cmdTimeout = 0;
	/**
	 * Set true by change_otherPW right after the HARD RESET notice is written.
	 */
	boolean cmdPending = false;
	
	/**
	 * Seconds shown in the countdown text. Progressing sets it to msec/1000, so 60333 gives 60,
	 * and each timer tick lowers it by one.
	 */
	private int iCount = 60;
	/**
	 * Full wait in milliseconds that ProgressThread sleeps before signalling the end of the
	 * countdown.
	 */
	private int iSleep = 0;
	/**
	 * Set true when a service restart is confirmed and the SDK call succeeds.
	 */
	private boolean isRestart = false;

	/**
	 * Drives the countdown ticks. handler cancels it when the wait ends.
	 */
	private Timer _timer = new Timer();
	Date dateNow;
	ProgressDialog progressDialog;
	private ProgressDialog dlg;
    /**
     * Runs on the main thread, so it may change the dialog text. It shows iCount and then lowers
     * it: a dialog created showing 60 shows 60 on the first tick, then 59 on the next.
     */
    Handler doActionHandler = new Handler() {         
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            progressDialogLoading.setMessage(getString(R.string.lblSysProcessing) + " " + String.valueOf(iCount--) + getString(R.string.lblSysSec));
        }  
    };
	
	private ProgressDialog progressDialogLoading;
	
	public CheckBox Chk_Audio;
	public CheckBox Chk_AutoRun;
	public CheckBox Chk_Minimize;
	public Button btn_Machine;
	public Button btn_Reset;
	public Button btn_Service;
	public EditText txt_GWName;
	
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	
	private TextView lbl_forMachine;
	private TextView lbl_forService;
	private TextView lbl_forReset;

	private ProgressThread progThread;
	
	private LinearLayout m_ly_lblReStart;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("檢查動作慢", "hercules_MaintainActivity onCreate");
        
        //移除title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hercules_activity_maintain);
        
        lbl_forMachine = (TextView)findViewById(R.id.txt_GWName);
        lbl_forService = (TextView)findViewById(R.id.lblReStart);
        lbl_forReset = (TextView)findViewById(R.id.lblReService);
        m_ly_lblReStart=(LinearLayout)findViewById(R.id.ly_lblReStart);
                
        btn_Machine = (Button)findViewById(R.id.btn_ReStart);
        btn_Service = (Button)findViewById(R.id.btn_ReService);
        btn_Reset = (Button)findViewById(R.id.btn_Reset);
        
        btn_Machine.setOnClickListener(btnListener);
        btn_Reset.setOnClickListener(btnListener);
        btn_Service.setOnClickListener(btnListener);
        
        // The machine-restart row is shown only when muse_adminActivity2.hercules_login is true.
        if(muse_adminActivity2.hercules_login == false)
        	m_ly_lblReStart.setVisibility(View.GONE);
        else {
        	m_ly_lblReStart.setVisibility(View.VISIBLE);
        }
        
        // The application object doubles as the settings client that change_otherPW uses for
        // SubmitRequest and Login.
        m_pSetting = (athena_Setting)getApplicationContext();
        
        tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt,tcpHandler,getApplicationContext());
    	tcpEar1.start();
    	
    	//標題界面
    	btn_titleback1 = (ImageView)findViewById(R.id.titleback1);
    	btn_titleback1.setOnClickListener(btnListener);
    	btn_titleback2 = (ImageView)findViewById(R.id.titleback2);
    	btn_titleback2.setOnClickListener(btnListener);

    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id){
			case 0:
				dialog = new AlertDialog.Builder(this)
			    .setIcon(R.drawable.ic_config)
			    .setTitle(getString(R.string.cWarning))
			    .setMessage(getString(R.string.FuncNetError))
			    .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	dialog.dismiss();
			        	
			        	// Closing on the error dialog ends this screen with RESULT_OK rather than
			        	// a failure code.
			        	setResult(Activity.RESULT_OK);
			        	finish();			        	
			        }
			    })
			    .show();
			    break;
			case 1:
				dialog = new AlertDialog.Builder(this)
			    .setIcon(R.drawable.ic_config)
			    .setTitle(getString(R.string.cWarning))
			    .setMessage(getString(R.string.lblRestartMachine))
			    .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	if (hercules_Common.SDK.SYS_RESTART()) {
				        	dialog.dismiss();
				        	// 60333 ms gives a displayed countdown starting at 60 seconds.
				        	Progressing(60333);
			        	} else {
							showDialog(0);
						}
			        }
			    })
			    .setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() {		        
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	dialog.dismiss();
			        }
			    })
			    .show();
				break;
			case 2:
				dialog = new AlertDialog.Builder(this)
			    .setIcon(R.drawable.ic_config)
			    .setTitle(getString(R.string.cWarning))
			    .setMessage(getString(R.string.lblSysReService))
			    .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	if (hercules_Common.SDK.SYS_RESERVICE()) {
			        		isRestart = true;				    
							// The SOFT RESET notice is written before the countdown starts, on the
							// calling thread, and send errors are ignored.
							sendEMEMsg(makeEMECmd("SOFT RESET"));
				        	dialog.dismiss();
				        	Progressing(30333);
			        	} else {
							showDialog(0);
						}			        	
			        }
			    })
			    .setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() {		        
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	dialog.dismiss();
			        }
			    })
			    .show();
				break;
			case 3:
				dialog = new AlertDialog.Builder(this)
			    .setIcon(R.drawable.ic_config)
			    .setTitle(getString(R.string.cWarning))
			    .setMessage(getString(R.string.lblSysReSet))
			    .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	if (hercules_Common.SDK.SYS_RESET()) {
			        		Log.i("測試", "hercules_Common.SDK.SYS_RESET() = true");
			        		// The reset follow-up requests run on their own thread while the 20000
			        		// ms countdown, shown from 20 seconds, runs on screen.
			        		mThread1 = new Thread(change_otherPW);
			        		mThread1.start();
			        		
				        	dialog.dismiss();
				        	Progressing(20000);
			        	} else {
							showDialog(0);
						}
			        }
			    })
			    .setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() {		        
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	dialog.dismiss(); 
			        }
			    })
			    .show();
				break;
			case 99:
				// Ticks are scheduled when this dialog is created. The dialog can't be cancelled
				// by touch or back, so only handler closes it.
				setTimerTask();
	            progressDialogLoading = new ProgressDialog(this);   
	            progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialogLoading.setMessage(getString(R.string.lblSysProcessing) + " " + String.valueOf(iCount) + getString(R.string.lblSysSec));  
	            progressDialogLoading.setCanceledOnTouchOutside(false);
	            progressDialogLoading.setCancelable(false);
	            
				return progressDialogLoading;
			default: break;
			}		
		return dialog;
	}    
    
    
	/**
	 * For example, msec 30333 gives iCount 30 and iSleep 30333. A still-running earlier
	 * ProgressThread is interrupted before a new one starts.
	 */
	private void Progressing(int msec ){
		iCount=msec/1000;
	 	iSleep=msec;
    	showDialog(99);                 
    	if (progThread != null && progThread.isAlive()) {
	        progThread.interrupt();
	        progThread=null;
	    }
    	progThread = new ProgressThread(handler);
        progThread.start();
    }
    
    @Override 
    public void onStart(){
    	super.onStart();
    }			    			

    @Override
	public void onResume(){
		super.onResume();
	}// end of onResume
    
	@Override
	public void onPause() {
		super.onPause();
	}// end of onPause

	@Override
	public void onStop(){
		super.onStop();
	}// end of onStop

	@Override
	public void onDestroy(){
		Log.d(tag,"onDestroy");
		super.onDestroy();
		
		tcpEar1.interrupt();
 		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
 		tcpEar1 = null;
 		
		super.onDestroy();
		System.gc();
	}// end of onDestroy

    @Override
    public void onRestart(){
    	super.onRestart();
    }
    
    /*********************************/
	protected Dialog bulideDialog(int id){
		switch(id){
		case 1:
			AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
			sdlg.setIcon(R.drawable.ic_config);
			sdlg.setTitle(R.string.lblRestartMachine);
			sdlg.setMessage(R.string.lblRUsureSoft);
			sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			sdlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (hercules_Common.SDK.SYS_RESTART()) {				        	
			        	dialog.dismiss();
			        	Progressing(60333);
		        	} else {
						showDialog(0);
					}
					
				}
			});
			sdlg.show();
		break;
		}
		return null;
	}

    
    //*******EME設定****************
	//建立命令
	protected String makeEMECmd(String str){
		String val;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String strTime = sdf.format(new Date());
		
		val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>", "Muse Tools APP", "", "", "", str, strTime, "");
		return val;
	}

	//送出命令
	protected void sendEMEMsg(String str){
		try {
			OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
			
			ostrm.write(str.getBytes());
			
		} catch (IOException e) {
		}
	}
	
	//get Description
	protected String getDescription(String xmlstr){
		// Returns "Error" when parser setup fails or no Description tag is found. An empty
		// Description element yields "".
		String result="Error";
		
		// Setup failures return "Error" at once. After setup, the parser moves to the first tag
		// and walks events until a START_TAG named Description, compared without case, then reads
		// the next event. For example, "<UniMSG><Description>SOFT RESET</Description></UniMSG>"
		// gives "SOFT RESET".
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
		}// 設定輸入xml字串
		
		try {
			// Throws if the input does not start with a tag. The catch below then leaves result as
			// "Error".
			xpp.nextTag();// 使相位至下一標籤 看是否有標籤存在
			
			for (int evType = xpp.getEventType(); evType != (XmlPullParser.END_DOCUMENT); evType = xpp.next()) {								
				if (evType == XmlPullParser.START_TAG&& xpp.getName().compareToIgnoreCase("Description") == 0) {
					xpp.next();
					result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
					break;
				}
			}
			
		} catch (Exception e) {
			System.out.println("4 "+e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Receives the message ProgressThread sends when it finishes. That message always carries
	 * total -1, so this branch runs for each finished or interrupted thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				progThread.interrupt();
				_timer.cancel();
				dismissDialog(99);				
				
				hercules_Common.SDK.Close_UniTaskSDK();
				
				Log.i(tag,"To open mainactivity");
				
				Intent i = new Intent(hercules_MaintainActivity.this,
						muse_MainActivity.class);

				// CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
				// muse_MainActivity, including this screen, and hands the intent to that instance
				// instead of creating a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				hercules_MaintainActivity.this.startActivity(i);
			}
		}
	};
	
	/**
	 * Reads iSleep when it runs, not when it is built. The finally block posts the finish message
	 * after a normal sleep and also after an interrupted one, even though the catch returns.
	 */
	private class ProgressThread extends Thread {
		 
	    // Class constructor
	    ProgressThread(Handler h) {
	        mHandler = h;
	    }
	 
	    // Thread's run method
	    public void run() {                        
	        try {
	            sleep(iSleep);  
	            
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        	return;
	        } finally {
	        	Message msg = mHandler.obtainMessage();
	            Bundle b = new Bundle();
	            b.putInt("total", -1);
	            msg.setData(b);
	            mHandler.sendMessage(msg);     
	        }
	    }
	 
	    private Handler mHandler;                
	}
    
	private void setTimerTask() {
		// The first tick comes at 777 ms, then one comes every 1000 ms. Timer threads can't touch
		// views, so each tick is posted to doActionHandler.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				doActionHandler.sendMessage(message);			
			}
		}, 777, 1000);
	}
	
	Thread mThread1 = null;
	/**
	 * Writes the HARD RESET notice. When logged in as athena, it then saves an admin password
	 * hash, logs in again with the new password and saves a Hermes setting with a fixed password,
	 * logging each result.
	 */
	private Runnable change_otherPW = new Runnable() {

		// Handler to post message to the main thread
		private Handler gInnerHandler = new Handler() {

			public void handleMessage(Message msg) {
			}
		};

		@Override
		public void run() {
			String newPassWord = "12345";
			String szPwdMd5 = hercules_Common.SDK.MD5(newPassWord);
			String adminPassword = muse_adminActivity2.adminPassword;

			sendEMEMsg(makeEMECmd("HARD RESET"));
			cmdPending = true;

			String szXML,szRet;

			if (muse_adminActivity2.athena_login==true){
				// 修改admin密碼
				szXML =	"<UniMSG><Command>SaveAdminPwd</Command>"
						+	"<Config><Admin>" + szPwdMd5 + "</Admin></Config>"
						+ "</UniMSG>";

				// A request counts as failed only when the reply equals this exact Fail string.
				// Any other reply, including a different error text, is logged as OK.
				szRet = m_pSetting.SubmitRequest("SaveAdminPwd", szXML);
				if (szRet.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0) {
					Log.i("測試修改密碼","athena pw error");
				} else {
					Log.i("測試修改密碼","athena pw OK");
				}

				// udpstr is pipe-separated, and split takes a regex, so the pipe is escaped. The
				// IP field index comes from muse_MainActivity.udpField.
				String[] tks = muse_adminActivity2.udpstr.split("\\|");
				String ip = tks[muse_MainActivity.udpField.IP.value()];

				//重新登入
				int nError = m_pSetting.Login(ip, 8016, "Admin", newPassWord);
				Log.i("測試修改密碼","athena pw nError="+nError);
				if (nError==0) {
					muse_adminActivity2.athena_login = true;
					m_pSetting.GetGWType();
				} else {
					muse_adminActivity2.athena_login = false;
				}

				// 修改HermessDDS密碼
				szXML = "<UniMSG><Command>SaveHermesSetting</Command><Config><Hermes><Enable>N";
				szXML += "</Enable><Account>admin</Account><Password>";
				szXML += "12345";
				szXML += "</Password><DeviceName>123";
				szXML += "</DeviceName><StaticPort>0</StaticPort></Hermes></Config></UniMSG>";

				szRet = m_pSetting.SubmitRequest("SaveHermesSetting", szXML);
				Log.i("測試修改密碼 HermessDDS","szRet="+szRet);
				if (szRet.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0) {
					Log.i("測試修改密碼","athena HermessDDS error");
				} else {
					Log.i("測試修改密碼","athena HermessDDS OK");
				}
			}

			Message message = new Message();
			message.what = 1;
			gInnerHandler.sendMessage(message);
		}
	};

	/**
	 * Compares the clicked view by identity. Machine restart goes through bulideDialog, the other
	 * two through showDialog, and either title image closes the screen.
	 */
	private View.OnClickListener btnListener  = new View.OnClickListener(){
		public void onClick(View v){
			if(v == btn_Machine){
				bulideDialog(1);
			} else if(v == btn_Service){
				showDialog(2);
			} else if(v == btn_Reset){
				showDialog(3);
			} else if(v == btn_titleback1 || v == btn_titleback2){
				finish();
			}
			
		}							
	};// end of btnListener    
    
    
    /**
     * Given to the listener thread in onCreate. It overrides no handleMessage, so any message it
     * receives is ignored.
     */
    @SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {
    };
    
}
