/*
 * Provides a screen for changing a device's admin port, user port or name by sending XML command
 * messages over the socket held in muse_adminActivity2.admskt. onCreate fills the fields from
 * muse_adminActivity2's static values and starts a muse_tcpListener thread built with that socket
 * and tcpHandler. Button clicks validate input, wrap the command with makeEMECmd, write it with
 * sendEMEMsg, set cmdPending and show a progress dialog. tcpHandler reads each reply string,
 * extracts its Description with getDescription, and reacts to Timeout, OK, BAD or Disconnected
 * using the shared cmdPending, cmdTimeout and isRestart flags. onDestroy interrupts the listener
 * and waits for it to end.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class muse_SettingPort extends Activity {
	
	private ImageView imview_title, imview_back;
	private CheckBox chk_adminPort, chk_userPort;
	private TextView txtview_adminPort, txtview_userPort;
	private EditText txt_adminPort, txt_userPort, txt_MIOSB_name;
	private Button btn_commit;
	/**
	 * Description of the last message tcpHandler handled, or "Error" when it could not be parsed;
	 * it is public and static, so it outlives this activity.
	 */
	public static String res;
	private Button btn_change_name;
	private ProgressDialog dlg;
	muse_tcpListener tcpEar1;
	private ScrollView m_scrlview;
	private InputMethodManager keyboard;
	/**
	 * Set once the user confirms a port change; after that, Disconnected replies no longer raise
	 * the disconnect alert.
	 */
	private boolean isRestart = false;
	/**
	 * Number of Timeout messages seen while a command is pending; reaching 2 ends the wait, and
	 * only an OK or BAD reply resets it.
	 */
	int cmdTimeout = 0;
	/**
	 * True from the moment a command is written until an OK, BAD or second Timeout reply; Timeout
	 * messages are counted only while it is true.
	 */
	boolean cmdPending = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muse_activity_setting_port);

		chk_adminPort = (CheckBox) findViewById(R.id.chk_Admin);
		// The listener is attached before the setChecked(true) call below, so that call can run it
		// and set which port field is enabled.
		chk_adminPort.setOnCheckedChangeListener(chkListener);
		
		chk_userPort = (CheckBox) findViewById(R.id.chk_User);
		chk_userPort.setOnCheckedChangeListener(chkListener);
		
		txtview_adminPort = (TextView) findViewById(R.id.txtCurAdminPort);
		txtview_userPort = (TextView) findViewById(R.id.txtCurUserPort);
		
		txt_adminPort = (EditText) findViewById(R.id.edNewAdminPort);
		txt_userPort = (EditText) findViewById(R.id.edNewUserPort);
		
		btn_commit = (Button) findViewById(R.id.btn_OK);
		btn_commit.setOnClickListener(btnListener);
		
		// The label shows the current value, and the edit box starts with the same value so the
		// user edits from it.
		txtview_adminPort.setText(muse_adminActivity2.adminport);
		txt_adminPort.setText(muse_adminActivity2.adminport);
		
		txtview_userPort.setText(muse_adminActivity2.userport);
		txt_userPort.setText(muse_adminActivity2.userport);
		//Title Name
		imview_title = (ImageView) findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnListener);
		//Back Btn
		imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnListener);
		
		keyboard = (InputMethodManager)   
                getSystemService(INPUT_METHOD_SERVICE);  
		m_scrlview = (ScrollView)findViewById(R.id.sclview); 
		m_scrlview.setOnTouchListener(new MyOnTouch());
		
		//set MIOSB name
		txt_MIOSB_name = (EditText) findViewById(R.id.txt_miosb_name);
		txt_MIOSB_name.setText(muse_adminActivity2.museName);
		btn_change_name = (Button)findViewById(R.id.btn_Change_MIOSB_Name);
		btn_change_name.setOnClickListener(btnListener);
		
		// If the box starts unchecked, this fires chkListener, which enables the admin field,
		// unchecks the user box and disables the user field.
		chk_adminPort.setChecked(true);
		
		//Set up a new tcpEar to listen to the command wizard
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler,
				getApplicationContext());
		// The listener thread reads from the same socket that sendEMEMsg writes to.
		tcpEar1.start();		
		 //Initialize ProgressDialog
         dlg = new ProgressDialog(muse_SettingPort.this);
	}
	
	//-----------------Check box listener-----------------
	private CheckBox.OnCheckedChangeListener chkListener = new CheckBox.OnCheckedChangeListener() {

		// Keeps the two boxes acting like radio buttons. Checking the user box enables its field,
		// unchecks the admin box (which re-enters this method, where setChecked(true) on the
		// already checked user box raises no event), then disables the admin field. Unchecking a
		// box rechecks the other, so one box stays checked.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			if(buttonView == chk_adminPort) {
				if(buttonView.isChecked()) {
					txt_adminPort.setEnabled(true);
					chk_userPort.setChecked(false);
					txt_userPort.setEnabled(false);
				} else {
					chk_userPort.setChecked(true);
				}
			} else if (buttonView == chk_userPort) {
				if(buttonView.isChecked()) {
					txt_userPort.setEnabled(true);
					chk_adminPort.setChecked(false);
					txt_adminPort.setEnabled(false);
				} else {
					chk_adminPort.setChecked(true);
				}
			}
		}
	};
	
	//------------------Button Unification - start method----------------------
	private View.OnClickListener btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == btn_commit) {
				boolean isNumber_adminPort = false;
				boolean isNumber_userPort = false;
				
				// Only the checked box's field is validated; the other flag stays false, so the
				// test below depends on the checked box alone.
				if (chk_adminPort.isChecked()) {
					isNumber_adminPort = isNumberValid(txt_adminPort.getText().toString());
					if(!isNumber_adminPort)
						txt_adminPort.setError(getString(R.string.lblIsNotValid));
				} else if (chk_userPort.isChecked()) {
					isNumber_userPort = isNumberValid(txt_userPort.getText().toString());
					if(!isNumber_userPort)
						txt_userPort.setError(getString(R.string.lblIsNotValid));
				}
				// && binds tighter than ||, so this reads as (admin checked and valid) or (user
				// checked and valid).
				if(chk_adminPort.isChecked() && isNumber_adminPort ||
						chk_userPort.isChecked() && isNumber_userPort
						) {
					new AlertDialog.Builder(muse_SettingPort.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setMessage(R.string.EnSureChangeIP)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Set before sending so the listener's Disconnected
											// message after a port change is not reported as a
											// failure.
											isRestart = true;
											if(chk_adminPort.isChecked()) {
												String cmd = "CHANGE ADMIN PORT|" + txt_adminPort.getText().toString();
												sendEMEMsg(makeEMECmd(cmd));
												// Set after the write; a failed write is dropped, so the
												// Timeout count reports it.
												cmdPending = true;
											}
											else if(chk_userPort.isChecked()) {
												String cmd = "CHANGE USER PORT|" + txt_userPort.getText().toString();
												sendEMEMsg(makeEMECmd(cmd));
												cmdPending = true;
											}
											//Show ProgressDialog
									        dlg.setMessage(getString(R.string.museSendData));
									        dlg.setIndeterminate(true);
									        dlg.setCancelable(false);
									        dlg.show();
										}
									}).setNegativeButton(R.string.cancel, null).show();
				}
			} else if (v == imview_title || v == imview_back) {
				// Both the title image and the back image close this screen.
				muse_SettingPort.this.finish();
			} else if (v == btn_change_name) {
				//set MIOSB name
				String send = "CHANGE MG NAME|" + txt_MIOSB_name.getText().toString();
				// The name change is sent without validation or a confirm dialog.
				sendEMEMsg(makeEMECmd(send));
				cmdPending = true;
				//Show ProgressDialog
		        dlg.setMessage(getString(R.string.museSendData));
		        dlg.setIndeterminate(true);
		        dlg.setCancelable(false);
		        dlg.show();
			}
		}
	};
	
	public class MyOnTouch implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return pageFlip(v, event);
		}
		/**
		 * On ACTION_DOWN it hides the soft keyboard for the focused view; the switch above it does
		 * nothing. Returning false lets the ScrollView still handle the touch and scroll.
		 */
		public boolean pageFlip(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			default:
				break;
			}

			// Hide the soft keyboard when the scroll view is touched
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d("onTouchEvent", "ACTION_DOWN");
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					
					keyboard.hideSoftInputFromWindow
					(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					
				}
			}
			return false;
		}
	}
	
	//----------Send string to wizzard-----------------
	protected void sendEMEMsg(String str) {
		
		try {
			// Writes the string's bytes in the platform default charset straight to the shared
			// socket; an IOException is swallowed, so a failed send shows up only through the
			// Timeout count in tcpHandler.
			OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
			ostrm.write(str.getBytes());
		} catch (IOException e) {

		}
	}
	
	@SuppressLint("SimpleDateFormat") 
	protected String makeEMECmd(String str) {
		// The timestamp fills the Time element, e.g. "2000-01-01 13:05:09" with a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String strTime = sdf.format(new Date()); 

		// The command goes in the Description element, e.g. "CHANGE ADMIN PORT|8080"; AlarmSource
		// is fixed and TagID, TagName, Type and Value are empty. getDescription reads the
		// Description element back from replies in the same layout.
		String val = String
				.format("<?xml version='1.0' encoding='UTF-8'?>"
						+ "<UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName>"
						+ "<Type>%s</Type>" + "<Description>%s</Description>"
						+ "<Time>%s</Time>" + "<Value>%s</Value></UniMSG>",
						"Muse Tools APP", "", "", "", str, strTime, "");

		return val;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no options menu is shown.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting, then joining, waits for the listener thread to stop before the activity is
		// torn down; nulling the field afterwards makes the dialogs' null checks skip it.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1=null;
		super.onDestroy();
	}
	
	//----------number valid test-----------------
	public boolean isNumberValid(String num) {
		boolean isValid = false;
		
		// Digits only with no leading zero: "8080" matches, while "08080", "+80", "" and " 80" do
		// not. "0" matches but fails the range test below.
		String regExpn0 = "(0|[1-9][0-9]*)";
		
		CharSequence inputStr = num;
		
		Pattern pattern = Pattern.compile(regExpn0,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()) {
            int number;
            try {
                // A digit string too long for an int, e.g. "99999999999", throws here and is
                // rejected.
                number = Integer.valueOf(num);
            } catch (NumberFormatException e) {
                return false;
            }
			// Accepts ports 1 through 65535; 65536 and 0 fail.
			if(number < 65536 && number >0) {
				isValid = true;
			} else {
				isValid = false;
			}
		}
		else {
			isValid = false;
		}
		
		return isValid;
	}
	
	@SuppressLint("HandlerLeak") public Handler tcpHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped, so no dialog is
			// built for a closing window.
			if(isFinishing()) {
				return;
			}
			
			String str = (String) msg.obj;
			res = getDescription(str);
			
			Log.i("SettingPort","str = " + str);
			// Replies whose Description mentions QUERY MRS ID are ignored. The Timeout, OK and BAD
			// tests below run on the raw message, not the Description, and are tried in that
			// order, so a message with both "Timeout" and "OK" counts as a timeout.
			if (!res.contains("QUERY MRS ID")) {
				if(str.contains("Timeout")) {
					// Timeouts count only while a port or name change is waiting.
					if(cmdPending) {
						// The first Timeout makes the count 1 and does nothing else; the second
						// makes it 2 and gives up waiting.
						cmdTimeout++;
						if(cmdTimeout>=2) {
							cmdPending = false;
							
							if (dlg.isShowing()) {
								//Hide ProgressDialog
								dlg.dismiss();
							}
							
							// Stops the listener before the alert; its OK button returns to
							// muse_MainActivity with CLEAR_TOP and SINGLE_TOP, which, if that
							// activity is already in the task, removes the activities above it,
							// including this one.
							tcpEar1.interrupt();
							
							//Alert
							new AlertDialog.Builder(muse_SettingPort.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(getString(R.string.cInformation))
							.setMessage(getString(R.string.lblTimeout))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									if(tcpEar1 != null && tcpEar1.isAlive()) {
										tcpEar1.interrupt();
									}
									
									Intent intent = new Intent(muse_SettingPort.this, muse_MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							}).show();
						}
					}
				}
				else if(str.contains("OK")) {
					// Any OK reply ends the wait and clears the timeout count, even if it belongs
					// to another command.
					cmdPending = false;
					cmdTimeout = 0;
					//Hide ProgressDialog 
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
					
					String cmd = getDescription(str);
					
					// A name change succeeds in place: the new name is stored in
					// muse_adminActivity2.museName and the screen stays open. Any other OK, such
					// as a port change, leads back to muse_MainActivity.
					if(cmd.contains("CHANGE MG NAME")) {
						muse_adminActivity2.museName = txt_MIOSB_name.getText().toString();
						
						new AlertDialog.Builder(muse_SettingPort.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.FuncSucceed))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
					} else {
						
						//Alert
						new AlertDialog.Builder(muse_SettingPort.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.FuncSucceed))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								if(tcpEar1 != null && tcpEar1.isAlive()) {
									tcpEar1.interrupt();
								}

								
								Intent intent = new Intent(muse_SettingPort.this, muse_MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						}).show();
					}
				} else if(str.contains("BAD")) {
					// A BAD reply shows the PortUsed message and leaves the screen open, so the
					// user can try another value.
					cmdPending = false;
					cmdTimeout = 0;
					//Hide ProgressDialog
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
					
					new AlertDialog.Builder(muse_SettingPort.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(getString(R.string.cInformation))
					.setMessage(getString(R.string.PortUsed))
					.setCancelable(false)
					.setPositiveButton("OK", null).show();
				} else {
					// Once a port change has been confirmed, Disconnected messages fall through
					// with no alert.
					if (!isRestart) {
						if(str.contains("Disconnected")) {
							if (dlg.isShowing()) {
								//Hide ProgressDialog
								dlg.dismiss();
							}
							
							if (!isFinishing()) {
								
								//Alert
								new AlertDialog.Builder(muse_SettingPort.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setMessage(getString(R.string.Disconnected))
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										if(tcpEar1 != null && tcpEar1.isAlive()) {
											tcpEar1.interrupt();
										}

										
										Intent intent = new Intent(muse_SettingPort.this, muse_MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
									}
								}).show();
							}
						}
					}
				}
			}
		}

	};
	
	/**
	 * Pull-parses the string and returns the text of the first element named Description (any
	 * letter case): "" when that element is empty, "Error" when the parser cannot be made or set
	 * up or no such element is found. A parse error after the element is found still returns its
	 * text.
	 */
	protected String getDescription(String xmlstr) {
		String result = "Error";

		XmlPullParserFactory fac;
		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			System.out.println("1 " + e.getMessage());
			return result;
		}
		fac.setNamespaceAware(true);
		XmlPullParser xpp;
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
			// Moves to the first start tag, so the loop begins with the root element's START_TAG
			// event.
			xpp.nextTag();// <UniMSG>
			int evType = xpp.getEventType();
			while (evType != XmlPullParser.END_DOCUMENT) {
				if (evType == XmlPullParser.START_TAG) {

					if (xpp.getName().compareToIgnoreCase("Description") == 0) {
						// Moves from the start tag to its text content (its end tag when it is empty).
						xpp.next();// skip Description tag
						// For a message built by makeEMECmd("CHANGE MG NAME|x"), this gives
						// "CHANGE MG NAME|x".
						result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
						break;
					}
				}
				evType = xpp.next();
			}

		} catch (Exception e) {
			System.out.println("4 " + e.getMessage());

		}
		return result;
	}
}
