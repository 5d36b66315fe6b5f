/*
 * Lets the user pick how a remote device sets its clock: a date and time typed in by hand, an NTP
 * server with a time zone, or the phone's current time. Each command is pipe-separated text that
 * makeEMECmd wraps in a UniMSG XML envelope and sendEMEMsg writes to the socket in
 * muse_adminActivity2.admskt. A muse_tcpListener thread posts replies as strings to tcpHandler. On
 * start the screen sends QUERY DATETIME, and the reply fills the zone spinner, NTP field and date
 * button. cmdPending and cmdTimeout are shared by the senders and the handler, which gives up
 * after a second timeout.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class muse_SettingTime extends Activity {
	private String MIOSB_Zone;
	/**
	 * Zone path taken from the device's QUERY DATETIME reply; manual and phone-sync sends reuse it
	 * unchanged, and only NTP mode replaces it with the spinner's choice.
	 */
	private String MIOSB_Zone_Path;
	private String MIOSB_NTP;
	/**
	 * Held as "yyyy-MM-dd HH:mm:ss", whether it comes from the query reply or from a send; the
	 * date picker splits it on this layout.
	 */
	private String MIOSB_Time;
	private ScrollView m_scrlview;
	private CheckBox chk_Manual,chk_NTP,chk_sync;
	private Button datetimeButton,btn_ChangeTime;
	private EditText txt_ntpServer;
	private ProgressDialog dlg;
	private int cmdTimeout = 0;	//存放指令Timeout Count
	private boolean cmdPending = false;	//存放指令等待狀態
	private muse_tcpListener tcpEar1;
	private Spinner time_zone;
	private ArrayAdapter<String> adpt_Time;
	private InputMethodManager keyboard;
	private int index_of_timzone=0;
	/**
	 * Zone path of the spinner's current item, set by onItemSelected; it is read only when sending
	 * in NTP mode.
	 */
	private String TimeZone = "";
	private int spnCount= 0;
	/**
	 * Flat list of pairs from R.array.TimeZone: zone path at even index 2x, display name at odd
	 * index 2x+1.
	 */
	private ArrayList<String> arrTimeZone;
	private String hercules_TimeZone = "";
	private ArrayAdapter<String> for_timezone;
	private Calendar calendar;
	/**
	 * Date and time parts, kept as zero-padded strings; they seed the pickers and are rebuilt into
	 * the button text.
	 */
	private String iYear, iMonth, iDay, iHour, iMunite;
	/**
	 * Holds the picked date until the time picker is confirmed, so cancelling the time step leaves
	 * iYear, iMonth and iDay unchanged.
	 */
	private String iYear_tmp, iMonth_tmp, iDay_tmp;
	/**
	 * Gate the two picker callbacks so each acts only once per OK; a Cancel clears both and the
	 * callback then does nothing.
	 */
	private boolean Date_set_flag = false, Time_set_flag = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.muse_activity_setting_time);
		String[] arr = getResources().getStringArray(R.array.TimeZone);
		arrTimeZone = new ArrayList<String>(Arrays.asList(arr));
		
		chk_Manual = (CheckBox) findViewById(R.id.chk_Manual);
		chk_Manual.setOnCheckedChangeListener(chklistener);
		chk_Manual.setChecked(false);
		
		chk_NTP = (CheckBox) findViewById(R.id.chk_Auto);
		chk_NTP.setOnCheckedChangeListener(chklistener);
		chk_NTP.setChecked(false);
		
		chk_sync = (CheckBox) findViewById(R.id.chk_Sync);
		chk_sync.setOnCheckedChangeListener(chklistener);
		chk_sync.setChecked(false);
		
		datetimeButton = (Button) findViewById(R.id.btn_Manual);
		datetimeButton.setOnClickListener(clickListener);
		
		btn_ChangeTime = (Button) findViewById(R.id.btn_ChangeTime);
		btn_ChangeTime.setOnClickListener(clickListener);
		
		txt_ntpServer = (EditText) findViewById(R.id.txt_SycServer);
		
		//Time zone spinner
		time_zone = (Spinner)findViewById(R.id.spn_TimeZone);
		// Also fires after the query reply calls setSelection, so TimeZone follows the device's
		// zone even if the user never touches the spinner.
		time_zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView adapterView,	View view, int position, long id)
			{
				// arrTimeZone holds pairs: zone path at even index, display name at odd index
				TimeZone = arrTimeZone.get(position*2);
				Log.i("觀察","TimeZone="+TimeZone);
			}

			@Override
			public void onNothingSelected(AdapterView arg0) 
			{
			}					
		});
		adpt_Time = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_item);
		adpt_Time.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Only display names go into the adapter, so spinner position x matches pair x; for
		// example, 6 entries give 3 items, and position 2 maps to path index 4.
		for(int x=0;x<arrTimeZone.size()/2;x++){
			adpt_Time.add(arrTimeZone.get(x*2+1));
		}
		time_zone.setAdapter(adpt_Time);
		
		// Started before the query below is written, so the handler is already in place when the
		// reply arrives.
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
		tcpEar1.start();
		
		// Shown until an OK, NG or Disconnected message, or a second Timeout, dismisses it.
		dlg = new ProgressDialog(muse_SettingTime.this);
		dlg.setMessage(getString(R.string.museSendData));

		// 顯示讓整體的ProgressDialog起作用
		dlg.setIndeterminate(true);

		// 顯示ProgressDialog不可取消
		dlg.setCancelable(false);
		// 顯示ProgressDialog
		dlg.show();
		
		//預設啟用NTP
		chk_NTP.setChecked(true); //chklistener會被觸發
		// Kept in a field because MyOnTouch uses it to hide the keyboard.
		keyboard = (InputMethodManager)getSystemService(muse_SettingTime.INPUT_METHOD_SERVICE);
		m_scrlview = (ScrollView) findViewById(R.id.scrollView1);
		m_scrlview.setOnTouchListener(new MyOnTouch());
		
		//query時間
		String querytime = "QUERY DATETIME";
        // cmdPending is set after sending so that Timeout messages from the listener count toward
        // abandoning this query.
        sendEMEMsg(makeEMECmd(querytime)); 
        cmdPending = true;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v){
			if (v == btn_ChangeTime){
				String send_message = "" ;
				InputMethodManager keyboard = (InputMethodManager)getSystemService(muse_SettingTime.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null) {
					keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				// chklistener keeps the three boxes acting like radio buttons, so exactly one of
				// these branches builds the message.
				if (chk_Manual.isChecked()){
					// The button shows "yyyy-MM-dd HH:mm"; adding ":00" restores the seconds field
					// the device format carries, e.g. "…12:30" becomes "…12:30:00".
					MIOSB_Time = datetimeButton.getText().toString() + ":00";
					send_message = "CHANGE DATETIME"+"|"+MIOSB_Zone_Path+"|"+MIOSB_Time ;
					dlg.setMessage(getString(R.string.museSendData));
    		    	// 顯示讓整體的ProgressDialog起作用
    		    	dlg.setIndeterminate(true);
    		    	// 顯示ProgressDialog不可取消
					dlg.setCancelable(false);
					dlg.show();
				}	
				else if (chk_NTP.isChecked()){
					MIOSB_NTP = txt_ntpServer.getText().toString();
					// Only NTP mode copies the spinner's zone into MIOSB_Zone_Path, because the
					// spinner is disabled in the other two modes.
					MIOSB_Zone_Path = TimeZone;
					Log.i("觀察","TimeZone="+TimeZone+",MIOSB_Zone_Path="+MIOSB_Zone_Path);
					send_message = "SET NTP SERVER"+"|"+MIOSB_Zone_Path+"|"+MIOSB_NTP;
					dlg.setMessage(getString(R.string.museSendData));
    		    	// 顯示讓整體的ProgressDialog起作用
    		    	dlg.setIndeterminate(true);
    		    	// 顯示ProgressDialog不可取消
					dlg.setCancelable(false);
					dlg.show();
				}
				else if (chk_sync.isChecked()){
					String formatString = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdfDateFormat = new SimpleDateFormat(formatString);
					// Uses the phone's current local time in the same layout as the manual send.
					MIOSB_Time = sdfDateFormat.format(new Date());
					send_message = "CHANGE DATETIME"+"|"+MIOSB_Zone_Path+"|"+MIOSB_Time ;
					dlg.setMessage(getString(R.string.museSendData));
    		    	// 顯示讓整體的ProgressDialog起作用
    		    	dlg.setIndeterminate(true);
    		    	// 顯示ProgressDialog不可取消
					dlg.setCancelable(false);
					dlg.show();
				}
				Log.i("觀察","send_message="+send_message);
		        sendEMEMsg(makeEMECmd(send_message));
		        cmdPending = true;
		    				
			}
			else if (v == datetimeButton) {
				//使用月曆選取日期	
				String[] tksStrings = MIOSB_Time.split(" "); //date time 切割
				// MIOSB_Time must already hold "yyyy-MM-dd HH:mm..." from the query reply or an
				// earlier send; it is split first on the space, then on "-" and ":".
				String[] date_tksStrings = (tksStrings[0]).split("-"); //date切割 yyyy mm dd
				iYear = date_tksStrings[0]; //yyyy
				iMonth = date_tksStrings[1]; //mm
				iDay = date_tksStrings[2]; //dd

				String[] time_tkString = (tksStrings[1]).split(":"); //time切割
				iHour = time_tkString[0];
				iMunite = time_tkString[1];
				// Opens the date step of a two-step pick; Time_set_flag stays false until the date
				// is confirmed.
				Date_set_flag = true;
				Time_set_flag = false;
				// The picker counts months from 0, so a stored "03" is passed as 2.
				DatePickerDialog dialog = new DatePickerDialog(muse_SettingTime.this, dateSetListener,
						Integer.valueOf(iYear), Integer.valueOf(iMonth) -1, Integer.valueOf(iDay));
				// Passing the dialog as its own positive listener makes OK deliver the chosen date
				// to dateSetListener.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), dialog);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Date_set_flag = false;
						Time_set_flag = false;
						
					}
				});
				dialog.show();
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Clearing the flag here means a repeated callback for the same dialog is ignored.
			if (Date_set_flag == true){
				iYear_tmp = String.valueOf(year);	//year
				// Converts back from the 0-based month and pads to two digits, e.g. 2 becomes "03"
				// and day 7 becomes "07".
				iMonth_tmp = String.format("%02d", monthOfYear + 1); //month 0-1 format
				iDay_tmp = String.format("%02d", dayOfMonth); //day 0-1 format
				Log.d("Set Time","Get in Date set call back.");
				Date_set_flag = false;
				Time_set_flag = true;
				// The time picker opens at the previous hour and minute in 24-hour mode.
				TimePickerDialog timepickerdialog = new TimePickerDialog(muse_SettingTime.this, timeSetListener,
						Integer.valueOf(iHour), Integer.valueOf(iMunite), true);
				timepickerdialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), timepickerdialog);
				timepickerdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Date_set_flag = false;
						Time_set_flag = false;
						
					}
				});
				timepickerdialog.show();
			}

		}					
	};

	
	   private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
	   {
	     

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
			
				if (Time_set_flag == true){
					// The picked date is committed only here, together with the time, so both
					// steps must be confirmed before the button text changes.
					iYear = iYear_tmp;	//year format
					iMonth = iMonth_tmp; //month format
					iDay = iDay_tmp;//day format 
					iHour = String.format("%02d", hourOfDay);
					iMunite = String.format("%02d", minute);
					Log.d("Set Time","Get in Time set call back.");
					Time_set_flag = false;
					String DateTime_to_Show = iYear + "-" + iMonth + "-" + iDay + " " + iHour + ":" + iMunite;
					// This text is what the manual send reads back and extends with ":00".
					datetimeButton.setText(DateTime_to_Show);
				}
				
			}
	    
	  };

	/**
	 * Checking one box unchecks the other two and turns on only its own inputs. Unchecking a box
	 * that no other box replaces calls setChecked(true) again, so the user cannot end up with none
	 * checked.
	 */
	private CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			//手動
			if (buttonView == chk_Manual) {
				if (isChecked) {
					datetimeButton.setEnabled(true);
					chk_NTP.setChecked(false);
					txt_ntpServer.setEnabled(false);
					time_zone.setEnabled(false);
					chk_sync.setChecked(false);
					
					}
				else{	
					// When this change comes from another box being checked, that box is already
					// on and the call here leaves this box off; otherwise it re-checks itself.
					if (chk_NTP.isChecked() ||chk_sync.isChecked()) {
						chk_Manual.setChecked(false);
					} else {
						chk_Manual.setChecked(true);
					}
				}
			 }
			// 自動
			else if (buttonView == chk_NTP) {
				 if (isChecked) {
					chk_Manual.setChecked(false);
					datetimeButton.setEnabled(false);
					txt_ntpServer.setEnabled(true);
					time_zone.setEnabled(true);
					chk_sync.setChecked(false);
				 } 
				 else{
					 
					if (chk_Manual.isChecked() ||chk_sync.isChecked()) {
						chk_NTP.setChecked(false);
					} else {
						chk_NTP.setChecked(true);
					}
				 }
			}
			//跟手機同步 
			else if(buttonView == chk_sync){
				 if (isChecked) {
					 	chk_Manual.setChecked(false);
						datetimeButton.setEnabled(false);
						chk_NTP.setChecked(false);
						txt_ntpServer.setEnabled(false);
						time_zone.setEnabled(false);
				} 
				 else {
					 if (chk_Manual.isChecked() ||chk_NTP.isChecked()) {
							chk_sync.setChecked(false);
						} else {
							chk_sync.setChecked(true);
						}
				}
			}
		}
	};
	 
	
	 @SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler(){	
			public void handleMessage(Message msg) 
			{
				// Skips replies that arrive while the activity is finishing, so no dialogs are
				// built over a closing screen.
				if(!isFinishing()){
					String str=(String)msg.obj;
		   			// Replies are matched by substring in this order, so a string containing
		   			// "Timeout" is never treated as OK, NG or Disconnected.
		   			if(str.contains("Timeout"))
		   			{
		   				if(cmdPending == true)
		   				{
							cmdTimeout++;
							// cmdTimeout is reset only by OK or NG, so the first Timeout only
							// counts and the second (count 2) ends the wait; Timeouts with nothing
							// pending are ignored.
							if(cmdTimeout >= 2)
			    			{
								cmdPending = false;
			    				if(dlg.isShowing())
			    				{
			    					dlg.dismiss();
			    				}
								tcpEar1.interrupt();
				    			new AlertDialog.Builder(muse_SettingTime.this)
				                .setIcon(R.drawable.ic_information)
				                .setTitle(getString(R.string.cInformation))
				                .setMessage(getString(R.string.lblTimeout))
				                .setCancelable(false)
				                .setPositiveButton("OK", 
				                 		new DialogInterface.OnClickListener() 
												{
												public void onClick(DialogInterface dialog, int which) 
												{
												if (tcpEar1 != null) {
													
													  if(tcpEar1.isAlive()){
														  tcpEar1.interrupt();
													  } 
												} 
												// CLEAR_TOP with SINGLE_TOP returns to the existing
												// main screen and closes the screens above it,
												// including this one.
												Intent intent = new Intent(muse_SettingTime.this, muse_MainActivity.class);
												//呼叫intent來開啟主視窗，並使用FLAG_ACTIVITY_CLEAR_TOP清除其上的視窗
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
												//主視窗已在堆疊頂端時不重新建立
												intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
												startActivity(intent); 
												}
												
							                })				               
							                .show();
		    						}
		   						}
							}
						else if(str.contains("OK"))
						{
							cmdPending = false;
							cmdTimeout = 0;
							if(dlg.isShowing())
							{
								dlg.dismiss();
							}
							Log.i("觀察","傳送ok");							
							// After a successful change the user confirms and this screen closes;
							// a QUERY reply instead stays and fills the form.
							if(str.contains("CHANGE DATETIME")||str.contains("SET NTP SERVER"))
							{
								new AlertDialog.Builder(muse_SettingTime.this)
				                    .setIcon(R.drawable.ic_information)
				                    .setTitle(getString(R.string.cInformation))
				                    .setMessage(getString(R.string.FuncSucceed))
				                    .setCancelable(false)
				                    .setPositiveButton("OK", 
				                	new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{								
												finish();
										}
									})
			                    .show();
							}
							else if(str.contains("QUERY DATETIME"))       		
					        {	            	 
					        	// The description echoes the command, so a reply of the form
					        	// "QUERY DATETIME|zone|server|yyyy-MM-dd HH:mm:ss" gives tks[1]
					        	// the zone, tks[2] the NTP server and tks[3] the time.
					        	String[] tks=getDescription(str).split("\\|");				          		
					        	MIOSB_Zone_Path = tks[1];
					        	MIOSB_NTP = tks[2];
								MIOSB_Time = tks[3]; 
								Log.i("測試","MIOSB_Zone_Path="+ MIOSB_Zone_Path +",MIOSB_NTP="+ MIOSB_NTP +",MIOSB_Time="+ MIOSB_Time+",arrTimeZone.size()/2="+arrTimeZone.size()/2);
								// Searches only the even (path) entries; if none matches, spnCount
								// keeps its previous value, which starts at 0.
								for( int x=0;x< arrTimeZone.size()/2;x++){
									Log.i("觀察","arrTimeZone["+x+"]="+arrTimeZone.get(x*2));
									if(arrTimeZone.get(x*2).equals(MIOSB_Zone_Path)){
										spnCount = x;
										Log.i("測試","spnCount="+ spnCount);
										break;
									}
								}								
								time_zone.setSelection(spnCount);
								txt_ntpServer.setText(MIOSB_NTP);
								// drop the seconds part for display
					        	datetimeButton.setText(MIOSB_Time.substring(0,MIOSB_Time.length()-3));
							}						
						}		   			
	   					else if(str.contains("NG"))
						{		   				
							// Unlike a timeout, a refusal keeps the screen open so the user can
							// change the settings and send again.
							cmdPending = false;
							cmdTimeout = 0;
							
					    	if(dlg.isShowing())
					    	{
					    		dlg.dismiss();
					    	}
					    	new AlertDialog.Builder(muse_SettingTime.this)  
							.setIcon(R.drawable.ic_information)
				            .setTitle(getString(R.string.cInformation))
				            .setMessage(getString(R.string.lblUpdateTimeFailed))  
				            .setCancelable(false)
							.setPositiveButton("OK", 
									new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
										} 
									})
				            .show(); 
						}
						else if(str.contains("Disconnected"))
						{	
							if(dlg.isShowing())
				        	{
								dlg.dismiss();
				        	}
				            Log.i("調查timeout", "muse_SettingTime");
				      		new AlertDialog.Builder(muse_SettingTime.this)
				            .setIcon(R.drawable.ic_information)
				            .setTitle(getString(R.string.cInformation))
				            .setMessage(getString(R.string.Disconnected))  
				            .setCancelable(false)
				            .setPositiveButton("OK", 
				              		new DialogInterface.OnClickListener() 
											{
											public void onClick(DialogInterface dialog, int which) 
											{
												if (tcpEar1 != null) {
													
													  if(tcpEar1.isAlive()){
														  tcpEar1.interrupt();
													  } 
												} 
												Intent intent = new Intent(muse_SettingTime.this, muse_MainActivity.class);
												//呼叫intent來開啟主視窗，並使用FLAG_ACTIVITY_CLEAR_TOP清除其上的視窗
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
												//主視窗已在堆疊頂端時不重新建立
												intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
												startActivity(intent); 
												}
												
								                })				               
								                .show();	
						}
					
				}
			}	    	
		};
	
		protected  void  sendEMEMsg(String str){		 
	    	try 
	    	{
	    		OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream(); 

				Log.i("觀察 in sendEMEMsg,傳出","str="+str);
				// getBytes uses the platform's default charset; an IOException is dropped here,
				// and the caller still marks the command pending.
				ostrm.write(str.getBytes()); 
	    	} 
			catch (IOException e) {}		
		}
		
		@SuppressLint("SimpleDateFormat")
		protected  String makeEMECmd(String str){ 
	    	SimpleDateFormat sdf= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String strTime = sdf.format(new Date()) ;
			// Entries fill the seven %s slots in order, so the command lands in Description and
			// the send time in Time, while TagID, TagName, Type and Value stay empty.
			String[] arrStr = {"Muse Tools APP","","","",str,strTime,""};
			String val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>", (Object[]) arrStr); 
			
			return val;
		} 
		
		@Override
		protected void onDestroy() {
			// 程式結束時，確定讓所有的Thread停下來
			tcpEar1.interrupt();
			// Waits for the listener thread to stop before the reference is cleared and the
			// activity is torn down.
			try {
				tcpEar1.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tcpEar1 = null;
			super.onDestroy();
		}
		
		/**
		 * Returns the text of the first Description element, compared without regard to case. If
		 * the parser cannot be created or fed, the result is "Error". A parse error after that
		 * returns whatever was found so far. An empty Description yields "".
		 */
		protected String getDescription(String xmlstr) {
			XmlPullParserFactory fac;
	     	String result = "Error";
	        try {
	        	fac = XmlPullParserFactory.newInstance();
	        } catch (XmlPullParserException e1) {
	            System.out.println("1 " + e1.getMessage());
	            return result;
	        }

	        // With namespaces on, getName returns the local name, so a prefixed Description
	        // element still matches.
	        fac.setNamespaceAware(true);
	        XmlPullParser xpp;
	        try {
	        	xpp = fac.newPullParser();
	        } catch (XmlPullParserException e1) {
	            System.out.println("2 " + e1.getMessage());
	            return result;
	        }
	
	        try {
				xpp.setInput(new StringReader(xmlstr));
			} catch (XmlPullParserException e1) {
	            System.out.println("3 " + e1.getMessage());
	            return result;
			}
	
	        try {
	            // Moves to the root element first, then walks every event until the first
	            // Description start tag.
	            xpp.nextTag();
	            int evType = xpp.getEventType();
	        	while (evType != XmlPullParser.END_DOCUMENT){
	                if (evType != XmlPullParser.START_TAG) {
	                	evType = xpp.next();
	                    continue;
	                }
	                String name = xpp.getName();
	                if (name.compareToIgnoreCase("Description") == 0) {
	                	xpp.next();
	                	result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
	                	break;
	                }
	                evType = xpp.next();
	            }
	        } catch (Exception e) {
	            System.out.println("4 " + e.getMessage());
	        }
	
	        return result;
	    }
		
		public class MyOnTouch implements View.OnTouchListener {
		    
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Always returns false, so the touch is not consumed and the scroll view still
				// scrolls after the keyboard is hidden.
				return pageFlip(v,event);
			}

			// hides the soft keyboard when the scroll view is touched
			public boolean pageFlip(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						Log.d("onTouchEvent", "ACTION_DOWN");
						if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
							keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					break;
				}
				return false;
			}
	 	}
}
