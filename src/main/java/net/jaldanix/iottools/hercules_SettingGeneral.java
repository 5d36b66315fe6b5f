/*
 * Activity screen for editing general settings. It fills a name field and up to three checkboxes
 * from the SDK's first general-info entry. Pressing OK packs them into a new
 * hercules_GeneralSetting with "1"/"0" flags, saves it through the SDK and reports the outcome in
 * numbered dialogs. A TextWatcher keeps the isSpecialCharacter flag in step with the name, so Save
 * refuses names with forbidden characters. A muse_tcpListener thread started in onCreate delivers
 * strings to tcpHandler, which extracts the XML Description and, on a Disconnected message,
 * returns to muse_MainActivity; onDestroy interrupts and joins that thread.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_GeneralSetting;
import net.jaldanix.herculestools.hercules_GetServerType;
import net.jaldanix.herculestools.hercules_iHerculesTools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class hercules_SettingGeneral extends Activity
{
	public String 			tag 				= "hercules_SettingGeneral";
	public static String 	res;
	/**
	 * True while the name text passes isSpecialCharact, so true means acceptable; starts true and
	 * is refreshed by CustomTextWatcher on every edit.
	 */
	private boolean			isSpecialCharacter 	= true;
	public Button btn_OK;
	public EditText  txt_GWName;
	public CheckBox  Chk_Audio,
	 			 	 Chk_AutoRun,
	 			 	 Chk_Minimize;
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	private InputMethodManager keyboard;
	private RelativeLayout m_pSettingGeneralLayout;
	private ScrollView	m_scrlview;
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   requestWindowFeature(Window.FEATURE_NO_TITLE);
	   setContentView(R.layout.hercules_activity_general);
	   // Runs before GET_GENERAL_INFO, whose first entry, read next, supplies the name and the
	   // three flags.
	   hercules_Common.SDK.LOAD_GATEWAY_NAME();
	   hercules_GeneralSetting xml = (hercules_GeneralSetting)hercules_Common.SDK.GET_GENERAL_INFO().get(0);
	   txt_GWName = (EditText) findViewById(R.id.txt_GWName);
	   // The watcher is attached before setText, so loading the stored name already runs the
	   // character check and sets isSpecialCharacter.
	   txt_GWName.addTextChangedListener(new CustomTextWatcher(txt_GWName));
	   txt_GWName.setText(xml.HB_Name);
	   
	   Chk_Audio =(CheckBox ) findViewById(R.id.chk_Audio);
	   Chk_Audio.setOnCheckedChangeListener(chkListener);
	   Chk_AutoRun =(CheckBox ) findViewById(R.id.chk_AutoRun);
	   Chk_AutoRun.setOnCheckedChangeListener(chkListener);
	   Chk_Minimize =(CheckBox ) findViewById(R.id.chk_Minimize);
	   Chk_Minimize.setOnCheckedChangeListener(chkListener);
	   
	   btn_OK = (Button)findViewById(R.id.btn_OK);
	   btn_OK.setOnClickListener(btnListener);
	   
	   hercules_GetServerType xml2 = (hercules_GetServerType)hercules_Common.SDK.GET_SERVER_TYPE().get(0);
	   // AutoRun and Minimize are shown only when the server type's OS field is exactly "W",
	   // otherwise GONE; their checked state is still set below and written back by Save.
	   if(xml2.OS.equals("W")){
	   	Chk_AutoRun.setVisibility(View.VISIBLE);
	   	Chk_Minimize.setVisibility(View.VISIBLE);
	   }
	   else{
	   	Chk_AutoRun.setVisibility(View.GONE);
	   	Chk_Minimize.setVisibility(View.GONE);
	   }
	   
	   // Only the string "0" unchecks; any other value, including "", checks the box.
	   if(xml.Audio.equals("0")){
		   Chk_Audio.setChecked(false);
	   }
	   else{
		   Chk_Audio.setChecked(true);
	   }
	   
	   if(xml.AutoRun.equals("0")){
		   Chk_AutoRun.setChecked(false);
	   }
	   else{
		   Chk_AutoRun.setChecked(true);
	   }
	   
	   if(xml.Minimize.equals("0")){
		   Chk_Minimize.setChecked(false);
	   }
	   else{
		   Chk_Minimize.setChecked(true);
	   }

	   btn_titleback1 = (ImageView) findViewById(R.id.titleback1);
	   btn_titleback1.setOnClickListener(btnListener);
	   btn_titleback2 = (ImageView) findViewById(R.id.titleback2);
	   btn_titleback2.setOnClickListener(btnListener);
	   
	   keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	   m_pSettingGeneralLayout = (RelativeLayout) findViewById(R.id.settinggenerallayout);
	   // Both the outer layout and the scroll view get a MyOnTouch, so a touch on either hides the
	   // keyboard.
	   m_pSettingGeneralLayout.setOnTouchListener(new MyOnTouch());
	   m_scrlview = (ScrollView) findViewById(R.id.sclview);
	   m_scrlview.setOnTouchListener(new MyOnTouch());
	   
	   // The listener thread is built on muse_adminActivity2.admskt and given tcpHandler; it must
	   // be stopped in onDestroy.
	   tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt,tcpHandler,getApplicationContext());
	   tcpEar1.start();
	}
	
	private View.OnClickListener btnListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			if (v == btn_OK)
			{
				// Hides the keyboard before any dialog appears; getCurrentFocus can be null when
				// no view has focus.
				InputMethodManager imm = (InputMethodManager)getSystemService(hercules_SettingGeneral.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				// Only an exactly empty string is refused here; a name of spaces passes on to
				// Save, which also checks the character flag.
				if (!(txt_GWName.getText().toString().equals("")))
					Save();
				else
					showDialog(2);
			}
			else
			if (v == btn_titleback1 || v == btn_titleback2)
			{
				// Either title image closes the screen without saving.
				finish();
			}
		}
    }; 
    
    private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			if(buttonView == Chk_Audio){
				
			}
			else
			if(buttonView == Chk_AutoRun){
				
			}
			else
			if(buttonView == Chk_Minimize){
				
			}
		}
	};
    
	/**
	 * Builds a fresh setting object rather than editing the loaded one. Each checked box becomes
	 * "1" and each unchecked one "0"; for example, Audio on and AutoRun off give Audio="1",
	 * AutoRun="0". The SDK's boolean result picks dialog 1 (saved) or 0 (failed). A name flagged
	 * by the watcher gets dialog 2 and nothing is saved.
	 */
	private void Save(){
		hercules_GeneralSetting xml = new hercules_GeneralSetting();
		xml.HB_Name = txt_GWName.getText().toString();
		
		if(Chk_Audio.isChecked()){
			xml.Audio = "1";
		}
		else{
			xml.Audio = "0";
		}
		
		if(Chk_AutoRun.isChecked()){
			xml.AutoRun = "1";
		}
		else{
			xml.AutoRun = "0";
		}
		
		if(Chk_Minimize.isChecked()){
			xml.Minimize = "1";
		}
		else{
			xml.Minimize = "0";
		}
		if(isSpecialCharacter){	
			if (hercules_Common.SDK.SAVE_GATEWAY_NAME(xml))
		   	    showDialog(1); 
		    else
		        showDialog(0);
		}
		else{
			showDialog(2);
		}
	}
	
	/**
	 * Reached through showDialog with 0 = save failed, 1 = saved and 2 = unacceptable name.
	 * Dialogs 0 and 1 both set result -1 (RESULT_OK) and close the screen, while dialog 2 only
	 * dismisses so the name can be corrected. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog=null;
		switch(id)
		{
		   case 0:
			   dialog = new AlertDialog.Builder(this)
			   .setIcon(R.drawable.ic_launcher_hercules)
			   .setTitle(getString(R.string.cWarning))	
			   .setMessage(getString(R.string.FuncNetError))
			   .setPositiveButton(getString(R.string.cOK),new DialogInterface.OnClickListener() 
			   {
				    public void onClick(DialogInterface dialog, int which)
				    {
				    	dialog.dismiss();
				    	setResult(-1);
				    	finish();
				    }
			   }).show();		
			   break;
		   case 1:
			   dialog = new AlertDialog.Builder(this)
			   .setIcon(R.drawable.ic_launcher_hercules)
			   .setTitle(getString(R.string.cInformation))	
			   .setMessage(getString(R.string.FuncSucceed))
			   .setPositiveButton(getString(R.string.cOK),new DialogInterface.OnClickListener() 
			   {
				    public void onClick(DialogInterface dialog, int which)
				    {
				    	dialog.dismiss();
				    	setResult(-1);
				    	finish();
				    }
			   }).show();	
			   break;
		   case 2:
			   dialog = new AlertDialog.Builder(this)
			   .setIcon(R.drawable.ic_launcher_hercules)
			   .setTitle(getString(R.string.cWarning))	
			   .setMessage(getString(R.string.strUnAcceptable))
			   .setPositiveButton(getString(R.string.cOK),new DialogInterface.OnClickListener() 
			   {
				    public void onClick(DialogInterface dialog, int which)
				    {
				    	dialog.dismiss();
				    }
			   }).show();
			   break;
		}
		return dialog;
	}
		
	// Returns true when the name contains none of the characters < > ' " & \ / : ? * |
	public boolean isSpecialCharact(String str){
		// The first caret negates the class and the later carets are literal, so ^ is rejected
		// too. The * quantifier lets an empty string match and return true. Example: "Hall 2"
		// matches, "Hall:2" does not.
		String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$"; 
        CharSequence inputStr = str;
        Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        
        return matcher.matches();
	}
	
	/**
	 * Tied to one view by id and handling only txt_GWName, it updates isSpecialCharacter and sets
	 * or clears the field's error mark after each edit.
	 */
	public class CustomTextWatcher implements TextWatcher 
	{
		private View m_view;
		public CustomTextWatcher(View view)
		{		
			m_view=view;		
		}
		@Override
        public void afterTextChanged(Editable s) 
        {
			switch(m_view.getId())
			{
				case R.id.txt_GWName:
					isSpecialCharacter = isSpecialCharact(s.toString());
					if (!isSpecialCharacter) 
					{
						txt_GWName.setError(getString(R.string.strUnAcceptable));
					}
					else {
						txt_GWName.setError(null);
					}
					break;
			}
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	public class MyOnTouch implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v,MotionEvent event) 
		{
			return pageFlip(v,event);
		} 
		
		// Hides the soft keyboard when the user touches outside the input field
		public boolean pageFlip(View v,MotionEvent event) 
		{
			// Every path returns false, so the touch is not consumed and the scroll view can still
			// scroll.
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
			            Log.d("onTouchEvent", "ACTION_DOWN");
			            if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) 
			            {
			            	keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			            }
			            return false;
			        }
					break;
			}
			return false;
		}
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	}
	@Override
	public void onResume() {
	   super.onResume();
	}
	@Override
	public void onPause() {
	   super.onPause();
	}
	@Override
	public void onStop() {
	   super.onStop();
	}
	@Override
	public void onDestroy() {
	   // Interrupt followed by join waits for the listener thread to end before teardown; if the
	   // wait is interrupted, the trace is printed and teardown continues.
	   tcpEar1.interrupt();
	   try {
		   tcpEar1.join();
	   } catch (InterruptedException e) {
		   e.printStackTrace();
	   }
	   tcpEar1 = null;
	   super.onDestroy();
	   System.gc();
	}
	@Override
	public void onRestart() {
	   super.onRestart();
	}

	muse_tcpListener tcpEar1;
	/**
	 * Created on the main thread, so messages from the listener thread are handled there. Each
	 * msg.obj is cast to a String, and messages arriving after finish() has begun are dropped.
	 */
	@SuppressLint("HandlerLeak") public Handler tcpHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing()) return;
			
			String str = (String)msg.obj;
			Log.i("Hercules_SeetingGeneral","str = " + str);
   	        // res is static, so it keeps the last description across instances. A description
   	        // containing QUERY MRS ID stops here, and only a message containing Disconnected but
   	        // none of Timeout, OK or NG leads to a dialog.
   	        res=getDescription(str);
			if (res.contains("QUERY MRS ID"))return;
			
			if (str.contains("Timeout")){
			}
			else if (str.contains("OK") || str.contains("NG")){

			}
			else
			if(str.contains("Disconnected")){
				Log.i(tag,"Disconnected");
				// The dialog is not cancelable, so the user must press OK. OK interrupts the
				// listener if it is alive and returns to muse_MainActivity, where CLEAR_TOP with
				// SINGLE_TOP reuses an existing instance and closes the activities above it, this
				// one included.
				new AlertDialog.Builder(hercules_SettingGeneral.this).setIcon(R.drawable.ic_information).setTitle(getString(R.string.cInformation)).setMessage(getString(R.string.Disconnected))		
				.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					if (tcpEar1!=null && tcpEar1.isAlive()){
		        		tcpEar1.interrupt();
		        	}
					Intent z = new Intent(hercules_SettingGeneral.this,muse_MainActivity.class);
		            z.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            z.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(z);
					}
				}).show();
			}
		}
	};
	/**
	 * Returns the text of the first element named Description in any letter case, or "" if that
	 * element is empty. It returns "Error" when the parser cannot be set up, no such element
	 * exists or parsing fails. Example: <Reply><Description>Saved</Description></Reply> gives
	 * "Saved".
	 */
	protected String getDescription(String xmlstr) 
	{
		XmlPullParserFactory factory;
		XmlPullParser parser;
		String elementText = "Error";
		
		try 
		{
			factory = XmlPullParserFactory.newInstance();
		} 
		catch (XmlPullParserException e) 
		{
			System.out.println("1 " + e.getMessage());
			return elementText;
		}
		factory.setNamespaceAware(true);
		
		try 
		{
			parser = factory.newPullParser();
		} 
		catch (XmlPullParserException e) 
		{
			System.out.println("2 " + e.getMessage());
			return elementText;
		}
		
		try 
		{
			parser.setInput(new StringReader(xmlstr));
		} 
		catch (XmlPullParserException e) 
		{
			System.out.println("3 " + e.getMessage());
			return elementText;
		}
		
		try 
		{
			// nextTag moves to the root start tag and throws if the text is not XML, landing in
			// the catch below with "Error" kept.
			parser.nextTag();
			int eventType = parser.getEventType();
			do
			{
				if (eventType == XmlPullParser.START_TAG)
				{
						if (parser.getName().compareToIgnoreCase("Description") == 0)
						{
							eventType = parser.next();
							// After the start tag comes either its text or, for an empty
							// Description element, its end tag, which yields the empty string.
							elementText = parser.getEventType() == XmlPullParser.END_TAG ? "" : parser.getText();
							break;
						}	
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} 
		catch (Exception e) 
		{
			System.out.println("4 " + e.getMessage());
		}
		return elementText;
	}
}
