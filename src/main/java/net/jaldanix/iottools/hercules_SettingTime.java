/*
 * Shows and saves a device's time settings in one of three modes: a manually picked date and time,
 * an NTP server plus time zone, or the phone's own current clock. On create, a background Runnable
 * loads the current settings through hercules_Common.SDK and posts to a main-thread Handler, which
 * fills the time zone spinner, mode check boxes, NTP field and date button and then dismisses the
 * progress dialog. The OK button runs Save, which sends the checked mode's values to SDK.SAVE_TIME
 * and reports success or failure in a dialog that finishes the activity when confirmed. Alongside,
 * a muse_tcpListener thread feeds messages to tcpHandler, which on a disconnect sends the user
 * back to muse_MainActivity; onDestroy interrupts and joins that thread.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_SysTimeInfo_I;
import net.jaldanix.herculestools.hercules_SysTimeInfo_II;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class hercules_SettingTime extends Activity
{
	public String tag = "SysTimeCfg";

	
	private CheckBox chk_Manual;
	private CheckBox chk_Auto;
	private CheckBox chk_Sync;
	private TextView lbl_DateTime;
	private TextView lbl_NTP;
	private TextView lbl_TimeZone;
	private EditText txt_NTP;
	private Spinner  spn_TimeZone;
	private Button   btn_Manual;
	private Button   btn_OK;
	private ImageView   btn_titleback1;
	private ImageView   btn_titleback2;
	/**
	 * Last Description text that tcpHandler pulled from a listener message; being static, it is
	 * shared by every instance.
	 */
	public static String res;
	muse_tcpListener tcpEar1;	
	private RelativeLayout m_pSettingTimeLayout = null;
	private ProgressDialog progressDialog;
	private ScrollView m_scrlview;
	private InputMethodManager keyboard;
	private String MIOSB_Zone;
	private String MIOSB_NTP;
	/**
	 * Pending date and time parts for a Manual save, as decimal strings without zero padding; they
	 * are filled first from the loaded settings, then by the date and time pickers.
	 */
	private String Year= "";;
	private String Month= "";
	private String Day= "";
	private String Hour= "";
	private String Minute= "";
	private String Second= "";
	/**
	 * Zone path, an even-index entry of arrTimeZone, last reported by the spinner's selection
	 * listener; it stays empty until that listener runs, and a Time save sends it.
	 */
	private String TimeZone= "";
	
	private String MIOSB_Time;
	private String MIOSB_Zone_Path;
	
	private Calendar calendar;
	private DatePickerDialog datePickerDialog;
	
	private int spnCount = 0;
	/**
	 * Loaded date and time as integers, with empty fields read as 0; they seed the date and time
	 * picker dialogs.
	 */
	private int iYear,iMonth,iDay,iHr,iMin,iSec;
	private int index_of_timzone=0;
	/**
	 * Set by the NTP field's text watcher: true when the text has none of the characters rejected
	 * by isSpecialCharacter. Save goes no further while it is false, so the watcher must have run
	 * at least once, for example through the setText done after loading.
	 */
	private boolean isSpecialCH=false;
	private Thread mInitTime;
	private hercules_SysTimeInfo_I Info1;
	private hercules_SysTimeInfo_II Info2;
	
	/**
	 * Resource array read as pairs: index 2k is a zone path and index 2k+1 its display name.
	 */
	private ArrayList<String> arrTimeZone;
	private ArrayList<String> arrTimeZone_path;
	private ArrayAdapter<String> adpt_Time;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	Log.i("檢查動作慢", "hercules_SettingTime onCreate");
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.hercules_activity_time);
    	
    	chk_Manual = (CheckBox) findViewById(R.id.chk_Manual);
    	chk_Manual.setOnCheckedChangeListener(chkListener);
    	chk_Manual.setChecked(false);
    	
    	chk_Auto = (CheckBox) findViewById(R.id.chk_Auto);
    	chk_Auto.setOnCheckedChangeListener(chkListener);
    	chk_Auto.setChecked(false);
    	
    	chk_Sync = (CheckBox) findViewById(R.id.chk_Sync);
    	chk_Sync.setOnCheckedChangeListener(chkListener);
    	chk_Sync.setChecked(false);

    	lbl_DateTime = (TextView) findViewById(R.id.lbl_ManualDate);
    	lbl_NTP = (TextView) findViewById(R.id.lbl_SycServer);
    	lbl_TimeZone = (TextView) findViewById(R.id.lbl_TimeZone);
    	
    	txt_NTP = (EditText) findViewById(R.id.txt_SycServer);
    	txt_NTP.addTextChangedListener(new CustomTextWatcher(txt_NTP));
        
    	spn_TimeZone = (Spinner) findViewById(R.id.spn_TimeZone);
    	
    	btn_Manual = (Button) findViewById(R.id.btn_Manual);
    	btn_Manual.setOnClickListener(btnListener);
    	
    	btn_OK = (Button) findViewById(R.id.btn_OK);
    	btn_OK.setOnClickListener(btnListener);
    	
    	btn_titleback1 = (ImageView) findViewById(R.id.titleback1);
    	btn_titleback1.setOnClickListener(btnListener);
    	
    	btn_titleback2 = (ImageView) findViewById(R.id.titleback2);
    	btn_titleback2.setOnClickListener(btnListener);
    	
    	keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	
    	m_pSettingTimeLayout = (RelativeLayout) findViewById(R.id.settingtimelayout);
    	m_pSettingTimeLayout.setOnTouchListener(new MyOnTouch());
    	m_scrlview = (ScrollView) findViewById(R.id.sclview);
    	m_scrlview.setOnTouchListener(new MyOnTouch());

    	// Shown before loading starts and dismissed by gInnerHandler once the UI has been filled.
    	progressDialog = new ProgressDialog(hercules_SettingTime.this);
		progressDialog.setMessage(getString(R.string.museReceiveData));
		progressDialog.show();
		
		if (mInitTime != null && mInitTime.isAlive()== true)
			{
				mInitTime.interrupt();
				mInitTime = null; 
			}
		
		// Loading runs off the main thread; views are touched only from gInnerHandler.
		mInitTime =new Thread(mInitSetting);
		mInitTime.start();
		// The listener thread is handed tcpHandler, whose handleMessage expects a String in
		// msg.obj.
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
		tcpEar1.start();

	}
	
	private Runnable mInitSetting = new Runnable()
	{
		@Override
		public void run()
		{
			int i = 0;
			
			String[] arr = getResources().getStringArray(R.array.TimeZone);
			arrTimeZone = new ArrayList<String>(Arrays.asList(arr));
			hercules_Common.SDK.LOAD_TIME1();
			hercules_Common.SDK.LOAD_TIME2();
			// Only the first record of each list is used.
			Info1 = (hercules_SysTimeInfo_I) hercules_Common.SDK.GET_SYSTIME_INFO1().get(0);
			Info2 = (hercules_SysTimeInfo_II) hercules_Common.SDK.GET_SYSTIME_INFO2().get(0);
			
			// Empty fields become 0 and any other text goes through parseInt, which throws on
			// non-numeric input; for example Month "07" gives 7.
			iYear = (Info2.Year.equals(""))? 0: Integer.parseInt(Info2.Year);
			iMonth = (Info2.Month.equals(""))? 0: Integer.parseInt(Info2.Month);
			iDay = (Info2.Day.equals(""))? 0: Integer.parseInt(Info2.Day);
			iHr = (Info2.Hour.equals(""))? 0: Integer.parseInt(Info2.Hour);
			iMin = (Info2.Minute.equals(""))? 0: Integer.parseInt(Info2.Minute);
			iSec = (Info2.Second.equals(""))? i: Integer.parseInt(Info2.Second);
			
			// Rebuilding the strings from the ints drops leading zeros, so a Manual save without
			// picking sends these normalized values, such as "7" rather than "07".
			Year= "" + iYear;
			Month= "" + iMonth;
			Day= "" + iDay;
			Hour= "" + iHr;
			Minute= "" + iMin;
			Second= "" + iSec;
			
			// Only the delivery matters; gInnerHandler reads neither what, obj nor the bundle.
			Message tMsg = new Message();
			tMsg.what = 123456;
	        tMsg.obj = new Object();
	        
	        Bundle b = new Bundle();
	        b.putString("msg", "1");
	        tMsg.setData(b);
	        gInnerHandler.sendMessage(tMsg);
		}
		
		// Fills the UI on the main thread once the time settings are loaded
		private Handler gInnerHandler = new Handler()
		{
			// A no-argument Handler binds to the looper of the thread that builds it; this
			// Runnable is built with the activity on the main thread, so handleMessage may touch
			// views.
			@Override
			public void handleMessage(Message msg) 
			{
				spn_TimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView adapterView, View view, int position,
				            long id) 
				    {
				        // Spinner position p maps to the path at index 2p, since only the
				        // odd-index names went into the adapter; position 3 gives arrTimeZone
				        // index 6.
				        TimeZone = arrTimeZone.get(position*2);
				    }
					
					@Override
				    public void onNothingSelected(AdapterView parent) 
				    {
				    			    	
				    }
				});
				adpt_Time = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_item);
				adpt_Time.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				// The array holds pairs: time zone path, then display name
				for(int x = 0; x<arrTimeZone.size()/2; x++)
				{
					adpt_Time.add(arrTimeZone.get(x*2+1));
					// If several paths match, the last one wins; with no match spnCount stays 0
					// and the first zone is selected.
					if(Info2.TimeZone.equals(arrTimeZone.get(x*2)))
						spnCount = x;
				}		
				spn_TimeZone.setAdapter(adpt_Time);
				spn_TimeZone.setSelection(spnCount);
				
				// Any NTP value other than these three leaves every mode box unchecked.
				if(Info1.NTP.equals("Sync PC"))
				{
					chk_Sync.setChecked(true);
				}
				else if (Info1.NTP.equals("Sync NTP"))
				{
					chk_Auto.setChecked(true);
				}
				else if (Info1.NTP.equals(""))
				{
					chk_Manual.setChecked(true);
				}
				txt_NTP.setText(Info2.NTPURL);
				
				// No zero padding is applied, so a loaded 9:05 shows as 9:5.
				btn_Manual.setText(iYear + "/" + iMonth + "/" + iDay + "-" + iHr + ":" + iMin + ":" + iSec);
				btn_Manual.setTextSize(23f);
				
				progressDialog.dismiss();
			}
		};
	};
	
	/**
	 * Checks the NTP text flag first, then saves only the mode whose box is checked. Manual sends
	 * the pending Year to Minute strings, Time sends the NTP text and the TimeZone path, and Sync
	 * sends the phone's current clock; none of them sends seconds, and each passes a null first
	 * record. A true result from SAVE_TIME shows dialog 1, false shows dialog 0.
	 */
	private void Save()
	{
		if (isSpecialCH == false){
			showDialog(3);
		}
		else if (chk_Manual.isChecked())
		{
			hercules_SysTimeInfo_I info_I = null;
			hercules_SysTimeInfo_II info_II = new hercules_SysTimeInfo_II();
			info_II.Year = Year;
			info_II.Month = Month;
			info_II.Day = Day;
			info_II.Hour = Hour;
			info_II.Minute = Minute;
			if (hercules_Common.SDK.SAVE_TIME("Manual",info_I,info_II ))
			{
				MIOSB_Time = btn_Manual.getText().toString() + ":00";
				String s = "CHANGE DATETIME" + "|" + MIOSB_Zone_Path + "|" + MIOSB_Time;
				showDialog(1);
			}
			else
			{
				showDialog(0);
			}
		}
		else if (chk_Auto.isChecked())
		{
			hercules_SysTimeInfo_I info_I = null;
			hercules_SysTimeInfo_II info_II = new hercules_SysTimeInfo_II();
			info_II.NTPURL = txt_NTP.getText().toString();
			info_II.TimeZone = TimeZone;
			if (hercules_Common.SDK.SAVE_TIME("Time",info_I, info_II))
			{
				MIOSB_NTP = txt_NTP.getText().toString();
				MIOSB_Zone_Path = TimeZone;
				String s = "SET NTP SERVER" + "|" + MIOSB_Zone_Path + "|" + MIOSB_NTP;
				showDialog(1);
			}
			else
			{
				showDialog(0);
			}
		}
		else if (chk_Sync.isChecked())
		{
			hercules_SysTimeInfo_I info_I = null;
			hercules_SysTimeInfo_II info_II = new hercules_SysTimeInfo_II();
			calendar = Calendar.getInstance();  
			
			info_II.Year = String.valueOf(calendar.get(Calendar.YEAR));
			// Calendar.MONTH counts from 0, so the +1 gives the 1-based month the other paths
			// store; a raw 2 becomes "3".
			info_II.Month = String.valueOf(calendar.get(Calendar.MONTH)+1);
			info_II.Day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			info_II.Hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			
			info_II.Minute = String.valueOf(calendar.get(Calendar.MINUTE));
			
			if (hercules_Common.SDK.SAVE_TIME("Sync",info_I,info_II ))
			{
				String  formatString = "yyyy-MM-dd HH:mm:ss";
			    SimpleDateFormat  sdfDateFormat = new SimpleDateFormat(formatString);
			    MIOSB_Time = sdfDateFormat.format(new Date());
			    String s = "CHANGE DATETIME" + "|" + MIOSB_Zone_Path + "|" + MIOSB_Time;
				showDialog(1);
			}
			else
			{
				showDialog(0);
			}
		}
	}
	
	// Keeps exactly one of the three mode check boxes checked
	private CheckBox.OnCheckedChangeListener chkListener	= new CheckBox.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView == chk_Manual)
			{
				if(chk_Manual.isChecked()){
					btn_Manual.setEnabled(true);
					// Each setChecked(false) here re-enters this listener for the other box, which
					// then sees this box checked and only repeats setChecked(false), a no-op.
					chk_Auto.setChecked(false);
					txt_NTP.setEnabled(false);
					spn_TimeZone.setEnabled(false);
					chk_Sync.setChecked(false);
				}
				else
				{
					// Unchecking the only checked box re-checks it; that setChecked(true) fires
					// this listener again and runs the checked branch, so a mode always stays
					// selected. When another box is checked, setChecked(false) changes nothing and
					// fires no callback.
					if(chk_Auto.isChecked()==false && chk_Sync.isChecked()==false)
						chk_Manual.setChecked(true);
					else
						chk_Manual.setChecked(false);
				}
			}
			if (buttonView == chk_Auto)
			{
				if(chk_Auto.isChecked()){
					chk_Manual.setChecked(false);
					// Auto is the only mode in which the NTP server and time zone can be edited.
					btn_Manual.setEnabled(false);
					txt_NTP.setEnabled(true);
					spn_TimeZone.setEnabled(true);
					chk_Sync.setChecked(false);
				}
				else
				{
					if(chk_Manual.isChecked()==false && chk_Sync.isChecked()==false)
						chk_Auto.setChecked(true);
					else
						chk_Auto.setChecked(false);
				}
			}	
			if (buttonView == chk_Sync)
			{
				if(chk_Sync.isChecked()){
					chk_Manual.setChecked(false);
					btn_Manual.setEnabled(false);
					chk_Auto.setChecked(false);
					txt_NTP.setEnabled(false);
					spn_TimeZone.setEnabled(false);
				}
				else
				{
					if(chk_Auto.isChecked()==false && chk_Manual.isChecked()==false)
						chk_Sync.setChecked(true);
					else
						chk_Sync.setChecked(false);
				}
			}	
		}
			
	};
	
	private View.OnClickListener btnListener	= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == btn_OK)
			{
				InputMethodManager keyboard = (InputMethodManager) getSystemService(hercules_SettingTime.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null)
					keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
				// Save shows its own result or warning dialog.
				Save();
			}
			else if (v == btn_titleback1 || v == btn_titleback2)
			{
				finish();
			}
			// The date button opens dialog 9, and its date listener then opens dialog 10, so a
			// manual pick always goes date first, then time.
			if (v == btn_Manual)
			{
				showDialog(9);
			}
		}
	};
	
	/**
	 * Only stores the picked date; the button label changes once the time is set. Picker months
	 * count from 0, so monthOfYear 2 is stored as "3".
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener()
	{

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Year = String.valueOf(year);
			Month = String.valueOf(monthOfYear+1);
			Day = String.valueOf(dayOfMonth);
			showDialog(10);
		}

	};
	
	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			Hour = String.valueOf(hourOfDay);
			Minute = String.valueOf(minute);
			Second = String.valueOf(0);
			// Seconds are fixed at 00 and hour and minute are not padded, so hour 9 with minute 5
			// gives "-9:5:00" after the date.
			btn_Manual.setText(Year+"/"+Month+"/"+Day+"-"+Hour+":"+minute+":00");
			btn_Manual.setTextSize(23f);
		}

	};
	
	/**
	 * Builds each dialog by id for showDialog. Cases 0 and 1 finish the activity with RESULT_OK
	 * when confirmed, while 2 and 3 only close. The pickers start from the loaded values, and
	 * iMonth-1 turns the stored 1-based month into the picker's 0-based one; as showDialog reuses
	 * a dialog once built for an id, later openings keep the last picked values.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 0: // 異常處理訊息
				dialog = new AlertDialog.Builder(hercules_SettingTime.this)
				.setIcon(R.drawable.ic_time).setTitle(getString(R.string.cWarning))
				.setMessage(getString(R.string.FuncNetError))
				.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				}).show();
				break;

			case 1: // 異動成功訊息
				dialog = new AlertDialog.Builder(hercules_SettingTime.this)
				.setIcon(R.drawable.ic_time).setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.FuncSucceed))
				.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				}).show();
				break;
				
			case 2: // 輸入值錯誤警示
				dialog = new AlertDialog.Builder(hercules_SettingTime.this)
				.setIcon(R.drawable.ic_time).setTitle(getString(R.string.cWarning))
				.setMessage(getString(R.string.FuncIncorrectValue))
				.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
				break;
				
			case 3: // 輸入值錯誤警示
				dialog = new AlertDialog.Builder(hercules_SettingTime.this)
				.setIcon(R.drawable.ic_time).setTitle(getString(R.string.cWarning))
				.setMessage(getString(R.string.strUnAcceptable))
				.setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
				break;

			case 9:// 日期
				 dialog = new DatePickerDialog(
		            this, 
		            myDateSetListener, 
		            iYear, iMonth-1, iDay);
				break;
				
			case 10:// 時間
				 dialog = new TimePickerDialog(
		            this, 
		            myTimeSetListener, 
		            iHr, iMin, true);
				break;
			}

		return dialog;
	}
	
	/**
	 * Hides the soft keyboard when a finger goes down on the layout or the scroll view.
	 */
	public class MyOnTouch implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return pageFlip(v, event);
		}

		public boolean pageFlip(View v, MotionEvent event)
		{
			switch (event.getAction())
			{

				case MotionEvent.ACTION_DOWN:
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{ // 當手指按下的時候
						Log.d("onTouchEvent", "ACTION_DOWN");
						if ( getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null ) {  
				            keyboard.hideSoftInputFromWindow(hercules_SettingTime.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				        }
					}
					break;

			}
			// Returning false leaves the touch unconsumed, so the scroll view can still scroll.
			return false;
		}

	}
	
	public boolean isIPValid(String IP)
	{
		final String regExpn = "((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";

		final CharSequence inputStr = IP;

		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches())
			return true;
		else
			return false;
	}
	
	/**
	 * True for a non-negative decimal integer without leading zeros: "0" and "42" pass, while
	 * "007", "-1" and "" fail.
	 */
	public boolean isNumberValid(String num)
	{
		final String regExpn0 = "(0|[1-9][0-9]*)";

		final CharSequence inputStr = num;

		Pattern pattern = Pattern.compile(regExpn0, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches())
			return true;
		else
			return false;
	}
	
	/**
	 * True when the string has none of < > ' " & \ / : ? * | or ^, since each ^ after the first
	 * inside the class is literal; so true means acceptable text. "pool" and "" pass, "a:b" fails.
	 */
	public boolean isSpecialCharacter(String str)
	{
		final String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

		final CharSequence inputStr = str;

		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches())
			return true;
		else
			return false;
	}
	
	/**
	 * Results from started activities are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}
	
	/**
	 * Runs on the main thread for each listener message. Messages whose description holds QUERY
	 * MRS ID, or whose text holds Timeout, OK or NG, are ignored; one holding Disconnected shows a
	 * non-cancelable dialog whose button stops the listener and returns to muse_MainActivity.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!isFinishing())
			{
				String str = (String) msg.obj;
				Log.i("SettingTime", "str = " + str);
				// res is updated for every message, including the ignored ones.
				res = getDescription(str);
				
				if (res.contains("QUERY MRS ID") || str.contains("Timeout") || str.contains("OK") || str.contains("NG")	)
				{
				}		
				else if (str.contains("Disconnected"))
				{
					if (!isFinishing())
					{	
						new AlertDialog.Builder(hercules_SettingTime.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setMessage(getString(R.string.Disconnected))
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog,
													int which)
											{
												if (tcpEar1 != null && tcpEar1.isAlive() == true)
													tcpEar1.interrupt();
												Intent intent = new Intent(hercules_SettingTime.this, muse_MainActivity.class);
												// CLEAR_TOP with SINGLE_TOP finishes the activities
												// above an existing muse_MainActivity and reuses
												// that instance instead of stacking a new one.
												intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.addFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent);
											}
										}).show();
					}
				}
			}
		}
	};
	
	/**
	 * This returns the text of the first Description element, or "Error" if the parser cannot be
	 * built or fed. If an exception occurs partway, it returns whatever was found so far. An empty
	 * Description element gives "".
	 */
	protected String getDescription(String xmlstr)
	{
		XmlPullParserFactory fac;
		XmlPullParser xpp;
		
		String result = "Error";
		try
		{
			fac = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException ex)
		{
			System.out.println("1 " + ex.getMessage());
			return result;
		}
		// With namespaces on, getName returns the local name, so a prefixed Description element
		// also matches.
		fac.setNamespaceAware(true);
		try
		{
			xpp = fac.newPullParser();
		}
		catch (XmlPullParserException ex)
		{
			System.out.println("2 " + ex.getMessage());
			return result;
		}
		try
		{
			xpp.setInput(new StringReader(xmlstr));
		}
		catch (XmlPullParserException ex)
		{
			System.out.println("3 " + ex.getMessage());
			return result;
		}

		try
		{
			// nextTag skips leading whitespace to the first tag and throws if text or the end of
			// the document comes first; the catch then leaves result at "Error".
			xpp.nextTag();

			int evType = xpp.getEventType();
			while (evType != XmlPullParser.END_DOCUMENT)
			{
				String eln = "";
				if (evType == XmlPullParser.START_TAG)
					eln = xpp.getName();

				// The name check ignores case; for "<Reply><Description>OK</Description></Reply>"
				// the loop stops here and returns "OK".
				if (evType == XmlPullParser.START_TAG
						&& 0 == eln.compareToIgnoreCase("Description"))
				{
					xpp.next();
					// After the start tag, next() gives the text content, or END_TAG straight away
					// for an empty element.
					result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
					break;
				}

				evType = xpp.next();
			}
		}
		catch (Exception ex)
		{
			System.out.println("4 " + ex.getMessage());
		}		
		return result;
	}

	
	/**
	 * Validates the view it was built with after each change; only the NTP field's id is handled,
	 * and any other id does nothing.
	 */
	public class CustomTextWatcher implements TextWatcher
	{
		private View m_view;

		public CustomTextWatcher(View view)
		{
			m_view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		

		}

		public void afterTextChanged(Editable s)
		{
			switch (m_view.getId())
			{
				
				case R.id.txt_SycServer:
					// Updates the flag Save checks and shows or clears the field's error;
					// setError(null) removes the error.
					isSpecialCH = isSpecialCharacter(s.toString());
					if(isSpecialCH == false)
						txt_NTP.setError(getString(R.string.lblSycServer)+" "+getString(R.string.strUnAcceptable));
					else
						txt_NTP.setError(null);
					break;
			}
		}
	}
	
	/**
	 * Interrupts the listener thread and waits in join until it ends, blocking the main thread
	 * meanwhile, then drops the reference.
	 */
	@Override
    protected void onDestroy()
    {
    	Log.d("Time", "onDestroy");
    	tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("Time", "onDestroy1");
		tcpEar1 = null;
		Log.d("Time", "tcpEar1 = " + tcpEar1);
        super.onDestroy();   
   }
	
}
