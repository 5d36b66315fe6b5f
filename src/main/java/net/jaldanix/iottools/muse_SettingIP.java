/*
 * Shows and edits the network settings of a device reached through the shared admin socket.
 * onCreate starts a background thread that splits the pipe-separated status string into tokens and
 * reads the phone's DHCP info. It then posts to a main-thread handler, which fills the form,
 * starts a TCP listener on the admin socket and creates the send-progress dialog. Save validates
 * the fields, asks for confirmation and sends a UniMSG XML command, either to switch to DHCP or
 * carrying static addresses. Listener messages reach tcpHandler, which ends a pending command on
 * OK, a second timeout or a disconnect. cmdPending, cmdTimeout and isRestart carry state between
 * the button and tcpHandler.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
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

public class muse_SettingIP extends Activity {
  /**
   * Loader thread that runs mInitSetting.
   */
  private Thread mInitIP;
  /**
   * Tokens of muse_adminActivity2.udpstr split on '|', indexed by muse_MainActivity.udpField
   * values; written on the loader thread and read in gInnerHandler only after that thread posts
   * its message.
   */
  private String[] tks;
  private CheckBox chk_UseDHCP;
  private TextView txtview_curtIP;    // 現在的IP
  private EditText txt_IP, txt_Mask, txt_Gateway, txt_DNS;
  private Button btn_commit;
  private ImageView imview_title;
  private ImageView imview_back;
  private ProgressDialog progressDialog;
  private ScrollView m_scrlview;
  private InputMethodManager keyboard;
  /**
   * Description text of the latest message seen by tcpHandler, or "Error" when getDescription
   * could not find one.
   */
  public static String res;
  /**
   * Set once a change command is sent, so a later "Disconnected" report no longer raises the
   * disconnect dialog.
   */
  private boolean isRestart = false;
  /**
   * Phone's own Wi-Fi DHCP info, used only when the status string has fewer than 14 fields.
   */
  private DhcpInfo dinfo;
  muse_tcpListener tcpEar1;
  /**
   * Created in gInnerHandler, not in onCreate, and shown while a sent command waits for its
   * answer.
   */
  private ProgressDialog dlg;
  /**
   * Number of "Timeout" messages received while a command is pending; two end the wait.
   */
  int cmdTimeout = 0;
  /**
   * True from sending a command until OK or the second timeout.
   */
  boolean cmdPending = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.muse_activity_setting_ip);
    Log.i("檢查動作慢", "muse_SettingIP onCreate");
    chk_UseDHCP = (CheckBox) findViewById(R.id.chk_DHCP);
    chk_UseDHCP.setOnCheckedChangeListener(chkListener);
    txtview_curtIP = (TextView) findViewById(R.id.txtCurIP);
    txt_IP = (EditText) findViewById(R.id.edIPAddr);
    txt_Mask = (EditText) findViewById(R.id.edNetMask);
    txt_Gateway = (EditText) findViewById(R.id.edDefGWay);
    txt_DNS = (EditText) findViewById(R.id.edDNS);
    btn_commit = (Button) findViewById(R.id.btn_OK);
    btn_commit.setOnClickListener(btnClickListener);
    imview_title = (ImageView) findViewById(R.id.titleback2);
    imview_title.setOnClickListener(btnClickListener);
    imview_back = (ImageView) findViewById(R.id.titleback1);
    imview_back.setOnClickListener(btnClickListener);
    keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    m_scrlview = (ScrollView) findViewById(R.id.sclview);
    m_scrlview.setOnTouchListener(new MyOnTouch());

    // Stays up until gInnerHandler has filled the form.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.museReceiveData));
    progressDialog.show();    //顯示進度窗

    if (mInitIP != null && mInitIP.isAlive()) {
      mInitIP.interrupt();
      mInitIP = null;
    }
    Log.i("IP", "檢查muse_adminActivity2.udpstr="+muse_adminActivity2.udpstr);
    // Socket and Wi-Fi reads run off the main thread; the results come back to the UI through
    // gInnerHandler.
    mInitIP = new Thread(mInitSetting);
    mInitIP.start();
  }

  /*
   * Converts a little-endian int IPv4 address to dotted notation.
   */
  public String intToIp(int addr) {
    return ((addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + (addr >> 24 & 0xFF));
  }

  /**
   * Writes the string's bytes in the platform default charset straight to the admin socket; an
   * IOException is swallowed, so the caller gets no sign of a failed send.
   */
  protected void sendEMEMsg(String data) {    // 傳送 admin command
    try {
      OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
      ostrm.write(data.getBytes());
    } catch (IOException e) {
    }
  }

  @SuppressLint("SimpleDateFormat")
  protected String makeEMECmd(String description) {    // 實作產生EME command的功能, 並依需要傳入字串參數.
    // Local time, second precision, placed in the Time element.
    SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String strTime = sdf.format(new Date());

    // Only AlarmSource, Description and Time are filled; the other elements are sent empty, and
    // the description is inserted as given.
    String val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID>"
        + "<TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
        "Muse Tools APP", "", "", "", description, strTime, "");
    return val;                                        // 將整個 CMD 內容傳回.
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true with no items added, so the menu has no entries.
    return true;
  }

  @Override
  protected void onDestroy() {
    Log.i("檢查","onDestroy");
    if (tcpEar1 != null) {
      tcpEar1.interrupt();
      try {
        // Blocks the main thread until the listener thread has ended, so it cannot outlive the
        // activity.
        tcpEar1.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    tcpEar1 = null;
    if (mInitIP != null && mInitIP.isAlive()) {
      mInitIP.interrupt();
      mInitIP = null;
    }
    super.onDestroy();
  }

  private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (buttonView == chk_UseDHCP) {
        // Disabling the fields keeps their text; the DHCP command does not read it.
        if (chk_UseDHCP.isChecked()) {
          txt_IP.setEnabled(false);
          txt_Mask.setEnabled(false);
          txt_Gateway.setEnabled(false);
          txt_DNS.setEnabled(false);
        } else {
          txt_IP.setEnabled(true);
          txt_Mask.setEnabled(true);
          txt_Gateway.setEnabled(true);
          txt_DNS.setEnabled(true);
        }
      }
    }
  };

  /**
   * Handle button 'save' checking
   * check the format of each address field
   */
  private View.OnClickListener btnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (v == btn_commit) {
        boolean isIP_IP, isIP_Mask, isIP_Gateway, isIP_DNS;
        // Every field is checked without stopping at the first failure, so all bad fields are
        // marked at once. DNS is not checked when DHCP is chosen: its field is disabled, DHCP does
        // not send it, and a reply with fewer than 14 fields leaves it empty.
        if (isIPValid(txt_IP.getText().toString())) {
          isIP_IP = true;
        } else {
          isIP_IP = false;
          txt_IP.setError(getString(R.string.lblIsNotValid));
        }
        if (isIPValid(txt_Mask.getText().toString())) {
          isIP_Mask = true;
        } else {
          isIP_Mask = false;
          txt_Mask.setError(getString(R.string.lblIsNotValid));
        }
        if (isIPValid(txt_Gateway.getText().toString())) {
          isIP_Gateway = true;
        } else {
          isIP_Gateway = false;
          txt_Gateway.setError(getString(R.string.lblIsNotValid));
        }
        if (chk_UseDHCP.isChecked() || isIPValid(txt_DNS.getText().toString())) {
          isIP_DNS = true;
        } else {
          isIP_DNS = false;
          txt_DNS.setError(getString(R.string.lblIsNotValid));
        }
        if (isIP_IP && isIP_Mask && isIP_Gateway && isIP_DNS) {
          new AlertDialog.Builder(muse_SettingIP.this)
          .setIcon(R.drawable.ic_information)
          .setTitle(R.string.cInformation)
          .setMessage(R.string.EnSureChangeIP)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              isRestart = true;
              // Both paths set cmdPending, so the timeout counting in tcpHandler starts from here.
              if (chk_UseDHCP.isChecked()) {
                sendEMEMsg(makeEMECmd("CHANGE TO DHCP"));
                cmdPending = true;
              } else {
                String nipaddr = txt_IP.getText().toString();
                String nnetmask = txt_Mask.getText().toString();
                String ngway = txt_Gateway.getText().toString();
                String nDNS1 = txt_DNS.getText().toString();
                String nDNS2 = "168.95.192.1";    // 第二組 DNS 固定
                String cmd;
                cmd = "CHANGE IP|" + nipaddr + "|" + nnetmask + "|" + ngway + "|" + nDNS1 + "|" + nDNS2;
                sendEMEMsg(makeEMECmd(cmd));
                cmdPending = true;
              }
              // Not cancelable, so the dialog stays until tcpHandler dismisses it on OK or the
              // second timeout.
              dlg.setMessage(getString(R.string.museSendData));
              dlg.setIndeterminate(true);
              dlg.setCancelable(false);
              dlg.show();
            }
          }).setNegativeButton(R.string.cancel , null).show();
        }

      } else if (v == imview_title || v == imview_back) {
        finish();
      }
    }
  };

  @SuppressLint("HandlerLeak")
  public Handler tcpHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Messages arriving while the activity finishes are dropped, so no dialog is built on a
      // closing window.
      if (!isFinishing()) {
        String str = (String) msg.obj;
        Log.i("Password", "str = " + str);
        // QUERY MRS ID is matched on this parsed description, while the Timeout, OK and
        // Disconnected checks below look at the raw string.
        res = getDescription(str);
        // ignore QUERY MRS ID packets
        if (res.contains("QUERY MRS ID")) {

        } else if (str.contains("Timeout")) {
          // A timeout only counts while a command is pending: the first raises cmdTimeout from 0
          // to 1 and keeps waiting, the second reaches 2 and gives up.
          if (cmdPending) {
            cmdTimeout++;
            if (cmdTimeout >= 2) {
              cmdPending = false;
              if (dlg.isShowing()) {
                dlg.dismiss();
              }
              // Stops the listener so no further messages reach this handler while the alert is
              // shown.
              tcpEar1.interrupt();
              new AlertDialog.Builder(muse_SettingIP.this)
              .setIcon(R.drawable.ic_information)
              .setTitle(getString(R.string.cInformation))
              .setMessage(getString(R.string.lblTimeout))
              .setCancelable(false)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (tcpEar1 != null && tcpEar1.isAlive()) {
                    tcpEar1.interrupt();
                  }
                  // CLEAR_TOP with SINGLE_TOP returns to the existing main activity and removes
                  // the activities above it, this one included, instead of stacking a new copy.
                  Intent intent = new Intent(muse_SettingIP.this, muse_MainActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  startActivity(intent);
                }
              }).show();
            }
          }
        } else if (str.contains("OK")) {
          // Because Timeout is tested first, a message containing both words takes the timeout
          // branch, not this one.
          cmdPending = false;
          cmdTimeout = 0;
          if (dlg.isShowing()) {
            dlg.dismiss();
          }
          new AlertDialog.Builder(muse_SettingIP.this)
          .setIcon(R.drawable.ic_information)
          .setTitle(getString(R.string.cInformation))
          .setMessage(getString(R.string.FuncSucceed) + getString(R.string.FuncIPSucceed))
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (tcpEar1 != null && tcpEar1.isAlive()) {
                tcpEar1.interrupt();
              }
              Intent intent = new Intent(muse_SettingIP.this, muse_MainActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(intent);
            }
          }).show();
        } else if (!isRestart && str.contains("Disconnected")) {
          // Reached only before any change is sent; after a change, a disconnect is expected and
          // ignored.
          if (dlg.isShowing()) {
            dlg.dismiss();
          }
          new AlertDialog.Builder(muse_SettingIP.this)
          .setIcon(R.drawable.ic_information)
          .setTitle(getString(R.string.cInformation))
          .setMessage(getString(R.string.Disconnected))
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (tcpEar1 != null && tcpEar1.isAlive()) {
                tcpEar1.interrupt();
              }
              Intent intent = new Intent(muse_SettingIP.this, muse_MainActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(intent);
            }
          }).show();
        }
      }
    }
  };

  protected String getDescription(String xmlstr) {
    // Returned unchanged when the parser cannot be set up, when no Description element exists, or
    // when parsing fails before one is found.
    String result = "Error";
    XmlPullParserFactory fac;
    try {
      fac =  XmlPullParserFactory.newInstance();
    }
    catch (XmlPullParserException e2) {
      System.out.println("1 " + e2.getMessage());
      return result;
    }
    fac.setNamespaceAware(true);
    XmlPullParser xpp;
    try {
      xpp = fac.newPullParser();
    }
    catch (XmlPullParserException e1) {
      System.out.println("2 " + e1.getMessage());
      return result;
    }
    try {
      xpp.setInput(new StringReader(xmlstr));
    }
    catch (XmlPullParserException e) {
      System.out.println("3 " + e.getMessage());
      return result;
    }
    try {
      // Start Loop
      xpp.nextTag();
      for (int evType = xpp.getEventType(); evType != XmlPullParser.END_DOCUMENT; evType = xpp.next()) {
        // The first Description element wins, matched without regard to case.
        if (evType == XmlPullParser.START_TAG && xpp.getName().compareToIgnoreCase("Description") == 0) {
          xpp.next();
          // An empty element such as <Description/> yields an empty string; otherwise the text
          // directly inside is returned.
          result = xpp.getEventType() == XmlPullParser.END_TAG ? "" : xpp.getText();
          break;
        }
      }
    }
    catch (Exception e3) {
      // The error is only printed; result keeps whatever value it had when parsing stopped.
      System.out.println("4 " + e3.getMessage());
    }
    return result;
  }

  /**
   * Verification the valid of an IP address
   * IPV4 pattern 0-255.0-255.0-255.0-255
   */
  public boolean isIPValid(String IP) {
    String regExpn =
        "((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";
    CharSequence inputStr = IP;
    Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(inputStr);
    // matches() needs the whole string to fit, so surrounding spaces or a fifth octet make it
    // fail.
    return matcher.matches();
  }
  public class MyOnTouch implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Always false, so the ScrollView still gets the touch and scrolls normally.
      return pageFlip(v, event);
    }

    public boolean pageFlip(View v, MotionEvent event) {

      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          Log.d("onTouchEvent", "ACTION_DOWN");
          // The keyboard is hidden only when a focused view is attached to a window, since hiding
          // needs its token.
          if (muse_SettingIP.this.getCurrentFocus() != null && muse_SettingIP.this.getCurrentFocus().getWindowToken() != null) {
            keyboard.hideSoftInputFromWindow(muse_SettingIP.this.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
          }
        }

        break;
      }
      default:
        break;
      }
      return false;
    }

  }
  private Runnable mInitSetting = new Runnable() {
    // Created while the activity is constructed on the main thread, so handleMessage runs there
    // and may update views.
    private Handler gInnerHandler = new Handler(){
      @Override
      public void handleMessage(final Message msg) {

        txtview_curtIP.setText(tks[muse_MainActivity.udpField.IP.value()]);
        txt_IP.setText(tks[muse_MainActivity.udpField.IP.value()]);
        // With fewer than 14 fields, mask and gateway come from the phone's own Wi-Fi DHCP info
        // and DNS stays empty.
        if (tks.length < 14) {
          txt_Mask.setText(intToIp(dinfo.netmask));
          txt_Gateway.setText(intToIp(dinfo.gateway));
        } else {
          txt_Mask.setText(tks[muse_MainActivity.udpField.MASK.value()]);
          txt_Gateway.setText(tks[muse_MainActivity.udpField.GATEWAY.value()]);
          txt_DNS.setText(tks[muse_MainActivity.udpField.DNS.value()].trim());
        }
        // Any DHCP token containing "TRUE" ticks the box, which through chkListener also disables
        // the address fields.
        if (tks[muse_MainActivity.udpField.DHCP.value()].trim().contains("TRUE")) {
          chk_UseDHCP.setChecked(true);
        } else {
          chk_UseDHCP.setChecked(false);
        }
        // The listener starts only after the form is filled; everything it reads is delivered to
        // tcpHandler.
        tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, getApplicationContext());
        tcpEar1.start();
        progressDialog.dismiss();
        // Created here, so dlg exists only after this message has been handled.
        dlg = new ProgressDialog(muse_SettingIP.this);

      }
    };
    @Override
    public void run() {

      // The pipe is escaped because split takes a regular expression; String.split also drops
      // trailing empty fields, which can shorten tks.
      tks = muse_adminActivity2.udpstr.split("\\|");


      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // DHCP info of the phone's current Wi-Fi connection, not of the remote device.
      dinfo = wifi.getDhcpInfo();

      Message tMsg = new Message();
      tMsg.what = 123456;
      tMsg.obj = new Object();
      Bundle b = new Bundle();
      b.putString("msg", "1");
      tMsg.setData(b);
      // Hands the collected data to the main thread.
      gInnerHandler.sendMessage(tMsg);
    }
  };
}
