/*
 * Runs a password-change screen in which exactly one of two checkbox groups, admin or user, is
 * active at a time. The chosen group's fields are checked locally, then a change command is
 * wrapped in an XML envelope and written to the shared admin socket held by muse_adminActivity2. A
 * muse_tcpListener thread started in onCreate reads replies and posts strings to tcpHandler, which
 * reacts to Timeout, OK, NG and Disconnected text on the UI thread. cmdPending and cmdTimeout are
 * shared between the click handler and tcpHandler: the click sets cmdPending, and Timeout messages
 * only count while it is set. After an admin OK, the handler logs in to the athena and hercules
 * services again with the new password and updates login state kept in muse_adminActivity2 and
 * hercules_Common.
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
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_LoginInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;

public class hercules_SettingPasswrod2 extends Activity {
	/**
	 * Counts Timeout messages that arrive while cmdPending is true; OK and NG reset it to 0, and
	 * reaching 2 ends the wait.
	 */
	int cmdTimeout = 0;

	/**
	 * Reads the admin socket and posts to tcpHandler; started in onCreate, interrupted and joined
	 * in onDestroy.
	 */
	muse_tcpListener tcpEar1;
	private ProgressDialog dlg;
	boolean cmdPending = false;

	public EditText txt_curtAdmin;
	public EditText txt_Admin;
	public EditText txt_AdminConfirm;
	public EditText txt_curtUser;
	public EditText txt_User;
	public EditText txt_UserConfirm;

	public CheckBox chk_admin;
	public CheckBox chk_user;

	public Button btn_ChangePwd;
	private ImageView imview_title;
	private ImageView imview_back;

	private InputMethodManager keyboard;

	private ScrollView m_scrlview;
	private athena_Setting m_pSetting;
	/**
	 * Set only by the admin branch at send time; the OK handler hashes it and logs in with it, so
	 * it holds the value that was actually sent.
	 */
	private String newPassWord;

	/**
	 * Keeps the two checkboxes mutually exclusive: checking one enables its three fields and
	 * unchecks the other, which disables and clears the other group's fields.
	 */
	private CompoundButton.OnCheckedChangeListener chkListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (buttonView == chk_admin) {
				if (buttonView.isChecked()) {
					txt_curtAdmin.setEnabled(true);
					txt_Admin.setEnabled(true);
					txt_AdminConfirm.setEnabled(true);

					// Unchecking chk_user re-enters this listener, whose else branch calls
					// chk_admin.setChecked(true); chk_admin is already checked, so no further
					// callback fires and the recursion stops.
					chk_user.setChecked(false);
					txt_curtUser.setEnabled(false);
					txt_User.setEnabled(false);
					txt_UserConfirm.setEnabled(false);

					txt_curtUser.setText("");
					txt_User.setText("");
					txt_UserConfirm.setText("");
				} else {
					// 兩個至少要有勾一個
					chk_user.setChecked(true);
				}
			} else if (buttonView == chk_user) {
				if (buttonView.isChecked()) {
					txt_curtUser.setEnabled(true);
					txt_User.setEnabled(true);
					txt_UserConfirm.setEnabled(true);

					chk_admin.setChecked(false);
					txt_curtAdmin.setEnabled(false);
					txt_Admin.setEnabled(false);
					txt_AdminConfirm.setEnabled(false);
					txt_curtAdmin.setText("");
					txt_Admin.setText("");
					txt_AdminConfirm.setText("");

				} else {
					// 兩個至少要有勾一個
					chk_admin.setChecked(true);
				}
			}
		}

	};

	/**
	 * Hides the soft keyboard when the scroll view is pressed; returning false leaves the event to
	 * the scroll view, so scrolling still works.
	 */
	public class MyOnTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		public boolean pageFlip(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					// No view may have focus, so the keyboard is hidden only when a focused view
					// with a window token exists.
					if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
						keyboard.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;

			}
			return false;
		}

	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String curpin, newpin, confirmpin;

			if (v == btn_ChangePwd) {
				if (chk_admin.isChecked())// Admin
				{
					curpin = txt_curtAdmin.getText().toString();
					newpin = txt_Admin.getText().toString();
					confirmpin = txt_AdminConfirm.getText().toString();
					// An empty new password shows the blank-password dialog and sends nothing; a
					// non-empty one must equal the confirm field exactly, since compareTo returns
					// 0 only for identical strings. The current password may be empty.
					if (newpin.length() != 0) {
						if (newpin.compareTo(confirmpin) == 0) {
							// The non-cancelable progress dialog stays up until tcpHandler
							// dismisses it on OK, NG, Disconnected or the second Timeout.
							dlg.setMessage(getString(R.string.museSendData));
							dlg.setIndeterminate(true);
							dlg.setCancelable(false);
							dlg.show();

							newPassWord = newpin;
							// Example: current "1234" and new "abcd" give "CHANGE ADMIN
							// PASSWORD|1234|abcd", which makeEMECmd places in the Description
							// element.
							String cmd = "CHANGE ADMIN PASSWORD|" + curpin + "|" + newpin;
							sendEMEMsg(makeEMECmd(cmd));
							// Set after the write; sendEMEMsg discards IOException, so a failed
							// write still leaves the command pending until Timeout messages end
							// it.
							cmdPending = true;

						} else {
							doAdminPINmismatch();
						}
					}
					else {
						AlertDialog.Builder wd = new AlertDialog.Builder(hercules_SettingPasswrod2.this);
						wd.setIcon(R.drawable.ic_password);
						wd.setTitle(R.string.adminPassword);
						wd.setMessage(R.string.lblpwdblank);
						wd.setPositiveButton(R.string.ok, null);
						wd.show();
					}
				}
				else if (chk_user.isChecked())// Client
				{
					curpin = txt_curtUser.getText().toString();
					newpin = txt_User.getText().toString();
					confirmpin = txt_UserConfirm.getText().toString();

					if (newpin.length() != 0) {
						if (newpin.compareTo(confirmpin) == 0) {
							dlg.setMessage(getString(R.string.museSendData));
							dlg.setIndeterminate(true);
							dlg.setCancelable(false);
							dlg.show();

							sendEMEMsg(makeEMECmd("CHANGE USER PASSWORD|" + curpin + "|" + newpin));
							cmdPending = true;

							// For the user group the MD5 of the confirm value is stored right
							// after the command is written, before any reply; the OK handler does
							// no further user work.
							String md5 = hercules_iHerculesTools.MD5(confirmpin);
							hercules_iHerculesTools.SAVE_PASSWORD( "User", md5) ;
						} else {
							doUserPINmismatch();
						}
					}
					else {
						AlertDialog.Builder wd = new AlertDialog.Builder(hercules_SettingPasswrod2.this);
						wd.setIcon(R.drawable.ic_password);
						wd.setTitle(R.string.userPassword);
						wd.setMessage(R.string.lblpwdblank);
						wd.setPositiveButton(R.string.ok, null);
						wd.show();
					}
				}
			}
			else if (v == imview_title || v == imview_back) {
				finish();
			}
		}
	};

	/**
	 * Dispatches on substrings in a fixed order (Timeout, OK, NG, Disconnected), so text
	 * containing both "Timeout" and "OK" is handled as a timeout; message.obj must be a String.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			String str = (String) message.obj;
			if (str.contains("Timeout")) {
				if (cmdPending == true) {
					// Timeout
					if (++cmdTimeout >= 2) {
						cmdPending = false;

						if (dlg.isShowing())
							dlg.dismiss();
						tcpEar1.interrupt();
						new AlertDialog.Builder(hercules_SettingPasswrod2.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.lblTimeout))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (tcpEar1 != null && tcpEar1.isAlive()) {
									tcpEar1.interrupt();
								}
								Intent i = new Intent(hercules_SettingPasswrod2.this,
										muse_MainActivity.class);
								// CLEAR_TOP with SINGLE_TOP brings an existing muse_MainActivity
								// to the front and finishes the activities above it, including
								// this one, instead of creating a new instance.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(i);
							}
						}).show();

					}
				}
			} else if (str.contains("OK")) {
				cmdPending = false;
				cmdTimeout = 0;
				if (dlg.isShowing())
					dlg.dismiss();

				// Only an admin change triggers the stored-password and re-login work; a user
				// change goes straight to the success dialog.
				if (chk_admin.isChecked())
				{
					SharedPreferences Login_pass = getSharedPreferences(
							"Login_pass", Context.MODE_PRIVATE);

					// udpstr is split on "|" and the udpField enum values pick the IP and name;
					// for example "a|b|c" yields tks of length 3, and an index past the end
					// throws.
					String[] tks = muse_adminActivity2.udpstr.split("\\|");
					String ip = tks[muse_MainActivity.udpField.IP.value()];
					String server_NameString = tks[muse_MainActivity.udpField.NAME
							.value()];

					// The saved password is replaced only when the "<name>_isSave" flag is true;
					// the server name itself is the key.
					if (Login_pass.getBoolean(server_NameString + "_isSave",
							false)) {
						SharedPreferences.Editor PE = Login_pass.edit();
						PE.putString(server_NameString, txt_Admin.getText()
								.toString());
						PE.commit();
					}

					// When already logged in to athena, the hashed password is submitted first; a
					// Fail reply shows a toast and returns, skipping the hercules update and the
					// success dialog and leaving the screen open. Both branches then log in on
					// port 8016, where 0 means success.
					if (muse_adminActivity2.athena_login)
					{
						String szPwdMd5 = m_pSetting.EncodeMD5(newPassWord);
						String szXML = "<UniMSG><Command>SaveAdminPwd</Command><Config><Admin>" + szPwdMd5 + "</Admin></Config></UniMSG>";
						String szRet = m_pSetting.SubmitRequest("SaveAdminPwd", szXML);
						if (szRet.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0) {
							showToast("Athena error");
							return;
						}

						if( m_pSetting.Login(ip,  8016, "Admin", newPassWord) == 0 ) {
							muse_adminActivity2.athena_login = true;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);
							m_pSetting.GetGWType();
						}
						else {
							muse_adminActivity2.athena_login = false;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);
						}
					}
					else {
						if( m_pSetting.Login(ip,  8016, "Admin", newPassWord) == 0 ) {
							muse_adminActivity2.athena_login = true;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);
							m_pSetting.GetGWType();
						}
						else {
							muse_adminActivity2.athena_login = false;
							muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);
						}
					}

					String md5 = hercules_iHerculesTools.MD5(newPassWord);

					// When already logged in to hercules, only the MD5 hash is saved; otherwise a
					// login with the hash on port 8013 is attempted and the first login-info entry
					// decides the result.
					if (muse_adminActivity2.hercules_login)
					{
						if (hercules_iHerculesTools.SAVE_PASSWORD("Admin", md5))
						{
							hercules_Common.loginPwd = md5;
						}
						else
						{
							showToast("hercules error");
						}
					}
					else {
						hercules_iHerculesTools.LOGIN(ip, "Admin", md5, 8013);
						// This unbraced if owns the following if-else, so the else below handles
						// an empty login-info list; both failure paths disable the hercules
						// layout.
						if(hercules_iHerculesTools.GET_LOGIN_INFO().size()!=0)
						if (((hercules_LoginInfo) hercules_iHerculesTools.GET_LOGIN_INFO().get(0)).LoginStatus.contains("OK") ) {
							muse_adminActivity2.hercules_login = true;
							muse_adminActivity2.m_clickHercules_LinerLayout.setEnabled(true);
							muse_adminActivity2.load_Hercules_info();

							hercules_Common.loginPwd = md5;
							hercules_Common.loginIP = ip;
							hercules_Common.loginID = "Admin";
						} else {
							muse_adminActivity2.hercules_login = false;
							muse_adminActivity2.m_clickHercules_LinerLayout.setEnabled(false);
						}
						else {
							muse_adminActivity2.hercules_login = false;
							muse_adminActivity2.m_clickHercules_LinerLayout.setEnabled(false);
						}
					}
				}

				// Shown on every OK that reaches here; its button finishes this activity.
				new AlertDialog.Builder(hercules_SettingPasswrod2.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.FuncSucceed))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();

					}
				}).show();
			} else if (str.contains("NG")) {
				cmdPending = false; // 解除命令確認狀態
				cmdTimeout = 0;
				if (dlg.isShowing())
					dlg.dismiss();
				// The button has no action, so the screen stays open with its fields for another
				// attempt.
				new AlertDialog.Builder(hercules_SettingPasswrod2.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.pwdnotcorrect))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				}).show();
			} else if (str.contains("Disconnected")) {
				// Unlike OK and NG, this branch leaves cmdPending and cmdTimeout unchanged; its
				// button returns to muse_MainActivity the same way as the timeout path.
				if (dlg.isShowing())
					dlg.dismiss();
				new AlertDialog.Builder(hercules_SettingPasswrod2.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.Disconnected))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (tcpEar1 != null && tcpEar1.isAlive()) {
							tcpEar1.interrupt();
						}
						Intent i = new Intent(hercules_SettingPasswrod2.this,
								muse_MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				}).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hercules_activity_password);

		chk_admin = (CheckBox) findViewById(R.id.chk_Admin);
		chk_admin.setOnCheckedChangeListener(chkListener);
		chk_admin.setChecked(false);

		chk_user = (CheckBox) findViewById(R.id.chk_Client);
		chk_user.setOnCheckedChangeListener(chkListener);
		chk_user.setChecked(false);

		txt_curtAdmin = (EditText) findViewById(R.id.txt_curtAdmPwd);

		txt_Admin = (EditText) findViewById(R.id.txt_newAdmPwd);

		txt_AdminConfirm = (EditText) findViewById(R.id.txt_admPwdConfirm);

		txt_curtUser = (EditText) findViewById(R.id.txt_curtClientPwd);

		txt_User = (EditText) findViewById(R.id.txt_newClientPwd);

		txt_UserConfirm = (EditText) findViewById(R.id.txt_clientPwdConfirm);

		btn_ChangePwd = (Button) findViewById(R.id.btn_ChangePwd);
		btn_ChangePwd.setOnClickListener(btnClickListener);

		imview_title = (ImageView) findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnClickListener);

		imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnClickListener);

		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		m_scrlview = (ScrollView) findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch());

		// The cast succeeds only when the application object is an athena_Setting.
		m_pSetting = (athena_Setting) getApplicationContext();

		// Checking admin after every field is found runs chkListener, which enables the admin
		// group and disables and clears the user group, making admin the default.
		chk_admin.setChecked(true);
		// Shares muse_adminActivity2.admskt with sendEMEMsg, so replies to commands written there
		// come back to tcpHandler.
		tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler,
				getApplicationContext());
		tcpEar1.start();
		// One dialog is reused for every send; the click handler and tcpHandler both use it.
		dlg = new ProgressDialog(this);
	}

	/**
	 * getBytes() uses the platform default charset; an IOException is discarded, so the caller
	 * never learns of a failed write.
	 */
	protected void sendEMEMsg(String cmdString) {
		try {
			OutputStream ostrm = muse_adminActivity2.admskt.getOutputStream();
			ostrm.write(cmdString.getBytes());
		} catch (IOException e) {
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String cmd) {
		String val;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(new Date());

		val = String
				.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
						"Muse Tools APP", "", "", "", cmd, strTime, "");
		return val;
	}

	/**
	 * Only informs; the OK button has no listener and nothing is sent.
	 */
	private void doAdminPINmismatch() {
		AlertDialog.Builder wd = new AlertDialog.Builder(this);
		wd.setIcon(R.drawable.ic_password);
		wd.setTitle(R.string.adminPassword);
		wd.setMessage(R.string.pinmismatch);
		wd.setPositiveButton(R.string.ok, null);
		wd.show();
	}

	private void doUserPINmismatch() {
		AlertDialog.Builder wd = new AlertDialog.Builder(this);
		wd.setIcon(R.drawable.ic_password);
		wd.setTitle(R.string.userPassword);
		wd.setMessage(R.string.pinmismatch);
		wd.setPositiveButton(R.string.ok, null);
		wd.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Interrupting and then joining blocks the UI thread until the listener thread ends, so no
		// message is posted after the reference is cleared.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1 = null;
		super.onDestroy();
	}

	/**
	 * Uses the application context, so the toast does not hold a reference to this activity.
	 */
	void showToast(String s) {
		Toast t;
		t = Toast.makeText(this.getApplicationContext(), s, Toast.LENGTH_SHORT);
		t.show();
	}
}
