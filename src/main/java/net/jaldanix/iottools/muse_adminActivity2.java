/*
 * Runs the administration screen for one device chosen earlier: the launching intent carries a
 * '|'-separated discovery string and the admin password, and the screen opens a TCP socket to the
 * IP and admin port taken from that string. A ProgressThread calls doLogin, which connects, logs
 * in to the m_pSetting SDK and the hercules_iHerculesTools SDK, starts a muse_tcpListener on the
 * socket and writes an XML login message. Replies and "Timeout" or "Disconnected" notices come
 * back as String messages to tcpHandler on the main thread, which sets isLogin, builds the action
 * list through changeActionList and sends a query whose answer fills hermesid, hermesdev and
 * hermesEnable. The socket and login flags are static, so they outlive one instance and are shared
 * with other classes; onDestroy closes the socket and sets it to null, and the next doLogin
 * connects only while it is null.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_LoginInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;

import org.apache.http.conn.util.InetAddressUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handlers here are anonymous inner classes that hold the activity; the lint warning for that is
 * suppressed.
 */
@SuppressLint("HandlerLeak")
public class muse_adminActivity2 extends Activity {

	static {
		// The three native libraries load once, when the class is first initialized, so before any
		// SDK call in onCreate; a missing library makes class loading fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("UniTask");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("UAMediaSDK");
	}
	public String TAG = "muse_adminActivity2";
	Thread mThread_SendQuery;
	private Long startTime;
	private ProgressThread progThread;;
	/**
	 * False until a login reply arrives; tcpHandler treats every reply as a login reply while this
	 * is false and as a command reply once it is true.
	 */
	public static boolean isLogin;
	/**
	 * Set false in onCreate and only restored to true from a saved bundle, so onResume logs in
	 * again only after the activity was recreated from a state that was logged in.
	 */
	boolean wasLogin;
	boolean failed_login = false;
	boolean flipFlag = false;
	private ProgressDialog dlg;
	private athena_Setting m_pSetting;
	private Tracker m_tracker = null;
	private Context m_context = null;
	private RelativeLayout m_adminActivitylayout;
	
	private double m_dSampleRate = 100.0;

	public static final String ISLOGIN = "net.jaldanix.islogin";
	public static final String CMDTYPE = "net.jaldanix.cmdType";
	public static final String USERPORT = "net.jaldanix.userport";
	public static final String ADMINPORT = "net.jaldanix.adminport";
	public static final String HERMESID = "net.jaldanix.hermesID";
	public static final String HERMESDEV = "net.jaldanix.hermesDev";
	public static final String HERMESENABLE = "net.jaldanix.hermesEnable";

	public static String str_IPAddress;

	/**
	 * Split on '|' and indexed by muse_MainActivity.udpField values in onCreate,
	 * onRestoreInstanceState and doLogin; it must hold at least as many fields as the highest
	 * index used.
	 */
	public static String udpstr;
	public static String login_IP = "";
	public static String adminPWD = "";
	public static boolean changePWD = false;
	public static String adminPassword = null;
	public static String res;
	/**
	 * Null means no connection; doLogin connects only while this is null, and onCreate and
	 * onDestroy close it and reset it to null.
	 */
	public static Socket admskt;
	public static String museName = null;
	public static String hermesid = "";
	public static String hermesdev = "";
	public static String hermesEnable = "not specified";
	public static String userport = "not specified";
	public static String adminport = "not specified";
	public static boolean isPressBack = false;
	public static boolean athena_login = false;
	public static boolean hercules_login = false;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager wifiManager;
	private WifiInfo mwifiInfo;
	public static LinearLayout m_clickHercules_LinerLayout;
	public static LinearLayout m_clickAthena_LinerLayout;
	/**
	 * Seven %s slots filled in order by makeEMECmd: alarm source, tag ID, tag name, type,
	 * description, time and value.
	 */
	public static final String UNIMSG_EME ="<?xml version='1.0' encoding='UTF-8'?>"+
	        "<UniMSG>"+
			"<AlarmSource>%s</AlarmSource>"+
	        "<TagID>%s</TagID>"+
	        "<TagName>%s</TagName>"+
	        "<Type>%s</Type>"+
	        "<Description>%s</Description>"+
	        "<Time>%s</Time>"+
	        "<Value>%s</Value>"+
	        "</UniMSG>";
	
	
	private Button m_btnInfo;

	ArrayList<String> btDevices;
	private LinearLayout m_muse_LinerLayout_Setting;
	ActionListAdapter hercules_ALadapter;


	ListView lstHerculesActions;

	ActionListAdapter athena_ALadapter;

	ListView lstAthenaActions;

	ActionListAdapter ALadapter;

	ListView lstMuseActions;

	/**
	 * Set after the login message is written and cleared by any non-timeout reply; "Timeout"
	 * notices are counted only while it is true.
	 */
	boolean cmdPending = false;
	/**
	 * Number of "Timeout" notices counted by tcpHandler; at 2 or more it gives up and shows the
	 * timeout alert.
	 */
	int cmdTimeout = 0;
	int cmdType = 0;
	int theIndex = 0;
	boolean aTimer_flip_isRunning = false;
	
	
	/**
	 * Backing list of m_ActionList; changeActionList fills and filters it, and clicklist reads
	 * each entry's number.
	 */
	private List<all_activityItem> m_lstActionItem = new ArrayList<all_activityItem>();
	private all_activity_Adapter m_ActionList;
	private String selType ="Muse"; 

	public static final String HTTPPORT = "net.jaldanix.httpport";
	String httpport = "not specified";
	
