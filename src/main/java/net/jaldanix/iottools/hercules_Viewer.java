/*
 * Shows a live camera stream with up to four channel buttons, pause/resume, a mute toggle and
 * three status lights. onResume calls Play(1), which creates and configures an SDK instance
 * through hercules_iHerculesTools using the login values copied from hercules_Common, then starts
 * the video. The overridden SimpleDraw and SimpleAudio take frame bytes and PCM samples: frames
 * are scaled and centred onto the SurfaceView, and samples are written to an AudioTrack. Channel
 * clicks that come within two seconds of the previous one are deferred through TimerThread and
 * timehandler, so only the last channel clicked is played. A java.util.Timer drives
 * doActionHandler to refresh the lights, and a TCP listener thread posts server replies to
 * tcpHandler. The Back key or onPause releases the instance, locks and audio, then finishes.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_DeviceInfo;
import net.jaldanix.herculestools.hercules_GeneralSetting;
import net.jaldanix.herculestools.hercules_RsPlayer;
import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class hercules_Viewer extends hercules_Viewer2
{
	// server description of the last TCP message
	public  static String  	   res;
	/**
	 * Login values copied from hercules_Common in onCreate; Play passes them to Set_Hercules when
	 * it creates a new SDK instance.
	 */
	public  String             m_strUserID;
	public  String             m_strUserPwd;
	public  String             m_strIP;
	public  String             m_strPort;
	private boolean            m_bPauseClick = false; // set when PAUSE was clicked
	/**
	 * Static count of consecutive ticks on which the video status was not 1; the light stays green
	 * until this reaches 3. Being static, it is shared by every instance of this activity.
	 */
	private static int         Count = 0;
	/**
	 * Static tick counter that runs from 0 to 7; the audio and DDS lights are refreshed when it
	 * reaches 7.
	 */
	private static int         iCount = 0;
	public  String tag  = "iVIEWER_ACT";	
	public  String tag1  = "OTHER";	
    /**
     * Only when true does Play call Set_Hercules on a new instance; onCreate always sets it to
     * true.
     */
    public  boolean m_bViaIP = true;
    public int      MAX_DEVICE = 4;
	/**
	 * Also read by doActionHandler, where 0 forces the video light gray whatever the SDK reports.
	 */
	public int 		nPauseResume_IS  = 1; //0 Pause state;1 Resume state
	/**
	 * Threshold for the item value in func_ndkCB at which the viewer closes itself.
	 */
	public int 		MAX_RECONNECT = 3;
	Matrix matrix = new Matrix();
	// UI References
	private SurfaceHolder m_holder;
	/**
	 * Wraps the surface holder and carries the SDK instance handle in mSDKInstance; Play treats a
	 * negative handle as meaning no instance exists yet.
	 */
	hercules_RsPlayer m_VideoSurfHolder;
	SurfaceView m_VideoSurface;
	/**
	 * Both locks are acquired in onCreate and released in ReleaseResource.
	 */
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private Button m_btnPause, m_btnResume;
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	private TextView  camera_title;
	/**
	 * Indexed by channel tag minus one, so tag "1" reads element 0.
	 */
	private ArrayList<hercules_DeviceInfo> chDeviceInfos;
	private Button m_btnCh1, m_btnCh2, m_btnCh3, m_btnCh4;
	/**
	 * Status lights for video, DDS and audio, coloured by swapping background drawables.
	 */
	private Button videoRGG ,ddsRGG ,audioRGG; 
	byte[] mPixel = null;
	AudioTrack m_Audio;
	/**
	 * Toggled by tapping the surface, but only after a frame has set m_nWidth and m_nHeight.
	 */
	boolean m_bFullscreen = false;
	ByteBuffer mByteBuffer = null;
	/**
	 * RGB_565 bitmap reused for every frame and recreated only when the frame size changes.
	 */
	Bitmap mBitmap = null;
	int m_nWidth, m_nHeight, oldX, oldY, oldWidth, oldHeight;
	/**
	 * True once Play has started a stream; SimpleDraw draws nothing while it is false.
	 */
	public boolean m_bPlay = false;
	/**
	 * Picks the start mode passed to Start_Video: the first start of this activity uses a
	 * different mode from later restarts.
	 */
	public boolean m_bFirstTimePlay = true;
	public String  m_strTextInfo = "";
	/**
	 * Lifecycle flags: onPause, onStop and onKeyDown read them to decide whether resources were
	 * already released or the process should be killed.
	 */
	public boolean isBACKPressed = false;
	public boolean isHOMEPressed = false;
	public boolean isSettingPressed = false;
	/**
	 * Channel currently playing; InitialPlaySwitch restarts the stream only when asked for a
	 * different one.
	 */
	public int m_nPrevCHClick = 1;
	private int m_nOrientation = -1;
	/**
	 * The channel button now drawn as pressed; onResume sets it to Ch1 before any click can read
	 * it.
	 */
	private Button m_tempBtnCh; 
	private Button btn_soundCoutrol;
	private ProgressDialog progDialog;
	/**
	 * Countdown thread for deferred channel switches; it is created unstarted in onCreate so
	 * getStateTimer can be read before the first countdown.
	 */
	private TimerThread m_timerThread;
	/**
	 * Click timestamps in milliseconds; m_nFreqClick holds their gap in whole seconds.
	 */
	private long m_nPrevClick = 0;
	private long m_nNextClick = 0;
	private int m_nFreqClick = 0;
	/**
	 * Tag of the most recently clicked channel, played when a deferred countdown ends.
	 */
	private String nLastClickCh = "0";
	private boolean m_bOpenQueue = true;
	private SharedPreferences prefs;
	private boolean isMute; //control audio mute
	private String LoginMsg;
	private Bundle bundle;
	/**
	 * Listener thread on muse_adminActivity2.admskt that posts server replies to tcpHandler; it is
	 * interrupted and joined in onDestroy.
	 */
	muse_tcpListener tcpEar1;
	private String m_retMsg;
	private Queue<hercules_Viewer.DrawContent> m_queue = new LinkedList<hercules_Viewer.DrawContent>();
	/**
	 * Single holder reused for every frame, so it describes only the most recent frame.
	 */
	private hercules_Viewer.DrawContent m_oDraw = new hercules_Viewer.DrawContent();
	 // 0：LEDC_UNKNOW_STATUS.; 1：LEDC_ACTIVITY_EXISTS; 2：LEDC_NO_ACTIVITY_EXIST;
	private int videoLightStatus = 0; 
	/**
	 * Drives the status lights; after cancel() in onKeyDown or onDestroy it cannot be scheduled
	 * again.
	 */
	private Timer _timer = new Timer();
	
	
	/* Handler: TimerTask()
	* Deal:    update the video light on every tick,
	*          the audio and DDS lights on every 8th tick
	*/
	Handler doActionHandler = new Handler(){
		// The handler is built while the activity is constructed on the main thread, so messages
		// posted from the timer thread are handled where views may be changed.
		@Override
		public void handleMessage(Message msg){
			 super.handleMessage(msg); 
			   	 // Codes follow the comment on videoLightStatus, where 1 means the video activity
			   	 // exists.
			   	 videoLightStatus = hercules_iHerculesTools.Check_Video_Status(m_VideoSurfHolder.mSDKInstance);
				 Log.i("mira 問題" , "videoLightStatus=" + videoLightStatus + ",nPauseResume_IS=" + nPauseResume_IS);
			 	  if (nPauseResume_IS == 0) //pause	
			 	  {	  
			 		 videoRGG.setBackgroundResource(R.drawable.gray);
			 	  }
			 	  else if (videoLightStatus == 1) //resume and video present
			 	  {	  
					 videoRGG.setBackgroundResource(R.drawable.green);
					 Count = 0;	//reset counter
    	      	  }
    	      	  else if (videoLightStatus != 1 && Count < 3)
    	      	  {	  
    	      		 // Grace period against brief drops: with status 0 on successive ticks, Count
    	      		 // goes 0→1, 1→2, 2→3 with the light kept green, and the fourth tick turns it
    	      		 // red.
    	      		 Count = Count + 1;
    	      		 //avoid broken pic -> jump status
    	      		 videoRGG.setBackgroundResource(R.drawable.green);
        		  }
			 	  else
			 	  {
			 		 videoRGG.setBackgroundResource(R.drawable.red);
			 	  }

				 // Ticks 0 to 6 only increment, and the seventh refreshes and resets, so at the
				 // 999 ms period the audio and DDS lights refresh about every 8 seconds.
				 if (iCount == 7){
					 hercules_iHerculesTools.LOAD_HERMES_LOGIN_STATE();
					 hercules_iHerculesTools.LOAD_GATEWAY_NAME();
					 if (hercules_iHerculesTools.GET_GENERAL_INFO().size() != 0)
					 {
						 // Only the first general-setting entry is read; Audio "0" means gray and
						 // any other value green.
						 if (((hercules_GeneralSetting) hercules_iHerculesTools.GET_GENERAL_INFO().get(0)).Audio.toString().equals("0"))
						 {
							 audioRGG.setBackgroundResource(R.drawable.gray);
						 }
						 else
						 {
							 audioRGG.setBackgroundResource(R.drawable.green);
						 }
					 }
					 // DDS Online or Offline
					 if (hercules_iHerculesTools.Get_HermesLoginState().equals("0")){
						 ddsRGG.setBackgroundResource(R.drawable.gray);
					 }else if (hercules_iHerculesTools.Get_HermesLoginState().equals("2")){
						 ddsRGG.setBackgroundResource(R.drawable.green);
					 }else if (hercules_iHerculesTools.Get_HermesLoginState().equals("4")){
						 ddsRGG.setBackgroundResource(R.drawable.red);
					 }else if (hercules_iHerculesTools.Get_HermesLoginState().equals("3")){
						 ddsRGG.setBackgroundResource(R.drawable.orange);
					 }
					  iCount = 0;
				 }
				 else
				 {
				  	  iCount = iCount + 1;
				 }
		}  	 
	};
	
	/**
	 * The TimerTask runs on the Timer's own thread, so it only posts a message; the first tick
	 * comes after 777 ms and then one every 999 ms.
	 */
	private void setTimerTask(){		
		 _timer.schedule(new TimerTask(){		  
		  		public void run(){		   			
		   			Message message = new Message();		   	

		   			message.what = 1;		   
		   			doActionHandler.sendMessage(message);		   
		  		}
		 }, 777, 999);
	}
	
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hercules_activity_viewer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//Button : left Surface : right 
       

        m_VideoSurface = (SurfaceView) findViewById(R.id.surfaceView1);

        m_btnPause = (Button) findViewById(R.id.button1);
        m_btnResume = (Button) findViewById(R.id.button2);
        m_btnPause.setOnClickListener(ClickEvent);
        m_btnResume.setOnClickListener(ClickEvent);

        m_btnCh1 = (Button) findViewById(R.id.Ch1);
        m_btnCh2 = (Button) findViewById(R.id.Ch2);
        m_btnCh3 = (Button) findViewById(R.id.Ch3);
        m_btnCh4 = (Button) findViewById(R.id.Ch4);
        
        videoRGG = (Button) findViewById(R.id.Video);
        ddsRGG = (Button) findViewById(R.id.DDS);
        audioRGG = (Button) findViewById(R.id.Voice);

		m_strUserID = hercules_Common.loginID;
        m_strUserPwd = hercules_Common.loginPwd;
        m_strIP = hercules_Common.loginIP;
        m_strPort = hercules_Common.loginPort;
        m_bViaIP = true; 

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Both locks are reference counted, so each acquire here is matched by exactly one release
        // in ReleaseResource.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MainActivity WakeLock");

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE); 
	    mWifiLock = wm.createWifiLock("viewer WifiLock");

        mWakeLock.setReferenceCounted(true);
        mWifiLock.setReferenceCounted(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWakeLock.acquire();
        mWifiLock.acquire();
        m_VideoSurface.requestFocus();
		hercules_iHerculesTools.Init_UniMediaSDK(this);

		// get total channel number
	    hercules_Common.m_nTotalChannels = hercules_iHerculesTools.Get_TotalChannelNumber();
	    
		
        m_holder = m_VideoSurface.getHolder();        
        // The player starts with no SDK instance; Play creates one on first use.
        m_VideoSurfHolder = new hercules_RsPlayer(m_holder, -1);
        oldX = 0;
        oldY = 0;
        oldWidth = m_VideoSurface.getWidth();
        oldHeight = m_VideoSurface.getHeight();        
        m_VideoSurface.setOnClickListener(ClickListener);
        // Streaming AudioTrack at 44100 Hz, mono, 16-bit, with the minimum buffer; SimpleAudio
        // resets the playback rate for each chunk it writes.
        int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_Audio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        
        btn_titleback1 = (ImageView) findViewById(R.id.titleback1);
        btn_titleback1.setOnClickListener(ClickListener);
        btn_titleback2 = (ImageView) findViewById(R.id.titleback2);
        btn_titleback2.setOnClickListener(ClickListener);
        camera_title = (TextView) findViewById(R.id.camera_title);
        /******************************************************
         * Func:	GET DEVICE INFO AND SHOW
         ******************************************************/       
        hercules_iHerculesTools.GET_TYPE();
        // Loads the device list that onChannelClick uses for the camera title.
        hercules_iHerculesTools.LOAD_DEVICE();
        chDeviceInfos = hercules_iHerculesTools.GET_DEVICE_INFO();
        
        /******************************************************
         * Func:	 change the UI
         ******************************************************/
        
        // 先取得SP內的mute值
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
				.getInstance(prefs);
		// The mute choice is kept in the credential store, so it survives restarts of the viewer.
		isMute = credentialStore.getMute();
		Log.i("mira 問題", "isMute " + isMute);
		btn_soundCoutrol = (Button)findViewById(R.id.AudioSound);
		
        btn_soundCoutrol.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Unmuting flushes the track first, so samples queued while paused are
					// discarded instead of being played late.
					if(isMute){
						btn_soundCoutrol.setBackgroundResource(R.drawable.but_soundon);
						isMute = false;
						credentialStore.setMute(isMute);
						// 開啟音效
	                    m_Audio.flush();
	                    m_Audio.play();
	                    
	                    new AlertDialog.Builder(hercules_Viewer.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.cInformation)
                        .setMessage(R.string.lblAudioReminder)
                        .setPositiveButton(R.string.cOK, null)
                        .show();
						
					}
					else{
						btn_soundCoutrol.setBackgroundResource(R.drawable.but_soundoff);
						isMute = true;
						credentialStore.setMute(isMute);
						// 關閉音效
						m_Audio.pause();
					}
				}
			});
			// Applies the stored mute state to the button and the track before any audio arrives.
			if (isMute) {
				btn_soundCoutrol.setBackgroundResource(R.drawable.but_soundoff);
				m_Audio.pause();
			}
			else {
				btn_soundCoutrol.setBackgroundResource(R.drawable.but_soundon);
				m_Audio.play();
			}
			
			// Created but not started; its state defaults to DONE (0), so the first rapid click
			// may start a countdown.
			m_timerThread= new TimerThread(timehandler);
			
		/*******************************************************  
		 *			DDS Online or Offline
		 *******************************************************/
		
		String state = hercules_iHerculesTools.Get_HermesLoginState();
		// Initial DDS light from the login state; codes other than 0 to 3 leave the default
		// background.
		if ( state.equals("0")){
			ddsRGG.setBackgroundResource(R.drawable.red);
		}else if ( state.equals("1")){
			ddsRGG.setBackgroundResource(R.drawable.green);
		}else if ( state.equals("2")){
			ddsRGG.setBackgroundResource(R.drawable.gray);
		}else if ( state.equals("3")){
			ddsRGG.setBackgroundResource(R.drawable.orange);
		}
		/** Set Timer 現在狀態 **/
		setTimerTask();
		/*TCP Listen*/
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
		// Started last, after tcpHandler and the views it uses already exist.
		tcpEar1.start();			
		
    }
	/**
	 * Button tags hold 1-based channel numbers: tag "3" reads chDeviceInfos.get(2) for the title
	 * and, if not deferred, plays channel 3.
	 */
	@Override
	public void onChannelClick(View v)
	{
		// 用tag得知曾按過的Ch
		int channel_tag = Integer.valueOf(v.getTag().toString()); 		
		Log.d("ViewACT", "DeviceInfos size = " + chDeviceInfos.size());
		
		if(chDeviceInfos.size() > 0){
			String camera_nameString = chDeviceInfos.get(channel_tag -1).DeviceName;
			camera_title.setText(camera_nameString);
		}
		else{
			camera_title.setText(R.string.lblnocamera);
		}
		
		m_nNextClick = System.currentTimeMillis(); //使用者此次點擊的時間
		// Only a click on a different button moves the highlight and records nLastClickCh;
		// clicking the highlighted one again just re-times the click.
		if (m_tempBtnCh.getId() != v.getId())
		{
			if (m_tempBtnCh != null)
			{
				m_tempBtnCh.setBackgroundResource(R.drawable.btnch); //切換前的ch底色不變
			}
			m_tempBtnCh = (Button) findViewById(v.getId()); //紀錄此次點擊按鈕
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed); //點擊所在的充換台按鈕變色
			
			String szChNumber = v.getTag().toString(); //取得此次點擊的channel number	
			nLastClickCh = szChNumber;
		}
		
		// The millisecond gap is truncated to whole seconds: clicks 1500 ms apart give 1 and are
		// deferred, 2500 ms apart give 2 and switch at once. onResume sets m_nPrevClick, so a
		// click within 2 s of resuming is also deferred.
		m_nFreqClick = (int) (m_nNextClick - m_nPrevClick)/1000; //!故意把它變成秒
		m_nPrevClick = m_nNextClick; //紀錄上一次點擊的時間
		if (m_nFreqClick == 0 || m_nFreqClick < 2 ){  //頻繁點擊（2秒內）
			// 如果在指定時間內重複點擊，則執行
			if (m_timerThread.getStateTimer() == 0){
				if (m_timerThread != null && m_timerThread.isAlive()) {
					m_timerThread.stop();
					m_timerThread = null;
				}
				m_timerThread = new TimerThread(timehandler);
				// State must be set before start(), because run reads it only once when it begins.
				m_timerThread.setState(1);
				m_timerThread.start();
			}	
			return;
		}else{	
            // Tags below 1 are clamped to channel 1.
            int nNumber = Integer.parseInt(v.getTag().toString());
            if (nNumber < 1) nNumber = 1;
			InitialPlaySwitch(nNumber);
		}
	}
    private View.OnClickListener ClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == m_VideoSurface)
            {
                // Fullscreen toggles only once a frame has arrived.
                if (m_nHeight > 0 && m_nWidth > 0)
                    m_bFullscreen = !m_bFullscreen;
            }
            else if(v == btn_titleback1 || v == btn_titleback2)
            {
                // Either title-bar back image closes the activity, which runs onPause and so
                // ReleaseResource.
                finish();
            }
        }
    };

    //點擊暫停播放
    private View.OnClickListener ClickEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Opaque ARGB colours: white for enabled buttons and dark gray for disabled ones.
        	final int nWhite = 0xFFFFFFFF;
        	final int nDKGray = 0xFF444444;
        	
        	if (v == m_btnPause)
        	{
                ControlVideo(0);  //Pause Video
                // Pause and Resume enable each other, so only one of them can be clicked at a
                // time.
                m_bPauseClick = true;
                m_btnPause.setEnabled(false);
                m_btnPause.setTextColor(nDKGray);
                m_btnResume.setEnabled(true);
                m_btnResume.setTextColor(nWhite);
        	}
        	else
        	{
                ControlVideo(1); //Resume Video
                m_bPauseClick = false;
                m_btnResume.setEnabled(false);
                m_btnResume.setTextColor(nDKGray);
                m_btnPause.setEnabled(true);
                m_btnPause.setTextColor(nWhite);

        	}
        }
    };
    
    //Thread專用來計時與重新連接
	final Handler timehandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// TimerThread always sends -1, so every message it posts leads to a switch.
			int total = msg.getData().getInt("total");
			
			if (total <= 0){
				// Resetting to DONE lets the next rapid click start a new countdown.
				m_timerThread.setState(0);
				m_timerThread.interrupt();
	                int nNumber = Integer.parseInt(nLastClickCh); 
	                // Non-positive channel numbers fall back to channel 1.
	                if (nNumber <= 0) nNumber = 1;
					InitialPlaySwitch(nNumber);
			}
		}
	};
   
	// Shows an alert when the server connection is lost
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			if (!isFinishing()) {
				String str = (String) message.obj;
				Log.i("Hercules_Viewer","str = " + str);
				// check server description
				res = getDescription(str);
				// Replies with these markers are ignored; only a raw reply containing
				// "Disconnected" shows the dialog.
				if (res.contains("QUERY MRS ID") || str.contains("Timeout") || str.contains("OK")
						|| str.contains("NG") ) { // these replies do not report a lost connection
					
				}else{
					if (str.contains("Disconnected")) {
						if (!isFinishing()) {
							// The dialog cannot be cancelled, so the user must tap OK, which stops
							// the listener and returns to muse_MainActivity.
							new AlertDialog.Builder(hercules_Viewer.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(getString(R.string.cInformation))
							.setMessage(getString(R.string.Disconnected))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
										if(tcpEar1 != null && tcpEar1.isAlive()){
											tcpEar1.interrupt();
											}
											Intent intent = new Intent(hercules_Viewer.this, muse_MainActivity.class);
											// CLEAR_TOP with SINGLE_TOP reuses an existing
											// muse_MainActivity and removes the activities above
											// it, including this viewer.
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
	};
    
    /**
     * Enables the first N channel buttons: with two channels, Ch1 and Ch2 are white and usable
     * while Ch3 and Ch4 are gray and unfocusable.
     */
    @Override
    public void SettingUI()
    {
        final int nWhite = 0xFFFFFFFF;
        final int nDKGray = 0xFF444444;

        //-----------------------------Init channel UI--------------------------------
        if (hercules_Common.m_nTotalChannels > 0)
        {
            m_btnCh1.setEnabled(true);
            m_btnCh1.setTextColor(nWhite);
            m_btnCh1.setFocusable(true);
        }
        else
        {
        	m_btnCh1.setEnabled(false); 
        	m_btnCh1.setTextColor(nDKGray); 
        	m_btnCh1.setFocusable(false); 
        }

        if (hercules_Common.m_nTotalChannels > 1)
        {
            m_btnCh2.setEnabled(true);
            m_btnCh2.setTextColor(nWhite);
            m_btnCh2.setFocusable(true);
        }
        else
        {
        	m_btnCh2.setEnabled(false); 
        	m_btnCh2.setTextColor(nDKGray); 
        	m_btnCh2.setFocusable(false); 
        }

        if (hercules_Common.m_nTotalChannels > 2)
        {
            m_btnCh3.setEnabled(true);
            m_btnCh3.setTextColor(nWhite);
            m_btnCh3.setFocusable(true);
        }
        else
        {
        	m_btnCh3.setEnabled(false); 
        	m_btnCh3.setTextColor(nDKGray); 
        	m_btnCh3.setFocusable(false); 
        }
        if (hercules_Common.m_nTotalChannels > 3)
        {
            m_btnCh4.setEnabled(true);
            m_btnCh4.setTextColor(nWhite);
            m_btnCh4.setFocusable(true);
        }
        else
        {
        	m_btnCh4.setEnabled(false); 
        	m_btnCh4.setTextColor(nDKGray); 
        	m_btnCh4.setFocusable(false); 
        }
        //-------------------------Pause Resume-----------------------------------
        m_btnResume.setEnabled(false);
        m_btnResume.setTextColor(nDKGray);
        m_btnPause.setEnabled(true);
        m_btnPause.setTextColor(nWhite);
    }

    /**
     * While playing, a different channel clears the surface, hides it, sleeps the calling thread
     * for one second, re-attaches the holder and clears m_bPlay so Play runs its start path. The
     * same channel does nothing; when not playing, the channel is only recorded and the surface
     * hidden.
     */
    @Override
    public void InitialPlaySwitch(final int Channel)
    {
        if (m_bPlay == true)
        {
            if (Channel != m_nPrevCHClick)
            {
            	m_nPrevCHClick = Channel;
            	m_VideoSurface.destroyDrawingCache();
            	Canvas canvas = m_VideoSurfHolder.lockCanvas(null);
            	// Colour 0 is fully transparent, wiping the last frame before the surface is
            	// hidden.
            	canvas.drawColor(0);
            	m_VideoSurfHolder.unlockCanvasAndPost(canvas);

            	m_VideoSurface.setVisibility(View.INVISIBLE);
            	try {
            		Thread.sleep(1000);
            		m_holder = m_VideoSurface.getHolder();
            		m_VideoSurfHolder.mSurfHolder = m_holder;
            		m_bPlay = false;
            		Play(Channel);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            	
                    m_VideoSurface.setVisibility(View.VISIBLE);
            }
        }
        else
        {
        	m_nPrevCHClick = Channel;
        	m_VideoSurface.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An SDK instance is created only while mSDKInstance is negative, so the same instance is
     * reused across channel switches until ReleaseResource deletes it.
     */
    private void Play(int Channel) {
    	if (progDialog != null && progDialog.isShowing())
			progDialog.dismiss();

		Log.i("MY Q", "m_bPlay=" + m_bPlay);

		if (m_bPlay == false)	//初始化裝置
		{
			if (m_VideoSurfHolder.mSDKInstance < 0) {
				int nInstance = hercules_iHerculesTools.New_Instance();
				// If instance creation fails, m_bPlay stays false and nothing is started.
				if (nInstance < 0)
					return;
				m_VideoSurfHolder.mSDKInstance = nInstance;

				Integer.parseInt(getString(R.string.sysDirServerPort));

				Log.i("MY Q", "m_strIP=" + m_strIP + "m_strUserID=" + m_strUserID);

				if (m_bViaIP == true) {
					hercules_iHerculesTools.Set_Hercules(m_VideoSurfHolder.mSDKInstance, 2, m_strIP, Integer.parseInt(m_strPort), m_strUserID,
							m_strUserPwd);
				}
			}

			if (m_bFirstTimePlay) {
				// Start modes 1 and 3 are passed through unchanged to the SDK.
				hercules_iHerculesTools.Start_Video(m_VideoSurfHolder.mSDKInstance, Integer.toString(Channel), 1);
				m_bFirstTimePlay = false;
			}
			else{
				hercules_iHerculesTools.Start_Video(m_VideoSurfHolder.mSDKInstance, Integer.toString(Channel), 3);
				nPauseResume_IS = 1 ;
				// The simulated Resume click runs ClickEvent's resume branch, so a restart after a
				// pause shows video and buttons in the resumed state.
				m_btnResume.performClick();
			}
			
			try {
				Thread.sleep(777);
				byte[] tmp = new byte[m_W * m_H];
				Arrays.fill(tmp, (byte)0);
				SimpleDraw(1, tmp, m_W, m_H);   // clear the screen
				System.gc();			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			
			// Set only after the start path, so frames arriving earlier are ignored by SimpleDraw.
			m_bPlay = true;

		} else
			InitialPlaySwitch(Channel);
	}

    
    @Override
    public void SimpleAudio(final int nSDKInstance, byte[] bBuffer, int size, int nBitRate, int nBitPerSample, int nSampleRate)
    {
        // The playback rate is set from each chunk's sample rate before its bytes are written to
        // the stream.
        m_Audio.setPlaybackRate(nSampleRate);
        m_Audio.write(bBuffer, 0, size);
    }
    @Override
    public void func_ndkCB(final int nSDKInstance, int item)
    {
    	// Once the SDK reports MAX_RECONNECT or more, the viewer closes as if Back was pressed,
    	// once: isHOMEPressed tells that its resources are already released, as in onPause.
    	if (item >= MAX_RECONNECT && !isHOMEPressed)
    	{
            // Passing a null event is harmless because onKeyDown here never reads it.
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
    	}
    }
	/**
	 * Holds the most recent frame buffer and its size.
	 */
	public class DrawContent
	{
		ByteBuffer _byBuffer;
		int _w = 0;
		int _h = 0;
	};
	
    /**
     * Instance and size of the last frame passed to SimpleDraw; Play uses m_W and m_H to size its
     * blank frame.
     */
    int m_INST, m_W, m_H;
    /**
     * Frames that fit the surface are centred unscaled; larger ones are scaled by the smaller of
     * the two ratios. E.g. 640x480 on 1280x720 gives left 320, top 120; 1920x1200 gives ratios
     * 0.667 and 0.6, so 0.6 yields 1152x720 at left 64, top 0. rgb must hold at least
     * w_Src*h_Src*2 bytes, since the bitmap is RGB_565.
     */
    @Override
    public void SimpleDraw(final int nSDKInstance, byte[] rgb, int w_Src, int h_Src)
    {
        if(m_bPlay)
        {
            m_INST = nSDKInstance; m_W = w_Src; m_H = h_Src;
            // wrap shares the caller's array without copying, so the frame must not be changed
            // until this call returns.
            m_oDraw._byBuffer = ByteBuffer.wrap(rgb);
            m_oDraw._w = w_Src;	m_oDraw._h = h_Src;
            
            // the bitmap is recreated only when the frame size changes
            if (m_nWidth != w_Src || m_nHeight != h_Src)
            {
                m_nWidth  = w_Src;
                m_nHeight = h_Src;
                if (mBitmap != null && !mBitmap.isRecycled())
                    mBitmap.recycle();
                mBitmap = Bitmap.createBitmap(w_Src, h_Src, Bitmap.Config.RGB_565);
            }
            int w_VideoSurface = w_Src;
            int h_VideoSurface = h_Src;
            int surfaceWidth = m_VideoSurface.getWidth();
            int surfaceHeight = m_VideoSurface.getHeight();
            int left, top;
            
           
            if (w_Src <= surfaceWidth && h_Src <= surfaceHeight)
            {
                left = (surfaceWidth - w_Src) / 2;
                top = (surfaceHeight - h_Src) / 2;
            }
            else
            {
                float w_ratio = (float)surfaceWidth / w_Src;
                float h_ratio = (float)surfaceHeight / h_Src;
                if (w_ratio >= h_ratio)
                {
                    w_VideoSurface = (int)(w_Src * h_ratio);
                    h_VideoSurface = (int)(h_Src * h_ratio);
                }
                else
                {
                    w_VideoSurface = (int)(w_Src * w_ratio);
                    h_VideoSurface = (int)(h_Src * w_ratio);
                }

                left = (surfaceWidth - w_VideoSurface) / 2;
                top = (surfaceHeight - h_VideoSurface) / 2;
            }
	        
            Rect dst = new Rect(left, top, w_VideoSurface + left, h_VideoSurface + top);
            Rect src = new Rect(0, 0, w_Src, h_Src);
            Rect old = new Rect(0, 0, surfaceWidth, surfaceHeight);
            // Locks the whole surface so the black fill below also covers the letterbox bars left
            // by the previous frame.
            Canvas canvas = m_VideoSurfHolder.lockCanvas(old);
            if (canvas != null)
            {
                Paint p = new Paint();
                p.setColor(Color.BLACK);	// black background
                p.setAntiAlias(true);
                canvas.drawRect(0, 0, surfaceWidth, surfaceHeight, p);
                canvas.save();

				// Rewinding makes each copy start at byte 0 of the frame.
				m_oDraw._byBuffer.rewind();
				mBitmap.copyPixelsFromBuffer(m_oDraw._byBuffer);
                
                if (mBitmap != null)
	            {
	            	if (m_bFullscreen)
	            	{
	            	   // A matrix-transformed copy of the frame is drawn into the same dst
	            	   // rectangle.
	            	   Bitmap bmp = gerZoomRotateBitmap(mBitmap, w_Src, h_Src, 0);                       	            
                       canvas.drawBitmap(bmp, src, dst, null);
	            	}
	            	else
	            		canvas.drawBitmap(mBitmap, src, dst, null);
		        }
                oldX = left;
                oldY = top;
                oldWidth = w_VideoSurface;
                oldHeight = h_VideoSurface;                
                canvas.restore();
                m_VideoSurfHolder.unlockCanvasAndPost(canvas);
            }
        }
	}
	
	/**
	 * Scales uniformly by the smaller ratio so the result fits inside newWidth×newheight: 640x480
	 * to 320x320 gives 0.5 and 0.667, so 0.5 yields 320x240. It then rotates by the given degrees.
	 */
	private Bitmap gerZoomRotateBitmap(Bitmap bmpOrg, int newWidth, int newheight, int rotate)
	{
	    int width = bmpOrg.getWidth();
	    int height = bmpOrg.getHeight();

	    //计算缩放比例
	    float sw = ((float) newWidth) / width;
	    float sh = ((float) newheight) / height;

	    Matrix matrix = new Matrix();
	    if (sw >= sh) 
	    {
	    	//缩放：按比例中小边缩放 保持生成的图片完整（空白区域为默认色或透明）
	    	matrix.postScale(sh, sh);
	    }
	    else
	    {
	    	matrix.postScale(sw, sw);
	    }
	    
	    //旋转角度
	    matrix.postRotate(rotate);
	    
	    //createBitmap有个判断是如果sw==sh==1且degrees==0则返回的图片还是原来的
	    //这里调用来改变图像的颜色模式
	    Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0,width,  height, matrix, true);
	    return resizeBitmap;
	}

    @Override
    void ClearDraw()
    {
        // Fills the surface black, used when playback is released.
        Canvas canvas = m_VideoSurfHolder.lockCanvas(null);
        canvas.drawColor(Color.BLACK);
        m_VideoSurfHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * 0 pauses and any other value resumes; the value is kept in nPauseResume_IS for the timer
     * handler.
     */
    private void ControlVideo(int nPauseResume)
    {
        if (nPauseResume == 0)
        {	
            nPauseResume_IS = nPauseResume ;
            hercules_iHerculesTools.Pause_Video(m_VideoSurfHolder.mSDKInstance);
            videoRGG.setBackgroundResource(R.drawable.gray);
        }
        else
        {
            nPauseResume_IS = nPauseResume ;
            hercules_iHerculesTools.Resume_Video(m_VideoSurfHolder.mSDKInstance);
            videoRGG.setBackgroundResource(R.drawable.green);
            
        }
    }
    
    /**
     * Runs at most once per activity: Back sets isHOMEPressed, so the onPause that follows does
     * not run it again. The locks and AudioTrack are released here, and finish is called after a
     * 333 ms sleep.
     */
    @Override
    public void ReleaseResource()
    {	
    	if (m_bPlay)
        {
			m_bPlay = false;
			videoRGG.setBackgroundResource(R.drawable.green);
			m_VideoSurface.setVisibility(View.VISIBLE);
			ClearDraw();
			// The video is stopped before its instance is deleted.
			hercules_iHerculesTools.Stop_Video(m_VideoSurfHolder.mSDKInstance); //停止影像
			hercules_iHerculesTools.Del_Instance(m_VideoSurfHolder.mSDKInstance);	//回收裝置
        }

    	m_VideoSurface.destroyDrawingCache();
    	mWifiLock.release();
    	mWifiLock = null;
        mWakeLock.release();
        mWifiLock = null;
		m_Audio.stop();
		m_Audio.release();
		System.gc();
		
		try {
			Thread.sleep(333);
			finish();	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

    }

    @Override
    public void onStart()
    {
    	// Cleared on each start, so only a Back or setting press after this point changes what
    	// onStop does.
    	isBACKPressed = false;
    	isSettingPressed = false;
    	super.onStart();
    }

    @Override
    public void onResume()
    {
    	// Treats resuming as a click, so a channel click within two seconds is deferred.
    	m_nPrevClick = System.currentTimeMillis(); 
        super.onResume();              
   		SettingUI();
		m_tempBtnCh = (Button) findViewById(m_btnCh1.getId());
   		m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
   		// Every resume rebuilds the channel UI, highlights Ch1 and plays channel 1.
   		Play(1);
        
    }

    @Override
    public void onPause()
    {
    	// Skipped after Back, since onKeyDown already released everything; otherwise it stores
    	// LOGOUT as false in "preferences" and releases.
    	if (!isHOMEPressed){
    		isBACKPressed = true;
			hercules_Common.isBACKPressed = isBACKPressed;  
			
			//Logout
			hercules_Common.m_bUserLogout  = false ;
            SharedPreferences share = getSharedPreferences("preferences", 0);
            SharedPreferences.Editor editor = share.edit();	
            editor.putBoolean("LOGOUT", hercules_Common.m_bUserLogout);			
            editor.commit();
    		ReleaseResource(); //release source 
    	}    	
        super.onPause();
        
    }

    @Override
    public void onStop()
    {   
    	// A normal stop happens only when Back or settings was flagged; otherwise the activity
    	// finishes and its whole process is killed.
    	if(isBACKPressed || isSettingPressed){
        	super.onStop();
        	}
    	else {   		
    		isBACKPressed = false; 

    		finish();		

    		int pid = android.os.Process.myPid();
    		android.os.Process.killProcess(pid);
    	}   	
    }

    @Override
    public void onDestroy()
    {
    	Log.e("Hercules_Viewer", "onDestroy");
    	progDialog = null;
    	// Stops the status-light ticks before the views they change are destroyed.
    	_timer.cancel();
    	
    	//stop timerthread
		if (m_timerThread != null && m_timerThread.isAlive()) {
			Log.e("刪除thread", "mThread1.isAlive()");
			m_timerThread.interrupt();
			m_timerThread = null;
		}
    	tcpEar1.interrupt();
		try {
			// Blocks until the listener thread ends, so it no longer posts to tcpHandler after
			// this.
			tcpEar1.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	tcpEar1 = null;
    	
		super.onDestroy();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back cancels the status timer, marks both flags so onPause skips its own release, stores
    	// LOGOUT as false and releases. False is returned for every key.
    	if (keyCode == KeyEvent.KEYCODE_BACK) //----in onBackPressed
        {
    		_timer.cancel();
    		isHOMEPressed = true;
    		isBACKPressed = true;
        	hercules_Common.isBACKPressed = isBACKPressed;   
           
            //Logout
    		hercules_Common.m_bUserLogout  = false ;
            SharedPreferences share = getSharedPreferences("preferences", 0);
            SharedPreferences.Editor editor = share.edit();	            
            editor.putBoolean("LOGOUT", hercules_Common.m_bUserLogout);                       
            editor.commit();
            ReleaseResource();
        }  	   
        return false;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // 先判断系统当前是横向还是纵向显示，再干相对应的事情
        if (m_nOrientation == -1)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                m_nOrientation = 1;
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                m_nOrientation = 0;
        }
    }
    
    //重新連接 Use Timer
	private class TimerThread extends Thread{
		int nSec = 0; 		//調整時間
		long start = 0; 	//reconnect is start
		long end = 0; 		//reconnect back
		/**
		 * Values for mState: run waits and posts only in RUNNING.
		 */
		static final int RUNNING = 1;
		static final int DONE = 0;
		/**
		 * Always set to -1 before posting, which makes timehandler switch channels.
		 */
		int total; //倒數時間
		int mState; 
	    
		Handler mHandler;
		TimerThread(Handler h){
			mHandler = h;
		}
	    /**
	     * Polls in 777 ms steps until at least three whole seconds pass: after 777, 1554, 2331 and
	     * 3108 ms the gap reaches 3 s, so the wait is about 3.1 s. An interrupt ends the wait
	     * early, but the message is still sent to timehandler on the main thread.
	     */
	    public void run(){
	    	Message msg = mHandler.obtainMessage();
	    	Bundle b = new Bundle();	    	
	    	if (mState == RUNNING){
	    		start = System.currentTimeMillis() ;
	    		end = start;
	    		try 
	    		{
	    			while((nSec=(int)(end - start)/1000) <= 2){
	    				Thread.sleep(777);
	    				end = System.currentTimeMillis() ;
	    			}
				} 
	    		catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
	    		start = 0;
	    		end = 0;
	    		total = -1; //把返回的時間參數-1，能進入InitialPlaySwitch
	    		
	    		b.putInt("total", total);	    		
	    		msg.setData(b);
	    		mHandler.sendMessage(msg); 
	    		
	    	}
	    }
	    
	    /**
	     * Must be called before start(), since run reads the state only once.
	     */
	    public void setState(int state){
	    	mState = state ;
	    }
	    
		public int getStateTimer() {
			return mState ;
		}
	}
	
	/**
	 * Returns the text of the first Description element, or "Error".
	 */
	protected String getDescription(String xmlstr) {
		
		XmlPullParserFactory fac = null;
		XmlPullParser xpp = null;
		// Returned when the parser cannot be built or the input has no Description element.
		String result = "Error";
		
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
			int evType;

			// nextTag moves to the first start tag; if other content comes first it throws, and
			// the catch below keeps "Error".
			xpp.nextTag(); // bypass <?xml

			evType = xpp.getEventType();

			while (evType != XmlPullParser.END_DOCUMENT) {
				if (evType == XmlPullParser.START_TAG) {
					// Names are compared ignoring case, so <description> also matches.
					if (xpp.getName().compareToIgnoreCase("Description") == 0) {
						xpp.next(); // go to TEXT
						// An empty element gives "", otherwise the text of the event right after
						// the start tag.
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
