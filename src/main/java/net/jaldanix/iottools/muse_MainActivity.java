/*
 * Lists devices found by UDP broadcast and opens muse_adminActivity2 with the chosen device's
 * reply string and a password. There are two modes, a device list and a typed IP address. A
 * horizontal swipe of more than 80 px switches between them, and onStop saves the mode and address
 * to preferences. In list mode, onMuseSearch starts a listener thread that sends each reply to
 * udpMsgHandler, which gathers them in allMuse_temp, and a search thread whose handler,
 * udpSearchEndHandler, copies them into allMuse, the list shown by the adapter. In IP mode,
 * onConnecting runs PreLoginThread, which starts a search given the typed address and reports to
 * connectsendHandler, while udpMsgHandler keeps the matching reply in addUdp_str. All of these
 * threads share the socket udpskt.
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
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "InflateParams"})
public class muse_MainActivity extends Activity {

	// Intent extra key for the full '|'-separated reply of the chosen device; ADMPWD carries the
	// password with it.
	public static final String UDPSTR= "net.jaldanix.udp_string";
	public final static String ADMPWD = "net.jaldanix.admin_pwd";
	private String TAG = "muse_MainActivity";
	private Button m_btnOK;
	private Button m_refresh;
	private EditText m_pswd;
	private AlertDialog m_AlertDialog;
	ListView lstMuseList;
	MuseAdapter museAdapter;
	// allMuse backs museAdapter and is what the list shows; allMuse_temp gathers the distinct
	// replies of the search in progress until udpSearchEndHandler copies them over.
	ArrayList<String> allMuse, allMuse_temp;
	muse_tcpListener tcpEar;
	muse_udpListener udpEar;
	// Screen position of the last ACTION_DOWN, used by lsnrMain on ACTION_UP to measure the swipe.
	private float m_fx0, m_fy0;
	// Index of the selected list row, or -1 for none; each launch of the admin screen resets it to
	// -1.
	private int m_position = -1;
	private View preview = null;
	private LinearLayout scrl_1, scrl_2;
	private EditText txt_IP;
	private SharedPreferences spPreferences;
	private boolean isUseIP = false;
	private RelativeLayout m_Relativelogin;
	private muse_udpSearch task;
	boolean cmdPending = false;
	int cmdTimeout = 0;
	boolean isLogin = false;
	String museName = null;
	// Set when the connecting dialog is cancelled, so that connectsendHandler drops its result
	// once and then clears the flag.
	private boolean IP_connect_Canceled = false;
	private InputMethodManager keyboard;
	ProgressDialog dlg;
	private PreLoginThread preLoginThread;
	// Opened in onResume and closed in onStop. Every listener and search thread of this screen is
	// given this one socket.
	DatagramSocket udpskt;
	Socket admskt;
	/* Indexes of the '|'-separated fields in a UDP discovery reply */
	public static enum udpField {
		/**
		 * NAME is index 9, so a placeholder row built as nine '|' followed by a label splits into
		 * ten tokens whose NAME token is the label. This is how getView shows "Searching" or "No
		 * server" as the name.
		 */
		UNISVRUDP(0), DISCOVERY(1), IP(2), ADMINPORT(3), USERPORT(4), WEBPORT(5), COMPARM(6), 
		MAC(7), STATUS(8), NAME(9), NEDID(10), UID(11), BTSTAT(12), MASK(13), GATEWAY(14), DNS(15), DHCP(16);
		
		private final int idx;
		udpField(int val) {
			idx = val;
		}
		public int value(){
			return idx;
		}
		
	}
	// Static, so it outlives this activity instance; onKeyDown sets it on Back and onResume exits
	// the process when it is set.
	public static boolean isPressback = false;
	// Address typed in IP mode, read when OK is pressed and passed to the search started by
	// PreLoginThread.
	String Connecting_ip;
	String udpstr;
	// Reply kept for the typed address in IP mode. connectsendHandler launches the admin screen
	// only when this is non-empty.
	String addUdp_str;
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.muse_activity_main);
		setTitle(R.string.title_activity_main);
		m_btnOK = (Button) findViewById(R.id.btnOK);
		m_btnOK.setOnClickListener(btnListener);
		m_pswd = (EditText) findViewById(R.id.txtUserPwd);
		m_refresh = (Button) findViewById(R.id.butRefresh);
		m_refresh.setOnClickListener(btnListener);
		allMuse_temp = new ArrayList<String>();

		scrl_1 = (LinearLayout)findViewById(R.id.scrl1);
		scrl_1.setOnTouchListener(lsnrMain);

		scrl_2 = (LinearLayout)findViewById(R.id.scrl2);
		scrl_2.setOnTouchListener(lsnrMain);
		txt_IP = (EditText)findViewById(R.id.txtIP);
		// Restores the mode and address saved in onStop; with no saved values the screen starts in
		// list mode with an empty address.
		spPreferences = getPreferences(MODE_PRIVATE);
		isUseIP = spPreferences.getBoolean("UseIP", false);
		txt_IP.setText(spPreferences.getString("ServerIP", ""));
		
		m_Relativelogin = (RelativeLayout)findViewById(R.id.Relativelogin);

		lstMuseList = (ListView)findViewById(R.id.MuseList);
		allMuse = new ArrayList<String>();
		museAdapter = new MuseAdapter(this, android.R.layout.simple_list_item_1, allMuse);
		lstMuseList.setAdapter(museAdapter);
		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		lstMuseList.setOnTouchListener(lsnrMain);
		
		lstMuseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position,
					long id) {
				// Placeholder rows carry no device data, so tapping them does nothing.
				if (allMuse.get(position).equalsIgnoreCase("|||||||||"+getString(R.string.lblNoServer))) {
					return;
				}
				if (allMuse.get(position).equalsIgnoreCase("|||||||||"+getString(R.string.lblSearching))) {
					return;
				}
				
		        
				final View gcView = LayoutInflater.from(muse_MainActivity.this).inflate(R.layout.muse_item_login_password, null);
				final TextView txt_pass = (TextView) gcView.findViewById(R.id.txtUserPwd);	
				final CheckBox chk_remeberpass = (CheckBox) gcView.findViewById(R.id.savepassword);
				// Passwords are saved per device NAME in this file, with a companion key NAME +
				// "_isSave" that records whether the box was ticked.
				final SharedPreferences Login_pass = getSharedPreferences("Login_pass", Context.MODE_PRIVATE);;
				String [] tks = allMuse.get(position).split("\\|");					
				final String server_NameString = tks[udpField.NAME.value()];
				Log.d("MAINACT", "server_NameString: "+server_NameString);
				// For a device whose password is saved, the stored value is used directly and no
				// dialog appears.
				final String val = Login_pass.getString(server_NameString, "");
				boolean isSavePass = Login_pass.getBoolean(server_NameString+"_isSave", false);
				chk_remeberpass.setChecked(isSavePass);
				if (!isSavePass)
				{
					// Copies the device IP into the IP-mode field, so switching to IP mode offers
					// the last device chosen.
					txt_IP.setText(tks[udpField.IP.value()]);
					m_AlertDialog = new AlertDialog.Builder(muse_MainActivity.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.lblEnterPassword)
					.setView(gcView)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							String pass = txt_pass.getText().toString();	
							// Ticking the box saves the typed password; unticking only clears the
							// _isSave flag and leaves the old value stored.
							if (chk_remeberpass.isChecked()){
								SharedPreferences.Editor PE = Login_pass.edit();
								PE.putString(server_NameString, txt_pass.getText().toString());
								PE.putBoolean(server_NameString+"_isSave", true);		
								PE.commit();
							}
							else{
								SharedPreferences.Editor PE = Login_pass.edit();
								PE.putBoolean(server_NameString+"_isSave", false);		
								PE.commit(); 
							}
							
							Intent loginIntent = new Intent();
							loginIntent.setClass(muse_MainActivity.this, muse_adminActivity2.class);
							loginIntent.putExtra(UDPSTR, allMuse.get(position));
							loginIntent.putExtra(ADMPWD, pass);
							// Clears the selection before leaving, so a later OK press in list
							// mode does not reuse this row.
							m_position = -1;
							preview = null;
							startActivity(loginIntent);
							
						}
						

					})
					.setNegativeButton(R.string.cancel, null)
					.create();

					m_AlertDialog.show();
				}
				else{
					Intent loginIntent = new Intent();
					loginIntent.setClass(muse_MainActivity.this, muse_adminActivity2.class);
					
					txt_IP.setText(tks[udpField.IP.value()]);
					loginIntent.putExtra(UDPSTR, allMuse.get(position));
					loginIntent.putExtra(ADMPWD, val);
					m_position = -1;
					preview = null;
					
					startActivity(loginIntent);
				}
			}
			
		});
		
		
		// Unlike a tap, a long press always opens the dialog, prefilled with any stored password,
		// so the saved password or the remember choice can be changed.
		lstMuseList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long id) {
				
				if (allMuse.get(position).equalsIgnoreCase("|||||||||"+getString(R.string.lblNoServer))) {
					// Returning false for placeholder rows leaves the long press unconsumed.
					return false;
				}
				if (allMuse.get(position).equalsIgnoreCase("|||||||||"+getString(R.string.lblSearching))) {
					return false;
				}
				final View gcView = LayoutInflater.from(muse_MainActivity.this).inflate(R.layout.muse_item_login_password, null);
				final TextView txt_pass = (TextView) gcView.findViewById(R.id.txtUserPwd);
				final CheckBox chk_remeberpass = (CheckBox) gcView.findViewById(R.id.savepassword);
				final SharedPreferences Login_pass = getSharedPreferences("Login_pass", Context.MODE_PRIVATE);;
				String [] tks = allMuse.get(position).split("\\|");					
				final String server_NameString = tks[udpField.NAME.value()];
				Log.d("MAINACT", "server_NameString: "+server_NameString);
				String val = Login_pass.getString(server_NameString, "");
				boolean isSavePass = Login_pass.getBoolean(server_NameString+"_isSave", false);
				chk_remeberpass.setChecked(isSavePass);
				txt_pass.setText(val);
				txt_IP.setText(tks[udpField.IP.value()]);
				new AlertDialog.Builder(muse_MainActivity.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.lblEnterPassword)
				.setView(gcView)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						String pass = txt_pass.getText().toString();
						if (chk_remeberpass.isChecked()){
							SharedPreferences.Editor PE = Login_pass.edit();
							PE.putString(server_NameString, txt_pass.getText().toString());
							PE.putBoolean(server_NameString+"_isSave", true);		
							PE.commit();
						}
						else{
							SharedPreferences.Editor PE = Login_pass.edit();
							PE.putBoolean(server_NameString+"_isSave", false);		
							PE.commit(); 
						}
						Intent loginIntent = new Intent();
						loginIntent.setClass(muse_MainActivity.this, muse_adminActivity2.class);						
						loginIntent.putExtra(UDPSTR, allMuse.get(position));
						loginIntent.putExtra(ADMPWD, pass);
						
						m_position = -1;
						preview = null;
						startActivity(loginIntent);
					}
					
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
				return true;
			}
		});
		
	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Gives the first menu item, the one onOptionsItemSelected matches as menu_about, a
		// standard info icon.
		menu.getItem(0).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("MainActivity","isPressback 1 = " +isPressback);
		// After Back has been pressed, onKeyDown has set this flag, and resuming ends the process
		// instead of showing the screen.
		if (isPressback) 
		{
			Log.d("MainActivity","isPressback 2 = " +isPressback);
			System.exit(0);
		}
		
		// Binds the fixed UDP port 8011 with broadcast enabled. While 8011 is held elsewhere, an open
		// socket of this screen is kept, or else any free port is bound, as the Hercules and Athena
		// searches bind theirs.
		try {
			udpskt = new DatagramSocket(8011);
			udpskt.setBroadcast(true);
		} catch (SocketException e) {
			try {
				if (udpskt == null || udpskt.isClosed()) {
					udpskt = new DatagramSocket();
					udpskt.setBroadcast(true);
				}
			} catch (SocketException e1) {
			}
		}
		
		// IP mode shows the address panel and the login row and greys out Refresh; list mode shows
		// the list and starts a search.
		if (isUseIP){
			scrl_2.setVisibility(View.VISIBLE);
			m_refresh.setBackgroundColor(Color.parseColor("#383838"));
			m_refresh.setEnabled(false);
			scrl_1.setVisibility(View.GONE);
			m_Relativelogin.setVisibility(View.VISIBLE);
		}
		else
		{
			scrl_2.setVisibility(View.GONE);
			m_refresh.setBackgroundResource(R.drawable.but_refresh);
			m_refresh.setEnabled(true);
			scrl_1.setVisibility(View.VISIBLE);
			m_Relativelogin.setVisibility(View.GONE);
			// The search clears allMuse, so it is skipped while the password dialog, which reads
			// allMuse by position, is still open.
			if (m_AlertDialog != null && m_AlertDialog.isShowing()) {
				return;
			}
			onMuseSearch(null);
		}
		
		
		System.out.println("main onResume");
	}
	
	@Override
	public void onPause() {
		System.out.println("main onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		
		System.out.println("main onStop");				
		spPreferences = getPreferences(MODE_PRIVATE);
		spPreferences.edit()
	    .putBoolean("UseIP", isUseIP)
	    .putString("ServerIP", txt_IP.getText().toString())
	    .commit();
		// Stops the listener, waiting up to one second, and nulls it so the next search or connect
		// starts a new listener on the socket the next onResume opens.
		if (udpEar != null && udpEar.isAlive()) {
			udpEar.interrupt();
			try {
				udpEar.join(1000);
			} catch (InterruptedException e) {
			}
			udpEar = null;
		}
		if (udpskt != null)
			udpskt.close();
		super.onStop();		
	}
	
	public void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();	
	}
	public void showToast(String str){
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();

	}
	// Disables Refresh until udpSearchEndHandler runs. It clears the list, then shows one
	// "Searching" row, which udpSearchEndHandler later removes as element 0.
	public void onMuseSearch(MenuItem item) {
		m_refresh.setEnabled(false);
		if (udpEar == null) {
			udpEar = new muse_udpListener(udpskt, udpMsgHandler);
			udpEar.start();
		}
		museAdapter.clear();
		allMuse.add("|||||||||"+getString(R.string.lblSearching));
		allMuse_temp.clear();
		museAdapter.notifyDataSetChanged();
		// This search is kept only in a local variable, separate from the field task that
		// PreLoginThread waits on.
		muse_udpSearch task = new muse_udpSearch(udpskt, udpSearchEndHandler,isUseIP);
		task.start();
	}
	public void onConnecting() {
		// The dialog can be cancelled with Back but not by an outside touch. Cancelling marks the
		// attempt as cancelled and sets the login thread to DONE, so a thread still waiting does
		// not start its search.
		dlg= new  ProgressDialog(this);
		dlg.setMessage(getText(R.string.lblConnect));
		dlg.setIndeterminate(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				IP_connect_Canceled = true;
				preLoginThread.tType = ThreadType.DONE;
			}
		});
		dlg.show();
		m_refresh.setEnabled(false);
		// A reply kept from an earlier connect is not one for this address.
		addUdp_str = null;
		if (udpEar == null) {
			udpEar = new muse_udpListener(udpskt, udpMsgHandler);
			udpEar.start();
		}

		// A login thread that is still running, for example one waiting on an earlier search, is
		// set back to LOGIN and reused rather than starting a second one.
		if (preLoginThread != null && preLoginThread.isAlive()) {
			preLoginThread.tType = ThreadType.LOGIN;
		} else {
			preLoginThread = new PreLoginThread();
			preLoginThread.tType = ThreadType.LOGIN;
			preLoginThread.start();
		}
	}
	
	public Handler udpMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String str = (String)msg.obj;
        	System.out.printf("main: %s\n ", str);

        	if (isUseIP) {
        		// Only the reply whose IP field is the typed address.
        		if (str.split("\\|")[udpField.IP.value()].equals(txt_IP.getText().toString())) {
        			addUdp_str = str;
        		}
        		return;
        	} else {
        		// In list mode, duplicate reply strings are skipped, so a device that answers
        		// twice is listed once.
        		if (allMuse_temp != null && !allMuse_temp.contains(str))
        			allMuse_temp.add(str);
        	}
        	return;
        }
	};
	@SuppressLint("HandlerLeak")
	public Handler udpSearchEndHandler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
			// Removes the "Searching" row that onMuseSearch added first, then appends the gathered
			// replies. If none arrived, it adds the "No server" row so the list is never blank.
			allMuse.remove(0);
			for (int i = 0; i < allMuse_temp.size(); i++) {
            	allMuse.add(allMuse_temp.get(i));
            }

			if (allMuse.size() == 0)
				allMuse.add("|||||||||"+getString(R.string.lblNoServer));

			museAdapter.notifyDataSetChanged();
			m_refresh.setEnabled(true);
		}
		
	};
	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(muse_MainActivity.this);
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	
	public class MuseAdapter extends ArrayAdapter<String> {
	    private ArrayList<String> muses;
	    public MuseAdapter(Context context, int textViewResourceId, List<String> muses) {
	            super(context, textViewResourceId, muses);
	            this.muses = (ArrayList<String>)muses;
	    }

	    @SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	            // Reuses convertView when the list provides one and inflates muse_listitem only
	            // otherwise.
	            View v = convertView;
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.muse_listitem, null);
	       }
	       String muse1 = muses.get(position);
	        if (muse1 != null) {
	                TextView musename = (TextView) v.findViewById(R.id.museName);
	                TextView museparm = (TextView) v.findViewById(R.id.museParms);
	                if (musename != null) {
	                	String [] tks = muse1.split("\\|");
	                	musename.setText(tks[udpField.NAME.value()]);
	                }
	                if (museparm != null) {
	                	String str = "";
	                	String [] tks = muse1.split("\\|");
	                	// Each pass assigns tks[2], so the second line shows the IP field of any
	                	// reply with at least three fields. For a placeholder, tks[2] is "" and
	                	// the line is blank.
	                	for (int i=2; i < tks.length; i++) {
	                		str = tks[2];
	                	}
	                	museparm.setText(str);
	                }
	       }
	       return v;
	}

	}
	
	
	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		/**
		 * On a press it hides the soft keyboard, then returns false so the touched view still
		 * handles the event.
		 */
		public boolean pageFlip(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
			}
			return false;
		}
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// OK is disabled while it is handled and enabled again on every branch, which stops
			// repeated taps from starting two actions.
			if (v == m_btnOK) {
				m_btnOK.setEnabled(false);
				// IP mode starts the connect flow for the typed address. List mode opens the
				// selected row with the password from m_pswd, or shows "no server chosen" when
				// m_position is -1.
				if (isUseIP) {
					Connecting_ip = txt_IP.getText().toString();
					onConnecting();
					m_btnOK.setEnabled(true);
				} else {
					if (!isUseIP && (m_position != -1)) {
						Intent loginIntent = new Intent();
						loginIntent.setClass(muse_MainActivity.this, muse_adminActivity2.class);
						String val = m_pswd.getText().toString();
						String [] tks = allMuse.get(m_position).split("\\|");					
						txt_IP.setText(tks[udpField.IP.value()]);
						loginIntent.putExtra(UDPSTR, allMuse.get(m_position));
						loginIntent.putExtra(ADMPWD, val);
						m_position = -1;
						preview.setBackgroundColor(Color.BLACK);
						preview = null;
						startActivity(loginIntent);
						m_btnOK.setEnabled(true);
					} else {
						new AlertDialog.Builder(muse_MainActivity.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.lblNoServerChoosen))
						.setPositiveButton("OK", null)
						.show();
						m_btnOK.setEnabled(true);
					}
				}
				
			} else if (v == m_refresh) {
				onMuseSearch(null);
			}
		}
	};

	private View.OnTouchListener lsnrMain = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent evt) {

			// A press hides the keyboard and saves its position. The panels return true so they
			// receive the rest of the gesture, including ACTION_UP, while the list returns false
			// so its own item clicks still work.
			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.i("onTouch", "Down (" + evt.getX() + "," + evt.getY() + ")");
				m_fx0 = evt.getX();
				m_fy0 = evt.getY();
				
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				if (v == lstMuseList)
					return false;
				else
					return true;

			case MotionEvent.ACTION_MOVE:
				// Do Nothing
				break;

			case MotionEvent.ACTION_UP:

				Log.i("onTouch", "Up (" + m_fx0 + "," + m_fx0 + ") ~ (" + evt.getX() + "," + evt.getY() + ")");
				
				// A mostly vertical drag is left to scrolling. For example, going from (100,100)
				// to (120,300) gives dy 200 > dx 20, so nothing changes.
				if (Math.abs(evt.getY() - m_fy0) > Math.abs(evt.getX() - m_fx0)) {
					Log.i("onTouch", "scroll up/down, no action");
					break;
				} 
				
				
				// A drag to the right of more than 80 px, such as x 100 to 200, returns to list
				// mode and searches only if the list is empty. A drag to the left of more than 80
				// px enters IP mode.
				if (evt.getX() - m_fx0 > 80) {
					Log.i("onTouch", "<-- scroll left");			
					if (isUseIP) {
						scrl_2.setVisibility(View.GONE);					
						m_refresh.setBackgroundResource(R.drawable.but_refresh);
						m_refresh.setEnabled(true);
						scrl_1.setVisibility(View.VISIBLE);
						isUseIP = false;
						m_Relativelogin.setVisibility(View.GONE);
						if (allMuse == null) {
							m_refresh.performClick();
						} else if (allMuse.size() == 0) {
							m_refresh.performClick();
						}

					}

					return true;

				} else if (m_fx0 - evt.getX() > 80) {
					Log.i("onTouch", "scroll right -->");	
					if (!isUseIP) {
						scrl_2.setVisibility(View.VISIBLE);
						m_refresh.setBackgroundColor(Color.parseColor("#383838"));
						m_refresh.setEnabled(false);
						scrl_1.setVisibility(View.GONE);
						isUseIP = true;
						m_Relativelogin.setVisibility(View.VISIBLE);
					} 						
					return true;

				} else {
					Log.d("", "listView click");
					Log.i("onTouch", "no action");
				}
				break;

			// Cancel and outside events are consumed with no mode change.
			case MotionEvent.ACTION_CANCEL:
				Log.i("onTouch", "Cancel");
				return true;

			case MotionEvent.ACTION_OUTSIDE:
				Log.i("onTouch", "Outside");
				return true;

			}
			return false;
		}
	};
	
	public Handler connectMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String str = (String)msg.obj;
        	System.out.printf("main: %s\n ", str);
        	
        	
        	Log.i("MainActivity","str = "+str);

        	Log.i("MainActivity","str = "+str);
        	// Replaces the kept reply with the message string whenever the two differ.
        	if (addUdp_str.compareTo(str)!=0) {
				addUdp_str = str;	
			}
        	
        	Log.i("MainActivity","addUdp_str = "+addUdp_str);
			
			
        	super.handleMessage(msg);
        	
        }
	};
	
	public Handler connectsendHandler = new Handler() {	
		@Override
        public void handleMessage(Message msg) {
			// A non-empty kept reply launches the admin screen with that reply and the typed
			// password; otherwise a login-failed alert is shown. In both cases the progress dialog
			// is closed first, and a cancelled attempt is silently dropped and its flag cleared.
			if (addUdp_str != null && !addUdp_str.isEmpty()) 
			{
				Intent loginIntent = new Intent();
				loginIntent.setClass(muse_MainActivity.this, muse_adminActivity2.class);
				String val = m_pswd.getText().toString();
				Log.i("MainActivity","addUdp_str = "+addUdp_str);
				loginIntent.putExtra(UDPSTR, addUdp_str);
				loginIntent.putExtra(ADMPWD, val);
				dlg.dismiss();
				if (IP_connect_Canceled) {
					IP_connect_Canceled = false;
					return;
				}
				startActivity(loginIntent);
				
			} else {
				dlg.dismiss();
				if (IP_connect_Canceled) {
					IP_connect_Canceled = false;
					return;
				}
				new AlertDialog.Builder(muse_MainActivity.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.sLoginFailed))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
					
				})
				
				.show();
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item has an action: a dialog with the package versionName. If reading the
		// package info throws, a shorter dialog without the version is shown. The method returns
		// true for every item.
		switch(item.getItemId()) {
		
		case R.id.menu_about: {
				try {
			        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			        String myVerName = packageInfo.versionName;
			        new AlertDialog.Builder(this)
					.setTitle("Muse Tools")
					.setMessage("Version " + myVerName + "\n\nCopyright (c) 2015 Sample Devices Ltd.\nAll Rights Reserved.")
					.setPositiveButton("OK", null)
			        .setIcon(R.drawable.ic_launcher)					
					.show();
				} catch (Exception e) {
					
					new AlertDialog.Builder(this)
					.setTitle("Muse Tools")
					.setMessage("Copyright (c) 2015 Sample Devices Ltd.")
					.setPositiveButton("OK", null)
			        .setIcon(R.drawable.ic_launcher)					
					.show();
				}
		    }
			break;
		default:
			break;
		}

		return true;
	}
	

	private class PreLoginThread extends Thread implements Runnable {		
		ThreadType tType = ThreadType.LOGIN;
		
		/**
		 * Waits for a running search held in task, so the two do not use udpskt at the same time.
		 * It then starts the address search only if cancelling has not set tType to DONE.
		 */
		public void run() {
			if (task != null && task.isAlive()) {
				try {
					task.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (tType == ThreadType.LOGIN) {			
				task= new muse_udpSearch(udpskt, connectsendHandler, isUseIP,Connecting_ip);
				task.start();
			}
			

			super.run();
		}
	}

	private enum ThreadType {
		LOGIN,
		DONE
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks isPressback for onResume and then kills this process.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			isPressback = true;
			int nPid = android.os.Process.myPid();
			android.os.Process.killProcess(nPid);
			
			finish();
			onDestroy();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