	/**
	 * Before opening another screen, interrupts the listener thread and waits on join until it has
	 * ended; an interruption of that wait is ignored.
	 */
	private AdapterView.OnItemClickListener clicklist = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent nextIntent = new Intent();
			if (tcpEar != null && tcpEar.isAlive()) {
				Log.i("檢查", "tcpEar.interrupt()");
				tcpEar.interrupt();
				try {
					tcpEar.join();
				} catch (InterruptedException e) {
				}
			}
			// Dispatches on the item's own number, not its position, because changeActionList
			// removes items and shifts positions; numbers with no case here do nothing when
			// tapped.
			switch (m_lstActionItem.get(position).getNo()) {
			case 1: {
				nextIntent.setClass(muse_adminActivity2.this,
						muse_Settingpasswrod.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}
				break;
			case 2: {

				nextIntent.setClass(muse_adminActivity2.this,
						muse_SettingIP.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 3: {

				nextIntent.setClass(muse_adminActivity2.this,
						hercules_SettingTime.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 4: {

				nextIntent.setClass(muse_adminActivity2.this,
						muse_SettingHermesDDS.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 5: {

				nextIntent.setClass(muse_adminActivity2.this,
						hercules_MaintainActivity.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 7: {

				nextIntent.setClass(muse_adminActivity2.this,
						muse_SettingPort.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 9: {

				nextIntent.setClass(muse_adminActivity2.this,
						athena_GeneralSetting.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 11: {

				nextIntent.setClass(muse_adminActivity2.this,
						hercules_SettingGeneral.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 12: {

				nextIntent.setClass(muse_adminActivity2.this,
						hercules_DeviceListActivity.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}

				break;
			case 13: {

				nextIntent.setClass(muse_adminActivity2.this,
						hercules_Viewer.class);
				muse_adminActivity2.this.startActivity(nextIntent);
			}
				break;
			}
		}
	};

	/**
	 * Row adapter over three parallel arrays: the icon, title and detail at the same index make
	 * one row.
	 */
	public class ActionListAdapter extends ArrayAdapter<String> {
		private int[] icons;
		private String[] actions;
		private String[] details;

		public ActionListAdapter(Context context, int textViewResourceId,
				int[] icons, String[] actions, String[] detail) {
			super(context, textViewResourceId, actions);
			this.icons = icons;
			this.actions = actions;
			details = detail;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled: a new row is inflated only when the list passes no view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.muse_actionitem, null);
			}
			// Each of the three arrays must have an entry at position, so icons and details must
			// be at least as long as actions.
			int iconRes = icons[position];
			String actionText = actions[position];
			String detailText = details[position];
			
			// Change icon
			ImageView aicon = (ImageView) v.findViewById(R.id.actionavatar);
			aicon.setImageResource(iconRes);

			// A null title or detail leaves whatever text the recycled row already showed.
			if (actionText != null) {
				TextView actionname = (TextView) v.findViewById(R.id.actionName);
				if (actionname != null) {
					actionname.setText(actionText);
				}
			}

			if (detailText != null) {
				TextView actiondetail = (TextView) v.findViewById(R.id.actionDetail);
				if (actiondetail != null) {
					actiondetail.setText(detailText);
				}
			}

			return v;
		}// fun
		
		
		
	}// class

	/**
	 * Sets up the list and, on a fresh start only, reads the intent, closes any socket left from
	 * an earlier instance, takes a Wi-Fi lock and starts the background login behind a modal
	 * progress dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		System.out.println("adminActivity: onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.admin_actions);
		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(btnListener);
		
		// Allows network calls on the main thread; tcpHandler runs there and writes to admskt
		// through sendEMEMsg.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
		m_muse_LinerLayout_Setting = (LinearLayout) findViewById(R.id.muse_LinerLayout_Setting);
		m_clickAthena_LinerLayout = (LinearLayout) findViewById(R.id.clickAthena_LinerLayout);
		m_clickHercules_LinerLayout = (LinearLayout) findViewById(R.id.clickHercules_LinerLayout);
		lstMuseActions = (ListView) findViewById(R.id.lstAdminAction);

		btDevices = new ArrayList<String>();
		
		
		// The application object must be an athena_Setting, or this cast throws
		// ClassCastException.
		m_pSetting = (athena_Setting)getApplicationContext();
		m_pSetting.InitSDK();
		hercules_Common.m_bLoginActivity = true;
		hercules_Common.m_bUseIP = true;
		hercules_iHerculesTools.Init_UniTaskSDK();
		// On recreation this block is skipped: onRestoreInstanceState refills the fields and
		// onResume starts the login.
		if (savedInstanceState == null) {
			// doLogin connects only while admskt is null, so a socket left from an earlier
			// instance is shut down and dropped here to force a fresh connection.
			if (admskt != null) {
				try {
					admskt.shutdownInput();
					admskt.shutdownOutput();
					admskt.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				admskt = null;
			}
			Log.i(TAG + " onCreate", "admskt=" + admskt);

			Intent intent = getIntent();
			udpstr = intent.getStringExtra("net.jaldanix.udp_string");
			adminPassword = intent.getStringExtra("net.jaldanix.admin_pwd");

			System.out.printf("updstr from intent: %s\n", udpstr);
			isLogin = false;
			wasLogin = false;

			// The extra "net.jaldanix.udp_string" must be present; a missing extra or too few
			// fields makes these lookups throw.
			String tks[] = udpstr.split("\\|");

			museName = tks[muse_MainActivity.udpField.NAME.value()];
			setTitle(museName + " Administration");
			userport = tks[muse_MainActivity.udpField.USERPORT.value()];
			adminport = tks[muse_MainActivity.udpField.ADMINPORT.value()];
			httpport = tks[muse_MainActivity.udpField.WEBPORT.value()];

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			// Reference-counted and acquired once here; onDestroy releases it once, keeping the
			// count balanced.
			mWifiLock = wifiManager.createWifiLock("MainActivity WifiLock");
			mWifiLock.setReferenceCounted(true);
			getWindow().setFlags(
			     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWifiLock.acquire();
			mwifiInfo = wifiManager.getConnectionInfo();
			int nIPAddress = mwifiInfo.getIpAddress();
			// The int holds the first octet in its lowest byte: 0x0A01A8C0 gives 0xC0, 0xA8, 0x01,
			// 0x0A, that is 192.168.1.10.
			str_IPAddress = String
					.format("%d.%d.%d.%d", (nIPAddress & 0xff),
							(nIPAddress >> 8 & 0xff),
							(nIPAddress >> 16 & 0xff),
							(nIPAddress >> 24 & 0xff));// 取得目前使用者IP位址
			
			// Wi-Fi reports 0 when it has no address, so the interface scan is used instead.
			if (str_IPAddress.compareTo("0.0.0.0") == 0)
			{
				str_IPAddress = getLocalIpV4Address();
			}

			// Log in on a background thread
			dlg = new ProgressDialog(this);
			// Not cancelable, so it stays until doLogin finds an existing socket or tcpHandler
			// handles the login reply or a timeout.
			dlg.setMessage(getText(R.string.museLogin));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.show();

			// The connect waits up to 10 seconds and the SDK logins block, so they run on this
			// thread rather than in onCreate.
			progThread = new ProgressThread(porgHandler);
			progThread.setDialog(dlg);
			progThread.start();

			m_context = muse_adminActivity2.this;
			
			EasyTracker.getInstance().setContext(m_context);
			
			m_tracker = EasyTracker.getTracker();

			m_tracker.setSampleRate(m_dSampleRate);
	
			
			Intent intent0 = getIntent();
			Uri uri = intent0.getData();
			// Links that carry utm_source set the campaign from the path; otherwise a referrer
			// parameter, if present, is recorded.
			if (uri != null) {
				if (uri.getQueryParameter("utm_source") != null) {
					// Get campaign data from the URI and track it
					EasyTracker.getTracker().setCampaign(uri.getPath());
				} else if (uri.getQueryParameter("referrer") != null) {
					// Get referrer data from the URI and track it
					EasyTracker.getTracker().setReferrer(
							uri.getQueryParameter("referrer"));
				}
			}
		}
			
		// The adapter is attached on every creation; the list stays empty until changeActionList
		// runs after a successful login.
		m_ActionList = new all_activity_Adapter(this,
				R.layout.action_row, m_lstActionItem);
		lstMuseActions.setAdapter(m_ActionList);
		lstMuseActions.setOnItemClickListener(clicklist);

		
	}
	/**
	 * Writes the message bytes in the platform default charset to admskt; admskt must be non-null,
	 * and a write failure is dropped silently.
	 */
	protected void sendEMEMsg(String evemsg) {
		Log.i("in sendEMEMsg", " ");
		try {
			OutputStream ostrm = admskt.getOutputStream();
			Log.i("in sendEMEMsg", "ostrm");
			ostrm.write(evemsg.getBytes());
			Log.i("in sendEMEMsg", "write");
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * Fills only the source, the description and the current local time as yyyy-MM-dd HH:mm:ss;
	 * tag ID, tag name, type and value stay empty.
	 */
	@SuppressLint("SimpleDateFormat") 
	protected String makeEMECmd(String description) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		String strTime = sdf.format(new Date());
		
		String val = String.format(UNIMSG_EME,"Muse Tools APP","","","",description,strTime,"");
		return val;
	}
	
	/**
	 * Returns the text of the first Description element, "" for an empty element, or "Error" when
	 * the parser cannot be created or fed, no Description appears, or parsing throws. For
	 * "<UniMSG><Description>A|b:c</Description></UniMSG>" it returns "A|b:c".
	 */
	protected String getDescription(String xmlstr)
	{
		XmlPullParserFactory fac;
		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			System.out.println("1 " + e.getMessage());
			return "Error";
		}
		fac.setNamespaceAware(true);
		XmlPullParser xpp;
		try {
			xpp = fac.newPullParser();
		} catch (XmlPullParserException e) {
			System.out.println("2 " + e.getMessage());
			return "Error";
		}
		try {
			xpp.setInput(new StringReader(xmlstr));
		} catch (XmlPullParserException e) {
			System.out.println("3 " + e.getMessage());
			return "Error";
		}
		try {
			// Moves to the root start tag, so the loop sees the root first and then every element
			// below it in document order.
			xpp.nextTag();
			int evType = xpp.getEventType();
			while (evType != XmlPullParser.END_DOCUMENT) {
				if (evType == XmlPullParser.START_TAG) {
					if (xpp.getName().compareToIgnoreCase("Description") == 0) {
						// The event after a start tag is its text, or END_TAG at once for an empty
						// element such as <Description/>.
						evType = xpp.next();
						return evType == XmlPullParser.END_TAG ? "" : xpp.getText();
					}
				}
				evType = xpp.next();
			}
		} catch (Exception e) {
			System.out.println("4 " + e.getMessage());
		}
		return "Error";		
	}

	private View.OnClickListener btnListener =  new View.OnClickListener() {                                            
		@Override
		public void onClick(View v) {                                               
		  
	       if (v == m_btnInfo) {                                                
	                bulideDialog(1);                            
	        }                                                  
		}                                                     
	};

	@Override
	public void onStart() {
		// Pairs with activityStop in onStop so the tracker counts this screen as visible between
		// the two calls.
		super.onStart();
		System.out.println("adminActivity: onStart");
        EasyTracker.getInstance().activityStart(this);
	}
	
	
	/**
	 * Runs after onCreate only when a bundle exists, so it supplies what onCreate skipped; the
	 * keys match those written in onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		adminPassword = inState.getString("net.jaldanix.admin_pwd");
		udpstr = inState.getString("net.jaldanix.udp_string");
		wasLogin = inState.getBoolean(ISLOGIN);
		// onResume logs in again on a new connection: its reply is a login reply.
		isLogin = false;
		String tks[] = udpstr.split("\\|");
		museName = tks[muse_MainActivity.udpField.NAME.value()];
		setTitle(museName + " Administration");
		userport = inState.getString(USERPORT);
		adminport = inState.getString(ADMINPORT);
		httpport = inState.getString(HTTPPORT);
		cmdType = inState.getInt(CMDTYPE);
		hermesid = inState.getString(HERMESID);
		hermesdev = inState.getString(HERMESDEV);
		hermesEnable = inState.getString(HERMESENABLE);

	}

    /**
     * finish() does not leave the method, so the later checks still run after it is called.
     */
    @Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume,isPressBack="+isPressBack+",changePWD="+changePWD+",isLogin="+isLogin);
		if (isPressBack==true)
			finish();
		// When the static changePWD flag is true the action list is rebuilt with the current login
		// flags.
		if (changePWD==true)
		{
			changeActionList();
		}
		if (admskt!=null)
		{
			Log.d("", "admskt.isConnected()= "+admskt.isConnected());
			Log.d("", "admskt.isClosed()= "+admskt.isClosed());
			// A socket that connected and is now closed cannot carry more commands, so the screen
			// ends.
			if (admskt.isConnected() && admskt.isClosed())
				finish();
		}
		else
		{
			Log.i(TAG, "onResume,admskt==null");
		}
		Log.d(TAG, "wasLogin = " + wasLogin);

		// adminPassword must not be null here; an empty password skips the re-login even after a
		// recreation.
		if (wasLogin && adminPassword.length() > 0) {
			dlg = new ProgressDialog(this);
			dlg.setMessage(getText(R.string.museLogin));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.show();
			Log.d("adminActivity", "OnResume: wasLogin = " + wasLogin);
			if (admskt != null)
				Log.d("adminActivity", "OnResume: admskt.isConnected() = "
						+ admskt.isConnected());
			// A new thread each time, because a Thread can be started only once.
			progThread = new ProgressThread(porgHandler);
			progThread.setDialog(dlg);
			progThread.start();
		}

	}

	@Override
	public void onPause() {
		System.out.println("adminActivity: onPause");
		super.onPause();
	}

	/**
	 * Saves the current isLogin under ISLOGIN; onRestoreInstanceState reads it back as wasLogin.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("net.jaldanix.admin_pwd", adminPassword);
		outState.putString("net.jaldanix.udp_string", udpstr);
		outState.putBoolean(ISLOGIN, isLogin);
		outState.putInt(CMDTYPE, cmdType);
		outState.putString(HERMESID, hermesid);
		outState.putString(HERMESDEV, hermesdev);
		outState.putString(HERMESENABLE, hermesEnable);
		outState.putString(USERPORT, userport);
		outState.putString(ADMINPORT, adminport);
		outState.putString(HTTPPORT, httpport);
	}

	@Override
	public void onStop() {
		System.out.println("adminActivity: onStop");
		EasyTracker.getInstance().activityStop(this); 

		super.onStop();
	}

	void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this).setTitle(Title)
				.setMessage(message)
				.setPositiveButton("OK", null).show();
	}
	void showToast(String str) {
		final Toast toast=Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Receives the empty message ProgressThread posts when doLogin returns and ignores it.
	 */
	final Handler porgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
		}
	};

	/**
	 * Runs doLogin with the static adminPassword; setDialog ignores its argument, since the dialog
	 * is reached through the dlg field.
	 */
	public class ProgressThread extends Thread {
		Handler mHandler;

		public ProgressThread(Handler h) {
			mHandler = h;
		}

		public void setDialog(ProgressDialog dialog) {
		}

		@Override
		public void run() {
			doLogin(adminPassword);

			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);

		}
	}

	/**
	 * Runs on ProgressThread. With no socket it connects to the IP and admin port from udpstr,
	 * then logs in to both SDKs and records athena_login and hercules_login; with a socket already
	 * open it only dismisses the dialog. It then starts the listener once and writes the XML login
	 * message; the device's answer reaches tcpHandler.
	 */
	public void doLogin(String pwd) {
		String tks[] = udpstr.split("\\|");
		String ip = tks[muse_MainActivity.udpField.IP.value()];
		String aPort = tks[muse_MainActivity.udpField.ADMINPORT.value()];
		String errorMsgString = "";
		login_IP = ip;
		int nError = 0;
		Log.d("adminActivity", "檢查Get in doLogin.");
		if (admskt == null) {
			try {

				admskt = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(ip),Integer.parseInt(aPort));
				// Waits up to 10000 ms; a timeout throws SocketTimeoutException, which the finally
				// block turns into a "Timeout" notice.
				admskt.connect(sockaddr, 10000);

				Log.d("adminActivity", "ip = " + ip);
				Log.d("adminActivity", "aPort = " + aPort);
				// Port 8016 and the account "Admin" are passed as they stand; a result of 0 counts
				// as success and triggers the gateway-type lookup.
				nError=m_pSetting.Login(ip, 8016, "Admin", adminPassword);
				if (nError==0)
				{
					athena_login=true;	
					m_pSetting.GetGWType();
				}
				else
				{
					athena_login=false;
				}
				Log.e(TAG+" 登入check", "nError="+nError+",ip="+ip);
				
				hercules_iHerculesTools obj = hercules_Common.SDK;
				// The SDK receives the MD5 of the password, and on success the same hash, the IP
				// and the account are stored in hercules_Common.
				String str = obj.MD5(adminPassword); 
				Log.e(TAG+" 密碼再這邊", "IP="+ip);
				obj.LOGIN(ip, "Admin", str,8013);
				// Only the first login-info entry is checked; an empty list or a status without
				// "OK" counts as failed.
				if (hercules_iHerculesTools.GET_LOGIN_INFO().size()!=0)
				{
					hercules_LoginInfo info = (hercules_LoginInfo) hercules_iHerculesTools.GET_LOGIN_INFO().get(0);
					if (info.LoginStatus.contains("OK"))
					{
						Log.e(TAG+" 登入check", "hercules OK");
						hercules_login=true;
						load_Hercules_info();
						hercules_Common.loginPwd = obj.MD5(adminPassword);
						hercules_Common.loginIP = ip;
						hercules_Common.loginID = "Admin";
					}
					else
					{
						hercules_login=false;
					}
				}
				else
				{
					hercules_login=false;
					Log.e(TAG+" 登入check", "hercules no OK");
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException s) {
				Log.e("Timeout","SocketTimeoutException");
				errorMsgString = "Timeout";
				s.printStackTrace();

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success too, but acts only when the connect did not leave a usable
				// socket. A failure other than a timeout ends the screen; a timeout sets
				// cmdTimeout to 3 and posts "Timeout", so tcpHandler raises it to 4, already past
				// its limit of 2, and shows the timeout alert at once. A return inside finally
				// also drops any exception still pending, though every one is caught above.
				if (admskt == null || !admskt.isConnected() || admskt.isClosed()) {
					try {
						admskt.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					admskt = null;
					if (!errorMsgString.equals("Timeout")) {
						Log.i(TAG+" 查timeout","查timeout2");
						finish();
						return;
					} else {
						cmdPending = true;
						cmdTimeout = 3;
						Message msg = new Message();
						msg.obj = errorMsgString;
						tcpHandler.sendMessage(msg);

						return;
					}
				}
			}
		} else if (dlg.isShowing()) {
			dlg.dismiss();
		}

		Log.d("adminActivity", "after admskt = " + admskt);
		Log.d("adminActivity", "before tcpEar = " + tcpEar);

		// A new activity instance starts with no listener, so each instance starts one here; later
		// calls keep the running one.
		if (tcpEar == null) {
			try {
				tcpEar = new muse_tcpListener(admskt, tcpHandler,this.getApplicationContext());
				tcpEar.start();
			} catch (NumberFormatException e) {
				showAlertDialog("Integer", "Invalid admin port");
			} catch (Exception e) {
				Log.d("adminActivity", "tcpEar failed.");
				e.printStackTrace();
			}
		}

		Log.d("adminActivity", "after tcpEar = " + tcpEar);
		Log.d("adminActivity", "Start to send login message");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		OutputStream ostrm = null;
		try {
			ostrm = admskt.getOutputStream();
		} catch (IOException e1) {
			System.out.println(e1.getMessage());
		}
		try {
			String xmlString;

			// An empty password sends a fixed message; otherwise a DOM tree of the same shape is
			// serialized, so the transformer escapes characters such as < or & in the password.
			if (pwd.length() == 0) {
				xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<UniMSG>"
						+ "<Account>admin</Account>"
						+ "<Password></Password>" + "</UniMSG>";
			} else {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
				doc.setXmlVersion("1.0");
				Element item = doc.createElement("UniMSG");
				Element child = doc.createElement("Account");
				child.setTextContent("admin");
				item.appendChild(child);
				child = doc.createElement("Password");
				child.setTextContent(pwd);
				item.appendChild(child);
				doc.appendChild(item);
				TransformerFactory tff = TransformerFactory.newInstance();
				Transformer tf = null;
				try {
					tf = tff.newTransformer();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				}
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);

				tf.transform(source, result);
				xmlString = sw.toString();
			}

			ostrm.write(xmlString.getBytes());
			// Marks the login as awaiting an answer so later "Timeout" notices count toward
			// cmdTimeout.
			cmdPending = true;
			Log.d("adminActivity", "End sending message.");
		} catch (ParserConfigurationException e) {
			System.out.println(e.getMessage());
		} catch (TransformerException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Releases the Wi-Fi lock taken in onCreate, interrupts the listener and closes the static
	 * socket, resetting it to null so the next instance connects again; errors while closing are
	 * ignored.
	 */
	@Override
	protected void onDestroy() {
		Log.d("adminactivity2", "onDestroy");
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
		Log.i(TAG, "onDestroy");
		try {
			if (tcpEar != null && tcpEar.isAlive())
				tcpEar.interrupt();
			if (admskt != null) {
				Log.i(TAG, "onDestroy admskt close");
				admskt.shutdownInput();
				admskt.shutdownOutput();
				admskt.close();
				admskt = null;
				Log.i(TAG, "admskt = " + admskt);
			}
		} catch (Exception e) {
		}
		if (mThread_SendQuery != null && mThread_SendQuery.isAlive())
		{
			Log.e("刪除thread", "mThread1.isAlive()");
			mThread_SendQuery.interrupt();
			mThread_SendQuery =null;
		}
		super.onDestroy();
	}

	/**
	 * Adds one About entry with id Menu.FIRST, handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		super.onCreateOptionsMenu(menu);
		try{
			//基本選單項目
			menu.add(Menu.NONE, Menu.FIRST, 0, getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);
		
		}catch (Exception e) {
		}
		
	    return true; 
	}

	@Override           //選單item被點到會被執行到的程式碼
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
	    // Menu.FIRST opens the same version dialog as the info button.
	    switch (item.getItemId()) 
	    { 
	        case Menu.FIRST: // 按下OP1執行的程式碼
	        		bulideDialog(1);
	            break; 
	    }
		return super.onOptionsItemSelected(item); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Closes the Hercules SDK and returns to the existing muse_MainActivity: CLEAR_TOP removes
		// activities above it and SINGLE_TOP reuses it instead of creating another; finishing this
		// one then runs onDestroy, which closes the socket.
		if(keyCode== KeyEvent.KEYCODE_BACK)
		{
			
			Log.i("adminActivity", "BACK KEY is pressed.");
			
			hercules_iHerculesTools.Close_UniTaskSDK();
			muse_MainActivity.isPressback = false;
			Intent intent = new Intent();
			intent.setClass(this , muse_MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			finish();
			
			return super.onKeyDown(keyCode, event);
			
		}else
			return super.onKeyDown(keyCode, event);		
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
			super.onActivityResult(requestCode, resultCode, data);
			if (selType.equals("Athena"))
			{
				if (requestCode==1 && resultCode==10)
				{
					m_pSetting = (athena_Setting)getApplicationContext();
					m_pSetting.GetGWType();
				}
				
				else if (requestCode==1 && resultCode==20)
				{		
					int nPid = android.os.Process.myPid();
					android.os.Process.killProcess(nPid);
					Log.i("查timeout","查timeout3");
					finish();
				}
				else if (requestCode==2 && resultCode==10)  //執行動作後的不處理
				{
					
				}
				else if (requestCode==3 && resultCode==10)  //執行動作後的不處理
				{
					
				}
				else if (requestCode==4 && resultCode==10)  //執行動作後的不處理
				{
					
				}
				else //都不是這四件事的話
				{
					Log.i("查timeout","查timeout4");
					finish();
				}
			}
	}
	
    protected Dialog bulideDialog(int id){
	switch(id)
	{
		case 1:
			try
			{
		        PackageInfo pi;try{
		            pi=getPackageManager().getPackageInfo(getPackageName(), 0);
		            int ver=pi.versionCode;
		            String myVerName=pi.versionName;
		            //顯示軟體 版本號碼
		            showAlertDialog(getString(R.string.app_name) ,getString(R.string.lblVersion) + " " +  
			            		myVerName +"\n\n" + getString(R.string.lblCopyright) , R.drawable.ic_launcher);
		            
		        }catch(Exception e)
		        {
		        }
			}
			catch(Exception e)
			{
			}
	break; 
	}
	return null;
	}
    
    /**
     * Same as the two-argument showAlertDialog, with an icon and the platform's localized OK
     * label.
     */
    private void showAlertDialog(String Title, String message,int icon) {
		new AlertDialog.Builder(this).setTitle(Title).setMessage(message).setIcon(icon)
				.setPositiveButton(android.R.string.ok, null).show();
	}
    
	/**
	 * Asks the Hercules SDK to load gateway name, device type, IP info, type, Hermes login state
	 * and devices, in that order, then stores the total channel count in hercules_Common; an empty
	 * server-type list triggers ReConnect.
	 */
	public static void load_Hercules_info()
	{
		hercules_iHerculesTools.LOAD_GATEWAY_NAME();
		hercules_iHerculesTools.LOAD_DEVICE_TYPE();
		
		hercules_iHerculesTools.LOAD_IP_INFO();
		
		hercules_iHerculesTools.GET_TYPE();
		
		hercules_iHerculesTools.LOAD_HERMES_LOGIN_STATE();
		
		hercules_iHerculesTools.LOAD_DEVICE();
		hercules_Common.m_nTotalChannels = hercules_iHerculesTools.Get_TotalChannelNumber();
		
		if(hercules_iHerculesTools.GET_SERVER_TYPE().size() == 0)
		{
			Log.e("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			hercules_iHerculesTools.ReConnect();
		}
	}
	
	/**
	 * Finds the local IPv4 address of the Wi-Fi, mobile or Ethernet connection
	 * and stores its broadcast address in hercules_Common.BroadCastIP.
	 *
	 * @return IP address as String, "ERROR Obtaining IP" on a socket error,
	 *         or null if none is found
	 */
	public String getLocalIpV4Address() {
		NetworkInfo mobileInfo = null;
		NetworkInfo ethernetInfo = null;
		NetworkInfo wifiInfo = null;

        // Wi-Fi is tried first, then mobile, then Ethernet; the first branch that applies returns,
        // and null is returned when none does.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        // Devices without an Ethernet type may throw here; ethernetInfo then stays null and that
        // branch is skipped.
        try {
        	ethernetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        } catch (Exception e) {
        }
        
        if (wifiInfo.isConnected())
        {
        	
        	 	WifiManager myWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);  
	            WifiInfo myWifiInfo =  myWifiManager.getConnectionInfo();  
	            
	            DhcpInfo dhpcInfo = myWifiManager.getDhcpInfo();
	            int broadcast = (dhpcInfo.ipAddress & dhpcInfo.netmask) | ~dhpcInfo.netmask;
	            
	    	    byte[] quads = new byte[4];

	    	    for (int k = 0; k < 4; k++)
	    	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);


	    	    try {
					hercules_Common.BroadCastIP  = InetAddress.getByAddress(quads);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}  

	            return Formatter.formatIpAddress(myWifiInfo.getIpAddress());
        	
        }
			
		// Only the interfaces named ccmni0 or rmnet0 are accepted, and the first non-loopback IPv4
		// address on one of them is returned. If none matches, Ethernet is not tried and the
		// method returns null.
		if (mobileInfo != null && mobileInfo.isConnected())
		{
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// only the cellular interfaces ccmni0 and rmnet0
						if (((intf.getName().equals("ccmni0"))||(intf.getName().equals("rmnet0"))) && !inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
							for (InterfaceAddress i : intf.getInterfaceAddresses())
				            {
								if ( i.getBroadcast() != null) {
									// InetAddress.toString gives "/" followed by the literal when
									// no host name is set, so substring(1) leaves only the dotted
									// address.
									String tmp = i.getBroadcast().toString().substring(1);  
				            
									try {
										hercules_Common.BroadCastIP  = InetAddress.getByName(tmp);
									} catch (UnknownHostException e) {
										e.printStackTrace();
									}
				            	}
				            }
							return inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (SocketException ex) {
				return "ERROR Obtaining IP";
			}
		}
		else if (ethernetInfo != null && ethernetInfo.isAvailable())
		{
			// Uses isAvailable rather than isConnected and accepts any interface, returning the
			// first non-loopback IPv4 address found.
			try {
	             Enumeration<NetworkInterface> en = NetworkInterface
	                     .getNetworkInterfaces();
	             while (en.hasMoreElements()) {
	                 NetworkInterface intf = en.nextElement();
	                 Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	                 while (enumIpAddr.hasMoreElements()) {
	                     InetAddress inetAddress = enumIpAddr.nextElement();
	                     if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                    	 
	                    	 for (InterfaceAddress i : intf.getInterfaceAddresses())
				             {
	                    		 if ( i.getBroadcast() != null) {
	                    			 String tmp = i.getBroadcast().toString().substring(1);  
	                    			 try {
	                    				 hercules_Common.BroadCastIP  = InetAddress.getByName(tmp);
	                    			 } catch (UnknownHostException e) {
	                    				 e.printStackTrace();
	                    			 }
	                    		 }
				             }
	                         return inetAddress.getHostAddress().toString();
	                     }
	                 }
	             }
	         } catch (SocketException ex) {
	        	 return "ERROR Obtaining IP";
	         }
		}
		
        return null;
	}

	/**
	 * Shows the same version dialog as the info button and the menu item.
	 */
	public void onClick(View arg0) {
		bulideDialog(1);
	}
	
	muse_tcpListener tcpEar;

	/**
	 * Handles String messages from doLogin and the listener thread on the main thread. Text
	 * containing "Timeout" counts toward cmdTimeout, text containing "Disconnected" offers a
	 * return to muse_MainActivity, and anything else is a device reply: a login reply while
	 * isLogin is false, a command reply afterwards. Messages that arrive while the activity is
	 * finishing are dropped.
	 */
	public Handler tcpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;

			String str = (String) msg.obj;
			Log.i(TAG, "接收到的資料in tcpHandler str=" + str);
			// Counted only while cmdPending: starting from 0, the first notice makes cmdTimeout 1
			// and shows a toast; the second makes it 2, dismisses the dialog, stops the listener
			// and shows an alert whose OK ends the screen.
			if (str.contains("Timeout")) {
				if (cmdPending) {
					cmdTimeout++;
					if (cmdTimeout < 2)
					{
						showToast("Waiting for IOT Tools response ...");
					}
					else {
						if (dlg.isShowing()) 
						{
							dlg.dismiss();
						}
						if (tcpEar != null)
							tcpEar.interrupt();
						new AlertDialog.Builder(muse_adminActivity2.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setCancelable(false)
								.setMessage(getString(R.string.lblTimeout))
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Log.i("查timeout","查timeout7");
												finish();
											}
										}).show();
						showToast("Command timeout! IOT Tools disconnected.");
						isLogin = false;
					}
				}
			} else if (str.contains("Disconnected")) {
				if (!isFinishing()) {
					new AlertDialog.Builder(muse_adminActivity2.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(getString(R.string.cInformation))
					.setMessage(getString(R.string.Disconnected))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
				         		@Override
				         		public void onClick(DialogInterface dialog,
				         				int whichButton) {
				 					// Same return path as the back key: close the SDK, bring
				 					// muse_MainActivity to the top and finish.
				 					hercules_iHerculesTools.Close_UniTaskSDK();
									muse_MainActivity.isPressback = false;
									Intent intent = new Intent();
									intent.setClass(muse_adminActivity2.this , muse_MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									muse_adminActivity2.this.startActivity(intent);
									finish();
					         		}
				         	}).show();	
				}
			} else {
				// Any reply ends the wait, so later timeouts are ignored until cmdPending is set
				// again.
				cmdPending = false;
				Log.i(TAG," tcpHandler ,else Timeout,isLogin="+isLogin);
				if (isLogin == false) {
					// Login succeeds only when the reply contains this exact compact form; any
					// other reply while logged out is treated as a failed login.
					if (str
							.contains("<UniMSG><Result>OK</Result></UniMSG>")) {
						isLogin = true;
						if (dlg.isShowing()) 
						{
							dlg.dismiss();
						}
						// The action list is built only now, filtered by the athena_login and
						// hercules_login flags that doLogin set; the query that follows fills the
						// Hermes fields.
						changeActionList();

						sendEMEMsg(makeEMECmd("QUERY MRS ID"));
					} else {

						if (!isFinishing()) {	
							isLogin = false;
							String loginFail = getResources().getString(
									R.string.signInFail);
							failed_login = true;
							if (dlg.isShowing()) 
							{
								dlg.dismiss();
							}
							
							new AlertDialog.Builder(muse_adminActivity2.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(getString(R.string.cInformation))
							.setMessage(getString(R.string.sLoginFailed))
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
														DialogInterface dialog,
														int whichButton) {
						                    	finish();
											}
									}).show();
						}
					}
				} else {
					// Command replies are reduced to their Description text, or "Error" when it
					// cannot be read.
					res = getDescription(str);
					System.out.printf("Result: %s\n", res);
					aTimer_flip_isRunning = false;
					
					if (res.contains("QUERY MRS ID"))
					{
						// The description is split on '|': field 1 holds IDs split on ':' and
						// field 3 the enable flag. For "QUERY MRS ID|abc:dev:1|x|on", hermesid
						// becomes "abc", hermesdev "dev:1" with the remaining colon parts
						// rejoined, and hermesEnable "on".
						String tks[] = res.split("\\|");
						if (tks.length>1)
						{
							String ids[] = tks[1].split("\\:");
							if (ids.length==0)
							{
								hermesid = "";
								hermesdev = "";
							}
							if (ids.length>0)
								hermesid = ids[0];
							if (ids.length>1)
							{
								hermesdev = ids[1];
								for(int i=2;i<ids.length;i++)
									hermesdev += ":" + ids[i];
							}
						}
						if (tks.length>3)
						{
							hermesEnable = tks[3];
						}
					}
					
					// A reset reply ends the screen.
					if (res.contains("HARD RESET") || res.contains("SOFT RESET")) {
						finish();
					}
					// The listener is interrupted after each command reply; sendQuery starts a new
					// one when it finds none alive.
					tcpEar.interrupt();
				}
			}
		}
	};
	
	/**
	 * Starts a listener on admskt when none exists or the current one has ended, then sends the
	 * same query as after login.
	 */
	private Runnable sendQuery = new Runnable() {
		@Override
		public void run() {

			Log.i(TAG,"檢查sendQuery run");

			if(tcpEar == null || tcpEar.isAlive() != true )
			{
				tcpEar = new muse_tcpListener(admskt,tcpHandler,getApplicationContext());
				tcpEar.start();
			}
			sendEMEMsg(makeEMECmd("QUERY MRS ID"));	
				
		}// is run
	};//Runnable

	
	/**
	 * Rebuilds the action list from all_ActionStrings, numbering each item by its array index,
	 * then removes items by number: 3, 10, 11, 12 and 13 when the Hercules login failed, and 8 and
	 * 9 when athena_login is false. A default locale with country TW and language zh gets the _TW
	 * strings.
	 */
	private void changeActionList()
	{
		Log.i("檢查", "changeActionList");
		
		m_lstActionItem.clear();
		Locale l = Locale.getDefault();
		
		if (l.getCountry().equalsIgnoreCase("tw"))
		{
			if (l.getLanguage().equalsIgnoreCase("zh"))
			{
				// Loops run to actions.length, so icons, details and the _TW arrays must be at
				// least that long.
				for (int i=0;i<all_ActionStrings.actions.length;i++)
				{
					all_activityItem itemFolder = new all_activityItem(all_ActionStrings.icons[i],
							all_ActionStrings.actions_TW[i], all_ActionStrings.icons[i],
							all_ActionStrings.actions_TW[i], all_ActionStrings.details_TW[i],false,i);//new item
														
					m_lstActionItem.add(itemFolder);
				}
			}
			else
			{
					for (int i=0;i<all_ActionStrings.actions.length;i++)
					{
						all_activityItem itemFolder = new all_activityItem(all_ActionStrings.icons[i],
								all_ActionStrings.actions[i], all_ActionStrings.icons[i],
								all_ActionStrings.actions[i], all_ActionStrings.details[i],false,i);//new item
																
						m_lstActionItem.add(itemFolder);
					}
			}
		}
		else
		{
				for (int i=0;i<all_ActionStrings.actions.length;i++)
				{
					all_activityItem itemFolder = new all_activityItem(all_ActionStrings.icons[i],
							all_ActionStrings.actions[i], all_ActionStrings.icons[i],
							all_ActionStrings.actions[i], all_ActionStrings.details[i],false,i);//new item
															
					m_lstActionItem.add(itemFolder);
				}
		}
		
		Log.d("Hercules登入 ", "hercules_login="+hercules_login);
		if (hercules_login==false)
		{
			for (int i=0;i<m_lstActionItem.size();i++)
			{
				if (m_lstActionItem.get(i).getNo()==10 || m_lstActionItem.get(i).getNo()==11
						 || m_lstActionItem.get(i).getNo()==12 || m_lstActionItem.get(i).getNo()==13
						 || m_lstActionItem.get(i).getNo()==3)
				{
					// Stepping i back after a removal revisits the index the next item has moved
					// into: removing at 3 shifts item 4 to index 3, and i-- followed by i++ checks
					// it.
					m_lstActionItem.remove(i);
					i--;
				}
			}
			
		}
		else
		{
			// With the Hercules login in place, the SDK info is reloaded as in load_Hercules_info,
			// without the device list and channel count.
			hercules_iHerculesTools.LOAD_GATEWAY_NAME();
			hercules_iHerculesTools.LOAD_DEVICE_TYPE();
			
			hercules_iHerculesTools.LOAD_IP_INFO();
			
			hercules_iHerculesTools.GET_TYPE();
			
			hercules_iHerculesTools.LOAD_HERMES_LOGIN_STATE();
			
			if(hercules_iHerculesTools.GET_SERVER_TYPE().size() == 0)
			{
				Log.e("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				hercules_iHerculesTools.ReConnect();
			}
		}
		Log.d("athena登入 ", "athena_login="+athena_login);
		if (athena_login==false)
		{
			
			for (int i=0;i<m_lstActionItem.size();i++)
			{
				if (m_lstActionItem.get(i).getNo()==8 || m_lstActionItem.get(i).getNo()==9 )
				{
					m_lstActionItem.remove(i);
					i--;
				}
			}
			
		}
		
		// Tells the list view to redraw from the rebuilt list; this touches views, so the method
		// must run on the main thread.
		m_ActionList.notifyDataSetChanged();
	}
}
